// Stand-in for the vendored SDK's missing GattUuids class.
package com.prilarex.aprilbrothersdk.connection;

import java.util.UUID;

/**
 * The UART service's UUIDs; the service and the command and notify characteristics are the
 * app's Constants.ABEACON_SERVICE_UUID, ABEACON_WRITE_UUID and ABEACON_NOTIFY_UUID.
 */
public class GattUuids {
    public static final UUID UART_SERVICE_UUID = UUID.fromString("669a0c20-0008-0398-e411-d26820c58023");
    public static final UUID CONFIG_CHARACTERISTIC_UUID = UUID.fromString("669a0c20-0008-0398-e411-d26820c58024");
    public static final UUID COMMAND_CHARACTERISTIC_UUID = UUID.fromString("669a0c20-0008-0398-e411-d26820c58025");
    public static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("669a0c20-0008-0398-e411-d26820c58027");
    public static final UUID FEATURE_SERVICE_UUID = UUID.fromString("669a0c20-0008-0398-e411-d26820c58028");
    /** The standard Client Characteristic Configuration descriptor. */
    public static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
