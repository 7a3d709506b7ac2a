/*
 * An Activity that lists other apps from a data file named web.enc in the app's files directory,
 * with a close button and a banner ad. onCreate parses the local file first and goes to Firebase
 * Storage only when that yields no items. It downloads the remote apps file when its creation time
 * differs from the stored one or the local file is missing. Download callbacks post to handler,
 * where message 1 shows a progress HUD and message 2 dismisses it and runs loadApps again. The
 * banner comes from AdMob or Smaato according to preferences and is destroyed in onDestroy.
 */
package com.GalvoTia.defaults.otherapps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.GalvoTia.defaults.configuration.APPPreferenceManager;
import com.GalvoTia.defaults.configuration.APPStaticContext;
import com.GalvoTia.defaults.designelements.LollipopFixedWebView;
import com.GalvoTia.rssandatomfeedreader.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smaato.sdk.banner.ad.BannerAdSize;
import com.smaato.sdk.banner.widget.BannerError;
import com.smaato.sdk.banner.widget.BannerView;

import java.io.File;
import java.io.FileInputStream;

public class OtherApplicationsFragment extends Activity {
    ListView listView;
    FirebaseStorage storage;
    StorageReference storageRef;
    /**
     * Parse target reused by every loadApps call; its items list is handed directly to the
     * adapter.
     */
    private jsonLinks links = new jsonLinks();
    private KProgressHUD progressHud;
    private Context context;
    Button closeButton;
    private AdView adView;
    private BannerView smaatoBanner;
    StorageReference appsFileRef;
    /**
     * File that the download callbacks check and write; loadApps builds its own local File for the
     * same path.
     */
    File dataFile = null;
    /**
     * Remote creation time, carried from the metadata callback to the download success callback,
     * where it is stored.
     */
    long dataTime = 0;
    LinearLayout adContainer;

    @SuppressLint("HandlerLeak")
    private android.os.Handler handler = new android.os.Handler() {
        @Override
        public void dispatchMessage(android.os.Message msg) {
            super.dispatchMessage(msg);
            try {
                switch (msg.what) {
                    case 1:
                        progressHud = KProgressHUD.create(OtherApplicationsFragment.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel(getString(R.string.please_wait))
                                .setDetailsLabel(getString(R.string.loading_please_wait))
                                .setCancellable(true)
                                .setAnimationSpeed(2)
                                .setDimAmount(0.5f)
                                .show();
                        break;
                    case 2:
                        // Sent after both success and failure, so on failure loadApps rereads
                        // whatever file is already present.
                        progressHud.dismiss();
                        loadApps();


                        break;

                }
            } catch (Exception e) {


            }
        }
    };

    /**
     * Converts the screen width from pixels to dp for the adaptive banner. For example, 1080 px at
     * density 2.75 gives 392.7, which the cast truncates to 392 dp.
     */
    private AdSize computeAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }

    /**
     * Does nothing when web.enc is missing, and swallows any read or parse exception. It sets a
     * new adapter only when parsing produced at least one item, so otherwise the list keeps its
     * previous adapter. The item click listener is empty because the row views handle their own
     * taps.
     */
    private void loadApps() {

        File dataFile = new File(APPStaticContext.AppContext.getFilesDir() + "/web.enc");
        if (dataFile.exists()) {
            try (FileInputStream fis = new FileInputStream(dataFile)) {
                links.clearItems();
                links.parseApps(fis);
                if (links.items.size() > 0) {

                    AppsListAdapter adapter = new AppsListAdapter(links.items, OtherApplicationsFragment.this);
                    listView.setAdapter(adapter);

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        }
                    });
                }


            } catch (Exception e) {

            }

        }


    }

    /**
     * Destroys whichever banner exists and nulls the field, so a second call skips it; adContainer
     * must already be set, which onCreate does.
     */
    public void disableAds() {

        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        if (smaatoBanner != null) {
            smaatoBanner.destroy();
            smaatoBanner = null;

        }
        adContainer.removeAllViews();

    }

    /**
     * Looks for the apps file under "apps/" plus a string resource. When the metadata lookup fails
     * nothing happens, and when the times match and the file exists the message handler is never
     * called.
     */
    public void downloadDataAppsFile(StorageReference rootReference, final Handler handler) {

        if (rootReference != null) {

            appsFileRef = rootReference.child("apps/" + getString(R.string.appsfile));
            dataFile = new File(APPStaticContext.AppContext.getFilesDir() + "/web.enc");
            appsFileRef.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                @Override
                public void onSuccess(StorageMetadata storageMetadata) {
                    dataTime = storageMetadata.getCreationTimeMillis();
                    // A missing preference reads as 0. A download happens when the times differ or
                    // the file is gone; for example, stored 4000 and remote 4000 still downloads
                    // if web.enc was deleted.
                    long existingCreationTime = APPPreferenceManager.getKeyLong("apps_data_time", 0L);

                    //daha yeni
                    if (dataTime != existingCreationTime || !dataFile.exists()) {
                        handler.sendEmptyMessage(1);
                        appsFileRef.getFile(dataFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(FileDownloadTask.TaskSnapshot fileDownloadTask) {
                                // The time is stored only after a successful write, so a failed
                                // download is retried on the next check.
                                APPPreferenceManager.setKeyLong("apps_data_time", dataTime);
                                handler.sendEmptyMessage(2);
                            }
                        }).addOnFailureListener(new OnFailureListener() {


                            @Override
                            public void onFailure(@NonNull Exception exception) {
                                FirebaseCrashlytics.getInstance().recordException(exception);
                                // Message 2 is also sent on failure so the progress HUD is always
                                // dismissed.
                                handler.sendEmptyMessage(2);

                            }
                        });
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {

                @Override
                public void onFailure(@NonNull Exception exception) {

                }
            });

        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        setContentView(R.layout.fragment_others);

        storage = FirebaseStorage.getInstance();

        // Create a storage reference from our app
        storageRef = storage.getReference();
        // Preferences are prepared before loadApps and showAds, which both read them.
        APPPreferenceManager.preparePrefs(getApplicationContext());
        new LollipopFixedWebView(this).resumeTimers();
        listView = findViewById(R.id.custom_list_view);

        loadApps();

        // Remote fetch runs only when the local file is absent or gave no items.
        if (links.items.size() == 0) {
            downloadDataAppsFile(storageRef, handler);

        }

        closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The container must be looked up before showAds, which checks and fills it.
        adContainer = findViewById(R.id.adView);
        showAds();

    }

    @Override
    protected void onDestroy() {
        disableAds();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Nulled while paused and restored in onResume; showAds and computeAdSize use this field,
        // while the list adapter was given the activity itself.
        context = null;


    }

    @Override
    protected void onResume() {
        super.onResume();
        context = this;

    }


    /**
     * Returns early when FORCEADSREMOVAL is set or ENABLEADS is off. With ADMOB on, an already
     * filled container stops repeated calls from stacking banners, and an ADMOB_TYPE other than
     * "smaato" or "admob" adds nothing. With ADMOB off, existing banners are hidden and destroyed
     * but stay in the container and their fields are not nulled.
     */
    public void showAds() {

        if (APPPreferenceManager.getKeyBoolean("FORCEADSREMOVAL", false)) {

            return;
        }

        if (!APPPreferenceManager.getKeyBoolean("ENABLEADS", true)) {


            return;
        }
        if (APPPreferenceManager.getKeyBoolean("ADMOB", true)) {

            if (adContainer.getChildCount() > 0) {
                return;
            }

            switch (APPPreferenceManager.getKeyString("ADMOB_TYPE", "admob")) {
                case "smaato":



                    smaatoBanner = new BannerView(context);


                    // Smaato uses a fixed 320x50 banner size rather than the adaptive size
                    // computed for AdMob.
                    smaatoBanner.loadAd(getString(R.string.smaato_ads), BannerAdSize.XX_LARGE_320x50);
                    smaatoBanner.setEventListener(new BannerView.EventListener() {
                        @Override
                        public void onAdLoaded(@NonNull BannerView bannerView) {
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull BannerView bannerView, // Callback after banner has attempted a load but failed.
                                                     @NonNull BannerError exception)
                        {
                        }

                        @Override
                        public void onAdImpression(@NonNull BannerView bannerView) {
                            // Callback when an impression has been fired by the banner ad.
                        }

                        @Override
                        public void onAdClicked(@NonNull BannerView bannerView) {
                            // Callback when the banner ad has been tapped by the User.
                        }

                        @Override
                        public void onAdTTLExpired(@NonNull BannerView bannerView) {
                            // Callback after banner has expired
                        }
                    });


                    adContainer.addView(smaatoBanner);
                    break;
                case "admob":
                    adView = new AdView(context);
                    adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
                    AdRequest adRequest = new AdRequest.Builder().build();
                    // Adaptive height is chosen for the current orientation from the screen width
                    // in dp.
                    AdSize adSize = computeAdSize();
                    adView.setAdSize(adSize);

                    adContainer.addView(adView);
                    adView.loadAd(adRequest);
                    adView.setAdListener(
                            new AdListener() {
                                @Override
                                public void onAdLoaded() {
                                    super.onAdLoaded();
                                    // Visibility is set again once the ad has loaded.
                                    adView.setVisibility(View.VISIBLE);
                                }
                            });
                    break;
            }

        } else {
            if (adView != null) {
                adView.setVisibility(View.GONE);
                adView.destroy();

            }
            if (smaatoBanner != null) {
                smaatoBanner.setVisibility(View.GONE);
                smaatoBanner.destroy();

            }


        }
    }


}
