/*
 * Top-level subclass whose qualified adapter.super(...) call binds the given adapter as the
 * enclosing instance of the inner MetadataSuccessListener, so loadImage can construct it.
 */
package com.GalvoTia.defaults.otherapps;

import android.widget.ImageView;

import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;

import java.io.File;

class AppsListAdapterMetadataListener extends AppsListAdapter.MetadataSuccessListener<StorageMetadata> {
    AppsListAdapterMetadataListener(final  AppsListAdapter adapter, final StorageReference storageRef, final String s, final File
            fileLocal, final ImageView image){
        adapter.super(storageRef,s,fileLocal, image);

    }
}
