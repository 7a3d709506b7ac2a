/*
 * Starts the main screen against a backend in a temporary folder and the sample bucket. It then
 * prints the title, every visible non-empty text in view-tree order with clickable ones marked,
 * and the options-menu titles. The proxy and bucket properties are set before the activity is
 * built so the start already uses them, and the proxy is cleared in finally even if the run fails.
 */
package com.GalvoTia.rssandatomfeedreader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import backend.BackendServer;

/**
 * Runs the app under Robolectric, its host here: the sample bucket (stubs/bucket) and the backend
 * replacement from stubs/ stand behind it, and it prints what the first screen shows.
 * Run with: mvn test -Dtest=AppRun
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        // Port 0 lets the backend take a free port, and its files go to a fresh temporary folder.
        BackendServer backend = BackendServer.start(0, Files.createTempDirectory("backend").toFile());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.port()));
        System.setProperty("storage.bucket", new File("stubs/bucket").getAbsolutePath());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Runs work that the activity posted during setup, so the printout shows the loaded
            // screen.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== " + activity.getTitle());
            print(activity.getWindow().getDecorView());
            // A PopupMenu with no anchor is used only to get an empty Menu, which
            // onCreateOptionsMenu then fills directly.
            Menu menu = new PopupMenu(activity, null).getMenu();
            activity.onCreateOptionsMenu(menu);
            for (int i = 0; i < menu.size(); i++) {
                System.out.println("[menu] " + menu.getItem(i).getTitle());
            }
        } finally {
            backend.stop();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Any clickable text view is labelled as a button, whatever its class.
            System.out.println((view.isClickable() ? "[button] " : "") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
