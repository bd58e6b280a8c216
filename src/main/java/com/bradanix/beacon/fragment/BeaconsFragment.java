/*
 * Shows a pull-to-refresh list of beacons drawn from the shared GlobalVariables.beacons list and
 * redrawn each time a registered broadcast arrives. The receiver is registered in onStart and
 * unregistered in onStop. It updates isWhitelistEmpty and noBeaconsTime and then calls
 * notifyDataSetChanged. The adapter's getCount reads those flags to choose between the progress,
 * empty and list views, and copies the shared list into mBeacons, which getView and item clicks
 * index into. Pull-to-refresh empties both lists and resets the no-beacons timer, and the filter
 * button opens the whitelist screen only when stored UUIDs exist.
 */
package com.bradanix.beacon.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prilarex.aprilbrothersdk.Beacon;
import com.bradanix.beacon.R;
import com.bradanix.beacon.activity2.AprilBeaconDetailActivity;
import com.bradanix.beacon.activity2.MainActivity;
import com.bradanix.beacon.activity2.WhiteListActivity;
import com.bradanix.beacon.activity2.WhiteAddActivity;
import com.bradanix.beacon.db.dao.NewIBeaconDao;
import com.bradanix.beacon.globalvariables.GlobalVariables;
import com.bradanix.beacon.ui.PullToRefreshListView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The fragment of collecting all the stuff iBeacon
 */
@SuppressLint("NewApi")
public class BeaconsFragment extends Fragment implements View.OnClickListener {
	
	private MyListAdapter lisAdapter;
	private PullToRefreshListView beaconView;
	/**
	 * Copy of GlobalVariables.beacons made in getCount; rows and clicks read this copy rather than
	 * the shared list, so they see the same items the count was taken from.
	 */
	private ArrayList<Beacon> mBeacons;
	private RelativeLayout emptyLayout;
	private RelativeLayout progressLayout;
	private TextView addWhitelistView;
	private TextView countView;
	private Button  filterButton;
	private TextView emptyNoticeView;
    private static final String TAG = "BeaconsFragment";
	/**
	 * Set by pull-to-refresh so the next getCount leaves the progress view hidden while the list
	 * is empty; getCount sets it back to false on every call.
	 */
	private boolean isRefresh = false;
	/**
	 * When true, getCount shows the whitelist-none notice and leaves mBeacons as it was. It is set
	 * from the stored UUID list in onStart and from the broadcasts.
	 */
	private boolean isWhitelistEmpty = false;
	/**
	 * elapsedRealtime of the first update broadcast that found the shared list empty, or 0 once
	 * beacons are present or after a refresh.
	 */
	private long noBeaconsTime = 0;
    private String countLabel,listNone;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		isWhitelistEmpty = false;
		
		// Must run before the adapter draws, because getCount appends to countLabel.
		initResource();
		View beaconsLayout = inflater.inflate(R.layout.fragment_beacons, container,false);
		
		emptyLayout = (RelativeLayout) beaconsLayout.findViewById(R.id.rl_fragment_beacons_nobeacons);
		emptyLayout.setVisibility(View.GONE);
		addWhitelistView = (TextView) beaconsLayout.findViewById(R.id.tv_beacons_list_item_fragment_nobeacons_add);
		addWhitelistView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isWhitelistEmpty = false;
				Intent intent = new Intent(getActivity(),WhiteAddActivity.class);
				startActivity(intent);				
			}
		});
		
		// Created before the adapter is attached, since getCount can return mBeacons.size() before
		// any copy is taken.
		mBeacons = new ArrayList<Beacon>();
		progressLayout = (RelativeLayout) beaconsLayout.findViewById(R.id.ll_beacons_progress);
		progressLayout.setVisibility(View.VISIBLE);
		countView = (TextView) beaconsLayout.findViewById(R.id.tv_beaocnsfragment_count);
		lisAdapter = new MyListAdapter();
		beaconView = (PullToRefreshListView) beaconsLayout.findViewById(R.id.lv_beacons);
		beaconView.setAdapter(lisAdapter);
		beaconView.setHeaderDividersEnabled(false);
		beaconView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// Reads from the copy made in getCount, so the position matches the rows that were
				// drawn.
				Beacon beacon = mBeacons.get(position);
				BluetoothDevice device = deviceFromBeacon(beacon);
				
				String uuid = beacon.getProximityUUID();
				int major = beacon.getMajor();
				int minor = beacon.getMinor();
				Intent intent = new Intent(getActivity(),AprilBeaconDetailActivity.class);
				Bundle b = new Bundle();
				
				// The detail screen gets the device as a parcelable plus uuid, major and minor as
				// separate extras.
				intent.putExtra("broadModel", "iBeacon");
				b.putParcelable("device", device);
				intent.putExtras(b);
				intent.putExtra("uuid", uuid);
				intent.putExtra("major", major);
				intent.putExtra("minor", minor);
				startActivity(intent);
				
			}
		});
		beaconView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// Both the copy and the shared list are emptied, and the timer is reset, so the
				// empty notice waits another full second before it can appear.
				isRefresh = true;
				noBeaconsTime = 0;
				mBeacons.clear();
				GlobalVariables.beacons.clear();
				lisAdapter.notifyDataSetChanged();
				beaconView.onRefreshComplete();
			}
		});
		filterButton = (Button) beaconsLayout.findViewById(R.id.btn_beacons_toFilter);
		filterButton.setOnClickListener(this);
		emptyNoticeView = (TextView)beaconsLayout.findViewById(R.id.tv_fragment_beacons_nobeacons_notice);
		
		return beaconsLayout;
	}
	
	@Override
	public void onStart() {
		// Sets the whitelist flag from the stored UUIDs before the first broadcast arrives; a null
		// or empty list counts as empty.
		NewIBeaconDao dao = new NewIBeaconDao(getActivity());
		List<String> lists = dao.findAllUUID();
		if (lists != null && lists.size() > 0) {
			isWhitelistEmpty = false;
		} else {
			isWhitelistEmpty = true;
		}
		// Paired with unregisterReceiver in onStop, so updates are handled only while the fragment
		// is started.
		getActivity().registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
		super.onStart();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_beacons_toFilter:
			NewIBeaconDao dao = new NewIBeaconDao(getActivity());
			List<String> lists = dao.findAllUUID();
			// Same emptiness test as onStart: with no stored UUIDs, a toast is shown instead of
			// opening the list.
			if (lists == null || lists.size() <= 0) {
				Toast.makeText(getActivity(), listNone, Toast.LENGTH_LONG).show();
			} else {
				startActivity(new Intent(getActivity(),WhiteListActivity.class));
			}
			break;
		}

	}

	private void initResource() {
		Resources res = getResources();
		listNone = res.getString(R.string.whitelist_none);
		countLabel = res.getString(R.string.count);
	}
	/**
	 * for convert the Beacon object to bluetoothdevice
	 */
	private BluetoothDevice deviceFromBeacon(Beacon beacon) { 
		// The device is looked up from the beacon's MAC address; Android's getRemoteDevice throws
		// IllegalArgumentException if the string is not a valid address.
		BluetoothAdapter adapter = ((BluetoothManager)getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		return adapter.getRemoteDevice(beacon.getMacAddress());
	}


	/**
	 * for UI thread update  based on the signal to show UI
	 */
	private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
		
			@Override
			public void onReceive(Context context, Intent intent) {
			    String action = intent.getAction();
				if (action.equals(MainActivity.ACTION_UPDATA)) {
					// Example: the first empty update at 5000 ms stores 5000, and later empty
					// updates keep it; getCount at 6200 ms sees 1200 > 1000 and shows the empty
					// layout. Any update with beacons puts it back to 0.
					if (GlobalVariables.beacons.size() == 0 && noBeaconsTime == 0) {
						noBeaconsTime = SystemClock.elapsedRealtime();
						Log.i(TAG, "noBeaconsTime = " + noBeaconsTime);
					}
					if (GlobalVariables.beacons.size() > 0) {
						noBeaconsTime = 0;
					}
					// Any update broadcast clears the whitelist-empty state, so the list view
					// replaces the notice on the next redraw.
					isWhitelistEmpty = false;
					lisAdapter.notifyDataSetChanged();
					
				}
			   if (action.equals(MainActivity.ACTION_WHITE_LIST_NONE)) {
					isWhitelistEmpty = true;
					lisAdapter.notifyDataSetChanged();
				}
			   if (action.equals(DevicesFragment.ACTION_WHITE_LIST_NOT_NONE)) {
				   Log.i(TAG,"ACTION_WHITE_LIST_NOT_NONE");
					isWhitelistEmpty = false;
					lisAdapter.notifyDataSetChanged();
				}
			}
		};
		
		/**
		 * Lists the three actions the receiver tests for; an action missing here would never reach
		 * onReceive.
		 */
		private static IntentFilter makeGattUpdateIntentFilter() {
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(MainActivity.ACTION_UPDATA);
			intentFilter.addAction(MainActivity.ACTION_WHITE_LIST_NONE);
			intentFilter.addAction(DevicesFragment.ACTION_WHITE_LIST_NOT_NONE);
			return intentFilter;
		}
	
	/**
	 * UI thread write
	 */
	class MyListAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			// getCount also switches view visibility and refreshes the copy, so every
			// notifyDataSetChanged redraws the whole screen state as well as the rows.
			if (isWhitelistEmpty) {
				emptyLayout.setVisibility(View.VISIBLE);
				progressLayout.setVisibility(View.GONE);
				emptyNoticeView.setText(getResources().getString(R.string.whitelist_none));
			} else {
				if (GlobalVariables.beacons.size() > 0) {
					progressLayout.setVisibility(View.GONE);
					countView.setText(countLabel+GlobalVariables.beacons.size());
				} else {
					if (!isRefresh) {
						progressLayout.setVisibility(View.VISIBLE);
					}
					countView.setText(countLabel+GlobalVariables.beacons.size());
				}
				// A nonzero timer means the list has been empty since at least one update;
				// otherwise the empty layout is hidden.
				if (noBeaconsTime != 0) {
					// The empty notice appears only after more than 1000 ms with no beacons.
					if (SystemClock.elapsedRealtime() - noBeaconsTime > 1000) {
						emptyLayout.setVisibility(View.VISIBLE);
						progressLayout.setVisibility(View.GONE);
					}
				} else {
					emptyLayout.setVisibility(View.GONE);
				}
				
				// ArrayList.clone makes a shallow copy, so later changes to the shared list don't
				// shift positions in mBeacons.
				mBeacons = (ArrayList<Beacon>) GlobalVariables.beacons.clone();
			}
			isRefresh = false;
			return mBeacons.size();
		}
		@Override
		public Object getItem(int position) {
			// Rows and clicks take beacons straight from mBeacons, so getItem and getItemId aren't
			// used for lookups here.
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A new row is inflated and its views are cached in a ViewHolder only when no recycled
			// row is passed in; recycled rows reuse the cached views.
			if (convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.beacons_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.name = (TextView) convertView.findViewById(R.id.tv_beacon_list_item_fragment_name);
				viewHolder.mac = (TextView) convertView.findViewById(R.id.tv_beacon_list_item_fragment_mac);
				viewHolder.uuid = (TextView) convertView.findViewById(R.id.tv_beacon_list_item_fragment_uuid);
				viewHolder.major = (TextView) convertView.findViewById(R.id.tv_beacon_list_item_fragment_major);
				viewHolder.minor = (TextView) convertView.findViewById(R.id.tv_beacon_list_item_fragment_minor);
				viewHolder.rssi = (TextView) convertView.findViewById(R.id.tv_beacon_list_item_fragment_rssi);
				viewHolder.distance = (TextView) convertView.findViewById(R.id.tv_beacon_list_item_fragment_distance);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Beacon beacon = mBeacons.get(position);
			// The name comes from the BluetoothDevice for the MAC, not from the beacon itself.
			viewHolder.name.setText(deviceFromBeacon(beacon).getName());
			viewHolder.mac.setText("Mac:" + beacon.getMacAddress());
			viewHolder.uuid.setText("UUID:" + beacon.getProximityUUID().toUpperCase());
			viewHolder.major.setText("Major:" + beacon.getMajor());
			viewHolder.minor.setText("Minor:" + beacon.getMinor());
			viewHolder.rssi.setText("Rssi:" + beacon.getRssi());
			// Keeps 0 if the formatted text can't be parsed back, so the row still shows a
			// distance.
			double roundedDistance = 0;
			try {
				double distance = beacon.getDistance();
				// fixed '.' separator so the text can be parsed back in any locale
				DecimalFormat df = new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US));
				String formattedDistance = df.format(distance);
				roundedDistance = Double.valueOf(formattedDistance);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			viewHolder.distance.setText("Distance:" + roundedDistance + "m");
			return convertView;
		}

	}
	class ViewHolder {
		TextView name;
		TextView mac;
		TextView uuid;
		TextView major;
		TextView minor;
		TextView rssi;
		TextView distance;
	}
	@Override
	public void onStop() {
		// Hides the spinner on stop; the receiver is unregistered before super.onStop.
		if (progressLayout.getVisibility() == View.VISIBLE) {
			progressLayout.setVisibility(View.GONE);
		}
		getActivity().unregisterReceiver(UARTStatusChangeReceiver);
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
}
