/*
 * Computes a SHA-256 digest of a string's UTF-8 bytes and formats it as lowercase hex, always 32
 * bytes and so 64 characters for any input.
 */
package kz.galrilor.business.api.ncalayer.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class HashUtils {

    private HashUtils() {
    }

    /**
     * Lowercase hex SHA-256 of the text's UTF-8 bytes.
     */
    public static String generateSha256Hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            // Java SE requires every platform to provide SHA-256, so this only turns the checked
            // exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
