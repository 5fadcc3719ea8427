/*
 * Runs MDMLib.mangobanana end to end under Robolectric, mostly against MDMServer over TLS on
 * localhost, and reads the outcome from a listener that stores the code and message in result.
 * setUp takes the SHA-256 hex of the test app's own APK, so a registry entry can either match it
 * and pass or hold 00 and fail. check runs the library, then idles the main looper so that the
 * result and any dialog exist before the asserts. Other tests change the network, the stored key,
 * the trust store or the debug mode, feed fixed answers through startAnsweringServer, or drive
 * E2ECipher directly.
 */
package com.pelvomex.mdm.library;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import com.pelvomex.mdm.library.utils.E2ECipher;
import com.pelvomex.mdm.library.utils.Util;
import com.pelvomex.mdm.server.MDMServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MDMLibTest {

    /**
     * Used as the registry entry's message and expected back both as result[1] and as the dialog
     * text, so it checks that the server's text reaches the app unchanged.
     */
    private static final String TAMPERED = "앱이 변조되었습니다.";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Activity activity;
    private MDMServer server;
    private String appHash;
    /**
     * result[0] holds the code and result[1] the message. Both stay null when the listener never
     * fires, which is why tests reset result[0] before a second check.
     */
    private final String[] result = new String[2];

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The hash covers the whole file at sourceDir. The lowercase hex matches MDMServer's
        // case-insensitive comparison with the registry entry's first field.
        byte[] apk = Files.readAllBytes(Paths.get(activity.getApplicationInfo().sourceDir));
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk))
            hex.append(String.format("%02x", b));
        appHash = hex.toString();
        MDMLib.setOnMangobananaCompleteListener((code, message) -> {
            result[0] = code;
            result[1] = message;
        });
    }

    @After
    public void tearDown() throws Exception {
        // The listener and debug mode are static state in MDMLib, so they are cleared here to keep
        // them from reaching the next test.
        MDMLib.setOnMangobananaCompleteListener(null);
        MDMLib.setDebugMode(false);
        if (null != server)
            server.stop();
    }

    /**
     * The registry holds one line keyed by this app's package name, so checkApp finds it. Port 0
     * takes any free port, and the real port is returned for check.
     */
    private int startServer(String entry, int port) throws Exception {
        File registry = temp.newFile();
        Files.write(registry.toPath(), ("com.pelvomex.mdm.library=" + entry + "\n").getBytes(StandardCharsets.UTF_8));
        server = new MDMServer(registry);
        return server.start(port);
    }

    private void check(String companyCode, String host, int port) {
        MDMLib.mangobanana(activity, new Handler(getMainLooper()), companyCode, host, String.valueOf(port), "user");
        shadowOf(getMainLooper()).idle();
    }

    /** A changed hash: the entry's code and dialog, then OK on that dialog. */
    private void failAndPressOk(int codeKey, String method, String url) throws Exception {
        // A hash of "00" never equals a 64-digit SHA-256, so the server answers with
        // Util.getString(codeKey), the text result[0] is compared with.
        check("company", "localhost", startServer("00," + codeKey + "," + method + "," + url + "," + TAMPERED, 0));
        assertEquals(Util.getString(codeKey), result[0]);
        assertEquals(TAMPERED, result[1]);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(TAMPERED, shadowOf(dialog).getMessage().toString());
        // OK triggers the action the dialog chose from the entry's method. Idling lets any work it
        // posted run before the caller asserts.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private String openedPage() {
        // getNextStartedActivity removes the intent from the queue and gives null when none was
        // started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(activity.isFinishing());
        return intent.getDataString();
    }

    @Test
    public void emptyCompanyCodeIsABadParameter() {
        // Port 1 has no server, and the empty company code alone decides the result.
        check("", "localhost", 1);
        assertEquals(ErrorCode.CHECK_BAD_PARAMETER_CODE, result[0]);
        assertEquals("파라미터가 잘못 입력되었습니다.", result[1]);
    }

    @Test
    public void noActiveNetworkIsReported() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the library reads as having no network.
        shadowOf(cm).setActiveNetworkInfo(null);
        check("company", "localhost", 1);
        assertEquals(ErrorCode.CHECK_CANNOT_USE_NETWORK_CODE, result[0]);
    }

    @Test
    public void unknownHostIsReported() {
        // Names under .invalid never resolve, so no server is needed.
        check("company", "nohost.invalid", 1);
        assertEquals(ErrorCode.CHECK_UNKNOWN_HOST_CODE, result[0]);
    }

    @Test
    public void unusableStoredKeyIsACipherFailure() throws Exception {
        // An unusable key is stored under the preference name the library reads. The check ends
        // with a cipher error, and no server is started.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(Util.getString(Resource.PREF_publicKey), "not a key").commit();
        check("company", "localhost", 1);
        assertEquals(ErrorCode.E2E_PROCESS_ERROR_CODE, result[0]);
    }

    @Test
    public void registeredAppPassesWithoutDialog() throws Exception {
        // The entry's hash is the app's own, so its remaining fields play no part.
        check("company", "localhost", startServer(appHash + ",4,DOWNLOAD_URL,,", 0));
        assertEquals(ErrorCode.COMMON_SUCCESS_CODE, result[0]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void unregisteredAppGetsTheNotice() throws Exception {
        // An empty registry has no entry for this package, so checkApp answers COMMON_FAILED with
        // a message that names the package, and the library shows that message in a dialog.
        server = new MDMServer(temp.newFile());
        check("company", "localhost", server.start(0));
        assertEquals(ErrorCode.COMMON_FAILED_CODE, result[0]);
        assertEquals(result[1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(result[1].contains("com.pelvomex.mdm.library"));
    }

    @Test
    public void downloadUrlDialogOpensTheUrl() throws Exception {
        // The & characters check that MDMServer's escaping and the library's parsing bring the
        // query back intact.
        failAndPressOk(Resource.CODE_D4210014, "DOWNLOAD_URL", "https://mdm.example/app.apk?a=1&b=2");
        assertEquals("https://mdm.example/app.apk?a=1&b=2", openedPage());
    }

    @Test
    public void downloadUrlDialogWithoutUrlShowsToast() throws Exception {
        // An empty URL makes MDMServer leave out the URL element entirely.
        failAndPressOk(Resource.CODE_D4210015, "DOWNLOAD_URL", "");
        assertEquals(activity.getString(R.string.dialog_message_download_url_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appStoreDialogOpensTheStorePage() throws Exception {
        failAndPressOk(Resource.CODE_D4210016, "MDM_APPSTORE", "");
        assertEquals(Util.getString(Resource.STRING_MDM_APP_LIST_UI_URL_SCHEME), openedPage());
    }

    @Test
    public void autoDownloadDialogOpensTheMdmPageForTheMdmCode() throws Exception {
        failAndPressOk(Resource.CODE_D4210017, "MDM_AUTO_DOWNLOAD", "");
        assertEquals(Util.getString(Resource.STRING_MDM_AGENT_INSTALL_URL_SCHEME), openedPage());
    }

    @Test
    public void autoDownloadDialogOpensThisAppsPageForOtherCodes() throws Exception {
        failAndPressOk(Resource.CODE_DB310021, "MDM_AUTO_DOWNLOAD", "");
        // For codes other than the one in the previous test, the page opened is the app-install
        // scheme followed by this app's package.
        assertEquals(Util.getString(Resource.STRING_MDM_APP_INSTALL_URL_SCHEME) + "com.pelvomex.mdm.library", openedPage());
    }

    @Test
    public void remoteInstallDialogAsksTheServer() throws Exception {
        // REMOTE_INSTALL makes the library send an install command, which MDMServer records as
        // {package, class}.
        failAndPressOk(Resource.CODE_DB310022, "REMOTE_INSTALL", "");
        assertEquals(activity.getString(R.string.remote_install_command_message), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[] {"com.pelvomex.mdm.library", Util.getString(Resource.STRING_Enterprise)},
                server.getInstallRequests().get(0));
        // failAndPressOk starts a new MDMServer with an empty request list, so get(0) below is the
        // second command, which names the MDM agent rather than this app.
        server.stop();
        failAndPressOk(Resource.CODE_D4210017, "REMOTE_INSTALL", "");
        assertArrayEquals(new String[] {Util.getString(Resource.STRING_ANDROIDMDM), Util.getString(Resource.STRING_MDM)},
                server.getInstallRequests().get(0));
    }

    @Test
    public void storedKeyOfAnEarlierServerIsRenewedOnce() throws Exception {
        // A restart on the same port makes a new RSA pair, so the key the library stored from the
        // first start no longer fits. The server answers with the retry code, and the library
        // renews its key and passes.
        int port = startServer(appHash + ",4,DOWNLOAD_URL,,", 0);
        check("company", "localhost", port);
        server.stop();
        // MDMServer sets SO_REUSEADDR, so the port can be bound again right after stop.
        startServer(appHash + ",4,DOWNLOAD_URL,,", port);
        // The reset keeps the first check's success from passing this assert.
        result[0] = null;
        check("company", "localhost", port);
        assertEquals(ErrorCode.COMMON_SUCCESS_CODE, result[0]);
    }

    @Test
    public void untrustedCertificateOrHostIsRefused() throws Exception {
        // surefire's trust store holds the stand-in's certificate (for localhost) alone
        String keystore = System.getProperty("mdm.server.keystore");
        // start reads the keystore property, so it is swapped just around the start. The finally
        // block restores it so that later servers present the trusted certificate.
        System.setProperty("mdm.server.keystore", System.getProperty("mdm.untrusted.keystore"));
        int port;
        try {
            port = startServer(appHash + ",4,DOWNLOAD_URL,,", 0);
        } finally {
            System.setProperty("mdm.server.keystore", keystore);
        }
        check("company", "localhost", port);
        assertEquals(ErrorCode.CHECK_UNKNOWN_ERROR_CODE, result[0]);
        // nor does the app's own HTTPS trust it after a check
        try {
            ((HttpsURLConnection) new URL("https://localhost:" + port + "/").openConnection()).getResponseCode();
            // fail runs only if the handshake succeeded, which would mean the check left a trust
            // in place that accepts this certificate.
            fail();
        } catch (SSLException expected) {
        }
        server.stop();
        result[0] = null;
        check("company", "127.0.0.1", startServer(appHash + ",4,DOWNLOAD_URL,,", 0));
        assertEquals(ErrorCode.CHECK_UNKNOWN_ERROR_CODE, result[0]);
    }

    private static String element(int key, String text) {
        // Unlike MDMServer's element, this neither escapes the text nor drops empty values.
        return "<" + Util.getString(key) + ">" + text + "</" + Util.getString(key) + ">";
    }

    /** Answers every request with the same text, at most ten times. */
    private int startAnsweringServer(String answer, AtomicInteger requests) throws Exception {
        // Content-Length counts UTF-8 bytes, not characters, because the Korean text takes several
        // bytes per character.
        byte[] xml = answer.getBytes(StandardCharsets.UTF_8);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("mdm.server.keystore"))) {
            keyStore.load(in, "mdmserver".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "mdmserver".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        // The socket listens on the loopback address only, with a backlog of 10, and port 0 picks
        // a free port.
        ServerSocket serverSocket = context.getServerSocketFactory().createServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            for (int i = 0; i < 10; i++) {
                try (Socket socket = serverSocket.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    long length = 0;
                    // Headers are read up to the blank line. A connection closed early gives null
                    // here, and the resulting exception only ends that connection.
                    for (String line = in.readLine(); !line.isEmpty(); line = in.readLine())
                        if (line.startsWith("Content-Length:"))
                            length = Long.parseLong(line.substring(15).trim());
                    // The body is read past before answering, so the client has finished sending
                    // when the reply comes.
                    in.skip(length);
                    // The count is incremented once per connection whose headers were read.
                    requests.incrementAndGet();
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + xml.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    socket.getOutputStream().write(xml);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                serverSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // As a daemon, the thread cannot keep the JVM alive while it waits in accept after fewer
        // than ten requests.
        thread.setDaemon(true);
        thread.start();
        return serverSocket.getLocalPort();
    }

    @Test
    public void serverThatKeepsDroppingTheKeyIsAskedOnceMore() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // The answer carries a fresh public key, and the retry code in the header makes the
        // library think its key failed.
        String key = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        AtomicInteger requests = new AtomicInteger();
        // the retry code beside a public key whose private key never opens what the client sends
        check("company", "localhost", startAnsweringServer("<root><Header>" + element(Resource.STRING_Error, Util.getString(Resource.CODE_0xFFFFFFFF))
                + element(Resource.STRING_Message, "키가 일치하지 않습니다.") + "</Header>" + element(Resource.STRING_PublicKey, key) + "</root>", requests));
        // key, data, then the one retry: key, data
        assertEquals(4, requests.get());
        // After exactly one retry, the library reports the retry code itself as the result.
        assertEquals(Util.getString(Resource.CODE_0xFFFFFFFF), result[0]);
    }

    @Test
    public void keyAnswerWithoutAKeyIsAnInvalidAnswer() throws Exception {
        // A key answer without a PublicKey element is reported as an internal server error.
        check("company", "localhost", startAnsweringServer("<root><Header>" + element(Resource.STRING_Error, ErrorCode.COMMON_FAILED_CODE)
                + element(Resource.STRING_Message, "등록되지 않은 회사입니다.") + "</Header></root>", new AtomicInteger()));
        assertEquals(ErrorCode.CHECK_INTERNAL_SERVER_ERROR_CODE, result[0]);
    }

    @Test
    public void oneCipherRenewsTheKeyAfterEachServerRestart() throws Exception {
        // One E2ECipher instance is kept across three server starts, and each start makes a new
        // RSA pair.
        E2ECipher cipher = new E2ECipher(activity);
        int port = startServer("00,4,DOWNLOAD_URL,,", 0);
        for (int start = 1; start <= 3; start++) {
            // the stand-in's message for a request it could decrypt but doesn't know
            assertTrue(cipher.send(activity, "localhost:" + port, "", "company").contains("알 수 없는 요청입니다."));
            server.stop();
            // Restarting on the same port makes the cipher's stored key from the last start stale.
            startServer("00,4,DOWNLOAD_URL,,", port);
        }
    }

    @Test
    public void debugModeLogsTheHashToTodaysFile() throws Exception {
        // tearDown switches debug mode off again.
        MDMLib.setDebugMode(true);
        check("company", "localhost", startServer(appHash + ",4,DOWNLOAD_URL,,", 0));
        // The log name is the current date as yyyy-MM-dd_ followed by MDMLib.txt, in the external
        // storage directory.
        File log = new File(Environment.getExternalStorageDirectory(), DateFormat.format("yyyy-MM-dd_", new Date()) + "MDMLib.txt");
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("App hash done: " + appHash));
    }
}
