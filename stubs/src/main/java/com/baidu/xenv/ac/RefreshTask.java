// Stand-in for the security SDK's server refresh (com.baidu.xenv.ac.RefreshTask): it has no server
// to ask, so a run only logs and counts itself.
package com.baidu.xenv.ac;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public class RefreshTask implements Runnable {
    public static final AtomicInteger runs = new AtomicInteger();

    private final Context context;
    private final int type;
    private final boolean force;

    public RefreshTask(Context context, int type, boolean force) {
        this.context = context;
        this.type = type;
        this.force = force;
    }

    @Override
    public void run() {
        runs.incrementAndGet();
        Log.i("XenvRefresh", "refresh type " + type + (force ? " (forced)" : ""));
    }
}
