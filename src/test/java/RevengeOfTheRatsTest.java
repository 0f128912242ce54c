/*
 * Runs the real MIDlet headless in MicroEmulator, waits for its canvas to become current, then
 * swaps the canvas off the display so its timer stops and points the canvas's static graphics at
 * an offscreen image. Each test then sets key states through the emulator's bridge, calls update()
 * itself to run ticks, and reads pixels or the rats' fields. The canvas, its rats and the static
 * fields carry over from test to test, so most tests begin with newGame() or alone() to reset the
 * level, and startMidlet must have run before any of the helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the real MIDlet in MicroEmulator with no window. The canvas is taken
 * off the display, so each test drives the ticks and the keys itself, and the
 * canvas draws on an image the test can read.
 */
public class RevengeOfTheRatsTest {

  /**
   * These match the MIDP GameCanvas key-state bits UP_PRESSED, LEFT_PRESSED, RIGHT_PRESSED,
   * DOWN_PRESSED and FIRE_PRESSED, so they can be passed straight to handleKeys and
   * setActualKeyState.
   */
  static final int UP = 0x2;
  static final int LEFT = 0x4;
  static final int RIGHT = 0x20;
  static final int DOWN = 0x40;
  static final int FIRE = 0x100;
  /**
   * Top of the floor row, levelHeight 320 minus 32; a rat standing on the floor has getY() +
   * spriteHeight equal to this.
   */
  static final int FLOOR = 288;

  static Display display;
  static RatsGameCanvas canvas;
  static Image screen;

  /** Starts the MIDlet as the emulator does and takes its canvas off the display. */
  @BeforeClass
  public static void startMidlet() throws Exception {
    // The pixel coordinates and the 240 limits in the tests assume this 240 by 320 screen.
    Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "RevengeOfTheRats"});
    // Polls up to 100 times at 50 ms, about five seconds, for the MIDlet to show its canvas.
    for (int i = 0; (i < 100) && !(current() instanceof RatsGameCanvas); i++) {
      Thread.sleep(50);
    }
    canvas = (RatsGameCanvas) current();
    // Hiding first cancels the timer started by showNotify, so from here only the tests drive
    // ticks.
    hide();
    screen = Image.createImage(240, 320);
    // Set after hide so every later update draws into screen, which pixel() reads.
    RatsGameCanvas.graphics = screen.getGraphics();
  }

  /** The MIDlet's current screen, once it has one. */
  static Object current() {
    // Before the MIDlet has started there is none; returning null keeps the polling loop waiting.
    if (MIDletBridge.getCurrentMIDlet() == null) {
      return null;
    }
    display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    return display.getCurrent();
  }

  /** Takes the canvas off the display, which stops its timer. */
  static void hide() throws Exception {
    // Showing another screen makes the canvas's hideNotify cancel its timer; the sleep gives the
    // switch time to happen.
    display.setCurrent(new Form(""));
    Thread.sleep(300);
  }

  /** Holds the given keys down and runs n ticks. */
  static void tick(int keys, int n) {
    MIDletBridge.getGameCanvasKeyAccess(canvas).setActualKeyState(canvas, keys);
    // GameCanvas latches keys pressed since the last getKeyStates call; reading once here clears
    // those so the first update sees only the keys set above.
    canvas.getKeyStates();
    for (int i = 0; i < n; i++) {
      canvas.update();
    }
  }

  /** Starts a new game with FIRE on the title screen. */
  static void newGame() {
    RatsGameCanvas.gameState = 0;
    // FIRE on the title only starts the game and returns; the second, keyless tick is the first
    // level tick, with no FIRE held into it to start a swing.
    tick(FIRE, 1);
    tick(0, 1);
  }

  /** Starts a new game with the enemies far past the right wall. */
  static void alone() {
    newGame();
    for (int i = 0; i < 4; i++) {
      // An undeployed enemy past the right wall comes back at 6 a tick, so 10000 takes over 1600
      // ticks, far more than any test runs.
      canvas.enemies[i].move(10000, 0);
    }
  }

  /** Stands an enemy on the floor at x. */
  static Rat place(int i, int x) {
    Rat rat = canvas.enemies[i];
    // Same height as reset uses: levelHeight - 32 - spriteHeight.
    rat.setPosition(x, FLOOR - rat.spriteHeight);
    return rat;
  }

  /** The colour drawn at x, y. */
  static int pixel(int x, int y) {
    int[] rgb = new int[1];
    screen.getRGB(rgb, 0, 1, x, y, 1, 1);
    // Drops the alpha byte so colours compare as plain RGB.
    return rgb[0] & 0xFFFFFF;
  }

  // The start, the tick, the title screen and the level

  @Test
  public void startLoadsTheGameAndShowingTheCanvasRunsTheLoop() throws Exception {
    // tileImages has one slot a tile, so tiles.png holds two 16x16 tiles.
    assertEquals(2, LayerTask.tileImages.length);
    assertEquals(0, canvas.player.kind);
    assertEquals(40, canvas.enemies[0].spriteWidth);
    assertEquals(48, canvas.enemies[3].spriteWidth);
    assertNotNull(RatsGameCanvas.sounds[2]);
    RatsGameCanvas.gameState = 0;
    int x = canvas.walker.getX();
    // While shown, the timer ticks every 50 ms, so the walker moves; after hide its x must stay
    // put.
    display.setCurrent(canvas);
    Thread.sleep(500);
    hide();
    assertTrue(x != canvas.walker.getX());
    x = canvas.walker.getX();
    Thread.sleep(200);
    assertEquals(x, canvas.walker.getX());
  }

  @Test
  public void repaintTaskDrawsTheLevelWithItsTextLine() {
    alone();
    new RepaintTask(canvas).run();
    assertEquals(0x203040, pixel(200, 100));
    assertEquals(0x6070A0, pixel(canvas.player.getX() + 32, FLOOR - 1));
    boolean text = false;
    // The text line is drawn from x 20 at y 2, so row 8 crosses its glyphs.
    for (int x = 20; x < 120; x++) {
      text |= pixel(x, 8) == 0xFFFFFF;
    }
    assertTrue(text);
  }

  @Test
  public void titleAnimatesItsDecorationsAndFireStartsLevelOne() {
    newGame();
    canvas.idler.setLevelZones(-1);
    RatsGameCanvas.gameState = 0;
    int frame = canvas.idler.getFrame();
    // Starting low at the screen width and high at 0 lets the first x replace both.
    int low = 240;
    int high = 0;
    for (int i = 0; i < 151; i++) {
      tick(0, 1);
      low = Math.min(low, canvas.walker.getX());
      high = Math.max(high, canvas.walker.getX());
      assertEquals(256 - 32, canvas.walker.getY());
    }
    assertTrue(frame != canvas.idler.getFrame());
    // The walker turns left once x + 96 >= 240, that is x >= 144, and a left turn steps it 48
    // right, so its right edge high + 48 reaches 240 but stays under 260.
    assertTrue((low <= 48) && (high + 48 >= 240) && (high + 48 < 260));
    tick(FIRE, 1);
    assertEquals(1, RatsGameCanvas.gameState);
    assertEquals(1, canvas.level);
  }

  @Test
  public void levelFloorIsDrawnWhereTheRatsStand() {
    alone();
    tick(0, 1);
    assertEquals(FLOOR, canvas.player.getY() + canvas.player.spriteHeight);
    // Column 0 holds the wall tile, so the floor check starts at x 16; FLOOR + 8 is the middle of
    // the floor row.
    for (int x = 16; x < 240; x += 16) {
      assertEquals(0x406030, pixel(x, FLOOR + 8));
    }
    assertEquals(0x203040, pixel(100, FLOOR - 8));
  }

  // The player's moves and attack

  @Test
  public void arrowsWalkAndSpeedUpDownDucksUpJumpsAndLands() {
    alone();
    tick(RIGHT, 12);
    int x = canvas.player.getX();
    tick(LEFT, 6);
    assertTrue(canvas.player.getX() < x);
    tick(RIGHT, 2);
    x = canvas.player.getX();
    tick(RIGHT, 1);
    int step = canvas.player.getX() - x;
    tick(RIGHT, 1);
    // The second step right is longer than the first, showing the walk speeding up.
    assertTrue(canvas.player.getX() - x - step > step);
    tick(0, 6);
    tick(DOWN, 1);
    assertEquals(2, canvas.player.state);
    assertTrue(canvas.player.ducking);
    tick(UP, 2);
    assertTrue(canvas.player.jumping);
    tick(0, 2);
    assertTrue(canvas.player.getY() + canvas.player.spriteHeight < FLOOR);
    tick(0, 20);
    assertEquals(0, canvas.player.state);
    assertEquals(FLOOR, canvas.player.getY() + canvas.player.spriteHeight);
  }

  @Test
  public void wallsStopThePlayer() {
    alone();
    tick(LEFT, 60);
    assertTrue(canvas.player.getX() + 16 >= 16);
    tick(RIGHT, 80);
    assertTrue(canvas.player.getX() + 48 <= 240);
    assertTrue(canvas.player.getX() > 150);
  }

  @Test
  public void runningJumpOnlyWhileTheGlowShows() {
    alone();
    tick(RIGHT, 2);
    tick(UP | RIGHT, 1);
    assertTrue(canvas.player.jumping);
    // Seventy ticks pass tick 60, where ticks < 60 turns the glow off.
    tick(0, 70);
    assertFalse(RatsGameCanvas.powerGlowSprite.isVisible());
    tick(RIGHT, 2);
    tick(UP | RIGHT, 1);
    assertFalse(canvas.player.jumping);
  }

  @Test
  public void fireShowsTheHitEffectAndHitsOneEnemyASwing() {
    alone();
    int x = canvas.player.getX();
    Rat a = place(0, x + 40);
    Rat b = place(1, x + 44);
    tick(FIRE, 1);
    assertEquals(0xFFFFFF, pixel(x + 40, canvas.player.getY() + 20));
    assertTrue(Rat.hurt);
    tick(FIRE, 3);
    // The attack loop stops once Rat.hurt is set, so one swing downs exactly one of the two.
    assertTrue((a.state == 5) != (b.state == 5));
    tick(0, 2);
    tick(FIRE, 1);
    assertEquals(5, a.state);
    assertEquals(5, b.state);
  }

  @Test
  public void noAttackInTheAirAndFireWhileFallingStomps() {
    alone();
    tick(UP, 1);
    tick(FIRE, 1);
    assertFalse(canvas.player.startAttack(FIRE, true));
    tick(0, 4);
    assertEquals(4, canvas.player.state);
    tick(FIRE, 1);
    assertEquals(6, canvas.player.state);
    assertTrue(pixel(canvas.player.getX() + 40, canvas.player.getY() + 20) != 0xFFFFFF);
    tick(0, 20);
    assertEquals(FLOOR, canvas.player.getY() + canvas.player.spriteHeight);
  }

  // The enemies

  @Test
  public void glowKeepsTheEnemiesAwayThenTheyClingAndRideThePlayer() {
    alone();
    Rat rat = place(0, canvas.player.getX() + 60);
    tick(0, 1);
    assertEquals(0xFFF080, pixel(canvas.player.getX() - 4, canvas.player.getY()));
    // newGame's keyless tick was tick 1 and the tick above tick 2, so these 58 run to tick 60, the
    // first without the glow.
    for (int i = 0; i < 58; i++) {
      tick(0, 1);
      assertFalse(rat.deployed);
    }
    assertFalse(RatsGameCanvas.powerGlowSprite.isVisible());
    for (int i = 0; (i < 100) && !rat.deployed; i++) {
      tick(0, 1);
    }
    assertTrue(rat.deployed);
    assertEquals(1, canvas.ratsClinging);
    int offset = rat.getX() - canvas.player.getX();
    tick(RIGHT, 10);
    assertEquals(offset, rat.getX() - canvas.player.getX());
  }

  @Test
  public void clingingRatsDrainTheEnergyAndAKnockedOffOneFreesItsSlot() {
    alone();
    tick(0, 60);
    int x = canvas.player.getX();
    place(0, x + 50);
    place(3, x + 70);
    for (int i = 0; (i < 100) && (canvas.ratsClinging < 2); i++) {
      tick(0, 1);
    }
    assertEquals(2, canvas.ratsClinging);
    int energy = canvas.player.energy;
    tick(0, 10);
    // Ten ticks hold two multiples of 5, and each takes 2 for two clinging rats: 2 x 2 = 4; with
    // one left, ten more ticks take 2, for 6 in all.
    assertEquals(energy - 4, canvas.player.energy);
    tick(FIRE, 1);
    assertEquals(1, canvas.ratsClinging);
    tick(0, 10);
    assertEquals(energy - 6, canvas.player.energy);
  }

  @Test
  public void aHitEnemyDiesBlinksAndComesBackFromTheRightOntoTheFloor() {
    alone();
    Rat rat = place(0, canvas.player.getX() + 40);
    tick(FIRE, 1);
    assertEquals(5, rat.state);
    int x = rat.getX();
    boolean blinked = false;
    for (int i = 0; (i < 30) && (rat.state == 5); i++) {
      tick(0, 1);
      blinked |= !rat.isVisible();
    }
    assertTrue(blinked);
    assertTrue(rat.isVisible());
    assertTrue(rat.getX() > 240);
    assertEquals(x + 250, rat.getX());
    tick(0, 300);
    assertTrue(rat.getX() + 30 <= 240);
    // Back in the arena it either clings to the player or stands on the floor.
    assertTrue(rat.deployed || (rat.getY() + rat.spriteHeight == FLOOR));
  }

  // The player's death, the new game and the levels

  @Test
  public void energyGoneKillsThePlayerOnceThenTheTitleAndANewGameStartClean() {
    alone();
    tick(0, 60);
    place(0, canvas.player.getX() + 50);
    for (int i = 0; (i < 400) && (canvas.player.state != 5); i++) {
      tick(0, 1);
    }
    assertEquals(5, canvas.player.state);
    assertEquals(1, canvas.ratsClinging);
    int frame = canvas.player.getFrame();
    tick(FIRE, 1);
    // In the death state FIRE only advances the frame: updateLevel skips the attack while state is
    // 5.
    assertEquals(frame + 1, canvas.player.getFrame());
    tick(0, 20);
    assertEquals(0, RatsGameCanvas.gameState);
    newGame();
    assertEquals(50, canvas.player.energy);
    assertEquals(0, canvas.ratsClinging);
    for (int i = 0; i < 4; i++) {
      assertFalse(canvas.enemies[i].deployed);
      assertTrue(canvas.enemies[i].getX() > 240);
    }
  }

  @Test
  public void theLevelGoesUpAtTheKillCountAndNotBefore() {
    alone();
    // Two kills short, so the second hit reaches RATS_PER_LEVEL, raising the level once and
    // zeroing the count.
    canvas.ratsKilled = RatsGameCanvas.RATS_PER_LEVEL - 2;
    for (int kill = 0; kill < 2; kill++) {
      assertEquals(1, canvas.level);
      // A different enemy each pass, since the first one is still dying.
      place(kill, canvas.player.getX() + 40);
      tick(FIRE, 1);
      tick(0, 5);
    }
    assertEquals(2, canvas.level);
    assertEquals(0, canvas.ratsKilled);
  }

  // The rules the jobs rest on

  @Test
  public void tileMapRefusesBadTilesAndTilesetsAndClipsItsDrawing() {
    TileMap map = new TileMap(20, 25, 16, 16);
    try {
      // Column 20 is one past the last column of a 20-column grid.
      map.setTile(20, 0, 1);
      assertTrue(false);
    } catch (IndexOutOfBoundsException e) {
      // outside the grid
    }
    try {
      map.setTile(0, 0, LayerTask.tileCount + 1);
      assertTrue(false);
    } catch (IndexOutOfBoundsException e) {
      // no such tile
    }
    Image tiles = LayerTask.tilesImage;
    // A width of 24 is not a multiple of 16; the finally puts the shared tileset back for the
    // other tests.
    LayerTask.tilesImage = Image.createImage(24, 16);
    try {
      new TileMap(1, 1, 16, 16);
      assertTrue(false);
    } catch (IllegalArgumentException e) {
      // not a multiple of 16
    } finally {
      LayerTask.tilesImage = tiles;
    }
    for (int column = 0; column < 20; column++) {
      map.setTile(column, 20, 1);
      map.setTile(column, 21, 1);
    }
    // from the clip's column 2, at most 16 columns and 21 rows
    Image image = Image.createImage(320, 400);
    // Drawn from x 32 into a new mutable image, which MIDP fills white, so undrawn pixels read
    // 0xFFFFFF.
    map.paint(image.getGraphics(), 32, 0);
    int[] rgb = new int[5];
    // Samples: x 8 lies left of the map; x 40 is map column 0; x 280 is column (280 - 32) / 16 =
    // 15; x 296 is column 16, past the 16 drawn; y 336 is row 21, past the 21 drawn.
    image.getRGB(rgb, 0, 1, 8, 20 * 16, 1, 1);
    image.getRGB(rgb, 1, 1, 40, 20 * 16, 1, 1);
    image.getRGB(rgb, 2, 1, 17 * 16 + 8, 20 * 16, 1, 1);
    image.getRGB(rgb, 3, 1, 18 * 16 + 8, 20 * 16, 1, 1);
    image.getRGB(rgb, 4, 1, 40, 21 * 16, 1, 1);
    assertEquals(0x406030, rgb[1] & 0xFFFFFF);
    assertEquals(0x406030, rgb[2] & 0xFFFFFF);
    assertEquals(0xFFFFFF, rgb[0] & rgb[3] & rgb[4] & 0xFFFFFF);
  }

  @Test
  public void keyBitsChooseTheMoveAndFireWinsOverTheOthers() {
    alone();
    Rat player = canvas.player;
    // With FIRE and LEFT both down the attack is chosen, state 6, and handleKeys returns false, so
    // the level goes on.
    assertFalse(player.handleKeys(FIRE | LEFT));
    assertEquals(6, player.state);
    // Six ticks let the swing end before the single-key checks.
    tick(0, 6);
    player.handleKeys(DOWN);
    assertEquals(2, player.state);
    player.handleKeys(UP);
    assertEquals(0, player.state);
    player.handleKeys(LEFT);
    assertEquals(1, player.state);
  }
}
