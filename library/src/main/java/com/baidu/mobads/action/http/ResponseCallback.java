/*
 * Receives either the server's Response or the Throwable that prevented one.
 */
package com.baidu.mobads.action.http;

public interface ResponseCallback {
    void onResponse(Response response);

    void onError(Throwable t);
}
