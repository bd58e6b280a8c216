// Stand-in for the vendored SDK's missing UartCommands class.
package com.prilarex.aprilbrothersdk.model;

/**
 * The values read from a beacon over UART.
 */
public class UartCommands {
    private boolean featureSupported;
    private String uuid;
    private int major;
    private int minor;
    private int battery;
    private int txPower;
    private int rssi;

    public boolean isFeatureSupported() {
        return featureSupported;
    }

    public void setFeatureSupported() {
        featureSupported = true;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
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

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getTxPower() {
        return txPower;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
