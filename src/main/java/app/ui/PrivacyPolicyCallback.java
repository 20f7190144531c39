package app.ui;

/**
 * Implemented by the screen that hosts the privacy policy fragments.
 */
public interface PrivacyPolicyCallback {
}
