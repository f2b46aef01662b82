package com.SoldeLor.nl100.net.response;

/** A reply whose data is text: the token after sign-in, the prompt text of GET_ERROR_PROMPT. */
public class LoginResponse extends BaseResponse {

    private String data;

    public String getData() {
        return data;
    }
}
