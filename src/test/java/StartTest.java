/*
 * Runs the whole app and polls screen pixels until each start screen appears in turn: a white
 * logo, then the title colour, then the yellow prompt shown and blinked off.
 */
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest {

    /**
     * Runs after each test, so every start is matched by a stop.
     */
    @After
    public void tearDown() throws Exception {
        Phone.stop();
    }

    @Test
    public void startShowsLogoThenTitleWithBlinkingPrompt() throws Exception {
        Phone.wipe();
        Phone.start();
        Phone.waitFor("the logo", () -> Phone.pixel(64, 64) == 0xFFFFFF);
        Phone.waitFor("the title", () -> Phone.pixel(2, 2) == 0x181860);
        Phone.waitFor("PRESS ANY KEY", () -> Phone.width(61, 66, 0xFFDC00) == 66);
        Phone.waitFor("PRESS ANY KEY blinking off", () -> Phone.width(61, 66, 0xFFDC00) == 0);
    }
}
