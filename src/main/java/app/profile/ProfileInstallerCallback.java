/*
 * Listener with a no-argument ready signal and a result that carries a code and a Serializable
 * payload.
 */
package app.profile;

import java.io.Serializable;

public interface ProfileInstallerCallback {
    void onReady();

    void onResult(int resultCode, Serializable data);
}
