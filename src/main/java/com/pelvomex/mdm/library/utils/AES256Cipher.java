/*
 * Encrypts and decrypts UTF-8 text with AES and turns the ciphertext into text and back through
 * Util's Base64 helpers. Both public methods get their Cipher from createCipher, so text encoded
 * with one key decodes only with the same key.
 */
package com.pelvomex.mdm.library.utils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 cipher (CBC, PKCS5 padding). The key is the bytes of a 32-character key and the IV its
 * first 16 bytes; the output is Base64url text, as E2ECipher sends it.
 */
public class AES256Cipher {

    public static String AES_Encode(String str, String key) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        // The UTF-8 bytes of the input are encrypted in one doFinal call, and the padding makes
        // the output length a multiple of 16 bytes before Base64.
        byte[] output = createCipher(Cipher.ENCRYPT_MODE, key).doFinal(str.getBytes("utf-8"));
        return Util.base64Encoding(output);
    }

    public static String AES_Decode(String str, String key) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        // Decoding runs the encoding in reverse: Base64 text, then bytes, then decrypt. A wrong
        // key or altered text usually fails the padding check with BadPaddingException.
        byte[] output = createCipher(Cipher.DECRYPT_MODE, key).doFinal(Util.base64Decoding(str.getBytes("utf-8")));
        return new String(output, "utf-8");
    }

    private static Cipher createCipher(int mode, String key) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        // The key's UTF-8 byte count picks the AES variant: 16, 24 or 32 bytes are accepted, and
        // any other length makes init throw InvalidKeyException.
        byte[] keyData = key.getBytes("utf-8");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is the first 16 key bytes, so a key shorter than 16 bytes makes the
        // IvParameterSpec constructor throw IllegalArgumentException before init runs.
        cipher.init(mode, new SecretKeySpec(keyData, "AES"), new IvParameterSpec(keyData, 0, 16));
        return cipher;
    }
}
