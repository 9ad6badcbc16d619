/*
 * Tracks which posts are saved for later by keeping a saved flag and a deletable flag per post in
 * the posts table, using the base syncable cache for storage and sync bookkeeping. A saved post
 * also gets a PostResult blob stored under the synthetic saved-post edition app id. User actions
 * go through savePost and unsavePost to saveValue. The writeValueToDb override adds a preview
 * context, built from the post's own application design, to the blob on save, and deletes the blob
 * on unsave. Server sync feeds posts in through addSavedPostFromSavedPostSync, and
 * getSavedPostsToSync turns pending entries into SavedPost protos. Static getters lazily build one
 * shared synthetic Application, Section and ApplicationDesign, and most mutating methods refuse to
 * run on the main thread.
 */
package com.google.apps.dots.android.dotslib.content;

import static com.google.apps.dots.android.dotslib.provider.BlobStore.BlobType.SAVED_POST_RESULT;
import static com.google.apps.dots.android.dotslib.provider.database.Columns.APP_ID_COLUMN;
import static com.google.apps.dots.android.dotslib.provider.database.Columns.IS_SAVED_FOR_LATER_COLUMN;
import static com.google.apps.dots.android.dotslib.provider.database.Columns.POST_ID_COLUMN;
import static com.google.apps.dots.android.dotslib.provider.database.Columns.SAVED_FOR_LATER_TIME_COLUMN;
import static com.google.apps.dots.android.dotslib.provider.database.Columns.SAVED_POST_DELETABLE_COLUMN;
import static com.google.apps.dots.android.dotslib.provider.database.Columns.SAVED_POST_DIRTY_COLUMN;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.content.BaseSyncableContent.SyncableEntry;
import com.google.apps.dots.android.dotslib.provider.BlobStore;
import com.google.apps.dots.android.dotslib.provider.ContentOperations;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.SelectionBuilder;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.ApplicationDesignUtil;
import com.google.apps.dots.android.dotslib.util.ClientTimeUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.shared.SharedClientTimeUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared.Application;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.DisplayTemplate;
import com.google.protos.dots.DotsShared.DisplayTemplate.Template;
import com.google.protos.dots.DotsShared.DisplayTemplate.TemplateType;
import com.google.protos.dots.DotsShared.Form;
import com.google.protos.dots.DotsShared.ObjectIdProto.Type;
import com.google.protos.dots.DotsShared.PostPreviewContext;
import com.google.protos.dots.DotsShared.PostResult;
import com.google.protos.dots.DotsShared.SavedPost;
import com.google.protos.dots.DotsShared.Section;
import com.google.protos.dots.DotsShared.Section.DisplayOptions;
import com.google.protos.dots.DotsShared.Section.DisplayOptions.DisplayStyle;

import java.io.IOException;
import java.util.List;

/**
 * SavedPostCache maintains a persisted cache of saved posts, along with a map of PostResults to
 * their postIds.
 * 
 */
public class SavedPostCache extends BaseSyncableContentCache {
  private static final Logd LOGD = Logd.get(SavedPostCache.class);

  /**
   * These ids mark the synthetic saved-post edition; the isSavedPost* checks compare against them,
   * and the blob store uses the app id as the key for every saved-post blob.
   */
  public static final String SAVED_POST_EDITION_APP_FAMILY_ID = "SavedPostEditionAppFamily";
  public static final String SAVED_POST_EDITION_APP_ID = "SavedPostEditionApp";
  public static final String SAVED_POST_EDITION_SECTION_ID = "SavedPostEditionSection";

  /**
   * Built on the first getter call using the Context given then, and returned unchanged
   * afterwards, so the name string is read from resources only once.
   */
  private static Application savedPostApp;
  private static ApplicationDesign savedPostAppDesign;
  private static Section savedPostSection;

  /**
   * Holds PostResult blobs keyed by SAVED_POST_EDITION_APP_ID, post id and the SAVED_POST_RESULT
   * type.
   */
  private final BlobStore blobStore;

  public SavedPostCache(Context appContext, BlobStore blobStore) {
    // Hands the base class the posts table Uri, the post id key column, the dirty column, the
    // saved-time column and the two value columns that convertFromCursorToContentValues reads
    // back.
    super(appContext, DatabaseConstants.Posts.contentUri(), POST_ID_COLUMN.name,
        SAVED_POST_DIRTY_COLUMN.name, SAVED_FOR_LATER_TIME_COLUMN.name, new String[] {
            IS_SAVED_FOR_LATER_COLUMN.name, SAVED_POST_DELETABLE_COLUMN.name});
    this.blobStore = blobStore;
  }

  /**
   * A null argument leaves that column out of the values entirely, so a caller can change one flag
   * without touching the other; for example, (true, null) yields only the saved flag set to true.
   */
  private ContentValues createCachedContentValues(Boolean isSavedForLater, Boolean isDeletable) {
    ContentValues values = new ContentValues();
    if (isSavedForLater != null) {
      values.put(IS_SAVED_FOR_LATER_COLUMN.name, isSavedForLater);
    }
    if (isDeletable != null) {
      values.put(SAVED_POST_DELETABLE_COLUMN.name, isDeletable);
    }

    return values;
  }

  /**
   * Returns a synthetic application representing the saved-posts edition
   * (appId = "SavedPostEditionApp").
   */
  public static Application getSavedPostEditionApp(Context appContext) {
    if (savedPostApp == null) {
      savedPostApp = Application.newBuilder().setAppId(SAVED_POST_EDITION_APP_ID)
          .setAppFamilyId(SAVED_POST_EDITION_APP_FAMILY_ID)
          .setName(appContext.getString(R.string.save_for_later_name))
          .addOrderedSectionId(SAVED_POST_EDITION_SECTION_ID)
          .build();
    }

    return savedPostApp;
  }

  /**
   * Built from the other two getters, so it contains the same cached Application and Section
   * instances they return.
   */
  public static ApplicationDesign getSavedPostEditionAppDesign(Context appContext) {
    if (savedPostAppDesign == null) {
      savedPostAppDesign =
          ApplicationDesign.newBuilder()
              .setApplication(getSavedPostEditionApp(appContext))
              .addSection(getSavedPostEditionSection(appContext))
          .build();
    }
    return savedPostAppDesign;
  }

  /**
   * The section uses the TABLOID display style, LIST on phones, and a header whose main template
   * type is NONE.
   */
  public static Section getSavedPostEditionSection(Context appContext) {
    if (savedPostSection == null) {
      savedPostSection = Section.newBuilder()
          .setAppId(SAVED_POST_EDITION_APP_ID)
          .setSectionId(SAVED_POST_EDITION_SECTION_ID)
          .setName(appContext.getString(R.string.save_for_later_name))
          .setDisplayOptions(DisplayOptions.newBuilder()
              .setDisplayStyle(DisplayStyle.TABLOID)
              .setPhoneDisplayStyle(DisplayStyle.LIST)
              .setHeaderTemplate(DisplayTemplate.newBuilder()
                  .setMainTemplate(Template.newBuilder().setTemplateType(TemplateType.NONE)))
          )
          .build();
    }

    return savedPostSection;
  }

  /**
   * These checks call equals on the constant, so a null id returns false rather than throwing.
   */
  public static boolean isSavedPostAppFamily(String appFamilyId) {
    return SAVED_POST_EDITION_APP_FAMILY_ID.equals(appFamilyId);
  }

  public static boolean isSavedPostEdition(String appId) {
    return SAVED_POST_EDITION_APP_ID.equals(appId);
  }

  public static boolean isSavedPostSection(String sectionId) {
    return SAVED_POST_EDITION_SECTION_ID.equals(sectionId);
  }

  /**
   * Adds a post received from the saved-post sync.
   */
  public void addSavedPostFromSavedPostSync(PostResult savedPost) {
    // This method queries and inserts through the ContentResolver, so checkState throws
    // IllegalStateException if it is called on the main thread.
    Preconditions.checkState(!AndroidUtil.isMainThread(appContext));
    String postId = savedPost.getPost().getPostId();
    long serverTime = savedPost.getPost().getUpdated().getWhen();
    // Converts the server's update time for the post to the local clock relative to now; the
    // result becomes the saved time handed to saveValue.
    long localTime = SharedClientTimeUtil.getLocalTime(serverTime, System.currentTimeMillis());
    try {
      // The blob is written first, and an IOException is only logged, so the flags below are still
      // updated even when the blob write fails.
      blobStore.store(SAVED_POST_EDITION_APP_ID, postId, SAVED_POST_RESULT, savedPost, null);
    } catch (IOException e) {
      LOGD.e(e, "Failed to store post result!");
    }
    final String[] projection = new String[] { POST_ID_COLUMN.name};
    SelectionBuilder postIdSelection = new SelectionBuilder()
        .whereEquals(POST_ID_COLUMN, postId);
    Cursor postTableCursor = appContext.getContentResolver().query(
        DatabaseConstants.Posts.contentUri(), projection, postIdSelection.getSelection(),
        postIdSelection.getSelectionArgs(), null);
    boolean itemExists;
    try {
      // moveToFirst is true only when at least one posts row has this post id; the cursor is
      // closed in finally even if that call throws.
      itemExists = postTableCursor.moveToFirst();
    } finally {
      postTableCursor.close();
    }

    if (itemExists) {
      // the post already exists in our posts DB, so we don't touch the is-deletable flag and
      // just mark the post as saved.
      LOGD.i("addSavedPostFromSavedPostSync EXISTS %s", savedPost.getPost().getPostId());
      saveValue(postId, localTime, createCachedContentValues(true, null), false);
    } else {
      LOGD.i("addSavedPostFromSavedPostSync DOESN'T EXIST %s", savedPost.getPost().getPostId());
      // No row exists yet, so the full post row is inserted from the PostResult, and then the post
      // is marked both saved and deletable.
      ContentValues newPostContentValues = DatabaseConstants.Posts.toContentValues(savedPost);
      appContext.getContentResolver().insert(DatabaseConstants.Posts.contentUri(), newPostContentValues);
      saveValue(postId, localTime, createCachedContentValues(true, true), false);
    }
  }

  /**
   * Only queues operations on the caller's batch, so nothing changes until the caller applies it.
   * Unsaved posts of the app are deleted, while its saved posts are kept and flagged deletable so
   * they outlive the app.
   */
  public void cleanUpForRemovedApp(String appId, ContentOperations batch) {
    Preconditions.checkNotNull(appId);
    Preconditions.checkState(!AndroidUtil.isMainThread(appContext));

    LOGD.i("cleanUpForRemovedApp %s", appId);
    SelectionBuilder unsavedPostsFromThisApp = new SelectionBuilder()
        .whereEquals(APP_ID_COLUMN, appId)
        .whereEquals(IS_SAVED_FOR_LATER_COLUMN, "0");

    SelectionBuilder savedPostsFromThisApp = new SelectionBuilder()
        .whereEquals(APP_ID_COLUMN, appId)
        .whereEquals(IS_SAVED_FOR_LATER_COLUMN, "1");

    ContentValues v = new ContentValues();
    v.put(SAVED_POST_DELETABLE_COLUMN.name, "1");

    batch.delete(DatabaseConstants.Posts.contentUri(),
        unsavedPostsFromThisApp.getSelection(), unsavedPostsFromThisApp.getSelectionArgs());
    batch.update(DatabaseConstants.Posts.contentUri(), v,
        savedPostsFromThisApp.getSelection(), savedPostsFromThisApp.getSelectionArgs());
  }

  @Override
  public void commitDirtyValues(boolean isSyncing, boolean initialized) {
    super.commitDirtyValues(isSyncing, initialized);
  }

  @Override
  protected ContentValues convertFromCursorToContentValues(Cursor cursor) {
    final int isSavedForLaterCol = cursor.getColumnIndex(IS_SAVED_FOR_LATER_COLUMN.name);
    final int isDeletableCol = cursor.getColumnIndex(SAVED_POST_DELETABLE_COLUMN.name);
    ContentValues cv = new ContentValues();
    cv.put(IS_SAVED_FOR_LATER_COLUMN.name, cursor.getInt(isSavedForLaterCol) == 1);
    cv.put(SAVED_POST_DELETABLE_COLUMN.name, cursor.getInt(isDeletableCol) == 1);
    return cv;
  }

  @Override
  protected SelectionBuilder getPopulateCacheSelection() {
    return new SelectionBuilder().whereEquals(IS_SAVED_FOR_LATER_COLUMN, "1");
  }

  /**
   * Each pending entry becomes a SavedPost carrying its id, its saved flag and its saved time
   * expressed as time elapsed up to currentTimeMillis.
   */
  public List<SavedPost> getSavedPostsToSync(long currentTimeMillis) {
    List<SyncableEntry> forSync = getEntriesToSync();
    List<SavedPost> protos = Lists.newArrayList();
    for (SyncableEntry entry : forSync) {
      protos.add(SavedPost.newBuilder()
          .setPostId(entry.id)
          .setSaved(entry.value.getAsBoolean(IS_SAVED_FOR_LATER_COLUMN.name))
          .setSavedTime(
              ClientTimeUtil.createElapsedTime(entry.timeSaved, currentTimeMillis))
          .build());
    }

    return protos;
  }

  @Override
  protected Uri getUpdateUri(String postId) {
    return DatabaseConstants.Posts.getUriForPost(postId);
  }

  /**
   * A post with no cached value counts as not saved.
   */
  public boolean isPostSaved(String postId) {
    ContentValues postState = getValue(postId);
    if (postState == null) {
      return false;
    } else {
      return postState.getAsBoolean(IS_SAVED_FOR_LATER_COLUMN.name);
    }
  }

  /**
   * Marks the post at the given uri as deletable.
   */
  public void markSavedPostDeletable(Uri postUri, ContentOperations batch) {
    LOGD.i("markSavedPostDeletable: %s", postUri);
    Preconditions.checkState(!AndroidUtil.isMainThread(appContext));
    // note -- no dirty column should be set.
    ContentValues v = new ContentValues();
    v.put(SAVED_POST_DELETABLE_COLUMN.name, "1");
    batch.update(postUri, v, null, null);
  }

  /**
   * Clears the deletable column value in the given values.
   */
  public void markSavedPostNotDeletable(ContentValues cv) {
    LOGD.i("markSavedPostNotDeletable: %s", cv);
    Preconditions.checkState(!AndroidUtil.isMainThread(appContext));
    // note -- no dirty column should be set.
    cv.put(SAVED_POST_DELETABLE_COLUMN.name, "0");
  }

  public void reload(boolean allowAsync) {
    populateCache(allowAsync);
  }

  /**
   * Deletes only rows that are unsaved, have dirty set to 0 and have deletable set to 1, so
   * unsaved rows with pending changes and deletable rows that are still saved both remain.
   */
  public void removeDeletableDirtyEntities() {
    LOGD.i("removeDeletableDirtyEntities");
    Preconditions.checkState(!AndroidUtil.isMainThread(appContext));
    ContentResolver resolver = appContext.getContentResolver();
    SelectionBuilder dirtyAndDeletable = new SelectionBuilder()
        .whereEquals(IS_SAVED_FOR_LATER_COLUMN, "0")
        .whereEquals(SAVED_POST_DIRTY_COLUMN, "0")
        .whereEquals(SAVED_POST_DELETABLE_COLUMN, "1");

    resolver.delete(DatabaseConstants.Posts.contentUri(),
        dirtyAndDeletable.getSelection(), dirtyAndDeletable.getSelectionArgs());
  }

  @Override
  protected void requestSyncToServer() {
    DotsDepend.syncUtil().requestSavedPostsSync();
  }

  /**
   * Records only the saved flag, leaving the deletable flag as it is; no time is passed, unlike
   * the sync path.
   */
  public void savePost(String postId, boolean syncToServer) {
    LOGD.i("savePost: %s, syncToServer: %b", postId, syncToServer);
    saveValue(postId, createCachedContentValues(true, null), syncToServer);
  }

  public void unsavePost(String postId, boolean syncToServer) {
    LOGD.i("unsavePost: %s, syncToServer: %b", postId, syncToServer);
    saveValue(postId, createCachedContentValues(false, null), syncToServer);
  }

  @Override
  protected void writeValueToDb(String postId, long time, ContentValues value, boolean syncToServer) {
    Boolean isSavedForLater = value.getAsBoolean(IS_SAVED_FOR_LATER_COLUMN.name);
    if (isSavedForLater != null && isSavedForLater) {
      // if the value was "saved", we write a PostResult with a PostPreviewContext.
      PostResult existingPostResult = DotsDepend.postResultCache().get(postId,
          SavedPostCache.SAVED_POST_EDITION_APP_ID);
      if (existingPostResult != null && existingPostResult.hasPreviewContext()) {
        // we already have the blob store populated.
        LOGD.d("PostResult already has a preview context");
      } else {
        // The owning app id is taken from the post id itself; the post's PostResult and app design
        // are then looked up under that app.
        String appId = ObjectId.tryFindIdOfType(postId, Type.APPLICATION);
        if (appId == null) {
          LOGD.e("Failed to find appId for postId %s", postId);
          return;
        } else {
          PostResult postResult = DotsDepend.postResultCache().get(postId, appId);
          if (postResult == null) {
            LOGD.e("Failed to find PostResult for postId %s", postId);
            return;
          }

          ApplicationDesign appDesign = DotsDepend.appDesignCache().get(appId);
          if (appDesign == null) {
            LOGD.e("Failed to find ApplicationDesign for post with appId = %s", appId);
            return;
          } else {
            Application application = appDesign.getApplication();
            // The section comes from the post's section id, and the form from that section, inside
            // the post's own application design.
            Section section = ApplicationDesignUtil.getSection(appDesign, postResult.getPost().getSectionId());
            Form sectionForm = ApplicationDesignUtil.getFormForSection(appDesign, section.getSectionId());
            PostResult updatedPostResult =
                PostResult.newBuilder(postResult)
                    .setPreviewContext(PostPreviewContext.newBuilder()
                        .setAppFamilyId(application.getAppFamilyId())
                        .setApplication(application)
                        .setAppName(application.getName())
                        .setSection(section)
                        .setSectionName(section.getName())
                        .setSectionHeaderTemplate(section.getDisplayOptions().getHeaderTemplate().toString())
                        .setSectionForm(sectionForm)
                    ).build();

            try {
              blobStore.store(SAVED_POST_EDITION_APP_ID, postId, SAVED_POST_RESULT,
                  updatedPostResult, null);
            } catch (IOException e) {
              LOGD.e("Failed to write new PostResult for post %s", postId);
              return;
            }
          }
        }
      }
    } else {
      // post was unsaved.  Clear out a potential PostResult blob so we don't keep stale data
      // around in the blob store.
      blobStore.delete(SAVED_POST_EDITION_APP_ID, postId, SAVED_POST_RESULT);
    }

    // Reached only when the saved path finished without returning early, or on the unsave path.
    super.writeValueToDb(postId, time, value, syncToServer);
  }
}
