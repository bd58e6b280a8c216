/*
 * Drives ABeaconUARTStatusChangeReceiver with broadcast intents under Robolectric and checks the
 * GATT writes it issues and the listener callbacks it fires, all recorded in order in one shared
 * log. The overridden service logs notification enables and characteristic writes as "notify",
 * "cmd" or "cfg" lines with hex payloads, and the listener appends short tags. What a data-change
 * event writes is chosen by static flags in ConfigFlags and AprilBeaconConnection, so setUp resets
 * them before each test. drain() hands back and clears the log, so each assertion sees only what
 * happened since the previous one.
 */
package com.prilarex.aprilbrothersdk.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;

import com.prilarex.aprilbrothersdk.config.ConfigFlags;
import com.prilarex.aprilbrothersdk.connection.AprilBeaconConnection;
import com.prilarex.aprilbrothersdk.connection.GattUuids;
import com.prilarex.aprilbrothersdk.model.UartCommands;
import com.prilarex.aprilbrothersdk.services.ABeaconUartService;
import com.prilarex.aprilbrothersdk.utils.UuidUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ABeaconUARTStatusChangeReceiverTest {
    private static final String U = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
    /**
     * Shared by the service and the listener, so the expected lists interleave writes and
     * callbacks exactly as they happened.
     */
    private final List<String> log = new ArrayList<>();
    /**
     * Holds the UartCommands last given to onCommandReady.
     */
    private UartCommands read;
    private ABeaconUARTStatusChangeReceiver receiver;
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Built on a null BluetoothGatt, so only these overridden methods can run without failing;
     * each one reports success.
     */
    private final ABeaconUartService service = new ABeaconUartService(null) {
        @Override
        public boolean enableNotification(UUID s, UUID c, UUID d) {
            // Logs "notify true" only when the receiver enables the notify characteristic.
            log.add("notify " + c.equals(GattUuids.NOTIFY_CHARACTERISTIC_UUID));
            return true;
        }

        @Override
        public List<BluetoothGattService> getSupportedGattServices() {
            // Offers the feature service next to the UART one; the first test expects the read
            // result to report the feature as supported.
            return Arrays.asList(new BluetoothGattService(GattUuids.UART_SERVICE_UUID, 0),
                    new BluetoothGattService(GattUuids.FEATURE_SERVICE_UUID, 0));
        }

        @Override
        public boolean writeCharacteristic(UUID s, UUID c, byte[] value) {
            // Writes to the command characteristic log as "cmd"; a write to any other
            // characteristic logs as "cfg". Both are followed by the lower-case hex of the value.
            log.add((c.equals(GattUuids.COMMAND_CHARACTERISTIC_UUID) ? "cmd " : "cfg ")
                    + UuidUtils.bytesToHex(value));
            return true;
        }
    };

    /**
     * Several tags differ from the method names ("services" for UID interval, "setup" for URL
     * interval, "6" to "9" for the rest), so the expected lists must be read through this mapping.
     */
    private final ABeaconUARTStatusChangeReceiver.StatusListener listener =
            new ABeaconUARTStatusChangeReceiver.StatusListener() {
        public void onSettingsReady() { log.add("settings"); }
        public void onCommandReady(UartCommands c) { read = c; log.add("ready"); }
        public void onWriteAck() { log.add("ack"); }
        public void onDisconnected() { log.add("gone"); }
        public void onWriteFailed() { log.add("failed"); }
        public void onUidIntervalWritten() { log.add("services"); }
        public void onUrlIntervalWritten() { log.add("setup"); }
        public void onTlmIntervalWritten() { log.add("6"); }
        public void onIBeaconIntervalWritten() { log.add("7"); }
        public void onRssiWritten() { log.add("8"); }
        public void onNameWritten() { log.add("9"); }
    };

    @Before
    public void setUp() {
        receiver = new ABeaconUARTStatusChangeReceiver(service, true, listener);
        // These flags are static and outlive a test, so each must be cleared here or one test's
        // writes would leak into the next.
        ConfigFlags.writeByteSetting = ConfigFlags.writeUrl = ConfigFlags.writeUuid = false;
        ConfigFlags.settings = new ConfigFlags.Settings();
        AprilBeaconConnection.changeIdentifier = AprilBeaconConnection.changeUid = false;
        AprilBeaconConnection.changeUrl = AprilBeaconConnection.changeTlm = false;
        AprilBeaconConnection.changeIBeacon = AprilBeaconConnection.changeRssi = false;
        AprilBeaconConnection.changeName = false;
    }

    private void send(String action, int intValue, String stringValue) {
        // The action is the suffix given prefixed with "aprilbrothersdk."; both extras are always
        // attached, even when the action ignores them.
        receiver.onReceive(context, new Intent("aprilbrothersdk." + action)
                .putExtra("intValue", intValue).putExtra("stringValue", stringValue));
    }

    private List<String> drain() {
        List<String> out = new ArrayList<>(log);
        log.clear();
        return out;
    }

    @Test
    public void readSequenceEndsInCommandReady() {
        // Discovery enables notification. The descriptor write then sends command 00 and reports
        // settings ready. Answers 0 to 5 each trigger the next command, 01 to 06, and the seventh
        // answer ends in "ready".
        send("ACTION_GATT_SERVICES_DISCOVERED_NEW_AB", -1, null);
        send("ACTION_DATA_DESCRIPTORWRITE_AB", -1, null);
        String[] answers = {"uuid: " + U, "major 0x0102", "minor 0x000A", "power 00C5",
                "bat 4001", "tx 00C4", "rssi 0041"};
        for (int i = 0; i < answers.length; i++) send("ACTION_DATA_CHANGE_AB", i, answers[i]);
        assertEquals(Arrays.asList("notify true", "cmd 00", "settings", "cmd 01", "cmd 02",
                "cmd 03", "cmd 04", "cmd 05", "cmd 06", "ready"), drain());
        assertTrue(read.isFeatureSupported());
        assertEquals(U, read.getUuid());
        // Hex fields are read as numbers: 0x0102 gives 258 and 0x000A gives 10.
        assertEquals(258, read.getMajor());
        assertEquals(10, read.getMinor());
        assertEquals(2, read.getBattery());
        // 0xC4 is taken as a signed byte: 196 - 256 = -60. The rssi 0x41, however, stays positive
        // 65.
        assertEquals(-60, read.getTxPower());
        assertEquals(65, read.getRssi());

        // Created with false, the receiver answers the descriptor write with the settings callback
        // alone and sends no command 00.
        new ABeaconUARTStatusChangeReceiver(service, false, listener)
                .onReceive(context, new Intent("aprilbrothersdk.ACTION_DATA_DESCRIPTORWRITE_AB"));
        // Each of these four disconnect and error actions is expected to give "gone", never
        // "failed".
        send("ACTION_GATT_DISCONNECTED_AB", -1, null);
        send("DEVICE_DOES_NOT_SUPPORT_UART_AB", -1, null);
        send("ACTION_DATA_WRITE_ERROR_AB", -1, null);
        send("ACTION_GATT_SERVICES_DISCOVERED_ERROR_AB", -1, null);
        assertEquals(Arrays.asList("settings", "gone", "gone", "gone", "gone"), drain());
    }

    @Test
    public void writesGoOutByFlagsAndAcksStepTheListener() {
        // With all three write flags set, one data change writes only the byte setting (its value
        // 3 is the last byte, 03). Clearing the flags one at a time shows the order byte setting,
        // URL, UUID.
        ConfigFlags.settings.byteSetting = 3;
        ConfigFlags.settings.url = "http://www.ab.com";
        ConfigFlags.settings.uuid = U;
        ConfigFlags.settings.identifier = U.replace('E', 'A');
        ConfigFlags.writeByteSetting = ConfigFlags.writeUrl = ConfigFlags.writeUuid = true;
        send("ACTION_DATA_CHANGE_AB", -1, "");
        ConfigFlags.writeByteSetting = false;
        send("ACTION_DATA_CHANGE_AB", -1, "");
        ConfigFlags.writeUrl = false;
        send("ACTION_DATA_CHANGE_AB", -1, "");
        // Status 0 with no change flags set gives only the plain ack.
        send("ACTION_DATA_WRITE_AB", 0, null);
        // Per EddystoneUtilsTest this is "0010" followed by the 32 hex digits of U, 18 bytes in
        // all.
        String framed = UuidUtils.bytesToHex(UuidUtils.uuidToFramedBytes(U));
        assertEquals(Arrays.asList("cfg 080103", "cfg 0a0400616207",
                "cfg " + framed, "ack"), drain());

        ConfigFlags.writeUuid = false;
        AprilBeaconConnection.changeIdentifier = true;
        send("ACTION_DATA_CHANGE_AB", -1, "");
        // The identifier is U with E turned to A. Since the hex is lower case and "0010" holds no
        // e, its payload is the UUID payload with every e replaced by a.
        assertEquals(Arrays.asList("cfg " + framed.replace('e', 'a')), drain());

        AprilBeaconConnection.changeIdentifier = false;
        AprilBeaconConnection.changeName = true;
        ConfigFlags.settings.name = "abcdefgh";
        // Name writes carry a two-byte header and exactly six name bytes: "abcdefgh" is cut to
        // "abcdef", and "abc" is padded with three zero bytes.
        send("ACTION_DATA_CHANGE_AB", -1, "");
        assertEquals(Arrays.asList("cfg 0706616263646566"), drain());
        ConfigFlags.settings.name = "abc";
        send("ACTION_DATA_CHANGE_AB", -1, "");
        assertEquals(Arrays.asList("cfg 0706616263000000"), drain());

        AprilBeaconConnection.changeUrl = AprilBeaconConnection.changeIBeacon = true;
        // Once change flags are set, the status 0 that gave "ack" before now gives "failed". The
        // later statuses bring empty config writes (the intervals were never set) and the
        // URL-interval, iBeacon-interval and name callbacks. The name write repeats the padded
        // "abc" payload, and the list ends with "ack".
        send("ACTION_DATA_WRITE_AB", 0, null);
        send("ACTION_DATA_WRITE_AB", 2, null);
        send("ACTION_DATA_WRITE_AB", 5, null);
        send("ACTION_DATA_WRITE_AB", 3, null);
        send("ACTION_DATA_WRITE_AB", 7, null);
        assertEquals(Arrays.asList("failed", "cfg ", "setup", "cfg ", "7", "cfg 0706616263000000",
                "9", "ack"), drain());

        AprilBeaconConnection.changeName = AprilBeaconConnection.changeUrl = false;
        AprilBeaconConnection.changeIBeacon = false;
        // With every change flag cleared, these five statuses yield three setting callbacks (UID
        // interval, TLM interval, RSSI) and five acks.
        for (int ack : new int[]{1, 4, 6, 8, 10}) send("ACTION_DATA_WRITE_AB", ack, null);
        assertEquals(Arrays.asList("services", "ack", "6", "ack", "8", "ack", "ack", "ack"), drain());
    }

    @Test
    public void urlWriteSendsTheSchemeOfItsPrefixAndTheRest() {
        ConfigFlags.writeUrl = true;
        for (String url : new String[]{"http://www.ab.com", "https://www.tram.org", "http://bus.com", "https://a.io"}) {
            ConfigFlags.settings.url = url;
            send("ACTION_DATA_CHANGE_AB", -1, "");
        }
        assertEquals(Arrays.asList("cfg 0a0400616207", "cfg 0a09017472616d2e6f7267", "cfg 0a050262757307",
                "cfg 0a0503612e696f"), drain());
    }
}
