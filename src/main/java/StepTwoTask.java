/**
 *
 * Subclass of BackgroundTask to update the contours of ImageRenderer worker
 * 
 */

final class StepTwoTask extends BackgroundTask
{
	// private members
	private ImageRenderer worker = null;

	// constructor
	StepTwoTask(ImageRenderer ithr)
	{
		super();
		worker = ithr;
	}

	// generic computing function
	@Override
	public final Object compute()
	{
		// Any failure during the contour update is swallowed and reported only as an empty string
		// result instead of "done".
		try { worker.updateContours(); return "done"; }
		catch (Exception e) { return ""; }
	}
	
}
