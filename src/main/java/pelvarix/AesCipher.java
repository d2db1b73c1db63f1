/*
 * Encrypts a string with AES-128 in CBC mode and returns Base64 text. encrypt decodes the Base64
 * key, passes the value's bytes to aesEncrypt and encodes the ciphertext without line breaks.
 */
package pelvarix;

import android.util.Base64;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    public static String encrypt(String key, String value) throws Exception {
        // value.getBytes() uses the platform default charset, so a decrypting side must decode
        // with that same charset.
        return Base64.encodeToString(aesEncrypt(Base64.decode(key, Base64.DEFAULT), value.getBytes()), Base64.NO_WRAP);
    }

    public static byte[] aesEncrypt(byte[] key, byte[] clear) throws Exception {
        // Only 16-byte keys (AES-128) are accepted; 24- or 32-byte keys are rejected too.
        if (key.length != 16) {
            throw new IllegalArgumentException("Key length should be 16.");
        }

        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

        byte[] ivParameterBytes = new byte[16];
        Arrays.fill(ivParameterBytes, (byte) 0);
        // The IV is always 16 zero bytes, so equal key and input always give equal output, and
        // decryption must use the same IV.
        IvParameterSpec ivParameterSpec = new IvParameterSpec(ivParameterBytes);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);
        // PKCS7 padding rounds up to the next 16-byte block: 5 bytes of input give 16 bytes of
        // output, and 16 bytes give 32.
        return cipher.doFinal(clear);
    }
}
