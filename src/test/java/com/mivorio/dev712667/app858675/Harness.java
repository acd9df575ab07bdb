package com.mivorio.dev712667.app858675;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Test helper: records the app's local broadcasts, waits for worker threads, serves audio and status pages. */
final class Harness extends BroadcastReceiver {
    static final String P = "com.mivorio.dev712667.app858675.";
    /**
     * 5 MiB, 5,242,880 bytes.
     */
    static final int SIZE = 5 * 1024 * 1024;

    /**
     * Filled when the main looper is idled, which until does on the test thread.
     */
    final List<Intent> received = new ArrayList<>();

    Harness(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(P + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** Short names (after "broadcast.") of what arrived, in order. */
    List<String> names() {
        List<String> names = new ArrayList<>();
        for (Intent intent : received)
            names.add(intent.getAction().substring(intent.getAction().indexOf("broadcast.") + 10));
        return names;
    }

    /** Waits for the count-th broadcast of the action (P-relative) and returns it. */
    Intent await(String action, int count) {
        // count is 1-based: count 2 returns the second such broadcast.
        until(() -> all(action).size() >= count);
        return all(action).get(count - 1);
    }

    List<Intent> all(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : received)
            if (intent.getAction().equals(P + action))
                found.add(intent);
        return found;
    }

    static void until(BooleanSupplier done) {
        // Gives up after 10 s; each round sleeps 5 ms and then idles the main looper so broadcasts
        // sent from other threads are delivered.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Serves SIZE bytes of audio/mpeg; /page.mp3 is text/html, /missing.mp3 is 404, and /slow.mp3
     * holds its body until the gate opens. The last Accept header is kept in accept[0].
     */
    static HttpServer server(CountDownLatch gate, String[] accept) throws IOException {
        // Port 0 picks a free port on loopback; url reads it back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            // Recorded before any branch, so the 404 request sets it too.
            accept[0] = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/missing.mp3")) {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Every 200 reply, text/html included, declares SIZE bytes.
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/slow.mp3"))
                    gate.await(10, TimeUnit.SECONDS);
                out.write(new byte[SIZE]);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        // A pool lets a held /slow.mp3 run beside other requests instead of blocking them.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /**
     * Serves a stream's status page (/7.html) at any path: the pages in turn, the last one from then
     * on, or with no page the status code alone. Each request is counted in hits.
     */
    static HttpServer statusPage(AtomicInteger hits, int status, String... pages) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            int hit = hits.getAndIncrement();
            if (pages.length == 0) {
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
                return;
            }
            // Clamped: with two pages, hit 0 gets the first and every later hit the second.
            byte[] page = pages[Math.min(hit, pages.length - 1)].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        // With no executor set, requests are handled one at a time on the server's own thread.
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
