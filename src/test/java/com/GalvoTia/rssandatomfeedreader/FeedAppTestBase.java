/*
 * Holds helpers for feed tests built on the favourites screen. favourites() writes fav_rss_list as
 * hand-built JSON, feedUrl() turns temporary files into file: URLs, and rowMenu/itemMenu drive the
 * popup menus of the main list and of the feed dialog. showFeed ties them together: it notes how
 * many dialogs were shown, opens a feed, takes the next shown dialog as the HUD, waits for the
 * feed list and checks that the HUD has closed. Favourites must be written before the app starts
 * to be listed.
 */
package com.GalvoTia.rssandatomfeedreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.GalvoTia.rssandatomfeedreader.adapters.RSSItemAdapter;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.IOException;


/**
 * A started app whose backend calls reach the backend replacement, with feeds read from local
 * files through the row menus.
 */
public abstract class FeedAppTestBase extends AppTestBase {
    /**
     * The first item needs cleaning: its whitespace, double-escaped ampersand and CDATA HTML
     * become "Breaking & news" and "First story". The second item lacks a title and the third
     * lacks a link, and both are dropped. Only two items remain, as assertCleanedItems checks.
     */
    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>T</title>"
            + "<item><title>\n\t Breaking &amp;amp; news \n</title><link>\n http://localhost/one \n</link>"
            + "<description><![CDATA[<p>First &lt;p&gt;story&lt;/p&gt;</p><img src=\"x.png\">]]></description></item>"
            + "<item><link>http://localhost/notitle</link><description>d</description></item>"
            + "<item><title>No link</title><description>d</description></item>"
            + "<item><title>Plain</title><link>http://localhost/two</link></item>"
            + "</channel></rss>";
    /** A local feed file's URL. */
    protected String feedUrl(String name, String content) throws IOException {
        // Placed under tmp's root, so each test gets its own files.
        File file = new File(tmp.getRoot(), name);
        writeFile(file, content);
        return file.toURI().toString();
    }

    /** Sources as favourites: pairs of RSS URL and custom flag, named "Source <index>". */
    protected void favourites(String... rssUrlAndCustom) throws IOException {
        StringBuilder json = new StringBuilder("[");
        // Steps through the varargs two at a time; i/2 numbers the sources 0, 1 and so on. An odd
        // count throws on the missing flag. The flag is appended raw, so it must be a JSON literal
        // such as true or false.
        for (int i = 0; i < rssUrlAndCustom.length; i += 2) {
            json.append(i > 0 ? "," : "").append(source(i / 2, rssUrlAndCustom[i], null))
                    .append(",\"custom\":").append(rssUrlAndCustom[i + 1]).append("}");
        }
        writeFile(new File(context.getFilesDir(), "fav_rss_list"), json.append("]").toString());
    }

    /** A source's JSON object without its closing brace, so callers can add fields. */
    static String source(int index, String rssUrl, String group) {
        // Only the RSS URL and group vary; a null group becomes News. The home URL holds a query
        // with & so that reports can show it kept. Values are concatenated without escaping, so a
        // quote in rssUrl would break the JSON.
        return "{\"name\":\"Source " + index + "\",\"home_url\":\"http://localhost/home" + index
                + "?a=1&b=2\",\"rss_url\":\"" + rssUrl + "\",\"group\":\"" + (group == null ? "News" : group)
                + "\",\"country\":\"Nowhere\",\"key\":\"k" + index + "\",\"countryPackageName\":\"pkg.nowhere\"";
    }

    /** Chooses an action in the menu of a row of the list the activity shows. */
    protected static void rowMenu(MainActivity activity, int row, int action) {
        ListView list = activity.findViewById(R.id.countryitems);
        // Uses the child views as laid out, so row must be a visible position.
        choose(list.getChildAt(row).findViewById(R.id.more), action);
    }

    protected static void choose(View more, int action) {
        more.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Invokes the listener with the menu item directly; an action missing from the menu gives
        // null from findItem.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(action));
        idle();
    }

    /** Shows the feed of a row, checks that the HUD has ended and returns the feed dialog. */
    protected static Dialog showFeed(MainActivity activity, int row) throws InterruptedException {
        // Counts the dialogs already shown, so the first one opened by this action, the HUD, can
        // be found by index even though the feed dialog follows it.
        int shown = ShadowDialog.getShownDialogs().size();
        rowMenu(activity, row, R.id.action_showrss);
        Dialog hud = ShadowDialog.getShownDialogs().get(shown);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.list) != null);
        // By the time the list exists, the HUD must have been dismissed.
        assertFalse(hud.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    protected static RSSItemAdapter feedAdapter(Dialog feedDialog) {
        return (RSSItemAdapter) ((ListView) feedDialog.findViewById(R.id.list)).getAdapter();
    }

    /** Chooses an action in the menu of an item of the feed dialog. */
    protected static void itemMenu(Dialog feedDialog, int row, int action) {
        ListView list = feedDialog.findViewById(R.id.list);
        choose(list.getChildAt(row).findViewById(R.id.more), action);
    }

    protected static void closeFeed(Dialog feedDialog) {
        ((androidx.appcompat.app.AlertDialog) feedDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(feedDialog.isShowing());
    }

    /** The items of FEED as the feed dialog shows them. */
    protected static void assertCleanedItems(Dialog feedDialog) {
        RSSItemAdapter items = feedAdapter(feedDialog);
        assertEquals(2, items.getCount());
        assertEquals("Breaking & news", items.getItem(0).title);
        assertEquals("http://localhost/one", items.getItem(0).url);
        // Only text is kept: the tags, the escaped tags and the image are dropped, and the block
        // ends in two newlines. The second item has no description and gets "".
        assertEquals("First story\n\n", items.getItem(0).desc);
        assertEquals("Plain", items.getItem(1).title);
        assertEquals("", items.getItem(1).desc);
    }
}
