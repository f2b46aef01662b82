package com.SoldeLor.nl100.net.response;

/** Reply of SdkConstants.URL_LANG. */
public class DataResponse extends BaseResponse {
}
