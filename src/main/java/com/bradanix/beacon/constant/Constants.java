/*
 * Holds shared constant values: Bluetooth GATT service, characteristic and descriptor UUIDs used
 * to read and configure a beacon over a connection, default beacon identity values, and a parsed
 * Uri. Every field is static final, so the values are fixed when the class loads and other code
 * reads them directly.
 */
package com.bradanix.beacon.constant;

import android.net.Uri;

import java.util.UUID;

public class Constants {

	/**
	 * Standard Bluetooth UUIDs use the base form 0000xxxx-0000-1000-8000-00805f9b34fb, with the
	 * 16-bit assigned number in the xxxx part; the battery service and its level characteristic
	 * come first.
	 */
	public static final UUID BATTERY_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

	/**
	 * The device information service, then the characteristics read from it, all in the same base
	 * form.
	 */
	public static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	public static final UUID SYSTEM_ID = UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb");
	public static final UUID MODEL_NUMBER = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
	public static final UUID SERIAL_NUMBER = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
	public static final UUID FW = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
	public static final UUID HW = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
	public static final UUID SW = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
	public static final UUID MANUFACTURER = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
	public static final UUID IEEE = UUID.fromString("00002a2a-0000-1000-8000-00805f9b34fb");
	public static final UUID PNP_ID = UUID.fromString("00002a50-0000-1000-8000-00805f9b34fb");

	/**
	 * The beacon configuration service fff0 and its characteristics fff1 to fff8, in the same base
	 * form; the field names say which setting each one holds.
	 */
	public static final UUID BEACON_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID BEACON_PROXIMITY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public static final UUID BEACON_MAJOR_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	public static final UUID BEACON_MINOR_UUID = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
	public static final UUID BEACON_MEASURED_POWER_UUID = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
	public static final UUID BEACON_TXPOWER_UUID = UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");
	public static final UUID BEACON_PASSCODE_UUID = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
	public static final UUID BEACON_ADVINTERVAL_UUID = UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb");
	public static final UUID BEACON_PASSWORD = UUID.fromString("0000fff8-0000-1000-8000-00805f9b34fb");

	/**
	 * Default values for a beacon's identity fields: a negative power value, three proximity UUID
	 * strings in the standard 8-4-4-4-12 text form, a major and minor of zero, and two device
	 * names.
	 */
	public static final int DEFAULT_TRANSMITTER_POWER = -59;
	public final static String DEFAULT_TRANSMITTER_UUID_1 = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
	public final static String DEFAULT_TRANSMITTER_UUID_2 = "5A4BCFCE-174E-4BAC-A814-092E77F6B7E5";
	public final static String DEFAULT_TRANSMITTER_UUID_3 = "74278BDA-B644-4520-8F0C-720EAF059935";
	public final static int DEFAULT_TRANSMITTER_MAJOR = 0;
	public final static int DEFAULT_TRANSMITTER_MINOR = 0;
	public static final String DEFAULT_TRANSMITTER_NAME_APRILBEACON = "AprilBeacon";
	public static final String DEFAULT_TRANSMITTER_NAME_APPLE_AIRLOCATE = "Apple AirLocate";

	public static final Uri URI = Uri.parse("http://vendor.example");

	/**
	 * A second service with its own 128-bit base; the write, read and notify characteristics below
	 * differ from it only in the last two hex digits (25, 26 and 27 against 23).
	 */
	public static final UUID ABEACON_SERVICE_UUID = UUID.fromString("669a0c20-0008-0398-e411-d26820c58023");
	
	public static final UUID ABEACON_WRITE_UUID = UUID.fromString("669a0c20-0008-0398-e411-d26820c58025");
	
	public static final UUID ABEACON_READ_UUID = UUID.fromString("669a0c20-0008-0398-e411-d26820c58026");
	
	public static final UUID ABEACON_NOTIFY_UUID = UUID.fromString("669a0c20-0008-0398-e411-d26820c58027");
	
	/**
	 * The standard client characteristic configuration descriptor (0x2902), which a client writes
	 * to turn notifications on a characteristic on or off.
	 */
	public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
