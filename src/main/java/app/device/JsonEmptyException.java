/*
 * Checked exception whose message is always the fixed text that the JSON is empty.
 */
package app.device;

public final class JsonEmptyException extends Exception {
    @Override
    public final String getMessage() {
        return "JSON is empty.";
    }
}
