/*
 * Tests the static NetworkUtils.post and get against a local AdServer. A shared callback appends
 * each result to the results list, tagged with whether it ran on the main looper, and each test
 * waits until the list reaches a given size. The asserts check HTTP 200 bodies reaching onSuccess
 * and other codes reaching onFailure with the code in the message.
 */
package com.taldatec.kwai.n;

import static com.taldatec.kwai.AdHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {
    private final AdServer server;
    /**
     * Each test method gets a new instance, so this list starts empty in every test.
     */
    private final List<String> results = new ArrayList<>();

    public NetworkUtilsTest() throws Exception {
        server = new AdServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private NetworkUtils.NetworkCallback callback() {
        return new NetworkUtils.NetworkCallback() {
            public void onSuccess(String response) {
                // The "main " or "other " prefix lets a single string assert check both the thread
                // and the body.
                results.add((Looper.myLooper() == Looper.getMainLooper() ? "main " : "other ") + response);
            }

            public void onFailure(String message) {
                results.add("failure " + message);
            }
        };
    }

    @Test
    public void okAnswersReachOnSuccessOnTheMainThread() throws Exception {
        // A non-empty imp.tagid makes AdServer answer with code 200 and an ad; a body without it
        // would still be HTTP 200 but with {"code":400}.
        NetworkUtils.post(server.url(AdServer.AD_PATH), "{\"imp\":{\"tagid\":\"t\"}}", callback());
        waitFor(() -> results.size() >= 1);
        assertTrue(results.get(0), results.get(0).startsWith("main {\"code\":200,\"data\":"));
        NetworkUtils.get(server.url("/video/t.mp4"), callback());
        waitFor(() -> results.size() >= 2);
        // For /video/t.mp4, AdServer repeats a seed line built from the name t.mp4, so the body
        // starts with that line.
        assertTrue(results.get(1).startsWith("main stand-in video t.mp4"));
    }

    @Test
    public void otherCodesFailWithTheCode() throws Exception {
        NetworkUtils.get(server.url("/missing"), callback());
        waitFor(() -> results.size() >= 1);
        // This override applies only to the next POST to AD_PATH. It is set after the GET above
        // has been answered and is used up by the POST below.
        server.setNextAnswer(500, "oops");
        NetworkUtils.post(server.url(AdServer.AD_PATH), "{}", callback());
        waitFor(() -> results.size() >= 2);
        // The order is fixed because each request is sent only after waitFor has seen the previous
        // result.
        assertEquals(List.of("failure HTTP error code: 404", "failure HTTP error code: 500"), results);
    }
}
