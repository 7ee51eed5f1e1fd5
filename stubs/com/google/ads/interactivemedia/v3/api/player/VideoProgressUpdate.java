// Stand-in for the IMA SDK, which no registry serves: a small working replacement, not the SDK.
package com.google.ads.interactivemedia.v3.api.player;

/** A player's position and duration, in milliseconds. */
public class VideoProgressUpdate {
    private final long currentTimeMs;
    private final long durationMs;

    /**
     * No getters here, unlike IMA's getCurrentTimeMs and getDurationMs.
     */
    public VideoProgressUpdate(long currentTimeMs, long durationMs) {
        this.currentTimeMs = currentTimeMs;
        this.durationMs = durationMs;
    }
}
