/*
 * Menu action that opens the HTML help page for a data file format, chosen by the text of the
 * clicked menu item, in a help window.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

final class DataFormatInfoListener implements ActionListener {

	/*--------------------------------------------------------------------
	 * Reference to the "parent"
	 *-------------------------------------------------------------------- */
	private DataFrameMenuBar	menuBar;



	DataFormatInfoListener(DataFrameMenuBar menuBar) {
		this.menuBar = menuBar;
	}



	/*--------------------------------------------------------------------
	 * Respond
	 *-------------------------------------------------------------------- */
   @Override
   public final void actionPerformed(ActionEvent ae) {
      String      menuName;   // Format name
      ImageFileReader reader;    // Reader for that format, if any
      
      
      // The event source must be a JMenuItem; any other source makes this cast throw
      // ClassCastException.
      menuName = ((JMenuItem) ae.getSource()).getText();
      // The item text goes to createReader; when a reader comes back, its formatInfoFile result,
      // turned into a String, names the page under /resources/html/, otherwise ds_fm_unknown.html
      // is loaded from the classpath instead.
      new HelpWindowManager(menuBar.frame).showPage("Data File Format Information", getClass().getResource(
    		    "/resources/html/" + ((reader = menuBar.frame.getSqData().createReader(menuName)) != null ? new String(reader.formatInfoFile()) : "ds_fm_unknown.html")), true);
   }
	
}
