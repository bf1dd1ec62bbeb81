/*
 * Runs one playable scene as a tick-driven state machine. update() advances timers, input, actors
 * and the scripted finale once per tick, and paint() draws tiles, scenery, slot panels, three
 * actors and the HUD into a 176x208 screen whose playfield band spans y 32 to 176. init() must run
 * after the public sprites array is filled, because buildSpriteList reads sprite widths;
 * loadMessages and loadSegmentImages must run before painting, and resetGame() starts each run.
 * Input arrives as bit flags in the game object's levelHeight and levelWidth fields plus its
 * playerY value. Positions are 8.8 fixed point, and the shared tick, phase, segmentIndex and
 * phaseStart fields define the timed windows from phaseTable in which a stop must be made.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScene {

  /**
   * Tick at which the end-of-window event in update() fires. It is set to lastStopTime() when a
   * window opens and to -1 on reset, which never matches because tick is already 1 on the first
   * update.
   */
  private int nextEventTime; 
  /**
   * True only while drawActor draws actor 0 during carrying. It makes drawSpriteFrame and
   * drawStripSprite also clip to the playfield band, so the raised actor cannot spill into the
   * header.
   */
  private boolean inPlayfield;

  /**
   * Per-actor vertical layout: the legs sit at 164 - laneHeights, the body rowSpacing higher, and
   * the head rowHeights - rowOffsets above the body. For actor 1 that gives y 147, 121 and 112.
   */
  private static final int[] laneHeights = new int[] { 15, 17, 11 };
  private static final int[] rowSpacing = new int[] { 14, 26, 21 };
  private static final int[] rowHeights = new int[] { 14, 17, 18 };

  /**
   * Ticks an actor stays stopped before advanceActor runs, indexed by focus. Indexed by a
   * phaseTable stage sprite instead, it also widens the stop window in lastStopTime and the HUD
   * load bar.
   */
  private static final int[] stageTicks = new int[] { 12, 20, 4, 6 };
  private static final int[] rowOffsets = new int[] { 0, 8, 0 };

  /**
   * Lift progress from 0 to 256, moved by scrollStep in updateRun. liftOffset maps it to 0..107
   * pixels and drawProgressBar to 0..105.
   */
  private int slideProgress;
  /**
   * Tick when the timed tilt transition began, or -1 when none runs; updateRun and drawTimerBar do
   * nothing while it is -1.
   */
  private int transitionStart; 
  /**
   * 0 makes updateRun raise slideProgress until 256; 1 lowers it until 0.
   */
  private int transitionDirection;
  /**
   * Top y of the active actor's head in the header, per actor.
   */
  private static final int[] frameOffsets = new int[] { 5, 3, -1 };
  /**
   * First slot overlapping the screen, or -1. It is recomputed at the end of each updateFrame, so
   * paint and the next update see the slot for the latest camera position.
   */
  private int visibleSlot;
  /**
   * Per slot: [0] is the world x in pixels and [1] becomes 1 once recordStop completes the slot. A
   * completed slot draws its drill in front of the actors and lets advanceActor open the next
   * phase.
   */
  private int[][] slots;
  /**
   * Index of the current group in phaseTable, advanced by advanceActor when a slot completes.
   * After the fourth group it becomes -1, which stops the schedule checks and the HUD stage icons.
   */
  private int phase;
  /**
   * Hits per slot and segment: advanceActor counts them up and calls recordStop at 3.
   * drawSlotSegments hides value 3 and draws 2 with the same image as 1.
   */
  private int[][] slotCounters;
  /**
   * Drawing order of the four segments, so later ones overlap earlier ones.
   */
  static final int[] slotOrder = { 1, 2, 0, 3 };
  /**
   * Offset of the drilling sprite from the slot x and from the 164 baseline.
   */
  int hitOffsetX = 9 + 4;
  int hitOffsetY = 8 + 4;
  /**
   * Per segment, the x and y offset from the slot's x and the 164 baseline.
   */
  private static final int[][] slotOffsets = new int[][] {
    {11, -6},
    {3, -15},
    {7, 8},
    {6, -31}
  };

  /**
   * Stage the player currently acts as. It is usually activeActor, but 3 when actor 2 acts with
   * guardActive set and 4 during the final sequence. advanceActor fades unless it matches the
   * current entry's stage sprite, except when it is 3.
   */
  private int focus; 
  /**
   * Row of phaseTable[phase] whose stop is due next.
   */
  private int segmentIndex; 
  /**
   * Tick from which the current entry's delay counts: nextStopTime() is phaseStart plus that
   * delay. advanceActor sets it to the stop just reached, so the delays chain one after another.
   */
  private int phaseStart;
  // each entry: stage sprite, slot segment, ticks until the stop
  private static final int[][][] phaseTable = new int[][][] {
    {
      {0, 0, 80},
      {1, 0, 80},
      {2, 0, 150}
    },
    {
      {0, 1, 120},
      {0, 0, 50},
      {1, 1, 80},
      {2, 1, 150},
      {1, 0, 80},
      {2, 0, 150}
    },
    {
      {0, 1, 120},
      {1, 1, 80},
      {0, 3, 80}, 
      {2, 1, 150},
      {1, 3, 80},
      {0, 0, 80},
      {2, 3, 150},
      {1, 0, 80},
      {2, 0, 150}
    },
    {
      {0, 1, 120},
      {1, 1, 80},
      {2, 1, 150},
      {0, 3, 80}, 
      {0, 2, 50}, 
      {1, 3, 80},
      {2, 3, 150},
      {0, 0, 80},
      {1, 2, 80},
      {2, 2, 150},
      {1, 0, 80},
      {2, 0, 150}
    }
  };

  /**
   * The bounce runs between 0 and 100 in steps of bounceStep, rising while bounceDirection is 1.
   * It is judged against the barTable band for stepIndex.
   */
  private boolean bounceActive;
  private int bounceHeight;
  private int bounceStep;
  private int bounceDirection;

  /**
   * Set by advanceActor after a focus-2 stop and cleared after the following focus-3 stop. While
   * it is set, actor 2 acts as focus 3 and the guard indicator is drawn.
   */
  private boolean guardActive; 
  /**
   * Selects a lower/upper pair in barTable; updateScroll advances it after each bounce that
   * passes.
   */
  private int stepIndex; 
  /**
   * Pairs of lower and upper percent bounds. A bounce height from lower to upper inclusive passes;
   * for example, stepIndex 2 needs 20 to 80.
   */
  private static final int[] barTable = { 
    10, 90,
    20, 90,
    20, 80,
    30, 90,
    30, 80,
    30, 70,
    40, 90,
    40, 80,
    40, 85,
    40, 70
  };

  /**
   * Eight-tick camera shake started at the guard's third stop tick. While it runs, failures that
   * would fade are deferred through ending.
   */
  private boolean scrolling;
  private int scrollTicks;
  private boolean threatNear; 
  /**
   * Set when a missed window or bad stop happens during the shake, so updateScroll fades once the
   * shake ends instead of judging the bounce.
   */
  private boolean ending; 
  /**
   * Marks actor 0 as riding the lift: updateActor leaves it alone outside mode 3, and drawActor
   * raises it by liftOffset.
   */
  private boolean carrying; 
  /**
   * Door animation: state 3 counts elevatorTicks up to 10 and becomes 1, and state 2 counts down
   * to 0 and becomes 0. The panel and head sprites shift with elevatorTicks.
   */
  private int elevatorState; 
  private int elevatorTicks; 
  /**
   * Colors of three adjacent vertical bars drawn beside the shaft, using the widths below, 8
   * pixels in all.
   */
  private static final int[] barColors = {
      0xaa6644,
      0x441100,
      0x551100
  };
  private static final int[] barWidths = { 2, 1, 5 };

  /**
   * Ticks allowed for the tilt transition, set per difficulty. Past it updateRun fades, and
   * drawTimerBar fills its 105 pixels exactly at this count.
   */
  private int maxTicks; 
  /**
   * In updateEnding, 1 turns into 2 after four ticks and 3 turns into 4 on its third call;
   * indicatorFrame picks gauge frames from it.
   */
  private int endPhase; 
  private int endTicks; 

  /**
   * Set by updateThird once the scripted walk brings actor 2 into place. It enables updateEnding
   * and updateRun and moves the meter in front of the actors.
   */
  private boolean finalSequence; 
  /**
   * Enables tilt input in updateTilt and draws the tilt pointer; updatePlayer returns at once
   * while it is set.
   */
  private boolean markerActive; 
  /**
   * Tilt from 0 to 256, centred on 0x80. updateRun fails outside 32..224, and scrollStep takes the
   * slide speed from it.
   */
  private int tilt; 
  /**
   * 0 lowers tilt by 8 each tick, 2 raises it and 1 holds it; reaching 0 or 256 reverses the mode.
   */
  private int tiltMode; 
  private static final int[][] skyColors = {
      {0xff0000, 32},
      {0x00ff00, 64},
      {0xffcc00, 32 * 3},
      {0xffffff, 32 * 4},
      {0xffffff, 32 * 5},
      {0xffcc00, 32 * 6},
      {0x00ff00, 32 * 7},
      {0xff0000, 32 * 8}
  };
  /**
   * Counter stepped every second tick while the tilt moves; drawHand shows its absolute value
   * modulo 3.
   */
  private int sway;
  /**
   * Per checkpoint: the balloon's bottom y, the sprite offset from knobBaseSprite, and the
   * bottom-right x and y of that sprite.
   */
  private static final int[][] balloonRects = {
    {88, 0, 94, 112},
    {95, 1, 140, 51},
    {95, 1, 140, 51},
    {88, 0, 130, 112}
  };
  private OlsenBanden game; 
  private Graphics graphics; 
  private Random random; 
  /**
   * 256 random bytes refreshed by resetGame and read through randomIndex & 0xff, so the index
   * wraps.
   */
  private byte[] randomBytes; 
  private int randomIndex; 
  /**
   * Per actor: [1] and [18] start as its own index, [2] is the animation state (1 moving, 2
   * turning, 3 stopped, 4 final pose) and [3] the follow mode. [5] is x in 8.8 fixed point, [7]
   * the direction index into sineTable (2 or 6), [11] the speed, [13] the walk cycle, [14] bit 8
   * the moving flag, [15] the stop ticks, [16] the blink count and [17] eyes closed.
   */
  private int[][] actors; 
  private int activeActor; 
  public int tick; 
  public boolean redraw; 
  /**
   * While set, update() only counts pauseTicks and paint shows the balloon for checkpoint. After
   * 21 ticks the checkpoint decides what follows.
   */
  private boolean pausePending; 
  private int pauseTicks; 
  private int checkpoint; 
  /**
   * 0 is normal play with input, 1 fading, 2 left through stage state 20, 3 the scripted walk, 4
   * the entry walk and 5 the lift ride; update() branches on it.
   */
  public int mode; 
  private boolean holdStarted; 
  private boolean inRange; 
  long startTime; 
  long elapsed; 
  long chronoStart; 
  long sceneStartMillis; 
  long endMillis; 
  long timeStamp; 
  boolean failed; 
  private int failKind; 
  private int failTicks; 
  /**
   * Eight directions at 45-degree steps scaled by 256, where 181 is 256 times sin 45. Index 2 is
   * +256 and index 6 is -256, and entries 8 and 9 repeat entries 0 and 1.
   */
  private int[] sineTable;
  /**
   * Maps the low four bits of levelWidth to a direction: 1 gives 6, 2 gives 2, and every other
   * value gives -1 for no move.
   */
  private int[] keyMap;
  /**
   * 0 when idle. beginFade sets it to 1, and update() counts on until the title shows.
   */
  private int fadeTicks; 
  private boolean showingTitle; 
  /**
   * Thirteen strings from /game.dat: 0 is the fade caption and 1 to 3 the title lines.
   * messageIndex picks the result line, and 9 + checkpoint gives the balloon text.
   */
  private String[] messages; 
  private int messageIndex; 
  private int waitTicks; 
  private int remaining; 
  private int iconState; 
  private int iconTicks; 
  private int maxFails; 
  /**
   * -1 when idle. bombFrame sets it to 0, and each drawActor call then draws frames 0..2 of the
   * picture sprite and advances it, rather than once per paint.
   */
  private int flashTicks; 
  /**
   * Static counter that numbers the sprites in declaration order. The Base constants take its
   * value without incrementing, so each equals the sprite declared after it, and spriteCount ends
   * at 54, the length of spriteNames.
   */
  private static int nextConstant;
  private static final int gaugeSprite = nextConstant++;
  private static final int meterSprite = nextConstant++;
  private static final int balloonSprite = nextConstant++;
  private static final int hudSprite = nextConstant++;
  private static final int footerSprite = nextConstant++;
  private static final int pointerSprite = nextConstant++;
  private static final int legsBase = nextConstant;
  private static final int boyLegsSprite = nextConstant++;
  private static final int drillSprite = nextConstant++;
  private static final int markerSprite = nextConstant++;
  private static final int bodyBase = nextConstant;
  private static final int keldBodySprite = nextConstant++;
  private static final int toolSprite = nextConstant++;
  private static final int wallSprite = nextConstant++;
  private static final int headBase = nextConstant;
  private static final int tableSprite = nextConstant++;
  private static final int posterSprite = nextConstant++;
  private static final int rackSprite = nextConstant++;
  private static final int sparkSprite = nextConstant++;
  private static final int pianoSprite = nextConstant++;
  private static final int explosionSprite = nextConstant++;
  private static final int shaftSprite = nextConstant++;
  private static final int winchSprite = nextConstant++;
  private static final int toolsSprite = nextConstant++;
  private static final int drillingSprite = nextConstant++;
  private static final int handSprite = nextConstant++;
  private static final int clownSprite = nextConstant++;
  private static final int tableTopSprite = nextConstant++;
  private static final int lampSprite = nextConstant++;
  private static final int candleSprite = nextConstant++;
  private static final int lamp0Sprite = nextConstant++;
  private static final int lamp3Sprite = nextConstant++;
  private static final int wallLeftSprite = nextConstant++;
  private static final int doorRightSprite = nextConstant++;
  private static final int stunnedHeadSprite = nextConstant++;
  private static final int sliderSprite = nextConstant++;
  private static final int egonHeadSprite = nextConstant++;
  private static final int doorLeftSprite = nextConstant++;
  private static final int dustSprite = nextConstant++;
  private static final int floorSprite = nextConstant++;
  private static final int panelSprite = nextConstant++;
  private static final int pictureSprite = nextConstant++;
  private static final int signSprite = nextConstant++;
  private static final int bookSprite = nextConstant++;
  private static final int shaftTileSprite = nextConstant++;
  private static final int lamp2Sprite = nextConstant++;
  private static final int tailVSprite = nextConstant++;
  private static final int tailHSprite = nextConstant++;
  private static final int bombSprite = nextConstant++;
  private static final int knobBaseSprite = nextConstant;
  private static final int tipsSprite = nextConstant++;
  private static final int eyesSprite = nextConstant++;
  private static final int sliderKnobSprite = nextConstant++;
  private static final int mouthSprite = nextConstant++;
  private static final int switchSprite = nextConstant++;
  private static final int dustSmallSprite = nextConstant++;
  private static final int tailSprite = nextConstant++;
  private static final int indicatorSprite = nextConstant++; 
  public static final int spriteCount = nextConstant;
  /**
   * Filled from outside with spriteCount images. init() reads their widths, so this array must be
   * set first.
   */
  public Image[] sprites; 
  private Image[][] segmentImages; 
  public static final String[] spriteNames = new String[] {
    "/guard.png", 
    "/winch_yoke.png", 
    "/game_message_balloon.png", 
    "/panel_top.png", // hud
    "/panel_bottom.png", 
    "/notes.png", 
    "/boy_legs.png", 
    "/benny_legs.png",
    "/keld_legs.png",
    "/boy_body.png", 
    "/benny_body.png", 
    "/keld_body.png", 
    "/boy_head.png", 
    "/benny_head.png", 
    "/keld_head.png", 
    "/table_3_1.png", 
    "/posters.png", 
    "/coatrack.png", 
    "/sparks.png", 
    "/piano.png", 
    "/explosion.png", 
    "/wall_right.png", 
    "/winch.png",
    "/tools.png",
    "/drilling.png",
    "/egon_hand.png",
    "/clown.png",
    "/table_3_0.png",
    "/lamp1.png",
    "/candle.png",
    "/lamp0.png",
    "/lamp3.png",
    "/wall_left.png",
    "/elevator_door_right.png",
    "/keld_head_stunned.png",
    "/winch_slider.png",
    "/egon_head.png",
    "/elevator_door_left.png",
    "/dust.png",
    "/elevator_floor.png",
    "/elevator_shaft_panel.png",
    "/picture.png",
    "/sign.png",
    "/egon_book.png",
    "/elevator_shaft_tile.png",
    "/lamp2.png",
    "/message_balloon_tail_v.png",
    "/message_balloon_tail_h.png",
    "/bomb.png",
    "/bomb_slider_knob.png", 
    "/bomb_slider_tips.png", 
    "/keld_eyes.png",
    "/winch_slider_knob.png",
    "/guard_mouth.png",
  };
  /**
   * Scenery rows: sprite, copy count, first x, bottom y, and x step between copies. The first row
   * places three copies at x 63, 127 and 191.
   */
  private static final int[][] spriteSpecs = new int[][] {
    { doorRightSprite, 3, 63, 80, 64 }, 
    { shaftTileSprite, 2, 66, 124, 128 }, 
    { candleSprite, 1, 116, 156, 0 },
    { wallLeftSprite, 3, 312, 84, 93 },
    { lamp3Sprite, 2, 327, 156, 160 }, 
    { bombSprite, 3, 597, 80, 96 }, 
    { stunnedHeadSprite, 3, 890, 74, 91 },
    { winchSprite, 1, 390, 158, 0 },
    { explosionSprite, 1, 764, 159, 0 },
    { pianoSprite, 1, 969, 132, 0 },
    { lamp0Sprite, 1, 904, 158, 0 },
    { sparkSprite, 1, 1048, 158, 0 },
    { lamp2Sprite, 1, 1352, 100, 0 }
  };
  /**
   * One row per scenery copy: world x, bottom y, sprite and cached width, 23 rows built from
   * spriteSpecs.
   */
  private int[][] spriteList; 
  /**
   * Per actor, 15 leg frames as {x in the strip image, anchor offset from the actor x, width}.
   * Frame 1 of actor 0 is cut from x 14, is 23 wide, and starts 11 pixels left of the actor.
   */
  private static final int[][][] legFrames = new int[][][] { 
      {
        { 0, 7, 14 }, 
        { 14, 11, 23 },
        { 37, 8, 15 },
        { 52, 8, 15 }, 
        { 67, 11, 21 }, 
        { 88, 8, 16 }, 
        { 104, 8, 16 },
        { 120, 10, 21 }, 
        { 141, 7, 15 }, 
        { 156, 7, 15 }, 
        { 171, 12, 23 }, 
        { 194, 7, 14 }, 
        { 208, 5, 10 }, 
        { 218, 5, 13 }, 
        { 231, 5, 10 }
      },
      {
        { 0, 12, 18 }, 
        { 18, 14, 26 }, 
        { 44, 12, 19 },
        { 63, 16, 22 },
        { 85, 16, 29 }, 
        { 114, 11, 19 }, 
        { 133, 8, 19 }, 
        { 152, 14, 29 }, 
        { 181, 6, 22 }, 
        { 203, 7, 19 }, 
        { 222, 13, 26 }, 
        { 248, 6, 18 },
        { 266, 8, 17 }, 
        { 283, 4, 11 }, 
        { 294, 9, 17 }
      },
      {
        { 0, 13, 19 }, 
        { 19, 14, 21 }, 
        { 40, 12, 18 }, 
        { 58, 15, 21 }, 
        { 79, 16, 26 }, 
        { 105, 11, 18 }, 
        { 123, 7, 18 }, 
        { 141, 10, 26 }, 
        { 167, 6, 21 }, 
        { 188, 6, 18 }, 
        { 206, 7, 21 }, 
        { 227, 6, 19 }, 
        { 246, 4, 14 }, 
        { 260, 7, 14 }, 
        { 274, 10, 14 }
      }
    };
  /**
   * Body frames in the same layout. Actor 2 has twelve because bodyFrame uses headFrame for it,
   * which returns up to 11.
   */
  private static final int[][][] bodyFrames = new int[][][] { 
      {
        { 0, 12, 18 }, 
        { 18, 9, 17 }, 
        { 35, 7, 18 },
        { 53, 8, 13 },
        { 66, 6, 20 }
      },
      {
        { 0, 15, 24 }, 
        { 24, 9, 22 },
        { 46, 9, 24 }, 
        { 70, 13, 24 },
        { 94, 12, 28 },
        { 122, 9, 12 }
      },
      {
        { 0, 14, 28 }, 
        { 28, 9, 24 }, 
        { 52, 14, 28 }, 
        { 80, 14, 30 }, 
        { 110, 14, 28 }, 
        { 138, 10, 20 },
        { 158, 14, 28 }, 
        { 186, 14, 29 }, 
        { 215, 4, 18 }, 
        { 233, 12, 24 }, 
        { 257, 14, 18 }, 
        { 275, 4, 18 }
      }
    };
  /**
   * Head frames in the same layout, picked by faceFrame or by the header.
   */
  private static final int[][][] headFrames = new int[][][] { 
      {
        { 0, 9, 15 },
        { 15, 7, 14 }, 
        { 29, 6, 15 }, 
        { 44, 15, 23 },
        { 67, 6, 22 }
      }, 
      {
        { 0, 8, 17 },
        { 17, 8, 15 }, 
        { 32, 9, 17 }, 
        { 49, 12, 19 },
        { 68, 14, 20 }
      }, 
      {
        { 0, 8, 16 }, 
        { 16, 8, 15 }, 
        { 31, 8, 16 }, 
        { 47, 8, 15 }
      } 
    };
  /**
   * Nine rows of 45 columns holding indexes into tileImages, filled by readMap.
   */
  private int[][] mapTiles; 
  private int cameraX; 
  private int cameraY; 
  /**
   * Left movement limit in 8.8 fixed point, always enforced by bomb. trackX moves 288 pixels per
   * completed slot and also caps the camera.
   */
  private int minX; 
  private int trackX; // right limit
  private Image[] tileImages; // 24 wall, 16 floor

  /**
   * Only builds the direction and key tables; the arrays and images come from init() and the load
   * methods.
   */
  GameScene(OlsenBanden game){
    sineTable = new int[] { 0, 181, 256, 181, 0, -181, -256, -181, 0, 181 };
    keyMap = new int[] { -1, 6, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

    showingTitle = false;
    messageIndex = 8;
    this.game = game;

  }

  /**
   * Allocates all per-run arrays once. buildSpriteList reads sprites, so that array must be filled
   * before this call.
   */
  public final void init() {
    random = new Random(); 
    randomBytes = new byte[256]; 
    actors = new int[3][19]; 
    slots = new int[4][2]; 
    slotCounters = new int[4][4]; 
    mapTiles = new int[9][45]; 
    loadTiles(); 
    buildSpriteList(); 
  }

  /**
   * Restarts a run: refills the random bytes, resets slots, actors and camera, and clears every
   * phase flag. startScene then reloads the map and zeroes tick.
   */
  public final void resetGame() {
    startTime = 0; 
    mode = 0;

    for(int i=0;i<256;i++){
      randomBytes[i] = (byte) random.nextInt();
    }
    randomIndex = 0;

    resetSlots();
    initActors();

    resetCamera();

    segmentIndex = 0;
    bounceActive = false;
    guardActive = false;
    scrolling = false;
    scrollTicks = 0;
    stepIndex = 0;

    phaseStart = 0; 
    tick = 0;
    finalSequence = false;
    markerActive = false; 
    tilt = 0x80; 
    tiltMode = 1;
    slideProgress = 0; 
    transitionStart = -1; 
    endPhase = 0; 
    failed = false;
    messageIndex = 7;
    elevatorState = 0; 
    elevatorTicks = 0; 
    carrying = false;
    holdStarted = false;
    inRange = true;
    nextEventTime = -1;
    remaining = 1;
    iconState = 0;
    threatNear = false;
    ending = false;
    flashTicks = -1;
    startScene();
  }

  private void resetSlots() {
    int total = 0; 
    for(int slot=0; slot<4; slot++) {
      total += 8; 
      if(slot > 0){
        total++;
      }
      // Slot x is the running tile count times 32: 8, 17, 26 and 35 tiles give x 256, 544, 832 and
      // 1120. That is nine tiles apart, the same 288 pixels as the 73728 added to trackX per slot.
      slots[slot][0] = total<<5;
      slots[slot][1] = 0;
      for(int column=0; column<4; column++){
        slotCounters[slot][column] = 0;
      }
    }
    phase = 0; 
  }

	/**
	 * Places actors 0, 1 and 2 at 96, 64 and 32 pixels facing direction 2. Each is ranked by its
	 * own index, so the trailing gaps match actorSpacing.
	 */
	private void initActors(){
    activeActor = 0; 
    focus = 0; 
    int position = 24576;
    for(int a=0; a<3; a++){ 
      actors[a][0] = 0; 
      actors[a][5] = position; 
      if(a != activeActor){ 
        actors[a][3] = 0;
      }
      position -= 8192;
      actors[a][7] = 2;
      actors[a][1] = a;
      actors[a][2] = 0; 
      actors[a][18] = a; 
    } 
  }
  
  /**
   * Resets per-scene timing and pause state and loads /map.dat; clearing keys drops any input held
   * during the reset.
   */
  private void startScene(){
    chronoStart = 0; 
    sceneStartMillis = System.currentTimeMillis(); 
    
    timeStamp = 0;
    loadMap(); 
    pausePending = false; 
    checkpoint = 0; 
    tick = 0; 
    redraw = true; 
    game.canvas.clearKeys(); 
    game.hud.requestDefaultTrack();
  }

	/**
	 * Order matters. The fade and title screens return early; then come the window event, the
	 * mode-specific walks, shake, tilt, finale, failure and pause. Each can end the tick before
	 * the player update runs.
	 */
	public final void update() {
    tick++; 
    // fadeTicks counts from 1 to 31, so the title appears on the 31st tick after beginFade; paint
    // uses the count to close two black bands.
    if(fadeTicks > 0){
      if(fadeTicks++ > 30){
        failed = false;
        failTicks = 0;
        fadeTicks = 0;
        showingTitle = true;
      }
      return;
    }
    // On the title screen, bit 0x200 of levelHeight restarts the run and bit 0x400 returns to the
    // main menu.
    if (showingTitle) {
      if ((this.game.levelHeight & 0x200) != 0) {
        showingTitle = false;
        this.game.menu.redraw = true;
        this.game.canvas.clearKeys();
        this.game.paused = true;
        resetGame();
        return;
      }
      if ((this.game.levelHeight & 0x400) != 0) {
        showingTitle = false;
        this.game.stage.showMainMenu();
      }
      return;
    }
    // When the next stop time arrives, the loud overture is requested and the window end is
    // stored, so the event below fires exactly at lastStopTime(). It is skipped when inRange is
    // false.
    if(phase != -1 && tick == nextStopTime() && inRange) {
      this.game.hud.requestLoudOverture(); 
      nextEventTime = lastStopTime(); 
    }
    // At the window end, an unfinished bounce fails with message 5. Otherwise the track chosen
    // depends on whether the active actor is stopped, and the icons restart at state 5.
    if(tick == nextEventTime){
      if(bounceActive){
        messageIndex = 5; 
        bounceActive = false; 
        beginFade(); 
        return; 
      }else if(actors[activeActor][2] == 3){
        this.game.hud.requestTrack(focus); 
      }else {
        this.game.hud.requestSoftOverture(); 
      }
      iconState = 5; 
      iconTicks = 0;
    }
    // The entry walk replaces the rest of the tick until it sets pausePending. During the lift
    // ride, the walk and door animation run only while no pause is pending.
    if(mode == 4){ 
      updateEntry(); 
      if(!pausePending){
        return;
      }
    }else if(mode == 5){ 
      if(!pausePending){
        updateElevator();
        updateHold();
      }
    }
    if(bounceActive){
      updateBounce();
    }
    if(scrolling){
      updateScroll();
    }
    if(markerActive){
      updateTilt();
    } 
    if(finalSequence){
      updateEnding(); 
      if (!failed) {
        updateRun();
      }
    } 
    // A failure waits 21 ticks, or 13 for failKind 1, before fading, and blocks everything after
    // it.
    if (failed) {
      int limit = 20; 
      switch (failKind) {
      default:
        break;
      case 1:
        limit = 12; 
        break;
      }
      if(failTicks++ >= limit) {
        pausePending = false; 
        beginFade();
      }
      return;
    }
    // After 21 paused ticks the checkpoint chooses: 1 starts the entry walk, 2 restarts the tilt
    // transition downward and 3 leaves the scene. Every case except 3 then increments checkpoint.
    if(pausePending){
      pauseTicks++;
      if(pauseTicks > 20){
        pauseTicks = 0; 
        pausePending = false; 
        if(checkpoint == 1){
          mode = 4; 
          waitTicks = 0; 
        }
        if (checkpoint == 2) {
          markerActive = true; 
          transitionDirection = 1; 
          tiltMode = 1; 
          transitionStart = tick; 
          mode = 0; 
        }
        if(checkpoint == 3){
          mode = 2; 
          this.game.paused = false; 
          this.game.stage.enterState(20, 0); 
          this.game.gameState = 2; 
          this.game.hud.pausePlayback();
          return; 
        }
        checkpoint++;
      }
      return; 
    }
    // After the frame update, bit 0x400 of levelHeight ends the scene through stage state 7.
    updateFrame(); 
    if((this.game.levelHeight & 0x400) != 0) {
      endMillis = System.currentTimeMillis(); 
      this.game.stage.enterState(7, 0); 
      this.game.gameState = 2; 
      this.game.hud.stopPlayback();
    }
  }

  /**
   * A stop counts only in these cases. For focus 2, the current stage sprite must be 2; for focus
   * 3, the guard must be active and actor 2 less than 48 pixels short of the slot. Otherwise a
   * slot must be visible and the actor must stand on the pixel 8 left of trackX.
   */
  private boolean canAdvance(int actor) {
    if(focus == 2 && currentSprite() != 2) {
      return false;
    }else if(focus == 3){
      return guardActive && guardAhead();
    }else{
      return visibleSlot != -1 && (actors[actor][5] >> 8) == ((trackX + actorLimit(actor)) >> 8);
    }
  }

	private int currentSprite(){
    return phaseTable[phase][segmentIndex][0]; 
  }

	/**
	 * Puts the active actor into the stopped state and zeroes its stop and blink counters.
	 * isOnTrack runs before the focus test, so it updates messageIndex even for focus 2.
	 */
	private final void markStopped() {
    if(canAdvance(activeActor)){
      actors[activeActor][2] = 3; 
      actors[activeActor][15] = 0;
      actors[activeActor][17] = 0; 
      actors[activeActor][16] = 0; 
      inRange = isOnTrack() || focus == 2; 
      if(!inRange){
        game.hud.requestTrack(focus);
      }
    }
  }
  
  /**
   * Draw order sets the layering. The lift panel and meter go behind or in front of the actors
   * depending on elevatorState and finalSequence, and the drill moves in front once its slot is
   * complete.
   */
  public final void paint(Graphics g) {
    graphics = g; 
    game.stage.graphics = g; 
    if (showingTitle) {
      g.setClip(0, 0, 176, 208);
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      g.setFont(this.game.boldFont);
      g.setColor(0xfff8a4);
      g.drawString(messages[messageIndex], 88, 100, 33);
      g.drawString(messages[1], 88, 108, 17);
      g.drawString(messages[2], 2, 206, 36);
      g.drawString(messages[3], 174, 206, 36 + 4);
      return;
    }
    // Two black bands grow from the top and bottom, each 104 * fadeTicks / 30 high: 52 pixels each
    // at 15, and the whole screen at 30. The caption is drawn twice one pixel apart as a shadow.
    if (fadeTicks > 0) {
      g.setColor(0, 0, 0);
      g.setClip(0, 0, 176, 208);
      g.fillRect(0, 0, 176, 104 * fadeTicks / 30);
      g.fillRect(0, 208 - 104 * fadeTicks / 30, 176, 104);
      g.setFont(this.game.boldFont);
      g.setColor(0);
      g.drawString(messages[0], 89, 105, 33);
      g.setColor(0xfff8a4);
      g.drawString(messages[0], 88, 104, 33);
      return;
    }
    drawTiles();
    drawSpriteList(); 
    if(visibleSlot != -1){
      drawSlotMarker(); 
      if(slots[visibleSlot][1] != 1) { 
        drawDrill();
        drawSlotSegments(); 
        if(guardActive && visibleSlot == phase){
          drawGuardIndicator(); 
        } 
      }
    } 
    // Fixed world x positions are drawn only once they come within the screen's right edge at
    // cameraX + 176.
    if(1355 < cameraX + 176) { 
      drawIndicator();
    } 
    if(1302 < cameraX + 176) { 
      drawHand();
    } 
    int shaftVisible = 1408 < cameraX + 176 ? 1 : 0; 
    if (shaftVisible != 0) {
      drawLift();
      if (elevatorState == 1) {
        drawPanel();
      }
    }
    int meterVisible = 1286 < cameraX + 176 ? 1 : 0; 
    if (meterVisible != 0 && !finalSequence) {
      drawMeter();
    }
    drawActors();
    if(shaftVisible != 0) {
      if (elevatorState != 1) {
        drawPanel();
      }
      drawElevatorShaft();
    }
    if(meterVisible != 0 && finalSequence) {
      drawMeter();
    }
    if(visibleSlot != -1 && slots[visibleSlot][1] == 1) { 
      drawDrill();
    } 
    if(bounceActive){
      drawSpeedBar();
    }
    if(scrolling){
      drawToolsSprite();
    }
    if(markerActive){
      drawRightIcon();
    }
    if(redraw){
      drawHeader();
    }
    if(pausePending){
      drawMessage(); 
    }
    drawHud();
  }

	/**
	 * Expands each spriteSpecs row into count copies, stepped by the row's x step. The first pass
	 * sizes the array, here to 23 rows.
	 */
	private void buildSpriteList(){
    int total = 0; // count all sprite instances
    for(int i=0; i<spriteSpecs.length; i++){
      total += spriteSpecs[i][1];
    }
    spriteList = new int[total][4];
    int index = 0; 
    for(int row=0; row<spriteSpecs.length; row++){
      int sprite = spriteSpecs[row][0]; 
      int count = spriteSpecs[row][1]; 
      int x = spriteSpecs[row][2]; 
      int y = spriteSpecs[row][3]; 
      int step = spriteSpecs[row][4]; 
      for(int k=0; k<count; k++){
        spriteList[index][2] = sprite; 
        spriteList[index][0] = x; 
        spriteList[index][1] = y; 
        spriteList[index][3] = sprites[sprite].getWidth(); 
        x += step; 
        index++; 
      }
    }
  }

	/**
	 * Skips copies whose cached width puts them wholly off screen. For the bomb and stunned-head
	 * sprites it first fills two vertical bars from y 32 down to the sprite's bottom edge, behind
	 * the image.
	 */
	private void drawSpriteList(){
    int unusedA = 0;
    int unusedB = 0;
    int unusedC = 0;
    int length = spriteList.length; 
    for(int n=0; n<length; n++){
      int sprite = spriteList[n][2]; 
      int x = spriteList[n][0] - cameraX; 
      int y = spriteList[n][1]; 
      if(!(x + spriteList[n][3] <= 0 || x >= 176)){
        if(sprite == bombSprite){ 
          int barHeight = y - 32; 
          graphics.setColor(0xa68a7c); 
          graphics.fillRect(x + 9, 32, 4, barHeight); 
          graphics.setColor(0x91adec); 
          graphics.fillRect(x + 11, 32, 1, barHeight); 
        }
        if(sprite == stunnedHeadSprite){ 
          int barHeight = y - 32; 
          graphics.setColor(0xab7a52); 
          graphics.fillRect(x + 9, 32, 4, barHeight); 
          graphics.setColor(0x470000); 
          graphics.fillRect(x + 10, 32, 2, barHeight); 
        }
      
        graphics.drawImage(sprites[sprite], x, y, 36); 
      }
    }
  }

	/**
	 * Draws the balloon bottom-left at x 10, its text bottom-centred 15 pixels above the balloon's
	 * bottom, and one extra sprite bottom-right. For checkpoint 0 these fall at y 88, y 73 and
	 * (94, 112).
	 */
	private void drawMessage(){
    graphics.setClip(0, 0, 176, 208); 
    graphics.drawImage(sprites[balloonSprite], 10, balloonRects[checkpoint][0], 36); 
    graphics.setColor(0); 
    graphics.setFont(game.stage.smallFont); 
    graphics.drawString(messages[9 + checkpoint], 88, balloonRects[checkpoint][0] - 15, 33); 
    int sprite = knobBaseSprite + balloonRects[checkpoint][1]; 
    graphics.drawImage(sprites[sprite], balloonRects[checkpoint][2], balloonRects[checkpoint][3], 40); 
  }

	private void drawSlotMarker(){
    graphics.drawImage(sprites[sliderSprite], slots[visibleSlot][0] - cameraX, 32 + 111 + 16, 36); 
  }

	private void drawDrill(){
    graphics.drawImage(sprites[drillingSprite], slots[visibleSlot][0] - cameraX + hitOffsetX, 164 + hitOffsetY, 36); 
  }

	/**
	 * Segment state 3 is hidden and state 2 reuses image 1, so segmentImages only needs states 0
	 * and 1.
	 */
	private void drawSlotSegments(){
    for(int slot=0; slot<4; slot++){
      int order = slotOrder[slot]; 
      int state = slotCounters[visibleSlot][order]; 
      if(state == 2){
        state = 1;
      }
      if(state != 3){
        graphics.drawImage(segmentImages[order][state], slots[visibleSlot][0] - cameraX + slotOffsets[order][0], 164 + slotOffsets[order][1], 36); 
      }
    } 
  }

	/**
	 * The green dot moves diagonally 0..3 pixels with the low tick bits, shown while no bounce
	 * runs and guardAhead holds.
	 */
	private void drawGuardIndicator(){
    int x = slots[visibleSlot][0] - cameraX + 3; 
    int y = 126; 
    graphics.drawImage(sprites[sliderKnobSprite], x, y, 20); 
    if(!bounceActive && guardAhead()){ 
      int dotX = x + 5 + (tick & 3); 
      int dotY = y + 1 + (tick & 3); 
      graphics.setColor(0x22ff00); 
      graphics.fillRect(dotX, dotY, 2, 2); 
    }
  }

	private void drawToolsSprite(){
    drawSpriteFrame(toolsSprite, (slots[visibleSlot][0] - cameraX) + 3 + 6, 0x7e, 16, 16, scrollTicks);
  }

	/**
	 * Compares the slot x in fixed point with actor 2's position. Ahead means less than 48 pixels
	 * short of the slot or past it; close, below, uses 32 pixels.
	 */
	private boolean guardAhead(){
    return (slots[visibleSlot][0] << 8) - actors[2][5] < 12288; 
  }

	private boolean guardClose(){
    return (slots[visibleSlot][0] << 8) - actors[2][5] < 8192; 
  }

	private void drawIndicator(){
    int frame = indicatorFrame(); 
    drawSpriteFrame(gaugeSprite, 1368 - cameraX, 32 + 75, 27, 51, frame);
    if(endPhase == 4){ 
      drawSpriteFrame(indicatorSprite, 1369 - cameraX, 32 + 86, 4, 3, (tick & 3));
    }
  }

	/**
	 * endPhase 1 shows frames 2 and 3 as endTicks rises, 2 alternates frames 4 and 5 every 16
	 * ticks, and 3 and 4 are fixed. Any other value alternates frames 0 and 1.
	 */
	private int indicatorFrame(){
    switch(endPhase){
      case 1:
        return 2 + (endTicks >> 1);
      case 2:
        return 4 + ((tick & 0x10) >> 4);
      case 3:
        return 6;
      case 4:
        return 7;
    }
    return 0 + ((tick & 0x10) >> 4);
  }

	/**
	 * sway can be negative, and Java keeps the sign of %, so the result is negated: sway -4 gives
	 * -1, then frame 1.
	 */
	private void drawHand(){
    int frame = sway % 3; 
    if(frame < 0){
      frame = -frame;
    }
    drawSpriteFrame(handSprite, 1312 - cameraX, 32 + 104, 20, 28, frame); 
  }

	/**
	 * Frame 0 before the finale. After that it is tilt * 7 / 256 + 1, capped at 6: tilt 128 gives
	 * frame 4, and 256 gives 8, capped to 6.
	 */
	private void drawMeter(){
    int frame; 
    if(!finalSequence){
      frame = 0; 
    }else{
      frame = (tilt * 7 / 256) + 1; 
      if(frame >= 7){
        frame = 6;
      }
    }
    drawSpriteFrame(meterSprite, 1313 - cameraX, 32 + 96, 54, 22, frame); 
  }

	/**
	 * Stacks the tail sprite every 16 pixels upward from y 102 while y stays above 16, six copies
	 * in all. The head slides down-right by elevatorTicks, plus 2 while elevatorState is 1.
	 */
	private void drawElevatorShaft(){
    graphics.drawImage(sprites[bookSprite], 1409 - cameraX, 32 + 70, 20); 
    int x = 1408 - cameraX; 
    int minY = 16; 
    for(int y = 70 + 32; y > minY; y -= 16){ 
      graphics.drawImage(sprites[tailHSprite], x, y, 36); 
    }
    clipElevator(); 
    int lift = 0; 
    if(elevatorState == 1){
      lift = 2;
    }
    graphics.drawImage(sprites[egonHeadSprite], 1419 - cameraX + elevatorTicks + lift, 32 + 143 + elevatorTicks + lift, 36); 
    int barX = 1432 - cameraX; 
    for(int bar = 0; bar < 3; bar++){
      int width = barWidths[bar]; 
      graphics.setColor(barColors[bar]); 
      graphics.fillRect(barX, 32, width, 144); 
      barX += width; 
    } 
    graphics.setColor(0); 
    graphics.drawLine(x, 10 + 32, x + 24 - 1, 33 + 32); 
  }

	/**
	 * The panel moves up and left by elevatorTicks, shifting up to 10 pixels over the door
	 * animation.
	 */
	private void drawPanel(){
    clipElevator(); 
    graphics.drawImage(sprites[panelSprite], 1408 - cameraX - elevatorTicks, 32 + 130 - elevatorTicks, 36); 
  }

	/**
	 * Only while elevatorState is not 0, clips to the area right of world x 1408, so parts sliding
	 * left of it are cut off.
	 */
	private void clipElevator(){
    if(elevatorState != 0){
      int x = 1408 - cameraX; 
      graphics.setClip(x, 32, 176 - x, 144); 
    }
  }

	private void drawLift(){
    graphics.drawImage(sprites[signSprite], 1432 - cameraX, 32 + 143 - liftOffset(), 40); 
  }

	/**
	 * slideProgress 256 raises by 107 pixels; 128 raises by 53.
	 */
	private int liftOffset(){
    return slideProgress * 107 / 256;
  }

	/**
	 * Right-aligned green bar: slideProgress 128 gives 52 pixels, or 53 with direction 1, which
	 * shows the remainder.
	 */
	private void drawProgressBar(){
    int width = slideProgress * 105 / 256; 
    if(transitionDirection == 1){
      width = 105 - width;
    }
    int x = 176 - width; 
    graphics.setColor(0x009900); 
    graphics.fillRect(x, 152 + 32, width, 9); 
  }

	/**
	 * Red bar growing from the right; after half of maxTicks it is 52 pixels wide.
	 */
	private void drawTimerBar(){
    if(transitionStart != -1){
      int width = (tick - transitionStart) * 105 / maxTicks; 
      int x = 176 - width; 
      graphics.setColor(0xcc0000); 
      graphics.fillRect(x, 161 + 32, width, 10); 
    }
  }

	/**
	 * Draws back to front from actor 2, with the active actor last so it stays on top, except in
	 * mode 3 where the order is fixed. The final clip reset undoes the narrow clip that
	 * drawSpriteCentered leaves.
	 */
	private void drawActors(){
    for(int a=2; a>=0; a--){
      if(a != activeActor || mode == 3){
        drawActor(a);
      }
    } 
    if(mode != 3){
      drawActor(activeActor);
    } 
    clipPlayfield(); 
  }

	/**
	 * Stacks legs, body and head using laneHeights, rowSpacing and rowHeights, all anchored on the
	 * same x.
	 */
	private void drawActor(int actor){
    inPlayfield = actor == 0 && carrying; 
    int x = (actors[actor][5] >> 8) - cameraX; 
    int y = 164 - laneHeights[actor]; 
    if(actor == 0 && carrying){
      y -= liftOffset();
    }
    drawStripSprite(legsBase + actor, x, y, legFrames[actor][legFrame(actor)]); 

    int yBody = y - rowSpacing[actor];
    drawStripSprite(bodyBase + actor, x, yBody, bodyFrames[actor][bodyFrame(actor)]); 

    int yHead = yBody - (rowHeights[actor] - rowOffsets[actor]);
    drawStripSprite(headBase + actor, x, yHead, headFrames[actor][faceFrame(actor)]);
    // While threatNear is set, actor 2 gets two animated overlays on its head until failTicks
    // reaches 12.
    if(actor==2 && threatNear && failTicks < 12){ 
      int frame = tick % 5; 
      drawSpriteCentered(shaftSprite, x, yHead + 4, 25, frame); 
      int frame2 = (tick >> 1) % 5; 
      drawSpriteCentered(dustSmallSprite, x + 0, yHead + 11, 8, frame2); 
    }
    inPlayfield = false; 
    if(actors[actor][2] == 3 && focus == 1){
      drawSpark(); 
    }
    if(flashTicks >= 0){
      int flashX = (trackX >> 8) - cameraX + 12 - 6 - 6; 
      int flashY = 164 - laneHeights[0] - rowSpacing[0] - 14; 
      drawSpriteAt(pictureSprite, flashX, flashY, 13, flashTicks); 
      flashTicks++; 
      if(flashTicks == 3){
        flashTicks = -1;
      }
    } 
  }

	/**
	 * Walking cycles frames 0..5 from walk phase >> 8, mirrored to 12..7 when facing direction 6;
	 * phase 768 gives 3, or 9 when facing 6. Idle uses 12 or 14, turning 13, and stopped 14.
	 */
	private int legFrame(int actor){
    int frame = 0; 
    switch(actors[actor][2]){
      default: 
        break; 
      case 0: 
      case 4:
        frame = 12;
        if(actors[actor][7] == 2){
          frame += 2;
        } 
        break; 
      case 1: 
        frame = (actors[actor][13] >> 8) % 6; 
        if(actors[actor][7] == 6){
          frame = 12 - frame;
        } 
        break; 
      case 2: 
        frame = 13;
        break; 
      case 3: 
        frame = 14;
        break; 
    }
    return frame; 
  }

	/**
	 * Actor 2's body frame comes from headFrame. The others pick by state: when stopped, actor 0
	 * uses bombFrame and actor 1 alternates 3 and 4 with its stop counter.
	 */
	private int bodyFrame(int actor){
    if(actor == 2){
      return headFrame();
    }
    int frame = 0; 
    switch(actors[actor][2]){
      default: 
        break; 
      case 0: 
      case 1: 
        if(actors[actor][7] == 6){
          frame = 0;
        }else{
          frame = 2;
        } 
        break; 
      case 2: 
        frame = 1;
        break; 
      case 3: 
        if(actor == 0){
          frame = bombFrame();
        }else{
          frame = 3 + (actors[actor][15] & 1);
        } 
        break; 
      case 4: 
        frame = 5;
        break; 
    }
    return frame; 
  }

	/**
	 * On every fourth stop tick (3, 7, ...) shows frame 4 and starts the flash if none is running.
	 */
	private int bombFrame(){
    if((actors[0][15] & 3) == 3){
      if(flashTicks == -1) { 
        flashTicks++;
      } 
      return 4;
    }
    return 3;
  }

	/**
	 * Adds 4 while the schedule runs without the guard, then 2 when facing direction 2 or 1 when
	 * turning. Stopped frames depend on focus and the stop counter; for focus 2 it switches to 10
	 * from count 2, half of stageTicks[2].
	 */
	private int headFrame(){
    int frame = 0;
    if(!guardActive && phase != -1){
      frame += 4;
    }
    switch(actors[2][2]){
      case 0:
      case 1:
        if(actors[2][7] == 2){
          frame += 2;
        }
        break;
      case 2:
        frame++;
        break;
      case 3:
        if(focus == 2){
          frame = (actors[2][15] >= (stageTicks[focus] / 2)) ? 10 : (frame + 3);
        }
        if(focus == 3){
          switch(actors[2][15]){
            case 0:
            case 1:
              frame = 3;
              break;
            case 2:
            case 3:
              frame = 2;
              break;
            case 4:
            case 5:
              if(threatNear){
                frame = 2;
              }else{
                frame = 10;
              }
              break;
          }
        }
        break;
      case 4:
        return 11;
    }
    return frame;
  }

	private int headBobFrame(){
    if(guardActive && actors[2][15] == 3){
      return 3;
    }
    return 2;
  }

	/**
	 * Beyond the state frames, idle actors blink. Once the blink count reaches 20, each call with
	 * an even count has a one-in-eight chance, from the next random byte, to toggle the eyes and
	 * reset the count.
	 */
	private int faceFrame(int actor){
    if(actor == 2 && threatNear){ 
      return 1;
    }
    int frame = 0; 
    switch(actors[actor][2]){
      default: 
        break; 
      case 0: 
      case 1: 
      case 4:
        if(actors[actor][7] == 6){
          frame = 0;
        }else{
          frame = 2;
        } 
        break; 
      case 2: 
        frame = 1;
        break; 
      case 3: 
        if(actor == 0){
          frame = bombFrame();
        }else
          if(actor == 2){
            frame = headBobFrame();
          }else{
            frame = 3 + (actors[actor][15] & 1);
          }
        break; 
    }
    if(actors[actor][2] != 0){ 
      return frame; 
    }
    if(actors[actor][16] < 20){ 
      if(actors[actor][17] == 0){ 
        return frame;
      }else if(actors[actor][17] == 1){ 
        return 1;
      }
    }
    if(((randomBytes[randomIndex++ & 0xff] & 7) == 0) && ((actors[actor][16] & 1) == 0)){ 
      actors[actor][16] = 0; 
      if(actors[actor][17] == 0){ 
        actors[actor][17] = 1; 
        return 1; // blink closed
      }
      actors[actor][17] = 0; 
    }
    return frame; 
  }

	/**
	 * Spark sprite near the right limit, cycling three frames with tick while a drawn actor is
	 * stopped under focus 1.
	 */
	private void drawSpark(){
    int x = (trackX >> 8) + 12 - cameraX - 9 - 1; 
    int y = (164 - laneHeights[activeActor] - rowSpacing[activeActor]) + 7; 
    drawSpriteFrame(tableTopSprite, x, y, 18, 25, tick % 3);
  }

	/**
	 * Cuts one frame from a horizontal sheet by clipping to a width-wide cell and drawing the
	 * image shifted left by frame * width. x is the cell's centre, and the clip returns to the
	 * playfield afterwards.
	 */
	private void drawSpriteFrame(int sprite, int x, int y, int width, int height, int frame){
    int left = x - (width >> 1); 
    if(!(left < 0 - width || left > 176)){
      int offset = frame * width; 
      graphics.setClip(left, y, width, height); 
      if(inPlayfield){ 
        if((y + height) < 32){
          return;
        }
        graphics.clipRect(0, 32, 176, 144);
      }

      graphics.drawImage(sprites[sprite], left - offset, y, 20); 
      graphics.setClip(0, 32, 176, 144); 
    }
  }

	/**
	 * Same idea for variable-width strips: strip[0] is the source x, strip[1] how far left of x
	 * the frame starts, and strip[2] its width. The clip spans the full screen height.
	 */
	private void drawStripSprite(int sprite, int x, int y, int[] strip){
    int width = strip[2]; 
    int left = x - strip[1]; 
    if(!(left < 0 - width || left > 176)){
      graphics.setClip(left, 0, width, 208); 
      if(inPlayfield){ 
        graphics.clipRect(0, 32, 176, 144);
      }

      graphics.drawImage(sprites[sprite], left - strip[0], y, 20); 
      graphics.setClip(0, 32, 176, 144); 
    }
  }

	/**
	 * Scales percentages to the 88-pixel bar. At stepIndex 0 the green left part is 8 pixels (10%)
	 * and the red right part 8 pixels starting at x 123 (above 90%); the marker sits at 44 +
	 * bounceHeight * 88 / 100.
	 */
	private void drawSpeedBar(){
    graphics.setColor(0x331100); 
    graphics.fillRect(44, 65, 88, 5); 
    graphics.setColor(0xdddddd); 
    graphics.fillRect(45, 66, 86, 3); 

    int greenWidth = lowerBound() * 88 / 100; 
    graphics.setColor(0x009900); 
    graphics.fillRect(45, 66, greenWidth, 3); 
    int redWidth = (100 - upperBound()) * 88 / 100; 
    graphics.setColor(0xff0000); 
    graphics.fillRect(132 - redWidth - 1, 66, redWidth, 3);

    graphics.setColor(0xffffee); 
    graphics.fillRect(46, 67, 84, 1); 

    drawSpriteAt(switchSprite, 38, 63, 12, 0); 
    drawSpriteAt(switchSprite, 126, 63, 12, 1); 
    clipPlayfield(); 
    int markerX = 44 + (bounceHeight * 88 / 100); 
    graphics.drawImage(sprites[mouthSprite], markerX, 41 + 28, 33); 
  }

	private int upperBound(){
    return barTable[(stepIndex << 1) + 1]; 
  }

	private int lowerBound(){
    return barTable[stepIndex << 1]; 
  }

	/**
	 * The pointer scrolls left one pixel per tick and wraps every 256 ticks. It is drawn with both
	 * left and right anchors at the same x, so the two copies meet there.
	 */
	private void drawHud(){
    graphics.setClip(0, 176, 176, 32); 
    graphics.setColor(0xccaa33); 
    graphics.fillRect(60, 184, 116, 19); 
    if(phase != -1){
      drawLoadBar(); 
    }else{
      drawIdleBar(); 
      if(markerActive){
        drawTimerPanel(); 
      }
    }
    graphics.drawImage(sprites[footerSprite], 0, 176, 20); 
    drawStatusIcons(); 
    int x = 256 - (tick & 0xff); 
    graphics.setClip(47, 176, 129, 32); 
    graphics.drawImage(sprites[pointerSprite], x, 186, 20); 
    graphics.drawImage(sprites[pointerSprite], x, 186, 24); 
    if(phase != -1){
      drawStageIcons(); 
    }
  }

	/**
	 * Window length on the HUD scale of 116 pixels per 200 ticks; stage sprite 2 gives (10 + 4) *
	 * 116 / 200 = 8 pixels.
	 */
	private void drawLoadBar(){
    int width = (10 + stageTicks[currentSprite()]) * 116 / 200; 
    graphics.setColor(0x99cc00); 
    graphics.fillRect(60, 184, width, 19); 
  }

	private void drawIdleBar(){
    graphics.setColor(0x99cc00); 
    graphics.fillRect(60, 184, 11, 19); 
  }

	private void drawTimerPanel(){
    drawProgressBar(); 
    drawTimerBar(); 
  }

	/**
	 * Walks the schedule from the next stop and draws an icon at each window's end while it lies
	 * under 200 ticks ahead. The loop update adds the delay of the entry just advanced to, which
	 * matches how phaseStart chains. A sprite-1 stop 30 ticks ahead lands at 60 + 60 * 116 / 200 =
	 * 94.
	 */
	private void drawStageIcons(){
    int stop = nextStopTime(); 
    int segIndex = segmentIndex; 
    int phaseIndex = phase; 
    for(; (stop - tick) < 200; stop += phaseTable[phaseIndex][segIndex][2]){ 
      int sprite = phaseTable[phaseIndex][segIndex][0]; 
      int x = 60 + progressX(stop + 10 + stageTicks[sprite]); 

      drawSpriteFrame(clownSprite, x, 184, 18, 18, phaseTable[phaseIndex][segIndex][0]); 
      graphics.setClip(0, 176, 176, 32); 
      if(++segIndex == phaseTable[phaseIndex].length) { 
        segIndex = 0; 
        if(++phaseIndex == 4) {
          return; 
        }
      }
    }
  }

	/**
	 * Maps iconState to up to three icons; state 1 blinks the third, and state 4 alternates the
	 * second between frames 1 and 2.
	 */
	private void drawStatusIcons(){
    int firstFrame = -1; 
    int secondFrame = -1; 
    int thirdFrame = -1; 
    switch(iconState){
      case 0:
        firstFrame = 1;
        break;
      case 1:
        firstFrame = 0;
        thirdFrame = iconTicks & 1;
        break;
      case 2:
      case 5:
        firstFrame = 1;
        secondFrame = 0;
        break;
      case 3:
        firstFrame = 1;
        secondFrame = 1;
        break;
      case 4:
        firstFrame = 1;
        secondFrame = 2 - (iconTicks & 1);
        break;
    }
    if(firstFrame != -1){
      drawSpriteAt(floorSprite, 9, 184, 17, firstFrame);
    }
    if(secondFrame != -1){
      drawSpriteAt(lampSprite, 27, 179, 15, secondFrame);
    }
    if(thirdFrame != -1){
      drawSpriteAt(tailVSprite, 0, 184, 12, thirdFrame);
    }
  }

	/**
	 * Converts ticks from now into HUD pixels, 116 per 200 ticks.
	 */
	private int progressX(int t){
    return (t - tick) * 116 / 200; 
  }

	/**
	 * tilt 0..256 moves the pointer from y 48 to 96, vertically centred.
	 */
	private void drawRightIcon(){
    int x = 1307 - cameraX;
    graphics.drawImage(sprites[dustSprite], x, 32 + 8, 20);
    int y = 32 + 16 + ((tilt * 48) / 256);
    graphics.drawImage(sprites[tailSprite], x + 3, y, 6);
  }

	private void clipPlayfield(){
    graphics.setClip(0, 32, 176, 144); 
  }

	/**
	 * Repainted only when redraw is set; the remaining count shows only while the schedule runs.
	 */
	private void drawHeader(){
    int height = 16 + 16; 
    graphics.setClip(0, 0, 176, height); 
    graphics.drawImage(sprites[hudSprite], 0, 0, 20); 
    if(phase != -1){
      graphics.setFont(this.game.stage.titleFont); 
      graphics.setColor(0xeecc99); 
      graphics.drawString(Integer.toString(remaining), 104, 3, 17); 
    }
    drawSpriteAt(clownSprite, 62, 0, 18, focus); 
    drawStripSprite(headBase + activeActor, 28, frameOffsets[activeActor], headFrames[activeActor][1]); 
    redraw = false; 
  }

	/**
	 * Slots are 32 pixels wide, and the first one overlapping cameraX up to cameraX + 176 wins.
	 */
	private int findVisibleSlot(){
    for(int slot = 0; slot < 4; slot++){
      int x = slots[slot][0]; 
      if(x + 32 > cameraX && x < cameraX + 176){
        return slot;
      }
    }
    return -1;
  }

	/**
	 * The player goes first, because it may change activeActor, trackX and the camera that the
	 * followers and the slot search use.
	 */
	private final void updateFrame(){
    updatePlayer(); 
    updateActors(); 
    visibleSlot = findVisibleSlot();
  }

	/**
	 * Mode 1 stops player input, and fadeTicks at 1 starts the count in update().
	 */
	private void beginFade(){
    this.game.hud.pausePlayback(); 
    this.game.paused = false; 
    mode = 1;
    fadeTicks++;
  }

	private void updateActors(){
    for(int a=0; a<3; a++){
      if(mode == 3 || a != activeActor){ 
        updateActor(a);
      }
    }
    updateIcons(); 
  }

	/**
	 * State 0 moves to 2 exactly three ticks before the next stop, or on every 32nd tick to 1 if
	 * more than eight ticks remain. State 1 returns to 0 after five ticks, 2 goes to 3 after two,
	 * 3 to 4 after three, 5 back to 0 after two, and 4 stays.
	 */
	private void updateIcons(){
    switch(iconState){
      default: 
        break; 
      case 0: 
        if(phase != -1){
          int next = tick + 3; 
          if(next == nextStopTime()) { 
            iconState = 2;
            iconTicks = 0;
          }else if((tick & 31) == 0){ 
            if((next + 4 + 1) < nextStopTime()){ 
              iconState = 1;
              iconTicks = 0;
            }
          }
        }
        break; 
      case 1: 
        if(iconTicks++ == 4){ 
          iconState = 0; 
        }
        break; 
      case 2: 
        if(iconTicks++ == 1){ 
          iconState = 3; 
          iconTicks = 0; 
        }
        break; 
      case 3: 
        if(iconTicks++ == 2){ 
          iconState = 4; 
          iconTicks = 0; 
        }
        break; 
      case 4: 
        iconTicks++; 
        break; 
      case 5: 
        if(iconTicks++ == 1){ 
          iconState = 0; 
          iconTicks = 0; 
        }
        break; 
    }
  }

	/**
	 * Outside mode 3, only non-active actors arrive here, and they trail the active one. A turn
	 * takes one tick and flips the direction between 2 and 6.
	 */
	private void updateActor(int actor){
    if(mode != 3 && actor == 0 && carrying){
      return; 
    }
    if(actors[actor][2] == 2){
      if(actors[actor][7] == 6){
        actors[actor][7] = 2; 
      }else{
        actors[actor][7] = 6; 
      }
      actors[actor][2] = 0; 
      return; 
    }
    if(mode == 3){
      switch(actor){
        case 0:
          updateLeader(); 
          break;
        case 1: 
          updateSecond(); 
          break; 
        case 2: 
          updateThird(); 
          break; 
      }
    }else {
      actors[actor][16]++; // blink counter
      if(isBlocked(actor)) { 
        actors[actor][2] = 2;
        return;
      } 
      // Follow mode 0 waits. It switches to 2 (walk to the lane) once the active actor passes
      // trackX minus 64 pixels while this one is out of its lane, or to 1 (follow) when it trails
      // by more than its spacing facing the same way.
      switch(actors[actor][3]){
        case 0:
          if(isLeftOfWall(activeActor) && !isInLane(actor)){
            actors[actor][3] = 2; 
          }else if(!isLeftOfWall(activeActor) && isCatchingUp(actor)){
            actors[actor][3] = 1; 
          }
          break;
        case 1: 
          if(isFallingBehind(actor)){
            actors[actor][3] = 0; 
            actors[actor][2] = 0; 
          }else{
            actors[actor][2] = 1; 
            advanceActorState(actor, 2560);
          }
          break; 
        case 2: 
          if(isInLane(actor)){
            actors[actor][2] = 0; 
            actors[actor][3] = 0; 
          }else{
            actors[actor][2] = 1; 
            advanceActorState(actor, 2560);
          }
          break; 
      }
    }
  }

	/**
	 * Rank times 32 pixels, so rank 2 trails by 64.
	 */
	private int actorSpacing(int actor){
    return actors[actor][18] * 8192;
  }

	/**
	 * True when facing the same way as the active actor and further away than the spacing, which
	 * starts following.
	 */
	private boolean isCatchingUp(int actor){
    int dir = actors[activeActor][7]; 
    int gap = actors[activeActor][5] - actors[actor][5]; 
    if(actors[actor][7] == dir){
      if(gap < 0){
        gap = -gap;
      }
      if(gap > actorSpacing(actor)){ 
        return true;
      } 
    }
    return false; 
  }

	/**
	 * Following stops when within the spacing facing the same way, or when already in the lane
	 * once the active actor is past the lane threshold.
	 */
	private boolean isFallingBehind(int actor){
    int dir = actors[activeActor][7]; 
    int gap = actors[activeActor][5] - actors[actor][5]; 
    if(actors[actor][7] == dir){
      if(gap < 0){
        gap = -gap;
      }
      if(gap < actorSpacing(actor)){
        return true;
      }
    }
    return isInLane(actor) && isLeftOfWall(activeActor); 
  }

	/**
	 * True when facing away from the target: the active actor in modes 0 and 1, or laneRight in
	 * mode 2. updateActor then turns the actor instead of moving it.
	 */
	private boolean isBlocked(int actor){
    switch(actors[actor][3]){
      default:
        return false;
      case 0:
      case 1:
        if(actors[activeActor][5] - actors[actor][5] > 0){
          return actors[actor][7] == 6;
        }  
        return actors[actor][7] == 2;
      case 2:
        if(laneRight(actor) - actors[actor][5] > 0){ 
          return actors[actor][7] == 6;
        }
        return actors[actor][7] == 2;
    }
  }

	/**
	 * True when the actor is further right than trackX minus 64 pixels.
	 */
	private boolean isLeftOfWall(int actor){
    return actors[actor][5] > trackX - 16384;
  }

	private boolean isInLane(int actor){
    int x = actors[actor][5]; 
    int left = laneLeft(actor); 
    int right = laneRight(actor); 
    return (x > left) && (x < right); 
  }

	/**
	 * Lanes sit left of that point by rank: with trackX 65536, rank 1's lane spans 176..192 pixels
	 * and rank 2's 144..160, both bounds exclusive.
	 */
	private int laneRight(int actor){
    return trackX - 16384 - (actors[actor][18] - 1) * 8192;
  }

  private int laneLeft(int actor){
    return laneRight(actor) - 4096;
  } 

  /**
   * In mode 5 with actor 0 on the lift, a door in state 0 starts animating. Once the state is 1,
   * actor 0 walks at 1280 until its x is at most 1408, then the scene pauses.
   */
  private void updateElevator(){
    if(carrying){
      if(elevatorState == 0){ 
        elevatorState = 3; 
      }else if(elevatorState == 1){
        if(actors[0][5] >> 8 > 1408){ 
          actors[0][2] = 1;
          advanceActorState(0, 1280);
        }else{
          actors[0][2] = 0; 
          pausePending = true; 
        }
      }
    }
  }

	/**
	 * Walks actor 0 to x 1472, waits 21 ticks, turns it to direction 6, then walks it back to 1432
	 * and pauses.
	 */
	private void updateEntry(){
    if(!holdStarted){
      if((actors[0][5] >> 8) < 1472){
        actors[0][2] = 1; 
        advanceActorState(0, 1280); 
      }else{
        if(waitTicks++ == 20){
          holdStarted = true; 
          actors[0][7] = 6;
        }
      }
    }else{ 
      if((actors[0][5] >> 8) > 1432){ 
        actors[0][2] = 1; 
        advanceActorState(0, 1280);
      }else{
        // 366592 is 1432 pixels in fixed point, which snaps any overshoot.
        actors[0][5] = 366592;
        actors[0][2] = 0; 
        pausePending = true; 
      }
    }
  }

	/**
	 * Scripted walk of actor 0. It first turns to direction 2 and walks to 1392 with the camera
	 * following. Then it either starts the tilt transition when carrying or starts the door; once
	 * the door state is 1 it steps on to 1424 at half speed and sets carrying.
	 */
	private void updateLeader(){
    if(actors[0][7] != 2) { 
      actors[0][2] = 2;
      return;
    }
    if(((actors[0][5] >> 8) < 1392)) { 
      actors[0][2] = 1;
      advanceActorState(0, 2560);
      followCamera(actors[0][5] >> 8, 2);
    }else if(elevatorState == 0){
      if(carrying) { 
        endPhase = 1;
        endTicks = 0;
        iconState = 2;
        iconTicks = 0;
        markerActive = true;
        transitionStart = tick;
        mode = 0;
      }else
        {
        elevatorState = 3; 
        actors[0][2] = 0; 
      }
    }else if(elevatorState == 1){
      if((actors[0][5] >> 8) < 1424){
        actors[0][2] = 1; 
        advanceActorState(0, 1280); 
      }else { 
        elevatorState = 2; 
        actors[0][2] = 0; 
        carrying = true;
      }
    }
  }

	/**
	 * Waits until actor 0 is 64 pixels ahead, then walks to 1293 and is pinned there at 331008 in
	 * fixed point.
	 */
	private void updateSecond(){
    if((actors[0][5] - actors[1][5]) < 16384) return; 
    if(actors[1][7] != 2){
      actors[1][2] = 2;
      return;
    }
    if((actors[1][5] >> 8) < 1293){
      actors[1][2] = 1;
      advanceActorState(1, 2560);
      followCamera(actors[1][5] >> 8, 2);
    }else{
      actors[1][5] = 331008; // position clamp
      if(!finalSequence) {
        actors[1][2] = 0;
      }
    }
  }

	/**
	 * Waits for a 16-pixel gap, walks to 1332 (340992) and turns to direction 6 through a one-tick
	 * turn. On the next tick it starts the final sequence, only once.
	 */
	private void updateThird(){
    if((actors[0][5] - actors[2][5]) < 4096) { 
      return;
    }
    if((actors[2][5] >> 8) < 1332){
      if(actors[2][7] != 2){
        actors[2][2] = 2;
        return;
      }
      actors[2][2] = 1;
      advanceActorState(2, 2560);
      followCamera(actors[2][5] >> 8, 2);
      return;
    }
    if(actors[2][7] != 6){
      actors[2][5] = 340992; // position clamp
      actors[2][2] = 2;
      return;
    }
    if(!finalSequence){
      finalSequence = true;
      transitionDirection = 0;
      actors[2][2] = 4;
      actors[1][2] = 4;
      focus = 4;
      redraw = true;
    }
  }

  /**
   * Values outside 0..2 leave the settings unchanged.
   */
  public final void setDifficulty(int level){
    switch(level){
      default:
        break;
      case 0: 
        bounceStep = 10; 
        maxTicks = 384; 
        maxFails = 10; 
        break;
      case 1: 
        bounceStep = 7;
        maxTicks = 364; 
        maxFails = 6; 
        break;
      case 2: 
        bounceStep = 5; 
        maxTicks = 345; 
        maxFails = 3; 
        break;
    }
  }

	/**
	 * Ping-pongs between 0 and 100: with step 7, rising from 98 gives 105, which is clamped to 100
	 * and reverses.
	 */
	private void updateBounce(){
    if(bounceDirection == 1){ 
      bounceHeight += bounceStep; 
      if(bounceHeight > 100) { 
        bounceHeight = 100; 
        bounceDirection = 0; 
      }
    }else { 
      bounceHeight -= bounceStep; 
      if(bounceHeight < 0) { 
        bounceHeight = 0; 
        bounceDirection = 1; 
      }
    }
  }

	/**
	 * Eight calls alternating +1 and -1 leave the camera where it started. The last call judges
	 * the bounce unless a deferred ending fades first.
	 */
	private void updateScroll(){
    int dir = (scrollTicks & 1) == 0 ? 1 : -1; 
    cameraX += dir; 
    cameraY += dir; 
    if(scrollTicks++ > 6){ 
      scrolling = false; 
      if(ending && !failed){
        beginFade(); 
        return; 
      }
      // Outside the bounds the run fails with message 7 when above or 8 when below. A pass moves
      // to the next band, and when all phases are done the scripted walk begins.
      boolean aboveBar = bounceHeight > upperBound(); 
      boolean belowBar = bounceHeight < lowerBound(); 
      if((aboveBar || belowBar) && !failed){
        if(aboveBar){
          messageIndex = 7; 
        }
        if(belowBar){
          messageIndex = 8; 
        }
        beginFade(); 
        return; 
      }
      stepIndex++;
      if(phase == -1){
        mode = 3;
      }
    }
  }

	/**
	 * Bits 0x20800 hold the tilt. 0x4004 starts lowering only from 128 or above, and 0x100008
	 * starts raising only from 128 or below.
	 */
	private void updateTilt(){
    if((this.game.levelHeight & 0x20800) != 0) { 
      tiltMode = 1;
    }
    if((this.game.levelHeight & 0x4004) != 0 && tilt >= 0x80) { 
      tiltMode = 0;
    }
    if((this.game.levelHeight & 0x100008) != 0 && tilt <= 0x80) { 
      tiltMode = 2;
    }
    switch(tiltMode){
      case 0:
        tilt -= 8;
        if(tilt < 0) { 
          tilt = 0; 
          tiltMode = 2; 
        }
        if((tick & 1) == 0) { 
          sway--; 
        }
        break;
      case 2:
        tilt += 8;
        if(tilt > 256) { 
          tilt = 256; 
          tiltMode = 0; 
        }
        if((tick & 1) == 0) { 
          sway++; 
        }
        break; 
    }
  }

	/**
	 * Returns while no transition runs; otherwise it fails as soon as the tilt leaves 32..224.
	 */
	private void updateRun(){
    if(mode == 3){ 
      updateHold();
    }
    if(transitionStart == -1){
      return; // nothing to do
    }
    // Inside the range the timeout is checked first, then progress moves by scrollStep. Reaching
    // 256 upward pauses at the next checkpoint, and reaching 0 downward hands control back to
    // actor 0 in mode 5.
    if(tilt >= 32 && tilt <= 224){ 
      if(markerActive && (tick - transitionStart > maxTicks)){ 
        markerActive = false;
        messageIndex = 5;
        beginFade();
        return;
      }
      if(transitionDirection == 0) { 
        slideProgress += scrollStep(); 
      }else{
        if(transitionDirection == 1) { 
          slideProgress -= scrollStep();
        } 
      }
      if(transitionDirection == 0 && slideProgress >= 256) { 
        pausePending = true; 
        checkpoint++; 
        transitionStart = -1;
        markerActive = false;
      }
      if(transitionDirection == 1 && slideProgress <= 0) { 
        transitionStart = -1;
        markerActive = false;
        finalSequence = false; 
        activeActor = 0;
        selectActor(); 
        iconState = 5; 
        iconTicks = 0;
        mode = 5;
        
      }
      return;
    }
    // Tilt out of range: failKind 0 with message 7, and endPhase 3 makes updateEnding pause.
    markerActive = false; 
    failed = true;
    failKind = 0;
    messageIndex = 7;
    endPhase = 3;
    endTicks = 0;
    checkpoint = 0; 
    game.hud.requestTrack(4); 
  }

	/**
	 * Door timing: 10 ticks each way, counted through elevatorTicks.
	 */
	private void updateHold(){
    switch(elevatorState){
        default:
          break;
        case 2: 
          if(--elevatorTicks == 0){
            elevatorState = 0; 
          }
          break;
        case 3: 
          if(++elevatorTicks == 10){ 
            elevatorState = 1;
          }
          break;
      }
  }

	/**
	 * No progress while holding or near centre (96..160). Speed is 1 in 64..95 and 161..192 and 2
	 * beyond those, so tilt 200 gives 2.
	 */
	private int scrollStep(){
    if(tiltMode == 1){
      return 0;
    }
    if(tilt >= 64 && tilt <= 192){
      if(tilt < 96 || tilt > 160){
        return 1;
      }
      return 0;
    }
    return 2;
  }

	/**
	 * endPhase 1 becomes 2 after four ticks; 3 becomes 4 on its third call, pausing playback and
	 * the scene.
	 */
	private void updateEnding(){
    switch(endPhase){
      default:
        break;
      case 1:
        endTicks++;
        if((endTicks >> 1) >= 2){
          endPhase = 2; 
        }
        break;
      case 3:
        if((endTicks >> 1) >= 1){
          endPhase = 4;
          game.hud.pausePlayback(); 
          pausePending = true;
        }
        endTicks++;
        break;
    }
  }
  
  /**
   * Handles the active actor each tick. Lift, bounce and stop states take priority and return
   * early; otherwise it reads direction input, accelerates, moves, and lets the camera follow.
   */
  private void updatePlayer() {
    if(markerActive) return; 
    if(bounceActive){
      if((this.game.levelHeight & 0x20800) != 0){ 
        bounceActive = false; 
      }
      return;
    }
    // While stopped, the counter runs up to stageTicks[focus] and then calls advanceActor. For
    // actor 2 with the guard, count 3 starts the shake and records whether actor 2 is within 32
    // pixels of the slot.
    if(actors[activeActor][2] == 3){
      if(++actors[activeActor][15] >= stageTicks[focus]) { 
        advanceActor(); 
      }
      if(activeActor == 2 && guardActive && actors[activeActor][15] == 3){ 
        scrolling = true; 
        scrollTicks = 0; 
        threatNear = guardClose();
      }
      return; 
    }
    // Past the window end with the schedule running, the run fails with message 5, deferred
    // through ending while the shake runs.
    if(phase != -1 && tick > lastStopTime() && !ending){
      messageIndex = 5; 
      if(!scrolling){
        beginFade();
        return; 
      }
      ending = true; 
    }
    if(mode != 0){
      return;
    } 
    int input = 0; 
    int previousState = actors[activeActor][7]; 
    actors[activeActor][16]++; 
    // Either input source sets the direction and a target speed of 2560, 10 pixels per tick;
    // playerY wins when both are present.
    if((this.game.levelWidth & 15) != 0){
      int dir = keyMap[this.game.levelWidth & 15]; 
      if(dir != -1){
        actors[activeActor][7] = dir; 
        input = 2560;
      }
    }
    if(this.game.playerY != -1){
      actors[activeActor][7] = this.game.playerY;
      input = 2560;
    }
    if(actors[activeActor][2] == 2){
      actors[activeActor][2] = 0;
    }
    // A change of direction becomes a one-tick turn with target speed 0, so the actor slows down.
    if(previousState != actors[activeActor][7]){
      actors[activeActor][2] = 2; 
      input = 0; 
    }

    moveActor(activeActor, input, 512);
    bomb(activeActor, actors[activeActor][11]);
    // The walk phase advances by speed / 8 and wraps within 0..1536, six frames of 256; at speed
    // 2560 it advances 320 per tick.
    actors[activeActor][13] += actors[activeActor][11] >> 3;
    if(actors[activeActor][13] >= 1536){ 
      actors[activeActor][13] -= 1536; 
    }
    if(actors[activeActor][13] <= 0){ 
      actors[activeActor][13] += 1536; 
    } 
    if(input == 0){ 
      actors[activeActor][14] &= ~8; 
      if(actors[activeActor][2] == 1){ 
        actors[activeActor][2] = 0; 
      }
    }else{ 
      actors[activeActor][14] |= 8; 
      actors[activeActor][2] = 1; 
      actors[activeActor][16] = 0; 
      actors[activeActor][17] = 0; 
    }
    handleInput(); 
    if((this.game.levelHeight & 0x20800) != 0){ 
      markStopped(); 
    }
    this.game.score = actors[activeActor][5] >> 8;
    this.game.lives = actors[activeActor][6] >> 8;
    this.game.timer = actors[activeActor][7];
    this.game.speed = cameraX;
    this.game.lastKey = cameraY;
    
    // The camera looks 48 pixels ahead in the moving direction and not at all while standing.
    int follow = 1; 
    if((actors[activeActor][14] & 8) != 0){
      switch(actors[activeActor][7]){
        default: 
          break;
        case 2: 
          follow = 2; 
          break; 
        case 6: 
          follow = 0;
          break; 
      }
    }
    followCamera(actors[activeActor][5] >> 8, follow);
  }

	/**
	 * Called when the stop counter expires: judges the stop, may start the bounce, counts the hit
	 * and advances the schedule.
	 */
	private void advanceActor(){
    actors[activeActor][2] = 0;
    actors[activeActor][7] = 2; 
    // inRange was cleared by isOnTrack in markStopped. Unless threatNear is set, the run fades, or
    // defers through ending while the shake runs.
    if(!inRange && !threatNear){ 
      if(!scrolling){
        beginFade();
        return;
      } 
      ending = true; 
      game.hud.pausePlayback();
    }
    // The stop must be made under the stage sprite the current entry requires, except during the
    // guard.
    if(focus != 3 && focus != currentSprite()){
      beginFade();
      return; 
    }
    if(focus == 2){
      // A random byte % 100 lies in -99..99. Subtracting its remainder mod 10 (sign kept) and
      // taking the absolute value gives 0..90 in tens: -57 becomes -50, then 50.
      bounceHeight = randomBytes[randomIndex++ & 0xff] % 100; 
      bounceHeight -= bounceHeight % 10;
      if(bounceHeight < 0){ 
        bounceHeight = -bounceHeight;
      } 
      bounceDirection = randomBytes[randomIndex++ & 0xff] & 1; 
      bounceActive = true; 
      guardActive = true; 
      focus = 3;
      redraw = true; 
      return; // wait for player
    }
    boolean onTrack = isOnTrack(); 
    // For the guard stop, only a bounce above the lower bound counts, and the schedule moves on
    // only when a hit counts.
    if(focus != 3 || bounceHeight > lowerBound()){ 
      int slot = phaseTable[visibleSlot][segmentIndex][1];
      slotCounters[visibleSlot][slot]++; 
      if(slotCounters[visibleSlot][slot] == 3) { 
        recordStop(slot);
      }
      phaseStart = nextStopTime(); 
      segmentIndex++; 
    }
    if(focus == 3){ 
      guardActive = false; 
      if(!threatNear && !ending){ 
        focus = 2; 
        redraw = true;
      }
    }
    // Being outside the window without threat or ending fails, deferred through the shake.
    if(!(onTrack || threatNear || ending)){ 
      if(!scrolling){ 
        beginFade();
        return;
      }
      ending = true; 
    }
    // threatNear, set when actor 2 was under 32 pixels short of the slot, fails with failKind 1
    // and message 6.
    if(threatNear){ 
      failed = true; 
      failKind = 1; 
      messageIndex = 6;
      game.hud.pausePlayback();
    }
    // A completed slot moves the right limit 288 pixels to the next slot and opens the next phase;
    // after the fourth, phase becomes -1 and focus 3.
    if(slots[visibleSlot][1] == 1){ 
      trackX += 73728; 
      segmentIndex = 0; 
      phase++; 
      if(phase == 4) { 
        phase = -1;
        focus = 3; 
      }
    }
  }

	/**
	 * The window runs from nextStopTime through lastStopTime inclusive: phaseStart 0 with entry
	 * {0, 0, 80} gives 80..102. messageIndex is set to 4 when early or 5 when late.
	 */
	private boolean isOnTrack(){
    boolean behind = nextStopTime() > tick; //too early
    if(behind){
      messageIndex = 4;
    }
    boolean ahead = tick > lastStopTime(); //too late
    if(ahead) {
      messageIndex = 5;
    }
    return !(behind || ahead);
  }

	private int nextStopTime(){
    return phaseStart + phaseTable[phase][segmentIndex][2]; 
  }

	private int lastStopTime(){
    return nextStopTime() + stageTicks[currentSprite()] + 10; 
  }

	/**
	 * Decrements remaining, then completes slots and hides segments per slot. Slot 0 completes on
	 * its first record, and slots 1 to 3 complete on segment 0. remaining is reset to 2, 3 and 4
	 * for slots 0 to 2.
	 */
	private void recordStop(int slot){
    remaining--;
    switch(visibleSlot){
      case 0:
        for(int column = 1; column < 4; column++){
          slotCounters[visibleSlot][column] = 3;
        }
        slots[visibleSlot][1] = 1;
        remaining = 2;
        break;
      case 1:
        if(slot == 1) { 
          slotCounters[visibleSlot][3] = 3; 
        }
        if(slot == 0) { 
          slotCounters[visibleSlot][2] = 3;
          slots[visibleSlot][1] = 1;
          remaining = 3;
        }
        break;
      case 2:
        if(slot == 0){
          slotCounters[visibleSlot][2] = 3;
          slots[visibleSlot][1] = 1;
          remaining = 4;
        }
        break;
      case 3:
        if(slot == 0){ 
          slots[visibleSlot][1] = 1; 
        }
        break;
    }
  }

	/**
	 * Scripted step: moveActor updates the speed first, so the walk cycle and position use the new
	 * speed, and the moving bit is set.
	 */
	private void advanceActorState(int actor, int target){
    moveActor(actor, target, 512);
    int speed = actors[actor][11]; 
    actors[actor][13] += speed >> 3; 
    if(actors[actor][13] >= 1536){ 
        actors[actor][13] -= 1536; 
    }
    if(actors[actor][13] <= 0) {
      actors[actor][13] += 1536;
    }
    actors[actor][14] |= 8;
    bomb(actor, speed);
  }

	/**
	 * Speed approaches the target by rate, but drops back toward zero four times faster when above
	 * it. From 0 to 2560 takes five ticks; from 2560 to 0 takes two.
	 */
	private final void moveActor(int actor, int target, int rate){
    if(actors[actor][11] == target) { 
      return;
    }
    if(target >= 0){
      if(actors[actor][11] > target){
        actors[actor][11] -= rate << 2;
        if(actors[actor][11] < 0){
          actors[actor][11] = 0;
        } 
      }else{
        actors[actor][11] += rate;
        if(actors[actor][11] > target){
          actors[actor][11] = target;
        }
      }
    }else {
      if(actors[actor][11] < target) { 
        actors[actor][11] += rate << 2; 
        if(actors[actor][11] > 0) { 
          actors[actor][11] = 0;
        }
      }else { 
        actors[actor][11] -= rate; 
        if(actors[actor][11] < target) { 
          actors[actor][11] = target; 
        }
      }
    }
  }

  /**
   * The same 8-pixel margin for every actor.
   */
  private int actorLimit(int actor) {
    return -2048;
  }

  /**
   * Moves x by speed times the direction's sine over 256: direction 2 moves right by speed, 6
   * moves left. Zero speed returns without clamping.
   */
  private void bomb(int actor, int speed){
    if(speed == 0){
      return;
    }
    int position = actors[actor][5];
    int dir = actors[actor][7];
    // speed is scaled by the direction's component of the sine table
    int next = position + (sineTable[dir] * speed >> 8);
    // The left limit applies always, the right one only in mode 0, so scripted walks can pass
    // beyond it.
    if(next < minX){
      next = minX;
    }
    int limit = trackX + actorLimit(actor);
    if(next > limit && mode == 0){
      next = limit;
    }
    actors[actor][5] = next;
  }

  /**
   * No culling here, and the clip stays narrowed to the frame cell until the next setClip.
   */
  private void drawSpriteAt(int sprite, int x, int y, int width, int frame){
    int offset = frame * width;
    graphics.setClip(x, 0, width, 208);
    graphics.drawImage(sprites[sprite], x - offset, y, 20);
  }

  private void drawSpriteCentered(int sprite, int x, int y, int width, int frame){
    int left = x - (width >> 1);
    graphics.setClip(left, 0, width, 208);
    graphics.drawImage(sprites[sprite], left - frame * width, y, 20);
  }

  /**
   * The header is 6 bytes. Any read failure becomes an IllegalStateException carrying the cause's
   * text, and close errors are ignored.
   */
  public final void loadMessages(){
    DataInputStream stream = null;
    try {
      stream = new DataInputStream(getClass().getResourceAsStream("/game.dat"));
      // skip the file header
      stream.readByte();
      stream.readInt();
      stream.readByte();
      messages = new String[13];
      for(int i=0; i<13; i++){
        messages[i] = stream.readUTF();
      }
    }catch(Exception e){
      throw new IllegalStateException(e.toString());
    }finally{
      try {
        stream.close();
      }catch(Exception e){}
    }
  }

  /**
   * Loads /segment_<segment>_<state>.png for four segments and two states, such as
   * /segment_2_1.png; a failure reports the path.
   */
  public final void loadSegmentImages(){
    segmentImages = new Image[4][2];
    for(int segment=0; segment<4; segment++){
      for(int state=0; state<2; state++){
        String path = new StringBuffer().append("/segment_").append(segment).append("_").append(state).append(".png")
          .toString();
        try {
          segmentImages[segment][state] = Image.createImage(path);
        }catch(Exception e){
          throw new IllegalStateException(path);
        }
      }
    }
  }

  /**
   * Same 6-byte header as /game.dat, followed by the 405 map bytes that readMap reads.
   */
  private final void loadMap(){
    DataInputStream stream = null;
    try {
      stream = new DataInputStream(getClass().getResourceAsStream("/map.dat"));
      // skip the file header
      stream.readByte();
      stream.readInt();
      stream.readByte();
      readMap(stream);
    }catch(Exception e){
      throw new IllegalStateException(e.toString());
    }finally{
      try {
        stream.close();
      }catch(Exception e){}
    }
  }

  /**
   * Bits 0x800000 and 0x400000 cycle the active actor backward and forward with wrap, and
   * selectActor reranks after either.
   */
  private void handleInput(){
    boolean moved = false;
    if((this.game.levelHeight & 0x800000) != 0){
      if(activeActor > 0){
        activeActor--;
      }else{
        activeActor = 2;
      }
      moved = true;
    }
    if((this.game.levelHeight & 0x400000) != 0){
      if(activeActor < 2){
        activeActor++;
      }else{
        activeActor = 0;
      }
      moved = true;
    }
    if(moved){
      selectActor();
    }
  }

	/**
	 * Ranks actors cyclically from the active one: with actor 2 active, actor 2 gets 0, actor 0
	 * gets 1 and actor 1 gets 2.
	 */
	private void selectActor(){
    int count = 0;
    int current = activeActor;
    for(; count < 3; count++,current++){
      if(current == 3){
        current = 0;
      }
      actors[current][18] = count;
    }
    updateLayer(); 
    redraw = true; 
  }

	private void updateLayer(){
    focus = activeActor;
    if(activeActor == 2 && guardActive){
      focus = 3;
    }
  }

  /**
   * minX is 16 pixels and trackX 256. cameraY 136 makes drawTiles start at map row 4 with an
   * 8-pixel offset, so rows 4 to 8 of the nine show.
   */
  private void resetCamera(){
    minX = 4096;
    trackX = 65536;
    cameraX = 0;
    cameraY = 136;
  }

  private void loadTiles(){
    tileImages = new Image[24 + 16];
    sliceTiles("/wall_tiles.png", 0, 24, 32, 32);
    sliceTiles("/floor_tiles.png", 24, 16, 32, 24);
  }

  /**
   * Copies tiles in sheet order into new mutable images; tile n comes from column n % columns and
   * row n / columns, so on a four-column sheet tile 5 sits at column 1, row 1.
   */
  private void sliceTiles(String path, int first, int count, int tileWidth, int tileHeight){
    Object image = null; 
    Image tileset;
    try {
      tileset = Image.createImage(path);
    }catch(Exception e){
      throw new IllegalStateException(path);
    }
    int columns = tileset.getWidth() / tileWidth;
    int index = first;
    int end = first + count;
    int n = 0;
    while(index < end){
      tileImages[index] = Image.createImage(tileWidth, tileHeight);
      tileImages[index].getGraphics().drawImage(tileset,
        -((n % columns) * tileWidth),
        -((n / columns) * tileHeight),
        20);
      index++;
      n++;
    }
    image = null; 
    System.gc(); 
  }

  /**
   * Fills the rows of 45 in order, reading each byte as a signed value.
   */
  public final void readMap(DataInputStream map) throws IOException {
    int row = 0; 
    int col = 0; 
    while(row < 9) {
      mapTiles[row][col] = map.readByte();
      if(++col >= 45) { 
        col = 0;
        row++;
      }
    }
  }

  /**
   * Eases a quarter of the way toward a target that puts x at screen centre 88, with 48 pixels of
   * lookahead. Camera 0, x 200 and dir 2 give target 160, a step of -40 and camera 40. The result
   * is clamped between 0 and trackX pixels + 32 - 176.
   */
  public final void followCamera(int x, int dir){
    int offset;
    switch(dir){
      default:
        offset = 0;
        break;
      case 0:
        offset = -256;
        break;
      case 2:
        offset = 256;
        break;
    }
    // Subtraction binds tighter than >>, so this line is cameraX -= (cameraX - target) >> 2.
    cameraX -= cameraX - (x + (offset >> 3) + (offset >> 4) - 88) >> 2;
    if(cameraX < 0){
      cameraX = 0;
    }
    if(cameraX > (trackX >> 8) + 32 - 176){
      cameraX = (trackX >> 8) + 32 - 176;
    }
  }

  /**
   * Seven 32-pixel columns and five rows cover the 176 by 144 playfield plus partial tiles at the
   * edges. Column index 45 lies past the map and is skipped.
   */
  public final void drawTiles(){
    graphics.setClip(0, 32, 176, 144); 
    int startCol = cameraX >> 5;
    int endCol = startCol + 7;
    int startRow = cameraY >> 5;
    int endRow = startRow + 5;
    int offsetX = 0 - (cameraX & 31);
    int y = 32 - (cameraY & 31);
    for(int row = startRow; row < endRow; row++){
      int x = offsetX;
      for(int col = startCol; col < endCol; col++){
        if(col != 45){
          int tile = mapTiles[row][col];
          graphics.drawImage(tileImages[tile], x, y, 20);
          x += 32;
        }
      }
      y += 32;
    }
  }
}
