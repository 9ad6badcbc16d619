/*
 * Sync exception signalling that an upgrade is needed; SyncProcessorQueue maps it to the
 * upgrade-required result code, and every constructor just forwards to FatalSyncException.
 */
package com.google.apps.dots.android.dotslib.sync;

/**
 * Indicates that an upgrade is needed.
 */
public class UpgradeRequiredSyncException extends FatalSyncException {

  public UpgradeRequiredSyncException() {
    super();
  }

  public UpgradeRequiredSyncException(String detailMessage) {
    super(detailMessage);
  }

  public UpgradeRequiredSyncException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }

  public UpgradeRequiredSyncException(Throwable throwable) {
    super(throwable);
  }
}
