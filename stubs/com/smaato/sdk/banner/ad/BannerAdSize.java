// Plain stand-in for the Smaato SDK (ad service, not rebuilt here): serves no ads.
package com.smaato.sdk.banner.ad;

public enum BannerAdSize {
    XX_LARGE_320x50
}
