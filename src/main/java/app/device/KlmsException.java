/*
 * Checked exception that only carries the detail message passed to its constructor.
 */
package app.device;

public final class KlmsException extends Exception {
    public KlmsException(String detailMessage) {
        super(detailMessage);
    }
}
