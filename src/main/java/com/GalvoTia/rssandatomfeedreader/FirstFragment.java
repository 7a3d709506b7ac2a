/*
 * Shows the user's saved feed sources as a filterable list, and lets the user add a custom source,
 * check a site or feed, and update the app. On view creation it loads the sources into the shared
 * APPStaticContext.list and builds one group chip per distinct group. The search box, RSS-only
 * checkbox and chips are wired to FavItemListAdapter filters. The add dialog starts background
 * Runnables that check a page or feed and report back to messageHandler as Messages with what 5 or
 * 6. Saving appends to the shared list, writes it out, refreshes the screen and posts the new
 * source to a server.
 */
package com.GalvoTia.rssandatomfeedreader;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.GalvoTia.defaults.configuration.APPPreferenceManager;
import com.GalvoTia.defaults.configuration.APPStaticContext;
import com.GalvoTia.rssandatomfeedreader.adapters.FavItemListAdapter;
import com.GalvoTia.rssandatomfeedreader.datastructure.RSSandAtomItem;
import com.einmalfel.earl.EarlParser;
import com.einmalfel.earl.Feed;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.smaato.sdk.banner.ad.BannerAdSize;
import com.smaato.sdk.banner.widget.BannerError;
import com.smaato.sdk.banner.widget.BannerView;

import es.dmoral.toasty.Toasty;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.LinkedHashMap;

import mehdi.sakout.fancybuttons.FancyButton;

import org.apache.commons.lang3.text.WordUtils;

public class FirstFragment extends Fragment implements SearchView.OnQueryTextListener,OnUpdate,FavItemListAdapter.AdapterCallback {
    /**
     * Holds the most recently attached or resumed instance, so the save handler can refresh the
     * live screen through it.
     */
    public static FirstFragment staticContext;
    /**
     * Taken from the container in onCreateView and used for dialogs, toasts, the adapter and ad
     * views.
     */
    Context context;
    RelativeLayout hasFavsLayout;
    RelativeLayout noFavsLayout;
    LinearLayout groupListLayout;
    private SearchView searchView;
    private CheckBox onlyRssCheckBox;
    ListView countryItemsList;
    FavItemListAdapter favItemAdapter;
    Button addPredefinedButton;
    Button addCustomButton;
    ChipGroup groupChipGroup;
    HorizontalScrollView groupScrollView;
    FancyButton showFilterButton;
    AdView adView;
    BannerView smaatoBannerView;
    FancyButton updateButton;
    FancyButton updateHasButton;
    /**
     * Set by showUpdateButtons from the installed package, or "0" if lookup fails; read later by
     * the delayed update dialog.
     */
    String currentVersion;
    /**
     * Set by showUpdateButtons from the stored VERSION preference, which defaults to "0" when
     * absent.
     */
    String latestVersion;
    /**
     * Assigned only when showCustomItemAdd shows the dialog; the cancel and save handlers dismiss
     * it through this field after that.
     */
    AlertDialog customItemDialog;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment, so
     * worker threads send their results here and the toasts run on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            // Code 5 comes from checkURLThread and carries only "result"; code 6 comes from
            // parseRSSThread and adds the "item" count on success.
            if (msg.what == 5) {
                boolean working = msg.getData().getBoolean("result");
                if (working) {
                    Toasty.info(context, getString(R.string.website_working), Toast.LENGTH_SHORT).show();
                } else {
                    Toasty.error(context, getString(R.string.website_is_not_working), Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == 6) {
                Bundle bundle = msg.getData();
                boolean working = bundle.getBoolean("result");
                if (working) {
                    // Present only when the feed parsed, so it is read inside the success branch.
                    int items = bundle.getInt("item");
                    // For a feed with 25 items this shows the working text followed by "[25] " and
                    // the items label.
                    Toasty.info(context, getString(R.string.rss_atom_working) + "[" + items + "] " + getString(R.string.items), Toast.LENGTH_SHORT).show();
                } else {
                    Toasty.error(context, getString(R.string.rss_atom_not_working), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
    @Override
    public void onAttach(@NonNull Context context) {
        // Set before super so the instance is registered as soon as it is attached.
        staticContext=this;
        super.onAttach(context);
    }
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // The view's context is kept for later use, because the handlers below run long after this
        // call.
        context=container.getContext();
        return inflater.inflate(R.layout.fragment_first, container, false);
    }
    /**
     * Called by the adapter after a removal; it switches between the empty and non-empty layouts
     * from the size of the shared list.
     */
    @Override
    public void onItemRemoved() {
        if(APPStaticContext.list.size()==0) {
            noFavsLayout.setVisibility(View.VISIBLE);
            hasFavsLayout.setVisibility(View.GONE);
        }
        else {
            noFavsLayout.setVisibility(View.GONE);
            hasFavsLayout.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public boolean onQueryTextChange(String newText) {
        // A keyword of only spaces counts as empty, and an empty keyword clears the adapter's
        // search filter.
        if(newText.trim().length()>0) {
            if(countryItemsList.getAdapter()!=null) {
                ((FavItemListAdapter) countryItemsList.getAdapter()).setLastSearchKeyword(newText);
            }
            else {
                ((FavItemListAdapter) countryItemsList.getAdapter()).setLastSearchKeyword("");
            }
        }
        else {
            ((FavItemListAdapter) countryItemsList.getAdapter()).setLastSearchKeyword("");
        }
        // Returning false leaves the default SearchView behaviour in place.
        return false;
    }
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Same filtering as typing: a blank query clears the keyword, any other query becomes it.
        if(query.trim().length()>0) {
            if(countryItemsList.getAdapter()!=null) {
                ((FavItemListAdapter) countryItemsList.getAdapter()).setLastSearchKeyword(query);
            }
            else {
                ((FavItemListAdapter) countryItemsList.getAdapter()).setLastSearchKeyword("");
            }
        }
        else {
            ((FavItemListAdapter) countryItemsList.getAdapter()).setLastSearchKeyword("");
        }
        return false;
    }
    @Override
    public void onResume() {
        // Re-registers this instance, so the save path refreshes the fragment the user is looking
        // at.
        staticContext = this;
        super.onResume();
    }
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hasFavsLayout = view.findViewById(R.id.hasfavs);
        noFavsLayout = view.findViewById(R.id.nofavs);
        updateButton = view.findViewById(R.id.update);
        updateHasButton = view.findViewById(R.id.update_has);
        // Must run before the layout choice and before the adapter is built, because both read
        // APPStaticContext.list.
        readFavsFromFile();
        if (APPStaticContext.list.size() == 0) {
            noFavsLayout.setVisibility(View.VISIBLE);
            hasFavsLayout.setVisibility(View.GONE);
        } else {
            noFavsLayout.setVisibility(View.GONE);
            hasFavsLayout.setVisibility(View.VISIBLE);
        }
        groupListLayout = view.findViewById(R.id.grouplist);
        groupChipGroup = view.findViewById(R.id.groupchip);
        //Add page button
        addPredefinedButton = view.findViewById(R.id.addpredefined);
        // Clearing the transformation method stops the button from forcing its label to all
        // capitals.
        addPredefinedButton.setTransformationMethod(null);
        addPredefinedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavHostFragment.findNavController(FirstFragment.this).navigate(R.id.action_FirstFragment_to_SecondFragment);
            }
        });
        addCustomButton = view.findViewById(R.id.addcustom);
        addCustomButton.setTransformationMethod(null);
        addCustomButton.setOnClickListener(v -> showCustomItemAdd());
        //Search results
        searchView = view.findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getString(R.string.searchhint_news));
        // Not focusable, so the keyboard does not open as soon as the screen appears.
        searchView.setFocusable(false);
        countryItemsList = view.findViewById(R.id.countryitems);
        onlyRssCheckBox = view.findViewById(R.id.onlyrsscheck);
        // Looks the adapter up at click time and skips the filter if none is set yet.
        onlyRssCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(countryItemsList.getAdapter()!=null) {
                    ((FavItemListAdapter) countryItemsList.getAdapter()).setShowOnlyRSS(isChecked);
                }
            }
        });

        // The adapter gets the shared list and this fragment as its callback, which is how
        // onItemRemoved and the long-click menu reach back here.
        favItemAdapter = new FavItemListAdapter(APPStaticContext.list, context,this);
        // Group filter chips
        LinkedHashMap<String, Boolean> hmap = new LinkedHashMap<>();
        hmap.put(getString(R.string.all_groups), true);
        for (int i = 0; i < APPStaticContext.list.size(); i++) {
            // A name already present returns non-null and is skipped, so each group gets one chip.
            if (hmap.get(APPStaticContext.list.get(i).group) == null) {
                hmap.put(APPStaticContext.list.get(i).group, true);
            }
        }
        for (String name : hmap.keySet()) {
            final Chip chip = (Chip)getLayoutInflater().inflate(R.layout.layout_single_chip, groupChipGroup, false);
            chip.setText(name);
            chip.setClickable(true);
            chip.setCheckable(true);
            chip.setTextColor(getResources().getColor(R.color.black));
            chip.setChipBackgroundColor(getResources().getColorStateList(R.color.bg_chip_state_list));
            chip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each chip toggles its own label in the adapter's group filter; the adapter
                    // is read at click time, and it is set just below before any click can happen.
                    if(isChecked) {
                        ((FavItemListAdapter) countryItemsList.getAdapter()).addGroupFilter(chip.getText().toString());
                    }
                    else {
                        ((FavItemListAdapter)countryItemsList.getAdapter()).removeGroupFilter(chip.getText().toString());
                    }
                }
            });
            groupChipGroup.addView(chip);
        }
        // Set only after the chips exist, because their listeners and the checkbox read the
        // adapter from the list view.
        countryItemsList.setAdapter(favItemAdapter);
        countryItemsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                ((FavItemListAdapter)countryItemsList.getAdapter()).showMenu(i,view);
                // Returning false leaves the long click unconsumed after the adapter's menu is
                // shown.
                return false;
            }
        });
        showFilterButton = view.findViewById(R.id.showfilter);
        groupScrollView = view.findViewById(R.id.scroll_group);
        showFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips the group chip row between shown and gone.
                if(groupScrollView.getVisibility()==View.GONE) {
                    groupScrollView.setVisibility(View.VISIBLE);
                }
                else {
                    groupScrollView.setVisibility(View.GONE);
                }
            }
        });
        // Must come before the check below, because it sets the update button's visibility and the
        // version fields the dialog uses.
        showUpdateButtons();
        if(updateButton.getVisibility()==View.VISIBLE && APPStaticContext.appConfiguration.forceupdate)
        {
            // The forced update dialog waits five seconds on the main thread. The isAdded and
            // isFinishing check stops it from opening if the user has left the screen by then.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(isAdded() && !requireActivity().isFinishing()) {
                        showUpdateDialog(currentVersion,latestVersion);
                    }
                }
            },5000);
        }
    }
    /**
     * Shows both versions in the title, for example "(1.2->1.3)". Yes either downloads the APK
     * through UpdateApp or opens the store page, the same choice the update buttons make.
     */
    private void showUpdateDialog(String currentVersion,String newVersion)
    {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        String updateString=getString(R.string.update_available_news) + " ("+currentVersion+"->"+newVersion+")";
        builder.setTitle(updateString);
        String updateMessage=getString(R.string.do_you_want_update);
        builder.setMessage(updateMessage);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (APPStaticContext.appConfiguration.serverupdate) {
                    // The download address is built from configuration as http, then "://", the
                    // domain, ".com/update/", the update name and ".apk".
                    new UpdateApp(context).execute(APPStaticContext.appConfiguration.http + "://" + APPStaticContext.appConfiguration.domain + ".com/update/" + APPStaticContext.appConfiguration.update + ".apk");
                } else {
                    // The stored package name wins; the app's own package is the fallback, so the
                    // store page opens for this app when nothing is stored.
                    String packageName = APPPreferenceManager.getKeyString("UPDATEPACKAGENAME", APPStaticContext.AppContext.getPackageName());
                    openUrl("market://details?id=" + packageName);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        androidx.appcompat.app.AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Any Throwable is caught, for example when no app handles the market scheme. The error toast
     * shows only while the activity is still alive.
     */
    private void openUrl(String url) {
        try {
            Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
            marketLaunch.setData(Uri.parse(url));
            startActivity(marketLaunch);
        } catch (Throwable ignored) {
            if(getActivity()!=null && !getActivity().isFinishing()) {
                Toasty.error(context, getString(R.string.google_play_hata_news), Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Three preferences can block ads: forced removal, ads turned off, or the ADMOB switch off.
     * Each of these returns before any view is added.
     */
    private void addAdBanner(LinearLayout layoutLinear) {
        if(APPPreferenceManager.getKeyBoolean("FORCEADSREMOVAL",false))
        {
            return;
        }
        if(!APPPreferenceManager.getKeyBoolean("ENABLEADS",true))
        {
            return;
        }
        if(!APPPreferenceManager.getKeyBoolean("ADMOB",true))
        {
            return;
        }
        String adtype = APPPreferenceManager.getKeyString("ADMOB_TYPE", "admob");
        // ADMOB_TYPE picks the network, defaulting to "admob"; any other value matches neither
        // case and adds nothing.
        switch (adtype) {
            case "smaato":
                smaatoBannerView = new BannerView(context);
                smaatoBannerView.loadAd(context.getString(R.string.smaato_ads), BannerAdSize.XX_LARGE_320x50);
                // All Smaato callbacks are left empty, so a failed or expired banner gives no
                // feedback here.
                smaatoBannerView.setEventListener(new BannerView.EventListener() {
                    @Override
                    public void onAdLoaded(@NonNull BannerView smaatoBannerView) {
                    }
                    @Override
                    public void onAdFailedToLoad(@NonNull BannerView smaatoBannerView, @NonNull BannerError smaatoBannerError) {
                    }
                    @Override
                    public void onAdImpression(@NonNull BannerView smaatoBannerView) {
                    }
                    @Override
                    public void onAdClicked(@NonNull BannerView smaatoBannerView) {
                    }
                    @Override
                    public void onAdTTLExpired(@NonNull BannerView smaatoBannerView) {
                    }
                });
                layoutLinear.addView(smaatoBannerView);
                break;
            case "admob":
                adView = new AdView(context);
                adView.setAdUnitId(context.getString(R.string.banner_ad_unit_id));
                AdRequest adRequest = new AdRequest.Builder().build();
                AdSize adSize = AdSize.SMART_BANNER;
                adView.setAdSize(adSize);
                // The view is added before loading, and the listener shows it once an ad arrives.
                layoutLinear.addView(adView);
                adView.loadAd(adRequest);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        adView.setVisibility(View.VISIBLE);
                    }
                });

                break;
        }
    }
    /**
     * Sends a HEAD request with the given timeout in milliseconds for both connecting and reading.
     * Codes 200 to 399 count as reachable, so a 301 gives true and a 404 false. Any IOException,
     * including a malformed address, gives false.
     */
    public static boolean pingURL(String url, int timeout) {
        url = url.replaceFirst("^https", "http");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("HEAD");
            int responseCode = connection.getResponseCode();
            // Redirect codes count as working, so a site that moved still passes.
            return (200 <= responseCode && responseCode <= 399);
        } catch (IOException exception) {
            return false;
        }
    }
    /**
     * Replaces the shared list with the stored favourites and rebuilds the shared hash list at the
     * same moment, so both reflect one load.
     */
    public void readFavsFromFile() {
        APPStaticContext.list = AppUtils.loadFavs();
        APPStaticContext.hashlist = AppUtils.createHashMapList();
    }

    /**
     * Builds the full-screen add dialog. The two check buttons start worker threads that report to
     * messageHandler. Save stays disabled until name, group and site address are all non-blank,
     * and the dialog is shown last so customItemDialog is set before any button can dismiss it.
     */
    public void showCustomItemAdd() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.Theme_AppCompat_Light_NoActionBar_FullScreen);
        builder.setTitle(R.string.add_custom_source);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.alert_custom_add, null);
        builder.setView(view);
        FancyButton cancelButton = view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customItemDialog.dismiss();
            }
        });
        FancyButton checkrssButton = view.findViewById(R.id.checkrss);
        EditText rssEditText = view.findViewById(R.id.rss);
        checkrssButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blank input starts no thread; the text is passed untrimmed to the parser.
                if(rssEditText.getText().toString().trim().length()>0)
                {
                    parseRSSThread parseRSSThread=new parseRSSThread(rssEditText.getText().toString());
                    Thread thread = new Thread(parseRSSThread);
                    thread.start();
                }
            }
        });
        EditText urlEditText = view.findViewById(R.id.url);
        FancyButton checkurlButton = view.findViewById(R.id.checkurl);
        checkurlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The site check runs pingURL with a five-second timeout on its own thread and
                // posts message 5.
                if(urlEditText.getText().toString().trim().length()>0)
                {
                    checkURLThread checkURLThread=new checkURLThread(urlEditText.getText().toString());
                    Thread thread = new Thread(checkURLThread);
                    thread.start();
                }
            }
        });
        FancyButton saveButton = view.findViewById(R.id.save);
        EditText nameEditText = view.findViewById(R.id.name);
        EditText groupEditText = view.findViewById(R.id.group);
        EditText countryEditText =view.findViewById(R.id.country);
        // Starts disabled; the three text watchers below enable it only when name, group and site
        // address all have non-space text.
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name_string = nameEditText.getText().toString().trim();
                String group_string = groupEditText.getText().toString().trim();
                String url_string = urlEditText.getText().toString().trim();
                String rss_string = rssEditText.getText().toString().trim();
                if (url_string.trim().length() > 0 && (!url_string.toUpperCase().startsWith("HTTP"))) {
                    Toasty.error(context, getString(R.string.please_enter_valid_web_address), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (rss_string.trim().length() > 0 && (!rss_string.toUpperCase().startsWith("HTTP"))) {
                    Toasty.error(context, getString(R.string.please_enter_valid_web_address_rss), Toast.LENGTH_SHORT).show();
                    return;
                }
                String country_string = countryEditText.getText().toString().trim();
                RSSandAtomItem rssandatomItem = new RSSandAtomItem();
                // capitalizeFully lowercases and then capitalizes each word, so "bbc WORLD" is
                // stored as "Bbc World".
                rssandatomItem.name = WordUtils.capitalizeFully(name_string);
                rssandatomItem.group = WordUtils.capitalizeFully(group_string);
                rssandatomItem.home_url = url_string;
                rssandatomItem.rss_url = rss_string;
                rssandatomItem.country = country_string;
                rssandatomItem.key = rssandatomItem.name + rssandatomItem.home_url + rssandatomItem.group;
                rssandatomItem.custom = true;
                // The item is added to the shared list and then the whole list is written, so the
                // stored copy matches memory before the screen refreshes.
                APPStaticContext.list.add(rssandatomItem);
                AppUtils.writeFavs(APPStaticContext.list);
                if(FirstFragment.staticContext!=null)
                {
                    FirstFragment.staticContext.update();
                }
                // The server report runs on its own thread after the local save, so a slow or
                // failed post does not hold up the dialog.
                RssAddLinkThread rssAddLinkThread = new RssAddLinkThread(rssandatomItem.home_url, rssandatomItem.rss_url, rssandatomItem.country);
                Thread linkthread = new Thread(rssAddLinkThread);
                linkthread.start();
                customItemDialog.dismiss();
            }
        });
        nameEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // The same three-field test is repeated in each watcher, so editing any one of the
                // fields re-checks all of them.
                if (nameEditText.getText().toString().trim().length() > 0 && groupEditText.getText().toString().trim().length() > 0 && urlEditText.getText().toString().trim().length() > 0) {
                    saveButton.setEnabled(true);
                } else {
                    saveButton.setEnabled(false);
                }
            }
        });
        groupEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (nameEditText.getText().toString().trim().length() > 0 && groupEditText.getText().toString().trim().length() > 0 && urlEditText.getText().toString().trim().length() > 0) {
                    saveButton.setEnabled(true);
                } else {
                    saveButton.setEnabled(false);
                }
            }
        });
        urlEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (nameEditText.getText().toString().trim().length() > 0 && groupEditText.getText().toString().trim().length() > 0 && urlEditText.getText().toString().trim().length() > 0) {
                    saveButton.setEnabled(true);
                } else {
                    saveButton.setEnabled(false);
                }
            }
        });
        // Ads for the dialog are looked up from the dialog view's root and added before the dialog
        // is shown.
        LinearLayout adLayout=view.getRootView().findViewById(R.id.adView);
        addAdBanner(adLayout);
        customItemDialog=builder.show();
    }
    /**
     * Compares dotted versions part by part as numbers, so "1.1.10" is newer than "1.1.4". A
     * missing part counts as 0, and anything but digits in a part is skipped.
     */
    private static int compareVersions(String first, String second) {
        String[] a = first.split("\\."), b = second.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // The "0" prefix makes an empty or missing part parse as 0. So "2" equals "2.0", and
            // "1.2-beta" reads its second part as 2. Each part must fit in a long.
            long x = Long.parseLong("0" + (i < a.length ? a[i] : "").replaceAll("\\D", ""));
            long y = Long.parseLong("0" + (i < b.length ? b[i] : "").replaceAll("\\D", ""));
            if (x != y) {
                // The first part that differs decides: "1.1.10" against "1.1.4" stops at 10
                // against 4 and returns positive.
                return Long.compare(x, y);
            }
        }
        return 0;
    }

    /**
     * Hides both update buttons when the installed version is newer, when no latest version is
     * stored ("0"), or when the two are equal. It shows them only when the stored version is
     * newer, for example 1.3 against 1.2. It then wires both buttons to the same download-or-store
     * action.
     */
    public void showUpdateButtons() {
        try {
            currentVersion =  APPStaticContext.AppContext.getPackageManager().getPackageInfo(APPStaticContext.AppContext.getPackageName(), 0).versionName;
            getString(R.string.version_news);
        } catch (Exception e) {
            // With an unknown installed version, "0" makes any stored version above 0 look newer.
            currentVersion = "0";
        }
        latestVersion = APPPreferenceManager.getKeyString("VERSION", "0");
        if (compareVersions(currentVersion, latestVersion) > 0) {
            updateButton.setVisibility(View.GONE);
            updateHasButton.setVisibility(View.GONE);
        } else if (latestVersion.compareTo("0") == 0) {
            updateHasButton.setVisibility(View.GONE);
            updateButton.setVisibility(View.GONE);
        } else if (compareVersions(latestVersion, currentVersion) == 0) {
            updateHasButton.setVisibility(View.GONE);
            updateButton.setVisibility(View.GONE);
        } else if (compareVersions(latestVersion, currentVersion) > 0) {
            updateHasButton.setVisibility(View.VISIBLE);
            updateButton.setVisibility(View.VISIBLE);
        }

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (APPStaticContext.appConfiguration.serverupdate) {
                    new UpdateApp(context).execute(APPStaticContext.appConfiguration.http + "://" + APPStaticContext.appConfiguration.domain + ".com/update/" + APPStaticContext.appConfiguration.update + ".apk");
                } else {
                    String packageName = APPPreferenceManager.getKeyString("UPDATEPACKAGENAME", APPStaticContext.AppContext.getPackageName());
                    openUrl("market://details?id=" + packageName);
                }
            }
        });
        updateHasButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (APPStaticContext.appConfiguration.serverupdate) {
                    new UpdateApp(context).execute(APPStaticContext.appConfiguration.http + "://" + APPStaticContext.appConfiguration.domain + ".com/update/" + APPStaticContext.appConfiguration.update + ".apk");
                } else {
                    String packageName = APPPreferenceManager.getKeyString("UPDATEPACKAGENAME", APPStaticContext.AppContext.getPackageName());
                    openUrl("market://details?id=" + packageName);
                }
            }
        });
    }

    @Override
    public void update() {
        favItemAdapter.setData(APPStaticContext.list);
        if (APPStaticContext.list.size() == 0) {
            noFavsLayout.setVisibility(View.VISIBLE);
            hasFavsLayout.setVisibility(View.GONE);
        } else {
            noFavsLayout.setVisibility(View.GONE);
            hasFavsLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Opens the address on a worker thread and parses it as a feed. It sends message 6 with the
     * item count on success, or with result false for any exception, including a bad URL, a
     * network failure or a parse failure.
     */
    public class parseRSSThread implements Runnable {
        String url;
        public parseRSSThread(String url) {
            this.url = url;
        }


        @Override
        public void run() {
            // try-with-resources closes the stream whether parsing succeeds or throws.
            try (InputStream in = new URL(url).openConnection().getInputStream()) {
                Feed feed = EarlParser.parseOrThrow(in, 0);
                Bundle bundle=new Bundle();
                bundle.putBoolean("result",true);
                bundle.putInt("item",feed.getItems().size());
                Message message = new Message();
                message.setData(bundle);
                message.what = 6;
                messageHandler.sendMessage(message);
            }catch(Exception e)
            {
                Bundle bundle=new Bundle();
                bundle.putBoolean("result",false);
                Message message = new Message();
                message.setData(bundle);
                message.what = 6;
                messageHandler.sendMessage(message);
            }
        }
    }
    public class checkURLThread implements Runnable {
        String url;
        public checkURLThread(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            // Five seconds is used for both the connect and the read timeout in pingURL.
            boolean connected=pingURL(url,5000);
            Bundle bundle=new Bundle();
            bundle.putBoolean("result",connected);
            Message message = new Message();
            message.setData(bundle);
            message.what = 5;
            messageHandler.sendMessage(message);
        }
    }
    /**
     * Posts the new custom source to the configured server as a form body with fields app (the
     * country), link (the site) and rss (the feed). Every failure is ignored, so the local save
     * never depends on it.
     */
    public class RssAddLinkThread implements Runnable {
        String country, homeUrl, rssUrl;

        RssAddLinkThread(String homeUrl, String rssUrl, String country) {
            this.homeUrl = homeUrl;
            this.country = country;
            this.rssUrl = rssUrl;
        }

        @Override
        public void run() {
            String link = APPStaticContext.appConfiguration.http + "://www." + APPStaticContext.appConfiguration.domain + ".com/brokenlink/custom_rss_page.php";
            try {
                String data = URLEncoder.encode("app", "UTF-8") + "=" + URLEncoder.encode(country, "UTF-8");
                data += "&" + URLEncoder.encode("link", "UTF-8") + "=" + URLEncoder.encode(homeUrl, "UTF-8");
                data += "&" + URLEncoder.encode("rss", "UTF-8") + "=" + URLEncoder.encode(rssUrl, "UTF-8");
                // Send data
                URL url = new URL(link);
                URLConnection conn = url.openConnection();
                // Enabling output lets the connection send the body; for an HTTP connection this
                // makes it a POST.
                conn.setDoOutput(true);
                try (OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream())) {
                    wr.write(data);
                    wr.flush();
                }
                // Read and discard the server response
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    // The response is read to its end, which completes the exchange, and the lines
                    // are discarded.
                    while (reader.readLine() != null) {
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }
}
