/*
 * Plain mutable holder for one beacon's read values: every field is private, set and read through
 * its own accessor, with no checks on range or null. Strings start null and numbers 0 until a
 * setter runs, apart from major and minor. battery, adv, txPower, measuredPower and model are
 * plain ints, so callers decide their units; uuid, uidNameSpace, uidCustom and url are kept as
 * text rather than bytes.
 */
package com.bradanix.beacon.domain;

/**
 * Values read from a connected beacon; major and minor stay -1 when the beacon reports none.
 */
public class BeaconDetailInfo {

    /**
     * Zero until setBattery runs, which cannot be told apart from a beacon reporting 0.
     */
    private int battery;
    /**
     * Null until setModelNumber runs; the same holds for every String field here.
     */
    private String modelNumber;
    private String serialNumber;
    private String fw;
    private String hw;
    private String sw;
    private String manufacturer;
    private String ieee;
    private int adv;
    private int txPower;
    private int measuredPower;
    private String uuid;
    /**
     * -1 lies outside the 0 to 65535 that the two-byte big-endian decode in
     * UartService.broadcastRead can give, so it cannot be mistaken for a read value.
     */
    private int major = -1;
    private int minor = -1;
    private int model;
    private String uidNameSpace;
    private String uidCustom;
    private String url;

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getFw() {
        return fw;
    }

    public void setFw(String fw) {
        this.fw = fw;
    }

    public String getHw() {
        return hw;
    }

    public void setHw(String hw) {
        this.hw = hw;
    }

    public String getSw() {
        return sw;
    }

    public void setSw(String sw) {
        this.sw = sw;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setIeee(String ieee) {
        this.ieee = ieee;
    }

    public int getAdv() {
        return adv;
    }

    public void setAdv(int adv) {
        this.adv = adv;
    }

    public int getTxPower() {
        return txPower;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    public int getMeasuredPower() {
        return measuredPower;
    }

    public void setMeasuredPower(int measuredPower) {
        this.measuredPower = measuredPower;
    }

    /**
     * Returns whatever text was set; no case or format is imposed here.
     */
    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getMajor() {
        return major;
    }

    /**
     * Accepts any int, including -1, which then reads back the same as never set.
     */
    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public int getModel() {
        return model;
    }

    public void setModel(int model) {
        this.model = model;
    }

    public String getUidNameSpace() {
        return uidNameSpace;
    }

    public void setUidNameSpace(String uidNameSpace) {
        this.uidNameSpace = uidNameSpace;
    }

    public String getUidCustom() {
        return uidCustom;
    }

    public void setUidCustom(String uidCustom) {
        this.uidCustom = uidCustom;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
