// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.common.helper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class TmcDigestHelper {
    /** The Base64 of the SHA-256 digest of the text's UTF-8 bytes. */
    public static String getSHA256Base64Str(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
