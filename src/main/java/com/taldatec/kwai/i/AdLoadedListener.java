/*
 * Callback for a load result, with its two result codes declared alongside it.
 */
package com.taldatec.kwai.i;

public interface AdLoadedListener {
    int SUCCESS = 0;
    int FAILED = 1;
    void onAdLoad(int code);
}
