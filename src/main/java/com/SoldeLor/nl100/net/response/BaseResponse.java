package com.SoldeLor.nl100.net.response;

/** Every server reply: code (200 = success) and message. */
public class BaseResponse {

    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
