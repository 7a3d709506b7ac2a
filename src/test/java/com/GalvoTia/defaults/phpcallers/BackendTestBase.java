/*
 * Gives the caller tests a handler that records every message the code under test sends, plus ways
 * to point the proxy at a closed port or at a server with one fixed answer, and helpers that wait
 * for messages or for worker threads. JUnit runs the superclass @Before first, so AppTestBase's
 * backend is already running and its proxy port is set before startBackend runs. useClosedPort and
 * useFixedAnswer only move the proxy port away from it. stopFixedAnswer runs before the superclass
 * @After, which stops the main backend and clears the proxy.
 */
package com.GalvoTia.defaults.phpcallers;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.GalvoTia.defaults.utils.Utils;
import com.GalvoTia.rssandatomfeedreader.AppTestBase;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;


/**
 * Runs the backend replacement for each test, with the default configuration (http://feedapps.com)
 * and a main-looper handler that keeps every message the callers send.
 */
public abstract class BackendTestBase extends AppTestBase {
    protected final List<Message> messages = new ArrayList<>();
    protected Handler handler;
    private HttpServer fixedServer;

    @Before
    public void startBackend() throws IOException {
        Utils.parseConfiguration(null);
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The handler recycles a message once handleMessage returns, so a copy made with
                // Message.obtain is stored instead of msg itself.
                messages.add(Message.obtain(msg));
            }
        };
    }

    /** Points the app's traffic at a port nobody listens on. */
    protected static void useClosedPort() throws IOException {
        // Port 0 gets a free port from the system. The socket closes before any request is made,
        // which leaves that port with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            useBackend(socket.getLocalPort());
        }
    }

    /** Points the app's traffic at a server that answers every request 200 with this JSON. */
    protected void useFixedAnswer(String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        // Port 0 picks a free port, and backlog 0 asks for the system default. The real port is
        // read back from getAddress below.
        fixedServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fixedServer.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // The length is the UTF-8 byte count, not the character count, so non-ASCII JSON is
            // not cut short.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        fixedServer.start();
        useBackend(fixedServer.getAddress().getPort());
    }

    @After
    public void stopFixedAnswer() {
        // The field is null in tests that never called useFixedAnswer.
        if (fixedServer != null) {
            fixedServer.stop(0);
        }
    }

    /** Waits until count messages have arrived and returns the last one's data. */
    protected String awaitMessage(int count, String key) throws InterruptedException {
        // count is 1-based: count 2 returns the value under key in the second message. If count
        // messages never arrive, waitFor throws after 10 s.
        waitFor(() -> messages.size() >= count);
        return messages.get(count - 1).getData().getString(key);
    }

    /** Runs start, then waits for the worker threads it started to end and idles the main looper. */
    protected static void runToEnd(Runnable start) throws InterruptedException {
        // The thread set is recorded first, so only threads that start creates are joined. The
        // "Thread-" prefix is the default name of unnamed threads, so named framework threads are
        // skipped. Each join waits at most 10 s, and then idle delivers whatever those threads
        // posted to the main looper.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        start.run();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(10000);
            }
        }
        idle();
    }
}
