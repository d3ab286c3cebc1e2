/*
 * Stand-in for the CSJ ad SDK: the start-up configuration. Only the members the app calls.
 */
package com.bytedance.sdk.openadsdk;

public class TTAdConfig {
    String appId;
    TTCustomController customController;

    public static class Builder {
        private final TTAdConfig config = new TTAdConfig();

        public Builder appId(String appId) {
            config.appId = appId;
            return this;
        }

        /**
         * Ignored here, like the next two setters; the CSJ SDK's config records these values.
         */
        public Builder allowShowNotify(boolean allow) {
            return this;
        }

        public Builder directDownloadNetworkType(int... types) {
            return this;
        }

        public Builder supportMultiProcess(boolean support) {
            return this;
        }

        public Builder customController(TTCustomController controller) {
            config.customController = controller;
            return this;
        }

        public TTAdConfig build() {
            return config;
        }
    }
}
