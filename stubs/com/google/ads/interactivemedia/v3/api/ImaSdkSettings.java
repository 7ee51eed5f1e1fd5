// Stand-in for the IMA SDK, which no registry serves: a small working replacement, not the SDK.
package com.google.ads.interactivemedia.v3.api;

/** No settings are read by the stand-in. */
public class ImaSdkSettings {
}
