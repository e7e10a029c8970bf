/*
 * Wraps HttpConnector connections in closeable HttpCall objects tagged with a RequestType. get and
 * head open a connection, require HTTP 200, and return a call that exposes the response stream.
 * post returns a call that exposes the request body stream, wrapped in gzip when the connection
 * asks for it. Closing a POST call reads the status and response body, stores the body on the
 * call, and throws HttpErrorException for status 300 or above. notifyRejected passes a call's type
 * and stored body to the registered RejectionListener.
 */
package com.brasario.px.mobile;

import android.text.TextUtils;

import com.brasario.px.mobile.internal.BrasarioUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPOutputStream;

public class HttpRequester {
    final HttpConnector connector;

    private RejectionListener listener;

    HttpRequester(HttpConnector connector) {
        this.connector = connector;
    }

    public HttpCall get(String url, HttpCall.RequestType type) throws IOException {
        final HttpURLConnection connection = connector.openConnection(url);
        // getResponseCode sends the request and blocks for the reply. Any status other than 200,
        // including other 2xx codes, disconnects and throws with the status and message.
        final int responseCode = connection.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            return openGetCall(type, connection);
        }
        connection.disconnect();
        throw new IOException("HTTP " + responseCode + ": " + connection.getResponseMessage());
    }

    public HttpCall head(String url, HttpCall.RequestType type) throws IOException {
        final HttpURLConnection connection = connector.openConnection(url);
        // Must be set before getResponseCode, which connects.
        connection.setRequestMethod("HEAD");
        final int responseCode = connection.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            return openGetCall(type, connection);
        }
        connection.disconnect();
        throw new IOException("HTTP " + responseCode + ": " + connection.getResponseMessage());
    }

    public HttpCall post(String url, HttpCall.RequestType type) throws IOException {
        return openPostCall(type, connector.openPostConnection(url));
    }

    /**
     * Closing disconnects first and then closes the response stream.
     */
    private static HttpCall openGetCall(HttpCall.RequestType type, HttpURLConnection connection) throws IOException {
        return new HttpCall(type, connection, BrasarioUtils.getResponseStream(connection), null) {
            @Override
            public void close() throws IOException {
                super.close();
                input.close();
            }
        };
    }

    private static HttpCall openPostCall(HttpCall.RequestType type, final HttpURLConnection connection) throws IOException {
        OutputStream stream;
        // Gzip is used only if a Content-Encoding request property of "gzip" is already on the
        // connection.
        if (TextUtils.equals("gzip", connection.getRequestProperty("Content-Encoding"))) {
            stream = new GZIPOutputStream(connection.getOutputStream());
        } else {
            stream = connection.getOutputStream();
        }
        return new HttpCall(type, connection, null, stream) {
            @Override
            public void close() throws IOException {
                String body = null;
                try {
                    // The status is read only on close, after the caller has written the body to
                    // output.
                    final int status = connection.getResponseCode();
                    try {
                        body = BrasarioUtils.readStream(BrasarioUtils.getResponseStream(connection));
                    } catch (IOException e) {
                        body = "Could not read response body for rejected message: "
                                + e.toString();
                    } catch (Throwable t) {
                        body = null;
                    }

                    // Stored before the status check so that a call rejected below still carries
                    // its body for notifyRejected.
                    this.body = body;
                    if (status >= HttpURLConnection.HTTP_MULT_CHOICE) {
                        throw new HttpErrorException(status, connection.getResponseMessage(), body);
                    }
                } finally {
                    // Disconnect and stream close run even when the error is thrown.
                    super.close();
                    output.close();
                }
            }
        };
    }

    public void setRejectionListener(RejectionListener listener) {
        this.listener = listener;
    }

    public void notifyRejected(HttpCall httpCall) {
        // Does nothing without a listener. The body is whatever close stored, which is null if
        // close has not run or the read failed.
        if (listener != null) listener.onRejected(httpCall.type, httpCall.body);
    }

    static class HttpErrorException extends IOException {
        final int statusCode;
        final String statusMessage;
        final String body;
        HttpErrorException(int statusCode, String statusMessage, String body) {
            super("HTTP " + statusCode + ": " + statusMessage + ". Response: " + body);
            this.statusCode = statusCode;
            this.statusMessage = statusMessage;
            this.body = body;
        }
        boolean isClientError() {
            // Covers 400 to 499, so 5xx and 3xx statuses count as not client errors.
            return statusCode >= HttpURLConnection.HTTP_BAD_REQUEST && statusCode < HttpURLConnection.HTTP_INTERNAL_ERROR;
        }
    }

    public static abstract class HttpCall implements Closeable {

        public enum RequestType {

            DOWNLOAD_REMOTE_VERSION,
            SETTINGS,
            FETCH_ENGAGEMENTS,
            SYNC_ENGAGEMENTS,
            UPLOAD_EVENTS,
            EDITOR,
            SERVER_LOG
        }

        public final RequestType type;

        public final HttpURLConnection connection;
        public final InputStream input;
        public final OutputStream output;

        public String body;

        HttpCall(RequestType type, HttpURLConnection connection, InputStream input, OutputStream output) {
            // A null connection is refused here, so close can always disconnect.
            if (connection != null) {
                this.type = type;
                this.connection = connection;
                this.input = input;
                this.output = output;
                this.body = null;
            } else {
                throw new IllegalArgumentException("connection == null");
            }
        }

        @Override
        public void close() throws IOException {
            connection.disconnect();
        }
    }

    public interface RejectionListener {
        public void onRejected(HttpCall.RequestType type, String responseBody);
    }
}
