// Plain stand-in for the AdMob SDK (ad service, not rebuilt here): serves no ads.
package com.google.android.gms.ads;

// Never created here, since no load fails.
public class LoadAdError {
    private LoadAdError() {
    }
}
