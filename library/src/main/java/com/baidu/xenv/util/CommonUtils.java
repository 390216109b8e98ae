/*
 * Helpers for file integrity, network state and error logging. markFile keeps a SHA-256 hex digest
 * of a file in a process-wide concurrent map, and checkFile recomputes the digest and compares. A
 * file therefore passes only after markFile(path, true) and only until its bytes change. The marks
 * live only in memory.
 */
package com.baidu.xenv.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.baidu.xenv.observer.StackTraces;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommonUtils {
    private static final String TAG = "Xenv";
    /** Whether a change to a mobile network refreshes too, when refreshOnNetwork did not. */
    public static volatile boolean mobileRefresh = false;
    /** The digest of each file as it was last marked good. */
    private static final Map<String, String> marks = new ConcurrentHashMap<>();

    /**
     * Directories, missing files and empty files are all invalid.
     */
    public static boolean isFileValid(File file) {
        return file != null && file.isFile() && file.length() > 0;
    }

    /**
     * True while the file is as it was when last marked good.
     */
    public static boolean checkFile(String path) {
        String mark = marks.get(path);
        // This is false when the file is no longer readable, because digest then returns null.
        return mark != null && mark.equals(digest(path));
    }

    public static void markFile(String path, boolean good) {
        String digest = good ? digest(path) : null;
        // A path is unmarked when good is false and also when the file can't be read, so marking
        // an unreadable file good leaves it unmarked.
        if (digest == null) {
            marks.remove(path);
        } else {
            marks.put(path, digest);
        }
    }

    private static String digest(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                md.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                // Each byte becomes two lower-case hex digits, for example 0x0A gives "0a", so the
                // result has 64 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static void reportError(Throwable t) {
        Log.w(TAG, StackTraces.getStackTraceString(t));
    }

    public static boolean hasNetwork(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isMobileAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        // This is true only for TYPE_MOBILE, so a connected Wi-Fi network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private static NetworkInfo activeNetwork(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (Exception e) {
            return null;
        }
    }
}
