/*
 * Listener told when a profile has been compressed and given an install result code with a
 * Serializable payload.
 */
package common;

import java.io.Serializable;

public interface ProfileInstallerCallback {
    void onProfileCompressed();

    void onInstallResult(int resultCode, Serializable payload);
}
