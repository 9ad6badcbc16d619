/*
 * Fills a list with edition search results, one row each, and shows each row's subscription state.
 * The constructor loads the results into the adapter at once, then reads the subscribed app
 * families (plus breaking-story categories mapped to family ids) on a background database queue.
 * When that read finishes it stores the set and redraws. Until then, rows show neither button. A
 * subscribe tap writes the subscription, adds the family to the local set, shows a toast, tells
 * the EventHandler and swaps the buttons. Subclasses can restyle the button and thumbnail through
 * the protected hooks.
 */
package com.google.apps.dots.android.dotslib.activity.adapter;

import static com.google.apps.dots.android.dotslib.async.DotsAsyncTask.Queue.DATABASE_READ;
import static com.google.apps.dots.android.dotslib.async.DotsAsyncTask.Queue.DATABASE_WRITE;
import static com.google.apps.dots.android.dotslib.util.LiveContentUtil.isBreakingStoryFamily;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.async.ResultAsyncTask;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.LiveContentUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;
import com.google.apps.dots.android.dotslib.widget.CacheableAttachmentView;
import com.google.apps.dots.android.dotslib.widget.IconId;
import com.google.apps.dots.shared.DeviceCategory;
import com.google.apps.dots.shared.Orientation;
import com.google.common.base.Objects;
import com.google.common.collect.Sets;
import com.google.protos.dots.DotsShared.ObjectIdProto.Type;
import com.google.protos.dots.DotsSync.SyncResponseHeader.EditionSearchResponse;
import com.google.protos.dots.DotsSync.SyncResponseHeader.EditionSearchResult;

import java.text.NumberFormat;
import java.util.Set;

/**
 * AppRowAdapter is an ArrayAdapter of rows used to display a list of apps.
 */
public class AppRowAdapter extends ArrayAdapter<EditionSearchResult> {
  private static final Logd LOGD = Logd.get(AppRowAdapter.class);
  protected final LayoutInflater layoutInflater;
  private final EditionSearchResponse applications;
  private final NumberFormat format;
  /**
   * Stays null until the background read completes, and null means the state is unknown;
   * addSubscription adds to it, which relies on the subscribe button only being shown once the set
   * is loaded.
   */
  private Set<String> subscribedAppFamilies;

  private final EventHandler eventHandler;
  protected final DotsActivity activity;

  // The possible states of subscription to an app.
  protected static final int SUBSCRIBED_UNKNOWN = 0;
  protected static final int SUBSCRIBED = 1;
  protected static final int UNSUBSCRIBED = 2;

  public AppRowAdapter(DotsActivity activity, EditionSearchResponse editionResponse,
      EventHandler eventHandler) {
    // Resource id 0 is never used for rows because getView is overridden and inflates its own
    // layout.
    super(activity, 0);
    applications = editionResponse;
    this.eventHandler = eventHandler;
    // Rows are filled right away so results show before subscription state is known.
    updateApplications();
    layoutInflater = LayoutInflater.from(activity);
    format = NumberFormat.getNumberInstance();
    this.activity = activity;
    final Context context = activity;
    new ResultAsyncTask<Set<String>>(DATABASE_READ) {
      @Override
      protected Set<String> doInBackground() {
        Set<String> allSubbed = Sets.newHashSet(SubscriptionUtil.getAllSubscribedAppFamilies(context));
        // Breaking-story subscriptions are stored by category, so each is turned into an app
        // family id to let isSubscribed check everything against one set.
        for (ContentValues v : SubscriptionUtil.getBreakingStorySubscriptions(context, false)) {
          // A category string that matches no DotsCategory constant makes valueOf throw; that
          // entry is logged and skipped instead of failing the whole load.
          try {
            DotsCategory category = DotsCategory.valueOf(
                v.getAsString(Columns.BREAKING_STORY_CATEGORY_COLUMN.name));
            allSubbed.add(DotsDepend.liveContentUtil().getAppFamilyId(category));
          } catch (Exception e) {
            LOGD.e("Error trying to convert Category %s, ignoring",
                v.getAsString(Columns.BREAKING_STORY_CATEGORY_COLUMN.name));
          }
        }
        return allSubbed;
      }

      @Override
      protected void onPostExecute(Set<String> subbedSet) {
        // Replacing the null set moves every row from unknown to subscribed or unsubscribed; the
        // rows are rebuilt and the visible ones redrawn.
        subscribedAppFamilies = subbedSet;
        updateApplications();
        notifyDataSetChanged();
      }
    }.execute(activity.asyncHelper);
  }

  /**
   * Static so callers can size a list before any adapter exists.
   */
  public static int getRowHeightPixels(Resources resources) {
    return resources.getDimensionPixelSize(R.dimen.app_list_row_height);
  }

  /**
   * Breaking-story families are named by the generic breaking-stories title rather than the
   * result's own name; the message also names the result's category title.
   */
  private void toastSubscriptionAdded(EditionSearchResult app) {
    String appName = app.getName();
    if (isBreakingStoryFamily(app.getAppFamilyId())) {
      appName = getContext().getResources().getString(DotsCategory.BREAKING_STORIES.titleResource);
    }
    DotsCategory category = DotsCategory.getCategory(app.getCategory());
    String label = getContext().getResources().getString(
        R.string.subscription_added_in_category, appName,
        getContext().getResources().getString(category.titleResource));
    Toast.makeText(getContext(), label, Toast.LENGTH_SHORT).show();
  }

  /**
   * Clears, then re-adds every result in response order; a null response leaves the adapter empty.
   */
  private void updateApplications() {
    clear();
    if (applications != null) {
      for (EditionSearchResult application : applications.getResultList()) {
        add(application);
      }
    }
  }

  /**
   * Breaking-story families are subscribed on the calling thread; others go to the DATABASE_WRITE
   * queue. The local set is updated without waiting for that write, so redraws show the row as
   * subscribed at once.
   */
  protected void addSubscription(final EditionSearchResult app) {
    if (isBreakingStoryFamily(app.getAppFamilyId())) {
      SubscriptionUtil.addBreakingStorySubscription(getContext(),
          DotsCategory.getCategory(app.getCategory()), true);
    } else {
      new QueueTask(DATABASE_WRITE) {
        @Override
        protected void doInBackground() {
          // Compares the family id with the APP_FAMILY id found inside the app id; when they
          // match, the subscription also stores an app summary with name and icon, otherwise only
          // the family is subscribed.
          boolean fullEdition = !Objects.equal(app.getAppFamilyId(),
              ObjectId.tryFindIdOfType(app.getAppId(), Type.APP_FAMILY));
          if (fullEdition) {
            SubscriptionUtil.addSubscription(getContext(), app.getAppFamilyId(), false);
          } else {
            SubscriptionUtil.addSubscriptionAndAppSummary(getContext(), app.getAppFamilyId(), app.getAppId(),
                app.getName(), app.getIconAttachmentId(), false);
          }
        }
      }.execute();
    }

    subscribedAppFamilies.add(app.getAppFamilyId());
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    // Get the relevant application
    final EditionSearchResult application = getItem(position);

    // Inflate the row view if it doesn't exist yet
    if (convertView == null) {
      // Rows are recycled, so every text, visibility and listener below must be set on each call
      // to avoid showing a previous row's state.
      convertView = layoutInflater.inflate(R.layout.add_more_edition_row, null);
    }

    // Setup the thumbnail
    setupThumbnail((CacheableAttachmentView) convertView.findViewById(R.id.thumbnail), application);

    // Setup the title and subtitle
    TextView title = (TextView) convertView.findViewById(R.id.title);
    TextView subtitle = (TextView) convertView.findViewById(R.id.subtitle);
    title.setText(application.getName());
    subtitle.setText(application.getDescription());

    final Button subscribe = (Button) convertView.findViewById(R.id.subscribe);
    TextView subscribers = (TextView) convertView.findViewById(R.id.subscribers);
    final Button subscribed = (Button) convertView.findViewById(R.id.subscribed);

    int minButtonWidth = getContext().getResources().getDimensionPixelSize(
        R.dimen.add_more_subscribe_button_width);
    subscribe.setMinimumWidth(minButtonWidth);
    subscribed.setMinimumWidth(minButtonWidth);


    if (application.hasSubscribers()) {
      // Formats with the default locale, e.g. 12345 becomes "12,345" in a US locale; the int cast
      // only chooses the plural form.
      String subscribersNum = format.format(application.getSubscribers());
      subscribers.setText(getContext().getResources().getQuantityString(R.plurals.subscribers,
          (int) application.getSubscribers(), subscribersNum));
    } else {
      // A result without a count is shown with the zero plural form.
      subscribers.setText(getContext().getResources().getQuantityString(
          R.plurals.subscribers, 0, 0));
    }

    // Set the subscribe button visibility and behavior by subscription state.
    switch (isSubscribed(application.getAppFamilyId())) {
      // Hiding both buttons keeps the user from subscribing before the subscription set has
      // loaded.
      case SUBSCRIBED_UNKNOWN:
        // show nothing
        subscribe.setVisibility(View.GONE);
        subscribed.setVisibility(View.GONE);
        break;
      case SUBSCRIBED:
        // show the subscribed button
        subscribe.setVisibility(View.GONE);
        subscribed.setVisibility(View.VISIBLE);
        // Tapping a subscribed row opens that edition's table of contents by app id.
        subscribed.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            DotsDepend.navigator().showToc(getContext(), application.getAppId(), true);
          }
        });
        break;
      case UNSUBSCRIBED:
        // show subscribe button
        subscribe.setVisibility(View.VISIBLE);
        subscribed.setVisibility(View.GONE);
        subscribe.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View view) {
            // Order matters: the set is updated first so later redraws agree, then the toast, the
            // handler callback and a local button swap that needs no redraw.
            addSubscription(application);
            toastSubscriptionAdded(application);

            eventHandler.onNewEditionSubscription(application.getAppId());

            // Make the subscribed button visible and the subscribe button gone
            subscribe.setVisibility(View.GONE);
            subscribed.setVisibility(View.VISIBLE);
          }
        });
        break;
    }

    // Let children of this class set the subscribe button text or style
    setupSubscribeButton(subscribe);

    // INVISIBLE keeps the views' space so breaking-story rows keep their layout; the else branch
    // restores visibility on recycled rows.
    if (LiveContentUtil.isBreakingStory(application.getAppId())) {
      subtitle.setVisibility(View.INVISIBLE);
      subscribers.setVisibility(View.INVISIBLE);
    } else {
      subtitle.setVisibility(View.VISIBLE);
      subscribers.setVisibility(View.VISIBLE);
    }

    return convertView;
  }

  /**
   * Returns one of the three state constants from set membership; a null set gives
   * SUBSCRIBED_UNKNOWN.
   */
  protected int isSubscribed(String appFamilyId) {
    if (subscribedAppFamilies == null) {
      return SUBSCRIBED_UNKNOWN;
    } else if (subscribedAppFamilies.contains(appFamilyId)) {
      return SUBSCRIBED;
    } else {
      return UNSUBSCRIBED;
    }
  }

  /**
   * Only phones in portrait get the short label; elsewhere the button keeps the text from the
   * layout.
   */
  protected void setupSubscribeButton(final Button button) {
    if (DotsDepend.util().getDeviceCategory() == DeviceCategory.PHONE &&
        AndroidUtil.getOrientation(activity) == Orientation.PORTRAIT) {
      // use the short "add" label
      button.setText(R.string.add);
    }
  }

  /**
   * The icon id is built from app id, category and icon attachment id, then applied at the
   * app_grid_icon_size dimension in pixels.
   */
  protected void setupThumbnail(CacheableAttachmentView thumbnail,
      EditionSearchResult application) {
    String iconId = application.getIconAttachmentId();
    int dimension = getContext().getResources().getDimensionPixelSize(R.dimen.app_grid_icon_size);
    IconId
        .getAppIconId(application.getAppId(), DotsCategory.getCategory(application.getCategory()),
            iconId)
        .apply(thumbnail, dimension);
  }

  /**
   * Called after a subscribe tap, with the subscribed result's app id.
   */
  public interface EventHandler {
    void onNewEditionSubscription(String editionId);
  }
}
