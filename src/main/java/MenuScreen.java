/*
 * Runs the game's menu screens as a small state machine on a 132x176 display. setScreen builds the
 * labels, icons and wrapped text for a screen number. update reads game.keysPressed and
 * game.keysNow once per tick to move the selection, scroll text or choose the next screen, and
 * render draws the current screen from images and menuTexts. Most screen changes go through
 * startSlide: slideTimer counts 1 to 8, the screen switches, then it counts -8 back to 0, and keys
 * are ignored while it is nonzero. menuTexts must be loaded by loadMenuText, and images must hold
 * the files of imageNames in the same order, before any screen is set or drawn; loadRecords and
 * saveRecords keep settings[0] and scene.startTime in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class MenuScreen
{
    /**
     * Shared game object; its keys, settings, scene, sound and state are read and changed by
     * update and render.
     */
    OlsenBanden game;
    Graphics graphics;
    String[] labels;
    int labelCount;
    /**
     * Current screen number. 1 lists five labels ending in exit, 2 is the sound switch, 3 and 4
     * show the helpText and aboutText pages, 7 lists four labels starting with resume, 9 picks
     * difficulty, 12 asks the quit question, 14 steps through the briefing, 20 and 21 show end
     * texts, and 8 wraps game.errorMessage.
     */
    int screen;
    /**
     * Screen and selection that startSlide stores, applied by update when slideTimer reaches 8.
     */
    int pendingScreen;
    /**
     * Index into labels on screens 1, 7 and 9, and the label that drawLabel shows.
     */
    int selection;
    int pendingSelection;
    /**
     * Index into images or -1 for none; render draws the left icon at (19,152) and the right one
     * at (105,151).
     */
    int leftIcon;
    int rightIcon;
    /**
     * Below zero the new screen slides in, above zero the old one slides out, and zero means idle
     * and taking keys.
     */
    int slideTimer;
    /**
     * scrollTarget moves in 8 px steps between 0 and about scrollMax, scrollPos eases toward it,
     * and scrollMax is recomputed by render from the wrapped text height.
     */
    int scrollTarget;
    int scrollMax;
    int scrollPos;
    /**
     * Briefing step on screen 14; layout[step*2] is the speaker head and layout[step*2+1] the text
     * index.
     */
    int step;
    /**
     * Hands out menuTexts indexes in declaration order. Each text constant and each byteCounter++
     * inside layout takes the next one.
     */
    static byte byteCounter = 0;
    static final byte winText = byteCounter++;
    static final byte newGameLabel = byteCounter++;
    static final byte soundLabel = byteCounter++;
    static final byte helpLabel = byteCounter++;
    static final byte aboutLabel = byteCounter++;
    static final byte resumeLabel = byteCounter++;
    static final byte exitLabel = byteCounter++;
    static final byte difficultyTitle = byteCounter++;
    static final byte text8 = byteCounter++;
    static final byte helpText = byteCounter++;
    static final byte aboutText = byteCounter++;
    static final byte quitLabel = byteCounter++;
    static final byte easyLabel = byteCounter++;
    static final byte normalLabel = byteCounter++;
    static final byte hardLabel = byteCounter++;
    static final byte soundOnText = byteCounter++;
    static final byte soundOffText = byteCounter++;
    static final byte quitQuestion = byteCounter++;
    static final byte briefingReply = byteCounter++;
    // pairs of speaker head frame and briefing text index
    static final byte[] layout = new byte[] {1, byteCounter++, 0, byteCounter++, 2, briefingReply, 1, byteCounter++, 1, byteCounter++, 0, byteCounter++, 1, byteCounter++, 2, briefingReply, 1, byteCounter++};
    /**
     * Set in the static block to byteCounter once layout is built: 19 named texts plus 7 layout
     * texts gives 26, the number of strings loadMenuText reads.
     */
    static int textCount;
    /**
     * Hands out image indexes in the static block, in the same order as imageNames.
     */
    static int constantCounter;
    static final int forwardIcon;
    static final int upIcon;
    static final int downIcon;
    static final int backIcon;
    static final int skipIcon;
    static final int scrollIcon;
    static final int headsIcon;
    static final int safeClosedIcon;
    static final int safeOpenIcon;
    static final int safePanelTop;
    static final int safePanelFront;
    static final int safePanelDifficulty;
    static final int difficultyEasy;
    static final int difficultyNormal;
    static final int difficultyHard;
    static final int safePanelSound;
    static final int safePanelControls;
    static final int soundOff;
    static final int soundOn;
    static final int knob;
    static final int menuBalloon;
    static final int nordiskFilm;
    static final int imageCount;
    /**
     * Indexed by the icon constants; each index must match the file at the same position of
     * imageNames.
     */
    Image[] images;
    static final String[] imageNames;
    Font smallFont;
    Font boldSmallFont;
    Font defaultFont;
    Font defaultBoldFont;
    Font currentFont;
    /**
     * Lines of the text shown on the current page; render for screen 14 and drawPage read its
     * length, so those screens need it set.
     */
    String[] wrappedLines;
    String[] menuTexts;
    String titleText;

    MenuScreen(final OlsenBanden game) {
        this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.boldSmallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.defaultBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        // Font used to wrap the page and briefing texts in setScreen and wrapCurrent.
        this.currentFont = this.boldSmallFont;
        this.game = game;
    }

    /**
     * Starts a new screen at once: labels, icons and scroll are cleared, slideTimer is set to -8
     * so the screen slides in over 8 ticks, and the case fills labels or wrappedLines. Screens
     * without a case keep the old wrappedLines.
     */
    final void setScreen(final int screen, final int selection) {
        this.clearLabels();
        this.screen = screen;
        this.selection = selection;
        this.leftIcon = -1;
        this.rightIcon = -1;
        this.slideTimer = -8;
        this.resetScroll();
        switch (this.screen) {
            case 20: {
                this.leftIcon = MenuScreen.forwardIcon;
                // Width 82 matches the 82 px text clip that drawPage uses.
                this.wrappedLines = this.wrapText(this.menuTexts[MenuScreen.winText], this.currentFont, 82);
                break;
            }
            case 21: {
                this.leftIcon = MenuScreen.forwardIcon;
                this.wrappedLines = this.wrapText(this.titleText, this.currentFont, 82);
                break;
            }
            case 1: {
                this.addLabel(this.menuTexts[MenuScreen.newGameLabel]);
                this.addLabel(this.menuTexts[MenuScreen.soundLabel]);
                this.addLabel(this.menuTexts[MenuScreen.helpLabel]);
                this.addLabel(this.menuTexts[MenuScreen.aboutLabel]);
                this.addLabel(this.menuTexts[MenuScreen.exitLabel]);
                this.leftIcon = MenuScreen.forwardIcon;
                break;
            }
            case 2: {
                this.leftIcon = MenuScreen.forwardIcon;
                this.rightIcon = MenuScreen.backIcon;
                break;
            }
            case 12: {
                this.leftIcon = MenuScreen.forwardIcon;
                this.rightIcon = MenuScreen.backIcon;
                this.wrappedLines = this.wrapText(this.menuTexts[MenuScreen.quitQuestion], this.currentFont, 82);
                break;
            }
            case 7: {
                this.addLabel(this.menuTexts[MenuScreen.resumeLabel]);
                this.addLabel(this.menuTexts[MenuScreen.helpLabel]);
                this.addLabel(this.menuTexts[MenuScreen.soundLabel]);
                this.addLabel(this.menuTexts[MenuScreen.quitLabel]);
                this.leftIcon = MenuScreen.forwardIcon;
                this.rightIcon = MenuScreen.backIcon;
                break;
            }
            case 9: {
                this.addLabel(this.menuTexts[MenuScreen.easyLabel]);
                this.addLabel(this.menuTexts[MenuScreen.normalLabel]);
                this.addLabel(this.menuTexts[MenuScreen.hardLabel]);
                this.leftIcon = MenuScreen.forwardIcon;
                this.rightIcon = MenuScreen.backIcon;
                break;
            }
            case 14: {
                this.leftIcon = MenuScreen.forwardIcon;
                this.rightIcon = MenuScreen.skipIcon;
                // Wraps layout text for the current step, so step must already be set; the
                // difficulty screen sets it to 0 first.
                this.wrapCurrent();
                break;
            }
            case 3: {
                this.rightIcon = MenuScreen.backIcon;
                this.wrappedLines = this.wrapText(this.menuTexts[MenuScreen.helpText], this.currentFont, 82);
                break;
            }
            case 4: {
                this.rightIcon = MenuScreen.backIcon;
                this.wrappedLines = this.wrapText(this.menuTexts[MenuScreen.aboutText], this.currentFont, 82);
                break;
            }
            case 8: {
                // The error text is wrapped at 122 px, wider than the 82 px pages.
                this.wrappedLines = this.wrapText(this.game.errorMessage, this.currentFont, 122);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Called once per tick. The slide timer runs first and blocks input; the first switch moves
     * the selection and the second acts on select and back keys for the current screen.
     */
    final void update() {
        // Slide-in: counts -8 up to 0 and takes no keys meanwhile.
        if (this.slideTimer < 0) {
            ++this.slideTimer;
            return;
        }
        // Slide-out: startSlide sets 1, seven ticks take it to 8, and then setScreen switches and
        // sets -8, so a full slide lasts 15 ticks.
        if (this.slideTimer > 0) {
            ++this.slideTimer;
            if (this.slideTimer == 8) {
                this.setScreen(this.pendingScreen, this.pendingSelection);
            }
            return;
        }
        // On the two list menus the selection wraps around and changes through a slide; for
        // example selection 0 on screen 1 with the mask 0x10001 goes to label 4.
        switch (this.screen) {
            case 1:
            case 7: {
                if ((this.game.keysPressed & 0x10001) != 0x0) {
                    if (this.selection > 0) {
                        this.startSlide(this.screen, this.selection - 1);
                        return;
                    }
                    this.startSlide(this.screen, this.labelCount - 1);
                    return;
                }
                if ((this.game.keysPressed & 0x40002) != 0x0) {
                    if (this.selection < this.labelCount - 1) {
                        this.startSlide(this.screen, this.selection + 1);
                        return;
                    }
                    this.startSlide(this.screen, 0);
                    return;
                }
                break;
            }
            case 9: {
                // The difficulty choice moves at once, without a slide, and stops at the first and
                // last label instead of wrapping.
                if ((this.game.keysPressed & 0x10001) != 0x0) {
                    if (this.selection > 0) {
                        --this.selection;
                    }
                    return;
                }
                if ((this.game.keysPressed & 0x40002) != 0x0) {
                    if (this.selection < this.labelCount - 1) {
                        ++this.selection;
                    }
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
        // Reached only when no slide runs and the first switch did not return.
        switch (this.screen) {
            case 1: {
                if ((this.game.keysPressed & 0x20a00) == 0x0) {
                    break;
                }
                // Selection 0 opens difficulty with the middle label preselected, 1 switches to
                // sound at once without a slide, 2 and 3 slide to the help and about pages, and 4
                // frees the audio players and exits.
                switch (this.selection) {
                    case 0: {
                        this.startSlide(9, 1);
                        break;
                    }
                    case 1: {
                        this.setScreen(2, 0);
                        break;
                    }
                    case 2: {
                        this.startSlide(3, 0);
                        break;
                    }
                    case 3: {
                        this.startSlide(4, 0);
                        break;
                    }
                    case 4: {
                        this.game.sound.releaseAll();
                        this.game.exit();
                        break;
                    }
                }
                break;
            }
            case 2: {
                this.toggleSoundOption();
                if ((this.game.keysPressed & 0x600) != 0x0) {
                    // During a game back goes to the pause menu, where
                    // label 2 leads here. Otherwise it goes to the main menu, where label 1 leads
                    // here. The highlight is kept either way.
                    if (this.game.inGame) {
                        this.startSlide(7, 2);
                        break;
                    }
                    this.startSlide(1, 1);
                    break;
                }
                else {
                    break;
                }
            }
            case 3: {
                this.updateScroll();
                // Help returns to the menu that opened it, on the label that leads back here:
                // label 1 of the pause menu or label 2 of the main menu.
                if ((this.game.keysPressed & 0x400) != 0x0) {
                    if (this.game.inGame) {
                        this.startSlide(7, 1);
                        break;
                    }
                    this.startSlide(1, 2);
                    break;
                }
                else {
                    break;
                }
            }
            case 4: {
                this.updateScroll();
                if ((this.game.keysPressed & 0x400) != 0x0) {
                    // The about page only opens from the main menu, so back always returns there
                    // on label 3.
                    this.startSlide(1, 3);
                    break;
                }
                else {
                    break;
                }
            }
            case 7: {
                // Selection 0 resumes play in the same way as the back key below.
                if ((this.game.keysPressed & 0x20a00) != 0x0) {
                    switch (this.selection) {
                        case 0: {
                            this.game.state = OlsenBanden.ePLAYING;
                            this.game.scene.dirty = true;
                            this.game.canvas.clearKeys();
                            // Adds the time since scene.stopMillis to pauseMillis, then asks the
                            // sound controller for the track it saved.
                            this.game.scene.pauseMillis += System.currentTimeMillis() - this.game.scene.stopMillis;
                            this.game.sound.restoreRequested();
                            break;
                        }
                        case 1: {
                            this.startSlide(3, 0);
                            break;
                        }
                        case 2: {
                            this.startSlide(2, 0);
                            break;
                        }
                        case 3: {
                            this.startSlide(12, 0);
                            break;
                        }
                    }
                }
                if ((this.game.keysPressed & 0x400) != 0x0) {
                    this.game.state = OlsenBanden.ePLAYING;
                    this.game.scene.dirty = true;
                    this.game.canvas.clearKeys();
                    this.game.scene.pauseMillis += System.currentTimeMillis() - this.game.scene.stopMillis;
                    this.game.sound.restoreRequested();
                    break;
                }
                break;
            }
            case 9: {
                if ((this.game.keysPressed & 0x20a00) != 0x0) {
                    // The difficulty is the selection, 0 to 2; step is zeroed before setScreen(14)
                    // because wrapCurrent reads layout at step.
                    this.game.scene.setDifficulty(this.selection);
                    this.step = 0;
                    this.setScreen(14, 0);
                    this.game.state = OlsenBanden.eMENU;
                }
                if ((this.game.keysPressed & 0x400) != 0x0) {
                    this.startSlide(1, 0);
                    break;
                }
                break;
            }
            case 12: {
                this.updateScroll();
                if ((this.game.keysPressed & 0x20a00) != 0x0) {
                    // Clearing inGame makes the next startGame reset the scene and sends later
                    // back keys to the main menu.
                    this.game.inGame = false;
                    this.startSlide(1, 0);
                }
                if ((this.game.keysPressed & 0x400) != 0x0) {
                    this.startSlide(7, 3);
                    break;
                }
                break;
            }
            case 14: {
                this.updateScroll();
                if ((this.game.keysPressed & 0x20a00) != 0x0) {
                    this.advanceBriefing();
                    ++this.step;
                    // layout has 18 bytes, so there are 9 steps: after the ninth select, step is
                    // 9, 9<<1 equals 18, and the game starts.
                    if (this.step << 1 != MenuScreen.layout.length) {
                        this.wrapCurrent();
                    }
                    else {
                        this.startGame();
                    }
                }
                // Back skips the rest of the briefing and starts the game.
                if ((this.game.keysPressed & 0x400) != 0x0) {
                    this.startGame();
                    break;
                }
                break;
            }
            case 20:
            case 21: {
                this.updateScroll();
                if ((this.game.keysPressed & 0x20a00) != 0x0) {
                    // The end texts return to the main menu without a slide.
                    this.setScreen(1, 0);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Flips settings[0] between 0 and 1 together with the audio flag, so the two stay in
     * step. 0 means sound on, and saveRecords stores this value.
     */
    private void toggleSoundOption() {
        if ((this.game.keysPressed & 0x12480c) != 0x0) {
            this.game.settings[0] = (this.game.settings[0] + 1 & 0x1);
            this.game.sound.toggleSound();
        }
    }

    /**
     * The scene is reset only for a new game. Resuming with inGame set keeps it.
     */
    private void startGame() {
        this.step = 0;
        if (!this.game.inGame) {
            this.game.scene.reset();
            this.game.inGame = true;
        }
        this.game.state = OlsenBanden.ePLAYING;
        this.game.scene.dirty = true;
        this.game.canvas.clearKeys();
    }

    /**
     * Draws on a 132x176 area.
     */
    final void render(final Graphics graphics) {
        this.graphics = graphics;
        switch (this.screen) {
            case 20:
            case 21: {
                this.drawPage(MenuScreen.winText);
                break;
            }
            case 3: {
                this.drawPage(MenuScreen.helpText);
                break;
            }
            case 4: {
                this.drawPage(MenuScreen.aboutText);
                break;
            }
            case 14: {
                this.drawBackground();
                this.graphics.drawImage(this.images[MenuScreen.menuBalloon], 23, 35, Graphics.TOP | Graphics.LEFT);
                // The heads image is a strip of 21 px frames; with the 21x21 clip at x 34, drawing
                // at 34 - head*21 shows frame head, so head 2 draws at -8 and shows columns 42 to
                // 62.
                final int head = MenuScreen.layout[this.step << 1];
                this.graphics.setClip(34, 23, 21, 21);
                this.graphics.drawImage(this.images[MenuScreen.headsIcon], 34 - head * 21, 23, Graphics.TOP | Graphics.LEFT);
                this.graphics.setColor(16777215);
                this.graphics.setClip(31, 58, 70, 60);
                // Briefing text is clipped to 70x60 at (31,58) and moved up by scrollPos.
                this.drawLines(this.currentFont, 31, 58 - this.scrollPos, 70, this.currentFont.getHeight(), 0);
                // scrollMax is the text height minus 56; 8 lines of 12 px give 96 - 56 = 40, and
                // the scroll icon shows only when it is positive.
                this.scrollMax = this.wrappedLines.length * this.currentFont.getHeight() - 176 + 120;
                if (this.scrollMax > 0) {
                    this.graphics.setClip(0, 0, 132, 176);
                    this.graphics.drawImage(this.images[MenuScreen.scrollIcon], 95, 114, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                break;
            }
            case 9: {
                this.drawBackground();
                // Each difficulty has its own picture and spot; any selection above 1 uses the
                // hard picture.
                int image = 0;
                int x = 0;
                int y = 0;
                switch (this.selection) {
                    case 0: {
                        image = MenuScreen.difficultyEasy;
                        x = 41;
                        y = 90;
                        break;
                    }
                    case 1: {
                        image = MenuScreen.difficultyNormal;
                        x = 59;
                        y = 71;
                        break;
                    }
                    default: {
                        image = MenuScreen.difficultyHard;
                        x = 60;
                        y = 89;
                        break;
                    }
                }
                this.graphics.drawImage(this.images[image], x, y, Graphics.TOP | Graphics.LEFT);
                this.drawText(this.labels[this.selection], 104);
                break;
            }
            case 8: {
                break;
            }
            case 2: {
                this.drawBackground();
                this.drawSoundOption();
                break;
            }
            case 12: {
                this.drawPage(MenuScreen.quitQuestion);
                break;
            }
            default: {
                this.drawBackground();
                this.drawLabel();
                break;
            }
        }
        // Restores the full clip, since the cases above leave smaller clips, before the icons are
        // drawn.
        this.graphics.setClip(0, 0, 132, 176);
        if (this.leftIcon != -1) {
            this.graphics.drawImage(this.images[this.leftIcon], 19, 152, Graphics.TOP | Graphics.LEFT);
        }
        if (this.rightIcon != -1) {
            this.graphics.drawImage(this.images[this.rightIcon], 105, 151, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * settings[0] of 0 means sound on and picks the on icon and text; any other value shows off.
     */
    private void drawSoundOption() {
        this.graphics.drawImage(this.images[MenuScreen.safePanelSound], 41, 48, Graphics.TOP | Graphics.LEFT);
        byte menuText;
        int soundIcon;
        if (this.game.settings[0] == 0) {
            menuText = MenuScreen.soundOnText;
            soundIcon = MenuScreen.soundOn;
        }
        else {
            menuText = MenuScreen.soundOffText;
            soundIcon = MenuScreen.soundOff;
        }
        this.graphics.drawImage(this.images[soundIcon], 53, 53, Graphics.TOP | Graphics.LEFT);
        this.drawText(this.menuTexts[menuText], 30);
    }

    /**
     * knob is a strip of 20 px frames; frame (|slideTimer| & 7) is shown, so it turns while a
     * slide runs and rests on frame 0 when idle. slideTimer -3 gives frame 3 at offset 60.
     */
    private final void drawSpinner() {
        int timer = this.slideTimer;
        if (timer < 0) {
            timer = -timer;
        }
        final int offset = (timer & 0x7) * 20;
        this.graphics.setClip(56, 62, 20, 20);
        this.graphics.drawImage(this.images[MenuScreen.knob], 56 - offset, 62, Graphics.TOP | Graphics.LEFT);
        this.graphics.setClip(0, 0, 132, 176);
    }

    /**
     * Draws text centered at x 66, first in a shadow color moved 2 px right and down, then in the
     * main color on top.
     */
    private final void drawText(final String text, final int y) {
        this.graphics.setFont(this.defaultBoldFont);
        this.graphics.setColor(11438404);
        this.graphics.drawString(text, 68, y + 2, Graphics.TOP | Graphics.HCENTER);
        this.graphics.setColor(16704773);
        this.graphics.drawString(text, 66, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Setting the timer to 1 starts the slide-out branch of update, which applies the stored
     * screen and selection 7 ticks later.
     */
    private final void startSlide(final int pendingScreen, final int pendingSelection) {
        this.slideTimer = 1;
        this.pendingScreen = pendingScreen;
        this.pendingSelection = pendingSelection;
    }

    private final void clearLabels() {
        if (this.labels != null) {
            this.labels = null;
        }
        // Seven slots; the most labels any screen adds is five.
        this.labels = new String[7];
        this.labelCount = 0;
    }

    private final void addLabel(final String label) {
        this.labels[this.labelCount] = label;
        ++this.labelCount;
    }

    private final void resetScroll() {
        this.scrollPos = 0;
        this.scrollTarget = 0;
        this.scrollMax = 0;
    }

    /**
     * Reads held keys in keysNow, not keysPressed, so holding a key scrolls 8 px each tick.
     * scrollPos moves to 3/4 of itself plus 1/4 of the target; from 0 toward 16 it goes 4, 7, 8.
     */
    private final void updateScroll() {
        if ((this.game.keysNow & 0x4004) != 0x0 && this.scrollTarget > 0) {
            this.scrollTarget -= 8;
        }
        if ((this.game.keysNow & 0x100008) != 0x0 && this.scrollTarget < this.scrollMax) {
            this.scrollTarget += 8;
        }
        this.scrollPos = (this.scrollPos >> 1) + (this.scrollPos >> 2) + (this.scrollTarget >> 2);
    }

    private final void drawBackground() {
        switch (this.screen) {
            case 2: {
                this.graphics.drawImage(this.images[MenuScreen.safeClosedIcon], 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 3:
            case 4:
            case 12:
            case 14:
            case 20:
            case 21: {
                this.graphics.drawImage(this.images[MenuScreen.safeOpenIcon], 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 9: {
                this.graphics.drawImage(this.images[MenuScreen.safeClosedIcon], 0, 0, Graphics.TOP | Graphics.LEFT);
                this.graphics.drawImage(this.images[MenuScreen.safePanelDifficulty], 24, 56, Graphics.TOP | Graphics.LEFT);
                this.drawText(this.menuTexts[MenuScreen.difficultyTitle], 28);
                break;
            }
            default: {
                this.graphics.drawImage(this.images[MenuScreen.safeClosedIcon], 0, 0, Graphics.TOP | Graphics.LEFT);
                this.graphics.drawImage(this.images[MenuScreen.safePanelTop], 21, 23, Graphics.TOP | Graphics.LEFT);
                this.graphics.drawImage(this.images[MenuScreen.safePanelFront], 32, 51, Graphics.TOP | Graphics.LEFT);
                this.drawSpinner();
                break;
            }
        }
    }

    private final void drawLabel() {
        // x = 66 - 4*slideTimer squared: -8 gives -190, off the left edge, -2 gives 50, and 0
        // gives 66, the centered spot.
        final int x = 66 - (this.slideTimer * this.slideTimer << 2);
        final int y = 28;
        this.graphics.setClip(26, 28, 81, 16);
        this.graphics.setFont(this.defaultBoldFont);
        this.graphics.setColor(11438404);
        this.graphics.drawString(this.labels[this.selection], x + 2, y + 2, Graphics.TOP | Graphics.HCENTER);
        this.graphics.setColor(16704773);
        this.graphics.drawString(this.labels[this.selection], x, y, Graphics.TOP | Graphics.HCENTER);
    }

    private final int drawPanel() {
        // x = 22 + 4*slideTimer squared, so the panel rests at 22 and comes in from the right (278
        // at -8); the caller lines the text up with the returned x.
        final int x = 22 + (this.slideTimer * this.slideTimer << 2);
        this.graphics.setColor(33611);
        this.graphics.fillRect(x, 18, 88, 108);
        this.graphics.setColor(16775332);
        this.graphics.drawRect(x + 1, 19, 85, 105);
        this.graphics.setColor(9490561);
        this.graphics.drawRect(x + 2, 20, 83, 103);
        return x;
    }

    private final void drawPage(final int text) {
        this.drawBackground();
        int top = 0;
        // On screen 4 the text starts 38 px lower to leave room for the extra image drawn at the
        // panel top.
        if (this.screen == 4) {
            top = 38;
        }
        // Up and down arrows show only while the target can still move that way.
        if (this.scrollTarget > 0) {
            this.graphics.drawImage(this.images[MenuScreen.upIcon], 116, 24 + top, Graphics.TOP | Graphics.LEFT);
        }
        if (this.scrollTarget < this.scrollMax) {
            this.graphics.drawImage(this.images[MenuScreen.downIcon], 115, 120, Graphics.BOTTOM | Graphics.LEFT);
        }
        final int panelX = this.drawPanel();
        if (this.screen == 4) {
            this.graphics.drawImage(this.images[MenuScreen.nordiskFilm], panelX + 44, 22, Graphics.TOP | Graphics.HCENTER);
        }
        this.graphics.setClip(panelX + 3, 24 + top, 82, 96 - top);
        this.graphics.setColor(16704773);
        this.drawLines(this.smallFont, panelX + 3, 24 + top - this.scrollPos, 82, this.smallFont.getHeight(), 1);
        // Text height minus the visible height (96 - top), plus 6 px. Screen 4 with 20 lines of 10
        // px gives 200 - 58 + 6 = 148.
        this.scrollMax = this.wrappedLines.length * this.smallFont.getHeight() - 96 + top + 6;
    }

    /**
     * Mode 0 anchors lines left at x, mode 1 centers them in width, and mode 2 right-aligns
     * them. Each line steps down by lineHeight from y.
     */
    private final void drawLines(final Font font, final int x, final int y, final int width, final int lineHeight, final int mode) {
        this.graphics.setFont(font);
        int anchor = 0;
        int lineX = x;
        switch (mode) {
            case 0: {
                anchor = Graphics.TOP | Graphics.LEFT;
                break;
            }
            case 1: {
                lineX += width >> 1;
                anchor = Graphics.TOP | Graphics.HCENTER;
                break;
            }
            case 2: {
                lineX += width;
                anchor = Graphics.TOP | Graphics.RIGHT;
                break;
            }
        }
        int lineY = y;
        for (int i = 0; i < this.wrappedLines.length; ++i) {
            this.graphics.drawString(this.wrappedLines[i], lineX, lineY, anchor);
            lineY += lineHeight;
        }
    }

    /**
     * Splits text into lines no wider than width minus one 'A' width. A backslash forces a break;
     * otherwise the break moves back to the last space. The break character is dropped. A word wider
     * than the line has no space to go back to and is cut where the line ends. Empty text gives an
     * empty array.
     */
    private final String[] wrapText(String text, final Font font, final int width) {
        final Vector lines = new Vector<String>();
        // One 'A' width is kept free because the measuring loop may go past maxWidth by the last
        // character.
        final int maxWidth = width - font.charWidth('A');
        while (text.length() > 0) {
            int end = 0;
            final int length = text.length();
            int lineWidth = 0;
            // Measures until maxWidth is reached, the text ends or a backslash comes; with 6 px
            // characters and maxWidth 76, it stops after 13 characters at 78 px.
            while (lineWidth < maxWidth && end < length && text.charAt(end) != '\\') {
                lineWidth += font.charWidth(text.charAt(end));
                ++end;
            }
            // The whole rest fits, so it becomes the last line.
            if (end == length) {
                lines.addElement(text);
                final String[] result = new String[lines.size()];
                lines.copyInto(result);
                return result;
            }
            final int measured = end;
            // Moves back from the first unmeasured character to a space or backslash; a space just
            // after the cut breaks right there.
            while (end > 0) {
                final char c = text.charAt(end);
                if (c == ' ' || c == '\\') {
                    break;
                }
                --end;
            }
            // No space found, so the line is cut hard at the measured length and nothing is
            // dropped. A backslash at the start has measured 0 and gives an empty line, so
            // "a\\\\b" gives "a", "" and "b".
            if (end == 0 && measured > 0) {
                lines.addElement(text.substring(0, measured));
                text = text.substring(measured);
                continue;
            }
            lines.addElement(text.substring(0, end));
            text = text.substring(end + 1);
        }
        final String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Called before the next briefing text is wrapped, so each step starts scrolled to the top.
     */
    final void advanceBriefing() {
        this.resetScroll();
    }

    private final void wrapCurrent() {
        // Odd layout entries are menuTexts indexes; width 70 matches the 70 px text clip of screen
        // 14.
        final byte text = MenuScreen.layout[(this.step << 1) + 1];
        this.wrappedLines = this.wrapText(this.menuTexts[text], this.currentFont, 70);
    }

    /**
     * Record 1 of store "ob2" holds an int (settings[0], 0 = sound on) and then a long. An
     * empty or unopenable store leaves the defaults. A read error keeps whatever was read before
     * it.
     */
    final void loadRecords() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("ob2", true);
        }
        catch (Exception ex2) {
            return;
        }
        try {
            // An empty store is closed and left; sound stays at its default, since settings[0] is
            // not read.
            if (store.getNumRecords() == 0) {
                this.closeRecords(store);
                store = null;
                return;
            }
        }
        catch (RecordStoreNotOpenException ex3) {}
        try {
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // One int per setting; saveRecords writes the same count and order.
            for (int i = 0; i < 1; ++i) {
                this.game.settings[i] = dataInputStream.readInt();
            }
            this.game.scene.startTime = dataInputStream.readLong();
        }
        catch (Exception ex4) {}
        this.closeRecords(store);
        // Keeps the sound flag in step with settings[0], where 0 means on.
        if (this.game.settings[0] == 0) {
            this.game.sound.soundOn = true;
        }
        else {
            this.game.sound.soundOn = false;
        }
    }

    /**
     * Writes the layout that loadRecords reads: settings[0] as an int, then scene.startTime as a
     * long. The first save adds a record, and later saves overwrite record 1.
     */
    final void saveRecords() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("ob2", true);
        }
        catch (Exception ex5) {
            return;
        }
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            for (int i = 0; i < 1; ++i) {
                dataOutputStream.writeInt(this.game.settings[i]);
            }
            dataOutputStream.writeLong(this.game.scene.startTime);
        }
        catch (IOException ex6) {
            // If writing the bytes fails, the store is closed and nothing is saved.
            this.closeRecords(store);
            return;
        }
        final byte[] byteArray = byteArrayOutputStream.toByteArray();
        try {
            if (store.getNumRecords() > 0) {
                store.setRecord(1, byteArray, 0, byteArray.length);
            }
            else {
                store.addRecord(byteArray, 0, byteArray.length);
            }
        }
        catch (RecordStoreException ex7) {}
        this.closeRecords(store);
    }

    /**
     * Each open of the store is closed again once its record is read or written.
     */
    private final void closeRecords(final RecordStore store) {
        try {
            store.closeRecordStore();
        }
        catch (RecordStoreException ex8) {}
    }

    /**
     * Skips a header of one byte, one int and one byte, then reads textCount UTF strings in the
     * order of the text constants. Any failure becomes an IllegalStateException, so menus never
     * run with texts missing.
     */
    public final void loadMenuText() {
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/menu.dat"));
            dataInputStream.readByte();
            dataInputStream.readInt();
            dataInputStream.readByte();
            this.menuTexts = new String[textCount];
            for (int i = 0; i < textCount; ++i) {
                this.menuTexts[i] = dataInputStream.readUTF();
            }
        }
        catch (Exception ex2) {
            throw new IllegalStateException(ex2.toString());
        }
        finally {
            try {
                dataInputStream.close();
            }
            catch (Exception ex3) {}
        }
    }

    /**
     * Shows the main menu at once, on its first label, and puts the game in menu state.
     */
    public final void openMenu() {
        this.setScreen(1, 0);
        this.game.state = OlsenBanden.eMENU;
    }

    static {
        // This block comes after every static field initializer, layout included, so byteCounter
        // already holds its final count here.
        textCount = MenuScreen.byteCounter;
        MenuScreen.constantCounter = 0;
        // Image indexes run from 0 to 21 in this order, and imageNames lists its files in the same
        // order, so imageCount is 22.
        forwardIcon = MenuScreen.constantCounter++;
        upIcon = MenuScreen.constantCounter++;
        downIcon = MenuScreen.constantCounter++;
        backIcon = MenuScreen.constantCounter++;
        skipIcon = MenuScreen.constantCounter++;
        scrollIcon = MenuScreen.constantCounter++;
        headsIcon = MenuScreen.constantCounter++;
        safeClosedIcon = MenuScreen.constantCounter++;
        safeOpenIcon = MenuScreen.constantCounter++;
        safePanelTop = MenuScreen.constantCounter++;
        safePanelFront = MenuScreen.constantCounter++;
        safePanelDifficulty = MenuScreen.constantCounter++;
        difficultyEasy = MenuScreen.constantCounter++;
        difficultyNormal = MenuScreen.constantCounter++;
        difficultyHard = MenuScreen.constantCounter++;
        safePanelSound = MenuScreen.constantCounter++;
        safePanelControls = MenuScreen.constantCounter++;
        soundOff = MenuScreen.constantCounter++;
        soundOn = MenuScreen.constantCounter++;
        knob = MenuScreen.constantCounter++;
        menuBalloon = MenuScreen.constantCounter++;
        nordiskFilm = MenuScreen.constantCounter++;
        imageCount = MenuScreen.constantCounter;
        imageNames = new String[] { "/forward.png", "/up.png", "/down.png", "/back.png", "/skip.png", "/scroll.png", "/heads.png", "/safe_closed.png", "/safe_open.png", "/safe_panel_top.png", "/safe_panel_front.png", "/safe_panel_difficulty.png", "/difficulty_easy.png", "/difficulty_normal.png", "/difficulty_hard.png", "/safe_panel_sound.png", "/safe_panel_controls.png", "/sound_off.png", "/sound_on.png", "/knob.png", "/menu_message_balloon.png", "/nordisk_film.png" };
    }
}
