package com.google.apps.dots.android.currents.auth;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.google.apps.dots.android.currents.home.CurrentsHomeActivity;
import com.google.apps.dots.android.dotslib.auth.AuthHelper;
import com.google.apps.dots.android.dotslib.content.SavedPostCache;
import com.google.apps.dots.android.dotslib.edition.PreferredSectionAdapter;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.util.SyncManager;

/**
 * Auth helper that adds some custom behavior to {@link com.google.apps.dots.android.dotslib.auth.AuthHelper}.
 */
public class CurrentsAuthHelper extends AuthHelper {


    protected final SavedPostCache savedPostCache;

    public CurrentsAuthHelper(AccountManager accountManager, LocalPreferences prefs,
                              SyncManager syncManager, SavedPostCache savedPostCache) {
        super(accountManager, prefs, syncManager);
        this.savedPostCache = savedPostCache;
    }

    /**
     * Sets the account as normal, but also {@link PreferredSectionAdapter#clearCache()} and {@link
     * CurrentsHomeActivity#clearState()} to ensure pristine state for new account.
     */
    @Override
    public void setAccount(Account account) {
        // Commit any dirty values, into the outgoing account/cache.
        savedPostCache.commitDirtyValues(false, false);
        // Dirty values are committed before the switch so they land in the outgoing account's
        // storage. The reload comes after the static caches are cleared, so nothing from the
        // previous account survives into the new one.
        super.setAccount(account);
        PreferredSectionAdapter.clearCache();
        CurrentsHomeActivity.clearState();
        // Now reload from the storage layer
        savedPostCache.reload(false);
    }
}
