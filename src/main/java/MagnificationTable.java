/**
 * Lookup table for display magnification.
 *
 */
public final class MagnificationTable {

    /**
     * The available magnification values, selectable from the
     * zoom combo box.
     */
    private static final int [] magnifications =
    {
        -1, 1, 2, 4, 8, 16, 32
    };

    /** The magnifications values. */
    private static final double [] magnificationValues =
    {
        0.5, 1.0, 2.0, 4.0, 8.0, 16.0, 32.0
    };

    /**
     * Creates the magnification combo box.
     *
     * @return the new combo box.
     */
    public static ValueComboBox createMagnificationBox() {

        // make the combo box
        ValueComboBox magnificationBox = new ValueComboBox ();

        int i;
        for (i = 0; i < magnifications.length; ++i)
            magnificationBox.addItem (
                    "Magnification = " + magnificationValues [i]);


        // Index 1 is code 1, magnification 1.0, which is also the fallback used by
        // indexOfMagnification.
        magnificationBox.setSelectedIndex (1);
        magnificationBox.setMaxVisibleRows (magnifications.length);

        return magnificationBox;
    }

    /**
     * Reports the length of the magnification table.
     *
     * @return the length.
     */
    public static int magnificationCount () {
        return magnifications.length;
    }

    /**
     * Looks up the index of mag in the magnifications array.
     *
     * @param mag   magnification value.
     * @return its array index, or 1 if not found.
     */
    public static int indexOfMagnification (final int mag) {
        int i;
        for (i = 0; i < magnifications.length; ++i)
        {
            if (mag == magnifications [i])
                return i;
        }

        // An unknown code maps to index 1, the 1.0 entry, not to an error value.
        return 1;
    }

    /**
     * Encodes an array index as a zoom factor.
     *
     * @param zoomIndex zoom index
     * @return the zoom factor, or 0 if zoomIndex is out of range
     */
    public static int getMagnification (final int zoomIndex) {
        if (zoomIndex < 0 || zoomIndex >= magnifications.length)
            return 0;
        return magnifications [zoomIndex];
    }

    /**
     * Gets a magnitude factor for a magnification value.
     *
     * @param mag   magnification value.
     * @return the magnitude, or 1.0 if not found.
     */
    public static double getMagnificationFactor (final int mag) {
        int i;
        for (i = 0; i < magnifications.length; ++i)
        {
            if (mag == magnifications [i])
                return magnificationValues [i];
        }

        return 1.0;
    }

    /**
     * Reports whether this value is one of the magnifications.
     *
     * @param x the value to validate
     * @return true if x is a legal magnification.
     */
    public static boolean isMagnification (final int x) {
        int i;
        for (i = 0; i < magnifications.length; ++i)
        {
            if (x == magnifications [i])
                return true;
        }

        return false;
    }

    /**
     * Describes the set of allowed magnification values.
     *
     * @return the description.
     */
    public static String zoomChoicesText () {
        // Starts with a comma, so it is meant to be appended to an existing message; the result
        // lists "-1, 1, 2, ... 32".
        String message = ", zoom value must be";

        int i;
        for (i = 0; i < magnifications.length; ++i) {
            message += " " + magnifications [i];
            if (i < (magnifications.length - 1))
                message += ",";
        }

        return message;
    }
}
