/*
 * Response object that carries a list of language strings, read and replaced through getLanguage
 * and setLanguage.
 */
package com.SoldeLor.nl100.bean;

import com.SoldeLor.nl100.net.response.BaseResponse;

import java.util.List;

public class LanguageListBean extends BaseResponse  {

    private List<String> data;

    public List<String> getLanguage() {
        return data;
    }

    public void setLanguage(List<String> data) {
        this.data = data;
    }

}
