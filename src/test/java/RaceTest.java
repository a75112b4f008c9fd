/*
 * Plays races on the emulated phone, reading the game's RaceGame statics and its cars by
 * reflection alongside screen pixels. startFirstPlanet and waitForStart lead from the main menu to
 * a running race. chasePickup steers on its own by working out where the game places a pickup,
 * using the same formula Car.updateAI uses to place opponents. waitForBanner polls that steering
 * while waiting for a banner.
 */
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** The race as the player runs it, from track select or quick race to the finish or the exit prompt. */
public class RaceTest {

    /**
     * These are the colours of the player's ship, the opponents' ships and the banner text.
     */
    static final int PLAYER = 0x0078DC, OPPONENT = 0xC80000, BANNER = 0xE6E6E6;

    @Before
    public void setUp() {
        Phone.wipe();
    }

    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    static int race(String field) {
        return Phone.getInt("RaceGame", field);
    }

    static int player(String field) throws Exception {
        return Phone.field(Phone.get("RaceGame", "playerCar"), field);
    }

    static Object[] cars() {
        return (Object[]) Phone.get("RaceGame", "cars");
    }

    static String banner() {
        // An empty string stands in once bannerTimer runs out, so a banner that has timed out
        // never matches.
        return race("bannerTimer") > 0 ? (String) Phone.get("RaceGame", "banner") : "";
    }

    /** From the main menu to the first planet's race. */
    static void startFirstPlanet() {
        // FIRE on START GAME opens track select, and the second FIRE starts the highlighted first
        // planet.
        Phone.press(Phone.FIRE);
        Phone.waitFor("track select", () -> MenuTest.isPlanetSelected(0));
        Phone.press(Phone.FIRE);
    }

    static void waitForStart() {
        Phone.waitFor("START!", () -> banner().equals("START!"));
        Phone.waitFor("the start", () -> race("raceStartTimer") <= 0);
    }

    /** Holds the arrow of an axis toward the spot, and lets go of the other one. */
    static void steer(int from, int to, int less, int more) {
        // 768 is 3 pixels in 8.8 units. Inside that band both keys are released, so the ship
        // doesn't swing back and forth. For example, from 0x1000 toward 0 it holds less.
        if (from > to + 768)
            Phone.hold(less);
        else
            Phone.release(less);
        if (from < to - 768)
            Phone.hold(more);
        else
            Phone.release(more);
    }

    /** Steers toward the pickup ahead, where the game draws it, else toward the middle. */
    static void chasePickup() throws Exception {
        // Each entry is read as active flag, x drift, y drift and track distance. z is its
        // distance ahead of the player, and the range -512 to 1024 matches updateAI. At z 512 the
        // weight is 128, so the target x is (256 * (trackOffsetX / 3) + 128 * drift) >> 8.
        for (int[] item : (int[][]) Phone.get("RaceGame", "pickupItems")) {
            int z = item[3] - player("distance");
            if (item[0] != 0 && z > -512 && z < 1024) {
                int fade = Math.max(0, Math.min(256, (1024 - z) / 4));
                steer(player("posX"), (z - 256) * (race("trackOffsetX") / 3) + fade * item[1] >> 8, Phone.LEFT, Phone.RIGHT);
                steer(player("posY"), (z - 256) * (race("trackOffsetY") / 3) + fade * item[2] >> 8, Phone.DOWN, Phone.UP);
                return;
            }
        }
        // With no pickup in range, the ship steers back to the centre, 0, 0.
        steer(player("posX"), 0, Phone.LEFT, Phone.RIGHT);
        steer(player("posY"), 0, Phone.DOWN, Phone.UP);
    }

    static void waitForBanner(String text, long ms) {
        // Steering runs on every poll, so the ship keeps chasing pickups until the banner shows.
        Phone.waitFor(text, ms, () -> {
            chasePickup();
            return text.equals(banner());
        });
    }

    @Test
    public void raceCountsDownThenThePlayerSteersAlongTheBendingRoad() throws Exception {
        MenuTest.toMainMenu();
        startFirstPlanet();
        Phone.waitFor("the LOADING bar", () -> Phone.pixel(8, 60) == 0xFFFFFF && Phone.pixel(120, 68) == 0xFFFFFF);
        // Each banner is 6 columns a character, so START! is 36. While more than 100 ticks of the
        // countdown remain, every car must still be at distance 128.
        for (String label : new String[] {"3", "2", "1", "START!"}) {
            Phone.waitFor(label, () -> label.equals(banner()));
            Phone.waitFor(label + " on screen", () -> Phone.width(23, 28, BANNER) == 6 * label.length());
            if (race("raceStartTimer") > 100)
                for (Object car : cars())
                    assertEquals("held until the start", 128, Phone.field(car, "distance"));
        }
        // difficulty 1 is the level of the first planet.
        assertEquals("four opponents at the first planet's difficulty", 1, race("difficulty"));
        Phone.waitFor("the opponents moving off", () -> Phone.field(cars()[0], "distance") > 256);
        Phone.waitFor("an opponent on screen", () -> Phone.width(0, 120, OPPONENT) > 0);
        Phone.waitFor("the start", () -> race("raceStartTimer") <= 0);
        Phone.waitFor("the road bending", () -> race("trackOffsetX") != 0 || race("trackOffsetY") != 0);
        int x = player("posX");
        // 2048 is 8 pixels in 8.8 units. Key '9' moves the ship down and right, so posY falls
        // because y points up, and posX rises.
        Phone.hold(Phone.LEFT);
        Phone.waitFor("steering left", () -> player("posX") < x - 2048);
        Phone.release(Phone.LEFT);
        int y = player("posY");
        Phone.hold('9');
        Phone.waitFor("steering down and right", () -> player("posY") < y - 2048 && player("posX") > x);
        Phone.release('9');
        Phone.waitFor("the player's ship", () -> Phone.width(40, 90, PLAYER) > 0);

        // HUD: speed readout and bar, POS and LAP, the cars' markers on the progress bar
        Phone.waitFor("the speed bar", () -> Phone.width(4, 7, 0xFF8000) > 0);
        // The readout is 3 characters, 18 columns. POS n and LAP n are 4 characters each, 24
        // columns.
        Phone.waitFor("the speed readout", () -> Phone.width(12, 17, MenuTest.SELECTED) == 18);
        Phone.waitFor("POS n and LAP n", () -> Phone.width(8, 9, MenuTest.SELECTED) == 24 && Phone.width(112, 117, MenuTest.SELECTED) == 24);
        // The player's marker is blue and the opponents' red, in rows 122 to 125.
        Phone.waitFor("markers on the progress bar", () -> Phone.width(122, 125, 0xFF) > 0 && Phone.width(122, 125, 0xFF0000) > 0);
    }

    @Test
    public void lapBannersBurstPickupsScrapesAndSpinOuts() throws Exception {
        MenuTest.toMainMenu();
        // Vibra is turned on first so the scrape and spin-out buzzes can be counted. select(0)
        // then goes back to START GAME.
        MenuTest.select(3);
        Phone.press(Phone.FIRE);
        Phone.waitFor("VIBRA ON", () -> MenuTest.label(3) == 42);
        MenuTest.select(0);
        startFirstPlanet();
        waitForStart();

        int buzzes = Phone.buzzes;
        boolean[] scraped = {false};
        Phone.hold(Phone.LEFT);
        Phone.waitFor("spinning out", () -> {
            // Using |= keeps scraped true once a wobble with a buzz has been seen before any spin.
            scraped[0] |= race("wobbleIndex") > 0 && race("spinTimer") <= 0 && Phone.buzzes > buzzes;
            return race("spinTimer") > 0;
        });
        assertTrue("scraping the edge wobbles and buzzes first", scraped[0]);
        // A spin-out sets speed to 0 and buzzes again, so there are more buzzes than the one from
        // the scrape.
        assertEquals("a spin-out stops the ship", 0, player("speed"));
        assertTrue("a spin-out buzzes", Phone.buzzes > buzzes + 1);
        Phone.release(Phone.LEFT);

        waitForBanner("BURST", 30000);
        // A burst runs burstTimer and lifts speed above 66.
        assertTrue("a burst speeds up", race("burstTimer") > 0 && player("speed") > 66);
        waitForBanner("2 LAPS LEFT!", 40000);
        waitForBanner("FINAL LAP!", 40000);
    }

    /** Races the first planet to the end and back to track select; true for a win. */
    static boolean raceToTheEnd() throws Exception {
        startFirstPlanet();
        // A finish banner starts with "YOU ". Only YOU WIN! counts as a win, and it must match
        // finishRank 1.
        Phone.waitFor("the finish", 120000, () -> banner().startsWith("YOU "));
        boolean won = banner().equals("YOU WIN!");
        assertEquals(won, race("finishRank") == 1);
        // mode 2 together with the highlighted first planet means track select is back.
        Phone.waitFor("track select", 20000, () -> race("mode") == 2 && MenuTest.isPlanetSelected(0));
        return won;
    }

    @Test
    public void aWinUnlocksTheNextPlanetForGood() throws Exception {
        MenuTest.toMainMenu();
        boolean won = false;
        for (int i = 0; i < 3 && !won; i++) {
            // win is a fresh copy of won for the lambda. Byte 2 becomes 2 only after a win, and
            // only then is the second planet no longer struck.
            boolean win = won = raceToTheEnd();
            assertEquals("only a win unlocks", win ? 2 : 1, Phone.saved()[2]);
            Phone.waitFor("the second planet " + (win ? "open" : "locked"), () -> MenuTest.isStruck(1) != win);
        }
        assertTrue("one of three races won", won);

        // A restart keeps the record, so DOWN reaches the now open second planet.
        Phone.stop();
        MenuTest.toMainMenu();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.waitFor("the second planet open after a restart", () -> MenuTest.isPlanetSelected(1) && !MenuTest.isStruck(1));
    }

    @Test
    public void quickRaceRunsAtTheBestLevelAndReturnsToTheMainMenu() throws Exception {
        // The seeded record opens three planets. Quick race, item 1, has to run at difficulty 3
        // and leave byte 2 at 3.
        MenuTest.common().openRecordStore("cosmo", true).addRecord(new byte[] {0, 0, 3, 0}, 0, 4);
        MenuTest.toMainMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        waitForStart();
        assertEquals("the highest unlocked difficulty", 3, race("difficulty"));
        Phone.waitFor("the finish", 120000, () -> banner().startsWith("YOU "));
        Phone.waitFor("the main menu", 20000, () -> race("mode") == 2 && MenuTest.isSelected(0) && MenuTest.label(0) == 54);
        assertEquals("nothing unlocked", 3, Phone.saved()[2]);
    }

    @Test
    public void exitPromptFreezesTheRaceNoResumesYesLeaves() throws Exception {
        MenuTest.toMainMenu();
        startFirstPlanet();
        waitForStart();
        // SOFT_RIGHT opens the prompt, 54 columns of text with a 30-column line below. The race is
        // frozen while distance stays the same for 500 ms.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("EXIT GAME?", () -> Phone.width(61, 66, BANNER) == 54 && Phone.width(121, 126, BANNER) == 30);
        int distance = player("distance");
        Phone.pause(500);
        assertEquals("frozen", distance, player("distance"));

        // A second SOFT_RIGHT closes the prompt and the race goes on. SOFT_LEFT opens it again,
        // and another SOFT_LEFT leaves to the main menu, mode 2.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the race going on", () -> player("distance") > distance);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("EXIT GAME? again", () -> Phone.width(61, 66, BANNER) == 54);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the main menu", () -> race("mode") == 2 && MenuTest.label(0) == 54 && MenuTest.label(5) == 24);
    }
}
