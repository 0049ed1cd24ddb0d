package com.hjq.http.request;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.hjq.http.EasyConfig;
import com.hjq.http.annotation.HttpRename;
import com.hjq.http.config.IRequestApi;
import com.hjq.http.config.IRequestHandler;
import com.hjq.http.config.IRequestHost;
import com.hjq.http.listener.OnHttpListener;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for EasyHttp's HttpRequest: the URL is the host (the api's own, else the configured server) plus
 * api.getApi(); the parameters are the global ones and then the api's non-null fields. Callbacks run on the
 * main thread while the lifecycle is not destroyed.
 */
@SuppressWarnings("unchecked")
public abstract class HttpRequest<T extends HttpRequest<?>> {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final LifecycleOwner mLifecycleOwner;
    private IRequestApi mRequestApi;

    HttpRequest(LifecycleOwner lifecycleOwner) {
        mLifecycleOwner = lifecycleOwner;
    }

    public T api(IRequestApi api) {
        mRequestApi = api;
        return (T) this;
    }

    public IRequestApi getRequestApi() {
        return mRequestApi;
    }

    public LifecycleOwner getLifecycleOwner() {
        return mLifecycleOwner;
    }

    /** Builds the OkHttp request from the URL and the parameters. */
    abstract Request createRequest(String url, Map<String, Object> params);

    public void request(OnHttpListener<?> listener) {
        OnHttpListener<Object> l = (OnHttpListener<Object>) listener;
        IRequestHandler handler = EasyConfig.getInstance().getHandler();
        Call call;
        try {
            call = EasyConfig.getInstance().getClient().newCall(createRequest(getUrl(), getParams()));
        } catch (Exception e) {
            post(() -> l.onFail(handler.requestFail(this, e)));
            return;
        }
        post(() -> l.onStart(call));
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call c, Response response) {
                try {
                    Object result = handler.requestSucceed(HttpRequest.this, response, handler.getType(listener));
                    post(() -> l.onSucceed(result));
                } catch (Exception e) {
                    response.close();
                    post(() -> l.onFail(handler.requestFail(HttpRequest.this, e)));
                }
                post(() -> l.onEnd(c));
            }

            @Override
            public void onFailure(Call c, IOException e) {
                post(() -> l.onFail(handler.requestFail(HttpRequest.this, e)));
                post(() -> l.onEnd(c));
            }
        });
    }

    String getUrl() {
        String host = mRequestApi instanceof IRequestHost ? ((IRequestHost) mRequestApi).getHost()
                : EasyConfig.getInstance().getServer().getHost();
        return host + mRequestApi.getApi();
    }

    Map<String, Object> getParams() {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Class<?> c = mRequestApi.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0 || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                Object value;
                try {
                    value = field.get(mRequestApi);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                if (value == null) {
                    continue;
                }
                HttpRename rename = field.getAnnotation(HttpRename.class);
                fields.putIfAbsent(rename != null ? rename.value() : field.getName(), value);
            }
        }
        Map<String, Object> params = new LinkedHashMap<>(EasyConfig.getInstance().getParams());
        params.putAll(fields);
        return params;
    }

    void post(Runnable runnable) {
        MAIN.post(() -> {
            if (mLifecycleOwner.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) {
                runnable.run();
            }
        });
    }
}
