/*
 * Hands out the DotsDatabase for the account whose hash LocalPreferences reports at each call,
 * opening it through DotsDatabase.getDatabase on the first request and again whenever that hash
 * differs from the one last served. The database and its hash are held in static fields, so every
 * instance shares one cached database, and close() clears both.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.Context;

import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.provider.database.DotsDatabase;
import com.google.apps.dots.android.dotslib.util.Provider;
import com.google.common.base.Objects;

/**
 * This should be used for accessing the database everywhere. It will lazily create the database
 * when it is first requested and recreate it if the user switches accounts.
 */
public class DatabaseProvider implements Provider<DotsDatabase> {

  private static String activeAccountHash;

  private static DotsDatabase activeDatabase;

  private Object activeDbLock = new Object();

  private final Context appContext;

  private final LocalPreferences prefs;

  public DatabaseProvider(Context context, LocalPreferences prefs) {
    this.appContext = context.getApplicationContext();
    this.prefs = prefs;
  }

  public void close() {
    synchronized (activeDbLock) {
      if (activeDatabase != null) {
        activeDatabase.close();
        activeDatabase = null;
        activeAccountHash = null;
      }
    }
  }

  @Override
  public DotsDatabase get() {
    String accountHash = prefs.getAccountHash();
    synchronized (activeDbLock) {
      // Objects.equal treats two nulls as equal, so a null hash keeps the cached database; a
      // changed hash drops the reference so the step below opens the new account's database.
      if (!Objects.equal(accountHash, activeAccountHash)) {
        activeDatabase = null;
      }
      activeAccountHash = accountHash;
      if (activeDatabase == null) {
        activeDatabase = DotsDatabase.getDatabase(appContext, accountHash);
      }
      return activeDatabase;
    }
  }
}
