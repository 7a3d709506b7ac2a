/*
 * Shows feed items as list rows, downloads each row's thumbnail in the background, and gives every
 * row an overflow menu. The menu can read the item aloud, open its page in a full-screen WebView
 * dialog, stop reading, or change the reading language. The page dialog blanks requests that
 * NewsAdBlocker flags as ads, can rewrite the page into a translator-site URL, puts a banner in
 * its ad slot, and turns the back key into a bottom-sheet menu. Unless tracking is disabled,
 * opening a page also posts a record of it to a server on its own thread. The popup menu and its
 * handler share state: the static selectedPosition, the text-to-speech engine and its locale
 * fields, and the progressBar and adContainer fields, which each new dialog reassigns.
 */
package com.GalvoTia.rssandatomfeedreader.adapters;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.GalvoTia.defaults.configuration.APPPreferenceManager;
import com.GalvoTia.defaults.configuration.APPStaticContext;
import com.GalvoTia.defaults.designelements.LollipopFixedWebView;
import com.GalvoTia.rssandatomfeedreader.AppUtils;
import com.GalvoTia.rssandatomfeedreader.NewsAdBlocker;
import com.GalvoTia.rssandatomfeedreader.R;
import com.GalvoTia.rssandatomfeedreader.datastructure.RssContentItem;
import com.GalvoTia.rssandatomfeedreader.languages.SpeakLanguages;
import com.GalvoTia.rssandatomfeedreader.languages.TranslatorCustom;
import com.GalvoTia.rssandatomfeedreader.languages.TranslatorCustomBaseAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.krossovochkin.bottomsheetmenu.BottomSheetMenu;
import com.smaato.sdk.banner.ad.BannerAdSize;
import com.smaato.sdk.banner.widget.BannerError;
import com.smaato.sdk.banner.widget.BannerView;

import es.dmoral.toasty.Toasty;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Array adapter over RssContentItem rows, inflating R.layout.searchitem_rss for each row.
 */
public class RSSItemAdapter extends ArrayAdapter<RssContentItem> {

    /**
     * The most recent AdMob banner made by showAds, kept so that a later call with ADMOB off can
     * hide and destroy it.
     */
    private AdView adView;
    /**
     * The most recent Smaato banner made by showAds, kept for the same hide-and-destroy path as
     * adView.
     */
    private BannerView bannerView;
    Context context;
    /**
     * The "mobile" preference in showPageDialog picks one of these two agent strings for the page
     * WebView.
     */
    String mobileUserAgent = "Mozilla/5.0 (Android 10; Mobile; rv:68.0) Gecko/68.0 Firefox/68.0", desktopUserAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:76.0) Gecko/20100101 Firefox/76.0";
    /**
     * When false, opening a page from the popup menu also starts a PageOpenThread that reports the
     * open.
     */
    boolean trackingDisabled = false;
    /**
     * Each showPageDialog call reassigns this field, so the shared WebChromeClient progress code
     * drives the bar of the dialog opened last.
     */
    ProgressBar progressBar;
    private int position;
    /**
     * Ad slot of the most recently built page dialog; showAds adds its banner here.
     */
    private LinearLayout adContainer;
    private String feedId;
    SpeakLanguages speakLanguages;
    /**
     * Language code for reading aloud, from the "speak_language" preference (default "en"); it is
     * combined with speakCountry into a Locale each time.
     */
    private String speakLanguage;
    /**
     * Country part of the reading locale (default "USA"), upper-cased whenever a Locale is built
     * from it.
     */
    private String speakCountry;
    private TextToSpeech tts;
    /**
     * True once a TextToSpeech object was built without an exception. It does not show that onInit
     * succeeded or that the language is available.
     */
    private Boolean ttsReady;
    /**
     * Index of the saved entry in the language spinner, stored under "spinner_select" with a
     * default of 11.
     */
    private int spinnerSelection;
    private int readingIndex = -1;
    /**
     * Thumbnails keyed by list position, not by URL. A key that holds null marks a load that
     * finished without a bitmap. getView reads the map and onPostExecute writes it, both on the UI
     * thread.
     */
    HashMap<Integer, Bitmap> imageCache = new HashMap<>();
    /**
     * Read from "USAGE_COUNT" on each showPageDialog call. Above 5 it shows the translate button
     * and the bottom menu that has a translate entry.
     */
    long usageCount;
    /**
     * Static, so every adapter instance shares it. showPopupMenu sets it from the tapped button
     * before the menu handler reads it to pick the item.
     */
    static int selectedPosition;

    /**
     * The speak preferences are read before the engine is created, because its onInit callback
     * builds the Locale from those fields.
     */
    public RSSItemAdapter(ArrayList<RssContentItem> data, Context context, String feedId, boolean trackingDisabled) {
        super(context, R.layout.searchitem_rss, data);
        this.context = context;
        this.position = 0;
        this.feedId = feedId;
        this.trackingDisabled = trackingDisabled;

        speakLanguages = new SpeakLanguages(context);
        speakLanguage = APPPreferenceManager.getKeyString("speak_language", "en");
        speakCountry = APPPreferenceManager.getKeyString("speak_country", "USA");
        spinnerSelection = APPPreferenceManager.getKeyInt("spinner_select", 11);
        try {

            // Built on the application context so the engine is not tied to one activity.
            // Initialisation is asynchronous, and onInit applies the saved locale unless it
            // reports ERROR.
            tts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int i) {
                    if (i != TextToSpeech.ERROR) {
                        tts.setLanguage(new Locale(speakLanguage, speakCountry.toUpperCase()));
                    }
                }
            });
            ttsReady = true;
        } catch (Exception e) {
            ttsReady = false;
        }

    }


    /**
     * Holds a row's child views. It is stored as the row's tag, so a recycled row skips the
     * findViewById lookups.
     */
    private static class ViewHolder {
        public TextView titleView;
        public TextView descView;
        public TextView dateView;
        public ImageView imageView;
        public ImageView moreButton;
        public TextView contentView;
    }

    private AdSize getAdSize() {
        return AdSize.SMART_BANNER;
    }

    /**
     * Downloads one image off the UI thread and files the result under the row position it was
     * started for. The bitmap reaches a view only through getView reading imageCache, so a
     * recycled ImageView is never written here with another row's picture.
     */
    private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
        ImageView imageView;
        int position;
        String imageUrl;

        public ImageLoadTask(ImageView imageView, int position) {
            this.imageView = imageView;
            this.position = position;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL passed to execute is used.
            imageUrl = urls[0];
            Bitmap bitmap = null;
            // The stream closes on exit. Any failure (bad URL, network error, undecodable data)
            // leaves bitmap null, and that null is cached as a failed load.
            try (InputStream in = new URL(imageUrl).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {

            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            try {
                // A failed download stores null here, so getView does not start it again.
                imageCache.put(position, bitmap);
            } catch (Exception ex) {

            }
            // Rebinding the visible rows lets getView find the new cache entry and show the
            // bitmap.
            notifyDataSetChanged();
        }
    }

    /**
     * The view is a row's "more" button, whose Integer tag getView set to the row's position. The
     * listener reads that position back through the static selectedPosition.
     */
    private void showPopupMenu(View view) {
        // Create a PopupMenu
        PopupMenu popup = new PopupMenu(context, view);
        selectedPosition = (Integer) view.getTag();
        // Inflate the menu from xml
        popup.getMenuInflater().inflate(R.menu.search_menu_inner, popup.getMenu());

        popup.show();

        // Set a listener for menu item clicks
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_speak:
                        // The locale is set again before each reading because the language may
                        // have changed since the engine started. Title and description are joined
                        // by "." and QUEUE_FLUSH drops anything still queued, so a new request
                        // replaces the current reading.
                        if (ttsReady) {
                            tts.setLanguage(new Locale(speakLanguage, speakCountry.toUpperCase()));

                            tts.speak(getItem(selectedPosition).title + "." + getItem(selectedPosition).desc, TextToSpeech.QUEUE_FLUSH, null);
                        } else {
                            // When the engine could not be built, the warning shows the chosen
                            // language's name in brackets ahead of the message.
                            Toasty.warning(context, "(" + speakLanguages.getLanguageName(speakLanguage) + ") " + context.getString(R.string.read_func_not_enabled), Toasty.LENGTH_LONG).show();
                        }
                        return true;
                    case R.id.action_pageopen:
                        // The dialog is shown first. The tracking post then runs on a plain Thread
                        // because it does network I/O, which must stay off the UI thread.
                        RssContentItem rssItem = getItem(selectedPosition);
                        showPageDialog(rssItem.title, rssItem.url);
                        if ( !trackingDisabled )
                        {
                                PageOpenThread pageOpenThread = new PageOpenThread(rssItem);
                                new Thread(pageOpenThread).start();
                        }
                        return true;
                    case R.id.action_stop_speak:
                        try {
                            // Any exception from stopping is ignored, so this entry never throws.
                            tts.stop();
                        } catch (Exception ex) {

                        }
                        return true;
                    case R.id.action_select_language:
                        selectSpeakLanguage();
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    /**
     * Shows a spinner of the languages from SpeakLanguages. Saving stores the spinner position,
     * language and country in preferences and in the fields, then replaces the engine. Cancel
     * changes nothing.
     */
    private void selectSpeakLanguage() {
        // Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View v = inflater.inflate(R.layout.alert_select_language, null);
        builder.setView(v);

        final Spinner spinner = v.findViewById(R.id.spinner);
        List<TranslatorCustom> translatorCustoms = speakLanguages.getAllLanguages();
        TranslatorCustomBaseAdapter customAdapter = new TranslatorCustomBaseAdapter(context, translatorCustoms, R.layout.list_item);
        spinner.setAdapter(customAdapter);

        // Restores the saved index; with the default 11 the twelfth language in the list is
        // preselected.
        spinner.setSelection(spinnerSelection);

        builder.setPositiveButton(context.getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The same three values go to preferences, read by the next constructor, and to
                // the fields this adapter uses now.
                TranslatorCustom translatorCustom = (TranslatorCustom) spinner.getSelectedItem();
                APPPreferenceManager.setKeyInt("spinner_select", spinner.getSelectedItemPosition());
                APPPreferenceManager.setKeyString("speak_language", translatorCustom.getLang());
                APPPreferenceManager.setKeyString("speak_country", translatorCustom.getCountry());

                // The fields must change before the new engine is built, since its onInit reads
                // them to set the locale.
                spinnerSelection = spinner.getSelectedItemPosition();
                speakLanguage = translatorCustom.getLang();
                speakCountry = translatorCustom.getCountry();

                Toasty.info(context, translatorCustom.getName() + " " + context.getString(R.string.selected_reading_language), Toasty.LENGTH_SHORT).show();

                try {


                    // A new engine is built so its onInit applies the newly chosen locale. The one
                    // it replaces is shut down.
                    if (tts != null) {
                        tts.shutdown();
                    }
                    tts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
                        @Override
                        public void onInit(int i) {
                            if (i != TextToSpeech.ERROR) {
                                tts.setLanguage(new Locale(speakLanguage, speakCountry.toUpperCase()));
                            }
                        }
                    });
                    ttsReady = true;
                } catch (Exception e) {
                    ttsReady = false;
                }

            }
        });
        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds a full-screen dialog around a WebView that loads url, with ad filtering, a progress
     * bar, an optional translate button, a banner slot and a back-key menu. It stores its progress
     * bar and ad slot in fields that later calls overwrite.
     */
    private void showPageDialog(String title, String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_NoActionBar_FullScreen);

        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View v = inflater.inflate(R.layout.alertwebview, null);
        builder.setView(v);

        final LollipopFixedWebView webView = v.findViewById(R.id.webView);
        // Both fields now point at this dialog's views; the progress callback and showAds use them
        // through the fields.
        progressBar = v.findViewById(R.id.pB1);
        final Button translateButton = v.findViewById(R.id.translate);
        adContainer = v.findViewById(R.id.adView);
        webView.setWebViewClient(new WebViewClient() {
            // One cache per WebViewClient, so lookups last only for this dialog. Both
            // shouldInterceptRequest overloads share it.
            // Concurrent, because WebView calls shouldInterceptRequest on several threads.
            ConcurrentHashMap<String, Boolean> adCache = new ConcurrentHashMap<>();

            // Runs a javascript: URL that hides the page element with id blocked123456; the
            // trailing void(0) keeps the page from being replaced by the script's result. A
            // visible translate button is hidden 15000 ms (15 s) after each load finishes.
            public void onPageFinished(WebView view, String url) {

                view.loadUrl("javascript:document.getElementById('blocked123456').style.display = 'none';void(0);");

                if (translateButton.getVisibility() == View.VISIBLE) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            translateButton.setVisibility(View.GONE);
                        }
                    }, 15000);
                }
            }

            // Older WebView overload. Each URL is checked with NewsAdBlocker.isAd once per dialog,
            // and the answer is kept in adCache. An entry that reads back as null counts as not an
            // ad.
            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Boolean isAd;
                if (!adCache.containsKey(url)) {
                    isAd = NewsAdBlocker.isAd(url);
                    adCache.put(url, isAd);
                } else {
                    isAd = adCache.get(url);
                    if (isAd == null) {
                        isAd = false;
                    }
                }
                // Ad requests get the blocker's empty response instead of going to the network.
                // Other requests fall to the default, which lets WebView load them normally.
                return isAd ?
                        NewsAdBlocker.createEmptyResource() :
                        super.shouldInterceptRequest(view, url);
            }

            // Every link opens inside this WebView. Returning true stops the system from handing
            // it to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            // Newer overload with the same cache logic, keyed by the request URL as a string, so
            // both overloads share entries.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Boolean isAd;
                if (!adCache.containsKey(request.getUrl().toString())) {
                    isAd = NewsAdBlocker.isAd(request.getUrl().toString());
                    adCache.put(request.getUrl().toString(), isAd);
                } else {
                    isAd = adCache.get(request.getUrl().toString());
                    if (isAd == null) {
                        isAd = false;
                    }
                }
                return isAd ?
                        NewsAdBlocker.createEmptyResource() :
                        super.shouldInterceptRequest(view, request);
            }

        });

        // Alerts, confirms and prompts from page scripts are cancelled, and returning true marks
        // each as handled, so no script dialog ever appears.
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

                result.cancel();
                return true;
            }

            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                result.cancel();
                return true;
            }

            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                result.cancel();
                return true;
            }

            // The bar shows while progress is below 100 and hides at 100. For example, 40 makes a
            // hidden bar visible at 40. 100 hides it and resets it to 0, so the next page starts
            // from empty.
            public void onProgressChanged(WebView view, int newProgress) {

                if (newProgress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {

                    progressBar.setVisibility(ProgressBar.VISIBLE);
                    progressBar.bringToFront();
                }

                progressBar.setProgress(newProgress);
                if (newProgress == 100) {

                    progressBar.setVisibility(ProgressBar.GONE);
                    progressBar.setProgress(0);
                }
            }
        });

        // Cookies are accepted. Third-party cookies are enabled only from Lollipop on, where that
        // per-WebView call exists.
        CookieManager.getInstance().setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        EditText dummyHack = v.findViewById(R.id.keyboardHack);
        dummyHack.setVisibility(View.GONE);

        // Scripts may run but may not open new windows on their own.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

        webView.getSettings().setSavePassword(true);
        webView.getSettings().setSaveFormData(true);

        // Every load goes to the network instead of using the WebView cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(true);

        // The "pictures" preference (default on) decides whether the page loads images.
        if (APPPreferenceManager.getKeyBoolean("pictures", true)) {
            webView.getSettings().setLoadsImagesAutomatically(true);
        } else {
            webView.getSettings().setLoadsImagesAutomatically(false);
        }

        if (APPPreferenceManager.getKeyBoolean("mobile", true))
            webView.getSettings().setUserAgentString(mobileUserAgent);
        else
            webView.getSettings().setUserAgentString(desktopUserAgent);

        // The same field later chooses which bottom menu showBottomMenu inflates, so both use this
        // dialog's count.
        usageCount = APPPreferenceManager.getKeyLong("USAGE_COUNT", 0);
        if (usageCount > 5) {
            translateButton.setVisibility(View.VISIBLE);
        } else {
            translateButton.setVisibility(View.GONE);
        }

        translateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // There is nothing to translate before the page has a URL.
                if (webView.getUrl() == null) {
                    return;
                }
                // When the configured translator is numeric, it indexes the "|"-separated
                // translatorsites list. For example, translator "1" with sites "s0|s1" picks "s1".
                String translatorSite = "";
                if (NumberUtils.isNumber(APPStaticContext.appConfiguration.translator)) {
                    int translatorID = Integer.parseInt(APPStaticContext.appConfiguration.translator);
                    String[] translatorSites = APPStaticContext.appConfiguration.translatorsites.split("\\|");
                    translatorSite = translatorSites[translatorID];
                }

                String targetLanguage = APPPreferenceManager.getKeyString("targetlanguage", "en");

                String translatedURL;

                try {
                    // In the site template, [1] becomes the target language code and [2] the
                    // current page URL, percent-encoded as UTF-8. For example, a page URL
                    // "a/b?c=1" becomes "a%2Fb%3Fc%3D1".
                    translatedURL = translatorSite.replace("[1]", targetLanguage).replace("[2]", URLEncoder.encode(webView.getUrl(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // Every Java platform supports UTF-8, so this fallback, which inserts the URL
                    // unencoded, is not expected to run.
                    translatedURL = translatorSite.replace("[1]", targetLanguage).replace("[2]", webView.getUrl());
                }

                // The toast names the target language as AppUtils translates its code.
                String targetLanguageTrans = AppUtils.findTranslationLanguage(targetLanguage, context);

                Toasty.info(context, context.getResources().getString(R.string.translating) + "->" + targetLanguageTrans).show();

                webView.loadUrl(translatedURL);

            }
        });

        // The page starts loading before the dialog is shown.
        webView.loadUrl(url);

        // The banner is added before the dialog is shown.
        showAds();
        final AlertDialog dialog = builder.show();
        // Back is consumed. On its release (ACTION_UP, so one press opens one menu) the bottom
        // sheet opens instead of the dialog closing, and its Close entry dismisses the dialog.
        // Returning true for every key also swallows other keys sent to this listener.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        showBottomMenu(dialog, webView);
                    }
                }
                return true;
            }
        });

        // The first write turns off dimming and adds the blur flag. copyFrom then reloads the
        // window's current attributes before width and height are set to fill the screen and
        // written back.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.0f;
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);

    }

    /**
     * Binds one row using a view holder. The thumbnail comes only from imageCache, or from a
     * background load that fills it.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder; // view lookup cache stored in tag


        final View result;

        RssContentItem item = getItem(position);

        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.searchitem_rss, parent, false);
            viewHolder.moreButton = convertView.findViewById(R.id.more);
            viewHolder.contentView = convertView.findViewById(R.id.content);
            viewHolder.titleView = convertView.findViewById(R.id.title);
            viewHolder.descView = convertView.findViewById(R.id.desc);
            viewHolder.dateView = convertView.findViewById(R.id.date);
            viewHolder.imageView = convertView.findViewById(R.id.image);
            result = convertView;

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }

        // Text is set on every bind because a recycled row still holds the previous item's text.
        viewHolder.titleView.setText(item.title);
        viewHolder.descView.setText(item.desc);
        viewHolder.dateView.setText(item.date);
        // The position tag is how showPopupMenu learns which item the tapped button belongs to.
        viewHolder.moreButton.setTag(position);
        viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                RSSItemAdapter.this.showPopupMenu(view);

            }
        });

        // Hidden first so a recycled row never shows another item's picture. It becomes visible
        // only when a bitmap is cached for this position.
        viewHolder.imageView.setVisibility(View.GONE);

        // There are three cases when an image link exists. A cached bitmap is shown. A cached null
        // is a failed load and stays hidden. No key at all starts a download.
        if (item.imagelink != null && item.imagelink.length() > 0) {
            if (imageCache.get(position) != null) {
                viewHolder.imageView.setImageBitmap(imageCache.get(position));
                viewHolder.imageView.setVisibility(View.VISIBLE);
            } else if (!imageCache.containsKey(position)) {
                // Each bind before the first load ends starts a new task, so several loads for one
                // position can run at once. Whichever finishes last stays in the cache.
                new ImageLoadTask(viewHolder.imageView, position).execute(item.imagelink);
            }
        }

        return result;
    }

    /**
     * Checks preferences in order. FORCEADSREMOVAL true or ENABLEADS false means no banner. ADMOB
     * true adds one banner of the ADMOB_TYPE kind to an empty adContainer. ADMOB false hides and
     * destroys banners that earlier calls kept.
     */
    public void showAds() {

        boolean forceadsremoval = APPPreferenceManager.getKeyBoolean("FORCEADSREMOVAL", false);

        if (forceadsremoval)
            return;

        boolean enableads = APPPreferenceManager.getKeyBoolean("ENABLEADS", true);

        if (!enableads)
            return;

        boolean adManager = APPPreferenceManager.getKeyBoolean("ADMOB", true);

        if (adManager) {

            // An ad slot that already has a child keeps it, so each dialog gets at most one
            // banner.
            if (adContainer.getChildCount() > 0)
                return;

            String ads_mode = APPPreferenceManager.getKeyString("ADMOB_TYPE", "admob");

            // An ADMOB_TYPE other than "admob" or "smaato" adds no banner.
            switch (ads_mode) {

                case "admob":

                    adView = new AdView(context);
                    adView.setAdUnitId(context.getString(R.string.banner_ad_unit_id));
                    AdRequest adRequest = new AdRequest.Builder().build();

                    AdSize adSize = getAdSize();
                    // Set the adSize for the AdView dynamically.
                    adView.setAdSize(adSize);
                    adContainer.addView(adView);

                    adView.loadAd(adRequest);

                    // The listener makes the banner visible once an ad has loaded.
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            adView.setVisibility(View.VISIBLE);
                        }
                    });

                    break;

                case "smaato":

                    bannerView = new BannerView(context);
                    // Loads into a 320x50 slot. The event listener's callbacks take no action.
                    bannerView.loadAd(context.getString(R.string.smaato_ads), BannerAdSize.XX_LARGE_320x50);
                    bannerView.setEventListener(new BannerView.EventListener() {
                        @Override
                        public void onAdLoaded(@NonNull BannerView bannerView) {
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull BannerView bannerView, @NonNull BannerError bannerError) {
                        }

                        @Override
                        public void onAdImpression(@NonNull BannerView bannerView) {
                        }

                        @Override
                        public void onAdClicked(@NonNull BannerView bannerView) {
                        }

                        @Override
                        public void onAdTTLExpired(@NonNull BannerView bannerView) {
                        }
                    });

                    adContainer.addView(bannerView);

                    break;
            }

        } else {

            // These fields still hold banners from earlier dialogs, if any.
            if (adView != null) {
                adView.setVisibility(View.GONE);
                adView.destroy();
            }

            if (bannerView != null) {
                bannerView.setVisibility(View.GONE);
                bannerView.destroy();
            }

        }
    }

    /**
     * Opened by the page dialog's back key. It offers translate (only when usageCount is above 5,
     * the translate-button rule), close and share for the given dialog and WebView.
     */
    public void showBottomMenu(final AlertDialog alertDialog, final WebView webView) {
        new BottomSheetMenu.Builder(
                alertDialog.getContext(),
                new BottomSheetMenu.BottomSheetMenuListener() {

                    @Override
                    public void onCreateBottomSheetMenu(@NonNull MenuInflater menuInflater, @NonNull Menu menu) {
                        if (usageCount > 5) {
                            menuInflater.inflate(R.menu.option_bottom_alert, menu);
                        } else {
                            menuInflater.inflate(R.menu.option_bottom_alert_no_translate, menu);
                        }
                    }

                    @Override
                    public void onBottomSheetMenuItemSelected(@NonNull MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            // Same substitution as the translate button in showPageDialog. Keep
                            // both in step when changing the placeholder rules.
                            case R.id.action_translate:

                                // Same substitution as the translate button in showPageDialog.
                                // Keep both in step when changing the placeholder rules.
                                // There is nothing to translate before the page has a URL.
                                if (webView.getUrl() == null) {
                                    break;
                                }
                                String translatorSite = "";
                                if (NumberUtils.isNumber(APPStaticContext.appConfiguration.translator)) {
                                    int translatorID = Integer.parseInt(APPStaticContext.appConfiguration.translator);
                                    String[] translatorSites = APPStaticContext.appConfiguration.translatorsites.split("\\|");
                                    translatorSite = translatorSites[translatorID];
                                }

                                String targetLanguage = APPPreferenceManager.getKeyString("targetlanguage", "en");

                                String translatedURL;

                                try {
                                    translatedURL = translatorSite.replace("[1]", targetLanguage).replace("[2]", URLEncoder.encode(webView.getUrl(), "UTF-8"));
                                } catch (UnsupportedEncodingException e) {
                                    translatedURL = translatorSite.replace("[1]", targetLanguage).replace("[2]", webView.getUrl());
                                }

                                String targetLanguageTrans = AppUtils.findTranslationLanguage(targetLanguage, context);
                                Toasty.info(context, context.getResources().getString(R.string.translating) + "->" + targetLanguageTrans).show();

                                webView.loadUrl(translatedURL);
                                break;

                            case R.id.action_close:
                                // The WebView is destroyed to release its resources before the
                                // dialog is dismissed. Because the key listener consumes back,
                                // this entry is how the page dialog is closed.
                                webView.destroy();
                                alertDialog.dismiss();
                                break;

                            // Shares the current page URL followed by a store link. The link uses
                            // the package name from UPDATEPACKAGENAME, falling back to this app's
                            // own package. Before the page has a URL, only the store link is sent.
                            case R.id.action_share:
                                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                                        context.getResources().getString(R.string.read_this_news));

                                String app_package_name = APPPreferenceManager.getKeyString("UPDATEPACKAGENAME", APPStaticContext.AppContext.getPackageName());

                                if (webView.getUrl() != null) {
                                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, webView.getUrl() + " [ https://play.google.com/store/apps/details?id=" + app_package_name + " ]");
                                } else {
                                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "[ https://play.google.com/store/apps/details?id=" + app_package_name + " ]");
                                }

                                // The chooser lets the user pick which app receives the text.
                                context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_link_news)));
                                break;
                        }
                    }
                }
        ).show();
    }

    /**
     * Once it is shut down, the engine is not rebuilt here. Only selectSpeakLanguage creates a new
     * one, and that also sets ttsReady again.
     */
    public void stopReading() {
        // tts stays null only if the constructor threw before assigning it. The feed dialog calls
        // this as it closes, so the engine is released as well.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }

    /**
     * Builds a "|"-separated record of an opened item on a background thread, then posts it
     * Base64-encoded as the form field "data".
     */
    public class PageOpenThread implements Runnable {
        RssContentItem item;

        PageOpenThread(RssContentItem item) {
            try {
                this.item = item;
            } catch (Exception ignored) {
            }
        }

        /**
         * The steps run in order: UTF-8 bytes, then URL-safe Base64 with no line breaks, then form
         * encoding. For example, "ab" gives "YWI=", which is sent as data=YWI%3D because the
         * padding "=" is percent-encoded.
         */
        public void insertPageItem(String postData) {

            byte[] postDataBytes = new byte[0];
            try {
                postDataBytes = postData.getBytes(StandardCharsets.UTF_8);
            } catch (Exception ignored) {
            }

            String postDataEnc = Base64.encodeToString(postDataBytes, Base64.URL_SAFE | Base64.NO_WRAP);

            // The endpoint is built from the configured scheme and domain in appConfiguration.
            String urlNewsPage = APPStaticContext.appConfiguration.http + "://www." + APPStaticContext.appConfiguration.domain + ".com/newspapers/insertnpdbfcmPageHomeUTFDesc.php";
            try {
                // Send data
                URL url = new URL(urlNewsPage);
                URLConnection conn = url.openConnection();
                // Enabling output makes the HTTP connection send the form body as a POST.
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write("data=" + URLEncoder.encode(postDataEnc, "UTF-8"));
                wr.flush();
                wr.close();

                // Get the response
                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((rd.readLine()) != null) ;
                rd.close();

            } catch (Exception ignored) {
            }
        }

        @Override
        public void run() {

            //This item is a page Open
            String title = this.item.title.replace('|', '-');
            String desc = this.item.desc;
            String UID = APPPreferenceManager.getKeyString("UID", "");

            String postData = feedId + "|" + title + "|" + this.item.url + "|" + this.item.url + "|" + UID + "|" + (this.item.isPage ? "1" : "0") + "|" + this.item.home_url + "||" + desc + "|";

            insertPageItem(postData);
        }

    }
}
