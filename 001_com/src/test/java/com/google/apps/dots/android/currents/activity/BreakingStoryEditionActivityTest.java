/*
 * Checks that home's category menu leads to a breaking-story edition and to recommended posts from
 * the test server. It taps "Breaking stories", then a story, and follows the activity that home
 * started. It checks that activity's type and texts, and returns with Host.back. Finally it taps
 * RECOMMENDED and reads the page that home shows.
 */
package com.google.apps.dots.android.currents.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.currents.Device;
import com.google.apps.dots.android.currents.Host;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Device.App.class)
public class BreakingStoryEditionActivityTest {
  @Test
  public void showsBreakingStoriesAndRecommendedPostsFromTheServer() {
    Activity home = Host.start();
    Host.tap(Host.find(home.findViewById(R.id.category_menu), "Breaking stories"));
    Host.tap(home, "Storm moves north along the coast");
    Activity story = Host.follow(home);
    // The type is checked before the texts, so a wrong screen fails here with a clear cause.
    assertTrue(story instanceof BreakingStoryEditionActivity);
    List<String> texts = Device.texts(story);
    assertTrue(texts.toString(), texts.containsAll(
        List.of("Breaking stories: News", "Storm moves north along the coast")));
    Host.back(story, home);

    // The same category menu is used again after coming back from the story.
    Host.tap(Host.find(home.findViewById(R.id.category_menu), "RECOMMENDED"));
    List<String> recommended = Host.shownPage(home);
    assertTrue(recommended.toString(),
        recommended.contains("Overnight bread with four ingredients"));
  }
}
