/*
 * Prints a summary page through the owner frame and logs it when the box is checked; otherwise
 * process does nothing. The summary line states only whether printing will happen.
 */
import javax.swing.JCheckBox;

/**
 * Batch option that prints a summary page.
 */

final class PrintOption extends OptionBase {
    private String title = " Print";

	@Override
	protected final void initCheckBox() {
        this.checkBox = this.createCheckBox( this.title,"Print summary page (requires user interaction)" );
    }

    @Override
    public final String getSummary() {
        OptionState os1 = this.state;
        
        JCheckBox cb = this.checkBox;
        String str = "  ";
        String str2 = "Will ";
        String str3 = "print a summary page\n";
        cb.isSelected();
        return cb.isSelected()?str + str2 + str3:str + str2 + "not " + str3;
    }

    @Override
    public final boolean process( String fileSuffix, String filename ) {
        // An unchecked box still returns true, so the option never reports a failure.
        if (!this.checkBox.isSelected()) {
            return true;
        }
        
        // This runs on every call to process while the box is checked.
        this.owner.printThePage( " ", 0 );
        this.showLog( "Printed Summary Page" );
        
        return true;
    }
}
