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
    public final String getLabel () {
        return " Summary";
    }

    /**
     * Returns the summary page description.
     *
     * @return the description, "Print Summary Page".
     */
    @Override
    public final String getExtraInfo () {
        return "Print Summary Page";
    }

    /**
     * Computes the scale factor for the printable controls.
     *
     * @return the 48% scale factor.
     */
    @Override
    protected final double getScaleFactor () {
        return 0.48;
    }

    /**
     * Reports whether this page is printable.
     *
     * @return true.
     */
    @Override
    public final boolean isAvailable () {
        return true;
    }

    /**
     * Reports that this report provides the full page.
     *
     * @return true.
     */
    @Override
    public final boolean isLocked () {
        return true;
    }

    /**
     * Computes the start of the first line of text.
     */
    @Override
    public final void refresh () {
        // The text begins right of the image, at 52% of the usable width from the left margin.
        currentX = (float)(minX + 0.52 * usableWidth);
    }

    /**
     * Computes the width of the text column.
     *
     * @return the text width.
     */
    @Override
    public final double getFactor () {
        return 0.4 * usableWidth;
    }

    /**
     * Pads the content to the available height, then adds a fixed
     * margin.
     *
     * @param availableHeight available height.
     */
    @Override
    public final void setFactor (double availableHeight) {

        resetX ();

        // Padding is added only when the content is shorter; taller content is left as is.
        if (getCurrentY () < availableHeight)
            moveBy (0.0,  availableHeight - getCurrentY ());

        // A 0.5-inch margin, taking 72 units per inch.
        moveBy (0.0, 0.5 * 72);
    }

    /**
     * Reports that this report can span multiple pages.
     *
     * @return true.
     */
    @Override
    public final boolean isReady () {
        return true;
    }
};
