/*
 * Tests NewsAdBlocker's host matching and how init loads its list. A Base64 list downloaded to
 * newsblockerlist in the files dir replaces the bundled asset, and the asset is used again when
 * that file cannot be decoded.
 */
package com.GalvoTia.rssandatomfeedreader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Set;

public class NewsAdBlockerTest extends AppTestBase {
    /** The host set is static, and every started app fills it from the asset. */
    @Before
    public void emptyBlocker() throws Exception {
        // Reached through reflection, so each test starts from an empty set.
        java.lang.reflect.Field hosts = NewsAdBlocker.class.getDeclaredField("blockedHosts");
        hosts.setAccessible(true);
        ((Set<?>) hosts.get(null)).clear();
    }

    @Test
    public void blocksListedHostsAndTheirSubdomainsOnly() {
        // Matching is by host: the listed host itself or any subdomain of it.
        NewsAdBlocker.addManualLink("tracker.example");
        NewsAdBlocker.addManualLink("example");
        NewsAdBlocker.addManualLink("localhost");
        assertTrue(NewsAdBlocker.isAd("https://tracker.example/pixel.gif"));
        assertTrue(NewsAdBlocker.isAd("http://a.b.tracker.example/x.js"));
        // Neither a look-alike host nor the dotless entry "example" as a parent domain.
        assertFalse(NewsAdBlocker.isAd("https://mytracker.example/"));
        assertFalse(NewsAdBlocker.isAd("http://localhost/ad.js"));
        assertFalse(NewsAdBlocker.isAd("not a url"));
    }

    @Test
    public void downloadedListWinsOverTheBundledAssetUnlessItCannotBeDecoded() throws Exception {
        File downloaded = new File(context.getFilesDir(), "newsblockerlist");
        // Entries are trimmed and blank lines skipped, so this text yields exactly two hosts.
        writeFile(downloaded, Base64.encodeToString(" listed.example \r\n\nother.example".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
        NewsAdBlocker.init(context);
        // init loads in the background, so the test waits until the first host matches.
        waitFor(() -> NewsAdBlocker.isAd("http://listed.example/"));
        assertTrue(NewsAdBlocker.isAd("http://other.example/"));
        // While the downloaded list is in use, this host from the asset is not blocked.
        assertFalse(NewsAdBlocker.isAd("https://doubleclick.net/"));

        // Text that is not Base64 makes init fall back to the asset, which lists this host.
        writeFile(downloaded, "*** not base64 ***");
        NewsAdBlocker.init(context);
        waitFor(() -> NewsAdBlocker.isAd("https://doubleclick.net/"));
    }
}
