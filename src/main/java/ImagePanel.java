import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

import javax.swing.JFrame;

/**
 * The main panel of the "False Color Image" window: the data sampled onto a square display grid
 * through the viewport transform, drawn in false colour, with the grid, mask, ring and marker
 * overlays, the centre mark and the file name on top.
 *
 * The view is defined by the data point shown at the view centre (the origin, which follows the
 * session's zoom centre unless it is set), the screen point where it appears (the centre) and
 * the magnification. rebuildImage samples the data again; the colour-only changes only remap the
 * sampled values.
 */
public class ImagePanel extends AbstractRingImage {

	/** Grid overlay in screen coordinates, or null. */
	protected GeneralPath overlayPath;
	/** Grid labels in screen coordinates, or null. */
	protected TextLabel[] labels;
	/** Fonts of the file name and of the grid labels. */
	protected Font titleFont, labelFont;
	/** Distance of the file name from the top left corner. */
	protected double labelOffset = 30.0;
	/** Width of the overlay lines. */
	protected float lineWidth = 1.0f;
	/** Draw the powder rings set by setPatterns. */
	boolean showPowderRings = false;
	/** Set while a copy of the view is generated: no progress is shown. */
	boolean generating = false;
	/** Set when the view centre has changed since the data were last sampled. */
	boolean transformDirty = false;

	private boolean forceGrid = false;
	private boolean saveOverlay = false;
	private boolean fileNameOnImage = false;
	private boolean masksVisible = false;
	private boolean overlayVisible = true;
	private boolean onScreen = false;
	private String titleText = "";

	private final Point2D.Double origin = new Point2D.Double();
	private boolean originFixed = false;

	private MarkerSet markerSet;
	private Crosshair centerMark;
	private Point2D[] controlPoints;
	private boolean[] activePoints = new boolean[4];
	private BarPatternRenderer[] rings;
	private int ringCount = 0;
	private BarPatternRenderer[] powderRings;
	private int powderRingCount = 0;

	/** Copy of the contour levels of the last contour image. */
	private byte[] contourPixels;
	private int renderedScaleMode = -1;
	private boolean renderedContour = false;
	private double renderedZoom = 0.0;

	public ImagePanel(dataFrame d, JFrame f) {
		// A default panel is a 512 by 512 grid that renders in the background.
		this(d, f, 512, true);
	}

	/**
	 * @param d owning frame
	 * @param f window holding the panel, or null
	 * @param size edge of the display grid
	 * @param interactive render in the background and follow changes at once
	 */
	public ImagePanel(dataFrame d, JFrame f, int size, boolean interactive) {
		super(d, f, size);
		// colorHelper must be set before buildContourColors, which reads it.
		colorHelper = owner.getSqContour();
		autoUpdate = interactive;
		// The view centre starts in the middle of the grid: (256, 256) for 512.
		lastPoint.setLocation(size / 2, size / 2);
		titleFont = FontSet.createFont(Font.PLAIN, 12);
		labelFont = FontSet.createFont(Font.BOLD, 12);
		buildContourColors();
	}

	// ---------------------------------------------------------------- data state

	public final boolean hasData() {
		return isDataReady();
	}

	public final boolean hasImage() {
		return isDataReady();
	}

	public final boolean isDataLoaded() {
		return isDataReady();
	}

	public final boolean isImageLoaded() {
		return isDataReady();
	}

	/** True while a background render runs. */
	public final boolean isBusy() {
		return renderTask != null && renderTask.running;
	}

	/** The cursor read-out follows the mouse only over a displayed image. */
	public final boolean isTrackingEnabled() {
		return visible && isDataReady();
	}

	// ---------------------------------------------------------------- transform

	public final ViewportTransform getTransform() {
		return getViewportTransform();
	}

	public final ViewportTransform getViewport() {
		return getViewportTransform();
	}

	// ---------------------------------------------------------------- zoom

	/** @return the magnification code */
	public final int getZoomFactor() {
		return getMagnification();
	}

	/** @return the magnification code */
	public final int getZoomIndex() {
		return getMagnification();
	}

	public final double getZoom() {
		return zoomFactor;
	}

	/** Set the magnification and sample the data again. */
	public final void setZoom(double zoom) {
		// The double is truncated to a code (2.7 gives 2) and, unlike setZoom(int), is not checked
		// against MagnificationTable.
		setMagnification((int) zoom);
		rebuildImage();
	}

	/**
	 * Set a magnification code of MagnificationTable and sample the data again.
	 * @return false if the code is not a magnification
	 */
	public final boolean setZoom(int zoom) {
		// An invalid code leaves the magnification and image unchanged.
		if (!MagnificationTable.isMagnification(zoom))
			return false;
		setMagnification(zoom);
		rebuildImage();
		return true;
	}

	/** Same as getZoom, for saving the view. */
	public final double getScale() {
		return zoomFactor;
	}

	/** Same as setMagnification, for restoring the view. */
	public final void setScale(double scale) {
		// This does not sample the data again.
		setMagnification((int) scale);
	}

	/** Set the colour-scale offset (the top of the data range). */
	public final void setOffset(double value) {
		offset = value;
	}

	/** The magnification of a copy of the view. */
	public final double getAspect() {
		return zoomFactor;
	}

	/** Take the magnification of another view and sample the data for it. */
	public final void setAspect(double aspect) {
		// Samples the data without starting a render; rebuildImage does that.
		zoomFactor = aspect;
		computePixels();
	}

	// ---------------------------------------------------------------- view centre

	/** @return the screen point at which the origin is shown */
	public final Point2D getCenter() {
		// A copy is returned, so the centre only moves through setCenter, which marks the
		// transform dirty.
		return new Point2D.Double(lastPoint.getX(), lastPoint.getY());
	}

	public final void setCenter(Point2D center) {
		lastPoint.setLocation(center);
		// transformDirty makes the next updateFlags poll sample the data again.
		transformDirty = true;
	}

	public final Point2D getCentre() {
		return getCenter();
	}

	public final void setCentre(Point2D center) {
		setCenter(center);
	}

	/** @return x of the data point shown at the view centre */
	public final double getOriginX() {
		return origin.x;
	}

	/** @return y of the data point shown at the view centre */
	public final double getOriginY() {
		return origin.y;
	}

	public final void setOriginX(double x) {
		origin.x = x;
		// Setting either coordinate pins the origin; computePixels stops following the session's
		// sample centre until recenter or setDisplayMode.
		originFixed = true;
	}

	public final void setOriginY(double y) {
		origin.y = y;
		originFixed = true;
	}

	/** Follow the session's zoom centre again and re-read the data geometry. */
	public final void recenter() {
		originFixed = false;
		// Only the geometry is re-read; the data are not sampled again here.
		renderer.refresh();
	}

	/** Re-read the zoom centre and show the data again. */
	public final void updateZoomCenter() {
		refreshView();
	}

	/** Show the loaded data again, with the current zoom centre and geometry. */
	public final void refreshView() {
		// The origin is released before sampling, so the new image uses the session's current
		// centre.
		rebuildLabels();
		recenter();
		rebuildImage();
	}

	/** Finish any render before the centres change, and drop the old centre mark. */
	public final void prepareCenterChange() {
		// Any running render is cancelled before the centres move.
		cancelRender();
		centerMark = null;
	}

	/** Put the view centre back in the middle of the panel. */
	public final void resetView() {
		lastPoint.setLocation(size / 2, size / 2);
		transformDirty = true;
	}

	/** Choose what the view centres on: the session's view mode. */
	public final void setDisplayMode(int mode) {
		owner.getSqData().setViewMode(mode);
		// A new mode releases a pinned origin so the view follows that mode's centre.
		originFixed = false;
	}

	/** Shift the view centre from the middle of the panel by offset pixels. */
	public final void setDisplayOffset(int offset) {
		// Example: size 512, offset 10 puts the centre at (266, 266).
		lastPoint.setLocation(size / 2 + offset, size / 2 + offset);
		transformDirty = true;
	}

	public final int getDisplaySize() {
		return getImageSize();
	}

	public final int getPanelWidth() {
		return getImageSize();
	}

	/** @return the panel size in units of 512 pixels, at least 1 */
	public final int getScaleFactor() {
		// Integer division: 1024 gives 2, 768 gives 1, and 256 gives 0, raised to 1.
		int f = size / 512;
		return f < 1 ? 1 : f;
	}

	// ---------------------------------------------------------------- rendering

	/**
	 * Sample the data onto the display grid for the current view.
	 * @return false when there is nothing to show
	 */
	private boolean computePixels() {
		WaxsSession sq = owner.getSqData();
		// hasData is recomputed on every sample, so the colour-only calls see whether the last
		// sample found data.
		hasData = sq != null && sq.fileLoaded && sq.getSize() > 0;
		// A hidden image is never sampled; turning the display back on resamples.
		if (!hasData || !visible)
			return false;
		if (!originFixed)
			origin.setLocation(sq.settings.getSampleCenter());
		readDataLimits();
		renderer.refresh();
		// Progress is shown unless a copy of the view is being generated.
		runImageComputation(size, lastPoint, origin, contourScale, !generating);
		// Recording the zoom and clearing the flag keeps updateFlags from sampling the same view
		// again.
		renderedZoom = zoomFactor;
		transformDirty = false;
		if (contourScale) {
			// The copy is reallocated only when the pixel count changes; float values are
			// truncated, so 3.7 becomes level 3.
			if (contourPixels == null || contourPixels.length != pixelCount)
				contourPixels = new byte[pixelCount];
			for (int i = 0; i < pixelCount; i++)
				contourPixels[i] = (byte) floatPixels[i];
		}
		return true;
	}

	/** Take the automatic colour limits from the data: minimum, mean and maximum. */
	protected final void readDataLimits() {
		WaxsSession sq = owner.getSqData();
		lowerLimit = sq.getMinValue();
		upperLimit = sq.getMaxValue();
		midLimit = sq.reader.averageVal();
	}

	/** Sample the data again and redraw the image. */
	public final void rebuildImage() {
		if (!computePixels()) {
			// The panel is still repainted so it shows the current state even with nothing
			// sampled.
			repaintSafely();
			return;
		}
		// Remembered so resetPanel can tell when the scale mode or contour setting has changed
		// since.
		renderedScaleMode = scaleMode;
		renderedContour = contourScale;
		if (contourScale) {
			buildContourColors();
			showContours();
		} else {
			normalizePixels(floatPixels, size);
			startRenderDeferred();
			// The Image tab shows the limits the new image was given.
			FalseColorPanel tab = owner.getAppearancePanel();
			// Only the main panel reloads the Image tab; copies of the view leave it alone.
			if (this == owner.getImagePanel() && tab != null && tab.colorScalePanel != null)
				tab.colorScalePanel.reloadSettings();
		}
	}

	public final void recalculateImage() {
		rebuildImage();
	}

	public final void dataChanged() {
		rebuildImage();
	}

	public final void restoreImage() {
		rebuildImage();
	}

	/** The data size changed: re-read the geometry and show the data again. */
	public final void dataSizeChanged() {
		renderer.refresh();
		rebuildImage();
	}

	/** Put the contour levels of the last contour image back on the display. */
	private void showContours() {
		if (contourPixels == null)
			return;
		// The saved levels are copied back, so a colour remap never alters them.
		System.arraycopy(contourPixels, 0, indexedPixels, 0, pixelCount);
		rasterBuffer = createRaster(indexedPixels, size, size);
		startRender();
	}

	/** Map the sampled values with the current minimum and maximum. */
	public final void rescaleImage() {
		// Colour-only changes reuse the sampled values without sampling again.
		if (!hasData)
			return;
		if (contourScale)
			showContours();
		else
			startRenderDeferred();
	}

	public final void applyLimits() {
		rescaleImage();
	}

	/** Show the image with the current colour table. */
	public final void applyContrast() {
		if (hasData)
			startRender();
	}

	public final void updateColors() {
		rescaleImage();
	}

	/** The screen-space overlays computed for the old data geometry no longer apply. */
	public final void clearCache() {
		overlayPath = null;
		labels = null;
		centerMark = null;
	}

	/** Repaint the image and its overlays. */
	public final void refresh() {
		repaintSafely();
	}

	public final void redraw() {
		repaintSafely();
	}

	public final void repaintImage() {
		repaintSafely();
	}

	public final void repaintPanel() {
		repaintSafely();
	}

	public final void refreshDisplay() {
		repaintSafely();
	}

	/** Show a movie frame in place of the image. */
	public final void showImage(BufferedImage image) {
		cachedImage = image;
		repaintSafely();
	}

	/** @return the image as it is painted, for printing */
	public final Image getColorImage() {
		return createImage();
	}

	public final boolean isInverted() {
		return invertColors;
	}

	public final void setInverted(boolean inverted) {
		invertColors = inverted;
	}

	public final IndexColorModel getColorTable() {
		return colorModel;
	}

	public final void setColorScale(int map) {
		setColorMap(map);
		applyContrast();
	}

	public final void useLinearScale() {
		setLinearScale();
	}

	public final void useLogScale() {
		setLogScale();
	}

	public final void setContourCount(int n) {
		colorHelper.setContourCount(n);
	}

	/**
	 * Set contour number n (1 to 20): its level and colour.
	 */
	public final void setContour(int n, int value, int red, int green, int blue) {
		// n is 1-based; values outside 1 to 20 are ignored.
		if (n < 1 || n > 20)
			return;
		colorHelper.levels[n - 1].setValue(value);
		colorHelper.colorSwatches[n - 1].color = new Color(red, green, blue);
		buildContourColors();
	}

	/** Colour table of contour images: level i in the colour of contour i, white elsewhere. */
	private void buildContourColors() {
		byte[] r = new byte[256], g = new byte[256], b = new byte[256];
		for (int i = 0; i < 256; i++) {
			// Indices 0 to 19 take contour colours and 20 to 255 are white, so any higher level
			// shows white.
			Color c = (i < 20 && colorHelper != null) ? colorHelper.getColor(i) : Color.white;
			r[i] = (byte) c.getRed();
			g[i] = (byte) c.getGreen();
			b[i] = (byte) c.getBlue();
		}
		inverseColorModel = new IndexColorModel(8, 256, r, g, b);
	}

	public final double getUpperLimit() {
		return maxValue;
	}

	public final void setUpperLimit(double value) {
		maxValue = value;
	}

	public final double getLowerLimit() {
		return minValue;
	}

	public final void setLowerLimit(double value) {
		minValue = value;
	}

	/** @return the largest data value */
	public final double getDataUpperLimit() {
		return upperLimit;
	}

	/** @return the smallest data value */
	public final double getDataLowerLimit() {
		return lowerLimit;
	}

	// ---------------------------------------------------------------- modes

	/** Show or hide the false colour image; a hidden image is not copied. */
	public final void setImageDisplayEnabled(boolean enabled) {
		if (!enabled)
			buildHueWheel();
		visible = enabled;
		// Turning the display on samples again, since computePixels skips sampling while hidden.
		if (enabled)
			rebuildImage();
		repaintSafely();
	}

	public final void setDisplayEnabled(boolean enabled) {
		setImageDisplayEnabled(enabled);
	}

	/** Recalculate the colour limits from the data of each new image. */
	public final void setAutoRescale(boolean on) {
		autoRange = on;
	}

	public final void setAutoRecalculate(boolean on) {
		setAutoRescale(on);
	}

	public final void setInteractive(boolean on) {
		setAutoUpdate(on);
	}

	public final void setMasksVisible(boolean show) {
		masksVisible = show;
		repaintSafely();
	}

	/** Show or hide the marker overlay. */
	public final void setOverlayVisible(boolean show) {
		overlayVisible = show;
		repaintSafely();
	}

	public final boolean getFlag() {
		return overlayVisible;
	}

	public final void setFlag(boolean show) {
		setOverlayVisible(show);
	}

	// ---------------------------------------------------------------- grid, labels, file name

	public final void setGrid(GeneralPath path, TextLabel[] gridLabels) {
		overlayPath = path;
		labels = gridLabels;
	}

	public final GeneralPath getOutline() {
		return overlayPath;
	}

	public final TextLabel[] getLabels() {
		return labels;
	}

	/** Take the file name to write on the image from the loaded data. */
	public final void rebuildLabels() {
		WaxsSession sq = owner.getSqData();
		String name = (sq == null) ? null : sq.getFileName();
		titleText = (name == null) ? "" : DataExporter.fileName(name);
	}

	public final boolean isForceGrid() {
		return forceGrid;
	}

	public final String setForceGrid(boolean on) {
		forceGrid = on;
		// The returned text is a message for the log.
		return "Fix grid intervals " + on;
	}

	public final boolean isSaveOverlay() {
		return saveOverlay;
	}

	public final String setSaveOverlay(boolean on) {
		saveOverlay = on;
		return "Save overlay " + on;
	}

	public final boolean isFileNameOnImage() {
		return fileNameOnImage;
	}

	public final String setFileNameOnImage(boolean on) {
		fileNameOnImage = on;
		rebuildLabels();
		repaintSafely();
		return "Write file name on image " + on;
	}

	public final boolean isWriteName() {
		return isFileNameOnImage();
	}

	public final String setWriteName(boolean on) {
		return setFileNameOnImage(on);
	}

	public final String setWriteFileName(boolean on) {
		return setFileNameOnImage(on);
	}

	/** @return the format in which images are saved */
	public static String getGraphicsFormat() {
		return getImageFormat();
	}

	/** Choose the format in which images are saved, such as PNG. */
	public static void setGraphicsFormat(String format) {
		// The format is chosen through a temporary exporter that is released at once.
		ImageExporter im = new ImageExporter();
		im.selectFormat(format);
		im.release();
	}

	// ---------------------------------------------------------------- overlays

	/** Show a marker set over the image. */
	public final void setOverlay(MarkerSet markers) {
		markerSet = markers;
		// Setting a marker set also makes the marker overlay visible.
		overlayVisible = true;
		repaintSafely();
	}

	public final void showMarkers(MarkerSet markers) {
		setOverlay(markers);
	}

	public final void setShape(PointSetShape shape) {
		setOverlay(shape);
	}

	/** Remove the marker set, the centre mark and the highlights. */
	public final void clearOverlay() {
		markerSet = null;
		centerMark = null;
		for (int i = 0; i < activePoints.length; i++)
			activePoints[i] = false;
		repaintSafely();
	}

	public final void clearMarkers() {
		clearOverlay();
	}

	public final void removeShape() {
		clearOverlay();
	}

	public final void clearSelection() {
		clearOverlay();
	}

	/**
	 * Put the centre mark at a screen point.
	 * @return a copy of the point
	 */
	public final Point2D setCenterMark(Point2D screen) {
		// An existing mark is moved rather than replaced; the returned point is a copy.
		if (centerMark == null)
			centerMark = new Crosshair(screen);
		else
			centerMark.setCenter(screen);
		repaintSafely();
		return new Point2D.Double(screen.getX(), screen.getY());
	}

	public final Point2D pointToScreen(Point2D screen) {
		return setCenterMark(screen);
	}

	public final Point2D setCenterPoint(Point2D screen) {
		return setCenterMark(screen);
	}

	public final Point2D setBeamCenterMarker(Point2D screen) {
		return setCenterMark(screen);
	}

	/** Highlight point n: the centre mark is point 0. */
	public final void setActive(boolean active, int n) {
		if (n < 0)
			return;
		// The array grows to n + 1 entries and keeps the flags already set.
		if (n >= activePoints.length) {
			boolean[] a = new boolean[n + 1];
			System.arraycopy(activePoints, 0, a, 0, activePoints.length);
			activePoints = a;
		}
		activePoints[n] = active;
		repaintSafely();
	}

	public final void setCenterHighlight(boolean active, int n) {
		setActive(active, n);
	}

	public final void setPointActive(boolean active, int n) {
		setActive(active, n);
	}

	public final boolean isPointActive(int n) {
		// An index outside the array reads as not highlighted.
		return n >= 0 && n < activePoints.length && activePoints[n];
	}

	/** Show handles at screen points. */
	public final void showControlPoints(Point2D[] points) {
		controlPoints = points;
		repaintSafely();
	}

	public final void updateControlPoints(Point2D[] points) {
		showControlPoints(points);
	}

	public final void clearPoints() {
		controlPoints = null;
		for (int i = 0; i < activePoints.length; i++)
			activePoints[i] = false;
		repaintSafely();
	}

	/** Show the first n calibration rings, or none. */
	public final void setRings(BarPatternRenderer[] r, int n) {
		rings = r;
		// A null array or a count larger than the array is clamped.
		ringCount = (r == null) ? 0 : Math.min(n, r.length);
		repaintSafely();
	}

	/**
	 * Powder rings at the Q of the first n peaks (a MillerPeak, whose xComponent is its Q, or a Q
	 * value), shown while showPowderRings is set.
	 */
	public final void setPatterns(Object[] peaks, int n) {
		if (peaks == null) {
			powderRings = null;
			powderRingCount = 0;
			repaintSafely();
			return;
		}
		// Entries that are neither a MillerPeak nor a Number are skipped; [peak, "x", 2.0] with n
		// 3 gives two rings, and powderRingCount, not the array length, limits the painting.
		n = Math.min(n, peaks.length);
		BarPatternRenderer[] r = new BarPatternRenderer[n];
		int k = 0;
		for (int i = 0; i < n; i++) {
			if (peaks[i] instanceof MillerPeak) {
				MillerPeak peak = (MillerPeak) peaks[i];
				r[k++] = new BarPatternRenderer(peak.xComponent, false);
			} else if (peaks[i] instanceof Number) {
				r[k++] = new BarPatternRenderer(((Number) peaks[i]).doubleValue(), false);
			}
		}
		powderRings = r;
		powderRingCount = k;
		repaintSafely();
	}

	// ---------------------------------------------------------------- dialogs and polling

	/** Show the contour levels and colours dialog. */
	public final void showLevelsDialog() {
		colorHelper.setWindowVisible(true);
	}

	/** Show the zoom and centring dialog. */
	public final void showZoomDialog() {
		if (scaleHelper == null)
			scaleHelper = new ScaleHelper(owner);
		scaleHelper.setPanelVisible(true);
	}

	/**
	 * Act on the requests of the contour and zoom dialogs, and show the data again when the
	 * magnification or the view centre was changed; run from the frame's poll.
	 */
	public final void updateFlags() {
		// This is how the magnification and view-centre setters take effect: the poll samples
		// again when either changed.
		if (hasData && visible && (zoomFactor != renderedZoom || transformDirty)) {
			owner.resetTimer();
			rebuildImage();
		}
		if (colorHelper != null) {
			if (colorHelper.applyRequested) {
				// Apply only hides the dialog; colours change on a redraw request.
				colorHelper.applyRequested = false;
				colorHelper.setWindowVisible(false);
			}
			if (colorHelper.redrawRequested) {
				colorHelper.redrawRequested = false;
				owner.resetTimer();
				buildContourColors();
				// New contour colours need a new sample only while a contour image is shown.
				if (contourScale)
					rebuildImage();
			}
		}
		// applyChanges also runs the centre editor's pending requests.
		if (scaleHelper != null)
			scaleHelper.applyChanges();
	}

	/**
	 * Bring the image in line with the scale settings: a changed scale mode needs the data
	 * sampled again, and a contour image is put back after a colour remap.
	 */
	public final void resetPanel() {
		if (!hasData)
			return;
		// A changed scale mode or contour setting needs a new sample; otherwise the contour levels
		// are put back after a remap.
		if (scaleMode != renderedScaleMode || contourScale != renderedContour)
			rebuildImage();
		else if (contourScale)
			showContours();
	}

	/** Put the view and display settings back to their defaults. */
	public final void resetDefaults() {
		resetView();
		setMagnification(1);
		invertColors = false;
		autoRange = true;
		visible = true;
		showPowderRings = false;
		overlayVisible = true;
		setScaleMode(0);
		setContourScale(false);
		// recenter follows the setters so the origin tracks the session again before the image is
		// rebuilt.
		recenter();
		if (hasData)
			rebuildImage();
	}

	public final void onTabChanged() {
		resetPanel();
	}

	// ---------------------------------------------------------------- save and copy

	/** Save the image to a file in the given format, such as PNG. */
	public final String saveImage(String path, String format) {
		return saveImageToFile(path, format);
	}

	public final void close() {
		releaseResources();
	}

	// ---------------------------------------------------------------- painting

	@Override
	public void paintComponent(Graphics graphics) {
		// onScreen is true only during this paint, so painting for saving or printing omits
		// markers, handles and the centre mark; finally resets it even if painting throws.
		onScreen = true;
		try {
			super.paintComponent(graphics);
		} finally {
			onScreen = false;
		}
	}

	/**
	 * Draw the image, then the grid and labels, the masks and rings (on screen, or when the
	 * overlay is saved), the markers, handles and centre mark (on screen), and the file name.
	 */
	@Override
	protected void paintImage(Graphics g, boolean pretty) {
		Graphics2D g2 = (Graphics2D) g;
		Image image = cachedImage;
		// The cached image, such as a movie frame, is drawn even when there is no data.
		if (image != null)
			g2.drawImage(image, 0, 0, this);
		// Overlays need both a visible image and data.
		if (!visible || !hasData)
			return;
		if (pretty)
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setStroke(new BasicStroke(lineWidth));
		// Overlay settings come from the main panel, so a copy of the view matches the main
		// window.
		ImagePanel main = owner.getImagePanel();
		if (main == null)
			main = this;
		if (onScreen || main.saveOverlay) {
			if (overlayPath != null) {
				g2.setPaint(Color.white);
				g2.draw(overlayPath);
			}
			if (labels != null) {
				g2.setPaint(Color.white);
				g2.setFont(labelFont);
				for (int i = 0; i < labels.length; i++) {
					if (labels[i] != null)
						g2.drawString(labels[i].text, labels[i].xPos, labels[i].yPos);
				}
			}
			WaxsSession sq = owner.getSqData();
			if (main.masksVisible && sq != null && sq.layers != null) {
				// All mask layers go into one even-odd path drawn in yellow.
				GeneralPath maskPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 16);
				for (int i = 0; i < sq.layers.length; i++) {
					if (sq.layers[i] != null)
						sq.layers[i].appendTo(maskPath, renderer);
				}
				g2.setPaint(Color.yellow);
				g2.draw(maskPath);
			}
			for (int i = 0; i < ringCount; i++) {
				if (rings[i] != null)
					rings[i].paint(g2, this);
			}
			if (main.showPowderRings) {
				// setPatterns fills the first powderRingCount entries, so none of them is null.
				for (int i = 0; i < powderRingCount; i++)
					powderRings[i].paint(g2, this);
			}
		}
		if (onScreen) {
			if (markerSet != null && overlayVisible) {
				g2.setPaint(Color.white);
				g2.draw(markerSet.getPath(this));
				Point2D[] points = markerSet.getMarkers();
				int selected = markerSet.getSelectedIndex();
				for (int i = 0; points != null && i < points.length; i++) {
					if (points[i] == null)
						continue;
					PointHandle h = new PointHandle(points[i]);
					// The selected marker is filled and the others are outlined.
					if (i == selected)
						g2.fill(h);
					else
						g2.draw(h);
				}
			}
			if (controlPoints != null) {
				for (int i = 0; i < controlPoints.length; i++) {
					if (controlPoints[i] == null)
						continue;
					PointHandle h = new PointHandle(controlPoints[i]);
					g2.setPaint(isPointActive(i) ? Color.red : Color.white);
					g2.draw(h);
				}
			}
			// centerMark is read once, so the mark drawn is the one tested for null.
			Crosshair mark = centerMark;
			if (mark != null) {
				// Highlight index 0 belongs to the centre mark.
				g2.setPaint(isPointActive(0) ? Color.red : Color.white);
				g2.draw(mark.crossPath);
				g2.setPaint(Color.black);
				g2.draw(mark.tickPath);
			}
		}
		if (main.fileNameOnImage && titleText.length() > 0) {
			g2.setPaint(Color.white);
			g2.setFont(titleFont);
			// With the default offset of 30 the name starts at x 10 with its baseline at y 30.
			g2.drawString(titleText, (float) (labelOffset / 3.0), (float) labelOffset);
		}
	}

	@Override
	public void releaseResources2() {
		// The zoom dialog is cleaned up and every overlay reference is dropped.
		if (scaleHelper != null)
			scaleHelper.cleanup();
		markerSet = null;
		centerMark = null;
		controlPoints = null;
		rings = null;
		powderRings = null;
		overlayPath = null;
		labels = null;
		contourPixels = null;
	}
}
