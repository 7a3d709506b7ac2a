/*
 * onCreate runs a fixed start-up order. The shared context and preferences come first because
 * parseConfiguration and every later preference call need them. Next come the launch counter, the
 * package name and the stored device id, which is then sent. The ad blocker and its list download
 * follow, and the layout is set last. The options menu opens either the settings screen or the
 * other-apps screen.
 */
package com.GalvoTia.rssandatomfeedreader;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.GalvoTia.defaults.configuration.APPPreferenceManager;
import com.GalvoTia.defaults.configuration.APPStaticContext;
import com.GalvoTia.defaults.otherapps.OtherApplicationsFragment;
import com.GalvoTia.defaults.phpcallers.UniqueIdWriter;
import com.GalvoTia.defaults.settings.Settings;
import com.GalvoTia.defaults.utils.Utils;
import com.google.firebase.storage.FirebaseStorage;

import java.io.File;
import java.io.FileInputStream;
import java.util.UUID;

/**
 * The launcher: prepares the shared context, preferences and configuration, counts the launch,
 * sends the device id, starts the ad blocker and hosts the favourites and predefined screens.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so that code reached from here can use the application context.
        APPStaticContext.AppContext = getApplicationContext();
        APPPreferenceManager.preparePrefs(this);
        // The configuration comes from configuration.json in the files dir; without it, or when it
        // does not parse, parseConfiguration installs its defaults.
        Utils.parseConfiguration(readConfiguration());
        // A null bundle means a fresh start rather than a recreation, for example after rotation.
        // USAGE_COUNT therefore rises once per real launch, so a stored 4 becomes 5.
        if (savedInstanceState == null) {
            APPPreferenceManager.setKeyLong("USAGE_COUNT", APPPreferenceManager.getKeyLong("USAGE_COUNT", 0L) + 1);
        }
        APPPreferenceManager.setKeyString("packagename", getPackageName());
        // An empty result means no id has been stored yet. The random UUID is made once and
        // reused, so every later launch sends the same id.
        String uid = APPPreferenceManager.getKeyString("UID", "");
        if (uid.length() == 0) {
            uid = UUID.randomUUID().toString();
            APPPreferenceManager.setKeyString("UID", uid);
        }
        // The device text joins manufacturer and model with a single space.
        new UniqueIdWriter(getPackageName(), uid, Build.MANUFACTURER + " " + Build.MODEL, BuildConfig.VERSION_NAME, Build.VERSION.RELEASE).writeData();
        NewsAdBlocker.init(this);
        // getReference() is the root of the default Firebase Storage bucket; the download helper
        // is given that root.
        Utils.downloadBlockerListFile(FirebaseStorage.getInstance().getReference());
        setContentView(R.layout.activity_main);
    }

    private String readConfiguration() {
        // try-with-resources closes the stream whether reading succeeds or fails.
        try (FileInputStream in = new FileInputStream(new File(getFilesDir(), "configuration.json"))) {
            return Utils.convertStreamToString(in);
        } catch (Exception e) {
            // Every exception is caught, so a missing or unreadable file never stops start-up; the
            // caller only sees null.
            return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, Settings.class));
            return true;
        } else if (item.getItemId() == R.id.action_other_apps) {
            startActivity(new Intent(this, OtherApplicationsFragment.class));
            return true;
        }
        // Items not handled here, such as the home button, go to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
