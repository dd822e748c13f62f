package com.dalmeno.rc1.api.networking.error;

import retrofit2.HttpException;

/**
 * A failed network call: its message comes from the HTTP status or the cause.
 */
public class NetworkError extends Throwable {

    public NetworkError(Throwable cause) {
        super(cause);
    }

    @Override
    public String getMessage() {
        Throwable cause = getCause();
        if (cause instanceof HttpException)
            return "HTTP " + ((HttpException) cause).code() + " " + ((HttpException) cause).message();
        return cause != null ? String.valueOf(cause.getMessage()) : null;
    }
}
