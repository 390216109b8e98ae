package com.baidu.xenv.plugin;

import com.baidu.xenv.core.ApkInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The plugins loaded in this process. The last one made is the instance that dispatch uses.
 */
public class PluginManager {
    public static volatile PluginManager instance;

    private final Map<String, ApkInfo> apks = new LinkedHashMap<>();

    public PluginManager(List<ApkInfo> loaded) {
        for (ApkInfo apk : loaded) {
            apks.put(apk.packageName, apk);
        }
        instance = this;
    }

    public ApkInfo getApkInfo(String packageName) {
        return apks.get(packageName);
    }

    public List<ApkInfo> getApkList() {
        return new ArrayList<>(apks.values());
    }
}
