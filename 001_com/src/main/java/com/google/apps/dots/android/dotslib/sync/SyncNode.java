package com.google.apps.dots.android.dotslib.sync;

import java.util.List;

/**
 * A SyncNode represents a unit of work in a syncing process. It can perform its sync operation and
 * return child nodes to execute. Optionally, a node can weight itself relative to its siblings so
 * that sibling group can report their progress.
 */
public interface SyncNode {

  /**
   * Interface fields are implicitly public static final. Siblings that share this value weigh
   * equally.
   */
  final float DEFAULT_WEIGHT = 1.0f;

  /**
   * Executes this nodes sync operation, returning the results as child nodes.
   */
  SyncNode sync() throws SyncException;

  /**
   * A list of pending/unfulfilled children that need {@link #sync} to be called but have not yet.
   */
  List<SyncNode> getPending();

  /**
   * An estimate of this this nodes progress that is relative to its siblings. Ideally implemented
   * recursively.
   *
   * @return A value in the range [0, 1] indicating how much of this sync is completed.
   */
  float getProgress();

  /**
   * Allocates a portion of a parent node's duration to this node.
   */
  void setWeight(float weight);

  /**
   * Relative weight of this node in the context of its peers.
   */
  float getWeight();

  /**
   * Whether this node has finished, no more calls to {@link #sync} are required.
   */
  boolean isFinished();

  /**
   * Cancels this node and its children.
   */
  void cancel();
}
