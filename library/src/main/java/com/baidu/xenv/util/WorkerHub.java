/*
 * Keeps one process-wide pool of two threads, created on the first call to the synchronized
 * getter, and runs tasks on it either with a Future to wait on or without one.
 */
package com.baidu.xenv.util;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The observer's background workers.
 */
public class WorkerHub {
    private static WorkerHub instance;
    /**
     * With two threads, at most two tasks run at once and the rest wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);

    /**
     * The context is never read; the first call creates the single hub and every later call
     * returns it.
     */
    public static synchronized WorkerHub get(Context context) {
        if (instance == null) {
            instance = new WorkerHub();
        }
        return instance;
    }

    public Future<?> submit(Runnable task) {
        return executor.submit(task);
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
