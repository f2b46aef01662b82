/*
 * Declares the four calls HttpClient makes. Get, post and upload all target ".", the base URL
 * itself, and carry the header map; download takes a path relative to the base.
 */
package com.SoldeLor.nl100.net;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/** Retrofit interface of the server: the base URL is the endpoint itself (SdkConstants). */
public interface HttpService {

    @GET(".")
    Call<ResponseBody> get(@HeaderMap Map<String, String> headers, @QueryMap Map<String, String> params);

    @FormUrlEncoded
    @POST(".")
    Call<ResponseBody> post(@HeaderMap Map<String, String> headers, @FieldMap Map<String, String> params);

    /**
     * Text fields go as named parts from the map, and files as ready-made parts.
     */
    @Multipart
    @POST(".")
    Call<ResponseBody> upload(@HeaderMap Map<String, String> headers, @PartMap Map<String, RequestBody> params,
                              @Part List<MultipartBody.Part> files);

    /** A file below the base URL, streamed. */
    @Streaming
    @GET
    Call<ResponseBody> download(@Url String path);
}
