/*
 * On the dialog's action, sets the application locale to the entry of locales at the combo box's
 * selected index, so the array must line up with the box's items. The dialog is then emptied and
 * disposed.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

final class LocaleSelectionListener implements ActionListener {
    private LocaleManager localeManager;
    private final Locale[] locales;
    private final ValueComboBox languageBox;
    private final GridDialog dialog;

    LocaleSelectionListener(LocaleManager localeManager, Locale[] locales, 
               ValueComboBox languageBox, GridDialog parent) {
               this.localeManager = localeManager;
               this.locales = locales;
               this.languageBox = languageBox;
               this.dialog = parent;
    }
    
    @Override
    public final void actionPerformed(ActionEvent e) {

        // With nothing selected the index is -1 and the array access throws.
        LocaleManager.setCurrentLocale(locales[languageBox.getSelectedIndex()]); 


        dialog.removeAll();
        dialog.dispose();
    }
}
