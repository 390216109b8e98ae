package com.baidu.xenv.plugin;

public class XenvConfig {
    /** Whether a connectivity change with a network refreshes the security data. */
    public static volatile boolean refreshOnNetwork = true;
}
