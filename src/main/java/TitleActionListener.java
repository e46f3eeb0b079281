/*
 * When its action fires, copies the first text area into the printer's body text and the second
 * into its title, then empties and disposes the dialog. PlotPrinter.print reads both fields when
 * the page is printed.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class TitleActionListener implements ActionListener {

    @Override
    public final void actionPerformed(ActionEvent actionevent)
    {
        printer.text = titleField.getText();
        printer.title = textField.getText();
        dialog.removeAll();
        dialog.dispose();
    }

    private PlotPrinter printer;
    private final WrappedTextArea titleField;
    private final WrappedTextArea textField;
    private final GridDialog dialog;

    TitleActionListener(PlotPrinter plotprinter, WrappedTextArea wrappedtextarea, WrappedTextArea wrappedtextarea1, GridDialog griddialog)
    {
        printer = plotprinter;
        titleField = wrappedtextarea;
        textField = wrappedtextarea1;
        dialog = griddialog;
    }
}
