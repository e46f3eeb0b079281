import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JMenu;

/**
 * Registry of the application's menu bars.
 */

final class MenuRegistry {
    /**
     * Static and shared by all instances; each constructor call replaces it with a new map.
     */
    private static HashMap menus;
    private static int moveIndex = 0;

    public MenuRegistry( Object mainMenu ) {
        // Every new registry drops all menus added before it.
        menus = new HashMap();
        addMenu( "Main", mainMenu );
    }

    /**
     * Calls made before a registry exists are ignored.
     */
    public static void addMenu( String id, Object menu ) {
        // add new menu to registry
        if (menus != null) {
            dispatch( id, menu , 0);
        }
    }
    
    public static DataFrameMenuBar getMainMenu() {
        if (menus == null) {
            return null;
        }
        String key = "Main";
        if (menus != null) {
            return dispatch( key, null, 1 );
        }
        
        return null;
    }
    
    public static void updateMenus() {
        // updates the window menu in each menu
        dispatch( null, null, 3 );
    }
    
    public static void toggleLabels() {
        // toggles the mask item label in every menu
        dispatch( null, null,  4 );
    }
    
    public static void removeMenu( String id ) {
        dispatch( id, null, 2 );
    }
    
    public static void moveToFront( String newItem ) {
        // moves the specified item to the front of the recent files list
        dispatch( newItem, null, 5 );
    }
    
    /**
     * moveIndex is a static field read by dispatch, so it must be set before the call.
     */
    public static void selectItem( String newItem, int index ) {
        moveIndex = index;
        dispatch( newItem, null, 6 );
    }
    
    // modes: 0=add menu, 1=get menu, 2=remove menu, 3=update windows menus, 4=toggle mask item labels,
    // 5=move item to top of recent list, 6=set recent item at moveIndex
    private static synchronized DataFrameMenuBar dispatch( String key, Object menu, int mode ) {
        try {
        	
        	DataFrameMenuBar bar = null;
            JMenu windowMenu = null;
            Iterator it = null;
            // Modes above 2 walk every menu, and mode 3 also takes the main menu's window menu.
            if (mode > 2) {
                // if any of the menus need to be updated :D
                String mainMenu = "Main";
                if ( ( bar = (DataFrameMenuBar)menus.get( mainMenu ) ) != null) {
                    windowMenu = bar.windowsMenu;
                }
                it = menus.keySet().iterator();
            }
            String name = "";

            switch (mode) {
                case 0 : {  
                    // add new menu to registry
                    name = key;
                    menus.put( name, menu );
                } break;
                case 1 : {
                    // return requested menu
                    name = key;
                    return (DataFrameMenuBar)menus.get( name );
                }
                case 2 : {  
                    // remove a menu from registry
                    name = key;
                    menus.remove( name  );
                } break;
                // The main menu's Windows menu is the source copied into the others.
                case 3 : {  // update the Windows menu of every menu except the main one
                    for(;it.hasNext();) {
                        name = (String)it.next();
                        if (!name.equals( "Main" ) ) {
                             ((DataFrameMenuBar)menus.get( name )).updateWindowsMenu( windowMenu );
                        }
                    }
                } break;
                case 4 : { // toggle the mask item label
                    
                    for(;it.hasNext();) {
                    	name = (String)it.next();
                        bar = (DataFrameMenuBar)menus.get( name );
                        // The label shows the next action, so it flips with the flag.
                        if (bar.masksVisible) {
                            bar.maskItem.setText( bar.showMasksText );
                        } else {
                            bar.maskItem.setText( bar.hideMasksText );
                        }
                        bar.masksVisible = !bar.masksVisible;
                    }
                } break;
                case 5 : { // Add an item to the recent files list, bumping other items down
                    String newItem = "";
                    bar = null;
                    // Slots 0 to 4: five recent files per menu.
                    int startAt = 4;
                    for(;it.hasNext();) {
                         name = (String)it.next();
                         bar = (DataFrameMenuBar)menus.get( name );
                        
                         newItem = key;  // name of new item
                         startAt = 4;
                        
                        
                        // simple algorithm to bubble the newest item to the top
                        for (int i = 0; i <= startAt; i++) {
                            // If the item is already listed, only the entries above it shift;
                            // otherwise the last slot is dropped.
                            if ( newItem.equals( bar.recentFiles[ i ].text )) {
                                startAt = i;
                            }
                        }
                        int ctr;
                        LabeledMenuItem current, 
                        				previous;
                        // Each entry takes the text of the one above, from startAt up to slot 1.
                        for (ctr = startAt; ctr > 0; ctr--) {
                            current = bar.recentFiles[ ctr ];
                            previous = bar.recentFiles[ ctr - 1 ];
                            current.updateLabel( previous.text );
                        }
                        // put the new item at the top
                        current = bar.recentFiles[ ctr ];
                        current.updateLabel( newItem );
                    }
                } break;
                case 6 : {  	// set the recent item at moveIndex
                    while( it.hasNext() ) {
                        name = (String)it.next();
                        bar = (DataFrameMenuBar)menus.get( name );
                        int i = moveIndex;
                        // An index outside 0 to 4 is ignored.
                        if ( (i >=0) && (i < 5) ) {
                            bar.recentFiles[ i ].updateLabel( key );
                        }
                    }
                } break;
            }
        }catch (ConcurrentModificationException cme) {
            ;
        }
        
        return null;
    }

}
