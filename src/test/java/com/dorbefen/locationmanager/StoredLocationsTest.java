package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.os.Bundle;

import com.dorbefen.locationmanager.data.sqlite.DatabaseHelper;
import com.dorbefen.locationmanager.data.sqlite.SqliteLocationStore;

import org.junit.Test;

/**
 * The stored-locations calls reach the service as requests on the EventBus; the service's store
 * opens its database with its table. The store's own SQL names a hidden table (""), and there
 * the job stops.
 */
public class StoredLocationsTest extends AppHarness {

    @Test
    public void requestsReachTheServiceAndTheStoreOpensItsTable() {
        // Both requests are answered later by the service, so exec returns null now.
        assertNull(exec("getCount", "[]"));
        assertNull(exec("getLocations", "[]"));
        assertEquals("S01 t", exec("clearDatabase", "[]"));
        assertEquals(3, posted(Bundle.class).size());

        // Locations are only inserted through a running service.
        assertEquals("F09 s", exec("insertLocation", "[{\"\":\"a-key\"}]"));
        // The refused insert posted nothing, so the count stays at 3.
        assertEquals(3, posted(Bundle.class).size());

        // Constructing the store creates the locations table, which starts out empty.
        new SqliteLocationStore(activity);
        Cursor cursor = DatabaseHelper.getInstance(activity).getReadableDatabase().rawQuery("SELECT count(*) FROM locations", null);
        cursor.moveToFirst();
        assertEquals(0, cursor.getInt(0));
        cursor.close();
    }
}
