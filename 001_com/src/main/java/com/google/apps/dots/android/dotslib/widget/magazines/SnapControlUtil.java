package com.google.apps.dots.android.dotslib.widget.magazines;

import com.google.common.collect.Lists;
import com.google.protos.dots.DotsNativeBody.Point;
import com.google.protos.dots.DotsNativeBody.SnapControl;
import com.google.protos.dots.DotsNativeBody.SnapControl.Type;

import java.util.List;

/**
 * Utility class for managing a set of {@link com.google.protos.dots.DotsNativeBody.SnapControl}
 * instances. Supports finding snap controls in some direction from a point, as well as the
 * nearest snap control to a point.
 *
 * Does not actually do any user-gesture recognition of snap zones.
 */
public class SnapControlUtil {

  private final List<SnapControl> snapControls;

  /**
   * Only controls of type UNZOOMED that have an unzoomed point are recognized.
   */
  public static boolean isRecognizedControl(SnapControl c) {
    return c.getType() == Type.UNZOOMED && c.hasUnzoomedPoint();
  }

  public static boolean isUnzoomedScale(float scale) {
    // True only when scale is strictly within 0.1 of 1, e.g. 0.95 or 1.05.
    return Math.abs(scale - 1) < 0.1f;
  }

  /**
   * Returns new controls with each unzoomed point scaled and rounded, e.g. factor 0.5 turns (101,
   * 40) into (51, 20). The input list is left as it was.
   */
  public static List<SnapControl> adjustSnapControlsForLetterboxing(
      float scaleFactorForLetterboxing, List<SnapControl> snapControlsIn) {
    List<SnapControl> adjustedControls = Lists.newArrayList();
    for (int x = 0; x < snapControlsIn.size(); x++) {
      SnapControl.Builder control = SnapControl.newBuilder(snapControlsIn.get(x));
      int scaledX = Math.round(scaleFactorForLetterboxing * control.getUnzoomedPoint().getX());
      int scaledY = Math.round(scaleFactorForLetterboxing * control.getUnzoomedPoint().getY());
      control.setUnzoomedPoint(Point.newBuilder().setX(scaledX).setY(scaledY).build());
      adjustedControls.add(control.build());
    }
    return adjustedControls;
  }

  public SnapControlUtil() {
    snapControls = Lists.newArrayList();
  }

  /**
   * Copies the elements into this object's own list, so later changes to the caller's list have no
   * effect here.
   */
  public void set(List<SnapControl> snapControls) {
    this.snapControls.clear();
    this.snapControls.addAll(snapControls);
  }

  public int getSnapControlCount() {
    return snapControls.size();
  }

  public SnapControl getSnapControl(int index) {
    return snapControls.get(index);
  }

  /**
   * Matching uses equals, so an equal control at another position also matches. Returns -1 if
   * there is none.
   */
  public int getIndexOfSnapControl(SnapControl snapControl) {
    return snapControls.indexOf(snapControl);
  }

  /**
   * Gets the nearest snap control to the given coordinates, or {@code null} if the scale is not
   * unzoomed or no recognized snap controls exist.
   */
  public SnapControl getNearestSnapControlTo(float x, float y, float scale) {
    SnapControl nearest = null;
    if (isUnzoomedScale(scale)) {
      float nearestDist2 = Float.MAX_VALUE;
      for (int i = 0; i < snapControls.size(); i++) {
        SnapControl c = snapControls.get(i);
        if (isRecognizedControl(c)) {
          Point p = c.getUnzoomedPoint();
          float dx = p.getX() - x;
          float dy = p.getY() - y;
          // Squared distance orders the points the same way as true distance, without a square
          // root. On a tie the earlier control wins, because the comparison is strict.
          float dist2 = dx * dx + dy * dy;
          if (dist2 < nearestDist2) {
            nearest = c;
            nearestDist2 = dist2;
          }
        }
      }
    }
    return nearest;
  }

  /**
   * Gets the nearest snap control in the provided direction to the given coordinates, or {@code
   * null} if the scale is not unzoomed or no recognized snap controls lie in that direction.
   */
  public SnapControl getNearestSnapControlTo(float x, float y, float scale, float directionX, float
      directionY) {
    SnapControl nearest = null;
    if (isUnzoomedScale(scale)) {
      float nearestDist = Float.MAX_VALUE;
      for (int i = 0; i < snapControls.size(); i++) {
        SnapControl c = snapControls.get(i);
        if (isRecognizedControl(c)) {
          Point p = c.getUnzoomedPoint();
          // The distance is the projection onto the direction, so sideways offset is ignored. From
          // (0, 0) in direction (1, 0), a control at (10, 500) beats one at (20, 0). A direction
          // that is not unit length scales every distance equally, so the choice does not change.
          float dist = (directionX * (p.getX() - x)) + (directionY * (p.getY() - y));
          // Controls behind the point or exactly level with it, where dist is 0 or less, are
          // skipped.
          if (0 < dist && dist < nearestDist) {
            nearest = c;
            nearestDist = dist;
          }
        }
      }
    }
    return nearest;
  }
}
