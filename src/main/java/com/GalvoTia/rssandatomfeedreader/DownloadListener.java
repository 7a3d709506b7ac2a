/*
 * Runs after a successful download: stores the remote creation time, reparses the file into the
 * fragment's items and posts message 2 so the handler dismisses the dialog and shows the list.
 */
package com.GalvoTia.rssandatomfeedreader;

import com.GalvoTia.defaults.configuration.APPPreferenceManager;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;

class DownloadListener implements OnSuccessListener<FileDownloadTask.TaskSnapshot> {
    final MetadataListener metadataListener;

    DownloadListener(MetadataListener metadataListener) {
        this.metadataListener = metadataListener;
    }

    @Override
    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
        // MetadataListener reads this key; an unchanged remote time then skips the next download.
        APPPreferenceManager.setKeyLong(metadataListener.countryPackageName + ".enc", metadataListener.fragment.remoteCreationTime);
        metadataListener.fragment.prepareListData(metadataListener.countryPackageName, metadataListener.fragment.lastSelectedName);
        metadataListener.handler.sendEmptyMessage(2);
    }
}
