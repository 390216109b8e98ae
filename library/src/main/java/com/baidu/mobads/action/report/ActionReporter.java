/*
 * Builds and sends one event upload. report takes the OAID held by ActionManager and passes it to
 * upload. upload puts device info under "info" and the action JSON under "actions", encrypts that,
 * signs the ciphertext and posts an envelope of version, transaction id, data and sign through
 * RequestSender. A reply is only logged by its result code. A transport failure is logged and
 * passed to ErrorReporter with the same info and action objects.
 */
package com.baidu.mobads.action.report;

import com.baidu.mobads.action.ActionManager;
import com.baidu.mobads.action.AppEvent;
import com.baidu.mobads.action.DeviceInfoBuilder;
import com.baidu.mobads.action.device.AdLogger;
import com.baidu.mobads.action.http.RequestConfig;
import com.baidu.mobads.action.http.RequestSender;
import com.baidu.mobads.action.http.Response;
import com.baidu.mobads.action.http.ResponseCallback;

import org.json.JSONObject;

public class ActionReporter {
    private static void upload(final AppEvent actions, String oaid) {
        try {
            final JSONObject info = DeviceInfoBuilder.buildDeviceInfo(oaid);
            final JSONObject data = DeviceInfoBuilder.buildActionJson(actions);
            JSONObject jsonData = new JSONObject();
            jsonData.putOpt("info", info);
            jsonData.putOpt("actions", data);

            // 日志
            AdLogger.info("Action：\n" + data.toString());

            String content = DeviceInfoBuilder.encryptAction(jsonData);
            // The signature covers the encrypted string, not the plain JSON, so the same content
            // value must go into both "data" and the signing call.
            String sign = DeviceInfoBuilder.buildSignature(content);

            JSONObject body = new JSONObject();
            body.putOpt("v", "1.0");
            body.putOpt("id", ActionManager.getInstance().getTransInfoId());
            body.putOpt("data", content);
            body.putOpt("sign", sign);
            RequestConfig request = new RequestConfig.Builder()
                    .url("https://api.example/rhine/app/sdk")
                    .body(body.toString().getBytes())
                    .build();

            new RequestSender(request).send(new ResponseCallback() {
                @Override
                public void onResponse(Response response) {
                    response.release();

                    String type = data.optString("action_type");
                    // Any result code other than 0 is logged as a failure with the server message;
                    // nothing here retries, because RequestSender has already retried status
                    // failures and result code 500.
                    if (response.getResultCode() == 0) { // 成功
                        AdLogger.info(type + " 行为上报成功");
                    } else {
                        AdLogger.error(type + " 行为上报失败：" + response.getMessage());
                    }
                }

                @Override
                public void onError(Throwable t) {
                    AdLogger.error("上报行为数据时发生错误：" + t.getMessage());

                    // 发送错误日志
                    ErrorReporter.reportError(t, info, data);
                }
            });
        } catch (Exception e) {
            // A failure while building, encrypting or signing is only logged, and no request is
            // sent.
            AdLogger.error("处理行为数据请求时发生错误：" + e.getMessage());
        }
    }

    public static void report(AppEvent actions) {
        String oaid = ActionManager.getInstance().oaid;
        upload(actions, oaid);
    }
}
