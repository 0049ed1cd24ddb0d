package com.hjq.http.model;

/** Stand-in for EasyHttp's HttpMethod. */
public enum HttpMethod {
    GET, POST
}
