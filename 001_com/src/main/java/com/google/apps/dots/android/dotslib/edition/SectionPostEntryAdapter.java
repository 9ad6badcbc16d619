/*
 * Turns the posts of one section into entry views for a paged widget list, loading the rows
 * through a content query built from the current section. The section is read from a supplier at
 * construction and on checkForUpdate. A newer updated time replaces it, resets showPosts and
 * re-initialises the query. While isDataPending is set, external position 0 is a loading
 * placeholder and every other position is shifted down by one before it reaches the base adapter.
 * Rows are completed from the post result cache in onLoadContentValues, and createArticleView then
 * picks a native-body widget or an ArticleWidget for them.
 */
package com.google.apps.dots.android.dotslib.edition;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.content.ContentQuery;
import com.google.apps.dots.android.dotslib.content.ExtendedContentValues;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.SelectionBuilder;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.SoftAsserts;
import com.google.apps.dots.android.dotslib.util.Translation;
import com.google.apps.dots.android.dotslib.widget.ArticleWidget;
import com.google.apps.dots.android.dotslib.widget.LoadingViewBuilder;
import com.google.apps.dots.android.dotslib.widget.PagedWidgetList;
import com.google.apps.dots.android.dotslib.widget.TemplateHeaderWidget;
import com.google.apps.dots.android.dotslib.widget.magazines.NativeBodyDotsWidget;
import com.google.apps.dots.android.dotslib.widget.magazines.NativeBodyUtil;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.protos.dots.DotsShared;

/**
 * An adapter for a post article stream.
 */
public class SectionPostEntryAdapter extends BasePostSummaryAdapter implements EntryAdapter {
  public static final String SECTION_TOC_PREFIX = "section_toc_";

  /**
   * Entry ID reported for the leading placeholder slot while data is pending.
   */
  private static final String DATA_PENDING = "dataPending";

  /**
   * Re-read by refreshSection; a null result keeps whatever section is already held.
   */
  private final Supplier<DotsShared.Section> sectionSupplier;
  private final boolean showOnlyGotoMenuPosts;
  /**
   * Last section accepted from the supplier; stays null until the supplier first returns one, and
   * then getAppIdForPostSummaryLoading and getSectionId return null.
   */
  private DotsShared.Section section;
  /**
   * True from construction and after notifyDataSetInvalidated, false after notifyDataSetChanged;
   * while true, external position 0 is the placeholder and all other positions are offset by one.
   */
  private boolean isDataPending = true;
  /**
   * Decremented on each version request for a position without a row, so successive calls yield
   * -1, -2, -3 and so on.
   */
  private int fakeVersion = -1;
  /**
   * False for VIDEOS sections, in which case getCount and getEntryCount report no posts and only
   * the placeholder can show.
   */
  private boolean showPosts = true;

  public SectionPostEntryAdapter(Context context, Supplier<DotsShared.Section> sectionSupplier,
                          boolean showOnlyGotoMenuPosts) {
    super(context);
    this.sectionSupplier = sectionSupplier;
    this.showOnlyGotoMenuPosts = showOnlyGotoMenuPosts;
    // The section is read before the auto query starts, because makeContentQuery builds the URI,
    // selection and sort order from it.
    refreshSection();
    startAutoQuery();
  }

  private View createArticleView(ExtendedContentValues articleCursor, Context context,
                                 PagedWidgetList.LayoutContext layoutContext) {
    // If the cursor was incomplete, and the cache can't find it, this may be null.
    String postId = articleCursor.getAsString(Columns.POST_ID_COLUMN.name);
    // These underscore keys may have been filled in by onLoadContentValues from the post result
    // cache when the loaded row lacked them.
    DotsShared.PostSummary postSummary = (DotsShared.PostSummary) articleCursor.get("_postSummary");
    DotsShared.Section section = (DotsShared.Section) articleCursor.get("_section");
    DotsShared.ApplicationDesign design = (DotsShared.ApplicationDesign) articleCursor.get("_appDesign");
    DotsShared.PostResult postResult = (DotsShared.PostResult) articleCursor.get("_postResult");
    // A missing summary is only soft-asserted, then drawn as the empty-section layout instead of
    // failing.
    SoftAsserts.assertNotNull(
        postSummary, getClass(), "Post not found: postId=%s", postId);
    if (postSummary == null) {
      return createEmptyPlaceholderView(context);
    }
    // The native-body widget is used only when the summary carries a native body whose version
    // NativeBodyUtil accepts; all other posts get an ArticleWidget, which also takes the post
    // result and layout context.
    if (postSummary.hasNativeBodySummary()
        && NativeBodyUtil.isSupportedVersion(postSummary.getNativeBodySummary().getNativeBodyVersion())) {
      // The context must be a DotsActivity here and in the ArticleWidget branch, or the cast
      // throws.
      return new NativeBodyDotsWidget((DotsActivity) context, section, design, postSummary);
    } else {
      ArticleWidget articleWidget =
          new ArticleWidget(design, section, postSummary, postResult, (DotsActivity) context, layoutContext);
      return articleWidget;
    }
  }

  private View createEmptyPlaceholderView(Context context) {
    return LayoutInflater.from(context).inflate(R.layout.empty_section, null);
  }

  private View createLoadingView(Context context) {
    View view = new LoadingViewBuilder(context).build();
    // The loading view takes the section's background color when the color helper returns one,
    // otherwise it keeps its own.
    final Integer color = DotsDepend.colorHelper().getSectionBackgroundColor(section);
    if (color != null) {
      view.setBackgroundColor(color);
    }
    return view;
  }

  /**
   * Map from an external index, one that doesn't know about the fact that a "data is pending"
   * thingy may or may not be at 0, to an internal, legit index. Translates an external index into
   * an internal index.
   */
  private int mapExternalIndexToAdapterIndex(int externalIndex) {
    // Example: while pending, external 3 maps to internal 2 and external 0 maps to -1, which
    // callers treat as the placeholder with no row.
    return externalIndex - (isDataPending ? 1 : 0);
  }

  private void refreshSection() {
    DotsShared.Section newSection = sectionSupplier.get();
    if (newSection != null) {
      // Only a changed updated time replaces the section, so repeated checkForUpdate calls with an
      // unchanged section do not rebuild the query.
      if (section == null || newSection.getUpdated().getWhen() != section.getUpdated().getWhen()) {
        section = newSection;
        // Only show posts for non-VIDEOS sections
        showPosts = section.getType() != DotsShared.Section.SectionType.VIDEOS;
        initQuery();
      }
    }
  }

  @Override
  public void checkForUpdate() {
    refreshSection();
  }

  @Override
  protected String getAppIdForPostSummaryLoading() {
    return section == null ? null : section.getAppId();
  }

  @Override
  public ExtendedContentValues getContentValues(int position) {
    int adapterPosition = mapExternalIndexToAdapterIndex(position);
    // A negative internal position is the placeholder, which has no content values.
    return adapterPosition < 0 ? null : super.getContentValues(adapterPosition);
  }

  @Override
  public int getCount() {
    // Example: 5 loaded posts while pending gives 6; a VIDEOS section while pending gives 1.
    return (showPosts ? super.getCount() : 0) + (isDataPending ? 1 : 0);
  }

  @Override
  public int getEntryCount(EntryType type) {
    switch (type) {
      case SECTION_ENTRY:
        // Only real posts are counted; the placeholder is excluded.
        return showPosts ? super.getCount() : 0;
    }
    return 0;
  }

  @Override
  public String getEntryId(int position) {
    if (position == 0 && isDataPending) {
      // A sentinel ID for this view
      return DATA_PENDING;
    } else {
      // getPostId maps the external position itself, so the raw position is passed on.
      return getPostId(position);
    }
  }

  @Override
  public EntryAdapter.EntryType getEntryType(int position) {
    if (position == 0 && isDataPending) {
      return EntryType.PLACEHOLDER;
    } else {
      return EntryType.SECTION_ENTRY;
    }
  }

  @Override
  public int getEntryTypeAdjacentCount(int position) {
    return 1;
  }

  @Override
  public int getEntryVersion(int position) {
    // getContentValues maps the external position, so the placeholder slot yields null and falls
    // through to a fake version.
    ExtendedContentValues contentValues = getContentValues(position);
    if (contentValues != null) {
      int version = contentValues.getAsInteger(Columns.POST_UPDATED_COLUMN.name);
      String translationCode = contentValues.getAsString(Columns.TRANSLATION_CODE_COLUMN.name);
      if (!Strings.isNullOrEmpty(translationCode)) {
        // We have to factor in the translation because we could leave the view showing the
        // original when the translation comes in. The +1 means that the translated version will
        // override the base version.
        version += 1 + Translation.fromLanguageCode(translationCode).ordinal();
      }
      return version;
    } else {
      // No cursor yet for this position. Return some dummy version.
      return fakeVersion--;
    }
  }

  @Override
  public View getEntryView(
      int position, Context context, DotsShared.Application app, PagedWidgetList.LayoutContext
                                   layoutContext) {
    View view = null;
    ExtendedContentValues contentValues = getContentValues(position);
    DotsShared.Section section = getSection(position);
    if (contentValues != null) {
      view = createArticleView(contentValues, context, layoutContext);
    } else if (isDataPending && position == 0) {
      view = createLoadingView(context);
    } else {
      Log.w("PostEntryAdapter", "BAD STATE - The adapter has a null view");
    }
    if (false && view != null && section.getDisplayOptions().hasHeaderTemplate()) {
      DotsShared.DisplayTemplate.Template template = DotsDepend.util()
          .getCorrectTemplate(section.getDisplayOptions().getHeaderTemplate());
      if (template != null && template.getTemplateType() != DotsShared.DisplayTemplate.TemplateType.NONE &&
          !Strings.isNullOrEmpty(template.getTemplate())) {
        TemplateHeaderWidget headerWidget = new TemplateHeaderWidget((DotsActivity) context, view,
                                                                     template);
        if (app != null && section != null) {
          headerWidget.getHeader().setTemplateProperties(app.getName(), section.getSectionId(), section.getName());
        }
        view = headerWidget;
      }
    }
    return view;
  }

  @Override
  public Object getItem(int position) {
    int adapterPosition = mapExternalIndexToAdapterIndex(position);
    return adapterPosition < 0 ? null : super.getContentValues(adapterPosition);
  }

  @Override
  public long getItemId(int position) {
    int adapterPosition = mapExternalIndexToAdapterIndex(position);
    // Long.MIN_VALUE stands as the item ID of the placeholder slot.
    return adapterPosition < 0 ? Long.MIN_VALUE : super.getItemId(adapterPosition);
  }

  @Override
  public String getPostId(int position) {
    int adapterPosition = mapExternalIndexToAdapterIndex(position);
    // isPositionValid rejects the placeholder's negative position before the base row is read.
    return isPositionValid(adapterPosition) ? super.getContentValues(adapterPosition).getAsString(
        Columns.POST_ID_COLUMN.name) : null;
  }

  @Override
  public DotsShared.PostSummary getPostSummary(int position) {
    int adapterPosition = mapExternalIndexToAdapterIndex(position);
    return isPositionValid(adapterPosition) ? (DotsShared.PostSummary) super.getContentValues
        (adapterPosition).get("_postSummary") : null;
  }

  public DotsShared.Section getSection() {
    return section;
  }

  public String getSectionId() {
    return section == null ? null : section.getSectionId();
  }

  @Override
  public boolean hasPages(int position) {
    return false;
  }

  @Override
  public boolean isDataPending() {
    return isDataPending;
  }

  @Override
  protected ContentQuery makeContentQuery() {
    // URI, selection and sort order all come from the current section; showOnlyGotoMenuPosts
    // narrows the selection.
    Uri uri = DatabaseConstants.Posts.getUriForSection(section);
    SelectionBuilder sel = DatabaseConstants.Posts.getSelectionForSection(section, showOnlyGotoMenuPosts);
    String sortOrder = DatabaseConstants.Posts.getSortOrderForSection(section);
    return new ContentQuery(uri, getDefaultProjection(), sel.getSelection(), sel.getSelectionArgs(), sortOrder);
  }

  @Override
  public void notifyDataSetChanged() {
    // The flag is cleared before the base notifies observers, so they see a count without the
    // placeholder.
    isDataPending = false;
    super.notifyDataSetChanged();
  }

  @Override
  public void notifyDataSetInvalidated() {
    // The flag is set before the base notifies observers, so they see the placeholder back at
    // position 0.
    isDataPending = true;
    super.notifyDataSetInvalidated();
  }

  @Override
  protected void onLoadContentValues(ExtendedContentValues values) {
    super.onLoadContentValues(values);
    // A row missing any of the three objects is completed from the post result cache; if the cache
    // has no entry the row stays as loaded, and a missing summary later shows the empty-section
    // layout.
    if (values.get("_postSummary") == null || values.get("_appDesign") == null
        || values.get("_section") == null) {
      String postId = values.getAsString(Columns.POST_ID_COLUMN.name);
      DotsShared.PostResult postResult = DotsDepend.postResultCache().get(postId, "SavedPostEditionApp");
      if (postResult != null) {
        DotsShared.PostSummary postSummary = postResult.getPost().getSummary();
        DotsShared.PostPreviewContext context = postResult.getPreviewContext();
        DotsShared.Section section = context.getSection();
        DotsShared.Application application = context.getApplication();
        DotsShared.Form sectionForm = context.getSectionForm();
        // buildPartial assembles a design from the preview context's application, section and form
        // without protobuf's required-field check.
        DotsShared.ApplicationDesign design = DotsShared.ApplicationDesign.newBuilder()
            .setApplication(application)
            .addSection(section).addForm(sectionForm)
            .buildPartial();
        // All four keys are overwritten, replacing any of them the row already had.
        values.put("_appDesign", design);
        values.put("_section", section);
        values.put("_postResult", postResult);
        values.put("_postSummary", postSummary);
      }
    }
  }
}
