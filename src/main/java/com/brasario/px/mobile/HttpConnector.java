/*
 * Opens HttpURLConnections against a base URL with shared timeouts and a JSON content type.
 * setBaseUrl normalizes a host or URL. openConnection prefixes relative suffixes with the base
 * URL, applies the timeouts and, for HTTPS, installs a socket factory from a fresh TLS SSLContext.
 * openPostConnection adds an output stream with chunked streaming. On API 19 and below the factory
 * is wrapped in TlsSocketFactory, which enables TLS 1.3 and 1.2 on each socket that supports them.
 * Timeouts and the base URL are read when a connection opens, so set them first.
 */
package com.brasario.px.mobile;

import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class HttpConnector {

    /**
     * The %s placeholder takes the API key; platform, SDK level, library version and OS release
     * are filled in once when the class loads.
     */
    static final String configPath = "/rte/v2/mobile/config?apiKey=%s&p=ANDROID&pv=" + Build.VERSION.SDK_INT + "&sdk=" + BuildConfig.VERSION_NAME + "&r=" + Build.VERSION.RELEASE;

    private final String defaultUrl;
    /**
     * Starts equal to the constructor URL and is rewritten by setBaseUrl.
     */
    String baseUrl;

    /**
     * Both stay 0 until set, which HttpURLConnection treats as no timeout.
     */
    private int connectTimeout, readTimeout;

    HttpConnector(String url) {
        this.defaultUrl = url;
        baseUrl = defaultUrl;
    }

    private void applyTls(HttpURLConnection connection) {
        if (connection instanceof HttpsURLConnection) {
            try {
                SSLContext sslcontext = SSLContext.getInstance("TLS");
                // Null key and trust managers and a null random source select the platform
                // defaults.
                sslcontext.init(null, null, null);
                SSLSocketFactory socketFactory;
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    /*
                     ** On API 19 and below, wrap the factory so that TLS 1.3 / 1.2
                     ** get enabled on the created sockets.
                     */
                    socketFactory = new TlsSocketFactory(sslcontext.getSocketFactory());

                } else {
                    socketFactory = sslcontext.getSocketFactory();
                }
                ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
            } catch (NoSuchAlgorithmException | KeyManagementException e) {

            }
        }
    }

    HttpConnector setBaseUrl(String url) {
        if (TextUtils.isEmpty(url)) url = defaultUrl;
        if (url.startsWith("http") == false) url = "https://" + url;
        if (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        this.baseUrl = url;
        return this;
    }

    HttpConnector setConnectTimeout(long timeoutMillis) {
        // Narrowed to int because HttpURLConnection takes int milliseconds; values beyond the int
        // range do not keep their value through the cast.
        this.connectTimeout = (int)timeoutMillis;
        return this;
    }

    HttpConnector setReadTimeout(long timeoutMillis) {
        this.readTimeout = (int)timeoutMillis;
        return this;
    }

    HttpURLConnection openPostConnection(String urlSuffix) throws IOException {
        HttpURLConnection connection = openConnection(urlSuffix);
        connection.setDoOutput(true);
        // A chunk length of 0 selects the default chunk size, so the body is streamed without
        // knowing its length in advance.
        connection.setChunkedStreamingMode(0);
        return connection;
    }

    protected HttpURLConnection openConnection(String urlSuffix) throws IOException {
        // A suffix that already starts with "http" is used as the full URL. Since baseUrl has no
        // trailing slash, relative suffixes such as configPath must begin with "/".
        if (urlSuffix.startsWith("http") == false) urlSuffix = baseUrl + urlSuffix;

        HttpURLConnection connection = (HttpURLConnection) new URL(urlSuffix).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoInput(true);

        // Applied before any connect happens, since HttpsURLConnection rejects a new socket
        // factory once connected.
        applyTls(connection);

        return connection;
    }


    /**
     * Wrapper for {@link SSLSocketFactory} that enables TLS 1.3 and 1.2 on sockets that support them.
     **/
    private static class TlsSocketFactory extends SSLSocketFactory {
        private final SSLSocketFactory delegate;

        public TlsSocketFactory(SSLSocketFactory sslSocketFactory) throws KeyManagementException,
                NoSuchAlgorithmException {
            delegate = sslSocketFactory;
        }

        /**
         * @param s the existing socket
         * @return the same socket
         */
        private static Socket enableTls(Socket s) {


            // Plain sockets are returned unchanged.
            if (s instanceof SSLSocket) {

                SSLSocket sslSocket = (SSLSocket) s;

                if (supportsTls(sslSocket)) {
                    // Only the ones the socket supports: enabling another one throws.
                    List<String> protocols = new ArrayList<>(Arrays.asList("TLSv1.3", "TLSv1.2"));
                    // retainAll keeps the order 1.3 then 1.2 and drops the ones the socket lacks.
                    // For example, a socket supporting TLSv1, TLSv1.1 and TLSv1.2 ends up with
                    // only TLSv1.2 enabled, because the enabled list is replaced.
                    protocols.retainAll(Arrays.asList(sslSocket.getSupportedProtocols()));
                    sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
                }
            }
            return s;
        }

        /*
         ** Determines if an SSL socket includes TLS 1.3 or 1.2 protocol.
         **
         */
        private static boolean supportsTls(SSLSocket sock) {
            // check supported protocols
            System.out.println("__prova__ :: " + sock.getSupportedProtocols().toString());
            // Returns on the first match; false means no protocols are enabled and the socket
            // keeps its own defaults.
            for (String protocol : sock.getSupportedProtocols()) {
                if (protocol.equals("TLSv1.3") || protocol.equals("TLSv1.2")) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            // Cipher suites and socket creation all go to the delegate; only the enabled protocols
            // are changed.
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose)
                throws IOException {
            // Each createSocket overload passes the delegate's socket through enableTls.
            return enableTls(delegate.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException,
                UnknownHostException {
            return enableTls(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
                throws IOException, UnknownHostException {
            return enableTls(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return enableTls(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
                                   int localPort) throws IOException {
            return enableTls(delegate.createSocket(address, port, localAddress, localPort));

        }
    }
}
