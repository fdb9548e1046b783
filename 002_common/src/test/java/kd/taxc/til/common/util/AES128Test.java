/*
 * Checks AES128.encrypt1 against the JDK's own AES/ECB/PKCS5Padding cipher: its Base64 output must
 * decrypt back to the UTF-8 text under the same 16-byte key, and a 10-byte key must be refused
 * with InvalidKeyException.
 */
package kd.taxc.til.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class AES128Test {

    @Test
    void encryptsToBase64ThatDecryptsWithTheSameKey() throws Exception {
        String password = "0123456789abcdef";
        String cipherText = AES128.encrypt1(password, "进项发票 123");

        // Decrypting independently with javax.crypto fixes the mode, padding and text encoding
        // that encrypt1 must use, since any other choice would not round-trip here.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(password.getBytes(StandardCharsets.UTF_8), "AES"));
        assertEquals("进项发票 123", new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8));
    }

    @Test
    void aKeyOfTheWrongLengthIsRefused() {
        // AES keys must be 16, 24 or 32 bytes, so a 10-byte key fails when the cipher is set up.
        assertThrows(InvalidKeyException.class, () -> AES128.encrypt1("0123456789", "text"));
    }
}
