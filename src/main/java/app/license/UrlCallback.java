/*
 * Receives the URL string of a link that UrlClickSpan reports clicked.
 */
package app.license;

public interface UrlCallback {

  void onUrlSelected(String str);
}
