package com.SoldeLor.nl100.utils;

import android.content.Context;

public class UnusualCode {

    /**
     * 根据错误码，查询提示的故障信息
     *
     * @param context
     * @param code
     * @param warn_content
     */
    public static void WarnCode(Context context, int code, String warn_content) {
        // Forwards to StringUtils.getErrorPrompt. The prompt appears later as a toast.
        StringUtils.getErrorPrompt(context, code, warn_content);
    }

}
