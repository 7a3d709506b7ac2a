/*
 * Tests static helpers in Utils. parseConfiguration copies every configuration field into both
 * AppConfiguration and the default preferences, and null, empty or malformed JSON gives defaults.
 * The whitelist comes from a downloaded base64 file when it decodes, otherwise from the bundled
 * asset, and it is fetched only when the bucket file's time changes. Topic helpers keep a
 * per-topic registration flag that decides whether to subscribe. The native-ad checks are combined
 * in a fixed order of reward, forced removal, ads enabled and usage count.
 */
package com.GalvoTia.rssandatomfeedreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.util.Base64;

import com.GalvoTia.defaults.configuration.APPPreferenceManager;
import com.GalvoTia.defaults.configuration.APPStaticContext;
import com.GalvoTia.defaults.configuration.AppConfiguration;
import com.GalvoTia.defaults.utils.Utils;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;
import com.google.gson.Gson;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class UtilsTest extends AppTestBase {
    /**
     * Expected in every case: the translatorsites value given in JSON is not used, and the result
     * is this fixed pair with [1] for the target language and [2] for the page address.
     */
    private static final String SITES = "https://translate.google.com/translate?hl=auto&sl=auto&tl=[1]&u=[2]"
            + "|https://translate.google.com/translate?hl=auto&sl=auto&tl=[1]&u=[2]";
    // preference key, configuration field, value: every field the configuration has
    private static final Object[][] FIELDS = {
            {"ADMOB", "admob", false}, {"CACHE_EXPIRE", "cache", 7200L}, {"VERSION", "version", "7"},
            {"HTTP", "http", "https"}, {"DOMAIN", "domain", "newsapps"}, {"show_translation", "show_translation", false},
            {"bit_show_count", "bit_show_count", 9L}, {"UPDATEPACKAGENAME", "update", "com.other.app"},
            {"INSERTCODE", "insertcode", "wxyz"}, {"MAIL", "mail", "me@mail.test"}, {"SUBSCRIPTION", "subscription", false},
            {"ADMOB_INT", "inter", 30L}, {"ADMOB_TYPE", "admobtype", "smaato"}, {"SERVER_UPDATE", "serverupdate", true},
            {"SEARCH", "s_text", "find"}, {"SEARCH_ENABLE", "s_enable", true}, {"TRANSLATOR", "translator", "1"},
            {"SHOW_LINKS", "showlinks", 2L}, {"YO_TUBE", "yotube", true}, {"FORCEUPDATE", "forceupdate", true},
            {"NATIVESHOW", "nativeshow", true}, {"NATIVESEQ", "nativeseq", "2,3"}, {"NATIVESHOWCOUNT", "nativeshowcount", 8L},
            {"NATIVESHOW_APPS", "nativeshow_apps", true}, {"NATIVESEQ_APPS", "nativeseq_apps", "5"},
            {"OPENAPPADSSHOW", "openappadshow", true}, {"SHOWPAGEADMOB", "showpageadmob", true},
            {"SHOWPAGEADMOB_COUNT", "showpageadmob_count", 4L}};

    /**
     * Reads the raw stored object, so the assertions also check its type, e.g. a Long 7200 rather
     * than an Integer.
     */
    private Object stored(String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getAll().get(key);
    }

    @Test
    public void configurationJsonFillsEveryFieldAndPreferenceElseDefaults() throws Exception {
        Map<String, Object> json = new LinkedHashMap<>();
        // JSON keys are the configuration field names (second column); the expected preference
        // keys are in the first column.
        for (Object[] f : FIELDS) {
            json.put((String) f[1], f[2]);
        }
        json.put("translatorsites", "http://one.test/[2]|http://two.test/[2]");
        Utils.parseConfiguration(new Gson().toJson(json));
        for (Object[] f : FIELDS) {
            // Each field is read by reflection under its JSON name, so the test fails if a field
            // is renamed or not filled.
            assertEquals(f[1].toString(), f[2], AppConfiguration.class.getField((String) f[1]).get(APPStaticContext.appConfiguration));
            assertEquals(f[0].toString(), f[2], stored((String) f[0]));
        }
        assertEquals(SITES, APPStaticContext.appConfiguration.translatorsites);
        assertEquals(SITES, stored("TRANSLATORSITES"));
        // openappadshow true in the JSON makes checkOpenAdShow return true; the defaults below
        // make it false.
        assertTrue(Utils.checkOpenAdShow());

        // Null, empty and malformed input all reset the configuration and also write the defaults
        // to preferences.
        for (String bad : new String[]{null, "", "{\"admob\": fals"}) {
            Utils.parseConfiguration(bad);
            AppConfiguration c = APPStaticContext.appConfiguration;
            assertEquals(Arrays.asList("http", "feedapps", "0", "1,4,9", 5L, true),
                    Arrays.asList(c.http, c.domain, c.translator, c.nativeseq, c.nativeshowcount, c.admob));
            assertEquals(Arrays.asList("http", "feedapps", "0", "1,4,9", 5L, true, 3600L, "admob", false),
                    Arrays.asList(stored("HTTP"), stored("DOMAIN"), stored("TRANSLATOR"), stored("NATIVESEQ"),
                            stored("NATIVESHOWCOUNT"), stored("ADMOB"), stored("CACHE_EXPIRE"), stored("ADMOB_TYPE"),
                            stored("OPENAPPADSSHOW")));
            // the default translator "0" picks the first of the fixed sites
            assertEquals(SITES, c.translatorsites);
            assertEquals(SITES, stored("TRANSLATORSITES"));
            assertFalse(Utils.checkOpenAdShow());
        }
    }

    private static String coded(String lines) {
        return Base64.encodeToString(lines.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    @Test
    public void downloadedWhitelistWinsOverAssetAndIsFetchedOnlyWhenRemoteTimeChanges() throws Exception {
        Set<String> bundled = new HashSet<>(Arrays.asList("wikipedia.org", "bbc.co.uk", "reuters.com"));
        // Without a valid download the keys are the hosts from the bundled asset.
        assertEquals(bundled, Utils.readWhiteList(context).keySet());
        File local = new File(context.getFilesDir(), "custom_whitelist_coded");
        // A local file that does not decode is ignored, and the asset is used.
        writeFile(local, "not base64 !");
        assertEquals(bundled, Utils.readWhiteList(context).keySet());

        File remote = new File(bucket, "apps/newswhitelistcoded");
        // Lines are trimmed, and CRLF endings and blank lines are dropped, leaving a.test and
        // b.test.
        writeFile(remote, coded("a.test\r\n\n b.test \n"));
        remote.setLastModified(1000000L);
        // The download runs when the remote time differs from the stored "whitelist" time; idle
        // lets its callbacks finish, and the temporary file is removed afterwards.
        Utils.downloadWhitelistFile(FirebaseStorage.getInstance().getReference());
        idle();
        assertEquals(new HashSet<>(Arrays.asList("a.test", "b.test")), Utils.readWhiteList(context).keySet());
        assertEquals(1000000L, APPPreferenceManager.getKeyLong("whitelist", 0));
        assertFalse(new File(context.getFilesDir(), "custom_temp_whitelist").exists());

        // The content changes but the time does not, so no download happens and the old hosts
        // remain.
        writeFile(remote, coded("c.test\n"));
        remote.setLastModified(1000000L);
        Utils.downloadWhitelistFile(FirebaseStorage.getInstance().getReference());
        idle();
        assertEquals(new HashSet<>(Arrays.asList("a.test", "b.test")), Utils.readWhiteList(context).keySet());

        // Only a new time makes the changed content get fetched.
        remote.setLastModified(2000000L);
        Utils.downloadWhitelistFile(FirebaseStorage.getInstance().getReference());
        idle();
        assertEquals(new HashSet<>(Arrays.asList("c.test")), Utils.readWhiteList(context).keySet());
        assertEquals(2000000L, APPPreferenceManager.getKeyLong("whitelist", 0));
    }

    @Test
    public void topicCallsLeavePreviousLanguageAndSubscribeCurrentUnlessFlagged() {
        // Subscribed topics are static in the fake messaging class, so they are cleared before
        // counting.
        for (String topic : FirebaseMessaging.getSubscribedTopics()) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        }
        // Switching from de to en unsubscribes de, subscribes en, removes de's registration flag
        // and empties the stored language preference.
        FirebaseMessaging.getInstance().subscribeToTopic("de");
        Utils.writeTopicRegistration("de");
        APPPreferenceManager.setKeyString("NEWS_LANG", "de");
        Utils.initTopicRegistrationRemovePrevious("NEWS_LANG", "en", null, context);
        assertEquals(new HashSet<>(Arrays.asList("en")), FirebaseMessaging.getSubscribedTopics());
        assertFalse(Utils.checkTopicRegistration("de"));
        assertEquals("", APPPreferenceManager.getKeyString("NEWS_LANG", "?"));

        // the same language keeps its preference
        APPPreferenceManager.setKeyString("NEWS_LANG", "en");
        Utils.initTopicRegistrationRemovePrevious("NEWS_LANG", "en", null, context);
        assertEquals("en", APPPreferenceManager.getKeyString("NEWS_LANG", "?"));

        // A set registration flag makes initTopicRegistration skip subscribing; once the flag is
        // deleted, it subscribes.
        Utils.writeTopicRegistration("fr");
        Utils.initTopicRegistration("fr", null, context);
        assertEquals(new HashSet<>(Arrays.asList("en")), FirebaseMessaging.getSubscribedTopics());
        Utils.deleteTopicRegistration("fr");
        Utils.initTopicRegistration("fr", null, context);
        assertEquals(new HashSet<>(Arrays.asList("en", "fr")), FirebaseMessaging.getSubscribedTopics());
    }

    @Test
    public void nativeAdChecksApplyRewardRemovalEnableThenUsageInOrder() {
        // Defaults first, so the usage threshold and ad flags are known.
        Utils.parseConfiguration(null);
        APPPreferenceManager.setKeyLong("USAGE_COUNT", 5);
        // At usage count 5 only the true-argument check and the availability check pass; at 6 all
        // four pass.
        assertEquals(Arrays.asList(false, false, true, true), nativeChecks());
        APPPreferenceManager.setKeyLong("USAGE_COUNT", 6);
        assertEquals(Arrays.asList(true, true, true, true), nativeChecks());

        // A reward time in the future blocks every load check but leaves availability; a past
        // reward changes nothing.
        APPPreferenceManager.setKeyLong("REWARD", System.currentTimeMillis() + 60000);
        assertTrue(Utils.checkreward());
        assertEquals(Arrays.asList(false, false, false, true), nativeChecks());
        APPPreferenceManager.setKeyLong("REWARD", System.currentTimeMillis() - 60000);
        assertFalse(Utils.checkreward());
        assertEquals(Arrays.asList(true, true, true, true), nativeChecks());

        // Forced removal, or ENABLEADS off, turns all four checks false regardless of usage.
        APPPreferenceManager.setKeyBoolean("FORCEADSREMOVAL", true);
        assertEquals(Arrays.asList(false, false, false, false), nativeChecks());
        APPPreferenceManager.setKeyBoolean("FORCEADSREMOVAL", false);
        APPPreferenceManager.setKeyBoolean("ENABLEADS", false);
        assertEquals(Arrays.asList(false, false, false, false), nativeChecks());
    }

    /**
     * Order: checkNativeLoad(), checkNativeLoad(false), checkNativeLoad(true),
     * checkAdsAvailableForNative().
     */
    private static java.util.List<Boolean> nativeChecks() {
        return Arrays.asList(Utils.checkNativeLoad(), Utils.checkNativeLoad(false), Utils.checkNativeLoad(true),
                Utils.checkAdsAvailableForNative());
    }
}
