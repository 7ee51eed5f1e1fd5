/*
 * Checks KWAdManager's helpers. init caches an id, and getPostData keeps every key of the
 * Const.testJsonData template while filling in the tag, reward flag, app id, package and this
 * device's build values. track sends local broadcasts, clearCache deletes files but keeps folders,
 * and the download path falls back to internal storage. The country mapping, id hashing and
 * per-type request counters are checked as well.
 */
package com.taldatec.kwai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KWAdManagerTest {

    @Test
    public void initCachesAnIdAndPostDataCarriesTheTemplateAndThisDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, AdHarness.ANDROID_ID);
        KWAdManager.init(app, "app-7");
        // Polls with plain sleeps, without idling the looper, for up to 10 s until init has cached
        // the id.
        long end = System.currentTimeMillis() + 10000;
        while (KWAdManager.getGaidFromCache() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("00000000-0000-0000-0000-000000000001", KWAdManager.getGaidFromCache());

        JsonObject body = JsonParser.parseString(KWAdManager.getPostData("tag-9", 1)).getAsJsonObject();
        // Compares key sets section by section, so any key the body gains or lacks compared with
        // the template fails here.
        assertSameKeys(JsonParser.parseString(Const.testJsonData).getAsJsonObject(), body);
        assertEquals("tag-9", body.getAsJsonObject("imp").get("tagid").getAsString());
        assertEquals(1, body.getAsJsonObject("imp").get("rewarded").getAsInt());
        assertEquals("app-7", body.getAsJsonObject("app").get("id").getAsString());
        assertEquals(app.getPackageName(), body.getAsJsonObject("app").get("bundle").getAsString());
        JsonObject device = body.getAsJsonObject("device");
        assertEquals(Build.MODEL, device.get("model").getAsString());
        assertEquals(Build.MANUFACTURER, device.get("make").getAsString());
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), device.get("osv").getAsString());
        assertEquals("Android", device.get("os").getAsString());
        // Only the format is checked: 32 lowercase hex digits, the shape of an MD5 hex string.
        assertTrue(device.get("dpidmd5").getAsString().matches("[0-9a-f]{32}"));
        // user.id carries the raw ANDROID_ID, while dpidmd5 holds a digest.
        assertEquals(AdHarness.ANDROID_ID, body.getAsJsonObject("user").get("id").getAsString());
    }

    @Test
    public void trackSendsTheEventAsALocalBroadcast() throws Exception {
        AdHarness h = new AdHarness();
        KWAdManager.track("KPreLoad_rv_GetXML");
        assertTrue(AdHarness.waitFor(() -> h.events.contains("KPreLoad_rv_GetXML")));
        h.close();
    }

    @Test
    public void clearCacheDeletesFilesAndKeepsFolders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        KWAdManager.init(app, "app-7");
        File video = new File(KWAdManager.getVideoDownloadPathForUrl("http://host/v/ad.mp4"));
        File folder = new File(video.getParentFile(), "folder");
        // createNewFile throws when the parent folder is missing, so this also shows the download
        // folder exists after init.
        assertTrue(video.createNewFile());
        assertTrue(folder.mkdir());
        KWAdManager.clearCache();
        assertFalse(video.exists());
        assertTrue(folder.isDirectory());

        // A context with no external files folder tests the fallback. The path then lies directly
        // in getFilesDir, named after the URL's last segment.
        KWAdManager.init(new ContextWrapper(app) {
            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }
        }, "app-7");
        assertEquals(new File(app.getFilesDir(), "ad.mp4").getPath(), KWAdManager.getVideoDownloadPathForUrl("http://host/v/ad.mp4"));
    }

    @Test
    public void helpersFollowTheirRules() throws Exception {
        assertTrue(KWAdManager.generateGaid().matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));

        assertEquals("BRA", KWAdManager.convertCountryCode("BR"));
        assertEquals("CHN", KWAdManager.convertCountryCode("CN"));
        assertEquals("MEX", KWAdManager.convertCountryCode("MX"));
        assertEquals("IDN", KWAdManager.convertCountryCode("ID"));
        // Codes other than the four mapped ones are returned unchanged.
        assertEquals("US", KWAdManager.convertCountryCode("US"));

        Locale locale = Locale.getDefault();
        try {
            // The result follows the language rather than the country: pt-PT gives BRA, in-ID
            // gives IDN, and en-US gives only the language, "en".
            Locale.setDefault(new Locale("pt", "PT"));
            assertEquals("BRA", KWAdManager.getCountryCode());
            Locale.setDefault(new Locale("in", "ID"));
            assertEquals("IDN", KWAdManager.getCountryCode());
            Locale.setDefault(Locale.US);
            assertEquals("en", KWAdManager.getCountryCode());
        } finally {
            // Restores the JVM-wide default so later tests see the original locale.
            Locale.setDefault(locale);
        }

        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, AdHarness.ANDROID_ID);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(AdHarness.ANDROID_ID.getBytes(StandardCharsets.UTF_8));
        // %032x keeps the leading zeros that BigInteger would otherwise drop, so the expected
        // value is always 32 hex digits.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), KWAdManager.getHashedAndroidId(app));

        // Counts are kept per type name, and a name that was never counted reads 0.
        KWAdManager.init(app, "app-7");
        KWAdManager.addReqVastCount("reward");
        KWAdManager.addReqVastCount("reward");
        assertEquals(2, KWAdManager.getReqVastCount("reward"));
        assertEquals(0, KWAdManager.getReqVastCount("interstitial"));
    }

    private static void assertSameKeys(JsonObject template, JsonObject body) {
        // Recurses only into object values, so arrays and scalars are compared by key presence
        // alone.
        assertEquals(template.keySet(), body.keySet());
        for (String key : template.keySet()) {
            if (template.get(key).isJsonObject()) {
                assertNotNull(key, body.getAsJsonObject(key));
                assertSameKeys(template.getAsJsonObject(key), body.getAsJsonObject(key));
            }
        }
    }
}
