package com.hjq.http.config;

import com.hjq.http.model.BodyType;

/** Stand-in for EasyHttp's IRequestType: the body type of a POST request. */
public interface IRequestType {
    BodyType getBodyType();
}
