package com.bradanix.beacon.domain;

import java.io.Serializable;

/**
 * One whitelist row of table_ibeacon_new in whitelist.db; Serializable so it can travel in a
 * Bundle.
 */
public class NewIBeaconEntity implements Serializable {

    private long id;
    private String name;
    private String uuid;

    public NewIBeaconEntity(long id, String name, String uuid) {
        this.id = id;
        this.name = name;
        this.uuid = uuid;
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
}
