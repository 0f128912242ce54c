import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tiled map renderer for J2ME MIDlets. Manages a grid of tile IDs and draws
 * visible tiles from a shared tileset image.
 *
 * <p>
 * Tile IDs are 1-based (0 = empty/transparent). The tileset image must be
 * a sprite sheet with fixed-size tiles arranged in a grid.
 */
public final class TileMap {

  // View position (scroll offset)
  private int viewX;
  private int viewY;

  // Tile dimensions
  private int tileWidth;
  private int tileHeight;

  // Grid dimensions
  private int rows;
  private int columns;

  // Tile data: tiles[row][column], 0 = empty
  private int[][] tiles;

  private boolean ready;

  /**
   * Creates a TileMap with a grid of the given size. Tiles are always
   * 16×16 pixels; the last two parameters are not used.
   *
   * @throws IllegalArgumentException if the tileset image size is not a
   *         multiple of 16
   */
  public TileMap(int columns, int rows,
          int tileWidth, int tileHeight) {
    // The tileset is checked before anything is stored, so a bad image fails construction
    // outright.
    if (((LayerTask.tilesImage.getWidth() % 16) != 0) ||
            ((LayerTask.tilesImage.getHeight() % 16) != 0)) {
      throw new IllegalArgumentException();
    }

    // allocate tile grid structure
    this.columns = columns;
    this.rows = rows;
    this.tiles = new int[rows][columns];

    // tile dimensions are fixed at 16×16; the caller's supplied
    // width/height are not used.
    this.tileHeight = 16;
    this.tileWidth = 16;

    // indicate that the map is ready to be rendered
    this.ready = true;
  }

  /**
   * Sets the tile ID at the given column and row.
   */
  public final void setTile(int column, int row, int tileId) {
    if (column < 0 || column >= this.columns || row < 0 || row >= this.rows) {
      throw new IndexOutOfBoundsException();
    }
    // Ids of 0 or below are stored but never cached or drawn.
    if (tileId > LayerTask.tileCount) {
      throw new IndexOutOfBoundsException();
    }
    this.tiles[row][column] = tileId;
    // build the cached tile image on first use
    tileId--; // convert to 0-based index
    // Cached tile images are shared through LayerTask and built once per id, so later maps reuse
    // them.
    if (tileId >= 0 && LayerTask.tileImages[tileId] == null) {
      try {
        // create a 16×16 image and fill with tile image clip
        LayerTask.tileImages[tileId] = Image.createImage(this.tileWidth, this.tileHeight);
        Graphics g = LayerTask.tileImages[tileId].getGraphics();
        // fill background solid color
        g.setColor(0xBEDDF3);
        g.fillRect(0, 0, 16, 16);
        // draw portion of tilesImage
        int srcX = (tileId % LayerTask.tilesPerRow) << 4;
        int srcY = (tileId / LayerTask.tilesPerRow) << 4;
        g.drawImage(LayerTask.tilesImage, -srcX, -srcY, 0);
      } catch (Exception e) {
        // ignore failures
      }
    }
  }

  public final int getViewX() {
    return viewX;
  }

  public final int getViewY() {
    return viewY;
  }

  public final int getColumns() {
    return columns;
  }

  public final int getRows() {
    return rows;
  }

  /**
   * Sets the horizontal scroll offset; the vertical offset is reset to 0.
   */
  public final void scrollTo(int x, int y) {
    viewX = x;
    // The y argument is ignored; the map only scrolls horizontally.
    viewY = 0;
  }

  /**
   * Paints all visible tiles onto the graphics context.
   *
   * @param g	   the graphics to render onto
   * @param clipX	 the clip region x origin
   * @param clipY	 the clip region y origin
   * @throws NullPointerException if g is null
   */
  public final void paint(Graphics g,
          int clipX, int clipY) {
    if (g == null) {
      throw new NullPointerException();
    }

    if (!ready) {
      return;
    }

    // Determine first visible tile
    int col = ((clipX - viewX) / 16);
    if (col < 0) {
      col = 0;
    }

    int row = ((clipY - viewY) / 16);
    if (row < 0) {
      row = 0;
    }

    // Determine visible tile count
    int visibleCols = 16;
    int visibleRows = 21;

    // Both counts become end indices, capped at the grid size.
    if (col + visibleCols > this.columns) {
      visibleCols = this.columns;
    } else {
      visibleCols += col;
    }

    if (row + visibleRows > this.rows) {
      visibleRows = this.rows;
    } else {
      visibleRows += row;
    }

    // Render all visible tiles
    for (int x = col; x < visibleCols; x++) {
      for (int y = row; y < visibleRows; y++) {
        int tileId = tiles[y][x];
        if (tileId > 0) {
          tileId--;
          // draw cached tile image at its top-left
          g.drawImage(LayerTask.tileImages[tileId], viewX + (x << 4), viewY + (y << 4), 0);
        }
      }
    }
  }

}
