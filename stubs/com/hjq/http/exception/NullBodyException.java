package com.hjq.http.exception;

/** Stand-in for EasyHttp's NullBodyException: a response without a body. */
public final class NullBodyException extends HttpException {

    public NullBodyException(String message) {
        super(message);
    }
}
