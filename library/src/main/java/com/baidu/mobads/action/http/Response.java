package com.baidu.mobads.action.http;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * The server's answer. Its body is JSON: "code" is the result code (0 is success), "msg" the
 * server's message. Status, code and message stay readable after release.
 */
public class Response {
    private final HttpURLConnection connection;
    private final int statusCode;
    private final int resultCode;
    private final String message;

    Response(HttpURLConnection connection, int statusCode, String body) {
        this.connection = connection;
        this.statusCode = statusCode;
        JSONObject json = null;
        try {
            json = new JSONObject(body);
        } catch (Exception e) {
            // not JSON: no result code, the body is the message
        }
        this.resultCode = json == null ? -1 : json.optInt("code", -1);
        this.message = json == null ? body : json.optString("msg", body);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getMessage() {
        return message;
    }

    public void release() {
        connection.disconnect();
    }
}
