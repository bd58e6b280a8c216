/*
 * Keeps one beacon connection in static fields shared by every caller. connAprilBeacon binds
 * UartService; once the binding arrives, it registers an AprilBeaconUARTStatusChangeReceiver for
 * the service's broadcasts and only then asks the service to connect, so no event is missed.
 * writeValue forwards writes to the bound service, and close releases the receiver, the GATT link
 * and the binding in that order.
 */
package com.bradanix.beacon.conn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.bradanix.beacon.receiver.AprilBeaconUARTStatusChangeReceiver;
import com.bradanix.beacon.services.UartService;

import java.util.UUID;

/**
 * Binds UartService for one beacon at a time and routes its broadcasts to an
 * AprilBeaconUARTStatusChangeReceiver.
 */
public class BeaconConnection {
	private static Context mContext;
	private static ServiceConnection mConnection;
	private static UartService mService;
	private static AprilBeaconUARTStatusChangeReceiver mReceiver;

	/**
	 * Binds UartService, then connects to address; shouldRead makes the receiver read all values
	 * once services are discovered.
	 */
	public static void connAprilBeacon(Context context, final String address, final boolean shouldRead,
			final AprilBeaconUARTStatusChangeReceiver.MyAprBeaconCallBack callBack) {
		// The application context outlives the calling activity, so the binding and the receiver
		// do not depend on that activity staying alive.
		mContext = context.getApplicationContext();
		// onServiceConnected runs later, after connAprilBeacon has returned, so mService and
		// mReceiver are still null right after this call.
		mConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				mService = ((UartService.LocalBinder) binder).getService();
				mReceiver = new AprilBeaconUARTStatusChangeReceiver(mService, shouldRead, callBack);
				IntentFilter filter = new IntentFilter();
				filter.addAction(AprilBeaconUARTStatusChangeReceiver.ACTION_GATT_CONNECTED);
				filter.addAction(AprilBeaconUARTStatusChangeReceiver.ACTION_GATT_DISCONNECTED);
				filter.addAction(AprilBeaconUARTStatusChangeReceiver.ACTION_GATT_SERVICES_DISCOVERED_NEW);
				filter.addAction(AprilBeaconUARTStatusChangeReceiver.ACTION_DATA_AVAILABLE);
				filter.addAction(AprilBeaconUARTStatusChangeReceiver.ACTION_DATA_WRITE);
				filter.addAction(AprilBeaconUARTStatusChangeReceiver.ACTION_DATA_RESET);
				filter.addAction(AprilBeaconUARTStatusChangeReceiver.ACTION_DATA_WRITE_PASSWORD_ERROR);
				filter.addAction(AprilBeaconUARTStatusChangeReceiver.DEVICE_DOES_NOT_SUPPORT_UART);
				mContext.registerReceiver(mReceiver, filter);
				// Connect comes last because the receiver must be registered before any GATT
				// broadcast can be sent.
				mService.connect(address);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the service reference is dropped; the receiver stays registered until
				// close().
				mService = null;
			}
		};
		mContext.bindService(new Intent(mContext, UartService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Writes value to the beacon through the service named by serviceName.
	 */
	public static void writeValue(UUID service, UUID characteristic, byte[] value, String serviceName) {
		// Any other serviceName is ignored, and mService must already have been set by
		// onServiceConnected.
		if (UartService.class.getSimpleName().equals(serviceName)) {
			mService.writeRXCharacteristic(service, characteristic, value);
		}
	}

	/**
	 * Undoes connAprilBeacon: unregisters the receiver, drops the GATT connection and unbinds.
	 */
	public static void close() {
		// Each resource is nulled after release, so calling close() again skips it.
		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		if (mService != null) {
			mService.disconnect();
			mService.close();
			mService = null;
		}
		if (mConnection != null) {
			mContext.unbindService(mConnection);
			mConnection = null;
		}
	}
}
