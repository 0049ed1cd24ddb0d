package com.galmedex.base.action;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Runs work on the main thread. Each implementer posts with itself as the token, so it can drop
 * its own pending work.
 */
public interface ActionHandler {

    Handler HANDLER = new Handler(Looper.getMainLooper());

    default boolean post(Runnable runnable) {
        return postDelayed(runnable, 0);
    }

    default boolean postDelayed(Runnable runnable, long delayMillis) {
        return HANDLER.postAtTime(runnable, this, SystemClock.uptimeMillis() + Math.max(delayMillis, 0));
    }

    default void removeCallbacks(Runnable runnable) {
        HANDLER.removeCallbacks(runnable);
    }

    default void removeCallbacks() {
        HANDLER.removeCallbacksAndMessages(this);
    }
}
