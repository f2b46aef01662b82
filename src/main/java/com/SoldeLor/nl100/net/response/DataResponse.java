package com.SoldeLor.nl100.net.response;

/** Reply of SdkConstants1.URL_LANG. */
public class DataResponse extends BaseResponse {
}
