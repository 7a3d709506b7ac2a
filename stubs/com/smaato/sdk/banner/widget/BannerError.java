// Plain stand-in for the Smaato SDK (ad service, not rebuilt here): serves no ads.
package com.smaato.sdk.banner.widget;

// No load fails here, so no error is ever reported.
public enum BannerError {
}
