// Plain stand-in for the AdMob SDK (ad service, not rebuilt here): serves no ads.
package com.google.android.gms.ads;

// Media of a stand-in native ad: never a video.
public class MediaContent {
    private final VideoController videoController = new VideoController();

    MediaContent() {
    }

    public boolean hasVideoContent() {
        return false;
    }

    public VideoController getVideoController() {
        return videoController;
    }
}
