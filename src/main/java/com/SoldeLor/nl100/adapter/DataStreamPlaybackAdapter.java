/*
 * Fills item_playback_datastream rows from PlaybackBean.DataBean through CommonAdapter. Each row
 * shows the item's name, and its value is followed by the unit as styled HTML text.
 */
package com.SoldeLor.nl100.adapter;

import android.content.Context;
import android.text.Html;
import android.widget.TextView;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.bean.PlaybackBean;
import com.SoldeLor.nl100.utils.LogUtil;

import java.util.List;

public class DataStreamPlaybackAdapter extends CommonAdapter<PlaybackBean.DataBean> {

    public DataStreamPlaybackAdapter(Context context, List<PlaybackBean.DataBean> mDatas) {
        super(context,R.layout.item_playback_datastream,mDatas);
    }

    @Override
    public void convert(CommonAdapter.ViewHolder holder, PlaybackBean.DataBean dataBean, int position) {

        TextView tv_playback_item_name = holder.getView(R.id.tv_playback_item_name);
        TextView tv_playback_item_value = holder.getView(R.id.tv_playback_item_value);

        if (dataBean != null) {
            tv_playback_item_name.setText(dataBean.getName());
            tv_playback_item_value.setText(dataBean.getValue());
            int size = 38;
            // Replaces the plain value set just above, drawing the value in blue and then a space
            // and the unit in black at size 24 (38 - 14).
            tv_playback_item_value.setText(Html.fromHtml("<font size=\"" + size + "\" color=\"#58a1ff\">" + dataBean.getValue() + "</font>" +
                    "<font size=\"" + (size - 14) + "\" color=\"#000000\"> " + dataBean.getUnit() + "</font>"));
        }else{
            // A null item is only logged, and the row's views are left unchanged.
            LogUtil.d("数据流异常");
        }
    }
}
