/*
 * Runs the GATT connection to one beacon for a same-process caller that binds it and takes the
 * instance through LocalBinder. connect opens the link; the callback turns state changes, service
 * discovery, reads and write results into broadcasts limited to this app's package, each read
 * decoded into named extras plus an isWhat label. AT text is written to BEACON_PASSWORD; a query
 * is remembered in mLastQuery so that the next read reaching the fallback branches of
 * broadcastRead is decoded as its answer.
 */
package com.bradanix.beacon.services;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.bradanix.beacon.constant.Constants;
import com.bradanix.beacon.receiver.AprilBeaconUARTStatusChangeReceiver;
import com.bradanix.beacon.util.UUID2bytesUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Holds the GATT connection to one beacon and reports every event as a broadcast that
 * AprilBeaconUARTStatusChangeReceiver handles.
 */
public class UartService extends Service {
	private static final String TAG = "UartService";
	/** AT queries answered by the next read of BEACON_PASSWORD. */
	private static final List<String> QUERIES = Arrays.asList("AT+BROD?", "AT+ENID?", "AT+EBID?", "ATU?");
	/** Device information values, sent as text under their "isWhat" name. */
	private static final Map<UUID, String> TEXT_READS = new HashMap<UUID, String>();
	/** One-byte beacon values, sent unsigned under their "isWhat" name. */
	private static final Map<UUID, String> BYTE_READS = new HashMap<UUID, String>();
	/** Write steps named by characteristic. */
	private static final Map<UUID, String> WRITES = new HashMap<UUID, String>();
	static {
		TEXT_READS.put(Constants.MODEL_NUMBER, "model_number");
		TEXT_READS.put(Constants.SERIAL_NUMBER, "serial_number");
		TEXT_READS.put(Constants.FW, "fw");
		TEXT_READS.put(Constants.HW, "hw");
		TEXT_READS.put(Constants.SW, "sw");
		TEXT_READS.put(Constants.MANUFACTURER, "manufacturer");
		TEXT_READS.put(Constants.IEEE, "ieee");
		// The advert interval, TX power and measured power characteristics appear here and also in
		// WRITES, so one characteristic is read as a byte and also named as a write step.
		BYTE_READS.put(Constants.BEACON_ADVINTERVAL_UUID, "devicesadvert");
		BYTE_READS.put(Constants.BEACON_TXPOWER_UUID, "devicestxpower");
		BYTE_READS.put(Constants.BEACON_MEASURED_POWER_UUID, "measured_power");
		WRITES.put(Constants.BEACON_PROXIMITY_UUID, "isUUID");
		WRITES.put(Constants.BEACON_MAJOR_UUID, "isMajor");
		WRITES.put(Constants.BEACON_MINOR_UUID, "isMinor");
		WRITES.put(Constants.BEACON_TXPOWER_UUID, "isTxpower");
		WRITES.put(Constants.BEACON_MEASURED_POWER_UUID, "isMeasuredpower");
		WRITES.put(Constants.BEACON_ADVINTERVAL_UUID, "isAdvinterval");
		WRITES.put(Constants.BEACON_PASSCODE_UUID, "isPasscode");
	}

	/**
	 * Null before connect() and after close(); every method that uses it needs connect() to have
	 * run first.
	 */
	public BluetoothGatt mBluetoothGatt;
	/**
	 * Set only by writeRXCharacteristic and never cleared, so it keeps naming the last query until
	 * another one is written.
	 */
	private String mLastQuery;
	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		public UartService getService() {
			return UartService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate(new Intent(AprilBeaconUARTStatusChangeReceiver.ACTION_GATT_CONNECTED));
				// Discovery starts right after connecting; a failed discovery sends no broadcast
				// at all.
				mBluetoothGatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate(new Intent(AprilBeaconUARTStatusChangeReceiver.ACTION_GATT_DISCONNECTED));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(new Intent(AprilBeaconUARTStatusChangeReceiver.ACTION_GATT_SERVICES_DISCOVERED_NEW));
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Failed reads send nothing, so a listener waiting for that value hears no answer.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastRead(characteristic.getUuid(), characteristic.getValue());
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// May be null for an unnamed characteristic or unknown AT text; the broadcast then
			// carries a null isWhat.
			String what = writeStep(characteristic);
			if (status != BluetoothGatt.GATT_SUCCESS) {
				// The beacon refuses AT+AUTH with a wrong password; other failures end the chain.
				if ("isPassword".equals(what)) {
					broadcastUpdate(new Intent(AprilBeaconUARTStatusChangeReceiver.ACTION_DATA_WRITE_PASSWORD_ERROR));
				} else {
					Log.w(TAG, "write failed: " + what + " " + status);
				}
			} else if ("isReset".equals(what)) {
				// Reset gets its own action rather than ACTION_DATA_WRITE with a name.
				broadcastUpdate(new Intent(AprilBeaconUARTStatusChangeReceiver.ACTION_DATA_RESET));
			} else {
				broadcastUpdate(new Intent(AprilBeaconUARTStatusChangeReceiver.ACTION_DATA_WRITE).putExtra("isWhat", what));
			}
		}
	};

	/**
	 * Names the step a write finished: commands on BEACON_PASSWORD by their text, queries by
	 * themselves, the rest by characteristic.
	 */
	private String writeStep(BluetoothGattCharacteristic characteristic) {
		if (!characteristic.getUuid().equals(Constants.BEACON_PASSWORD)) {
			return WRITES.get(characteristic.getUuid());
		}
		String text = new String(characteristic.getValue());
		// Queries are matched before prefixes: "AT+BROD?" also starts with "AT+BROD" and would
		// otherwise be named isChangeModel.
		if (QUERIES.contains(text)) return text;
		if (text.startsWith("AT+AUTH")) return "isPassword";
		if (text.startsWith("AT+RESET")) return "isReset";
		if (text.startsWith("AT+BROD")) return "isChangeModel";
		if (text.startsWith("ATU")) return "isChangeUrl";
		if (text.startsWith("AT+ENID")) return "isChangeUidNameSpace";
		if (text.startsWith("AT+EBID")) return "isChangeUidCustom";
		return null;
	}

	/**
	 * Sends a read value under the extra names the receiver reads. BEACON_PASSWORD answers the
	 * last AT query written.
	 */
	private void broadcastRead(UUID uuid, byte[] value) {
		Intent intent = new Intent(AprilBeaconUARTStatusChangeReceiver.ACTION_DATA_AVAILABLE);
		// Lookup order is text values, one-byte values, battery, proximity UUID, then major or
		// minor; any other UUID falls through to the branches keyed by mLastQuery.
		String what = TEXT_READS.get(uuid);
		if (what != null) {
			intent.putExtra(what, new String(value));
		} else if ((what = BYTE_READS.get(uuid)) != null) {
			// Masking reads the byte as unsigned: 0xC5 gives 197, not -59.
			intent.putExtra(what, value[0] & 0xff);
		} else if (uuid.equals(Constants.BATTERY_LEVEL)) {
			what = "battery";
			// The extra is named batteryLevel while isWhat is battery.
			intent.putExtra("batteryLevel", value[0] & 0xff);
		} else if (uuid.equals(Constants.BEACON_PROXIMITY_UUID)) {
			what = "proximityUUID";
			ByteBuffer buffer = ByteBuffer.wrap(value);
			// ByteBuffer is big-endian by default, so the first eight bytes become the high half
			// and the text keeps the wire order; fewer than sixteen bytes throw
			// BufferUnderflowException.
			intent.putExtra(what, new UUID(buffer.getLong(), buffer.getLong()).toString().toUpperCase(Locale.US));
		} else if (uuid.equals(Constants.BEACON_MAJOR_UUID) || uuid.equals(Constants.BEACON_MINOR_UUID)) {
			what = uuid.equals(Constants.BEACON_MAJOR_UUID) ? "major" : "minor";
			// Two bytes, big-endian: {0x01, 0x2C} gives 256 + 44 = 300.
			intent.putExtra(what, ((value[0] & 0xff) << 8) | (value[1] & 0xff));
		} else if ("AT+BROD?".equals(mLastQuery)) {
			what = "isReadModel";
			intent.putExtra("broadModel", value[0] & 0xff);
		} else if ("AT+ENID?".equals(mLastQuery)) {
			what = "isReadUidNameSpace";
			intent.putExtra("uidNameSpace", UUID2bytesUtils.hex(value));
		} else if ("AT+EBID?".equals(mLastQuery)) {
			what = "isReadUidCustom";
			intent.putExtra("uidCustom", UUID2bytesUtils.hex(value));
		} else if ("ATU?".equals(mLastQuery)) {
			// Scheme index as two decimal digits, then the body in hex, e.g. "01676f".
			what = "isReadUrl";
			// Only the first byte is printed in decimal; every later byte goes through hex.
			intent.putExtra("url", String.format(Locale.US, "%02d", value[0])
					+ UUID2bytesUtils.hex(Arrays.copyOfRange(value, 1, value.length)));
		}
		// isWhat is added on every path and is null when no branch matched.
		broadcastUpdate(intent.putExtra("isWhat", what));
	}

	private void broadcastUpdate(Intent intent) {
		// Limits delivery to receivers in this app's own package.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	public void connect(String address) {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// autoConnect false asks for a direct connection now; results arrive on mGattCallback.
		mBluetoothGatt = manager.getAdapter().getRemoteDevice(address).connectGatt(this, false, mGattCallback);
	}

	public void disconnect() {
		// Only asks for the link to drop; close() then releases the GATT client.
		mBluetoothGatt.disconnect();
	}

	public void close() {
		mBluetoothGatt.close();
		mBluetoothGatt = null;
	}

	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		// The value comes back asynchronously through onCharacteristicRead and broadcastRead.
		mBluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * Writes value to the characteristic; an AT query is remembered so the next read of
	 * BEACON_PASSWORD can be told apart.
	 */
	public void writeRXCharacteristic(UUID serviceUuid, UUID characteristicUuid, byte[] value) {
		BluetoothGattService service = mBluetoothGatt.getService(serviceUuid);
		BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(characteristicUuid);
		// A beacon lacking the service or characteristic gets a DEVICE_DOES_NOT_SUPPORT_UART
		// broadcast and no write.
		if (characteristic == null) {
			Log.e(TAG, "missing " + serviceUuid + " / " + characteristicUuid);
			broadcastUpdate(new Intent(AprilBeaconUARTStatusChangeReceiver.DEVICE_DOES_NOT_SUPPORT_UART));
			return;
		}
		String text = new String(value);
		// Remembered before the write is sent, whether or not it succeeds; other text leaves the
		// last query in place.
		if (QUERIES.contains(text)) mLastQuery = text;
		characteristic.setValue(value);
		// The result arrives through onCharacteristicWrite, where writeStep names it from the
		// value just set.
		mBluetoothGatt.writeCharacteristic(characteristic);
	}
}
