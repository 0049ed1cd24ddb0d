package com.hjq.http.config;

/** Stand-in for EasyHttp's IRequestHost: the base URL a request is sent to. */
public interface IRequestHost {
    String getHost();
}
