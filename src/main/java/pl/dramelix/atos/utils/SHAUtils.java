/*
 * Produces a keyed signature by hashing the secret key joined with the data using SHA-256.
 */
package pl.dramelix.atos.utils;

import android.util.Log;

import com.google.android.gms.common.util.Hex;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class SHAUtils {

    private final String TAG = "ATOS/SHAUtils";

    private final String secretKey;

    public SHAUtils(String secretKey) {
        this.secretKey = secretKey;
    }

    public String hashSign(final String dataPlainText) {
        try {
            // The key goes first, before the data; the digest of the UTF-8 bytes becomes a
            // 64-character lowercase hex string, and any exception is logged and yields an empty
            // string.
            String data = secretKey + dataPlainText;
            MessageDigest SHA256 = MessageDigest.getInstance("SHA-256");
            byte[] sha256Buf = SHA256.digest(data.getBytes(StandardCharsets.UTF_8));
            return Hex.bytesToStringLowercase(sha256Buf);
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
        return "";
    }

}
