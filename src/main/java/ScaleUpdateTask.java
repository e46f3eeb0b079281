/**
 * A background job that redraws both images after a scale change. If the owner's current max and
 * min still equal the values captured before the change, it only refreshes them; otherwise it
 * rescales both. Any exception yields an empty-string result instead of "done".
 */
final class ScaleUpdateTask extends BackgroundTask {
	private ColorScaleControls owner;
	private final double           lastMax, lastMin;
	private final DiffractionPanel blownUpImage;
	private final ImagePanel   panel;
	
	ScaleUpdateTask(ColorScaleControls panel, double lastMax, double lastMin,
			DiffractionPanel blownUpImage, ImagePanel imagePanel) {
		this.owner        = panel;
		this.lastMax      = lastMax;
		this.lastMin      = lastMin;
		this.blownUpImage = blownUpImage;
		this.panel        = imagePanel;
	}
	@Override
	public final Object compute() {
		try {
			if (owner.currentMax == lastMax && owner.currentMin == lastMin) {
				blownUpImage.refreshImage();
				panel.refreshImage();
			} else {
				blownUpImage.rescaleImage();
				panel.rescaleImage();
			}
			return "done";
		} catch (Exception e) {
			return "";
			
		}
	}
}
