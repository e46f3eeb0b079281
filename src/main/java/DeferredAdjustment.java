/**
 * Holds a slider, a value and an enabled flag, and passes the value and flag to that slider's
 * applyValue when run.
 */
final class DeferredAdjustment implements Runnable {
	private SliderFieldControl slider;
	private final double         value;
	private final boolean        enabled;
	
	DeferredAdjustment(SliderFieldControl control, double val, boolean b) {
		slider   = control;
		value    = val;
		enabled  = b;
	}
	@Override
	public final void run() {
		slider.applyValue(value, enabled);
	}
}
