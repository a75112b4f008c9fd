/*
 * Runs the game loop on its own thread, turns key events into bit flags, plays sounds, drives
 * vibration and persists two on/off settings. run centres a 128×128 play area and calls
 * RaceGame.initGame. Until active is cleared, it flushes any queued AssetLoader batch, paints
 * synchronously, sleeps, and times the frame to drive a 100 ms pulse. paint hands the Graphics to
 * RaceGame.updateFrame, while keyPressed and keyReleased OR bits into pressedKeys and
 * releasedKeys. saveData byte 0 gates sound and byte 1 gates vibration; both are stored as record
 * 1, which loadSettings must create before saveSettings can update it.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {


    // Keys...
    public static int pressedKeys = 0;
    /**
     * Bits are only ever set in this class, never cleared. 0x001..0x100 are game actions,
     * 0x200..0x40000 are digits 0..9, then star, pound and the three softkeys up to 0x800000.
     */
    public static int releasedKeys = 0;

    public static Thread thread;
    public static volatile boolean running;
    /**
     * Ends the loop in run when cleared; it is volatile because other threads write it.
     */
    public static volatile boolean active;

    // Frame stuff...
    public static long frameStartTime;
    public static int frameDuration;
    public static int frameTimer;
    /**
     * blinkPhase flips on each pulse, tickPulse is true only for the frame in which a pulse fires,
     * and tickCount counts pulses.
     */
    public static boolean blinkPhase;
    public static boolean tickPulse;
    public static int tickCount;
    public static int offsetX, offsetY;
    public static int screenWidth, screenHeight;

    // Sounds
    public static Sound[] sounds;
    /**
     * -1 means no sound is playing.
     */
    public static int playingSound = -1;

    // Persisted data...
    public static byte[] saveData = new byte[4];

    public static Runtime runtime = Runtime.getRuntime();

    public void run() {

        // Get screen dimensions...
        screenHeight = getHeight();
        screenWidth = getWidth();
        // A 176×208 screen gives offsetX 24 and offsetY 40; a screen smaller than 128 gives a
        // negative offset.
        offsetX = (screenWidth - 128) / 2;
        offsetY = (screenHeight - 128) / 2;

        // Start up game...
        active = true;
        RaceGame.initGame();
        while (active) {

            // Process any queued asset loading...
            if (AssetLoader.queued) {
                // Loading runs on this thread between frames, so the loop pauses until the whole
                // batch is done.
                AssetLoader.flushQueue();
            }

            // Render a frame and measure its duration...
            frameStartTime = System.currentTimeMillis();
            repaint();
            // serviceRepaints waits for paint to finish, so frameDuration covers the update, the
            // drawing and the sleep.
            serviceRepaints();
            // runRace counts a frame under 1 ms as 1 ms, so on a fast host frames that are not
            // paced run the race faster than real time.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
            frameDuration = (int) (System.currentTimeMillis() - frameStartTime);

            // Pulse every 100ms...
            if (frameTimer <= 0) {
                frameTimer += 100;
                blinkPhase = !blinkPhase;
                tickPulse = true;
                tickCount++;
            } else {
                tickPulse = false;
            }
            frameTimer -= frameDuration;
        }
    }

    public void paint(Graphics g) {

        // Setup screen...
        g.translate(-g.getTranslateX() + offsetX, -g.getTranslateY() + offsetY);

        // Process a frame...
        RaceGame.graphics = g;
        RaceGame.updateFrame();
    }

    public void keyPressed(int keyCode) {

        // Add to common keys...
        switch (keyCode) {
            case Canvas.KEY_NUM0:
                pressedKeys |= 0x200;
                break;
            case Canvas.KEY_NUM1:
                pressedKeys |= 0x400;
                break;
            case Canvas.KEY_NUM2:
                pressedKeys |= 0x800;
                break;
            case Canvas.KEY_NUM3:
                pressedKeys |= 0x1000;
                break;
            case Canvas.KEY_NUM4:
                pressedKeys |= 0x2000;
                break;
            case Canvas.KEY_NUM5:
                pressedKeys |= 0x4000;
                break;
            case Canvas.KEY_NUM6:
                pressedKeys |= 0x8000;
                break;
            case Canvas.KEY_NUM7:
                pressedKeys |= 0x10000;
                break;
            case Canvas.KEY_NUM8:
                pressedKeys |= 0x20000;
                break;
            case Canvas.KEY_NUM9:
                pressedKeys |= 0x40000;
                break;
            case Canvas.KEY_STAR:
                pressedKeys |= 0x80000;
                break;
            case Canvas.KEY_POUND:
                pressedKeys |= 0x100000;
                break;
            case -6: // Nokia left softkey event code.
                pressedKeys |= 0x200000;
                break;
            case -7: // Nokia right softkey event code.
                pressedKeys |= 0x400000;
                break;
            case -5: // Nokia middle (select) softkey event code.
                pressedKeys |= 0x800000;
                break;
        }

        // Add to standard gameplay keys...
        switch (getGameAction(keyCode)) {
            case FIRE:
                pressedKeys |= 0x010;
                break;
            case LEFT:
                pressedKeys |= 0x001;
                break;
            case RIGHT:
                pressedKeys |= 0x002;
                break;
            case DOWN:
                pressedKeys |= 0x008;
                break;
            case UP:
                pressedKeys |= 0x004;
                break;
            case GAME_A:
                pressedKeys |= 0x020;
                break;
            case GAME_B:
                pressedKeys |= 0x040;
                break;
            case GAME_C:
                pressedKeys |= 0x080;
                break;
            case GAME_D:
                pressedKeys |= 0x100;
                break;
        }
    }

    public void keyReleased(int keyCode) {

        // Add to common keys...
        switch (keyCode) {
            case Canvas.KEY_NUM0:
                releasedKeys |= 0x200;
                break;
            case Canvas.KEY_NUM1:
                releasedKeys |= 0x400;
                break;
            case Canvas.KEY_NUM2:
                releasedKeys |= 0x800;
                break;
            case Canvas.KEY_NUM3:
                releasedKeys |= 0x1000;
                break;
            case Canvas.KEY_NUM4:
                releasedKeys |= 0x2000;
                break;
            case Canvas.KEY_NUM5:
                releasedKeys |= 0x4000;
                break;
            case Canvas.KEY_NUM6:
                releasedKeys |= 0x8000;
                break;
            case Canvas.KEY_NUM7:
                releasedKeys |= 0x10000;
                break;
            case Canvas.KEY_NUM8:
                releasedKeys |= 0x20000;
                break;
            case Canvas.KEY_NUM9:
                releasedKeys |= 0x40000;
                break;
            case Canvas.KEY_STAR:
                releasedKeys |= 0x80000;
                break;
            case Canvas.KEY_POUND:
                releasedKeys |= 0x100000;
                break;
            case -6: // Nokia left softkey event code.
                releasedKeys |= 0x200000;
                break;
            case -7: // Nokia right softkey event code.
                releasedKeys |= 0x400000;
                break;
            case -5: // Nokia middle (select) softkey event code.
                releasedKeys |= 0x800000;
                break;
        }


        // Add to standard gameplay keys...
        switch (getGameAction(keyCode)) {
            case FIRE:
                releasedKeys |= 0x010;
                break;
            case LEFT:
                releasedKeys |= 0x001;
                break;
            case RIGHT:
                releasedKeys |= 0x002;
                break;
            case DOWN:
                releasedKeys |= 0x008;
                break;
            case UP:
                releasedKeys |= 0x004;
                break;
            case GAME_A:
                releasedKeys |= 0x020;
                break;
            case GAME_B:
                releasedKeys |= 0x040;
                break;
            case GAME_C:
                releasedKeys |= 0x080;
                break;
            case GAME_D:
                releasedKeys |= 0x100;
                break;
        }
    }

    // Sound management methods...
    public static void loadSounds(String resName) {

        // Read embedded sound data...
        DataReader.loadBuffer(resName);
        // Entry 0 holds the sound count, and entries 1..n hold the sounds.
        DataReader.seekEntry(0);
        int numSounds = DataReader.readInt();

        // Create sounds...
        sounds = new Sound[numSounds];
        for (int i = 0; i < numSounds; i++) {

            // Read in sound data...
            int dataSize = DataReader.entryLength(i + 1);
            DataReader.seekEntry(i + 1);
            // Entries shorter than 256 bytes begin with a short giving the data size; longer
            // entries are read whole. A 1000-byte entry becomes a WAV, while a short-prefixed
            // 40-byte sound becomes a tone.
            if (dataSize < 256) {
                dataSize = DataReader.readShort();
            }
            byte[] soundBuffer = new byte[dataSize];
            DataReader.readBytes(soundBuffer);

            // Create sound (large data is WAV, small is tone)...
            sounds[i] = new Sound(soundBuffer, (soundBuffer.length > 256) ? Sound.FORMAT_WAV : Sound.FORMAT_TONE);
        }

        // Finish...
        DataReader.unloadBuffer();
    }

    public static void playSound(int index) {
        playSound(index, false);
    }

    public static void playSound(int index, boolean looping) {
        // Does nothing until sounds are loaded or while sound is switched off.
        if (sounds == null || (saveData[0] == 0)) {
            return;
        }
        try {

            // Stop old sound and play new sound (0 loops forever)...
            stopSound();
            // If play throws, playingSound stays -1 because stopSound has already reset it.
            sounds[index].play(looping ? 0 : 1);

            // Show sound playing...
            playingSound = index;

        } catch (Exception e) {
        }
    }

    public static void stopSound() {
        if (playingSound >= 0) {
            sounds[playingSound].stop();
        }
        playingSound = -1;
    }

    public static boolean isSoundPlaying() {
        return playingSound >= 0;
    }

    public static boolean isPlayingSound(int index) {
        return playingSound == index;
    }

    public static int toggleSound() {
        // XOR with 1 turns 0 into 1 and 1 into 0; switching off stops the current sound, and the
        // change is saved at once.
        saveData[0] ^= 0x01;
        if (saveData[0] == 0) {
            stopSound();
        }
        saveSettings();
        return saveData[0];
    }

    public static int toggleVibration() {
        saveData[1] ^= 0x01;
        if (saveData[1] == 1) {
            // A short buzz confirms that vibration was switched on; vibrate itself returns early
            // when the flag is 0.
            vibrate(1, 20);
        }
        saveSettings();
        return saveData[1];
    }

    // Vibration methods...
    public static void vibrate(int freq, int duration) {
        // Every vibration is skipped while the flag in byte 1 is 0.
        if (saveData[1] == 0) {
            return;
        }
        try {
            DeviceControl.startVibra(freq, duration);
        } catch (Exception e) {
        }
    }

    // Debug methods...
    public static void debugLog(String message) {
    }

    // Persistence methods...
    public final static void saveSettings() {
        try {

            // Open and write settings record...
            RecordStore records = RecordStore.openRecordStore("cosmo", true);
            // setRecord needs record 1 to exist, which loadSettings creates. Any failure is
            // swallowed, so the setting then lives only in memory.
            records.setRecord(1, saveData, 0, saveData.length);
            records.closeRecordStore();

        } catch (Exception e) {
        }
    }

    public final static boolean loadSettings() {
        try {

            // Open and read pre-existing record...
            RecordStore records = RecordStore.openRecordStore("cosmo", true);
            // In an empty store the current saveData becomes record 1, the first id, and false is
            // returned; true means the settings were read back.
            if (records.getNumRecords() == 0) {
                records.addRecord(saveData, 0, saveData.length);
                records.closeRecordStore();
                return false;
            }
            records.getRecord(1, saveData, 0);
            records.closeRecordStore();
            return true;

        } catch (Exception e) {
        }

        return false;
    }
}
