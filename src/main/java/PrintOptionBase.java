import java.awt.print.PageFormat;

/**
 * Base of the print options; the instance methods delegate to the option
 * chosen in the combo box
 */
class PrintOptionBase {

	/**
	 * The combo box entries follow this order, so entry i matches case i in createOption.
	 */
	private static final int[] optionIndices = { 0, 1, 2 };
	private static ValueComboBox selector = null;

	// print resolution
	private static float res_x = 72;
	private static float res_y = 72;

	protected static float minX = 0; // min x we can advance to

	private static float minY = 0;
	protected static float usableWidth = 0;
	private static float usableHeight = 0;
	private static float remainingHeight = 0;
	// current x and y
	protected static float currentX = 0;

	private static float currentY = 0;


	/**
	 * Any index other than 1 or 2 falls through to the summary page.
	 */
	private static PrintOptionBase createOption(int option) {
		switch (option) {
		case 0:
		default:
			return new PrintSummaryPage();

		case 1:
			return new PrintImageOption();

		case 2:
			return new PrintDataOption();

		}
	}

	/**
	 * A new option object is built on every call. Before the combo box exists, option 0 is used.
	 */
	private static PrintOptionBase currentOption() {
		int option = 0;
		if (selector != null) {
			option = selector.getSelectedIndex();
		}
		return createOption(option);
	}

	/**
	 * Gets the comboBox for this specific class
	 * 
	 * @return The comboBox value
	 */
	public static ValueComboBox createOptionsPanel() {
		populateComboBox();
		return selector;
	}

	private static void populateComboBox() {
		// The combo box is built only once, on first use, and is shared by all instances.
		if (selector == null) {
			selector = new ValueComboBox();
			for (int i = 0; i < optionIndices.length; i++) {
				selector.addItem(createOption(i).getExtraInfo());
			}
		}
	}

	/**
	 * Sets the selectedOption attribute of the PrintOptionBase class
	 * 
	 * @param option
	 *          The new selectedOption value
	 */
	public static void applyOptions(int option) {
		populateComboBox();
		selector.setSelectedIndex(option);
	}

	/**
	 * Gets the label attribute of the PrintOptionBase object
	 * 
	 * @return The label value
	 */
	public String getLabel() {
		// Every delegating method here relies on the subclass overriding it. Otherwise the call
		// repeats on a fresh base instance with no end.
		PrintOptionBase opt = currentOption();
		return opt.getLabel();
	}

	/**
	 * Gets the label of the selected option, as logged after printing
	 * 
	 * @return The label value
	 */
	public String getOptionsText() {
		return getLabel();
	}

	/**
	 * Gets the extraInfo attribute of the PrintOptionBase object
	 * 
	 * @return The extraInfo value
	 */
	protected String getExtraInfo() {
		return "";
	}

	private static float maxOf(float a, float b) {
		return a > b ? a : b;
	}

	private static float minOf(float a, float b) {
		return a < b ? a : b;
	}

	/**
	 * Update a few static values in this class based on the default resolution and
	 * info supplied on the page format
	 * 
	 * @param pf
	 *          pageFormat
	 */
	public final void applyPageFormat(PageFormat pf) {
		res_x = 72;
		res_y = 72;

		// PageFormat uses units of 1/72 inch, so the margin is at least one inch. For example,
		// imageable X 36 gives minX 72.
		minX = maxOf((float) pf.getImageableX(), res_x);
		minY = maxOf((float) pf.getImageableY(), res_y);
		currentX = minX;
		currentY = minY;

		// For a page 612 wide with an imageable width of 540, the usable width is min(540,
		// 612-144) = 468.
		usableWidth = minOf((float) pf.getImageableWidth(), (float) (pf.getWidth() - 2 * res_x));

		usableHeight = minOf((float) pf.getImageableHeight(),
				(float) (pf.getHeight() - 2 * res_y));

		remainingHeight = usableHeight;
	}

	/**
	 * Gets the usableWidth attribute of the PrintOptionBase class
	 * 
	 * @return The usableWidth value
	 */
	public static double getUsableWidth() {
		return usableWidth;
	}

	/**
	 * Gets the remainingHeight attribute of the PrintOptionBase class
	 * 
	 * @return The remainingHeight value
	 */
	public static double getRemainingHeight() {
		return remainingHeight;
	}

	/**
	 * Move the drawing position by the given x and y amounts
	 * 
	 * @param x
	 *          increment to the x coordinate
	 * @param y
	 *          increment to the y coordinate
	 */
	public static void moveBy(double x, double y) {
		currentX += (float) x;
		if (currentX < minX)
			currentX = minX;

		float maxX = minX + usableWidth;
		if (currentX > maxX)
			currentX = maxX;

		currentY += (float) y;
		// From here on, maxX holds the lowest allowed y.
		maxX = minY + usableHeight;

		if (currentY < minY)
			currentY = minY;
		if (currentY > maxX)
			currentY = maxX;

		// This is the space left between the current y and the bottom limit.
		remainingHeight = maxX - currentY;
	}

	/**
	 * Sets the drawing x to the minimum. E.g. after a moveBy
	 */
	public static void resetX() {
		currentX = minX;
	}

	/**
	 * Gets the current drawing x
	 * 
	 * @return The current x value
	 */
	public static float getCurrentX() {
		return currentX;
	}

	/**
	 * Gets the current drawing y
	 * 
	 * @return The current y value
	 */
	public static float getCurrentY() {
		return currentY;
	}


	/**
	 * Gets the scaleFactor attribute of the PrintOptionBase object
	 * 
	 * @return The scaleFactor value
	 */
	protected double getScaleFactor() {
		PrintOptionBase opt = currentOption();
		return opt.getScaleFactor();
	}

	/**
	 * How many pixels we can use
	 * 
	 * @return int
	 */
	public final int getMaxPixels() {
		// The result is the smaller of the two dimensions times the scale. For example, scale 2,
		// remaining height 300 and width 468 give 600.
		return (int) Math.floor(minOf(
				(float) (getScaleFactor() * remainingHeight),
				(float) (getScaleFactor() * usableWidth)));
	}

	/**
	 * Gets the available attribute of the PrintOptionBase object
	 * 
	 * @return The available value
	 */
	public boolean isAvailable() {
		PrintOptionBase opt = currentOption();
		return opt.isAvailable();
	}

	/**
	 * Gets the locked attribute of the PrintOptionBase object
	 * 
	 * @return The locked value
	 */
	public boolean isLocked() {
		PrintOptionBase opt = currentOption();
		return opt.isLocked();
	}


	/**
	 * Refresh the selected option
	 */
	public void refresh() {
		PrintOptionBase opt = currentOption();
		opt.refresh();
	}

	/**
	 * Gets the factor attribute of the PrintOptionBase object
	 * 
	 * @return The factor value
	 */
	public double getFactor() {
		PrintOptionBase opt = currentOption();
		return opt.getFactor();
	}

	/**
	 * Sets the factor attribute of the PrintOptionBase object
	 * 
	 * @param d
	 *          The new factor value
	 */
	public void setFactor(double d) {
		PrintOptionBase opt = currentOption();
		opt.setFactor(d);
	}


	/**
	 * Gets the ready attribute of the PrintOptionBase object
	 * 
	 * @return The ready value
	 */
	public boolean isReady() {
		PrintOptionBase opt = currentOption();
		return opt.isReady();
	}

}
