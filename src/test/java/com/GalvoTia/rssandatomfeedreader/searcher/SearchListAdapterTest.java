/*
 * Runs SearchListAdapter under Robolectric against two search results parsed from JSON with Gson,
 * and checks what its rows show and what their popup menus do. showResults starts the app, sets
 * the adapter's lastSearchKeyword and attaches a ListView, so rows exist before any test reads
 * them. choose then opens a row's menu and fires one item. Tests also read or set shared state
 * outside the adapter: the static APPStaticContext.connector, APPPreferenceManager values,
 * Robolectric's latest dialog, popup, toast and TextToSpeech, and the AsyncTask executor.
 */
package com.GalvoTia.rssandatomfeedreader.searcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.GalvoTia.defaults.configuration.APPPreferenceManager;
import com.GalvoTia.defaults.configuration.APPStaticContext;
import com.GalvoTia.rssandatomfeedreader.AppTestBase;
import com.GalvoTia.rssandatomfeedreader.MainActivity;
import com.GalvoTia.rssandatomfeedreader.R;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchListAdapterTest extends AppTestBase {
    /**
     * Two results are used. The second has an image path to a file that is absent, which the
     * image-cache test relies on. The first has an empty image value. Tests read fields by list
     * position, so the order of these entries matters.
     */
    private static final String JSON = "{\"result\":["
            + "{\"p\":\"Rome news today\",\"a\":\"http://news.test/rome\",\"c\":\"The news from Rome\","
            + "\"d\":\"Daily news summary\",\"i\":\"\",\"t\":\"2024-05-01\"},"
            + "{\"p\":\"Weather\",\"a\":\"http://news.test/weather\",\"c\":\"Sunny today\","
            + "\"d\":\"Forecast\",\"i\":\"file:///no/such/w.png\",\"t\":\"2024-05-02\"}],"
            + "\"response\":\"ok\"}";

    private ListView showResults(String keyword) {
        return showResults(JSON, keyword);
    }

    /**
     * The caller's keyword is stored before the adapter is attached, so it is already set when
     * rows are first bound.
     */
    private ListView showResults(String json, String keyword) {
        MainActivity activity = startApp();
        WebResponse response = new Gson().fromJson(json, WebResponse.class);
        // The result array goes in as a new ArrayList, not the fixed-size Arrays.asList view.
        SearchListAdapter adapter = new SearchListAdapter(new ArrayList<>(Arrays.asList(response.result)), activity);
        adapter.lastSearchKeyword = keyword;
        ListView listView = new ListView(activity);
        // The ListView is added to the activity's content view so that it is laid out, and idle()
        // runs pending work. Only after that does getChildAt return bound rows.
        listView.setAdapter(adapter);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(listView);
        idle();
        return listView;
    }

    /**
     * The row's R.id.more view must open a PopupMenu. The item's listener is then called directly
     * with the MenuItem found by id, instead of clicking a menu row. idle() runs whatever the
     * handler posts.
     */
    private static void choose(View row, int itemId) {
        row.findViewById(R.id.more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }

    /**
     * Every BackgroundColorSpan in the view's text is returned as the substring it covers. The
     * cast fails with ClassCastException if the adapter set plain, unspanned text.
     */
    private static List<String> highlighted(View row, int id) {
        Spanned text = (Spanned) ((TextView) row.findViewById(id)).getText();
        List<String> words = new ArrayList<>();
        for (BackgroundColorSpan span : text.getSpans(0, text.length(), BackgroundColorSpan.class)) {
            words.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        }
        return words;
    }

    @Test
    public void rowsShowResultsWithKeywordsMarkedAndPageOpenTellsConnectorFirst() {
        ListView listView = showResults("news today");
        View row = listView.getChildAt(0);
        assertEquals("Rome news today", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("The news from Rome", ((TextView) row.findViewById(R.id.content)).getText().toString());
        assertEquals("Daily news summary", ((TextView) row.findViewById(R.id.desc)).getText().toString());
        assertEquals("2024-05-01", ((TextView) row.findViewById(R.id.date)).getText().toString());
        // With keyword "news today", each word is matched on its own. The title "Rome news today"
        // marks both words, "The news from Rome" marks only "news", and the second row's "Sunny
        // today" marks only "today".
        assertEquals(Arrays.asList("news", "today"), highlighted(row, R.id.title));
        assertEquals(Arrays.asList("news"), highlighted(row, R.id.content));
        assertEquals(Arrays.asList("today"), highlighted(listView.getChildAt(1), R.id.content));

        List<String> told = new ArrayList<>();
        Dialog[] openWhenTold = new Dialog[1];
        // The lambda records its five arguments and takes the latest dialog at the moment it is
        // called. A null there proves the connector runs before the page dialog is shown. The
        // connector is a static field, so this assignment stays set beyond this method.
        APPStaticContext.connector = (title, url, content, desc, image) -> {
            told.addAll(Arrays.asList(title, url, content, desc, image));
            openWhenTold[0] = ShadowDialog.getLatestDialog();
        };
        choose(listView.getChildAt(1), R.id.action_pageopen);
        assertEquals(Arrays.asList("Weather", "http://news.test/weather", "Sunny today", "Forecast",
                "file:///no/such/w.png"), told);
        assertNull(openWhenTold[0]);
        // The page dialog holds a WebView loaded with the result's url.
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.webView);
        assertEquals("http://news.test/weather", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void rowMenuSpeaksStopsAndKeepsTheChosenSpeechLanguage() {
        ListView listView = showResults("");
        View row = listView.getChildAt(1);
        choose(row, R.id.action_speak);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The spoken text is the desc value, a period, then the content value, with no space
        // between: "Forecast" + "." + "Sunny today".
        assertEquals("Forecast.Sunny today", tts.getLastSpokenText());
        assertEquals(new java.util.Locale("en", "USA"), tts.getCurrentLanguage());
        choose(row, R.id.action_stop_speak);
        assertTrue(tts.isStopped());

        choose(row, R.id.action_select_language);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner spinner = dialog.findViewById(R.id.spinner);
        // The spinner opens at position 11. Selecting 14 and confirming with the positive button
        // stores "de", "DEU" and 14 in preferences, which are checked below.
        assertEquals(11, spinner.getSelectedItemPosition());
        spinner.setSelection(14);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("de", APPPreferenceManager.getKeyString("speak_language", ""));
        assertEquals("DEU", APPPreferenceManager.getKeyString("speak_country", ""));
        assertEquals(14, APPPreferenceManager.getKeyInt("spinner_select", 0));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("German "));

        // A second speak creates another TextToSpeech instance, so it is fetched again. That
        // instance uses the saved de/DEU locale, which shows the choice is read back from
        // preferences.
        choose(listView.getChildAt(0), R.id.action_speak);
        TextToSpeech chosen = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("Daily news summary.The news from Rome", shadowOf(chosen).getLastSpokenText());
        assertEquals(new java.util.Locale("de", "DEU"), shadowOf(chosen).getCurrentLanguage());
    }

    @Test
    public void aPictureThatFailedToLoadIsNotFetchedAgainWhenItsRowIsBoundAgain() throws Exception {
        ListView listView = showResults("");
        SearchListAdapter adapter = (SearchListAdapter) listView.getAdapter();
        // The picture loads asynchronously, so the test waits until position 1 has an entry in
        // imageCache.
        waitFor(() -> adapter.imageCache.containsKey(1));
        int[] fetches = {0};
        // From here on, submitted AsyncTasks are only counted and never run. Rebinding position 1
        // with its own row as convertView must submit none and must hide the image view.
        ShadowPausedAsyncTask.overrideExecutor(task -> fetches[0]++);
        View row = adapter.getView(1, listView.getChildAt(1), listView);
        assertEquals(0, fetches[0]);
        assertEquals(View.GONE, row.findViewById(R.id.image).getVisibility());
    }

    @Test
    public void translateDoesNothingWhileThePageHasNoUrl() {
        APPPreferenceManager.setKeyLong("USAGE_COUNT", 6);
        // This result has no "a" field, so Gson leaves its url at the default value. Both the
        // translate button and the back-key menu's first item must then load nothing into the
        // WebView.
        ListView listView = showResults("{\"result\":[{\"p\":\"No link\",\"c\":\"c\",\"d\":\"d\",\"t\":\"t\"}]}", "");
        choose(listView.getChildAt(0), R.id.action_pageopen);
        AlertDialog page = (AlertDialog) ShadowDialog.getLatestDialog();
        WebView web = page.findViewById(R.id.webView);
        page.findViewById(R.id.translate).performClick();
        // A back-key ACTION_UP sent to the page dialog must open an androidx AlertDialog list. Its
        // first item is the translate string.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        ListView backMenu = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(context.getString(R.string.translate), backMenu.getItemAtPosition(0).toString());
        backMenu.performItemClick(null, 0, 0);
        idle();
        assertNull(shadowOf(web).getLastLoadedUrl());
    }
}
