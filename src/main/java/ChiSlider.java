/**
 * The Chi slider widget.
 *
 */
final class ChiSlider extends SliderBase {

    /** The suffix added to boxes whose min, max values cannot be
     * controlled by the user.
     */
    private String suffix;

    /**
     * Constructor.
     *
     * @param sqWin The main window.
     * @param canvas The window to watch.
     */
    public ChiSlider (final dataFrame sqWin,
                      final LogWindowBase canvas) {
        super (sqWin, canvas);
        // The suffix is put on the min and max labels and replaces their set texts, so only the
        // increment has a set text.
        suffix = " (fixed)";
        // Covers 0 to 360 in steps of 2.5, with the default maximum at 360.
        initialize (sqWin, canvas,
            ID_CHI_TYPE, "Chi",
            0.0, 360.0, 2.5, 360.0,
            "Min" + suffix, maxText + suffix,
            deltaText, suffix, suffix, setIncrementText);

        minField.setReadFont ();
        maxField.setReadFont ();
    }

    /**
     * Dummy override.
     *
     * @param markers The marker set emitting the update.
     * @see ParameterControl#updateFrom
     */
    @Override
    public final void updateFrom (final MarkerSet markers) {
        // Chi ignores markers, so dragging a marker never changes this range.
        return;
    }
}
