/*
 * Describes what a share dialog should share: a type tag, a dialog title and short and long URLs,
 * with subclasses adding fields for editions, posts and links. Instances come only from the static
 * factories, which fill in a localized dialog title. Callers then set the rest through chained
 * setters. Equality runs from the base fields down through each subclass's own fields, and
 * ShareMessage reads the public fields to build its text.
 */
package com.google.apps.dots.android.dotslib.share;

import android.content.Context;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.util.ResourceResolver;
import com.google.apps.dots.android.dotslib.util.StringUtil;
import com.google.common.base.Objects;

/**
 * Parameters describing the content to be shared through the share dialog.
 */
public abstract class ShareParams {
  /**
   * Limit passed to StringUtil.ellipsis when a post snippet is stored.
   */
  private static final int MAX_ABSTRACT_SIZE = 150;

  public enum Type {
    ANDROID_APP, EDITION, POST, LINK
  };

  /**
   * Set by the constructors; ShareMessage.forParams switches on it to cast to the matching
   * subclass.
   */
  public Type type;

  /**
   * The title to be used for the native share dialog window.
   */
  public String dialogTitle;

  /**
   * The short version of a URL for the content being shared.
   */
  public String shortUrl;

  /**
   * The long version of a URL for the content being shared.
   */
  public String longUrl;

  public ShareParams(Type type, String dialogTitle) {
    this.type = type;
    this.dialogTitle = dialogTitle;
  }

  /**
   * Comparing the tag also keeps a ForEdition from equaling a ForPost with the same fields, since
   * their tags are EDITION and POST.
   */
  private boolean equalTo(ShareParams that) {
    return (that.type == this.type)
        && Objects.equal(that.dialogTitle, this.dialogTitle)
        && Objects.equal(that.shortUrl, this.shortUrl)
        && Objects.equal(that.longUrl, this.longUrl);
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof ShareParams && equalTo((ShareParams) obj);
  }

  /**
   * Subclasses keep this; objects that are equal always share these four fields, so their hash
   * codes agree.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(type, dialogTitle, shortUrl, longUrl);
  }

  public static ForAndroidApp forAndroidApp(Context context) {
    // App shares get their URL at creation: the resolver's share-app URL, used as both short and
    // long URL.
    return new ForAndroidApp(context.getString(ResourceResolver.getShareAppDialogTitle()),
        DotsDepend.urlResolver().getShareAppUrl());
  }

  public static ForEdition forEdition(Context context) {
    return new ForEdition(context.getString(R.string.share_edition_dialog_title));
  }

  public static ForLink forLink(Context context) {
    return new ForLink(context.getString(R.string.share_article_dialog_title));
  }

  public static ForPost forPost(Context context) {
    return new ForPost(context.getString(R.string.share_article_dialog_title));
  }

  public static class ForAndroidApp extends ShareParams {
    private ForAndroidApp(String dialogTitle, String appShareUrl) {
      super(Type.ANDROID_APP, dialogTitle);
      shortUrl = longUrl = appShareUrl;
    }
  }

  public static class ForEdition extends ShareParams {
    public String editionName;
    public String editionDescription;

    /**
     * Lets ForPost reuse this class while passing the POST tag.
     */
    private ForEdition(Type type, String dialogTitle) {
      super(type, dialogTitle);
    }

    private ForEdition(String dialogTitle) {
      this(Type.EDITION, dialogTitle);
    }

    private boolean equalTo(ForEdition that) {
      return Objects.equal(that.editionName, this.editionName)
          && Objects.equal(that.editionDescription, this.editionDescription);
    }

    public ForEdition setEditionName(String editionName) {
      this.editionName = editionName;
      return this;
    }

    public ForEdition setEditionDescription(String editionDescription) {
      this.editionDescription = editionDescription;
      return this;
    }

    public ForEdition setShortUrl(String url) {
      this.shortUrl = url;
      return this;
    }

    public ForEdition setLongUrl(String url) {
      this.longUrl = url;
      return this;
    }

    @Override
    public boolean equals(Object obj) {
      // The base check of fields and tag runs first; the instanceof test then guards the cast.
      return super.equals(obj) && obj instanceof ForEdition && equalTo((ForEdition) obj);
    }
  }

  public static class ForLink extends ShareParams {
    public String title;

    public String url;

    private ForLink(String dialogTitle) {
      super(Type.LINK, dialogTitle);
    }

    /**
     * Beyond the base fields only url is compared; title takes no part in equality.
     */
    private boolean equalTo(ForLink that) {
      return Objects.equal(that.url, this.url);
    }

    public ForLink setTitle(String title) {
      this.title = title;
      return this;
    }

    public ForLink setUrl(String url) {
      this.url = url;
      return this;
    }

    @Override
    public boolean equals(Object obj) {
      return super.equals(obj) && obj instanceof ForLink && equalTo((ForLink) obj);
    }
  }

  /**
   * Extends ForEdition for the edition name and description; the setter overrides below only
   * narrow the return type so chained calls stay typed as ForPost.
   */
  public static class ForPost extends ForEdition {
    public String postTitle;
    public String snippet;

    private ForPost(String dialogTitle) {
      super(Type.POST, dialogTitle);
    }

    private boolean equalTo(ForPost that) {
      return Objects.equal(that.postTitle, this.postTitle)
          && Objects.equal(that.snippet, this.snippet);
    }

    @Override
    public ForPost setEditionDescription(String description) {
      super.setEditionDescription(description);
      return this;
    }

    @Override
    public ForPost setEditionName(String editionName) {
      super.setEditionName(editionName);
      return this;
    }

    @Override
    public ForPost setLongUrl(String url) {
      super.setLongUrl(url);
      return this;
    }

    public ForPost setPostTitle(String postTitle) {
      this.postTitle = postTitle;
      return this;
    }

    @Override
    public ForPost setShortUrl(String url) {
      super.setShortUrl(url);
      return this;
    }

    public ForPost setSnippet(String unsafeSnippet) {
      // Shortened to the 150 limit before storage, so equality and the share text both use the
      // shortened snippet.
      this.snippet = StringUtil.ellipsis(unsafeSnippet, MAX_ABSTRACT_SIZE);
      return this;
    }

    @Override
    public boolean equals(Object obj) {
      // Chains through ForEdition.equals, so the base, edition and post fields must all match.
      return super.equals(obj) && obj instanceof ForPost && equalTo((ForPost) obj);
    }
  }
}
