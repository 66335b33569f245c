package com.jalriro.common.util;

import java.util.concurrent.ExecutorService;

public class ExecutorUtils {

    /**
     * Stops the pool from a thread of its own: queued jobs are dropped and running ones
     * interrupted, and the caller does not wait. A null pool is ignored.
     */
    public static void shutdownAsync(ExecutorService executor) {
        if (executor == null) {
            return;
        }
        new Thread(executor::shutdownNow, "executor-shutdown").start();
    }
}
