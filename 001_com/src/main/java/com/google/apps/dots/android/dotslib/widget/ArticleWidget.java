/*
 * Shows one post as an article page in a paged widget list, using the parent section's background
 * colour and the app design's form and user roles. loadDelayedContents moves the delayed-load
 * state from NOT_LOADED to LOADING. It then takes the PostResult passed to the constructor, or
 * fetches one from the post result cache by post id, and hands it with its form to
 * onArticleAvailable. The populateJsonStore and setTemplateProperties overrides add section and
 * app data, then call the base class. destroy drops every held proto the first time it runs.
 */
package com.google.apps.dots.android.dotslib.widget;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.async.AsyncHelperCallback;
import com.google.apps.dots.android.dotslib.util.ApplicationDesignUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.widget.DelayedContentWidget.DelayedLoadState;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared.Application;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.Form;
import com.google.protos.dots.DotsShared.PostResult;
import com.google.protos.dots.DotsShared.PostSummary;
import com.google.protos.dots.DotsShared.Section;

public class ArticleWidget extends BaseArticleWidget implements BackgroundColorSupport {
  private final static Logd LOGD = Logd.get(ArticleWidget.class);
  private Section parentSection;
  private Application app;
  private PostSummary postSummary;
  private ApplicationDesign appDesign;
  private PostResult postResult;

  public ArticleWidget(ApplicationDesign appDesign, Section parentSection, PostSummary postSummary,
                       PostResult postResult, DotsActivity activity,
                       PagedWidgetList.LayoutContext layoutContext) {
    // The base widget receives the post title and the app id of the design's application.
    super(activity, postSummary.getTitle(), layoutContext, appDesign.getApplication().getAppId());
    applyFontSizePreference = true;
    this.parentSection = parentSection;
    this.appDesign = appDesign;
    this.app = appDesign.getApplication();
    this.postSummary = postSummary;
    this.postResult = postResult;

    // The background is set only when the section defines a colour; a null colour leaves the
    // view's default.
    Integer bgColor = getBackgroundColor();
    if (bgColor != null) {
      setBackgroundColor(bgColor);
    }
  }

  @Override
  public void destroy() {
    // A repeated destroy returns here, so the fields are cleared and super.destroy runs only once.
    if (isDestroyed.get()) {
      return;
    }
    postSummary = null;
    appDesign = null;
    app = null;
    parentSection = null;
    postResult = null;
    super.destroy();
  }

  @Override
  public Integer getBackgroundColor() {
    return colorHelper.getSectionBackgroundColor(parentSection);
  }

  @Override
  public void loadDelayedContents(final Runnable loadedAction) {
    // Throws IllegalStateException unless this is the first load request for this widget.
    Preconditions.checkState(delayedLoadState == DelayedLoadState.NOT_LOADED);
    delayedLoadState = DelayedLoadState.LOADING;
    // Without a summary or a non-empty post id, nothing is requested and loadedAction is not run.
    if (postSummary != null && !Strings.isNullOrEmpty(postSummary.getPostId())) {
      final String postId = postSummary.getPostId();
      AsyncHelperCallback<PostResult> postResultCallback = new AsyncHelperCallback<PostResult>(asyncHelper) {
        @Override
        public void onResultPosted(PostResult result) {
          // A null result means the post could not be loaded. The failure is logged and, when
          // DotsDepend.isMagazines() is false, the navigator shows the home screen.
          if (result == null) {
            LOGD.w("Unable to load postResult for postId: %s", postId);
            if (!DotsDepend.isMagazines()) {
              DotsDepend.navigator().showHome(activity);
            }
          } else {
            Form form = ApplicationDesignUtil.getFormForPostResult(appDesign, result);
            onArticleAvailable(app, parentSection, result, form, loadedAction);
          }
        }
      };

      // A PostResult given to the constructor skips the cache and is delivered synchronously on
      // this thread.
      if (postResult == null) {
        DotsDepend.postResultCache().get(postId, postSummary.getAppId(), asyncHelper, postResultCallback);
      } else {
        postResultCallback.onResultPosted(postResult);
      }
    }
  }

  /**
   * Override to put the adBlockData, section header template and user roles into the json store.
   */
  @Override
  protected void populateJsonStore() {
    // adBlockData is built from the app, section and summary, and userRoles from the design's
    // roles. Both are stored before the base class adds its own entries.
    putIntoJsonStore("adBlockData", getAdBlockData(app, parentSection, postSummary));
    putIntoJsonStore("sectionHeaderTemplate", parentSection.getDisplayOptions().getHeaderTemplate().getMainTemplate().getTemplate());
    putIntoJsonStore("userRoles", getRolesBlockData(appDesign.getUserRoles()));
    super.populateJsonStore();
  }

  /**
   * Override to provide appName, sectionId (optional), and sectionName.
   */
  @Override
  protected void setTemplateProperties() {
    Section section = null;
    // The post's own section can differ from the section the widget was opened from; in that case
    // it is looked up in the app design cache by app id and section id. If no section is found,
    // sectionId is passed as null and the name as "", so such a post gets (appName, null, "").
    String sectionId = getPostResult().getPost().getSectionId();
    if (sectionId.equals(parentSection.getSectionId())) {
      section = parentSection;
    } else {
      section = DotsDepend.appDesignCache().getSection(app.getAppId(), sectionId);
    }
    setTemplateProperties(app.getName(), section == null ? null : sectionId,
        section != null ? section.getName() : "");
    super.setTemplateProperties();
  }
}
