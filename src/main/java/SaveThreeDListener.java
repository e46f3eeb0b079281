/*
 * Menu action that asks the owning menu bar's frame to save its 3D image.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Saves the 3D image.
 */

final class SaveThreeDListener implements ActionListener {
    private DataFrameMenuBar owner;

    SaveThreeDListener( DataFrameMenuBar mb ) {
        this.owner = mb;
    }

    @Override
    public final void actionPerformed( ActionEvent ae ) {
        this.owner.frame.saveThreeDImage();
    }
}
