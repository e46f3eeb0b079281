/**
 * Prints the summary page.
 *
 */
final class PrintSummaryPage extends PrintOptionBase {

    /**
     * Reports the file name suffix for the summary page.
     *
     * @return the suffix, " Summary".
     */
    @Override
    public final String getSuffix () {
        return " Summary";
    }

    /**
     * Returns the summary page description.
     *
     * @return the description, "Print Summary Page".
     */
    @Override
    public final String getPrintTitle () {
        return "Print Summary Page";
    }

    /**
     * Computes the scale factor for the printable controls.
     *
     * @return the 48% scale factor.
     */
    @Override
    protected final double getScale () {
        return 0.48;
    }

    /**
     * Reports whether this page is printable.
     *
     * @return true.
     */
    @Override
    public final boolean isPrintable () {
        return true;
    }

    /**
     * Reports that this report provides the full page.
     *
     * @return true.
     */
    @Override
    public final boolean isFullPage () {
        return true;
    }

    /**
     * Computes the start of the first line of text.
     */
    @Override
    public final void computeTextPosition () {
        // The first line begins about half a line height below the top offset.
        textPosition = (float)(topOffset + 0.52 * lineHeight);
    }

    /**
     * Computes line spacing.
     *
     * @return the line spacing.
     */
    @Override
    public final double getLineSpacing () {
        return 0.4 * lineHeight;
    }

    /**
     * Pads the content to the available height, then adds a fixed
     * margin.
     *
     * @param availableHeight available height.
     */
    @Override
    public final void fitToHeight (double availableHeight) {

        layout ();

        // Padding is added only when the content is shorter; taller content is left as is.
        if (contentHeight () < availableHeight)
            addSpace (0.0,  availableHeight - contentHeight ());

        // A 0.5-inch margin, taking 72 units per inch.
        addSpace (0.0, 0.5 * 72);
    }

    /**
     * Reports that this report can span multiple pages.
     *
     * @return true.
     */
    @Override
    public final boolean isMultiPage () {
        return true;
    }
};
