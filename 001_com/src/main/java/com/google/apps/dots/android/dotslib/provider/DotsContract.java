/*
 * Assigns an integer code to each Uri shape the provider serves and resolves a Uri to its code
 * through a UriMatcher built on first use. The matcher is registered under
 * DotsContentUris.contentAuthority(), so DotsContentUris.init must run before the first match, and
 * a Uri with another authority or an unregistered path yields UriMatcher.NO_MATCH, which is -1.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.UriMatcher;
import android.net.Uri;

/**
 * Uri match codes used by {@link DotsContentProvider} and its support classes.
 */
public class DotsContract {
  /**
   * Codes are distinct and non-negative; a negative result from match means no pattern applied,
   * which DotsContentProvider rejects.
   */
  static final int ALL_ANALYTICS_EVENTS = 2;
  static final int ALL_APP_FAMILIES = 3;
  static final int ALL_BREAKING_STORY_SUBSCRIPTIONS = 7;

  static final int ALL_EDITIONS = 4;
  static final int ALL_POSTS = 5;
  static final int ALL_SUBSCRIPTIONS = 6;
  static final int ANALYTICS_EVENT_ITEM = 1;

  static final int APPLICATION_POSTS = 9;
  static final int APP_FAMILY_ITEM = 8;
  static final int ATTACHMENT = 11;
  static final int ATTACHMENT_TRANSFORM = 12;
  static final int BREAKING_STORY_SUBSCRIPTION_ITEM = 17;
  static final int CONTENT_STATE = 19;
  static final int EDITION_ITEM = 10;
  static final int POST_ITEM = 13;
  static final int SECTION_POSTS = 14;
  static final int SQL = 15;
  static final int SUBSCRIPTION_ITEM = 16;
  static final int SYNCED_FILE = 18;
  static final int BLOB_IDS = 20;
  static final int BLOB = 21;
  static final int LIMITED_ATTACHMENT = 22;
  static final int LIMITED_ATTACHMENT_TRANSFORM = 23;
  static final int WEBDATA_BY_APP_SECTION_POST_FIELD_IDS = 24;
  static final int WEBDATA_BY_APP_SECTION_IDS = 25;

  private static UriMatcher uriMatcher;
  public static int match(Uri uri) {
    return uriMatcher().match(uri);
  }

  /**
   * Built on the first match and cached in the static field, so the authority is read only at that
   * moment.
   */
  private static UriMatcher uriMatcher() {
    if (uriMatcher == null) {
      UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
      String authority = DotsContentUris.contentAuthority();
      // A * matches one path segment, so analytics_events/abc gives ANALYTICS_EVENT_ITEM while
      // bare analytics_events gives ALL_ANALYTICS_EVENTS.
      matcher.addURI(authority, "analytics_events/*", ANALYTICS_EVENT_ITEM);
      matcher.addURI(authority, "analytics_events", ALL_ANALYTICS_EVENTS);
      matcher.addURI(authority, "appFamily", ALL_APP_FAMILIES);
      matcher.addURI(authority, "appFamily/*", APP_FAMILY_ITEM);
      // Both attachment patterns give the same ATTACHMENT code; a path with two segments after
      // attachment, such as attachment/abc/thumb, gives ATTACHMENT_TRANSFORM.
      matcher.addURI(authority, "attachment/", ATTACHMENT);
      matcher.addURI(authority, "attachment/*", ATTACHMENT);
      matcher.addURI(authority, "attachment/*/*", ATTACHMENT_TRANSFORM);
      matcher.addURI(authority, "breaking_story_subscriptions/*",
          BREAKING_STORY_SUBSCRIPTION_ITEM);
      matcher.addURI(authority, "breaking_story_subscriptions",
          ALL_BREAKING_STORY_SUBSCRIPTIONS);
      matcher.addURI(authority, "content_state", CONTENT_STATE);
      matcher.addURI(authority, "edition", ALL_EDITIONS);
      matcher.addURI(authority, "edition/*", EDITION_ITEM);
      // posts/section/x gives SECTION_POSTS and posts/application/x gives APPLICATION_POSTS, while
      // posts/x gives POST_ITEM.
      matcher.addURI(authority, "posts/application/*", APPLICATION_POSTS);
      matcher.addURI(authority, "posts/section/*", SECTION_POSTS);
      matcher.addURI(authority, "posts/*", POST_ITEM);
      matcher.addURI(authority, "posts", ALL_POSTS);
      // Path segments match case-sensitively, so this pattern needs the upper-case SQL segment.
      matcher.addURI(authority, "SQL/*", SQL);
      matcher.addURI(authority, "subscriptions/*", SUBSCRIPTION_ITEM);
      matcher.addURI(authority, "subscriptions", ALL_SUBSCRIPTIONS);
      matcher.addURI(authority, "synced/*", SYNCED_FILE);

      uriMatcher = matcher;
    }

    return uriMatcher;
  }
}
