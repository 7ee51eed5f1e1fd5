// Stand-in for the IMA SDK, which no registry serves: a small working replacement, not the SDK.
package com.google.ads.interactivemedia.v3.api.player;

/** Names the media that a manager asks the player to load and play. */
public class AdMediaInfo {
}
