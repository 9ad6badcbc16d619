package com.google.apps.dots.android.dotslib.sync;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.apps.dots.android.dotslib.service.DotsSyncService;
import com.google.common.base.Preconditions;

/**
 * Wrapper around the top-level sync node, providing all these things:
 * - Result sending. The given Intent is expected to have a ResultReceiver.
 * - Entity cancellation. Immediately terminate this node when some Intent or entity has been
 *   canceled (e.g., via an Intent to cancel).
 * - Priority. Nodes can be run in order of priority and so it's helpful to keep the priority
 *   with the root node.
 * - Ordering. Typically a new Intent to sync something will come to the SyncService (e.g., because
 *   the user tapped on something to see it). In the case that the same sync happens again, you want
 *   the newest Intent to be used so that you're sending results to the most active Intent. If the
 *   node is still running, it needs to be told that it's stale, the Intent is fresh, and that it
 *   should relinquish responsibility (for sending results),
 */
public class SyncNodeProcessor implements Comparable<SyncNodeProcessor> {

  public enum Priority {
    LOW(0), MEDIUM(1), HIGH(2);

    private int value;

    Priority(int value) {
      this.value = value;
    }

    public int getPriority() {
      return value;
    }
  }

  /**
   * The value -1 means no cookie has been set. setFreshnessCookie allows only one assignment.
   */
  private int freshnessCookie = -1;
  private final Intent intent;
  private final Priority priority;
  private final SyncNode root;
  private final int startId;

  public SyncNodeProcessor(Priority priority, SyncNode root, Intent intent, int startId) {
    this.priority = priority;
    this.root = root;
    this.intent = intent;
    this.startId = startId;
  }

  /**
   * Cancels this node
   *
   * @param result result with which to notify this nodes intent.
   */
  public void cancel(int result) {
    // The tree is cancelled before the intent is notified. A receiver reacting to the result then
    // never sees the node still running.
    root.cancel();
    sendResult(result);
  }

  /**
   * Checks the freshness cookie of this node against a given one and if it is
   * stale, cancels the node and sends a result so that the intent is complete.
   *
   * @param freshnessCookie Freshness cookie to check against.
   * @param result result to send
   * @return true iff this node was canceled.
   */
  public boolean cancelIfStale(int freshnessCookie, int result) {
    // Only a strictly larger cookie makes this stale, and an equal cookie is kept. An unset cookie
    // of -1 is stale against any cookie of 0 or more.
    if (this.freshnessCookie < freshnessCookie) {
      cancel(result);
      return true;
    }
    return false;
  }

  @Override
  public int compareTo(SyncNodeProcessor other) {
    Priority otherPriority = other.priority;
    int otherStartId = other.startId;

    // When comparing nodes, take priority first and startId second.
    // Priority is described by the processor/sync-node.
    // StartId gives preference to intents that were received later.
    boolean shouldRunFirst = priority.getPriority() > otherPriority.getPriority()
        || (priority.getPriority() == otherPriority.getPriority()
            && startId > otherStartId);
    // The result is negative when this processor runs first: higher priority first, then the
    // larger startId. For example, HIGH/3 sorts before MEDIUM/9, which sorts before MEDIUM/4. Zero
    // is returned only when both fields match.
    return shouldRunFirst ? -1 : (priority.equals(otherPriority) && startId == otherStartId) ? 0 : 1;
  }

  public int getStartId() {
    return startId;
  }

  public boolean isFinished() {
    return root.isFinished();
  }

  /**
   * Sends the processors result to the subject's intent with the given code.
   */
  protected void sendResult(int resultCode) {
    Bundle bundle = new Bundle();
    sendResult(resultCode, bundle);
  }

  /**
   * Sends a result for this processor with the given bundle.
   */
  protected void sendResult(int resultCode, Bundle bundle) {
    // With no intent or no receiver extra, the result is silently dropped.
    if (intent != null) {
      ResultReceiver receiver = intent
          .getParcelableExtra("com.google.apps.dots.android.dotslib.extra.RESULT_RECEIVER");
      if (receiver != null) {
        // The original intent is attached so the receiver can tell which request the result
        // answers.
        bundle.putParcelable(Intent.EXTRA_INTENT, intent);
        receiver.send(resultCode, bundle);
      }
    }
  }

  protected void sendResultSuccess() {
    sendResult(DotsSyncService.RESULT_SUCCESS);
  }

  public void setFreshnessCookie(int freshnessCookie) {
    // A second assignment throws IllegalStateException.
    Preconditions.checkState(this.freshnessCookie == -1);
    this.freshnessCookie = freshnessCookie;
  }

  /**
   * Syncs the next node in the tree. Note that it's the responsibility
   * of the caller to manage what is synced and when (e.g., maybe a new
   * more important intent is received in which case the caller needs to call
   * a different processor).
   *
   * @return The next SyncNode for future syncing.
   */
  public SyncNode syncNextNode() throws SyncException {
    SyncNode node = root.sync();
    // Success is sent from the same call that finished the root.
    if (isFinished()) {
      sendResultSuccess();
    }
    return node;
  }
}
