/*
 * Stand-in for the GDT ad SDK: video options of an ad (the placeholder has no video).
 */
package com.qq.e.ads.cfg;

public class VideoOption {
    /**
     * These setters keep nothing here, unlike the real builder.
     */
    public static class Builder {
        public Builder setAutoPlayMuted(boolean muted) {
            return this;
        }

        public Builder setDetailPageMuted(boolean muted) {
            return this;
        }

        public VideoOption build() {
            return new VideoOption();
        }
    }
}
