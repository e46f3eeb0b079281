/**
 * An export option that, when its checkbox is ticked, shows the data binner, recalculates the
 * statistics and writes them to filename + "_stat.txt", leaving any existing file of that name as
 * it is. getSummary states which of the two cases applies, and process returns true on every path.
 */
final class StatsSaveOption extends OptionBase {

    private String checkboxLabel = " Save Statistics";

    @Override
    protected final void initCheckBox() {
        checkBox = createCheckBox(checkboxLabel, "Save statistics as a text file");
    }

    @Override
    public final String getSummary() {
        final String dentTemplate = "  ";
        final String fullTemplate = "Will save statistics in FILENAME_stat.txt\n";
        final String altTemplate = "Statistics not saved.\n";

        if (checkBox.isSelected()) {
            return dentTemplate.concat(fullTemplate);
        }
        return dentTemplate.concat(altTemplate);
    }

    @Override
    public final boolean process(final String filename, final String outFileHint) {
        if (checkBox.isSelected() == false) {
            return true;
        }

        frame.getDataBinner().setVisible(true);
        frame.getDataBinner().calculate(false);
        showLog("Calculated statistics");

        final String statFilename = new StringBuilder().append(filename).append("_stat.txt").toString();

        // An existing statistics file is kept, and the fresh results are not written.
        if (!fileExists(statFilename)) {
            frame.getDataBinner().saveToFile(statFilename);
        }
        return true;
    }
}
