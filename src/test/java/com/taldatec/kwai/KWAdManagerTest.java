package com.taldatec.kwai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KWAdManagerTest {

    @Test
    public void postDataCarriesTheTemplateAndThisDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        KWAdManager.init(app, "app-7");
        long end = System.currentTimeMillis() + 10000;
        while (KWAdManager.getGaidFromCache() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("00000000-0000-0000-0000-000000000001", KWAdManager.getGaidFromCache());

        JsonObject body = JsonParser.parseString(KWAdManager.getPostData("tag-9", 1)).getAsJsonObject();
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
        assertTrue(device.get("dpidmd5").getAsString().matches("[0-9a-f]{32}"));
        assertEquals("a1b2c3d4e5f60718", body.getAsJsonObject("user").get("id").getAsString());
    }

    private static void assertSameKeys(JsonObject template, JsonObject body) {
        assertEquals(template.keySet(), body.keySet());
        for (String key : template.keySet()) {
            if (template.get(key).isJsonObject()) {
                assertNotNull(key, body.getAsJsonObject(key));
                assertSameKeys(template.getAsJsonObject(key), body.getAsJsonObject(key));
            }
        }
    }
}
