/*
 * Checks which template the util picks for a post of a form on the device Robolectric gives by
 * default, which the test treats as a phone. The form's phone template is the base, and any field
 * that the post's main template sets replaces the base's value.
 */
package com.google.apps.dots.android.dotslib.util;

import static org.junit.Assert.assertEquals;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.protos.dots.DotsShared.DisplayTemplate;
import com.google.protos.dots.DotsShared.DisplayTemplate.Template;
import com.google.protos.dots.DotsShared.Form;
import com.google.protos.dots.DotsShared.Post;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilTest {
  @Test
  public void aPhoneTakesTheFormsPhoneTemplateWithThePostsTemplateOverIt() {
    Form form = Form.newBuilder().setPostTemplate(DisplayTemplate.newBuilder()
        .setMainTemplate(Template.newBuilder().setTemplate("<main/>"))
        .setPhoneTemplate(Template.newBuilder().setTemplate("<phone/>").setBackgroundColor("#fff")))
        .build();
    Post post = Post.newBuilder().setPostTemplate(DisplayTemplate.newBuilder()
        .setMainTemplate(Template.newBuilder().setBackgroundColor("#000"))).build();
    // Expected: the text "<phone/>" comes from the form's phone template because the post sets no
    // template text, while the post's background "#000" replaces the form phone's "#fff".
    Template template = DotsDepend.util().getCorrectTemplate(form, post);
    assertEquals("<phone/>", template.getTemplate());
    assertEquals("#000", template.getBackgroundColor());
  }
}
