/*
 * Prints, for each user on the device, whether the activation's package sets the
 * com.samsung.knoxlicense.permissions meta-data flag. Each user where the package is found gets a
 * blank line, then a line such as "pkg in user 10 | true". Users without the package are only
 * logged at debug level.
 */
package app.license;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.UserInfo;
import android.os.BaseBundle;
import android.os.UserManager;

import com.samsung.android.knox.license.ActivationInfo;

import java.io.PrintWriter;
import java.util.Iterator;

import app.device.LicenseUtils;
import privacy.policy.util.PrivacyPolicyUtils;

public abstract class PackageInfoDumper {
    public static final String TAG = "ENTM" + PackageInfoDumper.class.getSimpleName();

    public static void printPackageInfo(Context context, PrintWriter printWriter, ActivationInfo activationInfo) {
        // Starts false and is updated only when the package has a meta-data bundle; it is not
        // reset between users.
        boolean z = false;
        Iterator iterator = ((UserManager) LicenseUtils.getAppContext().getSystemService("user")).getUsers().iterator();
        while (iterator.hasNext()) {
            UserInfo semUserInfo = (UserInfo) iterator.next();
            int identifier = semUserInfo.getUserHandle().getIdentifier();
            try {
                ApplicationInfo applicationInfo = context.getPackageManager()
                        .getPackageInfoAsUser(activationInfo.getPackageName(), PackageManager.GET_META_DATA, identifier).applicationInfo;
                if (applicationInfo != null) {
                    BaseBundle bundle = applicationInfo.metaData;
                    if (bundle != null) {
                        // getBoolean returns false when the key is absent from the bundle.
                        z = bundle.getBoolean("com.samsung.knoxlicense.permissions");
                    }
                }
                printWriter.println();
                printWriter.println(activationInfo.getPackageName() + " in user " + identifier + " | " + z);
            } catch (PackageManager.NameNotFoundException e) {
                PrivacyPolicyUtils.logDebug(TAG, "Package: " + activationInfo.getPackageName() + " Not found in user: " + identifier);
            }
        }
    }
}
