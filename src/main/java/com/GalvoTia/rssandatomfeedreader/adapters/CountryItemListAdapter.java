/*
 * Shows a list of news sites and feeds with filtering, and runs the actions offered on each row.
 * The full row list is held in items, and filterData rebuilds filteredItems from the keyword, the
 * RSS-only flag and the group set; getCount, getItem and getView read only filteredItems. A row's
 * menu can report a broken feed or page, open the home page in a full-screen WebView dialog, or
 * load the feed. A feed is loaded on a background thread that leaves the parsed result in
 * currentFeed and posts a message to handler, which turns the feed into a dialog list on the
 * thread that built the adapter. Favourites are toggled through shared static lists in
 * APPStaticContext and written out after every change.
 */
package com.GalvoTia.rssandatomfeedreader.adapters;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.GalvoTia.defaults.configuration.APPPreferenceManager;
import com.GalvoTia.defaults.configuration.APPStaticContext;
import com.GalvoTia.defaults.designelements.LollipopFixedWebView;
import com.GalvoTia.rssandatomfeedreader.AppUtils;
import com.GalvoTia.rssandatomfeedreader.NewsAdBlocker;
import com.GalvoTia.rssandatomfeedreader.R;
import com.GalvoTia.rssandatomfeedreader.datastructure.RSSandAtomItem;
import com.GalvoTia.rssandatomfeedreader.datastructure.RssContentItem;
import com.droidbyme.dialoglib.DroidDialog;
import com.einmalfel.earl.EarlParser;
import com.einmalfel.earl.Feed;
import com.einmalfel.earl.Item;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.kaopiz.kprogresshud.KProgressHUD;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.math.NumberUtils;

public class CountryItemListAdapter extends ArrayAdapter<RSSandAtomItem> {

    /**
     * Group names chosen as filters; only the presence of a key is tested, never the Boolean
     * value, and the localized all_groups name as a key turns group filtering off.
     */
    public HashMap<String, Boolean> groupfilter = new HashMap<>();
    public String lastSearchKeyword = "";
    public boolean showOnlyRSS;
    AdView adView;
    BannerView bannerView;
    long usageCount;
    ProgressBar progressBar;
    /**
     * Handler(Callback) binds to the Looper of the thread that constructs the adapter, so the
     * dialog below is built there and not on the loader thread; what 1 means currentFeed is ready
     * and the bundle describes its source, and what 2 means loading failed.
     */
    Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // The progress HUD is dismissed first for both outcomes, so a failure or an empty feed
            // never leaves the spinner on screen.
            if (progressHud != null)
                progressHud.dismiss();
            switch (msg.what) {
                case 1:
                    if (currentFeed != null) {
                        // With no entries, no dialog appears at all; the HUD is already gone, so
                        // the user sees nothing further.
                        if (currentFeed.getItems().size() > 0) {
                            Bundle bundle = msg.getData();

                            String source = bundle.getString("source");
                            String site = bundle.getString("source_url");
                            String sourceRssUrl = bundle.getString("source_rss_url");
                            String group = bundle.getString("group");
                            String countryPackageName = bundle.getString("countryPackageName");
                            ArrayList<RssContentItem> contentItems = new ArrayList<>();
                            // Each feed entry is copied into an RssContentItem; an entry with no
                            // title, or a title but no link, is skipped entirely, so the dialog
                            // can hold fewer rows than the feed.
                            for (int i = 0; i < currentFeed.getItems().size(); i++) {
                                Item feedItem = currentFeed.getItems().get(i);
                                RssContentItem rssitemToAdd = new RssContentItem();

                                // Newlines and tabs are removed before Html.fromHtml, so a title
                                // such as "Big\n<b>Story</b>" ends up as "BigStory" in plain text.
                                String text = feedItem.getTitle();
                                if (text != null) {
                                    text = text.replaceAll("[\\n\\t]", "").trim();
                                    rssitemToAdd.title = Html.fromHtml(text).toString();

                                    text = feedItem.getLink();
                                    if (text != null) {
                                        rssitemToAdd.url = text.replaceAll("[\\n\\t]", "").trim();
                                        rssitemToAdd.group = group;
                                        rssitemToAdd.source = source;
                                        rssitemToAdd.home_url = site;
                                        rssitemToAdd.source_rss_url = sourceRssUrl;

                                        // A missing description becomes "" rather than null, while
                                        // imagelink and date stay unset when the feed lacks them.
                                        text = feedItem.getDescription();

                                        if (text != null) {
                                            text = text.replaceAll("[\\n\\t]", "").trim();
                                            // Html.fromHtml turns escaped markup such as
                                            // "&lt;p&gt;" into literal "<p>" text. That is why the
                                            // paragraph tags are stripped after decoding and not
                                            // before.
                                            text = Html.fromHtml(text).toString();
                                            text = text.replace("<p>", "");
                                            text = text.replace("</p>", "");
                                            // strip object replacement characters left by Html.fromHtml
                                            text = text.replace("\uFFFC", "");

                                            rssitemToAdd.desc = text;
                                        } else {
                                            rssitemToAdd.desc = "";
                                        }

                                        text = feedItem.getImageLink();
                                        if (text != null) {
                                            rssitemToAdd.imagelink = text;
                                        }
                                        // Date.toString gives the default platform form in the
                                        // device time zone, not the feed's own text.
                                        Date date = feedItem.getPublicationDate();
                                        if (date != null) {
                                            text = date.toString();
                                            rssitemToAdd.date = text;
                                        }
                                        contentItems.add(rssitemToAdd);
                                    }
                                }
                            }

                            // The source fields from the bundle are copied into every row above,
                            // so each RssContentItem carries its site, feed URL and group.
                            final RSSItemAdapter rssItemAdapter = new RSSItemAdapter(contentItems, context, countryPackageName, false);
                            // The dialog is not cancelable, so Close is the only way out, and it
                            // calls stopReading on the row adapter before dismissing.
                            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomAlertDialog).setPositiveButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    rssItemAdapter.stopReading();
                                    dialog.dismiss();
                                }
                            }).setCancelable(false);


                            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View dialogLayout = inflater.inflate(R.layout.alertlistview_rssloader, null);
                            final ListView list = dialogLayout.getRootView().findViewById(R.id.list);
                            final LinearLayout adContainer = dialogLayout.getRootView().findViewById(R.id.adView);
                            // The banner container sits inside the inflated dialog layout, so each
                            // feed dialog gets its own ad view, subject to the checks in
                            // addAdView.
                            addAdView(adContainer);
                            list.setAdapter(rssItemAdapter);

                            builder.setView(dialogLayout);
                            builder.show();
                        }
                    }
                    break;
                case 2:
                    Toasty.error(context, "[RSS]/[Atom] Feed can not be loaded.", Toast.LENGTH_SHORT).show();
                    break;
            }

            // Returning false lets Handler.handleMessage run too; with a plain Handler that step
            // does nothing.
            return false;
        }
    });
    /**
     * Written by the RssLoadThread worker and read by handler once the message arrives; it holds
     * whichever feed was loaded most recently.
     */
    Feed currentFeed;
    /**
     * The unfiltered rows; filterData only reads it, and filteredItems may point at this same list
     * when no filter is active.
     */
    private ArrayList<RSSandAtomItem> items;
    private ArrayList<RSSandAtomItem> filteredItems;
    private Context context;
    private LinearLayout adContainer;
    private AdView adViewTop;
    private BannerView bannerViewTop;
    private KProgressHUD progressHud;
    /**
     * Parsed feeds keyed by rss_url for the life of the adapter; an entry is added only after a
     * fetch and parse succeed, so a failed feed is fetched again next time.
     */
    HashMap<String, Feed> feedCache = new HashMap<>();
    HashMap<Integer, Bitmap> bitmapCache = new HashMap<>();

    /**
     * Chosen in openPageInWebView by the "mobile" preference, which defaults to true and picks
     * this mobile string.
     */
    String userAgentMobile = "Mozilla/5.0 (Android 10; Mobile; rv:68.0) Gecko/68.0 Firefox/68.0";
    String userAgentDesktop = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:76.0) Gecko/20100101 Firefox/76.0";
    /**
     * Static, so it is shared by all instances; it holds the row position taken from the tapped
     * view's tag, and the menu and dialog callbacks read it when they run later.
     */
    static int selectedPosition;

    /**
     * items keeps every row, and filteredItems is the list that getCount and getItem read. Both
     * start as the same list that is also handed to ArrayAdapter.
     */
    public CountryItemListAdapter(ArrayList<RSSandAtomItem> items,
                                  Context context) {
        super(context, R.layout.rowitemcountrylist, items);
        this.items = items;
        this.filteredItems = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        // The count follows the filtered view, so ArrayAdapter's own copy of the constructor list
        // never sets the number of rows.
        return filteredItems.size();
    }

    @Override
    @Nullable
    public RSSandAtomItem getItem(int position) {
        return filteredItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private AdSize getSmartBannerSize() {
        return AdSize.SMART_BANNER;
    }

    /**
     * Caches the views of one recycled row so getView skips findViewById on reuse; dateView shows
     * the RSS or no-RSS icon and is tappable, and imageView is always hidden.
     */
    private static class ViewHolder {
        ImageView moreButton;
        TextView titleView;
        TextView descView;
        TextView contentView;
        ImageView dateView;
        ImageView imageView;
        SwitchCompat addToListSwitch;
    }

    /**
     * Adds a banner to the given container unless FORCEADSREMOVAL is true, or ENABLEADS or ADMOB
     * is false; the container itself is left as it is.
     */
    private void addAdView(LinearLayout adContainer) {
        if (APPPreferenceManager.getKeyBoolean("FORCEADSREMOVAL", false))
            return;
        if (!APPPreferenceManager.getKeyBoolean("ENABLEADS", true))
            return;
        if (!APPPreferenceManager.getKeyBoolean("ADMOB", true))
            return;
        // ADMOB_TYPE picks the network: "admob" (the default) or "smaato"; any other value adds no
        // view.
        String adType = APPPreferenceManager.getKeyString("ADMOB_TYPE", "admob");
        switch (adType) {
            case "admob":
                adView = new AdView(context);
                adView.setAdUnitId(context.getString(R.string.banner_ad_unit_id));
                // Request for Ads
                AdRequest adRequest = new AdRequest.Builder().build();
                // Set Ad size
                adView.setAdSize(AdSize.SMART_BANNER);
                // Add the AdView to the view hierarchy.
                adContainer.addView(adView);
                // Start loading the ad in the background.
                adView.loadAd(adRequest);
                // The banner is made visible only once an ad has loaded, so a failed request
                // leaves nothing to show.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        adView.setVisibility(View.VISIBLE);
                    }
                });


                break;
            // The Smaato banner is added at once, and its listener reacts to no event.
            case "smaato":
                bannerView = new BannerView(context);
                bannerView.loadAd(context.getString(R.string.smaato_ads), BannerAdSize.XX_LARGE_320x50);
                bannerView.setEventListener(new BannerView.EventListener() {
                    @Override
                    public void onAdLoaded(@NonNull BannerView bannerView) {

                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull BannerView bannerView, @NonNull BannerError error) {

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

    }

    /**
     * Builds the popup for one row; the view's tag must be an Integer row position, which getView
     * sets on both the more button and the RSS icon.
     */
    private void showItemMenu(View v) {
        PopupMenu menu = new PopupMenu(context, v);
        selectedPosition = (int) v.getTag();
        // Rows with a non-empty rss_url get the menu that includes the feed actions; the others
        // get the page-only menu.
        if (getItem(selectedPosition).rss_url != null && getItem(selectedPosition).rss_url.length() > 0)
            menu.getMenuInflater().inflate(R.menu.search_menu_rss, menu.getMenu());
        else
            menu.getMenuInflater().inflate(R.menu.search_menu, menu.getMenu());

        menu.show();
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {

                    // Reporting a feed posts the row's rss_url, and reporting a page (below) posts
                    // home_url, each together with the row's countryPackageName.
                    case R.id.rss:
                        DroidDialog.Builder reportRssDialog = new DroidDialog.Builder(context)
                                .icon(R.drawable.ic_action_tick)
                                .title(context.getResources().getString(R.string.report_rss_feed_link_title))
                                .content(context.getResources().getString(R.string.are_your_sure_rss_feed_is_not_working))
                                .cancelable(true, true) // dismiss on back press and click outside
                                .positiveButton(context.getResources().getString(R.string.yes), new DroidDialog.onPositiveListener() {
                                    @Override
                                    public void onPositive(Dialog droidDialog) {
                                        Toasty.info(context, context.getResources().getString(R.string.thanks_for_your_helpo_rss), Toast.LENGTH_SHORT).show();
                                        // The item is looked up again when the user confirms, by
                                        // selectedPosition in the current filteredItems.
                                        RSSandAtomItem item = getItem(selectedPosition);
                                        RssErrorLinkThread rssLinkThread = new RssErrorLinkThread(item.rss_url, item.countryPackageName);
                                        Thread t = new Thread(rssLinkThread);
                                        // The network post runs on its own thread because it
                                        // blocks; the thanks toast is shown before the post even
                                        // starts, whatever its result.
                                        t.start();
                                        droidDialog.dismiss();
                                    }
                                })
                                .neutralButton(context.getResources().getString(R.string.cancel),
                                        new DroidDialog.onNeutralListener() {
                                            @Override
                                            public void onNeutral(Dialog droidDialog) {
                                                droidDialog.dismiss();
                                            }
                                        });
                        reportRssDialog.show();
                        break;
                    case R.id.page:
                        DroidDialog.Builder reportPageDialog = new DroidDialog.Builder(context)
                                .icon(R.drawable.ic_action_tick)
                                .title(context.getResources().getString(R.string.report_page))
                                .content(context.getResources().getString(R.string.areyousurethat))
                                .cancelable(true, true) // dismiss on back press and click outside
                                .positiveButton(context.getResources().getString(R.string.yes), new DroidDialog.onPositiveListener() {
                                    @Override
                                    public void onPositive(Dialog droidDialog) {
                                        Toasty.info(context, context.getResources().getString(R.string.thanks_for_your_helpo), Toast.LENGTH_SHORT).show();
                                        RSSandAtomItem item = getItem(selectedPosition);
                                        RssErrorLinkThread rssLinkThread = new RssErrorLinkThread(item.home_url, item.countryPackageName);
                                        Thread t = new Thread(rssLinkThread);
                                        t.start();
                                        droidDialog.dismiss();
                                    }
                                })
                                .neutralButton(context.getResources().getString(R.string.cancel),
                                        new DroidDialog.onNeutralListener() {
                                            @Override
                                            public void onNeutral(Dialog droidDialog) {
                                                droidDialog.dismiss();
                                            }
                                        });
                        reportPageDialog.show();
                        break;
                    // Opens the site in the WebView dialog and, in parallel, sends a page-open
                    // record for the same item.
                    case R.id.action_pageopen:
                        RSSandAtomItem selectedItem = getItem(selectedPosition);
                        openPageInWebView(selectedItem.name, selectedItem.home_url);
                        PageOpenThread pageOpenThread = new PageOpenThread(selectedItem);
                        Thread pageThread = new Thread(pageOpenThread);
                        pageThread.start();

                        break;
                    // The HUD is not cancellable and stays up until handler dismisses it after
                    // RssLoadThread posts what 1 or what 2.
                    case R.id.action_showrss:
                        selectedItem = getItem(selectedPosition);
                        RssLoadThread rssThread = new RssLoadThread(selectedItem);
                        progressHud = KProgressHUD.create(context)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel(context.getResources().getString(R.string.please_wait))
                                .setDetailsLabel(context.getResources().getString(R.string.loading_please_wait) + "...")
                                .setCancellable(false)
                                .setAnimationSpeed(2)
                                .setDimAmount(0.5f)
                                .show();
                        Thread thread = new Thread(rssThread);
                        thread.start();

                        break;
                }
                return false;
            }
        });
    }

    /**
     * Shows url in a full-screen dialog containing a WebView with request-level ad blocking, a
     * progress bar, an optional translate button and a back-key bottom menu. It also assigns the
     * shared progressBar and adContainer fields, which its callbacks and showAds then use.
     */
    private void openPageInWebView(String title, String url) {


        // The full-screen no-action-bar theme together with the MATCH_PARENT window size set at
        // the end makes the dialog cover the whole screen.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_NoActionBar_FullScreen);
        @SuppressLint("InflateParams") final View dialogLayout = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.alertwebview, null);
        builder.setView(dialogLayout);
        final LollipopFixedWebView webView = dialogLayout.findViewById(R.id.webView);
        final Button translateButton = dialogLayout.findViewById(R.id.translate);
        progressBar = dialogLayout.findViewById(R.id.pB1);
        adContainer = dialogLayout.findViewById(R.id.adView);

        // Every load goes through this client, so ad filtering, the in-view handling of link taps
        // and the post-load script all apply to pages reached by following links too.
        webView.setWebViewClient(new WebViewClient() {
            // Concurrent, because WebView calls shouldInterceptRequest on several threads.
            ConcurrentHashMap<String, Boolean> cache = new ConcurrentHashMap<>();

            @Override
            public void onPageFinished(final WebView webView, String url) {
                // Runs a script on each finished page that hides the element whose id is
                // blocked123456, if the page has one.
                webView.loadUrl("javascript:document.getElementById('blocked123456').style.display = 'none';void(0);");
                // A visible translate button is hidden 15000 ms (15 s) after a page finishes, so
                // it is only offered for a short while.
                if (translateButton.getVisibility() == View.VISIBLE) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            translateButton.setVisibility(View.GONE);
                        }
                    }, 15000);
                }
            }

            // The older string-URL overload; it and the WebResourceRequest overload below share
            // one cache, so each URL is checked by NewsAdBlocker.isAd once and then answered from
            // the map.
            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Boolean adIdentified;
                if (!cache.containsKey(url)) {
                    adIdentified = NewsAdBlocker.isAd(url);
                    cache.put(url, adIdentified);
                } else {
                    // The null fallback treats a URL with no cached answer as not an ad.
                    adIdentified = cache.get(url);
                    if (adIdentified == null)
                        adIdentified = false;
                }

                // An ad URL gets the empty resource from NewsAdBlocker instead of a network fetch;
                // anything else goes through the default handling.
                return adIdentified ? NewsAdBlocker.createEmptyResource() :
                        super.shouldInterceptRequest(view, url);
            }

            // Returning true after loading the URL here keeps every link tap inside this WebView
            // instead of handing it to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Boolean adIdentified = false;
                if (!cache.containsKey(request.getUrl().toString())) {
                    adIdentified = NewsAdBlocker.isAd(request.getUrl().toString());
                    cache.put(request.getUrl().toString(), adIdentified);
                } else {
                    adIdentified = cache.get(request.getUrl().toString());
                    if (adIdentified == null)
                        adIdentified = false;
                }

                return adIdentified ? NewsAdBlocker.createEmptyResource() :
                        super.shouldInterceptRequest(view, request);
            }
        });
        // The three JavaScript dialog hooks cancel the request and return true, so pages can never
        // show alert, confirm or prompt boxes.
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     JsResult result) {
                result.cancel();
                return true;// Consume.
            }

            @Override
            public boolean onJsConfirm(WebView view, String url,
                                       String message, JsResult result) {
                result.cancel();
                return true;// Consume.
            }

            @Override
            public boolean onJsPrompt(WebView view, String url,
                                      String message, String defaultValue, JsPromptResult result) {
                result.cancel();
                return true;// Consume.
            }

            // The bar appears when a load is under 100 and still hidden, follows the progress, and
            // at 100 is hidden and reset to 0 for the next page; for example 30 shows it at 30 and
            // 100 hides it.
            @Override
            public void onProgressChanged(WebView view, int progress) {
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
        });
        // Cookies, and on Lollipop and later third-party cookies for this view, are accepted so
        // sites that need a session keep working.
        CookieManager.getInstance().setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // The layout's keyboardHack field is hidden and plays no part in this dialog.
        EditText keyboardHack = dialogLayout.findViewById(R.id.keyboardHack);
        keyboardHack.setVisibility(View.GONE);

        // JavaScript is on, but scripts cannot open new windows on their own, and LOAD_NO_CACHE
        // makes every page come from the network.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings()
                .setJavaScriptCanOpenWindowsAutomatically(false);
        webView.getSettings().setSavePassword(true);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // enable storage in the webview/
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(true);
        // The "pictures" preference, default true, decides whether images load automatically.
        if (APPPreferenceManager.getKeyBoolean("pictures", true) == true) {
            webView.getSettings().setLoadsImagesAutomatically(true);
        } else {
            webView.getSettings().setLoadsImagesAutomatically(false);
        }
        if (APPPreferenceManager.getKeyBoolean("mobile", true) == true) {
            webView.getSettings().setUserAgentString(userAgentMobile);
        } else {
            webView.getSettings().setUserAgentString(userAgentDesktop);
        }
        // usageCount is read here and kept in the field, so showBottomMenu later uses the same
        // value for its menu choice.
        usageCount = APPPreferenceManager.getKeyLong("USAGE_COUNT", 0);
        Boolean show_translation = APPPreferenceManager.getKeyBoolean("show_translation", false);
        // The translate button appears only when usage exceeds 5 and show_translation is true;
        // usage 6 with the flag set shows it, usage 5 does not.
        if ((usageCount > 5) && (show_translation == true))
            translateButton.setVisibility(View.VISIBLE);
        else
            translateButton.setVisibility(View.GONE);

        translateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is nothing to translate before the page has a URL.
                if (webView.getUrl() == null) {
                    return;
                }
                String translator_url = "";
                // translatorsites is a "|" separated list and translator gives the index, so
                // translator "1" with sites "a|b|c" selects "b"; a non-numeric translator leaves
                // the template empty.
                if (NumberUtils.isNumber(APPStaticContext.appConfiguration.translator)) {
                    int currentTranslator = Integer.parseInt(APPStaticContext.appConfiguration.translator);
                    String translator_urls[] = APPStaticContext.appConfiguration.translatorsites.split("\\|");
                    translator_url = translator_urls[currentTranslator];
                }
                String targetlanguage = APPPreferenceManager.getKeyString("targetlanguage", "en");
                String completeUrl;
                try {
                    // "[1]" becomes the target language and "[2]" the URL-encoded page address, so
                    // with "de" and a page address containing a space the space becomes "+".
                    completeUrl = translator_url.replace("[1]", targetlanguage).replace("[2]", URLEncoder.encode(webView.getUrl(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    completeUrl = translator_url.replace("[1]", targetlanguage).replace("[2]", webView.getUrl());
                }
                String languageName = AppUtils.findTranslationLanguage(targetlanguage, context);
                Toasty.info(context, context.getResources().getString(R.string.translating) + "->" + languageName).show();
                webView.loadUrl(completeUrl);
            }
        });
        // The page starts loading before the dialog is shown, and the ad check below runs while it
        // loads.
        webView.loadUrl(url);
        // A top ad is shown only when SHOWPAGEADMOB is true and usage exceeds SHOWPAGEADMOB_COUNT
        // (default 5); showAds needs the adContainer field assigned above.
        boolean SHOW_PAGE_ADMOB = APPPreferenceManager.getKeyBoolean("SHOWPAGEADMOB", false);
        long SHOW_PAGE_ADMOB_COUNT = APPPreferenceManager.getKeyLong("SHOWPAGEADMOB_COUNT", 5);
        if (SHOW_PAGE_ADMOB && (usageCount > SHOW_PAGE_ADMOB_COUNT)) {
            showAds();
        }
        // builder.show creates the dialog, so the key listener and window settings can only be
        // applied after this call.
        final android.app.AlertDialog dialog = builder.show();
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Back opens the bottom menu on key up only, so a single press opens it once
                // rather than twice.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    showBottomMenu(dialog, webView);
                }
                // Every key event is consumed, so Back never closes the dialog directly; Close in
                // the bottom menu does that.
                return true;
            }
        });
        // Dimming is turned off and the blur-behind flag is added before the size is set.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.0f;
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        // The attributes are read back after addFlags so that writing width and height keeps the
        // new flag.
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);
    }


    /**
     * Adds a group and refilters at once; adding a group already in the map changes nothing but
     * still triggers a refilter.
     */
    public void addGroupFilter(String name) {
        groupfilter.put(name, true);
        filterData();
    }

    /**
     * Points the view back at the full list only when no keyword is set and RSS-only is off;
     * groups are ignored here, and it does not notify the list itself.
     */
    public void clearFilter() {
        if ((lastSearchKeyword.length() == 0) && (showOnlyRSS == false))
            filteredItems = items;
    }

    /**
     * Rebuilds filteredItems from items. The branches take precedence in this order: RSS-only with
     * a keyword, RSS-only alone, keyword alone, then groups alone. The keyword matches name or
     * home_url case-insensitively, so "news" matches "Daily News". Groups restrict the result only
     * when groupfilter is non-empty and lacks the localized all_groups entry.
     */
    public void filterData() {

        // A fresh list is built on every call, so a filtered result is never the same object as
        // items.
        filteredItems = new ArrayList<>();

        // Example: with RSS-only off, keyword "news" and groupfilter {"Sports"}, a row named
        // "Daily News" in "Sports" is kept, the same name in "Politics" is dropped, and adding
        // all_groups to the map would keep both.
        for (int _index = 0; _index < items.size(); _index++) {
            if ((showOnlyRSS == true) && (lastSearchKeyword.length() > 0)) {
                if ((items.get(_index).rss_url != null) && (items.get(_index).rss_url.length() > 0) && (items.get(_index).name.toUpperCase().contains(lastSearchKeyword.toUpperCase()) || items.get(_index).home_url.toUpperCase().contains(lastSearchKeyword.toUpperCase()))) {
                    // The same group check appears in the first three branches: a row passes if no
                    // groups are chosen, if all_groups is chosen, or if its own group is a key.
                    if ((groupfilter.size() != 0) && (groupfilter.get(context.getResources().getString(R.string.all_groups)) == null)) {
                        if (groupfilter.get(items.get(_index).group) != null) {
                            filteredItems.add(items.get(_index));
                        }
                    } else {
                        filteredItems.add(items.get(_index));
                    }
                }
            } else if (showOnlyRSS == true) {
                // Here the feed URL is trimmed before the length test, so an rss_url of only
                // spaces counts as having no feed.
                if ((items.get(_index).rss_url != null) && (items.get(_index).rss_url.trim().length() > 0)) {
                    if ((groupfilter.size() != 0) && (groupfilter.get(context.getResources().getString(R.string.all_groups)) == null)) {
                        if (groupfilter.get(items.get(_index).group) != null) {
                            filteredItems.add(items.get(_index));
                        }
                    } else {
                        filteredItems.add(items.get(_index));
                    }
                }
            } else if (lastSearchKeyword.length() > 0) {
                // Matching is a substring test on upper-cased text, so "ews" also matches "Daily
                // News" and "news" matches a home_url containing "NEWS".
                if (items.get(_index).name.toUpperCase().contains(lastSearchKeyword.toUpperCase()) || items.get(_index).home_url.toUpperCase().contains(lastSearchKeyword.toUpperCase())) {
                    if ((groupfilter.size() != 0) && (groupfilter.get(context.getResources().getString(R.string.all_groups)) == null)) {
                        if (groupfilter.get(items.get(_index).group) != null) {
                            filteredItems.add(items.get(_index));
                        }
                    } else {
                        filteredItems.add(items.get(_index));
                    }
                }
            } else if (groupfilter.size() > 0) {
                // Reached only with no keyword and RSS-only off; all_groups keeps every row,
                // otherwise a row needs its group to be a key.
                if (groupfilter.get(context.getResources().getString(R.string.all_groups)) != null) {
                    filteredItems.add(items.get(_index));
                } else {
                    if (groupfilter.get(items.get(_index).group) != null) {
                        filteredItems.add(items.get(_index));
                    }
                }

            }
        }
        // With no filter active, filteredItems points back at items itself rather than at a copy, so
        // both names refer to one list.
        if ((showOnlyRSS == false) && (lastSearchKeyword.length() == 0) && (groupfilter.size() == 0)) {
            filteredItems = items;
        }
        // One notification after the rebuild redraws the list from the new filteredItems.
        notifyDataSetChanged();
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // position indexes filteredItems, so getView always draws the filtered view.
        final RSSandAtomItem item = getItem(position);
        final ViewHolder holder;
        final View rowView;

        // A new row is inflated only when there is no view to reuse; a reused view brings its
        // ViewHolder through the tag.
        if (convertView == null) {
            holder = new ViewHolder();

            rowView = LayoutInflater.from(context).inflate(R.layout.countryrssitem, parent, false);


            holder.moreButton = rowView.findViewById(R.id.more);
            holder.contentView = rowView.findViewById(R.id.content);
            holder.titleView = rowView.findViewById(R.id.title);

            holder.descView = rowView.findViewById(R.id.desc);
            holder.dateView = rowView.findViewById(R.id.date);
            holder.imageView = rowView.findViewById(R.id.image);

            holder.addToListSwitch = rowView.findViewById(R.id.addtolist);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            rowView = convertView;
        }

        // Title shows the site name and the content view shows its group.
        holder.titleView.setText(item.name);
        holder.contentView.setText(item.group);

        // Rows with a feed show the RSS icon, tagged with the position so showItemMenu can find
        // the row; rows without one show a warning when the icon is tapped.
        if ((item.rss_url != null) && (item.rss_url.length() > 0)) {
            holder.dateView.setImageResource(R.drawable.rss);
            holder.dateView.setTag(position);
            holder.dateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showItemMenu(v);
                }
            });
        } else {
            holder.dateView.setImageResource(R.drawable.no_rss);
            holder.dateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toasty.warning(context, context.getResources().getString(R.string.no_rss_feed)).show();
                }
            });
        }
        // The tag is reset on every bind because a reused view would otherwise carry the position
        // of its previous row.
        holder.moreButton.setTag(position);
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showItemMenu(v);
            }
        });
        holder.imageView.setVisibility(View.GONE);

        // The old listener is removed before setChecked, or binding a reused row would fire the
        // previous row's listener and add or remove the wrong item in the favourites.
        holder.addToListSwitch.setOnCheckedChangeListener(null);
        // The switch is on only when hashlist maps the row's key to true; a missing key or false
        // leaves it off.
        if ((APPStaticContext.hashlist.get(item.key) != null) && ((APPStaticContext.hashlist.get(item.key) == true))) {
            holder.addToListSwitch.setChecked(true);
        } else {
            holder.addToListSwitch.setChecked(false);
        }
        holder.addToListSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Toasty.info(context, context.getResources().getString(R.string.added_to_your_list), Toast.LENGTH_SHORT).show();
                    // Checking appends the item and saves the whole list; nothing here checks
                    // whether the item is already present.
                    APPStaticContext.list.add(item);
                    AppUtils.writeFavs(APPStaticContext.list);
                } else {
                    Toasty.info(context, context.getResources().getString(R.string.removed_from_your_list), Toast.LENGTH_SHORT).show();
                    // Unchecking removes every entry with the same key through the iterator, which
                    // allows removal during the loop without a ConcurrentModificationException.
                    Iterator<RSSandAtomItem> iterator = APPStaticContext.list.iterator();
                    while (iterator.hasNext()) {
                        RSSandAtomItem listed = iterator.next();
                        if (listed.key.compareTo(item.key) == 0) {
                            // Remove the current element from the iterator and the list.
                            iterator.remove();
                        }
                    }
                    // The favourites are written out after each change, whether the item was added
                    // or removed.
                    AppUtils.writeFavs(APPStaticContext.list);
                }
            }
        });

        return rowView;
    }

    /**
     * Every row, whatever the filters show, so the group chips keep all groups.
     */
    public ArrayList<RSSandAtomItem> getItems() {
        return items;
    }

    public boolean isShowOnlyRSS() {
        return showOnlyRSS;
    }

    /**
     * Removing a group that is not in the map leaves the filter unchanged but still refilters.
     */
    public void removeGroupFilter(String name) {
        groupfilter.remove(name);
        filterData();
    }

    /**
     * Each keyword change rebuilds the list immediately; an empty string clears the keyword test.
     */
    public void setLastSearchKeyword(String lastSearchKeyword) {
        this.lastSearchKeyword = lastSearchKeyword;
        filterData();
    }

    /**
     * Turning RSS-only off with no keyword and no groups brings back the full list through
     * filterData.
     */
    public void setShowOnlyRSS(boolean showOnlyRSS) {
        this.showOnlyRSS = showOnlyRSS;
        filterData();
    }

    /**
     * Adds one banner to the adContainer of the current page dialog, using the same preference
     * gates as addAdView, and needs openPageInWebView to have assigned adContainer first.
     */
    public void showAds() {
        if (APPPreferenceManager.getKeyBoolean("FORCEADSREMOVAL", false))
            return;
        if (!APPPreferenceManager.getKeyBoolean("ENABLEADS", true))
            return;
        if (APPPreferenceManager.getKeyBoolean("ADMOB", true)) {
            // A container that already holds a child gets no second ad, so repeated calls add at
            // most one banner.
            if (adContainer.getChildCount() > 0)
                return;
            // The choice of network follows ADMOB_TYPE, as in addAdView, but the views go into the
            // adViewTop and bannerViewTop fields.
            String adType = APPPreferenceManager.getKeyString("ADMOB_TYPE", "admob");
            switch (adType) {
                case "admob":
                    adViewTop = new AdView(context);
                    adViewTop.setAdUnitId(context.getString(R.string.banner_ad_unit_id));
                    // Request for Ads
                    AdRequest adRequest = new AdRequest.Builder().build();
                    // Set Ad size
                    adViewTop.setAdSize(getSmartBannerSize());

                    // Add the AdView to the view hierarchy.
                    adContainer.addView(adViewTop);

                    // Start loading the ad in the background.
                    adViewTop.loadAd(adRequest);

                    adViewTop.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            adViewTop.setVisibility(View.VISIBLE);
                        }
                    });


                    break;
                case "smaato":
                    bannerViewTop = new BannerView(context);
                    bannerViewTop.loadAd(context.getString(R.string.smaato_ads), BannerAdSize.XX_LARGE_320x50);
                    bannerViewTop.setEventListener(new BannerView.EventListener() {
                        @Override
                        public void onAdLoaded(@NonNull BannerView bannerView) {

                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull BannerView bannerView, @NonNull BannerError error) {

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
                    adContainer.addView(bannerViewTop);
                    break;
            }
        } else {
            // With ADMOB off, banners created earlier are hidden and destroyed instead of new ones
            // being added.
            if (adViewTop != null) {
                adViewTop.setVisibility(View.GONE);
                adViewTop.destroy();
            }
            if (bannerViewTop != null) {
                bannerViewTop.setVisibility(View.GONE);
                bannerViewTop.destroy();
            }
        }
    }

    /**
     * Bottom sheet opened by Back in the page dialog; it offers close, share and translate for the
     * page shown in webView.
     */
    public void showBottomMenu(android.app.AlertDialog dialog, WebView webView) {
        new BottomSheetMenu.Builder(dialog.getContext(), new BottomSheetMenu.BottomSheetMenuListener() {
            @Override
            public void onCreateBottomSheetMenu(@NonNull MenuInflater menuInflater, @NonNull Menu menu) {

                // The usageCount saved by openPageInWebView picks the menu: above 5 it includes
                // translate, otherwise the variant without it.
                if (usageCount > 5) {
                    menuInflater.inflate(R.menu.option_bottom_alert, menu);
                } else {
                    menuInflater.inflate(R.menu.option_bottom_alert_no_translate, menu);
                }
            }

            @Override
            public void onBottomSheetMenuItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    // Close destroys the WebView before dismissing so its page stops loading and
                    // its resources are released.
                    case R.id.action_close:
                        webView.destroy();
                        dialog.dismiss();
                        break;
                    case R.id.action_share:
                        // The share text is the current page URL followed by a store link for the
                        // app, or just the store link when the page has no URL yet.
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        // FLAG_ACTIVITY_NEW_DOCUMENT lets the share target open as its own task.
                        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        String shareSubtext = context.getResources().getString(R.string.read_this_news);
                        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubtext);
                        // The package in the store link comes from UPDATEPACKAGENAME, falling back
                        // to this app's own package name.
                        String appPackage = APPPreferenceManager.getKeyString("UPDATEPACKAGENAME", APPStaticContext.AppContext.getPackageName());
                        if (webView.getUrl() != null) {
                            shareSubtext = webView.getUrl() + " [ https://play.google.com/store/apps/details?id=" + appPackage + " ]";
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareSubtext);
                        } else {
                            shareSubtext = "[ https://play.google.com/store/apps/details?id=" + appPackage + " ]";
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareSubtext);
                        }

                        context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_link_news)));
                        break;
                    case R.id.action_translate:
                        // Builds the translation URL the same way as the translate button in
                        // openPageInWebView; keep the two in step.
                        // There is nothing to translate before the page has a URL.
                        if (webView.getUrl() == null) {
                            break;
                        }
                        String translator_url = "";
                        if (NumberUtils.isNumber(APPStaticContext.appConfiguration.translator)) {
                            int currentTranslator = Integer.parseInt(APPStaticContext.appConfiguration.translator);
                            String translator_urls[] = APPStaticContext.appConfiguration.translatorsites.split("\\|");
                            translator_url = translator_urls[currentTranslator];
                        }
                        String targetlanguage = APPPreferenceManager.getKeyString("targetlanguage", "en");
                        String completeUrl;
                        try {
                            completeUrl = translator_url.replace("[1]", targetlanguage).replace("[2]", URLEncoder.encode(webView.getUrl(), "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            completeUrl = translator_url.replace("[1]", targetlanguage).replace("[2]", webView.getUrl());
                        }
                        String languageName = AppUtils.findTranslationLanguage(targetlanguage, context);
                        Toasty.info(context, context.getResources().getString(R.string.translating) + "->" + languageName).show();
                        webView.loadUrl(completeUrl);
                        break;
                }
            }
        }).show();
    }


    /**
     * Sends one "page opened" record for a site to the app's server; it is run on a plain
     * background thread from the row menu.
     */
    public class PageOpenThread implements Runnable {
        RSSandAtomItem item;

        PageOpenThread(RSSandAtomItem item) {
            try {
                this.item = item;
            } catch (Exception ex) {
            }
        }

        /**
         * The record is encoded as UTF-8 bytes, then URL-safe Base64 without line breaks, then
         * URL-encoded as the single form field "data".
         */
        public void insertPageItem(String key) {
            byte[] data = new byte[0];
            try {
                data = key.getBytes(StandardCharsets.UTF_8);
            } catch (Exception ex) {
            }
            // URL_SAFE swaps "+" and "/" for "-" and "_", and NO_WRAP keeps the value on one line.
            String base64Val = Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);


            BufferedReader in = null;

            // The endpoint is built from the configured scheme and domain in appConfiguration.
            String url = APPStaticContext.appConfiguration.http + "://www." + APPStaticContext.appConfiguration.domain + ".com/newspapers/insertnpdbfcmPageHomeUTFDesc.php";
            try {
                URL service = new URL(url);
                URLConnection connection = service.openConnection();
                connection.setDoOutput(true);
                OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream());
                osw.write("data=" + URLEncoder.encode(base64Val, "UTF-8"));
                osw.flush();
                osw.close();
                in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                // The response body is read to the end and discarded; any failure is caught and
                // ignored, so the caller gets no result.
                while ((in.readLine()) != null) {

                }
                in.close();

            } catch (Exception e) {


            }
        }

        @Override
        public void run() {
            // '|' separates fields in the record, so it is replaced in the name; "A|B News"
            // becomes "A-B News" and the field count stays fixed.
            String name = item.name.replace('|', '-');
            String unique_id = APPPreferenceManager.getKeyString("UID", "");
            // Fields in order: countryPackageName, name, home_url twice, the stored UID (empty if
            // none), 1 or 0 for isPage, home_url again, two empty fields, then a trailing "|".
            String result = item.countryPackageName + "|" + name + "|" + item.home_url + "|" +

                    item.home_url + "|" + unique_id + "|" + (item.isPage ? "1" : "0") + "|" + item.home_url + "|" +
                    "" + "|" + "" + "|";

            insertPageItem(result);
        }
    }

    /**
     * Posts a broken-link report with the app package and the link as form fields; the row menu
     * uses it for both feed and page reports.
     */
    public class RssErrorLinkThread implements Runnable {
        String sURL;
        String packageName;

        RssErrorLinkThread(String url, String packageName) {
            sURL = url;
            this.packageName = packageName;
        }

        @Override
        public void run() {
            BufferedReader in = null;
            String url = APPStaticContext.appConfiguration.http + "://www." + APPStaticContext.appConfiguration.domain + ".com/brokenlink/report_homepage_rss.php";
            try {
                // String.valueOf turns a null package or link into the text "null" instead of
                // throwing, so the report is still sent.
                String data = "app=" + URLEncoder.encode(String.valueOf(packageName), "UTF-8") + "&link=" + URLEncoder.encode(String.valueOf(sURL), "UTF-8");
                URL service = new URL(url);
                URLConnection connection = service.openConnection();
                connection.setDoOutput(true);
                OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream());
                osw.write(data);
                osw.flush();
                osw.close();
                in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                // As in PageOpenThread, the response is drained and dropped, and errors are caught
                // without any notice to the user.
                while ((in.readLine()) != null) {

                }
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Loads a row's feed off the main thread and always finishes by posting exactly one message to
     * handler.
     */
    public class RssLoadThread implements Runnable {
        RSSandAtomItem item;

        RssLoadThread(RSSandAtomItem item) {
            try {
                this.item = item;
            } catch (Exception ex) {
            }
        }

        @Override
        public void run() {

            Message message = new Message();
            try {
                // A cached feed for the same rss_url skips the network, so reopening a feed shows
                // the earlier copy without refetching.
                currentFeed = feedCache.get(item.rss_url);
                if (currentFeed == null) {
                    URL url = new URL(item.rss_url);

                    URLConnection connection = url.openConnection();
                    // Bounded, so a server that never answers ends in what = 2 and the HUD goes.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    // try-with-resources closes the input stream even when the parse throws.
                    try (InputStream st = connection.getInputStream()) {
                        currentFeed = EarlParser.parseOrThrow(st, 0);
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("source", item.name);
                    bundle.putString("source_url", item.home_url);
                    bundle.putString("source_rss_url", item.rss_url);
                    bundle.putString("group", item.group);
                    bundle.putString("country", item.country);
                    bundle.putString("countryPackageName", item.countryPackageName);
                    message.setData(bundle);
                    message.what = 1;
                    // The feed is cached only after the parse succeeds, so an exception above
                    // leaves the cache unchanged.
                    feedCache.put(item.rss_url, currentFeed);
                } else {
                    // The cached path fills the same bundle fields so handler builds the dialog in
                    // the same way.
                    Bundle bundle = new Bundle();
                    bundle.putString("source", item.name);
                    bundle.putString("source_url", item.home_url);
                    bundle.putString("source_rss_url", item.rss_url);
                    bundle.putString("group", item.group);
                    bundle.putString("country", item.country);
                    bundle.putString("countryPackageName", item.countryPackageName);
                    message.setData(bundle);
                    message.what = 1;
                }
            } catch (Exception ex) {
                // Any failure, such as a malformed URL, a timeout or a parse error, becomes what
                // 2, which shows the error toast.
                message.what = 2;
            }
            // sendMessage queues the message on handler's Looper, so the dialog or toast appears
            // on that thread after run returns.
            handler.sendMessage(message);
        }
    }
}
