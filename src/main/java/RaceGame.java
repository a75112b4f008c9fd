/*
 * Runs a pseudo-3D racing game drawn into a fixed 128 by 128 area through the shared static
 * graphics, with all state held in static fields. updateFrame is the per-frame entry point. It
 * dispatches on mode to the intro (5), main menu (2) or race (3), then draws any block fade, and
 * that fade is what switches mode once a fade-out ends. Each run method checks screenVisited for
 * its mode and performs its own setup on the first call after a switch. A race frame advances the
 * track and the player, moves the opponents, projects the road slices, draws cars and HUD, then
 * applies steering, speed and crash rules.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceGame extends GameCanvas {
    /**
     * Target of every draw call here; the drawImage anchor 20 used throughout is TOP|LEFT in MIDP
     * Graphics.
     */
    public static Graphics graphics;

    /**
     * Sine table scaled to 1024 with 256 steps per full turn. Entry i + 64 gives
     * the cosine, so the table holds 320 entries.
     */
    public static final short[] sineTable = {0, 25, 50, 75, 100, 125, 150, 175, 199, 224, 248, 273, 297, 321, 344, 368, 391,
            414, 437, 460, 482, 504, 526, 547, 568, 589, 609, 629, 649, 668, 687, 706, 724, 741, 758, 775, 791, 807,
            822, 837, 851, 865, 878, 890, 903, 914, 925, 936, 946, 955, 964, 972, 979, 986, 993, 999, 1004, 1008, 1012,
            1016, 1019, 1021, 1022, 1023, 1024, 1023, 1022, 1021, 1019, 1016, 1012, 1008, 1004, 999, 993, 986, 979, 972,
            964, 955, 946, 936, 925, 914, 903, 890, 878, 865, 851, 837, 822, 807, 791, 775, 758, 741, 724, 706, 687,
            668, 649, 629, 609, 589, 568, 547, 526, 504, 482, 460, 437, 414, 391, 368, 344, 321, 297, 273, 248, 224,
            199, 175, 150, 125, 100, 75, 50, 25, 0, -25, -50, -75, -100, -125, -150, -175, -199, -224, -248, -273, -297,
            -321, -344, -368, -391, -414, -437, -460, -482, -504, -526, -547, -568, -589, -609, -629, -649, -668, -687,
            -706, -724, -741, -758, -775, -791, -807, -822, -837, -851, -865, -878, -890, -903, -914, -925, -936, -946,
            -955, -964, -972, -979, -986, -993, -999, -1004, -1008, -1012, -1016, -1019, -1021, -1022, -1023, -1024,
            -1023, -1022, -1021, -1019, -1016, -1012, -1008, -1004, -999, -993, -986, -979, -972, -964, -955, -946,
            -936, -925, -914, -903, -890, -878, -865, -851, -837, -822, -807, -791, -775, -758, -741, -724, -706, -687,
            -668, -649, -629, -609, -589, -568, -547, -526, -504, -482, -460, -437, -414, -391, -368, -344, -321, -297,
            -273, -248, -224, -199, -175, -150, -125, -100, -75, -50, -25, 0, 25, 50, 75, 100, 125, 150, 175, 199, 224,
            248, 273, 297, 321, 344, 368, 391, 414, 437, 460, 482, 504, 526, 547, 568, 589, 609, 629, 649, 668, 687,
            706, 724, 741, 758, 775, 791, 807, 822, 837, 851, 865, 878, 890, 903, 914, 925, 936, 946, 955, 964, 972,
            979, 986, 993, 999, 1004, 1008, 1012, 1016, 1019, 1021, 1022, 1023};

    // ---- Math helpers ----
    /**
     * Integer square root of val * 256, i.e. sqrt(val) with four fractional bits,
     * using eight Newton steps seeded at val.
     */
    public static final int sqrt(int val) {
        // n is val * 256, whose square root is 16 * sqrt(val); each step averages the guess with n
        // / guess. For val 4 the guesses run 130, 68, 41, 32, 32, giving 32, which is 2.0 with
        // four fractional bits. Only the divisions need the zero test, so it can follow the shift.
        int n = val << 8;
        if (val == 0)
            return 0;
        val = (val + (n / val)) >> 1;
        val = (val + (n / val)) >> 1;
        val = (val + (n / val)) >> 1;
        val = (val + (n / val)) >> 1;
        val = (val + (n / val)) >> 1;
        val = (val + (n / val)) >> 1;
        val = (val + (n / val)) >> 1;
        val = (val + (n / val)) >> 1;
        return val;
    }

    /** Returns the step from {@code val} toward {@code target}, limited to {@code step}. */
    public static final int moveToward(int val, int target, int step) {
        // Returns a signed increment rather than a new value, so callers write x += moveToward(x,
        // target, step). With val 10, target 30 and step 8, the delta 20 is clipped to 8; with val
        // 25 the delta 5 is returned whole and lands exactly on the target.
        int delta = target - val;
        if (abs(delta) < step)
            return delta;
        if (delta < 0)
            return -step;
        return step;
    }

    public final static int min(int a, int b) {
        return (a < b) ? a : b;
    }

    public final static int max(int a, int b) {
        return (a < b) ? b : a;
    }

    public final static int abs(int v) {
        return (v < 0) ? -v : v;
    }

    public final static int clamp(int v, int lo, int hi) {
        if (v < lo)
            return lo;
        if (v > hi)
            return hi;
        return v;
    }

    // ---- Random ----
    public static Random random = new Random((int) System.currentTimeMillis());

    /** Returns a random int in range [0, 0xFFFF]. */
    public final static int nextRandom() {
        // Masking keeps the low 16 bits, so the result is never negative and callers can apply %
        // directly to get an index in range.
        return random.nextInt() & 0xFFFF;
    }

    public static final void releaseImages(Image[] arr) {
        if (arr == null)
            return;
        // Only the slots are cleared; the array object itself stays with the caller.
        for (int i = 0; i < arr.length; i++)
            arr[i] = null;
    }

    public final static void initGame() {
        debugLog("doInit");

        // Mode 5 is the intro, so the first frame lands in runIntro; menuMode 0 is the main list.
        mode = 5;
        menuMode = 0;

        // Load settings
        if (!loadSettings()) {
            // When no settings could be loaded, one track is marked unlocked and written back at
            // once.
            saveData[2] = 1;
            saveSettings();
        }
        // The clamp keeps at least the first track open and at most all eight planets, whatever
        // byte was stored.
        unlockedTracks = clamp(saveData[2], 1, planetNames.length);
    }

    // ---- Transition state ----
    public static int mode;
    /**
     * Edge length in pixels of each black square during a fade; it doubles from 1 during a
     * fade-out and halves from 16 during a fade-in.
     */
    public static int fadeStep;
    /**
     * Mode to enter once the fade-out ends; negative while fading in, 0 when no
     * fade is running.
     */
    public static int fadeTarget;
    /**
     * Milliseconds left in the current fade, started at 500 and reduced by frameDuration each
     * frame.
     */
    public static int fadeTimer;
    /**
     * Indexed by mode; false means that mode's run method performs its setup on its next call. The
     * fade clears the entry of the mode being left, so returning to it sets it up again.
     */
    public static boolean[] screenVisited = new boolean[8];

    public final static void updateFrame() {

        // While running is set the frame does nothing at all, not even the key bookkeeping at the
        // end.
        if (running)
            return;
        // While AssetLoader reports queued work only the loading bar is drawn; mode logic and any
        // fade both wait.
        if (AssetLoader.queued) {
            AssetLoader.drawLoadingBar();
            return;
        }

        // An unlisted mode draws nothing but still lets a running fade proceed.
        switch (mode) {
            case 5:
                runIntro();
                break;
            case 2:
                runMainMenu();
                break;
            case 3:
                runRace();
                break;
        }

        // Transition fade
        if (fadeTarget != 0) {
            // The fade is painted after the mode's own drawing, so its black squares cover
            // whatever that mode just drew.
            graphics.setColor(0);
            fadeTimer -= frameDuration;
            // Once the 500 ms run out the screen is filled black for one frame; only a positive
            // target switches mode, while a fade-in, stored negative, just ends.
            if (fadeTimer < 0) {
                graphics.fillRect(0, 0, 128, 128);
                if (fadeTarget > 0) {
                    // Clearing the old mode's flag makes its setup run again the next time it is
                    // entered.
                    screenVisited[mode] = false;
                    mode = fadeTarget;
                }
                fadeTarget = 0;
                fadeTimer = 0;
            } else {
                // At 16 pixels a fade-out becomes a solid fill; a fade-in skips this shortcut, so
                // its first frame draws the full grid of 16-pixel squares.
                if (fadeStep >= 16 && fadeTarget > 0) {
                    graphics.fillRect(0, 0, 128, 128);
                } else {
                    // Draws an 8 by 8 grid of squares, each centred in its 16-pixel cell; with
                    // fadeStep 4 each square is 4 pixels wide and inset 6 pixels from the cell
                    // corner.
                    for (int j = 0; j < 128; j += 16) {
                        for (int k = 0; k < 128; k += 16) {
                            int l = Math.min(fadeStep, 16);
                            graphics.fillRect(k + (16 - l) / 2, j + (16 - l) / 2, l, l);
                        }

                    }

                    // Growth is per frame, not per millisecond: a fade-out draws squares of 1, 2,
                    // 4 and 8 pixels, then solid black until the 500 ms timer decides the switch.
                    // A fade-in draws 16, 8, 4, 2 and 1, then empty squares.
                    if (fadeTarget > 0)
                        fadeStep <<= 1;
                    else
                        fadeStep >>= 1;
                }
            }
        }
        // Released keys are removed only after the mode has read pressedKeys, so a key pressed and
        // released within one frame is still seen once; handlers that consume a key clear
        // pressedKeys themselves.
        pressedKeys &= ~releasedKeys;
        releasedKeys = 0;
    }

    /**
     * Starts a fade-in: black blocks shrink each frame. The target is stored
     * negated, so no mode switch happens when it ends.
     */
    public final static void startFadeIn(int mode) {
        fadeStep = 16;
        // Callers here pass 1, so fadeTarget becomes -1; updateFrame tests only its sign.
        fadeTarget = -mode;
        fadeTimer = 500;
    }

    /**
     * Starts a fade-to-black: black blocks double in size each frame, then the
     * given mode is entered.
     */
    public final static void startFadeToMode(int nextMode) {
        // Starting at 1 lets the squares double up to the full cell size well before the timer
        // expires.
        fadeStep = 1;
        // As with startFadeIn, mode 0 cannot be a target, because 0 means no fade is running.
        fadeTarget = nextMode;
        fadeTimer = 500;
    }

    // ---- Intro screen state ----
    public static Image logoImage;
    /**
     * 0 shows the logo and loads fonts; 1 shows the title and waits for a key.
     */
    public static int introPhase;
    /**
     * Milliseconds spent on the logo; the value 1 marks the frame on which fonts and the title are
     * loaded.
     */
    public static int introTimer = 0;
    public static Image titleImage;

    public final static void initIntro() {
        debugLog("initMode_Intro");
        logoImage = AssetLoader.loadImage("/logo.png");
        introPhase = 0;
        screenVisited[5] = true;
        loadSounds("/sfx");
        playSound(1, true);

        // Clears the whole canvas, starting at -offsetX, -offsetY and covering the canvas size,
        // not just the 128 by 128 area.
        graphics.setColor(0);
        graphics.fillRect(-offsetX, -offsetY, MainMidlet.game.getWidth(), MainMidlet.game.getHeight());
    }

    public final static void runIntro() {

        if (!screenVisited[5])
            initIntro();

        switch (introPhase) {
            case 0:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);

                graphics.drawImage(logoImage, (128 - logoImage.getWidth()) / 2, (128 - logoImage.getHeight()) / 2, 20);
                // During a fade-out the logo keeps being drawn but the timer stops, so phase 1
                // cannot begin under the fade.
                if (fadeTarget > 0)
                    return;

                // The loads run on the second counted frame: the first frame only sets introTimer
                // to 1, so the logo is already on screen while the images load.
                if (introTimer == 1) {
                    selectedText.setGlyphs(AssetLoader.loadImage("/fonts.png"), true, 4);
                    normalText.setGlyphs(AssetLoader.loadImage("/fonts2.png"), true, 4);
                    titleImage = AssetLoader.loadImage("/title.png");
                }
                if (introTimer == 0) {
                    introTimer = 1;
                } else {
                    // Time after the load frame accumulates by frameDuration; once it passes 2000
                    // ms the title phase begins.
                    introTimer += frameDuration;
                }
                if (introTimer > 2000)
                    introPhase = 1;
                break;

            case 1:
                graphics.drawImage(titleImage, 0, 0, 20);

                // Drawn only while blinkPhase is set, so the prompt blinks as that flag changes.
                if (blinkPhase)
                    selectedText.setTextBox("PRESS ANY KEY", 64, 64, 12);

                // Any key starts the fade to the main menu; clearing pressedKeys stops the same
                // press from also acting as a menu choice.
                if (pressedKeys != 0) {
                    startFadeToMode(2);
                    pressedKeys = 0;
                }
                break;
        }
    }

    // Moves the selection with up/down keys; returns -(index + 1) on confirm
    public final static int selectMenuItem(int curIndex, int itemCount) {
        // Movement wraps at both ends: with 6 items, up from 0 gives 5 and down from 5 gives 0.
        // Only one of up, down or confirm is handled per call, checked in that order.
        int max = itemCount - 1;
        // Up
        if ((pressedKeys & 4) != 0) {
            curIndex--;
            if (curIndex < 0)
                curIndex = max;
            pressedKeys = 0;
        } // down
        else if ((pressedKeys & 8) != 0) {
            curIndex++;
            if (curIndex > max)
                curIndex = 0;
            pressedKeys = 0;
        } // confirm
        else if ((pressedKeys & 0x10) != 0 || (pressedKeys & 0x200000) != 0) {
            pressedKeys = 0;
            // Encoding the confirmed index as -(index + 1) keeps item 0 distinct from a plain move
            // result: confirming item 0 returns -1, item 3 returns -4.
            return -curIndex - 1;
        }
        return curIndex;
    }

    public final static void enterMenu() {
        // Dropping the intro image references lets them be collected before menu assets are
        // loaded.
        titleImage = logoImage = null;
        AssetLoader.executeNow(0);
        AssetLoader.executeNow(2);
        AssetLoader.executeNow(4);
        AssetLoader.executeNow(1);
        AssetLoader.executeNow(3);

        AssetLoader.enqueue(0, 0);
        menuIndex = 0; // Reset menu
        screenVisited[2] = true;
        // The fade-in starts on the setup frame, so the menu appears from behind shrinking
        // squares.
        startFadeIn(1);
    }

    // ---- Main menu ----
    public static int menuIndex; // selected menu item
    public static int trackIndex; // selected track
    /**
     * Count of selectable tracks from the start of planetNames, 1 to 8; it also sets the quick
     * race difficulty.
     */
    public static int unlockedTracks;
    public static final String[] soundLabels = {"SOUND OFF", "SOUND ON"};
    public static final String[] vibraLabels = {"VIBRA OFF", "VIBRA ON"};
    /**
     * Entries 2 and 3 are refilled each frame with the sound and vibration labels chosen by
     * saveData[0] and saveData[1].
     */
    public static String[] mainMenuItems = {"START GAME", "QUICK RACE", "",
            "", "HELP", "QUIT"};
    public static final String[] planetNames = {"MERCURY", "VENUS", "MARS",
            "JUPITER", "SATURN", "URANUS", "NEPTUN", "PLUTO"};
    /**
     * 0 main list, 1 help text, 2 track selection.
     */
    public static int menuMode;
    /**
     * Loaded on the first help visit and kept afterwards.
     */
    public static String[] helpLines;
    /**
     * Scroll position counted in milliseconds of key hold; shifting right by 4 gives pixels.
     */
    public static int helpScroll;
    public static Image backgroundImage;

    public final static void runMainMenu() {

        // On the first call after a switch only setup runs, so this frame draws nothing.
        if (!screenVisited[2])
            enterMenu();
        else {
            // The loop restarts whenever it stops: sound 2 on the main list, sound 1 in help and
            // track selection.
            if (!isSoundPlaying())
                playSound(menuMode == 0 ? 2 : 1, true);
            int mx = 64, my = 40;
            switch (menuMode) {
                case 0:

                    // saveData[0] and saveData[1] index the two label arrays, so they must stay 0
                    // or 1.
                    mainMenuItems[2] = soundLabels[saveData[0]];
                    mainMenuItems[3] = vibraLabels[saveData[1]];

                    graphics.drawImage(backgroundImage, 0, 0, 20);
                    graphics.setColor(0);

                    // Items are 9 pixels apart from y 40, so the six lines span y 40 to 85,
                    // centred on x 64.
                    for (int i = 0; i < mainMenuItems.length; i++, my += 9) {
                        BitmapText f = (menuIndex == i) ? selectedText : normalText;
                        if (f == selectedText)
                            f.wavy = true;
                        f.setTextBox(mainMenuItems[i], mx, my, 4);
                        f.wavy = false;
                    }

                    // While a fade-out runs the list is still drawn but input is ignored, so a
                    // second choice cannot start another fade.
                    if (fadeTarget > 0)
                        return;

                    menuIndex = selectMenuItem(menuIndex, mainMenuItems.length);
                    if (menuIndex < 0) {
                        // menuIndex keeps the confirmed item afterwards; runRace later reads
                        // menuIndex 1 to treat the race as a quick race.
                        menuIndex = -menuIndex - 1;
                        switch (menuIndex) {
                            case 0: // start
                                menuMode = 2;
                                trackIndex = 0;
                                playSound(1, true);
                                break;
                            case 1:
                                startFadeToMode(3); // quick race
                                // Quick race picks any of the eight tracks, locked or not, and
                                // races at the unlocked count, so three unlocked tracks give
                                // difficulty 3.
                                trackIndex = nextRandom() % planetNames.length;
                                difficulty = unlockedTracks;
                                break;
                            case 4:
                                menuMode = 1; // help
                                helpScroll = 0;
                                break;
                            case 5: // quit
                                MainMidlet.instance.showEndAd();
                                break;
                            case 2:
                                toggleSound();
                                break;
                            case 3:
                                toggleVibration();
                                break;
                        }
                    }
                    break;
                case 1:
                    final int topRowY = 4, margin = 8;

                    if (helpLines == null) {
                        // The help resource holds four skipped bytes, a short line count, then
                        // that many UTF strings.
                        DataReader.open("/help");
                        DataReader.skip(4);
                        helpLines = new String[DataReader.readShort()];
                        // If a read fails the loop stops and the remaining entries stay null.
                        try {
                            for (int i = 0; i < helpLines.length; i++)
                                helpLines[i] = DataReader.stream.readUTF();
                        } catch (Exception e) {
                        }
                        DataReader.close();
                    }

                    graphics.drawImage(backgroundImage, 0, 0, 20);

                    // helpScroll is in milliseconds, so holding a key for 320 ms scrolls the text
                    // by 20 pixels.
                    int helpY = helpScroll >> 4;
                    boolean overflow = false;
                    titleText.setTextBox("HELP", 64, topRowY, 4);

                    // The text box starts below the title and is shifted up by helpY, while the
                    // clip keeps lines from drawing over the title.
                    final int sx = margin, sy = 14 + titleText.height;
                    final int sw = 128 - margin, sh = 128 - 13;

                    selectedText.setBox(sx, sy - helpY, sw, sh);
                    graphics.setClip(sx, sy, 128, 128);

                    // drawWrapped reports true once text passes the bottom of the box; drawing
                    // stops there, and that flag is what allows scrolling further down.
                    for (int l = 0; l < helpLines.length; l++) {
                        selectedText.setText(helpLines[l]);
                        if (selectedText.drawWrapped()) {
                            overflow = true;
                            break;
                        }
                        selectedText.newLine();
                    }
                    graphics.setClip(0, 0, 128, 128);

                    // Handle scrolling; down only while the text runs past the box
                    if ((pressedKeys & 8) != 0 && overflow)
                        helpScroll += frameDuration;
                    else if ((pressedKeys & 4) != 0)
                        helpScroll = max(helpScroll - frameDuration, 0);
                    // Any of the three keys leaves help; helpScroll is reset when help is next
                    // entered from the main list.
                    if ((pressedKeys & 0x10) != 0 || (pressedKeys & 0x200000) != 0 || (pressedKeys & 0x400000) != 0) {
                        pressedKeys = 0;
                        menuMode = 0;
                    }
                    break;
                case 2:
                    graphics.drawImage(backgroundImage, 0, 0, 20);

                    titleText.setTextBox("SELECT TRACK", 64, 4, 4);
                    selectedText.setTextBox("BACK", 128, 128, 3);
                    // The list starts 20 pixels below the title's height and advances 9 pixels per
                    // track.
                    my = 20 + titleText.height;

                    graphics.setColor(0);
                    for (int i = 0; i < planetNames.length; i++, my += 9) {
                        BitmapText f = (trackIndex == i) ? selectedText : normalText;
                        if (f == selectedText)
                            f.wavy = true;
                        f.setTextBox(planetNames[i], mx, my, 4);
                        f.wavy = false;

                        // Locked tracks are struck through
                        if (i >= unlockedTracks) {
                            // Two 50-pixel lines, 2 pixels apart, straddle the middle of the
                            // label's text height.
                            graphics.drawLine(mx - 25, my + selectedText.height / 2 - 1, mx + 25, my + selectedText.height / 2 - 1);
                            graphics.drawLine(mx - 25, my + selectedText.height / 2 + 1, mx + 25, my + selectedText.height / 2 + 1);
                        }
                    }

                    // Passing unlockedTracks as the item count keeps the cursor, and its
                    // wrap-around, inside the unlocked tracks.
                    trackIndex = selectMenuItem(trackIndex, unlockedTracks);
                    if (trackIndex < 0) {
                        trackIndex = -trackIndex - 1;
                        // Difficulty is the 1-based track number, so MERCURY races at 1 and PLUTO
                        // at 8.
                        difficulty = trackIndex + 1;
                        startFadeToMode(3);
                    }
                    // Back is not one of selectMenuItem's keys, so it is tested separately;
                    // trackIndex keeps its value for the next visit.
                    if ((pressedKeys & 0x400000) != 0) {
                        menuMode = 0;
                        pressedKeys = 0;
                    }
                    break;
            }
        }
    }


    // ---- Track data ----
    /** Number of segments of the loaded track. */
    public static int segmentCount;
    /** Total lap length in world units = sum of all positive-distance segments. */
    public static int trackLength;

    public static final void loadTrack(int trackIdx) {
        // Read the segments of the given track from the map file
        DataReader.loadBuffer("/map");
        // Each segment is four 16-bit values, so the entry's byte length divided by 8 gives the
        // segment count; segments holds at most 256.
        segmentCount = DataReader.entryLength(trackIdx) / 8;
        trackLength = 0;
        DataReader.seekEntry(trackIdx);
        for (int i = 0; i < segmentCount; i++) {
            int[] seg = segments[i];
            // The short casts sign-extend, so negative curves and lengths stay negative.
            seg[0] = (short) DataReader.readShort();
            seg[1] = (short) DataReader.readShort();
            seg[2] = (short) DataReader.readShort();
            seg[3] = (short) DataReader.readShort();
            // Negative lengths are pickup markers, not road, so they are left out of the lap
            // length.
            if (seg[2] > 0)
                trackLength += seg[2];
        }

        totalLaps = 3; // Default 3 laps
        currentLap = 0;
        segmentIndex = 0;

        // Reset road slice offsets
        for (int i = 0; i < 10; i++) {
            // The ten-slice history starts flat, so the first frames draw a straight road.
            sliceOffsetX[i] = 0;
            sliceOffsetY[i] = 0;
            sliceFlags[i] = 0;
        }
        trackOffsetX = 0;
        trackOffsetY = 0;

        DataReader.unloadBuffer();
    }

    /** Current player rank (1 = first ... 5 = last). */
    public static int playerRank;

    // ---- Car placement ----
    /** Sets up the four opponents around the start and the player car. */
    public static final void placeCars() {
        // Angles are 1/256 of a turn, so the first opponent starts somewhere in the first quarter
        // turn.
        int startAngle = nextRandom() % 64; // random start angle
        // Opponents
        for (int i = 0; i < 4; i++) {
            {
                // Existing Car objects are reused across races and reset field by field.
                Car c = cars[i];
                if (c == null)
                    c = new Car();
                c.color = carColors[i];
                // Cosine and sine, scaled 1024, are quartered and multiplied by 30, placing each
                // opponent on a circle of radius 7680 around the centre.
                c.driftX = (sineTable[startAngle + 64] >> 2) * 30;
                c.driftY = (sineTable[startAngle] >> 2) * 30;
                // Gives 11000 to 15000 in steps of 500.
                c.timer = 10000 + (2 + (nextRandom() % 9)) * 500;
                c.posX = c.driftX;
                c.posY = c.driftY;
                c.fade = 256;
                c.rowIdx = 1;
                c.colIdx = 1;
                c.nextEvent = nextRandom() & 0xFFF;
                c.accum = 12800;
                c.distance = 128;
                // With difficulty 1 this gives baseSpeed 25 to 40 and topSpeed 71 to 103; each
                // difficulty step adds 3 and 5 respectively.
                c.baseSpeed = 22 + difficulty * 3 + (nextRandom() % 16);
                c.topSpeed = 66 + difficulty * 5 + (nextRandom() % 33);
                c.setSpeed(c.baseSpeed);
                c.setSprites(carSpriteSets[i]);
                cars[i] = c;
                carsByRank[i] = c;
                // Each next opponent is 32 to 63 steps further round. After three steps the angle
                // is at most 63 + 3 * 63 = 252, so the cosine index tops out at 316, inside the
                // 320-entry table.
                startAngle += 32 + (nextRandom() % 32);
            }
        }
        // Player
        if (playerCar == null)
            playerCar = new Car();
        // The player takes the last slot, matching carColors index 4 for its HUD marker.
        cars[4] = playerCar;
        playerCar.setSprites(playerSprites);
        playerCar.accum = 12800;
        playerCar.distance = 128;
        playerCar.posX = 0;
        playerCar.posY = 0;
        playerCar.rowIdx = 1;
        playerCar.colIdx = 1;
        // Raised from the constructor's 50, so the player can cruise at 66 and burst to 100.
        playerCar.setMaxSpeed(100);
        playerCar.setSpeed(48 + 18);
        carsByRank[4] = playerCar;

        // The player starts at distance 128, halfway through the first 256-unit slice.
        nextSegmentDist = 256;
        lastSegmentDist = 0;
    }

    /** Slice size thresholds that pick the road sprite ring to draw. */
    public final static int[] distanceSteps = { 22, 38, 63, 87, 116};

    /** Draws a ring of eight sprites around the projected point. */
    public final static void drawRing(Image[] imgs, int relX, int relY, int dist, int spriteIdx) {
        // Starts 48 steps round and advances 32 steps, an eighth of a turn, per sprite.
        int rotation = 48;
        int[][] offsets = spriteOffsets[spriteIdx];
        graphics.setClip(0, 0, 128, 128);
        // The same projection serves every road, pickup and side sprite point: x is scaled by
        // 8/11, y by 8/13 and negated, both divided by 256, then centred at 64. For relX 2816,
        // 2816 * 8 / 11 = 2048, shifted to 8, so x = 72.
        int rx = ((relX << 3) / 11 >> 8) + 64;
        int ry = -((relY << 3) / 13 >> 8) + 64;
        int frame = 0;
        for (int i = 0; i < 8; i++) {
            // Each ring point lies dist from the centre along the current angle, projected with
            // the same factors.
            int sx = rx + ((dist * (sineTable[rotation + 64] >> 2) << 3) / 13 >> 8);
            int sy = ry - ((dist * (sineTable[rotation] >> 2) << 3) / 13 >> 8);
            int ox = offsets[frame][0];
            int oy = offsets[frame][1];
            graphics.drawImage(imgs[frame], sx - ox + wobbleOffset, sy - oy, 20);
            rotation += 32;
            // Wraps angles past a full turn; the cosine lookup at rotation + 64 stays within the
            // 320 entries.
            if (rotation > 256)
                rotation -= 256;
            // frame runs 0, 7, 6 down to 1, so the sprite index falls as the angle rises.
            if (--frame < 0)
                frame += 8;
        }
    }

    // ---- Road slices ----
    /** Lateral and vertical road offsets per slice, newest first. */
    public static int[] sliceOffsetX = new int[10];
    public static int[] sliceOffsetY = new int[10];
    public static int[] sliceFlags = new int[10];

    /** Projected offsets of the five visible road slices. */
    public static int[] sliceX = new int[5];
    public static int[] sliceY = new int[5];
    /** Size of each of the five visible road slices. */
    public static int[] sliceSize = new int[5];
    public static final int[] sliceSizeSteps = {14, 20, 32, 50, 76, 116};

    /** Moves, draws and collects the pickups ahead of the player. */
    public final static void updatePickups() {
        // Approaching pickups slide toward a third of the current track offset.
        int camLX = trackOffsetX / 3, camLY = trackOffsetY / 3;
        for (int i = 0; i < 8; i++) {
            int[] item = pickupItems[i];
            if (item[0] != 0) {
                // z is how far ahead of the player the pickup lies; it is dropped once 512 units
                // behind and drawn only while less than 1024 ahead.
                int z = item[3] - playerCar.distance;
                if (z < -512)
                    item[0] = 0;
                else if (z < 1024) {
                    // fade grows from 0 at 1024 ahead to 256 at the player; the pickup's own
                    // offset is scaled by it, so far pickups sit near the centre.
                    int fade = clamp((1024 - z) / 4, 0, 256);
                    int px = (z - 256) * camLX + fade * item[1] >> 8;
                    int py = (z - 256) * camLY + fade * item[2] >> 8;
                    // The frame index falls from 4 to 0 as fade rises; at z 512 fade is 128 and
                    // frame 2 is used.
                    Image img = pickupFrames[4 - (4 * fade >> 8)];
                    int spx = ((px << 3) / 11 >> 8) + 64 - img.getWidth() / 2 + wobbleOffset;
                    int spy = -((py << 3) / 13 >> 8) + 64 - img.getHeight() / 2;
                    graphics.drawImage(img, spx, spy, 20);
                    // Collection needs the pickup within 256 ahead or 512 behind, and its
                    // projected point closer to the player than half the player sprite's width.
                    if (z > -512 && z < 256 && playerCar.distanceTo(px, py) < playerCar.frames[0][0][0].getWidth() / 2) {
                        // Adds 6000 ms, so collecting during a burst lengthens it.
                        burstTimer += 1000 * 6;
                        burstDone = false;
                        playerCar.setSpeed(100);
                        banner = "BURST";
                        bannerTimer = 1000 * 3;
                        bannerBlink = true;
                        bannerHighlight = false;
                        playSound(8);
                        item[0] = 0;
                    }
                }
            } else if (pickupRespawn < 0) {
                // Spawn a new pickup ahead of the player
                item[0] = 1 + nextRandom() % 2;
                // Offsets run from -17 to 18, shifted by 8 into the fixed-point units of the track
                // offsets.
                item[1] = 18 - nextRandom() % 36 << 8;
                item[2] = 18 - nextRandom() % 36 << 8;
                // New pickups appear at the far edge of the visible range.
                item[3] = playerCar.distance + 1024;
                // A positive respawn time means only the first empty slot spawns per trigger;
                // later empty slots no longer see pickupRespawn below zero.
                pickupRespawn = 7000 + nextRandom() % 3000;
                pickupFlash = 2000;
                // The flash position projects the raw offsets, marking where the pickup will
                // arrive.
                pickupX = ((item[1] << 3) / 11 >> 8) + 64 - pickupImage.getWidth() / 2;
                pickupY = -((item[2] << 3) / 13 >> 8) + 64 - pickupImage.getHeight() / 2;
            }
        }
        if (pickupFlash > 0) {
            pickupFlash -= frameDuration;
            if (blinkPhase)
                graphics.drawImage(pickupImage, pickupX, pickupY, 20);
        }
    }

    public static void drawRoadSprite(int relX, int relY, int dist) {
        int i;
        // Picks the first bucket whose threshold exceeds dist: 40 passes 22 and 38 and stops at
        // 63, bucket 2. Below 22 nothing is drawn, and sizes from drawRaceView stay under 116, so
        // the bucket never exceeds 4.
        for (i = 0; i < distanceSteps.length; i++)
            if (dist < distanceSteps[i])
                break;
        if (i > 0)
            drawRing(roadSprites[variant][i], relX, relY, dist, i);
    }

    // ---- Track geometry ----
    /** Track segments: each entry = {curveX, curveY, distance, curve rate}. */
    public static int[][] segments = new int[256][4];
    /** Indices 0..3 = opponents, 4 = player. */
    public static Car[] cars = new Car[5];
    public static Car playerCar;
    /** Current lap counter and number of laps in this race. */
    public static int currentLap, totalLaps;
    /**
     * Wobble state after a crash: wobbleIndex steps down through wobbleTable,
     * spinTimer is the remaining spin-out time, wobbleTimer times one step.
     */
    public static int wobbleIndex, spinTimer, wobbleTimer;
    /** Wobble position offset applied to sprite draws. */
    public static int wobbleOffset, flashTimer, burstTimer;
    public static boolean burstDone;
    /**
     * Read from wobbleIndex downward, so higher starting indices begin with the wider 8-pixel
     * swings.
     */
    public static final int[] wobbleTable = {-1, 1, -1, 1, -1, 1, -2, 2, -2, 2, -2, 2, -4, 4, -8, 8, -8, 8}; // wobble offsets

    /**
     * Distance marks of the road slices, and the offsets the track is steering
     * toward at the next slice.
     */
    public static int nextSegmentDist, lastSegmentDist, lateralStep, verticalStep;

    /** Current segment index into segments[] and distance remaining in it. */
    public static int segmentIndex, segmentRemain;
    /** Curvature of the current segment and the rate the road follows it. */
    public static int curveRate, curveDx, curveDy;
    // Current road offsets
    public static int trackOffsetX, trackOffsetY;

    // ---- Timers ----
    public static final String[] lapMessages = {"", "FINAL LAP!", "2 LAPS LEFT!", "3 LAPS LEFT!", "4 LAPS LEFT!", "5 LAPS LEFT!"};
    /**
     * Countdown before the start: raceStartTimer counts down from 4000 ms,
     * countdownTick times each label, countdownIndex is the next label.
     */
    public static int raceStartTimer, countdownTick, countdownIndex;
    public static final String[] countdownLabels = {"3", "2", "1", "START!"};
    /** Time left before leaving a finished race, and the finishing rank. */
    public static int finishTimer, finishRank;
    public static int hudBarWidth; // Smoothed HUD bar width

    /** Road flag timers: itemTimer until the next flag run, itemDuration of the run, itemType the flag value. */
    public static int itemTimer, itemDuration, itemType, pickupRespawn;
    /** Pickup spawn flash timer and its screen position. */
    public static int pickupFlash, pickupX, pickupY;
    public static BitmapText selectedText = new BitmapText(), normalText = new BitmapText(),
            titleText = new BitmapText();
    /** [variant][size bucket][ring position] road sprites. */
    public static Image[][][] roadSprites = new Image[4][5][8];
    public static Image[][][] spareCarSprites = new Image[4][3][];
    public static Image[][][] exhaustSprites = new Image[4][3][];
    public static Image[][][] smokeSprites = new Image[4][3][];
    public static Image[][][] spareSprites = new Image[4][3][];

    /** Cars ordered by distance, farthest first. */
    public static Car[] carsByRank = new Car[5];
    public static Image[] spareHudImages = new Image[2];
    public static Image[] hudBackgrounds = new Image[2];
    public static Image[] hudBottoms = new Image[2];
    public static Image[] frameImages;
    public static Image[] pickupFrames;
    public static Image[][][] playerSprites = new Image[1][3][];
    public static Image[][][][] carSpriteSets = new Image[4][5][1][];
    public static Image overlayImage;
    public static final int[] pointPairs = {10, 53, 12, 79, 16, 105, 21, 131, 28, 157, 37, 183};
    public static final int[][] sizeOffsets = {{4, 0}, {10, 0}, {17, 0}, {26, 0}, {35, 0}};
    public static int[][][] spriteOffsets = new int[10][8][2];
    public static int variant;
    public static int hudSlot;
    public static final int[] carColors = {255, 65280, 65535, 16711935, 16711680, 30464, 4473924, 6710784};
    public static int difficulty;
    /** Pickups: {type (0 = none), lateral offset, vertical offset, distance}. */
    public static int[][] pickupItems = new int[8][4];
    public static Image[] iconImages = new Image[8];

    public static String banner;
    public static int bannerTimer;
    public static boolean bannerBlink;
    public static boolean bannerHighlight;

    /** Advances the player and the road slices, and reads the next track segment when due. */
    public static final void updateRace() {
        // The player's distance moves first, so the slice loop below sees this frame's position.
        playerCar.accelerate(frameDuration);
        // A loop, so a long frame crossing several 256-unit boundaries adds one slice per
        // boundary.
        while (playerCar.distance >= nextSegmentDist) {
            lastSegmentDist = nextSegmentDist;
            nextSegmentDist += 256;
            // Shift the slice history back by one
            for (int i = 9; i > 0; i--) {
                sliceOffsetX[i] = sliceOffsetX[i - 1];
                sliceOffsetY[i] = sliceOffsetY[i - 1];
                sliceFlags[i] = sliceFlags[i - 1];
            }
            // The road offset moves toward the curve target by at most curveRate * 8 per slice;
            // curveRate 256 allows 2048 units per slice.
            trackOffsetX += moveToward(trackOffsetX, lateralStep, curveRate * 8);
            trackOffsetY += moveToward(trackOffsetY, verticalStep, curveRate * 8);
            sliceOffsetX[0] = trackOffsetX;
            sliceOffsetY[0] = trackOffsetY;
            sliceFlags[0] = 0;
        }
        // itemTimer is set to between one and nearly two times the run length, so a run ends
        // before the next begins; while a run lasts the newest slice carries itemType.
        if (itemTimer <= 0) {
            itemType = (nextRandom() & 1) == 0 ? 4 : 2;
            itemDuration = 4000 + nextRandom() % 4000;
            itemTimer = itemDuration * (256 + nextRandom() % 256) >> 8;
        } else {
            itemTimer -= frameDuration;
            if (itemDuration > 0) {
                itemDuration -= frameDuration;
                sliceFlags[0] = itemType;
            }
        }
        // A segment is read when the remaining length reaches zero; on that frame the player's
        // movement is not subtracted.
        if (segmentRemain <= 0) {
            segmentRemain = segments[segmentIndex][2];
            // A negative length marks a pickup spawn point
            if (segmentRemain < 0) {
                pickupRespawn = -1;
                // Skips past the marker; the modulo wraps from the last segment to the first for
                // the next lap.
                segmentIndex = (segmentIndex + 1) % segmentCount;
                segmentRemain = segments[segmentIndex][2];
            }
            // Map values are hundredths: 50 becomes 50 * 256 / 100 = 128, giving a lateral target
            // of 128 * 64 = 8192.
            curveDx = (segments[segmentIndex][0] << 8) / 100;
            curveDy = (segments[segmentIndex][1] << 8) / 100;
            lateralStep = curveDx * 128 / 2;
            verticalStep = curveDy * 128 / 2;
            curveRate = (segments[segmentIndex][3] << 8) / 100;
            // segmentIndex points at the segment to read next, not the one in use.
            segmentIndex++;
            segmentIndex %= segmentCount;
        } else {
            segmentRemain -= playerCar.delta;
        }
    }

    /** Draws a roadside sprite between a slice and the next one. */
    public static final void drawSideSprite(Image[] imgs, int slice, int shiftX, int shiftY) {
        // Slice 0 gets no side sprite; slices 1 to 3 use images 2 down to 0.
        if (slice < 1)
            return;
        Image img = imgs[3 - slice];
        int width = img.getWidth();
        int height = img.getHeight();
        // Placed halfway between this slice and the next, sized by their average.
        int size = (sliceSize[slice] + sliceSize[slice + 1]) / 2;
        int midX = (sliceX[slice] + sliceX[slice + 1]) / 2;
        int midY = (sliceY[slice] + sliceY[slice + 1]) / 2;
        int cx = ((midX << 3) / 11 >> 8) + 64;
        int cy = -((midY << 3) / 13 >> 8) + 64;
        int left = cx - (width >> 1);
        int top = cy - (height >> 1);
        // The shift is in 256ths of the size: shiftX 220 with size 64 moves the sprite 55 pixels.
        int drawX = left + ((shiftX * size >> 8) + wobbleOffset);
        graphics.drawImage(img, drawX, top + (shiftY * size >> 8), 20);
    }

    public static final void drawRaceView() {
        // progress is how far the player is into the current 256-unit slice; the loop in
        // updateRace keeps it from 0 to 255.
        int progress = playerCar.distance - nextSegmentDist + 256;
        for (int i = 0; i < 5; i++) {
            int near = sliceSizeSteps[i];
            // Each slice grows from its step toward the next as the player moves. Slice 0 at
            // progress 128 is 14 + 6 * 128 / 256 = 17. sliceSizeSteps needs one more entry than the
            // five slices.
            int size = (near << 8) + (sliceSizeSteps[i + 1] - near) * progress >> 8;
            int offX = sliceOffsetX[i];
            int offY = sliceOffsetY[i];
            // Larger, nearer slices pull their offsets toward the centre: size 55 gives scale 128,
            // halving the offset, and size 110 would reach 0.
            int scale = 256 - (size << 8) / 110;
            sliceX[i] = offX * scale >> 8;
            sliceY[i] = offY * scale >> 8;
            sliceSize[i] = size;
        }
        // Slice 0 is the smallest and is drawn first, so nearer slices paint over it.
        for (int i = 0; i < 5; i++) {
            drawRoadSprite(sliceX[i], sliceY[i], sliceSize[i]);
            if (i < 4) {
                int dy = sliceY[i] - sliceY[i + 1];
                int frame = dy == 0 ? 1 : dy < 0 ? 2 : 0;
                // Smoke is drawn for a negative slice offset and exhaust for a positive one, each
                // pushed 220 toward the other side; the frame is 1 when the next slice is level, 2
                // when it lies higher and 0 when lower.
                if (sliceOffsetX[i] < 0)
                    drawSideSprite(smokeSprites[variant][frame], i, 220, 0);
                if (sliceOffsetX[i] > 0)
                    drawSideSprite(exhaustSprites[variant][frame], i, -220, 0);
            }
        }
        updatePickups();
        // Sort cars by distance, farthest first
        for (int i = 0; i < 4; i++) {
            Car c = carsByRank[i];
            for (int n = i + 1; n < 5; n++) {
                Car other = carsByRank[n];
                if (c.distance < other.distance) {
                    carsByRank[i] = other;
                    carsByRank[n] = c;
                    c = other;
                }
            }
        }
        // nextEvent cycles 0, 1, 2, one step per tickPulse.
        if (tickPulse)
            playerCar.nextEvent = (playerCar.nextEvent + 1) % 3;
        // Lean is the player's offset from the road centre in 256ths, divided by 12; offsets under
        // about 12 * 256 keep the middle sprite row or column.
        int leanX = (playerCar.posX - trackOffsetX >> 8) / 12;
        int leanY = (playerCar.posY - trackOffsetY >> 8) / 12;
        // A positive offset selects index 0 and a negative one index 2.
        playerCar.rowIdx = leanY > 0 ? 0 : leanY < 0 ? 2 : 1;
        playerCar.colIdx = leanX > 0 ? 0 : leanX < 0 ? 2 : 1;
        graphics.setClip(0, 0, 128, 128);
        for (int i = 0; i < 5; i++) {
            Car c = carsByRank[i];
            // Only the player is drawn with drawAt; opponents go through drawFaded.
            if (c == playerCar)
                c.drawAt(graphics);
            else
                c.drawFaded(graphics);
        }
    }

    public final static void startSpinOut(int frames) {
        // A spin in progress is never restarted or extended.
        if (spinTimer > 0)
            return; // Already spinning
        wobbleTimer = 40;
        // 60 ms per unit: 20 gives 1200 ms of spin.
        spinTimer = frames * 60;
        // The index is capped to the table, so 20 starts at 17 and the wobble runs 17 steps of 40
        // ms.
        wobbleIndex = min(frames, wobbleTable.length - 1);
        flashTimer = 40; // Red flash
        playerCar.stop();
        vibrate(40, 800);
        playSound(0);
    }

    public static Image speedBarImage;
    public static Image pickupImage;

    public final static void drawHud() {
        // Overall progress bar
        final int barLen = trackLength, barBack = 2;
        // Bar spans x 4 to 123, 120 pixels wide.
        int barY = 122, barX = 4, barW = 123 - barX + 1, barH = 4;
        graphics.setColor(0xffffff);
        graphics.fillRect(barX, barY + 1, barW, barH - 2);

        // Lap changes
        int myLap = playerCar.distance / barLen;
        // Compared with last frame's lap; with 3 laps, entering lap 1 leaves 2 and shows "2 LAPS
        // LEFT!", lap 2 shows "FINAL LAP!", and lap 3 finishes.
        if (currentLap < myLap) {
            int lapsLeft = totalLaps - myLap;
            if (lapsLeft > 0) {
                banner = lapMessages[lapsLeft];
                bannerTimer = 1000 * 3;
                bannerBlink = false;
                bannerHighlight = false;
                playSound(lapsLeft == 1 ? 4 : 3);
            } else {
                // playerRank still holds last frame's rank, since it is recomputed at the end of
                // this method.
                if (playerRank < 2) {
                    banner = "YOU WIN!";
                    bannerTimer = 1000 * 5;
                    bannerBlink = false;
                    bannerHighlight = true;
                    playSound(6);
                } else {
                    banner = "YOU LOSE";
                    bannerTimer = 1000 * 4;
                    bannerBlink = false;
                    bannerHighlight = false;
                    playSound(5);
                }
                // finishTimer makes runRace leave the race about 5000 ms later.
                finishRank = playerRank;
                finishTimer = 1000 * 6;
            }
        }
        currentLap = myLap;

        // Draw car position markers
        for (int i = 0; i <= 4; i++) {
            // Only cars on the player's lap get a marker.
            if (currentLap == cars[i].distance / barLen) {
                // Position within the lap scales to the 120-pixel bar: lap length 10000 and
                // distance 12500 give 2500 * 120 / 10000 = 30.
                int markerX = cars[i].distance % barLen * barW / barLen;

                graphics.setColor(carColors[i]);
                // The 4-pixel square is shifted left by 2 to centre it on the position.
                graphics.fillRect(barX + markerX - barBack, barY, barH, barH);
            }
        }

        // Compute rank (1st..5th)
        playerRank = 1;
        // Rank is one plus the number of opponents strictly ahead, so ties count for the player.
        for (int i = 0; i < 4; i++) {
            if (cars[i].distance > playerCar.distance)
                playerRank++;
        }
    }

    public final static void drawScreen() {
        // hudSlot picks both the font and which HUD images are drawn.
        BitmapText f = (hudSlot != 0) ? selectedText : normalText;

        graphics.setClip(0, 0, 128, 128);

        int spd = playerCar.speed <= 1 ? 0 : playerCar.speed;

        // Full bar at speed 100; at 66 the target is 66% of the image width.
        int target = spd * speedBarImage.getWidth() / 100;
        // Draw HUD background
        graphics.drawImage(hudBackgrounds[hudSlot], 0, 0, 20);
        int hudX = 10, hudY = 4;
        // The bar moves at most 4 pixels per tickPulse, easing toward the speed instead of
        // jumping.
        if (tickPulse)
            hudBarWidth += moveToward(hudBarWidth, target, 4);
        // The clip reveals only the left hudBarWidth pixels of speedBarImage.
        graphics.setClip(hudX, hudY, hudBarWidth, 128);
        graphics.drawImage(speedBarImage, hudX, hudY, 20);

        // Speed readout
        f.formatInt(spd * 5, 3);
        f.drawAligned(hudBackgrounds[hudSlot].getWidth() / 4, 2 * hudBackgrounds[hudSlot].getHeight() / 3, 0);
        // Anchor 36 is BOTTOM|LEFT, so the image sits on the last row.
        graphics.drawImage(hudBottoms[hudSlot], 0, 128, 36);

        // Lap and rank are updated here, after the speed readout and before POS and LAP are drawn.
        drawHud();

        // Draw position
        f.setText("POS ").append(playerRank).append(" ");
        f.drawAligned(128, f.height / 2, 1);

        // Draw lap
        f.setText("LAP").append(currentLap + 1).append(" ");
        f.drawAligned(128, 128 - f.height, 3);
    }

    public static int savedX, savedY;

    public final static void startRace() {
        AssetLoader.executeNow(0);
        AssetLoader.executeNow(2);
        AssetLoader.executeNow(4);
        AssetLoader.executeNow(1);
        AssetLoader.executeNow(3);

        AssetLoader.enqueue(2, 0);
        AssetLoader.enqueue(4, 0);
        // Job 1 receives trackIndex & 3, so tracks four apart get the same argument.
        AssetLoader.enqueue(1, trackIndex & 3);
        AssetLoader.enqueue(3, 0);

        // Load map
        loadTrack(trackIndex);

        // Reset race state
        countdownIndex = 0;
        // Four seconds: one each for "3", "2", "1" and "START!".
        raceStartTimer = 1000 * 4;
        // A negative tick shows the first label on the first countdown frame.
        countdownTick = -1;

        finishTimer = finishRank = wobbleIndex = spinTimer = wobbleTimer = burstTimer = flashTimer = pickupFlash = 0;
        screenVisited[3] = true;
        exitPrompt = false;
        startFadeIn(1);
        // runRace returns right after startRace, so cars are placed on the following call.
        needsRaceSetup = true; // cars are placed on the next frame
    }

    public static boolean exitPrompt;
    public static boolean needsRaceSetup;

    public static final void runRace() {
        int keys = 0;

        // Init race if needed
        if (!screenVisited[3]) {
            startRace();
            return;
        }

        if (needsRaceSetup) {
            needsRaceSetup = false;
            placeCars();
        }

        // During a fade-out nothing is redrawn, so the squares grow over the last race frame.
        if (fadeTarget > 0)
            return; // fadeOut in progress

        // Exit game confirmation
        if (!exitPrompt && ((pressedKeys & 0x200000) != 0 || (pressedKeys & 0x400000) != 0)) {
            exitPrompt = true;
            pressedKeys = 0;
        }

        // While the prompt shows, the race is frozen: no timers, movement or race drawing.
        if (exitPrompt) {
            graphics.setColor(0);
            graphics.fillRect(0, 58, 128, 12);
            normalText.setTextBox("EXIT GAME?", 64, 64, 12);

            graphics.fillRect(0, 114 + 4, 128, 12);
            normalText.setTextBox("YES", 4, 124 + 4, 2);
            normalText.setTextBox("NO", 128 - 4, 124 + 4, 3);
            if ((pressedKeys & 0x200000) != 0 || (pressedKeys & 0x400000) != 0) {
                if ((pressedKeys & 0x200000) != 0) {
                    // yes
                    menuMode = 0;
                    startFadeToMode(2);
                    pressedKeys = 0;
                } else if ((pressedKeys & 0x400000) != 0) {
                    // no
                    exitPrompt = false;
                    pressedKeys = 0;
                }
            }
            return;
        }

        // Floor of 1 ms keeps the steering step and timers moving.
        if (frameDuration < 1)
            frameDuration = 1;
        // Steering step scales with frame time
        final int steerStep = ((frameDuration << 8) / 24) + 1;

        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setClip(0, 0, 128, 128);

        // Update countdown
        if (raceStartTimer > 0) {
            if (countdownTick <= 0) {
                banner = countdownLabels[countdownIndex];
                bannerTimer = 1000;
                bannerBlink = false;
                bannerHighlight = false;
                // The index stops at the last label, so later ticks repeat "START!".
                countdownIndex = clamp(countdownIndex + 1, 0, countdownLabels.length - 1);
                countdownTick = 1000;
                playSound(7);
            } else
                countdownTick -= frameDuration;
            // All cars are held at rest during the countdown.
            for (int i = 0; i <= 4; i++)
                cars[i].stop();
            raceStartTimer -= frameDuration;
        }

        // Update finish timer
        if (finishTimer > 0) {
            finishTimer -= frameDuration;
            // Leaves once under 1000 ms remain, about 5000 ms after the finish; the fadeTarget
            // test keeps the fade from restarting.
            if (finishTimer < 1000 && fadeTarget == 0) {
                // menuIndex still holds the last confirmed main menu item, 1 being quick race.
                if (menuIndex == 1) {
                    // Quick Race: return to main menu instead of track select
                    menuMode = 0;
                } else {
                    menuMode = 2;
                    // Unlock next track on first place
                    if (finishRank == 1 && unlockedTracks >= trackIndex + 1) {
                        unlockedTracks = min(unlockedTracks + 1, planetNames.length);
                        saveData[2] = (byte) unlockedTracks;
                        saveSettings();
                    }
                }
                startFadeToMode(2);
            }
        }

        // Update race
        updateRace();

        // Opponents move after the track has advanced and before drawing.
        for (int i = 0; i < 4; i++)
            cars[i].updateAI(playerCar);

        drawRaceView();
        drawScreen();

        // Draw banner text
        if (bannerTimer > 0) {
            bannerTimer -= frameDuration;
            // Blinking banners show only while blinkPhase is set.
            if (!bannerBlink || blinkPhase) {
                normalText.wavy = bannerHighlight;
                normalText.setTextBox(banner, 64, 26, 12);
                normalText.wavy = false;
            }
        }

        // Handle player input
        if (raceStartTimer <= 0) {
            // Each direction accepts three key bits, some shared with the other axis, so one key
            // can move both x and y; keys records that the player steered this frame.
            if ((pressedKeys & 1) != 0
                    || (pressedKeys & 0x400) != 0 || (pressedKeys & 0x10000) != 0) {
                playerCar.posX -= (steerStep);
                keys |= 1;
            } else if ((pressedKeys & 2) != 0
                    || (pressedKeys & 0x1000) != 0 || (pressedKeys & 0x40000) != 0) {
                playerCar.posX += (steerStep);
                keys |= 1;
            }
            // Lowering posY moves the car down on screen, since the projection negates y.
            if ((pressedKeys & 8) != 0
                    || (pressedKeys & 0x10000) != 0 || (pressedKeys & 0x40000) != 0) {
                playerCar.posY -= (steerStep);
                keys |= 1;
            } else if ((pressedKeys & 4) != 0
                    || (pressedKeys & 0x400) != 0 || (pressedKeys & 0x1000) != 0) {
                playerCar.posY += (steerStep);
                keys |= 1;
            }
        }

        // Spin-out wobble
        if (spinTimer > 0) {
            // The car is stopped on every frame of the spin, not just once.
            spinTimer -= frameDuration;
            playerCar.stop();
        } else {
            // Speed as a fraction of maxSpeed, in 256ths.
            int corr = (playerCar.speed << 8) / playerCar.maxSpeed;

            // Curves push the car outward in proportion to its speed
            if (curveDx != 0) {
                // Drift is frameDuration * curve / 64 scaled by corr: 40 ms on curveDx 128 gives
                // 80 at full speed and 40 at half speed.
                int handlingK = corr * (frameDuration * curveDx << 8 >> 14) >> 8;
                playerCar.posX -= handlingK;
            }
            if (curveDy != 0) {
                int handlingK = corr * (frameDuration * curveDy << 8 >> 14) >> 8;
                playerCar.posY -= handlingK;
            }
        }

        // Draw flash effect on screen
        if (flashTimer > 0) {
            flashTimer -= frameDuration;
            // Drawn after everything else, so the whole frame turns red while flashTimer lasts.
            graphics.setColor(0xFF, 0x40, 0x40);
            graphics.fillRect(0, 0, 128, 128);
        }

        // Handle wobble
        if (wobbleIndex > 0) {
            wobbleTimer -= frameDuration;
            // The offset set here is used by the next frame's draws, since this frame is already
            // drawn.
            wobbleOffset = wobbleTable[wobbleIndex];
            // Each wobble step lasts 40 ms
            if (wobbleTimer < 0) {
                // Adding 40 instead of resetting keeps the step rate steady when a frame
                // overshoots.
                wobbleTimer += 40;
                --wobbleIndex;
            }
        } else
            wobbleOffset = 0;

        // Measured after steering and drift, so it reflects this frame's position.
        int myDst = playerCar.distanceTo(0, 0);

        // Beyond 88 the car spins out; startSpinOut ignores the call while a spin runs.
        if (myDst > 88) {
            // Too far from the centre: spin out
            startSpinOut(20);
        } else if (spinTimer <= 0 && playerCar.distanceTo(sliceX[3], sliceY[3]) > sliceSize[3]) {
            // Hit the track edge
            playerCar.slowDown(3);
            // The hit effect re-arms only once the previous wobble has nearly ended, so scraping
            // the edge does not restart it every frame.
            if (wobbleIndex < 4) {
                wobbleIndex = 8;
                wobbleTimer = 40;
                flashTimer = 20;
                vibrate(1, 20);
            }
        } else if (spinTimer <= 0) {
            // During a burst speed keeps rising; when it ends burstDone makes the next frames
            // brake back to 66.
            if (burstTimer > 0) {
                burstTimer -= frameDuration;
                playerCar.speedUp(2);
                if (!isPlayingSound(12))
                    playSound(12, true);
                if (burstTimer <= 0) {
                    burstDone = true;
                    playSound(11, false);
                }
            } else if (playerCar.speed >= 66) {
                // Above 66, steering or a finished burst brakes by 2 until speed is clamped at 66;
                // driving straight raises both maxSpeed and speed.
                if (burstDone || keys == 1) {
                    playerCar.slowDown(2);
                    if (playerCar.speed <= 66) {
                        playerCar.setSpeed(66);
                        burstDone = false;
                    }
                } else {
                    playerCar.growMaxSpeed(1);
                    playerCar.speedUp(1);
                    if (!isPlayingSound(12))
                        playSound(12, true);
                }
            } else {
                playerCar.speedUp(1);
                if (!isPlayingSound(12))
                    playSound(12, true);
            }
        }

        // Keep the last position inside the track
        if (myDst > 91) {
            // Past 91 the position goes back to the last one within range, so the car stays within
            // 91 of the centre while spin-outs already start at 88.
            playerCar.posX = savedX;
            playerCar.posY = savedY;
        } else {
            savedX = playerCar.posX;
            savedY = playerCar.posY;
        }
    }
}
