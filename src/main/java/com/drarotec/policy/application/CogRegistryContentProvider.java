/*
 * Exposes registry entries for reading through a content provider, one row per key with its type,
 * scope, persistence flag and value. The query picks keys from the URI: /registry takes them from
 * the projection and /registry/<key> takes the last path segment. Insert, update and delete change
 * nothing. When the device runs as profile owner, the provider is moved to another authority and
 * reports failure from onCreate.
 */
package com.drarotec.policy.application;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.drarotec.policy.permissions.CogDeviceAdmin;
import com.microsoft.intune.mam.client.content.MAMContentProvider;

import app.registry.ConfigValue;
import app.registry.Registry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CogRegistryContentProvider extends MAMContentProvider
{
    /**
     * Codes returned by the matcher for the two URI shapes; any other URI yields
     * UriMatcher.NO_MATCH.
     */
    private static final int registryKey = 1;
    private static final int registryKeyValue = 2;

    private static final UriMatcher registryUriMatcher;
    static
    {
        registryUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        registryUriMatcher.addURI("com.cogosense.acorn", "/registry", registryKey);
        registryUriMatcher.addURI("com.cogosense.acorn", "/registry/*", registryKeyValue);
    }

    /**
     * The authority must be replaced before the superclass attaches the info, or the default
     * authority is registered.
     */
    @Override
    public void attachInfoMAM(Context context, ProviderInfo providerInfo)
    {
        // move the provider to an unused authority when running as profile owner
        if (CogDeviceAdmin.isProfileOwner(context))
        {
            providerInfo.authority = "com.cogosense.unused";
        }

        super.attachInfoMAM(context, providerInfo);
    }

    /**
     * Reports failure to create when running as profile owner, matching the authority move above.
     */
    @Override
    public boolean onCreate()
    {
        return !CogDeviceAdmin.isProfileOwner(getContext());
    }

    @Override
    public String getType(final Uri uri)
    {
        return null;
    }

    @Override
    public Uri insertMAM(final Uri uri, final ContentValues values)
    {
        return null;
    }

    @Override
    public int deleteMAM(final Uri uri, final String selection, final String[] selectionArgs)
    {
        return 0;
    }

    /**
     * An unmatched URI, or /registry with a null projection, leaves the key list empty and returns
     * a cursor with only the column names.
     */
    @Override
    public Cursor queryMAM(final Uri uri, final String[] projection, final String selection,
                           final String[] selectionArgs, final String sortOrder)
    {
        final List<String> segmentList = uri.getPathSegments();
        final List<String> keyList = new ArrayList<>();
        final int keyType = registryUriMatcher.match(uri);
        switch (keyType)
        {
            case registryKey:
                // Here the projection holds registry keys, not column names; the returned columns
                // are always the five below.
                if (projection != null)
                {
                    Collections.addAll(keyList, projection);
                }
                break;

            case registryKeyValue:
                // For /registry/foo the key is foo.
                keyList.add(segmentList.get(segmentList.size() - 1));
                break;
        }

        final MatrixCursor cursor = new MatrixCursor(new String[]{"key", "type", "source", "persistent", "value"});
        for (String key : keyList)
        {
            ConfigValue value = Registry.getInstance().getEntry(key);
            // Keys with no registry entry are skipped, so the cursor can have fewer rows than keys
            // were asked for.
            if (value != null)
            {
                // The persistence flag is stored as 1 or 0, and the value as its string form.
                cursor.newRow().add("key", key).add("type", value.getType()).add("source", value.getScope())
                        .add("persistent", value.getFlag() ? 1 : 0).add("value", value.toString());
            }
        }

        return cursor;
    }

    @Override
    public int updateMAM(final Uri uri, final ContentValues values, final String selection,
                         final String[] selectionArgs)
    {
        return 0;
    }
}
