/*
 * Robolectric test of CogRegistryContentProvider through a ContentResolver, after seeding the
 * Registry and a PersistedValue. A query's projection is read as a list of registry keys, giving
 * one row per key in the given order with key, value and type columns. A single key can be named
 * as the last path segment instead. Insert, update and delete are all refused and leave the stored
 * value unchanged.
 */
package com.drarotec.policy.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import app.registry.ConfigValue;
import app.registry.PersistedValue;
import app.registry.Registry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = CogApplication.class)
public class CogRegistryContentProviderTest {
    private static final Uri REGISTRY = Uri.parse("content://com.cogosense.acorn/registry");

    @Test
    public void queriesReturnTheRegistryRowsAndWritesAreRefused() {
        Registry.getInstance().putBoolean("MARE", true);
        new PersistedValue("TSS", "").set("tss.example").save();
        Robolectric.setupContentProvider(CogRegistryContentProvider.class, "com.cogosense.acorn");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        // Three keys give three rows in that order, including one for the key that has no value.
        Cursor keys = resolver.query(REGISTRY, new String[] {"MARE", "unknown", "TSS"}, null, null, null);
        assertEquals(3, keys.getCount());
        keys.moveToFirst();
        assertEquals("MARE", keys.getString(keys.getColumnIndex("key")));
        // The value column holds ConfigValue's string form, so parse turns it back into the typed
        // value.
        assertEquals(true, ConfigValue.parse(keys.getString(keys.getColumnIndex("value"))).getBoolValue());
        keys.moveToNext();
        assertEquals("an unknown key comes back empty, of type 0", 0, keys.getInt(keys.getColumnIndex("type")));
        keys.moveToNext();
        assertEquals("TSS", keys.getString(keys.getColumnIndex("key")));

        Cursor one = resolver.query(Uri.withAppendedPath(REGISTRY, "TSS"), null, null, null, null);
        one.moveToFirst();
        assertEquals(1, one.getCount());
        assertEquals("tss.example", ConfigValue.parse(one.getString(one.getColumnIndex("value"))).getStringValue());
        // With neither a projection nor a key in the path, no rows come back.
        assertEquals(0, resolver.query(REGISTRY, null, null, null, null).getCount());

        ContentValues values = new ContentValues();
        values.put("value", "other");
        assertNull(resolver.insert(REGISTRY, values));
        assertEquals(0, resolver.update(Uri.withAppendedPath(REGISTRY, "TSS"), values, null, null));
        assertEquals(0, resolver.delete(Uri.withAppendedPath(REGISTRY, "TSS"), null, null));
        // Reading the PersistedValue again confirms that the refused update left "tss.example" in
        // place.
        assertEquals("tss.example", new PersistedValue("TSS", "").getString());
    }
}
