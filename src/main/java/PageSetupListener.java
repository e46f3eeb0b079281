/*
 * Page Setup action: builds a PlotPrinter, then calls the static PlotPrinter.initPageFormat.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Handles the Page Setup menu item. */
final class PageSetupListener implements ActionListener {
  PageSetupListener(DataFrameMenuBar menu) {}
  @Override
  public final void actionPerformed(ActionEvent e) {
	new PlotPrinter();
	PlotPrinter.initPageFormat();
  }
}
