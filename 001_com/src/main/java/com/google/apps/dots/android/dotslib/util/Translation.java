/*
 * Maps language codes to a fixed set of supported translations, each holding a Locale built from a
 * language and an optional country. Codes from an application, a subscription, a content id's app
 * family, the device locale or the user's preferred language all pass through fromLanguageCode.
 * That method builds a lookup map on first use, falls back to the part before the first '-' or
 * '_', and then to UNDEFINED. getVisible lists the choices to show, and getDisplayName names one
 * for display.
 */
package com.google.apps.dots.android.dotslib.util;

import android.content.Context;
import android.os.Build;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protos.dots.DotsShared;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The per-app translation value, inferred from the app's content id, application or
 * subscription.
 */
public enum Translation {
  /**
   * Arguments are language, then country; an empty country gives a language-only locale whose
   * lookup key is just the language, such as "ar".
   */
  ARABIC("ar", ""), // Arabic
  BULGARIAN_BULGARIA("bg", ""), // Bulgarian
  CATALAN("ca", ""), // Catalan
  CZECH("cs", ""), // Czech
  DANISH("da", ""), // Danish
  GERMAN("de", ""), // German
  GREEK("el", ""), // Greek
  ENGLISH("en", ""), // English
  SPANISH("es", ""), // Spanish
  FINNISH("fi", ""), // Finnish
  FRENCH("fr", ""), // French
  HEBREW("iw", ""), // Hebrew
  HINDI("hi", ""), // Hindi
  CROATIAN("hr", ""), // Croatian
  HUNGARIAN("hu", ""), // Hungarian
  INDONESIAN("id", ""), // Indonesian
  ITALIAN("it", ""), // Italian
  JAPANESE("ja", ""), // Japanese
  KOREAN("ko", ""), // Korean
  LITHUANIAN("lt", ""), // Lithuanian
  LATVIAN("lv", ""), // Latvian
  NORWEGIAN("no", ""), // Norwegian
  DUTCH("nl", ""), // Dutch
  POLISH("pl", ""), // Polish
  PORTUGUESE("pt", ""), // Portuguese
  ROMANIAN("ro", ""), // Romanian
  RUSSIAN("ru", ""), // Russian
  SLOVAK("sk", ""), // Slovak
  SLOVENIAN("sl", ""), // Slovenian
  SERBIAN("sr", ""), // Serbian
  SWEDISH("sv", ""), // Swedish
  THAI("th", ""), // Thai
  TAGALOG("fil", ""), // Tagalog
  TURKISH("tr", ""), // Turkish
  UKRAINIAN("uk", ""), // Ukrainian
  VIETNAMESE("vi", ""), // Vietnamese
  /**
   * These two share a language and differ by country, so they are looked up by "zh-CN"/"zh_CN" and
   * "zh-TW"/"zh_TW" and named from string resources rather than from the Locale.
   */
  CHINESE_SIMPLIFIED("zh", "CN", R.string.language_chinese_simplified), // Chinese simplified
  CHINESE_TRADITIONAL("zh", "TW", R.string.language_chinese_traditional), // Chinese traditional
  /**
   * Result for unknown codes; it is hidden from getVisible and has no display name resource.
   */
  UNDEFINED("und", "", -1, false);

  /**
   * Filled once, under the class lock, on the first fromLanguageCode call.
   */
  private static final Map<String, Translation> BY_LANGUAGE_CODE = Maps.newHashMap();
  private static final List<Translation> VISIBLE = Lists.newArrayList();
  private final Locale locale;
  private final int displayNameResource;
  private final boolean visible;

  private Translation(String language, String country) {
    this(language, country, -1, true);
  }

  private Translation(String language, String country, int displayNameResource) {
    this(language, country, displayNameResource, true);
  }

  private Translation(String language, String country, int displayNameResource, boolean visible) {
    locale = new Locale(language, country);
    this.visible = visible;
    this.displayNameResource = displayNameResource;
  }

  public static Translation fromApplication(DotsShared.Application application) {
    return application == null
        ? UNDEFINED
        : fromLanguageCode(application.getTranslationCode());
  }

  /**
   * Unlike the other factories, this returns null, not UNDEFINED, when the content id holds no app
   * family id.
   */
  public static Translation fromContentId(String contentId) {
    String appFamilyId =
        ObjectId.findIdOfType(contentId, DotsShared.ObjectIdProto.Type.APP_FAMILY);
    return appFamilyId == null
        ? null
        : fromSubscription(DotsDepend.subscriptionCache().get(appFamilyId));
  }

  public static synchronized Translation fromLanguageCode(String languageCode) {
    if (BY_LANGUAGE_CODE.isEmpty()) {
      for (Translation t : values()) {
        Locale locale = t.getLocale();
        if (Strings.isNullOrEmpty(locale.getCountry())) {
          BY_LANGUAGE_CODE.put(t.toLanguageCode(), t);
        } else {
          BY_LANGUAGE_CODE.put(locale.getLanguage() + "-" + locale.getCountry(), t);
          BY_LANGUAGE_CODE.put(locale.getLanguage() + "_" + locale.getCountry(), t);
        }
        // Adds "he" as a second key for HEBREW, whose locale key is "iw", and maps "id" to
        // INDONESIAN.
        BY_LANGUAGE_CODE.put("id", INDONESIAN);
        BY_LANGUAGE_CODE.put("he", HEBREW);
      }
    }
    // Exact match first, then the leading part. "en_US" misses, splits to "en" and gives ENGLISH.
    // A bare "zh" misses both steps because the Chinese keys always carry a country, so it ends as
    // UNDEFINED.
    Translation result = BY_LANGUAGE_CODE.get(languageCode);
    if (result == null) {
      String[] languageParts = languageCode.split("[-_]");
      if (languageParts.length > 0) {
        result = BY_LANGUAGE_CODE.get(languageParts[0]);
      }
    }
    if (result == null) {
      result = UNDEFINED;
    }
    return result;
  }

  public static Translation fromSubscription(DotsShared.Library.Subscription subscription) {
    return subscription == null
        ? UNDEFINED
        : fromLanguageCode(subscription.getTranslationCode());
  }

  public static Translation getDefault() {
    // Locale.toString gives forms like "fr_FR", which resolve through the leading-language
    // fallback.
    Translation t = Translation.fromLanguageCode(Locale.getDefault().toString());
    if (t == UNDEFINED) {
      t = ENGLISH; // Fall back to English.
    }
    return t;
  }

  /**
   * Returns the preferred translation if set, otherwise the default.
   *
   * @see #getDefault()
   */
  public static Translation getPreferred() {
    Translation t =
        Translation.fromLanguageCode(DotsDepend.prefs().getPreferredLanguage());
    if (t == UNDEFINED) {
      t = getDefault();
    }
    return t;
  }

  public static List<Translation> getVisible() {
    if (VISIBLE.isEmpty()) {
      for (Translation t : values()) {
        // The list is built once, on the first call, so the HINDI decision below reflects the
        // default locale at that moment.
        if (t.visible) {
          VISIBLE.add(t);
        }
      }
      // Remove HINDI from the visible list if the device locale is not HINDI and the device API
      // level is prior to ICE_CREAM_SANDWICH
      if (getDefault() != HINDI && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        VISIBLE.remove(HINDI);
      }
    }
    return Collections.unmodifiableList(VISIBLE);
  }

  public String getDisplayName(Context context) {
    // A negative resource means the entry has none, so the Locale's own display name is used.
    return displayNameResource < 0
        ? locale.getDisplayName()
        : context.getResources().getString(displayNameResource);
  }

  public Locale getLocale() {
    return locale;
  }

  public String toLanguageCode() {
    return locale.toString();
  }
}
