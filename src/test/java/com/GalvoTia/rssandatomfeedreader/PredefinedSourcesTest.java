/*
 * Tests the predefined sources screen: its country spinner, how per-country source lists are
 * loaded and cached, group mapping, filters, the favourites switch and the row popup menu. A
 * country list is a base64-encoded JSON array, written either as the local cache "<pkg>.enc" in
 * the files folder or into the fake storage bucket under "news/". The bucket file's last-modified
 * time serves as its version. The app keeps the time of its last download in the preference named
 * after the file. Choosing a country shows the cached list, and it downloads only when the remote
 * time differs from the stored one or the cache is missing, showing a progress HUD meanwhile. A
 * test opens the screen once, or again after going back, on a single activity.
 */
package com.GalvoTia.rssandatomfeedreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.GalvoTia.defaults.configuration.APPPreferenceManager;
import com.GalvoTia.rssandatomfeedreader.datastructure.CountrySelectItem;
import com.GalvoTia.rssandatomfeedreader.datastructure.RSSandAtomItem;
import com.google.android.material.chip.ChipGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;


/**
 * The predefined sources screen, reached from the favourites screen's "add predefined" button.
 * Spinner positions: 0 the prompt, then France, Germany, United States (us).
 */
public class PredefinedSourcesTest extends AppTestBase {
    private static final int US = 3;
    /**
     * Fixed remote modification time; the tests add offsets such as 1000 or 5000 ms to mark a
     * newer remote file.
     */
    private static final long TIME = 1600000000000L;
    /**
     * Created on the first openPredefined and reused, so reopening the screen later in a test
     * keeps what earlier steps changed.
     */
    private MainActivity activity;

    private void openPredefined() {
        if (activity == null) {
            activity = startApp();
        }
        // The favourites screen's button navigates to the predefined screen; idle lets the
        // navigation finish before the fragment check.
        activity.findViewById(R.id.addpredefined).performClick();
        idle();
        assertTrue(screen() instanceof SecondFragment);
    }

    /**
     * Returns the nav host's current destination, used to tell the predefined screen
     * (SecondFragment) from favourites (FirstFragment).
     */
    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /**
     * As a pick from the drop-down: the spinner reports it once. (Under Robolectric setSelection(int)
     * also calls the listener directly, which would report it twice.)
     */
    private void choose(int position) {
        ((Spinner) activity.findViewById(R.id.spinnerto)).setSelection(position, false);
        // Runs queued main-looper work, so the selection handler and any download callbacks have
        // finished before assertions.
        idle();
    }

    /**
     * A Spinner only reports a change of position, so going through the prompt first makes the
     * same country load again.
     */
    private void chooseAgain(int position) {
        choose(0);
        choose(position);
    }

    private ListView list() {
        return activity.findViewById(R.id.countryitems);
    }

    /**
     * Maps every entry of the adapter, the whole filtered list rather than only the rows on
     * screen, through the given field reader.
     */
    private List<String> shown(Function<RSSandAtomItem, String> field) {
        List<String> values = new ArrayList<>();
        Adapter adapter = list().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            values.add(field.apply((RSSandAtomItem) adapter.getItem(i)));
        }
        return values;
    }

    private List<String> names() {
        return shown(item -> item.name);
    }

    /**
     * The ListView holds views only for visible rows, so the adapter position is shifted by the
     * first visible one; e.g. position 1 with first visible 0 is child 1.
     */
    private View row(int position) {
        return list().getChildAt(position - list().getFirstVisiblePosition());
    }

    private static String source(String name, String rss, String group) {
        return "{\"name\":\"" + name + "\",\"home_url\":\"https://" + name.toLowerCase().replace(' ', '-')
                + ".example/\",\"rss_url\":\"" + rss + "\",\"group\":\"" + group + "\"}";
    }

    /**
     * Uses the basic java.util encoder, so the stored text is a single base64 line.
     */
    private static void writeCountry(File file, String... sources) throws Exception {
        String json = "[" + String.join(",", sources) + "]";
        writeFile(file, Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
    }

    private File cached(String pkg) {
        return new File(context.getFilesDir(), pkg + ".enc");
    }

    /**
     * The last-modified time set here is what the app compares with its stored time.
     */
    private File remote(String pkg, long time, String... sources) throws Exception {
        File file = new File(bucket, "news/" + pkg + ".enc");
        writeCountry(file, sources);
        file.setLastModified(time);
        return file;
    }

    /** The progress HUDs shown so far (plain Dialogs; the other dialogs are AlertDialogs). */
    private static List<Dialog> huds() {
        // The exact-class test leaves out AlertDialog and other subclasses, so only HUDs are
        // counted.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.getClass() == Dialog.class)
                .collect(Collectors.toList());
    }

    /**
     * Raw contents of the favourites file, checked for source names with contains.
     */
    private String favsFile() throws Exception {
        return new String(Files.readAllBytes(new File(context.getFilesDir(), "fav_rss_list").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void countrySpinnerIsSortedWithThePromptFirstAndThePromptLoadsNothing() throws Exception {
        // Cache and bucket are both filled, but no time is stored yet, so choosing the country
        // still downloads once.
        writeCountry(cached("us"), source("Daily One", "", "News"));
        remote("us", TIME, source("Daily One", "", "News"));
        openPredefined();
        Spinner spinner = activity.findViewById(R.id.spinnerto);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            CountrySelectItem item = (CountrySelectItem) spinner.getItemAtPosition(i);
            entries.add(item.getName() + "/" + item.getCountry() + "/" + item.getImageId());
        }
        // Countries follow the prompt in name order. The prompt has an empty country code and the
        // app logo.
        assertEquals(Arrays.asList("Select a country//" + R.drawable.kaya_logo_256,
                "France/fr/" + R.drawable.country_fr, "Germany/de/" + R.drawable.country_de,
                "United States/us/" + R.drawable.country_us), entries);

        // The prompt is selected at start and shows nothing.
        assertEquals(View.GONE, activity.findViewById(R.id.searchlayout).getVisibility());
        // The list has no adapter until a country is chosen.
        assertNull(list().getAdapter());

        choose(US);
        Adapter usList = list().getAdapter();
        // A newer remote file appears, but choosing the prompt must not load it: the adapter
        // object, the stored time and the single HUD all stay as they were.
        remote("us", TIME + 5000, source("Other", "", "News"));
        choose(0);
        assertSame(usList, list().getAdapter());
        assertEquals(TIME, APPPreferenceManager.getKeyLong("us.enc", 0L));
        assertEquals(1, huds().size());
    }

    @Test
    public void choosingACountryShowsTheCachedListThenTheDownloadedOne() throws Exception {
        writeCountry(cached("us"), source("Cached Daily", "", "News"));
        openPredefined();
        // No file in the bucket yet: the metadata request fails and the cached list stays.
        choose(US);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.searchlayout).getVisibility());
        assertEquals(Arrays.asList("Cached Daily"), names());
        assertTrue(huds().isEmpty());

        // Once the bucket holds a file, reselecting downloads it: the list is replaced, the remote
        // time is stored, and the cache becomes a byte-for-byte copy.
        File remote = remote("us", TIME, source("Fresh Daily", "", "News"), source("Fresh Sport", "", "Sport"));
        chooseAgain(US);
        assertEquals(Arrays.asList("Fresh Daily", "Fresh Sport"), names());
        assertEquals(TIME, APPPreferenceManager.getKeyLong("us.enc", 0L));
        assertTrue(Arrays.equals(Files.readAllBytes(remote.toPath()), Files.readAllBytes(cached("us").toPath())));
        // The only HUD of this test belongs to that download and is dismissed when it ends.
        assertEquals(1, huds().size());
        assertFalse(huds().get(0).isShowing());
    }

    @Test
    public void downloadsOnlyWhenTheRemoteTimeChangedOrTheLocalFileIsMissing() throws Exception {
        writeCountry(cached("us"), source("Cached", "", "News"));
        remote("us", TIME, source("Remote", "", "News"));
        // The stored time already equals the remote one, so the cached list is shown and nothing
        // is fetched.
        APPPreferenceManager.setKeyLong("us.enc", TIME);
        openPredefined();
        choose(US);
        assertEquals(Arrays.asList("Cached"), names());
        assertTrue(huds().isEmpty());

        // A newer remote time triggers a download and stores the new time.
        remote("us", TIME + 1000, source("Changed", "", "News"));
        chooseAgain(US);
        assertEquals(Arrays.asList("Changed"), names());
        assertEquals(TIME + 1000, APPPreferenceManager.getKeyLong("us.enc", 0L));

        // Same time again, but the local copy is gone.
        remote("us", TIME + 1000, source("Refetched", "", "News"));
        // A missing cache forces a download even though the stored and remote times match. This
        // gives two HUDs in total, one per download.
        cached("us").delete();
        chooseAgain(US);
        assertEquals(Arrays.asList("Refetched"), names());
        assertEquals(2, huds().size());
    }

    @Test
    public void aFailedDownloadKeepsTheListEndsTheHudAndSavesNoTime() throws Exception {
        // Nothing cached yet, and the file cannot be stored: the local name is a non-empty folder.
        remote("us", TIME, source("Remote", "", "News"));
        // A file inside a folder that has the cache file's name makes that path a non-empty
        // folder, which blocks both storing and reading the country file.
        writeFile(new File(cached("us"), "blocker"), "x");
        openPredefined();
        choose(US);
        // Nothing could be read, so no adapter is set, and the HUD is dismissed even though the
        // download failed.
        assertNull(list().getAdapter());
        assertFalse(huds().get(0).isShowing());
        // The blocker is removed so a real cache file can be written again.
        new File(cached("us"), "blocker").delete();
        cached("us").delete();

        writeCountry(cached("us"), source("Cached", "", "News"));
        // Stored time equal to the remote one, so this selection shows the cache without
        // downloading.
        APPPreferenceManager.setKeyLong("us.enc", TIME);
        chooseAgain(US);

        // A newer remote file that cannot be stored: the local name is now a non-empty folder.
        remote("us", TIME + 1000, source("Remote", "", "News"));
        cached("us").delete();
        writeFile(new File(cached("us"), "blocker"), "x");
        chooseAgain(US);
        // The cache cannot be read and the newer file cannot be stored, so the list from the
        // previous selection stays on screen.
        assertEquals(Arrays.asList("Cached"), names());
        assertEquals(2, huds().size());
        assertFalse(huds().get(1).isShowing());
        // The failed download leaves the old time stored, so a later selection still sees the
        // remote file as new.
        assertEquals(TIME, APPPreferenceManager.getKeyLong("us.enc", 0L));
    }

    @Test
    public void keepsTheListedGroupsUnderLocalNamesAndUnknownOnesAsTheyAreAndDropsTheOthers() throws Exception {
        // The first eight groups are kept and the last four are dropped from the list.
        String[] groups = {"News", "General", "Sport", "Tech", "Economy", "Magazine", "Magazines", "Local",
                "Search Engines", "Other Applications", "Language Translator", "Add Your News Source"};
        List<String> sources = new ArrayList<>();
        for (String group : groups) {
            sources.add(source("S " + group, "", group));
        }
        writeCountry(cached("de"), sources.toArray(new String[0]));
        openPredefined();
        // Position 2 is Germany, whose cache is the only one written here.
        choose(2);
        assertEquals(Arrays.asList("S News", "S General", "S Sport", "S Tech", "S Economy", "S Magazine",
                "S Magazines", "S Local"), names());
        // Tech is shown as Technology and Magazine as Magazines; the other kept groups keep their
        // names.
        assertEquals(Arrays.asList("News", "General", "Sport", "Technology", "Economy", "Magazines", "Magazines",
                "Local"), shown(item -> item.group));
        // The key joins name, home address and the original group ("Tech", not the local
        // "Technology").
        assertEquals("S Tech" + "https://s-tech.example/" + "Tech", shown(item -> item.key).get(3));
        // Every item carries the country name and its package code.
        assertEquals("Germany/de", shown(item -> item.country + "/" + item.countryPackageName).get(0));
    }

    @Test
    public void chipsSearchAndRssOnlyFilterTheListAndCloseGoesBack() throws Exception {
        writeCountry(cached("us"), source("Daily One", "", "News"), source("Sport Two", "https://s.example/rss", "Sport"),
                source("Tech Three", "https://t.example/rss", "Tech"));
        openPredefined();
        CheckBox onlyRss = activity.findViewById(R.id.onlyrsscheck);
        // Before a country is chosen the checkbox refuses to stay checked and a toast explains
        // why.
        onlyRss.performClick();
        assertFalse(onlyRss.isChecked());
        assertEquals("Please select a country first.", ShadowToast.getTextOfLatestToast());

        choose(US);
        ChipGroup chips = activity.findViewById(R.id.groupchip);
        List<String> chipNames = new ArrayList<>();
        for (int i = 0; i < chips.getChildCount(); i++) {
            chipNames.add(((android.widget.TextView) chips.getChildAt(i)).getText().toString());
        }
        // The chips are "All groups" followed by each group present once, under its local name.
        assertEquals(Arrays.asList("All groups", "News", "Sport", "Technology"), chipNames);
        // Index 2 is the Sport chip; clicking it again clears the group filter.
        chips.getChildAt(2).performClick();
        assertEquals(Arrays.asList("Sport Two"), names());
        chips.getChildAt(2).performClick();
        assertEquals(3, names().size());

        SearchView search = activity.findViewById(R.id.search_view);
        // Search ignores case ("three" finds "Tech Three"), and a blank query shows everything.
        search.setQuery("three", false);
        assertEquals(Arrays.asList("Tech Three"), names());
        search.setQuery(" ", false);
        assertEquals(3, names().size());
        View searchText = search.findViewById(androidx.appcompat.R.id.search_src_text);
        // While the search text has focus, the close button and the spinner are hidden; they
        // return when focus leaves.
        searchText.requestFocus();
        assertEquals(View.GONE, activity.findViewById(R.id.close).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.spinnerto).getVisibility());
        searchText.clearFocus();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.close).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.spinnerto).getVisibility());

        // Only-RSS drops sources with an empty rss_url.
        onlyRss.performClick();
        assertEquals(Arrays.asList("Sport Two", "Tech Three"), names());

        activity.findViewById(R.id.close).performClick();
        idle();
        assertTrue(screen() instanceof FirstFragment);
    }

    @Test
    public void rowSwitchAddsFavouritesShownWhenGoingBackAndRemovesThem() throws Exception {
        writeCountry(cached("us"), source("Daily One", "", "News"), source("Tech Three", "https://t.example/rss", "Tech"));
        openPredefined();
        choose(US);
        // Switching a row on adds the source to the favourites file at once.
        row(0).findViewById(R.id.addtolist).performClick();
        assertEquals("Added to your favourites.", ShadowToast.getTextOfLatestToast());
        row(1).findViewById(R.id.addtolist).performClick();
        assertTrue(favsFile().contains("Daily One") && favsFile().contains("Tech Three"));

        // After going back, the favourites screen's list under the same view id shows both added
        // sources.
        activity.findViewById(R.id.close).performClick();
        idle();
        assertEquals(Arrays.asList("Daily One", "Tech Three"), names());

        openPredefined();
        choose(US);
        // On reopening, each row's switch reflects whether its source is already a favourite.
        assertTrue(((SwitchCompat) row(0).findViewById(R.id.addtolist)).isChecked());
        SwitchCompat techSwitch = row(1).findViewById(R.id.addtolist);
        assertTrue(techSwitch.isChecked());
        // Switching off removes only that source from the file.
        techSwitch.performClick();
        assertEquals("Removed from your favourites.", ShadowToast.getTextOfLatestToast());
        assertTrue(favsFile().contains("Daily One"));
        assertFalse(favsFile().contains("Tech Three"));
    }

    @Test
    public void rowMenuReportsBrokenLinksOpensThePageAndShowsTheFeed() throws Exception {
        // A local RSS file as Tech Three's feed, so showing the feed needs no network.
        File feed = tmp.newFile("feed.xml");
        writeFile(feed, "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>T</title><link>https://t.example/</link>"
                + "<description>d</description><item><title>First story</title><link>https://t.example/1</link>"
                + "<description>Body</description></item></channel></rss>");
        writeCountry(cached("us"), source("Daily One", "", "News"), source("Tech Three", feed.toURI().toString(), "Tech"));
        openPredefined();
        choose(US);

        row(0).findViewById(R.id.more).performClick();
        // Row 0 has no rss_url, so its menu has no item for reporting the feed link.
        assertEquals(null, ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.rss));
        // Each report is confirmed in a dialog and then posted with the country package and the
        // link.
        menuItem(1, R.id.rss);
        confirm();
        menuItem(1, R.id.page);
        confirm();
        String path = "/brokenlink/report_homepage_rss.php";
        waitFor(() -> backend.received(path).size() == 2);
        // The reports arrive asynchronously in any order, so they are sorted before comparing.
        List<String> reports = backend.received(path).stream().map(Map::toString).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("{app=us, link=" + feed.toURI() + "}", "{app=us, link=https://tech-three.example/}"), reports);

        // Opening the page loads the home address and posts a record whose data starts with
        // "us|name|home address|".
        menuItem(1, R.id.action_pageopen);
        android.webkit.WebView webView = ShadowDialog.getLatestDialog().findViewById(R.id.webView);
        assertEquals("https://tech-three.example/", shadowOf(webView).getLastLoadedUrl());
        waitFor(() -> backend.received("/newspapers/insertnpdbfcmPageHomeUTFDesc.php").size() == 1);
        assertTrue(backend.received("/newspapers/insertnpdbfcmPageHomeUTFDesc.php").get(0).get("data")
                .startsWith("us|Tech Three|https://tech-three.example/|"));

        // Showing the feed parses the local file in the background; the list dialog appears once
        // it is done.
        menuItem(1, R.id.action_showrss);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals(1, items.getAdapter().getCount());
        // The first HUD of this test covered the feed loading and is dismissed afterwards.
        assertFalse(huds().get(0).isShowing());
    }

    /**
     * Opens the row's popup and calls its listener directly with the chosen item, instead of
     * clicking a menu view.
     */
    private void menuItem(int position, int id) {
        row(position).findViewById(R.id.more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
        idle();
    }

    /**
     * Presses the positive button of the newest dialog, the confirmation opened by the previous
     * menu choice.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
