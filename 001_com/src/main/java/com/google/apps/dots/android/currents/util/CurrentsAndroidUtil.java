package com.google.apps.dots.android.currents.util;

import android.content.Context;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;

/**
 * An implementation of {@code AndroidUtil} that is used to manage Currents-specific functionality.
 */
public class CurrentsAndroidUtil extends AndroidUtil {

  public CurrentsAndroidUtil(Context context) {
    super(context);
  }

  @Override
  public int getTheme(LocalPreferences localPrefs, boolean navBarOverlay) {
    // If the dots status bar preference is false and the device is not using a sliding status
    // bar, we present the content in fullscreen mode (i.e. there is no status bar).
    boolean fullscreen = (!localPrefs.getShouldShowStatusBar() && !useSlidingStatusBar());
    // Any category other than the two tablet sizes gets the phone themes.
    switch (getDeviceCategory()) {
      case SMALL_TABLET:
        if (navBarOverlay) {
          return fullscreen ? R.style.FullscreenSmallTabletDotsActivityTheme_Currents
              : R.style.SmallTabletDotsActivityTheme_Currents;
        } else {
          // NoOverlay themes have no fullscreen variant, so the status-bar preference only matters
          // when navBarOverlay is true.
          return R.style.SmallTabletDotsActivityTheme_Currents_NoOverlay;
        }
      case NORMAL_TABLET:
        if (navBarOverlay) {
          return fullscreen ? R.style.FullscreenNormalTabletDotsActivityTheme_Currents
              : R.style.NormalTabletDotsActivityTheme_Currents;
        } else {
          return R.style.NormalTabletDotsActivityTheme_Currents_NoOverlay;
        }
      default:
        if (navBarOverlay) {
          return fullscreen ? R.style.FullscreenPhoneDotsActivityTheme_Currents
              : R.style.PhoneDotsActivityTheme_Currents;
        } else {
          return R.style.PhoneDotsActivityTheme_Currents_NoOverlay;
        }
    }
  }

  @Override
  public boolean isMagazines() {
    return false;
  }

  @Override
  public boolean useSlidingStatusBar() {
    return false;
  }
}
