/*
 * Handles one received Intent as a Runnable, and the from flag decides the branch. When from is
 * true, a connectivity change submits at most one RefreshTask. That happens if a network is
 * present and refreshOnNetwork is set, or, failing that, if mobileRefresh is on and mobile data is
 * available. When from is false, the intent goes to plugin code. If from_plugin_package names the
 * host or a loaded plugin, it is passed through PluginHelper.dispatchIntent with the matching
 * class loader. Otherwise it is matched against every plugin's intent filters, and the mapped
 * receiver methods are called by reflection.
 */
package com.baidu.xenv.observer;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.baidu.xenv.ac.RefreshTask;
import com.baidu.xenv.core.ApkInfo;
import com.baidu.xenv.plugin.IntentFilterInfo;
import com.baidu.xenv.plugin.PluginHelper;
import com.baidu.xenv.plugin.PluginManager;
import com.baidu.xenv.plugin.XenvConfig;
import com.baidu.xenv.util.CommonUtils;
import com.baidu.xenv.util.WorkerHub;

import java.util.List;

public class IntentDispatchTask implements Runnable {
    public final Context context;
    public final boolean from;
    public final Intent intent;

    public IntentDispatchTask(Intent intent, boolean from, Context context) {
        this.intent = intent;
        this.from = from;
        this.context = context;
    }

    @Override
    public void run() {
        ApkInfo pluginApk;
        try {
            String action = this.intent.getAction();
            // This flag stops the mobile-data check below from submitting a second refresh for the
            // same event.
            boolean refreshed = false;
            if (this.from && ConnectivityManager.CONNECTIVITY_ACTION.equals(action) && CommonUtils.hasNetwork(this.context) && XenvConfig.refreshOnNetwork) {
                refreshed = true;
                WorkerHub.get(this.context).submit(new RefreshTask(this.context.getApplicationContext(), 3, false));
            }
            if (this.from && ConnectivityManager.CONNECTIVITY_ACTION.equals(action) && CommonUtils.mobileRefresh && !refreshed && CommonUtils.isMobileAvailable(this.context)) {
                WorkerHub.get(this.context).submit(new RefreshTask(this.context.getApplicationContext(), 3, false));
            }
            if (!this.from) {
                String pluginPackage = this.intent.getStringExtra("from_plugin_package");
                if (!TextUtils.isEmpty(pluginPackage)) {
                    // The host's own package uses the host class loader; any other package uses
                    // the class loader of that plugin's ApkInfo. An unknown package, or a missing
                    // PluginManager, ends the task silently.
                    if (this.context.getPackageName().equals(pluginPackage)) {
                        PluginHelper.dispatchIntent(this.context, this.context.getClassLoader(), this.intent);
                        return;
                    }
                    PluginManager pluginManager = PluginManager.instance;
                    if (pluginManager == null || (pluginApk = pluginManager.getApkInfo(pluginPackage)) == null) {
                        return;
                    }
                    PluginHelper.dispatchIntent(this.context, pluginApk.classLoader, this.intent);
                    return;
                }
                PluginManager pluginManager = PluginManager.instance;
                if (pluginManager == null) {
                    return;
                }
                // With no target package, the intent is fanned out to every plugin whose filters
                // match.
                List<ApkInfo> apkList = pluginManager.getApkList();
                if (apkList != null) {
                    for (ApkInfo apkInfo : apkList) {
                        List<IntentFilterInfo> filters = apkInfo.intentFilters;
                        if (filters != null) {
                            // a failure stops this plugin's filters only; the next plugin is still tried
                            try {
                                for (int i = 0; i < apkInfo.intentFilters.size(); i++) {
                                    IntentFilterInfo filterInfo = apkInfo.intentFilters.get(i);
                                    // IntentFilter.match returns a negative value when nothing
                                    // matches, and "PIF" is only its log tag. Each matching filter
                                    // creates a new instance of its class and calls the named
                                    // method with the application context and the intent, so one
                                    // intent can reach several receivers.
                                    if (filterInfo.filter.match(this.intent.getAction(), this.intent.getType(), this.intent.getScheme(), this.intent.getData(), this.intent.getCategories(), "PIF") >= 0) {
                                        Class<?> receiverClass = apkInfo.classLoader.loadClass(filterInfo.className);
                                        Object receiver = receiverClass.newInstance();
                                        receiverClass.getDeclaredMethod(filterInfo.methodName, Context.class, Intent.class).invoke(receiver, this.context.getApplicationContext(), this.intent);
                                    }
                                }
                            } catch (Throwable t) {
                                int ignored = StackTraces.errorCode;
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            int ignored = StackTraces.errorCode;
        }
    }
}
