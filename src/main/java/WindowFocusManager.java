/*
 * Tracks named application windows in a static map and keeps up to ten names in most-recent-first
 * order for passing focus between windows. Every operation goes through dispatchCommand, which is
 * synchronized on the class, so map and list change under one lock. Constructing an instance
 * replaces the map, dropping earlier registrations, and registers the main window as "Main".
 * removeFrame, getFrame and markFocused do nothing, or return null, while the map is unset.
 */
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;

final class WindowFocusManager {

    static HashMap frames;
    /**
     * Slot 0 is the most recently focused name; slots may hold null.
     */
    private static String[] recentFrames = new String[10];
    /**
     * Result of command 6, read by isAnyFrameFocused after the call.
     */
    private static boolean focusFound = false;
    
    public WindowFocusManager(DataWindow main) {
        frames = new HashMap();
        registerFrame("Main", main);
    }
    
    /**
     * Registering also marks the window as most recent; the same name again replaces the earlier
     * window in the map.
     */
    public final void registerFrame(String name, Object frame) {
        if(frames != null)
            dispatchCommand(name, frame, 0);
        markFocused(name);
    }

    
    public static void removeFrame(String name) {
        if(frames != null) {
            dispatchCommand(name,null, 2);
        }
    }
    
    public static DataWindow getFrame(String type) {
        if(frames != null) {
            return dispatchCommand(type, null, 1);
        }
        return null;
    }
    
    public static void markFocused(String frameName) {
        if(frames != null)
            dispatchCommand(frameName, null, 4);
    }
    
    public static void notifyAllLostFocus() {
        dispatchCommand(null, null, 3);
    }
    
    public static boolean isAnyFrameFocused() {
        dispatchCommand(null, null, 6);
        return focusFound;
    }
    
    // Commands: 0 register, 1 get, 2 remove, 3 notify all lost focus,
    // 4 save focus order, 5 restore focus, 6 check whether any frame has focus
    static synchronized DataWindow dispatchCommand(String option, Object frame, int command) {
        try {
            // The iterator is created for every command but walked only by commands 3 and 6; a
            // ConcurrentModificationException is caught below and the call returns null.
            Iterator iterator = frames.keySet().iterator();
            switch(command) {
                case 0:
                    frames.put(option, frame);
                    break;
                case 2:
                    frames.remove(option);
                    
                    // When the removed name is the same String object as slot 0 and a second name
                    // exists, that window is told it gained focus; every slot holding the name is
                    // then cleared, leaving gaps that command 4 closes.
                    if(recentFrames[0] == option && recentFrames[1] != null) {
                        ((DataWindow)frames.get(recentFrames[1])).gainedFocus();
                    }
                    for (int i = 0; i < 10; i++)
                        if (recentFrames[i] != null && recentFrames[i].equals(option))
                            recentFrames[i] = null;
                    break;
                case 1:
                    // null when no window is registered under the name.
                    return (DataWindow)(frames.get(option));
                case 3:
                    DataWindow w;
                    {
                        while (iterator.hasNext()) {
                            String key = (String)iterator.next();
                            if((w = ((DataWindow)frames.get(key))) != null) {
                                w.lostFocus();
                            }
                        }
                    }
                    break;
                case 4:
                    
                    // Example with B, A, C in slots 0 to 2 and A marked: the shift gives B, B,
                    // null, C because A is cleared where it lands, slot 0 becomes A, and the
                    // compaction below gives A, B, C. A name already in slot 0 is only written
                    // there again.
                    if (option == null)
                        break;
                    
                        // Move all one place down, dropping the name wherever it appeared before
                        boolean isMove = false;
                        if (recentFrames[0] == null)
                            isMove = true;
                        else if (!recentFrames[0].equals(option)) {
                            isMove = true;
                        }
                        if (isMove) {
                            // The oldest of ten names falls off the end.
                            for (int i = 9; i > 0; i--) {
                                recentFrames[i] = recentFrames[i-1];
                                if (recentFrames[i] != null && recentFrames[i].equals(option)) {
                                    recentFrames[i] = null;
                                }
                            }
                        }
                        recentFrames[0] = option;
                        // Clears later duplicates among slots 1 to 9.
                        for (int i = 1; i < 9; i++)
                            for (int j = i+1; j < 10; j++)
                                if (recentFrames[j] != null && recentFrames[i] != null)
                                    if (recentFrames[j].equals(recentFrames[i]))
                                        recentFrames[j] = null;
                        // For each empty slot the later names move up one place.
                        for (int i = 1; i < 9; i++)
                            if (recentFrames[i] == null)
                                for (int j = i+1; j < 10; j++)
                                    recentFrames[j-1] = recentFrames[j];
                    break;
                    
                case 5:
                    DataWindow gainedFocusArg = null;
                    // Goes from oldest to newest, bringing visible windows to the front so the
                    // most recent ends on top; the window for the newest listed name, looked up
                    // last, then gets focus if it is registered and visible.
                    for (int i = 9; i >= 0; i--) {
                        if (recentFrames[i] != null) {
                            if ( (gainedFocusArg = ((DataWindow)frames.get(recentFrames[i]))) != null) {
                                if (gainedFocusArg.isVisible())
                                    gainedFocusArg.toFront();
                            }
                        }
                    }
                    if (gainedFocusArg != null && gainedFocusArg.isVisible()) {
                        gainedFocusArg.gainedFocus();
                        gainedFocusArg.setDoIHaveFocus(true);
                    }
                    break;
                case 6:
                    DataWindow candidate;
                    {
                            // Cleared first so a result from an earlier check is not reused; the
                            // scan stops at the first window reporting focus.
                            WindowFocusManager.focusFound = false;
                            while (iterator.hasNext()) {
                                String key = (String)iterator.next();
                                if((candidate = (DataWindow)(frames.get(key))) == null)
                                    continue;

                                if (candidate.doIHaveFocus() == true) {
                                    WindowFocusManager.focusFound = true;
                                    break;
                                }
                            }
                            break;
                    }
                default:
                    break;
                
            }
        }
        catch (ConcurrentModificationException ex) { }
        return null;
    }
}
