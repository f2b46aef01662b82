/*
 * Binds vehicle software entries to grid cells and labels each cell with a version from the local
 * vehicle database. A cell is drawn as a logo with its name when the original-logo setting or the
 * constructor flag asks for it, and as a plain text tile otherwise. The version lookup needs a
 * folder name. It is cut from the entry's diagnosis directory or, when that is empty, from the
 * directory of the first software entry in the entry's JSON menu file. The last path segment,
 * uppercased, is matched with the serial preference and the language through VehicleService.
 */
package com.SoldeLor.nl100.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.SoldeLor.nl100.FlApplication;
import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.bean.RootBean;
import com.SoldeLor.nl100.config.AppFilePath;
import com.SoldeLor.nl100.db.bean.Vehicle;
import com.SoldeLor.nl100.db.service.VehicleService;
import com.SoldeLor.nl100.utils.AppFileUtil;
import com.SoldeLor.nl100.utils.LangUtils;
import com.SoldeLor.nl100.utils.LogUtil;
import com.SoldeLor.nl100.utils.PreferencesUtil;
import com.SoldeLor.nl100.utils.StringUtils;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * @desc   车型适配器
 *
 */ 

public class MaintenanceAdapter1 extends CommonAdapter<RootBean.MenuBean.SoftwareBean> {
    /**
     * Shared VehicleService instance used for every version lookup.
     */
    private VehicleService dao = VehicleService.instance();
    /**
     * Read once in the constructor; if either this or useJsonLogo is true, the logo layout is
     * used.
     */
    private boolean showLogo;
    /**
     * Read once at construction, so the first lookup branch keeps the language that was active
     * when the adapter was built.
     */
    private String language = "";
    private boolean useJsonLogo = false;

    public MaintenanceAdapter1(Context context, List<RootBean.MenuBean.SoftwareBean> datas,boolean useJsonLogo) {
        super(context, R.layout.item_car, datas);
        language =  AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE);
        this.useJsonLogo = useJsonLogo;
        showLogo = StringUtils.useOriginalLogo(context);
    }

    @Override
    public void convert(ViewHolder helper, RootBean.MenuBean.SoftwareBean item, int position) {
        LinearLayout ly_car_cn = helper.getView(R.id.ly_car_cn);
        RelativeLayout ly_car_en = helper.getView(R.id.ly_car_en);
        ImageView iv_car_en = helper.getView(R.id.iv_car_en);
        TextView tv_car_en = helper.getView(R.id.tv_car_en);
        ImageView iv_car_cn = helper.getView(R.id.iv_car_cn);
        TextView tv_car_cn = helper.getView(R.id.tv_car_cn);
        TextView tv_version = helper.getView(R.id.tv_version);

        // The logo layout loads item.getLogoPath() under the PATH_HUMZOR_SCAN_MENU folder and falls back to
        // icon_item_bg2 when the file is absent. The text layout shows the name with each "_"
        // turned into a line break.
        if (showLogo || useJsonLogo) {
            ly_car_en.setVisibility(View.GONE);
            ly_car_cn.setVisibility(View.VISIBLE);
            File file = new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) + File.separator + item.getLogoPath());
            if (file.exists()) {
                Glide.with(ctx).load(file).into(iv_car_cn);
            } else {
                iv_car_cn.setImageResource(R.drawable.icon_item_bg2);
            }
            tv_car_cn.setText(LangUtils.getlangUI(item.getName()));
        } else {
            ly_car_en.setVisibility(View.VISIBLE);
            ly_car_cn.setVisibility(View.GONE);
            tv_car_en.setText(LangUtils.getlangUI(item.getName()).trim().replace("_", "\n"));
            iv_car_en.setImageResource(R.drawable.icon_item_bg2);
        }

        // Cleared first so a recycled cell shows no version left from an earlier item.
        tv_version.setText("");
        LogUtil.dt("dong","列出车型2：" +new Gson().toJson(item));
        if (item.getDiagDir() != null && !TextUtils.isEmpty(item.getDiagDir())){
            String str = item.getDiagDir();
            if (str.contains("/")) {
                // Keeps only the text after the last "/". For example, "x/y/abc " gives "/abc ",
                // then "abc", and the query uses "ABC". A directory without "/" leaves the label
                // empty.
                str = item.getDiagDir().substring(item.getDiagDir().lastIndexOf("/"));
                str = str.replaceAll("/", "").trim();
                // Only the first match is used. Its language version is shown with two decimals,
                // e.g. 1.5 gives "V1.50". With no match, tv_version stays empty.
                List<Vehicle> vehicles = dao.queryVehicleToFileNameAndLanguage(PreferencesUtil.getSerPreferences(ctx), str.toUpperCase(), language);
                Iterator<Vehicle> iterator = vehicles.iterator();
                while (iterator.hasNext()) {
                    Vehicle vehicle = iterator.next();

                    LogUtil.dt("dong","找到数据里面的车型：" + new Gson().toJson(vehicle));

                    // String.format uses the default locale, so the decimal separator follows the
                    // device settings.
                    tv_version.setText("V"+String.format("%.2f",vehicle.getLanguageVersion()));
                    break;
                }
            }
        }else if (!TextUtils.isEmpty(item.getJsonMenu())){
            String jsonPath = AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU) +
                    File.separator + item.getJsonMenu();
            String diagDir = getDiagDir(jsonPath);
            if (!TextUtils.isEmpty(diagDir) && diagDir.contains("/")) {
                String str = diagDir.substring(diagDir.lastIndexOf("/"));
                str = str.replaceAll("/", "").trim();
                LogUtil.dt("dong","查找特殊功能车型："+str);
                // Unlike the branch above, this branch reads the serial through the application
                // instance and takes the language at bind time instead of from the stored field.
                List<Vehicle> vehicles = dao.queryVehicleToFileNameAndLanguage(
                        PreferencesUtil.getSerPreferences(FlApplication.sInstance), str.toUpperCase(),
                        AppFilePath.getPath(AppFilePath.ROOT_LANGUAGE));
                Iterator<Vehicle> iterator = vehicles.iterator();
                while (iterator.hasNext()){
                    Vehicle vehicle = iterator.next();
                    LogUtil.dt("dong","找到特殊功能车型：" + new Gson().toJson(vehicle));
                    tv_version.setText("V"+String.format("%.2f",vehicle.getLanguageVersion()));
                    break;
                }
            }
        }
    }

    /**
     * Returns the directory of the first software entry in the first menu of the parsed file. It
     * returns null when getJson gives empty text, the JSON cannot be parsed, or the menu or
     * software list is null or empty.
     */
    private String getDiagDir(String jsonPath){
        String json = AppFileUtil.getJson(jsonPath);
        if (TextUtils.isEmpty(json)){return null;}
        RootBean rootBean;
        try {
            rootBean = new Gson().fromJson(json, RootBean.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        List<RootBean.MenuBean> menu = rootBean.getMenu();
        if (menu != null && menu.size() > 0){
            RootBean.MenuBean menuBean = menu.get(0);
            List<RootBean.MenuBean.SoftwareBean> software = menuBean.getSoftware();
            if (software != null && software.size() > 0){
                return software.get(0).getDiagDir();
            }
        }
        return null;
    }
}
