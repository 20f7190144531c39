package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN licence server (not the vendor's): it always refuses. It does the "rna1.4" exchange for real: the key pair
 * named by X-SN, the 48-byte session key unwrapped from X-ED (RSA-OAEP), the body AES-256-GCM-decrypted with
 * SHA-256(session key), the content taken out of the PKCS#7 envelope when X-SS is "rna1.4b". It answers the request
 * with the protocol's refusal, encrypted with the request's key and signed in X-ED (IV || SHA256withRSA over the
 * encrypted body). Nothing grants a licence here.
 */
final class LicenceServer {
    /** KLM payLoad.responseCode for a licence key the server does not know: invalid. */
    static final int KLM_INVALID_LICENSE = 3103;
    /** licenseStatus of a refused tracker id: invalid. */
    static final int LICENSE_STATUS_INVALID = 5;
    /** When a refused device should ask again: one day. */
    static final long NEXT_VALIDATION_MS = 24L * 60 * 60 * 1000;
    /** ELM error_code for a licence key the server does not know (registration). */
    static final int ELM_INVALID_LICENSE = 3020;
    /** ELM error_code for an instance the server does not hold (validation, log upload). */
    static final int ELM_LICENSE_TERMINATED = 3099;

    private static final Map<String, String> ALIAS_BY_SERIAL = new HashMap<>();

    static {
        ALIAS_BY_SERIAL.put("7E35E09906637A0794DE040F68A0605E657A19ED7023CBE7E44DE2D36D0196F5", "klm-b2b");
        ALIAS_BY_SERIAL.put("F6EA2CEDFA8880383B4560265A6FEC55F512C248D1DEBBDB8950AA0E49608B54", "klm-onprem");
        ALIAS_BY_SERIAL.put("B2EF5B5A76A7542C1E8316996AE8C87ABA56407C2AF293422BA567879393B8B9", "klm-b2c-rp");
        ALIAS_BY_SERIAL.put("3E47DFC18BDF453CE4CD356B6C6D6FC73D35FACD56154FD4761AC456EF3A859D", "klm-b2c");
        ALIAS_BY_SERIAL.put("elmkeyv1", "elm-cloud");
        ALIAS_BY_SERIAL.put("elm_onprem_29812", "elm-onprem");
    }

    private final KeyStore keys;
    private final SecureRandom random = new SecureRandom();

    LicenceServer(KeyStore keys) {
        this.keys = keys;
    }

    void refuse(HttpExchange exchange) throws Exception {
        String alias = ALIAS_BY_SERIAL.get(exchange.getRequestHeaders().getFirst("X-SN"));
        if (alias == null) {
            StandInServers.reply(exchange, 400, "text/plain", "unknown X-SN");
            return;
        }
        PrivateKey key = (PrivateKey) keys.getKey(alias, StandInServers.PASSWORD);
        byte[] ed = Base64.getDecoder().decode(exchange.getRequestHeaders().getFirst("X-ED").trim());
        byte[] iv = Arrays.copyOf(ed, 12);
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.DECRYPT_MODE, key);
        byte[] sessionKey = rsa.doFinal(ed, 12, ed.length - 12);
        SecretKeySpec aes = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(sessionKey), "AES");

        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.DECRYPT_MODE, aes, new GCMParameterSpec(128, iv));
        byte[] plain = gcm.doFinal(Base64.getDecoder().decode(readAll(exchange.getRequestBody()).trim()));
        if ("rna1.4b".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("X-SS"))) {
            plain = signedContent(plain);
        }
        JSONObject request = new JSONObject(new String(plain, StandardCharsets.UTF_8));
        String path = exchange.getRequestURI().getPath();
        System.out.println("== licence server (stand-in) got " + path + ": " + request);
        StandInServers.received.add(path + ": " + request);
        boolean elm = path.startsWith("/elm/");
        String answer = (elm ? elmRefusal(request, path.endsWith("/register") ? ELM_INVALID_LICENSE : ELM_LICENSE_TERMINATED)
                : klmRefusal(request)).toString();
        System.out.println("== licence server (stand-in) refuses: " + answer);

        byte[] replyIv = new byte[12];
        random.nextBytes(replyIv);
        gcm.init(Cipher.ENCRYPT_MODE, aes, new GCMParameterSpec(128, replyIv));
        byte[] body = gcm.doFinal(answer.getBytes(StandardCharsets.UTF_8));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(body);
        byte[] signature = signer.sign();
        byte[] replyEd = Arrays.copyOf(replyIv, 12 + signature.length);
        System.arraycopy(signature, 0, replyEd, 12, signature.length);
        exchange.getResponseHeaders().set("X-ED", Base64.getEncoder().encodeToString(replyEd));
        // KLM answers its refusal codes with HTTP 200; ELM answers its errors with HTTP 400, as both clients read them.
        if (elm) StandInServers.lastErrorAnswer = System.currentTimeMillis();
        StandInServers.reply(exchange, elm ? 400 : 200, "application/knox-crypto-stream", Base64.getEncoder().encodeToString(body));
    }

    /** KLM, container and attribution calls: the invalid-licence code, the request's own signature echoed. */
    private static JSONObject klmRefusal(JSONObject request) throws Exception {
        JSONObject asked = request.optJSONObject("payLoad");
        JSONObject payLoad = new JSONObject().put("responseCode", KLM_INVALID_LICENSE);
        if (asked != null) {
            for (String echoed : new String[]{"deviceTrackerId", "trackerId", "containerId", "mdmId"}) {
                if (asked.has(echoed)) payLoad.put(echoed, asked.get(echoed));
            }
            // A validation of several tracker ids answers each one: invalid, not enrolled.
            JSONArray trackerIds = asked.optJSONArray("trackerIdList");
            if (trackerIds != null) {
                JSONArray trackIds = new JSONArray();
                for (int i = 0; i < trackerIds.length(); i++) {
                    trackIds.put(new JSONObject().put("trackerId", trackerIds.getString(i))
                            .put("licenseStatus", LICENSE_STATUS_INVALID).put("enrollStatus", 0).put("expiry", 0));
                }
                payLoad.put("trackIds", trackIds).put("nextValidation", NEXT_VALIDATION_MS);
            }
        }
        return new JSONObject().put("payLoad", payLoad).put("signature", request.optString("signature"));
    }

    /** ELM calls: the error form, with the Base64 SHA-256 of the request's signature. */
    private static JSONObject elmRefusal(JSONObject request, int code) throws Exception {
        JSONObject error = new JSONObject().put("error_code", code)
                .put("error_description", code == ELM_INVALID_LICENSE ? "Invalid license key" : "License terminated");
        return new JSONObject().put("status", "fail").put("error", error)
                .put("signature", Base64.getEncoder().encodeToString(
                        MessageDigest.getInstance("SHA-256").digest(request.optString("signature").getBytes(StandardCharsets.UTF_8))));
    }

    /** The content of a DER PKCS#7 SignedData: ContentInfo [0] SignedData -> encapContentInfo [0] OCTET STRING. */
    static byte[] signedContent(byte[] der) {
        int[] at = {0};
        enter(der, at);            // ContentInfo SEQUENCE
        skip(der, at);             // contentType OID
        enter(der, at);            // [0] EXPLICIT
        enter(der, at);            // SignedData SEQUENCE
        skip(der, at);             // version
        skip(der, at);             // digestAlgorithms SET
        enter(der, at);            // encapContentInfo SEQUENCE
        skip(der, at);             // eContentType OID
        enter(der, at);            // [0] EXPLICIT
        int length = enter(der, at); // OCTET STRING
        return Arrays.copyOfRange(der, at[0], at[0] + length);
    }

    /** Reads a tag and its length, leaving the position at the contents; returns the contents' length. */
    private static int enter(byte[] der, int[] at) {
        at[0]++;
        int first = der[at[0]++] & 0xff;
        if (first < 0x80) return first;
        int length = 0;
        for (int i = 0; i < (first & 0x7f); i++) {
            length = (length << 8) | (der[at[0]++] & 0xff);
        }
        return length;
    }

    private static void skip(byte[] der, int[] at) {
        int length = enter(der, at);
        at[0] += length;
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
