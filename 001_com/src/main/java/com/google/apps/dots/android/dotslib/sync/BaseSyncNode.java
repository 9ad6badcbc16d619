/*
 * Runs a sync as a tree of nodes, one step per call to sync(). The first call runs the node's own
 * work through the syncSelf hook, which may queue children with addChild. Each later call advances
 * only the first pending child and drops it once it finishes. Progress is a weighted mix of
 * finished and pending children, and it can be published to the SyncManager per app or globally.
 * The start, finish and cancel paths report sync state and timing around the onStart, onFinish and
 * onCancel hooks.
 */
package com.google.apps.dots.android.dotslib.sync;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.SyncManager;
import com.google.apps.dots.android.dotslib.util.Timing;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

public class BaseSyncNode implements SyncNode {

  /** Flags. */
  private boolean cancelled = false;

  private boolean enableTiming;

  private float nodeWeight;

  /** Children. */
  private float completedWeight;

  /**
   * Children in the order they run; only the head is synced. A child leaves the list once it
   * reports finished.
   */
  private List<SyncNode> pending = null;

  /** Progress reporting. */
  private int progressPermillePrePublish;

  /**
   * Last published permille; it stays at -1 until onStartInternal runs, which lets cancel tell
   * whether anything was ever published.
   */
  private int progressPermille;

  private String progressAppId;

  private boolean overallProgress;

  private SyncManager.SyncPhase syncPhase;

  private String syncMessage;

  {
    // Defaults: no app or global reporting, weight 1, and an empty linked list that acts as a
    // queue.
    cancelled = false;
    overallProgress = false;
    progressPermille = -1;
    progressPermillePrePublish = 0;
    enableTiming = false;
    nodeWeight = 1;
    pending = Lists.newLinkedList();
  }

  protected void onCancel() {
  }

  protected void onFinish() {
  }

  protected void onStart() {
  }

  /**
   * Subclasses add children here. The default node does no work of its own, so it finishes on the
   * same sync() call when no children were added.
   */
  protected SyncNode syncSelf() throws SyncException {
    return this;
  }

  @Override
  public void setWeight(float weight) {
    // A negative weight would cancel out done weight in getProgress, so it is rejected with
    // IllegalArgumentException.
    Preconditions.checkArgument(weight >= 0);
    this.nodeWeight = weight;
  }

  @Override
  public float getWeight() {
    return nodeWeight;
  }

  /**
   * Sync Node Management
   */
  protected Logd logd() {
    return Logd.get(getClass());
  }

  /**
   * The child is queued first, then weighted; the order does not matter because getProgress reads
   * weights only when it runs.
   */
  protected void addChild(float weight, SyncNode child) {
    addChild(child);
    child.setWeight(weight);
  }

  protected void addChild(SyncNode child) {
    pending.add(child);
  }

  @Override
  public List<SyncNode> getPending() {
    // Returns the live list, so callers such as cancel and getProgress see and affect the real
    // queue.
    return pending;
  }

  private void cleanUpOnCancelInternal() {
    onCancel();

    if (progressAppId != null) {
      // When the app was never started (permille still -1), the app is marked as not syncing but
      // no progress value is sent.
      SyncManager.AppSyncStateUpdate update =
          new SyncManager.AppSyncStateUpdate(progressAppId).setIsSyncing(false);
      if (progressPermille >= 0) {
        update.setProgressPermille(progressPermille, true);
      }
      DotsDepend.syncManager().updateAppSyncState(update);
    }
    if (syncPhase != null) {
      DotsDepend.syncManager()
          .updateGlobalSyncState(new SyncManager.GlobalSyncStateUpdate()
              .setPhase(SyncManager.SyncPhase.NOT_SYNCING));
    }
    if (overallProgress) {
      DotsDepend.syncManager()
          .updateGlobalSyncState(new SyncManager.GlobalSyncStateUpdate().setProgressPermille(0));
    }
    clearSummarySyncMessage();

    if (enableTiming) {
      Timing.cancel(getClass().getSimpleName());
    }
  }

  private void clearChildren() {
    // Resetting completedWeight is harmless after finishing, because getProgress returns 1
    // whenever isFinished is true.
    completedWeight = 0;
    pending.clear();
  }

  private boolean isCancelled() {
    return cancelled;
  }

  /** Enable sync progress reporting to the SyncManager. */
  public void enableStatusUpdates(String syncMessage, SyncManager.SyncPhase syncPhase,
      boolean overallProgress, String appId) {
    // A null appId turns off per-app reporting, and a null message or phase skips those global
    // updates; overallProgress sends progress globally instead of per app.
    this.syncPhase = syncPhase;
    this.syncMessage = syncMessage;
    this.overallProgress = overallProgress;
    this.progressAppId = appId;
  }

  /** Logging and timing */
  public BaseSyncNode enableLogging() {
    logd().enable();
    return this;
  }

  public BaseSyncNode enableTiming() {
    enableTiming = true;
    return this;
  }

  public void disableTiming() {
    enableTiming = false;
  }

  /**
   * Progress Management
   */
  private void onFinishInternal() {
    onFinish();

    if (progressAppId != null) {
      // Finishing forces the app's progress to 1000 whatever the last published value was.
      DotsDepend.syncManager().updateAppSyncState(
          new SyncManager.AppSyncStateUpdate(progressAppId).setIsSyncing(false)
              .setProgressPermille(1000, true));
    }
    if (syncPhase != null) {
      DotsDepend.syncManager()
          .updateGlobalSyncState(new SyncManager.GlobalSyncStateUpdate()
              .setPhase(SyncManager.SyncPhase.NOT_SYNCING));
    }

    if (overallProgress) {
      DotsDepend.syncManager()
          .updateGlobalSyncState(new SyncManager.GlobalSyncStateUpdate().setProgressPermille(0));
    }
    clearSummarySyncMessage();

    if (enableTiming) {
      Timing.stop(getClass().getSimpleName());
    }
  }

  private void onStartInternal() {
    if (enableTiming) {
      Timing.start(getClass().getSimpleName());
    }

    if (progressAppId != null) {
      // The app's progress from before this run becomes the baseline that updateProgress scales
      // onto.
      progressPermillePrePublish =
          DotsDepend.syncManager().getAppSyncState(progressAppId).progressPermille;
      DotsDepend.syncManager()
          .updateAppSyncState(new SyncManager.AppSyncStateUpdate(progressAppId).setIsSyncing(true));
    } else {
      progressPermillePrePublish = 0;
    }
    progressPermille = progressPermillePrePublish;

    if (syncMessage != null) {
      DotsDepend.syncManager().updateGlobalSyncState(
          new SyncManager.GlobalSyncStateUpdate().setMessage(syncMessage));
    }
    if (syncPhase != null) {
      DotsDepend.syncManager()
          .updateGlobalSyncState(new SyncManager.GlobalSyncStateUpdate().setPhase(syncPhase));
    }

    if (overallProgress) {
      DotsDepend.syncManager()
          .updateGlobalSyncState(new SyncManager.GlobalSyncStateUpdate().setProgressPermille(0));
    }

    onStart();
  }

  private void clearSummarySyncMessage() {
    if (syncMessage != null) {
      DotsDepend.syncManager()
          .updateGlobalSyncState(new SyncManager.GlobalSyncStateUpdate().clearMessage());
    }
  }

  private SyncNode syncSelfInternal() throws SyncException {
    // A second call throws IllegalArgumentException, so the node's own work can run at most once.
    Preconditions.checkArgument(!selfSynced);
    onStartInternal();
    SyncNode ret = syncSelf();
    selfSynced = true;
    return ret;
  }

  private void updateProgress() {
    if (progressAppId != null || overallProgress) {
      // Only changed values are sent. When overallProgress is set, the update goes to global state
      // rather than to the app, even if an appId exists.
      int newPermille = (int) (getProgress() * 1000f);
      // Scale the remaining progress onto whatever was already reported before this sync started
      if ((progressPermillePrePublish > 0) && (progressPermillePrePublish <= 1000)) {
        // Example: baseline 400 and progress 0.5 give newPermille 500, then 400 + 500 * 600 / 1000
        // = 700, so progress only moves forward from the baseline.
        newPermille =
            progressPermillePrePublish + newPermille * (1000 - progressPermillePrePublish) / 1000;
      }
      if (newPermille != progressPermille) {
        progressPermille = newPermille;
        if (overallProgress) {
          DotsDepend.syncManager().updateGlobalSyncState(
              new SyncManager.GlobalSyncStateUpdate().setProgressPermille(progressPermille));
        } else {
          DotsDepend.syncManager().updateAppSyncState(
              new SyncManager.AppSyncStateUpdate(progressAppId)
                  .setProgressPermille(progressPermille, false));
        }
      }
    }
  }

  /**
   * Public API
   */
  @Override
  public SyncNode sync() throws SyncException {
    // A cancelled node does nothing and returns null.
    if (cancelled) {
      return null;
    }

    SyncNode ret = null;
    if (!selfSynced) {
      ret = syncSelfInternal();
    } else if (!pending.isEmpty()) {
      ret = syncNextChild();
    }

    // This runs after either step, so a node with no children finishes on the same call as its own
    // work.
    if (isFinished()) {
      onFinishInternal();
      clearChildren();
    }

    return ret;
  }

  private boolean selfSynced = false;

  protected SyncNode syncNextChild() throws SyncException {
    if (!isCancelled()) {
      // Progress is published before the child runs, so it reflects the state as of the previous
      // step.
      updateProgress();
    }

    SyncNode child = pending.get(0);
    // The child may need many calls; it stays at the head until it reports finished, which makes
    // the walk depth first.
    SyncNode ret = child.sync();
    if (child.isFinished()) {
      pending.remove(child);
      completedWeight += child.getWeight();
    }

    return ret;
  }

  @Override
  public void cancel() {
    // Pending children are cancelled before the list is cleared, so none of them is left running;
    // reporting is then reset through cleanUpOnCancelInternal.
    cancelled = true;
    for (SyncNode child : getPending()) {
      child.cancel();
    }
    clearChildren();
    cleanUpOnCancelInternal();
  }

  @Override
  public boolean isFinished() {
    // A cancelled node counts as finished, so getProgress reports 1 for it.
    return (selfSynced && getPending().isEmpty()) || isCancelled();
  }

  @Override
  public float getProgress() {
    if (isFinished()) {
      return 1;
    }
    if (!selfSynced) {
      return 0;
    }

    // Example: completed weight 2 and one pending child of weight 2 at progress 0.5 give done 3
    // and remaining 1, so the result is 0.75. When every weight is zero, the result is 0.
    float doneWeight = completedWeight;
    float remainingWeight = 0;

    for (SyncNode child : getPending()) {
      float childProgress = child.getProgress();
      doneWeight += (childProgress * child.getWeight());
      remainingWeight += ((1 - childProgress) * child.getWeight());
    }

    float totalWeight = doneWeight + remainingWeight;

    return (totalWeight <= 0) ? 0 : doneWeight / totalWeight;
  }
}
