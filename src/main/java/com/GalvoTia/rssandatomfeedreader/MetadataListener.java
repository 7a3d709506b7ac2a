/*
 * Receives the remote file's metadata and compares its creation time with the one stored after the
 * last download. A different time or a missing local file posts message 1 for the progress dialog
 * and starts the download, which DownloadListener or FailureListener finishes.
 */
package com.GalvoTia.rssandatomfeedreader;

import android.os.Handler;

import com.GalvoTia.defaults.configuration.APPPreferenceManager;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.StorageMetadata;

class MetadataListener implements OnSuccessListener<StorageMetadata> {
    final String countryPackageName;
    final SecondFragment fragment;
    final Handler handler;

    MetadataListener(SecondFragment fragment, String countryPackageName, Handler handler) {
        this.fragment = fragment;
        this.countryPackageName = countryPackageName;
        this.handler = handler;
    }

    @Override
    public void onSuccess(StorageMetadata storageMetadata) {
        fragment.remoteCreationTime = storageMetadata.getCreationTimeMillis();
        long l = APPPreferenceManager.getKeyLong(countryPackageName + ".enc", 0L);
        // A country never downloaded reads the default 0, so any nonzero remote time triggers a
        // download.
        if (fragment.remoteCreationTime != l || !fragment.localFile.exists()) {
            handler.sendEmptyMessage(1);
            fragment.fileReference.getFile(fragment.localFile)
                    .addOnSuccessListener(new DownloadListener(this))
                    .addOnFailureListener(new FailureListener(this));
        }
    }
}
