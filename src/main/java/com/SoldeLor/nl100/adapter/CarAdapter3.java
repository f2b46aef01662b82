/*
 * Lists AppData rows, each with a check mark that a tap toggles. The selection lives in mSelected,
 * a list of flags indexed by position that runs parallel to datas. Single taps and selectAll
 * change the flags and redraw. The getters then walk the flags in order and collect names, log
 * paths or versions for the checked rows.
 */
package com.SoldeLor.nl100.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.config.AppFilePath;
import com.SoldeLor.nl100.entity.AppData;
import com.SoldeLor.nl100.utils.LogUtil;
import com.SoldeLor.nl100.utils.StringUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class CarAdapter3 extends CommonAdapter<AppData> {

	/**
	 * Filled with false once per row of the initial list, so it only stays aligned with datas
	 * while that list keeps its size.
	 */
	private List<Boolean> mSelected = new ArrayList<>();
	private boolean mAllSelected;

	public CarAdapter3(Context context, List<AppData> mDatas) {
		super(context, R.layout.item_car3,mDatas);
		for (int i = 0; i < mDatas.size(); i++) {
			mSelected.add(false);
		}
	}

	@Override
	public void convert(CommonAdapter.ViewHolder holder, AppData appData, int position) {

		ImageView iv_car = holder.getView(R.id.iv_car);
		ImageView iv_check = holder.getView(R.id.iv_check);
		TextView tv_car = holder.getView(R.id.tv_car);

		tv_car.setText(appData.appVehicleName);
		// Indexed by position, so a position past the initial list size throws
		// IndexOutOfBoundsException.
		iv_check.setSelected(mSelected.get(position));

		holder.getView(R.id.rl_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Flips the flag for the captured position, then redraws every row so the check
				// mark follows.
				mSelected.set(position, !mSelected.get(position));
				notifyDataSetChanged();
			}
		});

	}

	/**
	 * 全选/反选
	 */
	public void selectAll() {
		// mAllSelected records the last select-all action, not the real state. After single toggles, the
		// next call may clear rows that looked partly selected.
		if(mAllSelected){
			for (int i = 0; i < mSelected.size();i++) {
				mSelected.set(i, false);
			}
		}else{
			for (int i = 0; i < mSelected.size();i++) {
				mSelected.set(i, true);
			}
		}
		// Flipped after each pass, so consecutive calls alternate between checking all rows and
		// clearing all rows.
		mAllSelected = !mAllSelected;
		notifyDataSetChanged();
	}

	/**
	 * 获取已选中的车型列表
	 */
	public ArrayList<String> getSelectedData(){
		// Returns a flat list with two entries per checked row, vehicle name then appName; e.g.
		// with rows 0 and 2 checked it holds name0, app0, name2, app2.
		ArrayList<String> selectedData = new ArrayList<>();
		for (int i = 0; i < mSelected.size(); i++) {
			if (mSelected.get(i)) {
				selectedData.add(datas.get(i).appVehicleName);
				selectedData.add(datas.get(i).appName);
			}
		}
		return selectedData;
	}

	public ArrayList<String> getSelectedDataPath(){
		ArrayList<String> selectedData = new ArrayList<>();
		for (int i = 0; i < mSelected.size(); i++) {
			if (mSelected.get(i)) {
				// Same pairing as getSelectedData, each entry prefixed with the directory from
				// AppFilePath.getPath(PATH_HUMZOR_LOG).
				selectedData.add(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_LOG) + "/" + datas.get(i).appVehicleName);
				selectedData.add(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_LOG) + "/" + datas.get(i).appName);
			}
		}
		return selectedData;
	}

	/**
	 * 获取已选中的应用version列表
	 */
	public ArrayList<String> getSelectedVersion(){
		ArrayList<String> selectedVersion = new ArrayList<>();
		for (int i = 0; i < mSelected.size(); i++) {
			if (mSelected.get(i)) {
				LogUtil.dt("dong","get data: "+new Gson().toJson(datas.get(i)));
				// Adds one entry per checked row, in position order, derived from appDir by
				// StringUtils.getVersion.
				selectedVersion.add(StringUtils.getVersion(datas.get(i).appDir));
			}
		}
		return selectedVersion;
	}
}
