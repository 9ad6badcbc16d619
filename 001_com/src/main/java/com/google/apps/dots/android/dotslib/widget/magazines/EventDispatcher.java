package com.google.apps.dots.android.dotslib.widget.magazines;

import android.net.Uri;

import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;

/**
 * This class provides support for event handling in a native body view hierarchy.
 *
 * @see com.google.apps.dots.shared.EventCode
 */
public class EventDispatcher {
  private static final Logd LOGD = Logd.get(EventDispatcher.class);
  /**
   * Chained dispatch limits. Depth counts nested dispatches; count totals every dispatch since the
   * outermost one began. Reaching either limit skips callbacks.
   */
  private final static int MAX_DISPATCH_COUNT = 128;
  private final static int MAX_DISPATCH_DEPTH = 16;

  // Injectable EventScope type class. Has no internal representation.
  public static class EventScope {}

  /**
   * Callback interface.
   */
  public interface EventCallback {
    public void onEvent(Uri eventUri);
  }

  private static class CallbackRecord {
    public final Uri uri;
    public final EventCallback callback;
    public final EventScope scope;

    public CallbackRecord(Uri uri, EventScope scope, EventCallback callback) {
      this.uri = uri;
      this.scope = scope;
      this.callback = callback;
    }
  }

  private final ArrayListMultimap<Uri, CallbackRecord> uriIndex;
  private final ArrayListMultimap<EventScope, CallbackRecord> scopeIndex;
  private final String scheme;
  private final String authority;
  private EventCallback unhandledEventCallback = null;

  // Dispatch stuff
  private int dispatchDepth;
  private int dispatchCount;
  private boolean isStopped;

  public EventDispatcher(String scheme, String authority) {
    uriIndex = ArrayListMultimap.create();
    scopeIndex = ArrayListMultimap.create();
    this.scheme = scheme;
    this.authority = authority;
  }

  /**
   * Private internal method to call matching callbacks.
   *
   * @param eventUriForMatch a uri prepared for re-use with forMatch()
   */
  private void callMatchingCallbacks(Uri eventUriForMatch, Uri eventUri) {
    boolean anyMatches = false;
    // ArrayListMultimap.get returns an empty list for an unknown key, so a uri with no records
    // falls through to the unhandled callback.
    for (CallbackRecord record : uriIndex.get(eventUriForMatch)) {
      anyMatches = true;
      record.callback.onEvent(eventUri);
    }
    // If there's no listeners, then check for an unhandled callback.
    if (!anyMatches && unhandledEventCallback != null) {
      unhandledEventCallback.onEvent(eventUri);
    }
  }

  /**
   * Strips this dispatcher's own scheme and authority so that equivalent uris compare equal.
   */
  private Uri canonicalize(Uri uri) {
    final String origScheme = uri.getScheme();
    final String origAuth = uri.getEncodedAuthority();
    final String origPath = uri.getEncodedPath();
    boolean isPathRelative = origPath != null && origPath.length() > 0 && origPath.charAt(0) != '/';
    // A bare relative uri has nothing that can be cleaned up.
    if (origScheme != null || origAuth != null || !isPathRelative) {
      Uri.Builder builder = uri.buildUpon();
      // Work out the scheme.
      String newScheme;
      if (origScheme == null || !origScheme.equals(scheme)) {
        newScheme = origScheme;
      } else {
        newScheme = null;
        builder.scheme(null);
      }

      String newAuth;
      // The authority is only considered once the scheme is gone, so a foreign scheme keeps both
      // its authority and its path.
      if (newScheme == null) {
        if (origAuth == null || !origAuth.equals(authority)) {
          newAuth = origAuth;
        } else {
          newAuth = null;
          builder.authority(null);
        }

        String newPath = null;
        if (newAuth == null) {
          // Fixup path.
          if (!isPathRelative && origPath != null && origPath.length() > 0) {
            newPath = origPath.substring(1);
            builder.encodedPath(newPath);
          }
        }
      }
      uri = builder.build();
    }
    return uri;
  }

  /**
   * Private internal dispatch method.
   *
   * @param eventUriForMatch a uri prepared for re-use with forMatch()
   */
  private void dispatch(Uri eventUriForMatch, Uri eventUri) {
    // After stop() every dispatch is ignored, including ones chained by handlers. Nothing in this
    // class clears the flag.
    if (isStopped) {
      return;
    }

    // Both counters rise before the check, so the 16th nested level or the 128th dispatch in a
    // chain is logged and dropped. The finally block restores depth even if a callback throws, and
    // the count resets only when the outermost dispatch returns.
    dispatchDepth++;
    dispatchCount++;
    try {
      if (dispatchDepth < MAX_DISPATCH_DEPTH && dispatchCount < MAX_DISPATCH_COUNT) {
        callMatchingCallbacks(eventUriForMatch, eventUri);
      } else {
        LOGD.w("Exceeding dispatch limits. Infinite loop?");
      }
    } finally {
      dispatchDepth--;
      if (dispatchDepth == 0) {
        dispatchCount = 0;
      }
    }
  }

  /**
   * Registers a callback with the dispatcher.
   */
  public void addCallback(String uriString, EventScope scope, final EventCallback callback) {
    Preconditions.checkNotNull(scope);
    CallbackRecord record = new CallbackRecord(canonicalize(uriString), scope, callback);
    // Each record goes into both indexes, so removal by scope can find it again in uriIndex.
    uriIndex.put(record.uri, record);
    scopeIndex.put(record.scope, record);
  }

  /**
   * Chains a given event to trigger when the source is dispatched.
   *
   * @param sourceUri The <code>String</code> to listen for.
   * @param scope The scope used to remove this registration later.
   * @param targetEvent The <code>Uri</code> to dispatch if <code>sourceUri</code> is seen.
   */
  public void addHandler(final String sourceUri, EventScope scope, final String targetEvent) {
    Preconditions.checkNotNull(scope);

    CallbackRecord record = new CallbackRecord(canonicalize(sourceUri), scope, new EventCallback() {
      // The target is prepared once at registration. Each trigger dispatches it as a nested event
      // that counts against the depth and count limits.
      private final Uri fullEvent = canonicalize(targetEvent);
      private final Uri matchEvent = forMatch(fullEvent);

      public void onEvent(Uri eventUri) {
        dispatch(matchEvent, fullEvent);
      }
    });

    uriIndex.put(record.uri, record);
    scopeIndex.put(record.scope, record);
  }

  /**
   * Turns a uri string into a canonical uri, so that equivalent urls are treated identically.
   */
  Uri canonicalize(String uriString) {
    return canonicalize(Uri.parse(uriString));
  }

  /**
   * Dispatches an event.
   *
   * @param eventUriString A <code>String</code> which is translated into a <code>URI</code> dispatches the event.
   */
  public void dispatch(String eventUriString) {
    // Ask for the uri.
    Uri canonicalEventUri = canonicalize(eventUriString);
    // Matching ignores query and fragment, but callbacks receive the full canonical uri, so query
    // parameters still reach them.
    dispatch(forMatch(canonicalEventUri), canonicalEventUri);
  }

  /**
   * Prepare a uri to be used for matching by dropping its query and fragment.
   */
  Uri forMatch(Uri uri) {
    // An opaque uri has no separate query, so only its fragment is dropped. A hierarchical one
    // loses both: "x/y?q=1#f" becomes "x/y".
    if (uri.isOpaque()) {
      if (uri.getFragment() != null) {
        uri = uri.buildUpon().fragment(null).build();
      }
    } else if (uri.getFragment() != null || uri.getQuery() != null) {
      uri = uri.buildUpon().query(null).fragment(null).build();
    }
    return uri;
  }

  public int getHandlerAndCallbackCount() {
    // Counts records, so the same uri registered twice counts twice.
    return uriIndex.size();
  }

  /**
   * Test whether a particular event has listeners.
   */
  public boolean hasListenerFor(String uriString) {
    return uriIndex.containsKey(forMatch(canonicalize(uriString)));
  }

  /**
   * Deletes from dispatcher all callbacks and handlers associated with given scope. This is the way to keep the
   * dispatcher from holding on to leaky references.
   */
  public void removeHandlersAndCallbacks(EventScope scope) {
    for (CallbackRecord record : scopeIndex.removeAll(scope)) {
      // Removes only this exact record, leaving other scopes' records under the same uri in place.
      uriIndex.remove(record.uri, record);
    }
  }

  /**
   * Sets a handler that will be called when a dispatch was made without any listeners.
   */
  public void setUnhandledEventCallback(EventCallback callback) {
    this.unhandledEventCallback = callback;
  }

  public void stop() {
    isStopped = true;
  }
}
