/*
 * Response wrapper pairing a numeric code with one AdReceived. Its accessors are named
 * getAdReceived and setAdReceived, though the field is data.
 */
package com.taldatec.kwai.n;

public class KwaiData {

    private int code;
    private AdReceived data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public AdReceived getAdReceived() {
        return data;
    }

    public void setAdReceived(AdReceived data) {
        this.data = data;
    }

}
