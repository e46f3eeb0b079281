/*
 * Program entry. The constructor does all startup and never returns, because it ends in a polling
 * loop on the main thread. It installs an optional Mac handler by reflection, sets the system look
 * and feel, opens each argument file (or one with no file), and starts a 10 second timer. It then
 * sleeps 25, 50 or 100 ms depending on idleTicks and calls checkFlags on each non-null frame.
 * resetIdle and setIdleMedium let other code move polling back to a faster step.
 */
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class dataSqueeze {
    dataFrame[] frames = new dataFrame[1];
    dataSqueeze config = this;

    private dataSqueeze(String[] args) {
        if (isMacOs()) {
            try {
                // Loaded by name so the class only has to exist on a Mac; any caught failure
                // leaves no handler, and startup goes on.
                Class concreteHandler = Class.forName("SpecialMacHandler");
                MacHandlerHost hook = (MacHandlerHost) concreteHandler.newInstance();
                hook.squeezer = this;
            } catch (ClassNotFoundException e) {
            } catch (NullPointerException e) {
            } catch (IllegalAccessException e) {
            } catch (InstantiationException e) {
            }
        }


        try {
            // If this fails, the default look and feel stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (UnsupportedLookAndFeelException e) {
        } catch (ClassNotFoundException e) {
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }

        TimerListener tl = new TimerListener(this);
        if (args.length <= 0) {
            openFile(null, false);
        }

        for (int i = 0; i < args.length; i++) {
            String fname = args[i];
            // On Linux, a name not starting with '/' is joined to the working directory.
            if ((System.getProperty("os.name").equals("Linux")) && (fname.charAt(0) != '/')) {
                fname = System.getProperty("user.dir") + "/" + fname;
            }
            openFile(fname, false);
        }


        new Timer(10000, tl).start();

        // poll the frames, more slowly the longer the program has been idle
        int refreshRate;
        for (;;) {
            try {
                refreshRate = 100;
                // idleTicks below 2400 gives 25 ms, 2400 to 7199 gives 50 ms, and 7200 or more
                // gives 100 ms. At 25 ms the first stage lasts about 60 s, and the second about
                // 240 s more. The count stops at 7300.
                if (idleTicks < 7200) {
                    refreshRate = 50;
                }
                if (idleTicks < 2400) {
                    refreshRate = 25;
                }
                if (idleTicks < 7300) {
                    idleTicks++;
                }
                Thread.sleep(refreshRate);
            } catch (InterruptedException e) {
            }
            for (int i = 0; i < frames.length; i++) {
                if (frames[i] != null) {
                    frames[i].checkFlags();
                }
            }
        }
    }
    /**
     * Static, so the counter is shared by the loop and the static setters.
     */
    private static int idleTicks = 0;

    public static void resetIdle() {
        idleTicks = 0;
    }

    public static void setIdleMedium() {
        // Jumps straight to the 50 ms stage.
        idleTicks = 2400;
    }

    void openFile(String filename, boolean asSASI) {
        OpenFileTask task = new OpenFileTask(this, filename, false);

        try {
            // Runs the task on the Swing event thread and blocks until it finishes; interruption
            // or a task exception is ignored.
            SwingUtilities.invokeAndWait(task);
        } catch (InterruptedException e) {
        } catch (InvocationTargetException e) {
        }
    }

    /**
     * Cleans up and hides the frame in slot n, then clears the slot.
     */
    void quitApp2(int n) {
        // Runs on the calling thread, not through the Swing event queue.
        new ExitRunnable(this, n).run();
    }

    public final void quit(boolean confirm) {
        boolean haveConfirmed = !confirm;
        for (int i = 0; i < frames.length; i++) {
            if (frames[i] != null) {
                // With confirm set, only the first non-null frame is asked. Declining returns
                // before any frame is cleaned up, and once one answer is given the rest are
                // cleaned without asking.
                if ((haveConfirmed == false) && (frames[i].confirmSaveSettings("About to Quit") == false)) {
                    return;
                }
                haveConfirmed = true;
                frames[i].cleanup();
            }
        }
        System.exit(0);
    }

    public static boolean isMacOs() {
        // Exact match on the os.name property.
        return (System.getProperty("os.name").equals("Mac OS X"));
    }

    public static void main(String[] args) {
        new dataSqueeze(args);
    }
}
