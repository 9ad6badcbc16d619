/*
 * Checks which values of a post the media drawer turns into pages, and in what order. pages()
 * starts MediaDrawerActivity with the post serialized into its intent. It reads the caption of
 * every page the PagedWidgetList's delegate builds, then finishes the activity and appends the
 * fieldId from the result intent. The test compares these lists for a drawer over all fields and
 * for one restricted to a single field.
 */
package com.google.apps.dots.android.dotslib.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Host;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.MediaDrawerActivity;
import com.google.protos.dots.DotsShared.Item;
import com.google.protos.dots.DotsShared.Post;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Device.App.class)
public class MediaDrawerTest {
  /**
   * Builds an IMAGE item with one value per caption, all pointing at the same attachment id.
   */
  private static Item image(String field, String... captions) {
    Item.Builder item = Item.newBuilder().setFieldId(field).setType(Item.Type.IMAGE);
    for (String caption : captions) {
      item.addValueBuilder().getImageBuilder().setAttachmentId("x:none.png_").setCaption(caption);
    }
    return item.build();
  }

  /** Opens a drawer on a post's field, and returns the captions of its pages in order. */
  private static List<String> pages(Post post, String fieldId, boolean singleField) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaDrawerActivity.class)
        .putExtra("fieldId", fieldId).putExtra("offset", 0)
        .putExtra("post", post.toByteArray()).putExtra("restrictToSingleField", singleField);
    // setup() runs the activity through create, start and resume, so the list view exists when it
    // is searched for.
    Activity drawer = Robolectric.buildActivity(MediaDrawerActivity.class, intent).setup().get();
    PagedWidgetList list =
        Host.views(drawer.getWindow().getDecorView(), PagedWidgetList.class).get(0);
    List<String> captions = new ArrayList<>();
    // Only group 0 is read. Each page view is asked of the delegate directly, so the count does
    // not depend on which pages are laid out on screen.
    for (int i = 0; i < list.getDelegate().getViewCount(0); i++) {
      TextView caption = list.getDelegate().getView(0, i, new PagedWidgetList.LayoutContext())
          .findViewById(R.id.caption);
      // A page without a caption view records null, which is how the map page shows up in the
      // expected list.
      captions.add(caption == null ? null : caption.getText().toString());
    }
    // The drawer opens on the field asked for.
    drawer.finish();
    // Appended last, so every returned list ends with the field named in the result intent.
    captions.add(shadowOf(drawer).getResultIntent().getStringExtra("fieldId"));
    return captions;
  }

  @Test
  public void pagesAreTheMediaValuesInPostOrder() {
    // Fields in post order: a title image, two photos, audio, a map location, and one more image.
    Post post = Post.newBuilder().setPostId("p")
        .addItem(image("title", "T"))
        .addItem(image("photos", "A", "B"))
        .addItem(Item.newBuilder().setFieldId("audio").setType(Item.Type.AUDIO)
            .addValue(Item.Value.newBuilder().setAudio(Item.Value.Audio.newBuilder()
                .setOriginalUri("http://127.0.0.1/a.wav"))))
        .addItem(Item.newBuilder().setFieldId("where").setType(Item.Type.LOCATION)
            .addValue(Item.Value.newBuilder().setLocation(Item.Value.Location.newBuilder()
                .setThumbnail(Item.Value.Image.newBuilder().setAttachmentId("x:map.png_")))))
        .addItem(image("more", "C"))
        .build();
    // Title fields and audio are no media of the drawer; a map is a page without a caption.
    assertEquals(Arrays.asList("A", "B", null, "C", "more"), pages(post, "more", false));
    // With restrictToSingleField set, only the "photos" values A and B become pages, and the
    // result still names "photos".
    assertEquals(Arrays.asList("A", "B", "photos"), pages(post, "photos", true));
  }
}
