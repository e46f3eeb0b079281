/*
 * Mirrors the main image panel's display state into a panel of a different size. Positions and
 * line widths are scaled by size/512, so the copy matches what the 512-pixel source shows. It
 * copies the outline, labels and centre after scaling them, and copies the colour and range
 * settings as they are. Fonts, label offset and line width are only recomputed when the size
 * differs from the previous sync.
 */
import java.awt.Font;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

import javax.swing.JFrame;

public class ScaledImagePanel extends ImagePanel {

	public ScaledImagePanel(dataFrame mainFrame1, JFrame mainFrame1a, int size1) {
		super(mainFrame1, null, size1,false);
	}

	/**
	 * Starts true so the first sync always sets fonts and line width.
	 */
	private boolean scaleChanged = true;
	private int lastScale = -1;
	public final void syncWithImagePanel() {
		double trans;
		if (lastScale != size) scaleChanged = true;
		lastScale = size;
		
		ImagePanel source = owner.getImagePanel();
		// The copy's size over the 512 pixels of the main image: 0.5 for 256, 2 for 1024.
		trans = size / 512.0;
		if (scaleChanged) {
			this.lineWidth = (float) trans;
		}
		this.setOriginX(source.getOriginX());
		this.setOriginY(source.getOriginY());
		
		overlayPath = source.getOutline();
		if (overlayPath != null) {
			// Cloned before scaling so the source panel's outline keeps its own coordinates.
			overlayPath = (GeneralPath) (overlayPath.clone());
			overlayPath.transform(AffineTransform.getScaleInstance(trans, trans));
		}
		this.setInverted(source.isInverted());
		this.labels = source.getLabels();
		if (labels != null) {
			for (int j=0; j<labels.length; j++) {
				if (labels[j]!=null) {
					// Each non-null label is replaced by a copy whose position is scaled.
					labels[j] = labels[j].copy();
					labels[j].xPos *= trans;
					labels[j].yPos *= trans;
				}
			}
		}
		if (scaleChanged) {
			// Font size follows the ratio: 12 points at 512, 24 at 1024, 6 at 256.
			this.titleFont = FontSet.createFont(Font.PLAIN, (int) (trans*12));
			this.labelFont = FontSet.createFont(Font.BOLD, (int) (trans*12));
			this.labelOffset = 30*trans ;
			if (colorHelper == null) colorHelper = owner.getSqContour();
		}

		this.colorModel = source.getColorTable();
		this.setMaxValue(source.getMaxValue());
		this.setMinValue(source.getMinValue());
		this.setColorMap(source.getColorMapId());
		this.setContrast(source.getContrast());
		this.setScaleMode(source.getScaleMode());
		this.setContourScale(source.isContourScale());

		Point2D srcCent = source.getCentre();
		this.setCentre(new Point2D.Double(srcCent.getX()*trans, srcCent.getY()*trans));
		this.setAspect(source.getAspect());
		this.autoUpdate = false;
		this.setScaleMode(source.getScaleMode());
		this.setColorMap(source.getColorMapId());
		this.setContrast(source.getContrast());
		this.setContourScale(source.isContourScale());
		this.rebuildLabels();

		this.autoRange = false;
		this.setMaxValue(source.getMaxValue());
		this.setMinValue(source.getMinValue());

		this.updateImage();
		// Contour-scale mode also needs a rescale after the image is rebuilt.
		if (contourScale) this.rescaleImage();

		scaleChanged = false;
	}
}
