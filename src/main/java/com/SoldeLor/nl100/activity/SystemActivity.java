/*
 * Builds a read-only list of six label/value rows: app name, app version, VCI serial, firmware
 * version, total size and available size. onCreate fills the list and binds it to the ListView.
 * When there is no Bluetooth connection, onCreate also posts a message to its own handler carrying
 * a not-available text for each VCI field. handleMessage copies those texts into fields, refills
 * the same list and tells the adapter to redraw.
 */
package com.SoldeLor.nl100.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.adapter.VCIInformationAdapter;
import com.SoldeLor.nl100.config.RunEnvironmentSetting;
import com.SoldeLor.nl100.entity.VCIInformation;
import com.SoldeLor.nl100.utils.AppPropertyUtil;
import com.SoldeLor.nl100.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;

public class SystemActivity extends BaseActivity implements Handler.Callback {
	String TAG = "SystemActivity";
	ListView lvVciInfo;// 显示VCI详细信息
	/**
	 * Bundle keys shared by the message built in onCreate and the reads in handleMessage, so both
	 * sides must use the same names.
	 */
	private static final String VCISendSerial = "Serial_Number"; // 发送序列号
	private static final String VCISendFirmware = "Firmware_Version";// 发送固件\固化程序版本
	private static final String VCISendSoftware = "Software_Version";// 发送硬件版本
	private static final String VCISendManufacture = "Manufacture";// 发送生产日期
	private static final String VCISendLinkBin = "Link_Bin";// 发送Link版本
	/**
	 * Message code that handleMessage acts on; a message with any other what value is ignored.
	 */
	private final int osInfo = 0x1100;// handle 版本解析信息
	private int iTimes = 3;
	private VCIInformation vciInfo = null;// VCI 信息(封装到VCIInformation类)
	private List<VCIInformation> listVCIInformation = null;// VCI信息集合
	private VCIInformationAdapter adapter = null;// 显示VCI信息适配器
	private Handler mHandler;
	private Thread mThread = null;
	private boolean stopped;

	/**
	 * Placeholder texts shown until handleMessage replaces them. Of these, initData displays only
	 * the serial and firmware values, and only when there is no Bluetooth connection.
	 */
	private String VCISettingSerial = "- - - - -";// 序列号
	private String VCISettingFirmware = "- - - - -";// 固化程序版本
	private String VCISettingSoftware = "- - - - -";// 硬件版本
	private String VCISettingManufacture = "- - - - -";// 生产日期（保留）
	private String VCISettinglinkBin = "- - - - - ";// Link版本

	private byte MAX_MCU_FLASH_PAGE = 0x08;             // FLASH 最大页
	private int QUERYMCULENGTH = 400;     // 查询单片机DataID长度

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == osInfo) {
			Bundle bundle = msg.getData();
			VCISettingSerial = bundle.getString(VCISendSerial);
			VCISettingFirmware = bundle.getString(VCISendFirmware);
			VCISettingSoftware = bundle.getString(VCISendSoftware);
			VCISettingManufacture = bundle.getString(VCISendManufacture);
			VCISettinglinkBin = bundle.getString(VCISendLinkBin);

			// initData refills the same list object the adapter holds, so notifying the adapter is
			// enough to redraw the rows.
			initData();
			adapter.notifyDataSetChanged();
		}
		// Returning false lets the Handler's own handleMessage run too, which does nothing for the
		// plain Handler built in onCreate.
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system);
		lvVciInfo = findViewById(R.id.lv_system);
		mTitle.tvTitle.setText(R.string.system_info);
		// Bound to the looper of the thread running onCreate, so posted messages are handled on
		// that thread after onCreate returns.
		mHandler = new Handler(this);
		listVCIInformation = new ArrayList<VCIInformation>();
		initData();
		initUI();
		// sendMessage only queues the message, so handleMessage runs after initUI has created the
		// adapter it notifies.
		if (!RunEnvironmentSetting.bluetoothConnection) {
			Message msg = new Message();
			msg.what = osInfo;
			Bundle bundle = new Bundle();
			bundle.putString(VCISendSerial, "");
			bundle.putString(VCISendSerial, getString(R.string.user_nodata_can_not_input));
			bundle.putString(VCISendFirmware, getString(R.string.user_nodata_can_not_input));
			bundle.putString(VCISendSoftware, getString(R.string.user_nodata_can_not_input));
			bundle.putString(VCISendManufacture, getString(R.string.user_nodata_can_not_input));
			bundle.putString(VCISendLinkBin, getString(R.string.user_nodata_can_not_input));
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}
	}

	@Override
	protected void onStop() {
		stopped = true;
		super.onStop();
	}

	/**
	 * 填充VCI信息列表
	 */
	private void initData() {
		// Clearing first keeps repeated calls from appending a second set of six rows.
		if (!listVCIInformation.isEmpty()) listVCIInformation.clear();
		//产品名称
		vciInfo = new VCIInformation();
		vciInfo.leftName = getString(R.string.vci_product_name);
		vciInfo.rightValue = AppPropertyUtil.getApplicationName(SystemActivity.this);
		listVCIInformation.add(vciInfo);
		vciInfo = new VCIInformation();

		//产品版本
		vciInfo.leftName = getString(R.string.vci_product_version);
		vciInfo.rightValue = AppPropertyUtil.getVersionName(SystemActivity.this);
		listVCIInformation.add(vciInfo);
		vciInfo = new VCIInformation();

		//产品序列号
		vciInfo.leftName = getString(R.string.vci_product_serial_number);
		// With a Bluetooth connection the stored preference value is shown; otherwise the field
		// set by handleMessage, such as the not-available text posted from onCreate.
		vciInfo.rightValue = RunEnvironmentSetting.bluetoothConnection ? PreferencesUtil.getVCISerialNumber(SystemActivity.this) : VCISettingSerial;
		listVCIInformation.add(vciInfo);
		vciInfo = new VCIInformation();

		//固件版本
		vciInfo.leftName = getString(R.string.vci_firmware_version);
		vciInfo.rightValue = RunEnvironmentSetting.bluetoothConnection ? PreferencesUtil.getVCIFirmwareVersion(SystemActivity.this) : VCISettingFirmware;
		listVCIInformation.add(vciInfo);
		vciInfo = new VCIInformation();

		//设备容量
		vciInfo.leftName = getString(R.string.vci_equipment_capacity);
		vciInfo.rightValue = AppPropertyUtil.getTotalSize(SystemActivity.this);
		listVCIInformation.add(vciInfo);
		vciInfo = new VCIInformation();

		//剩余容量
		vciInfo.leftName = getString(R.string.vci_residual_capacity);
		vciInfo.rightValue = AppPropertyUtil.getAvailableSize(SystemActivity.this);
		listVCIInformation.add(vciInfo);
	}

	/**
	 * 将数据显示到Adapter上
	 */
	private void initUI() {
		adapter = new VCIInformationAdapter(SystemActivity.this,
				R.layout.item_setting_vciinfo, //显示模板
				listVCIInformation);
		lvVciInfo.setAdapter(adapter);
		// The list is disabled and its touch listener returns true to consume every touch event,
		// so the rows only display values and don't react to taps.
		lvVciInfo.setEnabled(false);
		lvVciInfo.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				event.getAction();
				return true;
			}
		});
	}

}
