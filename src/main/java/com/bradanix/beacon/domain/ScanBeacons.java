/*
 * Holds the MAC, UUID text, major and minor of one scanned beacon, filled field by field through
 * setters; unset strings stay null and numbers 0.
 */
package com.bradanix.beacon.domain;

/**
 * A beacon found by the batch modify scan.
 */
public class ScanBeacons {

    private String mac;
    private String uuid;
    private int major;
    private int minor;

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }
}
