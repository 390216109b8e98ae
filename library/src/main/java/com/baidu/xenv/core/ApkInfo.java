package com.baidu.xenv.core;

import com.baidu.xenv.plugin.IntentFilterInfo;

import java.util.List;

/**
 * A loaded plugin: its package, the loader of its classes and its receivers.
 */
public class ApkInfo {
    public final String packageName;
    public final ClassLoader classLoader;
    public final List<IntentFilterInfo> intentFilters;

    public ApkInfo(String packageName, ClassLoader classLoader, List<IntentFilterInfo> intentFilters) {
        this.packageName = packageName;
        this.classLoader = classLoader;
        this.intentFilters = intentFilters;
    }
}
