/*
 * Immutable value holding one stored iBeacon: the row id, a name, the proximity UUID text, major,
 * minor and power.
 */
package com.bradanix.beacon.domain;

/**
 * One row of table_ibeacon in abibeacon.db.
 */
public class IBeaconEntity {

    private long id;
    private String name;
    private String uuid;
    private int major;
    private int minor;
    private int power;

    /**
     * The only place the fields are assigned; there are no setters, so an instance never changes
     * after construction.
     */
    public IBeaconEntity(long id, String name, String uuid, int major, int minor, int power) {
        this.id = id;
        this.name = name;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.power = power;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getPower() {
        return power;
    }
}
