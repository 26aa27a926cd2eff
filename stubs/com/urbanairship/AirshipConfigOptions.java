/*
 * Stand-in for Urban Airship's AirshipConfigOptions: not served on Maven Central; push is not
 * rebuilt. Holds the keys, secrets and log levels the app hands in; the app key and secret of the
 * chosen mode (production or development) are what the stand-in checks on takeOff.
 */
package com.urbanairship;

public class AirshipConfigOptions {

    final String developmentAppKey;
    final String developmentAppSecret;
    final int developmentLogLevel;
    final String productionAppKey;
    final String productionAppSecret;
    final int productionLogLevel;
    final boolean inProduction;
    final String gcmSender;

    AirshipConfigOptions(Builder b) {
        developmentAppKey = b.developmentAppKey;
        developmentAppSecret = b.developmentAppSecret;
        developmentLogLevel = b.developmentLogLevel;
        productionAppKey = b.productionAppKey;
        productionAppSecret = b.productionAppSecret;
        productionLogLevel = b.productionLogLevel;
        inProduction = b.inProduction;
        gcmSender = b.gcmSender;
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
        private int developmentLogLevel;
        private String productionAppKey;
        private String productionAppSecret;
        private int productionLogLevel;
        private boolean inProduction;
        private String gcmSender;

        public Builder setDevelopmentAppKey(String v) { developmentAppKey = v; return this; }
        public Builder setDevelopmentAppSecret(String v) { developmentAppSecret = v; return this; }
        public Builder setDevelopmentLogLevel(int v) { developmentLogLevel = v; return this; }
        public Builder setProductionAppKey(String v) { productionAppKey = v; return this; }
        public Builder setProductionAppSecret(String v) { productionAppSecret = v; return this; }
        public Builder setProductionLogLevel(int v) { productionLogLevel = v; return this; }
        public Builder setInProduction(boolean v) { inProduction = v; return this; }
        public Builder setGcmSender(String v) { gcmSender = v; return this; }

        public AirshipConfigOptions build() {
            return new AirshipConfigOptions(this);
        }
    }
}
