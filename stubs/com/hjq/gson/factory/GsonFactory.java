package com.hjq.gson.factory;

import com.google.gson.Gson;

/** Stand-in for GsonFactory: one shared Gson. */
public final class GsonFactory {

    private static final Gson GSON = new Gson();

    public static Gson getSingletonGson() {
        return GSON;
    }
}
