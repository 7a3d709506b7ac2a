package com.GalvoTia.defaults.otherapps;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.GalvoTia.defaults.configuration.APPPreferenceManager;
import com.GalvoTia.defaults.configuration.APPStaticContext;
import com.GalvoTia.defaults.utils.Utils;
import com.GalvoTia.rssandatomfeedreader.R;
import com.droidbyme.dialoglib.DroidDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class AppsListAdapter extends BaseAdapter {
    /**
     * Row index that showPopupMenu takes from the clicked option view's tag and that the menu and
     * dialog callbacks read later; being static, it is shared by every adapter instance.
     */
    private static int selectedPosition;
    /**
     * Row positions that get a native ad slot, built once in the constructor; only the keys are
     * consulted, and every value is true.
     */
    private final HashMap<Integer, Boolean> nativeSeqPositions = new HashMap<>();
    /**
     * Native ads already loaded, keyed by row position; showNativeAd fills it in its load callback
     * and reuses entries on later getView calls for the same position.
     */
    private final HashMap<Integer, NativeAdHolder> nativeAdCache = new HashMap<>();

    /**
     * Parses NATIVESEQ_APPS as comma-separated integers, for example "3,8," gives positions 3 and
     * 8; empty pieces from a trailing comma or an empty preference are skipped, while a
     * non-numeric piece makes parseInt throw out of the constructor.
     */
    public AppsListAdapter(List<jsonLinkItem> items, Context context) {
        this.items = items;
        this.context = context;
        storage = FirebaseStorage.getInstance();

        // Root reference against which each item's img path is resolved in getView and loadImage.
        storageRef = storage.getReference();
        String[] positions = APPPreferenceManager.getKeyString("NATIVESEQ_APPS", "").split(",");

        for (String pos : positions) {
            if (pos.length() > 0) {
                nativeSeqPositions.put(Integer.parseInt(pos), true);
            }
        }
    }

    FirebaseStorage storage;
    StorageReference storageRef;
    private List<jsonLinkItem> items;
    private Context context;

    @Override
    public int getCount() {
        // Ads sit inside item rows rather than in rows of their own, so the count is just the
        // number of items.
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    /**
     * Works in two stages: it shows the cached file at once if it exists, then asks Storage for
     * metadata, and MetadataSuccessListener decides whether to download. An exception while
     * building the references is swallowed, so the ImageView keeps whatever the layout gave it.
     */
    private void loadImage(StorageReference storageRef, String imageRef, String cacheKey, ImageView image) {
        if (storageRef != null) {

            try {

                StorageReference imageReference = storageRef.child(imageRef);
                // The cache key names both the local file and the preference that stores that
                // file's creation time in MetadataSuccessListener, so the two always stay paired.
                File fileLocal = new File(APPStaticContext.AppContext.getFilesDir() + "/" + cacheKey);
                // Drawing the cached copy first gives the row an image before the metadata call
                // returns, or when it fails.
                if (fileLocal.exists()) {
                    Drawable d = Drawable.createFromPath(fileLocal.getAbsolutePath());
                    image.setImageDrawable(d);
                }
                // The listener is built through AppsListAdapterMetadataListener, which binds this
                // adapter as the enclosing instance of the inner MetadataSuccessListener.
                imageReference.getMetadata().addOnSuccessListener(new AppsListAdapterMetadataListener(this, imageReference, cacheKey, fileLocal, image)).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        System.out.println("error");
                    }
                });


            } catch (Exception ex) {
            }
        }
    }

    class MetadataSuccessListener<S> implements OnSuccessListener<StorageMetadata> {
        StorageReference storageRef;
        String prefkey;
        File fileLocal;
        ImageView image;

        /**
         * Holds the file reference, the preference key (also the cache file name), the local file
         * and the target view until the metadata arrives.
         */
        public MetadataSuccessListener(StorageReference ref, String key, File f, ImageView image) {
            this.storageRef = ref;
            this.prefkey = key;
            this.fileLocal = f;
            this.image = image;
        }

        @Override
        public void onSuccess(StorageMetadata storageMetadata) {
            long creationTime = storageMetadata.getCreationTimeMillis();
            // A missing preference reads as 0, so a thumbnail never downloaded always differs and
            // gets fetched. Only equality is tested: with a stored time of 4000, a remote time of
            // 5000 downloads and so does 3000, while 4000 does nothing.
            long existingCreationTime = APPPreferenceManager.getKeyLong(prefkey, 0L);

            //daha yeni
            if (creationTime != existingCreationTime) {
                // Writes over the cache file in place; the empty anonymous body leaves
                // DownloadSuccessListener's behaviour unchanged.
                storageRef.getFile(fileLocal).addOnSuccessListener(new DownloadSuccessListener<FileDownloadTask.TaskSnapshot>(prefkey, creationTime, image, fileLocal) {

                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        System.out.println("errro");
                    }
                });
            }
        }
    }

    /**
     * Runs only after the file is fully written, so a failed download keeps the old stored time
     * and the next loadImage call tries again.
     */
    class DownloadSuccessListener<S> implements OnSuccessListener<FileDownloadTask.TaskSnapshot> {
        String prefkey;
        long creationTime;
        ImageView image;
        File fileLocal;

        public DownloadSuccessListener(String key, long creationTime, ImageView image, File f) {
            prefkey = key;
            this.creationTime = creationTime;
            this.image = image;
            this.fileLocal = f;
        }

        @Override
        public void onSuccess(FileDownloadTask.TaskSnapshot fileDownloadTask) {
            // The new time is recorded before the image is redrawn from the freshly written file.
            APPPreferenceManager.setKeyLong(prefkey, creationTime);
            Drawable d = Drawable.createFromPath(fileLocal.getAbsolutePath());
            image.setImageDrawable(d);
        }
    }

    private void openMarket(String marketStr) {
        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse(marketStr));
            context.startActivity(marketIntent);
        } catch (Throwable th) {
            Toasty.error(APPStaticContext.AppContext, context.getString(R.string.google_play_hata_news), Toast.LENGTH_SHORT).show();
        }
    }

    // for native ad
    private class NativeAdHolder {
        /**
         * VISIBLE once loaded; set to GONE when the user taps the hide button, after which
         * showNativeAd leaves that position's slot empty.
         */
        NativeAd nativeAd;
        int visibility;
    }

    // for native ad
    private void bindNativeAd(NativeAd na, NativeAdView adContainer) {

        Button hidebutton = adContainer.findViewById(R.id.hidebutton);

        hidebutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The callback only has the ad object, so the cache entry is found by identity
                // with na rather than by position.
                for (NativeAdHolder holder : nativeAdCache.values()) {

                    if (holder.nativeAd == na) {
                        holder.visibility = View.GONE;
                        adContainer.setVisibility(View.GONE);
                    }
                }
            }
        });

        MediaView mediaView = adContainer.findViewById(R.id.ad_media);
        adContainer.setMediaView(mediaView);

        // Defaults to showing media; when hidden, the MediaView stays registered with the
        // container and simply takes no space.
        boolean showAdPic = APPPreferenceManager.getKeyBoolean("SHOWADSPICTURE", true);

        if (showAdPic) {
            mediaView.setVisibility(View.VISIBLE);
        } else {
            mediaView.setVisibility(View.GONE);

        }
        adContainer.setHeadlineView(adContainer.findViewById(R.id.ad_headline));
        adContainer.setBodyView(adContainer.findViewById(R.id.ad_body));
        adContainer.setCallToActionView(adContainer.findViewById(R.id.ad_call_to_action));
        adContainer.setIconView(adContainer.findViewById(R.id.ad_app_icon));
        adContainer.setPriceView(adContainer.findViewById(R.id.ad_price));
        adContainer.setStarRatingView(adContainer.findViewById(R.id.ad_stars));
        adContainer.setStoreView(adContainer.findViewById(R.id.ad_store));
        adContainer.setAdvertiserView(adContainer.findViewById(R.id.ad_advertiser));

        // Some assets are guaranteed to be in every NativeAd.
        ((TextView) adContainer.getHeadlineView()).setText(na.getHeadline());

        adContainer.getMediaView().setMediaContent(na.getMediaContent());

        // These assets aren't guaranteed to be in every NativeAd, so it's important to
        // check before trying to display them.
        if (na.getBody() == null) {
            // INVISIBLE keeps the missing field's space so the layout does not shift, unlike the
            // icon below, which uses GONE.
            adContainer.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adContainer.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adContainer.getBodyView()).setText(na.getBody());
        }

        if (na.getCallToAction() == null) {
            adContainer.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adContainer.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adContainer.getCallToActionView()).setText(na.getCallToAction());
        }

        if (na.getIcon() == null) {
            adContainer.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adContainer.getIconView()).setImageDrawable(na.getIcon().getDrawable());
            adContainer.getIconView().setVisibility(View.VISIBLE);
        }

        if (na.getPrice() == null) {
            adContainer.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adContainer.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adContainer.getPriceView()).setText(na.getPrice());
        }

        if (na.getStore() == null) {
            adContainer.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adContainer.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adContainer.getStoreView()).setText(na.getStore());
        }

        if (na.getStarRating() == null) {
            adContainer.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adContainer.getStarRatingView())
                    .setRating(na.getStarRating().floatValue());
            adContainer.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (na.getAdvertiser() == null) {
            adContainer.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adContainer.getAdvertiserView()).setText(na.getAdvertiser());
            adContainer.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad. The SDK will populate the adContainer's MediaView
        // with the media content from this native ad.
        adContainer.setNativeAd(na);

        // Callbacks are only attached when the media actually holds video; for image ads there is
        // no controller to use.
        if (na.getMediaContent() != null && na.getMediaContent().hasVideoContent()) {
            VideoController vc = na.getMediaContent().getVideoController();
            // Create a new VideoLifecycleCallbacks object and pass it to the VideoController. The
            // VideoController will call methods on this object when events occur in the video
            // lifecycle.
            vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    super.onVideoEnd();
                }
            });
        }
    }


    /**
     * With no cache entry for id, it starts an asynchronous request and fills adView when the ad
     * arrives; until that callback stores a holder, another getView for the same position starts a
     * further request. With a cache entry, it clears adView and binds the cached ad again only if
     * the holder is still VISIBLE.
     */
    private void showNativeAd(LinearLayout adView, int id) {
        NativeAdHolder holder = nativeAdCache.get(id);
        if (holder == null) {
            AdLoader.Builder builder = new AdLoader.Builder(context, context.getString(R.string.native_ad_unit_id));
            builder.forNativeAd(
                    new NativeAd.OnNativeAdLoadedListener() {
                        // OnLoadedListener implementation.
                        @Override
                        public void onNativeAdLoaded(NativeAd nativeAd) {
                            NativeAdView adContainer = (NativeAdView) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ad_unified, null, false);

//Bind the Native Ad Obj
                            bindNativeAd(nativeAd, adContainer);
                            // Cleared before adding, so the slot never holds two ad views.
                            adView.removeAllViews();

                            adView.addView(adContainer);
                            adView.setVisibility(View.VISIBLE);

                            NativeAdHolder nativeholder = new NativeAdHolder();
                            nativeholder.nativeAd = nativeAd;
                            nativeholder.visibility = View.VISIBLE;
                            nativeAdCache.put(id, nativeholder);
                        }
                    });

            // Video ads start muted.
            VideoOptions videoOptions = new VideoOptions.Builder()
                    .setStartMuted(true)
                    .build();

            NativeAdOptions adOptions = new NativeAdOptions.Builder()
                    .setVideoOptions(videoOptions)
                    .build();

            builder.withNativeAdOptions(adOptions);

            AdLoader adLoader = builder.withAdListener(
                    new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError errorCode) {
                            // Nothing is cached on failure, so the next getView for this position
                            // requests again.
                            adView.removeAllViews();
                            adView.setVisibility(View.GONE);
                        }
                    }).build();

            adLoader.loadAd(new AdRequest.Builder().build());

        } else {
            // Cleared even when the holder is GONE, which leaves a hidden ad's slot empty.
            adView.removeAllViews();

            if (holder.visibility == View.VISIBLE) {
                NativeAdView adContainer = (NativeAdView) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ad_unified, null, false);

//Bind the Native Ad Obj
                bindNativeAd(holder.nativeAd, adContainer);

                adView.addView(adContainer);
                adView.setVisibility(View.VISIBLE);

            }

        }


    }


    /**
     * Inflates a fresh row on every call. The row's position is stored as a tag on the title,
     * picture and option views, so each click listener reads the position from the tapped view
     * instead of capturing it.
     */
    @Override
    public View getView(int position, View view, ViewGroup vg) {


        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View vi = inflater.inflate(R.layout.custom_other_item, null);

        ImageView optionview = vi.findViewById(R.id.option);

        TextView title = vi.findViewById(R.id.name);
        title.setText(items.get(position).name);
        // The Integer tag is unboxed back to int in onClick to index items.
        title.setTag(Integer.valueOf( position));
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = (int)view.getTag();
                openMarket("market://details?id=" + items.get(pos).pack);
            }
        });


        ImageView pic = vi.findViewById(R.id.pic);
        pic.setTag(Integer.valueOf(position));
        pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = (int)view.getTag();
                openMarket("market://details?id=" + items.get(pos).pack);
            }
        });



        optionview.setTag(Integer.valueOf(position));
        pic.setTag(Integer.valueOf( position));
        StorageReference imageReference = storageRef.child(items.get(position).img);
        imageReference.getDownloadUrl();


        optionview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupMenu(view);
            }
        });


        // The cache key is the last path segment of img: "icons/app1.png" gives "app1.png", and a
        // path with no '/' gives the whole string because lastIndexOf returns -1. Two items whose
        // paths end in the same segment share one cache file and one time preference.
        String key = items.get(position).img.substring(items.get(position).img.lastIndexOf('/') + 1);
        // This keyed tag is separate from the plain tag set above, which is the one showPopupMenu
        // reads through getTag().
        optionview.setTag(R.id.option,Integer.valueOf(position));

        //loads tiny images
        loadImage(storageRef, items.get(position).img, key, pic);
        LinearLayout nativeAdView = vi.findViewById(R.id.nativeads);
        // When either check fails, the ad slot keeps the visibility it was inflated with.
        if (Utils.checkNativeLoad(true) && APPPreferenceManager.getKeyBoolean("NATIVESHOW_APPS", false)) {

            if (nativeSeqPositions.containsKey(position)) {
                showNativeAd(nativeAdView, position);
            } else {
                nativeAdView.setVisibility(View.GONE);
            }

        }
        return vi;


    }

    /**
     * Stores the tapped row's position in selectedPosition before showing the menu. "download"
     * opens the market page; "desc" opens a dialog with the item's description, a close button and
     * a download button. Any other id returns false so the event is not consumed.
     */
    private void showPopupMenu(View view) {
        PopupMenu popup = new PopupMenu(context, view);
        selectedPosition = (int) view.getTag();

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.apps_menu, popup.getMenu());

        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {


                switch (menuItem.getItemId()) {
                    case R.id.download:
                        openMarket("market://details?id=" + items.get(selectedPosition).pack);
                        return true;
                    case R.id.desc:

                        DroidDialog.Builder ddb = new DroidDialog.Builder(context)
                                .title(context.getString(R.string.desc))
                                .content(items.get(selectedPosition).desc)
                                .neutralButton(context.getString(R.string.kapat), new DroidDialog.onNeutralListener() {
                                    @Override
                                    public void onNeutral(Dialog dialog) {
                                        dialog.dismiss();
                                    }

                                })
                                .positiveButton(context.getString(R.string.download), new DroidDialog.onPositiveListener() {
                                    @Override
                                    public void onPositive(Dialog dialog) {
                                        openMarket("market://details?id=" + items.get(selectedPosition).pack);

                                    }
                                });
                        ddb.show();
                        return true;

                    default:
                        return false;

                }

            }
        });
    }
}
