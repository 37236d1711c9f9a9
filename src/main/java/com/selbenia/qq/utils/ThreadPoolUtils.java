package com.selbenia.qq.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolUtils {

    // A cached pool: a task may wait for another task to run at the same time.
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    public static void execute(Runnable runnable) {
        // Idle threads are reused and end after a minute unused.
        pool.execute(runnable);
    }
}
