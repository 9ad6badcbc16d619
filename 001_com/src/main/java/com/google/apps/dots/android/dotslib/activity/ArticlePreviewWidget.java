/*
 * Fetches one post from the server rather than local storage, renders it in an embedded article
 * widget and lets the user subscribe to its edition. Building SimpleHtmlArticleWidget starts the
 * fetch at once. On success, a video section opens the video player and tells the handler; any
 * other section goes to onArticleAvailable via the async helper. A failure is turned into a
 * message through onError. subscribeToEdition records the subscription and requests a sync on the
 * database-write queue, then registers a content observer that calls subscriptionCompleted once
 * the application design is cached.
 */
package com.google.apps.dots.android.dotslib.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.DotsCallback;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.sync.ForbiddenSyncException;
import com.google.apps.dots.android.dotslib.sync.HttpSyncException;
import com.google.apps.dots.android.dotslib.sync.OfflineSyncException;
import com.google.apps.dots.android.dotslib.sync.SyncUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;
import com.google.apps.dots.android.dotslib.widget.BaseArticleWidget;
import com.google.apps.dots.android.dotslib.widget.LoadingView;
import com.google.apps.dots.android.dotslib.widget.PagedWidgetList;
import com.google.apps.dots.android.dotslib.widget.SimpleDotsWidgetStatusListener;
import com.google.common.base.Objects;
import com.google.protos.dots.DotsShared;

/**
 * A widget containing a preview of an article that the user may not be subscribed to yet.
 */
public class ArticlePreviewWidget extends FrameLayout {

  private static final Logd LOG = Logd.get(ArticlePreviewWidget.class);

  /**
   * Set from the fetched application in onSuccess and shown in the subscription-added toast.
   */
  private String appName = "";
  /**
   * Stays false until the status listener first reports a final page count; after that, each page
   * change is sent to the HTML as a "pageview" event.
   */
  private boolean layoutFinished = false;

  private final EventHandler eventHandler;
  private final SimpleHtmlArticleWidget articleWidget;
  private final LoadingView loading;
  private final TextView errorText;
  private final ContentResolver resolver;
  private final String postId;
  /**
   * Created only after subscribeToEdition's background work has finished. It is cleared when the
   * observer unregisters itself, or on detach while the activity is finishing.
   */
  private ContentObserver subscriptionObserver;

  public interface EventHandler {
    /** Called whenever the page number changes. */
    void updatePageNumber(String postId, int pageNumber, int pageCount, boolean pageCountIsFinal);

    /** Called when the user successfully subscribes to the edition. */
    void subscriptionCompleted();

    /** Called when a video is shown. */
    void videoShown();
  }

  public ArticlePreviewWidget(final DotsActivity activity, final EventHandler eventHandler,
                              final String postId, final String appId) {
    super(activity);
    inflate(activity, R.layout.article_preview, this);
    this.eventHandler = eventHandler;
    this.postId = postId;
    resolver = activity.getApplicationContext().getContentResolver();
    loading = (LoadingView) findViewById(R.id.loading);
    errorText = (TextView) findViewById(R.id.errorText);
    articleWidget = new SimpleHtmlArticleWidget(activity, appId);
    articleWidget.setStatusListener(new SimpleDotsWidgetStatusListener() {
      @Override
      public void updatePageNumber(final int page, final int pageCount,
          final boolean pageCountIsFinal) {
        eventHandler.updatePageNumber(postId, page, pageCount, pageCountIsFinal);
        // Reports sent during layout send no event, and the first report with a final count only
        // sets the flag. Only later changes send the 1-based page: for example, moving to page
        // index 2 sends 3.
        if (layoutFinished) {
          articleWidget.notify("pageview", new Object[] { page + 1 });
        } else if (pageCountIsFinal) {
          layoutFinished = true;
        }
      }
    });
    // Index 0 keeps the article behind the loading view and error text from the inflated layout.
    this.addView(articleWidget, 0);
  }

  /**
   * Replaces both the spinner and the article with the error message; nothing makes them visible
   * again afterwards.
   */
  private void onError(String error) {
    loading.setVisibility(INVISIBLE);
    articleWidget.setVisibility(INVISIBLE);
    errorText.setText(error);
    errorText.setVisibility(VISIBLE);
  }

  /**
   * Handle coordination with the html to determine if this widget can scroll horizontally.
   */
  @Override
  @SuppressLint("NewApi")
  public boolean canScrollHorizontally(int direction) {
    // From Ice Cream Sandwich on, the framework's own check is used. Older versions ask the
    // embedded article directly and report no horizontal scrolling while the loading view is still
    // visible.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      return super.canScrollHorizontally(direction);
    } else {
      if (loading.getVisibility() == VISIBLE) {
        return false;
      } else {
        return articleWidget.canScrollHorizontally(direction);
      }
    }
  }

  public int getPageCount() {
    return articleWidget.getPageCount();
  }

  public int getPageNumber() {
    return articleWidget.getCurrentPage();
  }

  public String getPostId() {
    return postId;
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // A pager page is also detached while its activity goes on and must still report the
    // subscription, so the observer is released only with a finishing activity.
    if (subscriptionObserver != null && ((Activity) getContext()).isFinishing()) {
      resolver.unregisterContentObserver(subscriptionObserver);
      subscriptionObserver = null;
    }
  }

  public void subscribeToEdition(final DotsActivity activity, final SyncUtil syncUtil) {
    // The toast appears at once, before any background work begins.
    Toast.makeText(activity, activity.getString(R.string.subscribing_to_edition),
        Toast.LENGTH_SHORT).show();
    final String appFamilyId =
        ObjectId.findIdOfType(postId, DotsShared.ObjectIdProto.Type.APP_FAMILY);
    final String appId = ObjectId.findIdOfType(postId, DotsShared.ObjectIdProto.Type.APPLICATION);
    // A Handler with no arguments binds to the calling thread's looper, so the observer's onChange
    // callbacks are delivered on that thread.
    final Handler handler = new Handler();
    new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
      @Override
      protected void doInBackground() {
        // The subscription is recorded first, then a full sync is requested, both off the calling
        // thread on the database-write queue.
        SubscriptionUtil.addSubscription(activity, appFamilyId, false);
        syncUtil.requestFullSync(false, activity.makeDefaultResultReceiver());
      }
      @Override
      protected void onPostExecute() {
        // Register a content observer; wait until we sync Application before
        // triggering UI updates.
        subscriptionObserver = new ContentObserver(handler) {
              @Override
              public void onChange(boolean selfChange) {
                // Change notifications may arrive before the application design has been synced.
                // They are ignored until the design cache holds appId, and then completion is
                // reported and the observer removes itself.
                if (DotsDepend.appDesignCache().get(appId) != null) {
                  Toast.makeText(activity, activity.getString(
                      R.string.subscription_added, appName), Toast.LENGTH_SHORT).show();
                  eventHandler.subscriptionCompleted();
                  resolver.unregisterContentObserver(this);
                  // A later subscribeToEdition call may have replaced the field with a newer
                  // observer, so the field is cleared only if it still points to this one.
                  if (subscriptionObserver == this) {
                    subscriptionObserver = null;
                  }
                }
              }
            };
        // Passing true also delivers changes for URIs below the application URI.
        resolver.registerContentObserver(
            DatabaseConstants.Editions.getApplicationUri(appId),
            true,
            subscriptionObserver);
      }
    }.execute(null, handler);
  }

  /**
   * A BaseArticleWidget that fetches its content differently. The client does not have access
   * to the articles of non-subscribed apps. Fetch the data from the server.
   */
  private class SimpleHtmlArticleWidget extends BaseArticleWidget {
    public SimpleHtmlArticleWidget(DotsActivity activity, String appId) {
      super(activity, "", new PagedWidgetList.LayoutContext(), appId);
      // Loading starts as soon as the widget is built; the action hides the spinner once the
      // article has been handed over.
      loadDelayedContents(new Runnable() {
        @Override
        public void run() {
          loading.setVisibility(View.INVISIBLE);
        }
      });
    }

    @Override
    public void loadDelayedContents(final Runnable loadedAction) {
      DotsDepend.dotsClient().asyncGetPost(ArticlePreviewWidget.this.postId, true, asyncHelper,
          new DotsCallback<DotsShared.PostResult>() {

        // Forbidden and HTTP 404 both map to "not found", and offline maps to its own message.
        // Anything else is logged and shown as a generic failure.
        private int getErrorText(Throwable e) {
          if (e instanceof ForbiddenSyncException) {
            return R.string.article_not_found;
          } else if (e instanceof OfflineSyncException) {
            return R.string.article_offline;
          } else if (e instanceof HttpSyncException
              && Objects.equal(((HttpSyncException) e).getResponseStatus(), 404)) {
            return R.string.article_not_found;
          }
          ArticlePreviewWidget.LOG.w(e, "Unexpected article preview response");
          return R.string.article_failed;
        }

        @Override
        public void onException(final Throwable t) {
          // Posted through the async helper so the views are changed on its thread rather than the
          // callback's.
          asyncHelper.post(new Runnable() {
            @Override
            public void run() {
              onError(activity.getString(getErrorText(t)));
            }
          });
        }

        @Override
        public void onSuccess(final DotsShared.PostResult result) {
          DotsShared.PostPreviewContext previewContext = result.getPreviewContext();
          final DotsShared.Application app = previewContext.getApplication();
          ArticlePreviewWidget.this.appName = app.getName();
          final DotsShared.Section section = previewContext.getSection();
          DotsShared.Post post = result.getPost();
          final DotsShared.Form form = previewContext.getSectionForm();
          // Video posts never reach onArticleAvailable, so loadedAction is not run on this branch.
          if (section.getType() == DotsShared.Section.SectionType.VIDEOS) {
            DotsDepend.navigator().showPostAsVideo(activity, post);
            eventHandler.videoShown();
          } else {
            asyncHelper.post(new Runnable() {
              @Override
              public void run() {
                onArticleAvailable(app, section, result, form, loadedAction);
              }
            });
          }
        }
      });
    }

    @Override
    protected void populateJsonStore() {
      // Adds the entries that only the preview context supplies (ad block, user roles, section
      // header template), then lets the base class add its own.
      DotsShared.PostPreviewContext previewContext = getPostResult().getPreviewContext();
      DotsShared.Application application = previewContext.getApplication();
      DotsShared.Section section = previewContext.getSection();
      DotsShared.PostSummary summary = getPostResult().getPost().getSummary();
      DotsShared.RoleList userRoles = previewContext.getUserRoles();

      if (application != null) {
        putIntoJsonStore("adBlockData", getAdBlockData(application, section, summary));
      }
      if (userRoles != null) {
        putIntoJsonStore("userRoles", getRolesBlockData(userRoles));
      }
      putIntoJsonStore("sectionHeaderTemplate", previewContext.getSectionHeaderTemplate());

      super.populateJsonStore();
    }

    @Override
    protected void setTemplateProperties() {
      DotsShared.PostPreviewContext previewContext = getPostResult().getPreviewContext();
      // The app and section names come from the preview context, since the client has no local
      // copy of this app's data.
      String appName = previewContext.getAppName();
      String sectionName = previewContext.getSectionName();
      setTemplateProperties(appName, getPostResult().getPost().getSectionId(), sectionName);
      super.setTemplateProperties();
    }
  }
}
