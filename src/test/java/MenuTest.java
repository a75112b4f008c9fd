/*
 * Runs the real game on the emulated phone and checks its menu screens by reading playfield pixels
 * and, through Phone, the game's static fields and the settings record in the "cosmo" store. setUp
 * gives every test empty record stores, and tearDown ends the MIDlet, so no test sees another's
 * settings. toMainMenu is the shared way in, and select, isSelected and label read the menu rows
 * at 40 + 9 * item. Every check polls through Phone.waitFor because the game draws on its own
 * thread.
 */
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** The screens around the race: title, main menu, settings, help, track select, quit, pause. */
public class MenuTest {

    /**
     * MENU is the colour at playfield pixel 2, 2 that marks the main menu, and TITLE is the colour
     * of screen titles.
     */
    static final int SELECTED = 0xFFDC00, NORMAL = 0xE6E6E6, TITLE = 0x00DCFF, MENU = 0x301040;

    @Before
    public void setUp() throws Exception {
        Phone.wipe();
    }

    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    /** Starts the game and passes the title with a key that is neither fire nor a softkey. */
    static void toMainMenu() throws Exception {
        Phone.start();
        // The title is known by its corner colour. The main menu counts as ready only once item 0
        // is highlighted and the fixed labels have their widths: 54 for START GAME, 24 for QUIT.
        // Items 2 and 3 only need at least 42 because they read 42 when ON and 48 when OFF.
        Phone.waitFor("the title", () -> Phone.pixel(2, 2) == 0x181860);
        Phone.press('5');
        Phone.waitFor("the main menu", () -> Phone.pixel(2, 2) == MENU && isSelected(0)
                && label(0) == 54 && label(2) >= 42 && label(3) >= 42 && label(5) == 24);
    }

    static int row(int item) {
        // Items are 9 pixels apart from row 40, so item 3 sits at row 67.
        return 40 + 9 * item;
    }

    static boolean isSelected(int item) {
        // Only rows 2 to 5 of an item's band are checked, the middle of its letters.
        return Phone.width(row(item) + 2, row(item) + 5, SELECTED) > 0;
    }

    /** The width of a menu item's label, 6 pixels a drawn letter. */
    static int label(int item) {
        // Adding both colours gives the same width whether or not the item is highlighted.
        return Phone.width(row(item) + 2, row(item) + 5, SELECTED) + Phone.width(row(item) + 2, row(item) + 5, NORMAL);
    }

    static void select(int item) {
        // The menu wraps, so pressing DOWN always reaches the item in the end.
        while (!isSelected(item)) {
            Phone.press(Phone.DOWN);
        }
        Phone.waitFor("item " + item, () -> isSelected(item));
    }

    @Test
    public void anyKeyOnTheTitleLoadsAndFadesToTheMainMenu() throws Exception {
        toMainMenu();
        // Spaces add nothing, so START GAME has 9 letters and 54 columns.
        assertEquals("START GAME", 54, label(0));
        assertEquals("QUICK RACE", 54, label(1));
        assertEquals("HELP", 24, label(4));
        assertEquals("QUIT", 24, label(5));
    }

    @Test
    public void menuSelectionMovesAndWraps() throws Exception {
        toMainMenu();
        // UP from the first item wraps to the last, item 5.
        Phone.press(Phone.UP);
        Phone.waitFor("QUIT after wrapping up", () -> isSelected(5) && !isSelected(0));
        Phone.press(Phone.DOWN);
        Phone.waitFor("START GAME after wrapping down", () -> isSelected(0) && !isSelected(5));
        Phone.press(Phone.DOWN);
        Phone.waitFor("QUICK RACE", () -> isSelected(1));
    }

    @Test
    public void soundToggleFlipsTheLabelStopsTheMusicAndIsStored() throws Exception {
        toMainMenu();
        // playingSound -1 means no music. Turning sound on sets it to 2 and byte 0 of the stored
        // record to 1.
        assertEquals("SOUND OFF", 48, label(2));
        assertEquals(-1, Phone.getInt("GameCanvas", "playingSound"));
        select(2);
        Phone.press(Phone.FIRE);
        Phone.waitFor("SOUND ON", () -> label(2) == 42);
        Phone.waitFor("the menu music", () -> Phone.getInt("GameCanvas", "playingSound") == 2);
        assertEquals(1, Phone.saved()[0]);
        // SOFT_LEFT toggles the item just as FIRE does.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("SOUND OFF", () -> label(2) == 48);
        assertEquals(-1, Phone.getInt("GameCanvas", "playingSound"));
        assertEquals(0, Phone.saved()[0]);
    }

    @Test
    public void vibraToggleFlipsTheLabelBuzzesOnceWhenOnAndIsStored() throws Exception {
        toMainMenu();
        assertEquals("VIBRA OFF", 48, label(3));
        select(3);
        Phone.press(Phone.FIRE);
        Phone.waitFor("VIBRA ON", () -> label(3) == 42);
        // buzzes counts Device.vibrate calls. Turning vibra on buzzes once, and turning it off
        // adds none.
        assertEquals(1, Phone.buzzes);
        assertEquals(1, Phone.saved()[1]);
        Phone.press(Phone.FIRE);
        Phone.waitFor("VIBRA OFF", () -> label(3) == 48);
        assertEquals(1, Phone.buzzes);
        assertEquals(0, Phone.saved()[1]);
    }

    @Test
    public void settingsAreWrittenOnTheFirstRunAndReadBackAfterARestart() throws Exception {
        toMainMenu();
        // The first start writes this record. Byte 2 is 1, for one track.
        assertArrayEquals("defaults: sound off, vibra off, one track", new byte[] {0, 0, 1, 0}, Phone.saved());
        select(2);
        Phone.press(Phone.FIRE);
        // No waits are needed between these presses, because each press already takes 120 ms.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("both on", () -> label(2) == 42 && label(3) == 42);
        // Stopping without wipe keeps the record store, so the next start has to read both
        // settings back.
        Phone.stop();

        toMainMenu();
        assertEquals("SOUND ON", 42, label(2));
        assertEquals("VIBRA ON", 42, label(3));
        assertArrayEquals(new byte[] {1, 1, 1, 0}, Phone.saved());
    }

    @Test
    public void helpScrollsOnlyWhileTheTextRunsPastTheBox() throws Exception {
        toMainMenu();
        select(4);
        Phone.press(Phone.SOFT_LEFT);
        // The box counts as full once the text colour reaches rows 106 to 113, near its bottom.
        Phone.waitFor("the HELP title", () -> Phone.width(4, 11, TITLE) == 24);
        Phone.waitFor("a full text box", () -> Phone.width(106, 113, SELECTED) > 0);
        String top = text();

        // Holding DOWN scrolls until the picture stops changing, which marks the end. The key is
        // then released and held again to show that a new press can't scroll any further.
        Phone.hold(Phone.DOWN);
        Phone.waitFor("scrolling down", () -> !text().equals(top));
        String end = stableText();
        Phone.release(Phone.DOWN);
        Phone.hold(Phone.DOWN);
        Phone.pause(300);
        assertEquals("no scrolling past the end", end, text());
        Phone.release(Phone.DOWN);

        Phone.hold(Phone.UP);
        Phone.waitFor("back at the top", () -> text().equals(top));
        Phone.pause(300);
        assertEquals("no scrolling above the top", top, text());
        Phone.release(Phone.UP);

        // SOFT_RIGHT goes back, and HELP is still the highlighted item.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the main menu", () -> isSelected(4) && label(0) == 54);
    }

    /** The help text as a picture: which pixels of the box are lit. */
    static String text() {
        // The picture covers rows 22 to 114 and columns 8 to 127, with '#' for each pixel in the
        // text colour, so comparing strings compares what is on screen.
        StringBuilder b = new StringBuilder();
        for (int y = 22; y < 115; y++)
            for (int x = 8; x < 128; x++)
                b.append(Phone.pixel(x, y) == SELECTED ? '#' : '.');
        return b.toString();
    }

    /**
     * Returns the picture once it has gone 500 ms without changing, and each change restarts the
     * clock.
     */
    static String stableText() {
        String[] last = {text()};
        long since = System.currentTimeMillis();
        while (System.currentTimeMillis() - since < 500) {
            Phone.pause(50);
            String now = text();
            if (!now.equals(last[0])) {
                last[0] = now;
                since = System.currentTimeMillis();
            }
        }
        return last[0];
    }

    static int planet(int i) {
        // Planets are listed 9 pixels apart from row 28.
        return 28 + 9 * i;
    }

    static boolean isStruck(int i) {
        // A planet counts as struck when column 64 is black at rows 3 and 5 of its band.
        return Phone.pixel(64, planet(i) + 3) == 0 && Phone.pixel(64, planet(i) + 5) == 0;
    }

    static boolean isPlanetSelected(int i) {
        return Phone.width(planet(i) + 2, planet(i) + 5, SELECTED) > 0;
    }

    @Test
    public void trackSelectStrikesLockedPlanetsAndWrapsAmongTheUnlockedOnes() throws Exception {
        // Seeding the record before the start makes byte 2 equal 3, so planets 0 to 2 are open and
        // 3 to 7 are locked.
        common().openRecordStore("cosmo", true).addRecord(new byte[] {0, 0, 3, 0}, 0, 4);
        toMainMenu();
        Phone.press(Phone.FIRE);
        // The SELECT TRACK title has 11 letters, which is 66 columns.
        Phone.waitFor("SELECT TRACK", () -> Phone.width(4, 11, TITLE) == 66 && isPlanetSelected(0));
        Phone.waitFor("the locked planets struck through", () -> {
            for (int i = 0; i < 8; i++)
                if (isStruck(i) != i >= 3)
                    return false;
            return true;
        });
        // DOWN and UP move only among the open planets: DOWN from the third wraps to the first,
        // and UP from the first wraps back to the third.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.waitFor("the third planet", () -> isPlanetSelected(2));
        Phone.press(Phone.DOWN);
        Phone.waitFor("wrapped to the first planet", () -> isPlanetSelected(0));
        Phone.press(Phone.UP);
        Phone.waitFor("wrapped to the third planet", () -> isPlanetSelected(2));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the main menu", () -> isSelected(0) && label(5) == 24);
    }

    static org.microemu.RecordStoreManager common() {
        // This is the in-memory manager that wipe set, so the seeded record is the one the game
        // opens.
        return Phone.common.getRecordStoreManager();
    }

    @Test
    public void quitEndsTheMidlet() throws Exception {
        toMainMenu();
        // UP from START GAME wraps to QUIT.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet ended", () -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("MainMidlet"));
    }

    @Test
    public void pauseFreezesTheGameAndResumeGoesOn() throws Exception {
        Phone.start();
        Phone.waitFor("the title", () -> Phone.pixel(2, 2) == 0x181860);
        // While the MIDlet is paused, FIRE leaves the title on screen for a second. After
        // startApp, another FIRE reaches the menu.
        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.press(Phone.FIRE);
        Phone.pause(1000);
        assertEquals("frozen on the title", 0x181860, Phone.pixel(2, 2));
        MIDletBridge.getMIDletAccess().startApp();
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> Phone.pixel(2, 2) == MENU);
    }
}
