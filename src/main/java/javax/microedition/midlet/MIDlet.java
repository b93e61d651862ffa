/*
 * Base application lifecycle with empty start, pause and destroy hooks; notifyDestroyed ends the
 * JVM with status 0.
 */
package javax.microedition.midlet;

public class MIDlet {

    public MIDlet() {
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public void notifyDestroyed() {
        System.exit(0);
    }
}
