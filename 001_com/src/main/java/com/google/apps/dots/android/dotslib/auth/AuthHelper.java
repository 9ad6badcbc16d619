package com.google.apps.dots.android.dotslib.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.store.ErrorHandledCallback;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.SyncManager;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;

/**
 * AuthHelper encapsulates access to the AccountManager system.
 */
public class AuthHelper {
  private final static Logd LOGD = Logd.get(AuthHelper.class);
  private final AccountManager accountManager;
  private final LocalPreferences prefs;
  private final SyncManager syncManager;
  private final String authTokenType;

  public AuthHelper(AccountManager accountManager, LocalPreferences prefs, SyncManager syncManager) {
    this.accountManager = accountManager;
    this.prefs = prefs;
    this.syncManager = syncManager;
    this.authTokenType = getAuthTokenType();
  }

  private String getAuthTokenFromManager(Account account) throws AuthTokenRetrievalException {
    return getAuthTokenFromManager(account, authTokenType);
  }

  private String getAuthTokenFromManager(Account account, String authTokenType)
      throws AuthTokenRetrievalException {
    // The non-activity overload never prompts the user, and getResult() blocks until the account
    // manager answers, so this must run off the main thread.
    AccountManagerFuture<Bundle> future = accountManager.getAuthToken(account, authTokenType, false,
        null, null);
    try {
      Bundle result = future.getResult();
      // Null when the result bundle carries no token, such as when the user must grant access
      // first; callers cache that null as-is.
      return result.getString(AccountManager.KEY_AUTHTOKEN);
    } catch (OperationCanceledException e) {
      LOGD.e("OperationCanceledException while retrieving auth token: %s", e.getMessage());
      throw AuthTokenRetrievalException.create(e);
    } catch (AuthenticatorException e) {
      LOGD.w("AuthenticatorException while retrieving auth token: %s", e.getMessage());
      throw AuthTokenRetrievalException.create(e);
    } catch (IOException e) {
      LOGD.w("IOException while retrieving auth token: %s", e.getMessage());
      throw AuthTokenRetrievalException.create(e);
    }
  }

  /**
   * @return auth token type appropriate for the current application.
   */
  private String getAuthTokenType() {
    return DotsAuthConstants.AUTH_TOKEN_TYPE;
  }

  /**
   * If the stored account is no longer on the device, this clears it, flags account selection to
   * be shown, drops the cached token and returns null.
   */
  private Account getValidatedAccount() {
    Account account = prefs.getAccount();
    if (!validateAccount(account)) {
      prefs.setAccount(null);
      prefs.setBoolean("showAccountSelection", true);
      // Runs after the account is cleared because the cached token belonged to the removed
      // account.
      invalidateToken();
      account = null;
    }
    return account;
  }

  private boolean validateAccount() {
    return getValidatedAccount() != null;
  }

  private boolean validateAccount(Account account) {
    if (account == null) {
      return false;
    }
    // Account.equals compares both name and type, so a renamed account no longer matches.
    for (Account checkingAccount : accountManager.getAccountsByType(DotsAuthConstants.ACCOUNT_TYPE)) {
      if (checkingAccount.equals(account)) {
        return true;
      }
    }
    return false;
  }

  public void addAccount(Activity activity, boolean allowSkip,
      AccountManagerCallback<Bundle> callback) {
    Bundle options = new Bundle();
    // The key is only put when true; a missing key reads as false.
    if (allowSkip) {
      options.putBoolean("allowSkip", allowSkip);
    }
    accountManager.addAccount(DotsAuthConstants.ACCOUNT_TYPE, authTokenType, null, options, activity,
        callback, null);
  }

  public Account[] getAllGoogleAccounts() {
    return AndroidUtil.filterNonNull(Account.class,
        accountManager.getAccountsByType(DotsAuthConstants.ACCOUNT_TYPE));
  }

  /**
   * Gets an auth token for the selected account, fetching a new one if necessary.
   * 
   * @return the requested token, or null if no account is selected. The token is cached in prefs
   *         across the app and invalidated in this class.
   * @throws AuthTokenRetrievalException
   */
  public String getAuthToken() throws AuthTokenRetrievalException {
    // The result is ignored. The call is made so that a removed account and its token are already
    // cleared before the prefs are read below.
    validateAccount();
    String authToken = prefs.getAuthToken();

    // get it from the manager if we didn't have it cached in prefs
    if (authToken == null) {
      Account account = prefs.getAccount();
      if (account != null) {
        authToken = getAuthTokenFromManager(account);
        // A null token is stored as null, so the next call asks the manager again.
        prefs.setAuthToken(authToken);
      }
    }
    return authToken;
  }

  /**
   * Asynchronously gets the auth token for the app's auth token type and passes it to callback for
   * the specified account.
   * 
   * @param account the account to fetch an auth token for
   * @param callback the callback to invoke with the AccountManagerFuture
   * @param handler the handler to invoke the callback on or the main thread if null
   */
  @SuppressLint("NewApi")
  public void getAuthTokenBackground(Account account, AccountManagerCallback<Bundle> callback,
      Handler handler) {
    String authTokenType = this.authTokenType;
    // The options-taking overload only exists from Ice Cream Sandwich; older platforms use the
    // overload without options.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      Bundle options = new Bundle();
      accountManager.getAuthToken(account, authTokenType, options, false, callback, handler);
    } else {
      accountManager.getAuthToken(account, authTokenType, false, callback, handler);
    }
  }

  /**
   * Gets the auth token for the app's auth token type, letting the given activity prompt the user
   * if necessary, and passes the result to the callback for the specified account.
   * 
   * @param account the account to fetch an auth token for
   * @param callback the callback to invoke with the AccountManagerFuture
   * @param handler the handler to invoke the callback on or the main thread if null
   * @throws AuthenticatorException if the account manager returns no future.
   */
  public void getAuthTokenForeground(Activity activity, Account account,
      AccountManagerCallback<Bundle> callback, Handler handler) throws AuthenticatorException {
    String authTokenType = this.authTokenType;
    Bundle options = new Bundle();
    // Passing the activity lets the account manager show its own prompt. A null future is treated
    // as failure.
    if (accountManager.getAuthToken(account, authTokenType, options, activity, callback, handler)
        == null) {
      throw new AuthenticatorException("Received null auth token.");
    }
  }

  public boolean hasAuthToken() {
    // An empty string counts as no token here, while getAuthToken only refetches on null.
    return !Strings.isNullOrEmpty(prefs.getAuthToken());
  }

  public void invalidateToken() {
    String authToken = prefs.getAuthToken();
    // The pref is cleared before the account manager is told, so later reads stop returning this
    // token.
    if (authToken != null) {
      prefs.setAuthToken(null);
      accountManager.invalidateAuthToken(DotsAuthConstants.ACCOUNT_TYPE, authToken);
    }
  }

  /**
   * Invokes the given callback asynchronously and passes whether we selected an account to use
   * without user interaction.
   * 
   * Selects an account iff exactly one account exists and authentication succeeds on it. If
   * authentication fails, the callback is not invoked.
   */
  public void maybeSelectSingleAccount(final ErrorHandledCallback<Boolean> callback) {
    // Contract: onSuccess(false) is called synchronously when an account is already set or there
    // is not exactly one account. onSuccess(true) comes later on success, and nothing is called on
    // failure.
    if (prefs.getAccount() != null) {
      // Already have account.
      callback.onSuccess(false);
      return;
    }

    LOGD.d("No account currently selected");
    final Account[] accounts = getAllGoogleAccounts();
    if (accounts == null || accounts.length != 1) {
      // No unique account to auto-select.
      callback.onSuccess(false);
      return;
    }

    LOGD.d("Exactly one account available, checking if we're authorized to use it without manual "
        + "user action");
    // With a null handler the callback runs on the main thread, so the synchronous variant below
    // waits its full timeout if called from the main thread.
    getAuthTokenBackground(accounts[0], new AccountManagerCallback<Bundle>() {
      @Override
      public void run(AccountManagerFuture<Bundle> future) {
        try {
          if (future != null && future.getResult() != null) {
            Bundle result = future.getResult();
            Object authToken = result.get(AccountManager.KEY_AUTHTOKEN);
            if (authToken != null) {
              LOGD.d("Authentication succeeded, automatically setting account");
              // setAccount also clears caches and sync state and drops the previous token.
              setAccount(accounts[0]);
              callback.onSuccess(true);
            } else {
              LOGD.w("Authentication failed, will not set an account");
            }
          }
        } catch (AuthenticatorException ae) {
          LOGD.e(ae, "getAuthToken failed with AuthenticatorException");
        } catch (OperationCanceledException oce) {
          LOGD.e(oce, "getAuthToken failed with OperationCanceledException");
        } catch (IOException ioe) {
          LOGD.e(ioe, "getAuthToken failed with IOException");
        }
      }
    }, null /* handler */);
  }

  public boolean maybeSelectSingleAccountSynchronous() {
    return maybeSelectSingleAccountSynchronous(5000);
  }

  public boolean maybeSelectSingleAccountSynchronous(int waitTimeMillis) {
    // A one-element array lets the callback write a result. It stays false on timeout, interrupt
    // or a callback that is never called.
    final boolean[] returnValue = new boolean[1];
    final boolean[] done = new boolean[1];
    ErrorHandledCallback<Boolean> callback = new ErrorHandledCallback<Boolean>() {
      @Override
      public void onSuccess(Boolean accountSet) {
        // Locks the callback object itself, the same monitor the caller waits on.
        synchronized (this) {
          returnValue[0] = accountSet;
          done[0] = true;
          notify();
        }
      }
    };

    // The lock is held before starting, so an asynchronous callback cannot notify before wait()
    // begins.
    synchronized (callback) {
      maybeSelectSingleAccount(callback);
      try {
        if (!done[0]) {
          callback.wait(waitTimeMillis);
        }
      } catch (InterruptedException e) {
        // Restore the interrupt status for the caller.
        Thread.currentThread().interrupt();
      }
    }
    return returnValue[0];
  }

  /**
   * Sets the current user's account.
   */
  public void setAccount(Account account) {
    // Throws IllegalStateException unless the account is currently on the device.
    Preconditions.checkState(validateAccount(account));
    // Caches are cleared before the account switches, and the old token is invalidated only after
    // the new account is stored.
    prefs.clearCache();
    prefs.setAccount(account);
    prefs.setBoolean("showAccountSelection", false);
    syncManager.clearGlobalAndAppStates();

    invalidateToken();
    DotsDepend.clearCaches();
  }
}
