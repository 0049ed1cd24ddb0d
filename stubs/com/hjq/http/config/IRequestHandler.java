package com.hjq.http.config;

import com.hjq.gson.factory.GsonFactory;
import com.hjq.http.request.HttpRequest;

import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Response;

/** Stand-in for EasyHttp's IRequestHandler: the app turns responses into results and errors into its own exceptions. */
public interface IRequestHandler {

    /** Without the app's own handler: the body as text, or parsed by Gson into the listener's type. */
    default Object requestSucceed(HttpRequest<?> httpRequest, Response response, Type type) throws Exception {
        String text = response.body().string();
        return type == String.class ? text : GsonFactory.getSingletonGson().fromJson(text, type);
    }

    default Exception requestFail(HttpRequest<?> httpRequest, Exception e) {
        return e;
    }

    default Exception downloadFail(HttpRequest<?> httpRequest, Exception e) {
        return requestFail(httpRequest, e);
    }

    default Object readCache(HttpRequest<?> httpRequest, Type type, long cacheTime) {
        return null;
    }

    default boolean writeCache(HttpRequest<?> httpRequest, Response response, Object result) {
        return false;
    }

    default void clearCache() {}

    default void downloadStart(HttpRequest<?> httpRequest, File file) {}

    default void downloadSucceed(HttpRequest<?> httpRequest, Response response, File file) {}

    /** The type argument the listener gives OnHttpListener, found on its class or a superclass. */
    default Type getType(Object object) {
        for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Type t : c.getGenericInterfaces()) {
                if (t instanceof ParameterizedType) {
                    return ((ParameterizedType) t).getActualTypeArguments()[0];
                }
            }
            if (c.getGenericSuperclass() instanceof ParameterizedType) {
                return ((ParameterizedType) c.getGenericSuperclass()).getActualTypeArguments()[0];
            }
        }
        return Void.class;
    }
}
