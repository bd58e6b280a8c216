/*
 * Shows and edits the settings of one Bluetooth LE beacon: the intent supplies the device and its
 * current broadcast mode, onCreate shows a read progress and connects, and the read callback fills
 * the form and then records every field's text as a baseline through getInitData. On the done
 * button, modifyData clears the write flags and the verify methods check each field against its
 * rule and its baseline. Each changed, valid value is encoded into a byte payload and flagged in
 * GlobalVariables, the static state this screen shares with the rest of the app. A failed rule
 * shows an error list; otherwise a password dialog sends an "AT+AUTH" command and waits up to 25
 * seconds for the write callback, which closes the screen if the wait dialog is still up.
 */
package com.bradanix.beacon.activity2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bradanix.beacon.R;
import com.bradanix.beacon.conn.BeaconConnection;
import com.bradanix.beacon.constant.Constants;
import com.bradanix.beacon.db.dao.NewIBeaconDao;
import com.bradanix.beacon.domain.BeaconDetailInfo;
import com.bradanix.beacon.globalvariables.GlobalVariables;
import com.bradanix.beacon.receiver.AprilBeaconUARTStatusChangeReceiver;
import com.bradanix.beacon.services.UartService;
import com.bradanix.beacon.ui.WheelView;
import com.bradanix.beacon.util.BLEScanRecordUtil;
import com.bradanix.beacon.util.UUID2bytesUtils;
import com.prilarex.aprilbrothersdk.utils.EddystoneUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressLint("NewApi")
public class AprilBeaconDetailActivity extends Activity implements OnClickListener{
	/**
	 * Taken from the BluetoothDevice in initData and shown as both title and name; the remaining
	 * devices* fields hold the last parsed form values, and the verify methods overwrite them on
	 * every done click.
	 */
	private String devicesName = "";
	private String devicesUuid = "";
	private int devicesMajor = 0;
	private int devicesMinor = 0;
	/**
	 * The -1 and 0 starting values only matter until verifyAdvertString or verifyMeasuredPower
	 * parse a field; no shown code reads them before that.
	 */
	private Integer devicesAdvert = -1;
	private Integer devicesTxpower = 0;
	private Integer devicesMeasured = -1;
	private String devicesNewPassword;
	private BluetoothDevice myDevice;

	private Button modifyButton;
	private LinearLayout backLayout;

	private EditText uuidText,majorText,minorText,measuredText,advertisingText;
	private TextView batteryView,modelView,serialView,fwView,hwView,swView,manufaturerView,nameView;
	private EditText passwordText;

	private Spinner txPowerSpinner;
	private String[] items;
	private TextView titleView;
	private BluetoothAdapter mBluetoothAdapter;
	private List<String> errorMessage,whiteList;
	private Context mContext = this;
	private ProgressDialog mModifyProgress;
	/**
	 * 25,000 ms that the wait dialog stays up after the password is sent before a time-out toast
	 * replaces it.
	 */
	private static final long MODIFY_TIME_OUT = 25 * 1000;	
	private ProgressDialog mConnectProgress;
	private String fullPassword;
	/**
	 * txPowerInitData is the spinner index last treated as unchanged; defaultModelPosition is the
	 * broadcast-mode index the device reported, compared with modelPosition to decide whether a
	 * mode change is staged.
	 */
	private int txPowerInitData,defaultModelPosition;
	/**
	 * The *InitData strings are baselines captured by getInitData; a field is only staged for
	 * writing when its trimmed text differs from its baseline.
	 */
	private String uuidInitData,majorInitData,minorInitData,
	measuredInitData,advertisingInitData,passwordInitData,urlInitData,uidNameSpaceInitData,uidCustomInitData,
	uuidTemp, broadModel, uid, url;
	private SharedPreferences preferences;
	/**
	 * 15,000 ms allowed for connecting and reading the device before connErrorSet gives up.
	 */
	private static final long CONNECT_TIME_OUT = 15 * 1000;
	private static final String TAG = "AprDetailActivity";
	private LinearLayout ll_eddystone_url, ll_eddystone_uid, ll_eddystone_info ,ll_u_m_m;
	private String text_url_head,text_url_content;
	private EditText url_content,uidNameSpaceText,uidCustomText;
	private TextView tv_device_whole_url;
	private String[] items_broad_model, items_url_head;
	private Spinner broadModelSpinner, urlHeadSpinner;
	/**
	 * modelPosition follows the broadcast-mode spinner through setBroadModelSelect;
	 * url_head_position follows the URL-head spinner and becomes the head byte passed to
	 * buildHeaderedString.
	 */
	private int modelPosition, url_head_position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: getIntentData must run before initData, which reads the device name, and
		// initData loads the string arrays and UUID list that initView needs. The views must exist
		// before connecting, because the read callback writes into them.
		setContentView(R.layout.activity2_devices);
		super.onCreate(savedInstanceState);
		getIntentData();
		checkBluetooth();
		initData();
		initView();
		connectAprilBeacon(true);
	}

	/**
	 * Each known mode string sets defaultModelPosition to the same index that initView selects on
	 * the mode spinner: 0, 1 or 2. A different string leaves the position at 0 and fills none of
	 * the intent values.
	 */
	private void getIntentData() {
		myDevice = getIntent().getParcelableExtra("device");
		broadModel = getIntent().getStringExtra("broadModel");
		if (broadModel.equals("iBeacon")) {
			devicesUuid = getIntent().getStringExtra("uuid");
			devicesMajor = getIntent().getIntExtra("major", 0);
			devicesMinor = getIntent().getIntExtra("minor", 0);
			defaultModelPosition = 0;
		} else if (broadModel.equals("uid")) {
			uid = getIntent().getStringExtra("uid");
			defaultModelPosition = 1;
		} else if (broadModel.equals("url")) {
			url = getIntent().getStringExtra("url");
			defaultModelPosition = 2;
		}
	}

	private void connectAprilBeacon(boolean enable) {
		// The three callbacks dismiss whichever progress dialog belongs to their step, so the
		// time-out handlers posted in showConnectProgress and showModifyProgress find it already
		// closed and stay silent.
		BeaconConnection.connAprilBeacon(this, myDevice.getAddress(), enable, new AprilBeaconUARTStatusChangeReceiver.MyAprBeaconCallBack() {
			@Override
			public void onReadFinished(BeaconDetailInfo beaconDetailInfo) {
				if (mConnectProgress != null && mConnectProgress.isShowing()) {
					mConnectProgress.dismiss();
				}
				fillDeviceDetail(beaconDetailInfo);
			}

			@Override
			public void onWriteFinished() {
				if (mModifyProgress != null && mModifyProgress.isShowing()) {
					mModifyProgress.dismiss();
					finish();
				}
				Toast.makeText(AprilBeaconDetailActivity.this, getResources()
						.getString(R.string.toast_modify_success),
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onPasswordWrong() {
				if (mModifyProgress != null && mModifyProgress.isShowing()) {
					mModifyProgress.dismiss();
				}
				Toast.makeText(
						AprilBeaconDetailActivity.this,
						getResources().getString(R.string.toast_password_error),
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * The first three characters of the firmware string decide whether the extra section is shown:
	 * for example "2.6.1" gives 2.6, and 2.6 - 2.5 = 0.1 >= 0 makes it visible, while "2.4" gives
	 * -0.1 and leaves it as the layout set it.
	 */
	private void fillDeviceDetail(BeaconDetailInfo beaconDetailInfo) {
		String fw = beaconDetailInfo.getFw();
		float firmware = Float.parseFloat(fw.substring(0,3));
		float sub_firmware = firmware - 2.5f;
		if (sub_firmware >= 0) ll_eddystone_info.setVisibility(View.VISIBLE);
		batteryView.setText(beaconDetailInfo.getBattery() + "%");
		modelView.setText(beaconDetailInfo.getModelNumber());
		serialView.setText(beaconDetailInfo.getSerialNumber());
		fwView.setText(beaconDetailInfo.getFw());
		hwView.setText(beaconDetailInfo.getHw());
		swView.setText(beaconDetailInfo.getSw());
		manufaturerView.setText(beaconDetailInfo.getManufacturer());
		fillBeaconInfo(beaconDetailInfo);
	}
	
	private void fillBeaconInfo(BeaconDetailInfo beaconDetailInfo) {
		// Values above 4 leave the tx power spinner on its current index.
		if (beaconDetailInfo.getTxPower() <= 4)
			txPowerSpinner.setSelection(beaconDetailInfo.getTxPower());
		measuredText.setText(beaconDetailInfo.getMeasuredPower() + "");
		advertisingText.setText(beaconDetailInfo.getAdv() + "");
		uuidText.setText(beaconDetailInfo.getUuid());
		// A major or minor of -1 from the device leaves the field showing the intent value.
		if (beaconDetailInfo.getMajor() != -1)
			majorText.setText(beaconDetailInfo.getMajor() + "");
		if (beaconDetailInfo.getMinor() != -1)
			minorText.setText(beaconDetailInfo.getMinor() + "");

		uidNameSpaceText.setText(beaconDetailInfo.getUidNameSpace());
		uidCustomText.setText(beaconDetailInfo.getUidCustom());
		// Storing the device's mode as defaultModelPosition means a later done click only stages a
		// mode change if the user picks a different entry.
		broadModelSpinner.setSelection(beaconDetailInfo.getModel());
		defaultModelPosition = beaconDetailInfo.getModel();

		String readUrl = beaconDetailInfo.getUrl();
		// The URL read back is a two-digit decimal head index followed by hex pairs for the body;
		// for example "02" plus hex gives head 2, with the rest decoded by hexStr2Str.
		int head = Integer.parseInt(readUrl.substring(0,2));

		String urlContent = BLEScanRecordUtil.hexStr2Str(readUrl.substring(2, readUrl.length()));
		// Set directly because the spinner's listener fires later; setting url_content next
		// triggers the text watcher, which builds the preview from this head, so the baseline
		// taken in getInitData holds the full URL.
		text_url_head = items_url_head[head];
		url_content.setText(urlContent);
		urlHeadSpinner.setSelection(head);
		// Baselines are taken only after every field is filled, so values just read from the
		// device count as unchanged.
		getInitData();
	}

	private void initView() {
		tv_device_whole_url = (TextView) findViewById(R.id.tv_device_whole_url);
		if (broadModel.equals("url")) {
			tv_device_whole_url.setText(url);
		}
		ll_eddystone_url = (LinearLayout) findViewById(R.id.ll_eddystone_url);
		ll_eddystone_uid = (LinearLayout) findViewById(R.id.ll_eddystone_uid);
		ll_u_m_m = (LinearLayout)findViewById(R.id.ll_u_m_m);
		ll_eddystone_info = (LinearLayout) findViewById(R.id.ll_eddystone_info);
		titleView = (TextView)findViewById(R.id.tv_devices_title);
		titleView.setText(devicesName);
		
		nameView = (TextView)findViewById(R.id.tv_devices_name);//设备名称
		uuidText = (EditText)findViewById(R.id.et_devices_uuid);
		majorText = (EditText)findViewById(R.id.et_devices_major);
		minorText = (EditText)findViewById(R.id.et_devices_minor);
		nameView.setText(devicesName);
		if (broadModel.equals("iBeacon")) {
			uuidText.setText(devicesUuid.toUpperCase(Locale.getDefault()));
			majorText.setText(devicesMajor + "");
			minorText.setText(devicesMinor + "");
		}
		uuidText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// The picker only opens when the local database returned at least one UUID.
					if (whiteList.size() != 0) {
						showWheelView();
					}
				}
			}
		});
		measuredText = (EditText)findViewById(R.id.et_devices_measured);
		advertisingText = (EditText)findViewById(R.id.et_devices_adver);
		passwordText  = (EditText)findViewById(R.id.et_devices_new_passcword);
		txPowerSpinner = (Spinner)findViewById(R.id.sp_devices_txpower);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, items);
		txPowerSpinner.setAdapter(adapter);
		txPowerSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// An index different from the baseline stages one byte equal to the index, for
				// example 3 gives {0x03}, and then becomes the new baseline. Reselecting the
				// baseline index clears the flag. This flag is kept here rather than by the verify
				// methods, so modifyData does not reset it.
				devicesTxpower = position;
				if (txPowerInitData != position) {
					GlobalVariables.txPowerValues = new byte[] {(byte) (devicesTxpower&0xff)};
					GlobalVariables.showWriteTxPower = true;
					txPowerInitData = position;
				} else GlobalVariables.showWriteTxPower = false;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		uidNameSpaceText = (EditText) findViewById(R.id.et_devices_uid_namespace);
		uidCustomText = (EditText) findViewById(R.id.et_devices_uid_custom);

		broadModelSpinner = (Spinner) findViewById(R.id.sp_device_broad_model);
		ArrayAdapter<String> adapterModel = new ArrayAdapter<String>(this, R.layout.spinner_item, items_broad_model);
		broadModelSpinner.setAdapter(adapterModel);
		// The same index mapping as defaultModelPosition in getIntentData; the selection listener
		// then runs setBroadModelSelect to show the matching sections.
		if (broadModel.equals("iBeacon")) {
			broadModelSpinner.setSelection(0);
		} else if (broadModel.equals("uid")) {
			broadModelSpinner.setSelection(1);
		} else if (broadModel.equals("url")) {
			broadModelSpinner.setSelection(2);
		}
		broadModelSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				setBroadModelSelect(position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		urlHeadSpinner = (Spinner) findViewById(R.id.sp_device_url_head);
		ArrayAdapter<String> adapterUrl = new ArrayAdapter<String>(this, R.layout.spinner_item, items_url_head);
		urlHeadSpinner.setAdapter(adapterUrl);

		urlHeadSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				// Both the head and the body field rebuild the preview, and verifyUrl compares
				// that preview text with urlInitData.
				text_url_head = items_url_head[position];
				tv_device_whole_url.setText(text_url_head+text_url_content);
				url_head_position = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		url_content = (EditText) findViewById(R.id.et_device_url_content);
		url_content.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable editable) {
				// Text typed in the body field updates the same preview that verifyUrl later
				// compares with its baseline.
				text_url_content = editable.toString();
				tv_device_whole_url.setText(text_url_head+text_url_content);
			}
		});
		// Splits an intent URL into head and body: each head string found in it selects that
		// spinner index and drops that many leading characters, and later heads are tested against
		// the shortened string. What remains becomes the body.
		if (!TextUtils.isEmpty(url)) {
			for (int i = 0; i < items_url_head.length; i++) {
				if (url.contains(items_url_head[i])) {
					text_url_head = items_url_head[i];
					urlHeadSpinner.setSelection(i);
					url = url.substring(items_url_head[i].length());
				}
			}
			text_url_content = url;
			url_content.setText(url);
		}
		
		
		batteryView = (TextView)findViewById(R.id.tv_devices_battery);//电量
		modelView = (TextView)findViewById(R.id.tv_devices_modelnumber);//基本信息
		serialView = (TextView)findViewById(R.id.tv_devices_serialnumber);
		fwView = (TextView)findViewById(R.id.tv_devices_fw);
		hwView = (TextView)findViewById(R.id.tv_devices_hw);
		swView = (TextView)findViewById(R.id.tv_devices_sw);
		manufaturerView = (TextView)findViewById(R.id.tv_devices_manufaturer);
		modifyButton = (Button)findViewById(R.id.btn_devices_done);//确定修改按钮
		modifyButton.setOnClickListener(this);
		backLayout = (LinearLayout)findViewById(R.id.ll_devices_back);//返回按钮
		backLayout.setOnClickListener(this);
	}

	/**
	 * Index 0 shows only the UUID/major/minor block, 1 only the UID block, 2 only the URL block,
	 * and 3 all three; any other index is recorded but changes no visibility.
	 */
	private void setBroadModelSelect(int position) {
		modelPosition = position;
		switch (position) {
			case 0:
				ll_eddystone_uid.setVisibility(View.GONE);
				ll_eddystone_url.setVisibility(View.GONE);
				ll_u_m_m.setVisibility(View.VISIBLE);
				break;
			case 1:
				ll_eddystone_uid.setVisibility(View.VISIBLE);
				ll_eddystone_url.setVisibility(View.GONE);
				ll_u_m_m.setVisibility(View.GONE);
				break;
			case 2:
				ll_eddystone_uid.setVisibility(View.GONE);
				ll_eddystone_url.setVisibility(View.VISIBLE);
				ll_u_m_m.setVisibility(View.GONE);
				break;
			case 3:
				ll_eddystone_uid.setVisibility(View.VISIBLE);
				ll_eddystone_url.setVisibility(View.VISIBLE);
				ll_u_m_m.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
	}

	private void showWheelView() {
		// Preset to the first entry because onSelected only fires when the wheel is moved;
		// pressing OK without scrolling must still pick the first UUID.
		uuidTemp = whiteList.get(0);
		View view = LayoutInflater.from(mContext).inflate(R.layout.wheel_view, null);
		WheelView wheelView = (WheelView)view.findViewById(R.id.wheel_view_wv);
		wheelView.setOffset(1);
		wheelView.setItems(whiteList);
		wheelView.setSeletion(0);
		wheelView.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			@Override
			public void onSelected(int selectedIndex, String item) {
				uuidTemp = item;
			}
		});
		final Dialog dialog = new Dialog(mContext);
		dialog.setTitle(getResources().getString(R.string.filter_wheelview_title));
		dialog.setContentView(view);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Full screen width and bottom gravity make the picker sit across the bottom edge.
		params.width = dm.widthPixels;
		window.setGravity(Gravity.BOTTOM);
		window.setAttributes(params);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Any dismissal clears the pick. The OK handler reads uuidTemp before it calls
				// dismiss, so the choice is copied before it is cleared.
				uuidTemp = "";
			}
		});
		dialog.show();
		Button cancle = (Button)view.findViewById(R.id.btn_wheel_cancle);
		cancle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				uuidTemp = "";
				dialog.dismiss();
			}
		});
		Button ok = (Button)view.findViewById(R.id.btn_wheel_ok);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(uuidTemp)) {
					uuidText.setText(uuidTemp);
				}
				dialog.dismiss();
			}
		});
	}
	
	private void checkBluetooth() {
		mBluetoothAdapter= BluetoothAdapter.getDefaultAdapter();
		// Without an adapter the method returns before showConnectProgress, so no read time-out is
		// scheduled.
		if (mBluetoothAdapter == null) {
			Toast.makeText(AprilBeaconDetailActivity.this, 
					getResources().getString(R.string.bluetooth_not_support),
					Toast.LENGTH_SHORT).show();
			return ;
		}
		if (!mBluetoothAdapter.isEnabled()) {
			// enable() only asks the system to switch Bluetooth on and returns before it is on.
			mBluetoothAdapter.enable();
		}
		// 显示加载dialog
		showConnectProgress();
	}

	/**
	 * The auth password defaults to "BradaNixSetup" unless one is saved under
	 * "PassWord"/"password".
	 */
	private void initData() {
		preferences = getSharedPreferences("PassWord", MODE_PRIVATE);
		fullPassword = preferences.getString("password", "BradaNixSetup");
		// Created once and cleared at the start of each verifyData run, so the error dialog lists
		// only the latest attempt's problems.
		errorMessage = new ArrayList<String>();
		devicesName = myDevice.getName();
		NewIBeaconDao dao = new NewIBeaconDao(mContext);
		// UUIDs from the local database feed the picker opened when the UUID field gains focus.
		whiteList = dao.findAllUUID();
		items = getResources().getStringArray(R.array.spinner);
		items_broad_model = getResources().getStringArray(R.array.spinner_broad_model);
		items_url_head = getResources().getStringArray(R.array.spinner_url_head);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_devices_done:
			doneClick();
			break;
		case R.id.ll_devices_back:
			finish();
			break;
		default:
			break;
		}
	}

	private void doneClick( ) {
		modifyData();
	}

	@Override
	public void onBackPressed() {
		AprilBeaconDetailActivity.super.onBackPressed();
	}


	/**
	 * A write is staged only when the body is non-empty and the whole preview differs from the
	 * baseline. A null result from buildHeaderedString means the encoding does not fit; a toast is
	 * shown and nothing is staged.
	 */
	private void verifyUrl(String urlString) {
		if (!TextUtils.isEmpty(text_url_content)) {
			if (!urlString.equals(urlInitData)) {
				GlobalVariables.urlValues = EddystoneUtils.buildHeaderedString(text_url_content, (byte)url_head_position);
				if (GlobalVariables.urlValues == null) {
					Toast.makeText(this, "url is too long", Toast.LENGTH_SHORT).show();
					return;
				}
				GlobalVariables.showWriteUrl = true;
			}
		}
	}

	/**
	 * The custom UID must be 12 hex characters, which is 6 bytes. The payload is "AT+EBID"
	 * followed by those raw bytes. An empty or unchanged field is skipped.
	 */
	private void verifyUidCustom() {
		String uidCustom = uidCustomText.getText().toString().trim();
		if (!TextUtils.isEmpty(uidCustom) && !uidCustom.equals(uidCustomInitData)) {
			if (!uidCustom.matches("^[0-9a-fA-F]{12}$")) {
				errorMessage.add(getResources().getString(R.string.error_uid_custom_format));
			} else {
				byte[] prefixBytes = "AT+EBID".getBytes();
				byte[] customBytes = UUID2bytesUtils.hexStringToBytes(uidCustom);
				byte[] uidCustomValues = new byte[prefixBytes.length + customBytes.length];
				System.arraycopy(prefixBytes, 0, uidCustomValues, 0, prefixBytes.length);
				System.arraycopy(customBytes, 0, uidCustomValues, prefixBytes.length, customBytes.length);
				GlobalVariables.uidCustomValues = uidCustomValues;
				GlobalVariables.showWriteUidCustom = true;
			}
		}
	}

	private void verifyUidNameSpace() {
		String uidNameSpace = uidNameSpaceText.getText().toString().trim();
		if (!TextUtils.isEmpty(uidNameSpace) && !uidNameSpace.equals(uidNameSpaceInitData)) {
			if (!uidNameSpace.matches("^[0-9a-fA-F]{20}$")) {
				errorMessage.add(getResources().getString(R.string.error_uid_namespace_format));
			} else {
				byte[] prefixBytes = "AT+ENID".getBytes();
				byte[] nameSpaceBytes = UUID2bytesUtils.hexStringToBytes(uidNameSpace);
				byte[] uidNameSpaceValues = new byte[prefixBytes.length + nameSpaceBytes.length];
				System.arraycopy(prefixBytes, 0, uidNameSpaceValues, 0, prefixBytes.length);
				System.arraycopy(nameSpaceBytes, 0, uidNameSpaceValues, prefixBytes.length, nameSpaceBytes.length);
				GlobalVariables.uidNameSpaceValues = uidNameSpaceValues;
				GlobalVariables.showWriteUidNameSpace = true;
			}
		}
	}

	private void verifyChangeMode() {
		if (modelPosition != defaultModelPosition) {
			GlobalVariables.showChangeModel = true;
			byte[] prefixBytes = "AT+BROD".getBytes();
			byte modeByte = (byte) modelPosition;
			byte[] modelValues = new byte[prefixBytes.length + 1];
			System.arraycopy(prefixBytes,0,modelValues,0,prefixBytes.length);
			modelValues[modelValues.length-1] = modeByte;
			GlobalVariables.modelValues = modelValues;
		}
	}

	private void modifyData() {
		// Every flag the verify methods can set is cleared first, so a value staged by an earlier,
		// cancelled or failed attempt is not written again. The tx power flag is left alone
		// because the spinner listener owns it.
		GlobalVariables.showWriteUUID = false;
		GlobalVariables.showWriteMajor = false;
		GlobalVariables.showWriteMinor = false;
		GlobalVariables.showWriteMeasuredPower = false;
		GlobalVariables.showWriteAdvertising = false;
		GlobalVariables.showWritePasscode = false;
		GlobalVariables.showWriteUrl = false;
		GlobalVariables.showChangeModel = false;
		GlobalVariables.showWriteUidNameSpace = false;
		GlobalVariables.showWriteUidCustom = false;

		InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard before dialogs appear.
		manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		
		verifyData();
	}

	private void verifyData() {
		devicesUuid = uuidText.getText().toString().trim();
		String major = majorText.getText().toString().trim();
		String minor = minorText.getText().toString().trim();
		String measured = measuredText.getText().toString().trim();
		String advert = advertisingText.getText().toString().trim();
		devicesNewPassword = passwordText.getText().toString().trim();
		String url = tv_device_whole_url.getText().toString().trim();
		// Each verifier either appends an error message or stages a payload with its flag; the
		// order of calls sets the order of lines in the error dialog. verifyResult must run last
		// because it reads the outcome of all of them.
		errorMessage.clear();
		verifyChangeMode();
		verifyUrl(url);
		verifyUidNameSpace();
		verifyUidCustom();
		String patternStr = "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$";
		verifyUUID(patternStr);
		verifyMajor(major);
		verifyMinor(minor);
		verifyMeasuredPower(measured);
		verifyAdvertString(advert);
		verifyNewPassword();
		verifyResult();
	}
	
	/**
	 * Errors take priority over staged writes; with no errors and no flag set, including the tx
	 * power flag from the spinner, a toast says there is nothing to write instead of asking for a
	 * password.
	 */
	private void verifyResult() {
		if (errorMessage.size() != 0) {
			showErrorDialog();
		} else if (!GlobalVariables.showChangeModel && !GlobalVariables.showWriteUrl &&
				!GlobalVariables.showWriteUidNameSpace && !GlobalVariables.showWriteUidCustom &&
				!GlobalVariables.showWriteAdvertising && !GlobalVariables.showWriteMajor
				&& !GlobalVariables.showWriteMeasuredPower && !GlobalVariables.showWriteMinor
				&& !GlobalVariables.showWritePasscode && !GlobalVariables.showWriteTxPower
				&& !GlobalVariables.showWriteUUID) {
			Toast.makeText(this, getResources().getString(R.string.nothing_to_write), Toast.LENGTH_SHORT).show();
		} else {
			showPasswordDialog();    
		}
	}

	/**
	 * Minor, like major, must fit 0..65535 and is sent big-endian. For example, 300 gives {0x01,
	 * 0x2C}. A number too large for an int is out of range too.
	 */
	private void verifyMinor(String minor) {
		if (!TextUtils.isEmpty(minor)) {
			try {
				devicesMinor = Integer.parseInt(minor);
			} catch (NumberFormatException e) {
				devicesMinor = -1;
			}
			boolean isValid = devicesMinor >= 0 && devicesMinor <= 65535;
			if (!isValid) {
				errorMessage.add(getResources().getString(R.string.error_minor));
			} else {
				// The baseline comparison is on text, so "0300" against a baseline of "300" still
				// stages a write.
				if (!minor.equals(minorInitData)) {
					GlobalVariables.minorValues = new byte[]{(byte) ((devicesMinor >> 8) & 0xff),
							(byte) (devicesMinor & 0xff)};
					GlobalVariables.showWriteMinor = true;
				}
			}
		}
	}

	/**
	 * Same rules as verifyMinor: empty input is skipped, 0..65535 is accepted, and the value is
	 * sent high byte first, so 4660 gives {0x12, 0x34} and 65535 gives {0xFF, 0xFF}.
	 */
	private void verifyMajor(String major) {
		if (!TextUtils.isEmpty(major)) {
			try {
				devicesMajor = Integer.parseInt(major);
			} catch (NumberFormatException e) {
				devicesMajor = -1;
			}
			boolean isValid = devicesMajor >= 0 && devicesMajor <= 65535;
			if (!isValid) {
				errorMessage.add(getResources().getString(R.string.error_major));
			} else {
				if (!major.equals(majorInitData)) {
					GlobalVariables.majorValues = new byte[]{(byte) ((devicesMajor >> 8) & 0xff),
							(byte) (devicesMajor & 0xff)};
					GlobalVariables.showWriteMajor = true;
				}
			}
		}
	}

	private void verifyUUID(String patternStr) {
		// An empty UUID field is skipped. Otherwise it must be 32 hex digits in 8-4-4-4-12 groups;
		// the baseline comparison is case-sensitive, so retyping the same UUID in lower case
		// stages a write.
		if (!TextUtils.isEmpty(devicesUuid) && !devicesUuid.matches(patternStr)) {
			errorMessage.add(getResources().getString(R.string.error_uuid_format));
		} else {
			if (!TextUtils.isEmpty(devicesUuid)) {
				if (!devicesUuid.equals(uuidInitData)) {
					GlobalVariables.uuidValues = UUID2bytesUtils.uuid2Bytes(devicesUuid);
					GlobalVariables.showWriteUUID = true;
				}
			}
		}
	}

	private void verifyNewPassword() {
		if (!TextUtils.isEmpty(devicesNewPassword)) {
			// The rule counts characters, not bytes: exactly 12 characters are required and are
			// sent as the bytes of the platform default charset.
			boolean isValid = devicesNewPassword.length() == 12;
			if (!isValid) {
				errorMessage.add(getResources().getString(R.string.password_not_match));
			} else {
				if (!devicesNewPassword.equals(passwordInitData)) {
					GlobalVariables.newPassWordvalues = devicesNewPassword.getBytes();
					GlobalVariables.showWritePasscode = true;
				}
			}
		}
	}
	
	/**
	 * The advertising value must be 1..100 and is sent as one byte; a number too large for an int
	 * is out of range too.
	 */
	private void verifyAdvertString(String advert) {
		if (!TextUtils.isEmpty(advert)) {
			try {
				devicesAdvert = Integer.parseInt(advert);
			} catch (NumberFormatException e) {
				devicesAdvert = 0;
			}
			boolean isValid = devicesAdvert >= 1 && devicesAdvert <= 100;
			if (!isValid) {
				errorMessage.add(getResources().getString(R.string.error_advertising));
			} else {
				if (!advert.equals(advertisingInitData)) {
					GlobalVariables.advertisingValues = new byte[] { (byte) (devicesAdvert&0xff)};
					GlobalVariables.showWriteAdvertising = true;
				}
			}
		}
	}
	
	/**
	 * Measured power must be -128..0, the range of the signed byte it is stored as, so -59 becomes
	 * 0xC5.
	 * Non-numeric text becomes an error entry instead of throwing.
	 */
	private void verifyMeasuredPower(String measured) {
		if (!TextUtils.isEmpty(measured)) {
			try {
				devicesMeasured = Integer.parseInt(measured);
				boolean isValid = devicesMeasured>= -128 && devicesMeasured <= 0;
				if (!isValid) {
					errorMessage.add(getResources().getString(R.string.error_measured_power));
				} else {
					// Only a value whose text differs from the baseline is staged.
					if (!measured.equals(measuredInitData)) {
						GlobalVariables.measuredValues = new byte[] { (byte) (devicesMeasured&0xff)};
						GlobalVariables.showWriteMeasuredPower = true;
					}
				}
			} catch (NumberFormatException e) {
				errorMessage.add(getResources().getString(R.string.error_measured_input));
				e.printStackTrace();
			}
		}
	}
	
	private void showErrorDialog() {
		// The error lines are shown as list items whose click handler does nothing.
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.error_message))
		.setItems(errorMessage.toArray(new CharSequence[errorMessage.size()]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.create()
		.show();
	}
	
	private void showPasswordDialog() {
		LinearLayout dialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_password, null);
		final EditText passwordText = (EditText) dialogView.findViewById(R.id.et_password_dialog);
		final TextView errorView = (TextView) dialogView.findViewById(R.id.tv_password_dialog);
		// The password field is prefilled with the stored password from initData.
		passwordText.setText(fullPassword);
		errorView.setText("");
		passwordText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					errorView.setText("");
				}
			}
		});
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(getResources().getString(R.string.password_dialog_title));
		dialog.setContentView(dialogView);
		final Button cancleButton = (Button) dialogView.findViewById(R.id.btn_password_cancle);
		final Button okButton = (Button) dialogView.findViewById(R.id.btn_password_ok);
		dialog.show();
		cancleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling drops every staged write except tx power and puts the mode spinner
				// back on the device's mode, which runs setBroadModelSelect again and restores the
				// matching sections.
				GlobalVariables.showWriteUUID = false;
				GlobalVariables.showWriteMajor = false;
				GlobalVariables.showWriteMinor = false;
				GlobalVariables.showWriteMeasuredPower = false;
				GlobalVariables.showWriteAdvertising = false;
				GlobalVariables.showWritePasscode = false;
				GlobalVariables.showWriteUrl = false;
				GlobalVariables.showChangeModel = false;
				GlobalVariables.showWriteUidCustom = false;
				GlobalVariables.showWriteUidNameSpace = false;
				broadModelSpinner.setSelection(defaultModelPosition);
				dialog.dismiss();
			}
		});
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String passwordString = passwordText.getText().toString().trim();
				if (!TextUtils.isEmpty(passwordString)) {
					// The write is started before the wait dialog opens, so the 25 second time-out
					// counts from the send.
					writeAprilBeacon(passwordText, errorView);
					showModifyProgress();
					dialog.dismiss();
				} else {
					Toast.makeText(AprilBeaconDetailActivity.this, 
							getResources().getString(R.string.password_not_empty), 
							Toast.LENGTH_SHORT).show();
				}
			}

			private void writeAprilBeacon(EditText passwordEt, TextView wrongTipTv) {
				wrongTipTv.setText("");
				// The auth payload is "AT+AUTH" followed by the typed password as bytes; only this
				// command is written here, and the staged values stay in GlobalVariables.
				String passwordData = "AT+AUTH" + passwordEt.getText().toString().trim();
				byte[] passwordBytes = passwordData.getBytes();
				BeaconConnection.writeValue(Constants.BEACON_SERVICE_UUID, Constants.BEACON_PASSWORD, passwordBytes, UartService.class.getSimpleName());
			}
		});
	}
	
	private void showModifyProgress() {
		mModifyProgress = new ProgressDialog(this);
		mModifyProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mModifyProgress.setMessage(getResources().getString(R.string.waiting));
		mModifyProgress.setCancelable(false);
		mModifyProgress.setIndeterminate(false);
		mModifyProgress.show();
		// After MODIFY_TIME_OUT the dialog is only dismissed with a time-out toast if no callback
		// has already closed it.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mModifyProgress.isShowing()) {
					Toast.makeText(AprilBeaconDetailActivity.this, getResources().getString(R.string.operation_time_out), Toast.LENGTH_LONG).show();
					mModifyProgress.dismiss();
				}
			}
		}, MODIFY_TIME_OUT);
	}
	
	private void showConnectProgress() {
		mConnectProgress = new ProgressDialog(this);
		mConnectProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mConnectProgress.setMessage(getResources().getString(R.string.device_info_read));
		mConnectProgress.setCancelable(false);
		mConnectProgress.setIndeterminate(false);
		mConnectProgress.show();
		// The time-out always fires, but connErrorSet acts only if the read callback has not
		// already dismissed the dialog.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				connErrorSet(getResources().getString(R.string.timeOut_readInfo));
			}
		}, CONNECT_TIME_OUT);
	}

	private void connErrorSet(String error) {
		if (mConnectProgress != null && mConnectProgress.isShowing()) {
			Toast.makeText(AprilBeaconDetailActivity.this, 
					error, 
					Toast.LENGTH_LONG).show();
			mConnectProgress.dismiss();
			// On a time-out the baselines come from whatever the form holds, usually the intent
			// values, so those are not staged as changes.
			getInitData();
		}
	}
	
	private void getInitData() {
		uuidInitData = uuidText.getText().toString().trim();
		majorInitData = majorText.getText().toString().trim();
		minorInitData = minorText.getText().toString().trim();
		measuredInitData = measuredText.getText().toString().trim();
		advertisingInitData = advertisingText.getText().toString().trim();
		// The password baseline is the new-password field, which only code in this class fills, so
		// any 12-character entry differs from it.
		passwordInitData = passwordText.getText().toString().trim();
		txPowerInitData = txPowerSpinner.getSelectedItemPosition();
		urlInitData = tv_device_whole_url.getText().toString().trim();
		uidNameSpaceInitData = uidNameSpaceText.getText().toString().trim();
		uidCustomInitData = uidCustomText.getText().toString().trim();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		//设置页面关闭的时候也断开连接
		BeaconConnection.close();
	}

}
