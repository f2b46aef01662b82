package com.SoldeLor.nl100.net;

/** Result of an HttpClient request, handed over on the main thread. */
public interface HttpCallBack {

    /** The reply body of a 2xx answer. */
    void onSuccess(String json);

    /** No answer, or one with another HTTP status: the reason. */
    void onFailure(String msg);
}
