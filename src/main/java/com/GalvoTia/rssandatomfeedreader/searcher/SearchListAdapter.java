/*
 * Backs a list of news search results: getView fills recycled rows from NewsSearchItem fields,
 * marks the words of lastSearchKeyword in yellow, and, when the cache has no entry for a row's
 * position, starts a background image load whose result is cached by position and shown after a
 * refresh. Each row's more button opens a popup menu that can open the article in a full-screen
 * WebView dialog, choose a text-to-speech language, or read or stop reading the item aloud. The
 * dialog answers ad requests from NewsAdBlocker with empty resources, offers translation through a
 * configured site template, places a banner in its ad container, and turns the back key into a
 * bottom sheet with close, share and translate. The most recent dialog's progress bar and ad
 * container are kept in fields that the page callbacks and showAds use.
 */
package com.GalvoTia.rssandatomfeedreader.searcher;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.DisplayMetrics;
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
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.GalvoTia.defaults.configuration.APPPreferenceManager;
import com.GalvoTia.defaults.configuration.APPStaticContext;
import com.GalvoTia.defaults.designelements.LollipopFixedWebView;
import com.GalvoTia.rssandatomfeedreader.AppUtils;
import com.GalvoTia.rssandatomfeedreader.NewsAdBlocker;
import com.GalvoTia.rssandatomfeedreader.R;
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

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.math.NumberUtils;

public class SearchListAdapter extends ArrayAdapter<NewsSearchItem> {

    /**
     * Static, so it is shared by every instance; it is set from the tapped more button's tag and
     * read by the menu actions to pick the item.
     */
    static int selectedPosition;
    private AdView adView;
    private List<NewsSearchItem> items;
    private Context context;
    ProgressBar progressBar;
    private LinearLayout adContainer;
    /**
     * Space-separated words to mark in each row; while it is empty, getView skips highlighting. It
     * is set from outside this class.
     */
    public String lastSearchKeyword = "";
    /**
     * Keyed by list position, not by URL. A stored null marks a download that failed, which
     * getView does not start again.
     */
    HashMap<Integer, Bitmap> imageCache = new HashMap<>();
    // TTS
    private TextToSpeech textToSpeech;
    /**
     * True once the TextToSpeech constructor has returned without throwing; onInit runs later, so
     * this says nothing about whether initialisation succeeded.
     */
    private Boolean ttsReady;
    /**
     * Loaded from preferences in the constructor and replaced when the language dialog is saved;
     * onInit and action_speak build the Locale from speakLanguage and speakCountry.
     */
    private String speakCountry;
    private String speakLanguage;
    /**
     * Index into speakLanguages.getAllLanguages() that the spinner preselects.
     */
    private int spinnerSelection;
    SpeakLanguages speakLanguages;
    /**
     * Stored USAGE_COUNT, read each time a web dialog opens and also used by showBottomMenu to
     * decide whether translation is offered.
     */
    long usageCount;
    private BannerView smaatoBannerView;

    public SearchListAdapter(List<NewsSearchItem> aList, Context _context) {
        super(_context, R.layout.rowitemnews, aList);
        this.items = aList;
        this.context = _context;
        speakLanguages = new SpeakLanguages(_context);
        speakLanguage = APPPreferenceManager.getKeyString("speak_language", "en");
        speakCountry = APPPreferenceManager.getKeyString("speak_country", "USA");
        // Defaults of "en", "USA" and spinner index 11 apply until the user saves a choice.
        spinnerSelection = APPPreferenceManager.getKeyInt("spinner_select", 11);
        try {
            textToSpeech = new TextToSpeech(_context.getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // setLanguage runs only after the engine reports a status other than ERROR;
                    // the constructor has already returned by then.
                    if (status != TextToSpeech.ERROR) {
                        textToSpeech.setLanguage(new Locale(speakLanguage, speakCountry.toUpperCase()));
                    }
                }
            });
            ttsReady = true;
        } catch (Exception ex) {
            ttsReady = false;
        }
    }

    private AdSize computeAdSize() {
        // Use the full screen width in dp for the adaptive banner.
        DisplayMetrics outMetrics = Resources.getSystem().getDisplayMetrics();
        // Pixels divided by density gives dp, and the cast drops the fraction: 1080 px at density
        // 2.625 is 411.43, so 411.
        int adWidth = (int) (outMetrics.widthPixels / outMetrics.density);
        // The SDK picks the banner height for that width in the current orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        // Counts the same list that was handed to ArrayAdapter, which getItem reads.
        return this.items.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final NewsSearchItem s = getItem(position);

        SearchItemViewHolder viewHolder;
        // Only a new row is inflated and has its child views cached in a holder; a recycled row
        // gets its holder back from the tag, so findViewById runs once per row view.
        if (convertView == null) {
            viewHolder = new SearchItemViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.searchitem, parent, false);
            viewHolder.moreButton = convertView.findViewById(R.id.more);
            viewHolder.contentView = convertView.findViewById(R.id.content);
            viewHolder.titleView = convertView.findViewById(R.id.title);
            viewHolder.descView = convertView.findViewById(R.id.desc);
            viewHolder.dateView = convertView.findViewById(R.id.date);
            viewHolder.imageView = convertView.findViewById(R.id.image);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SearchItemViewHolder) convertView.getTag();
        }
        // Fields p, c, d and t fill the title, content, description and date, overwriting whatever
        // a recycled row showed before.
        viewHolder.titleView.setText(s.p);
        viewHolder.contentView.setText(s.c);
        viewHolder.descView.setText(s.d);
        viewHolder.dateView.setText(s.t);
        // The position travels in the button's tag; showItemPopupMenu reads it into
        // selectedPosition when the button is tapped.
        viewHolder.moreButton.setTag(position);
        viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showItemPopupMenu(view);
            }
        });

        // Hidden first because a recycled row may still hold another item's bitmap; it is shown
        // again only from the cache.
        viewHolder.imageView.setVisibility(View.GONE);
        // A cached bitmap is shown, a missing key starts a SearchImageLoader, and a key holding
        // null leaves the image hidden. Until a load finishes the key stays absent, so a rebind in
        // the meantime starts another load for the same position.
        if (s.i != null && s.i.length() > 0) {
            if (imageCache.get(position) != null) {
                viewHolder.imageView.setImageBitmap(imageCache.get(position));
                viewHolder.imageView.setVisibility(View.VISIBLE);
            } else if (!imageCache.containsKey(position)) {
                new SearchImageLoader(viewHolder.imageView, position).execute(s.i);
            }
        }

        // This runs after setText, so the marks are laid over the text of the current item.
        if (lastSearchKeyword.length() > 0) {
            highlightText(viewHolder.titleView, lastSearchKeyword);
            highlightText(viewHolder.contentView, lastSearchKeyword);
            highlightText(viewHolder.descView, lastSearchKeyword);
        }

        return convertView;
    }

    /**
     * Marks every non-overlapping, case-sensitive occurrence of each space-separated word with a
     * yellow background. For the keyword "red sea" and the text "red sea reds", "red" is marked at
     * 0 and 8 and "sea" at 4.
     */
    private void highlightText(TextView tv, String textToHighlight) {
        SpannableString str = new SpannableString(tv.getText());
        //first remove all spans
        BackgroundColorSpan spans[] = str.getSpans(0, str.length(), BackgroundColorSpan.class);
        // Clearing first keeps repeated calls on the same view from stacking old marks under new
        // ones.
        for (BackgroundColorSpan span : spans)
            str.removeSpan(span);

        for (String word : textToHighlight.split(" ")) {
            // an empty word would match at the same index forever
            if (word.isEmpty()) {
                continue;
            }
            // Each search resumes just past the previous match, so matches never overlap: "aa" in
            // "aaaa" is marked at 0 and 2.
            for (int i = str.toString().indexOf(word.trim()); i != -1; i = str.toString().indexOf(word, i + word.length())) {
                str.setSpan(new BackgroundColorSpan(Color.YELLOW), i, i + word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // Setting the spanned copy back replaces the view's text with the marked version.
        tv.setText(str);
    }

    /**
     * Opens a row's popup menu and runs the chosen action on the item at selectedPosition: open
     * the page, pick a reading language, speak, or stop speaking.
     */
    private void showItemPopupMenu(View view) {
        PopupMenu popup = new PopupMenu(context, view);
        // The listener below reads this static value, not the view, when an item is chosen.
        selectedPosition = (Integer) view.getTag();
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.search_menu, popup.getMenu());
        popup.show();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.action_pageopen:
                        NewsSearchItem selected = getItem(selectedPosition);
                        // When a connector is present, it receives the title, the a field,
                        // content, description and image before the page dialog opens for the a
                        // field as the URL.
                        if (APPStaticContext.connector != null) {
                            APPStaticContext.connector.sendAction(selected.p, selected.a, selected.c, selected.d, selected.i);
                        }
                        showWebViewDialog(selected.p, selected.a);
                        break;
                    case R.id.action_select_language:
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View dialogView = layoutInflater.inflate(R.layout.alert_select_language, null);
                        builder.setView(dialogView);

                        Spinner spinner = dialogView.findViewById(R.id.spinner);
                        List<TranslatorCustom> supportedLanguages = speakLanguages.getAllLanguages();

                        TranslatorCustomBaseAdapter baseAdapter = new TranslatorCustomBaseAdapter(context, supportedLanguages, R.layout.list_item);
                        spinner.setAdapter(baseAdapter);
                        // The spinner lists speakLanguages.getAllLanguages() in order, so the
                        // stored index must refer to that same list.
                        spinner.setSelection(spinnerSelection);

                        builder.setPositiveButton(context.getString(R.string.save), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Saving stores the spinner index and the chosen language and
                                // country, then copies them into the fields so speaking uses them
                                // without reading preferences again.
                                TranslatorCustom translatorCustom = (TranslatorCustom) spinner.getSelectedItem();
                                APPPreferenceManager.setKeyInt("spinner_select", spinner.getSelectedItemPosition());
                                APPPreferenceManager.setKeyString("speak_language", translatorCustom.getLang());
                                APPPreferenceManager.setKeyString("speak_country", translatorCustom.getCountry());
                                spinnerSelection = spinner.getSelectedItemPosition();
                                speakLanguage = translatorCustom.getLang();
                                speakCountry = translatorCustom.getCountry();
                                Toasty.info(context, translatorCustom.getName() + " " + context.getString(R.string.selected_reading_language), Toast.LENGTH_SHORT).show();
                                try {
                                    // A new engine is created so the chosen locale is applied in
                                    // its onInit. The one it replaces is shut down.
                                    if (textToSpeech != null) {
                                        textToSpeech.shutdown();
                                    }
                                    textToSpeech = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
                                        @Override
                                        public void onInit(int status) {
                                            if (status != TextToSpeech.ERROR) {
                                                textToSpeech.setLanguage(new Locale(speakLanguage, speakCountry.toUpperCase()));
                                            }
                                        }
                                    });
                                    ttsReady = true;
                                } catch (Exception ex) {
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

                        builder.show();
                        break;
                    case R.id.action_speak:
                        // The locale is set again before each reading so that the current
                        // speakLanguage and speakCountry apply to whichever engine is in place.
                        if (ttsReady) {
                            textToSpeech.setLanguage(new Locale(speakLanguage, speakCountry.toUpperCase()));
                            // Reads the description, then the content, joined by a period;
                            // QUEUE_FLUSH drops anything still being spoken.
                            textToSpeech.speak(getItem(selectedPosition).d + "." + getItem(selectedPosition).c, TextToSpeech.QUEUE_FLUSH, null);
                        } else {
                            // The warning names the selected language through
                            // speakLanguages.getLanguageName.
                            Toasty.warning(context, "(" + speakLanguages.getLanguageName(speakLanguage) + ") " + context.getString(R.string.read_func_not_enabled), Toast.LENGTH_LONG).show();
                        }
                        break;
                    case R.id.action_stop_speak:
                        try {
                            // Any exception, such as one from a null engine, is swallowed so the
                            // menu action ends quietly.
                            textToSpeech.stop();
                        } catch (Exception ex) {
                        }
                        break;
                    default:
                        // Returning false leaves other menu items unhandled.
                        return false;
                }
                return true;
            }
        });
    }

    /**
     * Holds a row's child views so that getView looks them up once per inflated row.
     */
    private static class SearchItemViewHolder {
        ImageView moreButton;
        TextView titleView;
        TextView contentView;
        TextView descView;
        TextView dateView;
        ImageView imageView;
    }

    /**
     * Downloads and decodes one image off the main thread, stores the bitmap under its list
     * position, and refreshes the adapter so that getView shows it from the cache.
     */
    private class SearchImageLoader extends AsyncTask<String, Void, Bitmap> {

        private String imageUrl;
        private ImageView imageView;
        private Integer position;

        public SearchImageLoader(ImageView imageView, Integer pos) {
            this.imageView = imageView;
            this.position = pos;
        }

        protected Bitmap doInBackground(String... urls) {
            this.imageUrl = urls[0];
            Bitmap mIcon = null;
            // A bad URL, a network error or undecodable data all leave mIcon null;
            // try-with-resources closes the stream either way.
            try (InputStream in = new URL(imageUrl).openStream()) {
                mIcon = BitmapFactory.decodeStream(in);
            } catch (Exception e) {

            }
            return mIcon;
        }

        protected void onPostExecute(Bitmap result) {
            try {
                // A null result is stored too, marking the position as failed so getView does not
                // start it again.
                imageCache.put(position, result);
            } catch (Exception ex) {

            }
            // Redraws the list; the bitmap reaches the row through getView and the cache.
            notifyDataSetChanged();
        }
    }

    /**
     * Builds a full-screen dialog that shows url in a WebView. Its progress bar and ad container
     * replace the adapter's fields, which the page callbacks and showAds then use, so each new
     * dialog takes them over.
     */
    private void showWebViewDialog(final String title, final String url) {

        AlertDialog.Builder alertadd = new AlertDialog.Builder(context,
                R.style.Theme_AppCompat_Light_NoActionBar_FullScreen);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.alertwebview, null);
        alertadd.setView(dialogView);

        Button translateButton = dialogView.findViewById(R.id.translate);
        final LollipopFixedWebView wView = dialogView
                .findViewById(R.id.webView);
        progressBar = dialogView.findViewById(R.id.pB1);
        adContainer = dialogView.findViewById(R.id.adView);
        wView.setWebViewClient(new WebViewClient() {
            // One map per dialog, so NewsAdBlocker.isAd runs once for each distinct URL. A stored
            // null counts as not an ad.
            // Concurrent, because WebView calls shouldInterceptRequest on several threads.
            ConcurrentHashMap<String, Boolean> adCache = new ConcurrentHashMap<>();

            @Override
            public void onPageFinished(WebView view, String url) {
                // After each page load, hides the page element with the id blocked123456.
                view.loadUrl("javascript:document.getElementById('blocked123456').style.display = 'none';void(0);");
                // A visible translate button is hidden 15 seconds after a page finishes loading;
                // the Handler is bound to the looper of the thread running this callback.
                if (translateButton.getVisibility() == View.VISIBLE) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            translateButton.setVisibility(View.GONE);
                        }
                    }, 15000);
                }
            }

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

                Boolean _adStatus;
                // Because containsKey and put are separate steps, two threads asking about a new
                // URL at once can both call isAd before either answer is stored.
                if (!this.adCache.containsKey(url)) {
                    _adStatus = NewsAdBlocker.isAd(url);
                    this.adCache.put(url, _adStatus);
                } else {
                    _adStatus = this.adCache.get(url);
                    if (_adStatus == null) {
                        _adStatus = false;
                    }
                }
                // A blocked URL is answered with NewsAdBlocker's empty resource; any other URL
                // falls through to the default, under which the WebView loads it normally.
                return _adStatus ? NewsAdBlocker.createEmptyResource() : super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links load inside this dialog's WebView, and returning true keeps them from
                // being handed to another app.
                view.loadUrl(url);
                return true;
            }

            // Newer WebViews call this request-based overload, which applies the same cache check
            // to request.getUrl().
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Boolean _adStatus;
                if (!this.adCache.containsKey(request.getUrl().toString())) {
                    _adStatus = NewsAdBlocker.isAd(request.getUrl().toString());
                    this.adCache.put(request.getUrl().toString(), _adStatus);
                } else {
                    _adStatus = this.adCache.get(request.getUrl().toString());
                    if (_adStatus == null) {
                        _adStatus = false;
                    }
                }

                return _adStatus ? NewsAdBlocker.createEmptyResource() : super.shouldInterceptRequest(view, request);
            }
        });

        wView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // The bar reappears when a new load starts; at 100 it is hidden and reset to 0 for
                // the next load.
                if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                    progressBar.bringToFront();
                }
                progressBar.setProgress(progress);
                if (progress == 100) {
                    progressBar.setVisibility(ProgressBar.GONE);
                    progressBar.setProgress(0);
                }
            }

            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Alerts, prompts and confirms from page scripts are all cancelled and reported as
                // handled, so the WebView shows no dialog for them.
                result.cancel();
                return true;
            }

            public boolean onJsPrompt(WebView view, String url, String message,
                                      String defaultValue, JsPromptResult result) {
                result.cancel();
                return true;
            }

            public boolean onJsConfirm(WebView view, String url, String message,
                                       JsResult result) {
                result.cancel();
                return true;
            }
        });
        // Cookies are accepted, and from Lollipop on, where the setting exists per WebView,
        // third-party cookies are accepted too.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(wView, true);
        }

        EditText keyboardHack = dialogView.findViewById(R.id.keyboardHack);

        keyboardHack.setVisibility(View.GONE);
        // JavaScript and DOM storage are on, pages cannot open windows on their own, and
        // LOAD_NO_CACHE fetches each resource from the network.
        wView.getSettings().setJavaScriptEnabled(true);
        wView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        wView.getSettings().setSavePassword(true);
        wView.getSettings().setSaveFormData(true);
        wView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        wView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        wView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        wView.getSettings().setDomStorageEnabled(true);

        // The translate button shows only when more than 5 uses are stored: a count of 6 shows it,
        // and 5 hides it.
        usageCount = APPPreferenceManager.getKeyLong("USAGE_COUNT", 0);
        if (usageCount > 5) {
            translateButton.setVisibility(View.VISIBLE);
        } else {
            translateButton.setVisibility(View.GONE);
        }

        translateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // There is nothing to translate before the page has a URL.
                if (wView.getUrl() == null) {
                    return;
                }
                String translatorQuery = "";
                // translator holds an index into the pipe-separated translatorsites list, so "1"
                // picks the second template; when translator is not numeric, the query stays
                // empty.
                if (NumberUtils.isNumber(APPStaticContext.appConfiguration.translator)) {
                    int index = Integer.parseInt(APPStaticContext.appConfiguration.translator);
                    translatorQuery = APPStaticContext.appConfiguration.translatorsites.split("\\|")[index];
                }
                String langHave = APPPreferenceManager.getKeyString("targetlanguage", "en");
                try {
                    // [1] becomes the target language (default "en") and [2] the URL-encoded page
                    // address; if encoding throws, the raw address is used instead.
                    translatorQuery = translatorQuery.replace("[1]", langHave).replace("[2]", URLEncoder.encode(wView.getUrl(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    translatorQuery = translatorQuery.replace("[1]", langHave).replace("[2]", wView.getUrl());
                }
                // findTranslationLanguage supplies the language text shown in the toast.
                String translatelang = AppUtils.findTranslationLanguage(langHave, context);

                Toasty.info(context, context.getResources().getString(R.string.translating) + "->"
                        + translatelang).show();
                wView.loadUrl(translatorQuery);
            }
        });

        // The page and the ad start loading before the dialog shows; showAds relies on
        // adContainer, which is assigned above.
        wView.loadUrl(url);
        showAds();

        final AlertDialog newsViewAlert = alertadd.show();
        // Consumes every key, so back never dismisses the dialog directly; releasing back opens
        // the bottom sheet, whose close item ends the dialog.
        newsViewAlert.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    showBottomMenu(newsViewAlert, wView);
                }
                return true;
            }
        });

        // The window gets no dimming, the blur-behind flag, and MATCH_PARENT width and height; its
        // attributes are re-read after the flag is added and applied again with the full-size
        // values.
        WindowManager.LayoutParams lp = newsViewAlert.getWindow()
                .getAttributes();
        lp.dimAmount = 0.0f;
        newsViewAlert.getWindow().setAttributes(lp);
        newsViewAlert.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        lp.copyFrom(newsViewAlert.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        newsViewAlert.getWindow().setAttributes(lp);
    }

    // AdMob / Smaato
    public void showAds() {
        // Stops when FORCEADSREMOVAL is set or ENABLEADS is false; ENABLEADS defaults to true, so
        // ads load unless they are turned off.
        if (APPPreferenceManager.getKeyBoolean("FORCEADSREMOVAL", false)) {
            return;
        }
        if (!APPPreferenceManager.getKeyBoolean("ENABLEADS", true)) {
            return;
        }
        // With ADMOB true, the default, a child already in adContainer means a banner is there, so
        // nothing more is added.
        if (APPPreferenceManager.getKeyBoolean("ADMOB", true)) {
            if (adContainer.getChildCount() > 0) {
                return;
            }
            String ADMOB_TYPE = APPPreferenceManager.getKeyString("ADMOB_TYPE", "admob");
            // ADMOB_TYPE picks the network; a value other than "admob" or "smaato" adds no banner.
            switch (ADMOB_TYPE) {
                case "admob":
                    // The AdMob banner takes its adaptive size from computeAdSize and is made
                    // visible once an ad loads.
                    adView = new AdView(context);
                    adView.setAdUnitId(context.getString(R.string.banner_ad_unit_id));
                    AdRequest adRequest = new AdRequest.Builder().build();
                    AdSize adSize = computeAdSize();
                    adView.setAdSize(adSize);
                    adContainer.addView(adView);
                    adView.loadAd(adRequest);
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            adView.setVisibility(View.VISIBLE);
                        }
                    });
                    break;
                case "smaato":
                    smaatoBannerView = new BannerView(context);
                    // The Smaato banner loads a fixed 320x50 slot; its listener callbacks take no
                    // action.
                    smaatoBannerView.loadAd(context.getString(R.string.smaato_ads), BannerAdSize.XX_LARGE_320x50);
                    smaatoBannerView.setEventListener(new BannerView.EventListener() {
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
                    adContainer.addView(smaatoBannerView);
                    break;
            }
        } else {
            // With ADMOB false, banners created earlier are hidden and destroyed; either one may
            // be null if it was never created.
            if (adView != null) {
                adView.setVisibility(View.GONE);
                adView.destroy();
            }
            if (smaatoBannerView != null) {
                smaatoBannerView.setVisibility(View.GONE);
                smaatoBannerView.destroy();
            }
        }
    }

    /**
     * Shows the back-key bottom sheet for an open web dialog, with close, share and, after more
     * than 5 uses, translate.
     */
    public void showBottomMenu(final AlertDialog newsViewAlert, final WebView wView) {
        BottomSheetMenu bottomSheetMenu = new BottomSheetMenu.Builder(newsViewAlert.getContext(),
                new BottomSheetMenu.BottomSheetMenuListener() {
                    @Override
                    public void onCreateBottomSheetMenu(MenuInflater inflater, Menu menu) {
                        // Translate option only after more than 5 uses
                        if (usageCount > 5) {
                            inflater.inflate(R.menu.option_bottom_alert, menu);
                        } else {
                            inflater.inflate(R.menu.option_bottom_alert_no_translate, menu);
                        }
                    }

                    public void onBottomSheetMenuItemSelected(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_close:
                                // The WebView is destroyed before the dialog is dismissed, so the
                                // page stops as the dialog closes.
                                wView.destroy();
                                newsViewAlert.dismiss();
                                break;
                            case R.id.action_share:
                                Intent sharingIntent = new Intent(
                                        android.content.Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent
                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                String shareSub = context.getResources().getString(R.string.read_this_news);
                                sharingIntent.putExtra(
                                        android.content.Intent.EXTRA_SUBJECT,
                                        shareSub);

                                // The shared text is the current page address, when there is one,
                                // followed by a store page address built from UPDATEPACKAGENAME,
                                // which defaults to this app's package name.
                                String packageNameCheck = APPPreferenceManager.getKeyString("UPDATEPACKAGENAME", APPStaticContext.AppContext.getPackageName());
                                if (wView.getUrl() != null) {
                                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                            wView.getUrl() + " [ https://play.google.com/store/apps/details?id=" + packageNameCheck + " ]");
                                } else {
                                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                            "[ https://play.google.com/store/apps/details?id=" + packageNameCheck + " ]");
                                }
                                context.startActivity(Intent.createChooser(
                                        sharingIntent,
                                        context.getString(R.string.share_link_news)));
                                break;
                            case R.id.action_translate:
                                // There is nothing to translate before the page has a URL.
                                if (wView.getUrl() == null) {
                                    break;
                                }
                                String translateQuery = "";
                                // Follows the same template steps as the translate button: take
                                // the entry that translator names, fill [1] and [2], show the
                                // language in a toast and load the result.
                                if (NumberUtils.isNumber(APPStaticContext.appConfiguration.translator)) {
                                    int index = Integer.parseInt(APPStaticContext.appConfiguration.translator);
                                    translateQuery = APPStaticContext.appConfiguration.translatorsites.split("\\|")[index];
                                }
                                String langHave = APPPreferenceManager.getKeyString("targetlanguage", "en");

                                try {
                                    translateQuery = translateQuery.replace("[1]", langHave).replace("[2]", URLEncoder.encode(wView.getUrl(), "UTF-8"));
                                } catch (UnsupportedEncodingException e) {
                                    translateQuery = translateQuery.replace("[1]", langHave).replace("[2]", wView.getUrl());
                                }
                                String translatelang = AppUtils.findTranslationLanguage(langHave, context);
                                Toasty.info(context, context.getResources().getString(R.string.translating) + "->"
                                        + translatelang).show();
                                wView.loadUrl(translateQuery);
                                break;
                        }
                    }
                });
        bottomSheetMenu.show();
    }

    // TTS
    public void stopReading() {
        // Stops speech without shutting the engine down, so it can speak again later; a null
        // engine is skipped.
        if (textToSpeech != null) {
            textToSpeech.stop();
        }
    }
}
