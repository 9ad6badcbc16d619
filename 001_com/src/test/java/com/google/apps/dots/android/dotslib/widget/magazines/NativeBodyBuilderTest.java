/*
 * Checks that NativeBodyBuilder turns the part tree of a native body into a matching view tree
 * under a root view. Part locations are scaled from body units to the root's size, image parts
 * whose field the post lacks are dropped, and the body's event handlers are wired to the builder's
 * event dispatcher. part() and image() build the part protos. The test lays out a 200x400 root and
 * runs buildHierarchy. It then inspects the views and dispatches a tap to see the hidden frame
 * appear.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.util.ItemUtil;
import com.google.apps.dots.shared.EventCode;
import com.google.protos.dots.DotsNativeBody.Appearance;
import com.google.protos.dots.DotsNativeBody.Event;
import com.google.protos.dots.DotsNativeBody.EventFilter;
import com.google.protos.dots.DotsNativeBody.EventHandler;
import com.google.protos.dots.DotsNativeBody.ImageDetails;
import com.google.protos.dots.DotsNativeBody.LayoutDetails;
import com.google.protos.dots.DotsNativeBody.NativeBody;
import com.google.protos.dots.DotsNativeBody.NativeBodyPart;
import com.google.protos.dots.DotsNativeBody.NativeBodyPart.Type;
import com.google.protos.dots.DotsNativeBody.Rectangle;
import com.google.protos.dots.DotsShared.Item;
import com.google.protos.dots.DotsShared.Item.Value.NativeBodies;
import com.google.protos.dots.DotsShared.Post;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeBodyBuilderTest {
  /**
   * A part of the given type whose location rectangle is in the body's own units.
   */
  private static NativeBodyPart.Builder part(Type type, float x, float y, float w, float h) {
    return NativeBodyPart.newBuilder().setType(type).setLayoutDetails(LayoutDetails.newBuilder()
        .setLocation(Rectangle.newBuilder().setX(x).setY(y).setWidth(w).setHeight(h)));
  }

  /**
   * An image part, 20x20 at (5,5), that names the post field it shows.
   */
  private static NativeBodyPart.Builder image(String fieldId) {
    return part(Type.IMAGE_PART, 5, 5, 20, 20)
        .setImageDetails(ImageDetails.newBuilder().setImageFieldId(fieldId));
  }

  @Test
  public void buildsPartViewsFromTheBodyScaledToTheRoot() {
    Post post = Post.newBuilder().setPostId("post").setAppId("app")
        .addItem(Item.newBuilder().setFieldId("photo").setType(Item.Type.IMAGE)
            .addValue(Item.Value.newBuilder()
                .setImage(Item.Value.Image.newBuilder().setAttachmentId("att"))))
        .build();
    // The tree is a 100x200 root holding a full-size scroll part. The scroll holds a hidden frame
    // at (10,20), sized 50x60, which contains an image part, an image part for a missing field,
    // and a touch part.
    NativeBodyPart root = part(Type.ROOT_PART, 0, 0, 100, 200)
        .addChildren(part(Type.SCROLL_PART, 0, 0, 100, 200)
            .addChildren(part(Type.FRAME_PART, 10, 20, 50, 60).setPartId("frame")
                .setAppearance(Appearance.newBuilder().setVisible(false))
                .addEventHandler(EventHandler.newBuilder()
                    .setEventFilter(EventFilter.newBuilder()
                        .setUriFilter(EventCode.INPUT_TOUCH_ON_TAP.forPart("button")))
                    .addDispatchEvent(Event.newBuilder()
                        .setUri(EventCode.APPEARANCE_VISIBILITY_DO_SHOW.forPart("frame"))))
                .addChildren(image("photo"))
                // A part whose field the post lacks is left out.
                .addChildren(image("missing"))
                .addChildren(part(Type.TOUCH_PART, 0, 0, 50, 60))))
        .build();
    NativeBodies bodies = NativeBodies.newBuilder()
        .setPortraitNativeBody(NativeBody.newBuilder().setRootPart(root)).build();

    RootPartView rootView = new RootPartView(RuntimeEnvironment.getApplication());
    // Laid out at 200x400, twice the body's 100x200, which gives the 2x scale asserted below.
    rootView.layout(0, 0, 200, 400);
    // The field index built from the post is what image parts look their fields up in: "photo" is
    // present and "missing" is not.
    NativeBodyBuilder builder = new NativeBodyBuilder(bodies, post,
        ItemUtil.indexPostByField(post), rootView, new AsyncHelper());
    builder.buildHierarchy();

    assertEquals(1, rootView.getChildCount());
    ScrollPartView scroll = (ScrollPartView) rootView.getChildAt(0);
    // The builder also reports the scroll part as its paging scroller.
    assertSame(scroll, builder.getPagingScroller());
    ViewGroup frame = (ViewGroup) scroll.getChildAt(0);
    assertTrue(frame instanceof FramePartView);
    // The frame starts invisible because of its appearance. Its location is its own 50x60 at
    // (10,20), doubled: left 20, top 40, right 20+100=120, bottom 40+120=160.
    assertEquals(View.INVISIBLE, frame.getVisibility());
    // The 100x200 body fills the 200x400 root, so post space doubles.
    assertEquals(new RectF(20, 40, 120, 160),
        ((FramePartView.LayoutParams) frame.getLayoutParams()).location);
    // Two children, not three, because the "missing" image part produced no view. The remaining
    // children keep the body's order.
    assertEquals(2, frame.getChildCount());
    assertTrue(frame.getChildAt(0) instanceof ImagePartView);
    assertTrue(frame.getChildAt(1) instanceof TouchPartView);

    // The body's own handlers drive the parts: a tap shows the hidden frame.
    builder.getEventDispatcher().dispatch(EventCode.INPUT_TOUCH_ON_TAP.forPart("button"));
    // The show event dispatched by the handler made the frame visible.
    assertEquals(View.VISIBLE, frame.getVisibility());
  }
}
