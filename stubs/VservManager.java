/*
 * Stand-in for the Vserv ad SDK, which no registry serves: it shows no ads.
 */
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager {

    // Set once the start ad is done; the MIDlet's startApp then runs its own start.
    public static boolean startMainApp;

    private MIDlet midlet;

    public VservManager(MIDlet midlet, Hashtable config) {
        this.midlet = midlet;
    }

    // Shows no ad and hands control back to the MIDlet's startApp.
    public void showAtStart() {
        startMainApp = true;
        ((MainMidlet) midlet).startApp();
    }

    // Shows no ad and ends the MIDlet.
    public void showAtEnd() {
        midlet.notifyDestroyed();
    }
}
