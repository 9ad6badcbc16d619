/*
 * Handles an install broadcast whose referrer extra is a URL-encoded query string. The string is
 * parsed into a parameter map, and only the utm_campaign entry is used. That value is split on
 * dots, and the first one or two parts are written to the startup preferences. A missing extras
 * bundle, a missing referrer or an empty campaign leaves the preferences untouched.
 */
package com.google.apps.dots.android.dotslib.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives the install {@link Intent}, which may carry a referrer extra. The app family ID and
 * post ID found in the referrer's campaign token are stored as startup preferences.
 */
public class InstallReceiver extends BroadcastReceiver {
  private static final Logd LOGD = Logd.get(InstallReceiver.class);
  private static final String REFERRER_EXTRA = "referrer";
  private static final String REFERRAL_TOKEN_PARAM = "utm_campaign";

  /**
   * The whole string is decoded before splitting, and then each key and value is decoded again, so
   * "a%3D1%26b%3D2" becomes a=1 and b=2. A piece without exactly one '=', such as "a" or "a=b=c",
   * is logged and dropped. A repeated key keeps its last value.
   */
  private static Map<String, String> parseQueryParams(String params) {
    Map<String, String> map = new HashMap<String, String>();

    String decodedParams = Uri.decode(params);
    for (String attrValuePairStr : Splitter.on('&').split(decodedParams)) {
      List<String> attrValuePair = Lists.newArrayList(Splitter.on('=').split(attrValuePairStr));
      if (attrValuePair.size() == 2) {
        map.put(Uri.decode(attrValuePair.get(0)), Uri.decode(attrValuePair.get(1)));
      } else {
        Log.w("InstallReceiver", "Got bad attr/value pair " + attrValuePairStr + " in referrer " + params);
      }
    }

    return map;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    LOGD.d("onReceive");
    Bundle extras = intent.getExtras();
    String referrerString = (extras == null) ? null : extras.getString(REFERRER_EXTRA);

    LOGD.d("invoked with referrer string %s", referrerString);
    if (referrerString != null) {
      Map<String, String> referrerMap = parseQueryParams(referrerString);
      String referralToken = referrerMap.get(REFERRAL_TOKEN_PARAM);
      if (!Strings.isNullOrEmpty(referralToken)) {
        // Token format: appFamilyId[.postId]
        List<String> tokenComponents = Lists.newArrayList(Splitter.on('.').split(referralToken));
        String appFamilyId = tokenComponents.get(0);
        LOGD.d("setting app family ID to %s", appFamilyId);
        DotsDepend.prefs().setString("startupAppFamilyId", appFamilyId);

        if (tokenComponents.size() > 1) {
          String postId = tokenComponents.get(1);
          LOGD.d("setting post ID to %s", postId);
          DotsDepend.prefs().setString("startupPostId", postId);
        }
      }
    }
  }
}
