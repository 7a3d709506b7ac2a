/*
 * doInBackground runs off the main thread: it streams the body of the first URL into a fixed cache
 * file and returns that file, or null on any failure. onPostExecute then runs on the main thread.
 * It turns the file into a content URI through the app's FileProvider and starts the package
 * installer with read access to it.
 */
package com.GalvoTia.rssandatomfeedreader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import es.dmoral.toasty.Toasty;

/**
 * Downloads the APK at the given URL into the cache and asks the system to install it. A failed
 * download shows an error toast.
 */
public class UpdateApp extends AsyncTask<String, Void, File> {
    /**
     * Used for the cache dir, the provider authority, the toast and starting the installer.
     */
    private final Context context;

    public UpdateApp(Context context) {
        this.context = context;
    }

    @Override
    protected File doInBackground(String... urls) {
        // The name is the same every time, so each download overwrites the previous one.
        File apk = new File(context.getCacheDir(), "update.apk");
        try {
            // Only urls[0] is used. An empty array throws here, and the catch below turns that
            // into a failure.
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // Any status other than 200 counts as failure, and in that case the file has not been
            // opened yet.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[8192];
                int read;
                // Copies in 8 KB chunks until read returns -1 at end of stream, and writes only
                // the bytes actually read.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            return apk;
        } catch (Exception e) {
            // Any exception, including a dropped connection during the copy, ends as null and the
            // error toast.
            return null;
        }
    }

    @Override
    protected void onPostExecute(File apk) {
        if (apk == null) {
            Toasty.error(context, context.getString(R.string.update_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        // The authority is the package name plus ".fileprovider". It must match a provider that
        // covers the cache dir, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK lets a context that is not an activity start the installer, and the read grant
        // lets the installer open the content URI.
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(install);
    }
}
