package com.hjq.http.exception;

/** Stand-in for EasyHttp's NetworkException: no network. */
public final class NetworkException extends HttpException {

    public NetworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
