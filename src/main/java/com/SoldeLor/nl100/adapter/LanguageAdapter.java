/*
 * Lists the available languages. The row at index is drawn as selected, with the main color and a
 * check icon, and the other rows use white with gray text. Each row shows the language name and,
 * in parentheses, an English name that getLanguageDescribe finds from its code. Tapping an
 * unselected row stores its code through PreferencesUtil and, on success, calls the registered
 * OnItemClickListener. The static getData sends a language code to the server and passes the reply
 * to UnusualCodes; it does not touch the adapter.
 */
package com.SoldeLor.nl100.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.bean.Language;
import com.SoldeLor.nl100.net.HttpCallBack;
import com.SoldeLor.nl100.net.HttpClient;
import com.SoldeLor.nl100.net.SdkConstants;
import com.SoldeLor.nl100.net.response.DataResponse;
import com.SoldeLor.nl100.utils.PreferencesUtil;
import com.SoldeLor.nl100.utils.UnusualCodes;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * @desc 语言Adapter
 */ 

public class LanguageAdapter extends CommonAdapter<Language> {

    /**
     * May stay null; the click handler checks for that before calling it.
     */
    public OnItemClickListener onItemClickListener;
    /**
     * Position of the current language, fixed at construction. A value outside the list leaves
     * every row unselected and clickable.
     */
    private int index;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public LanguageAdapter(Context context, List<Language> datas, int index) {
        super(context, R.layout.item_setting_langue, datas);
        this.index = index;
    }

    @Override
    public void convert(ViewHolder helper, final Language item, int position) {
        TextView tv_language = helper.getView(R.id.tv_language);
        TextView tv_describe = helper.getView(R.id.tv_description);
        LinearLayout ll_listview_langue = helper.getView(R.id.ll_language);
        ImageView iv_icon = helper.getView(R.id.iv_icon);
        tv_language.setText(item.langueName);
        // For example, a code of "FR" gives "(French)", and a code the switch does not list gives
        // "()".
        tv_describe.setText("(" + getLanguageDescribe(item) + ")");
        if (position == index) {
            // Both branches set the background, the text color and the icon, since a recycled row
            // may still carry the other state.
            ll_listview_langue.setBackgroundColor(ContextCompat.getColor(ctx, R.color.main_color));
            tv_language.setTextColor(ContextCompat.getColor(ctx, R.color.dy_white));
            iv_icon.setVisibility(View.VISIBLE);
        } else {
            ll_listview_langue.setBackgroundColor(ContextCompat.getColor(ctx, R.color.dy_white));
            tv_language.setTextColor(ContextCompat.getColor(ctx, R.color.gray_333));
            iv_icon.setVisibility(View.GONE);
        }

        // Only the other rows get a listener; the current row's is cleared, since views are
        // reused. Tapping one saves the trimmed code, and notifies onItemClickListener only if
        // setLanguagePreferences returns true.
        if (position != index) {
            ll_listview_langue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PreferencesUtil.
                            setLanguagePreferences(getContext(), item.langueType.trim())) {
                        if (onItemClickListener != null) {
                            onItemClickListener.OnItemClick();
                        }
                    }

                }
            });
        } else {
            ll_listview_langue.setOnClickListener(null);
        }
    }

    private String getLanguageDescribe(Language item) {
        String langues = "";
        // A Java string switch matches exactly and is case-sensitive, and unlike the click handler
        // the code is not trimmed here. So "en" or "EN " matches no case and yields the empty
        // default, and a null code throws NullPointerException.
        switch (item.langueType) {
            case "EN":
                langues = "English";
                break;
            case "FR":
                langues = "French";
                break;
            case "DE":
                langues = "German";
                break;
            case "IT":
                langues = "Italian";
                break;
            case "RU":
                langues = "Russian";
                break;
            case "SP":
                langues = "Spanish";
                break;
            case "CN":
                langues = "Chinese Simplified";
                break;
            case "AR":
                langues = "Arabic";
                break;
            case "CZ":
                langues = "Czech";
                break;
            case "DU":
                langues = "Dutch";
                break;
            case "FI":
                langues = "Finnish";
                break;
            case "EL":
                langues = "Greek";
                break;
            case "HU":
                langues = "Hungarian";
                break;
            case "JP":
                langues = "Japanese";
                break;
            case "KR":
                langues = "Korean";
                break;
            case "PL":
                langues = "Polish";
                break;
            case "PT":
                langues = "Portuguese";
                break;
            case "RO":
                langues = "Romanian";
                break;
            case "SE":
                langues = "Swedish";
                break;
            case "TH":
                langues = "Thai";
                break;
            case "TR":
                langues = "Turkish";
                break;
            case "TW":
                langues = "Chinese Traditional";
                break;
            case "VI":
                langues = "Vietnamese";
                break;
            case "SU":
                langues = "Bosnian";
                break;
            case "IN":
                langues = "Indonesian";
                break;
        }
        return langues;
    }

    /**
     * Posts the code as "lang" to SdkConstants.URL_LANG, then passes the response code and
     * message to UnusualCodes.WarnCode. Failures are ignored. Being static, it needs no adapter
     * instance.
     */
    public static void getData(String lang, Context context){
        Map<String, String> map = new HashMap<>();
        // The form has a single field, "lang", holding the code exactly as passed in.
        map.put("lang", lang);
        HttpClient.Builder builder = new HttpClient.Builder();
        HttpClient httpClient = builder.setUrl(SdkConstants.URL_LANG).create();
        httpClient.requestPost(map);
        httpClient.setHttpListener(new HttpCallBack() {
            @Override
            public void onSuccess(String result) {
                // Gson builds the DataResponse from the raw result text, and its code and message
                // are handed on without any checks.
                DataResponse dataResponse = new Gson().fromJson(result, DataResponse.class);
                UnusualCodes.WarnCode(context, dataResponse.getCode(), dataResponse.getMessage());
            }

            @Override
            public void onFailure(String message) {
            }
        });
    }

    public interface OnItemClickListener {
        /**
         * Carries no arguments, and fires only after setLanguagePreferences has returned true.
         */
        void OnItemClick();
    }
}
