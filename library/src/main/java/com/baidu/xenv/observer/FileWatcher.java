/*
 * Keeps at most one PathObserver for each absolute file path, so that a change to a watched file
 * leads to its restore from a backup copy. startObserving creates the backup if it is needed and
 * registers an observer only when the path has none yet. stopObserving stops the observer, removes
 * it and deletes its backup. PathObserver.RestoreTask calls stop and then start on this class to
 * set up watching again, and failures are swallowed.
 */
package com.baidu.xenv.observer;

import android.content.Context;

import com.baidu.xenv.plugin.PluginHelper;
import com.baidu.xenv.util.CommonUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FileWatcher {
    public static Map<String, PathObserver> mObservers = new HashMap<>();

    /**
     * The backup is copied only when it is not already valid, so an existing backup is never
     * refreshed. The backup is made before the observer exists, so a restore always has a source.
     */
    public static void startObserving(Context context, int moduleId, File file, File backupFile) {
        try {
            if (!CommonUtils.isFileValid(file)) {
                return;
            }
            if (!CommonUtils.isFileValid(backupFile)) {
                PluginHelper.copyFile(file, backupFile);
            }
            if (mObservers.containsKey(file.getAbsolutePath())) {
                return;
            }
            PathObserver pathObserver = new PathObserver(context, moduleId, file.getAbsolutePath(), backupFile.getAbsolutePath());
            pathObserver.startWatching();
            mObservers.put(file.getAbsolutePath(), pathObserver);
        } catch (Throwable t) {
            int ignored = StackTraces.errorCode;
        }
    }

    /**
     * The backup is deleted after the observer is removed, so the next startObserving on the same
     * path copies a fresh backup from the current file.
     */
    public static void stopObserving(File file) {
        if (file == null) {
            return;
        }
        try {
            PathObserver pathObserver = mObservers.get(file.getAbsolutePath());
            if (pathObserver != null) {
                pathObserver.stopWatching();
                mObservers.remove(file.getAbsolutePath());
                pathObserver.deleteBackup();
            }
        } catch (Throwable t) {
            int ignored = StackTraces.errorCode;
        }
    }
}
