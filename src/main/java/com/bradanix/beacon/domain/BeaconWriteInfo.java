package com.bradanix.beacon.domain;

/**
 * Holder for the values to write to a beacon; GlobalVariables only creates it.
 */
public class BeaconWriteInfo {
}
