/*
 * Hosts a three-tab screen (beacons, devices, settings) that swaps fragments into one content
 * container and runs beacon ranging for the beacons tab. On creation it copies old saved beacons
 * into the NewIBeaconDao store once, builds the views and BeaconManager, and opens on the devices
 * tab with ranging disconnected. onStart connects and ranges every stored UUID; onStop and the
 * devices or settings tabs disconnect. Ranging results are merged into the shared
 * GlobalVariables.beacons list, sorted, and announced with an ACTION_UPDATA broadcast, or with
 * ACTION_WHITE_LIST_NONE when no UUID is stored. It also reads a payload from a launching NFC
 * intent and needs two back presses to exit.
 */
package com.bradanix.beacon.activity2;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prilarex.aprilbrothersdk.Beacon;
import com.prilarex.aprilbrothersdk.BeaconManager;
import com.prilarex.aprilbrothersdk.Region;
import com.bradanix.beacon.R;
import com.bradanix.beacon.comparator.ComparatorBeacon;
import com.bradanix.beacon.db.dao.IBeaconDao;
import com.bradanix.beacon.db.dao.NewIBeaconDao;
import com.bradanix.beacon.domain.IBeaconEntity;
import com.bradanix.beacon.fragment.BeaconsFragment;
import com.bradanix.beacon.fragment.DevicesFragment;
import com.bradanix.beacon.fragment.SetFragment;
import com.bradanix.beacon.globalvariables.GlobalVariables;
import com.bradanix.beacon.util.RandomUtil;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements View.OnClickListener {

	protected static final String TAG = "MainActivity";
	/**
	 * Static, so it is shared by every instance of this activity; it is true for the 2000 ms after
	 * a first back press, during which a second press finishes the activity.
	 */
	private static Boolean isExit = false;
	private BluetoothAdapter mBluetoothAdapter;
	private BeaconManager beaconManager;
	private static final long SCAN_PERIOD = 2000;
	private long lastTime = 0;
	/**
	 * Broadcast action sent after each non-empty ranging result, once GlobalVariables.beacons has
	 * been merged and sorted.
	 */
	public static final String ACTION_UPDATA = "com.bradanix.beacon.activity2.MainActivity.ACTION_UPDATA";
	/**
	 * Broadcast action sent when ranging starts but no UUID is stored to range.
	 */
	public static final String ACTION_WHITE_LIST_NONE = "com.bradanix.beacon.activity2.MainActivity.ACTION_WHITE_LIST_NONE";
	private LinearLayout beaconsLayout;
	private LinearLayout devicesLayout;
	private LinearLayout setLayout;
	/**
	 * The three fragments are created once in initView and reused on every tab switch, so each
	 * keeps its instance between switches.
	 */
	private android.app.Fragment beaconsFragment;
	private android.app.Fragment devicesFragment;
	private android.app.Fragment setFragment;
	private android.app.FragmentManager fragmentManager;
	/**
	 * Reassigned before every switch because a FragmentTransaction can be committed only once.
	 */
	private android.app.FragmentTransaction fragmentTransaction;
	
	private ImageView beaconsImage;
	private ImageView devicesImage;
	private ImageView setImage;
	private TextView beaconsText;
	private TextView devicesText;
	private TextView setText;

	/**
	 * Request code matched in onRequestPermissionsResult.
	 */
	private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity2_main);
		SharedPreferences prefs = getSharedPreferences("AprilBeacon", MODE_PRIVATE);
		Intent intent = getIntent();
        // getDataString returns the intent's data URI as text, or null for a plain launcher start,
        // so the NFC branch runs only when the activity was opened with data.
        String dataString = getIntent().getDataString();
        if (dataString != null) {
            // get data
            Log.d("data tag read", dataString);
            // Only this exact URI is treated as a tag, and readNFCIntent's result is only logged.
            if (dataString.equals("vnd.android.nfc://ext/bradanix.com:beacon_id")) {
                // process data
                Log.d("Details read from tag", readNFCIntent(intent));
            }
        }
		// One-time migration guarded by isFirstIn, which defaults to true: every name and UUID
		// from IBeaconDao is added to NewIBeaconDao, then the flag is saved as false so later
		// launches skip the copy.
		if (prefs.getBoolean("isFirstIn", true)) {
			List<IBeaconEntity> oldList = new IBeaconDao(this).findAll();
			NewIBeaconDao newIBeaconDao = new NewIBeaconDao(this);
			if (oldList != null && oldList.size() > 0)
				for (IBeaconEntity iBeacon : oldList) {
					newIBeaconDao.add(iBeacon.getName(), iBeacon.getUuid());
				}
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("isFirstIn", false);
			editor.commit();
		}

		// Use this check to determine whether BLE is supported on the device.
		// Then you can
		// selectively disable BLE-related features.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			// Without BLE the views, fragments and BeaconManager are never set up.
			Toast.makeText(this, R.string.bluetooth_not_support,
					Toast.LENGTH_SHORT).show();
		} else {
			try {
				initView();
				fragmentManager = getFragmentManager();
				fragmentTransaction = fragmentManager.beginTransaction();
				// The beacons fragment is committed first and then replaced below by the devices
				// fragment, because the devices fragment, being new, is not yet visible, so the
				// screen opens on the devices tab.
				fragmentTransaction.replace(R.id.rl_content, beaconsFragment);
				fragmentTransaction.commitAllowingStateLoss();
				// Must run before the disconnect call below, which uses beaconManager.
				initBeaconManager();
				beaconsImage.setImageResource(R.drawable.beacons_normal);
				devicesImage.setImageResource(R.drawable.devices_selected);
				setImage.setImageResource(R.drawable.set_normal);
				beaconsText.setTextColor(getResources().getColor(R.color.guide_text));
				devicesText.setTextColor(getResources().getColor(R.color.holo_blue_light));
				setText.setTextColor(getResources().getColor(R.color.guide_text));
				if(!devicesFragment.isVisible()){
					fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.replace(R.id.rl_content, devicesFragment);
					fragmentTransaction.commitAllowingStateLoss();
				}
				// Mirrors a tap on the devices tab: ranging stops and the shared beacon list is
				// emptied, though onStart, which runs next, connects and ranges again.
				beaconManager.disconnect();
				GlobalVariables.beacons.clear();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}
		// Runs whether or not BLE is supported.
		checkVersion();
	}

	/**
	 * Android M Permission check
	 */
	private void checkVersion() {
		// API 23 is the first level with runtime permissions; on older levels the permission is
		// granted at install and no dialog appears.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("This app needs location access");
				builder.setMessage("Please grant location access so this app can detect beacons in the background.");
				builder.setPositiveButton(android.R.string.ok, null);
				// The request is made on dismiss, so it follows the explanation whether the user
				// taps OK or closes the dialog another way.
				builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@TargetApi(Build.VERSION_CODES.M)
					@Override
					public void onDismiss(DialogInterface dialog) {
						requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, PERMISSION_REQUEST_COARSE_LOCATION);
					}
				});
				builder.show();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_COARSE_LOCATION:
				// Only the first result is checked because a single permission is requested; an
				// interrupted request gives no result and counts as refused.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.d(TAG, "coarse location permission granted");
				} else {
					final AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Functionality limited");
					builder.setMessage("Since location access has not been granted, this app will not be able to discover beacons.");
					builder.setPositiveButton(android.R.string.ok, null);
					builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
						}
					});
					builder.show();
				}
				return;
		}
	}

	private void initBeaconManager() {
		checkBluetooth();
		beaconManager = new BeaconManager(this);
		// With SCAN_PERIOD at 2000 ms, this passes 1000 and 2000.
		beaconManager.setForegroundScanPeriod(SCAN_PERIOD / 2, SCAN_PERIOD);
		beaconManager.setRangingListener(new BeaconManager.RangingListener() {

			@Override
			public void onBeaconsDiscovered(Region region, List<Beacon> beacons) {
				// An empty result leaves the shared list as it is and sends no broadcast, so
				// beacons that stop reporting stay listed until a tab switch clears the list.
				if (beacons.size() > 0) {
					for (Beacon beacon : beacons) {
						// If an equal entry already exists, it is removed and the new object is
						// added, so the list keeps one entry per beacon holding its latest
						// reading.
						if (!GlobalVariables.beacons.contains(beacon))
							GlobalVariables.beacons.add(beacon);
						else {
							GlobalVariables.beacons.remove(beacon);
							GlobalVariables.beacons.add(beacon);
						}
					}
					// The list is re-sorted with ComparatorBeacon after every merge, before
					// receivers are notified.
					Collections.sort(GlobalVariables.beacons, new ComparatorBeacon());
					broadcastUpdate(ACTION_UPDATA);
				}
			}
		});
	}

	private void startRang() {
		// connect is asynchronous; ranging can start only in onServiceReady.
		beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
			@Override
			public void onServiceReady() {
				try {		
					List<String> uuids = new NewIBeaconDao(getApplicationContext()).findAllUUID();
					if (uuids != null && uuids.size() > 0){
						for(String uuid : uuids){
							// One region per stored UUID, each built with a fresh
							// RandomUtil.getRandomString(100) value and nulls for the last two
							// arguments.
							beaconManager.startRanging(new Region(RandomUtil.getRandomString(100), uuid, null, null));
						}
					}else{
						// A null or empty UUID list ranges nothing and tells receivers through
						// ACTION_WHITE_LIST_NONE.
						broadcastUpdate(ACTION_WHITE_LIST_NONE);
					}
				} catch (RemoteException e) {
					Log.e(TAG, "Cannot start ranging", e);
				}
			}
		});
	}

	/**
	 * Must run before any fragment transaction or click handling, because those read the fragment
	 * and view fields set here.
	 */
	private void initView() {
		beaconsFragment = new BeaconsFragment();
		devicesFragment = new DevicesFragment();
		setFragment = new SetFragment();
		
		beaconsLayout = (LinearLayout) findViewById(R.id.ll_tab_beacons);
		devicesLayout = (LinearLayout) findViewById(R.id.ll_tab_devices);
		setLayout = (LinearLayout) findViewById(R.id.ll_tab_set);
		beaconsLayout.setOnClickListener(this);
		devicesLayout.setOnClickListener(this);
		setLayout.setOnClickListener(this);
		
		beaconsImage = (ImageView) findViewById(R.id.iv_tab_beacons);
		devicesImage = (ImageView) findViewById(R.id.iv_tab_devices);
		setImage = (ImageView) findViewById(R.id.iv_tab_set);
		beaconsText = (TextView) findViewById(R.id.tv_tab_beacons);
		devicesText = (TextView) findViewById(R.id.tv_tab_devices);
		setText = (TextView) findViewById(R.id.tv_tab_set);
	}
	
	@Override
	public void onClick(View v) {
		// Each branch gives the tapped tab the selected icon and blue text and the others the
		// normal look, swaps in its fragment only when it is not already visible, and then starts
		// or stops ranging.
		switch (v.getId()) {
		case R.id.ll_tab_beacons:
			try {
				beaconsImage.setImageResource(R.drawable.beacons_selected);
				devicesImage.setImageResource(R.drawable.devices_normal);
				setImage.setImageResource(R.drawable.set_normal);		
				beaconsText.setTextColor(getResources().getColor(R.color.holo_blue_light));
				devicesText.setTextColor(getResources().getColor(R.color.guide_text));
				setText.setTextColor(getResources().getColor(R.color.guide_text));
				if(!beaconsFragment.isVisible()){
					fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.replace(R.id.rl_content, beaconsFragment);
					fragmentTransaction.commitAllowingStateLoss();
				}
				// Only the beacons tab ranges, and startRang runs on every tap of this tab, even
				// when its fragment is already shown.
				startRang();		
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
			break;
		case R.id.ll_tab_devices:
			try {
				beaconsImage.setImageResource(R.drawable.beacons_normal);
				devicesImage.setImageResource(R.drawable.devices_selected);
				setImage.setImageResource(R.drawable.set_normal);		
				beaconsText.setTextColor(getResources().getColor(R.color.guide_text));
				devicesText.setTextColor(getResources().getColor(R.color.holo_blue_light));
				setText.setTextColor(getResources().getColor(R.color.guide_text));
				if(!devicesFragment.isVisible()){
					fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.replace(R.id.rl_content, devicesFragment);
					fragmentTransaction.commitAllowingStateLoss();
				}
				// Stopping here and clearing the list means the beacons tab starts from an empty
				// list on its next visit.
				beaconManager.disconnect();
				GlobalVariables.beacons.clear();		
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
			break;
		case R.id.ll_tab_set:
			try {
				beaconsImage.setImageResource(R.drawable.beacons_normal);
				devicesImage.setImageResource(R.drawable.devices_normal);
				setImage.setImageResource(R.drawable.set_selected);		
				beaconsText.setTextColor(getResources().getColor(R.color.guide_text));
				devicesText.setTextColor(getResources().getColor(R.color.guide_text));
				setText.setTextColor(getResources().getColor(R.color.holo_blue_light));
				if(!setFragment.isVisible()){
					fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.replace(R.id.rl_content, setFragment);
					fragmentTransaction.commitAllowingStateLoss();
				}
				beaconManager.disconnect();
				GlobalVariables.beacons.clear();		
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
		
	}

	private void checkBluetooth() {
		// Initializes Bluetooth adapter.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// A null default adapter means there is no Bluetooth hardware, so a toast is shown and
		// enabling is skipped.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, getResources().getString(R.string.bluetooth_not_support),
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (!mBluetoothAdapter.isEnabled()) {
			// Turns the adapter on directly rather than through a system request dialog.
			mBluetoothAdapter.enable();
		}
	}
	
	private void broadcastUpdate(final String action) {
		// The intent carries only the action, with no extras.
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	@Override
	public void onStart() {
		// Called on every start, including right after onCreate, before super.onStart. Without
		// BLE there is no BeaconManager to range with.
		if (beaconManager != null) {
			startRang();
		}
		super.onStart();
	}

	@Override
	public void onStop() {
		// Pairs with the connect in onStart, so ranging runs only between start and stop.
		if (beaconManager != null) {
			beaconManager.disconnect();
		}
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	// 返回键委托方法
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitBy2Click();
		}
		// Every key, including back, is reported as unhandled by returning false, and super is not
		// called.
		return false;

	}

	/**
	 * Double Click to exit
	 */
	private void exitBy2Click() {
		// The first press sets the flag, shows a toast and schedules a reset after 2000 ms; a
		// second press inside that window finishes. For example, presses at 0 ms and 1500 ms exit,
		// while presses at 0 ms and 2500 ms only show the toast again.
		if (!isExit) {
			isExit = true;
			Toast.makeText(this, getString(R.string.toast_exist),
					Toast.LENGTH_SHORT).show();
			// The task runs on the Timer's own thread and only resets the static flag.
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {

				@Override
				public void run() {
					isExit = false;
				}
			}, 2000);
		} else {
			finish();
		}
	}

	// Tag Implementation Code

    String readNFCIntent(Intent intent) {
        // Stays empty when the intent is not ACTION_NDEF_DISCOVERED or carries no NDEF messages.
        String nfcDetails ="";
        String action = intent.getAction();

        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (messages != null) {
                NdefMessage[] ndefMessages = new NdefMessage[messages.length];
                for (int i = 0; i < messages.length; i++) {
                    ndefMessages[i] = (NdefMessage) messages[i];
                }
                // Only the first record of the first message is read; its whole payload is decoded
                // as UTF-8, with no leading bytes skipped.
                NdefRecord record = ndefMessages[0].getRecords()[0];
                byte[] payload = record.getPayload();
                nfcDetails = new String(payload, 0, payload.length,
                        Charset.forName("UTF-8"));
            }
        } else {
            Log.e("Tag intent", "Unknown intent " + intent.getAction());
        }
        return nfcDetails;
    }
}
