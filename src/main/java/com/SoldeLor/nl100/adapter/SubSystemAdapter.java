/*
 * Lists sub-system ids in the language-setting row layout, one row per integer id, with the icon
 * hidden. Only the low byte of each id is used: 0x7E8 becomes 0xE8. Its lowercase hex "e8" is
 * passed to BasicDiagnosticUnitObd for the displayed name, and its uppercase form is appended,
 * giving "<name> (&E8)".
 */
package com.SoldeLor.nl100.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.command.linklayer.BasicDiagnosticUnitObd;
import com.SoldeLor.nl100.utils.LogUtil;

import java.util.List;

public class SubSystemAdapter extends CommonAdapter<Integer> {
    public SubSystemAdapter(Context context, List<Integer> datas) {
        super(context, R.layout.item_setting_langue, datas);
    }

    private String TAG = "SubSystemAdapter";
    @Override
    public void convert(CommonAdapter.ViewHolder holder, Integer ecuId, int position) {
        TextView tvLanguage = holder.getView(R.id.tv_language);
        LinearLayout ll = holder.getView(R.id.ll_language);
        ll.setBackgroundResource(R.drawable.selector_layout_bg);
        final ImageView ivIcon = holder.getView(R.id.iv_icon);
        String name = Integer.toHexString(ecuId & 0xff);
        name = BasicDiagnosticUnitObd.GetInstance().GetOBDIISysStrs(name);
        LogUtil.i(TAG ,name);
        tvLanguage.setText(name+" (&"+Integer.toHexString(ecuId & 0xff).toUpperCase()+")");
        ivIcon.setVisibility(View.GONE);
    }
}
