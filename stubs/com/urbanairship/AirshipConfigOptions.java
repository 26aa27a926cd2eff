/*
 * Stand-in for Urban Airship's AirshipConfigOptions: not served on Maven Central; push is not
 * rebuilt. Holds the keys and secrets the app hands in (log levels and the GCM sender are taken
 * and dropped); the app key and secret of the chosen mode (production or development) are what
 * the stand-in checks on takeOff.
 */
package com.urbanairship;

public class AirshipConfigOptions {

    final String developmentAppKey;
    final String developmentAppSecret;
    final String productionAppKey;
    final String productionAppSecret;
    final boolean inProduction;

    AirshipConfigOptions(Builder b) {
        developmentAppKey = b.developmentAppKey;
        developmentAppSecret = b.developmentAppSecret;
        productionAppKey = b.productionAppKey;
        productionAppSecret = b.productionAppSecret;
        inProduction = b.inProduction;
    }

    /** The app key of the chosen mode. */
    String getAppKey() {
        return inProduction ? productionAppKey : developmentAppKey;
    }

    /** The app secret of the chosen mode. */
    String getAppSecret() {
        return inProduction ? productionAppSecret : developmentAppSecret;
    }

    /** True when the chosen mode has both an app key and a secret. */
    boolean isValid() {
        String key = getAppKey();
        String secret = getAppSecret();
        return key != null && key.length() > 0 && secret != null && secret.length() > 0;
    }

    public static class Builder {
        private String developmentAppKey;
        private String developmentAppSecret;
        private String productionAppKey;
        private String productionAppSecret;
        private boolean inProduction;

        public Builder setDevelopmentAppKey(String v) { developmentAppKey = v; return this; }
        public Builder setDevelopmentAppSecret(String v) { developmentAppSecret = v; return this; }
        public Builder setDevelopmentLogLevel(int v) { return this; }
        public Builder setProductionAppKey(String v) { productionAppKey = v; return this; }
        public Builder setProductionAppSecret(String v) { productionAppSecret = v; return this; }
        public Builder setProductionLogLevel(int v) { return this; }
        public Builder setInProduction(boolean v) { inProduction = v; return this; }
        public Builder setGcmSender(String v) { return this; }

        public AirshipConfigOptions build() {
            return new AirshipConfigOptions(this);
        }
    }
}
