/*
 * Default Providelet in which every operation, from insert to openAssetFile, throws
 * UnsupportedOperationException, so a subclass overrides only the operations its URIs support and
 * any other call fails loudly instead of silently doing nothing.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.util.Set;

/**
 * For example, AnalyticsEventProvidelet overrides only delete, insert and query, so update,
 * bulkInsert and openAssetFile called on it still throw from here.
 */
public class AbstractProvidelet implements Providelet {

  @Override
  public Uri insert(int uriCode, Uri uri, ContentValues values, Set<Uri> notifyUris) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Cursor query(int uriCode, Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(int uriCode, Uri uri, ContentValues values, String selection, String[] selectionArgs,
      Set<Uri> notifyUris) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(int uriCode, Uri uri, String selection, String[] selectionArgs, Set<Uri> notifyUris) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int bulkInsert(int uriCode, Uri uri, ContentValues[] values, Set<Uri> notifyUris, boolean yieldAllowed) {
    throw new UnsupportedOperationException();
  }

  @Override
  public AssetFileDescriptor openAssetFile(int uriCode, Uri uri, String mode, ContentProvider contentProvider)
      throws FileNotFoundException {
    throw new UnsupportedOperationException();
  }
}
