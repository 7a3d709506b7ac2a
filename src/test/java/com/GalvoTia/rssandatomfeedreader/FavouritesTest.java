/*
 * Drives the main activity's favourites screen under Robolectric. Each test writes a Gson array of
 * RSSandAtomItem to fav_rss_list in the files dir, starts the app, and then acts on the list
 * through row menus, the search box, the RSS-only box and the group chips. Results are read back
 * two ways: shown() reads the list rows and saved() reads the file, so every step checks both the
 * display and what was stored. press() acts on the latest shown dialog, so a dialog must be open
 * first. The later tests cover broken-link and custom-source reports seen by the backend, and
 * update prompts driven by writeConfiguration.
 */
package com.GalvoTia.rssandatomfeedreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.GalvoTia.defaults.configuration.APPStaticContext;
import com.GalvoTia.rssandatomfeedreader.datastructure.RSSandAtomItem;
import com.google.android.material.chip.ChipGroup;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;


public class FavouritesTest extends AppTestBase {
    /**
     * A minimal RSS 2.0 channel with exactly two items, so a feed dialog built from it lists two
     * entries.
     */
    static final String FEED = "<rss version=\"2.0\"><channel><title>T</title><link>http://alpha.example/</link><description>d</description>"
            + "<item><title>One</title><link>http://alpha.example/1</link></item>"
            + "<item><title>Two</title><link>http://alpha.example/2</link></item></channel></rss>";
    MainActivity activity;
    /**
     * Builds a favourite with fixed country fields. The key joins name, home URL and group, so the
     * three sources of startWithAbc get distinct keys. countryPackageName later arrives as the
     * "app" field of a broken-link report.
     */
    static RSSandAtomItem item(String name, String home, String rss, String group) {
        RSSandAtomItem item = new RSSandAtomItem();
        item.name = name;
        item.home_url = home;
        item.rss_url = rss;
        item.group = group;
        item.country = "uk";
        item.countryPackageName = "news.uk";
        item.key = name + home + group;
        return item;
    }

    void startWith(RSSandAtomItem... items) throws Exception {
        // The file is written before startApp, so the activity finds the favourites when it
        // starts. saved() reads the same Gson array format back.
        writeFile(new File(context.getFilesDir(), "fav_rss_list"), new Gson().toJson(items));
        activity = startApp();
    }

    void startWithAbc() throws Exception {
        // The sources are chosen so that each filter separates them. Beta alone has an empty RSS
        // URL, so RSS-only hides it, and Beta alone has sport in its URL and group. Alpha and
        // Gamma share the World group.
        startWith(item("Alpha", "http://alpha.example", "http://alpha.example/rss", "World"),
                item("Beta", "http://beta.example/sport", "", "Sport"),
                item("Gamma", "http://gamma.example", "http://gamma.example/rss", "World"));
    }

    <T extends View> T view(int id) {
        // The generic return lets callers assign to any View subtype without a cast. A wrong
        // target type fails with ClassCastException at the assignment.
        return activity.findViewById(id);
    }

    View row(int position) {
        ListView list = view(R.id.countryitems);
        // Has the shadow build child views from the adapter, so getChildAt can return rows.
        shadowOf(list).populateItems();
        // The position counts rows of the filtered list as shown, not entries in the favourites
        // file.
        return list.getChildAt(position);
    }

    /** The titles the list shows, in order. */
    String shown() {
        ListView list = view(R.id.countryitems);
        shadowOf(list).populateItems();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        // Joined with commas, so an empty list yields the empty string that the filter tests
        // expect.
        return String.join(",", titles);
    }

    String saved() throws Exception {
        // Reads the stored order rather than the displayed one; this lets the move tests show how
        // hidden rows are placed. A missing file makes FileReader throw.
        RSSandAtomItem[] items = new Gson().fromJson(new FileReader(new File(context.getFilesDir(), "fav_rss_list")), RSSandAtomItem[].class);
        List<String> names = new ArrayList<>();
        for (RSSandAtomItem item : items) {
            names.add(item.name);
        }
        return String.join(",", names);
    }

    PopupMenu openMenu(int position) {
        // Clicks the row's overflow button and returns the last popup recorded, which belongs to
        // this row only if the click opened one.
        row(position).findViewById(R.id.more).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    void choose(int position, int itemId) {
        PopupMenu popup = openMenu(position);
        // The listener is called directly with the menu item rather than by a click. A hidden
        // action, such as action_showrss on a source without RSS, yields null from findItem.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }

    /**
     * Presses a button of the latest dialog, whatever opened it. The cast fails if that dialog is
     * not an AppCompat AlertDialog.
     */
    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /**
     * Clicks every chip whose text matches, so a label shared by two chips would toggle both. An
     * unknown label clicks nothing but still idles.
     */
    void chip(String text) {
        ChipGroup chips = view(R.id.groupchip);
        for (int i = 0; i < chips.getChildCount(); i++) {
            if (((TextView) chips.getChildAt(i)).getText().toString().equals(text)) {
                chips.getChildAt(i).performClick();
            }
        }
        idle();
    }

    @Test
    public void favouritesFileDecidesBetweenTheEmptyLayoutAndTheList() throws Exception {
        // With no favourites file, the empty layout shows. startWithAbc then writes the file and
        // starts a new activity, which replaces the one in the field.
        activity = startApp();
        assertEquals(View.VISIBLE, view(R.id.nofavs).getVisibility());
        assertEquals(View.GONE, view(R.id.hasfavs).getVisibility());

        startWithAbc();
        assertEquals(View.GONE, view(R.id.nofavs).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.hasfavs).getVisibility());
        assertEquals("Alpha,Beta,Gamma", shown());
        // The row's content line shows the group, here Beta's Sport.
        assertEquals("Sport", ((TextView) row(1).findViewById(R.id.content)).getText().toString());
        // hashlist holds one entry for each of the three loaded favourites.
        assertEquals(3, APPStaticContext.hashlist.size());
    }

    @Test
    public void searchRssOnlyBoxAndGroupChipsFilterAloneAndCombined() throws Exception {
        startWithAbc();
        SearchView search = view(R.id.search_view);
        CheckBox rssOnly = view(R.id.onlyrsscheck);

        // The chip row starts hidden and showfilter toggles it. There are three chips: All groups
        // plus World and Sport, one per distinct group.
        assertEquals(View.GONE, view(R.id.scroll_group).getVisibility());
        view(R.id.showfilter).performClick();
        assertEquals(View.VISIBLE, view(R.id.scroll_group).getVisibility());
        ChipGroup chips = view(R.id.groupchip);
        assertEquals(3, chips.getChildCount());

        // Search ignores case. "gam" matches only Gamma, and "SPORT" matches only Beta.
        search.setQuery("gam", false);
        assertEquals("Gamma", shown());
        search.setQuery("SPORT", false);
        assertEquals("Beta", shown());
        // ".example" occurs only in URLs, so search covers URLs too and all three pass. The
        // RSS-only box alone then removes Beta.
        search.setQuery(".example", false);
        rssOnly.performClick();
        assertEquals("Alpha,Gamma", shown());
        // Clearing the search keeps RSS-only in force; unchecking the box brings Beta back.
        search.setQuery("", false);
        assertEquals("Alpha,Gamma", shown());
        rssOnly.performClick();
        assertEquals("Alpha,Beta,Gamma", shown());

        // Chips toggle. Sport alone shows Beta, adding World shows both groups, and unselecting
        // Sport again leaves the World sources.
        chip("Sport");
        assertEquals("Beta", shown());
        chip("World");
        assertEquals("Alpha,Beta,Gamma", shown());
        chip("Sport");
        assertEquals("Alpha,Gamma", shown());
        // Search and chips combine: within World, "alp" leaves Alpha.
        search.setQuery("alp", false);
        assertEquals("Alpha", shown());
        rssOnly.performClick();
        search.setQuery("", false);
        // World off and Sport on leaves only Beta, which RSS-only hides, so the list is empty. All
        // groups then lifts the group filter while RSS-only still applies.
        chip("World");
        chip("Sport");
        assertEquals("", shown());
        chip("All groups");
        assertEquals("Alpha,Gamma", shown());

        // A second click on showfilter hides the chip row again.
        view(R.id.showfilter).performClick();
        assertEquals(View.GONE, view(R.id.scroll_group).getVisibility());
    }

    @Test
    public void rowMenuMovesRowsWithinTheListAndSavesTheOrder() throws Exception {
        startWithAbc();
        // action_showrss is offered only when the source has an RSS URL: Alpha has one and Beta's
        // is empty.
        assertNotNull(openMenu(0).getMenu().findItem(R.id.action_showrss));
        assertNull(openMenu(1).getMenu().findItem(R.id.action_showrss));

        // Moving the first row up and the last row down are both no-ops.
        choose(0, R.id.action_up);
        choose(2, R.id.action_down);
        assertEquals("Alpha,Beta,Gamma", shown());
        // Each move is written to the file at once, so saved() matches shown() while nothing is
        // filtered.
        choose(2, R.id.action_up);
        assertEquals("Alpha,Gamma,Beta", shown());
        assertEquals("Alpha,Gamma,Beta", saved());
        choose(0, R.id.action_down);
        assertEquals("Gamma,Alpha,Beta", shown());
        assertEquals("Gamma,Alpha,Beta", saved());

        // Leaves Beta between Gamma and Alpha, so the filter below hides a middle row.
        choose(2, R.id.action_up);
        assertEquals("Gamma,Beta,Alpha", saved());

        // With Beta filtered out, the two visible rows swap around it; the last visible row stays.
        ((CheckBox) view(R.id.onlyrsscheck)).performClick();
        assertEquals("Gamma,Alpha", shown());
        // Alpha is the last visible row, so moving it down keeps the stored order
        // Gamma,Beta,Alpha.
        choose(1, R.id.action_down);
        assertEquals("Gamma,Beta,Alpha", saved());
        // Trace: from Gamma,Beta,Alpha with Beta hidden, Gamma is taken out (Beta,Alpha) and put
        // after its visible neighbour Alpha. The result is Beta,Alpha,Gamma, so the hidden Beta
        // ends up first.
        choose(0, R.id.action_down);
        assertEquals("Alpha,Gamma", shown());
        assertEquals("Beta,Alpha,Gamma", saved());
        // Works in reverse: Gamma leaves Beta,Alpha and goes in before Alpha, giving
        // Beta,Gamma,Alpha.
        choose(1, R.id.action_up);
        assertEquals("Gamma,Alpha", shown());
        assertEquals("Beta,Gamma,Alpha", saved());
    }

    @Test
    public void deleteAsksFirstThenSavesAndTheEmptyLayoutReturnsAfterTheLast() throws Exception {
        startWith(item("Alpha", "http://alpha.example", "", "World"),
                item("Beta", "http://beta.example", "", "Sport"));
        choose(0, R.id.action_pagedelete);
        // The neutral button leaves both rows in place.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Alpha,Beta", shown());

        choose(0, R.id.action_pagedelete);
        // Positive removes the row from the list and the file and closes the dialog. The list
        // layout stays while one favourite remains.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Beta", shown());
        assertEquals("Beta", saved());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, view(R.id.hasfavs).getVisibility());

        // Deleting the last favourite stores an empty array, which saved() reads as "". The empty
        // layout then returns.
        choose(0, R.id.action_pagedelete);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", saved());
        assertEquals(View.VISIBLE, view(R.id.nofavs).getVisibility());
        assertEquals(View.GONE, view(R.id.hasfavs).getVisibility());
    }

    @Test
    public void rowMenuReportsBrokenLinksAndOpensThePageAndFeedDialogs() throws Exception {
        File feed = tmp.newFile("feed.xml");
        writeFile(feed, FEED);
        // The home URL carries a query with & to show that the reported link arrives intact. The
        // RSS URL is a local file.
        startWith(item("Alpha", "http://alpha.example/?s=1&t=2", feed.toURI().toString(), "World"));

        // Reporting the RSS link is confirmed, and the page report is dismissed once with neutral
        // before being confirmed. Exactly two reports therefore reach the backend, RSS first.
        choose(0, R.id.rss);
        press(DialogInterface.BUTTON_POSITIVE);
        choose(0, R.id.page);
        press(DialogInterface.BUTTON_NEUTRAL);
        choose(0, R.id.page);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.thanks_for_your_helpo), ShadowToast.getTextOfLatestToast());
        // Reports arrive asynchronously, so the test waits until the backend holds both.
        waitFor(() -> backend.received("/brokenlink/report_homepage_rss.php").size() == 2);
        List<Map<String, String>> reports = backend.received("/brokenlink/report_homepage_rss.php");
        assertEquals(feed.toURI().toString(), reports.get(0).get("link"));
        assertEquals("http://alpha.example/?s=1&t=2", reports.get(1).get("link"));
        assertEquals("news.uk", reports.get(1).get("app"));

        // Opening the page shows a dialog whose WebView loads the home URL unchanged.
        choose(0, R.id.action_pageopen);
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.webView);
        assertEquals("http://alpha.example/?s=1&t=2", shadowOf(web).getLastLoadedUrl());

        // The feed dialog's list exists only once the feed has been read, hence the wait; FEED
        // yields two items.
        choose(0, R.id.action_showrss);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.list) != null);
        assertEquals(2, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void addCustomSourceChecksTheFeedAndUrlAndSavesOnlyCompleteHttpEntries() throws Exception {
        File feed = tmp.newFile("feed.xml");
        writeFile(feed, FEED);
        // Port 0 lets the system pick a free local port. The server answers 200 for the root path
        // and 404 for any other path, giving one working and one failing address.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            // A length of -1 sends the headers with no response body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/") ? 200 : 404, -1);
            exchange.close();
        });
        site.start();
        String home = "http://127.0.0.1:" + site.getAddress().getPort() + "/";
        activity = startApp();
        view(R.id.addcustom).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.name);
        EditText group = dialog.findViewById(R.id.group);
        EditText url = dialog.findViewById(R.id.url);
        EditText rss = dialog.findViewById(R.id.rss);
        View save = dialog.findViewById(R.id.save);

        rss.setText(feed.toURI().toString());
        dialog.findViewById(R.id.checkrss).performClick();
        // A working feed is reported by a toast ending with the item count, here [2] for FEED.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("[2] items"));
        rss.setText(home + "none.xml");
        dialog.findViewById(R.id.checkrss).performClick();
        waitFor(() -> context.getString(R.string.rss_atom_not_working).equals(ShadowToast.getTextOfLatestToast()));
        url.setText(home);
        dialog.findViewById(R.id.checkurl).performClick();
        waitFor(() -> context.getString(R.string.website_working).equals(ShadowToast.getTextOfLatestToast()));
        url.setText(home + "gone");
        dialog.findViewById(R.id.checkurl).performClick();
        waitFor(() -> context.getString(R.string.website_is_not_working).equals(ShadowToast.getTextOfLatestToast()));
        // Stopped once the checks are done, since the save steps below use only example hosts.
        site.stop(0);

        url.setText("");
        name.setText("bbc world");
        group.setText("world news");
        // With name and group filled, save turns on once the URL is non-empty. It turns off again
        // when the name is only a space.
        assertFalse(save.isEnabled());
        url.setText("bbc.example");
        assertTrue(save.isEnabled());
        name.setText(" ");
        assertFalse(save.isEnabled());
        name.setText("bbc world");
        // Being enabled is not enough. Save rejects a URL without a scheme and then an ftp RSS
        // URL, each with its own toast, and it keeps the dialog open with nothing stored.
        save.performClick();
        assertEquals(context.getString(R.string.please_enter_valid_web_address), ShadowToast.getTextOfLatestToast());
        url.setText("http://bbc.example");
        rss.setText("ftp://bbc.example/rss");
        save.performClick();
        assertEquals(context.getString(R.string.please_enter_valid_web_address_rss), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, view(R.id.nofavs).getVisibility());

        // With http URLs and a country, the save goes through. The dialog closes, and the name and
        // group show with each word capitalised.
        rss.setText("http://bbc.example/rss");
        ((EditText) dialog.findViewById(R.id.country)).setText("uk");
        save.performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("Bbc World", shown());
        assertEquals("World News", ((TextView) row(0).findViewById(R.id.content)).getText().toString());
        RSSandAtomItem[] saved = new Gson().fromJson(new FileReader(new File(context.getFilesDir(), "fav_rss_list")), RSSandAtomItem[].class);
        assertEquals("Bbc World", saved[0].name);
        // Sources added through this dialog are stored with custom set.
        assertTrue(saved[0].custom);
        waitFor(() -> backend.received("/brokenlink/custom_rss_page.php").size() == 1);
        Map<String, String> report = backend.received("/brokenlink/custom_rss_page.php").get(0);
        // One report reaches custom_rss_page.php, carrying the country as app plus the home and
        // RSS URLs.
        assertEquals("uk|http://bbc.example|http://bbc.example/rss", report.get("app") + "|" + report.get("link") + "|" + report.get("rss"));
    }

    @Test
    public void updateButtonsShowOnlyForANumericallyNewerVersionAndOpenTheMarketOrTheServerUpdate() throws Exception {
        // The test shows that 1.1.4 does not count as newer than the app, while 1.1.5 does. So
        // there is no update button and, even six seconds on, no forced-update dialog.
        writeConfiguration("{\"http\":\"http\",\"domain\":\"feedapps\",\"version\":\"1.1.4\",\"forceupdate\":true}");
        activity = startApp();
        assertEquals(View.GONE, view(R.id.update).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(ShadowDialog.getLatestDialog());

        // Versions compare by number: 1.1.10 is newer than 1.1.4. Closing the app before the
        // forced update dialog is due drops the dialog.
        writeConfiguration("{\"http\":\"http\",\"domain\":\"feedapps\",\"version\":\"1.1.10\",\"forceupdate\":true}");
        // Built directly rather than through startApp, so the test keeps the controller and can
        // close the activity.
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertEquals(View.VISIBLE, closed.get().findViewById(R.id.update).getVisibility());
        // Destroying the activity before the delay runs out means no dialog appears once the clock
        // passes six seconds.
        closed.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(ShadowDialog.getLatestDialog());

        writeConfiguration("{\"http\":\"http\",\"domain\":\"feedapps\",\"version\":\"1.1.5\",\"forceupdate\":true,\"update\":\"com.other.reader\"}");
        activity = startApp();
        assertEquals(View.VISIBLE, view(R.id.update).getVisibility());
        // The forced dialog falls due between four and five seconds after start: there is none at
        // four seconds and one a second later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Positive opens the market page of the package named in update, not the app's own.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.other.reader", shadowOf(activity).getNextStartedActivity().getDataString());

        // With serverupdate, the backend file update/<update>.apk is copied to update.apk in the
        // cache dir. It is then handed to an install intent of the package-archive type.
        writeFile(new File(backendFolder, "update/reader.apk"), "APK");
        writeConfiguration("{\"http\":\"http\",\"domain\":\"feedapps\",\"version\":\"1.1.5\",\"serverupdate\":true,\"update\":\"reader\"}");
        startWith(item("Alpha", "http://alpha.example", "", "World"));
        assertEquals(View.VISIBLE, view(R.id.update_has).getVisibility());
        view(R.id.update_has).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("APK", new String(Files.readAllBytes(new File(context.getCacheDir(), "update.apk").toPath())));
    }
}
