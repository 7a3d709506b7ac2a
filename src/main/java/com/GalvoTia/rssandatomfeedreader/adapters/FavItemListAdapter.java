/*
 * Backs a list of saved news sources: it filters a master list into the rows shown, draws each
 * row, and opens a per-row popup menu whose actions load the source's RSS or Atom feed, open its
 * home page in a full-screen WebView dialog, move or delete the row, or report a broken link. Feed
 * loading and reporting run on background threads; the feed thread stores the parsed result in the
 * shared feed field and posts a Message to handler, which builds the article dialog on the
 * handler's thread. Positions from getItem and selectedPosition index filteredItems, while moves
 * and deletes edit items or the shared APPStaticContext.list and then call filterData to rebuild
 * filteredItems. Several features are gated by preference flags and by the stored usage count.
 */
package com.GalvoTia.rssandatomfeedreader.adapters;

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
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Rows come from filteredItems, not from the list given to the ArrayAdapter superclass, because
 * getCount, getItem and getView are all overridden here.
 */
public class FavItemListAdapter extends ArrayAdapter<RSSandAtomItem> {

    /**
     * Static, so it is shared by every instance. A menu stores the clicked row's filteredItems
     * index here when it opens, and its click listeners and confirm dialogs read it back later.
     */
    static int selectedPosition;
    /**
     * Banner created by showAds inside the page dialog's adContainer; kept so a later showAds call
     * with the ADMOB preference off can hide and destroy it.
     */
    private AdView adView;
    /**
     * Banner created by addAdBanner inside the feed article dialog; replaced by a new view on
     * every call.
     */
    AdView pageAdView;
    BannerView pageBannerView;
    private BannerView bannerView;
    /**
     * Assigned by openPageDialog from the page dialog layout. showAds reads it, so showAds depends
     * on a page dialog having been built first.
     */
    private LinearLayout adContainer;
    /**
     * Read from the USAGE_COUNT preference each time openPageDialog runs; showBottomMenu reuses
     * that stored value to pick its menu.
     */
    long usageCount;
    /**
     * Written by RssLoadThread on a worker thread and read by handler once the Message arrives, so
     * handler always sees the feed from the most recent load.
     */
    Feed feed;
    /**
     * Case-insensitive substring that filterData matches against each item's name and home_url; an
     * empty string means no search is active.
     */
    public String lastSearchKeyword = "";
    /**
     * Group names whose presence, not their value, selects rows. If the localized all_groups
     * string is a key, every group passes.
     */
    public HashMap<String, Boolean> groupfilter = new HashMap<>();
    ProgressBar progressBar;
    private KProgressHUD progressDialog;
    /**
     * Sent by the page WebView when the mobile preference is true, which is its default;
     * desktopUserAgent is used otherwise.
     */
    String mobileUserAgent = "Mozilla/5.0 (Android 10; Mobile; rv:68.0) Gecko/68.0 Firefox/68.0";
    String desktopUserAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:76.0) Gecko/20100101 Firefox/76.0";
    /**
     * When true, filterData keeps only items that have a non-empty rss_url.
     */
    public boolean showOnlyRSS;
    /**
     * Master list; after a delete it is replaced by APPStaticContext.list, and setData can replace
     * it too.
     */
    private ArrayList<RSSandAtomItem> items;
    /**
     * Rows actually shown: either a freshly built filtered list or the very same object as items
     * when no filter is active.
     */
    private ArrayList<RSSandAtomItem> filteredItems;
    private Context context;
    /**
     * Notified after a delete, once filteredItems has been rebuilt.
     */
    AdapterCallback callback;

    /**
     * Created with no Looper argument, so it runs on the thread that constructed the adapter;
     * worker threads hand their results to it through sendMessage.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message message) {
            // Dismissed for both outcomes so the non-cancellable HUD started by a menu action does
            // not stay on screen.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // what 1 means a feed is ready in the feed field; what 2 means the load or parse
            // threw.
            switch (message.what) {
                case 1:
                    // When the feed has no items, nothing is shown beyond dismissing the HUD.
                    if (feed != null) {
                        if (feed.getItems().size() > 0) {
                            // The bundle carries only the source's details; the articles
                            // themselves are read from the feed field.
                            Bundle bundle = message.getData();
                            String source = bundle.getString("source");
                            String source_url = bundle.getString("source_url");
                            String source_rss_url = bundle.getString("source_rss_url");
                            String group = bundle.getString("group");
                            boolean custom = bundle.getBoolean("custom", false);
                            String countryPackageName = bundle.getString("countryPackageName");

                            ArrayList<RssContentItem> contentItems = new ArrayList<>();
                            // Each feed Item becomes one RssContentItem; items lacking a title or
                            // a link are skipped with continue.
                            for (int i = 0; i < feed.getItems().size(); i++) {
                                Item item = feed.getItems().get(i);
                                String title_temp;
                                RssContentItem rci = new RssContentItem();
                                if (item.getTitle() != null) {
                                    // Newlines and tabs are stripped first, then Html.fromHtml
                                    // resolves entities and tags, so a title such as "A &amp; B\n"
                                    // ends as "A & B".
                                    title_temp = item.getTitle()
                                            .replaceAll("[\\n\\t]", "")
                                            .trim();
                                    title_temp = Html.fromHtml(title_temp).toString();
                                    rci.title = title_temp;
                                } else {
                                    continue;
                                }
                                if (item.getLink() != null) {
                                    rci.url = item.getLink().replaceAll("[\\n\\t]", "")
                                            .trim();
                                } else {
                                    continue;
                                }
                                rci.group = group;
                                rci.source = source;
                                rci.home_url = source_url;
                                rci.source_rss_url = source_rss_url;
                                if (item.getDescription() != null) {
                                    String desc_temp = item.getDescription()
                                            .replaceAll("[\\n\\t]", "")
                                            .trim();
                                    // After the HTML is turned into text, leftover literal p tags
                                    // and U+FFFC object replacement characters, which stand in for
                                    // images in the converted text, are removed.
                                    desc_temp = Html.fromHtml(desc_temp).toString();
                                    desc_temp = desc_temp.replace("<p>", "").replace("</p>", "").replace("\uFFFC", "");
                                    rci.desc = desc_temp;
                                } else {
                                    // Empty rather than null, so the article still appears with no
                                    // description.
                                    rci.desc = "";
                                }

                                if (item.getImageLink() != null) {
                                    rci.imagelink = item.getImageLink();
                                }
                                // A date that fails to convert is ignored; this code then leaves
                                // rci.date unset for that article.
                                try {
                                    if (item.getPublicationDate() != null) {
                                        rci.date = item.getPublicationDate()
                                                .toString();
                                    }
                                } catch (Exception ignored) {
                                }

                                contentItems.add(rci);
                            }

                            // Built from the filtered articles plus the source's package name and
                            // custom flag taken from the bundle.
                            RSSItemAdapter adapter =
                                    new RSSItemAdapter(contentItems, context, countryPackageName, custom);

                            // Not cancellable, so the dialog closes only through the close button,
                            // which first tells the adapter to stop reading.
                            AlertDialog.Builder builder =
                                    new AlertDialog.Builder(context, R.style.CustomAlertDialog)
                                            .setPositiveButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    adapter.stopReading();
                                                    dialog.dismiss();
                                                }
                                            }).setCancelable(false);

                            LayoutInflater inflater = (LayoutInflater) context
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View dialoglayout = inflater.inflate(R.layout.alertlistview_rssloader, null);
                            // The list and ad container are looked up in the freshly inflated
                            // dialog layout before it is attached to the builder.
                            ListView listView = dialoglayout.getRootView().findViewById(R.id.list);
                            LinearLayout adContainer =
                                    dialoglayout.getRootView().findViewById(R.id.adView);

                            // The banner goes into this dialog's own container, not into the page
                            // dialog's adContainer field.
                            addAdBanner(adContainer);

                            listView.setAdapter(adapter);
                            builder.setView(dialoglayout);
                            builder.show();
                        }
                    }
                    break;
                case 2:
                    // Shown after the HUD is already dismissed above.
                    Toasty.error(context, "[RSS]/[Atom] Feed can not be loaded.", Toast.LENGTH_SHORT).show();
                    break;
            }

            // Returning false lets the Handler fall back to its own handleMessage, which does
            // nothing here.
            return false;
        }
    });
    /**
     * Parsed feeds keyed by rss_url for the adapter's lifetime; RssLoadThread only adds entries,
     * so a feed opened twice shows the first download.
     */
    HashMap<String, Feed> feedCache = new HashMap<>();
    HashMap<Integer, Bitmap> bitmapCache = new HashMap<>();

    /**
     * filteredItems starts as the same list object as items, so every row shows until a filter is
     * set.
     */
    public FavItemListAdapter(ArrayList<RSSandAtomItem> items, Context context, AdapterCallback callback) {
        super(context, R.layout.rowitemcountrylist, items);
        this.items = items;
        this.filteredItems = this.items;
        this.context = context;

        this.callback = callback;
    }

    private AdSize getSmartBannerSize() {
        return AdSize.SMART_BANNER;
    }

    /**
     * Adds one banner to the given container unless ads are forced off or disabled. The ADMOB_TYPE
     * preference picks the Google Mobile Ads AdView or the Smaato BannerView; any other value adds
     * nothing.
     */
    private void addAdBanner(LinearLayout adContainer) {
        if (APPPreferenceManager.getKeyBoolean("FORCEADSREMOVAL", false)) {
            return;
        }
        if (!APPPreferenceManager.getKeyBoolean("ENABLEADS", true)) {
            return;
        }
        if (APPPreferenceManager.getKeyBoolean("ADMOB", true)) {
            switch (APPPreferenceManager.getKeyString("ADMOB_TYPE", "admob")) {
                case "admob":
                    pageAdView = new AdView(context);
                    pageAdView.setAdUnitId(context.getString(R.string.banner_ad_unit_id));
                    // Create an ad request.
                    AdRequest adRequest = new AdRequest.Builder().build();

                    AdSize adSize = AdSize.SMART_BANNER;
                    pageAdView.setAdSize(adSize);
                    // The view is added to the container before the request is sent.
                    adContainer.addView(pageAdView);
                    pageAdView.loadAd(adRequest);
                    // The listener is set after loadAd; it makes the view visible once an ad
                    // arrives.
                    pageAdView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            pageAdView.setVisibility(View.VISIBLE);
                        }
                    });
                    break;
                case "smaato":
                    // Loaded with the Smaato ad space id from resources before being added; all of
                    // its event callbacks are empty.
                    pageBannerView = new BannerView(context);
                    pageBannerView.loadAd(context.getString(R.string.smaato_ads), BannerAdSize.XX_LARGE_320x50);
                    pageBannerView.setEventListener(new BannerView.EventListener() {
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
                    adContainer.addView(pageBannerView);
                    break;
            }
        }
    }

    /**
     * Opened from a row's RSS icon or more button; the row position comes from the view's tag,
     * which getView sets.
     */
    private void showItemMenu(View v) {
        PopupMenu popup = new PopupMenu(context, v);
        Integer itemResult = (Integer) v.getTag();
        selectedPosition = itemResult;
        // Items with a non-empty rss_url get the menu variant that includes the RSS actions.
        if (getItem(selectedPosition).rss_url != null && getItem(selectedPosition).rss_url.length() > 0) {
            popup.getMenuInflater()
                    .inflate(R.menu.fav_search_menu_rss, popup.getMenu());
        } else {
            popup.getMenuInflater()
                    .inflate(R.menu.fav_search_menu, popup.getMenu());
        }
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    // Shows a non-cancellable HUD, then loads the feed on a new thread; handler
                    // dismisses the HUD when the result Message arrives.
                    case R.id.action_showrss:
                        RSSandAtomItem item_show_rss = getItem(selectedPosition);
                        RssLoadThread rssLoadThread = new RssLoadThread(item_show_rss);
                        progressDialog = KProgressHUD.create(context)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel(context.getResources().getString(R.string.please_wait))
                                .setDetailsLabel(context.getResources().getString(R.string.loading_please_wait))
                                .setCancellable(false)
                                .setAnimationSpeed(2)
                                .setDimAmount(0.5f)
                                .show();
                        new Thread(rssLoadThread).start();
                        return false;
                    // The page dialog opens at once; for non-custom items a page record is also
                    // posted to the server on a background thread.
                    case R.id.action_pageopen:
                        RSSandAtomItem item_open_page = getItem(selectedPosition);
                        openPageDialog(item_open_page.name, item_open_page.home_url);
                        if (!item_open_page.custom) {
                            PageOpenThread pageOpenThread = new PageOpenThread(item_open_page);
                            new Thread(pageOpenThread).start();
                        }
                        return false;

                    case R.id.action_up:
                        // The first visible row cannot move up.
                        if (selectedPosition == 0) {
                            return false;
                        }
                        // Both visible rows are located in the master list through compare,
                        // because with a filter active a filtered index differs from the master
                        // index.
                        RSSandAtomItem item_up_to_move = getItem(selectedPosition);
                        RSSandAtomItem item_above = getItem(selectedPosition - 1);
                        int item_up_pos = -1;
                        int item_above_pos = -1;
                        for (int i = 0; i < items.size(); i++) {
                            RSSandAtomItem ii = items.get(i);
                            if (item_up_to_move.compare(ii)) {
                                item_up_pos = i;
                            } else if (item_above.compare(ii)) {
                                item_above_pos = i;
                            }
                            if (item_up_pos > -1 && item_above_pos > -1) {
                                break;
                            }
                        }
                        // Remove before inserting: the row above sits at a lower index, so
                        // removing the moved item does not shift item_above_pos. Example:
                        // [A,B,C], move C up: remove 2 gives [A,B], add at 1 gives [A,C,B]. With a
                        // filter active the two rows need not be adjacent in items: [A,X,B] shown
                        // as [A,B], moving B up gives [B,A,X].
                        items.remove(item_up_pos);
                        items.add(item_above_pos, item_up_to_move);
                        // The reordered master list is handed to AppUtils.writeFavs, then
                        // filterData rebuilds the visible rows from it.
                        AppUtils.writeFavs(items);
                        filterData();
                        break;
                    case R.id.action_down:
                        // The last visible row cannot move down.
                        if (selectedPosition == filteredItems.size() - 1) {
                            return false;
                        }
                        // Same lookup as the move up case, using the row just below in the
                        // filtered list.
                        RSSandAtomItem item_down_to_move = getItem(selectedPosition);
                        RSSandAtomItem item_below = getItem(selectedPosition + 1);
                        int item_down_pos = -1;
                        int item_below_pos = -1;
                        for (int i = 0; i < items.size(); i++) {
                            RSSandAtomItem ii = items.get(i);
                            if (item_down_to_move.compare(ii)) {
                                item_down_pos = i;
                            } else if (item_below.compare(ii)) {
                                item_below_pos = i;
                            }
                            if (item_down_pos > -1 && item_below_pos > -1) {
                                break;
                            }
                        }
                        // Insert before removing: item_down_to_move sits before item_below, so
                        // inserting at item_below_pos + 1 leaves item_down_pos unchanged. Removing
                        // first would shift item_below_pos down by one and land the item one slot
                        // too far. Example: [A,B,C], move A down: add at 2 gives [A,B,A,C], remove
                        // 0 gives [B,A,C].
                        items.add(item_below_pos + 1, item_down_to_move);
                        items.remove(item_down_pos);
                        AppUtils.writeFavs(items);
                        filterData();
                        break;
                    // Asks for confirmation before deleting; cancel only dismisses the dialog.
                    case R.id.action_pagedelete:
                        new DroidDialog.Builder(context)
                                .icon(R.drawable.ic_action_tick)
                                .title(context.getResources().getString(R.string.remove_item_fav))
                                .content(context.getResources().getString(R.string.remove_item_question))
                                .cancelable(true, true)
                                .positiveButton(context.getResources().getString(R.string.yes), new DroidDialog.onPositiveListener() {
                                    @Override
                                    public void onPositive(Dialog droidDialog) {
                                        // The item is looked up when the user confirms, using the
                                        // position stored when the menu opened.
                                        RSSandAtomItem itemToRemove = getItem(selectedPosition);
                                        Toasty.info(context, context.getResources().getString(R.string.item_removed), Toast.LENGTH_SHORT).show();
                                        // Every entry with the same key is removed from
                                        // APPStaticContext.list, not only the one shown;
                                        // Iterator.remove allows deleting during the walk without
                                        // a ConcurrentModificationException.
                                        Iterator<RSSandAtomItem> iter = APPStaticContext.list.iterator();
                                        while (iter.hasNext()) {
                                            RSSandAtomItem itemInList = iter.next();
                                            if (itemInList.key.compareTo(itemToRemove.key) == 0) {
                                                iter.remove();
                                            }
                                        }
                                        AppUtils.writeFavs(APPStaticContext.list);
                                        // items now points at the shared list, so later moves and
                                        // filters work on it.
                                        items = APPStaticContext.list;
                                        filterData();
                                        // Called after filterData so the owner sees the rows as
                                        // they now stand.
                                        callback.onItemRemoved();
                                        droidDialog.dismiss();
                                    }
                                })
                                .neutralButton(context.getResources().getString(R.string.cancel), new DroidDialog.onNeutralListener() {
                                    @Override
                                    public void onNeutral(Dialog droidDialog) {
                                        droidDialog.dismiss();
                                    }
                                })
                                .show();
                        break;
                    // Reports the item's rss_url; the page report below sends home_url to the same
                    // endpoint.
                    case R.id.rss:
                        new DroidDialog.Builder(context)
                                .icon(R.drawable.ic_action_tick)
                                .title(context.getResources().getString(R.string.report_rss_feed_link_title))
                                .content(context.getResources().getString(R.string.are_your_sure_rss_feed_is_not_working))
                                .cancelable(true, true)
                                .positiveButton(context.getResources().getString(R.string.yes), new DroidDialog.onPositiveListener() {
                                    @Override
                                    public void onPositive(Dialog droidDialog) {
                                        Toasty.info(context, context.getResources().getString(R.string.thanks_for_your_helpo_rss), Toast.LENGTH_SHORT).show();
                                        RSSandAtomItem item_to_report = getItem(selectedPosition);
                                        RssErrorLinkThread rssErrorLinkThread =
                                                new RssErrorLinkThread(item_to_report.rss_url, item_to_report.countryPackageName);
                                        // The report runs on its own thread; the thanks toast is
                                        // shown before it starts, whatever the outcome.
                                        new Thread(rssErrorLinkThread).start();
                                        droidDialog.dismiss();
                                    }
                                })
                                .neutralButton(context.getResources().getString(R.string.cancel), new DroidDialog.onNeutralListener() {
                                    @Override
                                    public void onNeutral(Dialog droidDialog) {
                                        droidDialog.dismiss();
                                    }
                                })
                                .show();
                        break;
                    case R.id.page:
                        new DroidDialog.Builder(context)
                                .icon(R.drawable.ic_action_tick)
                                .title(context.getResources().getString(R.string.report_page))
                                .content(context.getResources().getString(R.string.areyousurethat))
                                .cancelable(true, true)
                                .positiveButton(context.getResources().getString(R.string.yes), new DroidDialog.onPositiveListener() {
                                    @Override
                                    public void onPositive(Dialog droidDialog) {
                                        Toasty.info(context, context.getResources().getString(R.string.thanks_for_your_helpo), Toast.LENGTH_SHORT).show();
                                        RSSandAtomItem item_to_report = getItem(selectedPosition);
                                        RssErrorLinkThread rssErrorLinkThread =
                                                new RssErrorLinkThread(item_to_report.home_url, item_to_report.countryPackageName);
                                        new Thread(rssErrorLinkThread).start();
                                        droidDialog.dismiss();
                                    }
                                })
                                .neutralButton(context.getResources().getString(R.string.cancel), new DroidDialog.onNeutralListener() {
                                    @Override
                                    public void onNeutral(Dialog droidDialog) {
                                        droidDialog.dismiss();
                                    }
                                })
                                .show();
                        break;

                }

                return false;
            }
        });
    }

    /**
     * Same menu as showItemMenu, but the position is passed in rather than read from a view tag;
     * its listener handles no move up or move down actions.
     */
    private void showItemMenuAt(Integer res, View v) {
        PopupMenu popup = new PopupMenu(context, v);
        selectedPosition = res;
        if (getItem(selectedPosition).rss_url != null && getItem(selectedPosition).rss_url.length() > 0) {
            popup.getMenuInflater()
                    .inflate(R.menu.fav_search_menu_rss, popup.getMenu());
        } else {
            popup.getMenuInflater()
                    .inflate(R.menu.fav_search_menu, popup.getMenu());
        }
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_showrss:
                        RSSandAtomItem item_show_rss = getItem(selectedPosition);
                        RssLoadThread rssLoadThread = new RssLoadThread(item_show_rss);
                        // Same feed load as in showItemMenu; only the detail label differs.
                        progressDialog = KProgressHUD.create(context)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel(context.getResources().getString(R.string.please_wait))
                                .setDetailsLabel(context.getResources().getString(R.string.loading_please_wait) + "...")
                                .setCancellable(false)
                                .setAnimationSpeed(2)
                                .setDimAmount(0.5f)
                                .show();
                        new Thread(rssLoadThread).start();
                        return false;
                    case R.id.action_pageopen:
                        RSSandAtomItem item_open_page = getItem(selectedPosition);
                        openPageDialog(item_open_page.name, item_open_page.home_url);
                        if (!item_open_page.custom) {
                            PageOpenThread pageOpenThread = new PageOpenThread(item_open_page);
                            new Thread(pageOpenThread).start();
                        }
                        return false;

                    case R.id.action_pagedelete:
                        new DroidDialog.Builder(context)
                                .icon(R.drawable.ic_action_tick)
                                .title(context.getResources().getString(R.string.remove_item_fav))
                                .content(context.getResources().getString(R.string.remove_item_question))
                                .cancelable(true, true)
                                .positiveButton(context.getResources().getString(R.string.yes), new DroidDialog.onPositiveListener() {
                                    @Override
                                    public void onPositive(Dialog droidDialog) {
                                        // Same delete flow as in showItemMenu, keyed on the item
                                        // at the stored position.
                                        RSSandAtomItem itemToRemove = getItem(selectedPosition);
                                        Toasty.info(context, context.getResources().getString(R.string.item_removed), Toast.LENGTH_SHORT).show();
                                        Iterator<RSSandAtomItem> iter = APPStaticContext.list.iterator();
                                        while (iter.hasNext()) {
                                            RSSandAtomItem itemInList = iter.next();
                                            if (itemInList.key.compareTo(itemToRemove.key) == 0) {
                                                iter.remove();
                                            }
                                        }
                                        AppUtils.writeFavs(APPStaticContext.list);
                                        items = APPStaticContext.list;
                                        filterData();
                                        callback.onItemRemoved();
                                        droidDialog.dismiss();
                                    }
                                })
                                .neutralButton(context.getResources().getString(R.string.cancel), new DroidDialog.onNeutralListener() {
                                    @Override
                                    public void onNeutral(Dialog droidDialog) {
                                        droidDialog.dismiss();
                                    }
                                })
                                .show();
                        break;
                    case R.id.rss:
                        new DroidDialog.Builder(context)
                                .icon(R.drawable.ic_action_tick)
                                .title(context.getResources().getString(R.string.report_rss_feed_link_title))
                                .content(context.getResources().getString(R.string.are_your_sure_rss_feed_is_not_working))
                                .cancelable(true, true)
                                .positiveButton(context.getResources().getString(R.string.yes), new DroidDialog.onPositiveListener() {
                                    @Override
                                    public void onPositive(Dialog droidDialog) {
                                        Toasty.info(context, context.getResources().getString(R.string.thanks_for_your_helpo_rss), Toast.LENGTH_SHORT).show();
                                        RSSandAtomItem item_to_report = getItem(selectedPosition);
                                        RssErrorLinkThread rssErrorLinkThread =
                                                new RssErrorLinkThread(item_to_report.rss_url, item_to_report.countryPackageName);
                                        new Thread(rssErrorLinkThread).start();
                                        droidDialog.dismiss();
                                    }
                                })
                                .neutralButton(context.getResources().getString(R.string.cancel), new DroidDialog.onNeutralListener() {
                                    @Override
                                    public void onNeutral(Dialog droidDialog) {
                                        droidDialog.dismiss();
                                    }
                                })
                                .show();
                        break;
                    case R.id.page:
                        new DroidDialog.Builder(context)
                                .icon(R.drawable.ic_action_tick)
                                .title(context.getResources().getString(R.string.report_page))
                                .content(context.getResources().getString(R.string.areyousurethat))
                                .cancelable(true, true)
                                .positiveButton(context.getResources().getString(R.string.yes), new DroidDialog.onPositiveListener() {
                                    @Override
                                    public void onPositive(Dialog droidDialog) {
                                        Toasty.info(context, context.getResources().getString(R.string.thanks_for_your_helpo), Toast.LENGTH_SHORT).show();
                                        RSSandAtomItem item_to_report = getItem(selectedPosition);
                                        RssErrorLinkThread rssErrorLinkThread =
                                                new RssErrorLinkThread(item_to_report.home_url, item_to_report.countryPackageName);
                                        new Thread(rssErrorLinkThread).start();
                                        droidDialog.dismiss();
                                    }
                                })
                                .neutralButton(context.getResources().getString(R.string.cancel), new DroidDialog.onNeutralListener() {
                                    @Override
                                    public void onNeutral(Dialog droidDialog) {
                                        droidDialog.dismiss();
                                    }
                                })
                                .show();
                        break;

                }

                return false;
            }
        });
    }

    /**
     * Builds and shows a full-screen dialog around a WebView that loads url, with ad filtering, a
     * progress bar, an optional translate button and optional banner ads.
     */
    private void openPageDialog(String sourceName, String url) {
        android.app.AlertDialog.Builder builder =
                new android.app.AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_NoActionBar_FullScreen);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.alertwebview, null);
        builder.setView(dialogLayout);
        final LollipopFixedWebView webView = dialogLayout.findViewById(R.id.webView);
        Button translate = dialogLayout.findViewById(R.id.translate);
        // progressBar and adContainer are fields, so opening another page dialog repoints them at
        // the newer dialog's views.
        progressBar = dialogLayout.findViewById(R.id.pB1);
        adContainer = dialogLayout.findViewById(R.id.adView);
        webView.setWebViewClient(new WebViewClient() {
            // Ad checks are cached per URL for the life of this client. A stored null is read as
            // "not an ad". Concurrent, because WebView calls shouldInterceptRequest on several
            // threads.
            ConcurrentHashMap<String, Boolean> cache = new ConcurrentHashMap<>();

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs a script in the loaded page that hides the element with that id; void(0)
                // keeps the javascript URL from replacing the page.
                view.loadUrl("javascript:document.getElementById('blocked123456').style.display = 'none';void(0);");
                // Once visible, the translate button is hidden 15000 ms, that is 15 seconds, after
                // a page finishes loading.
                if (translate.getVisibility() == View.VISIBLE) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            translate.setVisibility(View.GONE);
                        }
                    }, 15000);
                }
            }

            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Boolean result;
                if (!cache.containsKey(url)) {
                    result = NewsAdBlocker.isAd(url);
                    cache.put(url, result);
                } else {
                    result = cache.get(url);
                    if (result == null) {
                        result = Boolean.FALSE;
                    }
                }
                // URLs judged to be ads get the empty response from NewsAdBlocker; all others load
                // normally.
                return result ? NewsAdBlocker.createEmptyResource() : super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link here and returning true keeps navigation inside this WebView
                // rather than handing it to another app.
                view.loadUrl(url);
                return true;
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Boolean result;
                if (!cache.containsKey(request.getUrl().toString())) {
                    result = NewsAdBlocker.isAd(request.getUrl().toString());
                    cache.put(request.getUrl().toString(), result);
                } else {
                    result = cache.get(request.getUrl().toString());
                    if (result == null) {
                        result = Boolean.FALSE;
                    }
                }
                return result ? NewsAdBlocker.createEmptyResource() : super.shouldInterceptRequest(view, request);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Cancelling and returning true suppresses the page's alert, confirm and prompt
                // dialogs; the page receives a cancel result.
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                result.cancel();
                return true;
            }


            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Shows the bar for any value below 100 and hides and resets it at 100, so it
                // reappears on each new load.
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
        // Cookies are accepted for the page, including third-party ones on Lollipop and later.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        EditText keyboardHack = dialogLayout.findViewById(R.id.keyboardHack);
        // The keyboard helper view in this layout is hidden for page browsing.
        keyboardHack.setVisibility(View.GONE);
        webView.getSettings()
                .setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.getSettings()
                .setSavePassword(true);
        webView.getSettings()
                .setSaveFormData(true);
        // LOAD_NO_CACHE makes each load go to the network.
        webView.getSettings()
                .setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(true);
        // The pictures preference, true by default, decides whether images load.
        if (APPPreferenceManager.getKeyBoolean("pictures", true)) {
            webView.getSettings().setLoadsImagesAutomatically(true);
        } else {
            webView.getSettings().setLoadsImagesAutomatically(false);
        }
        if (APPPreferenceManager.getKeyBoolean("mobile", true)) {
            webView.getSettings().setUserAgentString(mobileUserAgent);
        } else {
            webView.getSettings().setUserAgentString(desktopUserAgent);
        }

        usageCount = APPPreferenceManager.getKeyLong("USAGE_COUNT", 0);

        Boolean showTranslation = APPPreferenceManager.getKeyBoolean("show_translation", false);
        // The translate button appears only once the usage count exceeds 5 and the
        // show_translation preference is on.
        if (usageCount > 5 && showTranslation) {
            translate.setVisibility(View.VISIBLE);
        } else {
            translate.setVisibility(View.GONE);
        }

        translate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is nothing to translate before the page has a URL.
                if (webView.getUrl() == null) {
                    return;
                }
                String master_string = "";
                // translator must parse as a number; it indexes translatorsites split on the pipe
                // character, so "1" with "a|b" picks "b".
                if (NumberUtils.isNumber(APPStaticContext.appConfiguration.translator)) {
                    String[] _translators = APPStaticContext.appConfiguration.translatorsites.split("\\|");
                    int _translatorId = Integer.parseInt(APPStaticContext.appConfiguration.translator);
                    master_string = _translators[_translatorId];
                }
                String _towhat = APPPreferenceManager.getKeyString("targetlanguage", "en");
                try {

                    // [1] becomes the target language and [2] the URL-encoded page address; with
                    // "de" and a page address "a/b?c", [2] becomes "a%2Fb%3Fc".
                    master_string = master_string.replace("[1]", _towhat)
                            .replace("[2]", URLEncoder.encode(webView.getUrl(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    master_string = master_string.replace("[1]", _towhat)
                            .replace("[2]", webView.getUrl());
                }
                // The toast names the target language as resolved by
                // AppUtils.findTranslationLanguage.
                String lang = AppUtils.findTranslationLanguage(_towhat, context);
                Toasty.info(context, context.getResources().getString(R.string.translating) + "->" + lang)
                        .show();
                webView.loadUrl(master_string);
            }
        });
        webView.loadUrl(url);
        // Page ads show only when SHOWPAGEADMOB is on and the usage count exceeds
        // SHOWPAGEADMOB_COUNT, 5 by default.
        Boolean showPageAdmob = APPPreferenceManager.getKeyBoolean("SHOWPAGEADMOB", false);
        long showpageadmob_usagecount = APPPreferenceManager.getKeyLong("SHOWPAGEADMOB_COUNT", 5);
        if (showPageAdmob && usageCount > showpageadmob_usagecount) {
            // Called only after adContainer has been assigned above, which showAds depends on.
            showAds();
        }
        android.app.AlertDialog alertDialog = builder.show();

        // Returning true consumes every key, so back never closes the dialog directly; releasing
        // back opens the bottom menu, whose close action ends the dialog.
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) { //Back key pressed
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        showBottomMenu(alertDialog, webView);

                    }
                }
                return true; // Do not dismiss the dialog for other key events
            }
        });


        WindowManager.LayoutParams params = alertDialog.getWindow()
                .getAttributes();
        // A dim amount of 0 leaves the screen behind undimmed.
        params.dimAmount = 0f;
        alertDialog.getWindow()
                .setAttributes(params);
        alertDialog.getWindow()
                .addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        // Re-reads the window's attributes after the flag change, so the size update below starts
        // from them before stretching the window to the parent in both directions.
        params.copyFrom(alertDialog.getWindow()
                .getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        alertDialog.getWindow()
                .setAttributes(params);
    }

    /**
     * Adds a group and refilters at once.
     */
    public void addGroupFilter(String name) {
        groupfilter.put(name, true);
        filterData();
    }

    /**
     * Resets filteredItems to items only when there is no search and RSS-only is off; group
     * filters are not checked and no change is notified.
     */
    public void clearFilter() {
        if (lastSearchKeyword.length() == 0 && !showOnlyRSS) {
            filteredItems = items;
        }
    }

    /**
     * Rebuilds filteredItems from items. The first matching branch per item decides: RSS-only with
     * search, RSS-only alone, search alone, or group filter alone; each then applies the group
     * rules. With no filter of any kind the loop adds nothing and items is used directly.
     */
    public void filterData() {

        filteredItems = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (showOnlyRSS && lastSearchKeyword.length() > 0) {
                if (items.get(i).rss_url != null && items.get(i).rss_url.length() > 0) {
                    // Case-insensitive substring test on name or home_url, so "post" matches "The
                    // Post".
                    if (items.get(i).name.toUpperCase()
                            .contains(lastSearchKeyword.toUpperCase()) || items.get(i).home_url.toUpperCase()
                            .contains(lastSearchKeyword.toUpperCase())) {
                        // Let's filter the groups
                        if (groupfilter.size() != 0) {
                            // With the all_groups key present every group passes; otherwise the
                            // item's group must be a key. Example: filter {News} over items in
                            // groups News and Sport keeps only the News item.
                            if (groupfilter
                                    .get(context.getResources().getString(R.string.all_groups)) == null) {
                                String listgroupname = items.get(i).group;
                                if (groupfilter.get(listgroupname) != null) {
                                    filteredItems.add(items.get(i));
                                }
                            } else {
                                filteredItems.add(items.get(i));
                            }
                        } else {
                            filteredItems.add(items.get(i));
                        }

                    }
                }
            } else if (showOnlyRSS && !(lastSearchKeyword.length() > 0)) {
                // Here rss_url is trimmed before the length test, so an all-space URL counts as no
                // feed.
                if (items.get(i).rss_url != null && items.get(i).rss_url.trim()
                        .length() > 0) {
                    if (groupfilter.size() != 0) {
                        if (groupfilter
                                .get(context.getResources().getString(R.string.all_groups)) == null) {
                            String listgroupname = items.get(i).group;
                            if (groupfilter.get(listgroupname) != null) {
                                filteredItems.add(items.get(i));
                            }
                        } else {
                            filteredItems.add(items.get(i));
                        }
                    } else {
                        filteredItems.add(items.get(i));
                    }

                }
            } else if (lastSearchKeyword.length() > 0) {

                if (items.get(i).name.toUpperCase()
                        .contains(lastSearchKeyword.toUpperCase()) || items.get(i).home_url.toUpperCase()
                        .contains(lastSearchKeyword.toUpperCase())) {
                    if (groupfilter.size() != 0) {
                        if (groupfilter
                                .get(context.getResources().getString(R.string.all_groups)) == null) {
                            String listgroupname = items.get(i).group;
                            if (groupfilter.get(listgroupname) != null) {
                                filteredItems.add(items.get(i));
                            }
                        } else {
                            filteredItems.add(items.get(i));
                        }
                    } else {
                        filteredItems.add(items.get(i));
                    }
                }
            } else if (groupfilter.size() > 0) {
                String key = context.getResources().getString(R.string.all_groups);
                String track = items.get(i).group;
                if (groupfilter.get(key) != null) {
                    filteredItems.add(items.get(i));
                } else if (groupfilter.get(track)
                        != null) {
                    filteredItems.add(items.get(i));
                }
            }

        }
        // No search, no RSS-only and no groups: the loop added nothing, so the master list is
        // shown as it is.
        if (!showOnlyRSS && !(lastSearchKeyword.length() > 0) && groupfilter.size() == 0) {

            filteredItems = items;
        }
        // Tells the ListView to redraw from the new filteredItems.
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        // Counts the filtered rows, not the master list.
        return filteredItems.size();
    }

    @Override
    @Nullable
    public RSSandAtomItem getItem(int position) {
        // position is an index into filteredItems, not into items.
        return filteredItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    public String getLastSearchKeyword() {
        return lastSearchKeyword;
    }

    /**
     * Standard view holder reuse: a new row inflates the layout and caches its views in the row's
     * tag; a recycled row reads them back.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final RSSandAtomItem item = getItem(position);
        final FavItemViewHolder holder;
        if (convertView == null) {
            holder = new FavItemViewHolder();
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.countryrssitem_fav, parent, false);
            holder.more = convertView.findViewById(R.id.more);
            holder.content = convertView.findViewById(R.id.content);
            holder.title = convertView.findViewById(R.id.title);
            holder.desc = convertView.findViewById(R.id.desc);
            // The RSS icon lives in the view with id date.
            holder.rssIcon = convertView.findViewById(R.id.date);
            holder.image = convertView.findViewById(R.id.image);
            holder.country = convertView.findViewById(R.id.country);
            convertView.setTag(holder);
        } else {
            holder = (FavItemViewHolder) convertView.getTag();

        }

        holder.title.setText(item.name);

        holder.content.setText(item.group);
        // RSS rows get the RSS icon, whose tag carries the position for showItemMenu; other rows
        // get the no-RSS icon, which only shows a warning.
        if (item.rss_url != null && item.rss_url.length() > 0) {
            holder.rssIcon.setImageResource(R.drawable.rss);
            holder.rssIcon.setTag(position);
            holder.rssIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showItemMenu(v);
                }
            });
        } else {
            holder.rssIcon.setImageResource(R.drawable.no_rss);
            holder.rssIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toasty.warning(context, context.getResources().getString(R.string.no_rss_feed)).show();
                }
            });

        }

        // Tag and listener are set on every bind because recycled rows are rebound to new
        // positions.
        holder.more.setTag(position);
        holder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showItemMenu(v);
            }
        });
        // The image view is hidden for every row.
        holder.image.setVisibility(View.GONE);
        holder.country.setText(item.country);
        return convertView;
    }

    public boolean isShowOnlyRSS() {
        return showOnlyRSS;
    }

    public void removeGroupFilter(String name) {
        groupfilter.remove(name);
        filterData();
    }

    /**
     * Replaces the master list and refilters; the list object is held, not copied.
     */
    public void setData(ArrayList<RSSandAtomItem> data) {
        this.items = data;
        filterData();
    }

    /**
     * Sets the search text and refilters immediately.
     */
    public void setLastSearchKeyword(String lastSearchKeyword) {
        this.lastSearchKeyword = lastSearchKeyword;
        filterData();
    }

    /**
     * Switches the RSS-only filter and refilters immediately.
     */
    public void setShowOnlyRSS(boolean showOnlyRSS) {
        this.showOnlyRSS = showOnlyRSS;
        filterData();
    }

    /**
     * Adds one banner to adContainer, which openPageDialog must have assigned; same gates as
     * addAdBanner. With ADMOB off, any earlier banners are hidden and destroyed instead.
     */
    public void showAds() {
        if (APPPreferenceManager.getKeyBoolean("FORCEADSREMOVAL", false)) {
            return;
        }
        if (!APPPreferenceManager.getKeyBoolean("ENABLEADS", true)) {
            return;
        }
        if (APPPreferenceManager.getKeyBoolean("ADMOB", true)) {
            // An already filled container is left alone, so repeat calls add at most one banner.
            if (adContainer.getChildCount() > 0) {
                return;
            }
            switch (APPPreferenceManager.getKeyString("ADMOB_TYPE", "admob")) {
                case "admob":
                    adView = new AdView(context);
                    adView.setAdUnitId(context.getString(R.string.banner_ad_unit_id));
                    // Create an ad request.
                    AdRequest adRequest = new AdRequest.Builder().build();

                    AdSize adSize = getSmartBannerSize();
                    adView.setAdSize(adSize);
                    adContainer.addView(adView);
                    adView.loadAd(adRequest);
                    // Set after loadAd; makes the banner visible once an ad arrives.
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
            // With the ADMOB preference off, banners from an earlier call are hidden and
            // destroyed; both fields keep their references.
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
     * Bottom sheet opened by the back key over the page dialog; its actions translate, share or
     * close the page.
     */
    public void showBottomMenu(android.app.AlertDialog alertDialog, WebView webView) {
        new BottomSheetMenu.Builder(alertDialog.getContext(), new BottomSheetMenu.BottomSheetMenuListener() {
            @Override
            public void onBottomSheetMenuItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    // Same translation steps as the translate button in openPageDialog, using the
                    // current page address.
                    case R.id.action_translate:
                        // There is nothing to translate before the page has a URL.
                        if (webView.getUrl() == null) {
                            break;
                        }
                        String master_string = "";
                        if (NumberUtils.isNumber(APPStaticContext.appConfiguration.translator)) {
                            String[] _translators = APPStaticContext.appConfiguration.translatorsites.split("\\|");
                            int _translatorId = Integer.parseInt(APPStaticContext.appConfiguration.translator);
                            master_string = _translators[_translatorId];
                        }
                        String _towhat = APPPreferenceManager.getKeyString("targetlanguage", "en");
                        try {

                            master_string = master_string.replace("[1]", _towhat)
                                    .replace("[2]", URLEncoder.encode(webView.getUrl(), "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            master_string = master_string.replace("[1]", _towhat)
                                    .replace("[2]", webView.getUrl());
                        }
                        String lang = AppUtils.findTranslationLanguage(_towhat, context);
                        Toasty.info(context, context.getResources().getString(R.string.translating) + "->" + lang)
                                .show();
                        webView.loadUrl(master_string);
                        break;
                    // Shares the current page address followed by an app store link for the
                    // package named by UPDATEPACKAGENAME, or this app's package when that
                    // preference is absent.
                    case R.id.action_share:

                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        // Opens the chooser as a new document task.
                        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        String shareSub = context.getResources().getString(R.string.read_this_news);
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
                        String _packagename =
                                APPPreferenceManager.getKeyString("UPDATEPACKAGENAME", APPStaticContext.AppContext.getPackageName());
                        // Without a loaded page address only the store link is shared.
                        if (webView.getUrl() != null) {
                            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                    webView.getUrl() + " " + "[ https://play.google.com/store/apps/details?id=" + _packagename + " ]");
                        } else {
                            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                    "[ https://play.google.com/store/apps/details?id=" + _packagename + " ]");
                        }
                        context.startActivity(
                                Intent.createChooser(sharingIntent, context.getString(R.string.share_link_news)));
                        break;
                    case R.id.action_close:
                        // The WebView is destroyed before the dialog closes, so it must not be
                        // used afterwards.
                        webView.destroy();
                        alertDialog.dismiss();
                        break;
                }
            }

            @Override
            public void onCreateBottomSheetMenu(MenuInflater menuInflater, Menu menu) {
                // usageCount comes from the last openPageDialog call; more than 5 gives the menu
                // that includes translation.
                if (usageCount > 5) {
                    menuInflater.inflate(R.menu.option_bottom_alert, menu);
                } else {
                    menuInflater.inflate(R.menu.option_bottom_alert_no_translate, menu);
                }
            }
        }).show();
    }

    /**
     * Public entry for opening a row menu from outside, with the position given directly.
     */
    public void showMenu(Integer itemResult, View v) {
        showItemMenuAt(itemResult, v);
    }

    /**
     * Implemented by the owner to hear about deletions.
     */
    public interface AdapterCallback {
        void onItemRemoved();
    }

    /**
     * Row views cached in each row's tag by getView.
     */
    private static class FavItemViewHolder {
        TextView title;
        TextView desc;
        TextView content;
        ImageView rssIcon;
        TextView country;
        ImageView image;
        ImageView more;
    }

    /**
     * Posts a description of a saved page to the server; runs on a background thread and keeps the
     * item it was built with.
     */
    public class PageOpenThread implements Runnable {
        RSSandAtomItem item;

        PageOpenThread(RSSandAtomItem _item) {
            try {
                item = _item;
            } catch (Exception e) {

            }
        }

        /**
         * Encodes pageitem as UTF-8, then as URL-safe Base64 without line breaks, and posts it as
         * the form field data, so non-ASCII titles pass form encoding intact.
         */
        public void insertPageItem(String pageitem) {
            byte[] pageItemBytes = new byte[0];
            try {
                pageItemBytes = pageitem.getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
            }
            String encodedDesc = Base64.encodeToString(pageItemBytes, Base64.URL_SAFE | Base64.NO_WRAP);
            StringBuilder sb = new StringBuilder();
            // The endpoint joins the configured scheme and domain around fixed pieces of host and
            // path.
            sb.append(APPStaticContext.appConfiguration.http)
                    .append("://www.")
                    .append(APPStaticContext.appConfiguration.domain)
                    .append(".com/newspapers/insertnpdbfcmPageHomeUTFDesc.php");
            String json_url = sb.toString();
            try {
                URL url = new URL(json_url);
                URLConnection conn = url.openConnection();
                conn.setDoOutput(true);
                try (OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream())) {
                    String data = URLEncoder.encode("data", "UTF-8") + "=" + URLEncoder.encode(encodedDesc, "UTF-8");
                    wr.write(data);
                    wr.flush();
                }
                // Reading the response to the end completes the exchange; the lines are discarded
                // and any exception is dropped.
                try (BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    String line;
                    while ((line = rd.readLine()) != null) {

                    }
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void run() {
            // UID defaults to an empty string when the preference is unset.
            String UID = APPPreferenceManager.getKeyString("UID", "");
            // Pipes in the name become hyphens so the record keeps its field boundaries; "A|B"
            // becomes "A-B".
            String _title = item.name.replace('|', '-');

            // Nine fields, each followed by a pipe: package name, title, home_url twice, UID, 1 or
            // 0 for isPage, home_url again and two empty fields.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(item.countryPackageName)
                    .append("|")
                    .append(_title)
                    .append("|")
                    .append(item.home_url)
                    .append("|")
                    .append(item.home_url)
                    .append("|")
                    .append(UID)
                    .append("|")
                    .append(item.isPage ? "1" : "0")
                    .append("|")
                    .append(item.home_url)
                    .append("|")
                    .append("")
                    .append("|")
                    .append("")
                    .append("|");
            String pageItem = stringBuilder.toString();
            insertPageItem(pageItem);

        }
    }

    /**
     * Reports one link as broken together with a package name; used for both feed and home page
     * reports.
     */
    public class RssErrorLinkThread implements Runnable {
        String link;
        String packageName;

        RssErrorLinkThread(String _link, String _packageName) {
            link = _link;
            packageName = _packageName;

        }

        @Override
        public void run() {
            StringBuilder sb = new StringBuilder();
            sb.append(APPStaticContext.appConfiguration.http)
                    .append("://www.")
                    .append(APPStaticContext.appConfiguration.domain)
                    .append(".com/brokenlink/report_homepage_rss.php");
            String json_url = sb.toString();
            try {
                // String.valueOf turns a null link or package name into the text "null" before
                // encoding.
                String data = "app=" + URLEncoder.encode(String.valueOf(packageName), "UTF-8") + "&link=" + URLEncoder.encode(String.valueOf(link), "UTF-8");
                URL url = new URL(json_url);
                URLConnection conn = url.openConnection();
                conn.setDoOutput(true);
                try (OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream())) {
                    wr.write(data);
                    wr.flush();
                }
                // The response is read to the end and discarded; failures are silently dropped.
                try (BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    String line;
                    while ((line = rd.readLine()) != null) {

                    }
                }
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Loads and parses one feed, reusing feedCache by rss_url, then posts one Message to handler:
     * what 1 with the source details, or what 2 if anything threw.
     */
    public class RssLoadThread implements Runnable {
        RSSandAtomItem item;

        RssLoadThread(RSSandAtomItem _item) {
            try {
                item = _item;
            } catch (Exception e) {

            }
        }

        @Override
        public void run() {
            Message m = new Message();
            try {
                // Writes the shared feed field directly; a cache hit skips the network and still
                // reports what 1.
                feed = feedCache.get(item.rss_url);
                if (feed == null) {
                    URL url = new URL(item.rss_url);
                    URLConnection connection = url.openConnection();
                    // Bounded, so a server that never answers ends in what = 2 and the HUD goes.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    try (InputStream inputStream = connection.getInputStream()) {
                        // try-with-resources closes the stream whether or not parsing succeeds; a
                        // parse failure reaches the catch and becomes what 2.
                        feed = EarlParser.parseOrThrow(inputStream, 0);
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("source", item.name);
                    bundle.putString("source_url", item.home_url);
                    bundle.putString("source_rss_url", item.rss_url);
                    bundle.putString("group", item.group);
                    bundle.putString("country", item.country);
                    bundle.putString("countryPackageName", item.countryPackageName);
                    bundle.putBoolean("custom", item.custom);
                    m.setData(bundle);
                    m.what = 1;
                    // Cached only after a successful parse, so a failed feed is fetched again next
                    // time.
                    feedCache.put(item.rss_url, feed);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("source", item.name);
                    bundle.putString("source_url", item.home_url);
                    bundle.putString("source_rss_url", item.rss_url);
                    bundle.putString("group", item.group);
                    bundle.putString("country", item.country);
                    bundle.putBoolean("custom", item.custom);
                    bundle.putString("countryPackageName", item.countryPackageName);
                    m.setData(bundle);
                    m.what = 1;
                }
            } catch (Exception e) {
                // Any failure, including a bad URL, a timeout or a parse error, ends here.
                m.what = 2;

            }
            // Hands the result to the handler's thread, where the dialog is built and the HUD
            // dismissed.
            handler.sendMessage(m);
        }
    }

}
