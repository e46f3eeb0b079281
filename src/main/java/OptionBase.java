import java.io.File;

import javax.swing.JCheckBox;

/**
 * Base of the batch options of Process Multiple Files. Each option supplies up to two check boxes,
 * a summary line and the work done on each file; the options share state only through the
 * OptionState handed to initialize.
 */
abstract class OptionBase extends BatchCommandBase {
    protected dataFrame owner;
    protected OptionState state;
    protected JCheckBox checkBox;
    protected JCheckBox sameFileCheckBox;

    protected abstract void initCheckBox();

    public abstract String getSummary();

    /**
     * Returns false to stop the whole batch.
     */
    public abstract boolean process( String fileSuffix, String filename );

    final void initialize( dataFrame f, OptionState s ) {
        this.owner = f;
        // The inherited frame gets the same frame as owner.
        this.frame = f;
        this.state = s;
        // The check boxes are made last, after owner and state are set, so initCheckBox may use
        // them.
        this.initCheckBox();
    }

    /**
     * 0, 1 or 2: one row for each check box the option made; either box may be null.
     */
    final int getRowCount() {
        int rows = 0;
        if (this.checkBox != null) rows++;
        if (this.sameFileCheckBox != null) rows++;
        return rows;
    }

    final JCheckBox getPrimaryBox() {
        return this.checkBox;
    }

    final JCheckBox getSecondaryBox() {
        return this.sameFileCheckBox;
    }

    protected final JCheckBox createCheckBox( String label, String toolTip ) {
        // Every box starts unchecked.
        JCheckBox cb = new JCheckBox( label, false );
        cb.setFont( FontSet.plainFontSmall );
        cb.setToolTipText( toolTip );
        return cb;
    }

    /**
     * True when the file is already there; the caller then skips the write, so no file is
     * overwritten.
     */
    protected final boolean fileExists( String path ) {
        if (new File( path ).exists()) {
            this.showRedLog( path + " exists, not overwritten" );
            return true;
        }
        return false;
    }

    @Override
    void cleanup() {
    }
}
