/*
 * Does one blocking HTTP POST per call. send builds the address from the configured base, the
 * service and the encoded message type, streams the message out, and collects the whole answer
 * into memory. Calls share nothing except the static settings, and each connection is closed
 * before send returns or throws. Because it blocks on the network, it must not run on Android's
 * main thread.
 */
package com.evvivio.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends one protobuf message to the theme server over HTTP and returns the answer's bytes.
 * ThemeRequestSender calls it as send(themeRequest.toByteArray(), "req", "mta"): the bytes are a
 * request message ("req") for the theme server's metadata service ("mta"), and the answer is
 * parsed as a ThemeResponse.
 */
public final class RequestTransport {
    private static final String TAG = RequestTransport.class.getSimpleName();

    /**
     * System property naming the theme server's base address; by default the server runs on this
     * machine.
     */
    private static final String SERVER_URL_PROPERTY = "melretia.themeServerUrl";
    private static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8765/";

    /**
     * Applies to both connecting and reading, so a stalled server makes send fail after 15 seconds
     * in either phase.
     */
    private static final int TIMEOUT_MS = 15000;

    private RequestTransport() {
    }

    private static String getServerUrl() {
        String url = System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL);
        // A trailing slash is added when missing, so the service name doesn't run into the last
        // path segment of the base.
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * POSTs the message bytes to &lt;server&gt;/&lt;service&gt;?type=&lt;messageType&gt;, for example
     * http://127.0.0.1:8765/mta?type=req, and returns the response body. Any answer other than
     * HTTP 200 is thrown as an IOException.
     */
    public static byte[] send(byte[] message, String messageType, String service) throws IOException {
        // Only the message type is URL-encoded; the service is appended as given.
        URL url = new URL(getServerUrl() + service + "?type=" + URLEncoder.encode(messageType, "UTF-8"));
        Log.d(TAG, "send " + message.length + " bytes to " + url);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Content-Type", "application/x-protobuf");
            // Fixing the length up front sends a Content-Length header and streams the body
            // without buffering; it must be set before the output stream is opened.
            connection.setFixedLengthStreamingMode(message.length);

            OutputStream out = connection.getOutputStream();
            try {
                out.write(message);
            } finally {
                // The request body is closed before the status is read, which completes the
                // upload.
                out.close();
            }

            // getResponseCode blocks until the server answers, bounded by the read timeout.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("theme server answered " + code + " " + connection.getResponseMessage() + " for " + url);
            }

            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                // The body is gathered into an in-memory buffer, so the whole answer is held
                // before send returns.
                StreamUtils.copyStream(in, answer);
            } finally {
                in.close();
            }
            Log.d(TAG, "received " + answer.size() + " bytes from " + url);
            return answer.toByteArray();
        } finally {
            // Disconnecting in finally releases the connection whether send returns, throws on a
            // bad status, or fails mid-stream.
            connection.disconnect();
        }
    }
}
