/*
 * Formats a past timestamp as a localized phrase relative to now, through one lazily created
 * instance that holds the application context. The public relativePastTimeString passes the
 * current Calendar to the protected overload, which picks the first matching bucket: "right now"
 * under a minute, a plural minute count, a plural hour count, and beyond a day either a date or a
 * weekday name formatted by DateUtils.
 */
package com.google.apps.dots.android.dotslib.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.google.apps.dots.android.dotslib.R;

import java.util.Calendar;

/**
 * Utility class to describe past times relative to now.
 */
public class RelDate {

  /**
   * Created on the first getInstance call and then reused, so the context passed to later calls is
   * ignored.
   */
  private static RelDate singleton;
  private final Context appContext;

  private RelDate(Context context) {
    // The instance keeps the application context, not the caller's context.
    this.appContext = context.getApplicationContext();
  }

  public static RelDate getInstance(Context context) {
    if (singleton == null) {
      singleton = new RelDate(context);
    }
    return singleton;
  }

  private String getPlural(Context context, int pluralResId, int count) {
    Resources resources = context.getResources();
    // The count is passed both to choose the plural form and as its format argument, so a count of
    // 5 fills the placeholder with 5.
    return resources.getQuantityString(pluralResId, count, count);
  }

  /**
   * Returns a relative description, e.g. a minute count (if {@code m} represents a point in time
   * < 1 hour before now), an hour count (if < 1 day before now), or else a weekday or date.
   */
  public String relativePastTimeString(long m) {
    return relativePastTimeString(m, Calendar.getInstance());
  }

  protected String relativePastTimeString(long m, Calendar now) {
    Calendar timeCal = Calendar.getInstance();
    timeCal.setTimeInMillis(m);
    String format;
    long diff = now.getTimeInMillis() - m;
    long oneMinute = 60 * 1000;
    long oneHour = 60 * oneMinute;
    long oneDay = 24 * oneHour;
    long oneWeek = 7 * oneDay;
    // A span of 24 weeks, which is 168 days, used only for the year test below.
    long oneYear = 24 * oneWeek;

    if (diff < oneMinute) {
      format = appContext.getString(R.string.right_now);
    } else if (diff < oneHour) {
      // Integer division truncates: a diff of 150000 ms gives 2 minutes.
      long minutesAgo = diff / oneMinute;
      format = getPlural(appContext, R.plurals.minute_count, (int) minutesAgo);
    } else if (diff < oneDay) {
      long hoursAgo = diff / oneHour;
      format = getPlural(appContext, R.plurals.hour_count, (int) hoursAgo);
    } else if (diff >= oneWeek || (timeCal.get(Calendar.DAY_OF_WEEK) == now.get(Calendar.DAY_OF_WEEK))) {
      int dateStyle = DateUtils.FORMAT_SHOW_DATE;
      // Adds the year only when the calendar year differs and the time is also more than 168 days
      // back.
      if (timeCal.get(Calendar.YEAR) != now.get(Calendar.YEAR) && diff > oneYear) {
        dateStyle |= DateUtils.FORMAT_SHOW_YEAR;
      } else {
        dateStyle |= DateUtils.FORMAT_NO_YEAR;
      }
      format = DateUtils.formatDateTime(appContext, m, dateStyle);
    } else {
      // Reached for 1 to 7 days back on another weekday.
      format = DateUtils.formatDateTime(appContext, m, DateUtils.FORMAT_SHOW_WEEKDAY);
    }
    return format;
  }
}
