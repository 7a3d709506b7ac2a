/*
 * Lets the user pick a country from a spinner and shows that country's feed sources in a list with
 * group chips, a search box and an RSS-only checkbox. Picking a country parses the cached file
 * through prepareListData and shows it at once, then downloadDataFile asks Firebase Storage for
 * metadata. MetadataListener, DownloadListener and FailureListener share this fragment's fields
 * (fileReference, localFile, remoteCreationTime, items) and report back through handler message 1,
 * which raises a progress dialog, and message 2, which dismisses it and rebuilds the adapter. The
 * chosen name, position and data file survive recreation through the saved instance state.
 */
package com.GalvoTia.rssandatomfeedreader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.GalvoTia.defaults.configuration.APPPreferenceManager;
import com.GalvoTia.defaults.configuration.APPStaticContext;
import com.GalvoTia.rssandatomfeedreader.adapters.CountryCustomBaseAdapter;
import com.GalvoTia.rssandatomfeedreader.adapters.CountryItemListAdapter;
import com.GalvoTia.rssandatomfeedreader.datastructure.CountrySelectItem;
import com.GalvoTia.rssandatomfeedreader.datastructure.RSSandAtomItem;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.FileInputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SecondFragment extends Fragment implements SearchView.OnQueryTextListener {
    Context context;
    /**
     * Latest output of prepareListData; the spinner listener and handler message 2 copy it into a
     * new adapter.
     */
    RSSandAtomItem[] items;
    ListView listView;
    private KProgressHUD progressHud;
    Spinner countrySpinner;
    ChipGroup chipGroup;
    private SearchView searchView;
    private CheckBox onlyRssCheck;
    private Button closeButton;
    /**
     * Set by downloadDataFile before the metadata request; MetadataListener downloads
     * fileReference into localFile.
     */
    StorageReference fileReference;
    LinearLayout searchLayout;
    FirebaseStorage storage;
    StorageReference rootReference;
    CountryItemListAdapter adapter;
    File localFile = null;
    /**
     * Written by MetadataListener from the remote metadata and persisted by DownloadListener once
     * the download succeeds.
     */
    long remoteCreationTime = 0;
    String lastSelectedName;
    /**
     * Restored from the saved state and passed to setSelection when greater than zero.
     */
    int lastSelectedItem;
    /**
     * Package name of the chosen country, "" for the placeholder row; it names both the remote and
     * the local file.
     */
    String dataFile;


    /**
     * The remote path is "news/<name>.enc" and the local path is the same one prepareListData
     * reads, so the next parse sees the downloaded file. A failed metadata request is ignored; no
     * dialog is up then, since message 1 is sent only after metadata arrives.
     */
    public void downloadDataFile(StorageReference rootReference, Handler handler, String countryPackageName) {
        if (rootReference == null) return;
        fileReference = rootReference.child("news/" + countryPackageName + ".enc");
        localFile = new File(APPStaticContext.AppContext.getFilesDir() + "/" + countryPackageName + ".enc");
        fileReference.getMetadata().addOnSuccessListener(new MetadataListener(this, countryPackageName, handler)).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                    }
                });
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Restored here, before onViewCreated, which uses lastSelectedItem to reselect the
        // spinner.
        if (savedInstanceState != null) {
            lastSelectedName = savedInstanceState.getString("lastselectedname");
            lastSelectedItem = savedInstanceState.getInt("lastselecteditem");
            dataFile = savedInstanceState.getString("datafile");
        }
        // Kept for adapters, toasts, the progress dialog and string lookups in prepareListData.
        this.context = container.getContext();
        // Called before prepareListData and the listeners read values through
        // APPPreferenceManager.
        APPPreferenceManager.preparePrefs(this.context);

        return inflater.inflate(R.layout.fragment_second, container, false);
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // A blank or whitespace-only query clears the keyword with "". With no adapter yet, before
        // any country has loaded, nothing happens. Returning false leaves SearchView's default
        // handling in place.
        if (query.trim().length() > 0 && listView.getAdapter() != null)
            ((CountryItemListAdapter) listView.getAdapter()).setLastSearchKeyword(query);
        else if (listView.getAdapter() != null)
            ((CountryItemListAdapter) listView.getAdapter()).setLastSearchKeyword("");

        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Same rule as onQueryTextChange, so submitting and typing filter alike.
        if (query.trim().length() > 0 && listView.getAdapter() != null)
            ((CountryItemListAdapter) listView.getAdapter()).setLastSearchKeyword(query);
        else if (listView.getAdapter() != null)
            ((CountryItemListAdapter) listView.getAdapter()).setLastSearchKeyword("");

        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys match those read back in onCreateView.
        outState.putString("lastselectedname", lastSelectedName);
        outState.putInt("lastselecteditem", lastSelectedItem);
        outState.putString("datafile", dataFile);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        storage = FirebaseStorage.getInstance();
        rootReference = storage.getReference();
        APPStaticContext.list = AppUtils.loadFavs();
        APPStaticContext.hashlist = AppUtils.createHashMapList();
        searchLayout = view.findViewById(R.id.searchlayout);
        listView = view.findViewById(R.id.countryitems);
        countrySpinner = view.findViewById(R.id.spinnerto);
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, final View selectedView, int position, long id) {
                // Items are read from the spinner's adapter, so position counts the placeholder at
                // 0, which has country "" and loads nothing.
                CountrySelectItem item = (CountrySelectItem) countrySpinner.getAdapter().getItem(position);
                dataFile = item.getCountry();
                lastSelectedName = item.getName();
                if (dataFile != null && dataFile.length() > 0) {
                    searchLayout.setVisibility(View.VISIBLE);
                    // The cached file is shown at once if it parses. The download check below
                    // runs anyway, and message 2 rebuilds the list when a download ends.
                    if (prepareListData(dataFile, lastSelectedName)) {
                        ArrayList<RSSandAtomItem> arrayList = new ArrayList<>();
                        Collections.addAll(arrayList, items);
                        adapter = new CountryItemListAdapter(arrayList, context);
                        listView.setAdapter(adapter);
                        showChips();
                        ((CountryItemListAdapter) listView.getAdapter()).setShowOnlyRSS(onlyRssCheck.isChecked());
                    }
                    // Runs whether or not the cached parse succeeded, so a missing local file or a
                    // changed remote one is fetched.
                    downloadDataFile(rootReference, handler, dataFile);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        if (lastSelectedItem > 0)
            countrySpinner.setSelection(lastSelectedItem);
        String names = getString(R.string.countries_for_select_names);
        // Names and package names pair by index after splitting on '|', so the package string
        // needs at least as many entries as the names string. For names "A|B" and packages "x|y",
        // row B uses package y and drawable "country_y".
        String[] arr_names = names.split("\\|");
        names = getString(R.string.package_for_countries);
        String[] arr_packages = names.split("\\|");
        ArrayList<CountrySelectItem> items = new ArrayList<>();
        for (int g = 0; g < arr_names.length; g++) {
            // getIdentifier returns 0 when no drawable of that name exists.
            int flag = APPStaticContext.AppContext.getResources().getIdentifier("country_" + arr_packages[g], "drawable", APPStaticContext.AppContext.getPackageName());
            CountrySelectItem item = new CountrySelectItem();
            // The id keeps the index from the resource strings, which sorting does not change.
            item.setId(g);
            item.setImageId(flag);
            item.setName(arr_names[g]);
            item.setCountry(arr_packages[g]);
            items.add(item);
        }
        Collections.sort(items, new Comparator<CountrySelectItem>() {
            @Override
            public int compare(CountrySelectItem o1, CountrySelectItem o2) {
                // SECONDARY strength ignores case differences but not accents, so "a" and "A"
                // compare equal while "e" and "é" do not. A new Collator is made for each
                // comparison.
                Collator collator = Collator.getInstance(Locale.getDefault());
                collator.setStrength(Collator.SECONDARY);
                return collator.compare(o1.getName(), o2.getName());
            }
        });

        // The placeholder is inserted at index 0 after sorting so it stays first; its id is -1 and
        // its country "" so choosing it loads nothing.
        int flag = APPStaticContext.AppContext.getResources().getIdentifier("kaya_logo_256", "drawable", APPStaticContext.AppContext.getPackageName());
        CountrySelectItem item = new CountrySelectItem();
        item.setId(-1);
        item.setImageId(flag);
        item.setName(getString(R.string.select_country_for_predefined_rss));
        item.setCountry("");
        items.add(0, item);
        CountryCustomBaseAdapter adapter = new CountryCustomBaseAdapter(getContext(), items, R.layout.t_item_right);
        countrySpinner.setAdapter(adapter);

        closeButton = view.findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavHostFragment.findNavController(SecondFragment.this).navigate(R.id.action_SecondFragment_to_FirstFragment);
            }
        });
        searchView = view.findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getString(R.string.searchhint_news));
        searchView.setFocusable(false);
        // While the search box has focus the close button and spinner are hidden, and they return
        // when focus leaves.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    closeButton.setVisibility(View.GONE);
                    countrySpinner.setVisibility(View.GONE);
                } else {
                    closeButton.setVisibility(View.VISIBLE);
                    countrySpinner.setVisibility(View.VISIBLE);
                }
            }
        });
        onlyRssCheck = view.findViewById(R.id.onlyrsscheck);
        onlyRssCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking before a country is loaded warns and unchecks; the uncheck calls this
                // listener again with isChecked false, which does nothing since the adapter is
                // still null.
                if (listView.getAdapter() == null && isChecked) {
                    Toasty.warning(context, getString(R.string.please_select_a_country), Toast.LENGTH_SHORT).show();
                    onlyRssCheck.setChecked(false);
                } else if (listView.getAdapter() != null) {
                    ((CountryItemListAdapter) listView.getAdapter()).setShowOnlyRSS(isChecked);
                }
            }
        });
        // chipGroup must be set before showChips, which also runs from the spinner listener and
        // message 2. Chips are drawn here only when the list already has items.
        chipGroup = view.findViewById(R.id.groupchip);
        if (listView.getAdapter() != null && ((CountryItemListAdapter) listView.getAdapter()).getItems().size() > 0)
            showChips();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment. Work is
     * done in dispatchMessage after the default dispatch, and any exception in a case is
     * swallowed. Message 0 is ignored.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            try {
                switch (msg.what) {
                    case 0: {
                        //ignore here
                    }
                    break;
                    case 1: {
                        // Kept in progressHud so message 2 can dismiss it; not cancellable, so it
                        // stays until message 2 arrives.
                        progressHud = KProgressHUD.create(context)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel(getString(R.string.please_wait))
                                .setDetailsLabel(getString(R.string.loading_please_wait))
                                .setCancellable(false)
                                .setAnimationSpeed(2)
                                .setDimAmount(0.5f)
                                .show();
                    }
                    break;
                    case 2: {
                        // An empty result keeps the current adapter, but the dialog is still
                        // dismissed, first, so that no list yet (items null) cannot leave it up.
                        progressHud.dismiss();
                        if (items.length > 0) {
                            ArrayList<RSSandAtomItem> arrayList = new ArrayList<>();
                            Collections.addAll(arrayList, items);
                            adapter = new CountryItemListAdapter(arrayList, context);
                            listView.setAdapter(adapter);
                            ((CountryItemListAdapter) listView.getAdapter()).setShowOnlyRSS(onlyRssCheck.isChecked());
                            showChips();
                        }
                    }
                    break;
                }
            } catch (Exception x) {
                //Ignore
            }
        }
    };
    /**
     * Reads "<filesDir>/<fileName>.enc", Base64-decodes it, reads the UTF-8 JSON into an
     * RSSandAtomItem array with Gson, then keeps and relabels items by group. Returns true with
     * items replaced by the kept entries, which may be none; returns false when the file is
     * missing or any step throws.
     */
    public boolean prepareListData(String fileName, String country) {
        File file = new File(APPStaticContext.AppContext.getFilesDir() + "/" + fileName + ".enc");
        if (file.exists()) {
            try {
                String encoded_data = AppUtils.convertStreamToString(new FileInputStream(file));
                byte[] decoded_data = Base64.decode(encoded_data, Base64.DEFAULT);
                String realdata = new String(decoded_data, "UTF-8");
                Gson gson = new Gson();
                // showPayPrompt is true once USAGE_COUNT exceeds bit_show_count, default 10: a
                // count of 11 gives true, 10 gives false.
                long how = APPPreferenceManager.getKeyLong("bit_show_count", 10L);
                long next = APPPreferenceManager.getKeyLong("USAGE_COUNT", 0L);
                boolean showPayPrompt = next > how;
                items = gson.fromJson(realdata, RSSandAtomItem[].class);
                ArrayList<RSSandAtomItem> all = new ArrayList<>();
                for (RSSandAtomItem item : items) {
                    boolean allow = false;
                    String group = item.group;
                    // Known English group names are replaced by localized labels. News, General,
                    // Sport, Tech, Economy and Magazine or Magazines are kept, while Search
                    // Engines, Other Applications and Language Translator are relabeled but
                    // dropped because allow stays false. A null group makes the switch throw, and
                    // the catch turns that into false for the whole file.
                    switch (group) {
                        case "News":
                            group = this.context.getResources().getString(R.string.news_news);
                            allow = true;
                            break;
                        case "General":
                            group = this.context.getResources().getString(R.string.general_news);
                            allow = true;
                            break;
                        case "Sport":
                            group = this.context.getResources().getString(R.string.sport_news);
                            allow = true;
                            break;
                        case "Tech":
                            group = this.context.getResources().getString(R.string.tech_news);
                            allow = true;
                            break;
                        case "Economy":
                            group = this.context.getResources().getString(R.string.economy_news);
                            allow = true;
                            break;
                        case "Magazine":
                            group = this.context.getResources().getString(R.string.magazine_news);
                            allow = true;
                            break;
                        case "Magazines":
                            group = this.context.getResources().getString(R.string.magazine_news);
                            allow = true;
                            break;
                        case "Search Engines":
                            group = this.context.getResources().getString(R.string.search_engine_news);
                            break;
                        case "Other Applications":
                            group = this.context.getResources().getString(R.string.other_applications_news);
                            break;
                        case "Language Translator":
                            group = this.context.getResources().getString(R.string.language_translator_news);
                            break;
                        default:
                            // With showPayPrompt set, a group equal to any of the three encoded
                            // names leaves the switch with allow still false; only the second name
                            // also gets item.group replaced with a localized label.
                            if (showPayPrompt && (item.group.compareTo(AppUtils.getBase64String("Qml0Y29pbiAmIERvZ2Vjb2lu")) == 0 || item.group.compareTo(AppUtils.getBase64String("RWFybiBNb25leSBPbmxpbmU=")) == 0 || item.group.compareTo(AppUtils.getBase64String("RnJlZSBCaXRjb2luICYgRG9nZWNvaW4gQXBw")) == 0)) {
                                if (item.group.compareTo(AppUtils.getBase64String("RWFybiBNb25leSBPbmxpbmU=")) == 0)
                                    item.group = this.context.getResources().getString(R.string.earn_money_online);
                                break;
                            }
                            // Any other group is kept under its name as written unless it equals
                            // one of the three encoded names, "Add Your News Source" or "Language
                            // Translator".
                            if (item.group.compareTo(AppUtils.getBase64String("Qml0Y29pbiAmIERvZ2Vjb2lu")) != 0 && item.group.compareTo(AppUtils.getBase64String("RWFybiBNb25leSBPbmxpbmU=")) != 0 && item.group.compareTo(AppUtils.getBase64String("RnJlZSBCaXRjb2luICYgRG9nZWNvaW4gQXBw")) != 0 && item.group.compareTo("Add Your News Source") != 0 && item.group.compareTo("Language Translator") != 0) {
                                allow = true;
                            }
                    }
                    //now we have one object here... title, home URL, RSS URL, logo, group + country identifier and we have real group name
                    item.country = country;
                    // For kept items, key uses the group as it came in the data, before
                    // localization below. Keys therefore do not depend on the device language.
                    item.key = item.name + item.home_url + item.group;
                    // fileName is the country package name, the same value the download listeners
                    // pass back in.
                    item.countryPackageName = fileName;
                    if (allow) {
                        item.group = group;
                        all.add(item);
                    }
                }
                // May be empty; message 2 then leaves the current adapter in place.
                items = all.toArray(new RSSandAtomItem[all.size()]);
                return true;
            } catch (Exception x) {
                return false;
            }
        }
        return false;
    }

    /**
     * Expects the list to hold a CountryItemListAdapter. Chips are rebuilt from scratch on each
     * call, so earlier chips are removed first.
     */
    public void showChips() {
        ArrayList<RSSandAtomItem> list = ((CountryItemListAdapter) listView.getAdapter()).getItems();
        chipGroup.removeAllViews();
        LinkedHashMap<String, Boolean> groups = new LinkedHashMap<>();
        // The LinkedHashMap keeps insertion order, so the all-groups chip comes first and the rest
        // follow first appearance: groups Sport, News, Sport give chips all-groups, Sport, News.
        groups.put(getString(R.string.all_groups), true);
        for (int i = 0; i < list.size(); i++) {
            // Groups are kept as written, because the group filter matches them exactly: exact
            // duplicates collapse, and "Sport" and "SPORT" become two chips.
            if (groups.get(list.get(i).group) == null)
                groups.put(list.get(i).group, true);
        }
        Set<String> keys = groups.keySet();
        for (String theme : keys) {
            final Chip chip = (Chip) getLayoutInflater().inflate(R.layout.layout_single_chip, chipGroup, false);
            chip.setText(theme);
            chip.setClickable(true);
            chip.setCheckable(true);
            chip.setTextColor(getResources().getColor(R.color.black));
            chip.setChipBackgroundColor(getResources().getColorStateList(R.color.bg_chip_state_list));
            chip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The chip's own text is the filter value, including the all-groups chip's
                    // label.
                    if (isChecked)
                        ((CountryItemListAdapter) listView.getAdapter()).addGroupFilter(chip.getText().toString());
                    else
                        ((CountryItemListAdapter) listView.getAdapter()).removeGroupFilter(chip.getText().toString());
                }
            });
            chipGroup.addView(chip);
        }
    }
}
