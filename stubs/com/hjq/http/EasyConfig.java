/*
 * Holds the global request settings that into() installs for getInstance(). In this stub, into()
 * accepts a null client or server without checking, whereas EasyHttp's EasyConfig throws there.
 */
package com.hjq.http;

import com.hjq.http.config.IRequestHandler;
import com.hjq.http.config.IRequestServer;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

/** Stand-in for EasyHttp's EasyConfig: the client, server, handler and the parameters sent with every request. */
public final class EasyConfig {

    private static volatile EasyConfig sConfig;

    private final OkHttpClient mClient;
    private IRequestServer mServer;
    private IRequestHandler mHandler = new IRequestHandler() {};
    private final Map<String, Object> mParams = new LinkedHashMap<>();
    private boolean mLogEnabled = true;

    public static EasyConfig getInstance() {
        if (sConfig == null) {
            throw new IllegalStateException("EasyConfig has not been set up: call EasyConfig.with(client)...into() first");
        }
        return sConfig;
    }

    public static EasyConfig with(OkHttpClient client) {
        return new EasyConfig(client);
    }

    private EasyConfig(OkHttpClient client) {
        mClient = client;
    }

    public EasyConfig setServer(IRequestServer server) {
        mServer = server;
        return this;
    }

    public EasyConfig setHandler(IRequestHandler handler) {
        mHandler = handler;
        return this;
    }

    public EasyConfig setLogEnabled(boolean enabled) {
        mLogEnabled = enabled;
        return this;
    }

    public EasyConfig addParam(String key, Object value) {
        if (key != null && value != null) {
            mParams.put(key, value);
        }
        return this;
    }

    public void into() {
        sConfig = this;
    }

    public OkHttpClient getClient() {
        return mClient;
    }

    public IRequestServer getServer() {
        return mServer;
    }

    public IRequestHandler getHandler() {
        return mHandler;
    }

    public Map<String, Object> getParams() {
        return mParams;
    }

    public boolean isLogEnabled() {
        return mLogEnabled;
    }
}
