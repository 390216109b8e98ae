/*
 * Watches a single path and reacts to modify, attribute, move and delete events by queuing a
 * RestoreTask on WorkerHub, so no file work runs on the FileObserver callback thread. RestoreTask
 * takes the class-wide lock. If CommonUtils.checkFile rejects the file, it copies the backup over
 * it, marks it, registers it again through FileWatcher and sets the module's status to -1.
 * FileWatcher creates and holds the instances and calls deleteBackup when it stops one.
 */
package com.baidu.xenv.observer;

import android.content.Context;
import android.os.FileObserver;
import android.text.TextUtils;

import com.baidu.xenv.plugin.PluginHelper;
import com.baidu.xenv.storage.ApkStatus;
import com.baidu.xenv.util.CommonUtils;
import com.baidu.xenv.util.WorkerHub;

import java.io.File;

public class PathObserver extends FileObserver {
    public String backupPath;
    public Context context;
    public int moduleId;
    public String path;

    public class RestoreTask implements Runnable {
        public RestoreTask() {
        }

        @Override
        public void run() {
            try {
                // Locking on PathObserver.class lets only one restore run at a time across all
                // observers. Since each queued task checks the file again first, the tasks left
                // over from a burst of events do nothing once the check passes.
                synchronized (PathObserver.class) {
                    // when the check fails, restore the file from its backup and watch it again
                    if (!CommonUtils.checkFile(PathObserver.this.path)) {
                        if (!TextUtils.isEmpty(PathObserver.this.backupPath) && !TextUtils.isEmpty(PathObserver.this.path)) {
                            PluginHelper.copyFile(new File(PathObserver.this.backupPath), new File(PathObserver.this.path));
                        }
                        CommonUtils.markFile(PathObserver.this.path, true);
                        // Registering again replaces this observer with a new one on the path.
                        // stopObserving deletes the backup, and startObserving then copies the
                        // restored file to the backup path again before watching.
                        FileWatcher.stopObserving(new File(PathObserver.this.path));
                        FileWatcher.startObserving(PathObserver.this.context, PathObserver.this.moduleId, new File(PathObserver.this.path), new File(PathObserver.this.backupPath));
                        ApkStatus.getInstance(PathObserver.this.context).setStatus(PathObserver.this.moduleId, -1);
                    }
                }
            } catch (Throwable t) {
                int ignored = StackTraces.errorCode;
            }
        }
    }

    /**
     * Subscribes to every event and leaves the filtering to onEvent.
     */
    public PathObserver(Context context, int moduleId, String path, String backupPath) {
        super(path, FileObserver.ALL_EVENTS);
        try {
            this.path = path;
            this.backupPath = backupPath;
            this.moduleId = moduleId;
            this.context = context;
        } catch (Throwable t) {
            CommonUtils.reportError(t);
        }
    }

    /**
     * Returns true only when the backup existed and was deleted.
     */
    public boolean deleteBackup() {
        try {
            File file = new File(this.backupPath);
            if (file.exists()) {
                return file.delete();
            }
            return false;
        } catch (Throwable t) {
            int ignored = StackTraces.errorCode;
            return false;
        }
    }

    /**
     * For example, a write to the file delivers MODIFY and queues a restore, while events such as
     * OPEN, ACCESS or CLOSE_WRITE are ignored.
     */
    public void onEvent(int event, String name) {
        switch (event) {
            case FileObserver.MODIFY:
            case FileObserver.ATTRIB:
            case FileObserver.MOVED_FROM:
            case FileObserver.MOVED_TO:
            case FileObserver.DELETE:
            case FileObserver.DELETE_SELF:
            case FileObserver.MOVE_SELF:
                try {
                    WorkerHub.get(this.context).execute(new RestoreTask());
                    return;
                } catch (Throwable t) {
                    int ignored = StackTraces.errorCode;
                    return;
                }
            default:
                return;
        }
    }
}
