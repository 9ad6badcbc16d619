/*
 * Decides whether a subscribed app's data collection policy still needs the user's answer and, if
 * so, shows an alert whose message links to the app's privacy policy. showIfNecessary compares the
 * app's policy with the subscription's stored choice and whether the device is online, then either
 * reports NOT_SHOWN through the callback or calls show. show builds the message, swaps its first
 * link for a span that opens the policy text in a browser activity, and wires the buttons to store
 * the choice in the subscription and report it. A flag shared by the listeners keeps a button
 * click from also being reported as a dismissal.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.BrowserActivity;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.async.DotsSimpleCallback;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared;

/**
 * Dialog to display and capture the user's response to a data collection policy.
 */
public class DataCollectionDialog {

  /**
   * NOT_SHOWN is reported when no dialog is needed; the other three say how a shown dialog ended:
   * yes, no, or closed without pressing either button.
   */
  public static enum Choice {
    NOT_SHOWN, USER_AGREE, USER_DECLINE, USER_DISMISSED;
  }

  /**
   * Passed to the caller's callback, pairing the app's policy with the choice, so a caller can
   * tell, for example, a declined REQUIRED policy from a declined OPT_IN one.
   */
  public static class Result {
    public final Choice choice;
    public final DotsShared.Application.DataCollectionPolicy policy;

    public Result(DotsShared.Application.DataCollectionPolicy policy, Choice choice) {
      this.policy = policy;
      this.choice = choice;
    }
  }

  // Replaces the place holder in the data collection message with an app-specific link to its privacy policy page
  private static void replacePlaceholderLink(Context context, SpannableString spannableString, String appId) {
    // Precondition: the message must contain at least one link; with none, indexing the empty span
    // array throws.
    URLSpan placeholder = spannableString.getSpans(0, spannableString.length(), URLSpan.class)[0];
    int start = spannableString.getSpanStart(placeholder);
    int end = spannableString.getSpanEnd(placeholder);
    int flags = spannableString.getSpanFlags(placeholder);
    // The new span is set over the same start, end and flags as the removed one, so the link text
    // keeps its look and only the click action changes.
    spannableString.removeSpan(placeholder);
    spannableString.setSpan(new CustomURLSpan(context, placeholder, appId), start, end, flags);
  }

  // Calls Subscription Util to update library server / local DB with the user's choice
  private static void updateSubscription(Context context, DotsShared.Library.Subscription subscription, boolean choice) {
    DotsShared.DataCollectionChoice dataCollectionChoice =
        choice ? DotsShared.DataCollectionChoice.AGREED : DotsShared.DataCollectionChoice.DECLINED;
    ContentValues values = new ContentValues();
    // The column stores the enum's ordinal, so reordering the DataCollectionChoice constants would
    // change what saved rows mean.
    values.put(Columns.DATA_COLLECTION_CHOICE_COLUMN.name, dataCollectionChoice.ordinal());
    values.put(Columns.SYNC_STATE_COLUMN.name, 1L);
    SubscriptionUtil.updateSubscription(context, subscription.getSubscriptionId(), values, true);
  }

  // A subclass of URLSpan used to launch an app-specific privacy policy page
  private static class CustomURLSpan extends URLSpan {
    private final Context context;
    private final String appId;

    /**
     * Keeps the placeholder's URL on the span, but onClick ignores it and uses appId instead.
     */
    public CustomURLSpan(Context context, URLSpan span, String appId) {
      super(span.getURL());
      this.context = context;
      this.appId = appId;
    }

    @Override
    public void onClick(View view) {
      // The app design is looked up in the cache when the link is clicked, not when the dialog is
      // built, so the policy text is whatever is cached at that moment.
      DotsShared.Application application = DotsDepend.appDesignCache().get(appId).getApplication();
      String appName = application.getName();
      String dataCollectionPrivacyPolicy = application.getPrivacyPolicy();
      // An empty or missing policy text shows a long toast naming the app instead of opening an
      // empty page.
      if (Strings.isNullOrEmpty(dataCollectionPrivacyPolicy)) {
        String text = context.getString(R.string.privacy_policy_not_found, appName);
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
      } else {
        Spanned privacyPolicySpanned = new SpannedString(dataCollectionPrivacyPolicy);
        // The policy goes in as plain text, so toHtml escapes markup characters and wraps the text
        // in a paragraph. For example, "a < b" reaches the browser as "a &lt; b" inside a
        // paragraph.
        String dataCollectionPrivacyPolicyStripped = Html.toHtml(privacyPolicySpanned);
        // The escaped HTML is handed to BrowserActivity as inline content with an HTML type, not
        // as a URL to load.
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra("content", dataCollectionPrivacyPolicyStripped);
        intent.putExtra("contentType", "text/html");
        context.startActivity(intent);
      }
    }
  }

  /**
   * Builds and shows the dialog for a policy already known to need a choice, and returns the shown
   * dialog.
   */
  private static Dialog show(final Context context, final DotsShared.Application application,
                             final DotsShared.Application.DataCollectionPolicy policy,
                             final DotsShared.Library.Subscription subscription,
                             final DotsSimpleCallback<Result> onDismiss) {

    final int dialogMessageResourceId;
    // REQUIRED gets its own wording; OPT_IN and any other policy share the opt-in message.
    switch (policy) {
      case REQUIRED:
        dialogMessageResourceId = R.string.data_collection_required_message;
        break;
      case OPT_IN:
      default:
        dialogMessageResourceId = R.string.data_collection_opt_in_message;
    }

    String appId = application.getAppId();
    String appName = application.getName();
    // With no account in prefs, the account-name slot in the message is filled with an empty
    // string.
    String accountName = "";
    Account account = DotsDepend.prefs().getAccount();
    if (account != null) {
      accountName = account.name;
    }

    // The resource is formatted with the account name first and the app name second, then parsed
    // as HTML so its link becomes the URLSpan that replacePlaceholderLink replaces.
    Spanned dialogMessageText = Html.fromHtml(context.getString(dialogMessageResourceId, accountName, appName));
    // Copied into a SpannableString because the Spanned type offers no way to remove or set spans.
    final SpannableString message = new SpannableString(dialogMessageText);
    replacePlaceholderLink(context, message, appId);

    // One-element array so the anonymous listeners can share a mutable flag; each button sets it
    // before reporting, and the dismiss listener reports only while it is still false.
    final boolean[] userClickedButton = {false};
    final AlertDialog dialog = new AlertDialog.Builder(context)
        .setTitle(R.string.data_collection_title)
        .setMessage(message)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            userClickedButton[0] = true;
            updateSubscription(context, subscription, true);
            onDismiss.onResult(new Result(policy, Choice.USER_AGREE));
          }
        })
        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            userClickedButton[0] = true;
            updateSubscription(context, subscription, false);
            onDismiss.onResult(new Result(policy, Choice.USER_DECLINE));
          }
        }).create();

    // Clicking a button also closes the dialog and fires this listener, which is why the flag is
    // checked here.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialogInterface) {
        if (!userClickedButton[0]) {
          onDismiss.onResult(new Result(policy, Choice.USER_DISMISSED));
        }
      }
    });

    dialog.show();
    // The message view is looked up only after show(); LinkMovementMethod is what lets a tap on
    // the custom span reach its onClick.
    TextView messageView = ((TextView) dialog.findViewById(android.R.id.message));
    messageView.setMovementMethod(LinkMovementMethod.getInstance());
    return dialog;
  }

  // If the user has not seen the data collection policy for this app, display the DataCollectionDialog
  public static Dialog showIfNecessary(DotsActivity context,
                                  DotsShared.ApplicationDesign appDesign,
                                  DotsShared.Library.Subscription subscription,
                                  final DotsSimpleCallback<Result> onDismiss) {
    // Without a subscription there is no stored choice to check or update, so nothing is shown and
    // the callback is never called.
    if (subscription == null) {
      return null;
    }

    boolean dataCollectionNeedsChoice = false;
    if (appDesign != null) {
      DotsShared.Application application = appDesign.getApplication();
      DotsShared.Application.DataCollectionPolicy policy = application.getDataCollectionPolicy();
      DotsShared.DataCollectionChoice dataCollectionChoice = subscription.getDataCollectionChoice();
      // OPT_IN asks only while the choice is NOT_ASKED; REQUIRED asks until the choice is AGREED,
      // so a stored DECLINED is asked again; any other policy never asks.
      switch (policy) {
        case OPT_IN:
          dataCollectionNeedsChoice = dataCollectionChoice.equals(DotsShared.DataCollectionChoice.NOT_ASKED);
          break;
        case REQUIRED:
          dataCollectionNeedsChoice = !dataCollectionChoice.equals(DotsShared.DataCollectionChoice.AGREED);
          break;
        default:
          dataCollectionNeedsChoice = false;
          break;
      }

      // An offline device never sees the dialog. Example: REQUIRED policy, stored DECLINED,
      // offline: the switch gives true, this line gives false, so the callback gets NOT_SHOWN and
      // null is returned.
      dataCollectionNeedsChoice = dataCollectionNeedsChoice && context.isDeviceOnline();
      if (!dataCollectionNeedsChoice) {
        onDismiss.onResult(new Result(policy, Choice.NOT_SHOWN));
        return null;
      } else {
        return show(context, application, policy, subscription, onDismiss);
      }
    }
    // A null app design returns null without calling the callback, as a null subscription does.
    return null;
  }
}
