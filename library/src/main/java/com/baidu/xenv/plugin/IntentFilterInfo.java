package com.baidu.xenv.plugin;

import android.content.IntentFilter;

/**
 * A plugin's receiver: the intents it takes, and the class and method (Context, Intent) that take
 * them.
 */
public class IntentFilterInfo {
    public final IntentFilter filter;
    public final String className;
    public final String methodName;

    public IntentFilterInfo(IntentFilter filter, String className, String methodName) {
        this.filter = filter;
        this.className = className;
        this.methodName = methodName;
    }
}
