import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet  {

    public boolean started;

    public void startMainApp() {
        // startApp runs again on every resume, so this guard keeps a second game and thread from
        // being created.
        if (!started) {
			
			started=true;
		
            // Reference us...
            instance = this;
            // game must be assigned before the thread starts, because AssetLoader.advanceLoading
            // repaints through MainMidlet.game.
            game = new RaceGame();
            game.active = true;
			showScreen(game);
			game.thread = new Thread(game);
            game.thread.start();
        }
        // Cleared on every start, so a resume after pauseMainApp unfreezes the game.
        game.running = false;
    }

    public void pauseMainApp() {
        game.running = true;
        notifyPaused();
    }

    public void destroyMainApp(boolean unconditional) throws MIDletStateChangeException {
        // No game exists yet while the start ad is shown.
        if (game != null)
            game.running = true;
    }
    public static RaceGame game;
    public Display display;

    public void showScreen(Displayable s) {
        // A null screen falls back to the game canvas.
        if (s == null) {
            s = game;
        }
        Display.getDisplay(this).setCurrent(s);
        display = Display.getDisplay(this);
    }

    // Show end ad...
    public void showEndAd() {
        try {
            game.active = false;
            configHashTable = new Hashtable();
            configHashTable.put("appId", "APP_ID");
            new VservManager(this, configHashTable).showAtEnd();
        } catch (Exception e) {
        }
    }
    public static MainMidlet instance;

    /**
     * Pauses the midlet.
     */
    public void pauseApp() {
        // Make sure this this the correct/main instance being loaded...
        if (!VservManager.startMainApp) {
            return;
        }
        pauseMainApp();
    }

    /**
     * Destroys the app
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
       destroyMainApp(unconditional);
    }
    static Hashtable configHashTable;
    static boolean isStartInstanceRunning;
    
    public void constructorMainApp(){
		started=false;
	}

    /**
     * Starts or resumes the midlet.
     */
    protected void startApp() {
        // Make sure this this the correct/main instance being loaded...
        if (VservManager.startMainApp) {
            startMainApp();
            return;
        }
        // Until VservManager.startMainApp is set, this flag makes showAtStart run only once,
        // however often startApp is called.
        if (isStartInstanceRunning) {
            return;
        }
        isStartInstanceRunning = true;

        // Start this version of the midlet...
        configHashTable = new Hashtable();
        // put parameters in hashtable
        configHashTable.put("appId", "APP_ID");
        new VservManager(this, configHashTable).showAtStart();
    }
}
