/*
 * Runs one side-scrolling timing stage with three characters. The owning game object calls update
 * once per tick and paint once per frame, and it supplies keys, sound, fonts and menu. During play
 * the controlled character strikes the wall at rightBound, and each strike must land inside a
 * window computed from frameTable. Enough hits on a wall's parts open it, move rightBound on by
 * 144 pixels and advance cycleIdx. After the fourth wall a scripted ending runs: the characters
 * walk to a lift, a winch meter raises and lowers it, and end-card balloons follow. Failures go
 * through failStage, a fade and a message screen. initResources needs sprites, and paint needs
 * loadLevelData and loadSegments to have run.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Positions are 8.8 fixed point (256 units per pixel) where noted. The screen is 132 by 176
 * pixels: a top bar at y 0 to 32, the play area at 32 to 144 and a bottom bar at 144 to 176.
 */
public class ElevatorScene {

    /**
     * Owner of canvas, sound, menu, fonts and the key masks keysPressed and keysNow; updateHero
     * writes heroX, viewX and related fields back into it.
     */
    private OlsenBanden game;

    /**
     * Per character: pixel offsets drawCharacter uses to stack legs, body and head above the floor
     * line at y 138.
     */
    private static final int[] layerTops = {11, 13, 8};

    /**
     * Per character: pixels from the top of the legs image up to the top of the body image, as
     * drawCharacter subtracts it from the legs y.
     */
    private static final int[] layerGaps = {11, 20, 16};

    /**
     * drawCharacter places the head layerHeights minus layerPads pixels above the body top: 11, 5
     * and 14 pixels for characters 0, 1 and 2.
     */
    private static final int[] layerHeights = {11, 13, 14};

    /**
     * Strike length in ticks, indexed by mode while a strike runs and by segment type in the
     * window maths; deadlineTime adds it plus 10 to the due tick, so a type 0 segment stays open
     * for 22 ticks.
     */
    private static final int[] holdFrames = {12, 20, 4, 6};

    private static final int[] layerPads = {0, 8, 0};

    /**
     * Colours of the six nested rectangles drawSlider paints, outermost first.
     */
    private static final int[] sliderColors = {3346688, 16777198, 16711680, 47872, 16763904, 16777198};

    /**
     * Y of each character's portrait in the top bar.
     */
    private static final int[] headYs = {6, 5, 3};

    /**
     * Order in which drawSegments paints a wall's four parts, back to front: part 1, 2, 0, then 3.
     */
    static final int[] layerOrder = {1, 2, 0, 3};

    /**
     * iconDx and iconDy offset the right wall image from the wall x and the floor line at y 138.
     */
    int iconDx = 6;

    int iconDy = 5;

    /**
     * Per wall part: x offset from the wall x and y offset from the floor line, used by
     * drawSegments.
     */
    private static final int[][] segmentOffsets = {{5, -5}, {1, -9}, {3, 4}, {3, -22}};

    /**
     * One row per wall cycle, entries {segment type that mode must match, part index into
     * slotCounts, ticks after the previous beat}. Cycle 0 falls due at ticks 80, 160 and 310 when
     * every strike is counted.
     */
    private static final int[][][] frameTable = {
            {{0, 0, 80}, {1, 0, 80}, {2, 0, 150}},
            {{0, 1, 120}, {0, 0, 50}, {1, 1, 80}, {2, 1, 150}, {1, 0, 80}, {2, 0, 150}},
            {{0, 1, 120}, {1, 1, 80}, {0, 3, 80}, {2, 1, 150}, {1, 3, 80}, {0, 0, 80}, {2, 3, 150}, {1, 0, 80}, {2, 0, 150}},
            {{0, 1, 120}, {1, 1, 80}, {2, 1, 150}, {0, 3, 80}, {0, 2, 50}, {1, 3, 80}, {2, 3, 150}, {0, 0, 80}, {1, 2, 80}, {2, 2, 150}, {1, 0, 80}, {2, 0, 150}}
    };

    /**
     * Pairs of lowest and highest accepted bomb meter value in percent, chosen by meterIndex.
     * There are ten pairs, and frameTable holds ten type 2 segments across its four cycles.
     */
    private static final int[] meterRanges = {
            10, 90, 20, 90, 20, 80, 30, 90, 30, 80,
            30, 70, 40, 90, 40, 80, 40, 85, 40, 70
    };

    /**
     * Colours of three vertical lines drawShaft paints side by side from shaft x 717, each
     * barWidths wide.
     */
    private static final int[] barColors = {11167300, 4460800, 5574912};

    private static final int[] barWidths = {1, 1, 1};

    private static final int[][] hitZones = {
            {16711680, 32}, {65280, 64}, {16763904, 96},
            {16777215, 128}, {16777215, 160}, {16763904, 192},
            {65280, 224}, {16711680, 256}
    };

    private static final int[][] balloonCoords = {
            // Message balloons of the end card, per entry:
            // balloon y, tail sprite offset, tail x, tail y
            {88, 0, 82, 101},
            {68, 1, 113, 43},
            {68, 1, 113, 43},
            {88, 0, 107, 101}
    };

    /**
     * Used only by reset to refill noise.
     */
    private Random random;

    /**
     * 256 random bytes, refilled on every reset and read through noiseIndex & 255, so reads wrap
     * around instead of running past the end.
     */
    private byte[] noise;

    private int noiseIndex;

    /**
     * Tool in use: currentIndex after syncActive, 3 while the third character holds a bomb, 4
     * while winching. It indexes holdFrames and picks the tools icon frame in the top bar.
     */
    private int mode;

    /**
     * Position within frameTable[cycleIdx]; finishStrike advances it per counted hit and resets it
     * to 0 when a wall opens.
     */
    private int segIndex;

    /**
     * Lift height from 0 to 256; liftOffset turns 256 into 92 pixels.
     */
    private int liftAmount;

    /**
     * Bomb meter cursor from 0 to 100 percent, moved stepSize per tick by updateMeterCursor.
     */
    private int pressAmount;

    /**
     * 0 raises the lift, 1 lowers it.
     */
    private int liftDirection;

    /**
     * Current wall cycle 0 to 3; finishStrike sets -1 after the fourth wall opens, which stops the
     * window checks, the timeline and the due-tick cue.
     */
    private int cycleIdx;

    /**
     * Controlled character, 0 to 2, changed by handleInput and reset to 0 when the lift comes
     * down.
     */
    private int currentIndex;

    /**
     * Due tick of the last counted segment. targetTime measures from it rather than from the
     * press, so a strike near the end of its window does not delay later beats.
     */
    private int lastBeat;

    // Per character: [2] action, [3] follow state, [5] x (8.8 fixed point), [7] facing,
    // [11] speed, [13] walk cycle, [14] flags, [15] action ticks, [16]/[17] idle blink, [18] queue position
    private int[][] slotData;

    /**
     * Per wall: [0] x in pixels, [1] 1 once the wall is open. initSlots sets x to 128, 272, 416
     * and 560.
     */
    private int[][] slotPositions;

    /**
     * 0 play, 1 after failStage, 2 stage finished, 3 scripted walk to the lift, 4 walk with the
     * lift raised, 5 return through the door.
     */
    public int phase;

    /**
     * Which end card is shown, 0 to 3; it indexes balloonCoords and texts[9 + stepIndex].
     */
    private int stepIndex;

    /**
     * Set by updateKeld when the third character reaches the winch, cleared when the lift is back
     * down; while set, update runs updateGuard and updateLift.
     */
    private boolean winching;
    /**
     * Requests a top bar repaint; drawTopBar clears it.
     */
    public boolean dirty;

    /**
     * True while an end card shows; update then skips play logic and counts holdTicks.
     */
    private boolean sequenceDone;

    /**
     * 0 when no fade runs; failStage sets 1 and update counts it up to 31.
     */
    private int fadeTicks;

    /**
     * Left edge of the view in level pixels; only scrollCamera and updateBlast change it.
     */
    private int cameraX;
    /**
     * Vertical tile scroll, 28 after reset; updateBlast shakes it by one pixel per tick.
     */
    private int cameraY;

    /**
     * leftBound 2048 is 8 pixels. rightBound starts at 128 pixels, the first wall's x, and grows
     * by 36864 (144 pixels) per opened wall.
     */
    private int leftBound;
    private int rightBound;
    /**
     * Ticks the current end card has been shown; the card moves on after 21.
     */
    private int holdTicks;
    /**
     * Result of the window check when the last strike began. It is true after reset, so the
     * due-tick cue plays before any strike.
     */
    private boolean strikeInTime;
    /**
     * Lowest-numbered wall overlapping the view, or -1; updateSlots recomputes it each play tick.
     */
    private int visibleSlot;

    private boolean inMessage = false;

    /**
     * Thirteen strings from game.dat: [0] fade caption, [1] to [3] fixed message-screen lines, [4]
     * to [8] picked through textIndex, [9] to [12] end-card balloons.
     */
    private String[] texts;

    /**
     * Message for the next message screen, set before failStage by the code that detects the
     * failure.
     */
    private int textIndex = 8;

    /**
     * Ticks waited at the right end in updateArrival before turning back; it stops counting after
     * 21.
     */
    private int liftCounter;

    /**
     * Tick at which update plays the end-of-window cue, or -1 when none is pending.
     */
    private int deadlineTick;
    /**
     * Number drawn in the top bar; advanceSlot lowers it by one per completed part and sets 2, 3
     * or 4 when walls 0, 1 or 2 open.
     */
    private int attempts;

    /**
     * Mood animation state 0 to 5, advanced by updateAnim and read by drawMoods; animTicks counts
     * ticks inside a state.
     */
    private int animState;
    private int animTicks;

    /**
     * Ticks spent in the pause before failStage; drawCharacter shows sparks while it is under 12.
     */
    private int pauseTicks;

    /**
     * Set only while drawCharacter draws character 0 inside the lift, so the sprite helpers also
     * clip to the play area.
     */
    private boolean clipLower;

    /**
     * -1 when no dust shows, otherwise the dust frame; boyStrikeFrame starts it and drawCharacter
     * ends it at 3.
     */
    private int dustTicks;


    // Indices into sprites, in the order of spriteNames.
    // The *Base constants share the index of the first image of a group
    // and are offset by the character index.
    private static int constantCounter = 0;
    private static final int guardSprite = constantCounter++;
    private static final int winchYokeSprite = constantCounter++;
    private static final int balloonSprite = constantCounter++;
    private static final int topPanelSprite = constantCounter++;
    private static final int bottomPanelSprite = constantCounter++;
    private static final int notesSprite = constantCounter++;
    private static final int legsSpriteBase = constantCounter;
    private static final int boyLegsSprite = constantCounter++;
    private static final int bennyLegsSprite = constantCounter++;
    private static final int keldLegsSprite = constantCounter++;
    private static final int bodySpriteBase = constantCounter;
    private static final int boyBodySprite = constantCounter++;
    private static final int bennyBodySprite = constantCounter++;
    private static final int keldBodySprite = constantCounter++;
    private static final int headSpriteBase = constantCounter;
    private static final int boyHeadSprite = constantCounter++;
    private static final int bennyHeadSprite = constantCounter++;
    private static final int keldHeadSprite = constantCounter++;
    private static final int table31Sprite = constantCounter++;
    private static final int postersSprite = constantCounter++;
    private static final int coatrackSprite = constantCounter++;
    private static final int sparksSprite = constantCounter++;
    private static final int pianoSprite = constantCounter++;
    private static final int explosionSprite = constantCounter++;
    private static final int wallRightSprite = constantCounter++;
    private static final int winchSprite = constantCounter++;
    private static final int toolsSprite = constantCounter++;
    private static final int drillingSprite = constantCounter++;
    private static final int egonHandSprite = constantCounter++;
    private static final int clownSprite = constantCounter++;
    private static final int table30Sprite = constantCounter++;
    private static final int candleSprite = constantCounter++;
    private static final int lamp0Sprite = constantCounter++;
    private static final int lamp3Sprite = constantCounter++;
    private static final int wallLeftSprite = constantCounter++;
    private static final int elevatorDoorRightSprite = constantCounter++;
    private static final int keldHeadStunnedSprite = constantCounter++;
    private static final int egonHeadSprite = constantCounter++;
    private static final int elevatorDoorLeftSprite = constantCounter++;
    private static final int dustSprite = constantCounter++;
    private static final int elevatorFloorSprite = constantCounter++;
    private static final int elevatorShaftPanelSprite = constantCounter++;
    private static final int pictureSprite = constantCounter++;
    private static final int signSprite = constantCounter++;
    private static final int egonBookSprite = constantCounter++;
    private static final int elevatorShaftTileSprite = constantCounter++;
    private static final int lamp2Sprite = constantCounter++;
    /**
     * Shares the index of messageTailVSprite; balloonCoords column 1 adds 0 or 1 to pick the vertical
     * or horizontal tail.
     */
    private static final int messageTailSpriteBase = constantCounter;
    private static final int messageTailVSprite = constantCounter++;
    private static final int messageTailHSprite = constantCounter++;
    private static final int bombSprite = constantCounter++;
    private static final int bombSliderKnobSprite = constantCounter++;
    /**
     * 48, the length of spriteNames; sprites must hold that many images.
     */
    public static final int spriteCount = constantCounter;


    /**
     * Indexed by the constants above. buildSceneryRows and every draw method read it, so it must
     * be filled before initResources.
     */
    public Image[] sprites;

    /**
     * [part][image] for the four wall parts, two images each, filled by loadSegments.
     */
    private Image[][] segmentImages;

    /**
     * Resource paths in the order of the index constants; inserting a name means inserting a
     * constant at the same position.
     */
    public static final String[] spriteNames = { "/guard.png",
            "/winch_yoke.png", "/game_message_balloon.png",
            "/panel_top.png", "/panel_bottom.png", "/notes.png", "/boy_legs.png",
            "/benny_legs.png", "/keld_legs.png", "/boy_body.png",
            "/benny_body.png", "/keld_body.png", "/boy_head.png",
            "/benny_head.png", "/keld_head.png", "/table_3_1.png",
            "/posters.png", "/coatrack.png", "/sparks.png", "/piano.png",
            "/explosion.png", "/wall_right.png", "/winch.png", "/tools.png",
            "/drilling.png", "/egon_hand.png", "/clown.png", "/table_3_0.png",
            "/candle.png", "/lamp0.png", "/lamp3.png", "/wall_left.png",
            "/elevator_door_right.png", "/keld_head_stunned.png", "/egon_head.png",
            "/elevator_door_left.png", "/dust.png", "/elevator_floor.png",
            "/elevator_shaft_panel.png", "/picture.png", "/sign.png",
            "/egon_book.png", "/elevator_shaft_tile.png", "/lamp2.png",
            "/message_balloon_tail_v.png", "/message_balloon_tail_h.png",
            "/bomb.png", "/bomb_slider_knob.png" };

    /**
     * Rows of {sprite, copies, first x, bottom y, x step}, expanded by buildSceneryRows. The lamp0
     * row gives copies at x 31, 87 and 143.
     */
    private static final int[][] layoutRows = {
            {
                    lamp0Sprite,
                    3, 31, 56, 32
            }, {
                    pictureSprite,
                    2, 30, 118, 64
            }, {
                    clownSprite, 1,
                    58, 134, 0
            }, {
                    candleSprite, 3,
                    156, 65, 45
            }, {
                    lamp2Sprite, 3,
                    296, 56, 48
            }, {
                    lamp3Sprite,
                    3, 444, 53, 45
            }, {
                    pianoSprite, 1,
                    189, 135, 0
            }, {
                    coatrackSprite,
                    1, 380, 134, 0
            }, {
                    postersSprite, 1,
                    481, 122, 0
            }, {
                    table30Sprite, 1,
                    440, 135, 0
            }, {
                    table31Sprite, 1,
                    524, 135, 0
            }, {
                    signSprite,
                    1, 660, 106, 0
            }
    };

    /**
     * Rows of {x, bottom y, sprite, width}, one per copy, 21 in all; the width lets drawScenery
     * cull off-screen rows.
     */
    private int[][] sceneryRows;

    /**
     * Per character, 15 boxes of {x inside the strip image, anchor distance from the box's left
     * edge, width}, chosen by legsFrame. 0 to 5 walk right, 12 minus these (12 to 7) walk left,
     * and 12, 13 and 14 cover standing, turning and striking.
     */
    private static final int[][][] legStrips = {
            {
                    {0, 5, 10}, {10, 8, 17}, {27, 6, 10}, {37, 6, 12}, {49, 8, 16},
                    {65, 6, 12}, {77, 6, 12}, {89, 8, 16}, {105, 5, 11}, {116, 5, 11},
                    {127, 9, 17},
                    {144, 5, 10}, {154, 4, 8}, {162, 4, 10}, {172, 4, 8}
            },

            {
                    {0, 9, 14}, {14, 10, 19}, {33, 9, 14}, {47, 12, 17}, {64, 12, 22},
                    {86, 8, 14}, {100, 6, 14}, {114, 11, 22}, {136, 5, 17}, {153, 5, 14},
                    {167, 10, 20},
                    {187, 5, 14}, {201, 6, 13}, {214, 3, 8}, {222, 6, 12}
            },

            {
                    {0, 10, 15}, {15, 10, 15}, {30, 9, 14}, {44, 11, 16}, {60, 12, 20},
                    {80, 8, 13}, {93, 5, 13}, {106, 8, 20}, {126, 5, 16}, {142, 5, 14},
                    {156, 5, 15},
                    {171, 5, 15}, {186, 3, 10}, {196, 5, 10}, {206, 8, 11}
            }
    };

    /**
     * Body strips in the same layout, chosen by bodyFrame or keldBodyFrame.
     */
    private static final int[][][] bodyStrips = {
            {{0, 10, 13}, {13, 7, 13}, {26, 4, 13}, {39, 6, 10}, {49, 4, 15}},
            {{0, 11, 18}, {18, 7, 17}, {35, 7, 18}, {53, 10, 18}, {71, 9, 21}, {92, 7, 9}},
            {{0, 10, 21}, {21, 7, 17}, {38, 10, 21}, {59, 10, 22}, {81, 11, 22}, {103, 8, 16}, {119, 10, 21}, {140, 11, 22}, {162, 3, 13}, {175, 9, 18}, {193, 11, 14}, {207, 3, 13}}
    };

    /**
     * Head strips in the same layout, chosen by headFrame.
     */
    private static final int[][][] headStrips = {
            {{0, 7, 12}, {12, 5, 10}, {22, 5, 12}, {34, 11, 17}, {51, 5, 17}},
            {{0, 6, 13}, {13, 6, 11}, {24, 7, 13}, {37, 9, 14}, {51, 10, 14}},
            {{0, 6, 12}, {12, 6, 11}, {23, 6, 12}, {35, 6, 11}},
    };

    /**
     * 9 rows by 45 columns of tile indices read from map.dat by readGrid.
     */
    private int[][] tileMap;

    /**
     * 40 tiles: 24 from the wall sheet at 0 to 23, 16 from the floor sheet at 24 to 39.
     */
    private Image[] tiles;

    /**
     * Only stores the owner; initResources, loadSegments, loadLevelData and reset must follow
     * before update or paint.
     */
    ElevatorScene(OlsenBanden game) {
        this.game = game;
    }

    /**
     * True when a following character faces away from where it is heading: the controlled
     * character in states 0 and 1, or its queue spot in state 2. updateCharacter then makes it turn.
     */
    private boolean facesAway(int index) {
        switch (slotData[index][3]) {
            case 0:
            case 1:
                // A positive difference means the leader stands to the right, so facing left (6)
                // counts as facing away; equal positions fall to the second check.
                if (slotData[currentIndex][5] - slotData[index][5] > 0) {
                    return slotData[index][7] == 6;
                }
                return slotData[index][7] == 2;
            case 2:
                if (queueSpotRight(index) - slotData[index][5] > 0) {
                    return slotData[index][7] == 6;
                }
                return slotData[index][7] == 2;
        }
        return false;
    }

    /**
     * Must run after sprites is filled, since buildSceneryRows reads sprite widths.
     */
    public final void initResources() {
        random = new Random();
        noise = new byte[256];

        // 19 ints per character, laid out as listed at slotData; slotCounts, declared further
        // down, is allocated here with the other per-stage arrays.
        slotData = new int[3][19];
        slotPositions = new int[4][2];
        slotCounts = new int[4][4];
        tileMap = new int[9][45];
        loadTiles();
        buildSceneryRows();
    }

    /**
     * Counts the copies first so sceneryRows can be allocated at its exact size, then writes one
     * row per copy with x stepping by the row's step.
     */
    private void buildSceneryRows() {
        int total = 0;
        for (int i = 0; i < layoutRows.length; i++) {
            total += layoutRows[i][1];
        }
        sceneryRows = new int[total][4];

        int row = 0;
        for (int i = 0; i < layoutRows.length; i++) {
            int sprite = layoutRows[i][0];
            int count = layoutRows[i][1];
            int x = layoutRows[i][2];
            int y = layoutRows[i][3];
            int step = layoutRows[i][4];
            for (int n = 0; n < count; n++) {
                sceneryRows[row][2] = sprite;
                sceneryRows[row][0] = x;
                sceneryRows[row][1] = y;
                // Read from the loaded image, which is why sprites must be filled before
                // initResources.
                sceneryRows[row][3] = sprites[sprite].getWidth();
                x += step;
                row++;
            }
        }
    }

    /**
     * Restores every per-attempt field and restarts the stage; update calls it when the 0x200 key
     * is pressed on the message screen. startLevel runs last because it reloads the map, clears
     * keys and resets ticks.
     */
    public final void reset() {
        startTime = 0L;
        phase = 0;
        // New noise on each attempt makes the idle blinks and the bomb meter's starting value
        // differ between attempts.
        for (int idx = 0; idx < 256; idx++) {
            noise[idx] = (byte) random.nextInt();
        }
        noiseIndex = 0;
        initSlots();
        initCharacters();

        resetPositions();

        segIndex = 0;
        bombMeterRunning = false;
        hasBomb = false;
        shaking = false;
        shakeTicks = 0;
        meterIndex = 0;

        lastBeat = 0;
        ticks = 0;
        winching = false;
        meterActive = false;
        // The winch meter starts at its centre in hold mode, where meterStep returns 0, so the
        // lift cannot move until a key changes meterMode.
        meterValue = 128;
        meterMode = 1;
        liftAmount = 0;

        // -1 means no lift timer runs; updateLift returns early and drawRedBar draws nothing.
        fillStart = -1;
        guardState = 0;
        paused = false;

        textIndex = 7;

        doorPhase = 0;
        doorOffset = 0;
        boyInLift = false;
        turnedBack = false;
        strikeInTime = true;

        deadlineTick = -1;

        attempts = 1;
        animState = 0;

        keldCaught = false;
        failed = false;

        dustTicks = -1;

        startLevel();
    }

    /**
     * Walls sit 9 tiles of 16 pixels apart after the first at tile 8: offsets 8, 17, 26 and 35
     * become 128, 272, 416 and 560 pixels, 144 apart, the same step finishStrike adds to
     * rightBound.
     */
    private void initSlots() {
        int offset = 0;
        for (int slot = 0; slot < 4; slot++) {

            offset += 8;
            if (slot > 0) {
                offset++;
            }
            slotPositions[slot][0] = offset << 4;
            slotPositions[slot][1] = 0;
            for (int count = 0; count < 4; count++) {
                slotCounts[slot][count] = 0;
            }
        }
        cycleIdx = 0;
    }

    /**
     * Places the characters at 72, 48 and 24 pixels, all facing right (2), each with queue place
     * equal to its index, so character 0 leads.
     */
    private void initCharacters() {
        currentIndex = 0;
        mode = 0;
        int height = 18432;
        for (int track = 0; track < 3; track++) {
            slotData[track][0] = 0;
            slotData[track][5] = height;
            // The controlled character's follow state is left as it was; updateCharacter skips
            // that character during play.
            if (track != currentIndex) {
                slotData[track][3] = 0;
            }
            height -= 6144;
            slotData[track][7] = 2;
            slotData[track][1] = track;
            slotData[track][2] = 0;
            slotData[track][18] = track;
        }
    }

    /**
     * rightBound starts at the first wall's x, 128 pixels. cameraY 28 makes drawTiles start at
     * tile row 1 with its top 12 pixels cut off.
     */
    private void resetPositions() {
        leftBound = 2048;
        rightBound = 32768;
        cameraX = 0;
        cameraY = 28;
    }

    /**
     * The map is re-read from its resource on every attempt; ticks is reset here as well, since
     * reset calls this last.
     */
    private void startLevel() {
        timerB = 0;

        startMillis = System.currentTimeMillis();
        pauseMillis = 0;

        loadMap();
        sequenceDone = false;
        stepIndex = 0;
        ticks = 0;
        dirty = true;
        game.canvas.clearKeys();
        game.sound.resetToSoftOverture();
    }

    public final void update() {
        // Counts every call, including fade and message-screen ticks; startLevel sets it back to
        // 0.
        ticks++;
        if (fadeTicks > 0) {
            // The fade runs for 31 ticks before the message screen takes over.
            if (fadeTicks++ > 30) {
                paused = false;
                pauseTicks = 0;
                fadeTicks = 0;
                inMessage = true;
            }
            return;
        }
        if (inMessage) {
            // 0x200 restarts the stage and 0x400 opens the menu; other keys leave the message up.
            if ((game.keysPressed & 0x200) != 0) {
                inMessage = false;
                dirty = true;
                game.canvas.clearKeys();
                game.inGame = true;
                reset();
                return;
            }

            if ((game.keysPressed & 0x400) != 0) {
                inMessage = false;
                game.menu.openMenu();
                return;
            }

            return;
        }

        if (cycleIdx != -1) {
            // At the due tick the loud cue starts and deadlineTick is set to the deadline, so the
            // check below runs once, at the end of the accept window.
            if (ticks == targetTime() && strikeInTime) {
                game.sound.selectLoudOverture();
                deadlineTick = deadlineTime();
            }
        }
        // deadlineTick starts at -1, which ticks never equals.
        if (ticks == deadlineTick) {
            // A bomb meter still running when the window closes fails the stage with the late
            // message.
            if (bombMeterRunning) {
                textIndex = 5;
                bombMeterRunning = false;
                failStage();
                return;
            }
            // If a strike is still running at the deadline, the cue for the current mode plays;
            // otherwise the soft cue returns.
            if (slotData[currentIndex][2] == 3) {
                game.sound.selectMusicCue(mode);
            } else {
                game.sound.selectSoftOverture();
            }

            animState = 5;
            animTicks = 0;
        }

        // In phase 4 nothing below runs until updateArrival sets sequenceDone, so winch, guard,
        // pause and play logic stay idle during the walk.
        if (phase == 4) {
            updateArrival();
            if (!sequenceDone) {
                return;
            }
        } else if (phase == 5 && !sequenceDone) {
            checkDoorOpen();
            updateDoorPhase();
        }

        // Bomb meter, blast and winch meter advance before the pause and end-card checks, so their
        // last tick still runs on the tick that triggers a pause.
        if (bombMeterRunning) {
            updateMeterCursor();
        }
        if (shaking) {
            updateBlast();
        }
        if (meterActive) {
            updateWinchMeter();
        }
        if (winching) {
            updateGuard();

            // Once the guard has caught the lift meter, paused freezes the lift while updateGuard
            // plays out.
            if (!paused) {
                updateLift();
            }
        }
        if (paused) {
            // Pause before the next stage: 21 ticks, or 13 for reason 1, which is set when Keld
            // is caught.
            int limit = 20;
            switch (pauseReason) {
                case 1:
                    limit = 12;
                    break;
            }
            if (pauseTicks++ >= limit) {
                sequenceDone = false;
                failStage();
            }
            return;
        }
        if (sequenceDone) {
            // The end card stays up for 21 ticks before stepIndex moves on. Step 3 leaves for
            // screen 20 without advancing, which keeps balloonCoords and texts[9 + stepIndex] within
            // range.
            holdTicks++;
            if (holdTicks > 20) {
                holdTicks = 0;
                sequenceDone = false;
                // After the raised-lift card, phase 4 starts the walk; stepIndex still advances to
                // 2 below.
                if (stepIndex == 1) {
                    phase = 4;
                    liftCounter = 0;
                }
                // After the second card the same meter runs again with liftDirection 1 to lower
                // the lift, timed from now.
                if (stepIndex == 2) {
                    meterActive = true;
                    liftDirection = 1;
                    meterMode = 1;
                    fillStart = ticks;
                    phase = 0;
                }
                if (stepIndex == 3) {
                    phase = 2;
                    game.inGame = false;
                    game.menu.setScreen(20, 0);
                    game.state = OlsenBanden.eMENU;
                    game.sound.suspendAndSave();
                    return;
                }
                stepIndex++;
            }
            return;
        }
        // Reached only in normal play: no fade, message, pause or end card.
        updateSlots();

        // 0x400 during play opens menu screen 7 and records stopMillis; update has nothing left to
        // do this tick.
        if ((game.keysPressed & 0x400) != 0) {
            stopMillis = System.currentTimeMillis();
            game.menu.setScreen(7, 0);
            game.state = OlsenBanden.eMENU;
            game.sound.suspendPlayback();
        }
    }

    /**
     * Mode 2 may only strike on a type 2 segment, mode 3 needs a held bomb with the third
     * character within 36 pixels of the wall, and the other modes must stand right at the clamp
     * limit.
     */
    private boolean canStrike(int character) {
        if (mode == 2 && currentSegmentType() != 2) {
            return false;
        }
        if (mode == 3) {
            return hasBomb && isKeldClose();
        }
        // The shift binds after the addition, so this compares the character's whole pixel x with
        // rightBound - 8 pixels. With rightBound 32768 the character must stand at pixel
        // 120.
        return visibleSlot != -1 && slotData[character][5] >> 8 == rightBound + rightBoundOffset(character) >> 8;
    }

    /**
     * Valid only while cycleIdx is 0 to 3; callers keep to that by checking cycleIdx or mode
     * first.
     */
    private int currentSegmentType() {
        return frameTable[cycleIdx][segIndex][0];
    }

    /**
     * Clears the strike counter [15] and the blink fields [16] and [17], so updateHero counts the
     * hold from 0 and the head is not left mid-blink.
     */
    private final void beginStrike() {
        if (canStrike(currentIndex)) {
            slotData[currentIndex][2] = 3;
            slotData[currentIndex][15] = 0;
            slotData[currentIndex][17] = 0;
            slotData[currentIndex][16] = 0;
            // isInWindow reports whether the press fell inside the accept window; mode 2 counts as
            // in time regardless.
            strikeInTime = isInWindow()
                    || mode == 2;
            if (!strikeInTime) {
                // An early or late start plays the mode's cue at once; finishStrike ends the stage
                // when the hold is over.
                game.sound.selectMusicCue(mode);
            }
        }
    }

    /**
     * Facing-indexed x factor scaled by 128, repeating 0 and 91 at 8 and 9. Facing 2 gives +128
     * and 6 gives -128, so applyVelocity moves half the velocity per tick: 2560 becomes 1280
     * units, 5 pixels.
     */
    public int[] sineTable = {0, 91, 128, 91, 0, -91, -128, -91, 0, 91};

    /**
     * Maps the low four keysNow bits to a facing; only values 1 and 2 give one.
     */
    private int[] keyToDirection = { -1, 6, 2, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1};

    /**
     * Drawing order sets depth. The lift floor goes behind the characters, the left door panel
     * goes behind them only while doorPhase is 1, and the winch yoke moves in front while winching.
     */
    public final void paint(Graphics graphics) {
        this.graphics = graphics;
        game.menu.graphics = graphics;
        // Message screen: the chosen message above the centre line, texts[1] below it, and
        // texts[2] and texts[3] in the bottom corners.
        if (inMessage) {
            graphics.setClip(0, 0, 132, 176);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 132, 176);
            graphics.setFont(game.smallFont);
            graphics.setColor(16775332);
            graphics.drawString(texts[textIndex], 66, 84, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.drawString(texts[1], 66, 92, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString(texts[2], 2, 174, Graphics.LEFT | Graphics.BOTTOM);
            graphics.drawString(texts[3], 130, 174, Graphics.RIGHT | Graphics.BOTTOM);
            return;
        }
        // Two black bars close in from top and bottom, each 88 * fadeTicks / 30 pixels tall; at
        // fadeTicks 15 they are 44 pixels, and at 30 they meet at the centre.
        if (fadeTicks > 0) {
            graphics.setColor(0, 0, 0);
            graphics.setClip(0, 0, 132, 176);
            graphics.fillRect(0, 0, 132, 88 * fadeTicks / 30);
            graphics.fillRect(0, 176 - 88 * fadeTicks / 30, 132, 88);
            graphics.setFont(game.smallFont);
            graphics.setColor(0);
            graphics.drawString(texts[0], 132 / 2 + 1, 88 + 1, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.setColor(16775332);
            graphics.drawString(texts[0], 132 / 2, 88, Graphics.HCENTER | Graphics.BOTTOM);
            return;
        }
        drawTiles();
        drawScenery();
        // Walls are drawn only while one overlaps the view. A closed wall draws its right half and
        // parts behind the characters; an open one skips its parts and draws the right half in
        // front of them further down.
        if (visibleSlot != -1) {
            drawWallLeft();
            if (slotPositions[visibleSlot][1] != 1) {
                drawWallRight();
                drawSegments();
                if (hasBomb && visibleSlot == cycleIdx) {
                    drawBomb();
                }
            }
        }
        // Each object is drawn only once the right screen edge passes its left edge in level
        // pixels: guard 670, winch 633, shaft 704, yoke 621.
        if (670 < cameraX + 132) {
            drawGuard();
        }
        if (633 < cameraX + 132) {
            drawWinch();
        }
        boolean shaftVisible = 704 < cameraX + 132;
        if (shaftVisible) {
            drawLift();
            if (doorPhase == 1) {
                drawPanelFront();
            }
        }
        boolean sliderVisible = 621 < cameraX + 132;
        if (sliderVisible && !winching) {
            drawWinchYoke();
        }
        drawCharacters();
        if (shaftVisible) {
            if (doorPhase != 1) {
                drawPanelFront();
            }
            drawShaft();
        }
        if (sliderVisible && winching) {
            drawWinchYoke();
        }
        if (visibleSlot != -1 && slotPositions[visibleSlot][1] == 1) {
            drawWallRight();
        }
        if (bombMeterRunning) {
            drawMeter();
        }
        if (shaking) {
            drawExplosion();
        }
        if (meterActive) {
            drawSlider();
        }
        // The top bar is repainted only when dirty, e.g. after a character switch or a mode
        // change.
        if (dirty) {
            drawTopBar();
        }
        if (sequenceDone) {
            drawEndCard();
        }
        drawBottomBar();
    }

    /**
     * Skips rows entirely left or right of the view, using the stored width.
     */
    private void drawScenery() {
        int length = sceneryRows.length;
        for (int idx = 0; idx < length; idx++) {
            int sprite = sceneryRows[idx][2];
            int screenX = sceneryRows[idx][0] - cameraX;
            int screenY = sceneryRows[idx][1];
            if (screenX + sceneryRows[idx][3] <= 0) {
                continue;
            }
            if (screenX >= 132) {
                continue;

            }

            // lamp2 and lamp3 hang on a two-pixel cord drawn from the top of the play area down to
            // the lamp's bottom y, before the lamp image covers its end.
            if (sprite == lamp2Sprite) {
                int height = screenY - 32;
                graphics.setColor(10914428);
                graphics.fillRect(screenX + 7, 32, 1, height);
                graphics.setColor(9547244);
                graphics.fillRect(screenX + 8, 32, 1, height);
            }

            if (sprite == lamp3Sprite) {
                int height = screenY - 32;
                graphics.setColor(11237970);
                graphics.fillRect(screenX + 7, 32, 1, height);
                graphics.setColor(4653056);
                graphics.fillRect(screenX + 8, 32, 1, height);
            }

            graphics.drawImage(sprites[sprite], screenX, screenY, Graphics.BOTTOM | Graphics.LEFT);

        }
    }


    /**
     * Draws the balloon at x 6 with its text 6 pixels above the balloon's bottom, then the tail
     * chosen by balloonCoords column 1; the clip is reset because the play-area clip would cut it.
     */
    private void drawEndCard() {
        graphics.setClip(0, 0, 132, 176);
        graphics.drawImage(sprites[balloonSprite], 6, balloonCoords[stepIndex][0], Graphics.BOTTOM | Graphics.LEFT);
        graphics.setColor(0);
        graphics.setFont(game.menu.smallFont);
        graphics.drawString(texts[9 + stepIndex], 66, balloonCoords[stepIndex][0] - 6, Graphics.HCENTER | Graphics.BOTTOM);
        int spriteIndex = messageTailSpriteBase + balloonCoords[stepIndex][1];
        graphics.drawImage(sprites[spriteIndex], balloonCoords[stepIndex][2], balloonCoords[stepIndex][3], Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * The left half of the wall at the visible slot, bottom-aligned at y 133.
     */
    private void drawWallLeft() {
        graphics.drawImage(sprites[wallLeftSprite], slotPositions[visibleSlot][0] - cameraX, 133, Graphics.BOTTOM | Graphics.LEFT);
    }

    private void drawWallRight() {
        graphics.drawImage(sprites[wallRightSprite], slotPositions[visibleSlot][0] - cameraX + iconDx, 138 + iconDy, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Paints the visible wall's parts in layerOrder, each with the image for its hit count.
     */
    private void drawSegments() {
        for (int layer = 0; layer < 4; layer++) {
            int segment = layerOrder[layer];
            int state = slotCounts[visibleSlot][segment];
            if (state == 2) {
                state = 1;
            }
            if (state != 3) {
                // Part state 2 reuses image 1, and
                // state 3 is a removed part that is not drawn.
                graphics.drawImage(segmentImages[segment][state], slotPositions[visibleSlot][0] - cameraX + segmentOffsets[segment][0], 138 + segmentOffsets[segment][1], Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    /**
     * The bomb sits one pixel right of the wall x at y 113. While the meter is stopped and the
     * third character is close, a 2 by 2 spark steps through four diagonal spots with ticks & 3.
     */
    private void drawBomb() {
        int x = slotPositions[visibleSlot][0] - cameraX + 1;
        int y = 113;
        graphics.drawImage(sprites[bombSprite], x, y, Graphics.TOP | Graphics.LEFT);
        if (bombMeterRunning || !isKeldClose()) {
            return;
        }
        int sx = x + 5 + (ticks & 3);
        int sy = y + 1 + (ticks & 3);
        graphics.setColor(2293504);
        graphics.fillRect(sx, sy, 2, 2);
    }

    /**
     * shakeTicks doubles as the frame, stepping through 12-pixel frames 0 to 7 while the blast
     * runs.
     */
    private void drawExplosion() {
        drawSprite(explosionSprite, slotPositions[visibleSlot][0] - cameraX + 1 + 6, 113, 12, 12, shakeTicks);
    }

    /**
     * Wall x in 8.8 minus the third character's x; 9216 is 36 pixels. It reads visibleSlot, so
     * that must not be -1.
     */
    private boolean isKeldClose() {
        return (slotPositions[visibleSlot][0] << 8) - slotData[2][5] < 9216;
    }

    private boolean isKeldWithin() {
        // As isKeldClose, but with 24 pixels.
        return (slotPositions[visibleSlot][0] << 8) - slotData[2][5] < 6144;
    }

    /**
     * The guard is centred at level x 680 in 20 by 38 frames.
     */
    private void drawGuard() {
        int frame = guardFrame();
        drawSprite(guardSprite, 680 - cameraX, 97, 20, 38, frame);
    }

    /**
     * State 1 shows frames 2 and 3 as guardTicks goes 0 to 3; states 0 and 2 alternate two frames
     * every 16 ticks; states 3 and 4 hold frames 6 and 7.
     */
    private int guardFrame() {
        switch (guardState) {
            case 1:
                return 2 + (guardTicks >> 1);
            case 2:
                return 4 + ((ticks & 0x10) >> 4);
            case 3:
                return 6;
            case 4:
                return 7;
            default:
                return 0 + ((ticks & 0x10) >> 4);
        }
    }

    /**
     * swayPhase can go negative, and Java's % keeps the sign: -4 % 3 is -1, flipped to frame 1.
     */
    private void drawWinch() {
        int frame = swayPhase % 3;
        if (frame < 0) {
            frame = -frame;
        }
        drawSprite(winchSprite, 640 - cameraX, 118, 15, 21, frame);
    }

    /**
     * While winching, frame = meterValue * 7 / 256 + 1, capped at 6: 0 gives 1, 128 gives 4, 256
     * would give 8 and is capped.
     */
    private void drawWinchYoke() {
        int frame;
        if (!winching) {
            frame = 0;
        } else {
            frame = meterValue * 7 / 256 + 1;
            if (frame >= 7) {
                frame = 6;
            }
        }
        drawSprite(winchYokeSprite, 641 - cameraX, 114, 40, 16, frame);
    }

    /**
     * Shaft tiles are drawn upwards from y 94 in 16-pixel steps while y exceeds 16, five tiles at
     * 94, 78, 62, 46 and 30.
     */
    private void drawShaft() {
        graphics.drawImage(sprites[elevatorShaftPanelSprite], 706 - cameraX, 94, Graphics.TOP | Graphics.LEFT);
        int shaftX = 704 - cameraX;
        int gap = 16;
        for (int y = 94; y > gap; y -= gap) {
            graphics.drawImage(sprites[elevatorShaftTileSprite], shaftX, y, Graphics.BOTTOM | Graphics.LEFT);
        }
        clipElevator();
        int offset = 0;
        // With the door fully open (doorPhase 1), the right panel sits 2 pixels further down and
        // right than its slide offset alone.
        if (doorPhase == 1) {
            offset = 2;
        }
        graphics.drawImage(sprites[elevatorDoorRightSprite], 710 - cameraX + doorOffset + offset, 143 + doorOffset + offset, Graphics.BOTTOM | Graphics.LEFT);
        int barX = 717 - cameraX;
        for (int bar = 0; bar < 3; bar++) {
            int width = barWidths[bar];
            graphics.setColor(barColors[bar]);
            graphics.fillRect(barX, 32, width, 112);
            barX += width;
        }
        graphics.setColor(0);
        graphics.drawLine(shaftX, 36, shaftX + 12 - 1, 47);
    }

    /**
     * The left door panel slides up and left by doorOffset, the right one down and right.
     */
    private void drawPanelFront() {
        clipElevator();
        graphics.drawImage(sprites[elevatorDoorLeftSprite], 704 - cameraX - doorOffset, 136 - doorOffset, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Clips to the shaft's right part of the screen only while the door moves or stands open; the
     * clip is left in place for the next draw call.
     */
    private void clipElevator() {
        if (doorPhase != 0) {
            int x = 704 - cameraX;
            graphics.setClip(x, 32, 132 - x, 112);
        }
    }

    /**
     * Right-aligned at shaft x 716 and raised by liftOffset.
     */
    private void drawLift() {
        graphics.drawImage(sprites[elevatorFloorSprite], 716 - cameraX, 143 - liftOffset(), Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Scales 0 to 256 onto 0 to 92 pixels: liftAmount 128 gives 46.
     */
    private int liftOffset() {
        return liftAmount * 92 / 256;
    }

    /**
     * A right-aligned bar in a 76-pixel track: rising, it shows progress, so liftAmount 64 gives
     * 19 pixels; lowering, it shows what is left, 76 - 19 = 57.
     */
    private void drawGreenBar() {
        int width = liftAmount * 76 / 256;
        if (liftDirection == 1) {
            width = 76 - width;
        }
        int x = 132 - width;
        graphics.setColor(39168);
        graphics.fillRect(x, 152, width, 8);
    }

    /**
     * Elapsed share of totalTime on the same 76-pixel track: 192 ticks into 384 gives 38 pixels.
     */
    private void drawRedBar() {
        if (fillStart != -1) {
            int width = (ticks - fillStart) * 76 / totalTime;
            int x = 132 - width;
            graphics.setColor(13369344);
            graphics.fillRect(x, 160, width, 8);
        }
    }

    /**
     * During play, the other characters are drawn from 2 down to 0 and the controlled one last, in
     * front. In phase 3 all three are drawn in that order, with no special place for the
     * controlled one.
     */
    private void drawCharacters() {
        for (int character = 2; character >= 0; character--) {
            if (character != currentIndex || phase == 3) {
                drawCharacter(character);
            }
        }
        if (phase != 3) {
            drawCharacter(currentIndex);
        }

        clipToPlay();
    }

    /**
     * Stacks legs, body and head upwards from the floor line. Character 0: legs top at 138 - 11 +
     * 2 = 129, body at 129 - 11 = 118, head at 118 - 11 = 107; inside the lift all three rise by
     * liftOffset.
     */
    private void drawCharacter(int character) {
        clipLower = (character == 0 && boyInLift);
        int screenX = (slotData[character][5] >> 8) - cameraX;

        int screenY = 138 - layerTops[character];

        screenY += 2;

        if (character == 0 && boyInLift) {
            screenY -= liftOffset();
        }

        drawSpriteWithBox(legsSpriteBase + character, screenX, screenY, legStrips[character][legsFrame(character)]);

        int bodyY = screenY - layerGaps[character];

        drawSpriteWithBox(bodySpriteBase + character, screenX, bodyY, bodyStrips[character][bodyFrame(character)]);

        int headY = bodyY - (layerHeights[character] - layerPads[character]);
        drawSpriteWithBox(headSpriteBase + character, screenX, headY, headStrips[character][headFrame(character)]);

        // After the third character is caught, sparks circle its head for the first 12 pause
        // ticks, 20-pixel frames cycling with ticks % 4.
        if (character == 2 && keldCaught && pauseTicks < 12) {
            int frame = ticks % 4;
            drawIconCentered(sparksSprite, screenX, headY + 4, 20, frame);
        }

        clipLower = false;

        // The drilling overlay shows while any character in strike state is drawn in mode 1.
        if (slotData[character][2] == 3 && mode == 1) {
            drawDrilling();
        }

        // dustTicks advances once per drawCharacter call, so with three characters drawn the
        // dust's three frames pass within one paint.
        if (dustTicks >= 0) {
            // Dust sits one pixel left of the wall at rightBound; its y is 138 - 11 - 11 - 8 =
            // 108, from character 0's layer sizes.
            int dustX = (rightBound >> 8) - cameraX + 6 - 5 - 2;
            int dustY = 138 - layerTops[0] - layerGaps[0] - 8;
            drawIcon(dustSprite, dustX, dustY, 10, dustTicks);
            dustTicks++;
            if (dustTicks == 3) {
                dustTicks = -1;
            }
        }
    }

    /**
     * The walk cycle [13] runs 1 to 1535, so >> 8 gives 0 to 5, and the % 6 guards the wrap;
     * walking left mirrors this to 12 down to 7.
     */
    private int legsFrame(int character) {
        int index = 0;
        switch (slotData[character][2]) {
            case 0:
            case 4:
                index = 12;
                if (slotData[character][7] == 2) {
                    index += 2;
                }
                break;
            case 1:
                index = (slotData[character][13] >> 8) % 6;
                if (slotData[character][7] == 6) {
                    index = 12 - index;
                }
                break;
            case 2:
                index = 13;
                break;
            case 3:
                index = 14;
                break;
        }
        return index;
    }

    /**
     * For characters 0 and 1: 0 facing left, 2 facing right, 1 turning, 3 or 4 striking, 5 in the
     * winch pose; character 2 uses keldBodyFrame.
     */
    private int bodyFrame(int character) {
        if (character == 2) {
            return keldBodyFrame();
        }
        int index = 0;
        switch (slotData[character][2]) {
            case 0:
            case 1:
                if (slotData[character][7] == 6) {
                    index = 0;
                } else {
                    index = 2;
                }
                break;
            case 2:
                index = 1;
                break;
            case 3:
                if (character == 0) {
                    index = boyStrikeFrame();
                } else {
                    // The strike frame alternates between 3 and 4 on each tick of the strike
                    // counter.
                    index = 3 + (slotData[character][15] & 1);
                }
                break;
            case 4:
                index = 5;
                break;
        }
        return index;
    }

    /**
     * Called from both bodyFrame and headFrame during paint. On strike ticks 3, 7, 11 and so on it
     * shows frame 4 and starts the dust if none is showing; the -1 check stops the second call
     * from advancing it.
     */
    private int boyStrikeFrame() {
        if ((slotData[0][15] & 3) == 3) {
            if (dustTicks == -1) {
                dustTicks++;
            }
            return 4;
        }
        return 3;
    }

    /**
     * Adds 4 while the character holds no bomb and cycles still run, so a different set of body
     * frames shows then. Facing right adds 2, turning adds 1, and 11 is the winch pose.
     */
    private int keldBodyFrame() {
        int index = 0;
        if (!hasBomb && cycleIdx != -1) {
            index += 4;
        }
        switch (slotData[2][2]) {
            case 0:
            case 1:
                if (slotData[2][7] == 2) {
                    index += 2;
                }
                break;
            case 2:
                index++;
                break;
            case 3:
                if (mode == 2) {
                    // Mode 2 holds for 4 ticks: ticks 0 and 1 show base + 3, ticks 2 and 3 frame
                    // 10.
                    if (slotData[2][15] >= holdFrames[mode] / 2) {
                        index = 10;
                    } else {
                        index += 3;
                    }
                }
                if (mode == 3) {
                    // Mode 3 holds for 6 ticks: 3 on ticks 0 and 1, 2 on ticks 2 and 3, then 10,
                    // or 2 again if the blast caught the character.
                    switch (slotData[2][15]) {
                        case 0:
                        case 1:
                            index = 3;
                            break;
                        case 2:
                        case 3:
                            index = 2;
                            break;
                        case 4:
                        case 5:
                            if (keldCaught) {
                                index = 2;
                            } else {
                                index = 10;
                            }
                            break;
                    }
                }
                break;
            case 4:
                index = 11;
                break;
        }
        return index;
    }

    /**
     * During a strike, frame 3 shows only on the blast tick (counter 3) with a bomb held;
     * otherwise 2.
     */
    private int keldHeadFrame() {
        if (hasBomb && slotData[2][15] == 3) {
            return 3;
        }
        return 2;
    }

    private int headFrame(int character) {
        if (character == 2 && keldCaught) {
            return 1;
        }
        int index = 0;
        switch (slotData[character][2]) {
            case 0:
            case 1:
            case 4:
                if (slotData[character][7] == 6) {
                    index = 0;
                } else {
                    index = 2;
                }
                break;
            case 2:
                index = 1;
                break;
            case 3:
                if (character == 0) {
                    index = boyStrikeFrame();
                } else if (character == 2) {
                    index = keldHeadFrame();
                } else {
                    index = 3 + (slotData[character][15] & 1);
                }
                break;
        }
        // Blinking applies only while standing idle (state 0); any other state returns its pose
        // frame at once.
        if (slotData[character][2] != 0) {
            return index;
        }
        // For 20 idle ticks after the last toggle the current blink state holds: [17] 1 shows the
        // closed frame 1.
        if (slotData[character][16] < 20) {
            if (slotData[character][17] == 0) {
                return index;
            }
            if (slotData[character][17] == 1) {
                return 1;
            }
        }
        // Afterwards, each paint with an even counter and a noise byte whose low three bits are 0
        // toggles [17] and restarts the count. Each evaluation consumes a noise byte even when the
        // counter is odd.
        if ((noise[noiseIndex++ & 255] & 7) == 0 && (slotData[character][16] & 1) == 0) {
            slotData[character][16] = 0;
            if (slotData[character][17] == 0) {
                slotData[character][17] = 1;
                return 1;
            }
            slotData[character][17] = 0;
        }
        return index;
    }

    /**
     * Centred on the rightBound pixel and placed 7 pixels below the top of the controlled
     * character's body, cycling three 13-pixel frames.
     */
    private void drawDrilling() {
        int x = (rightBound >> 8) + 6 - cameraX - 6 + 0;
        int y = 138 - layerTops[currentIndex] - layerGaps[currentIndex] + 7;
        drawSprite(drillingSprite, x, y, 13, 19, ticks % 3);
    }

    /**
     * Frames sit side by side in one image, centred on x. Frame 2 of a 13-pixel strip draws the
     * image 26 pixels left of the clip, so only that frame shows. The clip is left on the play
     * area afterwards, which callers in the bars must reset.
     */
    private void drawSprite(int sprite, int x, int y, int width, int height, int frame) {
        int left = x - (width >> 1);
        if (left < 0 - width || left > 132) {
            return;
        }
        int offset = frame * width;
        graphics.setClip(left, y, width, height);
        // For the boy inside the lift, a sprite that ends above the play area is skipped and the
        // rest is clipped to it.
        if (clipLower) {
            if (y + height < 32) {
                return;
            }
            graphics.clipRect(0, 32, 132, 112);
        }
        graphics.drawImage(sprites[sprite], left - offset, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 32, 132, 112);
    }

    /**
     * Uses a strip box: the image is shifted left by box[0] and anchored box[1] pixels left of x,
     * and the clip spans the full screen height.
     */
    private void drawSpriteWithBox(int sprite, int x, int y, int[] box) {
        int width = box[2];
        int left = x - box[1];
        if (left < 0 - width || left > 132) {
            return;
        }
        graphics.setClip(left, 0, width, 176);
        if (clipLower) {
            graphics.clipRect(0, 32, 132, 112);
        }
        graphics.drawImage(sprites[sprite], left - box[0], y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 32, 132, 112);
    }

    /**
     * A 66-pixel track: green from the left for the part below the lowest accepted value, red from
     * the right for the part above the highest. Pair 0 (10, 90) gives 6 pixels of each; the knob
     * moves 0.66 pixels per percent.
     */
    private void drawMeter() {
        graphics.setColor(3346688);
        graphics.fillRect(33, 57, 66, 5);
        graphics.setColor(14540253);
        graphics.fillRect(34, 58, 64, 3);
        int greenWidth = targetMin() * 66 / 100;
        graphics.setColor(39168);
        graphics.fillRect(34, 58, greenWidth, 3);
        int redWidth = (100 - targetMax()) * 66 / 100;
        graphics.setColor(16711680);
        graphics.fillRect(99 - redWidth - 1, 58, redWidth, 3);
        graphics.setColor(16777198);
        graphics.fillRect(35, 59, 62, 1);
        clipToPlay();
        int knobX = 33 + pressAmount * 66 / 100;
        graphics.drawImage(sprites[bombSliderKnobSprite], knobX, 59, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * meterIndex must stay below 10, as the table holds ten pairs.
     */
    private int targetMax() {
        return meterRanges[(meterIndex << 1) + 1];
    }

    private int targetMin() {
        return meterRanges[meterIndex << 1];
    }

    /**
     * Background, timer fill, panel image, mood icons, scrolling notes and timeline are drawn in
     * that order, so the panel covers the fill except where its image is transparent.
     */
    private void drawBottomBar() {
        graphics.setClip(0, 144, 132, 32);
        graphics.setColor(13412915);
        graphics.fillRect(45, 152, 87, 16);
        if (cycleIdx != -1) {
            drawTimerFill();
        } else {
            drawTimerEmpty();
            if (meterActive) {
                drawTimerBars();
            }
        }
        graphics.drawImage(sprites[bottomPanelSprite], 0, 144, Graphics.TOP | Graphics.LEFT);

        drawMoods();

        // The notes scroll one pixel left per tick and wrap every 128 ticks; one copy is drawn
        // ending at balloonX and one starting there, so the strip stays filled across the wrap.
        int balloonX = 128 - (ticks & 127);
        graphics.setClip(37, 144, 95, 32);
        graphics.drawImage(sprites[notesSprite], balloonX, 154, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(sprites[notesSprite], balloonX, 154, Graphics.TOP | Graphics.RIGHT);
        if (cycleIdx != -1) {
            drawTimeline();
        }
    }

    /**
     * Shows the window length on the timeline's scale: hold 12 gives 22 ticks, 22 * 87 / 200 = 9
     * pixels.
     */
    private void drawTimerFill() {
        int width = (10 + holdFrames[currentSegmentType()]) * 87 / 200;
        graphics.setColor(10079232);
        graphics.fillRect(45, 152, width, 16);
    }

    private void drawTimerEmpty() {
        graphics.setColor(10079232);
        graphics.fillRect(45, 152, 11, 16);
    }

    private void drawTimerBars() {
        drawGreenBar();
        drawRedBar();
    }

    /**
     * Marks each segment due within the next 200 ticks with its tool icon, centred at the end of
     * its window. For ticks 0 and the first due tick 80 with hold 12, the icon is centred at 45 +
     * 102 * 87 / 200 = 89.
     */
    private void drawTimeline() {
        int time = targetTime();
        int segment = segIndex;
        int cycle = cycleIdx;
        while (time - ticks < 200) {
            int type = frameTable[cycle][segment][0];
            int x = 45 + timeToX(time + 10 + holdFrames[type]);
            drawSprite(toolsSprite, x, 153, 14, 14, frameTable[cycle][segment][0]);
            // drawSprite leaves the play-area clip, so the bar's clip is restored before the next
            // icon.
            graphics.setClip(0, 144, 132, 32);
            if (++segment == frameTable[cycle].length) {
                segment = 0;
                cycle++;
                if (cycle == 4) {
                    break;
                }
            }
            // the next mark follows after the duration of the next segment
            time += frameTable[cycle][segment][2];
        }
    }

    /**
     * animState picks icons: 0 head only, 1 head frame 0 with the book flipping, 2 and 5 hand
     * frame 0, 3 hand frame 1, 4 hand flicking between frames 2 and 1.
     */
    private void drawMoods() {
        int moodA = -1;
        int moodB = -1;
        int moodC = -1;
        switch (animState) {
            case 0:
                moodA = 1;
                break;
            case 1:
                moodA = 0;
                moodC = animTicks & 1;
                break;
            case 2:
            case 5:
                moodA = 1;
                moodB = 0;
                break;
            case 3:
                moodA = 1;
                moodB = 1;
                break;
            case 4:
                moodA = 1;
                moodB = 2 - (animTicks & 1);
                break;
        }
        if (moodA != -1) {
            drawIcon(egonHeadSprite, 7, 158, 13, moodA);
        }
        if (moodB != -1) {
            drawIcon(egonHandSprite, 21, 154, 12, moodB);
        }
        if (moodC != -1) {
            drawIcon(egonBookSprite, 0, 158, 9, moodC);
        }
    }

    /**
     * 200 ticks span the 87-pixel timeline: a time 100 ticks ahead maps to 43.
     */
    private int timeToX(int time) {
        return (time - ticks) * 87 / 200;
    }

    /**
     * Six nested rectangles: the first two shrink by one pixel on each side, the rest by 8 pixels
     * at top and bottom only. The knob's y is 40 + meterValue * 70 / 256, so the centre value 128
     * puts it at 75.
     */
    private void drawSlider() {
        int x = 636 - cameraX;
        int sliderX = x;
        int sliderY = 38;
        int sliderW = 8;
        int sliderH = 74;
        for (int bar = 0; bar < sliderColors.length; bar++) {
            graphics.setColor(sliderColors[bar]);
            graphics.fillRect(sliderX, sliderY, sliderW, sliderH);
            if (bar < 2) {
                sliderX++;
                sliderY++;
                sliderW -= 2;
                sliderH -= 2;
            } else {
                sliderY += 8;
                sliderH -= 16;
            }
        }
        int knobY = 40 + meterValue * 70 / 256;
        graphics.setColor(3346688);
        graphics.fillRect(x, knobY, 15, 1);
        graphics.fillRect(x + 10, knobY - 1, 3, 3);
        graphics.setColor(16711680);
        graphics.fillRect(x + 11, knobY, 1, 1);
    }

    /**
     * The play area is 112 pixels tall from y 32, between the two bars.
     */
    private void clipToPlay() {
        graphics.setClip(0, 32, 132, 112);
    }

    /**
     * The attempts count shows only while cycles run; the portrait always uses head strip 1 of the
     * controlled character.
     */
    private void drawTopBar() {
        graphics.setClip(0, 0, 132, 32);
        graphics.drawImage(sprites[topPanelSprite], 0, 0, Graphics.TOP | Graphics.LEFT);
        if (cycleIdx != -1) {
            graphics.setFont(game.menu.boldSmallFont);
            graphics.setColor(15649945);
            graphics.drawString(Integer.toString(attempts), 103, 3, Graphics.HCENTER | Graphics.TOP);
        }
        drawIcon(toolsSprite, 64, 2, 14, mode);
        drawSpriteWithBox(headSpriteBase + currentIndex, 28, headYs[currentIndex], headStrips[currentIndex][1]);
        dirty = false;
    }

    /**
     * A wall counts as visible when its 16-pixel span overlaps the 132-pixel view; walls 144 apart
     * can both overlap briefly, and the lower number wins.
     */
    private int findVisibleSlot() {
        for (int slot = 0; slot < 4; slot++) {
            int x = slotPositions[slot][0];
            if (x + 16 > cameraX && x < cameraX + 132) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * The controlled character moves first, so followers react to its new position in the same
     * tick.
     */
    private final void updateSlots() {
        updateHero();
        updateCharacters();
        visibleSlot = findVisibleSlot();
    }

    /**
     * Saves and starts the 31-tick fade, after which the message screen shows texts[textIndex].
     * textIndex must therefore be set before this call.
     */
    private void failStage() {
        game.sound.suspendAndSave();
        game.inGame = false;
        // Phase 1 and the fade stop update from reaching play logic until the message screen takes
        // over.
        phase = 1;
        fadeTicks++;
    }

    /**
     * In phase 3 the controlled character is updated here too, as updateHero returns early outside
     * phase 0.
     */
    private void updateCharacters() {
        for (int character = 0; character < 3; character++) {
            if (phase == 3 || character != currentIndex) {
                updateCharacter(character);
            }
        }
        updateAnim();
    }

    /**
     * In state 0, three ticks before the due tick the sequence 2, 3, 4 starts. Every 32 ticks, if
     * the due tick is more than 8 ticks away, state 1 flips the book for five ticks. State 4 holds
     * until update sets 5 at the deadline, and 5 returns to 0 after two ticks.
     */
    private void updateAnim() {
        switch (animState) {
            case 0:
                if (cycleIdx != -1) {
                    int nextTick = ticks + 3;
                    if (nextTick == targetTime()) {
                        animState = 2;
                        animTicks = 0;
                    } else if ((ticks & 31) == 0 && nextTick + 4 + 1 < targetTime()) {
                        animState = 1;
                        animTicks = 0;
                    }
                }
                break;
            case 1:
                if (animTicks++ == 4) {
                    animState = 0;
                }
                break;
            case 2:
                if (animTicks++ == 1) {
                    animState = 3;
                    animTicks = 0;
                }
                break;
            case 3:
                if (animTicks++ == 2) {
                    animState = 4;
                    animTicks = 0;
                }
                break;
            case 4:
                animTicks++;
                break;
            case 5:
                if (animTicks++ == 1) {
                    animState = 0;
                    animTicks = 0;
                }
                break;
        }
    }

    private void updateCharacter(int character) {
        // Outside phase 3 the boy inside the lift is moved only by updateArrival and
        // checkDoorOpen.
        if (phase != 3 && character == 0 && boyInLift) {
            return;
        }
        // A turn takes one tick: state 2 flips the facing on the next call and leaves the
        // character standing.
        if (slotData[character][2] == 2) {
            if (slotData[character][7] == 6) {
                slotData[character][7] = 2;
            } else {
                slotData[character][7] = 6;
            }
            slotData[character][2] = 0;
            return;
        }
        if (phase == 3) {
            switch (character) {
                case 0:
                    updateBoy();
                    break;
                case 1:
                    updateBenny();
                    break;
                case 2:
                    updateKeld();
                    break;
            }
            return;
        }
        // Idle counter for headFrame's blink; in follow logic it grows every tick, walking or not.
        slotData[character][16]++;
        if (facesAway(character)) {
            slotData[character][2] = 2;
            return;
        }
        // Follow states: 0 stands and decides, 1 follows the leader, 2 walks to its queue spot
        // once the leader is within 48 pixels of rightBound.
        switch (slotData[character][3]) {
            case 0:
                if (isNearRightBound(currentIndex) && !isAtQueueSpot(character)) {
                    slotData[character][3] = 2;
                } else if (!isNearRightBound(currentIndex)) {
                    if (shouldFollow(character)) {
                        slotData[character][3] = 1;
                    }
                }
                break;
            case 1:
                if (shouldStop(character)) {
                    slotData[character][3] = 0;
                    slotData[character][2] = 0;
                } else {
                    slotData[character][2] = 1;
                    walk(character, 2560);
                }
                break;
            case 2:
                if (isAtQueueSpot(character)) {
                    slotData[character][2] = 0;
                    slotData[character][3] = 0;
                } else {
                    slotData[character][2] = 1;
                    walk(character, 2560);
                }
                break;
        }
    }

    /**
     * Only starts following when facing the leader's way and farther than 24 pixels per queue
     * place: place 2 waits until the gap exceeds 48 pixels.
     */
    private boolean shouldFollow(int index) {
        int direction = slotData[currentIndex][7];
        int gap = slotData[currentIndex][5] - slotData[index][5];
        if (slotData[index][7] == direction) {
            if (gap < 0) {
                gap = -gap;
            }
            if (gap > followDistance(index)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops when close enough in the leader's direction, or on reaching its queue spot while the
     * leader is at the wall.
     */
    private boolean shouldStop(int index) {
        int direction = slotData[currentIndex][7];
        int gap = slotData[currentIndex][5] - slotData[index][5];
        if (slotData[index][7] == direction) {
            if (gap < 0) {
                gap = -gap;
            }
            if (gap < followDistance(index)) {
                return true;
            }
        }
        return isAtQueueSpot(index) && isNearRightBound(currentIndex);
    }

    /**
     * 12288 is 48 pixels: with rightBound 128 pixels, true beyond x 80.
     */
    private boolean isNearRightBound(int index) {
        return slotData[index][5] > rightBound - 12288;
    }

    private boolean isAtQueueSpot(int index) {
        int pos = slotData[index][5];
        int low = queueSpotLeft(index);
        int high = queueSpotRight(index);
        return pos > low && pos < high;
    }

    private int queueSpotRight(int index) {
        // Queue spots end 48 pixels left of the right bound and step 24 pixels further left per
        // place. With rightBound 32768, place 1 ends at 80 pixels and place 2 at 56.
        return rightBound - 12288 - (slotData[index][18] - 1) * 6144;
    }

    private int queueSpotLeft(int index) {
        // Each spot is 12 pixels wide below queueSpotRight; isAtQueueSpot excludes both ends.
        return queueSpotRight(index) - 3072;
    }

    private int followDistance(int index) {
        return slotData[index][18] * 6144;
    }

    /**
     * Phase 5: opens the door, then walks the boy left at half speed until x 704, where
     * sequenceDone shows the last card.
     */
    private void checkDoorOpen() {
        if (boyInLift) {
            if (doorPhase == 0) {
                doorPhase = 3;
            } else if (doorPhase == 1) {
                if (slotData[0][5] >> 8 <= 704) {
                    slotData[0][2] = 0;
                    sequenceDone = true;
                } else {
                    slotData[0][2] = 1;
                    walk(0, 1280);
                }
            }
        }
    }

    /**
     * Walks right to x 752, waits 21 ticks, turns left and walks back to x 722. The stop snaps x
     * to exactly 722 pixels (184832 units), since the half-speed steps of 2.5 pixels can
     * overshoot.
     */
    private void updateArrival() {
        if (!turnedBack) {
            if (slotData[0][5] >> 8 < 752) {
                slotData[0][2] = 1;
                walk(0, 1280);
            } else if (liftCounter++ == 20) {
                turnedBack = true;
                slotData[0][7] = 6;
            }
        } else if (slotData[0][5] >> 8 > 722) {
            slotData[0][2] = 1;
            walk(0, 1280);
        } else {
            slotData[0][5] = 184832;
            slotData[0][2] = 0;
            sequenceDone = true;
        }
    }

    private void updateBoy() {
        if (slotData[0][7] != 2) {
            slotData[0][2] = 2;
            return;
        }
        // Walks to pixel 692, then opens the door (doorPhase 3), walks in at half speed to 716 and
        // closes the door (doorPhase 2). The next pass, with the door shut and boyInLift set,
        // starts the lift meter.
        if (slotData[0][5] >> 8 < 692) {
            slotData[0][2] = 1;
            walk(0, 2560);
            scrollCamera(slotData[0][5] >> 8, 2);
        } else if (doorPhase == 0) {
            if (boyInLift) {
                guardState = 1;
                guardTicks = 0;
                animState = 2;
                animTicks = 0;
                meterActive = true;
                fillStart = ticks;
                phase = 0;
            } else {
                doorPhase = 3;
                slotData[0][2] = 0;
            }
        } else if (doorPhase == 1) {
            if (slotData[0][5] >> 8 >= 716) {
                doorPhase = 2;
                slotData[0][2] = 0;
                boyInLift = true;
            } else {
                slotData[0][2] = 1;
                walk(0, 1280);
            }
        }
    }

    /**
     * Waits until the boy is 48 pixels ahead, then walks to x 626 and is pinned there (160256
     * units). The winch pose set by updateKeld is kept while winching.
     */
    private void updateBenny() {
        if (slotData[0][5] - slotData[1][5] < 12288) {
            return;
        }
        if (slotData[1][7] != 2) {
            slotData[1][2] = 2;
            return;
        }
        if (slotData[1][5] >> 8 < 626) {
            slotData[1][2] = 1;
            walk(1, 2560);
            scrollCamera(slotData[1][5] >> 8, 2);
        } else {
            slotData[1][5] = 160256;
            if (!winching) {
                slotData[1][2] = 0;
            }
        }
    }

    /**
     * Waits until the boy is 12 pixels ahead, then walks to x 655 (167680 units).
     */
    private void updateKeld() {
        if (slotData[0][5] - slotData[2][5] < 3072) {
            return;
        }
        if (slotData[2][5] >> 8 < 655) {
            if (slotData[2][7] != 2) {
                slotData[2][2] = 2;
                return;
            }
            slotData[2][2] = 1;
            walk(2, 2560);
            scrollCamera(slotData[2][5] >> 8, 2);
        } else {
            // At the stop, character 2 first turns to face left. Only then does the winch start, and
            // only once.
            if (slotData[2][7] != 6) {
                slotData[2][5] = 167680;
                slotData[2][2] = 2;
                return;
            }
            if (!winching) {
                winching = true;
                liftDirection = 0;
                slotData[2][2] = 4;
                slotData[1][2] = 4;
                mode = 4;
                dirty = true;
            }
        }
    }

    /* Sets meter speed and time limit for the given level (0 to 2). */
    public final void setDifficulty(int level) {
        switch (level) {
            case 0:
                // Level 0 moves the bomb cursor 10 percent per tick, crossing the meter in 10
                // ticks, and gives the lift 384 ticks.
                stepSize = 10;
                totalTime = 384;
                maxPressTicks = 10;
                break;
            case 1:
                stepSize = 7;
                totalTime = 364;
                maxPressTicks = 6;
                break;
            case 2:
                stepSize = 5;
                totalTime = 345;
                maxPressTicks = 3;
                break;
        }
    }

    /**
     * Bounces between 0 and 100: at 95 with step 10 it reaches 105, is clamped to 100 and turns
     * downwards.
     */
    private void updateMeterCursor() {
        if (pressDir == 1) {
            pressAmount += stepSize;
            if (pressAmount > 100) {
                pressAmount = 100;
                pressDir = 0;
            }
        } else {
            pressAmount -= stepSize;
            if (pressAmount < 0) {
                pressAmount = 0;
                pressDir = 1;
            }
        }
    }

    /**
     * Shakes both camera axes by one pixel per tick for eight ticks, alternating +1 and -1 so the
     * steps sum to zero. Then it judges pressAmount against the current pair.
     */
    private void updateBlast() {
        int dir = (shakeTicks & 1) == 0 ? 1 : -1;
        cameraX += dir;
        cameraY += dir;
        if (shakeTicks++ > 6) {
            shaking = false;
            if (failed && !paused) {
                failStage();
                return;
            }
            int high = pressAmount > targetMax() ? 1 : 0;
            int low = pressAmount < targetMin() ? 1 : 0;
            if ((high != 0 || low != 0) && !paused) {
                if (high != 0) {
                    textIndex = 7;
                }
                if (low != 0) {
                    textIndex = 8;
                }
                failStage();
                return;
            }
            // A passed blast moves on to the next range pair; after the fourth wall, phase 3
            // starts the walk to the lift.
            meterIndex++;
            if (cycleIdx == -1) {
                phase = 3;
            }
        }
    }

    /**
     * 0x20800 holds the meter. 0x4004 starts it falling and 0x100008 starts it rising, each only
     * from its own half, so a press in the other half is ignored. At the ends the meter turns by
     * itself; moving, it changes 8 per tick and sways the winch every second tick.
     */
    private void updateWinchMeter() {
        if ((game.keysPressed & 0x20800) != 0) {
            meterMode = 1;
        }
        if ((game.keysPressed & 0x4004) != 0
                && meterValue >= 128) {
            meterMode = 0;
        }
        if ((game.keysPressed & 0x100008) != 0
                && meterValue <= 128) {
            meterMode = 2;
        }
        switch (meterMode) {
            case 0:
                meterValue -= 8;
                if (meterValue < 0) {
                    meterValue = 0;
                    meterMode = 2;
                }
                if ((ticks & 1) == 0) {
                    swayPhase--;
                }
                break;
            case 2:
                meterValue += 8;
                if (meterValue > 256) {
                    meterValue = 256;
                    meterMode = 0;
                }
                if ((ticks & 1) == 0) {
                    swayPhase++;
                }
                break;
        }
    }

    /**
     * Runs while winching. Outside the lift-meter phases it only advances the door in phase 3,
     * since fillStart is -1 until updateBoy or the end card sets it.
     */
    private void updateLift() {
        if (phase == 3) {
            updateDoorPhase();
        }
        if (fillStart == -1) {
            return;
        }
        // Leaving 32 to 224 lets the guard catch the lift: the lift freezes, updateGuard shows the
        // card and the pause ends with failStage and texts[7].
        if (meterValue < 32 || meterValue > 224) {
            meterActive = false;
            paused = true;
            pauseReason = 0;
            textIndex = 7;
            guardState = 3;
            guardTicks = 0;
            stepIndex = 0;
            game.sound.selectMusicCue(4);
            return;
        }

        // The meter must finish within totalTime ticks of fillStart; 384 at level 0.
        if (meterActive && ticks - fillStart > totalTime) {
            meterActive = false;
            textIndex = 5;
            failStage();
            return;
        }

        // meterStep gives 0 to 2 units per tick; at 2 the full 256 takes 128 ticks.
        if (liftDirection == 0) {
            liftAmount += meterStep();
        } else if (liftDirection == 1) {
            liftAmount -= meterStep();
        }
        if (liftDirection == 0 && liftAmount >= 256) {
            sequenceDone = true;
            stepIndex++;
            fillStart = -1;
            meterActive = false;
        }
        // Back at the bottom: control returns to character 0, the queue is rebuilt and phase 5
        // opens the door.
        if (liftDirection == 1 && liftAmount <= 0) {
            fillStart = -1;
            meterActive = false;
            winching = false;
            currentIndex = 0;
            resetOrder();
            animState = 5;
            animTicks = 0;
            phase = 5;
        }
    }

    /**
     * doorOffset moves one pixel per tick between 0 and 5: five ticks to open (3 to 1) and five to
     * close (2 to 0).
     */
    private void updateDoorPhase() {
        switch (doorPhase) {
            case 2:
                if (--doorOffset == 0) {
                    doorPhase = 0;
                }
                break;
            case 3:
                if (++doorOffset == 5) {
                    doorPhase = 1;
                }
                break;
        }
    }

    /**
     * Progress is fastest near the edges: meterValue 40 or 210 gives 2, 70 or 180 gives 1, and 96
     * to 160 or hold mode give 0.
     */
    private int meterStep() {
        if (meterMode == 1) {
            return 0;
        }
        if (meterValue >= 64 && meterValue <= 192) {
            if (meterValue >= 96 && meterValue <= 160) {
                return 0;
            }
            return 1;
        }
        return 2;
    }

    /**
     * Only states 1 and 3 advance: 1 passes to 2 after four ticks, and 3 sets state 4, saves and
     * shows the end card on its third tick.
     */
    private void updateGuard() {
        switch (guardState) {
            case 1:
                guardTicks++;
                // State 1 ends when guardTicks reaches 4, so the guard shows only frames 2
                // and 3. State 3 ends the stage on its third tick.
                if (guardTicks >> 1 >= 2) {
                    guardState = 2;
                }
                break;
            case 3:
                if (guardTicks >> 1 >= 1) {
                    guardState = 4;
                    game.sound.suspendAndSave();
                    sequenceDone = true;
                }
                guardTicks++;
                break;
        }
    }

    /**
     * Index of the meterRanges pair for the next blast; reset sets it to 0.
     */
    private int meterIndex;

    public int ticks;
    /**
     * True while the bomb cursor bounces; 0x20800 in updateHero stops it.
     */
    private boolean bombMeterRunning;
    private int stepSize;
    /**
     * 1 moves the cursor up, 0 down.
     */
    private int pressDir;
    /**
     * Set when the bomb is placed in mode 2, cleared when it is set off in mode 3.
     */
    private boolean hasBomb;
    private int shakeTicks;
    private boolean shaking;
    /**
     * Set when the boy reaches x 716 inside the lift; drawCharacter then raises him with
     * liftOffset.
     */
    private boolean boyInLift;
    /**
     * Door state: 0 shut, 3 opening, 1 open, 2 closing, advanced by updateDoorPhase.
     */
    private int doorPhase;
    private int doorOffset;
    private boolean meterActive;
    /**
     * Winch meter from 0 to 256, centre 128.
     */
    private int meterValue;
    /**
     * 0 falling, 1 holding, 2 rising.
     */
    private int meterMode;
    /**
     * Tick at which the lift meter started, or -1.
     */
    private int fillStart;
    private int guardTicks;
    private int guardState;
    private int swayPhase;
    /**
     * True during the pause after a catch; update ends it with failStage after pauseReason's
     * limit.
     */
    boolean paused;
    /**
     * Hits per wall per part: 0 to 2 count hits, 3 marks a removed part that drawSegments skips.
     */
    private int[][] slotCounts;

    /**
     * Lift time limit in ticks from setDifficulty; also the red bar's full scale.
     */
    private int totalTime;
    /**
     * Set when the blast goes off with the third character closer than 24 pixels to the wall.
     */
    private boolean keldCaught;

    /**
     * The Graphics of the current paint, stored so the helpers can draw without passing it.
     */
    private Graphics graphics;

    private int maxPressTicks;

    /**
     * Handles the controlled character in phase 0: strike timing first, then movement from keys,
     * turning, strike start, export of position to the owner, and camera. During the lift meter or
     * the bomb meter it only watches for the stop key.
     */
    private void updateHero() {
        if (meterActive) {
            return;
        }
        if (bombMeterRunning) {
            if ((game.keysPressed & 0x20800) != 0) {
                bombMeterRunning = false;
            }
            return;
        }
        // While striking, only the hold counter runs. The blast starts on tick 3 of a bomb strike,
        // which is also when keldHeadFrame shows frame 3.
        if (slotData[currentIndex][2] == 3) {
            if (++slotData[currentIndex][15] >= holdFrames[mode]) {
                finishStrike();
            }
            if (currentIndex == 2 && hasBomb && slotData[currentIndex][15] == 3) {
                shaking = true;
                shakeTicks = 0;
                keldCaught = isKeldWithin();
            }
            return;
        }
        // Missing the deadline ends the stage at once, unless the shake is running. In that case
        // failed is set and updateBlast ends the stage once the shake is over.
        if (cycleIdx != -1 && ticks > deadlineTime() && !failed) {
            textIndex = 5;
            if (!shaking) {
                failStage();
                return;
            }
            failed = true;
        }
        if (phase != 0) {
            return;
        }
        int moveSpeed = 0;
        int oldDir = slotData[currentIndex][7];
        slotData[currentIndex][16]++;
        // Direction keys set speed 2560 (5 pixels per tick); game.digitDirection overrides the
        // keypad mapping when set.
        if ((game.keysNow & 15) != 0) {
            // keysNow & 15 indexes the 16-entry keyToDirection. Only entries 1 and 2 give a direction:
            // 6 (left) and 2 (right).
            int newDir = keyToDirection[game.keysNow & 15];
            if (newDir != -1) {
                slotData[currentIndex][7] = newDir;
                moveSpeed = 2560;
            }
        }
        if (game.digitDirection != -1) {
            slotData[currentIndex][7] = game.digitDirection;
            moveSpeed = 2560;
        }
        if (slotData[currentIndex][2] == 2) {
            slotData[currentIndex][2] = 0;
        }
        // A facing change costs one standing tick in turn state 2 before walking starts.
        if (oldDir != slotData[currentIndex][7]) {
            slotData[currentIndex][2] = 2;
            moveSpeed = 0;
        }
        // Speed ramps up 512 per tick and down 2048, so reaching 2560 takes five ticks and
        // stopping from it two.
        approach(currentIndex, moveSpeed, 512);
        applyVelocity(currentIndex, slotData[currentIndex][11]);
        // Walk cycle advances speed / 8 per tick, 320 at full speed, wrapping within 1 to 1535 so
        // legsFrame's >> 8 stays in 0 to 5.
        slotData[currentIndex][13] += slotData[currentIndex][11] >> 3;
        if (slotData[currentIndex][13] >= 1536) {
            slotData[currentIndex][13] -= 1536;
        }
        if (slotData[currentIndex][13] <= 0) {
            slotData[currentIndex][13] += 1536;
        }
        // Flag 8 of [14] marks walking for the camera look-ahead; walking also resets the blink
        // counter.
        if (moveSpeed == 0) {
            slotData[currentIndex][14] &= ~8;
            if (slotData[currentIndex][2] == 1) {
                slotData[currentIndex][2] = 0;
            }
        } else {
            slotData[currentIndex][14] |= 8;
            slotData[currentIndex][2] = 1;
            slotData[currentIndex][16] = 0;
            slotData[currentIndex][17] = 0;
        }
        handleInput();
        if ((game.keysPressed & 0x20800) != 0) {
            beginStrike();
        }
        game.heroX = slotData[currentIndex][5] >> 8;
        game.heroY = slotData[currentIndex][6] >> 8;
        game.heroDirection = slotData[currentIndex][7];
        game.viewX = cameraX;
        game.viewY = cameraY;
        // Camera look-ahead: 2 leads right, 0 leads left, 1 (standing) centres the character.
        int pose = 1;
        if ((slotData[currentIndex][14] & 8) != 0) {
            switch (slotData[currentIndex][7]) {
                case 2:
                    pose = 2;
                    break;
                case 6:
                    pose = 0;
                    break;
            }
        }
        scrollCamera(slotData[currentIndex][5] >> 8, pose);
    }

    /**
     * Runs on the last hold tick. It fails early starts, wrong tools and late finishes, turns a
     * mode 2 strike into a bomb placement, counts the hit on the segment's part and, when the wall
     * opens, moves rightBound to the next wall.
     */
    private void finishStrike() {
        slotData[currentIndex][2] = 0;
        slotData[currentIndex][7] = 2;
        // A late start ends the stage now, or, if the blast is shaking, marks failed so
        // updateBlast ends it once the shake is over.
        if (!strikeInTime && !keldCaught) {
            if (!shaking) {
                failStage();
                return;
            }
            failed = true;

            game.sound.suspendAndSave();
        }
        // Every tool but the bomb must match the segment type; a mismatch ends the stage with the
        // last textIndex.
        if (mode != 3 && mode != currentSegmentType()) {
            failStage();
            return;
        }
        if (mode == 2) {
            // A signed byte % 100, rounded towards zero to a multiple of 10 and made positive: 127
            // gives 27 then 20, -128 gives -28 then -20 then 20, so the start is 0 to 90.
            pressAmount = noise[noiseIndex++ & 255] % 100;
            pressAmount -= pressAmount % 10;
            if (pressAmount < 0) {
                pressAmount = -pressAmount;
            }
            pressDir = noise[noiseIndex++ & 255] & 1;
            bombMeterRunning = true;
            hasBomb = true;
            mode = 3;
            dirty = true;
            return;
        }
        // Judged at the end of the hold, so with beginStrike's check a type 0 segment due at 80
        // (hold 12, deadline 102) must start between ticks 80 and 90 to pass both.
        boolean inside = isInWindow();
        // A bomb counts the hit only if the meter stopped above the pair's lowest value.
        if (mode != 3 || pressAmount > targetMin()) {
            int type = frameTable[visibleSlot][segIndex][1];
            slotCounts[visibleSlot][type]++;
            if (slotCounts[visibleSlot][type] == 3) {
                advanceSlot(type);
            }
            // The next beat is measured from this segment's due tick.
            lastBeat = targetTime();
            segIndex++;
        }
        if (mode == 3) {
            hasBomb = false;
            if (!keldCaught && !failed) {
                mode = 2;
                dirty = true;
            }
        }
        if (!inside && !keldCaught && !failed) {
            if (!shaking) {
                failStage();
                return;
            }
            failed = true;
        }
        if (keldCaught) {
            paused = true;
            pauseReason = 1;
            textIndex = 6;

            game.sound.suspendAndSave();
        }
        // Opening the wall moves rightBound 144 pixels on to the next wall; after the fourth,
        // cycleIdx -1 leaves the bomb mode set for the last blast.
        if (slotPositions[visibleSlot][1] == 1) {
            rightBound += 36864;
            segIndex = 0;
            cycleIdx++;
            if (cycleIdx == 4) {
                cycleIdx = -1;
                mode = 3;
            }
        }
    }

    /**
     * Accepts ticks from the due tick to the deadline, both inclusive.
     */
    private boolean isInWindow() {
        // Besides the result, this sets textIndex to 4 when early and to 5 when late, ready for
        // the next message screen.
        boolean early = targetTime() > ticks;
        if (early) {
            textIndex = 4;
        }
        boolean late = ticks > deadlineTime();
        if (late) {
            textIndex = 5;
        }
        return !early && !late;
    }

    /* Tick at which the current segment is due. */
    private int targetTime() {
        // With lastBeat 0 the first segment of cycle 0 is due at 80.
        return lastBeat + frameTable[cycleIdx][segIndex][2];
    }

    /* Latest tick at which the current segment is still accepted. */
    private int deadlineTime() {
        return targetTime() + holdFrames[currentSegmentType()] + 10;
    }

    /**
     * Wall 0 clears all other parts when part 0 is done. Wall 1 clears part 3 with part 1 and part
     * 2 with part 0. Walls 1 to 3 open when part 0 completes, so the last part 0 hit in each cycle
     * opens the wall.
     */
    private void advanceSlot(int type) {
        attempts--;
        switch (visibleSlot) {
            case 0:
                for (int count = 1; count < 4; count++) {
                    slotCounts[visibleSlot][count] = 3;
                }
                slotPositions[visibleSlot][1] = 1;
                attempts = 2;
                break;
            case 1:
                if (type == 1) {
                    slotCounts[visibleSlot][3] = 3;
                }
                if (type == 0) {
                    slotCounts[visibleSlot][2] = 3;
                    slotPositions[visibleSlot][1] = 1;
                    attempts = 3;
                }
                break;
            case 2:
                if (type == 0) {
                    slotCounts[visibleSlot][2] = 3;
                    slotPositions[visibleSlot][1] = 1;
                    attempts = 4;
                }
                break;
            case 3:
                if (type == 0) {
                    slotPositions[visibleSlot][1] = 1;
                }
                break;
        }
    }

    private boolean failed;

    /**
     * Moves a scripted or following character along its facing at the given target speed, with the
     * same ramp and walk cycle as updateHero.
     */
    private void walk(int index, int target) {
        approach(index, target, 512);
        int step = slotData[index][11];
        slotData[index][13] += step >> 3;
        if (slotData[index][13] >= 1536) {
            slotData[index][13] -= 1536;
        }
        if (slotData[index][13] <= 0) {
            slotData[index][13] += 1536;
        }
        slotData[index][14] |= 8;
        applyVelocity(index, step);
    }

    /* Moves the speed of the character at index towards target by acceleration;
       slowing down goes four times as fast. */
    private final void approach(int index, int target, int acceleration) {
        if (slotData[index][11] == target) {
            return;
        }
        if (target >= 0) {
            if (slotData[index][11] > target) {
                slotData[index][11] -= acceleration << 2;
                if (slotData[index][11] < 0) {
                    slotData[index][11] = 0;
                }
            } else {
                // From standing, target 2560 is reached in five steps of 512.
                slotData[index][11] += acceleration;
                if (slotData[index][11] > target) {
                    slotData[index][11] = target;
                }
            }
        } else if (slotData[index][11] < target) {
            slotData[index][11] += acceleration << 2;
            if (slotData[index][11] > 0) {
                slotData[index][11] = 0;
            }
        } else {
            slotData[index][11] -= acceleration;
            if (slotData[index][11] < target) {
                slotData[index][11] = target;
            }
        }
    }

    /* Offset of a character's rightmost position from rightBound. */
    private int rightBoundOffset(int character) {
        // Returns the same value for every character: 8 pixels left of rightBound.
        return -2048;
    }

    /**
     * The right clamp applies only in phase 0, so scripted walks in phases 3 to 5 go past
     * rightBound to the lift.
     */
    private void applyVelocity(int character, int velocity) {
        if (velocity == 0) {
            return;
        }
        int pos = slotData[character][5];
        int dir = slotData[character][7];
        int next = pos + (sineTable[dir] * velocity >> 8);
        if (next < leftBound) {
            next = leftBound;
        }
        int limit = rightBound + rightBoundOffset(character);
        if (next > limit && phase == 0) {
            next = limit;
        }
        slotData[character][5] = next;
    }

    /**
     * Left-anchored frame strip; the clip spans the full screen height, so callers set their own
     * clip afterwards if they need one.
     */
    private void drawIcon(int sprite, int x, int y, int width, int frame) {
        int offset = frame * width;
        graphics.setClip(x, 0, width, 176);
        graphics.drawImage(sprites[sprite], x - offset, y, Graphics.TOP | Graphics.LEFT);
    }

    private void drawIconCentered(int sprite, int x, int y, int width, int frame) {
        int left = x - (width >> 1);
        graphics.setClip(left, 0, width, 176);
        graphics.drawImage(sprites[sprite], left - frame * width, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Reads 405 bytes row by row into tileMap. The bytes are signed and used as indices into
     * tiles, so each must be 0 to 39.
     */
    public final void readGrid(DataInputStream stream) throws IOException {
        int row = 0;
        int col = 0;
        while (row < 9) {
            tileMap[row][col] = stream.readByte();
            if (++col >= 45) {
                col = 0;
                row++;
            }
        }
    }

    /* Eases cameraX towards target, looking ahead in the given direction
       (0 left, 1 none, 2 right), and keeps it inside the level. */
    public final void scrollCamera(int target, int direction) {
        int offset;
        switch (direction) {
            case 0:
                offset = -256;
                break;
            case 2:
                offset = 256;
                break;
            case 1:
            default:
                offset = 0;
                break;
        }
        // Moves a quarter of the way to the goal each call: from 0 with target 100 looking right,
        // the goal is 100 + 16 + 8 - 66 = 58, (0 - 58) >> 2 is -15 and cameraX becomes 15; the
        // clamp below then sets 12.
        cameraX -= cameraX - (target + (offset >> 4) + (offset >> 5) - 66) >> 2;
        if (cameraX < 0) {
            cameraX = 0;
        }
        // The right bound lets the screen end 16 pixels past rightBound. At the start, 32768 >> 8 +
        // 16 - 132 allows cameraX up to 12.
        if (cameraX > (rightBound >> 8) + 16 - 132) {
            cameraX = (rightBound >> 8) + 16 - 132;
        }
    }

    /**
     * Draws 10 columns by 8 rows of 16-pixel tiles. At the largest cameraX, 704 + 16 - 132 = 588,
     * startCol is 36 and the loop reaches column 45, one past the map, which is skipped.
     */
    public final void drawTiles() {
        graphics.setClip(0, 32, 132, 112);
        int startCol = cameraX >> 4;
        int endCol = startCol + 10;
        int startRow = cameraY >> 4;
        int endRow = startRow + 8;
        int x0 = 0 - (cameraX & 15);
        int y = 32 - (cameraY & 15);
        for (int row = startRow; row < endRow; row++) {
            int x = x0;
            for (int col = startCol; col < endCol; col++) {
                if (col != 45) {
                    int tile = tileMap[row][col];
                    graphics.drawImage(tiles[tile], x, y, Graphics.TOP | Graphics.LEFT);
                    x += 16;
                }
            }
            y += 16;
        }
    }

    /**
     * The floor sheet's cells are 16 by 12, but drawTiles still steps 16 pixels per row.
     */
    private void loadTiles() {
        tiles = new Image[40];
        loadTileSet("/wall_tiles.png", 0, 24, 16, 16);
        loadTileSet("/floor_tiles.png", 24, 16, 16, 12);
    }

    /**
     * Cuts the sheet into cells row by row: in a 64-pixel-wide sheet of 16-pixel cells, cell 5
     * sits in column 1, row 1 and is copied from (-16, -16). A missing sheet throws
     * IllegalStateException with its path.
     */
    private void loadTileSet(String path, int start, int count, int cellW, int cellH) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception ex) {
            throw new IllegalStateException(path);
        }
        int columns = image.getWidth() / cellW;
        int index = start;
        int end = start + count;
        int cell = 0;
        while (index < end) {
            tiles[index] = Image.createImage(cellW, cellH);
            tiles[index].getGraphics().drawImage(image, -(cell % columns * cellW), -(cell / columns * cellH), Graphics.TOP | Graphics.LEFT);
            index++;
            cell++;
        }
        // The full sheet is no longer referenced once its cells are copied.
        System.gc();
    }

    /**
     * Loads segment_<part>_<image>.png for four parts and two images each; any missing file throws
     * IllegalStateException with its path.
     */
    public final void loadSegments() {
        segmentImages = new Image[4][2];
        for (int seg = 0; seg < 4; seg++) {
            int part = 0;
            while (true) {
                if (part >= 2) {
                    break;
                }
                String path = "/segment_" + seg + "_" + part + ".png";
                try {
                    segmentImages[seg][part] = Image.createImage(path);
                    part++;
                } catch (Exception ex) {
                    throw new IllegalStateException(path);
                }
            }
        }
    }

    /**
     * Skips a byte, an int and a byte of header, then reads the 13 UTF strings into texts; any
     * read error becomes an IllegalStateException.
     */
    public final void loadLevelData() {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(this.getClass().getResourceAsStream("/game.dat"));
            stream.readByte();
            stream.readInt();
            stream.readByte();
            texts = new String[13];
            for (int idx = 0; idx < 13; idx++) {
                texts[idx] = stream.readUTF();
            }
        } catch (Exception ex) {
            throw new IllegalStateException(ex.toString());
        } finally {
            try {
                stream.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Uses the same three-field header as game.dat, followed by the tile grid.
     */
    private final void loadMap() {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(this.getClass().getResourceAsStream("/map.dat"));
            stream.readByte();
            stream.readInt();
            stream.readByte();
            readGrid(stream);
        } catch (Exception ex) {
            throw new IllegalStateException(ex.toString());
        } finally {
            try {
                stream.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The STAR and POUND keys cycle the controlled character backwards and forwards with
     * wrap-around, then rebuild the queue.
     */
    private void handleInput() {
        boolean moved = false;
        if ((game.keysPressed & GameCanvas.STAR) != 0) {
            if (currentIndex > 0) {
                currentIndex--;
            } else {
                currentIndex = 2;
            }
            moved = true;
        }
        if ((game.keysPressed & GameCanvas.POUND) != 0) {
            if (currentIndex < 2) {
                currentIndex++;
            } else {
                currentIndex = 0;
            }
            moved = true;
        }
        if (moved) {
            resetOrder();
        }
    }

    /**
     * Gives queue places 0, 1, 2 starting at currentIndex and wrapping: with currentIndex 1,
     * character 1 gets 0, 2 gets 1 and 0 gets 2.
     */
    private void resetOrder() {
        int index = currentIndex;
        for (int track = 0; track < 3; track++) {
            if (index == 3) {
                index = 0;
            }
            slotData[index][18] = track;
            index++;
        }
        syncActive();
        dirty = true;
    }

    /**
     * The tool follows the controlled character, except that the third character holding a bomb
     * uses mode 3.
     */
    private void syncActive() {
        mode = currentIndex;
        if (currentIndex == 2 && hasBomb) {
            mode = 3;
        }
    }

    /**
     * Set in updateArrival once the boy has waited at the right end and turned left.
     */
    private boolean turnedBack;

    /**
     * 1 after a catch by the blast, which shortens the pause to 13 ticks; 0 after the guard catch.
     */
    private int pauseReason;
    long startTime;
    long lastTickStamp;
    long timerB;
    /**
     * startMillis is set by startLevel and stopMillis when the pause menu opens; pauseMillis is
     * cleared by startLevel.
     */
    long startMillis;
    long stopMillis;
    long pauseMillis;
}
