package com.google.apps.dots.android.dotslib.widget.magazines;

import com.google.apps.dots.android.dotslib.util.DotsMathUtil;
import com.google.common.math.IntMath;

/**
 * A utility class for using small integers as state variables, without having to manually
 * worry about keeping them within a valid range.
 */
public class StateSwitcher {
  
  public static final int STATE_NONE = -1;
  
  public final int stateCount;
  public final boolean loopAround;
  
  public int state = STATE_NONE;
  
  /**
   * A new StateSwitcher is initialized with a certain number of states, and will keep its state
   * within range.
   * 
   * @param initialState the state to skip to by default
   * @param stateCount the number of possible states; if this is {@code 0}, state will never be set
   * @param loopAround whether states beyond {@code stateCount} should be re-wrapped to 0, or
   *                   clamped to {@code stateCount - 1}
   */
  public StateSwitcher(int initialState, int stateCount, boolean loopAround) {
    // A negative count is treated as 0. With no states, skipTo never writes, so state stays
    // STATE_NONE.
    this.stateCount = Math.max(0, stateCount);
    this.loopAround = loopAround;
    skipTo(initialState);
  }
  
  /**
   * Moves the state index by the given offset.
   */
  public void skipBy(int dx) {
    skipTo(state + dx);
  }
  
  /**
   * Moves the state index to the given index.
   */
  public void skipTo(int nextState) {
    if (0 < stateCount) {
      if (loopAround) {
        // IntMath.mod never returns a negative value, e.g. mod(-1, 4) is 3, while -1 % 4 is -1.
        state = IntMath.mod(nextState, stateCount);
      } else {
        // E.g. with 4 states, 7 becomes 3 and -2 becomes 0.
        state = DotsMathUtil.clamp(nextState, 0, stateCount - 1);
      }
    }
  }
}
