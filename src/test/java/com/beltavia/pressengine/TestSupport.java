package com.beltavia.pressengine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.belrivel.conmiokit.feed.FeedParser;
import com.belrivel.conmiokit.model.Storage;
import com.beltavia.pressengine.activity.HomeActivity;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.PublisherServer;

/** Starts the stand-in publisher server and waits for the app's background work. */
public final class TestSupport {

    private TestSupport() {
    }

    public static void startServer() throws Exception {
        PublisherServer.start(80);
    }

    /** Runs the main looper, 20 ms of its clock at a time, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Waits until no feed update or article cleanup of the home screen runs, as both are kept in
     * statics that outlive a test.
     */
    public static void awaitHomeIdle() throws Exception {
        Field update = HomeActivity.class.getDeclaredField("updateInProgress");
        Field cleanup = HomeActivity.class.getDeclaredField("databaseCleanupInProgress");
        update.setAccessible(true);
        cleanup.setAccessible(true);
        waitFor(() -> {
            try {
                return !update.getBoolean(null) && !cleanup.getBoolean(null);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Stores the stand-in's whole feed, as the home screen's update does. */
    public static Storage loadFeed(Context context) throws Exception {
        startServer();
        Storage storage = Storage.getDataService(context);
        try (InputStream in = new URL(PublisherServer.HOST + "/feed?device=android").openStream()) {
            assertTrue(new FeedParser().parse(in, storage, null));
        }
        return storage;
    }
}
