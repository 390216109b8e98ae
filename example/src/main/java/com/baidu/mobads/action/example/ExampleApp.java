package com.baidu.mobads.action.example;

import android.app.Application;
import android.util.Log;

import com.baidu.mobads.action.BaiduAction;

/**
 * Inits the library in onCreate, as it must be. The id and app key come from the system
 * properties action.id and action.appKey that the README's command sets.
 */
public class ExampleApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        BaiduAction.setPrintLog(true);
        BaiduAction.init(this, Long.getLong("action.id", 0L), System.getProperty("action.appKey"),
                new BaiduAction.InitCallback() {
                    @Override
                    public void onSuccess() {
                        Log.i("ExampleApp", "BaiduAction init succeeded");
                    }

                    @Override
                    public void onFailure(String error) {
                        Log.e("ExampleApp", "BaiduAction init failed: " + error);
                    }
                });
        BaiduAction.setPrivacyStatus(1);
    }
}
