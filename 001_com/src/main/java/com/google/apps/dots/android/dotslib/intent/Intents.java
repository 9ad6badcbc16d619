/*
 * Defines shared string constants: intent action names and the keys of their extras, so code that
 * puts a value into an intent and code that reads it back agree on the key. The class has only
 * static constants and one nested enum, and no behaviour.
 */
package com.google.apps.dots.android.dotslib.intent;

/**
 * Generally useful intent actions, data, and extras.
 */
public class Intents {

  public static final String ACTION_APPLICATION_VISIBLE = "com.google.apps.dots.android.dotslib.action.APPLICATION_VISIBLE";

  public static final String EXTRA_MOVE_TASK_TO_BACK = "moveTaskToBack";
  public static final String EXTRA_FIRST_LAUNCH = "firstLaunch";
  public static final String EXTRA_SHOW_CONFIRM_DIALOG = "showConfirmDialog";

  public static final String EXTRA_IS_VISIBLE = "isVisible";

  /**
   * The result-receiver and sync-related keys carry the full package prefix, while keys such as
   * "appId" and "isVisible" are short names.
   */
  public static final String EXTRA_RESULT_RECEIVER = "com.google.apps.dots.android.dotslib.extra.RESULT_RECEIVER";

  // SyncService stuff.
  public static final String ACTION_SYNC = "com.google.apps.dots.android.dotslib.action.SYNC";
  public static final String EXTRA_SYNC_URI = "com.google.apps.dots.android.dotslib.extra.SYNC_URI";

  public static final String EXTRA_SYNC_ERROR_CODE = "com.google.apps.dots.android.dotslib.extra.ERROR_CODE";
  public static final String EXTRA_SYNC_STATUS_STRING = "com.google.apps.dots.android.dotslib.extra.SYNC_STATUS_STRING";

  // SyncEvent stuff.
  public static final String ACTION_SYNC_EVENT = "com.google.apps.dots.android.dotslib.intent.SYNCEVENT";

  public static final String EXTRA_SYNC_EVENT_TYPE = "syncOperation";
  public static final String EXTRA_SYNC_EVENT_TABLE = "syncTable";
  public static final String EXTRA_SYNC_EVENT_TABLE_CONTEXT = "syncTableContext";

  /**
   * Only two event types exist, START and COMPLETE.
   */
  public enum SyncEventType {START, COMPLETE}

  public static final String EXTRA_APP_ID = "appId";
  public static final String EXTRA_APP_FAMILY_ID = "appFamilyId";
  public static final String EXTRA_SECTION_ID = "sectionId";
  public static final String EXTRA_POST_ID = "postId";
  public static final String EXTRA_EDITION_POSITION_INDEX = "editionPositionIndex";
  public static final String EXTRA_CATEGORY = "category";
  public static final String EXTRA_HAS_PORTRAIT = "hasPortrait";
  public static final String EXTRA_HAS_LANDSCAPE = "hasLandscape";
}
