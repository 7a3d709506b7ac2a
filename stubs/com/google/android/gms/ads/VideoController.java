// Plain stand-in for the AdMob SDK (ad service, not rebuilt here): serves no ads.
package com.google.android.gms.ads;

// There is no video, so the callbacks are never called.
public class VideoController {
    VideoController() {
    }

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
    }

    public abstract static class VideoLifecycleCallbacks {
        public void onVideoEnd() {
        }
    }
}
