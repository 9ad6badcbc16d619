package com.google.apps.dots.android.dotslib.widget;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DefaultResultReceiver;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.async.AsyncHelperCallback;
import com.google.apps.dots.android.dotslib.async.DotsSimpleCallback;
import com.google.apps.dots.android.dotslib.service.DotsSyncService;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.StringUtil;
import com.google.apps.dots.android.dotslib.util.Translation;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared.Application;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.Library.Subscription;

/**
 * Manages tracking of Application state and translate menu item.
 * <p>
 * Call {@link #setAppId} whenever the application ID changes, {@link #refresh} to update menu item, and {@link #handleClick} when the
 * translate menu item is clicked.
 */
public class TranslateHandler {
  /**
   * Every public entry point below re-reads the application from the cache asynchronously, so the
   * menu state always reflects the current appId rather than a stored Application.
   */
  private static final Logd LOGD = Logd.get(TranslateHandler.class);

  // Parent
  private final DotsActivity activity;

  // Background state.
  private String appId;

  /**
   * One listener instance is shared with the menu item; its app field is replaced each time
   * refresh or updateMenu resolves the application.
   */
  private TranslateClickHandler clickHandler = new TranslateClickHandler();

  // UI state.
  private boolean translateActive = false;
  private boolean translateEnabled = false;
  private ToastTip toastTip = null;

  /** Handles click events on the translate menu item. */
  private class TranslateClickHandler implements MenuItem.OnMenuItemClickListener {
    public Application app = null;

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
      // app stays null until an application has been resolved, and for null or fake IDs; the click
      // is then ignored but still reported as consumed.
      if (app != null) {
        // The receiver starts with 3 timeout retries.
        activity.getNavigator().showLanguageChooser(activity, app, onTranslateStartCallback(),
            translateSyncReceiver(app.getAppFamilyId(), app.getAppId(), 3));
      }
      return true;
    }
  }

  public TranslateHandler(DotsActivity activity) {
    this.activity = activity;
  }

  /**
   * Gets the application given an application ID and calls the given callback with it on the main thread. If the app id is null or a fake
   * app ID, then the callback is invoked with a null argument instead.
   */
  private void callWithAppinMainThread(String applicationId, final DotsSimpleCallback<Application> callback) {
    // For null or fake IDs the callback runs at once on the calling thread, not posted.
    if (ObjectId.isNullOrFakeAppId(applicationId)) {
      // No application exists for a null or fake application ID.
      callback.onResult(null);
    } else {
      DotsDepend.appDesignCache().get(applicationId, activity.asyncHelper, new AsyncHelperCallback<ApplicationDesign>(activity.asyncHelper) {
        @Override
        public void onResultPosted(ApplicationDesign design) {
          callback.onResult(design == null ? null : design.getApplication());
        }
      });
    }
  }

  /**
   * Returns true if the application is eligible for translation.
   */
  private boolean isTranslateable(Application app) {
    return (app != null && (app.getTranslationEnabled() || app.hasTranslationCode()));
  }

  /** Returns true if the application is currently translated. */
  private boolean isTranslated(Application app) {
    // Translated means the application itself carries a defined translation.
    return (app != null && Translation.fromApplication(app) != Translation.UNDEFINED);
  }

  /** Returns true if the given subscription matches the given application. */
  private boolean matchesSub(Subscription sub, Application app) {
    Translation subTranslation = Translation.fromSubscription(sub);
    Translation appTranslation = Translation.fromApplication(app);
    LOGD.d("matchesSub(%s, %s)", subTranslation, appTranslation);
    return (subTranslation == appTranslation);
  }

  /**
   * Returns true if the user might be in the process of translating the content.
   */
  private boolean mayBeTranslatedByUser(Application app) {
    // True when a translatable app's language differs from the user's preferred translation.
    return (app != null && isTranslateable(app) &&
        Translation.fromLanguageCode(app.getLanguageCode()) != Translation.getPreferred());
  }

  /** Returns a callback for the translate language chooser. */
  private Runnable onTranslateStartCallback() {
    return new Runnable() {
      @Override
      public void run() {
        updateTranslateUi(true, true, false);
      }
    };
  }

  /**
   * Runs after a sync succeeds. If the subscription and application translations still differ, the
   * translation is not ready yet, so the menu stays active and another sync is scheduled. If no
   * design is cached, nothing changes.
   */
  private void onTranslateSyncSuccess(final String appFamilyId, final String appId) {
    // Compare the cached subscription for the app family with the cached application.
    LOGD.d("onTranslateSyncSuccess");
    Subscription subscription = DotsDepend.subscriptionCache().get(appFamilyId);
    ApplicationDesign design = DotsDepend.appDesignCache().get(Strings.nullToEmpty(appId));

    if (design != null) {
      Application app = design.getApplication();
      if (matchesSub(subscription, app)) {
        // If the subscription matches the application, assume the content is finished.
        updateTranslateUi(isTranslated(app) || mayBeTranslatedByUser(app), false, false);
      } else {
        // The translation content is not available yet, so synchronize the content again later.
        LOGD.d("subs don't match, scheduling sync in 30 seconds");
        Toast.makeText(activity, R.string.creating_new_translation, Toast.LENGTH_LONG).show();
        updateTranslateUi(true, true, false);
        // A new 30 second round starts with a fresh budget of 3 timeout retries.
        performTranslateSyncLater(appFamilyId, appId, 30, 3);
      }
    }
  }

  /**
   * Schedules a content sync after delay seconds; 30 becomes 30000 ms.
   */
  private void performTranslateSyncLater(
      final String appFamilyId, final String appId, int delay, final int numTimeoutRetries) {
    activity.asyncHelper.postDelayed(new Runnable() {
      @Override
      public void run() {
        LOGD.d("sync scheduler woke up");
        // Skipped if the activity lost focus or another app was set meanwhile. A null current
        // appId compares as the empty string.
        if (activity.hasWindowFocus() && Strings.nullToEmpty(TranslateHandler.this.appId).equals(appId)) {
          LOGD.d("requesting edition content sync");
          activity.getSyncUtil().requestEditionContentSync(
              appId, false, translateSyncReceiver(appFamilyId, appId, numTimeoutRetries));
        }
      }
    }, delay * 1000);
  }

  /**
   * The item is shown only when the resource flag allows it and the app is translatable and either
   * translated or in a language other than the preferred one. It stays active (disabled) while the
   * subscription's translation differs from the app's.
   */
  private void refresh(final Application app, final boolean showToast) {
    if (activity.getResources().getBoolean(R.bool.enable_translate) && isTranslateable(app)
        && (isTranslated(app) || mayBeTranslatedByUser(app))) {
      DotsDepend.subscriptionCache().get(
          app.getAppFamilyId(), activity.asyncHelper,
          new AsyncHelperCallback<Subscription>(activity.asyncHelper) {
            @Override
            public void onResultPosted(Subscription sub) {
              updateTranslateUi(true, !matchesSub(sub, app), showToast);
            }
          });
    } else {
      updateTranslateUi(false, false, showToast);
    }
  }

  /** Gets the result receiver for the subscription synchronization request that results from clicking the translate menu. */
  private ResultReceiver translateSyncReceiver(final String appFamilyId, final String appId, final int numTimeoutRetriesRemaining) {
    return new DefaultResultReceiver(activity) {
      @Override
      protected void onReceiveResult(int resultCode, Bundle resultData) {
        LOGD.d("TranslateSyncReceiver#onReceiveResult");
        // Results for an app that is no longer current are dropped without touching the UI.
        if (Objects.equal(appId, TranslateHandler.this.appId)) {
          // Results consumed by DefaultResultReceiver end the active state.
          if (processResult(resultCode)) {
            LOGD.d("result handled by superclass; cancelling");
            updateTranslateUi(true, false, false);
          } else if (resultCode == DotsSyncService.RESULT_SUCCESS) {
            onTranslateSyncSuccess(appFamilyId, appId);
          } else {
            switch(resultCode) {
              case DotsSyncService.RESULT_OFFLINE:
                Toast.makeText(activity, R.string.please_wait_to_translate_offline, Toast.LENGTH_LONG).show();
                break;
              case DotsSyncService.RESULT_NETWORK_ERROR:
                // Retry after a short delay while retries remain.
                if (numTimeoutRetriesRemaining > 0) {
                  // Each timeout retry waits 5 seconds and spends one retry. Starting from 3, a
                  // fourth timeout shows the network toast instead.
                  performTranslateSyncLater(appFamilyId, appId, 5, numTimeoutRetriesRemaining - 1);
                } else {
                  Toast.makeText(activity, R.string.please_wait_to_translate_network, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Every other result, including a pending timeout retry, leaves the item enabled and
            // no longer active.
            updateTranslateUi(true, false, false);
          }
        }
      }
    };
  }

  /**
   * Updates translate menu state.
   *
   * @param app the application
   * @param menu the translate menu
   */
  private void updateMenu(Application app, Menu menu) {
    LOGD.d("updateMenu");
    if (menu != null) {
      MenuItem menuItem = menu.findItem(R.id.menu_translate);
      if (menuItem == null) {
        LOGD.d("No translate menu item found");
      } else if (translateActive) {
        LOGD.d("Updating translate menu to active and disabled");
        menuItem.setTitle(R.string.translate_active);
        menuItem.setEnabled(false);
      } else {
        LOGD.d("Updating translate menu to inactive [enabled = %s]", translateEnabled);

        // The menu caption should show which language is selected: either the user's preferred
        // language, the app's translation, or the original.
        Translation appTranslation = Translation.fromApplication(app);
        Translation displayTranslation;
        // An untranslated app shows the preferred language. A translated app shows its own
        // language, or "original language" when that code maps to UNDEFINED.
        if (appTranslation == Translation.UNDEFINED) {
          displayTranslation = Translation.getPreferred();
        } else {
          displayTranslation = Translation.fromLanguageCode(app.getLanguageCode());
        }
        if (displayTranslation == Translation.UNDEFINED && appTranslation != Translation.UNDEFINED) {
          menuItem.setTitle(R.string.original_language);
        } else {
          menuItem.setTitle(StringUtil.capitalize(displayTranslation.getDisplayName(activity)));
        }

        // The menu item is shown and enabled only when translation is enabled.
        menuItem.setVisible(translateEnabled);
        menuItem.setEnabled(translateEnabled);
      }
    }
  }

  /**
   * Updates translate menu state.
   *
   * @param enabled whether the translate menu item should be visible
   * @param active whether the translate menu item should be disabled because it is already active
   * @param feedback whether a toast notification should pop up
   */
  private void updateTranslateUi(boolean enabled, boolean active, boolean feedback) {
    // State is stored before updateMenu below reads it.
    this.translateEnabled = enabled;
    this.translateActive = active;
    final int toastMessageId;
    if (active) {
      LOGD.d("Setting translate to active and disabled");
      toastMessageId = R.string.translating_edition;
    } else {
      LOGD.d("Setting translate to inactive [enabled = %s]", enabled);
      // -1 marks "no toast"; only the active state produces feedback.
      toastMessageId = -1;
    }

    // Show a tooltip.
    if (feedback && toastMessageId >= 0) {
      // The tip appears after 1 second and only if the activity still has focus. It is kept in
      // toastTip so cancelAll can dismiss it.
      activity.asyncHelper.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (activity.hasWindowFocus()) {
            toastTip = new ToastTip(activity);
            toastTip.setText(toastMessageId);
            toastTip.setDuration(10);
            toastTip.showAbove(null);
          }
        }
      }, 1000L);
    }

    // Re-resolves the application before touching the menu; a null menu is ignored.
    updateMenu(activity.getOptionsMenu());
  }

  /** Cancels all outstanding UI. */
  public void cancelAll() {
    // Cancel toast.
    if (toastTip != null) {
      toastTip.cancel();
      toastTip = null;
    }
  }

  /** Handles translate menu click events. */
  public boolean handleClick(MenuItem menuItem) {
    // Always returns true, whether or not an app was available.
    return clickHandler.onMenuItemClick(menuItem);
  }

  /** Updates translate menu state. See {@link #updateTranslateUi}. */
  public void refresh(final boolean feedback) {
    callWithAppinMainThread(appId, new DotsSimpleCallback<Application>() {
      @Override
      public void onResult(Application application) {
        // Set before refresh so a click during the subscription lookup already sees this app.
        clickHandler.app = application;
        refresh(application, feedback);
      }
    });
  }

  /** Sets the app ID. */
  public void setAppId(String appId) {
    this.appId = appId;
    // Setting an app always refreshes with feedback enabled.
    refresh(true);
  }

  /** Sets up the click handler of the translate menu item. */
  public void setupMenu(Menu menu) {
    LOGD.d("setupMenu");
    // Set up listener on menu item.
    MenuItem translateItem = menu.findItem(R.id.menu_translate);
    // The menu must contain R.id.menu_translate.
    translateItem.setOnMenuItemClickListener(clickHandler);
  }

  /** Updates the translate menu state. */
  public void updateMenu(final Menu menu) {
    callWithAppinMainThread(appId, new DotsSimpleCallback<Application>() {
      @Override
      public void onResult(Application application) {
        clickHandler.app = application;
        updateMenu(application, menu);
      }
    });
  }

}
