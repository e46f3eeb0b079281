/** <p>FunctionFitter reads mask command lines into a fixed-size array of
 *  overlays and commits the finished array to the session data.</p>
 */
final class FunctionFitter extends MaskEditor {
    /** Functions supported */
    private ImageOverlay functions[];

    /** Initializes the editor.  The number of layers is kept between 4 and
     *  32000; the default masks are copied into the start of the array.
     * @param maxLayers the maximum number of masks that can be included in sqData
     * @param sqData the WaxsSession object that will interpret this FunctionFitter
     * @param frameRoot the frame that owns this editor
     */
    public final void initialize(int maxLayers, WaxsSession sqData,
            dataFrame frameRoot) {
        frame = frameRoot;
        this.sqData = sqData;
        // The layer count is clamped to 4..32000, so a request of 2 gives 4 slots and one of 40000
        // gives 32000.
        int maxTotal = maxLayers;
        if (maxTotal < 4) {
            maxTotal = 4;
        }
        if (maxTotal > 32000) {
            maxTotal = 32000;
        }
        // The default masks must exist before they are copied in, and the copy assumes there are
        // no more of them than slots.
        createDefaultMasks(sqData);
        // Slots past the default masks stay null until a command line fills them, and
        // commitFunctions refuses while any slot is null.
        functions = new ImageOverlay[maxTotal];
        for (int iter = 0; iter < masks.length; iter++) {
            functions[iter] = masks[iter];
        }
    }

    /** Parses one command line: the mask kind, the layer index and the
     *  numeric parameters of the mask.
     * @param dataPoints the tokens of the line
     * @param numPoints the number of tokens in the line
     * @return true if this was the expected format
     */
    public final boolean runCommand(String[] dataPoints, int numPoints) {
        if (dataPoints == null) {
            return false;
        }
        // A line needs at least the mask kind at index 1 and the layer index at index 2; the
        // command word at index 0 is not read here.
        if (numPoints < 3) {
            return false;
        }
        if (functions == null) {
            return false;
        }
        // The array is only ever built with at least 4 slots, so a shorter one means initialize
        // did not run normally.
        if (functions.length < 4) {
            return false;
        }
        String tok = new String(dataPoints[1]);
        // Tokens from index 3 on are mask parameters; a line of 7 tokens gives 4 parameters, and a
        // 3-token line gives an empty array.
        int lineSize = numPoints - 3;
        if (lineSize > 32000) {
            lineSize = 32000;
        }
        double inputs[] = new double[lineSize]; // params of function
        NumberFormatter detailFormat = new NumberFormatter(5);
        try {
            parsedCount = detailFormat.parseInteger(dataPoints[2]);
            // An out-of-range layer index is pinned to the nearest valid slot rather than
            // rejected, so -2 becomes 0 and 99 with 8 slots becomes 7.
            if (parsedCount < 0) {
                parsedCount = 0;
            }
            if (parsedCount >= functions.length) {
                parsedCount = functions.length - 1;
            }
            for (int dex = 0; dex < lineSize; dex++) {
                inputs[dex] = detailFormat.parseNumber(dataPoints[dex + 3]);
            }
        } catch (NumberFormatException exc) {
            return false;
        }
        if (!parseMaskLine(tok, inputs, functions, sqData.getSize())) {
            return false;
        }
        return true;
    }

    /** Passes the collected functions to the session data, provided that
     *  every layer has been filled.
     * @return true if this function has succeeded
     */
    public final boolean commitFunctions() {
        if (functions == null) {
            return false;
        }
        // Nothing is handed over until every slot holds a mask, so a partly built set never
        // reaches the session.
        for (int iter = 0; iter < functions.length; iter++) {
            if (functions[iter] == null) {
                return false;
            }
        }
        sqData.setLayers(functions);
        return true;
    }

    /** Drops the masks, the session data and the frame, so they can be collected.
     */
    public final void dispose() {
        functions = null;
        sqData = null;
        frame = null;
    }

    }
