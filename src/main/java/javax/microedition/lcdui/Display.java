/*
 * Backs each MIDlet with one fixed-size Swing window, kept in a static map so that repeated
 * getDisplay calls for the same MIDlet return the same frame. setCurrent swaps what the window
 * shows: it unlinks the old Displayable's display, key listener and panel, then adds the new panel
 * at 240x320, packs, shows and centres the window, and sends keys and focus to it. Closing the
 * window calls the MIDlet's destroyApp, and an exception thrown there ends the process with status
 * 1.
 */
package javax.microedition.lcdui;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.midlet.MIDlet;
import javax.swing.JFrame;

public class Display extends JFrame {
    private static Map<MIDlet, Display> displays = new HashMap<>();

    private MIDlet midlet;
    private Displayable current = null;

    private Display(MIDlet m) {
        super("RPG");
        midlet = m;
        setResizable(false);
        // Disposing only closes this frame; the process keeps running unless destroyApp or other
        // code ends it.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent ev) {
                try {
                    midlet.destroyApp(false);
                } catch (Exception e) {
                    e.printStackTrace();
                    System.exit(1);
                }
            }
        });
    }

    public static Display getDisplay(MIDlet m) {
        Display d = displays.get(m);
        if (d == null) {
            displays.put(m, d = new Display(m));
        }
        return d;
    }

    public void setCurrent(Displayable displayable) {
        if (current != null) {
            current.setDisplay(null);
            removeKeyListener(current);
            // The old panel must come off before the new one is added, or both would sit in the
            // frame's content area.
            remove(current.getContent());
        }

        if (displayable != null) {
            // The panel's own size is overridden, so every screen gets the same 240x320 area
            // whatever it draws.
            displayable.getContent().setPreferredSize(new Dimension(240,320));
            add(displayable.getContent());
        }
        // Passing null leaves an empty window that stays visible with its last size.
        current = displayable;

        if (current != null) {
            current.setDisplay(this);
            pack();
            setVisible(true); // only once packed: shown empty, the window could keep its first size of 1x1
            setLocationRelativeTo(null);
            addKeyListener(current);
            // Focus goes to the panel so that the key listener it registered on itself in
            // Displayable's constructor also gets keys.
            current.content.requestFocus();
        }
    }
    public Displayable getCurrent() {
        return current;
    }
}
