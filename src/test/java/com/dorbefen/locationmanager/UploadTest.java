/*
 * Tests the upload path in two ways: the plug-in's sync action must start
 * BackgroundGeolocationService, and LocationSyncManager, run against a local HTTP server, must
 * delete or release a record depending on the status the server answers with. The server is
 * created before each test and stopped after it; its handler records each request body and replies
 * with whatever status the test last set. An in-memory Store stands in for the database,
 * collecting deleted and released records in lists that await polls until the sync has acted.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorbefen.locationmanager.data.LocationRecord;
import com.dorbefen.locationmanager.data.LocationStore;
import com.dorbefen.locationmanager.event.BundleEvent;
import com.dorbefen.locationmanager.http.LocationSyncManager;
import com.dorbefen.locationmanager.settings.Settings;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Upload. The plug-in's sync starts the service, which stops ahead of its sync (see TrackingTest);
 * the sync itself runs through LocationSyncManager's queue against a server on 127.0.0.1.
 */
public class UploadTest extends AppHarness {
    private HttpServer server;
    /**
     * Volatile because the server's handler reads it on the server's own thread, while the test
     * writes it before each startSync.
     */
    private volatile int status;
    /**
     * The handler thread adds bodies while the test thread reads them, so the list must tolerate
     * concurrent access.
     */
    private final List<String> bodies = new CopyOnWriteArrayList<String>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the test reads it back through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "{\"saved\":true}".getBytes(StandardCharsets.UTF_8);
            // The body length is known up front, so the response is sent with a fixed length
            // rather than chunked.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Stop without delay, so the port is freed before the next test creates its own server.
        server.stop(0);
    }

    @Test
    public void syncStartsTheService() {
        assertNull(exec("sync", "[]"));
        // Only the class name of the started intent's component is compared.
        assertEquals(BackgroundGeolocationService.class.getName(), nextStartedService().getComponent().getClassName());
    }

    @Test
    public void theServersAnswerDecidesWhetherARecordIsUploaded() throws Exception {
        // The url setting, under its hidden key.
        Settings.values.putString("", "http://127.0.0.1:" + server.getAddress().getPort() + "/locations");
        Store store = new Store();
        LocationSyncManager sync = new LocationSyncManager(Robolectric.buildService(BackgroundGeolocationService.class).create().get(), store);

        // With 201, the test expects the uploaded record to be deleted from the store and its JSON
        // to reach both the server and a BundleEvent.
        status = 201;
        LocationRecord saved = store.add(1, "{\"uuid\":\"first\"}");
        sync.startSync();
        await(store.deleted);
        assertEquals(saved, store.deleted.get(0));
        assertTrue(bodies.get(0).contains("\"uuid\":\"first\""));
        assertTrue(posted(BundleEvent.class).get(0).getBundle().getString("").contains("\"uuid\":\"first\""));

        // With 202, the test expects the record to be released instead, so the deleted count stays
        // at the single record from the first round.
        status = 202;
        LocationRecord refused = store.add(2, "{\"uuid\":\"second\"}");
        sync.startSync();
        await(store.released);
        assertEquals(refused, store.released.get(0));
        assertEquals(1, store.deleted.size());
    }

    /**
     * Polls at most 200 times with 25 ms sleeps, about 5 seconds in all, idling the main looper
     * each time so posted work runs; on timeout it just returns and the caller's get(0) fails.
     */
    private static void await(List<?> list) throws InterruptedException {
        for (int i = 0; i < 200 && list.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A store of records for the sync to take, delete and release. */
    static class Store implements LocationStore {
        /**
         * Records not yet handed to the sync; add appends here and the take methods drain it.
         */
        final LinkedList<LocationRecord> waiting = new LinkedList<LocationRecord>();
        final List<LocationRecord> deleted = new ArrayList<LocationRecord>();
        final List<LocationRecord> released = new ArrayList<LocationRecord>();

        LocationRecord add(int id, String data) {
            LocationRecord record = new LocationRecord(this, id, "key" + id, data);
            waiting.add(record);
            return record;
        }

        @Override public List getAll() { return new ArrayList<LocationRecord>(waiting); }
        /**
         * Returns a copy and then empties the queue, so each record is handed out only once.
         */
        @Override public List takeBatch(Integer limit) { List<LocationRecord> all = getAll(); waiting.clear(); return all; }
        /**
         * Returns null once the queue is empty.
         */
        @Override public LocationRecord takeNext() { return waiting.poll(); }
        /**
         * Released records are only recorded and never re-queued, so a refused record is not
         * retried in this test.
         */
        @Override public boolean release(LocationRecord location) { return released.add(location); }
        @Override public boolean releaseBatch(List locations) { return released.addAll(locations); }
        @Override public boolean resetAll() { return true; }
        @Override public boolean insert(JSONObject locationData, int key) { return false; }
        @Override public void deleteByKey(int key) { }
        @Override public boolean delete(LocationRecord location) { return deleted.add(location); }
        @Override public void deleteBatch(List locations) { deleted.addAll(locations); }
        @Override public boolean clear() { waiting.clear(); return true; }
        @Override public int count() { return waiting.size(); }
        @Override public void close() { }
    }
}
