package com.google.apps.dots.android.dotslib.widget;

import android.graphics.Rect;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ZoomButtonsController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Uses reflection to perform various WebView "magic" that is otherwise unavailable or that doesn't
 * work right with WebView the class as-is.
 *
 * <p>By default, magic is off and must be enabled via {@link #setEnabled(boolean)}, which
 * will perform all the necessary reflection. All {@code tryX()} methods will have no effect
 * if magic is not enabled.
 */
public class WebViewMagic {
  private static final String TAG = WebViewMagic.class.getSimpleName();

  private final WebView webView;

  private boolean enabled = false;

  /**
   * Non-null when {@code centerFitRect} is of four-int form.
   */
  private Method centerFitRectMethod_Int4;

  /**
   * Non-null when {@code centerFitRect} is of <code>Rect</code> form.
   */
  private Method centerFitRectMethod_Rect;

  /**
   * Gets the attached <code>ZoomButtonsController</code>.
   */
  private Method getZoomControllerMethod;

  /**
   * Zoom manager field, on the WebView before JellyBean or on its provider afterward.
   */
  private Field mZoomManagerField;

  /**
   * Force-disables overview / auto-fit zooming when set to <code>false</code>.
   */
  private Field mInZoomOverviewField;

  /**
   * The zoom manager's setZoomOverviewWidth method.
   */
  private Method setZoomOverviewWidthMethod;

  /**
   * Used to get the field that contains the WebView provider.
   */
  private Field mProviderField;

  /**
   * Nothing is reflected until setEnabled(true).
   */
  WebViewMagic(WebView webView) {
    this.webView = webView;
  }

  /**
   * Looks up centerFitRect(Rect) on the WebView's provider. Runs after
   * initCenterFitRectTakingRect, so a provider method replaces one found on WebView. A non-null
   * mProviderField makes tryCenterFitRect invoke it on the provider.
   */
  private void initCenterFitRectJB() {
    try {
      mProviderField = WebView.class.getDeclaredField("mProvider");
      if (mProviderField != null) {
        mProviderField.setAccessible(true);
        Object provider = mProviderField.get(webView);
        if (provider != null) {
          centerFitRectMethod_Rect = provider.getClass().getDeclaredMethod("centerFitRect", Rect.class);
          if (centerFitRectMethod_Rect != null) {
            centerFitRectMethod_Rect.setAccessible(true);
          }
        }
      }
    } catch (Exception e) {
      // Not available on this platform.
    }
  }

  private void initCenterFitRectTakingInt4() {
    try {
      centerFitRectMethod_Int4 = WebView.class.getDeclaredMethod(
          "centerFitRect", int.class, int.class, int.class, int.class);
      if (centerFitRectMethod_Int4 != null) {
        centerFitRectMethod_Int4.setAccessible(true);
      }
    } catch (Exception e) {
      // Not available on this platform.
    }
  }

  private void initCenterFitRectTakingRect() {
    try {
      centerFitRectMethod_Rect = WebView.class.getDeclaredMethod("centerFitRect", Rect.class);
      if (centerFitRectMethod_Rect != null) {
        centerFitRectMethod_Rect.setAccessible(true);
      }
    } catch (Exception e) {
      // Not available on this platform.
    }
  }

  private void initGetZoomButtonsController() {
    try {
      getZoomControllerMethod = WebView.class.getDeclaredMethod("getZoomButtonsController");
      if (getZoomControllerMethod != null) {
        getZoomControllerMethod.setAccessible(true);
      }
    } catch (Exception e) {
      // Not available on this platform.
    }
  }

  private void initInZoomOverview() {
    try {
      mInZoomOverviewField = WebView.class.getDeclaredField("mInZoomOverview");
      if (mInZoomOverviewField != null) {
        mInZoomOverviewField.setAccessible(true);
      }
    } catch (Exception e) {
      // Not available on this platform.
    }
  }

  /**
   * Order matters: the JB lookups run after the pre-JB ones and overwrite the same fields when
   * they succeed. Each step fails silently, leaving its fields as they were.
   */
  private void initReflectedMethods() {
    initGetZoomButtonsController();
    initSetZoomOverviewWidthPreJB();
    initSetZoomOverviewWidthJB();
    initCenterFitRectTakingInt4();
    initCenterFitRectTakingRect();
    initCenterFitRectJB();
    initInZoomOverview();
  }

  /**
   * On provider-based WebViews the zoom manager hangs off the provider. Setting mProviderField
   * switches tryGetZoomManager to that path.
   */
  private void initSetZoomOverviewWidthJB() {
    try {
      mProviderField = WebView.class.getDeclaredField("mProvider");
      if (mProviderField != null) {
        mProviderField.setAccessible(true);
        Object provider = mProviderField.get(webView);
        if (provider != null) {
          mZoomManagerField = provider.getClass().getDeclaredField("mZoomManager");
          if (mZoomManagerField != null) {
            mZoomManagerField.setAccessible(true);
            Object zoomManager = mZoomManagerField.get(provider);
            if (zoomManager != null) {
              setZoomOverviewWidthMethod =
                  zoomManager.getClass().getDeclaredMethod("setZoomOverviewWidth", int.class);
              if (setZoomOverviewWidthMethod != null) {
                setZoomOverviewWidthMethod.setAccessible(true);
              }
            }
          }
        }
      }
    } catch (Exception e) {
      // Not available on this platform.
    }
  }

  private void initSetZoomOverviewWidthPreJB() {
    try {
      mZoomManagerField = WebView.class.getDeclaredField("mZoomManager");
      if (mZoomManagerField != null) {
        mZoomManagerField.setAccessible(true);
        Object zoomManager = mZoomManagerField.get(webView);
        if (zoomManager != null) {
          setZoomOverviewWidthMethod =
              zoomManager.getClass().getDeclaredMethod("setZoomOverviewWidth", int.class);
          if (setZoomOverviewWidthMethod != null) {
            setZoomOverviewWidthMethod.setAccessible(true);
          }
        }
      }
    } catch (Exception e) {
      // Not available on this platform.
    }
  }

  /**
   * Utility method. Exceptions are suppressed.
   */
  public static void setWebSettingsProperty(WebSettings webSettings, String key, String value) {
    try {
      // getDeclaredMethod finds only methods declared on the runtime class itself, not inherited
      // ones.
      Method m = webSettings.getClass().getDeclaredMethod("setProperty", String.class, String.class);
      if (m != null) {
        m.setAccessible(true);
        try {
          m.invoke(webSettings, key, value);
        } catch (Exception e) {
          Log.w(TAG, "Error on WebSettings.setProperty:\n", e);
        }
      }
    } catch (NoSuchMethodException e) {
      // Method can't be found, so don't call it.
    }
  }

  /**
   * Reflectively gets the zoom manager. Returns the zoom manager or throws an exception.
   */
  private Object tryGetZoomManager() throws Exception {
    Object zoomManager;
    // Precondition: mZoomManagerField is non-null, as checked by the caller. Without a provider
    // field the manager is read directly from the WebView.
    if (mProviderField == null) {
      zoomManager = mZoomManagerField.get(webView);
    } else {
      Object provider = mProviderField.get(webView);
      zoomManager = mZoomManagerField.get(provider);
    }
    return zoomManager;
  }

  /**
   * Sets whether magic is enabled. This will also use reflection to initialize methods and fields
   * that can be used by the {@code tryX()} methods.
   */
  public void setEnabled(boolean isEnabled) {
    // Reflection runs on each change from disabled to enabled. Repeated setEnabled(true) calls
    // skip it.
    if (isEnabled && !this.enabled) {
      initReflectedMethods();
    }
    this.enabled = isEnabled;
  }

  /**
   * Gets the zoom buttons controller and dismisses it if possible. Returns <code>true</code> if
   * the zoom controller was obtained, or <code>false</code> if an error occurred.
   */
  public boolean tryDismissZoomController() {
    if (!enabled) {
      return false;
    }

    try {
      if (getZoomControllerMethod == null) {
        return false;
      }
      Object controller = getZoomControllerMethod.invoke(webView);
      // A null or unexpected controller is left alone but still reports true.
      if (controller instanceof ZoomButtonsController) {
        ((ZoomButtonsController) controller).setVisible(false);
      }
    } catch (Exception e) {
      Log.w(TAG, "Error retrieving zoom controller:\n", e);
      return false;
    }

    return true;
  }

  /**
   * Sets the zoom overview width to the specified amount of pixels. Returns <code>true</code>
   * if the zoom overview width method is available. If it is not available for any reason then
   * the given pixel width won't be set.
   */
  public boolean trySetZoomOverviewWidth(int pixelWidth) {
    if (!enabled) {
      return false;
    }

    try {
      // Both the field and the method are needed to reach and call the zoom manager.
      if (mZoomManagerField == null || setZoomOverviewWidthMethod == null) {
        return false;
      }

      Object zoomManager = tryGetZoomManager();
      if (zoomManager != null) {
        setZoomOverviewWidthMethod.invoke(zoomManager, pixelWidth);
        return true;
      }
    } catch (Exception e) {
      Log.w(TAG, e);
    }
    // Also false when the zoom manager is null or reflection threw.
    return false;
  }

  /**
   * Zooms into the given rectangular area.
   * Returns <code>true</code> if magic is enabled and a center-fit method is available; does not
   * guarantee reflection was successful.
   */
  public boolean tryCenterFitRect(Rect rect) {
    if (!enabled) {
      return false;
    }

    try {
      if (mInZoomOverviewField != null) {
        // Clearing the overview flag first keeps overview auto-fit from overriding the requested
        // fit.
        mInZoomOverviewField.set(webView, false);
      }
      if (centerFitRectMethod_Rect != null) {
        // With a provider field the method belongs to the provider, so it is invoked there.
        if (mProviderField != null) {
          Object provider = mProviderField.get(webView);
          centerFitRectMethod_Rect.invoke(provider, rect);
        } else {
          centerFitRectMethod_Rect.invoke(webView, rect);
        }
      } else if (centerFitRectMethod_Int4 != null) {
        // The four-int form takes left, top, width, height. For example, Rect(10, 20, 110, 70)
        // becomes 10, 20, 100, 50.
        centerFitRectMethod_Int4.invoke(webView, rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
      } else {
        return false;
      }
    } catch (Exception e) {
      Log.w(TAG, "Error on center fit rect:\n", e);
    }
    // Also reached after a caught exception, so true does not mean the fit happened.
    return true;
  }
}
