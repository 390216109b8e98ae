package com.baidu.mobads.action.device;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared worker for uploads. One thread keeps events in the order they were reported.
 */
public class TaskPool {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
}
