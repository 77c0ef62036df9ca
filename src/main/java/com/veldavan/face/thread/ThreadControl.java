/*
 * Runs verify tasks one at a time, in submit order, on a lazily built single-thread executor;
 * verifyEnd interrupts the running task, drops queued ones, and lets the next submit build a fresh
 * executor.
 */
package com.veldavan.face.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 认证流程的后台线程; verifyEnd 结束并中断其中的任务
 */
public class ThreadControl {

    private static ExecutorService sVerifyExecutor;

    public static synchronized void runOnVerifyThread(Runnable runnable) {
        if (sVerifyExecutor == null) {
            sVerifyExecutor = Executors.newSingleThreadExecutor();
        }
        sVerifyExecutor.execute(runnable);
    }

    public static synchronized void verifyEnd() {
        if (sVerifyExecutor != null) {
            sVerifyExecutor.shutdownNow();
            sVerifyExecutor = null;
        }
    }
}
