/**
 * Prints the plot alone, below the title, with no image and no text.
 *
 */
final class PrintDataOption extends PrintOptionBase {

    /**
     * Reports the file name suffix for the plot page.
     *
     * @return the suffix, " Plot".
     */
    @Override
    public final String getLabel () {
        // The leading space separates the suffix from the file name.
        return " Plot";
    }

    /**
     * Returns the plot page description.
     *
     * @return the description, "Print Plot Only".
     */
    @Override
    protected final String getExtraInfo () {
        return "Print Plot Only";
    }

    /**
     * No image is printed, so the image takes no space.
     *
     * @return 0.
     */
    @Override
    protected final double getScaleFactor () {
        return 0;
    }

    /**
     * Reports whether the image is printed.
     *
     * @return false.
     */
    @Override
    public final boolean isAvailable () {
        return false;
    }

    /**
     * Reports whether the text is printed.
     *
     * @return false.
     */
    @Override
    public final boolean isLocked () {
        return false;
    }

    /**
     * No text is printed, so the text position is left as is.
     */
    @Override
    public final void refresh () {
    }

    /**
     * No text is printed, so the text column has no width.
     *
     * @return 0.
     */
    @Override
    public final double getFactor () {
        return 0;
    }

    /**
     * The plot starts at the left margin, right below the title.
     *
     * @param availableHeight not used.
     */
    @Override
    public final void setFactor (double availableHeight) {
        // Only the x position is reset, so the plot starts at the left margin whatever height is
        // passed in.
        resetX ();
    }

    /**
     * Reports that the plot is printed.
     *
     * @return true.
     */
    @Override
    public final boolean isReady () {
        return true;
    }
}
