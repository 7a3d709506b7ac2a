/*
 * Exercises the in-app page dialog, a WebView dialog opened either from a favourites row menu or
 * from an item menu inside a feed dialog. It checks how preferences, the ad blocker, translation
 * and banners shape that dialog. Each test saves one favourite pointing at the local FEED fixture,
 * starts the app through the base class, sets preference flags, then opens the dialog and inspects
 * the newest AlertDialog through Robolectric shadows. The back key opens a list menu whose entries
 * depend on how the dialog was reached. backMenu opens and reads that menu, and chooseInBackMenu
 * clicks an entry, so they must be called in that order.
 */
package com.GalvoTia.rssandatomfeedreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.GalvoTia.defaults.configuration.APPPreferenceManager;
import com.google.android.gms.ads.AdView;
import com.smaato.sdk.banner.widget.BannerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class PageDialogTest extends FeedAppTestBase {
    /**
     * Translator address prefix; the tests append the target language, then "&u=" and the
     * URL-encoded page address, e.g. "de" and the home page give
     * "...tl=de&u=http%3A%2F%2Flocalhost%2Fhome0%3Fa%3D1%26b%3D2".
     */
    private static final String TRANSLATOR = "https://translate.google.com/translate?hl=auto&sl=auto&tl=";

    @Test
    public void pageDialogAppliesSettingsBlocksAdHostsTranslatesAndClosesFromTheBackMenu() throws Exception {
        // One favourite only, so row 0 of the favourites list is the one whose page is opened
        // below.
        favourites(feedUrl("feed.xml", FEED), "true");
        MainActivity activity = startApp();
        // Preferences are changed after start-up but before the dialog opens, because the dialog
        // reads them when it is built: pictures off stops automatic image loading, mobile off
        // gives a desktop user agent, and a usage count of 5 yields no banner even with
        // SHOWPAGEADMOB on.
        APPPreferenceManager.setKeyBoolean("pictures", false);
        APPPreferenceManager.setKeyBoolean("mobile", false);
        APPPreferenceManager.setKeyBoolean("SHOWPAGEADMOB", true);
        APPPreferenceManager.setKeyLong("USAGE_COUNT", 5);
        rowMenu(activity, 0, R.id.action_pageopen);
        AlertDialog page = ShadowAlertDialog.getLatestAlertDialog();
        WebView webView = page.findViewById(R.id.webView);
        // The page loads with its query string intact; the same address reappears URL-encoded
        // inside the translator link later.
        assertEquals("http://localhost/home0?a=1&b=2", shadowOf(webView).getLastLoadedUrl());
        assertFalse(webView.getSettings().getLoadsImagesAutomatically());
        assertTrue(webView.getSettings().getUserAgentString().contains("Windows NT"));
        assertEquals(View.GONE, page.findViewById(R.id.translate).getVisibility());
        assertEquals(0, ((ViewGroup) page.findViewById(R.id.adView)).getChildCount());

        // The blocker fills its host list asynchronously, so the test waits for a known ad host to
        // be reported before calling the WebViewClient.
        waitFor(() -> NewsAdBlocker.isAd("https://doubleclick.net/"));
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A subdomain of the host checked above is blocked as well; the request is answered with a
        // small placeholder page, and readAllBytes drains that response stream.
        byte[] empty = client.shouldInterceptRequest(webView, request("https://ad.doubleclick.net/a.js")).getData().readAllBytes();
        assertEquals("<div id='blocked123456'><p></p></div>", new String(empty, StandardCharsets.UTF_8));
        // A null response means the WebView fetches the resource itself, which is what happens for
        // hosts not on the list.
        assertNull(client.shouldInterceptRequest(webView, request("http://localhost/style.css")));

        // Opened from a favourites row, the back menu offers only Share and Close, so Close sits
        // at position 1.
        assertArrayEquals(new String[]{"Share", "Close"}, backMenu(page));
        chooseInBackMenu(1);
        // Close destroys the WebView as well as dismissing the dialog, so the next open builds a
        // fresh one.
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertFalse(page.isShowing());

        // The second open uses a usage count of 6, which is enough for a banner, and a saved
        // target language that the translate button must use.
        APPPreferenceManager.setKeyLong("USAGE_COUNT", 6);
        APPPreferenceManager.setKeyString("targetlanguage", "de");
        rowMenu(activity, 0, R.id.action_pageopen);
        page = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((ViewGroup) page.findViewById(R.id.adView)).getChildAt(0) instanceof AdView);
        page.findViewById(R.id.translate).performClick();
        assertEquals(TRANSLATOR + "de&u=http%3A%2F%2Flocalhost%2Fhome0%3Fa%3D1%26b%3D2",
                shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void feedItemPageShowsItsBannerAndSharesOrTranslatesFromTheBackMenu() throws Exception {
        favourites(feedUrl("feed.xml", FEED), "true");
        MainActivity activity = startApp();
        // A usage count of 6 makes the page banner appear.
        APPPreferenceManager.setKeyLong("USAGE_COUNT", 6);
        itemMenu(showFeed(activity, 0), 1, R.id.action_pageopen);
        AlertDialog page = ShadowAlertDialog.getLatestAlertDialog();
        WebView webView = page.findViewById(R.id.webView);
        assertTrue(((ViewGroup) page.findViewById(R.id.adView)).getChildAt(0) instanceof AdView);

        // This route adds Translate at the top of the back menu, which shifts Share to position 1
        // and Translate to 0.
        assertArrayEquals(new String[]{"Translate", "Share", "Close"}, backMenu(page));
        chooseInBackMenu(1);
        // Sharing goes through a chooser: the started intent carries the real share intent in
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the page link followed by the store link in brackets.
        assertEquals("http://localhost/two [ https://play.google.com/store/apps/details?id=com.example.rssandatomfeedreader ]",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // The returned titles are not needed; the call only reopens the menu.
        backMenu(page);
        chooseInBackMenu(0);
        // With no target language saved in this test, the translator is loaded with tl=en.
        // Translating keeps the dialog open, unlike Close.
        assertEquals(TRANSLATOR + "en&u=http%3A%2F%2Flocalhost%2Ftwo", shadowOf(webView).getLastLoadedUrl());
        assertTrue(page.isShowing());
    }

    /**
     * Checks that banners stay away both in the feed dialog and in the page dialog while ads are
     * removed or disabled, and that they come back as smaato banners once ads are enabled with
     * that type.
     */
    @Test
    public void bannersStayAwayWhenAdsAreRemovedOrDisabled() throws Exception {
        favourites(feedUrl("feed.xml", FEED), "true");
        // The fake backend grants ad removal to this UID; the app learns this after start-up and
        // stores FORCEADSREMOVAL, hence the wait.
        APPPreferenceManager.setKeyString("UID", "device-1");
        backend.grantAdRemoval("device-1");
        MainActivity activity = startApp();
        waitFor(() -> APPPreferenceManager.getKeyBoolean("FORCEADSREMOVAL", false));
        assertArrayEquals(new View[]{null, null}, banners(activity));

        // With forced removal cleared, ENABLEADS false alone still keeps both banners away.
        APPPreferenceManager.setKeyBoolean("FORCEADSREMOVAL", false);
        APPPreferenceManager.setKeyBoolean("ENABLEADS", false);
        assertArrayEquals(new View[]{null, null}, banners(activity));

        // Switching the ad type to smaato changes both banners from AdView to BannerView.
        APPPreferenceManager.setKeyBoolean("ENABLEADS", true);
        APPPreferenceManager.setKeyString("ADMOB_TYPE", "smaato");
        View[] banners = banners(activity);
        assertTrue(banners[0] instanceof BannerView && banners[1] instanceof BannerView);
    }

    /** The banners of a feed dialog and of the page dialog of its first item. */
    private static View[] banners(MainActivity activity) throws InterruptedException {
        // Each call opens the first feed, then the page of its first item, and reads the first
        // child of each adView container, which is null when no banner was added.
        Dialog feedDialog = showFeed(activity, 0);
        itemMenu(feedDialog, 0, R.id.action_pageopen);
        AlertDialog page = ShadowAlertDialog.getLatestAlertDialog();
        View[] banners = {((ViewGroup) feedDialog.findViewById(R.id.adView)).getChildAt(0),
                ((ViewGroup) page.findViewById(R.id.adView)).getChildAt(0)};
        // Both dialogs are closed before returning, so a later call starts from the favourites
        // screen again and getLatestAlertDialog finds the new page dialog.
        page.dismiss();
        closeFeed(feedDialog);
        return banners;
    }

    /** Presses back in the page dialog and returns the titles of the menu it opens. */
    private static String[] backMenu(AlertDialog page) {
        // The dialog reacts to the key release. idle then runs the queued main-looper work so the
        // menu is actually shown.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        // The back menu is an appcompat AlertDialog, not the framework one used for the page, so
        // it is fetched through ShadowDialog.getLatestDialog.
        ListView entries = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Titles are read from the adapter in list order, so the array index equals the position
        // that chooseInBackMenu expects.
        String[] titles = new String[entries.getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = entries.getItemAtPosition(i).toString();
        }
        return titles;
    }

    /**
     * Acts on the newest dialog, which must still be the back menu opened by backMenu. The item
     * click passes a null view and uses the position as the id.
     */
    private static void chooseInBackMenu(int position) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
        idle();
    }

    /**
     * Builds a bare GET request for a sub-frame with no gesture, no redirect and empty headers, so
     * shouldInterceptRequest can be called directly without a real page load.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        };
    }
}
