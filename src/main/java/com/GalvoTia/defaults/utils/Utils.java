/*
 * Static helpers for an app's startup and ad logic. A JSON configuration from a remote source is
 * parsed into the shared APPStaticContext.appConfiguration and mirrored into APPPreferenceManager,
 * which the ad gate methods at the end read back. Two Firebase Storage files are downloaded only
 * when their creation time differs from the one stored in preferences; the whitelist file then
 * becomes the input of readWhiteList. Firebase Messaging topic subscriptions are tracked with
 * "T_"-prefixed preference flags. APPStaticContext.AppContext must be set before the file methods
 * run, since they resolve paths from it.
 */
package com.GalvoTia.defaults.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.GalvoTia.defaults.configuration.APPPreferenceManager;
import com.GalvoTia.defaults.configuration.APPStaticContext;
import com.GalvoTia.defaults.configuration.AppConfiguration;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.common.io.CharStreams;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

public class Utils {


    /**
     * The "\\A" delimiter matches only the start of input, so one next() call returns the whole
     * stream as a single token; an empty stream has no token and yields "".
     */
    public static String convertStreamToString(InputStream is) {
        Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * Builds a set-like map of whitelist entries, each mapped to true. The downloaded file in the
     * app files directory wins; the bundled asset is read only when that file is absent or reading
     * it throws. For example, decoded text "a.com\nb.com\n" gives {a.com=true, b.com=true}.
     */
    public static HashMap<String, Boolean> readWhiteList(Context context) {
        HashMap<String, Boolean> whitelist = new HashMap<>();
        // This is the name downloadWhitelistFile renames its finished download to, so a file here
        // is always a complete download.
        File file = new File(APPStaticContext.AppContext.getFilesDir() + "/" + "custom_whitelist_coded");
        if (file.exists()) {
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                String result = Utils.convertStreamToString(fileInputStream);
                // The stored content is Base64 text; it is decoded to bytes and then read as UTF-8
                // lines.
                byte[] data = Base64.decode(result, Base64.DEFAULT);
                String text = new String(data, "UTF-8");
                List<String> lines = CharStreams.readLines(new StringReader(text));
                for (String l : lines) {
                    if (l.length() > 0) {
                        // readLines already removes line terminators, so the replace calls only
                        // matter for stray carriage returns or newlines inside a line; duplicate
                        // entries collapse into one key.
                        l = l.replace("\r", "").replace("\n", "").trim();
                        whitelist.put(l, true);
                    }
                }
                // Returning here skips the asset fallback; if an exception occurs part way,
                // entries already put stay in the map and the asset entries are added to them.
                return whitelist;
            } catch (Exception e) {

            }

        }
        // Fall back to the whitelist bundled in the assets
        InputStream inputStream = null;
        try {
            // Unlike the custom file path above, the asset is opened through the passed context
            // rather than APPStaticContext.AppContext.
            inputStream = context.getAssets().open("whitelist");
            String result = Utils.convertStreamToString(inputStream);
            byte[] data = Base64.decode(result, Base64.DEFAULT);
            String text = new String(data, "UTF-8");

            List<String> lines = CharStreams.readLines(new StringReader(text));
            for (String l : lines) {
                if (l.length() > 0) {
                    l = l.trim();
                    whitelist.put(l, true);
                }
            }

        } catch (IOException e) {

        } finally {
            // Closed by hand in finally because this stream is not in a try-with-resources block;
            // close failures are ignored.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }

        return whitelist;
    }


    /**
     * Replaces the shared configuration object and writes every field to preferences under fixed
     * keys, which other code such as checkNativeLoad and checkOpenAdShow reads back. Any exception
     * in the try block, for example malformed JSON, switches to the hard-coded defaults in the
     * catch block.
     */
    public static void parseConfiguration(String json) {
        try {
            Gson gson = new Gson();
            // Gson returns null for an empty or null string, so the first field access below
            // throws NullPointerException and the defaults path is taken.
            AppConfiguration appConfiguration = gson.fromJson(json, AppConfiguration.class);
            // Assigned before the preference writes, because each write reads from the static
            // field rather than from the local variable.
            APPStaticContext.appConfiguration = appConfiguration;
            APPPreferenceManager.setKeyBoolean("ADMOB", APPStaticContext.appConfiguration.admob);
            APPPreferenceManager.setKeyLong("CACHE_EXPIRE", APPStaticContext.appConfiguration.cache);
            APPPreferenceManager.setKeyString("VERSION", APPStaticContext.appConfiguration.version);
            APPPreferenceManager.setKeyString("HTTP", APPStaticContext.appConfiguration.http);
            APPPreferenceManager.setKeyString("DOMAIN", APPStaticContext.appConfiguration.domain);
            APPPreferenceManager.setKeyBoolean("show_translation", APPStaticContext.appConfiguration.show_translation);
            APPPreferenceManager.setKeyLong("bit_show_count", APPStaticContext.appConfiguration.bit_show_count);
            APPPreferenceManager.setKeyString("UPDATEPACKAGENAME", APPStaticContext.appConfiguration.update);
            APPPreferenceManager.setKeyString("INSERTCODE", APPStaticContext.appConfiguration.insertcode);
            APPPreferenceManager.setKeyString("MAIL", APPStaticContext.appConfiguration.mail);
            APPPreferenceManager.setKeyBoolean("SUBSCRIPTION", APPStaticContext.appConfiguration.subscription);
            APPPreferenceManager.setKeyLong("ADMOB_INT", APPStaticContext.appConfiguration.inter);
            APPPreferenceManager.setKeyString("ADMOB_TYPE", APPStaticContext.appConfiguration.admobtype);
            APPPreferenceManager.setKeyBoolean("SERVER_UPDATE", APPStaticContext.appConfiguration.serverupdate);
            APPPreferenceManager.setKeyString("SEARCH", APPStaticContext.appConfiguration.s_text);
            APPPreferenceManager.setKeyBoolean("SEARCH_ENABLE", APPStaticContext.appConfiguration.s_enable);
            APPPreferenceManager.setKeyString("TRANSLATOR", APPStaticContext.appConfiguration.translator);
            APPPreferenceManager.setKeyLong("SHOW_LINKS", APPStaticContext.appConfiguration.showlinks);
            APPPreferenceManager.setKeyBoolean("YO_TUBE", APPStaticContext.appConfiguration.yotube);
            APPPreferenceManager.setKeyBoolean("FORCEUPDATE", APPStaticContext.appConfiguration.forceupdate);
            APPPreferenceManager.setKeyString("TRANSLATORSITES", APPStaticContext.appConfiguration.translatorsites);
            APPPreferenceManager.setKeyBoolean("NATIVESHOW", APPStaticContext.appConfiguration.nativeshow);
            APPPreferenceManager.setKeyString("NATIVESEQ", APPStaticContext.appConfiguration.nativeseq);
            APPPreferenceManager.setKeyLong("NATIVESHOWCOUNT", APPStaticContext.appConfiguration.nativeshowcount);
            APPPreferenceManager.setKeyBoolean("NATIVESHOW_APPS", APPStaticContext.appConfiguration.nativeshow_apps);
            APPPreferenceManager.setKeyString("NATIVESEQ_APPS", APPStaticContext.appConfiguration.nativeseq_apps);
            APPPreferenceManager.setKeyBoolean("OPENAPPADSSHOW", APPStaticContext.appConfiguration.openappadshow);
            APPPreferenceManager.setKeyBoolean("SHOWPAGEADMOB", APPStaticContext.appConfiguration.showpageadmob);
            APPPreferenceManager.setKeyLong("SHOWPAGEADMOB_COUNT", APPStaticContext.appConfiguration.showpageadmob_count);
        } catch (Exception e) {
            // Defaults used when parsing fails; after this block the same preference writes run,
            // so preferences always end up matching whichever configuration is in memory.
            APPStaticContext.appConfiguration = new AppConfiguration();
            APPStaticContext.appConfiguration.admob = true;
            APPStaticContext.appConfiguration.cache = 3600L;
            APPStaticContext.appConfiguration.version = "0";
            APPStaticContext.appConfiguration.http = "http";
            APPStaticContext.appConfiguration.domain = "feedapps";
            APPStaticContext.appConfiguration.update = "com.example.rssandatomfeedreader";
            APPStaticContext.appConfiguration.insertcode = "abcd";
            APPStaticContext.appConfiguration.show_translation = true;
            APPStaticContext.appConfiguration.mail = "support@feedapps.example";
            APPStaticContext.appConfiguration.translator = "0";
            APPStaticContext.appConfiguration.bit_show_count = 20L;
            APPStaticContext.appConfiguration.subscription = true;
            APPStaticContext.appConfiguration.inter = 20L;
            APPStaticContext.appConfiguration.admobtype = "admob";
            APPStaticContext.appConfiguration.serverupdate = false;
            APPStaticContext.appConfiguration.s_text = "";
            APPStaticContext.appConfiguration.s_enable = false;
            APPStaticContext.appConfiguration.showlinks = 5L;
            APPStaticContext.appConfiguration.yotube = false;
            APPStaticContext.appConfiguration.forceupdate = false;
            APPStaticContext.appConfiguration.nativeshow = false;
            APPStaticContext.appConfiguration.nativeseq = "1,4,9";
            APPStaticContext.appConfiguration.nativeshowcount = 5L;
            APPStaticContext.appConfiguration.nativeshow_apps = false;
            APPStaticContext.appConfiguration.nativeseq_apps = "1,4";
            APPStaticContext.appConfiguration.openappadshow = false;
            APPStaticContext.appConfiguration.showpageadmob = false;
            APPStaticContext.appConfiguration.showpageadmob_count = 5L;
        }
        // The in-memory translator sites are always replaced by the fixed Google Translate pair
        APPStaticContext.appConfiguration.translatorsites = "https://translate.google.com/translate?hl=auto&sl=auto&tl=[1]&u=[2]" +
                "|" +
                "https://translate.google.com/translate?hl=auto&sl=auto&tl=[1]&u=[2]";

        // These writes run on both the success and the failure path, after translatorsites has
        // been overwritten, so the stored TRANSLATORSITES is always the fixed pair and the other
        // keys hold the final in-memory values.
        APPPreferenceManager.setKeyBoolean("ADMOB", APPStaticContext.appConfiguration.admob);
        APPPreferenceManager.setKeyLong("CACHE_EXPIRE", APPStaticContext.appConfiguration.cache);
        APPPreferenceManager.setKeyString("VERSION", APPStaticContext.appConfiguration.version);
        APPPreferenceManager.setKeyString("HTTP", APPStaticContext.appConfiguration.http);
        APPPreferenceManager.setKeyString("DOMAIN", APPStaticContext.appConfiguration.domain);
        APPPreferenceManager.setKeyBoolean("show_translation", APPStaticContext.appConfiguration.show_translation);
        APPPreferenceManager.setKeyLong("bit_show_count", APPStaticContext.appConfiguration.bit_show_count);
        APPPreferenceManager.setKeyString("UPDATEPACKAGENAME", APPStaticContext.appConfiguration.update);
        APPPreferenceManager.setKeyString("INSERTCODE", APPStaticContext.appConfiguration.insertcode);
        APPPreferenceManager.setKeyLong("ADMOB_INT", APPStaticContext.appConfiguration.inter);
        APPPreferenceManager.setKeyString("MAIL", APPStaticContext.appConfiguration.mail);
        APPPreferenceManager.setKeyBoolean("SUBSCRIPTION", APPStaticContext.appConfiguration.subscription);
        APPPreferenceManager.setKeyString("ADMOB_TYPE", APPStaticContext.appConfiguration.admobtype);
        APPPreferenceManager.setKeyBoolean("SERVER_UPDATE", APPStaticContext.appConfiguration.serverupdate);
        APPPreferenceManager.setKeyString("SEARCH", APPStaticContext.appConfiguration.s_text);
        APPPreferenceManager.setKeyBoolean("SEARCH_ENABLE", APPStaticContext.appConfiguration.s_enable);
        APPPreferenceManager.setKeyString("TRANSLATOR", APPStaticContext.appConfiguration.translator);
        APPPreferenceManager.setKeyLong("SHOW_LINKS", APPStaticContext.appConfiguration.showlinks);
        APPPreferenceManager.setKeyBoolean("YO_TUBE", APPStaticContext.appConfiguration.yotube);
        APPPreferenceManager.setKeyBoolean("FORCEUPDATE", APPStaticContext.appConfiguration.forceupdate);
        APPPreferenceManager.setKeyString("TRANSLATORSITES", APPStaticContext.appConfiguration.translatorsites);
        APPPreferenceManager.setKeyBoolean("NATIVESHOW", APPStaticContext.appConfiguration.nativeshow);
        APPPreferenceManager.setKeyString("NATIVESEQ", APPStaticContext.appConfiguration.nativeseq);
        APPPreferenceManager.setKeyLong("NATIVESHOWCOUNT", APPStaticContext.appConfiguration.nativeshowcount);
        APPPreferenceManager.setKeyBoolean("NATIVESHOW_APPS", APPStaticContext.appConfiguration.nativeshow_apps);
        APPPreferenceManager.setKeyString("NATIVESEQ_APPS", APPStaticContext.appConfiguration.nativeseq_apps);
        APPPreferenceManager.setKeyBoolean("OPENAPPADSSHOW", APPStaticContext.appConfiguration.openappadshow);
        APPPreferenceManager.setKeyBoolean("SHOWPAGEADMOB", APPStaticContext.appConfiguration.showpageadmob);
        APPPreferenceManager.setKeyLong("SHOWPAGEADMOB_COUNT", APPStaticContext.appConfiguration.showpageadmob_count);

    }

    /**
     * Held in static fields so the anonymous callbacks below can reach them; each call overwrites
     * them, so overlapping calls share the latest reference and file.
     */
    static StorageReference blockerListReference;
    static File blockerListFile;

    /**
     * Downloads the blocker list only when its storage creation time changed. With a null
     * reference nothing happens. The stored time is updated only after a successful download, so a
     * failed download is retried on the next call. On the first run the stored value is 0, so any
     * nonzero creation time triggers a download.
     */
    public static void downloadBlockerListFile(StorageReference reference) {
        if (reference != null) {
            blockerListReference = reference.child("apps/newsblockerlist");
            blockerListFile = new File(APPStaticContext.AppContext.getFilesDir() + "/" + "newsblockerlist");
            blockerListReference.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                @Override
                public void onSuccess(StorageMetadata storageMetadata) {
                    // Creation time in epoch milliseconds, used as a version stamp and compared
                    // for inequality, not ordering.
                    final long creationTime = storageMetadata.getCreationTimeMillis();
                    if (creationTime != APPPreferenceManager.getKeyLong("blockerlist", 0L)) {
                        // Downloads straight over the target file, unlike the whitelist path,
                        // which goes through a temporary file.
                        blockerListReference.getFile(blockerListFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                APPPreferenceManager.setKeyLong("blockerlist", creationTime);

                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {

                            }
                        });
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {

                }
            });
        }
    }

    /**
     * Shared with the callbacks in the same way as the blocker list fields; each call replaces
     * them.
     */
    static StorageReference whitelistReference;
    static File whitelistTempFile;

    /**
     * Same version check as downloadBlockerListFile, keyed on "whitelist". The download goes to a
     * temporary file, and only a completed download replaces custom_whitelist_coded, so
     * readWhiteList never sees a half-written file.
     */
    public static void downloadWhitelistFile(StorageReference reference) {
        if (reference != null) {
            whitelistReference = reference.child("apps/newswhitelistcoded");
            whitelistTempFile = new File(APPStaticContext.AppContext.getFilesDir() + "/" + "custom_temp_whitelist");
            whitelistReference.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                @Override
                public void onSuccess(StorageMetadata storageMetadata) {
                    final long creationTime = storageMetadata.getCreationTimeMillis();
                    if (creationTime != APPPreferenceManager.getKeyLong("whitelist", 0L)) {
                        whitelistReference.getFile(whitelistTempFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                // The old file is deleted first so the rename can take its name.
                                new File(APPStaticContext.AppContext.getFilesDir() + "/" + "custom_whitelist_coded").delete();
                                whitelistTempFile.renameTo(new File(APPStaticContext.AppContext.getFilesDir() + "/" + "custom_whitelist_coded"));
                                // Recorded after the swap, so a version counts as installed only
                                // once the file is in place.
                                APPPreferenceManager.setKeyLong("whitelist", creationTime);
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {

                            }
                        });
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {

                }
            });
        }
    }

    /**
     * Flag key is "T_" plus the topic, e.g. topic "en" maps to "T_en"; it defaults to false when
     * unset.
     */
    public static boolean checkTopicRegistration(final String topic_) {
        return APPPreferenceManager.getKeyBoolean("T_" + topic_, false);
    }

    public static void writeTopicRegistration(final String topic_) {
        APPPreferenceManager.setKeyBoolean("T_" + topic_, true);
    }

    public static void deleteTopicRegistration(final String topic_) {
        APPPreferenceManager.setKeyBoolean("T_" + topic_, false);
    }


    /**
     * Subscribes to the topic named by currentLangStr while its flag is false. The flag is not set
     * here, so every call subscribes again until writeTopicRegistration marks the topic.
     */
    public static void initTopicRegistration(final String currentLangStr, final Activity activity_,
                                             final Context context_) {
        if (!Utils.checkTopicRegistration(currentLangStr)) {
            FirebaseMessaging.getInstance().subscribeToTopic(currentLangStr).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                }
            });

        }
    }

    /**
     * keyCode names a preference that holds the previously used topic. When it holds a different,
     * nonempty topic, that topic is unsubscribed, its flag cleared and the stored value reset to
     * "". For example, stored "de" and current "en" unsubscribe "de", clear "T_de", then subscribe
     * "en" if "T_en" is false. This method never stores currentLangStr under keyCode.
     */
    public static void initTopicRegistrationRemovePrevious(final String keyCode, String currentLangStr,
                                                           final Activity activity_,
                                                           final Context context_) {

        final String prevLang = APPPreferenceManager.getKeyString(keyCode, "");
        // compareTo returns 0 only for equal strings, so this branch runs whenever the topics
        // differ.
        if (prevLang.compareTo(currentLangStr) != 0) {
            // An empty stored value means no earlier topic, so there is nothing to unsubscribe.
            if (prevLang.length() > 0) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(prevLang);
                Utils.deleteTopicRegistration(prevLang);
                APPPreferenceManager.setKeyString(keyCode, "");

            }
        }
        if (!Utils.checkTopicRegistration(currentLangStr)) {
            FirebaseMessaging.getInstance().subscribeToTopic(currentLangStr).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                }
            });

        }
    }

    /**
     * Checks are ordered: an active reward period, then forced ad removal, then ads being switched
     * off each veto native ads before usage is considered.
     */
    public static boolean checkNativeLoad() {
        if (checkreward()) {
            return false;
        }
        if (APPPreferenceManager.getKeyBoolean("FORCEADSREMOVAL", false)) {
            return false;
        }
        if (!APPPreferenceManager.getKeyBoolean("ENABLEADS", true)) {
            return false;
        }
        long usageCount = APPPreferenceManager.getKeyLong("USAGE_COUNT", 0L);
        // The threshold is strict: with NATIVESHOWCOUNT 5, a usage count of 5 gives false and 6
        // gives true. The default 5 applies until parseConfiguration stores a value.
        return usageCount > APPPreferenceManager.getKeyLong("NATIVESHOWCOUNT", 5L);
    }

    /**
     * When real is true, the same three vetoes apply but the usage threshold is skipped, so it
     * returns true as soon as none apply; when false, it returns the full checkNativeLoad()
     * result.
     */
    public static boolean checkNativeLoad(Boolean real) {
        if (real) {
            if (checkreward()) {
                return false;
            }
            if (APPPreferenceManager.getKeyBoolean("FORCEADSREMOVAL", false)) {
                return false;
            }
            if (!APPPreferenceManager.getKeyBoolean("ENABLEADS", true)) {
                return false;
            }
        } else {
            return checkNativeLoad();
        }

        return true;
    }

    /**
     * Same ad switches as checkNativeLoad but without the reward check or usage threshold, so it
     * can be true during a reward period.
     */
    public static boolean checkAdsAvailableForNative() {
        if (APPPreferenceManager.getKeyBoolean("FORCEADSREMOVAL", false)) {
            return false;
        }
        if (!APPPreferenceManager.getKeyBoolean("ENABLEADS", true)) {
            return false;
        }
        return true;
    }

    /**
     * Reads the value parseConfiguration stored; false before any configuration has been parsed.
     */
    public static boolean checkOpenAdShow() {
        return APPPreferenceManager.getKeyBoolean("OPENAPPADSSHOW", false);
    }

    /**
     * REWARD holds an expiry time in epoch milliseconds; the reward counts as active while that
     * time is in the future. For example, storing now plus 3600000 keeps this true for one hour,
     * and the default 0 makes it false.
     */
    public static boolean checkreward() {
        long time = APPPreferenceManager.getKeyLong("REWARD", (long) 0);
        long ct = System.currentTimeMillis();
        return time > ct;
    }
}
