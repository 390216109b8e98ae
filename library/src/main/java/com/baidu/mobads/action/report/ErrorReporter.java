/*
 * Sends an error log entry for an action upload that failed. reportError packs the throwable's
 * stack frames and the action JSON into a "biz" object with code 1001 and pairs it with the device
 * info. It then encrypts, signs and posts the entry with the same envelope fields ActionReporter
 * uses, to a separate log endpoint. The outcome is only logged and never reported again, so a
 * failure here does not loop back.
 */
package com.baidu.mobads.action.report;

import com.baidu.mobads.action.ActionManager;
import com.baidu.mobads.action.DeviceInfoBuilder;
import com.baidu.mobads.action.device.AdLogger;
import com.baidu.mobads.action.http.RequestConfig;
import com.baidu.mobads.action.http.RequestSender;
import com.baidu.mobads.action.http.Response;
import com.baidu.mobads.action.http.ResponseCallback;

import org.json.JSONObject;

public class ErrorReporter {
    public static void reportError(Throwable t, JSONObject info, JSONObject action) {
        try {
            JSONObject biz = new JSONObject();
            biz.put("biz_code", 1001);
            // Only the stack frames are sent, not the throwable's type or message;
            // formatStackTrace puts one frame on each line.
            biz.put("a", formatStackTrace(t.getStackTrace()));
            biz.put("b", action);

            JSONObject data = new JSONObject();
            data.putOpt("info", info);
            data.putOpt("biz", biz);

            // 日志
            AdLogger.info("Action：\n" + action.toString());

            String content = DeviceInfoBuilder.encryptAction(data);
            String sign = DeviceInfoBuilder.buildSignature(content);

            JSONObject body = new JSONObject();
            body.putOpt("v", "1.0");
            body.putOpt("id", ActionManager.getInstance().getTransInfoId());
            body.putOpt("data", content);
            body.putOpt("sign", sign);
            RequestConfig request = new RequestConfig.Builder()
                    .url("https://api.example/ocpcapi/app/log")
                    .body(body.toString().getBytes())
                    .build();

            new RequestSender(request).send(new ResponseCallback() {
                @Override
                public void onResponse(Response response) {
                    response.release();
                }

                @Override
                public void onError(Throwable e) {
                    AdLogger.warn("LogService send error log request encounter error: " + e.getMessage());
                }
            });
        } catch (Exception e) {
            // Any exception while building the payload, such as one from a null action at the log
            // line above, is only logged.
            AdLogger.warn("LogService proceed error log request data encounter error" + e);
        }
    }

    private static String formatStackTrace(StackTraceElement[] stackTrace) {
        // A null array gives "", and so does an empty one, since the loop then adds nothing.
        if (stackTrace == null) return "";

        StringBuilder sb = new StringBuilder();
        for (StackTraceElement frame : stackTrace) {
            sb.append(frame).append("\n");
        }
        return sb.toString();
    }
}
