/*
 * Follows two app starts and checks what start-up prepares. The first start, with a valid
 * configuration, fills the static context and configuration and sets the version, usage count,
 * package name and a new UID. It also posts a device record, loads the ad blocker and shows the
 * favourites screen; the options menu then launches Settings and the other-apps screen. The second
 * start uses a broken configuration and falls back to defaults, counts a second launch and keeps
 * the UID. It also downloads a newer blocker list from the bucket.
 */
package com.GalvoTia.rssandatomfeedreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.util.Base64;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.GalvoTia.defaults.configuration.APPPreferenceManager;
import com.GalvoTia.defaults.configuration.APPStaticContext;
import com.GalvoTia.defaults.otherapps.OtherApplicationsFragment;
import com.GalvoTia.defaults.settings.Settings;

import org.junit.Test;


import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

public class StartTest extends AppTestBase {
    @Test
    public void startPreparesTheAppCountsLaunchesKeepsTheUidStartsTheBlockerAndShowsFavourites() throws Exception {
        // blockedHosts is static and survives earlier tests, so it is emptied by reflection; isAd
        // can then only turn true once this start has loaded its list.
        Field hosts = NewsAdBlocker.class.getDeclaredField("blockedHosts");
        hosts.setAccessible(true);
        ((Set<?>) hosts.get(null)).clear();
        // The configuration must be in place before startApp, which parses it during start-up.
        writeConfiguration("{\"version\":\"1.0\",\"http\":\"http\",\"domain\":\"example\"}");

        MainActivity activity = startApp();
        assertEquals(context, APPStaticContext.AppContext);
        assertEquals("example", APPStaticContext.appConfiguration.domain);
        assertEquals("1.0", APPPreferenceManager.getKeyString("VERSION", ""));
        assertEquals(1L, APPPreferenceManager.getKeyLong("USAGE_COUNT", 0L));
        assertEquals(context.getPackageName(), APPPreferenceManager.getKeyString("packagename", ""));
        String uid = APPPreferenceManager.getKeyString("UID", "");
        assertFalse(uid.isEmpty());
        waitFor(() -> backend.received("/deprem/idwriterbver.php").size() == 1);
        // The record is pipe-separated: UID, package name, device manufacturer and model, a
        // version string and the OS release.
        assertEquals(uid + "|" + context.getPackageName() + "|" + Build.MANUFACTURER + " " + Build.MODEL + "|1.1.4|" + Build.VERSION.RELEASE,
                backend.received("/deprem/idwriterbver.php").get(0).get("data"));
        // The blocker loads asynchronously. Hosts not on its list stay allowed.
        waitFor(() -> NewsAdBlocker.isAd("https://ads.doubleclick.net/x.js"));
        assertFalse(NewsAdBlocker.isAd("https://example.org/"));

        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        Fragment shown = host.getChildFragmentManager().getPrimaryNavigationFragment();
        assertTrue(shown instanceof FirstFragment);
        assertTrue(shown.getView().isShown());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_other_apps);
        assertEquals(OtherApplicationsFragment.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Second start: broken configuration gives the defaults, the bucket has a newer blocker list.
        writeConfiguration("{broken");
        // Android's Base64.DEFAULT adds line breaks, and the app stores this text unchanged.
        String list = Base64.encodeToString("tracker.example\n".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        File remote = new File(bucket, "apps/newsblockerlist");
        writeFile(remote, list);
        startApp();
        // The broken JSON leaves the default domain.
        assertEquals("feedapps", APPStaticContext.appConfiguration.domain);
        assertEquals(2L, APPPreferenceManager.getKeyLong("USAGE_COUNT", 0L));
        assertEquals(uid, APPPreferenceManager.getKeyString("UID", ""));
        waitFor(() -> backend.received("/deprem/idwriterbver.php").size() == 2);
        assertTrue(backend.received("/deprem/idwriterbver.php").get(1).get("data").startsWith(uid + "|"));
        File local = new File(context.getFilesDir(), "newsblockerlist");
        // The downloaded list is copied as-is into the files folder, and the bucket file's
        // last-modified time is stored under "blockerlist" for later comparisons.
        assertEquals(list, new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
        assertEquals(remote.lastModified(), APPPreferenceManager.getKeyLong("blockerlist", 0L));
    }
}
