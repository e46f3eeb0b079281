/*
 * Menu action that builds a scaled copy of the image panel at the appearance panel's scale and
 * syncs it so it holds the current image. It saves the copy through the session's file helper
 * under the open file's name, logs the result and closes the scaler.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Saves the scaled false color image of the open data.
 */

final class SaveDataListener implements ActionListener {
    private DataFrameMenuBar owner;

    SaveDataListener( DataFrameMenuBar mb ) {
        this.owner = mb;
    }

    @Override
    public final void actionPerformed( ActionEvent ae ) {
        ScaledImagePanel scaler = new ScaledImagePanel( this.owner.frame, 
        		null, 
        		this.owner.frame.getAppearancePanel().getScale() );
        scaler.syncWithImagePanel();
        String showLog = scaler.saveImage( this.owner.frame.getSqFile(), this.owner.frame.getSqData().getFileName() );
        this.owner.showLog( showLog );
        scaler.close();
    }
}
