/*
 * Wraps one endpoint address in a Retrofit service backed by an OkHttp client that all instances
 * share, with a 30-second connect timeout. A caller builds the client with Builder, starts one
 * request, then sets a listener; each instance keeps a single result. The network thread stores
 * the outcome in finish. Both finish and each listener setter post handOver to the main thread,
 * which delivers once, when the result and the matching listener are both present. Fields touched
 * from both threads are read and written under the instance lock.
 */
package com.SoldeLor.nl100.net;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.SoldeLor.nl100.FlApplication;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * One request to one server address. Callers start the request and set the listener afterwards,
 * so the result is kept until a listener is there, and handed to it on the main thread.
 */
public class HttpClient {

    /**
     * Every listener call is posted through this main-thread handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final OkHttpClient OK_HTTP = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).build();

    private final HttpService mService;
    /**
     * Set only by Builder.create; requestNativeGet parses it, so that call needs a client made by
     * Builder.
     */
    private String mUrl;

    private HttpCallBack mListener;
    private HttpDownLoadCallBack mDownLoadListener;
    /**
     * Decides which listener handOver waits for. It is set before the download is enqueued, so a
     * fast result is never matched against the text listener.
     */
    private boolean mDownLoad;
    private boolean mDone;
    /**
     * handOver is posted by finish and by every setter call; this flag lets only one of those runs
     * deliver.
     */
    private boolean mHandedOver;
    private String mBody;
    private ResponseBody mFile;
    private String mError;

    public HttpClient(HttpService service) {
        mService = service;
    }

    public static class Builder {
        private String mUrl;

        public Builder setUrl(String url) {
            mUrl = url;
            return this;
        }

        public HttpClient create() {
            // Retrofit requires a base URL ending in "/". The SdkConstants addresses do, and the
            // service paths "." then resolve to the address itself.
            Retrofit retrofit = new Retrofit.Builder().baseUrl(mUrl).client(OK_HTTP).build();
            HttpClient client = new HttpClient(retrofit.create(HttpService.class));
            client.mUrl = mUrl;
            return client;
        }
    }

    public void requestGet(Map<String, String> params) {
        mService.get(headers(null), params).enqueue(textCallback());
    }

    public void requestPost(Map<String, String> params) {
        mService.post(headers(null), params).enqueue(textCallback());
    }

    public void requestUpload(Map<String, RequestBody> params, List<MultipartBody.Part> files) {
        mService.upload(headers(null), params, files).enqueue(textCallback());
    }

    /** A GET built straight on OkHttp, with the given extra headers (may be null). */
    public void requestNativeGet(Map<String, String> params, Map<String, String> headers) {
        // Each entry of params becomes a query parameter, so params must be non-null, unlike
        // headers.
        HttpUrl.Builder url = HttpUrl.get(mUrl).newBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            url.addQueryParameter(e.getKey(), e.getValue());
        }
        Request.Builder request = new Request.Builder().url(url.build());
        // headers() copies the extras first and then adds the token, so the token wins over an
        // extra with the same "token" key; with no token set, no such header is added.
        for (Map.Entry<String, String> e : headers(headers).entrySet()) {
            request.header(e.getKey(), e.getValue());
        }
        OK_HTTP.newCall(request.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                finish(null, null, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                // try-with-resources closes the body once it is read into text. A missing body
                // counts as empty text, and on a non-2xx status the text is dropped for the status
                // line.
                try (ResponseBody body = response.body()) {
                    String text = body == null ? "" : body.string();
                    if (response.isSuccessful()) finish(text, null, null);
                    else finish(null, null, response.code() + " " + response.message());
                }
            }
        });
    }

    /** Streams the file at path below the address; the body goes to the download listener unread. */
    public void requestDownLoad(String path) {
        mDownLoad = true;
        mService.download(path).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The body is passed on still open; reading and closing it is left to the download
                // listener.
                if (response.isSuccessful() && response.body() != null) finish(null, response.body(), null);
                else finish(null, null, response.code() + " " + response.message());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                finish(null, null, String.valueOf(t.getMessage()));
            }
        });
    }

    public void setHttpListener(HttpCallBack listener) {
        synchronized (this) {
            mListener = listener;
        }
        MAIN.post(this::handOver);
    }

    public void setHttpDownLoadListener(HttpDownLoadCallBack listener) {
        synchronized (this) {
            mDownLoadListener = listener;
        }
        MAIN.post(this::handOver);
    }

    /** The signed-in user's token goes with every request. */
    private static Map<String, String> headers(Map<String, String> extra) {
        Map<String, String> headers = new HashMap<>();
        if (extra != null) headers.putAll(extra);
        if (!TextUtils.isEmpty(FlApplication.sToken)) headers.put("token", FlApplication.sToken);
        return headers;
    }

    private Callback<ResponseBody> textCallback() {
        return new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        // string() reads the whole body; an IOException during the read becomes a
                        // failure carrying its message.
                        finish(response.body().string(), null, null);
                    } else {
                        finish(null, null, response.code() + " " + response.message());
                    }
                } catch (IOException e) {
                    finish(null, null, String.valueOf(e.getMessage()));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                finish(null, null, String.valueOf(t.getMessage()));
            }
        };
    }

    /**
     * Runs on a network thread. The lock publishes all four fields together before handOver reads
     * them on the main thread.
     */
    private void finish(String body, ResponseBody file, String error) {
        synchronized (this) {
            mBody = body;
            mFile = file;
            mError = error;
            mDone = true;
        }
        MAIN.post(this::handOver);
    }

    /** On the main thread: hands the result over once, when both it and its listener are there. */
    private void handOver() {
        synchronized (this) {
            // Returns early while the result or its listener is missing, or once delivery has
            // happened. For example, if the result comes first and the listener later, finish's
            // run stops here and the setter's run delivers.
            if (!mDone || mHandedOver || (mDownLoad ? mDownLoadListener == null : mListener == null)) return;
            mHandedOver = true;
        }
        if (mDownLoad) {
            if (mError == null) mDownLoadListener.onReturnData(mFile);
            else mDownLoadListener.onFailure(mError);
        } else {
            if (mError == null) mListener.onSuccess(mBody);
            else mListener.onFailure(mError);
        }
    }
}
