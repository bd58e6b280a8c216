/*
 * Batch-rewrites the settings of every nearby beacon found in one scan, one device at a time over
 * a GATT connection. A start click checks the fields, asks for an auth password, takes a snapshot
 * of which input fields are empty, resets the queue state and starts an LE scan. Each new address is parsed from
 * its advertisement and queued in mDevices, and only the first one is connected straight away.
 * After service discovery, the GATT callback writes the auth string and then chains one
 * characteristic write per completed write: Major, Minor, UUID, MeasuredPower,
 * AdvertisingInterval, pairing password, TxPower and finally a reset command, skipping fields left
 * empty. Any failure, and each disconnect, goes through connectNext, whose broadcast makes the
 * receiver pop the queue head and connect the next device.
 */
package com.bradanix.beacon.activity2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bradanix.beacon.R;
import com.bradanix.beacon.constant.Constants;
import com.bradanix.beacon.db.dao.NewIBeaconDao;
import com.bradanix.beacon.domain.ScanBeacons;
import com.bradanix.beacon.ui.WheelView;
import com.bradanix.beacon.util.UUID2bytesUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class SortedNewModifyAllActivity extends Activity implements OnClickListener {
	/**
	 * Log tag shared by the activity and its inner callbacks.
	 */
	private static final String TAG = "SortedNewModifyAllActivity";

	private LinearLayout backLayout;// 返回按钮

	/**
	 * Imported UUIDs, filled by readUUIDS and read by index uuidTag when the UUID field is empty
	 * but the import checkbox is ticked.
	 */
	private ArrayList<String> uuids;// 存放导入的UUID集合

	private EditText modifyAllUuid;// 修改UUID

	private EditText modifyAllMajor;// 修改Major

	private EditText modifyAllMinor;// 修改Minor

	private EditText mofidyAllMeasuredPower;// 修改RSSI

	private EditText mofidyAllAdvertising;// 修改广播时间

	private EditText mofidyAllPassword;// 修改密码

	// 修改发射功率
	private Spinner modifyAllTxPower;
	private ArrayAdapter<String> adapter;
	/**
	 * Spinner labels; the selected index, not the label, is what gets written as the TxPower byte.
	 */
	private static final String[] txPowers={"0dbm","4dbm","-6dbm","-23dbm"};
	/**
	 * Spinner position (0 to 3) of the chosen TxPower, for example 2 for "-6dbm"; set by
	 * SpinnerSelectedListener.
	 */
	private int txPower;

	private CheckBox majorCheckBox;// 判断Major是否递增选择框

	private CheckBox minorCheckBox;// 判断Minor是否递增选择框

	private CheckBox ab_cb_modifyall_uuid;
	
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;

	/**
	 * Fixed path of the UUID import file, one UUID per line.
	 */
	private final String ROOT_PATH = Environment
			.getExternalStorageDirectory().getPath() + "/uuids.txt";

	private TextView modifyStart;// 批量修改开始按钮
	private static final String DEFAULTUUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
	private static final String MYUUID = "AA000000-0000-0000-0000-000000000000";
	private static final String GDUUID = "998557E7-23E4-4BED-988A-A02FE47F9001";
	/**
	 * The six is...Null flags are set once in startModify, and the write chain in mGattCallback
	 * reads them to decide which characteristic comes next.
	 */
	private boolean isMajorNull;// Major是否为空判断

	private boolean isMinorNull;// Minor是否为空判断

	private boolean isUUIDNull;// UUID是否为空判断

	private boolean isMeasuredPowerNull;// RSSI是否为空判断

	private boolean isAdvertisingIntervalNull;// 广播时间是否为空判断

	private boolean isPassWordNull;// 密码是否为空判断

	/**
	 * Index into uuids for the device being written; advanced once per queued reset write, so each
	 * device gets the next imported UUID.
	 */
	private int uuidTag = 0;
	/**
	 * Added to the entered Major when its checkbox is ticked; it grows by one per queued Major
	 * write and startModify zeroes it for each run.
	 */
	private int majorWriteCount = 0;
	private int minorWriteCount = 0;
	private byte[] myUUIDvalue;
	/**
	 * Auth command sent first on every connection: "AT+AUTH" followed by the entered text, encoded
	 * with String.getBytes.
	 */
	private String password;


	private BluetoothDevice myDevice;
	/**
	 * Built by showEnterDialog; its button listeners read this field at click time, after it has
	 * been assigned.
	 */
	private AlertDialog dialog;
	private Button bt_ok, bt_cancel;
	private EditText et_pwd;
	private EditText edit_password_Text;
	private Context mContext = this;
	private ArrayList<String> changedDevices = new ArrayList<String>();


	// 扫描到的Beacon信息
	private ArrayList<ScanBeacons> scanBeacons;

	// 待连接的设备队列
	private List<BluetoothDevice> mDevices = Collections.synchronizedList(new ArrayList<BluetoothDevice>());

	// 存放扫描到的address防止重复添加
	private ArrayList<String> addresses = new ArrayList<String>();

	private BluetoothAdapter.LeScanCallback mScanCallback;

	// Advances the device queue on each connectNext broadcast.
	private MyBroadCastRevicer connReceiver = new MyBroadCastRevicer();

	private Handler mHandler;

	/**
	 * Scan duration in milliseconds: 10 × 60 × 1000 = 600000, so ten minutes.
	 */
	private final int SCAN_PERIOD = 10 * 60 * 1000;

	/**
	 * Counts connections started from the scan callback; only the 0 → 1 step triggers a connect
	 * there, and later devices are reached through the broadcast.
	 */
	private int connCount;

	/**
	 * Incremented on the UI thread each time a reset write is queued, and shown in a toast.
	 */
	private int successCount;

	// 白名单显示
	private List<String> whiteList;

	private boolean isAB = false;


	/**
	 * Inflates the layout and hands all wiring to init.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modifyall);
		init();
	}

	/**
	 * Loads the whitelist, registers the broadcast receiver and binds the views and listeners. It
	 * must run before any click, because the GATT callback reads these views.
	 */
	private void init() {
		// 获取白名单显示
		whiteList = new NewIBeaconDao(mContext).findAllUUID();
		// 返回按钮
		backLayout = (LinearLayout) findViewById(R.id.ll_modify_all_back);
		// 存放导入的uuid
		uuids = new ArrayList<String>();
		// 注册广播
		IntentFilter filter = new IntentFilter();
		// The same action string that connectNext broadcasts; receiving it advances the device
		// queue.
		filter.addAction("com.apr.beacontools.action.conn");
		// The receiver is registered for the activity's lifetime and unregistered in onDestroy.
		registerReceiver(connReceiver, filter);
		
		scanBeacons = new ArrayList<ScanBeacons>();

		bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		// 开始修改
		modifyStart = (TextView) findViewById(R.id.btn_devices_modifyall);
		// The start button and back layout both route to onClick.
		modifyStart.setOnClickListener(this);
		modifyAllUuid = (EditText) findViewById(R.id.ab_et_modifyAll_uuid);
		modifyAllMajor = (EditText) findViewById(R.id.ab_et_modifyAll_major);
		modifyAllMinor = (EditText) findViewById(R.id.ab_et_modifyAll_minor);
		mofidyAllMeasuredPower = (EditText) findViewById(R.id.ab_et_mofidyAll_measuredPower);
		mofidyAllAdvertising = (EditText) findViewById(R.id.ab_et_mofidyAll_advertisingInterval);
		mofidyAllPassword = (EditText) findViewById(R.id.ab_et_mofidyAll_password);
		modifyAllTxPower = (Spinner) findViewById(R.id.ab_spinner_modifyAll_txPower);
		
		majorCheckBox = (CheckBox) findViewById(R.id.ab_cb_modify_major);
		minorCheckBox = (CheckBox) findViewById(R.id.ab_cb_modify_minor);
		ab_cb_modifyall_uuid = (CheckBox) findViewById(R.id.ab_cb_modify_uuid);
		//发射功率
		adapter = new ArrayAdapter<String>(SortedNewModifyAllActivity.this, android.R.layout.simple_spinner_item,txPowers);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		modifyAllTxPower.setAdapter(adapter);
		modifyAllTxPower.setOnItemSelectedListener(new SpinnerSelectedListener());
		modifyAllTxPower.setVisibility(View.VISIBLE);
		// Gaining focus on the UUID field opens the wheel picker, but only if the DAO returned at
		// least one UUID, since showWheelView reads index 0.
		modifyAllUuid.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					if(whiteList.size() != 0){
						showWheelView();
					}
				}
			}
		});
		

		backLayout.setOnClickListener(this);
	}

	/**
	 * Keeps txPower in step with the spinner; when nothing is selected it falls back to index 0
	 * ("0dbm").
	 */
	class SpinnerSelectedListener implements  OnItemSelectedListener{

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			txPower = position;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			txPower = 0;
		}
		
	}
	
	/**
	 * Same effect as the start button in onClick, usable as a layout onClick handler.
	 */
	public void startModifyAll(View view) {
		isAB = false;
		showPasswordDialog();
	}


	/**
	 * Back finishes the activity; start opens the auth password dialog.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回按钮
		case R.id.ll_modify_all_back:
			finish();
			break;
		// 开始批量修改
		case R.id.btn_devices_modifyall:
			isAB = false;
			showPasswordDialog();
			break;
		default:
			break;
		}
	}
	/**
	 * 显示密码框
	 */
	private void showPasswordDialog() {
		// The fields are checked first, as showEnterDialog does; a number too large for an int, or
		// a lone minus sign, is refused too.
		try {
			if (!checkInputRight()) {
				return;
			}
		} catch (NumberFormatException e) {
			Toast.makeText(getApplicationContext(),
					"Major, Minor, MeasuredPower and AdvertisingInterval should be numbers",
					Toast.LENGTH_SHORT).show();
			return;
		}
		// Builds a custom dialog whose OK button stores the auth command and starts the batch.
		LinearLayout pwdEnter = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_password, null);
		edit_password_Text = (EditText) pwdEnter.findViewById(R.id.et_password_dialog);
		final TextView textView = (TextView) pwdEnter.findViewById(R.id.tv_password_dialog);

		edit_password_Text.setText("SampleVendor");
		textView.setText("");

		// Focusing the password field clears the hint text view.
		edit_password_Text.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					textView.setText("");
				}
			}
		});

		final Dialog dialog = new Dialog(this);
		dialog.setTitle(getResources().getString(R.string.password_dialog_title));
		dialog.setContentView(pwdEnter);

		Button buttonCancle = (Button) pwdEnter.findViewById(R.id.btn_password_cancle);
		Button buttonOk = (Button) pwdEnter.findViewById(R.id.btn_password_ok);

		dialog.show();

		buttonCancle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		buttonOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A blank or whitespace-only entry is refused with a toast, and the dialog stays
				// open.
				if (!TextUtils.isEmpty(edit_password_Text.getText().toString().trim())) {
					// Trimmed text is prefixed so that the first GATT write carries the full auth
					// command.
					password = "AT+AUTH" + edit_password_Text.getText().toString().trim();
					// startModify runs before dismiss; it only snapshots fields and starts
					// scanning, so it returns quickly.
					startModify();
					dialog.dismiss();
				} else {
					Toast.makeText(
							SortedNewModifyAllActivity.this,
							getResources().getString(
									R.string.password_not_empty),
							Toast.LENGTH_SHORT).show();
				}

			}
		});
	}

	private String uuidTemp;
	
	/**
	 * Shows a bottom, full-width wheel of whitelisted UUIDs and copies the chosen one into the
	 * UUID field on OK.
	 */
	private void showWheelView() {
		// Preselects the first entry so that pressing OK without scrolling still yields a value.
		uuidTemp = whiteList.get(0);
		View layoutView = LayoutInflater.from(mContext).inflate(
				R.layout.wheel_view, null);
		WheelView wheel = (WheelView) layoutView
				.findViewById(R.id.wheel_view_wv);
		// Offset 1 shows one neighbouring item above and below the selection.
		wheel.setOffset(1);
		wheel.setItems(whiteList);
		wheel.setSeletion(0);
		wheel.setOnWheelViewListener(new WheelView.OnWheelViewListener() {

			@Override
			public void onSelected(int selectedIndex, String item) {
				uuidTemp = item;
			}
		});
		final Dialog dialog = new Dialog(mContext);
		dialog.setTitle(getResources().getString(R.string.filter_wheelview_title));
		dialog.setContentView(layoutView);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		// 这两行设置了dialog的宽度，使其充满屏幕
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		wl.width = dm.widthPixels;
		window.setGravity(Gravity.BOTTOM); // 此处可以设置dialog显示的位置
		window.setAttributes(wl);
		dialog.setCanceledOnTouchOutside(false);// 点击使其不消失
		// Any dismissal clears uuidTemp, so a stale pick never carries over to the next opening.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				uuidTemp = "";
			}
		});
		dialog.show();
		Button cancel = (Button) layoutView.findViewById(R.id.btn_wheel_cancle);
		Button ok = (Button) layoutView.findViewById(R.id.btn_wheel_ok);
		// 取消按钮
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				uuidTemp = "";
				dialog.dismiss();
			}
		});

		// 确定按钮
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The check runs before dismiss, because the dismiss listener empties uuidTemp.
				if (!TextUtils.isEmpty(uuidTemp)){
					modifyAllUuid.setText(uuidTemp);
				}
				dialog.dismiss();
			}
		});
	}

	/**
	 * 显示输入对话框
	 */
	private void showEnterDialog() {
		// The dialog appears only when every non-empty field passes checkInputRight.
		if (checkInputRight()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View v = View.inflate(this, R.layout.dialog_enter_password, null);
			et_pwd = (EditText) v.findViewById(R.id.et_pwd);
			bt_ok = (Button) v.findViewById(R.id.bt_ok);
			bt_cancel = (Button) v.findViewById(R.id.bt_cancel);
			et_pwd.setText("SampleVendor");
			if (isAB) {
				et_pwd.setText("SampleVendor");
			}
			bt_cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			bt_ok.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Same auth command format as showPasswordDialog, taken from this dialog's
					// field.
					password = "AT+AUTH" + et_pwd.getText().toString().trim();
					startModify();
					dialog.dismiss();
				}
			});
			dialog = builder.create();
			dialog.show();
		}

	}

	/**
	 * 开始修改
	 */
	protected void startModify() {

		// With the import box ticked, the file is read only if external storage is mounted;
		// otherwise a dialog is shown, and scanning still goes ahead.
		if (ab_cb_modifyall_uuid.isChecked()) {
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				// Emptied first, so each run takes the file's UUIDs as it reads them now.
				uuids.clear();
				readUUIDS();
				Log.e(TAG, "uuids size = " + uuids.size());
			} else {
				sdCardStateDialog();
				Log.i(TAG, "sd卡未挂载");
			}
		}
		// 判断有些框是否为空
		isMajorNull = TextUtils.isEmpty(modifyAllMajor.getText().toString()
				.trim());
		// These flags are fixed here, but the write methods parse the fields' current text later.
		// Edits made after starting change the values written, not which steps run.
		isMinorNull = TextUtils.isEmpty(modifyAllMinor.getText().toString()
				.trim());
		isUUIDNull = TextUtils.isEmpty(modifyAllUuid.getText().toString()
				.trim());
		isMeasuredPowerNull = TextUtils
				.isEmpty(mofidyAllMeasuredPower.getText().toString().trim());
		isAdvertisingIntervalNull = TextUtils.isEmpty(mofidyAllAdvertising
				.getText().toString().trim());
		isPassWordNull = TextUtils.isEmpty(mofidyAllPassword.getText()
				.toString().trim());
		// 重新置为0开始
		addresses.clear();
		// Clearing the queue and counters lets the next scan connect its first device again
		// through the connCount == 0 path.
		mDevices.clear();
		connCount = 0;
		successCount = 0;
		uuidTag = 0;
		majorWriteCount = 0;
		minorWriteCount = 0;
		changedDevices.clear();
		// 开始扫描
		startScanning();
	}

	/**
	 * 导入txt文件UUIDS列表
	 */

	private void readUUIDS() {

		// Reads the file line by line; empty lines are skipped and malformed ones produce a toast
		// and are not added.
		try { 
			File fr = new File(ROOT_PATH); 
			InputStreamReader inputStreamReader=new InputStreamReader(new FileInputStream(fr));
			BufferedReader br=new BufferedReader(inputStreamReader);
			String str = ""; 
			// The loop ends after readLine returns null at end of file.
			while (str != null) { 
				str = br.readLine(); 
				if (str != null && str.length() > 0) {
					// UUID
					if (!str
							.matches("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")) {
						Toast.makeText(getApplicationContext(),
								str + " this UUID format is not right",
								Toast.LENGTH_SHORT).show();
					} else {
						// Only lines that fully match the 8-4-4-4-12 hex pattern are kept, in file
						// order, which is the order uuidTag uses.
						uuids.add(str);
					}
				}
			} 
			br.close();
		} catch (Exception e) { 
			// Any I/O or parse exception ends the import with a toast; lines read before the
			// failure stay in uuids.
			Toast.makeText(getApplicationContext(), "文件读取错误", Toast.LENGTH_SHORT)
					.show();
			e.printStackTrace(); 
		}
	}

	/**
	 * Informs the user that storage is not mounted; confirming also finishes the activity.
	 */
	protected void sdCardStateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("sd卡未挂载");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		builder.create().show();
	}

	/**
	 * 开始扫描
	 */
	private void startScanning() {

		// A scan still running from an earlier start is stopped before its callback is replaced.
		mBluetoothAdapter.stopLeScan(mScanCallback);
		// Each advertisement is decoded as an iBeacon frame, and first sightings of an address are
		// queued for connection.
		mScanCallback = new BluetoothAdapter.LeScanCallback() {

			@Override
			public void onLeScan(final BluetoothDevice device, int rssi,
					byte[] scanRecord) {
				// Records shorter than 29 bytes cannot hold the UUID, Major and Minor read below.
				if (scanRecord == null || scanRecord.length < 29) {
					return;
				}
				byte[] proximityUuidBytes = new byte[16];
				// Bytes 9 to 24 of the scan record are taken as the 16-byte proximity UUID.
				System.arraycopy(scanRecord, 9, proximityUuidBytes, 0, 16);
				// Renders the bytes as 32 lowercase hex digits, which are then split 8-4-4-4-12
				// with hyphens.
				String hexString = bytesToHex(proximityUuidBytes);
				StringBuilder sb = new StringBuilder();
				sb.append(hexString.substring(0, 8));
				sb.append("-");
				sb.append(hexString.substring(8, 12));
				sb.append("-");
				sb.append(hexString.substring(12, 16));
				sb.append("-");
				sb.append(hexString.substring(16, 20));
				sb.append("-");
				sb.append(hexString.substring(20, 32));
				final String proximity = sb.toString();
				// Big-endian 16-bit values: bytes 25 and 26 of 0x01 and 0x02 give a Major of 1 ×
				// 256 + 2 = 258; Minor comes from bytes 27 and 28 the same way.
				int major = (scanRecord[25] & 0xff) * 0x100 + (scanRecord[26] & 0xff);
				int minor = (scanRecord[27] & 0xff) * 0x100 + (scanRecord[28] & 0xff);
				synchronized (SortedNewModifyAllActivity.class) {
					// addresses removes duplicates, because the scan reports the same beacon
					// repeatedly.
					if (!addresses.contains(device.getAddress())) {
						addresses.add(device.getAddress());
						ScanBeacons scanBeacon = new ScanBeacons();
						scanBeacon.setMac(device.getAddress());
						scanBeacon.setUuid(proximity);
						scanBeacon.setMajor(major);
						scanBeacon.setMinor(minor);
						scanBeacons.add(scanBeacon);
						
						// The device is queued in the background; onPostExecute then runs on the
						// main thread and connects only when no connection has been started yet.
						new AsyncTask<Void, Void, Void>() {
							protected Void doInBackground(Void... params) {
                                myDevice = device;
								mDevices.add(myDevice);
								return null;
							};

							@Override
							protected void onPostExecute(Void result) {
								synchronized (SortedNewModifyAllActivity.this) {
									// Only the first queued device is connected here; all later
									// ones are connected by MyBroadCastRevicer after connectNext.
									if (connCount == 0) {
										Log.e(TAG, "onPost");
										mBluetoothGatt = mDevices.get(0).connectGatt(SortedNewModifyAllActivity.this, false,
												mGattCallback);
										connCount += 1;
									}
								}
								super.onPostExecute(result);
							}
						}.execute();
					}
				}
			}
		};

		// Stops the scan after SCAN_PERIOD; devices queued before then are still processed.
		mHandler = new Handler();
		mBluetoothAdapter.startLeScan(mScanCallback);
		// 停止扫描
		mHandler.postDelayed(new Runnable() {
			public void run() {
				mBluetoothAdapter.stopLeScan(mScanCallback);
			}
		}, SCAN_PERIOD);
	}

	/**
	 * Gatt连接回调
	 */
	ArrayList<BluetoothGattCharacteristic> characteristics = new ArrayList<BluetoothGattCharacteristic>();
	/**
	 * One callback object serves every device in the queue, so its fields and the characteristics
	 * list persist from one device to the next.
	 */
	private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		// Starts true and is never set back, so only the first successful write of the activity's
		// lifetime is left out of characteristics.
		private boolean isWritePassword = true;

		// On connect, starts service discovery; on a bad status, a disconnect or any other state,
		// it moves on to the next device.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			super.onConnectionStateChange(gatt, status, newState);
			Log.d(TAG, "Bluetooth status: " + status);
			Log.e(TAG, gatt.getDevice().getAddress() + "--------------------");
			// A failed status ends the device here, so the state branches below do not call
			// connectNext a second time.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				Log.d(TAG, "status wrong" + gatt.getDevice().getAddress());
				connectNext(gatt);
				return;
			}
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.i(TAG, "Connected to GATT server.");
				// discoverServices is called on the field set by connectGatt, which refers to the
				// connection currently in progress.
				Log.i(TAG, "Attempting to start service discovery:"
						+ mBluetoothGatt.discoverServices());
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(TAG, "Disconnected from GATT server.");
				connectNext(gatt);
			} else {
				Log.i(TAG, "something wrong");
				connectNext(gatt);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			Log.d(TAG, "Services discovered status: " + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {

				// With the import box ticked and the UUID field empty, a device past the last
				// imported UUID is left as it is. Otherwise the chain continues only if the device
				// exposes the beacon service; other devices are closed and skipped.
				if (isUUIDNull && ab_cb_modifyall_uuid.isChecked() && uuidTag >= uuids.size()) {
					connectNext(gatt);
				} else if (gatt.getServices().contains(gatt.getService(Constants.BEACON_SERVICE_UUID))) {
					// 开始批量修改Beacon。写密码
					Log.e(TAG, "contains");
					// The auth write is the first link in the chain; its completion arrives in
					// onCharacteristicWrite.
					writecharacterpassword(gatt.getService(Constants.BEACON_SERVICE_UUID), gatt);
                } else {
                    Log.e(TAG, "not contains");
                    Log.i(TAG, "something wrong");
                    connectNext(gatt);
                }
            } else {
                connectNext(gatt);
                // GATT callbacks do not arrive on the main thread, so the toast is posted to it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "onServicesDiscovered something wrong", Toast.LENGTH_SHORT).show();
                    }
                });

            }
        }

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				final BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			// Every completed write, including the auth and reset writes, goes back into
			// startWrite to choose the next write.
			startWrite(gatt, characteristic, status);
		}

		// 根据上一个写入成功的特征值，依次写下一个需要修改的值
		private void startWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// Only one GATT write is issued per completed one. Each field is written right after
			// the nearest earlier non-empty field, or right after the auth write (BEACON_PASSWORD)
			// if all earlier ones are empty. For example, with only Minor and AdvertisingInterval
			// filled in, the order is auth → Minor → AdvertisingInterval → TxPower → reset.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (isWritePassword)// 第一次写入的是认证密码，不记录
				{
					isWritePassword = false;
				} else {
					// The acknowledged reset ends this device; uuidTag already points at the next
					// device's imported UUID.
					if ("AT+RESET".equals(new String(characteristic.getValue()))) {
						connectNext(gatt);
						return;
					}
					// Recorded characteristics make the write methods call connectNext instead of
					// writing again.
					characteristics.add(characteristic);
				}

				// 写Major
				if (!isMajorNull
						&& characteristic
								.getUuid()
								.toString()
								.equals(Constants.BEACON_PASSWORD
										.toString())) {
					// Major is written first after auth whenever its field was non-empty.
					writeCharactersMajor(gatt, Constants.BEACON_MAJOR_UUID);
				}
				// 写Minor
				if (!isMinorNull) {
					// Major不修改
					if (isMajorNull
							&& characteristic
									.getUuid()
									.toString()
									.equals(Constants.BEACON_PASSWORD
											.toString())) {
						// With Major empty, Minor follows the auth write directly.
						writeCharactersMinor(gatt, Constants.BEACON_MINOR_UUID);
					}
					// Major修改
					else if (!isMajorNull
							&& characteristic
									.getUuid()
									.toString()
									.equals(Constants.BEACON_MAJOR_UUID
											.toString())) {
						// With Major set, Minor waits for the Major write to complete.
						writeCharactersMinor(gatt, Constants.BEACON_MINOR_UUID);
					}
				}

				// 写UUID
				if (!isUUIDNull || ab_cb_modifyall_uuid.isChecked()) {
					// Minor不修改
					if (isMinorNull) {

						// Major不修改
						if (isMajorNull
								&& characteristic
										.getUuid()
										.toString()
										.equals(Constants.BEACON_PASSWORD
												.toString())) {
							// An empty field with the import box ticked takes the imported UUID at
							// uuidTag, which onServicesDiscovered has checked uuids to hold.
							// Otherwise the typed UUID is converted.
							if (isUUIDNull) {
								myUUIDvalue = UUID2bytesUtils
										.uuid2Bytes(uuids.get(uuidTag));
							} else {
								myUUIDvalue = UUID2bytesUtils
										.uuid2Bytes(modifyAllUuid.getText()
												.toString());
							}
							writeCharactersUUID(gatt,
									Constants.BEACON_PROXIMITY_UUID,
									myUUIDvalue);
						}
						// Major修改
						else if (!isMajorNull
								&& characteristic
										.getUuid()
										.toString()
										.equals(Constants.BEACON_MAJOR_UUID
												.toString())) {
							if (isUUIDNull) {
								myUUIDvalue = UUID2bytesUtils
										.uuid2Bytes(uuids.get(uuidTag));
							} else {
								myUUIDvalue = UUID2bytesUtils
										.uuid2Bytes(modifyAllUuid.getText()
												.toString());
							}
							writeCharactersUUID(gatt,
									Constants.BEACON_PROXIMITY_UUID,
									myUUIDvalue);
						}
					}
					// Minor修改
					else if (!isMinorNull
							&& characteristic
									.getUuid()
									.toString()
									.equals(Constants.BEACON_MINOR_UUID
											.toString())) {
						if (isUUIDNull) {
							myUUIDvalue = UUID2bytesUtils.uuid2Bytes(uuids
									.get(uuidTag));
						} else {
							myUUIDvalue = UUID2bytesUtils
									.uuid2Bytes(modifyAllUuid.getText()
											.toString());
						}
						writeCharactersUUID(gatt,
								Constants.BEACON_PROXIMITY_UUID, myUUIDvalue);
					}
				}

				// 写RSSI
				if (!isMeasuredPowerNull) {
					// UUID不修改
					if (isUUIDNull && !ab_cb_modifyall_uuid.isChecked()) {
						// Minor不修改
						if (isMinorNull) {
							// Major不修改
							if (isMajorNull
									&& characteristic
											.getUuid()
											.toString()
											.equals(Constants.BEACON_PASSWORD
													.toString())) {
								// With UUID, Minor and Major all skipped, MeasuredPower follows
								// the auth write directly.
								writeCharactersMeasuredPower(gatt,
										Constants.BEACON_MEASURED_POWER_UUID);
							}
							// Major修改
							else if (!isMajorNull
									&& characteristic
											.getUuid()
											.toString()
											.equals(Constants.BEACON_MAJOR_UUID
													.toString())) {
								writeCharactersMeasuredPower(gatt,
										Constants.BEACON_MEASURED_POWER_UUID);
							}
						}// Minor修改
						else if (!isMinorNull
								&& characteristic
										.getUuid()
										.toString()
										.equals(Constants.BEACON_MINOR_UUID
												.toString())) {
							writeCharactersMeasuredPower(gatt,
									Constants.BEACON_MEASURED_POWER_UUID);
						}
					}// UUID修改
					else if ((!isUUIDNull || ab_cb_modifyall_uuid.isChecked())
							&& characteristic
									.getUuid()
									.toString()
									.equals(Constants.BEACON_PROXIMITY_UUID
											.toString())) {
						// When the UUID is written, MeasuredPower always waits for the UUID write
						// to complete.
						writeCharactersMeasuredPower(gatt,
								Constants.BEACON_MEASURED_POWER_UUID);
					}

				}

				// 写AdvertisingInterval
				if (!isAdvertisingIntervalNull) {
					// RSSI不修改
					if (isMeasuredPowerNull) {
						// UUID不修改
						if (isUUIDNull && !ab_cb_modifyall_uuid.isChecked()) {
							// Minor不修改
							if (isMinorNull) {
								// Major不修改
								if (isMajorNull
										&& characteristic
												.getUuid()
												.toString()
												.equals(Constants.BEACON_PASSWORD
														.toString())) {
									// The same fallback ladder is used here: AdvertisingInterval
									// follows the nearest earlier non-empty field, or the auth
									// write.
									writeCharactersAdvertisingInterval(
											gatt,
											Constants.BEACON_ADVINTERVAL_UUID);
								}
								// Major修改
								else if (!isMajorNull
										&& characteristic
												.getUuid()
												.toString()
												.equals(Constants.BEACON_MAJOR_UUID
														.toString())) {
									writeCharactersAdvertisingInterval(
											gatt,
											Constants.BEACON_ADVINTERVAL_UUID);
								}
							}// Minor修改
							else if (!isMinorNull
									&& characteristic
											.getUuid()
											.toString()
											.equals(Constants.BEACON_MINOR_UUID
													.toString())) {
								writeCharactersAdvertisingInterval(gatt,
										Constants.BEACON_ADVINTERVAL_UUID);
							}
						}// UUID修改
						else if ((!isUUIDNull || ab_cb_modifyall_uuid
								.isChecked())
								&& characteristic
										.getUuid()
										.toString()
										.equals(Constants.BEACON_PROXIMITY_UUID
												.toString())) {
							writeCharactersAdvertisingInterval(gatt,
									Constants.BEACON_ADVINTERVAL_UUID);
						}
					} else {
						// With MeasuredPower set, AdvertisingInterval waits for the MeasuredPower
						// write to complete.
						if (!isMeasuredPowerNull
								&& characteristic
										.getUuid()
										.toString()
										.equals(Constants.BEACON_MEASURED_POWER_UUID
												.toString())) {
							writeCharactersAdvertisingInterval(gatt,
									Constants.BEACON_ADVINTERVAL_UUID);
						}
					}
				}

				// 写密码
				if (!isPassWordNull) {
					// AdvertisingInterval不修改
					if (isAdvertisingIntervalNull) {
						// RSSI不修改
						if (isMeasuredPowerNull) {
							// UUID不修改
							if (isUUIDNull
									&& !ab_cb_modifyall_uuid.isChecked()) {
								// Minor不修改
								if (isMinorNull) {
									// Major不修改
									if (isMajorNull
											&& characteristic
													.getUuid()
													.toString()
													.equals(Constants.BEACON_PASSWORD
															.toString())) {
										// The pairing password follows the nearest earlier
										// non-empty field, or the auth write.
										writeCharactersPairPassWord(
												gatt,
												Constants.BEACON_PASSCODE_UUID);
									}
									// Major修改
									else if (!isMajorNull
											&& characteristic
													.getUuid()
													.toString()
													.equals(Constants.BEACON_MAJOR_UUID
															.toString())) {
										writeCharactersPairPassWord(
												gatt,
												Constants.BEACON_PASSCODE_UUID);
									}
								}// Minor修改
								else if (!isMinorNull
										&& characteristic
												.getUuid()
												.toString()
												.equals(Constants.BEACON_MINOR_UUID
														.toString())) {
									writeCharactersPairPassWord(gatt,
											Constants.BEACON_PASSCODE_UUID);
								}
							}// UUID修改
							else if ((!isUUIDNull || ab_cb_modifyall_uuid
									.isChecked())
									&& characteristic
											.getUuid()
											.toString()
											.equals(Constants.BEACON_PROXIMITY_UUID
													.toString())) {
								writeCharactersPairPassWord(gatt,
										Constants.BEACON_PASSCODE_UUID);
							}
						} else {
							if (!isMeasuredPowerNull
									&& characteristic
											.getUuid()
											.toString()
											.equals(Constants.BEACON_MEASURED_POWER_UUID
													.toString())) {
								writeCharactersPairPassWord(gatt,
										Constants.BEACON_PASSCODE_UUID);
							}
						}
					} else {
						if (!isAdvertisingIntervalNull
								&& characteristic
										.getUuid()
										.toString()
										.equals(Constants.BEACON_ADVINTERVAL_UUID
												.toString())) {
							// With AdvertisingInterval set, the pairing password waits for it.
							writeCharactersPairPassWord(gatt,
									Constants.BEACON_PASSCODE_UUID);
						}
					}
				}
				// 修改TxPower
				if (isPassWordNull) {
					// TxPower has no empty case, so it is always written, after the last non-empty
					// earlier field or after the pairing password when one was entered.
					if (isAdvertisingIntervalNull) {
						// RSSI不修改
						if (isMeasuredPowerNull) {
							// UUID不修改
							if (isUUIDNull && !ab_cb_modifyall_uuid.isChecked()) {
								// Minor不修改
								if (isMinorNull) {
									// Major不修改
									if (isMajorNull
											&& characteristic
													.getUuid()
													.toString()
													.equals(Constants.BEACON_PASSWORD
															.toString())) {
										writeCharactersTxPower(
												gatt,
												Constants.BEACON_TXPOWER_UUID,
												txPower);
									}
									// Major修改
									else if (!isMajorNull
											&& characteristic
													.getUuid()
													.toString()
													.equals(Constants.BEACON_MAJOR_UUID
															.toString())) {
										writeCharactersTxPower(
												gatt,
												Constants.BEACON_TXPOWER_UUID,
												txPower);
									}
								}// Minor修改
								else if (!isMinorNull
										&& characteristic
												.getUuid()
												.toString()
												.equals(Constants.BEACON_MINOR_UUID
														.toString())) {
									writeCharactersTxPower(gatt,
											Constants.BEACON_TXPOWER_UUID,
											txPower);
								}
							}// UUID修改
							else if ((!isUUIDNull || ab_cb_modifyall_uuid
									.isChecked())
									&& characteristic
											.getUuid()
											.toString()
											.equals(Constants.BEACON_PROXIMITY_UUID
													.toString())) {
								writeCharactersTxPower(gatt,
										Constants.BEACON_TXPOWER_UUID, txPower);
							}
						} else {
							if (!isMeasuredPowerNull
									&& characteristic
											.getUuid()
											.toString()
											.equals(Constants.BEACON_MEASURED_POWER_UUID
													.toString())) {
								writeCharactersTxPower(gatt,
										Constants.BEACON_TXPOWER_UUID, txPower);
							}
						}
					} else {
						if (!isAdvertisingIntervalNull
								&& characteristic
										.getUuid()
										.toString()
										.equals(Constants.BEACON_ADVINTERVAL_UUID
												.toString())) {
							writeCharactersTxPower(gatt,
									Constants.BEACON_TXPOWER_UUID, txPower);
						}
					}

				} else {
					// A pairing password was entered, so TxPower waits for the passcode write to
					// complete.
					if (!isPassWordNull
							&& characteristic
									.getUuid()
									.toString()
									.equals(Constants.BEACON_PASSCODE_UUID
											.toString())) {
						writeCharactersTxPower(gatt,
								Constants.BEACON_TXPOWER_UUID, txPower);
					}
				}
				// TxPower写完后发送重启命令
				if (characteristic.getUuid().toString()
						.equals(Constants.BEACON_TXPOWER_UUID.toString())) {
					// Completion of the TxPower write ends this device's settings and triggers the
					// reset command.
					Log.e(TAG, "writeCharactersReset  " + (successCount + 1));
					writeCharactersReset(gatt);
				}
			} else {
				// Any failed write abandons the device and moves on to the next one.
				Log.e(TAG, "write status = " + status);
				Log.e(TAG, gatt.getDevice().getAddress());
				connectNext(gatt);
			}
		}

		// Writes the reset command to the same characteristic as the auth string. On success it
		// advances uuidTag and, on the UI thread, successCount.
		private void writeCharactersReset(BluetoothGatt gatt) {
			byte[] resetCommandBytes = "AT+RESET".getBytes();
			List<BluetoothGattService> services = gatt.getServices();
			for (BluetoothGattService service : services) {
				if (service.getUuid().equals(Constants.BEACON_SERVICE_UUID)) {
					BluetoothGattCharacteristic mCharacteristic = service.getCharacteristic(Constants.BEACON_PASSWORD);

					// A failed setValue or write request skips to the next device without counting
					// a success.
					if (!mCharacteristic.setValue(resetCommandBytes)) {
						connectNext(gatt);
						continue;
					}

					if (!mBluetoothGatt.writeCharacteristic(mCharacteristic)) {
						connectNext(gatt);
						continue;
					}
					Log.i(TAG,
							"writeCharactersReset成功了   " + (successCount + 1));
					// Advances to the next imported UUID before the next device connects.
					uuidTag++;
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Incremented inside the UI runnable, so the value shown is the one
							// after this device.
							successCount++;
							Toast.makeText(SortedNewModifyAllActivity.this,
									"success count:" + successCount,
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}

		/**
		 * 写配对密码
		 */
		private void writeCharactersPairPassWord(BluetoothGatt gatt, UUID uuid) {
			// Writes the trimmed pairing password bytes; checkInputRight allows exactly 12 letters
			// or digits.
			Log.i(TAG, "begine writeCharactersPairPassWord");
			String newPairPassword = mofidyAllPassword.getText().toString()
					.trim();
			byte[] newPairPassWordbytes = newPairPassword.getBytes();
			// 写入密码 start
			List<BluetoothGattService> services = gatt.getServices();
			for (BluetoothGattService service : services) {
				if (service.getUuid().equals(Constants.BEACON_SERVICE_UUID)) {
					BluetoothGattCharacteristic mCharacteristic = service.getCharacteristic(uuid);
					if (!mCharacteristic.setValue(newPairPassWordbytes)) {
						connectNext(gatt);
						continue;
					} else {
						// An already-recorded passcode characteristic means the chain has come
						// round again, so the device is finished.
						if (characteristics.contains(mCharacteristic)) {
							connectNext(gatt);
							continue;
						}
					}
					Log.i(TAG, "newPairPassWordbytessetValue1bbbbbb");
					if (mBluetoothGatt.writeCharacteristic(mCharacteristic)) {
						Log.i(TAG, "writeCharactersPairPassWord success");
					} else {
						connectNext(gatt);
						continue;
					}
				}
			}
		}

		// Sends the auth command to BEACON_PASSWORD. It is the only write started outside
		// startWrite, and every later write depends on its completion.
		private void writecharacterpassword(BluetoothGattService service,
				BluetoothGatt gatt) {
			Log.i(TAG, "begine writecharacterpassword");
			Log.i(TAG, service.getUuid().toString());
			if (service.getUuid().equals(Constants.BEACON_SERVICE_UUID)) {
				Log.i(TAG, String.valueOf(service.getUuid()));
				BluetoothGattCharacteristic mCharacteristic = service.getCharacteristic(Constants.BEACON_PASSWORD);
				// Without the characteristic it returns without calling connectNext, so the queue
				// does not advance from here.
				if (mCharacteristic == null) {
                    return;
                }
				if ((mCharacteristic.getProperties() | BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
					// Reads the outer field set by the dialog; it must already hold the AT+AUTH
					// command, or getBytes fails on null.
					byte[] mBytes = SortedNewModifyAllActivity.this.password.getBytes();

					// Write with response, so the device acknowledges the write.
					mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);// 设置写的格式
					if (mCharacteristic.setValue(mBytes)) {
						Log.i(TAG, "writeCharacteristic之前setValue成功了writecharacterpassword");
						if (mBluetoothGatt.writeCharacteristic(mCharacteristic)) {
                            Log.i(TAG, "writecharacterpassword成功了");
                        } else {
                            connectNext(gatt);
                        }
                    } else {
                        connectNext(gatt);
                    }

                }

            }
        }

		/**
		 * 写Major
		 */
		private void writeCharactersMajor(BluetoothGatt gatt, UUID uuid) {
			// Builds the 2-byte big-endian Major and writes it; Integer.parseInt throws on
			// non-numeric text.
			Log.i(TAG, "begine writeCharactersMajor");
			int newMajor;
			// Ticked: the nth device written gets the entered value plus n − 1, for example 100,
			// 101, 102. The counter only grows after a write request is accepted.
			if (majorCheckBox.isChecked()) {
				newMajor = (Integer.parseInt(modifyAllMajor.getText().toString()) + majorWriteCount);// 输入的major值按已写入次数递增
			} else {
				newMajor = Integer.parseInt(modifyAllMajor.getText().toString());// 写入相同major
			}
			// 写入值start
			byte[] newMajorByte = new byte[2];
			// High byte then low byte: 258 gives 0x01, 0x02. Only the low 16 bits survive, so
			// 65536 gives 0x00, 0x00.
			newMajorByte[0] = (byte) ((newMajor >> 8) & 0xFF);
			newMajorByte[1] = (byte) (newMajor & 0xFF);
			List<BluetoothGattService> services = gatt.getServices();
			for (BluetoothGattService service : services) {
				if (service.getUuid().equals(Constants.BEACON_SERVICE_UUID)) {
					BluetoothGattCharacteristic mCharacteristic = service.getCharacteristic(uuid);
					if (!mCharacteristic.setValue(newMajorByte)) {
						connectNext(gatt);
						continue;
					} else {
						if (characteristics.contains(mCharacteristic)) {
							connectNext(gatt);
							continue;
						}
					}
					if (mBluetoothGatt.writeCharacteristic(mCharacteristic)) {
						// The counter changes only when the write request is accepted, so rejected
						// devices do not use up a Major value.
						majorWriteCount += 1;
						Log.i(TAG, "writeCharactersMajor成功了");
					} else {
						connectNext(gatt);
						continue;
					}
				}
			}
		}

		// Writes the 16 bytes prepared in startWrite to the proximity UUID characteristic.
		private void writeCharactersUUID(BluetoothGatt gatt, UUID uuid,
				byte[] uuidByte) {
			Log.i(TAG, "begine writeCharactersUUID");
			List<BluetoothGattService> services = gatt.getServices();
			for (BluetoothGattService service : services) {
				if (service.getUuid().equals(Constants.BEACON_SERVICE_UUID)) {
					BluetoothGattCharacteristic mCharacteristic = service.getCharacteristic(uuid);

					// A setValue failure is logged first and then leads to connectNext below.
					boolean setValue = mCharacteristic.setValue(uuidByte);
					if (setValue) { 
						Log.e(TAG, "setUUID success");
					} else {
						Log.e(TAG, "setUUID false");
					}
					if (!setValue) {
						connectNext(gatt);
						continue;
					} else {
						if (characteristics.contains(mCharacteristic)) {
							connectNext(gatt);
							continue;
						}
					}

					if (mBluetoothGatt.writeCharacteristic(mCharacteristic)) {
						Log.i(TAG, "wirteCharactersUUID成功了");
					} else {
						connectNext(gatt);
						continue;
					}
				}
			}
		}

		/**
		 * 写Minor
		 */
		private void writeCharactersMinor(BluetoothGatt gatt, UUID uuid) {
			// Builds the 2-byte Minor in the same way as Major, with its own counter.
			Log.i(TAG, "begine writeCharactersMinor");
			int newMinor;
			byte[] newMinorByte = new byte[2];
			// Ticked: each accepted write adds one, so a typed 5 yields 5, 6, 7 across devices.
			if (minorCheckBox.isChecked()) {
				newMinor = Integer.parseInt(modifyAllMinor.getText().toString())
						+ minorWriteCount;// 输入的minor值按已写入次数递增
			} else {
				newMinor = Integer.parseInt(modifyAllMinor.getText().toString());
			}
			// 写入值start
			newMinorByte[0] = (byte) ((newMinor >> 8) & 0xFF);
			// Big-endian split: 300 gives 0x01, 0x2C.
			newMinorByte[1] = (byte) (newMinor & 0xFF);
			List<BluetoothGattService> services = gatt.getServices();
			for (BluetoothGattService service : services) {
				if (service.getUuid().equals(Constants.BEACON_SERVICE_UUID)) {
					BluetoothGattCharacteristic mCharacteristic = service.getCharacteristic(uuid);
					if (!mCharacteristic.setValue(newMinorByte)) {
						connectNext(gatt);
						continue;
					} else {
						if (characteristics.contains(mCharacteristic)) {
							connectNext(gatt);
							continue;
						}
					}

					if (mBluetoothGatt.writeCharacteristic(mCharacteristic)) {
						Log.i(TAG, "writeCharactersMinor成功了");
						minorWriteCount += 1;
					} else {
						connectNext(gatt);
						continue;
					}
				}
			}
		}

		/**
		 * 写MeasuredPower
		 */
		private void writeCharactersMeasuredPower(BluetoothGatt gatt, UUID uuid) {
			// Writes MeasuredPower as one byte holding the two's-complement value of the entered
			// negative number.
			Log.i(TAG, "begine writeCharactersMeasuredPower");
			// Adding 256 keeps the value positive before masking: −59 + 256 = 197, which is 0xC5,
			// the same byte as −59; 0 gives 256, which becomes 0x00.
			int newMeasuredPower = Integer
					.parseInt(mofidyAllMeasuredPower.getText().toString()) + 256;
			// 写入值start
			byte[] newMeasuredPowerByte = new byte[1];
			newMeasuredPowerByte[0] = (byte) (newMeasuredPower & 0xFF);
			List<BluetoothGattService> services = gatt.getServices();
			for (BluetoothGattService service : services) {
				if (service.getUuid().equals(Constants.BEACON_SERVICE_UUID)) {
					BluetoothGattCharacteristic mCharacteristic = service.getCharacteristic(uuid);
					if (!mCharacteristic.setValue(newMeasuredPowerByte)) {
						connectNext(gatt);
						continue;
					} else {
						if (characteristics.contains(mCharacteristic)) {
							connectNext(gatt);
							continue;
						}
					}
					if (mBluetoothGatt.writeCharacteristic(mCharacteristic)) {
						Log.i(TAG, "writeCharactersMeasuredPower成功了");
					} else {
						connectNext(gatt);
						continue;
					}
				}
			}
		}

		/**
		 * 写AdvertisingInterval
		 */
		private void writeCharactersAdvertisingInterval(BluetoothGatt gatt,
				UUID uuid) {
			// Writes the entered interval as one unsigned byte; checkInputRight allows 1 to 100.
			Log.i(TAG, "begine writeCharactersAdvertisingInterval");
			String newAdvertisingInterval = mofidyAllAdvertising.getText()
					.toString().trim();
			// 写入值start
			byte[] newAdvertisingIntervalByte = new byte[1];
			// Only the low 8 bits are kept, for example 100 gives 0x64.
			newAdvertisingIntervalByte[0] = (byte) (Integer
					.parseInt(newAdvertisingInterval) & 0xFF);
			List<BluetoothGattService> services = gatt.getServices();
			for (BluetoothGattService service : services) {
				if (service.getUuid().equals(Constants.BEACON_SERVICE_UUID)) {
					BluetoothGattCharacteristic mCharacteristic = service.getCharacteristic(uuid);
					if (!mCharacteristic.setValue(newAdvertisingIntervalByte)) {
						connectNext(gatt);
						continue;
					} else {
						if (characteristics.contains(mCharacteristic)) {
							connectNext(gatt);
							continue;
						}
					}

					if (mBluetoothGatt.writeCharacteristic(mCharacteristic)) {
						Log.i(TAG, "writeCharactersAdvertisingInterval success");
					} else {
						connectNext(gatt);
						continue;
					}
				}
			}
		}

		/**
		 * 写txpower
		 */
		private void writeCharactersTxPower(BluetoothGatt gatt, UUID uuid,
				int txPowerIndex) {
			// Writes the spinner index as a single byte, 0 to 3.
			Log.i(TAG, "begine writeCharactersTxPower");
			// 写入值start
			byte[] newTxPowerByte = new byte[1];
			// The index itself is sent, for example 3 for "-23dbm", not the dBm figure.
			newTxPowerByte[0] = (byte) (txPowerIndex & 0xFF);
			List<BluetoothGattService> services = gatt.getServices();
			for (BluetoothGattService service : services) {
				if (service.getUuid().equals(Constants.BEACON_SERVICE_UUID)) {
					BluetoothGattCharacteristic mCharacteristic = service.getCharacteristic(uuid);
					if (!mCharacteristic.setValue(newTxPowerByte)) {
						connectNext(gatt);
						continue;
					} else {
						if (characteristics.contains(mCharacteristic)) {
							connectNext(gatt);
							continue;
						}
					}

					if (mBluetoothGatt.writeCharacteristic(mCharacteristic)) {
						Log.i(TAG, "writeCharactersTxPower成功了");
					} else {
						connectNext(gatt);
						continue;
					}
				}
			}
		}

	};

	// 判断输入值在有效范围内
	private boolean checkInputRight() {
		// MeasuredPower
		if (!TextUtils.isEmpty(mofidyAllMeasuredPower.getText().toString())) {
			// Non-numeric text makes Integer.parseInt throw NumberFormatException; the allowed
			// MeasuredPower range is −128 to 0 inclusive, that of the signed byte written.
			int measuredPower = Integer.parseInt(mofidyAllMeasuredPower.getText()
					.toString());
			if (measuredPower > 0 || measuredPower < -128) {
				Toast.makeText(getApplicationContext(),
						"MeasuredPower should between 0 to -128",
						Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		// AdvertisingInterval
		if (!TextUtils.isEmpty(mofidyAllAdvertising.getText().toString())) {
			int interval = Integer.parseInt(mofidyAllAdvertising.getText()
					.toString());
			// Accepts 1 to 100 inclusive, so 0 is rejected.
			if (interval < 1 || interval > 100) {
				Toast.makeText(getApplicationContext(),
						"AdvertisingInterval should between 0 to 100",
						Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		// Major
		if (!TextUtils.isEmpty(modifyAllMajor.getText().toString())) {
			int major = Integer.parseInt(modifyAllMajor.getText().toString());
			// Major and Minor must fit in 16 bits, 0 to 65535.
			if (major < 0 || major > 65535) {
				Toast.makeText(getApplicationContext(),
						"Major should between 0 to 65535", Toast.LENGTH_SHORT)
						.show();
				return false;
			}
		}
		// Minor
		if (!TextUtils.isEmpty(modifyAllMinor.getText().toString())) {
			int minor = Integer.parseInt(modifyAllMinor.getText().toString());
			if (minor < 0 || minor > 65535) {
				Toast.makeText(getApplicationContext(),
						"Minor should between 0 to 65535", Toast.LENGTH_SHORT)
						.show();
				return false;
			}
		}
		// UUID
		if (!TextUtils.isEmpty(modifyAllUuid.getText().toString())) {
			// Requires the full hyphenated 36-character form, in either letter case.
			if (!modifyAllUuid
					.getText()
					.toString()
					.matches(
							"^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")) {
				Toast.makeText(getApplicationContext(),
						"UUID format is not right", Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		// password
		if (!TextUtils.isEmpty(mofidyAllPassword.getText().toString())) {
			// Exactly 12 ASCII letters or digits.
			if (!mofidyAllPassword.getText().toString()
					.matches("^[0-9a-zA-Z]{12}$")) {
				Toast.makeText(
						getApplicationContext(),
						"Password's length should 12 with numbers and letters",
						Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		// All empty fields pass, because each check applies only to non-empty text.
		return true;

	}

	/**
	 * Lowercase digits, so the UUID built in onLeScan is lowercase.
	 */
	private static final char[] hexArray = "0123456789abcdef".toCharArray();

	/**
	 * Two hex characters per byte, high nibble first: 0xAB becomes "ab".
	 */
	private static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			// Masking with 0xFF stops sign extension, so a byte of −1 gives index 15 twice ("ff").
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Ends the current connection and the scan whenever the activity leaves the screen; queued
	 * devices stay in mDevices.
	 */
	@Override
	protected void onStop() {

		// Closing releases the GATT client; nulling the field keeps a second onStop from using it
		// again.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		mBluetoothAdapter.cancelDiscovery();
		mBluetoothAdapter.stopLeScan(mScanCallback);
		isAB = false;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(connReceiver);
		super.onDestroy();
	}

	/**
	 * Advances the connection queue whenever connectNext broadcasts.
	 */
	private class MyBroadCastRevicer extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.apr.beacontools.action.conn")) {
				Log.e(TAG, "收到了广播  修改完成了一个");
				// 同一设备可能多次通知，队列已空时不再移除
				if (mDevices.size() > 0) {
					// Drops the device whose connection has just ended, which is always the head,
					// since connections go strictly in queue order.
					mDevices.remove(0);
				}
				Log.e(TAG, "mDevices size = " + mDevices.size());
				// Connects the new head, if there is one; when the queue is empty the batch stops
				// until a new scan adds devices.
				if (mDevices.size() > 0)
					mBluetoothGatt = mDevices.get(0).connectGatt(SortedNewModifyAllActivity.this, false,
							mGattCallback);
			}
		}

	}

	/**
	 * Ends the current connection and signals the receiver to start the next one; all failure
	 * paths and every disconnect route through here.
	 */
	private void connectNext(BluetoothGatt gatt) {
		// Calling close after disconnect releases the client, so the next connectGatt starts
		// fresh.
		gatt.disconnect();
		gatt.close();
		Intent intent = new Intent();
		intent.setAction("com.apr.beacontools.action.conn");
		// The broadcast leaves the advance to MyBroadCastRevicer, which does it once the broadcast
		// is delivered rather than from inside the GATT callback.
		sendBroadcast(intent);
	}

}
