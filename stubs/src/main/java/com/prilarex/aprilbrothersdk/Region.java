// Stand-in for the vendored SDK's missing Region class.
package com.prilarex.aprilbrothersdk;

/**
 * Beacons with a UUID and, where not null, a major and minor.
 */
public class Region {
    private final String identifier;
    private final String proximityUUID;
    private final Integer major;
    private final Integer minor;

    public Region(String identifier, String proximityUUID, Integer major, Integer minor) {
        this.identifier = identifier;
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
    }

    /** UUID compared ignoring case; a null major or minor matches any. */
    boolean matches(Beacon beacon) {
        return proximityUUID.equalsIgnoreCase(beacon.getProximityUUID())
                && (major == null || major == beacon.getMajor())
                && (minor == null || minor == beacon.getMinor());
    }
}
