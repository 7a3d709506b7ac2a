// Plain stand-in for the Smaato SDK (ad service, not rebuilt here): serves no ads.
package com.smaato.sdk.banner.widget;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.smaato.sdk.banner.ad.BannerAdSize;

// An empty view: loadAd does no network work and never calls the listener.
public class BannerView extends FrameLayout {
    public BannerView(Context context) {
        super(context);
    }

    public void loadAd(String adSpaceId, BannerAdSize bannerAdSize) {
    }

    public void setEventListener(EventListener listener) {
    }

    public void destroy() {
    }

    public interface EventListener {
        void onAdLoaded(@NonNull BannerView bannerView);

        void onAdFailedToLoad(@NonNull BannerView bannerView, @NonNull BannerError bannerError);

        void onAdImpression(@NonNull BannerView bannerView);

        void onAdClicked(@NonNull BannerView bannerView);

        void onAdTTLExpired(@NonNull BannerView bannerView);
    }
}
