/*
 * Builds a signed message over a string in the SignedData layout noted in the code, using the
 * device key and certificate chain. The public entry point first makes the agent's device admin
 * active and non-removable. It then sets a CCM profile that whitelists all packages, exempts this
 * package, fetches the key and chain from SecurityUtils, and signs with SHA256withRSA. The private
 * overload assembles the output by hand from fixed byte arrays, one-byte tags and getDERLength
 * prefixes, deriving each enclosing length from the sizes of its parts. The finally block removes
 * the admin whether signing succeeds or fails.
 */
package com.samsung.klmsagent.util;

import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Context;

import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.listner.KLMSDeviceAdminReceiver;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.ccm.CCMProfile;
import com.sec.enterprise.knox.ccm.ClientCertificateManager;

import java.nio.ByteBuffer;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

/**
 * Stateless utility: every member is static and the only shared field is the log prefix; the state
 * it changes lives on the device (admin activation and the CCM profile).
 */
public class PKCSsigner {
    static final String TAG = "PKCSsigner(): ";

    /**
     * Returns the encoded message, or null when the key or chain is missing or any step throws;
     * the catch logs every Exception, so callers get null rather than an exception.
     */
    public static byte[] makePKCSSignedData(Context ctx, String msg) throws Exception {

        KLMSLogger.u(TAG + "makePKCSSignedData().START");

        byte[] cmsMsg = null;

        try {
            // Activates the admin before the Knox policy calls below so they run with the agent as
            // device admin; the finally block deactivates it again.
            checkAdminActive();

            // A false result, including the case where no CCM manager or version is available,
            // becomes an exception that the catch logs, so the method returns null.
            if (!setCCMProfileForDCC()) throw new Exception("TIMA is not enabled.");

            // Its boolean result is ignored, so a failed exemption does not stop signing.
            addPackageForWhiteList();

            X509Certificate[] certs = SecurityUtils.getCertificateChain();
            PrivateKey pk = SecurityUtils.getPrivateKey();

            // The finally block still runs after this early return.
            if ((pk == null) || (certs == null)) {
                KLMSLogger.e(TAG + "Alias or certs is null");
                removeAdminActive();
                return null;
            }

            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(pk);
            // getBytes uses the platform default charset; the same call below embeds identical
            // bytes as the content, so the signed bytes and the carried content match.
            signature.update(msg.getBytes());

            byte[] signedData = signature.sign();

            // certs[0] is used as the signing certificate and certs[1] as the device root; a chain
            // shorter than two throws here, which the catch turns into a null result.
            cmsMsg = makePKCSSignedData(certs[0], certs[1], msg.getBytes(), signedData);

        } catch (Exception e) {
            KLMSLogger.e(TAG + "makePKCSSignedData() has Exception : " + e);
        } finally {
            removeAdminActive();
            KLMSLogger.u(TAG + "makePKCSSignedData().END");
        }

        return cmsMsg;
    }

    /**
     * Returns true only when the CCM manager exists, reports a version and accepts the profile;
     * every failure, including a missing manager, is logged and yields false.
     */
    public static boolean setCCMProfileForDCC() {
        KLMSLogger.u("PKCSsigner.setCCMProfileForDCC().START");

        boolean ret = false;

        ClientCertificateManager mCCM = EnterpriseKnoxManager.getInstance().getClientCertificateManagerPolicy(KLMSContextManager.getContext());

        try {
            if (mCCM == null || mCCM.getCCMVersion() == null) {
                throw new Exception("TIMA is not enabled.");
            }

            CCMProfile profile = new CCMProfile();

            // The profile whitelists every package rather than naming any.
            profile.whiteListAllPackages = true;

            ret = mCCM.setCCMProfile(profile);

            if (!ret) {
                KLMSLogger.e("PKCSsigner.setCCMProfileForDCC() : Failed to Set CCM Profile");
            } else {
                KLMSLogger.u("PKCSsigner.setCCMProfileForDCC() : Set CCM Profile successful");
            }
        } catch (SecurityException e) {
            KLMSLogger.d("PKCSsigner.setCCMProfileForDCC() : No Permission" + e.getStackTrace());
            e.printStackTrace();
        } catch (Exception e) {
            KLMSLogger.d("PKCSsigner.setCCMProfileForDCC() : Exception" + e.getStackTrace());
            e.printStackTrace();
        } finally {
            KLMSLogger.u("PKCSsigner.setCCMProfileForDCC().END");
        }
        return ret;
    }

    /**
     * Asks CCM to exempt this app's package and returns the call's result; a null manager leads to
     * a NullPointerException that the generic catch turns into false.
     */
    public static boolean addPackageForWhiteList() {

        boolean ret = false;

        KLMSLogger.d("PKCSsigner.addPackageForWhiteList().START");
        Context mContext = KLMSContextManager.getContext();

        try {
            String pkgName = mContext.getPackageName();

            ClientCertificateManager mCCM = EnterpriseKnoxManager.getInstance().getClientCertificateManagerPolicy(mContext);

            // This check only picks the log message; the exemption call below runs with the name
            // either way.
            if ((null == pkgName) || (true == pkgName.isEmpty())) {
                KLMSLogger.d("PKCSsigner.addPackageForWhiteList() : pkgName is empty");
            } else {
                KLMSLogger.d("PKCSsigner.addPackageForWhiteList() : add package name : " + pkgName);
            }

            ret = mCCM.addPackageToExemptList(pkgName);
        } catch (SecurityException e) {
            KLMSLogger.d("PKCSsigner.addPackageForWhiteList() : No Permission" + e.getStackTrace());
        } catch (Exception e) {
            KLMSLogger.d("PKCSsigner.addPackageForWhiteList() : Exception" + e.getStackTrace());
        } finally {
            KLMSLogger.d("PKCSsigner.addPackageForWhiteList().END");
        }

        return ret;
    }

    /**
     * Parts are built innermost first, because each enclosing length depends on the encoded size
     * of everything inside it, including nested tag and length bytes. The buffer is then filled
     * outermost first. Any change to a part must also be made in every enclosing length sum and in
     * the allocate size, or put overflows the buffer or leaves trailing zero bytes.
     */
    private static byte[] makePKCSSignedData(X509Certificate signingCert, X509Certificate deviceRootCert, byte[] msg, byte[] signature) throws Exception {

        byte[] cmsVersion = {0x02, 0x01, 0x01};

        byte[] digestAlgorithmSha256 = {0x31, 0x0d, 0x30, 0x0b, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01
        };

        byte[] content_1 = {0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x07, 0x01, (byte) 0xa0
        };
        // content_3 and content_4 tag and size msg itself; content_2 sizes the wrapper around that
        // (msg plus its length bytes plus one tag byte). Example: a 10-byte msg gives content_4 =
        // {10} and content_2 = getDERLength(10 + 1 + 1) = {12}.
        byte[] content_3 = {0x04};
        byte[] content_4 = getDERLength(msg.length);
        byte[] content_2 = getDERLength(msg.length + content_4.length + 0x01);
        byte[] content_5 = msg;
        byte[] content_0_1 = {0x30};
        // Covers the 12 bytes of content_1 plus content_2 through content_5; for a 10-byte msg
        // that is 12 + 1 + 1 + 1 + 10 = 25, encoded as {25}.
        byte[] content_0_2 = getDERLength(content_1.length + content_2.length + content_3.length + content_4.length + content_5.length);

        // getEncoded gives each certificate's DER form; both are placed back to back under one tag
        // and length, signing certificate first.
        byte[] cert1 = signingCert.getEncoded();
        byte[] cert2 = deviceRootCert.getEncoded();

        byte[] cert0_1 = {(byte) 0xa0};
        byte[] cert0_2 = getDERLength(cert1.length + cert2.length);

        byte[] sigInfo_vesion = {0x02, 0x01, 0x01};
        // The signer is identified by the signing certificate's encoded issuer name and serial
        // number. BigInteger.toByteArray yields minimal two's-complement bytes, so a serial whose
        // top bit is set gets a leading zero byte, as DER integers require.
        byte[] sigInfo_sid_name_1 = signingCert.getIssuerX500Principal().getEncoded();
        byte[] sigInfo_sid_serial_1 = signingCert.getSerialNumber().toByteArray();

        byte[] sigInfo_sid_serial_0_1 = {0x02};
        byte[] sigInfo_sid_serial_0_2 = getDERLength(sigInfo_sid_serial_1.length);
        byte[] sigInfo_sid_name_0_1 = {0x30};
        // Sizes the identifier sequence: the issuer name bytes plus the serial's tag, length and
        // value.
        byte[] sigInfo_sid_name_0_2 = getDERLength(sigInfo_sid_name_1.length + sigInfo_sid_serial_1.length + sigInfo_sid_serial_0_1.length + sigInfo_sid_serial_0_2.length);
        byte[] sigInfo_digestAlgo = {0x30, 0x0b, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01
        };

        byte[] sigInfo_sigAlgo = {
                0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00, 0x04, (byte) 0x82, 0x01, 0x00
        };

        byte[] sigInfo_signature = signature;

        byte[] sigInfo_0_1 = {0x30};
        // Length of the signer-info contents: version, identifier with its tag and length, digest
        // and signature algorithm bytes, and the raw signature.
        byte[] sigInfo_0_2 = getDERLength(sigInfo_vesion.length + sigInfo_sid_name_1.length + sigInfo_sid_serial_1.length + sigInfo_sid_serial_0_1.length + sigInfo_sid_serial_0_2.length + sigInfo_sid_name_0_1.length + sigInfo_sid_name_0_2.length + sigInfo_digestAlgo.length + sigInfo_sigAlgo.length + sigInfo_signature.length);

        byte[] sigInfos_0_1 = {0x31};
        // The set holds exactly one signer info, so its length is the signer-info contents plus
        // that signer info's own tag and length bytes.
        byte[] sigInfos_0_2 = getDERLength(sigInfo_vesion.length + sigInfo_sid_name_1.length + sigInfo_sid_serial_1.length + sigInfo_sid_serial_0_1.length + sigInfo_sid_serial_0_2.length + sigInfo_sid_name_0_1.length + sigInfo_sid_name_0_2.length + sigInfo_digestAlgo.length + sigInfo_sigAlgo.length + sigInfo_signature.length + sigInfo_0_1.length + sigInfo_0_2.length);

        byte[] signedData_0_0 = {0x30};
        // Sums all signed-data children, each nested part counted with its own tag and length
        // bytes. The same bracketed sum is repeated in the two outer lengths and in the allocate
        // size, so all four copies must stay identical.
        byte[] signedData_0_1 = getDERLength(cmsVersion.length + digestAlgorithmSha256.length + content_0_1.length + (content_0_2.length + content_1.length + content_2.length + content_3.length + content_4.length + content_5.length) + cert0_1.length + (cert0_2.length + cert1.length + cert2.length) + sigInfos_0_1.length + (sigInfos_0_2.length + sigInfo_0_1.length + (sigInfo_0_2.length + sigInfo_vesion.length + sigInfo_sid_name_0_1.length + (sigInfo_sid_name_0_2.length + sigInfo_sid_name_1.length + sigInfo_sid_serial_0_1.length + (sigInfo_sid_serial_0_2.length + sigInfo_sid_serial_1.length) + sigInfo_digestAlgo.length + sigInfo_sigAlgo.length + sigInfo_signature.length))));

        byte[] contentType_0_0 = {(byte) 0xa0};
        // The outer wrapper's length is the whole signed-data encoding: its tag, its length bytes
        // and the sum above.
        byte[] contentType_0_1 = getDERLength(signedData_0_0.length + signedData_0_1.length + (cmsVersion.length + digestAlgorithmSha256.length + content_0_1.length + (content_0_2.length + content_1.length + content_2.length + content_3.length + content_4.length + content_5.length) + cert0_1.length + (cert0_2.length + cert1.length + cert2.length) + sigInfos_0_1.length + (sigInfos_0_2.length + sigInfo_0_1.length + (sigInfo_0_2.length + sigInfo_vesion.length + sigInfo_sid_name_0_1.length + (sigInfo_sid_name_0_2.length + sigInfo_sid_name_1.length + sigInfo_sid_serial_0_1.length + (sigInfo_sid_serial_0_2.length + sigInfo_sid_serial_1.length) + sigInfo_digestAlgo.length + sigInfo_sigAlgo.length + sigInfo_signature.length)))));

        byte[] pkcs7SignedDataOID = {
                0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x07, 0x02
        };

        byte[] contentInfo_0_0 = {0x30};
        // The outermost length covers the type identifier plus the tagged, length-prefixed signed
        // data.
        byte[] contentInfo_0_1 = getDERLength(pkcs7SignedDataOID.length + contentType_0_0.length + contentType_0_1.length + (signedData_0_0.length + signedData_0_1.length + (cmsVersion.length + digestAlgorithmSha256.length + content_0_1.length + (content_0_2.length + content_1.length + content_2.length + content_3.length + content_4.length + content_5.length) + cert0_1.length + (cert0_2.length + cert1.length + cert2.length) + sigInfos_0_1.length + (sigInfos_0_2.length + sigInfo_0_1.length + (sigInfo_0_2.length + sigInfo_vesion.length + sigInfo_sid_name_0_1.length + (sigInfo_sid_name_0_2.length + sigInfo_sid_name_1.length + sigInfo_sid_serial_0_1.length + (sigInfo_sid_serial_0_2.length + sigInfo_sid_serial_1.length) + sigInfo_digestAlgo.length + sigInfo_sigAlgo.length + sigInfo_signature.length))))));

        // Allocated to the exact total, so array() returns the finished encoding with no spare
        // bytes when every sum agrees with what is put.
        ByteBuffer b = ByteBuffer.allocate(contentInfo_0_0.length + contentInfo_0_1.length + pkcs7SignedDataOID.length + contentType_0_0.length + contentType_0_1.length + signedData_0_0.length + signedData_0_1.length + (cmsVersion.length + digestAlgorithmSha256.length + content_0_1.length + (content_0_2.length + content_1.length + content_2.length + content_3.length + content_4.length + content_5.length) + cert0_1.length + (cert0_2.length + cert1.length + cert2.length) + sigInfos_0_1.length + (sigInfos_0_2.length + sigInfo_0_1.length + (sigInfo_0_2.length + sigInfo_vesion.length + sigInfo_sid_name_0_1.length + (sigInfo_sid_name_0_2.length + sigInfo_sid_name_1.length + sigInfo_sid_serial_0_1.length + (sigInfo_sid_serial_0_2.length + sigInfo_sid_serial_1.length) + sigInfo_digestAlgo.length + sigInfo_sigAlgo.length + sigInfo_signature.length)))));
        b.put(contentInfo_0_0);
        b.put(contentInfo_0_1);

        b.put(pkcs7SignedDataOID);

        b.put(contentType_0_0);
        b.put(contentType_0_1);

        // Signed Data, CMS, RFC2315 Section #9
        b.put(signedData_0_0);
        b.put(signedData_0_1);
        b.put(cmsVersion);
        b.put(digestAlgorithmSha256);
        b.put(content_0_1);
        b.put(content_0_2);
        b.put(content_1);
        b.put(content_2);
        b.put(content_3);
        b.put(content_4);
        b.put(content_5);

        b.put(cert0_1);
        b.put(cert0_2);

        b.put(cert1);
        b.put(cert2);

        b.put(sigInfos_0_1);
        b.put(sigInfos_0_2);

        b.put(sigInfo_0_1);
        b.put(sigInfo_0_2);
        b.put(sigInfo_vesion);
        b.put(sigInfo_sid_name_0_1);
        b.put(sigInfo_sid_name_0_2);
        b.put(sigInfo_sid_name_1);
        b.put(sigInfo_sid_serial_0_1);
        b.put(sigInfo_sid_serial_0_2);
        b.put(sigInfo_sid_serial_1);
        b.put(sigInfo_digestAlgo);
        b.put(sigInfo_sigAlgo);
        b.put(sigInfo_signature);

        return b.array();
    }

    /**
     * Encodes a DER length. Values up to 127 become one byte. Larger values become a byte of 0x80
     * plus the count of following bytes, then the value big-endian with no leading zero bytes.
     * Example: 300 shifts to 1 and then 0, so size is 2 and the result is {0x82, 0x01, 0x2C}; 128
     * gives {0x81, 0x80}; 0 gives {0}.
     */
    private static byte[] getDERLength(int length) {

        byte[] ret = null;

        if (length > 127) {
            int size = 1;
            int val = length;

            // Counts the bytes the value needs by shifting right one byte at a time until nothing
            // is left.
            while ((val >>>= 8) != 0) {
                size++;
            }

            ret = new byte[size + 1];
            ret[0] = (byte) (size | 0x80);

            int count = 1;
            // Writes the most significant byte first; the byte cast keeps only the low eight bits
            // of each shifted value.
            for (int i = (size - 1) * 8; i >= 0; i -= 8) {
                ret[count] = (byte) (length >> i);
                count++;
            }
        } else {
            ret = new byte[]{(byte) length};
        }

        return ret;
    }

    /**
     * Makes KLMSDeviceAdminReceiver an active admin if it is not one yet, then blocks its removal;
     * if the enterprise_policy service is absent, it only logs.
     */
    public static void checkAdminActive() {
        EnterpriseDeviceManager mEDM = (EnterpriseDeviceManager) KLMSContextManager.getContext().getSystemService("enterprise_policy");

        if (null == mEDM) {
            KLMSLogger.d(TAG + "No enterprise device manager!");
        } else {
            ComponentName mDeviceAdmin = new ComponentName(KLMSContextManager.getContext(), KLMSDeviceAdminReceiver.class);

            if (!mEDM.isAdminActive(mDeviceAdmin)) {
                KLMSLogger.d(TAG + "checkAdminActive(): Setting active admin");
                mEDM.setActiveAdmin(mDeviceAdmin, false);
            }

            if (mEDM.isAdminRemovable(mDeviceAdmin)) {
                KLMSLogger.d(TAG + "checkAdminActive(): Prevent removing admin");
                mEDM.setAdminRemovable(false);
            }
        }
    }

    /**
     * Undoes checkAdminActive. An active admin is first made removable again, since
     * checkAdminActive cleared that, and then removed; an inactive admin is left alone.
     */
    public static void removeAdminActive() {
        EnterpriseDeviceManager mEDM = (EnterpriseDeviceManager) KLMSContextManager.getContext().getSystemService("enterprise_policy");

        KLMSLogger.d(TAG + "removeAdminActive START");

        if (null == mEDM) {
            KLMSLogger.d(TAG + "No enterprise device manager!");
        } else {
            ComponentName mDeviceAdmin = new ComponentName(KLMSContextManager.getContext(), KLMSDeviceAdminReceiver.class);
            if (mEDM.isAdminActive(mDeviceAdmin)) {

                if (!mEDM.isAdminRemovable(mDeviceAdmin)) {
                    KLMSLogger.d(TAG + "checkAdminActive(): enable removing admin");
                    mEDM.setAdminRemovable(true);
                }

                KLMSLogger.d(TAG + "checkAdminActive(): remove active admin");
                mEDM.removeActiveAdmin(mDeviceAdmin);
            }
            KLMSLogger.d(TAG + "removeAdminActive END");
        }
    }
}
