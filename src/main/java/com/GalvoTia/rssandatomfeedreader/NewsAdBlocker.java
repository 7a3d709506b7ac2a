/*
 * Keeps a process-wide set of blocked hosts, filled in the background by init from a
 * Base64-encoded list with one host per line, and reports whether a URL's host or any parent
 * domain is in it. addManualLink adds hosts directly, and createEmptyResource gives the page
 * served in place of a blocked load.
 */
package com.GalvoTia.rssandatomfeedreader;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import androidx.annotation.WorkerThread;

import com.GalvoTia.defaults.configuration.APPStaticContext;
import com.google.common.io.CharStreams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

import okhttp3.HttpUrl;

public class NewsAdBlocker {
    /**
     * Synchronized because the background loader adds hosts while isAd may read on other threads.
     */
    private static final Set<String> blockedHosts = Collections.synchronizedSet(new HashSet<>());

    public static void addManualLink(String adhost) {
        blockedHosts.add(adhost);
    }

    private static String readStream(InputStream stream) {
        // The \A delimiter matches only at the start of input, so the whole stream is one token;
        // an empty stream gives "".
        Scanner scanHelper = new Scanner(stream, "UTF-8").useDelimiter("\\A");
        return scanHelper.hasNext() ? scanHelper.next() : "";
    }

    private static boolean isBlockedHost(String host) {
        if (TextUtils.isEmpty(host)) return false;
        int index = host.indexOf(".");
        if (index < 0) return false;
        // Checks the host, then each suffix after a dot, stopping when no dot remains:
        // "a.ads.example.com" tests itself, "ads.example.com" and "example.com", but never "com".
        return blockedHosts.contains(host) || ((index + 1 < host.length()) && isBlockedHost(host.substring(index + 1)));
    }

    /**
     * Create empty content to load for an ad.
     */
    public static WebResourceResponse createEmptyResource() {
        return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream("<div id='blocked123456'><p></p></div>".getBytes()));
    }

    @WorkerThread
    private static void loadBlockerList(Context context) throws IOException {
        // The copy in the app's files directory wins over the bundled asset; context is used only
        // to open the asset.
        File file = new File(APPStaticContext.AppContext.getFilesDir() + "/newsblockerlist");
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                String encoded_data = readStream(in);
                byte[] decoded_data = Base64.decode(encoded_data, Base64.DEFAULT);
                String realdata = new String(decoded_data, "UTF-8");
                for (String host : CharStreams.readLines(new StringReader(realdata))) {
                    host = host.replace("\r", "");
                    host = host.replace("\n", "");
                    host = host.trim();
                    if (host.length() > 0)
                        blockedHosts.add(host);
                }
                // Skips the bundled list. Any exception while reading or decoding the file falls
                // through to it, keeping hosts already added.
                return;
            } catch (Exception x) {
                // Fall back to the bundled list
            }
        }
        InputStream stream_coded = context.getAssets().open("blockerlistcoded");
        String encoded_data_2 = readStream(stream_coded);
        stream_coded.close();
        byte[] decoded_data = Base64.decode(encoded_data_2, Base64.DEFAULT);
        String realdata = new String(decoded_data, "UTF-8");
        for (String host : CharStreams.readLines(new StringReader(realdata))) {
            host = host.replace("\r", "");
            host = host.replace("\n", "");
            host = host.trim();
            if (host.length() > 0)
                blockedHosts.add(host);
        }
    }

    /**
     * Loads on an AsyncTask, so isAd called earlier sees only hosts added so far; an IOException
     * from the asset is swallowed.
     */
    public static void init(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    loadBlockerList(context);
                } catch (IOException e) {
                    //ignore
                }
                return null;
            }
        }.execute();
    }

    /**
     * Is the specified url to block?
     */
    public static boolean isAd(String url) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        // A URL that HttpUrl cannot parse becomes "", which is never blocked.
        return isBlockedHost(httpUrl != null ? httpUrl.host() : "");
    }
}
