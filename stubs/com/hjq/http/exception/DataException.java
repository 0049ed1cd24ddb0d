package com.hjq.http.exception;

/** Stand-in for EasyHttp's DataException: a response that could not be parsed. */
public final class DataException extends HttpException {

    public DataException(String message, Throwable cause) {
        super(message, cause);
    }
}
