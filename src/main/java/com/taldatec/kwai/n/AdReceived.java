/*
 * Plain holder for one received ad: click-tracking, impression and custom-click URL lists, a
 * click-through URL, media file URLs, raw xml text and two skip values. It has no logic beyond
 * getters and setters.
 */
package com.taldatec.kwai.n;

import java.util.List;

public class AdReceived {

    private List<String> ClickTracking;
    private String ClickThrough;
    private List<String> MediaFiles;
    private List<String> Impression;
    private List<String> CustomClick;
    private String xml;
    /**
     * Package-private, so other classes in this package may read and write skip and skipmin
     * directly as well as through the accessors.
     */
    int skip;
    int skipmin;

    public int getSkip() {
        return skip;
    }

    public void setSkip(int skip) {
        this.skip = skip;
    }

    public int getSkipmin() {
        return skipmin;
    }

    public void setSkipmin(int skipmin) {
        this.skipmin = skipmin;
    }

    public List<String> getClickTracking() {
        return ClickTracking;
    }

    /**
     * Stores the caller's list reference, so later changes to that list show through the getter;
     * the other list setters behave the same way.
     */
    public void setClickTracking(List<String> ClickTracking) {
        this.ClickTracking = ClickTracking;
    }

    public String getClickThrough() {
        return ClickThrough;
    }

    public void setClickThrough(String ClickThrough) {
        this.ClickThrough = ClickThrough;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public List<String> getCustomClick() {
        return CustomClick;
    }

    public void setCustomClick(List<String> customClick) {
        this.CustomClick = customClick;
    }

    public List<String> getImpression() {
        return Impression;
    }

    public void setImpression(List<String> impression) {
        this.Impression = impression;
    }

    public List<String> getMediaFiles() {
        return MediaFiles;
    }

    public void setMediaFiles(List<String> mediaFiles) {
        this.MediaFiles = mediaFiles;
    }
}
