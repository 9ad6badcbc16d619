/*
 * Drives a PagedWidgetList inside a DotsActivity whose delegate serves widgets for two native-body
 * posts, and records what the list reports back. storePost() writes each full post into the blob
 * store and returns only the summary the widget is built from. The test reloads the list and waits
 * until the first post reports its page count and the loading overlay is gone. It then jumps to
 * the second post and expects exactly one show event and one page event. waitFor() advances the
 * main looper between checks, and closeScreen() ends the activity after the test.
 */
package com.google.apps.dots.android.dotslib.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.provider.BlobStore;
import com.google.apps.dots.android.dotslib.widget.PagedWidgetList.LayoutContext;
import com.google.apps.dots.android.dotslib.widget.PagedWidgetList.PagedWidgetListDelegate;
import com.google.apps.dots.android.dotslib.widget.magazines.NativeBodyDotsWidget;
import com.google.protos.dots.DotsNativeBody.LayoutDetails;
import com.google.protos.dots.DotsNativeBody.NativeBody;
import com.google.protos.dots.DotsNativeBody.NativeBodyPart;
import com.google.protos.dots.DotsNativeBody.NativeBodyPart.Type;
import com.google.protos.dots.DotsNativeBody.Point;
import com.google.protos.dots.DotsNativeBody.Rectangle;
import com.google.protos.dots.DotsNativeBody.ScrollDetails;
import com.google.protos.dots.DotsNativeBody.SnapControl;
import com.google.protos.dots.DotsShared.ApplicationDesign;
import com.google.protos.dots.DotsShared.Form;
import com.google.protos.dots.DotsShared.Item;
import com.google.protos.dots.DotsShared.Item.Value.NativeBodies;
import com.google.protos.dots.DotsShared.Post;
import com.google.protos.dots.DotsShared.PostResult;
import com.google.protos.dots.DotsShared.PostSummary;
import com.google.protos.dots.DotsShared.Section;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

/** Paging through native-body posts, as the edition screen does. */
@RunWith(RobolectricTestRunner.class)
public class PagedWidgetListTest {
  private static final String APP_ID = "app";
  /**
   * Strings the delegate appends from didShowView and subpageDidChange in call order. The waits
   * check against this list, and failures print it.
   */
  private final List<String> events = new ArrayList<String>();
  /**
   * Kept in a field so closeScreen can finish the activity's lifecycle after the test.
   */
  private ActivityController<DotsActivity> controller;

  private static Rectangle rect(float x, float y, float w, float h) {
    return Rectangle.newBuilder().setX(x).setY(y).setWidth(w).setHeight(h).build();
  }

  /**
   * A snap point at the given unzoomed y. The body below has one snap at the top of each 200-high
   * screen.
   */
  private static SnapControl snapAt(float y) {
    return SnapControl.newBuilder().setUnzoomedPoint(Point.newBuilder().setY(y)).build();
  }

  /** A post whose native body scrolls through two pages. */
  private static PostSummary storePost(String postId) throws Exception {
    // The scroll part is 200 high, while its extent and its frame are 400 high, with snaps at 0
    // and 200. The body thus spans two screens, matching the page count of 2 the test waits for.
    NativeBodyPart root = NativeBodyPart.newBuilder().setType(Type.ROOT_PART)
        .setLayoutDetails(LayoutDetails.newBuilder().setLocation(rect(0, 0, 100, 200)))
        .addChildren(NativeBodyPart.newBuilder().setType(Type.SCROLL_PART)
            .setLayoutDetails(LayoutDetails.newBuilder().setLocation(rect(0, 0, 100, 200)))
            .setScrollDetails(ScrollDetails.newBuilder().setScrollExtent(rect(0, 0, 100, 400))
                .addSnap(snapAt(0)).addSnap(snapAt(200)))
            .addChildren(NativeBodyPart.newBuilder().setType(Type.FRAME_PART)
                .setLayoutDetails(LayoutDetails.newBuilder().setLocation(rect(0, 0, 100, 400)))))
        .build();
    // Portrait and landscape use the same root, so either orientation lays out the same two-screen
    // body.
    Post post = Post.newBuilder().setPostId(postId).setAppId(APP_ID).setSectionId("section")
        .addItem(Item.newBuilder().setFieldId("nativeBody")
            .addValue(Item.Value.newBuilder().setNativeBodies(NativeBodies.newBuilder()
                .setPortraitNativeBody(NativeBody.newBuilder().setRootPart(root))
                .setLandscapeNativeBody(NativeBody.newBuilder().setRootPart(root)))))
        .build();
    // Stored under the app id and post id as a POST_RESULT. The widget receives only the summary
    // returned below, which holds no body.
    DotsDepend.blobStore().store(APP_ID, postId, BlobStore.BlobType.POST_RESULT,
        PostResult.newBuilder().setPost(post).build(), null);
    return PostSummary.newBuilder().setPostId(postId).setAppId(APP_ID).setSectionId("section")
        .setTitle("Title " + postId).build();
  }

  private void waitFor(BooleanSupplier condition) throws Exception {
    // Up to 500 rounds. Each round advances the main looper's clock 20 ms, running what became
    // due, then sleeps 10 ms of real time so background work can progress.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      Thread.sleep(10);
    }
    // On timeout, the message is the events recorded so far, which shows how far loading got.
    assertTrue(events.toString(), condition.getAsBoolean());
  }

  @Test
  public void pagesThroughWidgetsAndReportsTheirLoadingAndPages() throws Exception {
    // The device has free storage for the blob store.
    ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
    controller = Robolectric.buildActivity(DotsActivity.class).setup();
    final DotsActivity activity = controller.get();
    final Section section = Section.newBuilder().setSectionId("section").setAppId(APP_ID)
        .setFormId("form").build();
    final ApplicationDesign design = ApplicationDesign.newBuilder().addSection(section)
        .addForm(Form.newBuilder().setFormId("form")).build();
    final List<PostSummary> posts = Arrays.asList(storePost("post0"), storePost("post1"));

    PagedWidgetList list = new PagedWidgetList(activity);
    activity.setContentView(list);
    // One group whose positions are the two posts. Each getView builds a new widget, and the two
    // callbacks feed events.
    list.setDelegate(new PagedWidgetListDelegate() {
      @Override
      public int getGroupCount() {
        return 1;
      }

      @Override
      public int getViewCount(int group) {
        return posts.size();
      }

      @Override
      public View getView(int group, int position, LayoutContext layoutContext) {
        return new NativeBodyDotsWidget(activity, section, design, posts.get(position));
      }

      @Override
      public void didShowView(int group, int position) {
        events.add("show " + position);
      }

      @Override
      public void subpageDidChange(int pageNum, int pageCount, boolean isPageCountFinal) {
        events.add("page " + pageNum + "/" + pageCount);
      }
    });

    list.reloadViews(0, 0);
    // Both posts are held; the one shown is loading behind an overlay.
    assertEquals(3, list.getChildCount());
    assertTrue(list.getCurrentView() instanceof NativeBodyDotsWidget);
    // Loading counts as done once page 0 of 2 is reported and the list is back to two children.
    waitFor(() -> events.contains("page 0/2") && list.getChildCount() == 2);

    // Cleared so the next wait sees only the events caused by the jump.
    events.clear();
    list.jumpToPosition(0, 1);
    // Compared as an exact list: the jump must show position 1 once and report its first page,
    // with nothing repeated for post 0.
    waitFor(() -> events.equals(Arrays.asList("show 1", "page 0/2")));
  }

  @After
  public void closeScreen() {
    // Takes the activity through pause, stop and destroy after each test.
    controller.pause().stop().destroy();
  }
}
