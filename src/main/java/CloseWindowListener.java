/*
 * Window-closing handler for a printer's grid dialog. Like the close button, it flags the
 * printer's dialog as closed and then empties and disposes the dialog.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class CloseWindowListener extends WindowAdapter {
    private final GridDialog dialog;
    private PlotPrinter printer;

    CloseWindowListener(final PlotPrinter printer, final GridDialog dialog) {
        this.printer = printer;
        this.dialog = dialog;
    }

    @Override
    public final void windowClosing(final WindowEvent windowEvent) {
        // This runs when the window itself is being closed, not when a button is pressed.
        this.printer.setDialogClosed(true);
        this.dialog.removeAll();
        this.dialog.dispose();
    }
}
