// Stand-in for the vendored SDK's missing Beacon class.
package com.prilarex.aprilbrothersdk;

import java.util.Locale;
import java.util.Objects;

/**
 * One iBeacon reading. Equal beacons share UUID (case ignored), major, minor and MAC.
 */
public class Beacon {
    private final String proximityUUID;
    private final String macAddress;
    private final int major;
    private final int minor;
    private final int measuredPower;
    private final int rssi;

    public Beacon(String proximityUUID, String macAddress, int major, int minor, int measuredPower,
            int rssi) {
        this.proximityUUID = proximityUUID;
        this.macAddress = macAddress;
        this.major = major;
        this.minor = minor;
        this.measuredPower = measuredPower;
        this.rssi = rssi;
    }

    /** The UUID in 8-4-4-4-12 form. */
    public String getProximityUUID() {
        return proximityUUID;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getRssi() {
        return rssi;
    }

    /** Metres, by the log-distance model with path-loss exponent 2. */
    public double getDistance() {
        return Math.pow(10, (measuredPower - rssi) / 20.0);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Beacon)) {
            return false;
        }
        Beacon b = (Beacon) o;
        return proximityUUID.equalsIgnoreCase(b.proximityUUID) && major == b.major
                && minor == b.minor && Objects.equals(macAddress, b.macAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hash(proximityUUID.toLowerCase(Locale.US), major, minor, macAddress);
    }
}
