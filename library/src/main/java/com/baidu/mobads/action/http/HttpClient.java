/*
 * Sends one POST for a RequestConfig, with a JSON content type and 10-second connect and read
 * timeouts, reads the whole reply as UTF-8 and wraps it in a Response that keeps the connection
 * open. The caller frees that connection through Response.release. On any exception in the request
 * this method disconnects itself and returns null.
 */
package com.baidu.mobads.action.http;

import com.baidu.mobads.action.device.AdLogger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a request's body as JSON. The system property action.server, when set (as
 * http://127.0.0.1:PORT), takes the place of https://api.example, so that a report server on this
 * machine gets the requests.
 */
public class HttpClient {
    private static final String SERVER = "https://api.example";
    private static final int TIMEOUT_MS = 10000;

    /**
     * The answer, or null when none came.
     */
    public static Response execute(RequestConfig config) {
        String url = config.getUrl();
        String server = System.getProperty("action.server");
        if (server != null && url.startsWith(SERVER)) {
            url = server + url.substring(SERVER.length());
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(config.getBody());
            }
            int status = connection.getResponseCode();
            // A status of 400 or more is read from the error stream. That stream can be null, and
            // then the body stays empty, so Response gets "", a result code of -1 and an empty
            // message.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = stream.read(buffer)) != -1) {
                        body.write(buffer, 0, n);
                    }
                }
            }
            return new Response(connection, status, body.toString("UTF-8"));
        } catch (Exception e) {
            AdLogger.warn("request to " + url + " failed: " + e.getMessage());
            if (connection != null) {
                connection.disconnect();
            }
            return null;
        }
    }
}
