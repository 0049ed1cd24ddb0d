package com.hjq.http;

import android.util.Log;

import com.hjq.http.request.HttpRequest;

/** Stand-in for EasyHttp's EasyLog: request logs to logcat while EasyConfig has logging on. */
public final class EasyLog {

    private static final String TAG = "EasyHttp";

    public static void printLog(HttpRequest<?> httpRequest, String log) {
        if (EasyConfig.getInstance().isLogEnabled()) {
            Log.d(TAG, log);
        }
    }

    public static void printJson(HttpRequest<?> httpRequest, String json) {
        printLog(httpRequest, json);
    }
}
