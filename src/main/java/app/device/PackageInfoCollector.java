/*
 * Looks up one package across the device's users and derives identity data from it: a Base64
 * SHA-256 digest of its APK file, colon-separated hex SHA-256 digests of its signers' public keys,
 * and its version name. Every instance method starts from the package name given at construction
 * and reaches getPackageInfoForAllUsers, either directly with the PackageManager flags its data
 * needs or through getCachedPackageInfo. Only getCachedPackageInfo and getVersionName share state,
 * the packageInfo field. A missing package yields null, or "0.0" from getVersionName.
 */
package app.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.UserInfo;
import android.content.pm.Signature;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import privacy.policy.util.PrivacyPolicyUtils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PackageInfoCollector {

    /**
     * Holds the first non-null result of a flag-less lookup; getVersionName reads it directly once
     * getCachedPackageInfo has filled it.
     */
    public PackageInfo packageInfo;
    public final String packageName;

    public PackageInfoCollector(String pkgName) {
        this.packageName = pkgName;
    }

    /**
     * Writes each byte as two uppercase hex digits joined by colons. Integer.toHexString
     * sign-extends a byte, so -1 gives "ffffffff" and is cut to its last two digits "FF", while 10
     * gives "a" and is padded to "0A"; {10, -1} becomes "0A:FF", and an empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i]);
            int len = hex.length();
            if (len == 1) {
                hex = "0" + hex;
            }
            if (len > 2) {
                hex = hex.substring(len - 2, len);
            }
            sb.append(hex.toUpperCase());
            if (i < bytes.length - 1) {
                sb.append(':');
            }
        }
        return sb.toString();
    }

    /**
     * Streams the file at the given path through SHA-256 in 10240-byte chunks and returns the
     * 32-byte digest as single-line Base64, 44 characters long. Any failure, including a missing
     * or unreadable file, is logged and gives null, and the stream is closed in every case once it
     * has been opened.
     */
    public static String getApkHash(String APKFilePath) {
        FileInputStream fis = null;
        MessageDigest digest;

        try {
            fis = new FileInputStream(APKFilePath);
            byte[] buffer = new byte[10240];

            digest = MessageDigest.getInstance("SHA-256");

            digest.reset();
            // Only the bytes filled by each read are hashed
            int read;
            while ((read = fis.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);

        } catch (NoSuchAlgorithmException e) {
            Log.e("ENTM:PackageInfoCollector", "getApkHash() has NoSuchAlgorithmException: " + Log.getStackTraceString(e));

        } catch (Exception e) {
            Log.e("ENTM:PackageInfoCollector", "getApkHash() has Exception: " + Log.getStackTraceString(e));

        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e("ENTM:PackageInfoCollector", "getApkHash() has IOException: " + Log.getStackTraceString(e));
                }
            }
        }

        return null;
    }

    /**
     * Tries each user in the order getUsers returns them and returns the first PackageInfo
     * found. Returns null when no user has the package. A failed lookup for one user is logged and
     * the loop moves on.
     */
    public static PackageInfo getPackageInfoForAllUsers(int flags, String pkgName) {
        Context context = LicenseUtils.getAppContext();
        UserManager um = (UserManager) context.getSystemService("user");
        List<UserInfo> users = um.getUsers();
        Iterator iter = users.iterator();
        while (iter.hasNext()) {
            UserInfo user = (UserInfo) iter.next();
            // getPackageInfoAsUser takes the numeric user id, so each UserInfo's handle is reduced
            // to its identifier.
            int userId = user.getUserHandle().getIdentifier();

            try {
                PackageInfo info = context.getPackageManager().getPackageInfoAsUser(pkgName, flags, userId);
                PrivacyPolicyUtils.logDebug("ENTM:PackageInfoCollector", pkgName + " info found for user " + userId);
                return info;

            } catch (PackageManager.NameNotFoundException e) {
                PrivacyPolicyUtils.logDebug("ENTM:PackageInfoCollector", "NameNotFoundException() - Can't find " + pkgName + " | " + userId);
            } catch (Exception e) {
                PrivacyPolicyUtils.logDebug("ENTM:PackageInfoCollector", "Exception() - Can't find " + pkgName + " | " + userId);
            }
        }
        return null;
    }

    /**
     * Hashes the key's encoded form with SHA-256 and formats it with bytesToHex, so a result is 32
     * colon-joined pairs, 95 characters long. When getEncoded gives null, digest throws
     * NullPointerException, which is caught and turned into a null return.
     */
    public static String getPublicKeyHash(PublicKey publicKey) {
        byte[] key = publicKey.getEncoded();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            String key_result = bytesToHex(md.digest(key));

            Log.d("ENTM:PackageInfoCollector", "sha256 Result [" + key_result + "]");
            return key_result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The MATCH_UNINSTALLED_PACKAGES flag also matches packages that are uninstalled but whose
     * data the system still keeps. The APK at applicationInfo.publicSourceDir is then hashed
     * through getApkHash. A missing package or ApplicationInfo returns null early, and any other
     * exception is logged and also leaves null. This method neither reads nor fills the cached
     * packageInfo.
     */
    public final String getApkHashString() {
        String hash = null;

        try {
            PackageInfo packageInfo = getPackageInfoForAllUsers(PackageManager.MATCH_UNINSTALLED_PACKAGES, this.packageName);
            if (packageInfo == null) {
                Log.e("ENTM:PackageInfoCollector", "getAPKHashString() package info not found");
                return null;
            }

            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            if (applicationInfo == null) {
                Log.e("ENTM:PackageInfoCollector", "getAPKHashString() package info not found");
                return null;
            }

            hash = getApkHash(applicationInfo.publicSourceDir);

        } catch (Exception e) {
            Log.e("ENTM:PackageInfoCollector", "getAPKHashString() has Exception: " + Log.getStackTraceString(e));
        }
        Log.d("ENTM:PackageInfoCollector", "getAPKHashString().pkgName : " + this.packageName + " | HASH : " + hash);
        return hash;
    }

    /**
     * Looks the package up with flags 0 and keeps the result. A null result is not stored, so
     * every call retries until the package is found.
     */
    public final PackageInfo getCachedPackageInfo() {
        if (this.packageInfo == null) {
            this.packageInfo = getPackageInfoForAllUsers(0, this.packageName);
        }

        return this.packageInfo;
    }

    /**
     * Returns null when the package is not found or no signer array is available; otherwise it
     * returns a list that may be empty. With several signers it hashes the current APK signers,
     * and with one it takes the signing certificate history, which can hold earlier certificates
     * after key rotation. Each signature is parsed as an X.509 certificate and its public key
     * hashed through getPublicKeyHash. Entries that fail to parse or hash to an empty string are
     * skipped, and duplicates are kept in signer order.
     */
    public final ArrayList<String> getSignatureHashes() {
        ArrayList arrayHashPublicKey = null;
        // GET_SIGNING_CERTIFICATES fills the signingInfo read below.
        PackageInfo info = getPackageInfoForAllUsers(PackageManager.GET_SIGNING_CERTIFICATES, this.packageName);
        Signature[] signArray;

        if (info != null) {
            if (info.signingInfo.hasMultipleSigners()) {
                signArray = info.signingInfo.getApkContentsSigners();
            } else {
                signArray = info.signingInfo.getSigningCertificateHistory();
            }

            if (signArray == null) {
                Log.d("ENTM:PackageInfoCollector", "Cannot find signatures");
            } else {
                Log.d("ENTM:PackageInfoCollector", "size of signatures : " + signArray.length);
                arrayHashPublicKey = new ArrayList();

                for (int i = 0; i < signArray.length; ++i) {
                    try {
                        Signature signature = signArray[i];
                        PublicKey publicKey = null;

                        try {
                            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                            byte[] sigBytes = signature.toByteArray();
                            InputStream input = new ByteArrayInputStream(sigBytes);
                            publicKey = certFactory.generateCertificate(input).getPublicKey();
                        } catch (CertificateException e2) {
                            e2.printStackTrace();
                        }
                        if (publicKey != null) {
                            String strPublicKey = getPublicKeyHash(publicKey);
                            if (!TextUtils.isEmpty(strPublicKey)) {
                                arrayHashPublicKey.add(strPublicKey);
                            }
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return arrayHashPublicKey;
    }

    /**
     * Returns versionName from the cached lookup, or "0.0" when no user has the package;
     * versionName itself may still be null.
     */
    public final String getVersionName() {
        return this.getCachedPackageInfo() != null ? this.packageInfo.versionName : "0.0";
    }
}
