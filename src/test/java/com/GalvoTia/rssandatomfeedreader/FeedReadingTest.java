/*
 * Covers reading feeds from favourites and from a predefined country list. A feed is opened from a
 * row menu and its cleaned items are checked; failing or stalled loads must end in the error toast
 * with the HUD closed. The last test follows the feed dialog's item menus: pages open in a
 * WebView, opened pages of non-custom sources are reported to the backend, and text-to-speech uses
 * a language chosen and stored in preferences.
 */
package com.GalvoTia.rssandatomfeedreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Base64;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.GalvoTia.defaults.configuration.APPPreferenceManager;
import com.GalvoTia.rssandatomfeedreader.adapters.CountryCustomBaseAdapter;
import com.GalvoTia.rssandatomfeedreader.datastructure.CountrySelectItem;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

public class FeedReadingTest extends FeedAppTestBase {
    /**
     * Backend path that receives a report when a page of a non-custom feed item is opened.
     */
    private static final String PAGE_REPORTS = "/newspapers/insertnpdbfcmPageHomeUTFDesc.php";

    @Test
    public void showFeedFromFavouritesListsCleanedItemsWithBannerAndKeepsTheFeed() throws Exception {
        favourites(feedUrl("feed.xml", FEED), "false");
        MainActivity activity = startApp();
        Dialog feedDialog = showFeed(activity, 0);
        assertCleanedItems(feedDialog);
        // The banner container's first child is an AdView.
        assertTrue(((LinearLayout) feedDialog.findViewById(R.id.adView)).getChildAt(0) instanceof AdView);
        closeFeed(feedDialog);

        // Shown again from the adapter's cache, though the file is gone.
        assertTrue(new File(tmp.getRoot(), "feed.xml").delete());
        assertCleanedItems(showFeed(activity, 0));
    }

    @Test
    public void showFeedFromPredefinedListCleansItemsAndReportsAFeedThatFails() throws Exception {
        // Predefined de sources are stored Base64-encoded in de.enc. The second one serves HTML,
        // not a feed.
        String sources = "[" + source(0, feedUrl("feed.xml", FEED), null) + "}," + source(1, feedUrl("bad.xml", "<html>no feed</html>"), null) + "}]";
        writeFile(new File(context.getFilesDir(), "de.enc"),
                Base64.encodeToString(sources.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
        MainActivity activity = startApp();
        activity.findViewById(R.id.addpredefined).performClick();
        idle();
        Spinner countries = activity.findViewById(R.id.spinnerto);
        // Selects the spinner entry whose country is de, which lists those sources in the main
        // list.
        for (int i = 0; i < countries.getCount(); i++) {
            if ("de".equals(((CountrySelectItem) ((CountryCustomBaseAdapter) countries.getAdapter()).getItem(i)).getCountry())) {
                countries.setSelection(i);
            }
        }
        idle();
        assertCleanedItems(showFeed(activity, 0));

        int shown = ShadowDialog.getShownDialogs().size();
        // The failing source must still close its HUD, after the error toast.
        rowMenu(activity, 1, R.id.action_showrss);
        Dialog hud = ShadowDialog.getShownDialogs().get(shown);
        waitFor(() -> "[RSS]/[Atom] Feed can not be loaded.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(hud.isShowing());
    }

    @Test
    public void aFeedServerThatNeverAnswersEndsInTheErrorToastAndFreesTheScreen() throws Exception {
        favourites("http://stalled.example/rss", "false");
        MainActivity activity = startApp();
        try (ServerSocket silent = new ServerSocket(0)) {
            // Backend calls go to a port that listens but never replies. The load must still end
            // in the error toast, and the socket closes when the block ends.
            useBackend(silent.getLocalPort());
            int shown = ShadowDialog.getShownDialogs().size();
            rowMenu(activity, 0, R.id.action_showrss);
            Dialog hud = ShadowDialog.getShownDialogs().get(shown);
            // The HUD shows while the request hangs.
            assertTrue(hud.isShowing());
            waitFor(() -> "[RSS]/[Atom] Feed can not be loaded.".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(hud.isShowing());
        }
    }

    @Test
    public void feedItemsOpenReportedPagesUnlessCustomAndAreSpokenInTheChosenLanguage() throws Exception {
        // Source 0 is custom and source 1 is not; both serve FEED.
        favourites(feedUrl("custom.xml", FEED), "true", feedUrl("feed.xml", FEED), "false");
        MainActivity activity = startApp();
        // The UID is read before the report, which includes it.
        String uid = APPPreferenceManager.getKeyString("UID", "");
        // The custom source's item opens in the WebView with the cleaned item URL.
        itemMenu(showFeed(activity, 0), 0, R.id.action_pageopen);
        assertEquals("http://localhost/one", shadowOf(webView()).getLastLoadedUrl());

        Dialog feedDialog = showFeed(activity, 1);
        itemMenu(feedDialog, 0, R.id.action_pageopen);
        // The report is one |-joined string. It holds source 1's package, the cleaned title, the
        // item URL twice, the UID, the home URL with its query intact and the cleaned description.
        waitFor(() -> backend.received(PAGE_REPORTS).size() > 0);
        Map<String, String> report = backend.received(PAGE_REPORTS).get(0);
        assertEquals("pkg.nowhere|Breaking & news|http://localhost/one|http://localhost/one|" + uid
                + "|0|http://localhost/home1?a=1&b=2||First story\n\n|", report.get("data"));

        itemMenu(feedDialog, 1, R.id.action_speak);
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Speech is the title plus a period, and the item has no description. The default language
        // is en with country USA.
        assertEquals("Plain.", speech.getLastSpokenText());
        assertEquals(new Locale("en", "USA"), speech.getCurrentLanguage());
        itemMenu(feedDialog, 1, R.id.action_stop_speak);
        assertTrue(speech.isStopped());

        itemMenu(feedDialog, 0, R.id.action_select_language);
        AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) languages.findViewById(R.id.spinner)).setSelection(14);
        languages.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("de", APPPreferenceManager.getKeyString("speak_language", ""));
        assertEquals("DEU", APPPreferenceManager.getKeyString("speak_country", ""));
        assertEquals(14, APPPreferenceManager.getKeyInt("spinner_select", 0));
        speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Closing the feed stops the speech instance that is current at that moment.
        closeFeed(feedDialog);
        assertTrue(speech.isStopped());

        // After reopening, speech uses the stored de/DEU and speaks title, period and description.
        // No further page report is sent.
        itemMenu(showFeed(activity, 1), 0, R.id.action_speak);
        speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("Breaking & news.First story\n\n", speech.getLastSpokenText());
        assertEquals(new Locale("de", "DEU"), speech.getCurrentLanguage());
        assertEquals(1, backend.received(PAGE_REPORTS).size());
    }

    /**
     * Finds the WebView in the latest framework AlertDialog, which is where a page opened from a
     * feed item is shown.
     */
    private static android.webkit.WebView webView() {
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.webView);
    }
}
