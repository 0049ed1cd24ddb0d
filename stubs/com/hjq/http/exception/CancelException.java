package com.hjq.http.exception;

/** Stand-in for EasyHttp's CancelException: a request cut off or cancelled. */
public final class CancelException extends HttpException {

    public CancelException(String message, Throwable cause) {
        super(message, cause);
    }
}
