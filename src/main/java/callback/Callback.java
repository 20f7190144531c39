/*
 * Marker interface with no methods; ViewUtils.setCallback stores an implementation as a view's
 * tag.
 */
package callback;

public interface Callback {
}
