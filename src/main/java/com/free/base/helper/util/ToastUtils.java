/*
 * Every show method ends in show, which builds the toast on the main thread, running it at once
 * when already there and posting it otherwise. For resource ids the string is looked up on the
 * calling thread before any posting.
 */
package com.free.base.helper.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts on the application context; calls from other threads are posted to the main thread.
 */
public final class ToastUtils {
    /**
     * Bound to the main looper explicitly, so the class can first be loaded from any thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private ToastUtils() {
    }

    public static void showShort(int resId) {
        show(Utils.getApp().getString(resId), Toast.LENGTH_SHORT);
    }

    public static void showShort(CharSequence text) {
        show(text, Toast.LENGTH_SHORT);
    }

    public static void showLong(int resId) {
        show(Utils.getApp().getString(resId), Toast.LENGTH_LONG);
    }

    private static void show(CharSequence text, int duration) {
        Runnable runnable = () -> Toast.makeText(Utils.getApp(), text, duration).show();
        // A thread without a looper gets null here and so takes the posting path.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN_HANDLER.post(runnable);
        }
    }
}
