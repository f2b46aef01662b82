package com.SoldeLor.nl100.net;

import okhttp3.ResponseBody;

/** Result of HttpClient.requestDownLoad, handed over on the main thread; the body is not read yet. */
public interface HttpDownLoadCallBack {

    void onReturnData(ResponseBody responseBody);

    void onFailure(String error);
}
