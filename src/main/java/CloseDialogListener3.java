/*
 * Close button for a printer's grid dialog. It tells the printer the dialog is closed, then
 * empties and disposes the dialog.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CloseDialogListener3 implements ActionListener {
    private final GridDialog dialog;
    private PlotPrinter printer;

    CloseDialogListener3(final PlotPrinter printer, final GridDialog dialog) {
        this.printer = printer;
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(final ActionEvent actionEvent) {
        // The printer is flagged before the dialog's components are removed.
        this.printer.setDialogClosed(true);
        this.dialog.removeAll();
        this.dialog.dispose();
    }
}
