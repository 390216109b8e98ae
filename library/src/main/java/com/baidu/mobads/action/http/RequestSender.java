package com.baidu.mobads.action.http;

import com.baidu.mobads.action.device.TaskPool;

/**
 * Runs the request on a shared worker pool. Callback methods are called on that worker thread, not
 * on the caller's thread.
 */
public class RequestSender {
    private final RequestConfig request;

    public RequestSender(RequestConfig request) {
        this.request = request;
    }

    public void send(final ResponseCallback callback) {
        TaskPool.executor.execute(new Runnable() {
            @Override
            public void run() {
                Response response;
                int responseCode = -1;
                String message = "";
                // At most three attempts. A status outside 200-299, or a result code of 500,
                // starts another attempt. The first 2xx reply with any other result code is
                // delivered and ends the send.
                for (int i = 0; i < 3; i++) {
                    response = HttpClient.execute(request);
                    // A null response stops retrying at once, with this one error.
                    if (response == null) {
                        if (callback != null) {
                            callback.onError(new Throwable("response is null"));
                        }
                        return;
                    }

                    responseCode = response.getStatusCode();
                    message = response.getMessage();
                    if (responseCode / 100 != 2) {
                        continue;
                    }

                    if (response.getResultCode() == 500) {
                        continue;
                    } else {
                        if (callback != null) {
                            callback.onResponse(response);
                        }
                        return;
                    }
                }

                // All three attempts failed, by status or by result code 500. Example: three 503
                // replies leave responseCode at 503, so onError gets "Http response: 503, msg: "
                // followed by the last message.
                if (callback != null) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Http response: ").append(responseCode);
                    sb.append(", msg: ").append(message);
                    callback.onError(new Throwable(sb.toString()));
                }
            }
        });
    }
}
