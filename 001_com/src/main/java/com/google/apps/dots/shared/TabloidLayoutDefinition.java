package com.google.apps.dots.shared;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An object representing the footprint of every tile on a tabloid view, in both orientations.
 */
public class TabloidLayoutDefinition {
  public final TabloidDefinition landscape;
  public final TabloidDefinition portrait;
  /**
   * Fixed at construction; tiles added to either definition later do not change it.
   */
  public final int tileCount;
  public final int cellPadding;
  
  public TabloidLayoutDefinition(TabloidDefinition landscape, TabloidDefinition portrait,
      int cellPadding) {
    
    // If either is null, the tile count comes from the other orientation
    if (landscape == null) {
      // Passing both definitions as null throws NullPointerException here.
      tileCount = portrait.tiles.size();
    } else if (portrait == null) {
      tileCount = landscape.tiles.size();
    } else if (landscape.tiles.size() == portrait.tiles.size()) {
      tileCount = landscape.tiles.size();
    } else {
      throw new IllegalArgumentException("Portrait and landscape definitions must have the same"
          + "number of tiles");
    }
    this.landscape = landscape;
    this.portrait = portrait;
    this.cellPadding = cellPadding;
  }
  
  public TabloidDefinition getTabloidDefinition(Orientation orientation) {
    // Returns null when that orientation was not supplied; any value other than PORTRAIT gives
    // landscape.
    return (orientation == Orientation.PORTRAIT) ? portrait : landscape;
  }
  
  /**
   * An instance of TabloidDefinition specifies the layout, and dimensions for each tile of a
   * collection
   */
  public static class TabloidDefinition {
    public final int cellCountX;
    public final int cellCountY;
    public List<TileDefinition> tiles = new ArrayList<TileDefinition>();
    
    public TabloidDefinition(int cellCountX, int cellCountY) {
      this.cellCountX = cellCountX;
      this.cellCountY = cellCountY;
    }
    
    /**
     * Returns this so calls can be chained; cell values are not checked against cellCountX or
     * cellCountY.
     */
    public TabloidDefinition addTile(int cellX, int cellY, int cellWidth, int cellHeight) {
      tiles.add(new TileDefinition(cellX, cellY, cellWidth, cellHeight));
      return this;
    }
    
    /**
     * Sorts the tiles in place with the given comparator.
     */
    public TabloidDefinition sortTiles(Comparator<TileDefinition> comparator) {
      // Collections.sort is stable, so tiles the comparator ranks equal keep their insertion
      // order.
      Collections.sort(tiles, comparator);
      return this;
    }
  }
  
  /**
   * Vanilla datatype to store a tile description. 
   */
  public static class TileDefinition {
    public final int cellX, cellY, cellWidth, cellHeight;
    
    public TileDefinition(int cellX, int cellY, int cellWidth, int cellHeight) {
      this.cellX = cellX;
      this.cellY = cellY;
      this.cellWidth = cellWidth;
      this.cellHeight = cellHeight;
    }
  }
}
