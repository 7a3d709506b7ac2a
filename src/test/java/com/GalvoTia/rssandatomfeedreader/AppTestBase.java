/*
 * Gives each test a fresh app. A temporary folder serves as the storage bucket, the shared static
 * context is reset, preferences are prepared, and a backend runs on a free port with the HTTP
 * proxy pointed at it. After each test, the backend stops and the proxy properties are cleared.
 * Subclasses then start the app through Robolectric, write its configuration file, and either
 * drain the main looper or poll it until background work shows up.
 */
package com.GalvoTia.rssandatomfeedreader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.GalvoTia.defaults.configuration.APPPreferenceManager;
import com.GalvoTia.defaults.configuration.APPStaticContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Starts each test on a fresh app: an empty storage bucket folder, prepared preferences, and the
 * backend replacement behind the proxy, so the app's calls stay on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The rule wraps each test, so every test gets new folders that are deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected File bucket;
    protected Context context;
    protected BackendServer backend;
    protected File backendFolder;

    @Before
    public void prepareApp() throws IOException {
        bucket = tmp.newFolder("bucket");
        System.setProperty("storage.bucket", bucket.getPath());
        context = RuntimeEnvironment.getApplication();
        // These static fields outlive a single test in the same process, so they are reset here to
        // stop one test's list, configuration or connector from reaching the next.
        APPStaticContext.AppContext = context;
        APPStaticContext.list = new ArrayList<>();
        APPStaticContext.hashlist = new HashMap<>();
        APPStaticContext.appConfiguration = null;
        APPStaticContext.connector = null;
        APPPreferenceManager.preparePrefs(context);
        backendFolder = tmp.newFolder("backend");
        // The backend keeps its files in its own temporary folder and listens on a free port.
        backend = BackendServer.start(0, backendFolder);
        useBackend(backend.port());
    }

    @After
    public void dropBackend() {
        backend.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Sends the app's plain http traffic to a server on this machine, as the runs do.
     */
    protected static void useBackend(int port) {
        // http.proxyHost and http.proxyPort are the JDK's proxy settings for the http scheme only.
        // Every plain http request, whatever its host, therefore reaches the local port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    protected void writeConfiguration(String json) throws IOException {
        // The file goes into the app's files folder, so it must be written before the app starts
        // for the start to read it.
        writeFile(new File(context.getFilesDir(), "configuration.json"), json);
    }

    protected static void writeFile(File file, String text) throws IOException {
        // mkdirs creates any missing parent folders. Files.write replaces an existing file's
        // content.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    protected static MainActivity startApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Starts the app, picks its options-menu item and returns the intent that it started.
     */
    protected static Intent startFromMenu(int itemId) {
        MainActivity main = startApp();
        shadowOf(main).clickMenuItem(itemId);
        // Robolectric records the started intent, and getNextStartedActivity returns null if the
        // menu item started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds, for work that a background thread ends.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before the first sleep, so a condition that already holds
        // returns at once. Each round sleeps 20 ms to give background threads time, then idles so
        // their handler messages are delivered. The wait gives up after 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
            idle();
        }
    }
}
