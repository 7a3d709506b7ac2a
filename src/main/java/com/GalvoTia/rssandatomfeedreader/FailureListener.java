/*
 * Runs when the download fails: records the exception with Crashlytics and posts message 2, so the
 * progress dialog raised by message 1 is dismissed.
 */
package com.GalvoTia.rssandatomfeedreader;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

class FailureListener implements OnFailureListener {
    final MetadataListener metadataListener;

    FailureListener(MetadataListener metadataListener) {
        this.metadataListener = metadataListener;
    }

    @Override
    public void onFailure(@NonNull Exception exception) {
        // Handle any errors
        FirebaseCrashlytics.getInstance().recordException(exception);
        metadataListener.handler.sendEmptyMessage(2);
    }
}
