package com.hjq.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Stand-in for the Toaster library: a short android Toast, shown from any thread. */
public final class Toaster {

    private static Application sApplication;

    public static void init(Application application) {
        sApplication = application;
    }

    public static void show(CharSequence text) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(sApplication, text, Toast.LENGTH_SHORT).show());
    }
}
