// Stand-in for the vendored SDK's missing AprilBeaconConnection class: only its change flags.
package com.prilarex.aprilbrothersdk.connection;

/**
 * Which settings the current write changes.
 */
public class AprilBeaconConnection {
    public static boolean changeIdentifier;
    public static boolean changeUid;
    public static boolean changeUrl;
    public static boolean changeTlm;
    public static boolean changeIBeacon;
    public static boolean changeRssi;
    public static boolean changeName;
}
