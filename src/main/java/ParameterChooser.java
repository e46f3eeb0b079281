import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

/** specialized SqWizard to run calibrate */
public abstract class ParameterChooser extends SqWizard
{
	/** font for labels */
	protected static Font labelFont = FontSet.plainFontMedium;

	/** base string for parameter display, to ensure symmetry */
	protected static String calibrationTitle = "Calibration:  ";

	/** suffix for parameter title */
	private static String beamCenterSuffix = "-value of beam center pixel";

	/** labels for parameters */
	protected static String beamXLabel = "X" + beamCenterSuffix;

	/**
	 * Both beam labels share beamCenterSuffix so the X and Y texts match.
	 */
	protected static String beamYLabel = "Y" + beamCenterSuffix;

	protected static String scaleLabel = "Scale of detector in Q units";

	/**
	 * Leaves setup to a later initialize call.
	 */
	public ParameterChooser() {
	}

	/**
	 * create parameter chooser
	 * @param app dataFrame that owns this object
	 * @param parent calling object
	 * @param persistent set to keep window open between calls
	 * @param c calibration accessor
	 * @param factory Factory with which this wizard was created
	 */
	public ParameterChooser(dataFrame app, SqWizard parent, boolean persistent,
			SqCalib c, WizardFactory factory) {
		initialize(app, parent, persistent, c, factory);
	}

	/**
	 * associate frame with application
	 * @param app dataFrame that owns this object
	 * @param parent calling object
	 * @param persistent set to keep window open between calls
	 * @param c calibration accessor
	 * @param factory Factory with which this wizard was created
	 */
	@Override
	public void initialize(dataFrame app, SqWizard parent, boolean persistent,
			SqCalib c, WizardFactory factory){
	super.initialize(app, parent, persistent, c, factory);
	buildWindow();
	// buildWindow creates the cancel button, so it can only be relabeled after that call.
	cancelButton.setText("Restore");
}

	@Override
	protected final void initContent() {
		// Fixed size, in pixels, for every parameter chooser.
		frame.setSize(450, 400);
	}

	/**
	 * creates calibrator to obtain parameters and associates it with the panel
	 */
	protected final void createCalibrator() {
		// The settings object builds the child wizard with this chooser as its parent and the
		// shared calibration.
		childWizard = settings.createWizard(owner, this, calibration);
	}

	/**
	 * Tell whether position in event is in image display panel
	 * @param event gives point in frame of app
	 * @return if true, point is in image display panel
	 */
	protected final boolean isPointInSquare(MouseEvent event) {
		if (event == null)
			return false;
		Point p = event.getPoint();
		if (p == null)
			return false;
		if (owner == null)
			return false;
		// The display area is a d by d square at the origin of the event's coordinates. With d =
		// 512, (600, 10) is outside and (100, 100) is inside.
		int d = owner.getImagePanel().getDisplaySize();
		Rectangle r = new Rectangle (d, d);
		if (!r.contains(p))
			return false;
		return true;
	}

	@Override
	public void notifyParent(){
		// Updates go through the calibration object, not straight to the parent wizard.
		calibration.notifyParent(); // bring parent up to date
	}
}
