/*
 * Holds process-wide static state shared between screens: a list of beacons, one BeaconWriteInfo,
 * byte arrays for beacon values, a name list, and boolean flags named after each writable setting.
 * Nothing is encapsulated, so every reader and writer works on the same fields directly.
 */
package com.bradanix.beacon.globalvariables;

import com.prilarex.aprilbrothersdk.Beacon;
import com.bradanix.beacon.domain.BeaconWriteInfo;

import java.util.ArrayList;

public class GlobalVariables {

    /**
     * One shared, mutable list instance; any change is seen by every reader.
     */
    public static ArrayList<Beacon> beacons = new ArrayList<Beacon>();

    public static BeaconWriteInfo beaconWriteInfo = new BeaconWriteInfo();
    /**
     * These arrays start as null, so readers must handle null until a value is assigned.
     */
    public static byte[] uuidValues;
    public static byte[] majorValues;
    public static byte[] minorValues;
    public static byte[] txPowerValues;
    public static byte[] measuredValues;
    public static byte[] advertisingValues;
    public static byte[] newPassWordvalues;
    public static byte[] urlValues;
    public static byte[] uidNameSpaceValues;
    public static byte[] uidCustomValues;
    public static byte[] modelValues;
    /**
     * Starts with one entry.
     */
    public static String[] names = new String[]{"PROX_IoT"};
    /**
     * Every flag starts false.
     */
    public static boolean showWriteUUID =false;
    public static boolean showWriteMajor =false;
    public static boolean showWriteMinor =false;
    public static boolean showWriteTxPower =false;
    public static boolean showWriteMeasuredPower =false;
    public static boolean showWriteAdvertising =false;
    public static boolean showWritePasscode =false;
    public static boolean showWriteUrl =false;
    public static boolean showWriteUid =false;

    public static boolean showChangeModel = false;
    public static boolean showWriteUidNameSpace =false;
    public static boolean showWriteUidCustom =false;




}
