package com.SoldeLor.nl100.net;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/** OkHttp interceptor for request logging; the only level the app sets is NONE, which logs nothing. */
public class HttpLoggingInterceptor implements Interceptor {

    public enum Level {
        NONE
    }

    private Level level = Level.NONE;

    public HttpLoggingInterceptor setLevel(Level level) {
        this.level = level;
        return this;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
