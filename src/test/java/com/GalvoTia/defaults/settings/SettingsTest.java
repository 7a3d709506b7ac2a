/*
 * Opens Settings the way a user does, from the main screen's options menu, and checks each control
 * against the preferences. The pictures and mobile boxes show stored flags and save every click.
 * The web-links box is shown only when the usage count is above showlinks. The language spinner
 * maps positions to codes. The screen also shows the UID, the version and an ad banner. The start
 * intent is kept so that reopen can build a fresh activity and show that saved values are read
 * back.
 */
package com.GalvoTia.defaults.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.GalvoTia.defaults.configuration.APPPreferenceManager;
import com.GalvoTia.defaults.configuration.APPStaticContext;
import com.GalvoTia.rssandatomfeedreader.AppTestBase;
import com.GalvoTia.rssandatomfeedreader.R;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends AppTestBase {
    /**
     * Set only by openSettings, so reopen must not be called before it.
     */
    private Intent settingsIntent;

    /** Starts the app and opens Settings from its options menu. */
    private Settings openSettings() {
        settingsIntent = startFromMenu(R.id.action_settings);
        // Robolectric records started intents instead of launching them, so this check confirms
        // that the menu item targets Settings before the test builds that activity itself.
        assertEquals(Settings.class.getName(), settingsIntent.getComponent().getClassName());
        return reopen();
    }

    private Settings reopen() {
        // setup() drives the activity through create, start and resume, and idle then runs the
        // work posted during those steps.
        Settings settings = Robolectric.buildActivity(Settings.class, settingsIntent).setup().get();
        idle();
        return settings;
    }

    @Test
    public void picturesAndMobileBoxesShowSavedValuesAndSaveEachChange() {
        APPPreferenceManager.setKeyBoolean("mobile", false);
        Settings settings = openSettings();
        CheckBox pictures = settings.findViewById(R.id.showpictures);
        CheckBox mobile = settings.findViewById(R.id.showmobilepages);
        // "pictures" is never set by the test, so a checked box means the screen uses true when
        // the key is absent.
        assertTrue(pictures.isChecked());
        assertFalse(mobile.isChecked());

        pictures.performClick();
        // Each getter's default is the opposite of the expected value, so each assert proves that
        // a value was stored on click.
        assertFalse(APPPreferenceManager.getKeyBoolean("pictures", true));
        mobile.performClick();
        assertTrue(APPPreferenceManager.getKeyBoolean("mobile", false));
        pictures.performClick();
        assertTrue(APPPreferenceManager.getKeyBoolean("pictures", false));
    }

    @Test
    public void webLinksBoxShowsAboveTheUsageCountAndSavesItsValue() throws Exception {
        // The file is written before the app starts, so the start reads showlinks 3 from it.
        writeConfiguration("{\"http\":\"http\",\"domain\":\"feedapps\",\"showlinks\":3}");
        // The start counts this launch: 3 + 1 is above showlinks 3.
        APPPreferenceManager.setKeyLong("USAGE_COUNT", 3);
        CheckBox webLinks = openSettings().findViewById(R.id.show_weblinks);
        assertEquals(View.VISIBLE, webLinks.getVisibility());
        assertTrue(webLinks.isChecked());
        webLinks.performClick();
        assertFalse(APPPreferenceManager.getKeyBoolean("SHOWWEBLINKS", true));
        // A fresh activity shows the saved false, not just the clicked state.
        assertFalse(((CheckBox) reopen().findViewById(R.id.show_weblinks)).isChecked());
    }

    @Test
    public void webLinksBoxHidesAtTheThresholdAndWhenShowlinksIsNotPositive() throws Exception {
        writeConfiguration("{\"http\":\"http\",\"domain\":\"feedapps\",\"showlinks\":3}");
        APPPreferenceManager.setKeyLong("USAGE_COUNT", 2);
        CheckBox webLinks = openSettings().findViewById(R.id.show_weblinks);
        // The launch raised the count from 2 to 3. That equals showlinks rather than exceeding it,
        // so the box is hidden.
        assertEquals(3, APPPreferenceManager.getKeyLong("USAGE_COUNT", 0));
        assertEquals(View.GONE, webLinks.getVisibility());
        webLinks.performClick();
        // With default true, this passes only if the click on the hidden box did not store false.
        assertTrue(APPPreferenceManager.getKeyBoolean("SHOWWEBLINKS", true));

        APPPreferenceManager.setKeyLong("USAGE_COUNT", 100);
        // Only the in-memory configuration changes, so the reopened screen sees showlinks 0
        // despite a count of 100.
        APPStaticContext.appConfiguration.showlinks = 0;
        assertEquals(View.GONE, reopen().findViewById(R.id.show_weblinks).getVisibility());
    }

    @Test
    public void languageSpinnerShowsTheSavedLanguageAndSavesTheChosenCode() {
        APPPreferenceManager.setKeyString("targetlanguage", "fr");
        Spinner spinner = openSettings().findViewById(R.id.spinner_translation_default_language);
        String[] names = context.getResources().getStringArray(R.array.menu_languages_news);
        assertEquals(names.length, spinner.getCount());
        // The stored code "fr" is shown by its name, so names and codes share positions.
        assertEquals("French", spinner.getSelectedItem());

        // The save comes from the spinner's selection callback, which runs only when idle drains
        // the main looper. In these lists, position 7 is the code "tr".
        spinner.setSelection(7);
        idle();
        assertEquals("tr", APPPreferenceManager.getKeyString("targetlanguage", ""));
    }

    @Test
    public void languageCodeIsTheOneAtTheSpinnerPositionAndAnUnknownCodeGivesTheFirst() {
        APPPreferenceManager.setKeyString("targetlanguage", "xx");
        Spinner spinner = openSettings().findViewById(R.id.spinner_translation_default_language);
        // An unknown code falls back to position 0, and the first selection callback then
        // overwrites the stored "xx" with the first code, "en".
        assertEquals(0, spinner.getSelectedItemPosition());
        assertEquals("en", APPPreferenceManager.getKeyString("targetlanguage", ""));

        // The lists line up to the end: the last name saves the last code.
        spinner.setSelection(spinner.getCount() - 1);
        idle();
        assertEquals("Korean", spinner.getSelectedItem());
        assertEquals("ko", APPPreferenceManager.getKeyString("targetlanguage", ""));
    }

    @Test
    public void showsUidAndVersionClosesAndShowsABannerUnlessAdsAreOff() {
        Settings settings = openSettings();
        String uid = APPPreferenceManager.getKeyString("UID", "");
        assertFalse(uid.isEmpty());
        assertEquals(uid, ((TextView) settings.findViewById(R.id.uuid)).getText().toString());
        assertEquals("Version 1.1.4", ((TextView) settings.findViewById(R.id.version)).getText().toString());
        LinearLayout ads = settings.findViewById(R.id.adView);
        // With no ad flags set, the container gets exactly one AdView child.
        assertEquals(1, ads.getChildCount());
        assertTrue(ads.getChildAt(0) instanceof AdView);

        settings.findViewById(R.id.closeButton).performClick();
        assertTrue(settings.isFinishing());

        APPPreferenceManager.setKeyBoolean("FORCEADSREMOVAL", true);
        // FORCEADSREMOVAL alone suppresses the banner. After it is cleared, ENABLEADS false
        // suppresses the banner as well.
        assertEquals(0, ((LinearLayout) reopen().findViewById(R.id.adView)).getChildCount());
        APPPreferenceManager.setKeyBoolean("FORCEADSREMOVAL", false);
        APPPreferenceManager.setKeyBoolean("ENABLEADS", false);
        assertEquals(0, ((LinearLayout) reopen().findViewById(R.id.adView)).getChildCount());
    }
}
