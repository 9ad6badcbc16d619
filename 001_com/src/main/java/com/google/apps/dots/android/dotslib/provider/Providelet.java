/*
 * Defines the per-type handler contract a content provider delegates to. Each call receives the
 * already-resolved URI match code alongside the URI. Mutating calls also get a changedUris set,
 * into which implementations add the URIs whose data they altered.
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
 * Responsible for handling CRUD requests for an associated type.
 */
public interface Providelet {

  /**
   * The int result is a count of affected rows, and affected URIs are reported by adding them to
   * changedUris.
   */
  public int delete(int match, Uri uri, String selection, String[] selectionArgs, Set<Uri> changedUris);

  public Uri insert(int match, Uri uri, ContentValues values, Set<Uri> changedUris);

  public Cursor query(int match, Uri uri, String[] projection, String selection, String[] selectionArgs,
                      String sortOrder);

  public int update(int match, Uri uri, ContentValues values, String selection, String[] selectionArgs,
                    Set<Uri> changedUris);

  public int bulkInsert(int match, Uri uri, ContentValues[] contentValues,
                        Set<Uri> changedUris, boolean firstRun);

  public AssetFileDescriptor openAssetFile(int match, Uri uri, String mode, ContentProvider contentProvider)
      throws FileNotFoundException;
}
