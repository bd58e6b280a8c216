// Stand-in for a beacon in radio range: its advertisement and its GATT server.
package com.bradanix.beacon.standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static com.bradanix.beacon.constant.Constants.*;

/**
 * A beacon with a MAC, a name, the characteristics of Constants and the AT commands of its
 * password characteristic. Values written are kept in the public fields; the advertisement takes
 * them up on restart(), as AT+RESET does.
 */
public class StandInBeacon {
    /** Characteristics of each service, the service first. */
    private static final UUID[][] SERVICES = {{BATTERY_UUID, BATTERY_LEVEL},
            {DEVICE_INFORMATION, MODEL_NUMBER, SERIAL_NUMBER, FW, HW, SW, MANUFACTURER, IEEE},
            {BEACON_SERVICE_UUID, BEACON_PROXIMITY_UUID, BEACON_MAJOR_UUID, BEACON_MINOR_UUID,
                    BEACON_MEASURED_POWER_UUID, BEACON_TXPOWER_UUID, BEACON_PASSCODE_UUID,
                    BEACON_ADVINTERVAL_UUID, BEACON_PASSWORD}};
    private static final List<String> QUERIES = Arrays.asList("AT+BROD?", "AT+ENID?", "AT+EBID?", "ATU?");

    public final String mac, name;
    public int rssi = -60, battery = 90;
    public String fw = "2.6.0", password = "BradaNixSetup";
    public UUID uuid = UUID.fromString(DEFAULT_TRANSMITTER_UUID_1);
    /** advInterval is in units of 100 ms; txPower is an index 0-3. */
    public int major = 1, minor = 2, measuredPower = DEFAULT_TRANSMITTER_POWER, txPower = 2, advInterval = 10;
    /** A GATT status other than 0 (success) fails each connection with it, as a lost link does. */
    public int linkStatus;
    /** Broadcast model: 0 iBeacon, 1 Eddystone-UID, 2 Eddystone-URL, 3 all three. */
    public int model;
    public byte[] namespace = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, instance = {0, 0, 0, 0, 0, 1};
    /** Eddystone-URL scheme byte and body: "https://" "bradanix" ".com". */
    public byte[] url = {3, 'b', 'r', 'a', 'd', 'a', 'n', 'i', 'x', 7};
    /** The scan records advertised since the last restart. */
    public List<byte[]> adv;
    /** True once AT+AUTH gave the password on the current connection. */
    boolean authed;
    private byte[] reply = {};

    public StandInBeacon(String mac, String name, int model) {
        this.mac = mac;
        this.name = name;
        this.model = model;
        restart();
    }

    /** Advertises the values held now. */
    public void restart() {
        adv = new ArrayList<byte[]>();
        if (model == 0 || model == 3) {
            adv.add(record(0x1A, 0xFF, 0x4C, 0, 2, 0x15).putLong(uuid.getMostSignificantBits())
                    .putLong(uuid.getLeastSignificantBits()).putShort((short) major)
                    .putShort((short) minor).put((byte) measuredPower).array());
        }
        if (model == 1 || model == 3) {
            adv.add(record(3, 3, 0xAA, 0xFE, 23, 0x16, 0xAA, 0xFE, 0x00, measuredPower)
                    .put(namespace).put(instance).array());
        }
        if (model == 2 || model == 3) {
            adv.add(record(3, 3, 0xAA, 0xFE, 5 + url.length, 0x16, 0xAA, 0xFE, 0x10, measuredPower)
                    .put(url).array());
        }
    }

    /** A 62-byte scan record: the flags, then the given bytes. */
    private static ByteBuffer record(int... bytes) {
        ByteBuffer b = ByteBuffer.allocate(62).put(new byte[] {2, 1, 6});
        for (int x : bytes) {
            b.put((byte) x);
        }
        return b;
    }

    /** Fresh service objects, as each connection's discovery gives. */
    List<BluetoothGattService> services() {
        List<BluetoothGattService> list = new ArrayList<BluetoothGattService>();
        for (UUID[] ids : SERVICES) {
            BluetoothGattService s = new BluetoothGattService(ids[0], BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (int i = 1; i < ids.length; i++) {
                s.addCharacteristic(new BluetoothGattCharacteristic(ids[i],
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
            }
            list.add(s);
        }
        return list;
    }

    /** The 16-bit number of a characteristic on the base UUID, e.g. 0xfff2. */
    private static int number(UUID id) {
        return (int) (id.getMostSignificantBits() >>> 32);
    }

    byte[] read(UUID id) {
        switch (number(id)) {
            case 0x2a19: return new byte[] {(byte) battery};
            case 0x2a24: return bytes("PX-B1");
            case 0x2a25: return bytes(mac.replace(":", ""));
            case 0x2a26: return bytes(fw);
            case 0x2a27: return bytes("1.0");
            case 0x2a28: return bytes("1.0");
            case 0x2a29: return bytes("Bradanix");
            case 0x2a2a: return bytes("0001");
            case 0xfff1: return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                    .putLong(uuid.getLeastSignificantBits()).array();
            case 0xfff2: return ByteBuffer.allocate(2).putShort((short) major).array();
            case 0xfff3: return ByteBuffer.allocate(2).putShort((short) minor).array();
            case 0xfff4: return new byte[] {(byte) measuredPower};
            case 0xfff5: return new byte[] {(byte) txPower};
            case 0xfff7: return new byte[] {(byte) advInterval};
            case 0xfff8: return reply;
            default: return new byte[0];
        }
    }

    /** Takes a written value and gives the GATT status the write is answered with. */
    int write(UUID id, byte[] v) {
        int n = number(id);
        String s = new String(v, StandardCharsets.ISO_8859_1);
        if (n == 0xfff8 && s.startsWith("AT+AUTH")) {
            authed = s.substring(7).equals(password);
            return authed ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        }
        // A query sets what the next read of the password characteristic gives.
        if (n == 0xfff8 && QUERIES.contains(s)) {
            reply = s.equals("AT+BROD?") ? new byte[] {(byte) model}
                    : s.equals("AT+ENID?") ? namespace : s.equals("AT+EBID?") ? instance : url;
            return BluetoothGatt.GATT_SUCCESS;
        }
        if (!authed) {
            return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        }
        ByteBuffer b = ByteBuffer.wrap(v);
        switch (n) {
            case 0xfff1: uuid = new UUID(b.getLong(), b.getLong()); break;
            case 0xfff2: major = b.getShort() & 0xffff; break;
            case 0xfff3: minor = b.getShort() & 0xffff; break;
            case 0xfff4: measuredPower = v[0]; break;
            case 0xfff5: txPower = v[0]; break;
            case 0xfff6: password = s; break;
            case 0xfff7: advInterval = v[0] & 0xff; break;
            case 0xfff8:
                if (s.equals("AT+RESET")) {
                    restart();
                } else if (s.startsWith("AT+BROD")) {
                    model = v[7];
                } else if (s.startsWith("AT+ENID")) {
                    namespace = Arrays.copyOfRange(v, 7, 17);
                } else if (s.startsWith("AT+EBID")) {
                    instance = Arrays.copyOfRange(v, 7, 13);
                } else if (s.startsWith("ATU")) {
                    url = Arrays.copyOfRange(v, 3, v.length);
                } else {
                    return BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
                }
                break;
            default: return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }
}
