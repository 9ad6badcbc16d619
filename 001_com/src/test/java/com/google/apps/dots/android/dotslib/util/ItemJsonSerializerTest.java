/*
 * Checks that the serializer turns a post into JSON holding the post id, the items, the summary
 * and, as item titles, the names the form gives to fields. post() builds a post with a text item
 * and an image item. The test parses each output with Jackson's ObjectMapper and walks the tree by
 * key. A second call with the same serializer and form, on a post carrying a translation code,
 * must reflect that post's own values, so nothing from the first encoding carries over.
 */
package com.google.apps.dots.android.dotslib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.protos.dots.DotsShared.Form;
import com.google.protos.dots.DotsShared.Item;
import com.google.protos.dots.DotsShared.Post;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemJsonSerializerTest {
  /**
   * Builds a post with a fixed id and update time, a TEXT item "title" holding the given title,
   * and an IMAGE item "image" that is 640 wide. The summary's primary image points at the same
   * attachment.
   */
  private static Post post(String title, String translationCode) {
    Post.Builder post = Post.newBuilder().setPostId("post").setTranslationCode(translationCode);
    post.getUpdatedBuilder().setWhen(1000);
    post.addItemBuilder().setFieldId("title").setType(Item.Type.TEXT)
        .addValueBuilder().getTextBuilder().setValue(title);
    post.addItemBuilder().setFieldId("image").setType(Item.Type.IMAGE)
        .addValueBuilder().getImageBuilder().setAttachmentId("photo").setWidth(640);
    post.getSummaryBuilder().getPrimaryImageBuilder().setAttachmentId("photo");
    return post.build();
  }

  @Test
  public void encodesItemsWithTheFormsLabelsAndATranslatedPostAfresh() throws Exception {
    ItemJsonSerializer serializer = DotsDepend.itemJsonSerializer();
    Form form = Form.newBuilder().setFormId("form")
        .addField(Form.Field.newBuilder().setFieldId("title").setName("Headline")).build();
    JsonNode json =
        new ObjectMapper().readTree(serializer.getEncodedPostData(post("Harbour", ""), form));
    assertEquals("post", json.get("postId").getTextValue());
    JsonNode title = json.get("items").get(0);
    assertEquals("Headline", title.get("title").getTextValue());
    assertEquals("Harbour", title.get("values").get(0).get("text").get("value").getTextValue());
    JsonNode image = json.get("items").get(1);
    // The form names only the "title" field, so the image item gets no title key at all rather
    // than an empty one.
    assertFalse(image.has("title"));
    assertEquals(640, image.get("values").get(0).get("image").get("width").getIntValue());
    assertEquals("photo",
        json.get("summary").get("primaryImage").get("attachmentId").getTextValue());

    // Same serializer and form as before: the value must follow this French post, not the first
    // encoding.
    json = new ObjectMapper().readTree(serializer.getEncodedPostData(post("Le port", "fr"), form));
    assertEquals("Le port",
        json.get("items").get(0).get("values").get(0).get("text").get("value").getTextValue());
  }
}
