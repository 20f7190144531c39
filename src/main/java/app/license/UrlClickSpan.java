/*
 * A clickable text span that, when clicked, reads the URL of the wrapped URLSpan and hands it to
 * the callback instead of letting URLSpan open it.
 */
package app.license;

import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

public final class UrlClickSpan extends ClickableSpan
{

    public final UrlCallback callback;
    public final URLSpan span;

    public UrlClickSpan(UrlCallback callback, URLSpan span) {
        super();
        this.callback = callback;
        this.span = span;
    }

    @Override
    public final void onClick(View view) {
        // Both span and callback must be non-null; the URL string is passed on unchanged.
        String url = this.span.getURL();
        this.callback.onUrlSelected(url);
    }
}
