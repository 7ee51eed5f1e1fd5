// Stand-in for the IMA SDK, which no registry serves: a small working replacement, not the SDK.
package com.google.ads.interactivemedia.v3.api;

import java.util.Collections;
import java.util.Map;

/** An event of the ad's life, given by AdsManager. */
public class AdEvent {
    public enum AdEventType {
        LOADED,
        STARTED,
        AD_PROGRESS,
        ALL_ADS_COMPLETED,
        LOG
    }

    public interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }

    private final AdEventType type;

    AdEvent(AdEventType type) {
        this.type = type;
    }

    public AdEventType getType() {
        return type;
    }

    /**
     * Always empty in this stub, while IMA gives LOG events their data.
     */
    public Map<String, String> getAdData() {
        return Collections.emptyMap();
    }
}
