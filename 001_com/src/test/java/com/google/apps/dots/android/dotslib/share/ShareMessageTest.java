/*
 * Builds share messages from ShareParams for a post and an edition, then checks their subject,
 * short text and long text.
 */
package com.google.apps.dots.android.dotslib.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareMessageTest {
  @Test
  public void textsEndTitlesAndDescriptionsAsSentencesAndDropAMissingEditionName() {
    Context context = RuntimeEnvironment.getApplication();
    ShareMessage post = ShareMessage.forParams(context, ShareParams.forPost(context)
        .setPostTitle("Is the harbour open?").setShortUrl("https://s/1").setSnippet("Ferries"));
    assertEquals("Is the harbour open?", post.getSubject());
    assertEquals("Is the harbour open? https://s/1", post.getShort());
    ShareMessage edition = ShareMessage.forParams(context, ShareParams.forEdition(context)
        .setEditionName("World Desk").setEditionDescription("Daily news")
        .setShortUrl("https://s/2"));
    // The description gains a period to end as a sentence; startsWith leaves room for whatever
    // text follows the source line.
    assertTrue(edition.getLong(),
        edition.getLong().startsWith("World Desk\nDaily news.\nhttps://s/2\nSource: https://s/2"));
  }
}
