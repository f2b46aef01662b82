/*
 * Lists an EntityPicture from the intent's GUIPARAM extra: row index i shows the file
 * listPictureName[i], decoded from the vehicle folder, with the caption listMenuContent[i].
 * RunEnvironmentSetting.mContext is pointed at this screen on create and on resume. Back does not
 * finish the screen here but sends a message on through sendDataToDiagnose.
 */
package com.SoldeLor.nl100.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.SoldeLor.nl100.DiagnoseInter;
import com.SoldeLor.nl100.FlApplication;
import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.adapter.CommonAdapter;
import com.SoldeLor.nl100.config.AppFilePath;
import com.SoldeLor.nl100.config.RunEnvironmentSetting;
import com.SoldeLor.nl100.entity.EntityPicture;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Pictures of the vehicle data (engine function 140), each with its caption. The picture files
 * lie in the vehicle's folder. Back tells the engine (where_are_you_from 16, key 11).
 */
public class DisplayPictureActivity extends BaseActivity implements DiagnoseInter {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnosis_list);
        mTitle.tvTitle.setText(RunEnvironmentSetting.menuTitle);
        mTitle.ivBack.setOnClickListener(v -> onBackPressed());
        // Set here and again in onResume, so RunEnvironmentSetting.mContext refers to this screen
        // whenever it is in front.
        RunEnvironmentSetting.mContext = this;
        EntityPicture picture = (EntityPicture) getIntent().getSerializableExtra("GUIPARAM");
        if (picture == null) {
            return;
        }
        ((TextView) findViewById(R.id.tv_list_title)).setText(picture.title);
        // Dia_Type 5 reads from the coverage folder and any other type from the scan folder; the
        // subfolder is the vehicle name held in RunEnvironmentSetting.
        final File folder = new File(AppFilePath.getPath(FlApplication.Dia_Type == 5 ? AppFilePath.PATH_HUMZOR_COVERAGE : AppFilePath.PATH_HUMZOR_SCAN),
                RunEnvironmentSetting.diagnoseVehicleName);
        List<Integer> rows = new ArrayList<>();
        // The rows are only indexes used for both lists, so listMenuContent needs at least as many
        // entries as listPictureName.
        for (int i = 0; i < picture.listPictureName.size(); i++) {
            rows.add(i);
        }
        ((ListView) findViewById(R.id.lv_list)).setAdapter(
                new CommonAdapter<Integer>(this, R.layout.item_picture, rows) {
                    @Override
                    public void convert(ViewHolder holder, Integer item, int position) {
                        // Each bitmap is decoded from its file when the row is bound. For a
                        // missing or unreadable file, decodeFile gives null and the image is left
                        // empty.
                        File file = new File(folder, picture.listPictureName.get(item));
                        ((ImageView) holder.getView(R.id.iv_picture)).setImageBitmap(
                                BitmapFactory.decodeFile(file.getAbsolutePath()));
                        ((TextView) holder.getView(R.id.tv_picture_name)).setText(picture.listMenuContent.get(item));
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        RunEnvironmentSetting.mContext = this;
    }

    /**
     * Does not call super, so the screen is not finished here; only key 11 with source 16 is sent
     * through sendDataToDiagnose.
     */
    @Override
    public void onBackPressed() {
        Bundle bundle = new Bundle();
        bundle.putByte("SELECT_BUTTON", (byte) 11);
        sendDataToDiagnose(16, bundle);
    }
}
