/*
 * Menu action that opens a help window on the owner's frame. It shows the stored title with a page
 * found on the classpath under /resources/html/ plus the resource name; getResource gives null if
 * that page is absent.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Opens a bundled HTML help page.
 */

final class ShowHtmlListener implements ActionListener {
    private DataFrameMenuBar owner;
    private final String title, resourceName;

    ShowHtmlListener( DataFrameMenuBar mb, 
    		String title, 
    		String resource ) {
        this.owner = mb;
        this.title = title;
        this.resourceName = resource;
    }

    @Override
    public final void actionPerformed( ActionEvent ae ) {
        ( new HelpWindowManager( this.owner.frame ) ).showPage( this.title, this.getClass().getResource( "/resources/html/" + this.resourceName ), false );
    }
    
}
