/*
 * Opens the other-apps screen from the main menu under Robolectric. It checks where the list and
 * icons come from and when they are fetched again, what taps on a row do, at which row a native ad
 * appears and which settings keep it away, and the close button. The list is read from web.enc in
 * the files dir, which holds Base64 JSON of app entries. Files under bucket have modification
 * times that the screen compares with times stored in preferences to decide whether to download
 * again.
 */
package com.GalvoTia.defaults.otherapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.GalvoTia.defaults.configuration.APPPreferenceManager;
import com.GalvoTia.rssandatomfeedreader.AppTestBase;
import com.GalvoTia.rssandatomfeedreader.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public class OtherAppsTest extends AppTestBase {
    /**
     * A complete app entry with all four keys n, g, d and u; TWO is the same for a second app.
     */
    private static final String ONE = "{\"n\":\"One\",\"g\":\"a.one\",\"d\":\"First app\",\"u\":\"icons/one.png\"}";
    private static final String TWO = "{\"n\":\"Two\",\"g\":\"a.two\",\"d\":\"Second app\",\"u\":\"icons/two.png\"}";
    /**
     * Two file times with T2 later than T1. They serve both as file modification times and as
     * stored preference values.
     */
    private static final long T1 = 1600000000000L;
    private static final long T2 = 1700000000000L;
    /**
     * The intent the menu produced, kept so that reopen can build the screen again from it.
     */
    private Intent appsIntent;

    /**
     * Taps the menu item, checks that it targets the apps screen, then builds the screen from the
     * same intent.
     */
    private OtherApplicationsFragment openApps() {
        appsIntent = startFromMenu(R.id.action_other_apps);
        assertEquals(OtherApplicationsFragment.class.getName(), appsIntent.getComponent().getClassName());
        return reopen();
    }

    private OtherApplicationsFragment reopen() {
        // setup runs the full create, start and resume cycle, and idle is called so the list is
        // built before the caller inspects it.
        OtherApplicationsFragment apps = Robolectric.buildActivity(OtherApplicationsFragment.class, appsIntent).setup().get();
        idle();
        return apps;
    }

    private static ListView list(OtherApplicationsFragment apps) {
        return apps.findViewById(R.id.custom_list_view);
    }

    /**
     * getChildAt returns only laid-out rows, so only rows already on screen can be read this way.
     */
    private static String name(OtherApplicationsFragment apps, int row) {
        return ((TextView) list(apps).getChildAt(row).findViewById(R.id.name)).getText().toString();
    }

    /**
     * Uses the same Base64 DEFAULT coding that jsonLinks decodes.
     */
    private static String encode(String json) {
        return Base64.encodeToString(json.getBytes(), Base64.DEFAULT);
    }

    /**
     * Writes the entries as one JSON array to web.enc; with no arguments the array is empty.
     */
    private void writeApps(String... apps) throws IOException {
        writeFile(new File(context.getFilesDir(), "web.enc"), encode("[" + String.join(",", apps) + "]"));
    }

    /**
     * Writes a blank square PNG of the given side and sets its file time, so tests can tell copies
     * apart by width and by time.
     */
    private static void writeIcon(File file, int size, long time) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The test stops here if the time could not be set, rather than going on with a wrong
        // time.
        assertTrue(file.setLastModified(time));
    }

    /**
     * Takes the next activity the screen started, checks it is a view intent, and returns its data
     * string.
     */
    private static String marketLink(OtherApplicationsFragment apps) {
        Intent intent = shadowOf(apps).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void listComesFromWebEncSkippingEntriesThatLackAKey() throws Exception {
        // The middle entry lacks u and is skipped, leaving One and Two in that order.
        writeApps(ONE, "{\"n\":\"NoIcon\",\"g\":\"a.x\",\"d\":\"x\"}", TWO);
        // The bucket copy holds only One, so two rows show that the local file was used.
        writeFile(new File(bucket, "apps/web.enc"), encode("[" + ONE + "]"));
        OtherApplicationsFragment apps = openApps();
        assertEquals(2, list(apps).getAdapter().getCount());
        assertEquals("One", name(apps, 0));
        assertEquals("Two", name(apps, 1));
        // A list that gave items is not downloaded again.
        assertEquals(0, APPPreferenceManager.getKeyLong("apps_data_time", 0));
    }

    @Test
    public void appsFileIsDownloadedWhenTheListIsEmptyAndTheBucketTimeChanged() throws Exception {
        // An empty local list makes the screen turn to the bucket.
        writeApps();
        // The stored time equals the bucket file's time, so the first opening sees no change and
        // downloads nothing.
        APPPreferenceManager.setKeyLong("apps_data_time", T1);
        File remote = new File(bucket, "apps/web.enc");
        writeFile(remote, encode("[" + TWO + "]"));
        assertTrue(remote.setLastModified(T1));
        OtherApplicationsFragment apps = openApps();
        // No adapter is set when no entries were read.
        assertNull(list(apps).getAdapter());
        // The dialog from the first opening is kept so that a new progress dialog can be told
        // apart.
        Dialog before = ShadowDialog.getLatestDialog();

        // A later bucket time counts as a change, so reopening downloads the file.
        assertTrue(remote.setLastModified(T2));
        apps = reopen();
        // A new dialog was shown for the download and is dismissed once it ends.
        Dialog hud = ShadowDialog.getLatestDialog();
        assertNotNull(hud);
        assertNotSame(before, hud);
        assertFalse(hud.isShowing());
        assertEquals(1, list(apps).getAdapter().getCount());
        assertEquals("Two", name(apps, 0));
        // The new bucket time is stored, so the next opening will see no change and skip the
        // download.
        assertEquals(T2, APPPreferenceManager.getKeyLong("apps_data_time", 0));
    }

    @Test
    public void rowIconComesFromTheCachedFileFirstAndAgainWhenItsTimeChanges() throws Exception {
        writeApps(ONE);
        // The bucket icon is 3 px wide and the cached copy 2 px, so the shown width reveals which
        // file was used.
        File remote = new File(bucket, "icons/one.png");
        writeIcon(remote, 3, T1);
        // Only the last part of the entry's path names the cached file in the files dir.
        File cached = new File(context.getFilesDir(), "one.png");
        writeIcon(cached, 2, T1);
        byte[] cachedBytes = Files.readAllBytes(cached.toPath());
        // The icon's file name is also its preference key, and storing T1 here makes the cached
        // copy count as current.
        APPPreferenceManager.setKeyLong("one.png", T1);
        OtherApplicationsFragment apps = openApps();
        ImageView pic = list(apps).getChildAt(0).findViewById(R.id.pic);
        assertNotNull(pic.getDrawable());
        // With equal times the cached file is shown and left unchanged.
        assertArrayEquals(cachedBytes, Files.readAllBytes(cached.toPath()));

        // A later bucket time makes the screen fetch the icon again on the next opening.
        assertTrue(remote.setLastModified(T2));
        apps = reopen();
        pic = list(apps).getChildAt(0).findViewById(R.id.pic);
        // After reopening, the cached file matches the bucket copy, the key holds T2 and the row
        // shows the 3 px icon.
        assertArrayEquals(Files.readAllBytes(remote.toPath()), Files.readAllBytes(cached.toPath()));
        assertEquals(T2, APPPreferenceManager.getKeyLong("one.png", 0));
        assertEquals(3, pic.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void nameIconAndRowMenuOpenTheMarketLinkOrTheDescription() throws Exception {
        writeApps(ONE, TWO);
        OtherApplicationsFragment apps = openApps();
        // Row 1 is Two, so every action on it must lead to a.two.
        View row = list(apps).getChildAt(1);
        row.findViewById(R.id.name).performClick();
        assertEquals("market://details?id=a.two", marketLink(apps));
        row.findViewById(R.id.pic).performClick();
        assertEquals("market://details?id=a.two", marketLink(apps));

        // The row's option button opens a popup with download and desc items.
        row.findViewById(R.id.option).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        PopupMenu.OnMenuItemClickListener menu = shadowOf(popup).getOnMenuItemClickListener();
        assertTrue(menu.onMenuItemClick(popup.getMenu().findItem(R.id.download)));
        assertEquals("market://details?id=a.two", marketLink(apps));
        assertTrue(menu.onMenuItemClick(popup.getMenu().findItem(R.id.desc)));
        // desc shows the entry's description with a positive button that opens the store and a
        // neutral button that closes the dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Second app", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("market://details?id=a.two", marketLink(apps));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertFalse(dialog.isShowing());

        // With nothing installed that opens market links, a toast tells so.
        shadowOf(apps.getApplication()).checkActivities(true);
        list(apps).getChildAt(0).findViewById(R.id.name).performClick();
        assertEquals(apps.getString(R.string.google_play_hata_news), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The container in each row that receives a native ad view when one is shown.
     */
    private static LinearLayout nativeRow(OtherApplicationsFragment apps, int row) {
        return list(apps).getChildAt(row).findViewById(R.id.nativeads);
    }

    @Test
    public void nativeAdShowsAtTheConfiguredRowAndItsButtonHidesIt() throws Exception {
        // With nativeshow_apps on and nativeseq_apps set to "1", the ad belongs to row index 1
        // only.
        writeConfiguration("{\"http\":\"http\",\"domain\":\"feedapps\",\"nativeshow_apps\":true,\"nativeseq_apps\":\"1\"}");
        writeApps(ONE, TWO, ONE);
        OtherApplicationsFragment apps = openApps();
        assertEquals(View.GONE, nativeRow(apps, 0).getVisibility());
        assertEquals(View.GONE, nativeRow(apps, 2).getVisibility());
        LinearLayout ad = nativeRow(apps, 1);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // One child means exactly one ad view was added to that row.
        assertEquals(1, ad.getChildCount());
        assertEquals("Ad", ((TextView) ad.findViewById(R.id.ad_headline)).getText().toString());

        // The hide button hides the ad view but leaves it in the row.
        ad.findViewById(R.id.hidebutton).performClick();
        assertEquals(View.GONE, ad.getChildAt(0).getVisibility());
        // Drawn again, the row keeps that ad away.
        ((AppsListAdapter) list(apps).getAdapter()).notifyDataSetChanged();
        idle();
        // After the redraw the row holds no ad view at all.
        assertEquals(0, nativeRow(apps, 1).getChildCount());
    }

    @Test
    public void noNativeAdWithoutNativeshowAppsOrWhenNativeLoadIsBlocked() throws Exception {
        // nativeseq_apps "0" makes row 0 the ad row, so each check below looks at that row.
        writeConfiguration("{\"http\":\"http\",\"domain\":\"feedapps\",\"nativeshow_apps\":true,\"nativeseq_apps\":\"0\"}");
        writeApps(ONE);
        // A REWARD time ten minutes ahead (600000 ms) blocks the ad.
        APPPreferenceManager.setKeyLong("REWARD", System.currentTimeMillis() + 600000);
        assertEquals(0, nativeRow(openApps(), 0).getChildCount());
        // Each switch is undone before the next is set, so each check isolates one condition:
        // FORCEADSREMOVAL true, ENABLEADS false, then NATIVESHOW_APPS false.
        APPPreferenceManager.setKeyLong("REWARD", 0);
        APPPreferenceManager.setKeyBoolean("FORCEADSREMOVAL", true);
        assertEquals(0, nativeRow(reopen(), 0).getChildCount());
        APPPreferenceManager.setKeyBoolean("FORCEADSREMOVAL", false);
        APPPreferenceManager.setKeyBoolean("ENABLEADS", false);
        assertEquals(0, nativeRow(reopen(), 0).getChildCount());
        APPPreferenceManager.setKeyBoolean("ENABLEADS", true);
        APPPreferenceManager.setKeyBoolean("NATIVESHOW_APPS", false);
        assertEquals(0, nativeRow(reopen(), 0).getChildCount());
        APPPreferenceManager.setKeyBoolean("NATIVESHOW_APPS", true);
        // With REWARD past, no forced removal, ads enabled and NATIVESHOW_APPS on, the ad appears,
        // which shows that the earlier zeros came from the switches.
        assertEquals(1, nativeRow(reopen(), 0).getChildCount());
    }

    @Test
    public void closeButtonEndsTheActivity() {
        OtherApplicationsFragment apps = openApps();
        // The close button only has to finish the activity.
        apps.findViewById(R.id.closeButton).performClick();
        assertTrue(apps.isFinishing());
    }

    @Test
    public void parseAppsSkipsIncompleteEntriesAndRejectsBadInput() {
        jsonLinks links = new jsonLinks();
        // Four entries each lack one of n, g, d and u, and 7 is not an object, so all five are
        // skipped and One and Two remain.
        String apps = "[" + ONE + ",{\"g\":\"a\",\"d\":\"a\",\"u\":\"a\"},{\"n\":\"a\",\"d\":\"a\",\"u\":\"a\"},"
                + "{\"n\":\"a\",\"g\":\"a\",\"u\":\"a\"},{\"n\":\"a\",\"g\":\"a\",\"d\":\"a\"},7," + TWO + "]";
        assertTrue(links.parseApps(new ByteArrayInputStream(encode(apps).getBytes())));
        assertEquals(2, links.totalItem());
        assertEquals("a.one", links.items.get(0).pack);
        assertEquals("icons/two.png", links.items.get(1).img);

        // The list is cleared first so the final count shows that the failed parses add nothing.
        links.clearItems();
        // Rejected in turn: text that is not Base64, Base64 of text that is not JSON, and a single
        // object instead of an array.
        assertFalse(links.parseApps(new ByteArrayInputStream("not base64 @@".getBytes())));
        assertFalse(links.parseApps(new ByteArrayInputStream(encode("not json").getBytes())));
        assertFalse(links.parseApps(new ByteArrayInputStream(encode(ONE).getBytes())));
        assertEquals(0, links.totalItem());
    }
}
