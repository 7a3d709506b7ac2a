// Plain stand-in for the AdMob SDK (ad service, not rebuilt here): serves no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

// An empty view: loadAd does no network work and never calls the listener.
public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
    }

    public void destroy() {
    }
}
