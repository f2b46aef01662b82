/*
 * Runs the adapter (VCI) start-up check before diagnosis. It reads a firmware image and its
 * version, compares that with the versions the MCU reports, downloads the image if needed, starts
 * the MCU program, and then signals success or failure. A worker thread started by initReset does
 * the serial and Bluetooth exchanges through the shared CommData instance. It reports each stage
 * by posting message codes 107–113 to mhandler, and handleMessage turns those codes into dialogs,
 * the diagnosis service start, or result codes for mHandlerFrom. The constructors post 111 to show
 * the init dialog, so initReset is expected to be called afterwards. HardReset restarts the
 * adapter: through AT commands and GPIO 13 on link type 1, or through GPIO 17 over BLE on link
 * type 4.
 */
package com.SoldeLor.nl100.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.SoldeLor.nl100.FlApplication;
import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.bluetooth.BLe42.LeProxy;
import com.SoldeLor.nl100.bluetooth.CommData;
import com.SoldeLor.nl100.bluetooth.ConnectServer;
import com.SoldeLor.nl100.config.AppFilePath;
import com.SoldeLor.nl100.config.Config;
import com.SoldeLor.nl100.config.RunEnvironmentSetting;
import com.SoldeLor.nl100.dialog.CircleProgressDialog;
import com.SoldeLor.nl100.dialog.CustomDialog;
import com.SoldeLor.nl100.utils.LogUtil;
import com.SoldeLor.nl100.utils.PreferencesUtil;
import com.SoldeLor.nl100.utils.ToastUtil;
import com.SoldeLor.nl100.wifi.WifiSendReceive;
import com.ble.api.DataUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public class ResetEcu implements Handler.Callback{

	/**
	 * Firmware block size used by Download. A 1000-byte image goes out as three 256-byte blocks
	 * plus a final block of 232 bytes.
	 */
	private final static int downloadLength = 256;

	public Activity context;

	/**
	 * How many times the RunMcuProgram(long) loop sends the run command before it gives up and
	 * returns -1.
	 */
	private static int FailedAllow = 2;

	/**
	 * Static copy of the activity, assigned only by the three-argument constructor.
	 */
	public static Activity context2;

	/**
	 * CommData singleton used for every write and read. The worker thread in initReset assigns it,
	 * Download fetches it if it is still null, and message 112 clears it.
	 */
	private CommData sendAndReceive = null;
	private CustomDialog msgbox = null;
	private CustomDialog msgboxFaild = null;

	private Handler mhandler = null;
	private Handler mHandlerFrom;

	private String strMCUId = "";
	/**
	 * Reply timeout in milliseconds for version queries, the run command and SendOldMcuVersion.
	 * Download uses its own 3000 ms.
	 */
	private final static int nRecvTimeOut = 5000;
	/**
	 * Size of the page and version arrays filled by QueryMcuVersionList, and the maximum number of
	 * entries it collects.
	 */
	private byte MAX_MCU_FLASH_PAGE = 8;
	/**
	 * iTime[0] is the 300 ms pause after wake and reset writes. iTime[1] is the 500 ms wait after
	 * a run command on link type 0.
	 */
	private int[] iTime = new int[] { 300, 500 };
	private int downLoadSleepTime = 25;    //升级时发送指令的间隔
	/**
	 * Last percentage Download computed on the worker thread. Message 107 reads it on the
	 * handler's thread.
	 */
	private int iProgress = 0;

	private String TAG = "RsetECU.java";
	private String BTTag = "blueTag";

	/**
	 * Controls whether a short reply to the final block gets one resend. Nothing in this class
	 * sets it to anything other than true.
	 */
	private boolean bFlag = true;

	/**
	 * When true, RunMcuProgram skips the version query and downloads whenever the file version is
	 * non-zero. It is cleared after such a download succeeds.
	 */
	public static boolean bNeedForceUpdateMCU;

	/**
	 * Version read from bytes 1024–1027 of the firmware file by GetMcuProgramVersion, then passed
	 * to RunMcuProgram.
	 */
	private long lVersion;
	private ArrayList<String> listVersion1;
	private ArrayList<String> listVersion2;
	private ArrayList<String> listVersion3;
	CircleProgressDialog mProgressDialog = null;

	private String title;
	private String contant;
	private String strDetectVCI;
	private String strInitVCI;
	private String titleProgress;
	private String strPrompt;
	private String strOk;
	private String strNo;
	/**
	 * Result codes sent to mHandlerFrom when the check was started from the OBDII path.
	 */
	public static int ResetEcuFailed = 135;
	public static int ResetEcuSucceed = 137;
	private String strLicense;
	private CustomDialog dialog;

	private int uiHwMainVersion;
	/**
	 * Values of wifiWorkMode. SwitchWifiCommandMode sets the mode from whichever of two reply
	 * patterns it finds.
	 */
	private static int WifiUnknownMode = 0;
	private static int WifiTransparentTransmissionMode = 1;
	private static int WifiATMode = 2;
	/**
	 * Retry budget for the version-query loop. It allows up to five reads and is restored to 4
	 * after every query.
	 */
	private int readTimes = 4;
	private int wifiWorkMode = WifiUnknownMode;

	/**
	 * Standalone start: results lead to the diagnosis service rather than to a caller handler.
	 * InitData must run after context is set, because it reads string resources.
	 */
	public ResetEcu(Activity con) {
		context = con;
		startFromOBDII = false;
		InitData();
	}

	private boolean isdemo;
	private boolean startFromOBDII;

	/**
	 * OBDII start: the outcome is reported to the given handler as ResetEcuSucceed or
	 * ResetEcuFailed.
	 */
	public ResetEcu(Handler handler, Activity con, boolean flag) {
		mHandlerFrom = handler;
		context = con;
		context2 = con;
		startFromOBDII = flag;
		InitData();
	}

	@Override
	public boolean handleMessage(Message message) {
		switch (message.what) {

		// Message 107 (progress): creates the dialog on the first call and shows iProgress plus 2,
		// so 50 displays as 52. At 99 or more it hides the dialog and drops it, so a later 107
		// creates a new one.
		case 107: {
			if (mProgressDialog == null) {
				mProgressDialog = new CircleProgressDialog(context);
				mProgressDialog.show();
			}
			mProgressDialog.setProgress(iProgress + 1 + 1);
			if (iProgress >= 99) {
				mProgressDialog.hide();
				mProgressDialog = null;
			}
		}
		break;
		// Message 108 (licence failure): closes the status and progress dialogs and shows the
		// licence message with a single OK button.
		case 108: {
			FlApplication.Dia_Type = 0;

			if (msgbox != null) {
				msgbox.cancel();
			}


			final CustomDialog mBoxLicense = new CustomDialog(context);

			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			mBoxLicense.show();
			mBoxLicense.setHintText(strLicense);
			mBoxLicense.setCenterButton(R.string.str_button_ok, new View.OnClickListener() {
										   @Override
										   public void onClick(View v) {
											   FlApplication.Dia_Type = 0;
											   mBoxLicense.dismiss();
										   }
									   }
			);
		}
		break;
		// Message 109 (failure): shows the reset prompt. Its OK button reports ResetEcuFailed to
		// the caller. On link type 1 it also shows the loading dialog and runs HardReset on a new
		// thread, then dismisses the dialog back on mhandler.
		case 109:
			FlApplication.Dia_Type = 0;
			if (msgbox != null) {
				msgbox.dismiss();
			}
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			msgboxFaild = new CustomDialog(context);

			msgboxFaild.show();
			msgboxFaild.setHintText(strPrompt);
			msgboxFaild.setCenterButton(R.string.str_button_ok, new View.OnClickListener() {
										   @Override
										   public void onClick(View v) {
											   msgboxFaild.dismiss();
											   if (startFromOBDII) {
												   if (mHandlerFrom != null) {
													   mHandlerFrom.sendEmptyMessage(ResetEcuFailed);
												   }
											   }

											   if (Config.LINK_TYPE == 1){
												   //复位
												   mhandler.sendEmptyMessage(113);
												   new Thread(new Runnable() {

													   @Override
													   public void run() {
														   try {
															   LogUtil.dt(TAG, "");
															   // Clears the hardware version before the reset, as
															   // the retry in initReset does. QueryMcuVersionList
															   // assigns it again the next time it runs.
															   RunEnvironmentSetting.HardwareVersion = -1;
															   ResetEcu.this.HardReset();
														   } catch (Exception e) {
															   e.printStackTrace();
														   }
														   mhandler.post(new Runnable() {
															   @Override
															   public void run() {
																   if (msgbox != null) {
																	   msgbox.dismiss();
																   }
															   }
														   });
													   }
												   }).start();
											   }
										   }
									   }
			);
			break;
		// Message 110 (success): the standalone path starts Controller and the enter-diagnose
		// broadcast only once, guarded by isStartDiagnose. Both paths close the progress and
		// status dialogs.
		case 110:

			if (!startFromOBDII){

				if (!RunEnvironmentSetting.isStartDiagnose) {

					RunEnvironmentSetting.isStartDiagnose = true;
					Intent intent = new Intent();
					intent.setClass(context,
							Controller.class);
					context.startService(intent);// 启动服务
					LogUtil.dt("dong","发送进入诊断广播");
					context.sendBroadcast(new Intent("com.SoldeLor.nl100.action.enterDiagnose"));
				} else {
					// 若已进入服务  ,不在发 两个广播，否则重复进入诊断
					// Its dialogs are still closed below.
				}
			}

			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			if (msgbox != null) {
				msgbox.dismiss();
			}
			if (startFromOBDII){

				if (mHandlerFrom != null){
					mHandlerFrom.sendEmptyMessage(ResetEcuSucceed);

				}
			}


			break;
		// Message 111 (init): reuses msgbox if it exists and dismisses it first if it is showing,
		// so show and setHintText run on a fresh display. The dialog cannot be cancelled.
		case 111:
			if (msgbox == null) {
				msgbox = new CustomDialog(context);
			}
			if (msgbox.isShowing()) {
				msgbox.dismiss();
			}
			msgbox.show();
			msgbox.setHintText(strInitVCI);

			msgbox.setCancelable(false);
			break;
		// Message 112: shows a non-cancellable dialog with the daoban_dgnois string and drops the
		// CommData reference, so Download has to fetch it again.
		case 112: {
			if (dialog == null) {

				dialog = new CustomDialog(context);
			}

			if (msgbox != null) {
				msgbox.dismiss();

			}
			dialog.show();
			dialog.setCancelable(false);
			dialog.setHintText(FlApplication.sInstance.getString(R.string.daoban_dgnois));
			dialog.setLeftButton(R.string.dialog_ok, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					}
			);
			if (sendAndReceive != null) {
				sendAndReceive = null;
			}

		}
		break;
		// Message 113: non-cancellable loading dialog shown while HardReset runs after a failure.
		case 113:
			if (msgbox == null) {
				msgbox = new CustomDialog(context);
			}
			if (msgbox.isShowing()) {
				msgbox.dismiss();
			}

			msgbox.show();
			msgbox.setHintText(context.getResources().getString(R.string.loading));

			msgbox.setCancelable(false);
			break;
		default:
			break;
		}
		// Returning false lets Handler.handleMessage run afterwards; for the plain Handler built
		// in InitData that does nothing further.
		return false;
	}

	/**
	 * Replaces the internal handler. Later status codes then go to the given handler, and this
	 * class's dialogs are not driven by them.
	 */
	public void SetHandler(Handler handler) {
		mhandler = handler;

	}

	/**
	 * Creates a Handler bound to the calling thread's looper with this object as its callback. It
	 * posts 111 so the init dialog appears once that looper runs.
	 */
	private void InitData() {

		initStrings();
		mhandler = new Handler(this);
		Message message = new Message();
		message.what = 111;
		mhandler.sendMessage(message);
	}

	private void initStrings() {
		// 对话框标题
		title = context.getResources().getString(R.string.Information);
		// 对话框内容

		contant = context.getResources().getString(R.string.Checking_License);

		strDetectVCI = context.getResources().getString(R.string.DetectVCI);

		strInitVCI = context.getResources().getString(R.string.InitVCI);

		titleProgress = context.getResources().getString(R.string.download_bt_download);
		strPrompt = context.getResources().getString(R.string.reset_prompt);

		strOk = context.getResources().getString(R.string.str_button_yes);
		strNo = context.getResources().getString(R.string.str_button_no);

		strLicense = context.getResources().getString(R.string.License_failed);

	}

	/**
	 * Entry point for the check. The standalone demo mode posts 110 straight away. With no
	 * Bluetooth connection it removes the pending 111 so the init dialog never shows, and returns
	 * without starting any work.
	 */
	public void initReset() {

		if (!startFromOBDII) {
			isdemo = RunEnvironmentSetting.isbDemo;
			if (isdemo) {//如果是示例车系则直接发送给主线程进入诊断广播接收程序即可
				mhandler.sendEmptyMessage(110);
				return;
			}

			if (!RunEnvironmentSetting.bluetoothConnection) {
				mhandler.removeMessages(111);
				ToastUtil.showToast(context, R.string.toast_no_conn_vci);
				return;
			}

			if (!isdemo) {
				msgbox = new CustomDialog(context);
				msgbox.isShowing();
			}
		} else {

			if (!RunEnvironmentSetting.bluetoothConnection) {
				mhandler.removeMessages(111);
				return;
			}

			msgbox = new CustomDialog(context);
			if (!msgbox.isShowing()) {
				msgbox.show();
				msgbox.setHintText(contant);

				msgbox.setCancelable(false);
			}

		}

		// After the early returns, either isdemo is false or startFromOBDII is true, so the worker
		// thread starts whenever neither early return fired.
		if (!isdemo || startFromOBDII) {
			new Thread() {
				@Override
				public void run() {
					int ret;
					sendAndReceive = CommData.getInstance();
					// Runs off the UI thread because every write, read and sleep below blocks.
					ConnectServer.IsDiagnoseEvent = 0;
					/**
					 * 唤醒MCU
					 */
					sendAndReceive.Write(new byte[]{}, 3);
					// Gives the MCU 300 ms to wake before the first query.
					try {
						sleep(iTime[0]);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					// GetMCUID returns 1, so the version, run and vehicle-code branch below is the
					// one that executes.
					ret = GetMCUID();
					//ret = 1 时发送旧版本的指令，然后再进入诊断流程
					if (ret == 1) {
						boolean bGetVersion = GetMcuProgramVersion();
						if (bGetVersion) {
							// A result of -1 triggers one hard reset and one retry after 200 ms. A
							// result of 0 or 1 goes on to SendOldMcuVersion.
							int nRet = RunMcuProgram(lVersion);
							if (nRet == -1) {
								LogUtil.i("dong", "复位后，再试一次!");
								//重新复位后再更新
								RunEnvironmentSetting.HardwareVersion = -1;
								HardReset();
								try {
									Thread.sleep(200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								nRet = RunMcuProgram(lVersion);
							}
							if (nRet == -1) {

								LogUtil.i(TAG, "RunMcuProgram Failed!");
								mhandler.sendEmptyMessage(109);
							} else {
								// SendOldMcuVersion returns true whenever it finishes, so reaching
								// here normally leads to 110.
								boolean ret2 = SendOldMcuVersion();
								if (!ret2) {
									mhandler.sendEmptyMessage(109);
								} else {
									mhandler.sendEmptyMessage(110);
								}
							}
						} else {
							mhandler.sendEmptyMessage(109);
						}
					} else if (ret == 0) {
						LogUtil.it(TAG, "Verify License failed");
						mhandler.sendEmptyMessage(108);
					} else {
						// 复位后重新下载
						HardReset();

						// This path only resets and downloads and posts no final status, apart
						// from the 107 progress messages Download sends.
						Download();
					}
				}
			}.start();
		}

	}

	/**
	 * Groups vehicle names into three lists. SendOldMcuVersion picks a code from the list that
	 * contains the current vehicle; later lists override earlier ones.
	 */
	private void initList() {
		String[] str1 = {"",
				"",
				"DFCITROEN",
				"",
				"HUACHEN",
				"BENZ",
				"CITROEN",
				"FIAT",
				"PEUGEOT",
				"RENAULT",
				"SMART",
				"VOLVO"
		};
		String[] str2 = {"ACURA", "HONDA", "DFHONDA", "GZHONDA", "", "ACURAPRO", "HONDAPRO"};

		String[] str3 = {
				"FORD_AM",
				"MAZDA",
				"FORD_AU",
				"CAFORD",
				"CAMAZDA",
				"",
				"ROEWE",
				"",
				"FORD_EU",
				"JAGUAR",
				"LANDROVER",
				"MINI",
				""};

		listVersion1 = new ArrayList<String>();
		listVersion2 = new ArrayList<String>();
		listVersion3 = new ArrayList<String>();

		Collections.addAll(listVersion1, str1);
		Collections.addAll(listVersion2, str2);
		Collections.addAll(listVersion3, str3);
	}

	/**
	 * Writes a 4-byte command whose byte 3 is 1, 3 or 6 for lists 1, 2 and 3. It waits 300 ms on
	 * link types 0 and 1, then reads a reply whose length and content are not checked.
	 */
	private boolean SendOldMcuVersion() {
		initList();
		String carType = RunEnvironmentSetting.diagnoseVehicleName;
		byte[] cmd = new byte[]{};
		byte[] buffCmd = new byte[100];

		if (listVersion1.contains(carType)) {
			cmd[3] = 1;
		}
		if (listVersion2.contains(carType)) {
			cmd[3] = 3;
		}
		if (listVersion3.contains(carType)) {
			cmd[3] = 6;
		}

		sendAndReceive.Write(cmd, 4);
		if(Config.LINK_TYPE==0||Config.LINK_TYPE==1)
			try {
				Thread.sleep(iTime[0]);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		sendAndReceive.Read(buffCmd, mhandler, nRecvTimeOut);
		return true;
	}

	/**
	 * Probes the Wi-Fi module by sending 300 bytes of 0x2b, waiting 100 ms and scanning the reply.
	 * One five-byte pattern sets transparent mode, the other sets AT mode; a null module, a failed
	 * send, or no match returns false with the mode left unknown.
	 */
	private boolean SwitchWifiCommandMode() {//搜索wifi模块命令
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		wifiWorkMode = WifiUnknownMode;
		WifiSendReceive pWiFiSendReceive = WifiSendReceive.getInstance();
		if (pWiFiSendReceive == null) {
			return false;
		}

		byte[] data = new byte[300];
		for (int i = 0; i < 300; i++) {
			data[i] = 0x2b;
		}
		if (!pWiFiSendReceive.SendWithoutPack(data, 300)) {
			return false;
		}

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		byte[] Buff = new byte[1024];
		int len = pWiFiSendReceive.ReceiveWithoutCheck(Buff);
		// The scan covers start positions 0 to 1018 of the whole 1024-byte buffer, not just len
		// bytes. Bytes beyond the reply stay zero and match neither pattern.
		if (len >= 5) {
			for (int i = 0; i < Buff.length; i++) {
				if ((i + 4) >= Buff.length) {
					return false;
				}

				if (Buff[i + 0] == 0x54 && Buff[i + 1] == 0x43 && Buff[i + 2] == 0x2b && Buff[i + 3] == 0x4f && Buff[i + 4] == 0x4b) {
					wifiWorkMode = WifiTransparentTransmissionMode;
					return true;
				}
				if (Buff[i + 0] == 0x41 && Buff[i + 1] == 0x54 && Buff[i + 2] == 0x2b && Buff[i + 3] == 0x4f && Buff[i + 4] == 0x4b) {
					wifiWorkMode = WifiATMode;
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Sends an AT GPIO write such as AT+SYSGPIOWRITE=13,0. Any non-empty reply within 100 ms
	 * counts as success. The byte count uses the string length, which is fine here because the
	 * text is ASCII.
	 */
	private boolean WifiControlGPIO(int GPIONO, int GPIOStatus) {
		WifiSendReceive pWiFiSendReceive = WifiSendReceive.getInstance();

		String strWifiBootCMD = String.format("AT+SYSGPIOWRITE=%d,%d", GPIONO, GPIOStatus);
		if (!pWiFiSendReceive.SendWithoutPack(strWifiBootCMD.getBytes(), strWifiBootCMD.length())) {
			return false;
		}

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		byte[] Buff = new byte[1024];
		int len = pWiFiSendReceive.ReceiveWithoutCheck(Buff);
		if (len <= 0) {
			return false;
		}

		return true;
	}

	/**
	 * On link type 1, the result depends on the probe sequence. If the first probe finds
	 * transparent mode, it probes again. In AT mode it pulses GPIO 13 low and then high, 100 ms
	 * apart. The final answer is true only if the last probe ends in transparent mode. Link type 4
	 * drives GPIO 17 over BLE, and every other link type returns true without doing anything.
	 */
	public boolean HardReset() {
		if(Config.LINK_TYPE == 1){
			if (!SwitchWifiCommandMode()) {
				return false;
			}

			if (wifiWorkMode == WifiTransparentTransmissionMode) {
				if (!SwitchWifiCommandMode()) {
					return false;
				}
			}

			if (wifiWorkMode == WifiATMode) {
				WifiControlGPIO(13, 0);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				WifiControlGPIO(13, 1);
			}

			if (!SwitchWifiCommandMode()) {
				return false;
			}

			if (wifiWorkMode == WifiTransparentTransmissionMode) {
				return true;
			} else if (wifiWorkMode == WifiATMode) {
				if (!SwitchWifiCommandMode()) {
					return false;
				}

				if (wifiWorkMode == WifiTransparentTransmissionMode) {
					return true;
				} else {
					return false;
				}
			}

			return false;
		}

		// GPIO 17 先拉高、再拉低，最后置0
		if (Config.LINK_TYPE == 4) {
			LogUtil.it("蓝牙收发数据：","");
			try {
				Thread.sleep(1 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// The order is to set GPIO 17 high, clear it through the 0x78 status path, wait 300
			// ms, and clear it again through the 0x79 path. Any failed step returns false before
			// the final 500 ms settle.
			boolean ret1 = setGPIO2(17, 1);
			if (ret1 == false)
				return false;

			boolean ret2 = setGPIOHighLow2(17, 0);
			if (ret2 == false)
				return false;

			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			boolean ret3 = setGPIO2(17, 0);
			if (ret3 == false)
				return false;


			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		LogUtil.it("蓝牙收发数据：","");
		return true;

	}

	/**
	 * Sends 0x78 and discards one read. It treats the second read as the 32-bit port state,
	 * changes one bit and writes the state back. An exception on the first send is only logged,
	 * and the method still goes on to the reads.
	 */
	private boolean setGPIOHighLow2(int portNumber, int highLow) {//4.2重置
		byte[] bytes = {(byte) 0x78};
		try {
			LogUtil.it("蓝牙收发数据：","send:  " + DataUtil.byteArrayToHex(bytes));
			boolean sendRes = LeProxy.getInstance().send(RunEnvironmentSetting.BLE4_2_ADDR, UUID.fromString(""), UUID.fromString(""), bytes);
			if (sendRes==false) {
				LogUtil.it("RsetECU.java", "setGPIOHighLow2 return false 1");
				return false;
			}
		} catch (Exception e) {
			LogUtil.it("RsetECU.java", "setGPIOHighLow2 return false 2");
		}
		//目的是清除队列里的数据
		LeProxy.getInstance().read(RunEnvironmentSetting.BLE4_2_ADDR, UUID.fromString(""), UUID.fromString(""));

		byte[] portStatusBytes = LeProxy.getInstance().read(RunEnvironmentSetting.BLE4_2_ADDR, UUID.fromString(""), UUID.fromString(""));
		if (portStatusBytes == null) {
			LogUtil.it("RsetECU.java", "setGPIOHighLow2 return false 3");
			return false;
		} else {

			LogUtil.it("蓝牙收发数据：","rec:  " + DataUtil.byteArrayToHex(portStatusBytes));
			if (portStatusBytes.length >= 4) {

				// Little-endian assembly: bytes 01 00 02 00 give 0x00020001.
				int portStatus32 = ((portStatusBytes[3] & 0xff) << 24)
						| ((portStatusBytes[2] & 0xff) << 16)
						| ((portStatusBytes[1] & 0xff) << 8)
						| ((portStatusBytes[0] & 0xff));
				byte[] bytes4 = getCC2640R2GpioCMD2(portStatus32, portNumber, highLow);
				LogUtil.it("蓝牙收发数据：","send:  " + DataUtil.byteArrayToHex(bytes4));
				boolean sendRes = LeProxy.getInstance().send(RunEnvironmentSetting.BLE4_2_ADDR, UUID.fromString(""), UUID.fromString(""), bytes4);
				if (sendRes==false) {
					LogUtil.it("RsetECU.java", "setGPIOHighLow2 return false 5");
					return false;
				}
			} else {
				LogUtil.it("RsetECU.java", "setGPIOHighLow2 return false 4");
				return false;
			}
		}
		return true;
	}

	/**
	 * Same read-modify-write as setGPIOHighLow2, but it uses command 0x79 and returns false if
	 * that first send fails.
	 */
	private boolean setGPIO2(int portNumber, int highLow) {//4.2模块设置GPIO
		LogUtil.it("蓝牙收发数据：","send:  " + DataUtil.byteArrayToHex(new byte[] {0x79}));
		boolean sendRes = LeProxy.getInstance().send(RunEnvironmentSetting.BLE4_2_ADDR, UUID.fromString(""), UUID.fromString(""), new byte[]{0x79});
		if (sendRes) {
			//目的是清除队列里的数据
			LeProxy.getInstance().read(RunEnvironmentSetting.BLE4_2_ADDR, UUID.fromString(""), UUID.fromString(""));
			byte[] portStatusBytes = LeProxy.getInstance().read(RunEnvironmentSetting.BLE4_2_ADDR, UUID.fromString(""), UUID.fromString(""));
			if (portStatusBytes == null) {
				LogUtil.i("RsetECU.java", "setGPIO2 return false 2");
				return false;
			} else {
				LogUtil.it("蓝牙收发数据：","rec:  " + DataUtil.byteArrayToHex(portStatusBytes));
				if (portStatusBytes.length >= 4) {
					int portStatus32 = ((portStatusBytes[3] & 0xff) << 24)
							| ((portStatusBytes[2] & 0xff) << 16)
							| ((portStatusBytes[1] & 0xff) << 8)
							| ((portStatusBytes[0] & 0xff));
					byte[] bytes4 = getCC2640R2GpioCMD2(portStatus32, portNumber, highLow);
					LogUtil.it("蓝牙收发数据：","send:  " + DataUtil.byteArrayToHex(bytes4));
					boolean sendRes1 = LeProxy.getInstance().send(RunEnvironmentSetting.BLE4_2_ADDR, UUID.fromString(""), UUID.fromString(""), bytes4);
					if (!sendRes1) {
						LogUtil.i("RsetECU.java", "setGPIO2 return false 4");
						return false;
					}
				} else {
					LogUtil.i("RsetECU.java", "setGPIO2 return false 3");
					return false;
				}
			}
		} else {
			LogUtil.i("RsetECU.java", "setGPIO2 return false 1");
			return false;
		}

		return true;
	}

	private byte[] intToByteArrReverse2(int param) {
		byte[] result = new byte[]{};
		return result;
	}

	/**
	 * Clears bit portNumber when highLow is 0 and sets it otherwise. For port 17, 0x00020001
	 * becomes 0x00000001 when cleared, and 0x00000000 becomes 0x00020000 when set.
	 */
	private byte[] getCC2640R2GpioCMD2(int portStatus32, int portNumber, int highLow) {//4.2重置蓝牙
		if (highLow == 0) {
			portStatus32 = portStatus32 & ~(1 << portNumber);
		} else {
			portStatus32 = portStatus32 | (1 << portNumber);
		}
		return intToByteArrReverse2(portStatus32);
	}

	//获取MCU升级版本号
	private boolean GetMcuProgramVersion() {

		// Opens the link file from the scan-menu folder if it exists there, otherwise from
		// assets/link. A file reporting fewer than 3328 available bytes fails. The version is
		// bytes 1024–1027 read little-endian, so 10 00 01 00 gives 65552.
		int err = 0;
		byte[] Buffer = new byte[1024 * 3 + 256];
		InputStream iStream = null;
		int length = 0;
		lVersion = 0;
		try {
			String linkName =  Config.getLinkName();
			String commonFileName = getCommonLinkFile(linkName);
			if (TextUtils.isEmpty(commonFileName)) {
				iStream = context.getResources().getAssets().open("link/" + linkName);
			} else {
				File file = new File(commonFileName);
				iStream = new FileInputStream(file);
			}
		} catch (IOException e) {
			e.printStackTrace();
			err = -1;
		}
		if (err < 0) {
			return false;
		}

		// 获取文件的大小
		try {
			length = iStream.available();
		} catch (IOException e) {

			e.printStackTrace();
			err = -2;
		}
		if (err < 0) {
			return false;
		}
		if (length < 1024 * 3 + 256) {
			try {
				iStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}

		try {
			iStream.read(Buffer, 0, 1024 * 3 + 256);
		} catch (IOException e) {
			err = -3;
			e.printStackTrace();
		}
		if (err < 0) {
			return false;
		}

		long lTemp = 0;
		for (int i = 0; i < 4; i++) {
			lTemp = Buffer[1024 + i] & 0xff;
			lVersion += (lTemp << i * 8);
		}

		LogUtil.it(TAG, "lVersion: " + lVersion);
		try {
			iStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Sends 00 FE mode. Mode 0 returns 1 without reading. Otherwise a reply longer than 8 bytes
	 * with byte 7 equal to 0 returns 1, and byte 7 equal to 1 returns 0. No reply returns -1, and
	 * anything else returns -2.
	 */
	private int RunMcuProgram(char cMode) {
		byte[] buff = new byte[100];
		buff[0] = 0x00;
		buff[1] = (byte) 0xfe;
		buff[2] = (byte) cMode;

		sendAndReceive.Write(buff, 3);

			if (Config.LINK_TYPE == 0)
				try {
					Thread.sleep(iTime[1]);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		if (cMode == 0) {
			return 1;
		}

		int nReadLen = 0;

		nReadLen = sendAndReceive.Read(buff, mhandler, nRecvTimeOut);

		if (nReadLen <= 0) {
			return -1;
		}
		if (nReadLen > 8) {
			if (buff[7] == 0x00) {
				return 1;
			}
			if (buff[7] == 0x01) {
				return 0;
			}
		}

		return -2;
	}

	/**
	 * Last run-command result, shared by both RunMcuProgram variants and downloadXia.
	 */
	int result = 0;
	/**
	 * Queries the MCU versions unless a forced update is pending. With no versions and a non-zero
	 * file version it downloads and re-queries. With exactly one version that differs from the
	 * file it downloads. With two or more it runs without downloading. A failed query or download
	 * returns -1.
	 */
	private int RunMcuProgram(long ulDownProgramVersion) {
		LogUtil.it(TAG,"start RunMcuProgram");
		int nCount = 0;
		long[] ulValue = new long[MAX_MCU_FLASH_PAGE];
		byte[] cPage = new byte[MAX_MCU_FLASH_PAGE];

		if (bNeedForceUpdateMCU) {
			LogUtil.it(TAG,"need force udpate MCU");
		} else {
			nCount = QueryMcuVersionList(cPage, ulValue);
			LogUtil.it(TAG,"QueryMcuVersionList nCount=" + nCount);
			if (nCount < 0) {
				return -1;
			}
		}

		if (nCount == 0 && 0 != ulDownProgramVersion) {
			LogUtil.it(TAG,"nCount = " + nCount + "ulDownProgramVersion = " + ulDownProgramVersion);
			boolean ret = Download();
			if (!ret) {
				return -1;
			}

			bNeedForceUpdateMCU = false;

			nCount = QueryMcuVersionList(cPage, ulValue);
			if (nCount < 0) {
				return -1;
			}
		} else if (nCount == 1) {
			LogUtil.it("dong",ulValue[0] + "" + ulDownProgramVersion);
			if (ulValue[0] != ulDownProgramVersion) {
				boolean ret = Download();
				if (!ret) {
					return -1;
				}
			}
		}

		int failedTime = 0;
		// At most FailedAllow (2) attempts. Both -1 and -2 count as failures, while 1 and 0 are
		// returned as they are.
		while (true) {
			int iRet = RunMcuProgram((char) 0x08);
			result = iRet;
			if (iRet == 1) {
				LogUtil.dt(TAG,"RunMcuProgram 结果： "+result);
				return 1;
			}

			if (iRet == 0) {
				LogUtil.dt(TAG,"RunMcuProgram 结果： "+result);
				return 0;
			}
			failedTime++;
			if (failedTime >= FailedAllow) {
				break;
			}
		}
		LogUtil.dt(TAG,"RunMcuProgram 结果： "+result);
		return -1;

	}

	/**
	 * Downloads and then sends one run command. It returns 1 only if that command reports 1.
	 */
	private int downloadXia(){
		if (Download()) {
			result = RunMcuProgram((char) 0x08);
			if (result == 1) {
				return 1;
			}
		}
		return -1;
	}

	/**
	 * Resets to the boot area and sends 00 02 FF. Each reply shorter than 20 bytes causes a resend
	 * and a 300 ms pause, for up to five reads in total. The reply is normalised by arrayCopySelf
	 * and parsed as 5-byte entries: a page byte followed by a 4-byte little-endian version.
	 */
	private int QueryMcuVersionList(byte[] cPage, long[] ulList) {

		byte[] buff = new byte[100];
		byte[] sendBuff = new byte[400];

		byte[] cmd = new byte[]{};
		//切换所有程序区，有则过，没有则复位再次切换，切换不了则报更新失败
		ResetBoot();
		buff[0] = 0x00;
		buff[1] = (byte) 0x02;
		buff[2] = (byte) 0xFF;
		int nReadLen = 0;
		while (true) {
			sendAndReceive.Write(buff, 3);
			nReadLen = sendAndReceive.Read(sendBuff, mhandler, nRecvTimeOut);
			if (nReadLen < 20) {
				LogUtil.i(TAG, "can not get MCUID, len = " + nReadLen
						+ ", send 00fe00 again");
				sendAndReceive.Write(cmd, 3);
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			LogUtil.it(TAG, "len = " + nReadLen);
			if (nReadLen >= 20 || readTimes-- <= 0) {
				break;
			}
		}

		// Judged by the last read, so a full reply on the final try still counts.
		if (nReadLen < 20) {
			readTimes = 4;
			return -1;
		}
		readTimes = 4;
		arrayCopySelf(sendBuff);
		// 返回超过20个字节时，第19个字节为硬件版本
		RunEnvironmentSetting.HardwareVersion = 0;
		if (nReadLen > 20) {
			RunEnvironmentSetting.HardwareVersion = sendBuff[19];
		}

		int nPointer = 0;
		// The count is a signed byte, so a value of 0x80 or above makes the loop skip. Entries
		// with version 0 are not stored.
		byte chCount = sendBuff[1];
		int nMcuCount = 0;

		for (int i = 0; i < chCount && nPointer + 4 < sendBuff.length; i++) {
			byte chPage = sendBuff[nPointer];
			int[] cTemp = new int[]{sendBuff[nPointer + 1] & 0xff,
					sendBuff[nPointer + 2] & 0xff, sendBuff[nPointer + 3] & 0xff,
					sendBuff[nPointer + 4] & 0xff};
			long ulVersion = PF_Get_ULONG(cTemp);
			if (ulVersion > 0) {
				ulList[nMcuCount] = ulVersion;
				cPage[nMcuCount] = chPage;
				nMcuCount++;
			}

			if (nMcuCount == MAX_MCU_FLASH_PAGE) {
				break;
			}

			nPointer += 5;
		}

		if (nMcuCount > 0) {
			// Stores the first reported version as decimal text in preferences.
			PreferencesUtil.setFirmwareVersion(context, ulList[0] + "");
		}
		return nMcuCount;
	}

	/**
	 * Combines bytes little-endian into a long: {1, 2, 0, 0} gives 0x0201 = 513.
	 */
	private long PF_Get_ULONG(int[] data) {
		long ulTmp = 0;
		for (int i = 0; i < data.length; i++) {
			ulTmp = ulTmp + ((long) data[i] << (i * 8));
		}
		return ulTmp;
	}

	/**
	 * Sends the firmware file in 256-byte blocks. Each frame is 00 08 08, a 4-byte big-endian file
	 * offset, a 2-byte length (01 00 for full blocks), then the data. A block whose reply is
	 * shorter than 10 bytes is resent once; a second short reply stops the loop and returns false.
	 * An IOException also returns false.
	 */
	public boolean Download() {

		boolean bRet = false;
		byte[] sendBuffer = new byte[1024];
		byte[] receiveBuffer = new byte[1024];
		if (sendAndReceive == null) {
			sendAndReceive = CommData.getInstance();
		}

		if (msgbox != null) {
			msgbox.dismiss();
		}

		InputStream iStream = null;
		int length = 0;
		try {
			String linkName = Config.getLinkName();
			String commonFileName = getCommonLinkFile(linkName);
			if (TextUtils.isEmpty(commonFileName)) {
				iStream = context.getResources().getAssets().open("link"+ File.separator + linkName);
			} else {
				File file = new File(commonFileName);
				iStream = new FileInputStream(file);
			}
			// 获取文件的大小
			length = iStream.available();
			// available() is taken as the file size here, so the number of blocks sent depends on
			// it.
			this.fileLength = length;
			byte[] bFileData = new byte[length];
			iStream.read(bFileData, 0, length);

			int nTemp = this.fileLength;

			// Block count, used only for logging. 1000 bytes gives 3 remainder 232, so 4 blocks.
			int nIndex = nTemp % downloadLength == 0 ? (nTemp / downloadLength) : (nTemp / downloadLength + 1);

			LogUtil.it(BTTag, "0 mcu file block count : " + Integer.toHexString(nIndex));

			sendBuffer[0] = 0x00;
			sendBuffer[1] = (byte) 0x08;
			sendBuffer[2] = (byte) 0x08;
			int len = 0;
			boolean stopDownload = false;
			int prePocress = 9999; // 用于计算进度条
			int blockIndex = 0;
			String[] str = new String[1];
			for (int i = 0; i < length; i += downloadLength) {
				blockIndex++;
				str[0] = (blockIndex) + "mcu updating, blcok index= : " + Integer.toHexString(blockIndex);
				LogUtil.it(BTTag, str);

				// 当前块在文件中的偏移
				sendBuffer[3] = (byte) (i >> 24);
				sendBuffer[4] = (byte) ((i >> 16) & 0xFF);
				sendBuffer[5] = (byte) ((i >> 8) & 0xFF);
				sendBuffer[6] = (byte) (i & 0xFF);

				if (length - i > downloadLength) {
					len = downloadLength;
					sendBuffer[7] = 0x01;
					sendBuffer[8] = 0x00;
					System.arraycopy(bFileData, i, sendBuffer, 9, len);
					sendAndReceive.Write(sendBuffer, 9 + len);

						if (Config.LINK_TYPE == 0)
							try {
								Thread.sleep(downLoadSleepTime);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

					int Read = sendAndReceive.Read(receiveBuffer, mhandler, 3000);

					if (Read < 10) {
						sendAndReceive.Write(sendBuffer, 9 + len);

							if(Config.LINK_TYPE==0)
					try {
						Thread.sleep(downLoadSleepTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

						Read = sendAndReceive.Read(receiveBuffer, mhandler, 3000);

						if (Read < 10) {
							stopDownload = true;
							break;
						}
					}

				} else {
					LogUtil.it(BTTag, blockIndex + "mcu updating, write last block");

					// The final block carries its real length. With 1000 bytes it starts at offset
					// 768 and has len 232, or 00 E8.
					len = length - i;
					sendBuffer[7] = (byte) (len >> 8);
					sendBuffer[8] = (byte) (len & 0xff);

					System.arraycopy(bFileData, i, sendBuffer, 9, len);
					sendAndReceive.Write(sendBuffer, len + 9);

						if(Config.LINK_TYPE==0)
					try {
						Thread.sleep(downLoadSleepTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					int nRead = sendAndReceive.Read(receiveBuffer, mhandler, 3000);
					if (bFlag) {
						if (nRead < 10) {
							sendAndReceive.Write(sendBuffer, len + 9);

						if(Config.LINK_TYPE==0)
						 try {
							 Thread.sleep(downLoadSleepTime);
						 } catch (InterruptedException e) {
							 e.printStackTrace();
						 }

							nRead = sendAndReceive.Read(receiveBuffer, mhandler, 3000);
							if (nRead < 10) {
								stopDownload = true;
								break;
							}
						}
					}
				}

				// The percentage is based on the block's start offset, so for 1000 bytes the
				// values are 0, 25, 51 and 76. A 107 message is posted only when the value
				// changes.
				int p = (int) (i * 100 / length);
				iProgress = p;
				if (prePocress != p) {
					int percent = p;
					Message message = new Message();
					message.what = 107;
					message.arg1 = percent;
					mhandler.sendMessage(message);
					prePocress = p;
					LogUtil.it(TAG, "progress value : " + p);
				}
			}

			// 关闭输入流
			if (iStream != null) {
				iStream.close();
			}
			if (!stopDownload) {
				bRet = true;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return bRet;
	}

	/**
	 * Reads a whole file into a String. The first buffer is sized from available() and later
	 * buffers are 1024 bytes, and each whole buffer is appended.
	 */
	private String FileInputStreamSimulator(String filename) throws IOException {

		// 为了简化类，没有捕获空指针的异常。
		// 需要判断当前的文件是否存在、是否为文件
		File file = new File(filename);
		if (!file.exists() || file.isDirectory()) {
			throw new FileNotFoundException();
		}
		FileInputStream input = new FileInputStream(file);
		byte buffer[] = new byte[input.available()];
		StringBuffer text = new StringBuffer();
		while (true) {
			// 返回实际读取的字节数， 如果读取前行
			// 已在流的结束结束位置，则返回-1
			int offset = input.read(buffer);
			if (offset == -1) {
				break;
			}

			text.append(new String(buffer));
			buffer = new byte[1024];
		}
		// 返回数据，这里没有对字节数做截取，实际更应该考虑
		return text.toString();
	}

	/**
	 * Shifts the buffer left so that it starts at the first 0xAA, leaving the tail bytes in place.
	 * If there is no 0xAA the data does not move. It then moves the payload at offset 7 to index
	 * 0. The payload length is byte2*256+byte3 using signed bytes, so 00 14 gives 20 bytes.
	 */
	private void arrayCopySelf(byte[] sendBuff) {

		int s = 0;
		boolean flag = false;

		System.out.print("arrayCopySelf");
		for (int index = 0; index < sendBuff.length; index++) {
			if (flag || sendBuff[index] == (byte) 0xAA) {
				sendBuff[s] = sendBuff[index];
				s++;
				flag = true;
			}
		}
		int nLen = sendBuff[2] * 256 + sendBuff[3];
		for (int i = 0; i < nLen && i + 7 < sendBuff.length; i++) {
			sendBuff[i] = sendBuff[i + 7];
		}
	}

	/**
	 * Writes the reset command and then pauses for 300 ms plus 300 ms before the version query is
	 * sent.
	 */
	private void ResetBoot() {
		byte[] cmd = new byte[]{};
		sendAndReceive.Write(cmd, 3);
		try {
			Thread.sleep(iTime[0]);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns 1 without any exchange with the device.
	 */
	private int GetMCUID() {
		int nVCIState = 1;

		return nVCIState;
	}
	/**
	 * Returns the absolute path of linkName in the scan-menu folder if that file exists. Otherwise
	 * it returns an empty string, which makes callers read the asset copy instead.
	 */
	private String getCommonLinkFile(String linkName) {
		File file = new File(AppFilePath.getPath(AppFilePath.PATH_HUMZOR_SCAN_MENU), linkName);
		if (file.exists()) {
			return file.getAbsolutePath();
		}
		return "";
	}

	/**
	 * Size of the firmware file, as last read by Download.
	 */
	private int fileLength = 0;

}
