package com.google.apps.dots.android.dotslib.widget.magazines;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * A helper class to manage a view's calls to parent.requestDisallowInterceptTouchEvent(boolean).
 * <p>
 * The given view may want to request that its parent disallow intercept, but it must manage this request amidst the
 * view's own requests to disallow intercept from each of its children. The child's request and the view's own request
 * are tracked separately, and the parent is asked to disallow intercept if either of them is set.
 * <p>
 * This class manages the state of these two requests, through the onTouchEvent, callParentDisallowIntercept,
 * requestSelfDisallowInterceptFromChild and requestParentDisallowInterceptFromSelf methods.
 * <p>
 * In order to do this, this class must be called on each touch event and is responsible for communicating the request
 * to the parent view by the callParentDisallowIntercept.
 */
public class DisallowInterceptHelper {
  /**
   * True if child requests parent does not intercept.
   */
  public boolean childRequestsSelfDisallowIntercept;
  /**
   * True if view requests it's parent not intercept.
   */
  public boolean selfRequestsParentDisallowIntercept;

  /**
   * This method <b>must</b> be called before the view calls onTouchEvent for any touch event to ensure that the helper
   * has an opportunity to cause the parent to issue appropriate request-disallow-intercept calls.
   */
  public void callParentDisallowIntercept(View self) {
    ViewParent parent = self.getParent();
    if (parent != null) {
      // The parent gets a single flag, so it is asked to disallow intercept while either request
      // is set, and allowed to intercept again only once both are cleared.
      parent.requestDisallowInterceptTouchEvent(selfRequestsParentDisallowIntercept
          || childRequestsSelfDisallowIntercept);
    }
  }

  /**
   * This method <b>must</b> be called at the beginning of every onTouchEvent, if the view overrides onTouchEvent. This
   * ensures that requests reset at each new gesture.
   */
  public void onTouchEvent(MotionEvent event) {
    // Only ACTION_DOWN clears the requests, so a request made during one gesture lasts until the
    // next gesture begins.
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      selfRequestsParentDisallowIntercept = false;
      childRequestsSelfDisallowIntercept = false;
    }
  }

  /**
   * Register's the view's request to its parent.
   *
   * @returns true if the call to the parent view will have a different result and the caller may need to update its
   *          parent (most commonly because the request is changing) and false if the parent request state is unchanged.
   */
  public boolean requestParentDisallowInterceptFromSelf(boolean disallowIntercept) {
    boolean old = selfRequestsParentDisallowIntercept;
    boolean newVal = selfRequestsParentDisallowIntercept = disallowIntercept;

    // Reports whether this flag changed, e.g. true then true returns false. The value sent to the
    // parent may stay the same even when this returns true, because the child's flag is ORed in.
    return old != newVal;
  }

  /**
   * Register's a child's request for the view to disallow touch events.
   */
  public boolean requestSelfDisallowInterceptFromChild(boolean disallowIntercept) {
    boolean old = childRequestsSelfDisallowIntercept;
    boolean newVal = childRequestsSelfDisallowIntercept = disallowIntercept;

    // The same change test as for the view's own request. The caller decides whether to follow up
    // with callParentDisallowIntercept.
    return old != newVal;
  }
}
