/*
 * Menu action that makes one given component visible and then tells the owner's main frame, by the
 * stored name, that it was selected. The component and the name are fixed at construction.
 */
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Shows a window and tells the main frame that it was selected.
 */

final class ShowFrameListener implements ActionListener {
    private DataFrameMenuBar owner;
    private final Component target;
    private final String frameName;

    ShowFrameListener( DataFrameMenuBar mb, 
    		Component w, 
    		String name ) {
        this.frameName = name;
        this.owner = mb;
        this.target = w;
    }

    @Override
    public final void actionPerformed( ActionEvent ae ) {
        this.target.setVisible( true );
        this.owner.frame.notifyFrameSelected( this.frameName );
    }
}
