package com.valratix.voicebox.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One thread pool shared by the whole app for background work.
 */
public class ThreadPools {
    private static final ThreadPoolExecutor defaultPool = new ThreadPoolExecutor(2, 4, 30L,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    public static ThreadPoolExecutor getDefaultPool() {
        return defaultPool;
    }
}
