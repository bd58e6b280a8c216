/*
 * Sorts by RSSI, strongest first. For example, -50 against -70 gives -70 - (-50) = -20, so -50
 * comes first.
 */
package com.bradanix.beacon.comparator;

import com.bradanix.beacon.domain.DeviceInfomation;

import java.util.Comparator;

public class ComparatorDeviceInformationByRssi implements Comparator<DeviceInfomation> {

	@Override
	public int compare(DeviceInfomation b1, DeviceInfomation b2) {
		return b2.getRssi() - b1.getRssi();
	}

}
