/*
 * Drives a Bluetooth LE beacon through one of two step-by-step chains in response to broadcasts
 * from UartService. The write chain pushes each setting flagged in GlobalVariables and ends with
 * an AT+RESET command. The read chain collects device and beacon details into a BeaconDetailInfo.
 * onReceive dispatches on the intent action: ACTION_DATA_WRITE advances the write chain through
 * writeAprilBeacon, and ACTION_DATA_AVAILABLE advances the read chain through
 * parseAndReadAprilBeacon. Each step issues at most one GATT read or write and returns, so the
 * next step runs only when the service reports the previous one, keeping one operation in flight.
 * The shouldRead flag picks the mode and is cleared when the read chain finishes, and results
 * reach the caller through MyAprBeaconCallBack.
 */
package com.bradanix.beacon.receiver;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bradanix.beacon.constant.Constants;
import com.bradanix.beacon.domain.BeaconDetailInfo;
import com.bradanix.beacon.globalvariables.GlobalVariables;
import com.bradanix.beacon.services.UartService;

import java.util.UUID;

/**
 * Writes all changed settings to the beacon, or reads all current values from it.
 * 
 * @see UartService
 */
public class AprilBeaconUARTStatusChangeReceiver extends BroadcastReceiver{
    /**
     * onReceive matches each incoming action against these strings with equals, so a broadcast
     * reaches a handler only when its action string is identical; EXTRA_DATA and EXTRA_DATA_L are
     * extra keys rather than actions and are not read here.
     */
    public final static String ACTION_GATT_CONNECTED 					= "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED 				= "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED_NEW 	= "com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED_NEW";
    public final static String ACTION_DATA_AVAILABLE 					= "com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA 								= "com.nordicsemi.nrfUART.EXTRA_DATA";
    public final static String ACTION_DATA_WRITE 						= "com.nordicsemi.nrfUART.ACTION_DATA_WRITE";
    public final static String ACTION_DATA_RESET 						= "com.nordicsemi.nrfUART.ACTION_DATA_RESET";
    public final static String ACTION_DATA_WRITE_PASSWORD_ERROR 		= "com.nordicsemi.nrfUART.ACTION_DATA_WRITE_PASSWORD_ERROR";
    public final static String ACTION_DATA_CHANGE 						= "com.nordicsemi.nrfUART.ACTION_DATA_CHANGE";
    public final static String EXTRA_DATA_L 							= "com.nordicsemi.nrfUART.EXTRA_DATA_L";
    public final static String DEVICE_DOES_NOT_SUPPORT_UART 			= "com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART";
    private static final String TAG 									= "AprilBeaconReceiver";
    
    /**
     * Supplies the connection, through its mBluetoothGatt field used for service lookups, and the
     * readCharacteristic and writeRXCharacteristic calls; that field is dereferenced without a
     * null check, so a connection must exist before a read step or a read-mode write
     * acknowledgement arrives.
     */
    private UartService mService;
    /**
     * True selects read mode: service discovery starts the read chain and each write
     * acknowledgement triggers a read of the password characteristic; false selects write mode. It
     * is cleared after the URL, the last read item, is stored, so later write acknowledgements go
     * to the write chain.
     */
    private boolean shouldRead = false;
    
    private MyAprBeaconCallBack callBack;
    
    /**
     * Set just before the reset command is sent and never cleared here, so once the chain has
     * ended an "isPassword" acknowledgement cannot start it again for the life of this receiver.
     */
    private boolean isWriteReset = false;
    /**
     * Filled field by field as the read chain progresses and handed to onReadFinished; the same
     * instance is kept, so a second read overwrites its values in place.
     */
    BeaconDetailInfo detailInfo = new BeaconDetailInfo();
    
    /**
     * Leaves shouldRead false, so this receiver only runs the write chain.
     */
    public AprilBeaconUARTStatusChangeReceiver (UartService mService,MyAprBeaconCallBack callBack) {
		this.callBack = callBack;
    	this.mService = mService;
    }
    
    /**
     * Pass true for shouldRead to run the read chain once services are discovered.
     */
    public AprilBeaconUARTStatusChangeReceiver (UartService mService,boolean shouldRead,MyAprBeaconCallBack callBack) {
    	this.shouldRead = shouldRead;
		this.callBack = callBack;
    	this.mService = mService;
    }
        
    /**
     * Only one branch can match a given action, so each broadcast triggers at most one step of
     * either chain.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        
        if (action.equals(ACTION_GATT_CONNECTED)) {
        	
        }
        
        if (action.equals(ACTION_GATT_DISCONNECTED)) {
        }
        
        // Only the callback runs here, so a rejected password leaves the write chain without a
        // further write.
        if (action.equals(ACTION_DATA_WRITE_PASSWORD_ERROR)) {
        	callBack.onPasswordWrong();
        }
        
        // The reset acknowledgement is the last step of the write chain, so it is reported as the
        // write being finished.
        if (action.equals(AprilBeaconUARTStatusChangeReceiver.ACTION_DATA_RESET)) {
        	callBack.onWriteFinished();
        }
        
        // Read mode starts the read chain only after discovery, since readAprilBeacon needs the
        // discovered services to find a characteristic.
        if (action.equals(ACTION_GATT_SERVICES_DISCOVERED_NEW)) {
        	if (shouldRead) readAprilBeacon();
        }

        if (action.equals(ACTION_DATA_AVAILABLE)) {
        	parseAndReadAprilBeacon(intent);
        }
        
        if (action.equals(ACTION_DATA_CHANGE)) {
        }
        
        if (action.equals(ACTION_DATA_WRITE)) {
        	// In read mode a completed write is answered by reading the password characteristic,
        	// the same one writeToRead sends its AT queries to, instead of advancing the write
        	// chain.
        	if (shouldRead) {
                BluetoothGattService beaconService = mService.mBluetoothGatt.getService(Constants.BEACON_SERVICE_UUID);
                if (beaconService != null) {
                    BluetoothGattCharacteristic beaconPassWord = beaconService.getCharacteristic(Constants.BEACON_PASSWORD);
                    if (beaconPassWord != null) {
                        mService.readCharacteristic(beaconPassWord);
                    }
                }
        	} else {
        		writeAprilBeacon(intent);
        	}
        }
        
        if (action.equals(DEVICE_DOES_NOT_SUPPORT_UART)){
        }
    }

    /**
     * The "isWhat" extra names the step that has just been written, and the matching method writes
     * the step after it. Example: if only showWriteMajor is set, accepting the password falls
     * through begineWrite and the following methods to isUUIDbegineWrite, which writes the major
     * value; the next acknowledgement carries "isMajor", and with no further flags set
     * isMajorbegineWrite falls through to writeReset. A missing or unknown extra issues nothing.
     */
    private void writeAprilBeacon(Intent intent) {
    	final String whatWriteAction = intent.getStringExtra("isWhat");
    	if (whatWriteAction != null) {
    		
    		// Acknowledgement of the password starts the chain; the guard stops it from restarting
    		// after the reset command has gone out.
    		if (whatWriteAction.equals("isPassword")) {
    			if (!isWriteReset) begineWrite();
    		} else if(whatWriteAction.equals("isChangeModel")) {
    			isModelBegineWrite();
    		} else if(whatWriteAction.equals("isChangeUrl")) {
    			isUrlBegineWrite();
    		} else if(whatWriteAction.equals("isChangeUidNameSpace")) {
    			isUidNameSpaceBegineWrite();
    		} else if(whatWriteAction.equals("isChangeUidCustom")) {
    			isUidCustomBegineWrite();
    		} else if(whatWriteAction.equals("isUUID")) {
    			isUUIDbegineWrite();
    		} else if(whatWriteAction.equals("isMajor")) {
    			isMajorbegineWrite();
    		} else if(whatWriteAction.equals("isMinor")) {
    			isMinorbegineWrite();
    		} else if(whatWriteAction.equals("isTxpower")) {
    			isTxpowerbegineWrite();
    		} else if(whatWriteAction.equals("isMeasuredpower")) {
    			isMeasuredpowerbegineWrite();
    		} else if(whatWriteAction.equals("isAdvinterval")) {
    			isAdvintervalbegineWrite();
    		} else if(whatWriteAction.equals("isPasscode")) {
    			isPasscodebegineWrite();
    		}
    	}
	}
    
    
    /**
     * Starts the write chain once the password has been accepted.
     */
    private void begineWrite() {
    	// Each step checks the flag for the next setting and either writes it or falls through to
    	// the following step, so disabled settings cost no round trip. The model value, like the
    	// URL, UID and reset commands, is written to the password characteristic.
    	if (GlobalVariables.showChangeModel) {
    		mService.writeRXCharacteristic(Constants.BEACON_SERVICE_UUID,Constants.BEACON_PASSWORD, GlobalVariables.modelValues);
    	} else {
    		isModelBegineWrite();
    	}
	}
    
    
    /**
     * Runs after the model step, so it checks and writes the URL, the step that follows.
     */
    private void isModelBegineWrite() {
    	if (GlobalVariables.showWriteUrl) {
    		mService.writeRXCharacteristic(Constants.BEACON_SERVICE_UUID,Constants.BEACON_PASSWORD, GlobalVariables.urlValues);
    	} else {
    		isUrlBegineWrite();
    	}
	}
    
    
    private void isUrlBegineWrite() {
    	if (GlobalVariables.showWriteUidNameSpace) {
    		mService.writeRXCharacteristic(Constants.BEACON_SERVICE_UUID,Constants.BEACON_PASSWORD, GlobalVariables.uidNameSpaceValues);
    	} else {
    		isUidNameSpaceBegineWrite();
    	}
	}
    
    private void isUidNameSpaceBegineWrite() {
    	if (GlobalVariables.showWriteUidCustom) {
    		mService.writeRXCharacteristic(Constants.BEACON_SERVICE_UUID,Constants.BEACON_PASSWORD, GlobalVariables.uidCustomValues);
    	} else {
    		isUidCustomBegineWrite();
    	}
	}
    
    private void isUidCustomBegineWrite() {
    	if (GlobalVariables.showWriteUUID) {
    		// From here on each value has its own characteristic instead of the password
    		// characteristic.
    		mService.writeRXCharacteristic(Constants.BEACON_SERVICE_UUID,Constants.BEACON_PROXIMITY_UUID, GlobalVariables.uuidValues);
    	} else {
    		isUUIDbegineWrite();
    	}
	}
    
    protected void isUUIDbegineWrite() {
    	if (GlobalVariables.showWriteMajor) {
    		mService.writeRXCharacteristic(Constants.BEACON_SERVICE_UUID,Constants.BEACON_MAJOR_UUID, GlobalVariables.majorValues);
    	} else {
    		isMajorbegineWrite();
    	}
	}
    
    
    protected void isMajorbegineWrite() {
    	if (GlobalVariables.showWriteMinor) {
    		mService.writeRXCharacteristic(Constants.BEACON_SERVICE_UUID,Constants.BEACON_MINOR_UUID, GlobalVariables.minorValues);
    	} else {
    		isMinorbegineWrite();
    	}
	}
    
    protected void isMinorbegineWrite() {
    	if (GlobalVariables.showWriteTxPower) {
    		mService.writeRXCharacteristic(Constants.BEACON_SERVICE_UUID,Constants.BEACON_TXPOWER_UUID, GlobalVariables.txPowerValues);
    	} else {
    		isTxpowerbegineWrite();
    	}
	}
    
    protected void isTxpowerbegineWrite() {
    	if (GlobalVariables.showWriteMeasuredPower) {
    		mService.writeRXCharacteristic(Constants.BEACON_SERVICE_UUID,Constants.BEACON_MEASURED_POWER_UUID, GlobalVariables.measuredValues);
    	} else {
    		isMeasuredpowerbegineWrite();
    	}
	}
    
    protected void isMeasuredpowerbegineWrite() {
    	if (GlobalVariables.showWriteAdvertising) {
    		mService.writeRXCharacteristic(Constants.BEACON_SERVICE_UUID,Constants.BEACON_ADVINTERVAL_UUID, GlobalVariables.advertisingValues);
    	} else {
    		isAdvintervalbegineWrite();
    	}
	}
    
    protected void isAdvintervalbegineWrite() {
    	if (GlobalVariables.showWritePasscode) {
    		// The new passcode is the last optional setting; its acknowledgement leads to
    		// isPasscodebegineWrite and then the reset.
    		mService.writeRXCharacteristic(Constants.BEACON_SERVICE_UUID,Constants.BEACON_PASSCODE_UUID, GlobalVariables.newPassWordvalues);
    	} else {
    		writeReset();
    	}
	}
    
    
    protected void isPasscodebegineWrite() {
    	writeReset();
	}

	/**
	 * reset
	 */
	private void writeReset() {
		// Set before the write so the guard in writeAprilBeacon already holds when the reset is
		// acknowledged.
		isWriteReset = true;
		byte[] reset = "AT+RESET".getBytes();
    	mService.writeRXCharacteristic(Constants.BEACON_SERVICE_UUID,Constants.BEACON_PASSWORD, reset);
	}


	/**
	 * read value from ble.
	 * 
	 */
	private void readAprilBeacon() {
		// Starts the read chain at the first service present: battery, then device information,
		// then the beacon service. The fallback applies only when a whole service is missing; a
		// present service without the expected characteristic issues no read, so the chain does
		// not start. Example: with no battery service the chain begins at the model number, so the
		// battery level is never set.
		BluetoothGattService batteryService = mService.mBluetoothGatt.getService(Constants.BATTERY_UUID);
		if (batteryService != null) {
			BluetoothGattCharacteristic batteryCharacteristic = batteryService.getCharacteristic(Constants.BATTERY_LEVEL);
			if (batteryCharacteristic != null) {
				mService.readCharacteristic(batteryCharacteristic);
			}
		} else {
			BluetoothGattService deviceInformation = mService.mBluetoothGatt.getService(Constants.DEVICE_INFORMATION);
			if (deviceInformation != null) {
				BluetoothGattCharacteristic modelCharacteristic = deviceInformation.getCharacteristic(Constants.MODEL_NUMBER);
				if (modelCharacteristic != null) {
					mService.readCharacteristic(modelCharacteristic);
				}
			} else {
				BluetoothGattService beaconInformation = mService.mBluetoothGatt.getService(Constants.BEACON_SERVICE_UUID);
				if (beaconInformation != null) {
					BluetoothGattCharacteristic beaconCharacteristic = beaconInformation.getCharacteristic(Constants.BEACON_ADVINTERVAL_UUID);
					if (beaconCharacteristic != null) {
						mService.readCharacteristic(beaconCharacteristic);
					}
				}
			}
		}
	}

	/**
	 * process data from the ble
	 * 
	 * @param intent
	 */
	private void parseAndReadAprilBeacon(Intent intent) {
		// Each reply stores one value in detailInfo and requests the next item, in the order
		// battery, model number, serial number, firmware, hardware, software, manufacturer, IEEE,
		// advertising interval, TX power, measured power, proximity UUID, major, minor, then four
		// AT queries ending with the URL. A reply whose item is missing or unrecognised issues
		// nothing, which halts the chain.
		final String readItem = intent.getStringExtra("isWhat");
		if (readItem != null) {
			if (readItem.equals("battery")) {
				// A missing battery level is stored as 0, while the numeric beacon fields below
				// default to -1.
				int batteryLevel = intent.getIntExtra("batteryLevel", 0);
				
				detailInfo.setBattery(batteryLevel);
				
				begineReadCharacteristic(Constants.DEVICE_INFORMATION,Constants.MODEL_NUMBER);
			} else if (readItem.equals("model_number")) {
				String model_number = intent.getStringExtra("model_number");
				
				detailInfo.setModelNumber(model_number);
				
				begineReadCharacteristic(Constants.DEVICE_INFORMATION,Constants.SERIAL_NUMBER);
			} else if (readItem.equals("serial_number")) {
				String serial_number = intent.getStringExtra("serial_number");
				
				detailInfo.setSerialNumber(serial_number);
				
				begineReadCharacteristic(Constants.DEVICE_INFORMATION,Constants.FW);
			} else if (readItem.equals("fw")) {
				String fw = intent.getStringExtra("fw");
				
				detailInfo.setFw(fw);
				
				begineReadCharacteristic(Constants.DEVICE_INFORMATION,Constants.HW);
			} else if (readItem.equals("hw")) {
				String hw = intent.getStringExtra("hw");
				
				detailInfo.setHw(hw);
				
				begineReadCharacteristic(Constants.DEVICE_INFORMATION,Constants.SW);
			} else if (readItem.equals("sw")) {
				String sw = intent.getStringExtra("sw");
				
				detailInfo.setSw(sw);
				
				begineReadCharacteristic(Constants.DEVICE_INFORMATION,Constants.MANUFACTURER);
			} else if (readItem.equals("manufacturer")) {
				String manufacturer = intent.getStringExtra("manufacturer");
				
				detailInfo.setManufacturer(manufacturer);
				
				begineReadCharacteristic(Constants.DEVICE_INFORMATION,Constants.IEEE);
			} else if (readItem.equals("ieee")) {
				String ieee = intent.getStringExtra("ieee");
				
				detailInfo.setIeee(ieee);
				
				// The device information items end here and the chain moves on to the beacon
				// service.
				begineReadCharacteristic(Constants.BEACON_SERVICE_UUID,Constants.BEACON_ADVINTERVAL_UUID);
			} else if (readItem.equals("devicesadvert")) {
				int devicesadvert = intent.getIntExtra("devicesadvert", -1);

				detailInfo.setAdv(devicesadvert);
				
				begineReadCharacteristic(Constants.BEACON_SERVICE_UUID,Constants.BEACON_TXPOWER_UUID);
			} else if (readItem.equals("devicestxpower")) {
				int devicestxpower = intent.getIntExtra("devicestxpower", -1);
				
				detailInfo.setTxPower(devicestxpower);
				
				begineReadCharacteristic(Constants.BEACON_SERVICE_UUID,Constants.BEACON_MEASURED_POWER_UUID);
			} else if (readItem.equals("measured_power")) {
				// The extra is read as an unsigned byte and shifted into a signed value. Example:
				// 200 becomes -56.
				int measured_power = intent.getIntExtra("measured_power", -1);
				// The read chain advances to the proximity UUID only inside this branch, so a
				// missing extra (the -1 default) stores nothing and stops reading.
				if (measured_power != -1) {
					detailInfo.setMeasuredPower(measured_power - 256);
					begineReadCharacteristic(Constants.BEACON_SERVICE_UUID,Constants.BEACON_PROXIMITY_UUID);
				}
			} else if (readItem.equals("proximityUUID")) {
				String proximityUUID = intent.getStringExtra("proximityUUID");
				
				detailInfo.setUuid(proximityUUID);
				
				begineReadCharacteristic(Constants.BEACON_SERVICE_UUID,Constants.BEACON_MAJOR_UUID);
				
			} else if (readItem.equals("major")) {
				int major = intent.getIntExtra("major", -1);
				
				detailInfo.setMajor(major);
				
				begineReadCharacteristic(Constants.BEACON_SERVICE_UUID,Constants.BEACON_MINOR_UUID);
			} else if (readItem.equals("minor")) {
				int minor = intent.getIntExtra("minor", -1);
				
				detailInfo.setMinor(minor);
				
				// Values after minor are fetched by writing an AT query; read-mode onReceive
				// answers the write acknowledgement by reading the password characteristic.
				writeToRead("AT+BROD?");
				
			} else if (readItem.equals("isReadModel")) {
				// A missing broadcast model is stored as 0.
				int broadModel = intent.getIntExtra("broadModel", 0);
				
				detailInfo.setModel(broadModel);
				
				writeToRead("AT+ENID?");
				
			} else if (readItem.equals("isReadUidNameSpace")) {
				String uidNameSpace = intent.getStringExtra("uidNameSpace");
				
				detailInfo.setUidNameSpace(uidNameSpace);
				
				writeToRead("AT+EBID?");
				
			} else if (readItem.equals("isReadUidCustom")) {
				String uidCustom = intent.getStringExtra("uidCustom");
				
				detailInfo.setUidCustom(uidCustom);
				
				writeToRead("ATU?");
				
			} else if (readItem.equals("isReadUrl")) {
				String url = intent.getStringExtra("url");
				
				Log.i(TAG, "URL = "+url);

				detailInfo.setUrl(url);
				
				// The URL is the last item, so the collected details are delivered here and
				// nowhere else.
				callBack.onReadFinished(detailInfo);
				
				// Clearing the flag returns the receiver to write mode, so later acknowledgements
				// and service discoveries no longer trigger reads.
				shouldRead = false;
			}
		}
	}

	/**
	 * write readItem to read
	 * 
	 * @param readItem
	 */
	private void writeToRead(String command) {
    	// Queries go to the password characteristic as the raw bytes of the command string,
    	// encoded with the platform default charset.
    	mService.writeRXCharacteristic(Constants.BEACON_SERVICE_UUID,Constants.BEACON_PASSWORD, command.getBytes());
	}

	/**
	 * begine read
	 * 
	 * @param serviceUuid
	 * @param characteristicUuid
	 */
	private void begineReadCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
		// A missing service or characteristic issues no read and reports nothing, so the chain
		// that called this stops silently at that item.
		BluetoothGattService service = mService.mBluetoothGatt.getService(serviceUuid);
		if (service != null ) {
			BluetoothGattCharacteristic beaconCharacteristic = service.getCharacteristic(characteristicUuid);
			if (beaconCharacteristic != null) {
				mService.readCharacteristic(beaconCharacteristic);
			}
		}
	}
	
	/**
	 * Every method has an empty body, so callers subclass it and override only the events they
	 * need: onReadFinished after the URL is read, onWriteFinished on the reset acknowledgement and
	 * onPasswordWrong on a password error broadcast.
	 */
	public static class MyAprBeaconCallBack {
		
		public void onReadFinished(BeaconDetailInfo detailInfo) {}
		
		public void onWriteFinished() {}
		
		public void onPasswordWrong() {}
		
	}
}
