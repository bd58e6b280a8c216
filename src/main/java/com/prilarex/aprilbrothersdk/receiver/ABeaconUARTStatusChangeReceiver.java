/*
 * Drives a beacon configuration session over a UART GATT service, reacting to one broadcast action
 * per call. After services are found it enables notifications; once the descriptor write is
 * reported it either starts a read chain or waits for a write chain. In the read chain, each
 * notification is parsed into the shared UartCommands and answered with a one-byte command for the
 * next field. In the write chain, each write acknowledgement triggers the next setting. Which
 * settings are written comes from static flags in ConfigFlags and AprilBeaconConnection, and
 * progress is reported through the StatusListener callbacks.
 */
package com.prilarex.aprilbrothersdk.receiver;

import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prilarex.aprilbrothersdk.config.ConfigFlags;
import com.prilarex.aprilbrothersdk.connection.AprilBeaconConnection;
import com.prilarex.aprilbrothersdk.connection.GattUuids;
import com.prilarex.aprilbrothersdk.model.UartCommands;
import com.prilarex.aprilbrothersdk.services.ABeaconUartService;
import com.prilarex.aprilbrothersdk.utils.AprilL;
import com.prilarex.aprilbrothersdk.utils.EddystoneUtils;
import com.prilarex.aprilbrothersdk.utils.UuidUtils;

import java.util.List;
import java.util.UUID;

public class ABeaconUARTStatusChangeReceiver extends BroadcastReceiver {

	/**
	 * Accumulates the fields read from the beacon across several notifications and is handed whole
	 * to onCommandReady after the last one.
	 */
	UartCommands uartCommands =  new UartCommands();
	/**
	 * Decides at descriptor-write time whether command 0x00 is sent to start the read chain.
	 */
	private  boolean notifyEnabled;
	private ABeaconUartService uartService;
	private StatusListener listener;
	
	/**
	 * Every callback has an empty body, so a subclass overrides only the events it needs.
	 */
	public static class StatusListener {
		public void onSettingsReady(){}
		public void onCommandReady(UartCommands commands){}
		public void onWriteAck(){}
		public void onDisconnected(){}
		public void onDescriptorWritten(){}
		public void onWriteFailed(){}
		public void onUidIntervalWritten(){}
		public void onUrlIntervalWritten(){}
		public void onTlmIntervalWritten(){}
		public void onIBeaconIntervalWritten(){}
		public void onRssiWritten(){}
		public void onNameWritten(){}
	}
	
	public ABeaconUARTStatusChangeReceiver(ABeaconUartService uartService,boolean notify,
			StatusListener listener) {
		super();
		this.notifyEnabled = notify;
		this.uartService = uartService;
		this.listener = listener;
	}
	@Override
	public void onReceive(Context context, Intent intent) {

		final String action = intent.getAction();

		// Each intent carries a single action and the strings differ, so at most one of these
		// blocks runs per call.
		if (action
				.equals("aprilbrothersdk.ACTION_GATT_DISCONNECTED_AB")) {
            listener.onDisconnected();
		}

		if (action
				.equals("aprilbrothersdk.ACTION_GATT_SERVICES_DISCOVERED_NEW_AB")) {
			// --------------------------------------------------
			// 服务被发现后开启通信通道开关
			// --------------------------------------------------
			uartService.enableNotification(GattUuids.UART_SERVICE_UUID, GattUuids.NOTIFY_CHARACTERISTIC_UUID,
					GattUuids.CLIENT_CONFIG_DESCRIPTOR_UUID);
			// A FEATURE service among the discovered ones marks the device as feature-capable; the
			// scan stops at the first match, and a null or empty list leaves the flag unset.
			List<BluetoothGattService> services = uartService.getSupportedGattServices();
			if (services != null && services.size() > 0) {
				for (BluetoothGattService service : services) {
					if (service.getUuid().equals(GattUuids.FEATURE_SERVICE_UUID)) {
						uartCommands.setFeatureSupported();
						break;
					}
				}
			}
		}

		if (action
				.equals("aprilbrothersdk.ACTION_DATA_DESCRIPTORWRITE_AB")) {

			// Writing command 0x00 starts the read chain; the replies handled below with intValue
			// 0 to 5 each send the next command byte, 0x01 to 0x06.
			if (notifyEnabled) {

				byte[] value = new byte[1];
				value[0] = 0x00;
				uartService.writeCharacteristic(
						GattUuids.UART_SERVICE_UUID,
						GattUuids.COMMAND_CHARACTERISTIC_UUID, value);
			}
            listener.onSettingsReady();
		}

		if (action
				.equals("aprilbrothersdk.ACTION_DATA_CHANGE_AB")) {
			final int intValue = intent.getIntExtra("intValue", -1);
			final String stringValue = intent.getStringExtra("stringValue");
			
			AprilL.i("ABeaconUARTStatusChangeReceiver",stringValue);

			// An empty value starts the write chain; the flags are checked in fixed priority: byte
			// setting, then URL, then UUID, then identifier or the interval chain.
			if (stringValue.equals("")) {
				
				if (ConfigFlags.writeByteSetting) {
					// Three bytes: 8, 0x01 and the setting byte taken from ConfigFlags.settings.
					byte[] packet = new byte[3];
					packet[0] = 8;
					packet[1] = (byte) 0x01;
					packet[2] = (byte) ConfigFlags.settings.getByteSetting();
					sendPacket(packet,
							GattUuids.UART_SERVICE_UUID,
							GattUuids.CONFIG_CHARACTERISTIC_UUID);
				} else if (ConfigFlags.writeUrl) {
					
					String url = ConfigFlags.settings.getUrl();
					String urlWithoutScheme = "";
					byte urlScheme = 0;
					if (url.startsWith("http://www.")) {
						urlWithoutScheme = url.substring(11);
						urlScheme = 0;
						byte[] packet =
								EddystoneUtils.buildLengthPrefixedString(urlWithoutScheme, urlScheme);
						sendPacket(packet,
								GattUuids.UART_SERVICE_UUID,
								GattUuids.CONFIG_CHARACTERISTIC_UUID);
						
					} else if (url.startsWith("https://www.")) {
						urlWithoutScheme = url.substring(12);
						urlScheme = 1;
						byte[] packet =
								EddystoneUtils.buildLengthPrefixedString(urlWithoutScheme, urlScheme);
						sendPacket(packet,
								GattUuids.UART_SERVICE_UUID,
								GattUuids.CONFIG_CHARACTERISTIC_UUID);
					} else if (url.startsWith("http://")) {
						urlWithoutScheme = url.substring(7);
						urlScheme = 2;
						byte[] packet =
								EddystoneUtils.buildLengthPrefixedString(urlWithoutScheme, urlScheme);
						sendPacket(packet,
								GattUuids.UART_SERVICE_UUID,
								GattUuids.CONFIG_CHARACTERISTIC_UUID);
					}  else if (url.startsWith("https://")) {
						urlWithoutScheme = url.substring(8);
						urlScheme = 3;
						byte[] packet =
								EddystoneUtils.buildLengthPrefixedString(urlWithoutScheme, urlScheme);
						sendPacket(packet,
								GattUuids.UART_SERVICE_UUID,
								GattUuids.CONFIG_CHARACTERISTIC_UUID);
					}
				} else {
					if (ConfigFlags.writeUuid) {
						String uuid = ConfigFlags.settings.getUuid();
						byte[] packet = UuidUtils.uuidToFramedBytes(uuid);
						sendPacket(packet,
								GattUuids.UART_SERVICE_UUID,
								GattUuids.CONFIG_CHARACTERISTIC_UUID);
					} else {
						// Without an identifier change the chain goes straight to the interval
						// writes.
						if(!AprilBeaconConnection.changeIdentifier){
							trySendUidInterval();
						} else {
							String identifier = ConfigFlags.settings.getIdentifier();
							byte[] packet = UuidUtils.uuidToFramedBytes(identifier);
							sendPacket(packet,
									GattUuids.UART_SERVICE_UUID,
									GattUuids.CONFIG_CHARACTERISTIC_UUID);
						}
					}
				}
			} else {
				if (stringValue.equals("")) {
					listener.onDescriptorWritten();
					return;
				}
				
				if (intValue == 0) {
					// The first six characters are dropped and the rest is stored as the UUID.
					String uuid = stringValue.substring(6);
					uartCommands.setUuid(uuid);
					sendByte(0x01);
				} else if (intValue == 1) {
					// Only the last four hex digits are parsed, e.g. a string ending in 0102 gives
					// major 258.
					final String majorHex = stringValue.substring(stringValue.length() - 4);
					final int major = Integer.valueOf(majorHex, 16).intValue();
					uartCommands.setMajor(major);
					sendByte(0x02);
				} else if (intValue == 2) {
					final String minorHex = stringValue.substring(stringValue.length() - 4);
					final int minor = Integer.valueOf(minorHex, 16).intValue();
					uartCommands.setMinor(minor);
					sendByte(0x03);
				}else if (intValue == 3) {
					// value is parsed but not stored
					Integer.valueOf(stringValue.substring(stringValue.length() - 4), 16).intValue();
					sendByte(0x04);
				}else if (intValue == 4) {
                    final String batteryHex = stringValue.substring(stringValue.length() - 4);
                    // The two bytes are swapped before parsing, e.g. a string ending in 0002
                    // becomes 0200 = 512, and 512 * 0.625 / 100 = 3.2, stored truncated as 3.
                    final String firstByteHex = batteryHex.substring(0, 2);
                    final String secondByteHex = batteryHex.substring(2);
                    final String swappedHex = secondByteHex + firstByteHex;
                    final int rawVoltage = Integer.valueOf(swappedHex, 16).intValue();
                    final double voltage = rawVoltage * 0.625 / 100.0;
					uartCommands.setBattery((int) voltage);
					sendByte(0x05);
				}else if (intValue == 5) {
					final String txPowerHex = stringValue.substring(stringValue.length() - 4);
					// Subtracting 256 turns the low byte into a negative dBm value, e.g. 00F4 =
					// 244 gives -12.
					final int txPower = Integer.valueOf(txPowerHex, 16).intValue() - 256;
					uartCommands.setTxPower(txPower);
					sendByte(0x06);
				} else if (intValue == 6) {
					final String rssiHex = stringValue.substring(stringValue.length() - 4);
					final int rssi = Integer.valueOf(rssiHex, 16).intValue();
					uartCommands.setRssi(rssi);
                    // Reading the RSSI is the last step; it sends no further command and reports
                    // the filled UartCommands.
                    listener.onCommandReady(uartCommands);
				}
			}
		}

		if (action
				.equals("aprilbrothersdk.ACTION_DATA_WRITE_AB")) {
			int intValue = intent.getIntExtra("intValue", -1);
			
			// Each handled acknowledgement code reports the finished step and then tries the next
			// one: 1 UID interval, 2 URL interval, 4 TLM, 5 iBeacon, 6 RSSI, 7 name; codes 3, 9
			// and unknown codes do nothing.
			switch (intValue) {
			case 0:
				// Code 0 is treated as a success only when writeUuid is set; otherwise
				// onWriteFailed fires and the interval chain starts anyway.
				if (ConfigFlags.writeUuid) {
                    listener.onWriteAck();
				} else {
                    listener.onWriteFailed();
					trySendUidInterval();
				}
				break;
			case 1:
                listener.onUidIntervalWritten();
					trySendUrlInterval();
				break;
			case 2:
                listener.onUrlIntervalWritten();
					trySendTlmInterval();
				break;
			case 4:
				listener.onTlmIntervalWritten();
				trySendIBeaconInterval();
				break;
			case 5:
				listener.onIBeaconIntervalWritten();
				trySendRssi();
				break;
			case 6:
				listener.onRssiWritten();
				sendDeviceName();
				break;
			case 7:
				listener.onNameWritten();
                listener.onWriteAck();
				break;
			case 8:
			case 10:
                listener.onWriteAck();
				break;
			default:
				break;
			}
		}

		if (action
				.equals("aprilbrothersdk.DEVICE_DOES_NOT_SUPPORT_UART_AB")) {
            listener.onDisconnected();
		}

		if (action
				.equals("aprilbrothersdk.ACTION_DATA_WRITE_ERROR_AB")) {
            listener.onDisconnected();
		}

		if (action
				.equals("aprilbrothersdk.ACTION_GATT_SERVICES_DISCOVERED_ERROR_AB")) {
            listener.onDisconnected();
		}
	}
	
	/**
	 * Each trySend step writes its setting only if its change flag is set and otherwise falls
	 * through to the next step, so with no flags set the chain ends in sendDeviceName, which
	 * reports onWriteAck.
	 */
	private void trySendUidInterval() {
		if (AprilBeaconConnection.changeUid) {
			sendEmptyPacket(1,ConfigFlags.settings.getUidInterval());	
		}else {
			trySendUrlInterval();
		}
		
	}
	private void trySendUrlInterval() {
		if(AprilBeaconConnection.changeUrl){
			sendEmptyPacket(2,ConfigFlags.settings.getUrlInterval());
		}else {
			trySendTlmInterval();
		}
	}
	
	private void trySendTlmInterval() {
		if(AprilBeaconConnection.changeTlm){
			sendPacket(new byte[]{},
					GattUuids.UART_SERVICE_UUID,
					GattUuids.CONFIG_CHARACTERISTIC_UUID);
		}else {
			trySendIBeaconInterval();
		}
	}
	
	private void trySendIBeaconInterval() {
		if (AprilBeaconConnection.changeIBeacon) {
			sendEmptyPacket(5,ConfigFlags.settings.getIBeaconInterval());
		} else {
			trySendRssi();
		}
	}

	private void trySendRssi() {
		if (AprilBeaconConnection.changeRssi) {
			sendEmptyPacket(6,ConfigFlags.settings.getRssiValue());
		} else {
			sendDeviceName();
		}
	}

	private void sendDeviceName() {
		if (AprilBeaconConnection.changeName) {
			String name = ConfigFlags.settings.getName();
			byte[] bytes = name.getBytes();
			// Eight bytes: 7, 6, then up to six name bytes; a shorter name leaves the remaining
			// bytes zero, since new arrays are zero-filled.
			byte[] packet = new byte[8];
			packet[0] = (byte) 7;
			packet[1] = (byte) 6;
			// The name field holds six bytes, so a longer name is cut to its first six.
			for (int i = 0; i < bytes.length && i < 6; i++) {
				packet[i + 2] = bytes[i];
			}
			sendPacket(packet,
					GattUuids.UART_SERVICE_UUID,
					GattUuids.CONFIG_CHARACTERISTIC_UUID);
		}else {
            listener.onWriteAck();
		}

		}

	private void sendEmptyPacket(int code, int interval) {
		byte[] packet;
		if(code == 5 || code == 6){
			packet = new byte[]{};
		}
		else{
			packet = new byte[]{};
		}	
		sendPacket(packet, GattUuids.UART_SERVICE_UUID,
				GattUuids.CONFIG_CHARACTERISTIC_UUID);
		
	}

	private void sendPacket(byte[] packet,
			UUID serviceUuid, UUID charUuid) {
		uartService.writeCharacteristic(serviceUuid,
				charUuid, packet);
	}
	
	/**
	 * Only the low eight bits of command are sent, as one byte on the command characteristic,
	 * while every sendPacket call here targets the config characteristic.
	 */
	private void sendByte(int command) {
		byte[] packet = new byte[1];
		packet[0] = (byte) (command & 0xFF);
		uartService.writeCharacteristic(GattUuids.UART_SERVICE_UUID,
				GattUuids.COMMAND_CHARACTERISTIC_UUID, packet);
	}
	
}
