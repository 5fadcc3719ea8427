/*
 * Encrypts a request body for a server and decrypts its reply, using a random AES key string that
 * is itself RSA-encrypted with a key string fetched once from the server and cached in the default
 * SharedPreferences. send drives the flow: requestKey runs when no key is stored, then
 * encryptData, then Util.sendData, then parseResponse, which reads the XML reply and decrypts its
 * payload through decryptData. The stored key and the retryCount and pendingInputData fields are
 * shared by send and parseResponse. When the reply carries a particular return code, parseResponse
 * clears the stored key and send repeats itself once, which fetches a fresh key. All of this is
 * instance state, so concurrent send calls on one object share it.
 */
package com.pelvomex.mdm.library.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.pelvomex.mdm.library.MDMLib;
import com.pelvomex.mdm.library.Resource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * End-To-End Data Cipher
 */
public class E2ECipher extends Resource {
    private final String logTag = "MDMLib_" + E2ECipher.class.getSimpleName();
    /**
     * Number of leading characters of a response payload that hold the Base64 form of the
     * RSA-encrypted AES key; decryptData splits the payload at this fixed offset, and everything
     * after it is AES data.
     */
    private final int rsaBlockLength = 342;
    /**
     * Length in characters of the random AES key string; generateRandomString also draws this many
     * random bytes before cutting the encoded text to this length.
     */
    private final int randomKeyLength = 32;
    /**
     * retryCount counts resends inside one send chain; parseResponse clears the key only while
     * retryCount < maxRetries. With the value 1, the first call runs with 0 < 1 and may trigger a
     * retry, while the nested call runs with 1 < 1 and cannot.
     */
    private final int maxRetries = 1;
    private SharedPreferences preferences = null;
    /**
     * Preference name under which the server-issued key string is stored; saveKey and loadKey both
     * use it.
     */
    private final String storedKeyName = Util.getString(42);
    private int retryCount = 0;
    /**
     * Holds the caller's input between parseResponse and a resend, so that the repeated send posts
     * the same data.
     */
    private String pendingInputData = null;

    public enum CONVERT_TYPE {
        SEND,
        RECEIVE
    }

    /**
     * The key lives in the context's default preference file, so every E2ECipher built from the
     * same app shares one stored key.
     */
    public E2ECipher(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * commit writes synchronously and returns whether the write was persisted; callers ignore that
     * result. Passing null removes the entry, which parseResponse relies on to force a new key
     * request.
     */
    private boolean saveKey(String key) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(storedKeyName, key);
        return editor.commit();
    }

    /**
     * Returns null when nothing is stored; callers test with TextUtils.isEmpty, so an empty stored
     * string also counts as missing.
     */
    private String loadKey() {
        return preferences.getString(storedKeyName, null);
    }

    /**
     * Returns the decrypted response XML, or null when the key fetch, key generation, encryption
     * or network step produces nothing. The catch blocks below only rethrow, so network and crypto
     * exceptions reach the caller unchanged.
     */
    public String send(Context context, String server, String inputData, String companyCode) throws UnknownHostException, InvalidKeySpecException, UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, Exception, OutOfMemoryError {
        // 키 요청 및 저장
        if (TextUtils.isEmpty(loadKey())) {
            String installCode;
            try {
                installCode = requestKey(context, server, companyCode);
            } catch (UnknownHostException e) {
                throw e;
            } catch (Exception e) {
                throw e;
            }

            // requestKey may return null; saving null leaves no entry, so the check below returns
            // null instead of encrypting without a key.
            saveKey(installCode);

            if (TextUtils.isEmpty(loadKey())) {
                if (MDMLib.isDebugMode()) Log.e(logTag, "send failed : " + Util.getString(42) + " is empty");
                return null;
            }
        }

        // 난수 키 생성
        String randomKey = generateRandomString(randomKeyLength);
        if (TextUtils.isEmpty(randomKey)) {
            if (MDMLib.isDebugMode()) Log.e(logTag, "send failed : " + Util.getString(43) + " is empty");
            return null;
        }

        // 암호화할 요청 본문 구성
        StringBuilder encryptRequestBody = new StringBuilder();
        // Parameters are joined with '&' only when inputData is non-empty. Example: inputData
        // "a=1" gives "a=1&<name>=en_US", while an empty inputData gives just "<name>=en_US".
        encryptRequestBody.append(TextUtils.isEmpty(inputData) ? "" : inputData);
        if (!TextUtils.isEmpty(encryptRequestBody.toString()))
            encryptRequestBody.append('&');

        // 로캘 추가
        encryptRequestBody.append(Util.getString(44))
                .append('=')
                .append(Locale.getDefault().toString());

        String encData;
        try {
            // loadKey is read again here, so the same path serves both a freshly fetched key and a
            // cached one.
            encData = encryptData(encryptRequestBody.toString(), randomKey, loadKey());
        } catch (InvalidKeySpecException e) {
            throw e;
        } catch (UnsupportedEncodingException e) {
            throw e;
        } catch (NoSuchAlgorithmException e) {
            throw e;
        } catch (NoSuchPaddingException e) {
            throw e;
        } catch (InvalidKeyException e) {
            throw e;
        } catch (InvalidAlgorithmParameterException e) {
            throw e;
        } catch (IllegalBlockSizeException e) {
            throw e;
        } catch (BadPaddingException e) {
            throw e;
        }

        if (TextUtils.isEmpty(encData)) {
            if (MDMLib.isDebugMode())
                Log.e(logTag, "send failed : " + Util.getString(45) + " is empty");
            return null;
        }

        // 전송할 데이터 만들기
        StringBuffer reqData = new StringBuffer();
        // The outer form body carries the company code in plain text and the encrypted data as a
        // second parameter; both values are appended as they are.
        reqData.append(Util.getString(22))
                .append('=')
                .append(companyCode)
                .append('&');
        reqData.append(Util.getString(46))
                .append('=')
                .append(encData);

        // 전송
        byte[] body;
        try {
            body = Util.sendData(context, server, reqData.toString());
        } catch (UnknownHostException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        } catch (OutOfMemoryError e) {
            throw e;
        }

        // A null reply from Util.sendData ends the call with null, and parseResponse is skipped.
        if (null == body) {
            if (MDMLib.isDebugMode()) Log.e(logTag, "send failed : " + Util.getString(47) + " is null");
            return null;
        }

        // 데이터 가져오기
        String rspData = null;

        // The input is recorded before parsing because parseResponse may clear the key, and the
        // retry below resends pendingInputData.
        pendingInputData = inputData;
        rspData = parseResponse(body, loadKey());

        // 저장된 키가 지워진 경우 한 번 재전송한다.
        if (Util.getString(48).equals(rspData)
                && TextUtils.isEmpty(loadKey())
                && maxRetries > retryCount) {
            // The counter is raised before the recursive call so that the nested parseResponse
            // cannot clear the key again. The finally block resets it after the nested call
            // returns or throws, so the next independent send starts with a fresh allowance.
            ++retryCount;
            if (MDMLib.isDebugMode()) Log.w(logTag, "Decryption retry " + retryCount + "...");
            try {
                return send(context, server, pendingInputData, companyCode);
            } finally {
                retryCount = 0;
            }
        }

        return rspData;
    }

    /**
     * Draws length secure random bytes, Base64-encodes them with the URL-safe alphabet and no
     * padding, and keeps the first length characters. For 32 bytes the encoding is 43 characters,
     * cut to 32. trim drops the trailing line terminator that is added because NO_WRAP is not set.
     */
    private String generateRandomString(int length) {
        byte[] rand = new byte[length];
        new SecureRandom().nextBytes(rand);
        String key = Base64.encodeToString(rand, (Base64.NO_PADDING
                | Base64.URL_SAFE)).trim();
        return key.substring(0, length);
    }

    /**
     * Output is the Base64 RSA-encrypted random key followed directly by the AES ciphertext
     * string, with no separator; a reader must split it at a fixed length, as decryptData does.
     * Returns null when the payload, random key or install code is empty.
     */
    private String encryptData(String payload,
                               String randomKey,
                               String installCode) throws InvalidKeySpecException, UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        if (TextUtils.isEmpty(payload)) {
            if (MDMLib.isDebugMode()) Log.e(logTag, "encryptData failed : inputData is empty");
            return null;
        }

        if (TextUtils.isEmpty(randomKey)) {
            if (MDMLib.isDebugMode()) Log.e(logTag, "encryptData failed : " + Util.getString(43) + " is empty");
            return null;
        }

        if (TextUtils.isEmpty(installCode)) {
            if (MDMLib.isDebugMode()) Log.e(logTag, "encryptData failed : " + Util.getString(42) + " is empty");
            return null;
        }

        try {
            // The stored server key string is passed to RSACipher as an X.509 public key to wrap
            // the AES key.
            byte[] encryptedRandomKey = encryptWithRsa(randomKey, installCode);
            if (null == encryptedRandomKey) {
                if (MDMLib.isDebugMode()) Log.e(logTag, "encryptData failed : " + Util.getString(43) + " encrypt failed");
                return null;
            }
            String encryptedData = AES256Cipher.AES_Encode(payload, randomKey);
            return Util.base64Encoding(encryptedRandomKey) + encryptedData;

        } catch (InvalidKeySpecException e) {
            throw e;
        } catch (UnsupportedEncodingException e) {
            throw e;
        } catch (NoSuchAlgorithmException e) {
            throw e;
        } catch (NoSuchPaddingException e) {
            throw e;
        } catch (InvalidKeyException e) {
            throw e;
        } catch (InvalidAlgorithmParameterException e) {
            throw e;
        } catch (IllegalBlockSizeException e) {
            throw e;
        } catch (BadPaddingException e) {
            throw e;
        }
    }

    /**
     * Reverses the split layout: the first rsaBlockLength characters are Base64-decoded and
     * RSA-decrypted with the stored key to recover the AES key string, and the rest is passed to
     * AES256Cipher. Example: a 300-character payload is shorter than 342 and returns null.
     */
    private String decryptData(String payload, String installCode) throws InvalidKeySpecException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException, InvalidAlgorithmParameterException {
        if (TextUtils.isEmpty(payload)) {
            if (MDMLib.isDebugMode()) Log.e(logTag, "decryptData failed : " + Util.getString(45) + " is empty");
            return null;
        }

        if (TextUtils.isEmpty(installCode)) {
            if (MDMLib.isDebugMode()) Log.e(logTag, "decryptData failed : " + Util.getString(42) + " is empty");
            return null;
        }

        if (rsaBlockLength > payload.length()) {
            if (MDMLib.isDebugMode()) Log.e(logTag, "decryptData failed : " + Util.getString(43) + " data is not contained");
            return null;
        }

        try {
            // getBytes uses the platform charset, which works because Base64 text is plain ASCII.
            byte[] encryptedKey = Util.base64Decoding(payload.substring(0, rsaBlockLength).getBytes());
            String decryptedKey = decryptWithRsa(encryptedKey, installCode);
            if (null == decryptedKey) {
                if (MDMLib.isDebugMode()) Log.e(logTag, "decryptData failed : " + Util.getString(43) + " decrypt failed");
                return null;
            }
            return AES256Cipher.AES_Decode(payload.substring(rsaBlockLength, payload.length()), decryptedKey);
        } catch (InvalidKeySpecException e) {
            throw e;
        } catch (NoSuchAlgorithmException e) {
            throw e;
        } catch (NoSuchPaddingException e) {
            throw e;
        } catch (InvalidKeyException e) {
            throw e;
        } catch (BadPaddingException e) {
            throw e;
        } catch (IllegalBlockSizeException e) {
            throw e;
        } catch (UnsupportedEncodingException e) {
            throw e;
        } catch (InvalidAlgorithmParameterException e) {
            throw e;
        }
    }

    /**
     * Only null is rejected here; an empty value or key goes on to RSACipher, which strips PEM
     * header lines and Base64-decodes the key.
     */
    private byte[] encryptWithRsa(String value,
                                  String key) throws NoSuchPaddingException, BadPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, UnsupportedEncodingException, InvalidKeyException, InvalidKeySpecException {
        if (null == value) {
            if (MDMLib.isDebugMode()) Log.e(logTag, "encryptWithRSA failed : data is null");
            return null;
        }

        if (null == key) {
            if (MDMLib.isDebugMode()) Log.e(logTag, "encryptWithRSA failed : key is null");
            return null;
        }

        return RSACipher.encryptByPublicKey(value, key);
    }

    /**
     * Decryption here uses the same public key string; RSACipher turns the decrypted bytes back
     * into a UTF-8 string.
     */
    private String decryptWithRsa(byte[] value,
                                  String key) throws NoSuchPaddingException, UnsupportedEncodingException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidKeySpecException {
        if (null == value) {
            if (MDMLib.isDebugMode()) Log.e(logTag, "decryptWithRSA failed : data is null");
            return null;
        }

        if (null == key) {
            if (MDMLib.isDebugMode()) Log.e(logTag, "decryptWithRSA failed : key is null");
            return null;
        }

        return RSACipher.decryptByPublicKey(value, key);
    }

    /**
     * Posts a three-pair form request, parses the XML reply for a return code, a message and the
     * key text, and returns the key text or null. The return code affects only logging, so a
     * non-success reply still returns any key text it holds. A parse error is printed, and
     * whatever was captured before it is returned.
     */
    private String requestKey(Context context, String target, String companyCode) throws UnknownHostException, Exception {
        String returnCode = null;
        String returnMessage = null;
        String installation = null;

        StringBuilder body = new StringBuilder();

        // The first two pairs use fixed names and values from Util; the third pair carries the
        // caller's company code.
        body.append(Util.getString(18)).append('=')
                .append(Util.getString(22)).append('&')
                .append(Util.getString(20)).append('=')
                .append(Util.getString(49)).append('&')
                .append(Util.getString(22)).append('=')
                .append(companyCode);

        if (MDMLib.isDebugMode()) Log.i(logTag, "Request : " + Util.getString(49) + ", Size : " + body.toString().getBytes().length + " Byte");

        byte[] response;
        try {
            response = Util.sendData(context, target, body.toString());
            if (null == response) {
                if (MDMLib.isDebugMode()) Log.e(logTag, Util.getString(49) + " failed : responseData is null");
                return null;
            }
        } catch (UnknownHostException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        }

        if (MDMLib.isDebugMode()) Log.i(logTag, "Response : " + Util.getString(49) + ", Size : " + response.length + " Byte");

        // xml parser
        boolean bReturnCodeTag = false;
        boolean bReturnMessageTag = false;
        boolean bInstallationTag = false;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new ByteArrayInputStream(response), Util.getString(40));
            int eventType = xpp.getEventType();

            while (XmlPullParser.END_DOCUMENT != eventType) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (Util.getString(11).equals(xpp.getName()))
                            bReturnCodeTag = true;
                        else if (Util.getString(12).equals(xpp.getName()))
                            bReturnMessageTag = true;
                        else if (Util.getString(50).equals(xpp.getName()))
                            bInstallationTag = true;

                        break;

                    case XmlPullParser.TEXT:
                        if (bReturnCodeTag)
                            returnCode = xpp.getText();
                        else if (bReturnMessageTag)
                            returnMessage = xpp.getText();
                        else if (bInstallationTag)
                            installation = xpp.getText();
                        break;

                    case XmlPullParser.END_TAG:
                        if (Util.getString(11).equals(xpp.getName()))
                            bReturnCodeTag = false;
                        else if (Util.getString(12).equals(xpp.getName()))
                            bReturnMessageTag = false;
                        else if (Util.getString(50).equals(xpp.getName()))
                            bInstallationTag = false;
                        break;
                }

                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Logs at info level when the code equals the value from Util.getString(51), and at
        // warning level otherwise.
        if (MDMLib.isDebugMode()) {
            StringBuilder msg = new StringBuilder();
            msg.append(Util.getString(49)).append(" => ")
                    .append(Util.getString(11)).append(" : ").append(returnCode).append(", ")
                    .append(Util.getString(12)).append(" : ").append(returnMessage);

            if (Util.getString(51).equals(returnCode))
                Log.i(logTag, msg.toString());
            else
                Log.w(logTag, msg.toString());
        }

        return installation;
    }

    /**
     * Parses the reply for a code, a message and an encrypted payload. For the retry code it
     * clears the key and returns the code itself, which send then compares against. Otherwise it
     * returns the raw text up to "</Header>", then the decrypted payload, then "</root>". If the
     * reply has no payload tag, the whole raw text is returned instead.
     */
    private String parseResponse(byte[] data, String installation) throws InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException, InvalidAlgorithmParameterException {
        if (null == data)
            return null;

        // xml parsing
        String returnCode = null;
        String returnMessage = null;
        String encData = null;

        // Uses the same flag scheme as requestKey, but the third tag captured here is the
        // encrypted payload rather than the key.
        boolean bReturnCodeTag = false;
        boolean bReturnMessageTag = false;
        boolean bEncDataTag = false;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new ByteArrayInputStream(data), Util.getString(40));
            int eventType = xpp.getEventType();

            while (XmlPullParser.END_DOCUMENT != eventType) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (Util.getString(11).equals(xpp.getName()))
                            bReturnCodeTag = true;
                        else if (Util.getString(12).equals(xpp.getName()))
                            bReturnMessageTag = true;
                        else if (Util.getString(46).equals(xpp.getName()))
                            bEncDataTag = true;

                        break;

                    case XmlPullParser.TEXT:
                        if (bReturnCodeTag)
                            returnCode = xpp.getText();
                        else if (bReturnMessageTag)
                            returnMessage = xpp.getText();
                        else if (bEncDataTag)
                            encData = xpp.getText();
                        break;

                    case XmlPullParser.END_TAG:
                        if (Util.getString(11).equals(xpp.getName()))
                            bReturnCodeTag = false;
                        else if (Util.getString(12).equals(xpp.getName()))
                            bReturnMessageTag = false;
                        else if (Util.getString(46).equals(xpp.getName()))
                            bEncDataTag = false;
                        break;
                }

                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 재시도 대상 응답 코드이면 저장된 키를 지우고 코드를 그대로 반환한다.
        if (Util.getString(48).equals(returnCode)
                && maxRetries > retryCount) {
            // Clearing the key is what makes send's isEmpty(loadKey()) test pass; the resend then
            // calls requestKey to fetch a new key.
            saveKey(null);
            return returnCode;
        }

        if (null == data) {
            if (MDMLib.isDebugMode()) Log.w(logTag, "Decryption failed : response data is null");
            return null;
        }

        String responseText = new String(data);
        StringBuilder rspData = new StringBuilder();
        // If "</Header>" is missing, indexOf gives -1 and the end index becomes 8, so the first 8
        // characters (or all of a shorter response) are copied instead of failing. The bytes are
        // decoded with the platform charset, not the parser's encoding.
        rspData.append(responseText.substring(0, Math.min(responseText.length(), responseText.indexOf("</Header>") + "</Header>".length())));

        // With no payload element, the raw response text is returned unchanged and no "</root>" is
        // appended.
        if (null == encData) {
            if (MDMLib.isDebugMode()) Log.w(logTag, Util.getString(46) + " is null");
            return responseText;
        }

        if (TextUtils.isEmpty(installation) && MDMLib.isDebugMode()) Log.w(logTag, "Decryption failed : " + Util.getString(42) + " is empty");


        // Decryption runs only when a key is present. A null result leaves just the header prefix,
        // which still gets the closing tag below.
        if (null != encData && !TextUtils.isEmpty(installation)) {
            String decryptedBody = null;
            try {
                decryptedBody = decryptData(encData, installation);
            } catch (InvalidKeyException e) {
                throw e;
            } catch (InvalidKeySpecException e) {
                throw e;
            } catch (NoSuchAlgorithmException e) {
                throw e;
            } catch (NoSuchPaddingException e) {
                throw e;
            } catch (BadPaddingException e) {
                throw e;
            } catch (IllegalBlockSizeException e) {
                throw e;
            } catch (UnsupportedEncodingException e) {
                throw e;
            } catch (InvalidAlgorithmParameterException e) {
                throw e;
            }

            if (null != decryptedBody) {
                rspData.append(decryptedBody);
            }
        }

        // The closing tag is added only when the buffer is non-empty. A header prefix plus a
        // decrypted body H yields prefix + H + "</root>", while an empty prefix with no body
        // returns "".
        if (!TextUtils.isEmpty(rspData.toString())) rspData.append("</root>");

        return rspData.toString();
    }
}
