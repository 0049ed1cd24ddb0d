package com.hjq.http.config;

/** Stand-in for EasyHttp's IRequestServer: the default host set in EasyConfig. */
public interface IRequestServer extends IRequestHost {
}
