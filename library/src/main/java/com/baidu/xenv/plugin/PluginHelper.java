package com.baidu.xenv.plugin;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PluginHelper {
    /** Extras of an intent that a plugin sends to itself: the class and the method that take it. */
    public static final String EXTRA_TARGET_CLASS = "target_class";
    public static final String EXTRA_TARGET_METHOD = "target_method";

    /**
     * Copies src over dst, making dst's folder when it is missing.
     */
    public static void copyFile(File src, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * Loads the intent's target class through the loader, makes an instance with its no-argument
     * constructor and calls its target method (Context, Intent) with the application context.
     */
    public static void dispatchIntent(Context context, ClassLoader classLoader, Intent intent) throws Exception {
        String className = intent.getStringExtra(EXTRA_TARGET_CLASS);
        String methodName = intent.getStringExtra(EXTRA_TARGET_METHOD);
        if (className == null || methodName == null) {
            return;
        }
        Class<?> target = classLoader.loadClass(className);
        target.getDeclaredMethod(methodName, Context.class, Intent.class)
                .invoke(target.newInstance(), context.getApplicationContext(), intent);
    }
}
