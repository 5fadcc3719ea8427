/*
 * Checks the host app's integrity against an MDM server and reports the outcome. mangobanana
 * validates its arguments and connectivity, then hashes the installed APK, builds a key=value
 * query with a hashed device identifier, root status, version data and optional Wi-Fi BSSID, sends
 * it through E2ECipher and parses the XML reply into a map keyed Code, Message and optional
 * Notice, DownloadURL, DownloadMessage, DownloadMethod. handleServerResult turns that map into an
 * optional dialog and a listener callback, both posted on the caller's Handler. The listener must
 * be set first; the debug flag, the 1 MiB hash buffer and the listener are static and shared by
 * every call.
 */
package com.pelvomex.mdm.library;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import com.pelvomex.mdm.library.services.OnMangobananaCompleteListener;
import com.pelvomex.mdm.library.utils.E2ECipher;
import com.pelvomex.mdm.library.utils.Util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Every method is static. The result-code constants used unqualified below, such as
 * CHECK_BAD_PARAMETER_CODE, come from ErrorCode through inheritance.
 */
public class MDMLib extends ErrorCode {

    /**
     * Picks the management value that buildTypedQuery sends: MDM maps to Util.getString(58),
     * ENTERPRISE to Util.getString(35) and KNOX to Util.getString(34). The remote-install dialog
     * chooses MDM or ENTERPRISE from its isMdm flag.
     */
    private enum ManagementType {
        MDM,
        ENTERPRISE,
        KNOX
    }

    /**
     * Gates the verbose Log output and every writeDebugLog call. It is process-wide, so setting it
     * affects all later calls from any caller.
     */
    private static boolean debugMode = false;
    /**
     * One 1,048,576-byte buffer, allocated when the class loads and reused by every
     * updateDigestFromFile call, so hashing a large APK needs no allocation per chunk.
     */
    private static byte[] readBuffer = new byte[1024 * 1024];
    /**
     * The only receiver of mangobanana results. It stays null until
     * setOnMangobananaCompleteListener is called, and each posted Runnable checks it again because
     * it may be cleared before the Runnable runs.
     */
    private static OnMangobananaCompleteListener onMangobananaCompleteListener = null;

    /**
     * 라이브러리 버전 정보.
     * @return 라이브러리 버전.
     */
    public static String getLibVersionName() {
        // The same string is sent to the server in both query builders, under the key from
        // Util.getString(30).
        return "3.0.1.0";
    }

    /**
     * 디버깅 모드 설정.
     * @param debug true: 디버그 모드, false: 상용 모드(기본값)
     */
    public static void setDebugMode(boolean debug) {
        // Enabling this also makes writeDebugLog append to files in external storage on the
        // hashing and device-id paths.
        debugMode = debug;
    }

    /**
     * 디버깅 모드 여부.
     * @return 디버깅 모드 설정값.
     */
    public static boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Wraps Util.checkRooted in the usual Code/Message map. buildQueryString reads only the Code,
     * comparing it with ROOTED_DEVICE_CHECK_ROOTED_CODE.
     */
    private static HashMap<String, String> checkRootStatus(Context context) {

        if (Util.checkRooted(context))
        {
            HashMap<String, String> result = new HashMap<String, String>();
            result.put("Code", ROOTED_DEVICE_CHECK_ROOTED_CODE);
            result.put("Message", "루팅된 기기입니다.");
            return result;
        }
        else
        {
            HashMap<String, String> result = new HashMap<String, String>();
            result.put("Code", ROOTED_DEVICE_CHECK_NOT_ROOTED_CODE);
            result.put("Message", "루팅되지 않은 기기입니다.");
            return result;
        }

    }

    /**
     * mangobanana 기능 수행.
     * 결과는 OnMangobananaCompleteListener 콜백으로 전달된다.
     *
     * @param activity
     * @param handler
     * @param companyCode
     * @param hostDomain
     * @param hostPort 비어 있으면 기본값 사용
     * @param userID 사용자 ID
     */
    public static void mangobanana(final Activity activity, final Handler handler, final String companyCode, final String hostDomain, final String hostPort, final String userID)
    {
        // With no listener nothing could receive the result, so the call returns before any checks
        // or network work and posts nothing.
        if (null == onMangobananaCompleteListener)
        {
            Log.e("MDMLib", "onMangobananaCompleteListener is null.");
            return;
        }

        // Only these four are required. An empty hostPort later falls back to Util.getString(52),
        // and an empty userID makes the query send the Util.getString(23)=true pair instead.
        if (null == activity
            || null == handler
            || TextUtils.isEmpty(companyCode)
            || TextUtils.isEmpty(hostDomain))
        {
            HashMap<String, String> result = new HashMap<String, String>();
            result.put("Code", CHECK_BAD_PARAMETER_CODE);
            result.put("Message", "파라미터가 잘못 입력되었습니다.");
            Log.e("MDMLib", mapToString(result));

            // The handler may itself be the null that failed the check; in that case the error is
            // only logged and no callback fires.
            if (null != handler) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != onMangobananaCompleteListener)
                            onMangobananaCompleteListener.onMangobananaComplete(CHECK_BAD_PARAMETER_CODE, "파라미터가 잘못 입력되었습니다.");
                    }
                });
            }
            return;
        }

        // 네트워크 체크
        ConnectivityManager connectivityManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network. A network that is
        // still connecting counts as usable here.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (null == activeNetworkInfo || !activeNetworkInfo.isConnectedOrConnecting())
        {
            HashMap<String, String> result = new HashMap<String, String>();
            result.put("Code", CHECK_CANNOT_USE_NETWORK_CODE);
            result.put("Message", "네트워크에 연결되지 않았습니다.");
            Log.e("MDMLib", mapToString(result));

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != onMangobananaCompleteListener)
                        onMangobananaCompleteListener.onMangobananaComplete(CHECK_CANNOT_USE_NETWORK_CODE, "네트워크에 연결되지 않았습니다.");
                }
            });
            return;
        }

        // Runs synchronously on the calling thread: a package lookup, a full read of the APK for
        // the digest and a blocking server round trip. Only the UI work and the callback are
        // deferred through the handler.
        final HashMap<String, String> result = checkAppIntegrity(activity, companyCode, hostDomain, hostPort, userID);
        Log.i("MDMLib", mapToString(result));

        // 결과 처리
        handleServerResult(result, activity, handler, companyCode, hostDomain, hostPort);

    }

    /**
     * Reports a success code straight to the listener. Any other code first posts a dialog chosen
     * from Code and DownloadMethod, then posts the callback. Both Runnables go to the same
     * handler, so the dialog is shown before the listener runs.
     */
    private static void handleServerResult (HashMap<String, String> result, final Activity activity, Handler handler, final String customerCode, final String hostDomain, final String hostPort) {

        final String code = result.get("Code");
        final String message = result.get("Message");
        final String downloadURL = result.get("DownloadURL");
        final String downloadMessage = result.get("DownloadMessage");
        final String downloadMethod = result.get("DownloadMethod");

        // Needs a non-null Code at least four characters long, or substring throws. For a
        // six-character code the suffix is characters 2 to 5.
        final String codeSuffix = code.substring(code.length() - 4);

        // A match is treated as success: the original message is passed on and no dialog is shown.
        if (Util.getString(3).equals(codeSuffix)) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != onMangobananaCompleteListener)
                        onMangobananaCompleteListener.onMangobananaComplete(code, message);
                }
            });

            return;

        } else {

            // A non-empty DownloadMessage replaces Message in both the dialog text and the
            // callback.
            final String msg = !TextUtils.isEmpty(downloadMessage) ? downloadMessage : message;

            // Only these seven codes lead to a download-method dialog. Every other non-success
            // code gets the plain type-5 notice below.
            if (Util.getString(4).equals(code)
                || Util.getString(5).equals(code)
                || Util.getString(6).equals(code)
                || Util.getString(7).equals(code)
                || Util.getString(8).equals(code)
                || Util.getString(9).equals(code)
                || Util.getString(10).equals(code)
                ) {

                // True only for the Util.getString(7) code. It switches the type-3 page to
                // Util.getString(57), and the type-4 request to ManagementType.MDM with package
                // Util.getString(59).
                boolean isMdm = Util.getString(7).equals(code);

                // Mapping of methods to dialog types: MDM_APPSTORE gives 2, MDM_AUTO_DOWNLOAD 3,
                // DOWNLOAD_URL 1 and REMOTE_INSTALL 4. "NONE", null or any other method shows no
                // dialog, but the callback below still fires.
                if("MDM_APPSTORE".equals(downloadMethod)){

                    showResultDialog(activity, handler, null, null, null, null, msg, 2, false);

                } else if("MDM_AUTO_DOWNLOAD".equals(downloadMethod)){

                    showResultDialog(activity, handler, null, null, null, null, msg, 3, isMdm);

                }else if("DOWNLOAD_URL".equals(downloadMethod)){

                    showResultDialog(activity, handler, null, null, null, downloadURL, msg, 1, false);

                }else if("REMOTE_INSTALL".equals(downloadMethod)){

                    showResultDialog(activity, handler, customerCode, hostDomain, hostPort, null, msg, 4, isMdm);

                }else if (!TextUtils.isEmpty(downloadMethod)
                        && "NONE".equals(downloadMethod)){

                }

            } else {

                showResultDialog(activity, handler, null, null, null, null, msg, 5, false);

            }

            // Posted after any dialog Runnable on the same handler, so the listener sees the code
            // together with the message actually shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != onMangobananaCompleteListener)
                        onMangobananaCompleteListener.onMangobananaComplete(code, msg);
                }
            });

        }

    }

    /**
     * Resolves the app's own package, digests its APK, builds the integrity query and sends it as
     * request type 1. The elapsed hash time in milliseconds is added to whatever map comes back,
     * including error maps.
     */
    private static HashMap<String, String> checkAppIntegrity(Activity activity, String customerCode, String hostDomain, String hostPort, String userID) {

        PackageManager packageManager = activity.getPackageManager();
        String packageName = activity.getPackageName();
        PackageInfo packageInfo = null;
        ApplicationInfo applicationInfo = null;

        try {
            // If the package cannot be found, the method returns the not-installed result before
            // any hashing or network work.
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
            // 앱이 설치되지 않은 경우
            HashMap<String, String> result = new HashMap<String, String>();
            result.put("Code", INTEGRITY_CHECK_NOT_INSTALLED_CODE);
            result.put("Message", "설치되지 않은 패키지입니다.");
            return result;
        }

        // 앱 해시 계산
        final String filePath = applicationInfo.sourceDir;
        HashMap<String, String> hashResult = computeAppHash(filePath);

        String hash = hashResult.get("Hash");
        String timeToHash = hashResult.get("TimeToHash");

        // 서버에 전송할 질의문 생성
        String query = buildQueryString(activity, customerCode, userID, packageName, packageInfo.versionCode, packageInfo.versionName, hash);

        // 서버에 데이터 보내주는 함수 호출, 보내서 응답받기
        HashMap<String, String> result = sendEncryptedRequest(activity, customerCode, hostDomain, hostPort, query, 1);
        // computeAppHash always puts TimeToHash, so the empty-string fallback applies only if that
        // map were missing the key.
        result.put("TimeToHash", !TextUtils.isEmpty(timeToHash) ? timeToHash : "");
        return result;
    }

    /**
     * MDM 서버로 관리 요청.
     *
     * @param context
     * @param customerCode
     * @param hostDomain
     * @param hostPort 비어 있으면 기본값 사용
     * @param packageName 관리 요청할 패키지명
     * @param type 관리 유형
     *
     * @return 처리 결과 (Code, Message)
     */
    private static HashMap<String, String> sendRequestWithType(Context context, String customerCode, String hostDomain, String hostPort, String packageName, ManagementType type) {

        // 질의문 생성
        String query =  buildTypedQuery(context, customerCode, packageName, type);

        // 서버 전송 및 결과 수신
        return sendEncryptedRequest(context, customerCode, hostDomain, hostPort, query, 2);
    }

    /**
     * Walks the XML reply with a pull parser. A START_TAG sets a flag naming the field, and the
     * next TEXT event is stored in that field and clears the flag. A later repeat of a tag
     * overwrites the earlier value. The type argument is only passed through here.
     */
    private static HashMap<String, String> parseResponse(String response, int type) {

        if (isDebugMode())
            Log.i("MDMLib", "response : " + response);

        // 받은 결과 파싱
        String resultCode = null;
        String resultMessage = null;
        String notice = null;
        String downloadURL = null;
        String downloadMessage = null;
        String downloadMethod = null;

        try {

            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XmlPullParser parser = parserFactory.newPullParser();
            // null (no key from the server) parses as an empty answer: the invalid-response error
            parser.setInput(new ByteArrayInputStream(null == response ? new byte[0] : response.getBytes()), Util.getString(40));
            int eventType = parser.getEventType();

            // isDownloadTag marks being inside the Util.getString(53) element. The three flags
            // after it apply only inside that element.
            boolean isCodeTag = false;
            boolean isMessageTag = false;
            boolean isReservedTag = false;
            boolean isDownloadTag = false;
            boolean isDownloadURLTag = false;
            boolean isDownloadMessageTag =false;
            boolean isDownloadMethodTag = false;

            while (XmlPullParser.END_DOCUMENT != eventType) {

                if (XmlPullParser.START_TAG == eventType) {

                    if (Util.getString(11).equals(parser.getName())) {
                        isCodeTag = true;
                    } else if (!isDownloadTag && Util.getString(12).equals(parser.getName())) {
                        isMessageTag = true;
                    } else if (Util.getString(13).equals(parser.getName())) {
                        isReservedTag = true;
                    } else if (Util.getString(53).equals(parser.getName())) {
                        isDownloadTag = true;
                    } else if (isDownloadTag) {
                        if (Util.getString(54).equals(parser.getName())) {
                            isDownloadURLTag = true;
                        } else if (Util.getString(12).equals(parser.getName())) {
                            isDownloadMessageTag = true;
                        } else if (Util.getString(55).equals(parser.getName())) {
                            isDownloadMethodTag = true;
                        }
                    }

                } else if (XmlPullParser.TEXT == eventType) {

                    // The flags are checked in a fixed priority, and only the first TEXT after a
                    // flagged start tag is kept for that field.
                    if (isCodeTag) {
                        resultCode = parser.getText();
                        isCodeTag = false;
                    } else if (isMessageTag) {
                        resultMessage = parser.getText();
                        isMessageTag = false;
                    } else if (isReservedTag) {
                        notice = parser.getText();
                        isReservedTag = false;
                    } else if (isDownloadTag) {
                        if (isDownloadURLTag) {
                            downloadURL = parser.getText();
                            isDownloadURLTag = false;
                        }else if (isDownloadMessageTag) {
                            downloadMessage = parser.getText();
                            isDownloadMessageTag = false;
                        }else if (isDownloadMethodTag) {
                            downloadMethod = parser.getText();
                            isDownloadMethodTag = false;
                        }
                    }

                } else if (XmlPullParser.END_TAG == eventType) {

                    // Only the download element's end tag changes state. Other end tags leave
                    // pending flags untouched.
                    if (Util.getString(53).equals(parser.getName())) {
                        isDownloadTag = false;
                    }
                }
                eventType = parser.next();
            }

        } catch (XmlPullParserException pe) {

            pe.printStackTrace();
            if (isDebugMode())
                Log.w("MDMLib", response);
            HashMap<String, String> result = new HashMap<String, String>();
            result.put("Code", CHECK_INTERNAL_SERVER_ERROR_CODE);
            result.put("Message", "서버로부터의 응답이 올바르지 않습니다.");
            return result;

        } catch (IOException ie) {

            ie.printStackTrace();
            if (isDebugMode())
                Log.w("MDMLib", response);
            HashMap<String, String> result = new HashMap<String, String>();
            result.put("Code", CHECK_INTERNAL_SERVER_ERROR_CODE);
            result.put("Message", "서버로부터의 응답이 올바르지 않습니다.");
            return result;

        }

        // Code and Message are mandatory. A reply lacking either, including an empty one, becomes
        // the internal-server-error result.
        if (null == resultCode || null == resultMessage) {
            if (isDebugMode())
                Log.w("MDMLib", response);
            HashMap<String, String> result = new HashMap<String, String>();
            result.put("Code", CHECK_INTERNAL_SERVER_ERROR_CODE);
            result.put("Message", "서버로부터의 응답이 올바르지 않습니다.");
            return result;
        }

        // DownloadURL, DownloadMessage and DownloadMethod are always put, possibly with null
        // values. Notice is added only when non-empty.
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("Code", resultCode);
        result.put("Message", resultMessage);
        if (!TextUtils.isEmpty(notice))
            result.put("Notice", notice);
        result.put("DownloadURL", downloadURL);
        result.put("DownloadMessage", downloadMessage);
        result.put("DownloadMethod", downloadMethod);

        return result;
    }

    /**
     * Sends the query to host:port through E2ECipher and parses the reply. Each failure becomes a
     * two-key Code/Message map: an unknown host gives CHECK_UNKNOWN_HOST_CODE, cipher and encoding
     * exceptions give E2E_PROCESS_ERROR_CODE, and anything else gives CHECK_UNKNOWN_ERROR_CODE,
     * with the exception text appended to the message.
     */
    private static HashMap<String, String> sendEncryptedRequest(Context context, String customerCode, String hostDomain, String hostPort, String query, int type) {

        // The blocking network call below runs on the calling thread; the remote-install dialog
        // calls in from a button click posted to the handler.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            Util.setStrictMode();
        }

        HashMap<String, String> encryptResult = new HashMap<String, String>();

        // 데이터를 암/복호화해서 보내는 클래스 인스턴스
        E2ECipher e2eCipher = new E2ECipher(context);

        String ipPort;
        String response = null;

        // Null or empty hostPort selects the port string from Util.getString(52).
        if (TextUtils.isEmpty(hostPort)) {
            ipPort = Util.getString(52);
        } else {
            ipPort = hostPort;
        }

        try {

            // The target is the domain and port joined with ':'. For example, domain "h" with port
            // "p" gives "h:p". The customer code goes to the cipher as a separate argument.
            response = e2eCipher.send(context, hostDomain + ":" + ipPort, query, customerCode);

        } catch (UnknownHostException e) {

            e.printStackTrace();

            encryptResult.put("Code", CHECK_UNKNOWN_HOST_CODE);
            encryptResult.put("Message", "호스트를 찾을 수 없습니다.\n" + e.toString());
            return encryptResult;

        } catch (InvalidKeyException e1) {

            e1.printStackTrace();

            encryptResult.put("Code", E2E_PROCESS_ERROR_CODE);
            encryptResult.put("Message", "데이터 암/복호화를 실패했습니다.\n" + e1.toString());
            return encryptResult;

        } catch (InvalidKeySpecException e2) {

            e2.printStackTrace();

            encryptResult.put("Code", E2E_PROCESS_ERROR_CODE);
            encryptResult.put("Message", "데이터 암/복호화를 실패했습니다.\n" + e2.toString());
            return encryptResult;

        } catch (UnsupportedEncodingException e3) {

            e3.printStackTrace();

            encryptResult.put("Code", E2E_PROCESS_ERROR_CODE);
            encryptResult.put("Message", "데이터 암/복호화를 실패했습니다.\n" + e3.toString());
            return encryptResult;

        } catch (NoSuchAlgorithmException e4) {

            e4.printStackTrace();

            encryptResult.put("Code", E2E_PROCESS_ERROR_CODE);
            encryptResult.put("Message", "데이터 암/복호화를 실패했습니다.\n" + e4.toString());
            return encryptResult;

        } catch (NoSuchPaddingException e5) {

            e5.printStackTrace();

            encryptResult.put("Code", E2E_PROCESS_ERROR_CODE);
            encryptResult.put("Message", "데이터 암/복호화를 실패했습니다.\n" + e5.toString());
            return encryptResult;

        } catch (InvalidAlgorithmParameterException e6) {

            e6.printStackTrace();

            encryptResult.put("Code", E2E_PROCESS_ERROR_CODE);
            encryptResult.put("Message", "데이터 암/복호화를 실패했습니다.\n" + e6.toString());
            return encryptResult;

        } catch (IllegalBlockSizeException e7) {

            e7.printStackTrace();

            encryptResult.put("Code", E2E_PROCESS_ERROR_CODE);
            encryptResult.put("Message", "데이터 암/복호화를 실패했습니다.\n" + e7.toString());
            return encryptResult;

        } catch (BadPaddingException e8) {

            e8.printStackTrace();

            encryptResult.put("Code", E2E_PROCESS_ERROR_CODE);
            encryptResult.put("Message", "데이터 암/복호화를 실패했습니다.\n" + e8.toString());
            return encryptResult;

        } catch (OutOfMemoryError e9) {

            e9.printStackTrace();

            encryptResult.put("Code", CHECK_UNKNOWN_ERROR_CODE);
            encryptResult.put("Message", "알 수 없는 오류가 발생했습니다.\n" + e9.toString());
            return encryptResult;

        } catch (Exception e10) {

            e10.printStackTrace();

            encryptResult.put("Code", CHECK_UNKNOWN_ERROR_CODE);
            encryptResult.put("Message", "알 수 없는 오류가 발생했습니다.\n" + e10.toString());
            return encryptResult;
        }

        // Reached only when send returned without throwing; a null response still goes through
        // parseResponse.
        return parseResponse(response, type);
    }

    /**
     * Feeds the file into the digest in chunks of up to 1 MiB, using the count each read returns.
     * A 2.5 MiB APK takes three reads of 1,048,576, 1,048,576 and 524,288 bytes. If opening or
     * reading fails, the exception is printed and the digest holds only the bytes read before the
     * failure.
     */
    private static void updateDigestFromFile(MessageDigest digest, File f) {
        if (null == f)
            return;

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);

            int count;
            while ((count = fis.read(readBuffer)) != -1) {
                digest.update(readBuffer, 0, count);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != fis)
                    fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (isDebugMode())
            writeDebugLog(Log.DEBUG, "MDMLib", "  Add hash from file: " + f + '(' + f.length() + ')');
    }

    /**
     * Digests the APK with the algorithm named by Util.getString(17) and returns lowercase hex
     * under Hash plus elapsed milliseconds under TimeToHash. If the algorithm is unavailable, Hash
     * is "". When debug mode is on, the timing also covers the closing debug-file writes.
     */
    private static HashMap<String, String> computeAppHash(String file) {

        String appHash = "";
        if (isDebugMode()) {
            writeDebugLog(Log.DEBUG, "MDMLib", ">>> Get app hash");
            writeDebugLog(Log.DEBUG, "MDMLib", "apk file path: " + file);
        }

        MessageDigest messageDigest;
        long startTime = System.currentTimeMillis();
        try {
            messageDigest = MessageDigest.getInstance(Util.getString(17));

            updateDigestFromFile(messageDigest, new File(file));
            byte[] hash = messageDigest.digest();
            appHash = toHex(hash, false, false);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        if (isDebugMode()) {
            writeDebugLog(Log.DEBUG, "MDMLib", "=== App hash done: " + appHash);
            writeDebugLog(Log.DEBUG, "MDMLib", " ");
        }


        HashMap<String, String> hashResult = new HashMap<String, String>();
        hashResult.put("Hash", appHash);
        hashResult.put("TimeToHash", Long.toString(System.currentTimeMillis() - startTime));

        return hashResult;
    }

    /**
     * Returns null for null or empty input, "" if the algorithm is unavailable, and otherwise the
     * lowercase hex digest of the default-charset bytes.
     */
    private static String hashString(String s, String algorithm) {

        String hashValue = "";

        if (TextUtils.isEmpty(s))
            return null;

        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm);

            messageDigest.update(s.getBytes());

            byte[] hash = messageDigest.digest();
            hashValue = toHex(hash, false, false);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return hashValue;
    }

    /**
     * Formats each byte with %02x, or %02X when hexcase is true, adding a trailing space when
     * formatting is true. Formatter prints a negative byte as its unsigned value, so {0x0A,
     * (byte)0xFF} gives "0aff", or "0A FF " with both flags set.
     */
    private static String toHex(byte[] bytes, boolean hexcase, boolean formatting) {
        StringBuffer buff = new StringBuffer();

        String formatString = "%02" + (hexcase ? "X" : "x") + (formatting ? " " : "");

        for (int i = 0; i < bytes.length; i++) {
            buff.append(String.format(formatString, bytes[i]));
        }

        return buff.toString();
    }

    /**
     * Joins key=value pairs with '&' in a fixed order: two constant pairs, customer code, the user
     * id or a flag pair, hashed device id, root status, package name, versionCode, versionName,
     * APK hash and library version, then the BSSID pair when one is available. Values are appended
     * as-is, without URL encoding.
     */
    private static String buildQueryString(Context context, String customerCode, String userID, String packageName, int versionCode, String versionName, String appHash) {

        StringBuffer sb = new StringBuffer();

        sb.append(Util.getString(18)).append('=').append(Util.getString(19)).append('&');
        sb.append(Util.getString(20)).append('=').append(Util.getString(21)).append('&');

        // 고객 코드
        sb.append(Util.getString(22)).append('=').append(customerCode).append('&');

        // user id
        if(!TextUtils.isEmpty(userID)) {
            // Inside the user id, every '&' is replaced with "&amp;" before it is appended; no
            // other characters are changed.
            sb.append(Util.getString(24)).append('=').append(userID.replaceAll("&", "&amp;")).append('&');
        } else {
            sb.append(Util.getString(23)).append('=').append(true).append('&');
        }

        // 디바이스 ID
        String deviceID = getDeviceIdentifier(context, null);

        // wifi bssid
        String wifiBssid = getWifiBssid(context);

        // Only the hash, made with the algorithm from Util.getString(25), is sent. If no
        // identifier was found, hashString returns null and StringBuffer.append writes the text
        // "null".
        deviceID = hashString(deviceID, Util.getString(25));

        // 루팅 여부
        String rootedStatus = "";
        // Util.getString(26) is used both as the key at 689 and as the rooted value; a device that
        // is not rooted sends Util.getString(27).
        if(checkRootStatus(context).get("Code").equals(ROOTED_DEVICE_CHECK_ROOTED_CODE)) {

            rootedStatus = Util.getString(26);

        } else {
            rootedStatus = Util.getString(27);
        }

        sb.append(Util.getString(28)).append('=').append(deviceID).append('&');
        sb.append(Util.getString(26)).append('=').append(rootedStatus).append('&');
        sb.append(Util.getString(29)).append('=').append(packageName).append('&');
        sb.append(Util.getString(15)).append('=').append(versionCode).append('&');
        sb.append(Util.getString(14)).append('=').append(versionName).append('&');
        sb.append(Util.getString(16)).append('=').append(appHash).append('&');
        sb.append(Util.getString(30)).append('=').append(getLibVersionName());
        // The BSSID pair is added last and only when getWifiBssid returned a validated address, so
        // the query never ends with '&'.
        if (null != wifiBssid)
            sb.append('&').append(Util.getString(31)).append('=').append(wifiBssid);

        return sb.toString();
    }

    /**
     * Builds the remote-install query. It uses the same customer, device-id, package and version
     * keys as buildQueryString, but the constant pairs come from Util.getString(60) and (61), and
     * it has no user id, root status, app version or hash.
     */
    private static String buildTypedQuery(Context context, String customerCode, String packageName, ManagementType type) {

        StringBuffer sb = new StringBuffer();

        sb.append(Util.getString(18)).append('=').append(Util.getString(60)).append('&');
        sb.append(Util.getString(20)).append('=').append(Util.getString(60)).append("&").append(Util.getString(60)).append('=').append(Util.getString(61)).append("&");
        sb.append(Util.getString(22)).append('=').append(customerCode).append('&');

        String deviceID = getDeviceIdentifier(context, null);
        deviceID = hashString(deviceID, Util.getString(25));

        // management stays null only if type is null, in which case the Util.getString(36) pair is
        // left out.
        String management = null;
        if (type == ManagementType.MDM)
            management = Util.getString(58);
        else if (type == ManagementType.ENTERPRISE)
            management = Util.getString(35);
        else if (type == ManagementType.KNOX)
            management = Util.getString(34);


        sb.append(Util.getString(28)).append('=').append(deviceID).append('&');
        sb.append(Util.getString(29)).append('=').append(packageName).append('&');
        sb.append(Util.getString(30)).append('=').append(getLibVersionName());
        if (!TextUtils.isEmpty(management)) {
            sb.append('&').append(Util.getString(36)).append('=').append(management);
        }

        return sb.toString();
    }

    /**
     * Appends one timestamped line to a per-day file in the external storage root named after the
     * date and tag, such as a file ending "_MDMLib.txt" for tag "MDMLib". The writer is opened in
     * append mode and closed on each call. It does nothing unless debug mode is on.
     */
    private static void writeDebugLog(int priority, String tag, String msg) {

        if (!isDebugMode())
            return;

        File extDir = Environment.getExternalStorageDirectory();

        if (null != extDir) {

            Date now = new Date();
            File log = new File(extDir + "/" + DateFormat.format("yyyy-MM-dd_", now) + tag + ".txt");

            try {
                FileWriter writer = new FileWriter(log, true);
                writer.write(DateFormat.format("[yyyy-MM-dd AA hh:mm:ss] ", now) + msg + '\n');
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Accepts six groups of one or two hex digits, each separated by '.', ':' or '-'. For example,
     * "aa:bb:cc:dd:ee:ff" and "a-b-c-d-e-f" pass, and so does a mix of separators. Null, empty and
     * the exact string "02:00:00:00:00:00" are rejected.
     */
    private static boolean isValidMacAddress(String macAddress) {

        if (TextUtils.isEmpty(macAddress) || !macAddress.matches("^([0-9a-fA-F]{1,2}[\\.:-]){5}([0-9a-fA-F]{1,2})$") || "02:00:00:00:00:00".equals(macAddress))
            return false;
        else
            return true;
    }

    /**
     * A non-empty manageId is used directly; both callers here pass null. Otherwise the telephony
     * device id is tried (on API 23+ only when READ_PHONE_STATE is granted), then a MAC address,
     * then ANDROID_ID. Any digits-only value of 14 or more characters is cut to its first 14, so
     * "123456789012345" becomes "12345678901234".
     */
    private static String getDeviceIdentifier(Context context, String manageId) {

        String deviceIndentifier = null;

        if (!TextUtils.isEmpty(manageId)) {

            // 숫자로만 이루어진 경우 앞 14자리만 잘라서 사용한다.
            if (TextUtils.isDigitsOnly(manageId) && 14 <= manageId.length()) {
                deviceIndentifier = manageId.substring(0, 14);
            } else {
                deviceIndentifier = manageId;
            }

        } else {

            try {
                if (Build.VERSION_CODES.M <= android.os.Build.VERSION.SDK_INT) {

                    // On API 23 and later the permission is checked first; without it the
                    // identifier stays null and the fallbacks below take over.
                    if (PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName()))
                        deviceIndentifier = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                } else {
                    deviceIndentifier = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                }

                if (isDebugMode()) {
                    if (!TextUtils.isEmpty(deviceIndentifier))
                        Log.d("MDMLib", Util.getString(37) + " (" + deviceIndentifier.length() + ") : " + hashString(deviceIndentifier, Util.getString(25)));
                }

                // 숫자로만 이루어진 경우 앞 14자리만 잘라서 사용한다.
                if (!TextUtils.isEmpty(deviceIndentifier) && TextUtils.isDigitsOnly(deviceIndentifier) && 14 <= deviceIndentifier.length()) {
                    deviceIndentifier = deviceIndentifier.substring(0, 14);
                }

                if (isDebugMode()) {
                    if (!TextUtils.isEmpty(deviceIndentifier))
                        Log.d("MDMLib", Util.getString(37) + " (" + deviceIndentifier.length() + ") : " + hashString(deviceIndentifier, Util.getString(25)));
                }

            } catch (SecurityException e) {
                e.printStackTrace();
            }

            // 기기 ID를 가져오지 못한 경우 처리
            if (TextUtils.isEmpty(deviceIndentifier) || 14 > deviceIndentifier.length()) {
                // An id shorter than 14 characters is also replaced. Below API 23 the Wi-Fi MAC is
                // used without the isValidMacAddress check applied on the newer path.
                if (Build.VERSION.SDK_INT < 23) {
                    deviceIndentifier = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
                } else {
                    // API level 23 이상에서는 파일에서 MAC 주소를 읽어 온다.
                    String addressFilePath = Util.getString(38);
                    String macAddress = null;

                    // On API 23 and later only the first line of the file at Util.getString(38) is
                    // read, and it is used only if it passes isValidMacAddress; otherwise the
                    // identifier is cleared so ANDROID_ID is used.
                    File addressFile = new File(addressFilePath);
                    if (addressFile.exists()) {
                        try {
                            BufferedReader br = new BufferedReader(new FileReader(addressFile));
                            String line = br.readLine();
                            br.close();
                            if (br != null) {
                                macAddress = line;
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (isValidMacAddress(macAddress)) {
                        deviceIndentifier = macAddress;
                    } else {
                        deviceIndentifier = null;
                    }
                }
            }

            // Last resort, reached whenever every earlier source produced nothing.
            if (TextUtils.isEmpty(deviceIndentifier)) {
                deviceIndentifier = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }

        if (isDebugMode()) {
            Log.d("MDMLib", Util.getString(41) + " : " + deviceIndentifier);
        }

        return deviceIndentifier;
    }

    /**
     * Returns the connected access point's BSSID only when it passes isValidMacAddress, and null
     * otherwise or when there is none. buildQueryString then drops the BSSID pair.
     */
    private static String getWifiBssid(Context context) {
        String wifiBssid = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getBSSID();

        if (null != wifiBssid) {
            if (isValidMacAddress(wifiBssid)) {
                if (isDebugMode())
                    Log.d("MDMLib", "matched " + Util.getString(31) + " : " + wifiBssid);
            } else {
                wifiBssid = null;

                if (isDebugMode())
                    Log.d("MDMLib", "not matched " + Util.getString(31) + " : " + wifiBssid);
            }
        }

        return wifiBssid;
    }

    /**
     * Renders each entry as "[key : value]", joined by newlines in the HashMap's iteration order,
     * which is unspecified. For example, {Code=X} gives "[Code : X]"; an empty map gives "".
     */
    private static String mapToString(HashMap<String, String> map) {

        String result = "";
        Set<String> keys = map.keySet();

        String[] keysArr = new String[keys.size()];
        keys.toArray(keysArr);

        for (String key : keysArr) {

            if (!TextUtils.isEmpty(result))
                result += "\n";

            result += "[" + key + " : " + map.get(key) + "]";
        }

        return result;
    }

    /**
     * Dialog theme used on API 23 and later.
     */
    @TargetApi(14)
    private static int getDialogTheme() {
        return android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar;
    }

    /**
     * Dialog theme used from API 14 up to API 22.
     */
    @TargetApi(14)
    private static int getLegacyDialogTheme() {
        return AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
    }

    /**
     * Returns a builder with a device-default light theme on API 14 and later, and null below
     * that. showResultDialog then falls back to an unthemed builder.
     */
    @TargetApi(11)
    private static AlertDialog.Builder createDialogBuilder(Activity activity) {

        AlertDialog.Builder dialogBuilder = null;

        if (Build.VERSION_CODES.M <= android.os.Build.VERSION.SDK_INT) {
            dialogBuilder = new AlertDialog.Builder(activity, getDialogTheme());
        } else if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= android.os.Build.VERSION.SDK_INT) {
            dialogBuilder = new AlertDialog.Builder(activity, getLegacyDialogTheme());
        }

        return dialogBuilder;
    }

    /**
     * 결과 안내 대화상자 표시.
     * type 1: 다운로드 URL, 2: 앱스토어, 3: 자동 다운로드, 4: 원격 설치, 5: 안내만 표시
     */
    private static void showResultDialog(final Activity activity, Handler handler, final String companyCode, final String hostDomain, final String hostPort, final String downloadUrl, final String resultMessage, final int type, final boolean isMdm) {

        // Everything, including reading the package name, happens inside the posted Runnable. With
        // a null handler no dialog is shown.
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    final String packageName = activity.getPackageName();

                    AlertDialog.Builder builder = null;
                    AlertDialog dialog = null;

                    // On API 11 to 13 createDialogBuilder still returns null, which the check
                    // below covers.
                    if(Build.VERSION_CODES.HONEYCOMB <= android.os.Build.VERSION.SDK_INT){
                        builder = createDialogBuilder(activity);
                    }

                    if(null == builder){
                        builder = new AlertDialog.Builder(activity);
                    }

                    builder.setTitle(activity.getString(R.string.dialog_title_notice))
                            .setCancelable(true)
                            .setMessage(resultMessage);

                        // Type 1 opens the download URL with ACTION_VIEW, or shows a toast when it
                        // is empty. Either button closes the dialog and finishes the activity.
                        if (type == 1) {
                            builder.setPositiveButton(activity.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!TextUtils.isEmpty(downloadUrl)) {
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
                                    } else {
                                        Toast.makeText(activity, activity.getString(R.string.dialog_message_download_url_empty), Toast.LENGTH_SHORT).show();
                                        Log.w("MDMLib", "Download URL is empty");
                                    }
                                    dialog.cancel();
                                    activity.finish();
                                }
                            }).setNegativeButton(activity.getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    activity.finish();
                                }
                            });
                            dialog = builder.create();
                        } else if (type == 3 || type == 2) {
                            final String page;
                            if (type == 2) {

                                page = Util.getString(39);

                            } else if (type == 3) {

                                if (isMdm)
                                    page = Util.getString(57);
                                else
                                    page = Util.getString(56) + packageName;

                            } else {
                                page = null;
                            }

                            builder.setPositiveButton(activity.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(page)));
                                    dialog.cancel();
                                    activity.finish();
                                }
                            }).setNegativeButton(activity.getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    activity.finish();
                                }
                            });

                            dialog = builder.create();
                        } else if (type == 4) {
                            final ManagementType mgtType = isMdm ? ManagementType.MDM : ManagementType.ENTERPRISE;
                            final String pName = isMdm ? Util.getString(59) : packageName;

                            builder.setPositiveButton(activity.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    Toast.makeText(activity, activity.getString(R.string.remote_install_command_message), Toast.LENGTH_LONG).show();

                                    // This blocking request runs inside the click handler on the
                                    // handler's thread. Its outcome is only logged, and the
                                    // listener is not called again.
                                    HashMap<String, String> result = sendRequestWithType(activity, companyCode, hostDomain, hostPort, pName, mgtType);
                                    final String code = result.get("Code");
                                    String msg = result.get("Message");

                                    // Uses the same four-character suffix test as
                                    // handleServerResult, so Code must again have at least four
                                    // characters.
                                    final String codeSuffix = code.substring(code.length() - 4);

                                    if (Util.getString(3).equals(codeSuffix)) {
                                        Log.i("MDMLib", "appRemoteInstallToServer success");
                                    } else {
                                        Log.e("MDMLib", "appRemoteInstallToServer failed, ErrorCode : " + code);
                                    }

                                    dialog.cancel();

                                }
                            }).setNegativeButton(activity.getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    activity.finish();
                                }
                            });
                            dialog = builder.create();
                        } else if (type == 5) {
                            builder.setPositiveButton(activity.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    activity.finish();
                                }
                            });
                            dialog = builder.create();
                        }

                    dialog.show();
                }
            });
        }
    }

    /**
     * 리스너 설정.
     * @param listener
     */
    public static void setOnMangobananaCompleteListener(final OnMangobananaCompleteListener listener) {

        // Replaces any earlier listener. Passing null makes later mangobanana calls return at
        // once, and Runnables already posted skip the callback.
        onMangobananaCompleteListener = listener;
    }

}
