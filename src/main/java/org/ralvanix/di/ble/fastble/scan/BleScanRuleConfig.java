/*
 * Scan settings built through the nested Builder. The config itself has only getters, and build
 * copies the builder's fields into a new instance. With nothing set, a config has no UUIDs, no
 * names, exact matching and a 10000 ms timeout.
 */
package org.ralvanix.di.ble.fastble.scan;

import java.util.UUID;

/**
 * What a scan looks for: service UUIDs (given to the system scanner as filters), advertised
 * names (matched by the manager, exactly or as a part of the name when fuzzy) and how long the
 * scan runs.
 */
public class BleScanRuleConfig {

    /**
     * Null when the builder never set them.
     */
    private UUID[] serviceUuids;
    private String[] deviceNames;
    private boolean fuzzy;
    private long scanTimeOut = 10000;

    public UUID[] getServiceUuids() {
        return serviceUuids;
    }

    public String[] getDeviceNames() {
        return deviceNames;
    }

    public boolean isFuzzy() {
        return fuzzy;
    }

    /**
     * In milliseconds; 0 or less scans until cancelled.
     */
    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public static class Builder {

        private UUID[] serviceUuids;
        private String[] deviceNames;
        private boolean fuzzy;
        /**
         * Same default as the config, so a builder whose timeout is never set still builds with
         * 10000 ms.
         */
        private long scanTimeOut = 10000;

        public Builder setServiceUuids(UUID[] uuids) {
            this.serviceUuids = uuids;
            return this;
        }

        /**
         * The names and the fuzzy flag are set together, so a later call replaces both. A call
         * with no names stores an empty array.
         */
        public Builder setDeviceName(boolean fuzzy, String... names) {
            this.fuzzy = fuzzy;
            this.deviceNames = names;
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            this.scanTimeOut = timeOut;
            return this;
        }

        /**
         * Each build makes a new config but hands it the same array objects, so a config built
         * earlier sees later changes made to an array that was passed in.
         */
        public BleScanRuleConfig build() {
            BleScanRuleConfig config = new BleScanRuleConfig();
            config.serviceUuids = serviceUuids;
            config.deviceNames = deviceNames;
            config.fuzzy = fuzzy;
            config.scanTimeOut = scanTimeOut;
            return config;
        }
    }
}
