/*
 * Encrypts UTF-8 text with AES in ECB mode with PKCS5 padding and returns the ciphertext as
 * Base64, using the password's bytes directly as the key.
 */
package kd.taxc.til.common.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class AES128 {

    private static final String AES = "AES";

    public static String encrypt1(String password, String content) throws Exception {
        // The key length equals this byte count, so the password must encode to 16, 24 or 32 bytes
        // or init throws.
        byte[] raw = password.getBytes(StandardCharsets.UTF_8);
        SecretKeySpec skeySpec = new SecretKeySpec(raw, AES);
        Cipher cipher = Cipher.getInstance(AES + "/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
        return new Base64().encodeToString(encrypted);
    }
}
