// Stand-in for the vendored SDK's missing ConfigFlags class.
package com.prilarex.aprilbrothersdk.config;

/**
 * What the next UART write sends, and the values it sends.
 */
public class ConfigFlags {
    public static boolean writeByteSetting;
    public static boolean writeUrl;
    public static boolean writeUuid;
    public static Settings settings = new Settings();

    /** The values to write; the fields are set by whoever starts the write. */
    public static class Settings {
        public int byteSetting;
        public String url;
        public String uuid;
        public String identifier;
        public int uidInterval;
        public int urlInterval;
        public int iBeaconInterval;
        public int rssiValue;
        public String name;

        public int getByteSetting() {
            return byteSetting;
        }

        public String getUrl() {
            return url;
        }

        public String getUuid() {
            return uuid;
        }

        public String getIdentifier() {
            return identifier;
        }

        public int getUidInterval() {
            return uidInterval;
        }

        public int getUrlInterval() {
            return urlInterval;
        }

        public int getIBeaconInterval() {
            return iBeaconInterval;
        }

        public int getRssiValue() {
            return rssiValue;
        }

        public String getName() {
            return name;
        }
    }
}
