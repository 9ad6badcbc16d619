/*
 * Builds two demonstration NativeBody protobuf trees entirely in code, each a ROOT_PART holding
 * typed child parts with pixel rectangles, colours and event handlers. Behaviour is wired
 * declaratively: each handler pairs a URI filter made by an EventCode with the event URIs to
 * dispatch when it matches, so touch parts drive a flipper or switch parts, and switch state
 * changes in turn show or hide frames. Part ids serve as the link between emitters and listeners,
 * so a handler only reaches a part whose id string matches exactly.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import com.google.apps.dots.shared.EventCode;
import com.google.protos.dots.DotsNativeBody.Appearance;
import com.google.protos.dots.DotsNativeBody.Event;
import com.google.protos.dots.DotsNativeBody.EventFilter;
import com.google.protos.dots.DotsNativeBody.EventHandler;
import com.google.protos.dots.DotsNativeBody.LayoutDetails;
import com.google.protos.dots.DotsNativeBody.NativeBody;
import com.google.protos.dots.DotsNativeBody.NativeBodyPart;
import com.google.protos.dots.DotsNativeBody.NativeBodyPart.Builder;
import com.google.protos.dots.DotsNativeBody.NativeBodyPart.Type;
import com.google.protos.dots.DotsNativeBody.Rectangle;
import com.google.protos.dots.DotsNativeBody.SwitchDetails;

/**
 * Some sample NativeBodies.
 */
public class NativeBodySamples {

  /**
   * Lays out an 800x800 flipper holding a 5x5 coloured grid, with two 200x200 touch buttons
   * beneath it that page the flipper forward or backward.
   */
  public static NativeBody makeFlipperSample() {

    final int flipperSize = 800;
    // 800 / 5 gives 160-pixel cells, which tile the flipper exactly with no remainder.
    final int flipSize = flipperSize / 5;
    Builder flipperBuilder = NativeBodyPart.newBuilder()
        .setPartId("flipper")
        .setType(Type.FLIPPER_PART)
        .setLayoutDetails(LayoutDetails.newBuilder().setLocation(
            Rectangle.newBuilder().setWidth(flipperSize).setHeight(flipperSize)));
    for (int i = 0; i < 5; ++i) {
      for (int j = 0; j < 5; ++j) {
        // The step is 255 / 5 = 51, so red grows with i and green with j: cell (0,0) is #333300
        // and cell (4,4) is #ffff00, with blue always 0.
        int color = 255 / 5;
        String hexColor = String.format("#%02x%02x%02x", color * (i + 1), color * (j + 1), 0);
        // Every cell, such as child0,1, is a FRAME_PART.
        NativeBodyPart.Builder childBuilder = NativeBodyPart.newBuilder()
            .setPartId("child" + i + "," + j)
            .setType(Type.FRAME_PART)
            .setLayoutDetails(LayoutDetails.newBuilder().setLocation(
                Rectangle.newBuilder().setX(i * flipSize).setY(j * flipSize).setWidth(flipSize)
                    .setHeight(flipSize)))
            .setAppearance(Appearance.newBuilder().setBackgroundColor(hexColor));
        flipperBuilder.addChildren(childBuilder);
      }
    }

    // The root is 1000 tall, so the 200 pixels left below the flipper become the button size; the
    // buttons sit at y = 800.
    final int rootHeight = 1000;
    final int buttonSize = rootHeight - flipperSize;
    // The forward button takes x 200..400 and the backward button takes x 0..200, so the two sit
    // side by side without overlapping.
    Builder forwardBuilder = NativeBodyPart.newBuilder()
        .setPartId("forward")
        .setType(Type.TOUCH_PART)
        .setLayoutDetails(LayoutDetails.newBuilder().setLocation(
            Rectangle.newBuilder().setX(buttonSize).setY(flipperSize).setWidth(buttonSize)
                .setHeight(buttonSize)))
        .setAppearance(Appearance.newBuilder().setBackgroundColor("#00FF00"));
    // A touch-down on this part dispatches a skip-by-1 event for the part id "flipper", with an
    // animationMillis=500 query appended to the event URI; the backward handler differs only in
    // passing -1.
    forwardBuilder.addEventHandler(EventHandler.newBuilder()
        .setEventFilter(EventFilter.newBuilder()
            .setUriFilter(EventCode.INPUT_TOUCH_ON_DOWN.forPart("forward")))
        .addDispatchEvent(Event.newBuilder()
            .setUri(new StringBuilder()
                .append(EventCode.FLIPPER_DO_SKIP_BY.forPart("flipper", 1))
                .append("?animationMillis=").append(500).toString())));

    Builder backwardBuilder = NativeBodyPart.newBuilder()
        .setPartId("backward")
        .setType(Type.TOUCH_PART)
        .setLayoutDetails(LayoutDetails.newBuilder().setLocation(
            Rectangle.newBuilder().setX(0).setY(flipperSize).setWidth(buttonSize)
                .setHeight(buttonSize)))
        .setAppearance(Appearance.newBuilder().setBackgroundColor("#FF0000"));
    backwardBuilder.addEventHandler(EventHandler.newBuilder()
        .setEventFilter(EventFilter.newBuilder()
            .setUriFilter(EventCode.INPUT_TOUCH_ON_DOWN.forPart("backward")))
        .addDispatchEvent(Event.newBuilder()
            .setUri(new StringBuilder()
                .append(EventCode.FLIPPER_DO_SKIP_BY.forPart("flipper", -1))
                .append("?animationMillis=").append(500).toString())));

    // The root part has no id, and its 800x1000 size fits the flipper plus the button row;
    // children are added flipper first, then forward, then backward.
    NativeBody body = NativeBody.newBuilder().setRootPart(NativeBodyPart.newBuilder()
        .setType(Type.ROOT_PART)
        .setLayoutDetails(LayoutDetails.newBuilder().setLocation(
            Rectangle.newBuilder().setWidth(flipperSize).setHeight(rootHeight)))
        .addChildren(flipperBuilder)
        .addChildren(forwardBuilder)
        .addChildren(backwardBuilder)).build();
    return body;
  }

  /**
   * Builds a 3x3 board where each cell cycles through blank, red and blue on each touch, driven by
   * a three-state switch part per cell.
   */
  public static NativeBody makeTicTacToe() {
    final int boardSize = 1000;
    final int boardPadding = 20;
    final int cellPadding = 20;

    final int space = boardSize - boardPadding * 2;
    // (1000 - 40 - 40) / 3 = 920 / 3 truncates to 306, so x and y take the values 20, 346 and 672,
    // and the last cell ends at 978, leaving 22 pixels of margin instead of 20.
    final int cellSize = (space - cellPadding * 2) / 3;

    Builder boardBuilder = NativeBodyPart.newBuilder()
        .setPartId("framePart")
        .setType(Type.FRAME_PART)
        .setLayoutDetails(LayoutDetails.newBuilder().setLocation(
            Rectangle.newBuilder().setWidth(boardSize).setHeight(boardSize)))
        .setAppearance(Appearance.newBuilder().setBackgroundColor("#333333"));

    for (int i = 0; i < 3; ++i) {
      for (int j = 0; j < 3; ++j) {
        int x = boardPadding + i * (cellSize + cellPadding);
        int y = boardPadding + j * (cellSize + cellPadding);

        // Ids embed both indices, so each of the 9 cells gets its own blank, red, blue, touch and
        // switch ids and its handlers never match another cell's events.
        String blankPartId = String.format("blank_%d_%d", i, j);
        String redPartId = String.format("red_%d_%d", i, j);
        String bluePartId = String.format("blue_%d_%d", i, j);
        String touchPartId = String.format("touch_%d_%d", i, j);
        String switchPartId = String.format("switch_%d_%d", i, j);

        // The switch part has no layout or appearance; it only holds a state in the range 0..2
        // that the three frames of this cell listen to.
        Builder switchBuilder = NativeBodyPart.newBuilder()
            .setPartId(switchPartId)
            .setType(Type.SWITCH_PART)
            .setSwitchDetails(SwitchDetails.newBuilder().setStateCount(3));

        {
          // The blank frame is the only one left visible at start, matching switch state 0; it
          // shows when state 0 turns on and hides when it turns off.
          Builder blankBuilder = NativeBodyPart.newBuilder()
              .setPartId(blankPartId)
              .setType(Type.FRAME_PART)
              .setLayoutDetails(LayoutDetails.newBuilder().setLocation(
                  Rectangle.newBuilder().setX(x).setY(y).setWidth(cellSize).setHeight(cellSize)))
              .setAppearance(Appearance.newBuilder().setBackgroundColor("#555555"));
          blankBuilder.addEventHandler(EventHandler.newBuilder()
              .setEventFilter(EventFilter.newBuilder()
                  .setUriFilter(EventCode.SWITCH_ON.forPart(switchPartId, 0)))
              .addDispatchEvent(Event.newBuilder()
                  .setUri(EventCode.APPEARANCE_VISIBILITY_DO_SHOW.forPart(blankPartId))));
          blankBuilder.addEventHandler(EventHandler.newBuilder()
              .setEventFilter(EventFilter.newBuilder()
                  .setUriFilter(EventCode.SWITCH_OFF.forPart(switchPartId, 0)))
              .addDispatchEvent(Event.newBuilder()
                  .setUri(EventCode.APPEARANCE_VISIBILITY_DO_HIDE.forPart(blankPartId))));
          boardBuilder.addChildren(blankBuilder);
        }
        {
          // Red starts hidden via setVisible(false) and listens for state 1 turning on or off;
          // blue below does the same for state 2.
          Builder redBuilder = NativeBodyPart.newBuilder()
              .setPartId(redPartId)
              .setType(Type.FRAME_PART)
              .setLayoutDetails(LayoutDetails.newBuilder().setLocation(
                      Rectangle.newBuilder().setX(x).setY(y).setWidth(cellSize).setHeight(cellSize)))
              .setAppearance(Appearance.newBuilder().setVisible(false).setBackgroundColor("#FF5555"));
          redBuilder.addEventHandler(EventHandler.newBuilder()
              .setEventFilter(EventFilter.newBuilder()
                  .setUriFilter(EventCode.SWITCH_ON.forPart(switchPartId, 1)))
              .addDispatchEvent(Event.newBuilder()
                  .setUri(EventCode.APPEARANCE_VISIBILITY_DO_SHOW.forPart(redPartId))));
          redBuilder.addEventHandler(EventHandler.newBuilder()
              .setEventFilter(EventFilter.newBuilder()
                  .setUriFilter(EventCode.SWITCH_OFF.forPart(switchPartId, 1)))
              .addDispatchEvent(Event.newBuilder()
                  .setUri(EventCode.APPEARANCE_VISIBILITY_DO_HIDE.forPart(redPartId))));
          boardBuilder.addChildren(redBuilder);
        }
        {
          Builder blueBuilder = NativeBodyPart.newBuilder()
              .setPartId(bluePartId)
              .setType(Type.FRAME_PART)
              .setLayoutDetails(LayoutDetails.newBuilder().setLocation(
                  Rectangle.newBuilder().setX(x).setY(y).setWidth(cellSize).setHeight(cellSize)))
              .setAppearance(Appearance.newBuilder().setVisible(false).setBackgroundColor("#5555FF"));
          blueBuilder.addEventHandler(EventHandler.newBuilder()
              .setEventFilter(EventFilter.newBuilder()
                  .setUriFilter(EventCode.SWITCH_ON.forPart(switchPartId, 2)))
              .addDispatchEvent(Event.newBuilder()
                  .setUri(EventCode.APPEARANCE_VISIBILITY_DO_SHOW.forPart(bluePartId))));
          blueBuilder.addEventHandler(EventHandler.newBuilder()
              .setEventFilter(EventFilter.newBuilder()
                  .setUriFilter(EventCode.SWITCH_OFF.forPart(switchPartId, 2)))
              .addDispatchEvent(Event.newBuilder()
                  .setUri(EventCode.APPEARANCE_VISIBILITY_DO_HIDE.forPart(bluePartId))));
          boardBuilder.addChildren(blueBuilder);
        }
        {
          // The touch part covers the same rectangle as the three frames and is added after them,
          // with no appearance of its own.
          Builder touchBuilder = NativeBodyPart.newBuilder()
              .setPartId(touchPartId)
              .setType(Type.TOUCH_PART)
              .setLayoutDetails(LayoutDetails.newBuilder().setLocation(Rectangle.newBuilder()
                  .setX(x).setY(y).setWidth(cellSize).setHeight(cellSize)));
          // Each touch-down asks the switch to skip by one state, so from state 0 one tap moves to
          // 1 (hiding blank, showing red) and a second moves to 2 (hiding red, showing blue).
          touchBuilder.addEventHandler(EventHandler.newBuilder()
              .setEventFilter(EventFilter.newBuilder()
                  .setUriFilter(EventCode.INPUT_TOUCH_ON_DOWN.forPart(touchPartId)))
              .addDispatchEvent(Event.newBuilder()
                  .setUri(EventCode.SWITCH_DO_SKIP_BY.forPart(switchPartId, 1))));
          boardBuilder.addChildren(touchBuilder);
        }
        // Per cell the board gains children in the order blank, red, blue, touch, switch, giving
        // 45 children in total.
        boardBuilder.addChildren(switchBuilder);
      }
    }

    // The root matches the 1000x1000 board and holds it as its single child.
    NativeBody body = NativeBody.newBuilder().setRootPart(NativeBodyPart.newBuilder()
        .setType(Type.ROOT_PART)
        .setLayoutDetails(LayoutDetails.newBuilder().setLocation(
            Rectangle.newBuilder().setWidth(boardSize).setHeight(boardSize)))
        .addChildren(boardBuilder)).build();

    return body;
  }

}
