package com.hjq.http.exception;

/** Stand-in for EasyHttp's FileMD5Exception: a downloaded file whose MD5 does not match. */
public final class FileMD5Exception extends HttpException {

    public FileMD5Exception(String message) {
        super(message);
    }
}
