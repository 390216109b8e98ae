/*
 * When the activity is created, builds an extra JSON with an outer action id and the new-user
 * audience type, and reports it as a REGISTER action.
 */
package com.baidu.mobads.action.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.baidu.mobads.action.ActionParam;
import com.baidu.mobads.action.BaiduAction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports a registration when it opens.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            JSONObject extra = new JSONObject();
            extra.put(ActionParam.Key.OUTER_ACTION_ID, "order-1001");
            extra.put(ActionParam.Key.AUDIENCE_TYPE, ActionParam.Value.AUDIENCE_TYPE_NEW);
            // This runs on every onCreate, so a recreated activity reports REGISTER again.
            BaiduAction.logAction("REGISTER", extra);
        } catch (JSONException e) {
            Log.e("MainActivity", "extra not built", e);
        }
    }
}
