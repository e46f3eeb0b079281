/**
 * Offers a checkbox for saving the plot as an image file, then describes or performs that save for
 * each input. getSummary unchecks the box when no plot was performed, and otherwise reads the
 * image format and suffix from PlotPanel2. process uses those stored values, so it relies on an
 * earlier getSummary call made with the box checked and a plot performed. process does nothing
 * when unchecked, saves only when fileExists reports false for the target name, and returns true
 * in every case. The target name is the base name, then _plot_img, then the suffix.
 */
final class SavePlotImageOption
    extends OptionBase
{
    //   " Save Plot Image" checkbox and its name.
    //
    private String menuLabel = " Save Plot Image", format, suffix;

    @Override
    protected final void initCheckBox()
    {
        checkBox = createCheckBox(menuLabel,
                "Save plotted data as an image file");
    }

    @Override
    public final String getSummary()
    {
        String text = "  ";
        PlotPanel2 plotImage = frame.getPlotImagePanel();
        if (!checkBox.isSelected())
        {
            text = text.concat("Plot image not saved.\n");
        }
        else
        {
            if (! state.plotPerformed)
            {
                text = text.concat("Plot not performed so plot image ");
                text = text.concat("not saved.\n");
                checkBox.setSelected(false);
            }
            else
            {
                format = PlotPanel2.getImageFormat();
                suffix = PlotPanel2.getImageSuffix();
                String explain = "Will save each performed plot image as a ";
                explain = explain.concat(format);
                explain = explain.concat("-formatted image file\n  called");
                explain = explain.concat(" FILENAME_plot_img");
                explain = explain.concat(suffix);
                text = text.concat(explain);
                text = text.concat("\n");
            }
        }
        return(text);
    }

    @Override
    public final boolean process(String baseName, String report)
    {
        boolean notSelected = ! checkBox.isSelected();
        if (notSelected)
        {
            return(true);
        }
        PlotPanel2 plotPanel = frame.getPlotImagePanel();
        String fullName = baseName + "_plot_img" + suffix;
        boolean canWrite = true;
        if (!fileExists(fullName))
        {
            frame.setPlotImageVisible(true);
            plotPanel.saveImage(fullName, format);
        }
        return(canWrite);
    }
}
