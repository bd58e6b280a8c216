/*
 * Scans for Bluetooth LE advertisements in repeating rounds, keeps the named devices that pass a
 * name filter, and shows them as a sortable list with a pull-to-refresh gesture. A background
 * thread posts REFRESH every 3 s. Each REFRESH starts a scan in an AsyncTask, and the scan is
 * stopped 3 s later. The scan callback parses each advertisement into the shared devices list.
 * That list is guarded by the fragment's monitor and copied into the adapter's snapshot, mDevices,
 * which the row, tap and long-press handlers index by position. Tapping a row opens a detail
 * screen, and a long press stores an iBeacon UUID through NewIBeaconDao.
 */
package com.bradanix.beacon.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradanix.beacon.R;
import com.bradanix.beacon.activity2.AprilBeaconDetailActivity;
import com.bradanix.beacon.comparator.ComparatorDeviceInformation;
import com.bradanix.beacon.comparator.ComparatorDeviceInformationByRssi;
import com.bradanix.beacon.db.dao.FilterNameDao;
import com.bradanix.beacon.db.dao.NewIBeaconDao;
import com.bradanix.beacon.domain.DeviceInfomation;
import com.bradanix.beacon.globalvariables.GlobalVariables;
import com.bradanix.beacon.ui.PullToRefreshListView;
import com.prilarex.aprilbrothersdk.utils.EddystoneUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Lint's API-level check is switched off for the whole class, which calls LE scan methods such as
 * startLeScan and stopLeScan.
 */
@SuppressLint("NewApi")
public class DevicesFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "DevicesFragment";
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Snapshot the list shows, replaced in setDeviceList; getView, deviceDetail and addWhiteList
     * index it by row position, so positions refer to this copy, not to devices.
     */
    private ArrayList<DeviceInfomation> mDevices;
    private MyListAdapter lisAdapter;
    /**
     * Working list written by addDevice under the fragment's lock; it holds at most one entry per
     * MAC address and is re-sorted on every insert.
     */
    private ArrayList<DeviceInfomation> devices;
    private TextView devicesNameView;
    private TextView deviceRssiView;
    /**
     * Exactly one of the two sort flags is true after any onClick; a new order only appears when
     * addDevice next sorts, because the message onClick sends only re-copies the current list.
     */
    private boolean isSortByName = true;
    private boolean isSortByRssi = false;
    private LinearLayout progressLayout;
    private TextView devicesCountView;
    private PullToRefreshListView beaconView;
    /**
     * Broadcast when the first UUID is stored into an empty stored list.
     */
    public static final String ACTION_WHITE_LIST_NOT_NONE = "com.bradanix.beacon.activity2.MainActivity.ACTION_WHITE_LIST_NOT_NONE";
    private String bleNotSupport;
    /**
     * Gates REFRESH handling: true from onCreateView/onStart until onStop, so no new scan round
     * starts while the fragment is stopped.
     */
    private boolean isRefresh;
    private String addSuccess;
    private String haveExist;
    private String countLabel;
    protected static final int REFRESH = 1;// 刷新消息
    private static final long SCAN_PERIOD = 3000; // Stops scanning after 3 seconds.
    /**
     * When true the timer thread keeps sleeping but posts no REFRESH messages; set in onStop,
     * cleared in onStart.
     */
    private boolean stopSearch = false;
    private static final int STOP = 2; // 停止搜索
    private Thread refreshThread;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Loads the strings first, so the not-supported toast in enableBle already has its text.
        initResource();
        devices = new ArrayList<DeviceInfomation>();
        mDevices = new ArrayList<DeviceInfomation>();// 解析数据后的蓝牙队列
        isRefresh = true;//刷新标志位
        View bleDeviceView = inflater.inflate(R.layout.fragment_devices, container, false);
        initView(bleDeviceView);
        enableBle();
        // The first scan starts right away; the thread started below then requests more rounds
        // every 3 s until onDestroyView.
        addBluetoothInfo();
        initListData(bleDeviceView);
        // The refresh loop lives until onDestroyView interrupts it; a new thread is created each
        // time the view is created.
        refreshThread = new Thread(mRunnable);
        refreshThread.start();
        return bleDeviceView;
    }

    /**
     * Wires the list: tap opens details, long press stores a UUID, and pull-to-refresh empties
     * every list so rows are rebuilt from the following scan rounds.
     */
    private void initListData(View bleDeviceView) {
        lisAdapter = new MyListAdapter();
        beaconView = (PullToRefreshListView) bleDeviceView.findViewById(R.id.lv_fragment_devices_devicelist);
        beaconView.setAdapter(lisAdapter);
        beaconView.setHeaderDividersEnabled(false);// 去除粗线条
        beaconView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> parent, View view,
                    int position, long id) {
                deviceDetail(position);
            }
        });
        beaconView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                addWhiteList(position);
                return true;
            }
        });
        beaconView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clears the snapshot and the working list together, so cleared devices cannot
                // return on the next copy.
                lisAdapter.clearDeviceList();
                beaconView.onRefreshComplete();
            }
        });
    }

    /**
     * Asks the system to show its enable-Bluetooth dialog when the adapter is off; request code 1
     * is passed to startActivityForResult.
     */
    private void enableBle() {
/*
     * Ensures Bluetooth is available on the device and it is enabled. If not,
	 * displays a dialog requesting user permission to enable Bluetooth.
	 */
        // Initializes Bluetooth adapter.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null default adapter means the device has no Bluetooth, so only the toast is shown.
        if (mBluetoothAdapter == null) {
            Toast.makeText(getActivity(), bleNotSupport, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {// 启动蓝牙
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }
    }

    /*
     * 功能：初始化View
     */
    private void initView(View bleDeviceView) {
        devicesNameView = (TextView) bleDeviceView.findViewById(R.id.tv_header_devices_name);
        deviceRssiView = (TextView) bleDeviceView.findViewById(R.id.tv_header_devices_rssi);
        devicesNameView.setOnClickListener(this);
        deviceRssiView.setOnClickListener(this);
        progressLayout = (LinearLayout) bleDeviceView.findViewById(R.id.ll_fragment_device_progress);
        devicesCountView = (TextView) bleDeviceView.findViewById(R.id.tv_devicesfragment_count);
    }

    /**
     * User-added name fragments, reloaded from FilterNameDao in every onStart so edits made
     * elsewhere apply when the fragment returns.
     */
    private List<String> filterList;

    /**
     * 过滤设备：名字包含内置名字或用户添加的过滤名字
     *
     * @param name
     * @return
     */
    private boolean checkName(String name) {

        String[] names = GlobalVariables.names;
        for (int i = 0; i < names.length; i++) {
            if (name.contains(names[i])) {// 验证名字包含内置Proxiot设备
                return true;
            }
        }
        for (int i = 0; i < filterList.size(); i++) {
            if (name.contains(filterList.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one DeviceInfomation from an advertisement and replaces any older entry for the same
     * address; synchronized on the fragment, the same lock setDeviceList and clearDeviceList take.
     */
    private synchronized void addDevice(BluetoothDevice device, byte[] scanRecord, int rssi) {
        // Unnamed devices are dropped because the filter works only on names.
        if (device.getName() == null || device.getName().isEmpty()) {
            return;
        }
        if (checkName(device.getName())) {
            // EddystoneUtils.getFrameType picks the parsing branch; only the "iBeacon", "url" and
            // "uid" results produce a row.
            String type = EddystoneUtils.getFrameType(scanRecord);
            DeviceInfomation info = new DeviceInfomation();
            //采用自定义方式解析UUID
            info.setBroadModel(type);
            if (type.equals("iBeacon")) {
                String uuid = uuidFromScanRecord(scanRecord);
                // Big-endian 16-bit value from two unsigned bytes; bytes 0x01 and 0x2C give 1*256
                // + 44 = 300, and the 0xff mask keeps bytes above 0x7F from going negative.
                int major = (scanRecord[25] & 0xff) * 0x100 + (scanRecord[26] & 0xff);
                int minor = (scanRecord[27] & 0xff) * 0x100 + (scanRecord[28] & 0xff);
                info.setBroadModel(type);
                info.setDevice(device);
                info.setUuid(uuid);
                info.setRssi(rssi);
                info.setMajor(major);
                info.setMinor(minor);
            } else if (type.equals("url")) {
                info.setDevice(device);
                info.setRssi(rssi);
                info.setUrl(EddystoneUtils.decodeUrl(scanRecord));
            } else if (type.equals("uid")) {
                info.setDevice(device);
                info.setRssi(rssi);
                info.setUid(EddystoneUtils.getNamespaceUuid(scanRecord));
            } else {
                // Other frames carry nothing that a row shows, so they are not listed.
                return;
            }
            try {
                if (devices.size() == 0) {
                    devices.add(info);// 为空直接添加
                } else {
                    // Removing by address means a device that changes frame type replaces its row
                    // instead of adding a second one.
                    Iterator<DeviceInfomation> iterator = devices.iterator();// 移除同地址的旧记录
                    while (iterator.hasNext()) {
                        if (iterator.next().getDevice().getAddress().equals(info.getDevice().getAddress())) {
                            iterator.remove();
                        }
                    }
                    devices.add(info);
                }
            /**
             * 排序
             */
                if (isSortByName) {// 根据名字排序
                    Collections.sort(devices, new ComparatorDeviceInformation());
                }
                if (isSortByRssi) {// 根据信号排序
                    Collections.sort(devices, new ComparatorDeviceInformationByRssi());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Sent for every named result that passes the time throttle, even when the name filter
        // rejected it, so the adapter copy is refreshed often.
        handler.sendEmptyMessage(0);
    }

    /**
     * Copies the 16 bytes starting at offset 9 and splits their 32 hex digits 8-4-4-4-12; bytes
     * 0x00..0x0f give "00010203-0405-0607-0809-0a0b0c0d0e0f", in lower case, which callers
     * upper-case.
     */
    public String uuidFromScanRecord(byte[] scanRecord) {
        byte[] uuidByte = new byte[16];
        System.arraycopy(scanRecord, 9, uuidByte, 0, 16);
        String hexString = bytesToHex(uuidByte);
        return hexString.substring(0, 8) + "-" + hexString.substring(8, 12) + "-" + hexString.substring(12, 16) + "-"
                + hexString.substring(16, 20) + "-" + hexString.substring(20, 32);
    }

    final private static char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e',
            'f'};

    /**
     * Each byte becomes two lower-case digits; 0xA7 gives v = 167, high nibble 10 -> 'a', low
     * nibble 7 -> '7', so "a7"; the & 0xFF keeps the table index in 0..255.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /*
     * 功能：添加到白名单
     */
    private void addWhiteList(int position) {
        NewIBeaconDao dao = new NewIBeaconDao(getActivity());
        List<String> findAllUUID = dao.findAllUUID();
        DeviceInfomation deviceInfomation = mDevices.get(position);
        // Only iBeacon rows have a UUID to store.
        if (deviceInfomation.getUuid() == null) {
            return;
        }
        // With a non-empty stored list, adds the UUID only when absent and otherwise shows the
        // already-exists message.
        if (findAllUUID != null && findAllUUID.size() > 0) {
            if (!findAllUUID.contains(deviceInfomation.getUuid().toUpperCase())) {
                dao.add(deviceInfomation.getDevice().getName(), deviceInfomation.getUuid().toUpperCase());
                Toast.makeText(getActivity(), addSuccess, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), haveExist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Adding to an empty list also broadcasts ACTION_WHITE_LIST_NOT_NONE, so listeners
            // learn the list just became non-empty; later additions send no broadcast.
            if (findAllUUID.size() == 0) {
                dao.add(deviceInfomation.getDevice().getName(), deviceInfomation.getUuid().toUpperCase());
                Toast.makeText(getActivity(), addSuccess, Toast.LENGTH_SHORT).show();
                broadcastUpdate(ACTION_WHITE_LIST_NOT_NONE);
            }
        }
    }

    /**
     * Uses getResources, so it needs the fragment attached, as it is in onCreateView.
     */
    private void initResource() {
        bleNotSupport = getResources().getString(R.string.bluetooth_not_support);
        addSuccess = getResources().getString(R.string.whitrlist_add_success);
        haveExist = getResources().getString(R.string.whitelist_exist);
        countLabel = getResources().getString(R.string.count);
    }

    /**
     * Every intent carries the "device" parcelable and "broadModel"; only the iBeacon, url and uid
     * types add their own fields, so any other type sends just those two.
     */
    private void deviceDetail(int position) {
        DeviceInfomation deviceInfomation = mDevices.get(position);
        BluetoothDevice device = deviceInfomation.getDevice();
        String broadModel = deviceInfomation.getBroadModel();
        Intent intent = new Intent(getActivity(), AprilBeaconDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("device", device);
        intent.putExtras(bundle);
        intent.putExtra("broadModel", broadModel);
        if (broadModel.equals("iBeacon")) {
            String uuid = deviceInfomation.getUuid();
            int major = deviceInfomation.getMajor();
            int minor = deviceInfomation.getMinor();
            intent.putExtra("uuid", uuid);
            intent.putExtra("major", major);
            intent.putExtra("minor", minor);
        } else if (broadModel.equals("url")) {
            intent.putExtra("url", deviceInfomation.getUrl());
        } else if (broadModel.equals("uid")) {
            intent.putExtra("uid", deviceInfomation.getUid());
        }
        startActivity(intent);
    }

    /**
     * Highlights the chosen header, sets the matching sort flag and asks the handler to re-copy
     * the list.
     */
    @Override
    public void onClick(View v) {// 监听排序方式的按钮
        switch (v.getId()) {
            case R.id.tv_header_devices_name:
                devicesNameView.setBackgroundResource(R.drawable.my_btn_selected);
                deviceRssiView.setBackgroundResource(R.drawable.my_btn_background);
                isSortByRssi = false;
                isSortByName = true;
                handler.sendEmptyMessage(0);
                break;
            case R.id.tv_header_devices_rssi:
                isSortByRssi = true;
                isSortByName = false;
                devicesNameView.setBackgroundResource(R.drawable.my_btn_background);
                deviceRssiView.setBackgroundResource(R.drawable.my_btn_selected);
                handler.sendEmptyMessage(0);
                break;
        }

    }

    @Override
    public void onStart() {
        // Restarting re-enables both the timer's messages and REFRESH handling that onStop turned
        // off.
        stopSearch = false;
        isRefresh = true;
        FilterNameDao dao = new FilterNameDao(getActivity());
        filterList = dao.findAllName();
        super.onStart();
    }

    class ViewHolder {
        TextView name;
        TextView mac;
        TextView uuid;
        TextView major;
        TextView minor;
        TextView rssi;
    }

    /**
     * Ignores msg.what: every message, including the empty ones from addDevice, onClick and
     * endSearch, copies devices into the adapter.
     */
    private Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            lisAdapter.setDeviceList(devices);
            super.handleMessage(msg);
        }

        ;
    };

    @Override
    public void onDestroyView() {
        // Interrupting ends the refresh loop: sleep throws at once, or on its next call if the
        // interrupt lands between sleeps.
        refreshThread.interrupt();
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        // Stops the timer's messages, blocks new rounds, hides the progress view and stops any
        // scan that is still running.
        stopSearch = true;
        isRefresh = false;
        if (progressLayout.getVisibility() == View.VISIBLE) {
            progressLayout.setVisibility(View.GONE);
        }
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        super.onStop();
    }

    class MyListAdapter extends BaseAdapter {
        private ArrayList<DeviceInfomation> myDevices;

        /**
         * Clones under the fragment's lock so addDevice cannot change the list mid-copy; the clone
         * is shallow, so rows share DeviceInfomation objects with devices.
         */
        public void setDeviceList(ArrayList<DeviceInfomation> devices) {
            if (devices != null) {
                synchronized (DevicesFragment.this) {
                    myDevices = (ArrayList<DeviceInfomation>) devices.clone();
                }
                mDevices = myDevices;
                notifyDataSetChanged();
            }
        }

        /**
         * Clears only after a first setDeviceList has created myDevices; before that the lists are
         * left as they are.
         */
        public void clearDeviceList() {
            synchronized (DevicesFragment.this) {
                if (myDevices != null) {
                    myDevices.clear();
                    mDevices.clear();
                    devices.clear();
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Besides the row count (from the snapshot), updates the progress view and count label
         * from the working list; with 5 devices it hides progress and shows countLabel + "5".
         */
        @Override
        public int getCount() {
            int count = 0;
            if (devices.size() > 0) {
                progressLayout.setVisibility(View.GONE);
                devicesCountView.setText(countLabel + devices.size());
            } else {
                progressLayout.setVisibility(View.VISIBLE);
                devicesCountView.setText(countLabel + "0");
            }
            if (mDevices != null) {
                count = mDevices.size();
            }
            return count;

        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses recycled rows through the ViewHolder stored as the view's tag, so each row's
         * views are looked up only once.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.devices_list_item, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.tv_bluetooth_list_item_fragment_name);// 设备名称
                holder.mac = (TextView) convertView.findViewById(R.id.tv_bluetooth_list_item_fragment_mac);// 设备mac
                holder.uuid = (TextView) convertView.findViewById(R.id.tv_bluetooth_list_item_fragment_uuid);// UUID
                holder.major = (TextView) convertView.findViewById(R.id.tv_bluetooth_list_item_fragment_major);// 主要
                holder.minor = (TextView) convertView.findViewById(R.id.tv_bluetooth_list_item_fragment_minor);// 次要
                holder.rssi = (TextView) convertView.findViewById(R.id.tv_bluetooth_list_item_fragment_rssi);// 信号强度
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (mDevices != null && mDevices.size() > 0) {
                DeviceInfomation deviceInfomation = mDevices.get(position);
                String broadModel = deviceInfomation.getBroadModel();
                if (deviceInfomation != null && deviceInfomation.getDevice() != null) {
                    holder.name.setText(deviceInfomation.getDevice().getName());
                    holder.mac.setText("Mac:" + deviceInfomation.getDevice().getAddress());
                    holder.rssi.setText("Rssi:" + deviceInfomation.getRssi());
                    // Rows are recycled, so the iBeacon branch makes major and minor visible again
                    // after a url or uid row hid minor; url and uid rows reuse the major field to
                    // show the frame type.
                    if (broadModel.equals("iBeacon")) {
                        holder.uuid.setText("UUID:" + deviceInfomation.getUuid().toUpperCase());
                        holder.major.setText("Major:" + deviceInfomation.getMajor());// 设置Major
                        holder.minor.setText("Minor:" + deviceInfomation.getMinor());
                        holder.major.setVisibility(View.VISIBLE);
                        holder.minor.setVisibility(View.VISIBLE);
                    } else if (broadModel.equals("url")) {
                        holder.major.setText("Model : " + broadModel);
                        holder.minor.setVisibility(View.INVISIBLE);
                        holder.uuid.setText("URL : " + deviceInfomation.getUrl());
                    } else if (broadModel.equals("uid")) {
                        holder.major.setText("Model : " + broadModel);
                        holder.minor.setVisibility(View.INVISIBLE);
                        holder.uuid.setText("UID : " + deviceInfomation.getUid());

                    }


                }
            }
            return convertView;
        }

    }

    /**
     * 定时触发刷新，停止搜索时暂停发送
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop runs until onDestroyView interrupts it. Every 3 s it asks for a new scan
            // round unless stopSearch is set, and when stopped it keeps waking without sending
            // anything.
            while (true) {
                try {
                    Thread.sleep(3000);
                    if (!stopSearch) {
                        Message msg = Message.obtain();
                        msg.what = REFRESH;
                        mHandlerRefresh.sendMessage(msg);
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    };
    /**
     * Time of the last scan result accepted by the 200 ms throttle in mLeScanCallback.
     */
    private long lastTime;
    /**
     * REFRESH starts a new round only while isRefresh is true; STOP stops the LE scan when the
     * adapter reports it is discovering; exceptions in either case are printed and ignored.
     */
    private Handler mHandlerRefresh = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case STOP:
                    try {
                        if (mBluetoothAdapter.isDiscovering()) {
                            mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case REFRESH:
                    try {
                        if (isRefresh) {
                            addBluetoothInfo();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

        ;
    };

    /**
     * Runs searchBluetooth in an AsyncTask's background step; onPostExecute adds nothing beyond
     * the default.
     */
    private void addBluetoothInfo() {
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                searchBluetooth();
                return null;
            }


            ;

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

            }
        }.execute();

    }

    /**
     * Sends a plain broadcast with only the action, through the attached activity.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Gets the adapter from BluetoothManager again each round, replacing the one set in enableBle;
     * any exception is printed and the round is skipped.
     */
    public void searchBluetooth() {
        try {
            BluetoothManager mBluetoothManager;
            mBluetoothManager = (BluetoothManager) getActivity().getApplicationContext().getSystemService(
                    Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            scanLeDevice();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules endSearch SCAN_PERIOD (3 s) later on handler before starting the scan, so the stop
     * is scheduled even when the start is skipped; with the timer also at 3 s, rounds run back to
     * back.
     */
    private void scanLeDevice() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    endSearch();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, SCAN_PERIOD);
        if (!mBluetoothAdapter.isDiscovering()) {
            Log.i(TAG, "startLeScan");
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    /**
     * Empties all lists each time the fragment resumes, so the rows are rebuilt from new results.
     */
    @Override
    public void onResume() {
        lisAdapter.clearDeviceList();
        super.onResume();
    }

    /**
     * Stops the LE scan and then pushes the devices gathered in this round to the adapter.
     */
    private void endSearch() {
        try {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            handler.sendEmptyMessage(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Entry point for scan results; it throttles them before handing them to addDevice.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(
                        final BluetoothDevice device, final int rssi,
                        final byte[] scanRecord) {

                    // 200毫秒内只处理一次扫描结果
                    final long currentMillis = System.currentTimeMillis();
                    // One window is shared by all devices, not kept per address; accepted at t =
                    // 1000 ms, a result at 1150 is dropped and one at 1201 is accepted.
                    if ((currentMillis - lastTime) > 200) {
                        lastTime = currentMillis;

                        addDevice(device, scanRecord, rssi);
                    }
                }

            };
}
