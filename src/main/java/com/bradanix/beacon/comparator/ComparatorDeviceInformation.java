/*
 * Sorts device entries alphabetically by the device's name using case-sensitive String.compareTo.
 */
package com.bradanix.beacon.comparator;

import com.bradanix.beacon.domain.DeviceInfomation;

import java.util.Comparator;

public class ComparatorDeviceInformation implements Comparator<DeviceInfomation> {

	@Override
	public int compare(DeviceInfomation b1, DeviceInfomation b2) {
		return b1.getDevice().getName().compareTo(b2.getDevice().getName());
	}

}
