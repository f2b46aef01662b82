package com.SoldeLor.nl100.net;

/**
 * Addresses of the vendor's server. The root is the setting "nl100.server" (a system property);
 * unset, it is the server stand-in on this machine (stubs/server). Every address ends with "/",
 * as each one is also used as a Retrofit base URL; replies are JSON {code, message, data}, code
 * 200 meaning success.
 */
public class SdkConstants {

    public static final String ROOT_URL = System.getProperty("nl100.server", "http://127.0.0.1:8086/");

    /**
     * Sign-in. POST account, password (and serialNumber) → LoginResponse: code 200 with data = the
     * token, to keep in FlApplication.sToken (HttpClient sends it back as header "token"); code
     * 4001 empty account, 4003 wrong password (after a reset through URL_FIND_PASSWORD).
     */
    public static final String URL_LOGIN = ROOT_URL + "api/user/login/";
    /** POST, header token → UserInfoResponse (401 without a valid token). */
    public static final String URL_CUSTOMER_INFORMATION = ROOT_URL + "api/user/info/";
    /** GET serialNumber, softState, languageCode → SoftResponse. */
    public static final String URL_APP_LIST = ROOT_URL + "api/app/list/";
    /** GET serialNumber → data.code, the product's software codes as a comma list. */
    public static final String PRODUCT_GET_MEMBER = ROOT_URL + "api/product/member/";
    /** POST serialNumber → data, the list of language codes. */
    public static final String PRODUCT_LANGUAGELIST = ROOT_URL + "api/product/languages/";
    /** Multipart POST of the feedback fields and files (fileArray[]) → BaseResponse. */
    public static final String URL_FEEDBACK = ROOT_URL + "api/feedback/";
    /** GET account, type, len, codeType → BaseResponse; the code is sent to the account. */
    public static final String URL_GET_CODE = ROOT_URL + "api/user/code/";
    /** POST account, newPassword, vcode, status → BaseResponse. */
    public static final String URL_FIND_PASSWORD = ROOT_URL + "api/user/password/";
    /** GET AppID → UpdateResponse. */
    public static final String URL_CHECK_UPDATE = ROOT_URL + "api/app/update/";
    /** GET errorCode, language → LoginResponse, data = the prompt text. */
    public static final String GET_ERROR_PROMPT = ROOT_URL + "api/error/prompt/";
    /** Prefix of the relative file paths the server hands out (packs, logos, app updates). */
    public static final String ROOT_URL_FILE = ROOT_URL + "files/";

    /** POST lang → DataResponse. */
    public static final String URL_LANG = ROOT_URL + "api/lang/";
}
