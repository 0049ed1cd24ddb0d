package com.hjq.http.exception;

/** Stand-in for EasyHttp's TimeoutException: the server did not answer in time. */
public final class TimeoutException extends HttpException {

    public TimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
