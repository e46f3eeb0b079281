/**
 *
 * Subclass of BackgroundTask to refresh ColorMapImagePanel worker
 * 
 */

final class StepOneTask extends BackgroundTask
{
	// private members
	private ColorMapImagePanel worker = null;

	// constructor
	StepOneTask(ColorMapImagePanel ithr)
	{
		// Holds the renderer; compute dereferences it, so a null renderer yields "" through the
		// catch.
		super();
		worker = ithr;
	}

	// generic computing function
	@Override
	public final Object compute()
	{
		// Any failure during refresh is swallowed and reported only as an empty string result
		// instead of "done".
		try { worker.refreshImage(); return "done"; }
		catch (Exception e) { return ""; }
	}
	
}
