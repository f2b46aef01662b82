package com.SoldeLor.nl100.net;

/** The second set of server addresses. */
public class SdkConstants1 {

    /** POST lang → DataResponse. */
    public static final String URL_LANG = SdkConstants.ROOT_URL + "api/lang/";
}
