package com.SoldeLor.nl100.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.SoldeLor.nl100.R;

/**
 * The title bar over every screen: back, title, battery voltage, location hint, link icon and
 * the action buttons (search, upgrade, VCI reset, screenshot, feedback, record), with a search
 * bar that takes the title's place. BaseActivity wires the actions.
 */
public class TitleBar extends LinearLayout {
    public LinearLayout llTileBar;
    public LinearLayout search_layout;
    public View ivBack;
    public TextView tvTitle;
    public ImageView ivLogo;
    public TextView tvBattery;
    public ImageView ivLocation;
    public ImageView ivBluetooth;
    public View ivSearch;
    public View ivUpgrade;
    public View img_reset_dgnois;
    public View ivPhoto;
    public View ivFeedback;
    public View ivRecord;
    public View action_back;
    public EditText et_Search;
    public View action_clear;

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_title_bar, this, true);
        llTileBar = findViewById(R.id.ll_title_bar);
        search_layout = findViewById(R.id.ll_title_search);
        ivBack = findViewById(R.id.tv_title_back);
        tvTitle = findViewById(R.id.tv_title_name);
        ivLogo = findViewById(R.id.iv_title_logo);
        tvBattery = findViewById(R.id.tv_title_battery);
        ivLocation = findViewById(R.id.iv_title_location);
        ivBluetooth = findViewById(R.id.iv_title_bluetooth);
        ivSearch = findViewById(R.id.tv_title_search);
        ivUpgrade = findViewById(R.id.tv_title_upgrade);
        img_reset_dgnois = findViewById(R.id.tv_title_reset);
        ivPhoto = findViewById(R.id.tv_title_photo);
        ivFeedback = findViewById(R.id.tv_title_feedback);
        ivRecord = findViewById(R.id.tv_title_record);
        action_back = findViewById(R.id.tv_search_back);
        et_Search = findViewById(R.id.et_title_search);
        action_clear = findViewById(R.id.tv_search_clear);
    }

    /** The home screen shows the logo in place of the back button. */
    public void showLogo(boolean show) {
        ivLogo.setVisibility(show ? VISIBLE : GONE);
        ivBack.setVisibility(show ? GONE : VISIBLE);
    }
}
