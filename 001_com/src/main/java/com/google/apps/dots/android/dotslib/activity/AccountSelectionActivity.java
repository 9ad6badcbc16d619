/*
 * Lists the device's accounts from authHelper and turns a choice into a signed-in account. A
 * choice comes from a tap, from the single account when auto sign-in is allowed, or from an
 * account just created through the add-account flow, matched on the next refreshAccounts.
 * Selection requests an auth token in the foreground. On success, switching away from a different
 * stored account first cancels sync and closes the database on the DATABASE_WRITE queue behind a
 * progress dialog. Then the account is stored, periodic sync is updated, the start activity is
 * shown and this activity finishes.
 */
package com.google.apps.dots.android.dotslib.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.apps.dots.android.dotslib.DotsApplication;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.auth.AuthHelper;
import com.google.apps.dots.android.dotslib.preference.LocalPreferences;
import com.google.apps.dots.android.dotslib.provider.DatabaseProvider;
import com.google.apps.dots.android.dotslib.service.DotsSyncService;
import com.google.apps.dots.android.dotslib.service.MagazinesUserContentService;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.Navigator;
import com.google.apps.dots.android.dotslib.util.ResourceResolver;
import com.google.common.base.Preconditions;

import java.io.IOException;

/**
 * Presents the list of accounts that can be used with this application and
 * navigates to the start activity after making a selection.
 */
public class AccountSelectionActivity extends ListActivity {
  
  private static final Logd LOGD = Logd.get(AccountSelectionActivity.class);

  /**
   * Dialog ids for showDialog; onCreateDialog builds a progress dialog for DIALOG_PROGRESS and an
   * alert for the other two.
   */
  private static final int DIALOG_AUTHENTICATION_FAILURE = 0;

  private static final int DIALOG_NO_NETWORK = 1;

  private static final int DIALOG_PROGRESS = 2;
  
  public static final String EXTRA_ALLOW_AUTO_SIGNIN = "allowAutoSignin";

  private AccountsAdapter accountListAdapter;
  
  private ListView accountList;
  
  private Account[] accounts = new Account[0];
  
  private Button addAccountButton;

  private LocalPreferences prefs;

  private Navigator navigator;

  private AuthHelper authHelper;

  /**
   * Set by the add-account callback and consumed by refreshAccounts when an account with the same
   * name and type appears; cleared when setup was skipped or a field was missing.
   */
  private String createdAccountName;

  private String createdAccountType;

  private DatabaseProvider databaseProvider;

  /**
   * Created in onCreate on the main thread; the token callback and the finish runnable are
   * delivered through it, and GetAuthTokenCallback asserts it runs on the main thread.
   */
  private Handler handler;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    prefs = DotsDepend.prefs();
    navigator = DotsDepend.navigator();
    authHelper = DotsDepend.authHelper();
    databaseProvider = DotsDepend.databaseProvider();
    handler = new Handler();

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    
    // Created before the early return below so that refreshAccounts, which still runs from
    // onResume after auto sign-in, has an adapter to fill.
    accountListAdapter = new AccountsAdapter(this);
    
    // Auto sign-in needs both the extra and exactly one account; with zero or several accounts the
    // list is shown as usual.
    if (getIntent().getBooleanExtra(EXTRA_ALLOW_AUTO_SIGNIN, false)) {
      accounts = authHelper.getAllGoogleAccounts();
      if (accounts.length == 1) {
        selectAccount(accounts[0]);
        return;
      }
    }
    
    setContentView(R.layout.account_selection);
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
      findViewById(R.id.account_selection).setBackgroundColor(0xFF000000);
    }

    addAccountButton = (Button)findViewById(R.id.add_account_button);
    addAccountButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        addAccountClick(true /* removeIfSetupSkipped */);
      }
    });
    
    addAccountButton.setEnabled(true);
    
    accountList = getListView();

    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Make a header with the description title in it.
    View header = inflater.inflate(R.layout.account_selection_header, null);
    ((TextView)header.findViewById(R.id.description_text)).setText(
        ResourceResolver.getAccountSelectionBody());
    // Neither header carries a ViewHolder tag, so onListItemClick ignores taps on them. Because
    // rows are read from the view tag rather than the position, the two-header offset does not
    // shift the mapping.
    accountList.addHeaderView(header, null, false);
    // An empty second header view.
    accountList.addHeaderView(new View(this));
    accountList.setEmptyView(findViewById(R.id.empty_view));
    accountList.setAdapter(accountListAdapter);
    // Sets scroll cache background to transparent.
    accountList.setCacheColorHint(0);
  }
  
  @Override
  public void onResume() {
    super.onResume();
    // Runs on every resume, so accounts added through the add-account flow show up, and a
    // just-created account gets selected, once the user returns.
    refreshAccounts();
  }

  @Override
  public void onStart() {
    super.onStart();
    // Paired with the decrement in onStop so DotsApplication counts this activity as visible while
    // it is started.
    DotsApplication.setVisible(true);
  }

  @Override
  public void onStop() {
    super.onStop();
    DotsApplication.setVisible(false);
  }

  public void refreshAccounts() {
    accounts = authHelper.getAllGoogleAccounts();
    // With no accounts, the add flow starts and the activity finishes, though the rest of this
    // method still runs on the empty array.
    if (accounts.length == 0) {
      // No accounts available, so prompt the user to add one.
      addAccountClick(false /* removeIfSetupSkipped */);
      finish();
    }
    onAccountsChanged();

    if (createdAccountName != null && createdAccountType != null) {
      for (Account account : accounts) {
        if (createdAccountName.equalsIgnoreCase(account.name)
            && createdAccountType.equalsIgnoreCase(account.type)) {
          createdAccountName = null;
          createdAccountType = null;
          accountListAdapter.notifyDataSetChanged();
          selectAccount(account);
          return;
        }
      }
    }
  }

  private void onAccountsChanged() {
    accountListAdapter.clear();
    for (Account account : accounts) {
      accountListAdapter.add(account);
    }
  }

  private void addAccountClick(final boolean removeIfSetupSkipped) {
    // The callback only records the new account's name and type; selection happens afterwards in
    // refreshAccounts on resume. A cancelled future or a failed getResult leaves the stored values
    // unchanged.
    authHelper.addAccount(this, removeIfSetupSkipped, new AccountManagerCallback<Bundle>() {
      @Override
      public void run(AccountManagerFuture<Bundle> future) {
        try {
          if (future.isCancelled()) {
            return;
          }
          Bundle result = future.getResult();
          String accountName = result.getString(AccountManager.KEY_ACCOUNT_NAME);
          String accountType = result.getString(AccountManager.KEY_ACCOUNT_TYPE);
          if (result.getBoolean("setupSkipped")
              || accountName == null || accountType == null) {
            createdAccountName = null;
            createdAccountType = null;
          } else {
            createdAccountName = accountName;
            createdAccountType = accountType;
          }
        } catch (OperationCanceledException e) {
        } catch (IOException e) {
        } catch (AuthenticatorException e) {
        }
      }
    });
  }

  private void selectAccount(Account account) {
    try {
      // The result arrives through GetAuthTokenCallback via the handler; an AuthenticatorException
      // thrown here is only logged and the list stays up.
      authHelper.getAuthTokenForeground(this, account, new GetAuthTokenCallback(account), handler);
    } catch (AuthenticatorException e) {
      LOGD.d("getAuthToken failed " + e);
    }
  }

  private class GetAuthTokenCallback implements AccountManagerCallback<Bundle> {

    private final Account account;

    public GetAuthTokenCallback(Account account) {
      this.account = account;
    }
    
    public void run(AccountManagerFuture<Bundle> future) {
      Preconditions.checkState(AndroidUtil.isMainThread(AccountSelectionActivity.this));
      Bundle bundle;
      try {
        if (future == null) {
          return;
        }
        bundle = future.getResult();
        // Any non-null bundle counts as success; the token itself is not read here. Cancellation
        // only logs, while authenticator and network errors show their dialogs.
        if (bundle != null) {
          authenticationSuccess(account);
        } else {
          tryShowDialog(DIALOG_AUTHENTICATION_FAILURE);
        }
      } catch (OperationCanceledException e) {
        LOGD.d("getResult failed " + e);
      } catch (AuthenticatorException e) {
        LOGD.d("getResult failed " + e);
        tryShowDialog(DIALOG_AUTHENTICATION_FAILURE);
      } catch (IOException e) {
        LOGD.d("getResult failed " + e);
        tryShowDialog(DIALOG_NO_NETWORK);
      }
    }
  }

  private void authenticationSuccess(final Account account) {
    LOGD.i("authenticationSuccess " + account.name);
    final Account priorAccount = prefs.getAccount();
    // Only a different stored account counts as a switch; a first sign-in with nothing stored, or
    // picking the same account again, takes the direct path without closing the database.
    final boolean priorAccountChanged = priorAccount != null && !priorAccount.equals(account);
    DotsActivity.hideAccountProblemNotification(this);
    if (priorAccountChanged) {
      // Show an immediate progress dialog, since we need to clean things up.
      final boolean progressDialogOpened = tryShowDialog(DIALOG_PROGRESS);
      (new QueueTask(DotsAsyncTask.Queue.DATABASE_WRITE) {
        // Off the main thread, sync is cancelled and the database closed, and only then is the
        // finish runnable posted to the main handler, so setAccount never runs before this
        // cleanup. The dialog may have failed to show, so its flag travels along and dismissDialog
        // is called only for a dialog that opened.
        @Override
        public void doInBackground() {
          // Clean things up before getting started.
          DotsDepend.syncUtil().cancelSyncNow(true);
          databaseProvider.close();
          handler.post(new AuthenticationSuccessFinishRunnable(account, progressDialogOpened));
        }
      }).execute();
    } else {
      // No cleanup is needed, so the finish runs at once on the current thread with no dialog to
      // dismiss.
      new AuthenticationSuccessFinishRunnable(account, false /* progressDialogOpened */).run();
    }
  }

  private class AuthenticationSuccessFinishRunnable implements Runnable {
    private final Account account;
    private final boolean progressDialogOpened;

    private AuthenticationSuccessFinishRunnable(Account account, boolean progressDialogOpened) {
      this.account = account;
      this.progressDialogOpened = progressDialogOpened;
    }

    @Override
    public void run() {
      // The account is stored first; the periodic sync update is then queued on the DISK queue
      // with prefs, and navigation does not wait for it.
      authHelper.setAccount(account);
      if (DotsDepend.isMagazines()) {
        MagazinesUserContentService.notifyContentChanged(AccountSelectionActivity.this);
      }
      if (progressDialogOpened) {
        dismissDialog(DIALOG_PROGRESS);
      }
      (new QueueTask(DotsAsyncTask.Queue.DISK) {
        @Override
        public void doInBackground() {
          DotsSyncService.updatePeriodicSync(AccountSelectionActivity.this, prefs);
        }
      }).execute();
      navigateHomeAndFinish();
    }
  }

  /**
   * showDialog throws BadTokenException when the window cannot host a dialog; the stack trace is
   * printed and false is returned instead.
   */
  private boolean tryShowDialog(int id) {
    try {
      showDialog(id);
      return true;
    } catch (WindowManager.BadTokenException ex) {
      ex.printStackTrace();
    }
    return false;
  }
  
  @Override
  protected Dialog onCreateDialog(int id, Bundle args) {
    if (id == DIALOG_PROGRESS) {
      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(getResources().getString(R.string.loading));
      // Not cancelable, so the user cannot dismiss it while the cleanup runs.
      dialog.setCancelable(false);
      return dialog;
    }
    // Logged for both alert ids; an unknown id builds nothing and returns null.
    LOGD.e("Authentication failed");
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setPositiveButton(R.string.ok, null);
    switch (id) {
      case DIALOG_AUTHENTICATION_FAILURE:
        builder.setTitle(R.string.authentication_failure);
        builder.setMessage(R.string.authentication_failure_error);
        return builder.create();
      case DIALOG_NO_NETWORK:
        builder.setTitle(R.string.no_network_connection);
        builder.setMessage(R.string.authentication_failure_no_network);
        return builder.create();
    }
    return null;
  }

  @Override
  protected void onDestroy() {
    LOGD.i("onDestroy: %s", getClass().getSimpleName());
    super.onDestroy();
  }


  /**
   * Lists the available accounts.
   */
  private static class AccountsAdapter extends ArrayAdapter<Account> {    
    private static final int ITEM_RESOURCE_ID = R.layout.account_selection_list_item;
    private final LayoutInflater layoutInflater;
       
    public AccountsAdapter(Context context) {
      // The -1 text view id goes unused because getView is overridden and binds the title itself.
      super(context, ITEM_RESOURCE_ID, -1);
      layoutInflater = LayoutInflater.from(context);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      // New rows get a ViewHolder stored as their tag and recycled rows reuse it. The account is
      // rebound on every call, so the click handler reads the row's current account.
      if (convertView == null) {
        convertView = layoutInflater.inflate(ITEM_RESOURCE_ID, parent, false);
        holder = new ViewHolder(convertView);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder)convertView.getTag();
      }

      Account account = getItem(position);
      holder.account = account;
      holder.title.setText(account.name);
      return convertView;
    }
    
    private class ViewHolder {
      private final TextView title;
      private Account account;
      
      public ViewHolder(View view) {
        title = (TextView)view.findViewById(R.id.title);
      }
    }
  }

  @Override
  protected void onListItemClick(ListView listView, View view, int position, long id) {
    final AccountsAdapter.ViewHolder viewHolder = (AccountsAdapter.ViewHolder)view.getTag();
    if (viewHolder != null) {
      Account account = viewHolder.account;
      accountListAdapter.notifyDataSetChanged();
      selectAccount(account);
    }
  }

  private void navigateHomeAndFinish() {
    // The incoming intent is passed on, and finishing removes this screen so back does not return
    // to it.
    navigator.showStartActivity(this, getIntent());
    finish();
  }

}
