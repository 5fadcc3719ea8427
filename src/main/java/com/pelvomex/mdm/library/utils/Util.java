/*
 * Sends a string as the body of a hand-built HTTP/1.1 POST over a TLS socket and returns the
 * response body as bytes, with URL-safe Base64 helpers, a StrictMode helper and two native methods
 * alongside. sendData calls sendRequest, which runs under the class lock so only one request is in
 * flight at a time. sendRequest gets an SSLContext from createSslContext and wraps its factory in
 * CipherFilterSocketFactory. It then handshakes, checks the host name, writes the request, reads
 * until the server closes the stream and cuts off the headers. The static initializer loads the
 * "mdm" library, so the native methods resolve before any of them is called.
 */
package com.pelvomex.mdm.library.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Base64;

import com.pelvomex.mdm.library.Resource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Util extends Resource {

	static {
		// Runs once when the class is first initialized, before any static method, so getString
		// and checkRooted can be bound to the library.
		System.loadLibrary("mdm");
	}

    /**
     * Uses '-' and '_' instead of '+' and '/', with no '=' padding and no line breaks. For
     * example, bytes 0xFB 0xFF split into 6-bit groups 62, 63 and 60, which gives "-_8".
     */
    public static String base64Encoding(byte[] data){
		return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP).trim();
	}
	
	/**
	 * Takes the same flags as base64Encoding, so output from that method decodes back to the
	 * original bytes.
	 */
	public static byte[] base64Decoding(byte[] data){
		return Base64.decode(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}

    /**
     * Passes every exception and OutOfMemoryError from sendRequest to the caller unchanged.
     */
    public static byte[] sendData(Context context,String authServer,String inputData) throws UnknownHostException, Exception, OutOfMemoryError{
        byte[] retData = null;
        try {
            retData = sendRequest(context,authServer,inputData);

        } catch (UnknownHostException e) {
            throw e;
        }catch (Exception e) {
            throw e;

        }catch (OutOfMemoryError e) {
            throw e;

        }
        return retData;
    }

    /**
     * Because the method is static synchronized, concurrent callers queue on the Util class lock.
     */
    private synchronized static byte[] sendRequest(
            Context context, String authUrl, String data
    ) throws
            Exception{

        PrintWriter out = null;
        InputStream in = null;
        BufferedReader br = null;
        Socket socket = null;
        byte[] result = null;

        int length;
        String certPin_A =  Util.getString(1);
        String agentInfo = Util.getString(2);

        String header = "POST / HTTP/1.1" + "\r\n" +"User-Agent: "+agentInfo+ "\r\n" + "Content-Length: " + data.getBytes().length + "\r\n"+"Content-Type:application/x-www-form-urlencoded"+ "\r\n\r\n";
        try{
            if(authUrl.contains("http")){
				/* get host and port from auth URL */
                String tmp[] = authUrl.split("://");
                authUrl = tmp[1];
            }
            // With "a.b:8443" the port is 8443. With "a.b", or a non-digit part after the colon,
            // the code falls back to port 44300.
            String []hostAndPort = authUrl.split("\\:");
            SSLContext sc = createSslContext();
            SSLSocketFactory sf = sc.getSocketFactory();
            CipherFilterSocketFactory filterSocketFactory = new CipherFilterSocketFactory(sf);
            socket = filterSocketFactory.createSocket(hostAndPort[0],
                    1 < hostAndPort.length &&
                            TextUtils.isDigitsOnly(hostAndPort[1])
                            ? Integer.parseInt(hostAndPort[1])
                            : 44300
            );


			/* 수신 버퍼 사이즈 setting */
            final int RCVBUF = 500 * 1024 * 1024;
            // The sizes are requests to the socket layer, which may set smaller buffers.
            socket.setReceiveBufferSize(RCVBUF);

			/* 송신 버퍼 사이즈 setting */
            final int SNDBUF = 500 * 1024 * 1024;
            socket.setSendBufferSize(SNDBUF);

            // the server's certificate must be trusted and name the host
            ((SSLSocket) socket).startHandshake();
            // The explicit handshake makes the session available for this check, so a name
            // mismatch throws before any request bytes are sent.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(hostAndPort[0], ((SSLSocket) socket).getSession())) {
                throw new SSLPeerUnverifiedException("Hostname " + hostAndPort[0] + " not verified");
            }

            String payload = header;

            payload += data;
            // The payload is written as UTF-8.
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "utf-8"));
            out.write(payload);
            out.flush();
            in = socket.getInputStream();
            // The InputStreamReader is given no charset, so the response is decoded with the
            // platform default.
            br = new BufferedReader(new InputStreamReader(in));
            StringBuilder strBuilder = new StringBuilder();
            final int bodySize = 256000;
            int len = -1;
            char[] body = new char[bodySize];
            // read returns -1 only at end of stream, so this loop finishes only when the server
            // closes the connection. Each read takes at most 256000 chars.
            while(-1 < (len = br.read(body))){
                strBuilder.append(body,0,len);
            }
            String response = strBuilder.toString();

            // strip the HTTP headers, keep only the body
            length = response.indexOf("\r\n\r\n");
            // Adding 4 skips the "\r\n\r\n" separator itself, leaving only the body.
            response = response.substring(length+4);

            result = response.getBytes();


        } catch (UnknownHostException e) {
            throw e;
        }catch (SocketException e) {
            throw e;
        }catch (NullPointerException e) {
            throw e;
        }catch(UnsupportedEncodingException e){
            throw e;
        }catch(IllegalArgumentException e){
            throw e;
        }catch(IOException  e){
            throw e;
        }catch(Exception  e){
            throw e;
        }catch (OutOfMemoryError e) {
            throw e;
        }finally {
            // The streams and the socket are closed whether the request succeeded or threw. The
            // socket is closed last.
            if (null != out) {
                out.close();
                out = null;
            }
            if (null != in) {
                in.close();
                in = null;
            }
            if (null != br) {
                br.close();
                br = null;
            }
            if (null != socket) {
                socket.close();
                socket = null;
            }
        }

        return result;
    }

    /**
     * Tries the protocol names in order and keeps the first one the platform provides. init is
     * given null key and trust managers, so the provider defaults apply. As a side effect,
     * HttpsURLConnection's process-wide default factory is replaced with the filtering factory.
     */
    private static SSLContext createSslContext() {
        SSLContext sslContext = null;
        try {
            for (String s: new String[] {"TLSv1.2","TLSv1.1","TLSv1","TLS","SSLv3", "SSL", "Default"}) {
                try {
                    sslContext = SSLContext.getInstance(s);
                } catch (NoSuchAlgorithmException e) {
                    continue;
                }
                if(null != sslContext){
                    break;
                }
            }
            sslContext.init(null, null, new SecureRandom());

            HttpsURLConnection.setDefaultSSLSocketFactory(new CipherFilterSocketFactory(sslContext.getSocketFactory()));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return sslContext;
    }

    // Socket factory that removes the TLS_ECDHE_RSA_WITH_AES_*_CBC_SHA* cipher suites
    private static class CipherFilterSocketFactory extends SSLSocketFactory {

        /**
         * Every socket and cipher list actually comes from this delegate factory. This class only
         * trims the list of enabled suites.
         */
        private final SSLSocketFactory delegate;

        public CipherFilterSocketFactory(SSLSocketFactory delegate) {

            this.delegate = delegate;
        }

        @Override
        public Socket createSocket(String arg0, int arg1, InetAddress arg2, int arg3)
                                           throws IOException, UnknownHostException {
            return null;
        }

        @Override
        public Socket createSocket(InetAddress arg0, int arg1, InetAddress arg2, int arg3)
                                   throws IOException {
            return null;
        }

        /**
         * Both cipher-suite getters return the delegate's supported suites with the matching
         * suites removed.
         */
        @Override
        public String[] getDefaultCipherSuites() {

            return filterSupportedCipherSuites(delegate);
        }

        @Override
        public String[] getSupportedCipherSuites() {

            return filterSupportedCipherSuites(delegate);
        }

        /**
         * This overload and the other two working createSocket overloads each enable the
         * delegate's default suites minus the matching ones on the new socket.
         */
        @Override
        public Socket createSocket(String host, int port) throws IOException {

            Socket socket = delegate.createSocket(host, port);
            String[] supported = filterDefaultCipherSuites(delegate);

            ((SSLSocket)socket).setEnabledCipherSuites(supported);
            return socket;
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {

            Socket socket = delegate.createSocket(host, port);
            String[] supported = filterDefaultCipherSuites(delegate);

            ((SSLSocket)socket).setEnabledCipherSuites(supported);
            return socket;
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {

            Socket socket = delegate.createSocket(s, host, port, autoClose);
            String[] supported = filterDefaultCipherSuites(delegate);

            ((SSLSocket)socket).setEnabledCipherSuites(supported);
            return socket;
        }

        /**
         * For example, "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256" matches the pattern (128, then
         * 256), but "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256" does not. Removals are made on a copy
         * while the loop walks the original array, so no ConcurrentModificationException occurs.
         */
        private String[] filterDefaultCipherSuites(SSLSocketFactory delegate) {

            String[] supported = delegate.getDefaultCipherSuites();
            List<String> filtered = new ArrayList<String>(Arrays.asList(supported));

            Pattern pat = Pattern.compile("TLS_ECDHE_RSA_WITH_AES_\\d{3}_CBC_SHA\\d{0,3}");

            for (String s : supported) {

                Matcher mat = pat.matcher(s);
                if (mat.matches()) {
                    filtered.remove(s);
                }
            }
            // The array is sized exactly, so toArray fills it and returns it.
            supported = new String[filtered.size()];
            return filtered.toArray(supported);
        }

        private String[] filterSupportedCipherSuites(SSLSocketFactory delegate) {

            String[] supported = delegate.getSupportedCipherSuites();
            List<String> filtered = new ArrayList<String>(Arrays.asList(supported));

            Pattern pat = Pattern.compile("TLS_ECDHE_RSA_WITH_AES_\\d{3}_CBC_SHA\\d{0,3}");

            for (String s : supported) {

                Matcher mat = pat.matcher(s);
                if (mat.matches()) {
                    filtered.remove(s);
                }
            }
            supported = new String[filtered.size()];
            return filtered.toArray(supported);
        }

    }

    /**
     * Replaces the calling thread's whole policy with one built only from permitNetwork, so
     * network calls such as sendData on that thread are not flagged.
     */
    @TargetApi(11)
    public static void setStrictMode() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
        StrictMode.setThreadPolicy(policy);
    }

    /**
     * Implemented in the "mdm" native library loaded by the static initializer.
     */
    public static native String getString(int idx);
    public static native boolean checkRooted(Context context);
}
