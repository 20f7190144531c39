/*
 * Checked exception whose fixed message says an on-premise license is already activated.
 */
package app.device;

public final class OnPremiseActivatedException extends Exception {
    @Override
    public final String getMessage() {
        return "On premise license is already activated.";
    }
}
