// Stand-in for the Intune MAM SDK's MAMContentProvider: with no MAM policy each call goes to its *MAM method unchanged.
package com.microsoft.intune.mam.client.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

public abstract class MAMContentProvider extends ContentProvider {
    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        attachInfoMAM(context, info);
    }

    public void attachInfoMAM(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return queryMAM(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return insertMAM(uri, values);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return deleteMAM(uri, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return updateMAM(uri, values, selection, selectionArgs);
    }

    public abstract Cursor queryMAM(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);

    public abstract Uri insertMAM(Uri uri, ContentValues values);

    public abstract int deleteMAM(Uri uri, String selection, String[] selectionArgs);

    public abstract int updateMAM(Uri uri, ContentValues values, String selection, String[] selectionArgs);
}
