import javax.microedition.lcdui.Image;

/**
 * Holds the shared tileset that every TileMap draws from: the tileset image,
 * its layout, and the 16x16 tile images cut from it.
 */
final class LayerTask {

  /** The tileset image; both sides are multiples of 16. */
  static Image tilesImage;

  /** Number of 16x16 tiles in one row of the tileset. */
  static int tilesPerRow;

  /** Number of tiles in the tileset; tile ids above it are refused. */
  static int tileCount;

  /** Tile images cut from the tileset on first use, one slot a tile. */
  static Image[] tileImages;

}
