/*
 * Tracks the one live verify screen through a single weak reference behind one lock: screens
 * register on create and unregister on destroy, and callers can check for it or close it.
 */
package com.veldavan.face.ui;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * 记录当前存活的认证页面, 同一时间只允许一个认证流程
 */
public class ZimActivityLifeCircle {

    private static final ZimActivityLifeCircle sInstance = new ZimActivityLifeCircle();

    private WeakReference<Activity> verifyActivity;

    public static ZimActivityLifeCircle getInstance() {
        return sInstance;
    }

    public synchronized void onCreate(Activity activity) {
        verifyActivity = new WeakReference<Activity>(activity);
    }

    public synchronized void onDestroy(Activity activity) {
        // Clears only when the same screen is registered, so an older screen's onDestroy cannot
        // drop a newer one.
        if (verifyActivity != null && verifyActivity.get() == activity) {
            verifyActivity = null;
        }
    }

    public synchronized boolean hasVerifyActivity() {
        Activity activity = verifyActivity == null ? null : verifyActivity.get();
        // A screen already finishing counts as absent.
        return activity != null && !activity.isFinishing();
    }

    public synchronized void finishActivity() {
        Activity activity = verifyActivity == null ? null : verifyActivity.get();
        if (activity != null) {
            activity.finish();
        }
        verifyActivity = null;
    }
}
