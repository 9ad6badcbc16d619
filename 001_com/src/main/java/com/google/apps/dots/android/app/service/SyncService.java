/*
 * Subclass that inherits all of its sync service behaviour unchanged.
 */
package com.google.apps.dots.android.app.service;

public class SyncService extends com.google.apps.dots.android.dotslib.service.SyncService {
}
