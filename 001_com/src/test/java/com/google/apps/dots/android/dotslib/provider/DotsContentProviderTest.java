/*
 * Exercises the app's content provider through the application's ContentResolver. One test adds
 * two subscriptions with SubscriptionUtil and checks that they come back adjacent, in order, with
 * consecutive positions. The other inserts a post through ContentOperations and checks two things:
 * an observer on its section's URI is notified, and querying that URI returns the post with its
 * title.
 */
package com.google.apps.dots.android.dotslib.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.SubscriptionUtil;
import com.google.protos.dots.DotsShared.ObjectIdProto;
import com.google.protos.dots.DotsShared.ObjectIdProto.Type;
import com.google.protos.dots.DotsShared.Post;
import com.google.protos.dots.DotsShared.PostResult;
import com.google.protos.dots.DotsShared.PostSummary;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DotsDatabase and the providelets behind the app's content provider. */
@RunWith(RobolectricTestRunner.class)
public class DotsContentProviderTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ContentResolver resolver = app.getContentResolver();

  @Test
  public void subscriptionsAreStoredInOrderAndQueried() {
    // The order of these two calls is what the later index and position checks rely on.
    SubscriptionUtil.addSubscription(app, "family-a", false);
    SubscriptionUtil.addSubscription(app, "family-b", false);

    // The database lives for the process, so earlier tests may have left rows.
    List<String> families = SubscriptionUtil.getAllSubscribedAppFamilies(app);
    int a = families.indexOf("family-a");
    // family-b must sit directly after family-a, whatever rows came before.
    assertEquals(a + 1, families.indexOf("family-b"));
    // The index of family-a in the family list is reused here, which assumes both lists return
    // rows in the same order.
    List<ContentValues> rows = SubscriptionUtil.getAllSubscriptions(app);
    // Each new subscription goes one past the highest position.
    assertEquals(rows.get(a).getAsInteger(Columns.POSITION_COLUMN.name) + 1,
        (int) rows.get(a + 1).getAsInteger(Columns.POSITION_COLUMN.name));
  }

  @Test
  public void postIsStoredAndQueriedBySectionWhoseObserversHearOfIt() {
    // The post's id proto nests its section, which nests its application, and findIdOfType pulls
    // out the id string of each type.
    ObjectIdProto appProto = ObjectIdProto.newBuilder().setType(Type.APPLICATION).setValue("a")
        .build();
    ObjectIdProto sectionProto = ObjectIdProto.newBuilder().setType(Type.SECTION).setValue("s")
        .setParentId(appProto).build();
    ObjectIdProto postProto = ObjectIdProto.newBuilder().setType(Type.POST).setValue("p")
        .setParentId(sectionProto).build();
    String appId = ObjectId.findIdOfType(appProto, Type.APPLICATION);
    String sectionId = ObjectId.findIdOfType(sectionProto, Type.SECTION);
    String postId = ObjectId.findIdOfType(postProto, Type.POST);
    // The post carries its app and section ids, which is how the provider can file it under its
    // section's URI.
    PostResult postResult = PostResult.newBuilder().setPost(Post.newBuilder()
        .setPostId(postId).setAppId(appId).setSectionId(sectionId)
        .setSummary(PostSummary.newBuilder().setTitle("Headline"))).build();

    final Uri sectionUri = DatabaseConstants.Posts.getUriForSection(sectionId);
    // A one-element array lets the anonymous observer record the call.
    final boolean[] notified = new boolean[1];
    // notifyForDescendants is false, so only a notification on exactly the section URI sets the
    // flag.
    resolver.registerContentObserver(sectionUri, false, new ContentObserver(null) {
      @Override
      public void onChange(boolean selfChange) {
        notified[0] = true;
      }
    });
    ContentOperations operations = new ContentOperations(resolver);
    // The insert targets the general posts URI, so the provider must itself notify the section URI
    // for the observer to fire.
    operations.insert(DotsContentUris.posts(), DatabaseConstants.Posts.toContentValues(postResult));
    // The queued insert is only applied when execute runs.
    operations.execute();
    // The observer was built without a Handler, so onChange runs as soon as the change is
    // dispatched and no settling is needed here.
    assertTrue(notified[0]);

    Cursor cursor = resolver.query(sectionUri, null, null, null, null);
    try {
      // Exactly one row is expected under this section, the post just inserted.
      assertEquals(1, cursor.getCount());
      cursor.moveToFirst();
      assertEquals(postId, cursor.getString(cursor.getColumnIndex(Columns.POST_ID_COLUMN.name)));
      assertEquals("Headline",
          cursor.getString(cursor.getColumnIndex(Columns.POST_TITLE_COLUMN.name)));
    } finally {
      // Closing in finally releases the cursor even when an assertion fails.
      cursor.close();
    }
  }
}
