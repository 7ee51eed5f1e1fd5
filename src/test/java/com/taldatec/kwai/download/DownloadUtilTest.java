/*
 * Tests DownloadUtil.getInstance().downloadFile against a local AdServer, which the constructor
 * starts and tearDown stops. A Calls listener logs each callback as text, with the file length on
 * success, and notes whether every callback came on the main looper. Each test blocks in waitFor
 * until Calls.done sees a success or failure. The first test checks a full download into a folder
 * that does not exist yet. The second checks three cases: a file that already exists, two
 * back-to-back calls for one target, and a server answer that is not 200.
 */
package com.taldatec.kwai.download;

import static com.taldatec.kwai.AdHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final AdServer server;

    /**
     * JUnit builds a new instance for each test method, so each test gets its own server on a
     * fresh loopback port and its own request log.
     */
    public DownloadUtilTest() throws Exception {
        server = new AdServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Records each callback, as "progress 100" or "success", and whether it came on the main thread. */
    static class Calls implements DownloadListener {
        final List<String> calls = new ArrayList<>();
        /**
         * It starts true and is only ever ANDed, so one callback off the main looper leaves it
         * false for good.
         */
        boolean onMain = true;

        private void add(String call) {
            onMain &= Looper.myLooper() == Looper.getMainLooper();
            calls.add(call);
        }

        public void onSuccess(String sourceUrl, File target) {
            // The target's length is logged so that asserts check the bytes written: "success
            // 4096" matches the 4096-byte body AdServer serves under /video/.
            add("success " + target.length());
        }

        public void onProgress(String sourceUrl, int progress) {
            add("progress " + progress);
        }

        public void onFailure(String sourceUrl, String desc) {
            add("failure " + desc);
        }

        /**
         * waitFor polls this, so it must turn true on either ending; a failure also stops the
         * wait.
         */
        boolean done() {
            return calls.stream().anyMatch(c -> c.startsWith("success") || c.startsWith("failure"));
        }
    }

    @Test
    public void downloadsTheFileWithProgressOnTheMainThread() throws Exception {
        Calls calls = new Calls();
        File target = new File(folder.getRoot(), "sub/ad.mp4");
        DownloadUtil.getInstance().downloadFile(server.url("/video/ad.mp4"), target.getPath(), calls);
        waitFor(calls::done);
        assertEquals("success 4096", calls.calls.get(calls.calls.size() - 1));
        // Progress 100 must come directly before success, not merely somewhere in the list.
        assertEquals("progress 100", calls.calls.get(calls.calls.size() - 2));
        assertTrue(calls.onMain);
        assertEquals(4096, target.length());
        // Each entry in /proc/self/fd links to a file this process holds open, so a match would
        // mean the download left its file open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(target.getCanonicalPath(), fd.getCanonicalPath());
        }
    }

    @Test
    public void existingFileSucceedsAtOnceRepeatedCallTakesOverAndNon200Fails() throws Exception {
        File existing = folder.newFile("there.mp4");
        Calls atOnce = new Calls();
        DownloadUtil.getInstance().downloadFile(server.url("/video/there.mp4"), existing.getPath(), atOnce);
        // No waitFor is used, so both callbacks must arrive before downloadFile returns. newFile
        // made the file empty, hence "success 0".
        assertEquals(List.of("progress 100", "success 0"), atOnce.calls);

        Calls first = new Calls();
        Calls second = new Calls();
        String path = new File(folder.getRoot(), "twice.mp4").getPath();
        DownloadUtil.getInstance().downloadFile(server.url("/video/twice.mp4"), path, first);
        // The second call for the same URL and path is made before the first can finish; the
        // asserts below expect it to take over.
        DownloadUtil.getInstance().downloadFile(server.url("/video/twice.mp4"), path, second);
        waitFor(second::done);
        assertEquals("success 4096", second.calls.get(second.calls.size() - 1));
        // first is read only after second is done: the first listener must never get any callback,
        // not even progress.
        assertEquals(List.of(), first.calls);
        // The existing-file case sent nothing, so exactly one request for the two twice.mp4 calls
        // means only one download reached the server.
        assertEquals(1, server.requests().size());

        Calls missing = new Calls();
        DownloadUtil.getInstance().downloadFile(server.url("/missing.mp4"), new File(folder.getRoot(), "m.mp4").getPath(), missing);
        waitFor(missing::done);
        // AdServer answers 404 with no body for an unknown path; the list must hold exactly this
        // failure and no progress.
        assertEquals(List.of("failure ResponseCode not 200"), missing.calls);
    }
}
