/*
 * Mutable record of one scan result: the BluetoothDevice plus values parsed from its
 * advertisement, each with a getter and setter and no validation.
 */
package com.bradanix.beacon.domain;

import android.bluetooth.BluetoothDevice;

/**
 * A scanned device with its broadcast type ("iBeacon", "url", "uid" or "") and the values parsed
 * from its advertisement.
 */
public class DeviceInfomation {

    private BluetoothDevice device;
    /**
     * Compared as text; null until set, as with every String field here.
     */
    private String broadModel;
    private String uuid;
    /**
     * Zero until set; a real reading comes in as a negative value in dBm.
     */
    private int rssi;
    /**
     * Defaults to 0, unlike BeaconDetailInfo, whose major and minor start at -1, so 0 here can
     * mean either unset or a real 0.
     */
    private int major;
    private int minor;
    private String url;
    private String uid;

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public String getBroadModel() {
        return broadModel;
    }

    public void setBroadModel(String broadModel) {
        this.broadModel = broadModel;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
