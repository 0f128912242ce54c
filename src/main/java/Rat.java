/*
 * Each rat is a MIDP Sprite that serves as the player (kind 0), an enemy (kind above 0) or a
 * decoration (kind below 0), and each tick moves it through an integer state: 0 standing, 1 moving
 * or jumping, 2 crouching, 4 falling, 5 dying, 6 attacking. The player is driven by handleKeys
 * with the canvas key bitmask. Enemies are driven by updateState, which turns their distance from
 * the player into synthetic key presses and feeds them to the same handleKeys. All movement is
 * blocked by the static zone arrays, so setLevelZones must run before any rat moves, and its last
 * call sets the zones for every rat. An enemy that reaches the player becomes deployed and from
 * then on copies the player's position plus a per-slot offset.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Represents a rat creature in the game. Handles movement, climbing,
 * attacking, collision detection, and animation for both the player-controlled
 * rat and enemy rat spawns.
 *
 */
final class Rat extends Sprite {

  /** Set when an enemy rat has been hit. */
  static boolean hurt;

  /** Non-zero while the player's airborne attack is in progress. */
  private static int airAttack;

  // State
  /** Energy, reset to 50; the rat dies once it is zero. */
  int energy = 50;
  /** Current behavioral state (idle, moving, attacking, etc.). */
  int state;

  // Transform
  private boolean facingRight;
  boolean attacking;
  /**
   * True while an enemy clings to the player; its position is then computed from game.player plus
   * offsetX and offsetY instead of its own movement.
   */
  public boolean deployed;

  // Jumping
  private boolean stomping;
  /**
   * True only during the climb part of a jump; walkInDirection ends it after three climb steps or
   * when the head hits a zone, and then switches to falling state 4.
   */
  boolean jumping;
  /**
   * Read by playAction to pick the crouching attack and by updateState to shift clinging rats.
   */
  public boolean ducking;
  /**
   * Indexes climbOffsets; only entries 0 to 2 are used because the climb ends when this reaches 3,
   * so a full climb rises 18 + 6 + 5 = 29 pixels.
   */
  private int climbStep = 0;
  /** Upward step sizes while climbing. */
  private int[] climbOffsets = {18, 6, 5, 3, 1};

  // Movement
  private int stepIndex = 0;
  /**
   * Pixels moved per tick, indexed by stepIndex, so a walk speeds up 1, 3, 6 as stepIndex climbs
   * and is held at the last entry.
   */
  private int[] walkOffsets = {0, 1, 3, 6};
  /**
   * Grows by 2 each tick while falling or stomping, so three ticks drop 2 + 4 + 6 = 12 pixels;
   * reset to 0 on landing.
   */
  private int fallSpeed = 0;

  // Animation frame sequences
  public int[] idleFrames = {0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1};
  /**
   * The death animation counts as finished once getFrame reaches this length minus one; die()
   * swaps in shorter sequences for enemies.
   */
  private int[] deathFrames = {15, 16, 16, 17, 17, 18, 18};
  private int[] walkFrames = {4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9};
  private int[] crouchFrames = {2, 2, 3, 3};
  private int[] landFrames = {12};
  private int[] jumpFrames = {10, 11, 12};
  private int[] fallFrames = {13, 13, 14, 14};
  /**
   * After an enemy attaches, the parity of game.ratsClinging picks this sequence or
   * pounceFramesRight.
   */
  private int[] pounceFramesLeft = {11, 11, 11, 12, 12, 12};
  private int[] pounceFramesRight = {9, 9, 9, 10, 10, 10};

  // Dimensions
  int spriteWidth;
  /**
   * Together with spriteWidth this sets the box used by findZone and overlaps and places the rat
   * on a zone's top edge.
   */
  int spriteHeight;

  /**
   * Rat type: 0 = player, > 0 = NPC enemy, < 0 = static decoration.
   */
  int kind;
  /**
   * Step limit chosen by the rat's kind.
   */
  int stepLimit;

  // Set while the attack animation plays
  private boolean hitGround;

  // Offset from the player while attached to it
  private int offsetX;
  /**
   * Fixed at attach time to the player's Y plus the table entry, so a clinging rat does not follow
   * the player's later vertical moves except for the airborne lift in the follow code.
   */
  private int offsetY;
  /**
   * Indexed by the number of rats already clinging, so the first attached rat sits 25 right of the
   * player's X and the second 40 right.
   */
  private int[] offsetsXTable = {25, 40, 32, 35};
  /**
   * Added to the player's Y at attach time: 80 for the first clinging rat, 65 for the second.
   */
  private int[] offsetsYTable = {80, 65, 45, 35};

  // Reference to the game canvas
  private RatsGameCanvas game;

  /** X positions of collision zones. */
  private static int[] zoneX;
  /** Y positions of collision zones. */
  private static int[] zoneY;
  /** Widths of collision zones. */
  private static int[] zoneW;
  /** Heights of collision zones. */
  private static int[] zoneH;

  /** Timer that drives the death-blink animation. */
  int blinkTimer;

  /**
   * Creates a new rat.
   */
  Rat(Image img, int width, int height, int kind,
          RatsGameCanvas owner) {
    // The image is cut into width by height frames that the frame sequences below refer to.
    super(img, width, height);

    // Store the kind for kind of behavior
    this.kind = kind;

    // Set size
    this.spriteWidth = width;
    this.spriteHeight = height;

    // Init orientation
    this.facingRight = true;

    // Not crouching
    this.ducking = false;

    // Configure items that differ for NPC rats
    if (kind > 0) {
      // NPC: use 4-frame idle loop
      idleFrames = new int[]{0, 0, 0, 0};
      // Field initializers build fresh arrays for each rat, so this edit affects only this
      // instance.
      landFrames[0] = 0;
      crouchFrames[0] = 1;

      // Default for all enemies; kinds 1 to 4 lower it to 3 in the switch below.
      stepLimit = 4;

      // Kinds 1 to 4 get their own walk and jump sequences; any other positive kind keeps the
      // defaults.
      switch (kind) {
        case 1:
        case 2:
        case 3:
        case 4: {
          stepLimit = 3;
          walkFrames = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4};
          jumpFrames = new int[]{8, 9, 9, 10};
          break;
        }
      }
    } else if (kind < 0) {
      // Decoration: simple 2-frame idle or a longer idle loop
      if (kind == -10) {
        // Kind -10 only toggles between two frames; every other decoration kind gets the longer
        // idle and walk loops.
        idleFrames = new int[]{0, 1};
      } else {
        landFrames[0] = 0;
        idleFrames = new int[]{3, 3, 3, 4, 4};
        walkFrames = new int[]{4, 5, 6, 7, 8, 9};
      }
    }

    // Start idle
    this.state = 0;
    setFrameSequence(idleFrames);

    // Kept so that deployed and enemy rats can read game.player and game.ratsClinging.
    this.game = owner;
  }

  /**
   * Sets collision zones for the current level.
   */
  final void setLevelZones(int level) {
    // Each case builds three zones: a left wall, a right wall and a floor strip. Level -1 puts the
    // walls at x 32 and x screenHeight - 32, each 16 wide and levelHeight tall, with a 16-tall
    // floor at y 256. Levels 1 to 4 and every other level share the same layout: a 16-wide wall at
    // x 0 that is 900 tall, another 16-wide wall at x screenWidth, and a floor at levelHeight - 32
    // that spans screenWidth.
    switch (level) {
      case -1:
        int[] zx1 = {32, RatsGameCanvas.screenHeight - 32, 16};
        int[] zy1 = {0, 0, 256};
        int[] zw1 = {16, 16, RatsGameCanvas.screenHeight};
        int[] zh1 = {RatsGameCanvas.levelHeight, RatsGameCanvas.levelHeight, 16};
        // The arrays are static, so this replaces the zones for every rat at once.
        zoneX = zx1;
        zoneY = zy1;
        zoneW = zw1;
        zoneH = zh1;
        break;
      case 1:
      case 2:
      case 3:
      case 4:
        int[] zx2 = {0, RatsGameCanvas.screenWidth, 16};
        int[] zy2 = {0, 0, RatsGameCanvas.levelHeight - 32};
        int[] zw2 = {16, 16, RatsGameCanvas.screenWidth};
        int[] zh2 = {900, RatsGameCanvas.levelHeight, 16};
        zoneX = zx2;
        zoneY = zy2;
        zoneW = zw2;
        zoneH = zh2;
        break;
      default: {
        int[] zx3 = {0, RatsGameCanvas.screenWidth, 16};
        int[] zy3 = {0, 0, RatsGameCanvas.levelHeight - 32};
        int[] zw3 = {16, 16, RatsGameCanvas.screenWidth};
        int[] zh3 = {900, RatsGameCanvas.levelHeight, 16};
        zoneX = zx3;
        zoneY = zy3;
        zoneW = zw3;
        zoneH = zh3;
      }
    }
    // Also makes this rat visible, which matters after a death blink has left it hidden.
    setVisible(true);
  }

  /**
   * Finds which collision zone the rat overlaps with, if any.
   */
  private int findZone() {
    // The test box is the middle half of the sprite across its full height; a 40-wide rat at x 100
    // tests x 110 to 130.
    int vx = spriteWidth / 4;
    int vl = getX() + vx;
    int vr = vl + (spriteWidth / 2);
    int vt = getY();
    int vb = vt + spriteHeight;

    // Scanning from the last zone back means that where zones overlap, the highest index is
    // reported, which in these layouts is the floor.
    for (int i = zoneX.length - 1; i >= 0; i--) {
      int ox = zoneX[i];
      int oy = zoneY[i];
      int oL = ox + zoneW[i];
      int oB = oy + zoneH[i];
      // Strict comparisons mean edges that only touch do not count, so a rat standing with its
      // bottom exactly on a zone's top is not inside it.
      if ((ox < vr) && (oy < vb) && (oL > vl) && (oB > vt)) {
        return i;
      }
    }

    // -1 means no zone overlaps, so the move that was just tried can stand.
    return -1;
  }

  /**
   * Keeps a deployed rat attached to the player, otherwise resets it to idle
   * and moves enemy rats forward.
   */
  final void updatePosition() {
    // Energy is reset to 50 on every call, for deployed and undeployed rats alike.
    this.energy = 50;

    if (deployed) {
      nextFrame();

      // While the player climbs or falls, the clinging rat is drawn 10 pixels left and 35 pixels
      // up.
      if ((game.player.jumping) || (game.player.state == 4)) {
        setPosition(game.player.getX() + offsetX - 10, offsetY - 35);
      } else if (game.player.state == 6) {
        setPosition(game.player.getX() + offsetX + 10, offsetY);
      } else if (game.player.facingRight) {
        setPosition(game.player.getX() + offsetX, offsetY);
      } else {
        setPosition(game.player.getX() + offsetX, offsetY);
      }
    } else {
      // An undeployed rat is turned back to face right, reset to idle and, if it is an enemy,
      // shown again and pushed right by an amount set by its kind.
      if (!facingRight) {
        setTransform(Sprite.TRANS_NONE);
        facingRight = true;
      }
      this.state = 0;
      setFrameSequence(idleFrames);
      // Kind 1 moves 250 pixels, kind 2 300, kind 3 350 and kind 4 450; other enemy kinds are
      // shown but do not move.
      if (kind > 0) {
        setVisible(true);
        switch (kind) {
          case 1:
            setPosition(getX() + 250, getY());
            break;
          case 2:
            setPosition(getX() + 300, getY());
            break;
          case 3:
            setPosition(getX() + 350, getY());
            break;
          case 4:
            setPosition(getX() + 450, getY());
            break;
        }
      }
    }
  }

  /**
   * Kills the rat, playing death animation and sound.
   */
  final void die() {
    // Enemies only change state, sound and frames here; energy and the static flags are left to
    // the caller.
    if (kind > 0) {
      state = 5;
      try {
        // The sound starts only when volume is above zero and sounds[2] is not already playing.
        if ((RatsGameCanvas.volumeLevel > 0)
                && (RatsGameCanvas.sounds[2].getState() != Player.STARTED)) {
          RatsGameCanvas.sounds[1].start();
        }
      } catch (MediaException e) {
        e.printStackTrace();
      }
      // Kinds 1 to 4 pick a three-entry death sequence by frame width; other enemy kinds keep the
      // default deathFrames.
      switch (kind) {
        case 1:
        case 2:
        case 3:
        case 4:
          if (spriteWidth == 40) {
            deathFrames = new int[]{6, 6, 7};
            setFrameSequence(deathFrames);
            return;
          } else {
            deathFrames = new int[]{13, 14, 14};
            setFrameSequence(deathFrames);
          }
      }
    } else {
      // The player plays sounds[2] under the same volume and not-already-playing check.
      try {
        if ((RatsGameCanvas.volumeLevel > 0)
                && (RatsGameCanvas.sounds[2].getState() != Player.STARTED)) {
          RatsGameCanvas.sounds[2].start();
        }
      } catch (MediaException e) {
        e.printStackTrace();
      }
      // A player who dies while climbing or falling is placed at levelHeight - 130 so the death
      // animation plays from that height.
      if ((jumping) || (state == 4)) {
        setPosition(getX(), RatsGameCanvas.levelHeight - 130);
      }

      state = 5;
      setFrameSequence(deathFrames);

      // Clearing the shared airAttack and hurt flags lets a later startAttack go ahead instead of
      // returning false.
      energy = 0;
      airAttack = 0;
      hurt = false;
      attacking = false;
    }
  }

  /**
   * Turns the rat to face the opposite direction.
   */
  private void turnAround() {
    // facingRight already holds the new direction when this runs. The move by spriteWidth makes up
    // for the shift setTransform causes by flipping about the reference pixel, and the loop then
    // nudges the rat one pixel at a time until it no longer overlaps a wall.
    if (facingRight) {
      if (this.kind == 0) {
        setTransform(Sprite.TRANS_NONE);
        move(-spriteWidth, 0);
        while (findZone() >= 0) {
          move(1, 0);
        }
      }
      // Rats that are not the player and now face right return without changing their transform.
      return;
    }
    setTransform(Sprite.TRANS_MIRROR);
    move(spriteWidth, 0);
    while (findZone() >= 0) {
      this.move(-1, 0);
    }
  }

  /**
   * Moves the rat in the given direction.
   */
  private void walkInDirection(boolean dir) {
    // A change of direction resets the speed ramp to 0 before turning.
    if (dir != facingRight) {
      facingRight = dir;
      stepIndex = 0;
      turnAround();
    }

    // The step is undone if it lands in a zone, so walls stop the rat without partial moves.
    if (dir) {
      move(walkOffsets[stepIndex], 0);
      if (findZone() >= 0) {
        move(-walkOffsets[stepIndex], 0);
      }
    } else {
      // Kind 1 at x 10 or less gets a right press injected first; this calls back into handleKeys,
      // which turns it around.
      if ((kind == 1) && (getX() <= 10)) {
        this.handleKeys(GameCanvas.RIGHT_PRESSED);
      }
      move(-walkOffsets[stepIndex], 0);
      if (findZone() >= 0) {
        move(walkOffsets[stepIndex], 0);
      }
    }

    if (jumping) {
      // After three climb steps the jump ends and the rat starts falling with fallSpeed 0.
      if (climbStep >= 3) {
        jumping = false;
        climbStep = 0;
        fallSpeed = 0;
        state = 4;
        setFrameSequence(landFrames);
        return;
      }
      move(0, -climbOffsets[climbStep]);
      int zone;
      // When the head hits a zone the rat is placed just under that zone's bottom edge and begins
      // to fall.
      if ((zone = findZone()) >= 0) {
        setPosition(getX(), zoneY[zone] + zoneH[zone]);
        jumping = false;
        climbStep = 0;
        fallSpeed = 0;
        state = 4;
        setFrameSequence(landFrames);
        return;
      }
      climbStep++;
    } else {
      // On the ground the rat is snapped on top of any zone it overlaps; otherwise it probes one
      // pixel down and keeps that pixel only if it is free, so it drifts down one pixel per step
      // until it touches the floor.
      int zone;
      if ((zone = findZone()) >= 0) {
        setPosition(getX(), zoneY[zone] - spriteHeight);
      } else {
        move(0, 1);
        if (findZone() >= 0) {
          move(0, -1);
        }
      }
    }
  }

  /**
   * Handles keyboard input for movement and animation.
   */
  final boolean handleKeys(int key) {
    // While dying, each call advances the death frames; after the last one the rat is hidden once,
    // shown once, and then true is returned to tell the caller the death has finished.
    if (this.state == 5) {
      if (getFrame() < deathFrames.length - 1) {
        nextFrame();
        blinkTimer = 0;
        return false;
      }
      if (blinkTimer >= 2) {
        return true;
      }
      if (blinkTimer % 2 == 0) {
        setVisible(false);
      } else {
        setVisible(true);
      }
      blinkTimer++;

      return false;
    }

    // Keys map to actions by priority: fire gives 6; up with left gives 4, up with right 5, up
    // alone 2; then left 0, right 1, down 3; no key gives -1. For example, up plus right plus down
    // gives 5.
    int action;
    if ((key & GameCanvas.FIRE_PRESSED) != 0) {
      action = 6;
    } else if ((key & GameCanvas.UP_PRESSED) != 0) {
      if ((key & GameCanvas.LEFT_PRESSED) != 0) {
        action = 4;
      } else if ((key & GameCanvas.RIGHT_PRESSED) != 0) {
        action = 5;
      } else {
        action = 2;
      }
    } else if ((key & GameCanvas.LEFT_PRESSED) != 0) {
      action = 0;
    } else if ((key & GameCanvas.RIGHT_PRESSED) != 0) {
      action = 1;
    } else if ((key & GameCanvas.DOWN_PRESSED) != 0) {
      action = 3;
    } else {
      action = -1;
    }

    // In the attack state a stomp falls faster each tick until it touches a zone, then lands idle
    // and clears the shared attack flags.
    if (state == 6) {
      if (stomping) {
        fallSpeed += 2;
        move(0, fallSpeed);
        int z;
        if ((z = findZone()) >= 0) {
          setPosition(getX(), zoneY[z] - spriteHeight);
          fallSpeed = 0;
          stepIndex = 0;
          state = 0;
          setFrameSequence(idleFrames);
          stomping = false;
          hurt = false;
          airAttack = 0;
        }
      } else {
        if ((kind == 0) && (action > 6) && (!hurt)) {
          playAction(action);
          return false;
        }
        // A normal attack ends when its sequence wraps back to frame 0.
        nextFrame();
        if (getFrame() == 0) {
          state = 0;
          hitGround = false;
          setFrameSequence(idleFrames);
          // Only the player clears the shared hurt and airAttack flags.
          if (kind == 0) {
            hurt = false;
            airAttack = 0;
          }
          return false;
        }
      }
    } else if ((!jumping) && (action >= 6)) {
      // Fire while falling starts the player's stomp: a single-frame sequence, and airAttack set
      // so startAttack refuses until landing.
      if (state == 4) {
        if (kind == 0) {
          stomping = true;
          airAttack = 1;
          setFrameSequence(new int[]{7});
          state = 6;
        }
      } else if (state != 6) {
        playAction(action);
      }
    } else {
      // Below, action is acted on according to the current state.
      switch (state) {
        case 0:
          //state is standing
          switch (action) {
            // Left or right from standing turns the rat if needed and starts the walk sequence
            // without moving on this tick.
            case 0:
              if (facingRight) {
                facingRight = false;
                stepIndex = 0;
                turnAround();
              }
              state = 1;
              setFrameSequence(walkFrames);
              break;
            case 1:
              if (!facingRight) {
                facingRight = true;
                stepIndex = 0;
                turnAround();
              }
              state = 1;
              setFrameSequence(walkFrames);
              break;
            case 2:
            case 4:
            case 5:
              ducking = false;
              if (!jumping) {
                if (key == 5) {
                  if (facingRight) {
                    facingRight = false;
                    stepIndex = 4;
                    turnAround();
                  }
                } else if (key == 4) {
                  if (!facingRight) {
                    facingRight = true;
                    stepIndex = 4;
                    turnAround();
                  }
                }
                // The jump starts in state 1; the climb itself happens over later ticks in
                // walkInDirection.
                state = 1;
                jumping = true;
                setFrameSequence(jumpFrames);
              }
              break;
            // Down from standing crouches; only this sets ducking to true.
            case 3:
              state = 2;
              ducking = true;
              setFrameSequence(crouchFrames);
              break;
            // With no usable key the idle animation simply advances.
            default:
              nextFrame();
          }
          break;
        case 1:
          switch (action) {
            // While airborne the rat keeps its current facing, holds stepIndex at 3 or below and
            // skips the walk frame; on the ground stepIndex ramps 0 to 1 to 2 to 3, moving 1, 3
            // and 6 pixels.
            case 1:
              if (jumping) {
                if (stepIndex > 3) {
                  stepIndex--;
                }
                ducking = false;
                walkInDirection(facingRight);
                return false;
              }
              stepIndex++;
              if (stepIndex >= walkOffsets.length) {
                stepIndex = walkOffsets.length - 1;
              }
              ducking = false;
              walkInDirection(true);
              nextFrame();
              break;
            case 0:
              if (jumping) {
                if (stepIndex > 3) {
                  stepIndex--;
                }
                ducking = false;
                walkInDirection(facingRight);

                return false;
              }
              stepIndex++;
              if (stepIndex >= walkOffsets.length) {
                stepIndex = walkOffsets.length - 1;
              }
              walkInDirection(false);
              ducking = false;
              nextFrame();
              break;
            // Up while walking starts a jump without moving on this tick; once airborne it keeps
            // climbing in the current direction.
            case 2:
              if (!jumping) {
                jumping = true;
                ducking = false;
                setFrameSequence(jumpFrames);
                return false;
              }
              if (stepIndex > 3) {
                stepIndex--;
              }
              walkInDirection(facingRight);
              break;
            case 3:
              if (!jumping) {
                state = 2;
                ducking = true;
                setFrameSequence(crouchFrames);
              }
              break;
            // A diagonal up starts a jump only when powerGlowSprite is visible or gameState is 9;
            // otherwise it behaves like plain walking left.
            case 4:
              if ((!jumping) && ((RatsGameCanvas.powerGlowSprite.isVisible())
                      || (RatsGameCanvas.gameState == 9))) {
                jumping = true;
                setFrameSequence(jumpFrames);
              }
              if (jumping) {
                if (stepIndex > 3) {
                  stepIndex--;
                }
                ducking = false;
                walkInDirection(facingRight);
                return false;
              }
              stepIndex++;
              if (stepIndex >= walkOffsets.length) {
                stepIndex = walkOffsets.length - 1;
              }
              walkInDirection(false);
              ducking = false;
              nextFrame();
              break;
            case 5:
              if ((!jumping) && ((RatsGameCanvas.powerGlowSprite.isVisible())
                      || (RatsGameCanvas.gameState == 9))) {
                jumping = true;
                setFrameSequence(jumpFrames);
              }
              if (jumping) {
                if (stepIndex > 3) {
                  stepIndex--;
                }
                ducking = false;
                walkInDirection(facingRight);
                return false;
              }
              stepIndex++;
              if (stepIndex >= walkOffsets.length) {
                stepIndex = walkOffsets.length - 1;
              }
              ducking = false;
              walkInDirection(true);
              nextFrame();
              break;
            // With keys released the rat slows one step per tick: from stepIndex 3 it moves 3,
            // then 1, then 0 pixels, and on the next tick it goes idle unless it is still
            // climbing.
            default:
              if (stepIndex > 0) {
                stepIndex--;
                walkInDirection(facingRight);
                nextFrame();
                break;
              }
              if (jumping) {
                walkInDirection(facingRight);
                return false;
              }
              state = 0;
              setFrameSequence(idleFrames);
              break;
          }
          break;
        // From a crouch, a side key first turns the rat if it faces away and otherwise starts a
        // walk; the up actions stand it back up.
        case 2:
          switch (action) {
            case 0:
              if (facingRight) {
                facingRight = false;
                stepIndex = 0;
                turnAround();
              } else {
                state = 1;
                setFrameSequence(walkFrames);
              }
              break;
            case 1:
              if (!facingRight) {
                facingRight = true;
                stepIndex = 0;
                turnAround();
              } else {
                state = 1;
                setFrameSequence(walkFrames);
              }
              break;
            case 2:
            case 4:
            case 5:
              state = 0;
              setFrameSequence(idleFrames);
        }
        break;
        // While falling, horizontal speed is kept until a wall cancels it, and fallSpeed grows by
        // 2 each tick.
        case 4:
          fallSpeed += 2;
          if (stepIndex > 0) {
            move(
                    facingRight ? walkOffsets[stepIndex] : -walkOffsets[stepIndex],
                    0);
            if (findZone() >= 0) {
              move(
                      facingRight ? -walkOffsets[stepIndex] : walkOffsets[stepIndex],
                      0);
              stepIndex = 0;
            }
          }
          // On landing the rat is placed with its bottom on the zone's top, stops and returns to
          // idle.
          move(0, fallSpeed);
          int z2;
          if ((z2 = findZone()) >= 0) {
            setPosition(getX(), zoneY[z2] - spriteHeight);
            fallSpeed = 0;
            stepIndex = 0;
            state = 0;
            setFrameSequence(idleFrames);
            setPosition(getX(), zoneY[z2] - spriteHeight);
          }
          break;
        case 5:
          if (getFrame() < deathFrames.length - 1) {
            nextFrame();
          }
          break;
      }
    }
    return false;
  }

  /**
   * Starts the attack animation.
   */
  private void playAction(int type) {
    // Enemies of kinds 1 to 4 choose a five- or nine-entry attack sequence by frame width.
    if (this.kind > 0) {
      switch (kind) {
        case 1:
        case 2:
        case 3:
        case 4:
          if (this.spriteWidth == 40) {
            setFrameSequence(new int[]{4, 4, 5, 5, 5});
          } else {
            setFrameSequence(new int[]{4, 4, 5, 5, 5, 6, 6, 6, 6});
          }
      }
    } else {
      // The player marks hitGround and uses the crouch frames when ducking, otherwise the fall
      // frames.
      switch (type) {
        case 6:
          hitGround = true;
          if (ducking) {
            setFrameSequence(crouchFrames);
            break;
          }
          setFrameSequence(fallFrames);
      }
    }
    // Every kind enters state 6, which later calls advance until the sequence wraps back to frame
    // 0.
    state = 6;
  }

  /**
   * Checks if this rat overlaps with the given bounding box.
   */
  final boolean overlaps(int x1, int y1, int x2, int y2) {
    // Unlike findZone this uses the full sprite box; with strict comparisons, x2 and y2 work as
    // exclusive edges.
    int r1 = getX();
    int r2 = getX() + spriteWidth;
    int b1 = getY();
    int b2 = getY() + spriteHeight;
    return (r1 < x2) && (b1 < y2) && (r2 > x1) && (b2 > y1);
  }

  /**
   * Updates the rat's AI state and movement based on the player's
   * position.
   */
  final void updateState(int targetX, boolean keepAway) {
    // A clinging rat follows the player each tick: 15 pixels to the side while the player
    // crouches, small shifts while the player attacks or faces left, and 35 pixels higher while
    // the player is airborne.
    if (deployed) {
      nextFrame();

      if (!game.player.jumping && game.player.state != 4) {
        if (game.player.state == 2) {
          if (game.player.facingRight) {
            setPosition(game.player.getX() + offsetX + 15, offsetY);
          } else {
            setPosition(game.player.getX() + offsetX - 15, offsetY);
          }
        } else if (game.player.hitGround) {
          if (game.player.ducking) {
            if (game.player.facingRight) {
              setPosition(game.player.getX() + offsetX + 3, offsetY);
            } else {
              setPosition(game.player.getX() + offsetX + 10, offsetY);
            }
          } else if (game.player.facingRight) {
            setPosition(game.player.getX() + offsetX, offsetY);
          } else {
            setPosition(game.player.getX() + offsetX + 10, offsetY);
          }
        } else if (game.player.facingRight) {
          setPosition(game.player.getX() + offsetX, offsetY);
        } else {
          setPosition(game.player.getX() + offsetX + 10, offsetY);
        }
      } else if (game.player.facingRight) {
        setPosition(game.player.getX() + offsetX - 10, offsetY - 35);
      } else {
        setPosition(game.player.getX() + offsetX + 10, offsetY - 35);
      }
    }
    // A dying enemy finishes its death frames and then blinks for 10 ticks, five hidden and five
    // shown; after that this method does nothing more for it.
    if (state == 5) {
      if (getFrame() < deathFrames.length - 1) {
        nextFrame();
        blinkTimer = 0;
        return;
      }
      if (blinkTimer < 10) {
        if (blinkTimer % 2 == 0) {
          setVisible(false);
        } else {
          setVisible(true);
        }
        blinkTimer++;

        return;
      }
    } else if ((state == 6) && (kind > 1)) {
      // Only kinds above 1 advance their attack here; a kind 1 rat in state 6 goes to the branch
      // below, whose handleKeys call advances the attack.
      nextFrame();
      if (getFrame() == 0) {
        state = 0;
        setFrameSequence(idleFrames);
        attacking = false;
        ducking = false;

        return;
      }
    } else {
      switch (kind) {
        case 1:
        case 2:
        case 3:
        case 4:
          int x = getX();
          int y = getY();

          // When told to keep away, the rat stays idle unless it is within 80 pixels left of
          // targetX up to targetX + 160, and then walks away from targetX + 40.
          if (keepAway) {
            if (!overlaps(targetX - 80, y, targetX + 80 + 80, y + spriteHeight)) {
              state = 0;
              setFrameSequence(idleFrames);
              return;
            } else {
              if (x < (targetX + 40)) {
                handleKeys(GameCanvas.LEFT_PRESSED);
                return;
              }
              handleKeys(GameCanvas.RIGHT_PRESSED);
              return;
            }
          }

          // Inside the 80-wide box, a rat facing right and left of the box centre is moved to
          // targetX - spriteWidth / 3 (13 pixels left for a 40-wide rat) and attacks; otherwise it
          // keeps walking right.
          if (overlaps(targetX, y, targetX + 80, y + spriteHeight)) {
            if (facingRight) {
              if (x < (targetX + 40)) {
                setPosition(targetX - (spriteWidth / 3), getY());
                handleKeys(GameCanvas.FIRE_PRESSED);
                return;
              }
              handleKeys(GameCanvas.RIGHT_PRESSED);
              return;
            }
            // Facing left, an undeployed rat left of the centre walks on; otherwise it jumps, and
            // attaches when the jump animation reaches its last frame.
            if ((x < (targetX + 40)) && (!deployed)) {
              handleKeys(GameCanvas.LEFT_PRESSED);
              return;
            }
            if ((!jumping) && (!deployed)) {
              handleKeys(GameCanvas.UP_PRESSED);

              return;
            }
            nextFrame();
            if ((getFrame() == getFrameSequenceLength() - 1)
                    && (!deployed)) {
              // Attaching takes the next offset slot, counts this rat in game.ratsClinging, and
              // picks the pounce sequence by parity: the first rat makes the count 1 and gets
              // pounceFramesLeft.
              deployed = true;
              jumping = false;
              offsetX = offsetsXTable[game.ratsClinging];
              offsetY = game.player.getY() + offsetsYTable[game.ratsClinging];
              game.ratsClinging++;
              if (game.ratsClinging % 2 != 0) {
                setFrameSequence(pounceFramesLeft);
              } else {
                setFrameSequence(pounceFramesRight);
              }
              setPosition(game.player.getX() + offsetX, offsetY);

              return;
            }
          } else {
            // Outside the box the rat walks toward it, and if it is between targetX and targetX +
            // 80 it keeps walking the way it faces.
            if (targetX + 80 < x) {
              handleKeys(GameCanvas.LEFT_PRESSED);
              return;
            }
            if (targetX > x) {
              handleKeys(GameCanvas.RIGHT_PRESSED);
              return;
            }
            handleKeys(facingRight ? GameCanvas.RIGHT_PRESSED : GameCanvas.LEFT_PRESSED);
            return;
          }
          break;
      }
    }
  }

  /**
   * Handles an attack on this rat or by the player; returns false if the
   * player cannot attack right now.
   */
  final boolean startAttack(int keysPressed, boolean direction) {
    // The hit effect for the player's attack is drawn 35 pixels right of and 5 pixels below the
    // rat's corner.
    int x = getX() + 35;
    int y = getY() + 5;
    // A hit enemy raises the shared hurt flag, plays sounds[1], drops to zero energy, detaches
    // from the player and starts dying.
    if (kind > 0) {
      hurt = true;

      try {
        if ((RatsGameCanvas.volumeLevel > 0)
                && (RatsGameCanvas.sounds[1].getState() != Player.STARTED)) {
          RatsGameCanvas.sounds[1].start();
        }
      } catch (MediaException e) {
        e.printStackTrace();
      }

      this.energy = 0;
      this.offsetX = 0;
      this.offsetY = 0;
      this.deployed = false;
      die();
    } else {
      // The player cannot attack while climbing or during a stomp; false tells the caller that
      // nothing happened.
      if ((jumping) || (airAttack != 0)) {
        return false;
      }
      // The hit sprite is painted straight onto the shared graphics, and it shows after the next
      // flush.
      RatsGameCanvas.hitSprite.setPosition(x, y);
      RatsGameCanvas.hitSprite.paint(RatsGameCanvas.graphics);
    }
    // Negative energy is clamped to zero before the rat dies.
    if (this.energy <= 0) {
      this.energy = 0;
      die();
    }

    // True whenever the attack went ahead.
    return true;
  }
}
