// Stand-in for the YouTube Android Player API's YouTubeBaseActivity (outside library, not served
// by any registry): the activity that hosts a YouTubePlayerView.
package com.google.android.youtube.player;

import android.app.Activity;

/**
 * Base of activities holding a player view. The stand-in player needs nothing from its host
 * beyond being an activity.
 */
public class YouTubeBaseActivity extends Activity {
}
