/*
 * Pairs the two network kinds with two-character codes and looks a code back up.
 */
package com.pelsavio.xfj.common.enums;

public enum NetworkType {
    NETWORK_WIFI("00"),
    NETWORK_4G("04");
    private final String networkType;

    public String getNetworkType() {
        return networkType;
    }

    NetworkType(String networkType) {
        this.networkType = networkType;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose code equals the
     * argument, so "04" gives NETWORK_4G; any other string, or null, gives null.
     */
    public static NetworkType getNetworkType(String networkType) {
        NetworkType[] values = NetworkType.values();
        for (int i = 0; i < values.length; i++) {
            if (values[i].getNetworkType().equals(networkType)) {
                return values[i];
            }
        }
        return null;
    }
}
