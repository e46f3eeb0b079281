final class StatsSaveOption extends OptionBase {

    private String checkboxLabel = " Save Statistics";

    @Override
    protected final void buildControls() {
        saveStatsBox = addCheckBox(checkboxLabel, "Save statistics as a text file");
    }

    @Override
    public final String getDescription() {
        final String dentTemplate = "  ";
        final String fullTemplate = "Will save statistics in FILENAME_stat.txt\n";
        final String altTemplate = "Statistics not saved.\n";

        if (saveStatsBox.isSelected()) {
            return dentTemplate.concat(fullTemplate);
        }
        return dentTemplate.concat(altTemplate);
    }

    @Override
    public final boolean onFinished(final String filename, final String outFileHint) {
        if (saveStatsBox.isSelected() == false) {
            return true;
        }

        frame.getDataBinner().setVisible(true);
        frame.getDataBinner().calculate(false);
        showLog("Calculated statistics");

        final String statFilename = new StringBuilder().append(filename).append("_stat.txt").toString();

        if (!skipWrite(statFilename)) {
            frame.getDataBinner().saveToFile(statFilename);
        }
        return true;
    }
}
