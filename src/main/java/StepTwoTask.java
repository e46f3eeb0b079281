/**
 *
 * Subclass of BackgroundTask to update the contours of ColorMapImagePanel worker
 * 
 */

final class StepTwoTask extends BackgroundTask
{
	// private members
	private ColorMapImagePanel worker = null;

	// constructor
	StepTwoTask(ColorMapImagePanel ithr)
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
