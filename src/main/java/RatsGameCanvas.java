import java.util.Timer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The game's full-screen canvas. Loads the art and sounds, and runs the title
 * screen and the levels one tick at a time: the rats' logic, then the drawing.
 */
final class RatsGameCanvas extends GameCanvas {

  /** Size of the screen. */
  static int screenWidth;
  static int screenHeight;

  /** Height of a level; its floor's top is 32 above it. */
  static int levelHeight = 320;

  /** Sounds play only while it is above 0. */
  static int volumeLevel = 1;

  /** [0]: a level starts; [1]: an enemy is hit or dies; [2]: the player dies. */
  static Player[] sounds = new Player[3];

  /** The glow on the player for the first seconds of each life. */
  static Sprite powerGlowSprite;

  /** The player's hit effect. */
  static Sprite hitSprite;

  /** The screen that is up: 0 the title, 1 a level. */
  static int gameState;

  /** The canvas's own graphics, shown by flushGraphics(). */
  static Graphics graphics;

  /** Rats killed in a level before the next level starts. */
  static final int RATS_PER_LEVEL = 10;

  // The rats: the player, the four enemies and the title's decorations
  Rat player;
  Rat[] enemies = new Rat[4];
  Rat idler;
  Rat walker;
  private boolean walkerRight;

  /** Number of rats clinging to the player now: the next one's slot. */
  int ratsClinging;

  // Progress: the level, the rats killed in it, the ticks of this life
  int level;
  int ratsKilled;
  int ticks;

  private TileMap map;
  private RevengeOfTheRats midlet;
  private Timer timer;

  /**
   * Creates the full-screen canvas for the given MIDlet.
   */
  RatsGameCanvas(RevengeOfTheRats midlet) {
    // The true argument suppresses key events, so keys reach the game only through getKeyStates().
    super(true);
    this.midlet = midlet;
    setFullScreenMode(true);
    screenWidth = getWidth();
    screenHeight = getHeight();
    graphics = getGraphics();
  }

  /**
   * Loads the tileset, the level's map, the sprites and the sounds, then puts
   * up the title screen.
   */
  void loadAssets() {
    try {
      LayerTask.tilesImage = Image.createImage("/tiles.png");
      // Tiles are cut 16x16, row by row. A 48x32 tileset gives 3 tiles a row and 6 tiles in all.
      LayerTask.tilesPerRow = LayerTask.tilesImage.getWidth() / 16;
      LayerTask.tileCount = LayerTask.tilesPerRow * (LayerTask.tilesImage.getHeight() / 16);
      LayerTask.tileImages = new Image[LayerTask.tileCount];
      map = new TileMap(16, 21, 16, 16);
      // Tile 2 fills column 0 down the whole level height, 320 / 16 = 20 rows.
      for (int i = 0; i < levelHeight / 16; i++) {
        map.setTile(0, i, 2);
      }
      // Tile 1 fills row (320 - 32) / 16 = 18 from column 1 on, so the floor's top is at y 288,
      // where reset() stands the rats.
      for (int i = 1; i < 16; i++) {
        map.setTile(i, (levelHeight - 32) / 16, 1);
      }

      player = new Rat(Image.createImage("/player.png"), 64, 98, 0, this);
      Image narrow = Image.createImage("/rat40.png");
      Image wide = Image.createImage("/rat48.png");
      for (int i = 0; i < 4; i++) {
        // Enemies 0 and 1 use the 40-wide frames, and enemies 2 and 3 the 48-wide ones.
        enemies[i] = (i < 2) ? new Rat(narrow, 40, 24, i + 1, this)
                : new Rat(wide, 48, 24, i + 1, this);
      }
      Image decoration = Image.createImage("/deco.png");
      idler = new Rat(decoration, 48, 32, -10, this);
      // 256 - 32 stands the 32-high decoration on the title's strip at y 256.
      idler.setPosition(60, 256 - 32);
      walker = new Rat(decoration, 48, 32, -1, this);
      walker.setPosition(130, 256 - 32);
      powerGlowSprite = new Sprite(Image.createImage("/glow.png"));
      powerGlowSprite.setVisible(false);
      hitSprite = new Sprite(Image.createImage("/hit.png"));

      String[] names = {"/start.wav", "/hit.wav", "/death.wav"};
      for (int i = 0; i < 3; i++) {
        sounds[i] = Manager.createPlayer(getClass().getResourceAsStream(names[i]), "audio/x-wav");
        // Every sound is realized here, so start() during a tick has fewer steps left to take.
        sounds[i].realize();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    showTitle();
  }

  /**
   * Starts the game loop when the canvas is shown.
   */
  protected void showNotify() {
    // A cancelled Timer takes no more tasks, so each show needs a new one. The 50 ms period gives
    // 20 ticks a second.
    timer = new Timer();
    timer.schedule(new RepaintTask(this), 0, 50);
  }

  /**
   * Stops the game loop when the canvas is hidden.
   */
  protected void hideNotify() {
    timer.cancel();
  }

  /**
   * One tick of the screen that is up: its logic, then its drawing.
   */
  void update() {
    // The keys are read once a tick, so both screens see the same key bits.
    int keys = getKeyStates();
    // The whole screen is cleared each tick before either screen draws over it.
    graphics.setColor(0x203040);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    if (gameState == 0) {
      updateTitle(keys);
    } else {
      updateLevel(keys);
    }
  }

  /**
   * Puts up the title screen in the level -1 arena.
   */
  private void showTitle() {
    gameState = 0;
    idler.setLevelZones(-1);
  }

  /**
   * The title screen: two decoration rats, and FIRE starts a new game.
   */
  private void updateTitle(int keys) {
    if ((keys & FIRE_PRESSED) != 0) {
      startGame();
      return;
    }
    idler.handleKeys(0);
    // a decoration that turns left steps a width to the right
    if (walker.getX() + 2 * walker.spriteWidth >= screenWidth) {
      walkerRight = false;
    } else if (walker.getX() <= 48) {
      walkerRight = true;
    }
    walker.handleKeys(walkerRight ? RIGHT_PRESSED : LEFT_PRESSED);

    graphics.setColor(0x406030);
    graphics.fillRect(16, 256, screenHeight, 16);
    idler.paint(graphics);
    walker.paint(graphics);
    graphics.setColor(0xFFFFFF);
    graphics.drawString("Revenge of the Rats", screenWidth / 2, 60, Graphics.TOP | Graphics.HCENTER);
    // level keeps its last value after a game ends, so this line shows only once a game has been
    // played.
    if (level > 0) {
      graphics.drawString("Level reached: " + level, screenWidth / 2, 100, Graphics.TOP | Graphics.HCENTER);
    }
    graphics.drawString("Press FIRE to start", screenWidth / 2, 285, Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * Starts a new game at level 1: every rat lets go and is reset, with full
   * energy and the glow on.
   */
  private void startGame() {
    level = 1;
    ratsKilled = 0;
    ratsClinging = 0;
    ticks = 0;
    player.setLevelZones(level);
    reset(player, 20);
    for (int i = 0; i < 4; i++) {
      reset(enemies[i], 0);
    }
    // The level's logic runs only from the next tick, after every rat has been reset.
    gameState = 1;
    try {
      if (volumeLevel > 0) {
        sounds[0].start();
      }
    } catch (MediaException e) {
      e.printStackTrace();
    }
  }

  /**
   * Lets a rat go, stands it on the floor at x and resets it through
   * updatePosition, which moves an enemy past the right wall.
   */
  private void reset(Rat rat, int x) {
    rat.deployed = false;
    rat.jumping = false;
    // Its feet land on the floor's top, 320 - 32 = 288.
    rat.setPosition(x, levelHeight - 32 - rat.spriteHeight);
    rat.updatePosition();
  }

  /**
   * A tick of the level: the player's energy and moves, the enemies, the
   * drawing, then the player's attack.
   */
  private void updateLevel(int keys) {
    ticks++;
    // At 20 ticks a second, the glow lasts the first 3 seconds of a life.
    powerGlowSprite.setVisible(ticks < 60);
    // This is skipped in state 5, so the drain and die() run only once a death.
    if (player.state != 5) {
      // clinging rats drain the energy, faster when there are more of them
      if (ticks % 5 == 0) {
        player.energy -= ratsClinging;
      }
      if (player.energy <= 0) {
        player.die();
        midlet.vibrate(500);
      }
    }
    if (player.handleKeys(keys)) {
      showTitle();
      return;
    }
    for (int i = 0; i < 4; i++) {
      Rat rat = enemies[i];
      if ((!rat.deployed) && (rat.state != 5)
              && (rat.getX() + rat.spriteWidth * 3 / 4 > screenWidth)) {
        // past the right wall there is no floor: bring it in along the floor line
        rat.move(-6, 0);
      } else {
        rat.updateState(player.getX(), powerGlowSprite.isVisible());
      }
      if ((rat.state == 5) && (rat.blinkTimer >= 10)) {
        // its death frames and blinks are over: back in from the right
        reset(rat, rat.getX());
      }
    }

    // Drawing runs back to front: the map, the glow, the player, then the enemies over them.
    map.paint(graphics, 0, 0);
    powerGlowSprite.setPosition(player.getX() - 8, player.getY() - 8);
    powerGlowSprite.paint(graphics);
    player.paint(graphics);
    for (int i = 0; i < 4; i++) {
      enemies[i].paint(graphics);
    }
    graphics.setColor(0xFFFFFF);
    graphics.drawString("Energy " + player.energy + "  Level " + level, 20, 2, Graphics.TOP | Graphics.LEFT);

    if (((keys & FIRE_PRESSED) != 0) && (player.state != 5) && player.startAttack(keys, true)) {
      // one enemy in reach a swing
      for (int i = 0; (i < 4) && (!Rat.hurt); i++) {
        Rat rat = enemies[i];
        if ((rat.state != 5) && rat.collidesWith(hitSprite, false)) {
          if (rat.deployed) {
            // A clinging rat that is hit frees its slot, so the drain drops by one.
            ratsClinging--;
          }
          rat.startAttack(keys, true);
          // At the 10th kill the count restarts at 0, and the next level's zones are set.
          if (++ratsKilled == RATS_PER_LEVEL) {
            ratsKilled = 0;
            level++;
            player.setLevelZones(level);
          }
        }
      }
    }
  }

}
