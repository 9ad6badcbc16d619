/*
 * Adapts a PostSummaryList supplied from outside to the BasePostSummaryAdapter API instead of
 * running a content query. Until setPostSummaryList is called, every getter returns an empty value
 * (null, 0 or false) and hasQueriedOnce is false. After that, each call is forwarded to the list.
 * Setting a list posts notifyDataSetChanged to the handler, so observers are told on the thread
 * that built the adapter.
 */
package com.google.apps.dots.android.dotslib.edition;

import android.content.Context;
import android.os.Handler;

import com.google.apps.dots.android.dotslib.content.ContentQuery;
import com.google.apps.dots.android.dotslib.content.ExtendedContentValues;
import com.google.apps.dots.android.dotslib.util.StringUtil;
import com.google.common.base.Preconditions;
import com.google.protos.dots.DotsShared;

/**
 * Wrapper around {@link PostSummaryList} which makes it appear as a ContentAdapter.
 */

// TODO: come up with a better name or unify with BasePostSummaryAdapter
public class PostSummaryListAdapter extends BasePostSummaryAdapter {
  private PostSummaryList postSummaryList = null;
  /**
   * Created at construction, so it is bound to the looper of the constructing thread, which must
   * have one.
   */
  private final Handler handler = new Handler();

  public PostSummaryListAdapter(Context context) {
    super(context);
  }

  @Override
  public void close() {
    // Do nothing
  }

  @Override
  public DotsShared.ApplicationDesign getAppDesign(int position) {
    return postSummaryList != null ? postSummaryList.getAppDesign(position) : null;
  }

  @Override
  public ExtendedContentValues getContentValues(int position) {
    return postSummaryList != null ? postSummaryList.getContentValues(position) : null;
  }

  @Override
  public int getCount() {
    return postSummaryList != null ? postSummaryList.getCount() : 0;
  }

  @Override
  public long getItemId(int position) {
    // Row ids are derived from the post id through StringUtil.getLongHash rather than from the
    // position; with no list set the id is 0.
    return postSummaryList != null ? StringUtil.getLongHash(postSummaryList.getPostId(position))
        : 0;
  }

  @Override
  public String getPostId(int position) {
    return postSummaryList != null ? postSummaryList.getPostId(position) : null;
  }

  @Override
  public DotsShared.PostSummary getPostSummary(int position) {
    return postSummaryList != null ? postSummaryList.getPostSummary(position) : null;
  }

  @Override
  public DotsShared.Section getSection(int position) {
    return postSummaryList != null ? postSummaryList.getSection(position) : null;
  }

  @Override
  public boolean hasQueriedOnce() {
    // True once any list has been set, because the field is never reset to null after that.
    return postSummaryList != null;
  }

  @Override
  public boolean isFeaturable(int position) {
    return postSummaryList != null ? postSummaryList.isFeaturable(position) : false;
  }

  @Override
  public boolean isPostRead(int position) {
    return postSummaryList != null ? postSummaryList.isPostRead(position) : false;
  }

  @Override
  protected ContentQuery makeContentQuery() {
    // No query is built; rows arrive only through setPostSummaryList.
    return null;
  }

  public void setPostSummaryList(PostSummaryList postSummaryList) {
    // Null is rejected so hasQueriedOnce cannot flip back to false.
    Preconditions.checkNotNull(postSummaryList);
    this.postSummaryList = postSummaryList;
    // Notify observers on the thread that created this adapter.
    handler.post(new Runnable() {
      @Override
      public void run() {
        notifyDataSetChanged();
      }
    });
  }
}
