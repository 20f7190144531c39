/*
 * Listener told when a profile has been compressed and given a result code with Serializable data.
 */
package profile;

import java.io.Serializable;

public interface ProfileInstallerCallback {
    void onProfileCompressed();

    void onResultCode(int resultCode, Serializable data);
}
