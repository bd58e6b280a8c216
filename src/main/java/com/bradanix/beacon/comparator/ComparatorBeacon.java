/*
 * Orders beacons by proximity UUID string, then by major, then by minor, each ascending. For
 * example, with the same UUID, major 1 against major 3 gives -2, so the first beacon sorts
 * earlier.
 */
package com.bradanix.beacon.comparator;

import com.prilarex.aprilbrothersdk.Beacon;

import java.util.Comparator;

public class ComparatorBeacon implements Comparator<Beacon> {

	@Override
	public int compare(Beacon b1, Beacon b2) {
		int uuidOrder = b1.getProximityUUID().compareTo(b2.getProximityUUID());

		if (uuidOrder == 0) {
			if (b1.getMajor() == b2.getMajor()) {
				if(b1.getMinor() == b2.getMinor()){
					return 0;
				}else {
					return b1.getMinor() - b2.getMinor();
				}
			} else {
				return b1.getMajor() - b2.getMajor();
			}
		}
		return uuidOrder;
	}

}
