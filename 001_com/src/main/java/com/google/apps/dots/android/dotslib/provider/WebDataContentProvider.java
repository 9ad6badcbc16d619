/*
 * Exposes local web data as read-only files under a .webdata authority. Every accepted URI must
 * start with a random token made once per process, so only URIs built from contentUri() resolve.
 * The second segment, internal or external, picks the match code. getType and openAssetFile hand
 * matched URIs to a WebDataProvidelet created in onCreate, while delete, insert, query and update
 * always throw UnsupportedOperationException.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.util.Logd;

import java.io.FileNotFoundException;
import java.security.SecureRandom;
import java.util.List;

/**
 * ContentProvider for serving local web data.
 */
public class WebDataContentProvider extends ContentProvider {

  private static final Logd LOGD = Logd.get(WebDataContentProvider.class);

  public static final String INTERNAL_SEGMENT = "internal";
  public static final String EXTERNAL_SEGMENT = "external";
  // Random first path segment that every accepted request URI has to carry.
  private static final String REQUEST_TOKEN = Integer.toHexString(new SecureRandom().nextInt());

  private static Uri contentUri;

  public static Uri contentUri() {
    if (contentUri == null) {
      String authority = DotsContentUris.contentAuthority() + ".webdata";
      contentUri =
          new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
              .path(REQUEST_TOKEN).build();
    }
    return contentUri;
  }

  private WebDataProvidelet providelet;

  private int getMatch(Uri uri) {
    List<String> pathSegments = uri.getPathSegments();

    // Fewer than two segments or a wrong token gives -1. For segments [token, external, app, ...]
    // the result is WEBDATA_BY_APP_SECTION_IDS, and any second segment other than internal or
    // external also gives -1.
    if (pathSegments.size() < 2 || !REQUEST_TOKEN.equals(pathSegments.get(0))) {
      return -1;
    } else if (INTERNAL_SEGMENT.equals(pathSegments.get(1))) {
      return DotsContract.WEBDATA_BY_APP_SECTION_POST_FIELD_IDS;
    } else if (EXTERNAL_SEGMENT.equals(pathSegments.get(1))) {
      return DotsContract.WEBDATA_BY_APP_SECTION_IDS;
    }
    return -1;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getType(Uri uri) {
    final int match = getMatch(uri);
    LOGD.i("getType(%s) ~ %d", uri, match);
    // A match of -1, or any other code, falls through to the IllegalArgumentException below.
    switch (match) {
      case DotsContract.WEBDATA_BY_APP_SECTION_POST_FIELD_IDS:
      case DotsContract.WEBDATA_BY_APP_SECTION_IDS:
        return providelet.getContentType(match, uri);
    }
    throw new IllegalArgumentException("Unsupported URI: " + uri);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean onCreate() {
    // The providelet must exist before getType or openAssetFile run, since both dereference it.
    providelet = new WebDataProvidelet();
    return true;
  }

  @Override
  public AssetFileDescriptor openAssetFile(Uri uri, String mode)
      throws FileNotFoundException {
    final int match = getMatch(uri);
    LOGD.i("openAssetFile(%s, %s) ~ %d", uri, mode, match);
    switch (match) {
      case DotsContract.WEBDATA_BY_APP_SECTION_POST_FIELD_IDS:
      case DotsContract.WEBDATA_BY_APP_SECTION_IDS:
        return providelet.openAssetFile(match, uri, mode, this);
    }
    throw new IllegalArgumentException("Unsupported URI: " + uri);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
