/*
 * Callbacks for one download keyed by its source URL: progress percent, the finished file, or a
 * failure text.
 */
package com.taldatec.kwai.download;

import java.io.File;

public interface DownloadListener {

    void onSuccess(String sourceUrl, File target);

    void onProgress(String sourceUrl, int progress);

    void onFailure(String sourceUrl, String desc);
}
