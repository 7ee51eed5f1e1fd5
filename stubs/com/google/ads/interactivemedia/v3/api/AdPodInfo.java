// Stand-in for the IMA SDK, which no registry serves: a small working replacement, not the SDK.
package com.google.ads.interactivemedia.v3.api;

/** The pod of the ad handed to VideoAdPlayer.loadAd; the stand-in plays single ads only. */
public class AdPodInfo {
}
