/*
 * Builds the list of playable audio clips for one section. setSectionId starts an auto-updating
 * query for that section's posts whose audio count is above zero, newest sort value first. For
 * each returned row, onLoadContentValues attaches the cached PostResult; keepResult keeps only
 * rows that got one, and filterResults turns each post into one row per audio value. getAudioItem
 * and getPosition then index into those per-audio rows, not into posts.
 */
package com.google.apps.dots.android.dotslib.service;

import android.content.Context;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.content.BaseContentQueryAdapter;
import com.google.apps.dots.android.dotslib.content.ContentQuery;
import com.google.apps.dots.android.dotslib.content.ExtendedContentValues;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.SelectionBuilder;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.AudioItem;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared.Item;
import com.google.protos.dots.DotsShared.Item.Type;
import com.google.protos.dots.DotsShared.Item.Value;
import com.google.protos.dots.DotsShared.Item.Value.Audio;
import com.google.protos.dots.DotsShared.Post;
import com.google.protos.dots.DotsShared.PostResult;

import java.util.List;

/**
 * AudioPlaylistAdapter is responsible for determining and managing the current list of audio that
 * can be played in the audio pager.
 */
public class AudioPlaylistAdapter extends BaseContentQueryAdapter {

  public static final String POST_RESULT_KEY = "_postResult";
  public static final String AUDIO_ITEM_KEY = "_audioItem";
  public static final String PRIMARY_KEY = "_primary";

  private String sectionId;

  public AudioPlaylistAdapter(Context context) {
    super(context);
  }

  @Override
  protected void onLoadContentValues(ExtendedContentValues cv) {
    String postId = cv.getAsString(Columns.POST_ID_COLUMN.name);
    String appId = cv.getAsString(Columns.APP_ID_COLUMN.name);
    // The cache lookup returns null for a post that is not cached; the row then lacks
    // POST_RESULT_KEY and keepResult rejects it.
    PostResult post = DotsDepend.postResultCache().get(postId, appId);
    if (post != null) {
      cv.put(POST_RESULT_KEY, post);
    }
  }

  @Override
  protected boolean keepResult(ExtendedContentValues contentValues) {
    return contentValues.containsKey(POST_RESULT_KEY);
  }

  public AudioItem getAudioItem(int pos) {
    ExtendedContentValues cv = getContentValues(pos);
    return (AudioItem) cv.get(AUDIO_ITEM_KEY);
  }

  /**
   * A linear scan that uses AudioItem equality, returning -1 when no row matches.
   */
  public int getPosition(AudioItem item) {
    for (int i = 0; i < getCount(); i++) {
      if (Objects.equal(getAudioItem(i), item)) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * The query is rebuilt only when the id really changes. A null or empty id clears it through
   * setNullQuery instead of querying an empty section.
   */
  public void setSectionId(String sectionId) {
    if (!Objects.equal(this.sectionId, sectionId)) {
      this.sectionId = sectionId;
      if (Strings.isNullOrEmpty(sectionId)) {
        setNullQuery();
      } else {
        initQuery();
      }
    }
  }

  private void initQuery() {
    Uri uri = DatabaseConstants.Posts.getUriForSection(sectionId);
    String[] projection = {Columns.POST_ID_COLUMN.name, Columns.APP_ID_COLUMN.name};

    SelectionBuilder builder = new SelectionBuilder();
    builder.whereEquals(Columns.SECTION_ID_COLUMN, sectionId);
    // Only posts with at least one audio item are returned; the bound value is the string "0".
    builder.whereGreaterThan(Columns.NUM_AUDIO_COLUMN, "0");

    String sortOrder = Columns.SORT_COLUMN + " DESC";
    ContentQuery query = new ContentQuery(uri, projection, builder.getSelection(),
        builder.getSelectionArgs(), sortOrder);
    setQuery(query, PRIMARY_KEY, 3);
    startAutoQuery();
  }

  protected static final String[] EQUALITY_FIELDS = {
      Columns.NUM_AUDIO_COLUMN.name,
  };

  @Override
  protected List<ExtendedContentValues> filterResults(List<ExtendedContentValues> results) {
    List<ExtendedContentValues> filtered = Lists.newArrayList();
    for (ExtendedContentValues ex : results) {
      PostResult postResult = (PostResult) ex.get(POST_RESULT_KEY);
      Post post = postResult.getPost();
      // Only items of type AUDIO are examined, and within them only values that carry an Audio
      // message, so other items and values add no rows.
      for (Item item : post.getItemList()) {
        if (item.getType() == Type.AUDIO) {
          for (Value value : item.getValueList()) {
            if (value.hasAudio()) {
              Audio audio = value.getAudio();
              // Each audio value gets its own row, built from the post's row plus the AudioItem
              // and key below; one post with two audio values yields two rows.
              ExtendedContentValues audioEx = new ExtendedContentValues(ex);
              audioEx.put(AUDIO_ITEM_KEY, new AudioItem(audio.getOriginalUri(), post.getPostId(),
                  post.getSectionId(), post.getAppId()));
              // The key joins the post, section and app ids with the value's toString, which keeps
              // two clips of one post apart. For example, post "p1", section "s1" and app "a1"
              // give "p1s1a1" followed by the value text.
              audioEx.put(PRIMARY_KEY, post.getPostId() + post.getSectionId()
                  + post.getAppId() + value.toString());
              filtered.add(audioEx);
            }
          }
        }
      }
    }
    return filtered;
  }
}
