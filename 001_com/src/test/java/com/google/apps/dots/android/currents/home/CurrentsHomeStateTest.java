/*
 * Round-trips two home states through a Parcel and checks that each comes back equal. One has
 * every field set; the other is built with the three-argument constructor and a null category.
 */
package com.google.apps.dots.android.currents.home;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import com.google.apps.dots.android.dotslib.constants.DotsCategory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home position that intents and saved instance state carry. */
@RunWith(RobolectricTestRunner.class)
public class CurrentsHomeStateTest {
  @Test
  public void parcelGivesBackTheSameState() {
    for (CurrentsHomeState state : new CurrentsHomeState[] {
        new CurrentsHomeState(DotsCategory.SCIENCE_TECH, "app", 2, "section", 3, "post"),
        new CurrentsHomeState(null, "app", 0)}) {
      Parcel parcel = Parcel.obtain();
      state.writeToParcel(parcel, 0);
      // Writing leaves the position at the end, so it is rewound to 0 before createFromParcel
      // reads.
      parcel.setDataPosition(0);
      assertEquals(state, CurrentsHomeState.CREATOR.createFromParcel(parcel));
      // The parcel is recycled after each state; a new one is obtained for the next state.
      parcel.recycle();
    }
  }
}
