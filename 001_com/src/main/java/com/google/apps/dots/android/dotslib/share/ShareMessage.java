/*
 * Builds the five texts a share action needs from one of the ShareParams kinds: a subject, an HTML
 * body, long and short plain bodies, and a URL. forParams picks the constructor by the params'
 * type. Each constructor fills every final field from string resources, using buildMessage for the
 * main sentence and a plain or HTML footer for the source link and shared-via line. Instances are
 * immutable and read through the getters.
 */
package com.google.apps.dots.android.dotslib.share;

import android.content.Context;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.share.ShareParams.ForAndroidApp;
import com.google.apps.dots.android.dotslib.share.ShareParams.ForEdition;
import com.google.apps.dots.android.dotslib.share.ShareParams.ForLink;
import com.google.apps.dots.android.dotslib.share.ShareParams.ForPost;
import com.google.apps.dots.android.dotslib.util.ResourceResolver;
import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;

public class ShareMessage {
  private final String subject;
  private final String htmlMessage;
  private final String longMessage;
  private final String shortMessage;
  private final String url;

  public ShareMessage(Context context, ForAndroidApp params) {
    // App shares carry no title, so the subject is the app's own name, and the long and short
    // texts are one string.
    subject = context.getString(ResourceResolver.getAppName(context));
    htmlMessage = context.getString(ResourceResolver.getShareAppHtml(), params.shortUrl);
    longMessage = shortMessage = context.getString(ResourceResolver.getShareAppText(),
        params.shortUrl);
    // ForAndroidApp params get the same share-app address as short and long URL, so the body and
    // url point to one place.
    url = params.longUrl;
  }

  public ShareMessage(Context context, ForEdition params) {
    subject = params.editionName;
    // Only the HTML and long bodies get a footer; the short body is the formatted sentence alone.
    htmlMessage = buildMessage(context, params, R.string.share_edition_format_html)
        + buildHtmlFooter(context, params.shortUrl);
    longMessage = buildMessage(context, params, R.string.share_edition_long_format_text)
        + buildFooter(context, params.shortUrl);
    shortMessage = buildMessage(context, params, R.string.share_edition_short_format_text);
    url = params.longUrl;
  }

  public ShareMessage(Context context, ForLink params) {
    subject = params.title;
    // Links have no short URL, so params.url feeds both the footer and the url field.
    htmlMessage = buildMessage(context, params, R.string.share_link_title_html)
        + buildHtmlFooter(context, params.url);
    longMessage = shortMessage = buildMessage(context, params, R.string.share_link_title_text);
    url = params.url;
  }

  public ShareMessage(Context context, ForPost params) {
    // Posts without an edition name use the no-edition formats with the bare post title as
    // subject; otherwise the subject combines edition name and title.
    if (Strings.isNullOrEmpty(params.editionName)) {
      subject = params.postTitle;
      htmlMessage = buildMessage(context, params, R.string.share_article_format_html_no_edition_name)
          + buildHtmlFooter(context, params.shortUrl);
      longMessage = buildMessage(context, params,
          R.string.share_article_long_format_text_no_edition_name)
          + buildFooter(context, params.shortUrl);
      shortMessage = buildMessage(context, params,
          R.string.share_article_short_format_text_no_edition_name);
    } else {
      subject = context.getString(R.string.share_article_subject_format, params.editionName,
          params.postTitle);
      htmlMessage = buildMessage(context, params, R.string.share_article_format_html)
          + buildHtmlFooter(context, params.shortUrl);
      longMessage = buildMessage(context, params, R.string.share_article_long_format_text)
          + buildFooter(context, params.shortUrl);
      shortMessage = buildMessage(context, params, R.string.share_article_short_format_text);
    }
    url = params.longUrl;
  }

  /**
   * Plain footer: the source line with the short URL, a newline, then the shared-via text.
   */
  private String buildFooter(Context context, String shortUrl) {
    return new StringBuilder()
        .append(context.getString(R.string.share_source_text, shortUrl))
        .append("\n")
        .append(context.getString(ResourceResolver.getSharedViaAppText())).toString();
  }

  /**
   * The HTML footer joins its parts with no separator, and its shared-via link points at the
   * share-app URL rather than the shared content.
   */
  private String buildHtmlFooter(Context context, String shortUrl) {
    return new StringBuilder()
        .append(context.getString(R.string.share_source_html, shortUrl))
        .append(context.getString(ResourceResolver.getSharedViaAppHtml(), DotsDepend.urlResolver()
            .getShareAppUrl())).toString();
  }

  private String buildMessage(Context context, ForEdition params, int resId) {
    String editionDescription = Strings.nullToEmpty(params.editionDescription);
    // A period is added only when the text ends with a letter or digit: "Daily News" becomes
    // "Daily News.", "Done!" stays as is, and a null description becomes empty and stays empty.
    if (editionDescription.length() > 0
        && CharMatcher.JAVA_LETTER_OR_DIGIT.matches(editionDescription.charAt(editionDescription
            .length() - 1))) {
      editionDescription += ".";
    }
    // Format arguments in order are the short URL, the edition name and the punctuated
    // description; each resource decides which of them appear.
    return context.getString(resId, params.shortUrl, params.editionName, editionDescription);
  }

  private String buildMessage(Context context, ForLink params, int resId) {
    String linkTitle = Strings.nullToEmpty(params.title);
    if (linkTitle.length() > 0
        && CharMatcher.JAVA_LETTER_OR_DIGIT.matches(linkTitle.charAt(linkTitle.length() - 1))) {
      linkTitle += ".";
    }
    return context.getString(resId, params.url, linkTitle);
  }

  /**
   * Overload resolution picks this for ForPost params, which are also ForEdition, because ForPost
   * is the more specific type.
   */
  private String buildMessage(Context context, ForPost params, int resId) {
    String postTitle = Strings.nullToEmpty(params.postTitle);
    if (postTitle.length() > 0
        && CharMatcher.JAVA_LETTER_OR_DIGIT.matches(postTitle.charAt(postTitle.length() - 1))) {
      postTitle += ".";
    }
    // Snippet and edition name are turned from null to empty so the formats never print the word
    // null.
    return context.getString(resId, params.shortUrl, postTitle, Strings.nullToEmpty(params.snippet),
        Strings.nullToEmpty(params.editionName));
  }

  public static ShareMessage forParams(Context context, ShareParams params) {
    switch (params.type) {
    case ANDROID_APP:
      // Each cast matches the tag set by that subclass's constructor, so a ForPost reaches the
      // ForPost constructor and not the ForEdition one.
      return new ShareMessage(context, (ForAndroidApp) params);
    case EDITION:
      return new ShareMessage(context, (ForEdition) params);
    case POST:
      return new ShareMessage(context, (ForPost) params);
    case LINK:
      return new ShareMessage(context, (ForLink) params);
    }
    // Reached only for a Type constant without a case above; a null type throws
    // NullPointerException at the switch instead.
    throw new IllegalArgumentException("Unrecognized ShareDialogParams type " + params.type);
  }

  public String getHtml() {
    return htmlMessage;
  }

  public String getLong() {
    return longMessage;
  }

  public String getShort() {
    return shortMessage;
  }

  public String getSubject() {
    return subject;
  }

  public String getUrl() {
    return url;
  }
}
