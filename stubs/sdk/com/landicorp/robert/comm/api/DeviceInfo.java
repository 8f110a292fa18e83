/*
 * Stand-in for the Landi SDK's com.landicorp.robert.comm.api.DeviceInfo (a reader found by the
 * Bluetooth search): called members only.
 */
package com.landicorp.robert.comm.api;

public class DeviceInfo {
    private final String name;
    private final String identifier;

    public DeviceInfo(String name, String identifier) {
        this.name = name;
        this.identifier = identifier;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }
}
