/*
 * Binds diagnosis menu entries, each named by a menuUIName made of parts joined with "@@". The
 * first non-empty part is the label, and a second part marks the entry as having a picture, shown
 * as a button. Tapping the row records the entry in the MenuListPath singleton and sends a bundle
 * with the position to the hosting MenuActivity. Tapping the button reads a root_Picture JSON
 * file, finds the software entry whose brand ID equals the second part, and opens a
 * JieXianTuDialog with its logo path.
 */
package com.SoldeLor.nl100.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.activity.MenuActivity;
import com.SoldeLor.nl100.bean.RootBean;
import com.SoldeLor.nl100.config.AppFilePath;
import com.SoldeLor.nl100.dialog.JieXianTuDialog;
import com.SoldeLor.nl100.entity.MenuWare;
import com.SoldeLor.nl100.utils.AppFileUtil;
import com.SoldeLor.nl100.utils.LogUtil;
import com.SoldeLor.nl100.utils.MenuListPath;
import com.SoldeLor.nl100.utils.StringUtils;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * @desc   故障诊断菜单适配器
 */ 

public class MenuGvAdapter extends CommonAdapter<MenuWare> {

    public MenuGvAdapter(Context context, List<MenuWare> datas) {
        super(context, R.layout.item_diagnosis_menu, datas);
    }

    @Override
    public void convert(ViewHolder helper, final MenuWare item, int position) {
        TextView nameTv = helper.getView(R.id.tv_dia_item_menu_name);
        LinearLayout llContent = helper.getView(R.id.ll_dia_item_content);
        TextView iv_jxt = helper.getView(R.id.iv_jxt);
        // Hidden on each bind so a recycled row does not keep the button from an earlier entry.
        iv_jxt.setVisibility(View.INVISIBLE);
        LogUtil.dt("dong", "MenuWare: "+new Gson().toJson(item));

        if (!TextUtils.isEmpty(item.menuUIName)) {
            // Empty parts are dropped. "ABS@@12" gives ["ABS", "12"] and shows the button, while
            // "@@ABS" gives only ["ABS"]. At least one non-empty part is needed, since both
            // branches read get(0).
            String[] itemArr = item.menuUIName.split("@@");
            List<String> arrName = new ArrayList<>();
            for (String str : itemArr) {
                if (!StringUtils.isEmpty(str)) {
                    arrName.add(str);
                }
            }
            if (arrName.size() > 1){
                nameTv.setText(arrName.get(0));
                iv_jxt.setVisibility(View.VISIBLE);
            } else {
                nameTv.setText(arrName.get(0));
                iv_jxt.setVisibility(View.INVISIBLE);
            }
            // Rows already opened get the c_view23 color. In the other branch, setFlags replaces
            // every paint flag with anti-aliasing alone.
            if (MenuListPath.getInstance().isClickMenu(item)) {
                nameTv.setTextColor(getContext().getResources().getColor(R.color.c_view23));
            } else {
                nameTv.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_333));
                nameTv.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
            }

            llContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MenuListPath.getInstance().setMenuClcikName(item.menuUIName);
                    MenuListPath.getInstance().addClickMenu(item);
                    // REQUEST is 1002 and ITEM carries the tapped position. The cast below
                    // requires the context to be a MenuActivity.
                    Bundle bundle = new Bundle();
                    bundle.putInt("REQUEST", 1002);
                    bundle.putInt("ITEM", position);
                    ((MenuActivity)getContext()).sendDataToDiagnose(bundle);
                }
            });

            iv_jxt.setOnClickListener(v->{
                // Splits the name again at tap time, using the same empty-part rule as the label.
                String[] itemArr2 = item.menuUIName.split("@@"); // 按照@@进行分割
                List<String> arrName2 = new ArrayList<>();
                for (String str : itemArr2) {
                    if (!StringUtils.isEmpty(str)) {
                        arrName2.add(str);
                    }
                }
                // Prefers the picture file for the current language (ROOT_LANGUAGE) and falls back
                // to the EN file. If neither exists, the tap does nothing.
                String filePath = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_Picture_" + AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE) + ".json";// 读取解析文件；
                if (!new File(filePath).exists()){
                    filePath = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + "root_Picture_" + "EN" + ".json";// 读取解析文件；
                }
                if (!new File(filePath).exists()){
                    return ;
                }
                String logoPath = null ;
                if (arrName2.size() > 1){
                    List<RootBean.MenuBean.SoftwareBean> softs = AppFileUtil.getSofts(filePath);
                    if (!softs.isEmpty()){
                        for (RootBean.MenuBean.SoftwareBean softwareBean : softs){
                            LogUtil.dt("dong","root_Picture_CN.json数据: " + new Gson().toJson(softwareBean));
                            // The second part must parse as an integer, or parseInt throws
                            // NumberFormatException. The first software entry with that brand ID
                            // wins.
                            if (softwareBean.getBrandID() == Integer.parseInt(arrName2.get(1))){
                                logoPath = softwareBean.getLogoPath();
                                break;
                            }
                        }
                    }
                }
                // With no match, or with a single-part name, logoPath stays null and no dialog
                // opens.
                if (logoPath != null) {
                    JieXianTuDialog jiexiantuDialog = new JieXianTuDialog(ctx);
                    jiexiantuDialog.show();
                    // The dialog's button only closes it.
                    jiexiantuDialog.setOkButton(logoPath, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            jiexiantuDialog.dismiss();
                        }
                    });
                }
            });
        }
    }
}
