/*
 * Stand-in for the MDM server, for the library's example and tests: the real server can't be had
 * here. It speaks the library's protocol over TLS on localhost (the certificate that the build
 * makes with keytool, named by the system property mdm.server.keystore), with one RSA-2048 key
 * pair per start, and checks apps against a registry file of lines
 * package=sha256,code key (4 to 10),DownloadMethod,URL,message.
 * Every protocol word comes from Util.getString with the Resource key names.
 */
package com.pelvomex.mdm.server;

import com.pelvomex.mdm.library.ErrorCode;
import com.pelvomex.mdm.library.Resource;
import com.pelvomex.mdm.library.utils.AES256Cipher;
import com.pelvomex.mdm.library.utils.RSACipher;
import com.pelvomex.mdm.library.utils.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class MDMServer extends Resource {

    private static final char[] KEYSTORE_PASSWORD = "mdmserver".toCharArray();

    private final Properties registry = new Properties();
    private final List<String[]> installRequests = Collections.synchronizedList(new ArrayList<String[]>());
    private SSLServerSocket serverSocket;
    private String publicKey;
    private String privateKey;

    public MDMServer(File registryFile) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(registryFile), StandardCharsets.UTF_8)) {
            registry.load(reader);
        }
    }

    /** Starts listening on localhost:port (0 for any free port) and returns the port. */
    public int start(int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        publicKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        privateKey = Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded());

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("mdm.server.keystore"))) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);

        serverSocket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread thread = new Thread(this::serve, "mdm-server");
        thread.setDaemon(true);
        thread.start();
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    /** The remote install commands received so far, each as {package, class}. */
    public List<String[]> getInstallRequests() {
        return installRequests;
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                InputStream in = new BufferedInputStream(socket.getInputStream());
                int length = 0;
                for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                    if (line.toLowerCase().startsWith("content-length:"))
                        length = Integer.parseInt(line.substring(15).trim());
                }
                byte[] body = new byte[length];
                for (int read = 0, n; read < length && (n = in.read(body, read, length - read)) != -1; read += n) ;

                byte[] xml = answer(parseForm(new String(body, StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8);
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml; charset=utf-8\r\nContent-Length: "
                        + xml.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(xml);
                out.flush();
            } catch (Exception e) {
                if (!serverSocket.isClosed())
                    e.printStackTrace();
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r')
                line.write(c);
        }
        return line.toString("UTF-8");
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                fields.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return fields;
    }

    private String answer(Map<String, String> form) throws Exception {
        String data = form.get(Util.getString(STRING_ENCDATA));
        if (null != data)
            return answerEncrypted(data);
        if (Util.getString(STRING_GetPublicKey).equals(form.get(Util.getString(STRING_ACTION))))
            return header(ErrorCode.COMMON_SUCCESS_CODE, "공개 키를 발급했습니다.") + element(STRING_PublicKey, publicKey) + "</root>";
        return header(ErrorCode.COMMON_FAILED_CODE, "알 수 없는 요청입니다.") + "</root>";
    }

    private String answerEncrypted(String data) throws Exception {
        Map<String, String> query;
        try {
            String randomKey = RSACipher.decryptByPrivateKey(Util.base64Decoding(data.substring(0, 342).getBytes()), privateKey);
            query = parseForm(AES256Cipher.AES_Decode(data.substring(342), randomKey));
        } catch (Exception e) {
            // made with another start's key: the client drops its stored key and asks again
            return header(Util.getString(CODE_0xFFFFFFFF), "키가 일치하지 않습니다.") + "</root>";
        }

        String action = query.get(Util.getString(STRING_ACTION));
        String packageName = query.get(Util.getString(STRING_PackageName));
        if (Util.getString(STRING_CheckApp4Lib).equals(action))
            return checkApp(packageName, query.get(Util.getString(STRING_SHA256)));
        if (Util.getString(STRING_Command).equals(action)
                && Util.getString(STRING_InstallApplication).equals(query.get(Util.getString(STRING_Command)))) {
            String className = query.get(Util.getString(STRING_Class));
            installRequests.add(new String[] {packageName, className});
            System.out.println("MDM server: install " + packageName + " (" + className + ")");
            return encrypted(ErrorCode.COMMON_SUCCESS_CODE, "설치 명령을 보냈습니다.", "");
        }
        return encrypted(ErrorCode.COMMON_FAILED_CODE, "알 수 없는 요청입니다.", "");
    }

    private String checkApp(String packageName, String hash) throws Exception {
        String entry = null == packageName ? null : registry.getProperty(packageName);
        if (null == entry)
            return encrypted(ErrorCode.COMMON_FAILED_CODE, "등록되지 않은 앱입니다: " + packageName, "");

        // sha256, code key, DownloadMethod, URL, message
        String[] fields = entry.split(",", 5);
        if (fields[0].trim().equalsIgnoreCase(hash))
            return encrypted(ErrorCode.COMMON_SUCCESS_CODE, "앱 무결성 검증에 성공했습니다.", "");

        String payload = "<" + Util.getString(STRING_Payload) + ">"
                + element(STRING_URL, fields[3].trim())
                + element(STRING_Message, fields[4].trim())
                + element(STRING_METHOD, fields[2].trim())
                + "</" + Util.getString(STRING_Payload) + ">";
        return encrypted(Util.getString(Integer.parseInt(fields[1].trim())), "앱 무결성 검증에 실패했습니다.", payload);
    }

    /** The head, then the body under a new random key that is wrapped with the private key. */
    private String encrypted(String code, String message, String body) throws Exception {
        byte[] random = new byte[24];
        new SecureRandom().nextBytes(random);
        String randomKey = Util.base64Encoding(random);
        String block = Util.base64Encoding(RSACipher.encryptByPrivateKey(randomKey, privateKey));
        return header(code, message) + element(STRING_ENCDATA, block + AES256Cipher.AES_Encode(body, randomKey)) + "</root>";
    }

    private static String header(String code, String message) {
        return "<root><Header>" + element(STRING_Error, code) + element(STRING_Message, message) + "</Header>";
    }

    /** An empty value gives no element: the library's parser needs text right after each tag. */
    private static String element(int key, String value) {
        if (null == value || value.isEmpty())
            return "";
        String tag = Util.getString(key);
        String text = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + tag + ">" + text + "</" + tag + ">";
    }
}
