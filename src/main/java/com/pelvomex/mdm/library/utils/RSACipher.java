package com.pelvomex.mdm.library.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * RSA cipher
 */
public class RSACipher {

    /**
     * Public Key RSA Encrypt
     *
     *
     * @param input     the data to encryption
     * @param publicKey Base64 encoded public key
     *
     * @return the encrypted bytes
     *
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws UnsupportedEncodingException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     */
    public static byte[] encryptByPublicKey(String input, String publicKey) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException, UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException {
        // Key text is PEM with headers removed, then Base64-decoded into an X.509 public key.
        // Input must fit one PKCS#1 v1.5 block: key bytes minus 11.
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(stripPemHeaders(publicKey), Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);

        return cipher.doFinal(input.getBytes("utf-8"));
    }

    /**
     * Public Key RSA Decrypt
     *
     *
     * @param input     the data to decryption
     * @param publicKey Base64 encoded public key
     *
     * @return the decrypted string
     *
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws UnsupportedEncodingException
     */
    public static String decryptByPublicKey(byte[] input, String publicKey) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException {
        // Decrypting with a public key only works when the other side encrypted with the matching
        // private key. Output bytes are read as UTF-8.
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(stripPemHeaders(publicKey), Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);

        byte[] output = cipher.doFinal(input);
        return new String(output, "utf-8");
    }

    /**
     * Private Key RSA Encrypt
     *
     *
     * @param input      the data to encryption
     * @param privateKey Base64 encoded private key
     *
     * @return the encrypted bytes
     *
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws UnsupportedEncodingException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     */
    public static byte[] encryptByPrivateKey(String input, String privateKey) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException, UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        // Private keys are expected as Base64 PKCS#8; stripPemHeaders only removes public-key
        // headers, so private-key PEM headers must already be gone.
        PrivateKey key = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(stripPemHeaders(privateKey), Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);

        return cipher.doFinal(input.getBytes("utf-8"));
    }

    /**
     * Private Key RSA Decrypt
     *
     *
     * @param input      the data to decryption
     * @param privateKey Base64 encoded private key
     *
     * @return the decrypted string
     *
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws UnsupportedEncodingException
     */
    public static String decryptByPrivateKey(byte[] input, String privateKey) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PrivateKey key = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(stripPemHeaders(privateKey), Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);

        byte[] output = cipher.doFinal(input);
        return new String(output, "utf-8");
    }

    /**
     * Only exact public-key header and footer lines ending in "\n" are removed; other line breaks
     * are left to Base64.DEFAULT decoding. Null or empty input is returned unchanged.
     */
    private static String stripPemHeaders(String pemData) {
        if (TextUtils.isEmpty(pemData)) return pemData;

        String strippedData = pemData.replace("-----BEGIN PUBLIC KEY-----\n", "");
        strippedData = strippedData.replace("-----END PUBLIC KEY-----\n", "");
        return strippedData;
    }
}
