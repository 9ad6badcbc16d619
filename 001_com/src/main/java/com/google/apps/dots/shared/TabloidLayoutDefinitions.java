/*
 * Builds fixed catalogs of tile grids and returns one on request. Each TabloidDefinition is either
 * a 12x6 grid or a 6x12 grid, filled by chained addTile calls. Each TabloidLayoutDefinition puts a
 * 12x6 grid in its first argument, a 6x12 grid in its second, and an integer third. The only
 * public entry, getDefaultTabloidLayoutV2, picks a V2 candidate array by device category and
 * orientation, lets getItem choose one entry by rotation index, and wraps it with the other
 * orientation left null. Static fields initialize top to bottom, so the comparator and the phone
 * arrays must stay above the fields that read them.
 */
package com.google.apps.dots.shared;

import java.util.Comparator;

public class TabloidLayoutDefinitions {

  /**
   * Ranks tiles by cell area, largest first, for the sortTiles calls below. It must be declared
   * before every field that passes it, or those fields would see null during class initialization.
   */
  private static final Comparator<TabloidLayoutDefinition.TileDefinition> biggerFirst = new Comparator<TabloidLayoutDefinition.TileDefinition>() {
        @Override
        public int compare(TabloidLayoutDefinition.TileDefinition o1, TabloidLayoutDefinition.TileDefinition o2) {
          // Negating the ascending comparison reverses the order. A 6x6 tile (36) against a 3x3
          // tile (9) makes compareTo positive, the negation makes it negative, so the 6x6 tile
          // ranks first. Two 3x3 tiles compare as 0.
          return -1 * ((Integer) (o1.cellWidth * o1.cellHeight)).compareTo(o2.cellWidth * o2.cellHeight);
        }
      };

  /**
   * Three alternatives, each with the value 20. Reading addTile arguments as column, row, width,
   * height, the first 12x6 grid has a 6x6 tile on the left and four 3x3 tiles filling columns 6 to
   * 11. That is 36 + 4 × 9 = 72 cells, the whole grid. Every grid here is passed to sortTiles
   * after its tiles are added.
   */
  private static final TabloidLayoutDefinition[] TABLET_TABLOID_DEFAULT = {
        new TabloidLayoutDefinition(
            new TabloidLayoutDefinition.TabloidDefinition(12, 6).addTile(0, 0, 6, 6).addTile(6, 0, 3, 3).addTile(9, 0, 3, 3).addTile(6, 3, 3, 3).addTile(9, 3, 3, 3)
                .sortTiles(biggerFirst),
            new TabloidLayoutDefinition.TabloidDefinition(6, 12).addTile(0, 0, 6, 5).addTile(0, 5, 3, 3).addTile(3, 5, 3, 4).addTile(0, 8, 3, 4).addTile(3, 9, 3, 3)
                .sortTiles(biggerFirst),
            20),
        new TabloidLayoutDefinition(
            new TabloidLayoutDefinition.TabloidDefinition(12, 6).addTile(0, 0, 8, 3).addTile(0, 3, 4, 3).addTile(8, 0, 4, 3).addTile(4, 3, 4, 3)
                .addTile(8, 3, 4, 3).sortTiles(biggerFirst),
            new TabloidLayoutDefinition.TabloidDefinition(6, 12).addTile(0, 0, 3, 6).addTile(0, 6, 3, 6).addTile(3, 0, 3, 3).addTile(3, 3, 3, 6).addTile(3, 9, 3, 3)
                .sortTiles(biggerFirst),
            20),
        new TabloidLayoutDefinition(
            new TabloidLayoutDefinition.TabloidDefinition(12, 6).addTile(0, 0, 4, 3).addTile(4, 0, 4, 3).addTile(0, 3, 4, 3).addTile(8, 0, 4, 6).addTile(4, 3, 4, 3)
                .sortTiles(biggerFirst),
            new TabloidLayoutDefinition.TabloidDefinition(6, 12).addTile(0, 0, 3, 6).addTile(0, 6, 3, 3).addTile(0, 9, 3, 3).addTile(3, 0, 3, 6).addTile(3, 6, 3, 6)
                .sortTiles(biggerFirst),
            20),
      };

  /**
   * The 12x6 grid has one 8x4 tile (32 cells) among five 4x2 tiles (8 each), so 32 + 40 = 72.
   * biggerFirst ranks the 8x4 tile ahead even though it is added second. The 6x12 grid is six
   * equal 3x4 tiles, so every pair ties.
   */
  private static final TabloidLayoutDefinition[] TABLET_TABLOID_VIDEO = {
      new TabloidLayoutDefinition(
          new TabloidLayoutDefinition.TabloidDefinition(12, 6)
              .addTile(0, 0, 4, 2).addTile(4, 0, 8, 4).addTile(0, 2, 4, 2).addTile(4, 4, 4, 2).addTile(0, 4, 4, 2).addTile(8, 4, 4, 2).sortTiles(biggerFirst),
          new TabloidLayoutDefinition.TabloidDefinition(6, 12)
              .addTile(0, 0, 3, 4).addTile(3, 0, 3, 4).addTile(0, 4, 3, 4).addTile(3, 4, 3, 4).addTile(0, 8, 3, 4).addTile(3, 8, 3, 4)
              .sortTiles(biggerFirst),
          20),
  };

  /**
   * Each TABLET_TOC_ grid begins with one 6x6 tile plus smaller ones. This one has three tiles in
   * all, and the following ones have four through nine. These grids get no sortTiles call, and the
   * 6x6 tile is always the first added.
   */
  private static final TabloidLayoutDefinition TABLET_TOC_2 =
      new TabloidLayoutDefinition(
          new TabloidLayoutDefinition.TabloidDefinition(12, 6)
              .addTile(0, 0, 6, 6).addTile(6, 0, 6, 3).addTile(6, 3, 6, 3),
          new TabloidLayoutDefinition.TabloidDefinition(6, 12)
              .addTile(0, 0, 6, 6).addTile(0, 6, 3, 6).addTile(3, 6, 3, 6),
          20);

  /**
   * Same as the previous layout, except the last 6x3 (or 3x6) area is split into two 3x3 tiles,
   * giving four tiles.
   */
  private static final TabloidLayoutDefinition TABLET_TOC_3 =
      new TabloidLayoutDefinition(
          new TabloidLayoutDefinition.TabloidDefinition(12, 6)
              .addTile(0, 0, 6, 6).addTile(6, 0, 6, 3).addTile(6, 3, 3, 3).addTile(9, 3, 3, 3),
          new TabloidLayoutDefinition.TabloidDefinition(6, 12)
              .addTile(0, 0, 6, 6).addTile(0, 6, 3, 6).addTile(3, 6, 3, 3).addTile(3, 9, 3, 3),
          20);

  private static final TabloidLayoutDefinition TABLET_TOC_4 =
      new TabloidLayoutDefinition(
          new TabloidLayoutDefinition.TabloidDefinition(12, 6)
              .addTile(0, 0, 6, 6).addTile(6, 0, 3, 3).addTile(9, 0, 3, 3).addTile(6, 3, 3, 3).addTile(9, 3, 3, 3),
          new TabloidLayoutDefinition.TabloidDefinition(6, 12)
              .addTile(0, 0, 6, 6).addTile(0, 6, 3, 3).addTile(3, 6, 3, 3).addTile(0, 9, 3, 3).addTile(3, 9, 3, 3),
          20);

  /**
   * Compared with TABLET_TOC_4, the last 3x3 tile becomes a 3x2 and a 3x1 tile, giving six tiles.
   */
  private static final TabloidLayoutDefinition TABLET_TOC_5 =
      new TabloidLayoutDefinition(
          new TabloidLayoutDefinition.TabloidDefinition(12, 6)
              .addTile(0, 0, 6, 6).addTile(6, 0, 3, 3).addTile(9, 0, 3, 3).addTile(6, 3, 3, 3).addTile(9, 3, 3, 2).addTile(9, 5, 3, 1),
          new TabloidLayoutDefinition.TabloidDefinition(6, 12)
              .addTile(0, 0, 6, 6).addTile(0, 6, 3, 3).addTile(3, 6, 3, 3).addTile(0, 9, 3, 3).addTile(3, 9, 3, 2).addTile(3, 11, 3, 1),
          20);

  /**
   * That last 3x3 corner becomes three 3x1 tiles, giving seven tiles.
   */
  private static final TabloidLayoutDefinition TABLET_TOC_6 =
      new TabloidLayoutDefinition(
          new TabloidLayoutDefinition.TabloidDefinition(12, 6)
              .addTile(0, 0, 6, 6).addTile(6, 0, 3, 3).addTile(9, 0, 3, 3).addTile(6, 3, 3, 3).addTile(9, 3, 3, 1).addTile(9, 4, 3, 1).addTile(9, 5, 3, 1),
          new TabloidLayoutDefinition.TabloidDefinition(6, 12)
              .addTile(0, 0, 6, 6).addTile(0, 6, 3, 3).addTile(3, 6, 3, 3).addTile(0, 9, 3, 3).addTile(3, 9, 3, 1).addTile(3, 10, 3, 1).addTile(3, 11, 3, 1),
          20);

  /**
   * The outer 3-wide column becomes one 3x2 tile and four 3x1 tiles beside two 3x3 tiles, giving
   * eight tiles.
   */
  private static final TabloidLayoutDefinition TABLET_TOC_7 =
      new TabloidLayoutDefinition(
          new TabloidLayoutDefinition.TabloidDefinition(12, 6)
              .addTile(0, 0, 6, 6).addTile(6, 0, 3, 3).addTile(6, 3, 3, 3).addTile(9, 0, 3, 2).addTile(9, 2, 3, 1).addTile(9, 3, 3, 1).addTile(9, 4, 3, 1).addTile(9, 5, 3, 1),
          new TabloidLayoutDefinition.TabloidDefinition(6, 12)
              .addTile(0, 0, 6, 6).addTile(0, 6, 3, 3).addTile(0, 9, 3, 3).addTile(3, 6, 3, 2).addTile(3, 8, 3, 1).addTile(3, 9, 3, 1).addTile(3, 10, 3, 1).addTile(3, 11, 3, 1),
          20);

  /**
   * The outer column becomes six 3x1 tiles, giving nine tiles in all.
   */
  private static final TabloidLayoutDefinition TABLET_TOC_8 =
      new TabloidLayoutDefinition(
          new TabloidLayoutDefinition.TabloidDefinition(12, 6)
              .addTile(0, 0, 6, 6).addTile(6, 0, 3, 3).addTile(6, 3, 3, 3).addTile(9, 0, 3, 1).addTile(9, 1, 3, 1).addTile(9, 2, 3, 1).addTile(9, 3, 3, 1).addTile(9, 4, 3, 1).addTile(9, 5, 3, 1),
          new TabloidLayoutDefinition.TabloidDefinition(6, 12)
              .addTile(0, 0, 6, 6).addTile(0, 6, 3, 3).addTile(0, 9, 3, 3).addTile(3, 6, 3, 1).addTile(3, 7, 3, 1).addTile(3, 8, 3, 1).addTile(3, 9, 3, 1).addTile(3, 10, 3, 1).addTile(3, 11, 3, 1),
          20);

  /**
   * No 6x6 tile here: eight 3x3 tiles, in two rows of four (12x6) or four rows of two (6x12), 8 ×
   * 9 = 72 cells.
   */
  private static final TabloidLayoutDefinition TABLET_TOC_NO_SPLASH =
      new TabloidLayoutDefinition(
          new TabloidLayoutDefinition.TabloidDefinition(12, 6)
              .addTile(0, 0, 3, 3).addTile(3, 0, 3, 3).addTile(6, 0, 3, 3).addTile(9, 0, 3, 3).addTile(0, 3, 3, 3).addTile(3, 3, 3, 3).addTile(6, 3, 3, 3).addTile(9, 3, 3, 3),
          new TabloidLayoutDefinition.TabloidDefinition(6, 12)
              .addTile(0, 0, 3, 3).addTile(3, 0, 3, 3).addTile(0, 3, 3, 3).addTile(3, 3, 3, 3).addTile(0, 6, 3, 3).addTile(3, 6, 3, 3).addTile(0, 9, 3, 3).addTile(3, 9, 3, 3),
          20);

  /**
   * Same tile positions as TABLET_TOC_2, but built by its own constructor calls, so it is a
   * separate object.
   */
  private static final TabloidLayoutDefinition PHONE_TOC_SPLASH =
      new TabloidLayoutDefinition(
          new TabloidLayoutDefinition.TabloidDefinition(12, 6)
              .addTile(0, 0, 6, 6).addTile(6, 0, 6, 3).addTile(6, 3, 6, 3),
          new TabloidLayoutDefinition.TabloidDefinition(6, 12)
              .addTile(0, 0, 6, 6).addTile(0, 6, 3, 6).addTile(3, 6, 3, 6),
          20);

  /**
   * Three equal 24-cell strips: 4x6 side by side in the 12x6 grid, 6x4 stacked in the 6x12 grid.
   */
  private static final TabloidLayoutDefinition PHONE_TOC_3 =
      new TabloidLayoutDefinition(
          new TabloidLayoutDefinition.TabloidDefinition(12, 6)
              .addTile(0, 0, 4, 6).addTile(4, 0, 4, 6).addTile(8, 0, 4, 6),
          new TabloidLayoutDefinition.TabloidDefinition(6, 12)
              .addTile(0, 0, 6, 4).addTile(0, 4, 6, 4).addTile(0, 8, 6, 4),
          20);

  /**
   * In the first alternative, biggerFirst ranks the 6x6 tile (36 cells) ahead of the two 3x6 tiles
   * (18 each) that are added before it.
   */
  private static final TabloidLayoutDefinition[] PHONE_TABLOID_DEFAULT = {
      new TabloidLayoutDefinition(
          new TabloidLayoutDefinition.TabloidDefinition(12, 6).addTile(0, 0, 3, 6).addTile(3, 0, 3, 6).addTile(6, 0, 6, 6).sortTiles(biggerFirst),
          new TabloidLayoutDefinition.TabloidDefinition(6, 12).addTile(0, 0, 3, 6).addTile(3, 0, 3, 6).addTile(0, 6, 6, 6).sortTiles(biggerFirst),
          20),
      new TabloidLayoutDefinition(
          new TabloidLayoutDefinition.TabloidDefinition(12, 6).addTile(0, 0, 6, 6).addTile(6, 0, 3, 6).addTile(9, 0, 3, 6).sortTiles(biggerFirst),
          new TabloidLayoutDefinition.TabloidDefinition(6, 12).addTile(0, 0, 6, 6).addTile(0, 6, 3, 6).addTile(3, 6, 3, 6).sortTiles(biggerFirst),
          20),
      new TabloidLayoutDefinition(
          new TabloidLayoutDefinition.TabloidDefinition(12, 6).addTile(0, 0, 4, 6).addTile(4, 0, 4, 6).addTile(8, 0, 4, 6).sortTiles(biggerFirst),
          new TabloidLayoutDefinition.TabloidDefinition(6, 12).addTile(0, 0, 6, 4).addTile(0, 4, 6, 4).addTile(0, 8, 6, 4).sortTiles(biggerFirst),
          20),
  };

  /**
   * V2 arrays hold bare grids, and getDefaultTabloidLayoutV2 does the wrapping. These use the same
   * tiles, in the same add order, as the 6x12 grids of TABLET_TABLOID_DEFAULT, but without
   * sortTiles.
   */
  private static final TabloidLayoutDefinition.TabloidDefinition[] TABLET_TABLOID_DEFAULT_V2_PORTRAIT = {
      new TabloidLayoutDefinition.TabloidDefinition(6, 12).addTile(0, 0, 6, 5).addTile(0, 5, 3, 3).addTile(3, 5, 3, 4).addTile(0, 8, 3, 4).addTile(3, 9, 3, 3),
      new TabloidLayoutDefinition.TabloidDefinition(6, 12).addTile(0, 0, 3, 6).addTile(0, 6, 3, 6).addTile(3, 0, 3, 3).addTile(3, 3, 3, 6).addTile(3, 9, 3, 3),
      new TabloidLayoutDefinition.TabloidDefinition(6, 12).addTile(0, 0, 3, 6).addTile(0, 6, 3, 3).addTile(0, 9, 3, 3).addTile(3, 0, 3, 6).addTile(3, 6, 3, 6),
  };

  /**
   * Index i here holds the 12x6 grid of the same TABLET_TABLOID_DEFAULT entry whose 6x12 grid is
   * index i of the portrait array, so one rotation index gives matching patterns in both
   * orientations.
   */
  private static final TabloidLayoutDefinition.TabloidDefinition[] TABLET_TABLOID_DEFAULT_V2_LANDSCAPE = {
      // One big square and four small.
      new TabloidLayoutDefinition.TabloidDefinition(12, 6).addTile(0, 0, 6, 6).addTile(6, 0, 3, 3).addTile(9, 0, 3, 3).addTile(6, 3, 3, 3).addTile(9, 3, 3, 3),
      new TabloidLayoutDefinition.TabloidDefinition(12, 6).addTile(0, 0, 8, 3).addTile(0, 3, 4, 3).addTile(8, 0, 4, 3).addTile(4, 3, 4, 3).addTile(8, 3, 4, 3),
      new TabloidLayoutDefinition.TabloidDefinition(12, 6).addTile(0, 0, 4, 3).addTile(4, 0, 4, 3).addTile(0, 3, 4, 3).addTile(8, 0, 4, 6).addTile(4, 3, 4, 3),
  };

  /**
   * The 7/5 split at index 1 and the 5/7 split at index 2 mirror each other, so the larger tile
   * moves between top and bottom as the rotation index advances.
   */
  private static final TabloidLayoutDefinition.TabloidDefinition[] PHONE_TABLOID_DEFAULT_V2_PORTRAIT = {
      // Two equal halves.
      new TabloidLayoutDefinition.TabloidDefinition(6, 12).addTile(0, 0, 6, 6).addTile(0, 6, 6, 6),
      // One big rectangle and one small.
      new TabloidLayoutDefinition.TabloidDefinition(6, 12).addTile(0, 0, 6, 7).addTile(0, 7, 6, 5),
      // One big rectangle and one small.
      new TabloidLayoutDefinition.TabloidDefinition(6, 12).addTile(0, 0, 6, 5).addTile(0, 5, 6, 7),
  };

  private static final TabloidLayoutDefinition.TabloidDefinition[] PHONE_TABLOID_DEFAULT_V2_LANDSCAPE = {
      // Two equal halves.
      new TabloidLayoutDefinition.TabloidDefinition(12, 6).addTile(0, 0, 6, 6).addTile(6, 0, 6, 6),
      // One big rectangle and one small.
      new TabloidLayoutDefinition.TabloidDefinition(12, 6).addTile(0, 0, 7, 6).addTile(7, 0, 5, 6),
      // One big rectangle and one small.
      new TabloidLayoutDefinition.TabloidDefinition(12, 6).addTile(0, 0, 5, 6).addTile(5, 0, 7, 6),
  };

  /**
   * The first two entries are the phone grid objects themselves, not copies. With four candidates
   * here, rotation index 5 picks index 1, while the three-entry phone array picks index 2 (5 % 3).
   */
  private static final TabloidLayoutDefinition.TabloidDefinition[] SMALL_TABLET_TABLOID_DEFAULT_V2_PORTRAIT = {
      PHONE_TABLOID_DEFAULT_V2_PORTRAIT[0],
      PHONE_TABLOID_DEFAULT_V2_PORTRAIT[1],
      // One big square and two small.
      new TabloidLayoutDefinition.TabloidDefinition(6, 12).addTile(0, 0, 3, 6).addTile(3, 0, 3, 6).addTile(0, 6, 6, 6),
      // One big square and two small.
      new TabloidLayoutDefinition.TabloidDefinition(6, 12).addTile(0, 0, 6, 6).addTile(0, 6, 3, 6).addTile(3, 6, 3, 6),
  };

  /**
   * Holds all three phone landscape grids by reference plus one new grid, so this array has four
   * candidates.
   */
  private static final TabloidLayoutDefinition.TabloidDefinition[] SMALL_TABLET_TABLOID_DEFAULT_V2_LANDSCAPE = {
      PHONE_TABLOID_DEFAULT_V2_LANDSCAPE[0],
      PHONE_TABLOID_DEFAULT_V2_LANDSCAPE[1],
      PHONE_TABLOID_DEFAULT_V2_LANDSCAPE[2],
      // Three vertical strips.
      new TabloidLayoutDefinition.TabloidDefinition(12, 6).addTile(0, 0, 4, 6).addTile(4, 0, 4, 6).addTile(8, 0, 4, 6),
  };

  /**
   * Each alternative has one 48-cell tile (8x6 or 6x8) and two 12-cell tiles (4x3 or 3x4), 48 + 24
   * = 72. The large tile is added last in the first alternative and first in the second.
   */
  private static final TabloidLayoutDefinition[] PHONE_TABLOID_VIDEO = {
      new TabloidLayoutDefinition(
          new TabloidLayoutDefinition.TabloidDefinition(12, 6)
              .addTile(0, 0, 4, 3).addTile(0, 3, 4, 3).addTile(4, 0, 8, 6).sortTiles(biggerFirst),
          new TabloidLayoutDefinition.TabloidDefinition(6, 12)
              .addTile(0, 0, 3, 4).addTile(3, 0, 3, 4).addTile(0, 4, 6, 8).sortTiles(biggerFirst),
          20),
      new TabloidLayoutDefinition(
          new TabloidLayoutDefinition.TabloidDefinition(12, 6)
              .addTile(0, 0, 8, 6).addTile(8, 0, 4, 3).addTile(8, 3, 4, 3).sortTiles(biggerFirst),
          new TabloidLayoutDefinition.TabloidDefinition(6, 12)
              .addTile(0, 0, 6, 8).addTile(0, 8, 3, 4).addTile(3, 8, 3, 4).sortTiles(biggerFirst),
          20),
  };

  /**
   * Each call builds a new TabloidLayoutDefinition, but the grid inside is the shared static
   * object. The same category, orientation and index always yield that same grid instance.
   */
  public static TabloidLayoutDefinition getDefaultTabloidLayoutV2(int rotationIndex, DeviceCategory cat, boolean portrait) {
    TabloidLayoutDefinition.TabloidDefinition[] candidates;
    // Switching on an enum throws NullPointerException when cat is null.
    switch (cat) {
      case PHONE:
        candidates = portrait ? PHONE_TABLOID_DEFAULT_V2_PORTRAIT : PHONE_TABLOID_DEFAULT_V2_LANDSCAPE;
        break;
      case SMALL_TABLET:
        candidates = portrait ? SMALL_TABLET_TABLOID_DEFAULT_V2_PORTRAIT : SMALL_TABLET_TABLOID_DEFAULT_V2_LANDSCAPE;
        break;
      // Every category other than PHONE and SMALL_TABLET uses the tablet arrays.
      default:
        candidates = portrait ? TABLET_TABLOID_DEFAULT_V2_PORTRAIT : TABLET_TABLOID_DEFAULT_V2_LANDSCAPE;
    }

    // For a SMALL_TABLET in landscape (four candidates), rotationIndex 6 gives 6 % 4 = 2, the 5/7
    // grid, and rotationIndex -3 gives 3, the three strips.
    TabloidLayoutDefinition.TabloidDefinition layout = getItem(candidates, rotationIndex);
    // Only the requested orientation gets a layout; the other one stays null.
    return new TabloidLayoutDefinition(portrait ? null : layout, portrait ? layout : null, 15);
  }

  // Picks an entry by index, wrapping around the array length.
  private static <T> T getItem(T[] items, int index) {
    // items must be non-empty, because a zero length makes % throw ArithmeticException. Negative
    // indexes are mirrored, not counted from the end: with three items, -1 picks items[1].
    return items[Math.abs(index) % items.length];
  }
}
