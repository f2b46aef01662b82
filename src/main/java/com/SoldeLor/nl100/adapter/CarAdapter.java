/*
 * Fills item_car rows from AppData through CommonAdapter, picking one of two layouts for the whole
 * adapter. In logo mode it loads the item's image file with Glide and shows the localized vehicle
 * name. Otherwise it shows a placeholder icon and the name, with underscores turned into line
 * breaks.
 */
package com.SoldeLor.nl100.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.entity.AppData;
import com.SoldeLor.nl100.utils.LangUtils;
import com.SoldeLor.nl100.utils.LogUtil;
import com.SoldeLor.nl100.utils.PreferencesUtil;
import com.SoldeLor.nl100.utils.StringUtils;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.io.File;
import java.util.List;

public class CarAdapter extends CommonAdapter<AppData> {

	private boolean showLogo;
	private String language = "";

	public CarAdapter(Context context, List<AppData> mDatas) {
		super(context,R.layout.item_car,mDatas);
		language = PreferencesUtil.getLanguagePreferences(context);
		// Read once at construction, so a change to this setting only applies to a newly built
		// adapter.
		showLogo = StringUtils.useOriginalLogo(context);
	}

	@Override
	public void convert(CommonAdapter.ViewHolder holder, AppData appData, int position) {

		LinearLayout ly_car_cn = holder.getView(R.id.ly_car_cn);
		RelativeLayout ly_car_en = holder.getView(R.id.ly_car_en);
		ImageView iv_car_en = holder.getView(R.id.iv_car_en);
		TextView tv_car_en = holder.getView(R.id.tv_car_en);
		ImageView iv_car_cn = holder.getView(R.id.iv_car_cn);
		TextView tv_car_cn = holder.getView(R.id.tv_car_cn);

		if (showLogo) {
			ly_car_en.setVisibility(View.GONE);
			ly_car_cn.setVisibility(View.VISIBLE);
			File imgFile = new File(appData.appImagePath);

			LogUtil.dt("CarAdapter", "appImagePath: "+appData.appImagePath);
			// If the image file is missing, the bundled placeholder icon is shown instead.
			if (imgFile.exists()) {
				Glide.with(ctx).load(imgFile).into(iv_car_cn);
			} else {
				iv_car_cn.setImageResource(R.drawable.icon_item_bg2);
			}

			tv_car_cn.setText(LangUtils.getlangUI(appData.appVehicleName));
		}else {
			ly_car_en.setVisibility(View.VISIBLE);
			ly_car_cn.setVisibility(View.GONE);
			// The localized name is trimmed and each underscore becomes a line break; e.g. "A_B"
			// shows as two lines, "A" and "B".
			tv_car_en.setText(LangUtils.getlangUI(appData.appVehicleName).trim().replace("_", "\n"));
			iv_car_en.setImageResource(R.drawable.icon_item_bg2);
		}

		// Serialises the whole item to JSON for the log on every bind.
		LogUtil.dt("dong", "列出车型：" + new Gson().toJson(appData));

	}
}
