/*
 * Keeps one loaded detector image together with its geometry, and offers loading, coordinate
 * mapping, masking and in-place image operations on it. readFile picks an ImageFileReader by
 * format name, falling back through formatClassNames, and then pushes the reader's header values
 * into two DetectorGeometry objects: settings, and settingsBackup, which every setter mirrors
 * while syncSettings is true. Queries go through isDataReady and then to the reader or to the
 * transform (PixelMapper or TiltedDetectorMapper), which maps pixels to Q, 2theta and azimuth.
 * Dezing, rotate, the symmetrize methods, reflect, smooth and condense each build a fresh
 * DataCondenser and rewrite its data in place. Many changes are recorded through writeToBatch,
 * which stays silent while a load is in progress.
 */
import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.File;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public final class WaxsSession {
	
    /**
     * Set by tryReader on a successful read; getFormatName turns a null here into "Unknown".
     */
    private String formatName;
    /**
     * The reader that holds the current image, or null when no read has succeeded; pixel, size and
     * header queries all go through it.
     */
    ImageFileReader reader = null;
    /**
     * The reader that is in the middle of a read attempt, kept so that cancel() can reach it
     * before it becomes reader; tryReader clears it after each attempt.
     */
    private ImageFileReader candidateReader = null;
    /**
     * Becomes true only near the end of a successful readFile; isDataReady needs it before it
     * reports data.
     */
    boolean fileLoaded = false;
    /**
     * Text of the last failure; getFileInfo returns it when no data are ready.
     */
    String errorMessage = null;
    private String noFileMessage = "No open file--wrong format or haven't opened yet?";
    /**
     * Handed to each candidate reader during loading; secondaryProgressBar goes to each
     * DataCondenser.
     */
    ProgressBar progressBar;
    ProgressBar secondaryProgressBar;
    /**
     * Maps a format name to a reader class name for createReader; readFile's fallback walks its
     * keys in sorted order, so it must be set before a load can fall back.
     */
    Map formatClassNames;
    /**
     * Owner window that receives red log lines, batch commands and image panel refreshes; dispose
     * sets it to null.
     */
    private dataFrame frame;
    DetectorGeometry settings;
    // the same object as settings, under the name the calibration tools use
    DetectorGeometry geometry;
    // set when a new beam centre has been committed to the batch log
    boolean centerCommitted = false;
    /**
     * Parallel geometry that setters update while syncSettings is true; restoreState rolls it back
     * to its saved values and then copies it into settings.
     */
    DetectorGeometry settingsBackup;
    boolean syncSettings = true;
    /**
     * Mask overlays; a pixel is accepted only if each of the first layerCount overlays accepts it.
     */
    ImageOverlay[] layers;
    private int layerCount = 0;
    /**
     * Filled by backupState with the same array reference and put back by restoreState, so changes
     * made inside the overlay objects themselves are not undone.
     */
    private ImageOverlay[] savedLayers;
    private int savedLayerCount = 0;
    /**
     * Maps between pixels and Q, 2theta, azimuth and coordinates; setWaxsMode replaces it with a
     * mapper of the other kind.
     */
    AbstractAngleCalculator transform;
    /**
     * Controls which centre the zoom centre follows: 0 follows setBeamCentre, 1 follows setCentre,
     * 2 follows neither.
     */
    int viewMode = 0;
    /**
     * The most recent DataCondenser made by createProcessor.
     */
    DataCondenser processor;
    /**
     * Gates only logPoint; other batch lines are written whatever its value.
     */
    boolean logEnabled = true;
    // false while a file is being loaded, which suppresses batch output
    private boolean dataReady = true;
    /**
     * Set by cancel and reset at the start of each readFile; readFile checks it between reader
     * attempts and after the header is applied.
     */
    private boolean cancelled = false;

    /**
     * settings and geometry are one shared object, while settingsBackup is a separate instance.
     * The session starts in the non-WAXS mapping, with the transform built on settings.
     */
    public WaxsSession(dataFrame parent) {
        frame = parent;
        settings = geometry = new DetectorGeometry(this);
        settingsBackup = new DetectorGeometry(this);
        transform = new PixelMapper(this, settings);
    }

    public final boolean isWaxsMode() {
        // The WAXS flag lives in the geometry, so restoreState also brings it back.
        return settings.useAlternate;
    }

    /**
     * Returns at once when nothing changes, so no new transform is built and no WAXSMODE line is
     * written. Otherwise it builds a mapper of the other kind on settings, tells the conversion
     * calculator about the new mode and records the switch.
     */
    public final void setWaxsMode(boolean value) {
        if (value == settings.useAlternate)
            return;
        settings.useAlternate = value;
        if (syncSettings)
            settingsBackup.useAlternate = value;
        if (value)
            transform = new TiltedDetectorMapper(this, settings);
        else
            transform = new PixelMapper(this, settings);
        frame.getConversionCalculator().recompute(value);
        writeToBatch("WAXSMODE " + value);
    }

    /**
     * Writes the full current geometry to the batch log, ending with the mode and both centres.
     * AZIMUTH and TILT come from getOrientationC and getOrientationA. The centre lines are skipped
     * when logEnabled is false.
     */
    public final void writeSettingsHeader() {
        settings.logParameter("CHIOFFSET", settings.chiOffset, 5);

        settings.logParameter("LAMBDA", settings.wavelength, 8);
        settings.logParameter("QRANGE", settings.qRange, 5);
        settings.logParameter("DIAMETER", settings.diameter, 8);
        settings.logParameter("PIXELSIZE", settings.pixelSize, 8);
        settings.logParameter("LENGTH", settings.cameraLength, 5);

        settings.logParameter("AZIMUTH", settings.getOrientationC(), 3);
        settings.logParameter("TILT", settings.getOrientationA(), 3);
	settings.logParameter("DETECTORAZIMUTH", settings.detectorAzimuth, 5);
	settings.logParameter("DETECTORTWOTHETA", settings.detectorTwoTheta, 5);
		settings.logParameter("TWOTHETARANGE", settings.twoThetaRange, 8);
        writeToBatch("WAXSMODE " + isWaxsMode());
        logPoint("BEAMCEN", settings.getDetectorCenter());
        logPoint("ZOOMCEN", settings.getSampleCenter());
    }

    /**
     * Flags the session and forwards the request to any reader that is reading or loaded. readFile
     * clears the flag when it starts, so a cancel sent before the call has no effect on it.
     */
    public final void cancel() {
        cancelled = true;
        if (candidateReader != null)
            candidateReader.setCancelled();
        if (reader != null)
            reader.setCancelled();
    }

    /**
     * Loads the image in imageNumber from filePath. It tries preferredFormat first, with failure
     * logging turned on, and then every registered format in name order. It returns true only when
     * a reader succeeded and no cancel arrived. On success the reader's centre and header values
     * are applied, default masks are built and the transform is recomputed.
     */
    public final boolean readFile(String filePath, String preferredFormat,
            double distance, double centerX, int imageNumber,
            int zOrigin, boolean searchAll) {
        cancelled = false;
        // Example: with at most five fraction digits, a distance of 123.4567891 is written as
        // 123.45679.
        NumberFormat nf = LocaleManager.createNumberFormat();
        nf.setMaximumFractionDigits(5);
        try {
            // The READFILE line is written before any check, so it is recorded even for a path
            // that then fails; a NullPointerException while writing it is ignored and the load
            // goes on.
            writeToBatch("READFILE " + nf.format(zOrigin) + "  \""
                    + filePath + "\" \"" + preferredFormat + "\"  "
                    + searchAll
                    + " " + nf.format(distance) + " "
                    + nf.format(centerX) + " " + nf.format(imageNumber));
        } catch (NullPointerException ee) {
        }
        // Each check below sets errorMessage and returns false before any reader is created.
        File file = new File(filePath);
        if (!file.isFile()) {
            errorMessage = filePath + " is not a file";
            return false;
        }
        if (!file.exists()) {
            errorMessage = filePath + " does not exist";
            return false;
        }
        if (!file.canRead()) {
            errorMessage = filePath + " cannot be read";
            return false;
        }
        if (file.isDirectory()) {
            errorMessage = filePath + " is a directory, not a readable file";
            return false;
        }
        // createReader returns null for an unknown name or a class it cannot instantiate; in that
        // case the "does not match" message is skipped and the fallback starts at once.
        ImageFileReader primaryReader = createReader(preferredFormat);
        boolean loaded = false;
        if (primaryReader != null) {
            if (tryReader(primaryReader, preferredFormat, filePath, imageNumber,
                    distance, centerX, true)) {
                loaded = true;
            }
        }
        if (cancelled)
            return false;
        if (!loaded) {
            if (primaryReader != null) {
                logMessage("File format does not match " + preferredFormat
                        + ", trying other possibilities");
            }

            // Fall back to every registered format, in name order
            Iterator formats = new TreeMap(formatClassNames).keySet().iterator();
            // When the names run out, the session is left with no reader and fileLoaded false, and
            // errorMessage explains why.
            while (!loaded) {
                if (!formats.hasNext()) {
                    fileLoaded = false;
                    reader = null;
                    errorMessage = filePath
                            + " does not match any known data format";

                    return false;
                }
                String formatName = (String) formats.next();
                ImageFileReader candidate = createReader(formatName);
                // Checked between attempts, so a cancel stops the search before the next reader
                // reads.
                if (cancelled)
                    return false;
                if (candidate != null) {
                    if (tryReader(candidate, formatName, filePath, imageNumber,
                            distance, centerX, false)) {
                        loaded = true;
                    }
                }

            }
        }
        if (cancelled)
            return false;
        if (reader == null)
            return false;
        fileLoaded = true;
        // Batch output is off from here until the header has been applied, so the setters below,
        // which would otherwise log BEAMCEN and ZOOMCEN, write nothing.
        dataReady = false;
        settings.restorePrevious();
        settingsBackup.restorePrevious();
        // getSize already works here because fileLoaded is true and reader is set.
        setDataSize(getSize());
        Point2D center = reader.getCen();
        // setCentre clamps the reader's centre into the image, while setBeamCentre on the next
        // line stores it unclamped.
        setCentre(center.getX(), center.getY());
        setBeamCentre(reader.getCen());
        double lambda = reader.getLambda();
        // Header values of zero or less are treated as absent and keep the current geometry value;
        // wavelength, pixel size and camera length follow this rule.
        if (lambda > 0)
            setLambda(lambda);
        double pixelSize = reader.getDetPixel();
        if (pixelSize > 0)
            setPixelSize(pixelSize);
        double length = reader.getCameraLength();
        if (length > 0)
            setCameraLength(length);
	if (cancelled)
		return false;
        dataReady = true;
        // Replaces any earlier layers with the default masks for the new image.
        layers = (new MaskEditor()).createDefaultMasks(this);
        layerCount = layers.length;
        refreshTransform(true);
        return true;
    }

    public final void logMessage(String message) {
        frame.showRedLog(message);
    }

    public final boolean isFlatDetector() {
        // Asks the transform whether the point x = settings.qMax, y = 0 is inside. getRadiusRange
        // and getAngleRange use the answer to pin their upper limits.
        return isValidPoint(settings.qMax, 0.0d);
    }

    public final boolean isValidPoint(double x, double y) {
        // The transform decides using the image size and whether data are ready, so the answer can
        // change after a load or a size change.
        return transform.isInside(x, y, getSize(),
                isDataReady());
    }

    /**
     * A data pixel is valid when every mask layer accepts it.
     */
    public final boolean isValidPoint(Point point) {
        return isPointAccepted(point);
    }

    // Initial {min, max} before any value has been seen
    private static double[] extremes = {1.0E30d, -1.0E30d};

    /**
     * Samples Q only at the four corners and four edge midpoints, so an extreme inside the image
     * is reflected only through the (0, 0) check. Example: if (0, 0) is inside, the range becomes
     * {0, largest sampled Q}, and on a flat detector the maximum becomes settings.qMax.
     */
    public final double[] getRadiusRange() {
        Point2D[] corners = getCornerPoints();
        double[] range = {extremes[0], extremes[1]};
        // With no data getSize is 0, so the sample points use only the coordinates 0, -1 and -0.5.
        for (int i = 0; i < 8; i++)
            updateRange(range, pointToQ(corners[i]));
        if (isValidPoint(0.0d, 0.0d))
            range[0] = 0.0d;
        if (isFlatDetector()) {
            range[1] = settings.qMax;
        }
        return range;
    }

    /**
     * The largest Q reached on the image, from getRadiusRange.
     */
    public final double getMaxRadius() {
        return getRadiusRange()[1];
    }

    /**
     * Same sampling as getRadiusRange but for 2theta; on a flat detector the upper limit is pinned
     * to 180 degrees.
     */
    public final double[] getAngleRange() {
        Point2D[] corners = getCornerPoints();
        double[] range = {extremes[0], extremes[1]};
        for (int i = 0; i < 8; i++)
            updateRange(range, pointToAngle(corners[i]));
        if (isValidPoint(0.0d, 0.0d))
            range[0] = 0.0d;
        if (isFlatDetector())
            range[1] = 180.0d;
        return range;
    }

    /**
     * Unpinned range of the first mapped coordinate over the eight edge samples; getYRange does
     * the same for the second.
     */
    public final double[] getXRange() {
        Point2D[] corners = getCornerPoints();
        double[] range = {extremes[0], extremes[1]};
        for (int i = 0; i < 8; i++)
            updateRange(range, pointToX(corners[i]));
        return range;
    }

    public final double[] getYRange() {
        Point2D[] corners = getCornerPoints();
        double[] range = {extremes[0], extremes[1]};
        for (int i = 0; i < 8; i++)
            updateRange(range, pointToY(corners[i]));
        return range;
    }

    /**
     * Chooses the lower limit of the azimuth window. It is 0 when (0, 0) is inside or the detector
     * is flat. Otherwise it is the azimuth at the image centre rounded to a multiple of 90, minus
     * 180. Example: 100 degrees gives 100/90 + 0.5 = 1.61, truncated to 1, so 90 - 180 = -90. -100
     * degrees gives -0.61, truncated to 0, so -180.
     */
    public final double[] getRotationRange() {
        double minAngle;
        if ((isValidPoint(0.0d, 0.0d)) || (isFlatDetector()))
            minAngle = 0.0d;
        else {
            // Uses size/2 rather than (size - 1)/2 as the centre coordinate; for a 1000-pixel
            // image that is (500, 500).
            double edge = getSize() / 2.0d;
            double centerTwoTheta = Math.toDegrees(pointToChi(new Point2D.Double(edge, edge)));
            minAngle = (int) (centerTwoTheta / 90.0D + 0.5D) * 90.0D - 180.0D;
        }
        return getAngleRangeFrom(minAngle);
    }

    /**
     * Wraps each sampled azimuth into [lowerLimit, lowerLimit + 360] before taking the range.
     * Example: with lowerLimit -90, an azimuth of -120 becomes 240, and 300 stays 300.
     */
    public final double[] getAngleRangeFrom(double lowerLimit) {
        Point2D[] corners = getCornerPoints();
        double[] range = {extremes[0], extremes[1]};
        for (int i = 0; i < 8; i++) {
            double angle = Math.toDegrees(pointToChi(corners[i]));
            while (angle < lowerLimit)
                angle += 360.0D;
            while (angle > lowerLimit + 360.0D)
                angle -= 360.0D;
            updateRange(range, angle);
        }
        return range;
    }

    /**
     * Returns four corners followed by four edge midpoints. Example: size 1000 gives maxIndex 999
     * and mid 499.5.
     */
    private Point2D[] getCornerPoints() {
        Point2D.Double[] corners = new Point2D.Double[8];
        double maxIndex = getSize() - 1.0D;
        double mid = maxIndex / 2.0D;
        corners[0] = new Point2D.Double(0.0D, 0.0D);
        corners[1] = new Point2D.Double(maxIndex, 0.0D);
        corners[2] = new Point2D.Double(0.0D, maxIndex);
        corners[3] = new Point2D.Double(maxIndex, maxIndex);
        corners[4] = new Point2D.Double(0.0D, mid);
        corners[5] = new Point2D.Double(maxIndex, mid);
        corners[6] = new Point2D.Double(mid, 0.0D);
        corners[7] = new Point2D.Double(mid, maxIndex);
        return corners;
    }

    /**
     * The two tests are independent, so the first value sets both the minimum and the maximum.
     */
    private static void updateRange(double[] range, double value) {
        if (value > range[1])
            range[1] = value;
        if (value < range[0])
            range[0] = value;
    }

    /**
     * layerCount follows the array length, so overlays must not be null.
     */
    public final void setLayers(ImageOverlay[] overlays) {
        layers = overlays;
        layerCount = layers.length;
    }

    /**
     * Runs one read attempt. reader and fileLoaded are cleared first, so a failed attempt leaves
     * no file loaded. The candidate is kept in candidateReader so that cancel() can reach it while
     * it reads.
     */
    private boolean tryReader(ImageFileReader candidate, String formatName,
            String filePath, int imageNumber, double distance,
            double centerX, boolean logFailure) {
        reader = null;
        fileLoaded = false;
        candidateReader = candidate;
        candidate.setProgressBar(progressBar);
        // A negative image number leaves the reader's own default image choice.
        if (imageNumber >= 0)
            candidate.setImageNumber(imageNumber);
        // Requests garbage collection and pending finalization before each read, so memory held by
        // discarded readers can be reclaimed before the new reader allocates.
        System.gc();
        System.runFinalization();
        if (!candidate.readFile(filePath, distance,
                centerX, logFailure)) {
            // The error names the format and the file and adds the reader's own message; the
            // candidate then cleans up before it is dropped.
            errorMessage = (formatName + " format" + ", file = " + filePath
                    + ": " + candidate.errorMsg());
            candidate.cleanup();
            reader = null;
            candidateReader = null;
            return false;
        }
        reader = candidate;
        candidateReader = null;
        this.formatName = formatName;
        return true;
    }

    /**
     * Resolves the format name through formatClassNames and calls the class's no-argument
     * constructor. An unknown name makes get return null, and Class.forName(null) then throws
     * NullPointerException. That case, a missing class and a failed construction all give null.
     */
    ImageFileReader createReader(String formatName) {
        Class readerClass = null;
        try {
            readerClass = Class.forName((String) formatClassNames.get(formatName));
        } catch (ClassNotFoundException e) {
            return null;
        } catch (NullPointerException e) {
            return null;
        }
        ImageFileReader instance = null;
        if (readerClass != null)
            try {
                instance = (ImageFileReader) readerClass.newInstance();
            } catch (IllegalAccessException e) {
                return null;
            } catch (InstantiationException e) {
                return null;
            }
        return instance;
    }

    public final String getFormatName() {
        // Replaces null with "Unknown" on first read, so this getter does not return null.
        if (formatName == null)
            formatName = "Unknown";
        return formatName;
    }

    public final String getDetectorType() {
        return getFormatName();
    }

    public final void setFormatName(String format) {
        if (format == null) {
            formatName = "Unknown";
            return;
        }
        formatName = format;
    }

    public final boolean isFloating() {
        // false when no reader is set.
        if (reader != null)
            return reader.isFloating();
        return false;
    }

    /**
     * When the transform is disabled, data count as ready even without a loaded file. When
     * fileLoaded is true but reader is null, the flag is cleared and errorMessage explains why.
     */
    public final boolean isDataReady() {
        if (!transform.isEnabled())
            return true;
        if (!fileLoaded)
            return false;
        if (reader == null) {
            errorMessage = noFileMessage;
            fileLoaded = false;
            return false;
        }
        return true;
    }

    public final int getSize() {
        // The catch covers the case where isDataReady reports ready because the transform is
        // disabled while reader is null; the result is then 0 and the no-file message is set.
        try {
            if (!isDataReady())
                return 0;
            return reader.getSize();
        } catch (NullPointerException e) {
            fileLoaded = false;
            errorMessage = noFileMessage;
        }
        return 0;
    }

    public final boolean isPointAccepted(Point point) {
        // With layerCount 0 every point is accepted. A null layer array with a positive count, or
        // a layer that throws NullPointerException, rejects the point.
        try {
            for (int i = 0; i < layerCount; i++) {
                if (!layers[i].hitTest(point))
                    return false;
            }
            return true;
        } catch (NullPointerException e) {
        }
        return false;
    }

    /**
     * True when the pixel lies inside the data, 0 <= x, y < size.
     */
    public final boolean isInBounds(Point point) {
        // Both axes are compared against the same size, which assumes a square image; with size 0
        // no point is in bounds.
        int size = getSize();
        return point.x >= 0 && point.y >= 0 && point.x < size && point.y < size;
    }

    Point scratchPoint = new Point();

    public final float getPointValue(Point point) {
        // Returns 0 when no data are ready; getMaxValue and getMinValue below follow the same
        // rule.
        if (!isDataReady())
            return 0.0F;
        return reader.getPoint(point);
    }

    public final double getMaxValue() {
        if (!isDataReady())
            return 0.0D;
        return reader.maxVal();
    }

    public final double getMinValue() {
        if (!isDataReady())
            return 0.0D;
        return reader.minVal();
    }

    /**
     * The colour scale cannot be adjusted while no data are ready.
     */
    public final boolean isFixedScale() {
        return !isDataReady();
    }

    /**
     * Clamps a coordinate to [0, size - 1]. Example: with size 512, -3 becomes 0, 512 or 600.2
     * becomes 511, and 10.5 stays 10.5.
     */
    private double clampToSize(double value) {
        double maxIndex = getSize();
        if (value < 0.0D)
            value = 0.0D;
        else if (value >= maxIndex)
            value = maxIndex - 1.0D;
        return value;
    }

    /**
     * Mode 0 snaps the zoom centre to the detector centre and mode 1 to the beam centre. Mode 2
     * keeps the current zoom centre. Any other value returns without changing viewMode.
     */
    public final void setViewMode(int mode) {
        switch (mode) {
            case 0:
                setZoomCentre(settings.getDetectorCenter());
                break;
            case 1:
                setZoomCentre(settings.getBeamCenter());
                break;
            case 2:
                break;
            default:
                return;
        }
        viewMode = mode;
    }

    void logPoint(String prefix, Point2D point) {
        // Writes prefix, x and y formatted by NumberFormatter(7). A NullPointerException, such as
        // from a null point, drops the line without an error.
        if (!logEnabled)
            return;
        NumberFormatter f = new NumberFormatter(7);
        try {
            writeToBatch(prefix + " " + f.format(point.getX()) + " "
                    + f.format(point.getY()));
        } catch (NullPointerException e) {
        }
    }

    void putSetting(String prefix, Point2D point) {
        logPoint(prefix, point);
    }

    /**
     * Clamps into the image before storing the beam centre in both geometries. In view mode 1 the
     * zoom centre moves to the same point and logs ZOOMCEN.
     */
    public final void setCentre(double x, double y) {
        x = clampToSize(x);
        y = clampToSize(y);
        settings.setBeamCenterXY(x, y);
        if (syncSettings)
            settingsBackup.setBeamCenterXY(x, y);
        if (viewMode == 1)
            setZoomCentre(x, y);
    }

    /**
     * Stores the detector centre unclamped, so it may lie off the image, and logs BEAMCEN. In view
     * mode 0 the zoom centre follows.
     */
    public final void setBeamCentre(double x, double y) {
        settings.setDetectorCenterXY(x, y);
        if (syncSettings)
            settingsBackup.setDetectorCenterXY(x, y);
        logPoint("BEAMCEN", settings.getDetectorCenter());
        if (viewMode == 0)
            setZoomCentre(x, y);
    }

    public final void setBeamCenter(double x, double y) {
        setBeamCentre(x, y);
    }

    /**
     * Sets the detector centre, which a centre fit refines; like setBeamCentre it may lie off the
     * image.
     */
    public final void setCenter(double x, double y) {
        setBeamCentre(x, y);
    }

    public final void setBeamCentre(Point2D point) {
        setBeamCentre(point.getX(), point.getY());
    }

    /**
     * Sets the sample centre in both geometries and logs ZOOMCEN.
     */
    public final void setZoomCentre(double x, double y) {
        settings.setSampleCenterXY(x, y);
        if (syncSettings)
            settingsBackup.setSampleCenterXY(x, y);
        logPoint("ZOOMCEN", settings.getSampleCenter());
    }

    public final void setZoomCentre(Point2D point) {
        setZoomCentre(point.getX(), point.getY());
    }

    public final void setZoomCenter(double x, double y) {
        setZoomCentre(x, y);
    }

    public final void setBeamViewCenter(Point2D point) {
        setZoomCentre(settings.getDetectorCenter());
    }

    public final void setUserCenter(Point2D point) {
        setZoomCentre(point);
    }

    /**
     * Passes the value to setAzimuth on settings and, while syncSettings is on, on settingsBackup.
     * The setters below use the same mirroring pattern; rotate calls this method with the new
     * azimuth.
     */
    public final void setDetectorDistance(double value) {
        settings.setAzimuth(value);
        if (syncSettings)
            settingsBackup.setAzimuth(value);
    }

    public final void setTiltAzimuth(double value) {
        setDetectorDistance(value);
    }

    public final double getDetectorAzimuth() {
        return settings.detectorAzimuth;
    }

    public final void setDetectorAzimuth(double degrees) {
	settings.setDetectorAzimuth(degrees);
	if (syncSettings)
	    settingsBackup.setDetectorAzimuth(degrees);
    }

    public final void setTwoThetaAzimuth(double degrees) {
        setDetectorAzimuth(degrees);
    }

    public final double getDetectorTwoTheta() {
        return settings.detectorTwoTheta;
    }

    public final void setDetectorTwoTheta(double degrees) {
	settings.setDetectorTwoTheta(degrees);
	if (syncSettings)
	    settingsBackup.setDetectorTwoTheta(degrees);
    }

    public final void setTwoTheta(double degrees) {
        setDetectorTwoTheta(degrees);
    }

    /**
     * Passes the value to setTilt on both geometries; setTilt below calls this method.
     */
    public final void setDiameter(double value) {
        settings.setTilt(value);
        if (syncSettings)
            settingsBackup.setTilt(value);
    }

    public final void setTilt(double value) {
        setDiameter(value);
    }

    public final double getQRange() {
        return settings.qRange;
    }

    /**
     * The Q range, from which the Q controls take their steps and limits.
     */
    public final double getValueRange() {
        return getQRange();
    }

    public final void setQRange(double maxQ) {
        settings.setQRange(maxQ);
        if (syncSettings)
            settingsBackup.setQRange(maxQ);
    }

    public final void setLambda(double lambdaValue) {
        settings.setWavelength(lambdaValue);
        if (syncSettings)
            settingsBackup.setWavelength(lambdaValue);
    }

    public final void setWavelength(double lambdaValue) {
        setLambda(lambdaValue);
    }

    public final double getLambda() {
        return settings.wavelength;
    }

    public final void setBeamCentreX(double centerX) {
        settings.setChiOffset(centerX);
        if (syncSettings)
            settingsBackup.setChiOffset(centerX);
    }

    public final void setChiOffset(double chiOffset) {
        setBeamCentreX(chiOffset);
    }

    public final double getDetectorDistance() {
        // Returns settings.qMax, the same value that isFlatDetector tests and that getRadiusRange
        // uses as its flat-detector maximum.
        return settings.qMax;
    }

    public final double getMaxPossibleQ() {
        return getDetectorDistance();
    }

    public final double getDiameter() {
        return settings.diameter;
    }

    public final void setDiagonalDiameter(double value) {
        settings.setDiameter(value);
        if (syncSettings)
            settingsBackup.setDiameter(value);
    }

    public final double getDiagonal() {
        // The constant is the square root of 2, so setDiagonal divides by it and a round trip
        // keeps the diameter. Example: diameter 100 gives a diagonal of 141.421356.
        return settings.diameter * 1.41421356d;
    }

    public final void setDiagonal(double value) {
        setDiagonalDiameter(value / 1.41421356d);
    }

    public final double getPixelSize() {
        return settings.pixelSize;
    }

    public final void setPixelSize(double size) {
        settings.setPixelSize(size);
        if (syncSettings)
            settingsBackup.setPixelSize(size);
    }

    public final void setDataSize(int size) {
        settings.setPixelCount(size);
        if (syncSettings)
            settingsBackup.setPixelCount(size);
    }

    /**
     * Sets fixPixelSize, which restoreState uses to decide whether to bring back the pixel size or
     * the diameter.
     */
    public final void setSaturated(boolean saturated) {
        settings.fixPixelSize = saturated;
        if (syncSettings)
            settingsBackup.fixPixelSize = saturated;
    }

    public final void setCameraLength(double length) {
        settings.setCameraLength(length);
        if (syncSettings)
            settingsBackup.setCameraLength(length);
    }

    public final void setLength(double length) {
        setCameraLength(length);
    }

    public final double getLength() {
        return settings.cameraLength;
    }

    public final double getTwoThetaRange() {
        return settings.twoThetaRange;
    }

    public final void setTwoThetaRange(double range) {
        settings.setTwoThetaRange(range);
        if (syncSettings)
            settingsBackup.setTwoThetaRange(range);
    }

    public final double pixelToQ(double pixel) {
        // Each of these one-line conversions hands the value to one transform method; the alias
        // methods below only forward to them.
        return transform.mapX(pixel);
    }

    /**
     * 2theta of a Q value (pixelToQ runs twoThetaFromQ).
     */
    public final double qToTwoTheta(double q) {
        return pixelToQ(q);
    }

    public final double qToPixel(double q) {
        return transform.mapY(q);
    }

    public final double pixelToTwoTheta(double pixel) {
        return transform.mapZ(pixel);
    }

    /**
     * Q of a 2theta value (pixelToTwoTheta runs qFromTwoTheta).
     */
    public final double twoThetaToQ(double twoTheta) {
        return pixelToTwoTheta(twoTheta);
    }

    public final Point2D pixelToPoint(double x, double y) {
        return transform.pointAt(x, y, isDataReady());
    }

    public final Point2D polarToPoint(double length, double degrees) {
        // Converts a polar length and angle in degrees to Cartesian before mapping. Example:
        // length 2 at 90 degrees gives about (0, 2).
        double radians = Math.toRadians(degrees);
        return transform.pointAt(length * Math.cos(radians),
                length * Math.sin(radians), isDataReady());
    }

    public final double pointToAngle(Point2D point) {
        return transform.getTwoTheta(point, isDataReady());
    }

    public final Point2D pointToCoordinates(Point2D point) {
        return transform.mapPoint(point, isDataReady());
    }

    public final double pointToX(Point2D point) {
        // pointToX and pointToY each run mapPoint, so a caller needing both does the mapping
        // twice; pointToCoordinates returns both from one call.
        return transform.mapPoint(point, isDataReady()).getX();
    }

    public final double qxAt(Point2D point) {
        return pointToX(point);
    }

    public final double pointToY(Point2D point) {
        return transform.mapPoint(point, isDataReady()).getY();
    }

    public final double qyAt(Point2D point) {
        return pointToY(point);
    }

    public final double pointToQ(Point2D point) {
        return transform.getRadius(point, isDataReady());
    }

    public final double valueAt(Point2D point) {
        return pointToQ(point);
    }

    public final double pointToChi(Point2D point) {
        return transform.getAzimuth(point, isDataReady());
    }

    public final void refreshTransform(boolean forceUpdate) {
        // readFile and applyOperation call this after the image or geometry changes.
        transform.recompute(true);
    }

    public final void recalculate(boolean forceUpdate) {
        refreshTransform(forceUpdate);
    }

    public final String getFileName() {
        // Returns "No file open" when no data are ready, null when the reader has no name, and
        // otherwise a new String with the reader's name. getSampleName and getCountingTime follow
        // the same pattern.
        if (!isDataReady())
            return "No file open";
        String name = reader.fileName();
        if (name == null)
            return null;
        return new String(name);
    }

    public final String getSequenceNumber() {
        return getFileName();
    }

    public final String getSampleName() {
        if (!isDataReady())
            return "No file open";
        String sample = reader.getSampleName();
        if (sample == null)
            return null;
        return new String(sample);
    }

    public final String getCountingTime() {
        if (!isDataReady())
            return "No file open";
        String time = reader.getCountingTime();
        if (time == null)
            return null;
        return new String(time);
    }

    public final String getFileInfo() {
        // Without data this returns the last error, so a failed load's reason can be shown in
        // place of file details.
        if (!isDataReady())
            return errorMessage;
        return reader.fileInfo(this, true);
    }

    String lastCommand = "";
    String lastLog = "";

    public final String exportInfo(String filePath, String commandText, ProgressBar externalProgress) {
        // Returns the exporter's message, or "No file open" when there is no data.
        if (!isDataReady())
            return "No file open";
        DataExporter exporter = createInfoWriter();

        return exporter.saveToFile(filePath, commandText, externalProgress);
    }

    public final String saveData(String filePath, String commandText, ProgressBar externalProgress) {
        return exportInfo(filePath, commandText, externalProgress);
    }

    DataExporter createInfoWriter() {
        if (!isDataReady())
            return null;
        DataExporter exporter = new DataExporter(reader, this);
        return exporter;
    }

    public final String saveAsTiff(String filePath) {
        writeToBatch("SAVEDATAASTIFF \"" + filePath + "\" ");
        TiffWriter writer = new TiffWriter();
        return writer.saveData(filePath, this);
    }

    DataCondenser createProcessor() {
        // Each call builds a new DataCondenser over the current reader and keeps it in processor;
        // null when no data are ready.
        if (!isDataReady())
            return null;
        processor = new DataCondenser(reader, fileLoaded, secondaryProgressBar, this);

        return processor;
    }

    /**
     * Replaces zingers with the mean of their four nearest neighbours. A zinger is an interior
     * pixel that exceeds, by the fiveSigma threshold, each of four opposite-neighbour pairs: left
     * and right, above and below, and the two diagonals. Border rows and columns are never tested.
     * The count of replaced pixels is reported.
     */
    public final String deZing() {
        String resultMessage;
        DataCondenser engine = createProcessor();
        if (engine == null)
            return noFileMessage;
        if (!engine.hasValidData()) {
            engine.releaseData();
            return engine.buildErrorMessage(" De-Zing");
        }
        engine.sqData.writeToBatch("DEZING");
        int correctionCount = 0;

        int lastIndex = engine.size - 1;
        engine.reportProgress(1);

        // The data must be held as floats before corrected values are written; if the conversion
        // fails, nothing has been changed.
        if (!engine.sourceData.convertToFloat()) {
            engine.releaseData();
            return "Insufficient memory to complete operation";
        }

        engine.reportProgress(5);
        Point cursor = new Point();
        float[] rowA = engine.getLine(0, engine.size, false);
        float[] rowB = engine.getLine(1, engine.size, false);
        engine.getLine(0, engine.size, true);
        float[] variance0 = engine.getLine(0, engine.size, true);
        float[] variance1 = engine.getLine(1, engine.size,	 true);
        // Three rolling rows are used. At row r, rowPrev holds r - 1, rowCurr holds r and rowB
        // holds r + 1, and the variance buffers follow the same pattern.
        for (int row = 1; row < lastIndex; row++) {
            float[] rowPrev = rowA;
            float[] rowCurr = rowB;
            rowA = rowCurr;
            float[] varPrev = variance0;
            float[] varCurr = variance1;
            variance0 = varCurr;
            if (row < lastIndex) {
                rowB = engine.getLine(row + 1, engine.size, false);
                variance1 = engine.getLine(row + 1, engine.size,
                        true);
            }
            for (int col = 1; col < lastIndex; col++) {
                // A pixel counts as a zinger only if it stands out against all four neighbour pairs
                float threshold = (float) engine.sourceData.fiveSigma(rowCurr[col]);
                if ((DataCondenser.exceedsBaseline(rowCurr[col], rowCurr[col - 1], rowCurr[col
                        + 1], threshold))
                        && (DataCondenser.exceedsBaseline(rowCurr[col], rowPrev[col],
                        rowB[col], threshold))
                        && (DataCondenser.exceedsBaseline(rowCurr[col],
                        rowPrev[(col - 1)], rowB[(col + 1)], threshold))
                        && (DataCondenser.exceedsBaseline(rowCurr[col],
                        rowPrev[(col + 1)], rowB[(col - 1)], threshold))) {
                    cursor.setLocation(col, row);
                    engine.sourceData.putPoint(
                            cursor,
                            (float) ((rowCurr[(col - 1)]
                            + rowCurr[(col + 1)]
                            + rowPrev[col] + rowB[col]) / 4.0D));

                    // The stat value becomes the sum of the four neighbours' stat values divided
                    // by 16, which is 4 squared. Example: neighbour stats of 4, 4, 8 and 16 give
                    // 32/16 = 2.
                    engine.sourceData.putStatPoint(
                            cursor,
                            (float) ((varCurr[(col - 1)]
                            + varCurr[(col + 1)]
                            + varPrev[col] + variance1[col]) / 16.0D));
                    correctionCount++;
                }
            }
            // Abort is checked once per row; rows already corrected stay corrected and resetMaxMin
            // is skipped.
            if (engine.aborted) {
                engine.releaseData();
                return engine.abortMessage;
            }
            engine.reportStep(row, engine.size);
        }
        engine.sourceData.resetMaxMin();
        engine.reportProgress(100);
        engine.releaseData();
        resultMessage = "De-zing removed " + correctionCount + " bad pixels";

        return resultMessage;
    }

    public final String dezing() {
        return deZing();
    }

    /**
     * Rotates the image a quarter turn by writing new(x, y) = old(size - 1 - y, x), so an old
     * pixel (a, b) lands at (b, size - 1 - a). The data and stats go into newly allocated storage
     * that replaces the source only after the last tile. Both centres and the azimuth are then
     * moved to match. The display is refreshed on every path after the processor is created.
     */
    public final String rotate() {
        String resultMessage;
        DataCondenser engine = createProcessor();
        if (engine == null)
            return noFileMessage;
        if (!engine.hasValidData()) {
            engine.releaseData();
            resultMessage = engine.buildErrorMessage(" Rotate");

        } else {
            engine.sqData.writeToBatch("ROTATE");
            engine.reportProgress(1);
            SwappedDataFactory factory = new SwappedDataFactory(engine.size,
                    engine.sourceData.isFloating());
            MappedData newData = factory.createSwappedData();

            MappedData newStats = factory.createSwappedData();
            if (newData == null) {
                engine.releaseData();
                resultMessage = "Insufficient memory to complete operation";

            } else {
                engine.reportProgress(5);
                Point writeCursor = new Point();
                Point readCursor = new Point();
                // The destination is walked in square tiles whose side is the new storage's
                // stride, one tile at a time.
                int tileSize = newData.getStride();
                for (int blockY = 0; blockY < engine.size; blockY += tileSize) {
                    // Abort is checked once per row of tiles, before replaceData, so an aborted
                    // rotation leaves the original data in place.
                    if (engine.aborted) {
                        engine.releaseData();
                        resultMessage = engine.abortMessage;
                        refreshDisplay();
                        return resultMessage;
                    }
                    engine.reportStep(blockY, engine.size);
                    for (int blockX = 0; blockX < engine.size; blockX += tileSize) {
                        writeCursor.y = blockY;
                        while ((writeCursor.y < blockY + tileSize)
                                && (writeCursor.y < engine.size)) {
                            writeCursor.x = blockX;
                            while ((writeCursor.x < blockX + tileSize)
                                    && (writeCursor.x < engine.size)) {
                                readCursor.setLocation(
                                        engine.size - 1 - writeCursor.y,
                                        writeCursor.x);

                                newData.putPoint(writeCursor,
                                        engine.sourceData.getPoint(readCursor));
                                newStats.putPoint(writeCursor,
                                        engine.sourceData.getStatPoint(readCursor));
                                writeCursor.x += 1;
                            }
                            writeCursor.y += 1;
                        }
                    }
                }
                engine.sourceData.replaceData(newData, newStats, engine.size);
                engine.reportProgress(100);
                Point2D beamCenterPoint = new Point2D.Double(
                        engine.sqData.settings.getDetectorCenter().getX(),
                        engine.sqData.settings.getDetectorCenter().getY());

                // Applies the same mapping to the detector centre. Example: size 1000 and centre
                // (100, 300) give (300, 899).
                engine.sqData.setBeamCentre(beamCenterPoint.getY(),
                        engine.size - 1.0D - beamCenterPoint.getX());
                Point2D sampleCenterPoint = new Point2D.Double(
                        engine.sqData.settings.getSampleCenter().getX(),
                        engine.sqData.settings.getSampleCenter().getY());

                engine.sqData.setZoomCentre(sampleCenterPoint.getY(),
                        engine.size - 1.0D - sampleCenterPoint.getX());
                // The azimuth turns by 90 and is kept at or below 180 by subtracting 180. Example:
                // 120 gives 210 and then 30.
                double newAzimuth = engine.sqData.settings.getOrientationC() + 90.0D;
                if (newAzimuth > 180.0D)
                    newAzimuth -= 180.0D;
                engine.sqData.setDetectorDistance(newAzimuth);
                engine.releaseData();
                resultMessage = "Data rotated";
            }
        }
        refreshDisplay();
        return resultMessage;
    }

    /**
     * Warns only above 80 MB.
     */
    private void warnTempFiles(int diskSpaceMB) {
        if (diskSpaceMB > 80) {
            logMessage("Warning:  two " + diskSpaceMB
                    + "-MB temporary files created. Center possibly off?");
        }
    }

    /**
     * Folds the image about the vertical line through the detector centre. The result is a square
     * image padded so that the centre lands at column paddedSize/2. Each output pixel is the mean
     * of the source values at the same distance left and right of the centre that fall inside the
     * image.
     */
    public final String symmetrizeHorizontal() {
        // This first processor only sizes the padded image for the disk-space warning; the
        // processing below uses a second processor.
        DataCondenser tempEngine = createProcessor();
        if (tempEngine == null)
            return noFileMessage;
        double centerXForExpansion = tempEngine.sqData.settings.getDetectorCenter().getX();
        int expandedSize = tempEngine.paddedSize(centerXForExpansion);
        // Example: expandedSize 5000 gives 25,000,000 / 250,000 = 100 MB, which is above 80 and
        // triggers the warning.
        int tempFileSizeMB = expandedSize * expandedSize / 250000;
        warnTempFiles(tempFileSizeMB);
        DataCondenser engine = createProcessor();
        if (!engine.hasValidData()) {
            engine.releaseData();
            return engine.buildErrorMessage(" Horizontal Symmetrize");
        }
        engine.sqData.writeToBatch("HORIZSYM");
        engine.spare = engine.sqData.settings.getDetectorCenter().getX();
        int paddedSize = engine.paddedSize(engine.spare);
        engine.reportProgress(1);
        SwappedDataFactory factory = new SwappedDataFactory(paddedSize, true);
        MappedData symData = factory.createSwappedData();
        MappedData symStats = factory.createSwappedData();
        if (symData == null) {
            engine.releaseData();
            return "Insufficient memory to complete operation";
        }
        engine.backupData();
        engine.reportProgress(5);
        // The source rows are centred vertically in the padded image. Example: paddedSize 1400 and
        // size 1000 give clipStart 200, clipEnd 1200 and mirrorCenter 700.
        int clipStart = (paddedSize - engine.size) / 2;
        int clipEnd = clipStart + engine.size;
        Point writeCursor = new Point();
        engine.reportStep(clipStart * 2, paddedSize);
        int mirrorCenter = paddedSize / 2;
        for (writeCursor.y = clipStart; writeCursor.y < clipEnd; writeCursor.y += 1) {
            int srcY = writeCursor.y - clipStart;
            if (engine.aborted) {
                engine.releaseData();
                return engine.abortMessage;
            }
            engine.reportStep(writeCursor.y, paddedSize);
            for (int offsetDistance = 0; offsetDistance < mirrorCenter; offsetDistance++) {
                int sampleCount = 0;
                float signalSum = 0.0F;
                float varianceSumSq = 0.0F;
                // The two passes sample at centre - d and centre + d; at d = 0 both hit the
                // centre, so it is averaged with itself.
                for (int dir = -1; dir <= 1; dir += 2) {
                    float sampleX = (float) (engine.spare + offsetDistance * dir);
                    if ((sampleX >= 0.0F) && (sampleX < engine.size)) {
                        sampleCount++;
                        float localSignal = engine.interpolateX(sampleX, srcY, false);

                        signalSum += localSignal;
                        float localVariance = engine.interpolateX(sampleX, srcY, true);

                        varianceSumSq += localVariance * localVariance;
                    }
                }
                if (sampleCount != 0) {
                    float meanSignal = signalSum / sampleCount;
                    // Stat values combine as the root of the summed squares over the count.
                    // Example: 3 and 4 from two samples give 5/2 = 2.5, and a single sample keeps
                    // its own value.
                    float meanVariance = (float) Math.sqrt(varianceSumSq) / sampleCount;
                    for (int dir = -1; dir <= 1; dir += 2) {
                        writeCursor.x = mirrorCenter + offsetDistance * dir;
                        if ((writeCursor.x >= 0) && (writeCursor.x < paddedSize)) {
                            symData.putPoint(writeCursor, meanSignal);
                            symStats.putPoint(writeCursor, meanVariance);
                        }
                    }
                }
            }
        }
        engine.sourceData.replaceData(symData, symStats, paddedSize);
        // Order matters here. setCentre can move the zoom centre in view mode 1, and setBeamCentre
        // can move it in view mode 0, so the explicit zoom centre set first lasts only in mode 2.
        engine.sqData.setZoomCentre(mirrorCenter, engine.sqData.settings.getSampleCenter().getY() + clipStart);
        engine.sqData.setCentre(mirrorCenter, mirrorCenter);
        engine.sqData.setBeamCentre(mirrorCenter, engine.sqData.settings.getDetectorCenter().getY() + clipStart);

        engine.reportProgress(100);
        engine.updateScale(paddedSize);
        engine.releaseData();
        return "Data folded for horizontal symmetry";
    }

    public final String makeHorizontallySymmetric() {
        return symmetrizeHorizontal();
    }

    /**
     * Mirror of symmetrizeHorizontal about the horizontal line through the detector centre. Source
     * columns are shifted right by clipStart and source rows are interpolated in y. Unlike the
     * horizontal version, an abort here returns null.
     */
    public final String symmetrizeVertical() {
        DataCondenser tempEngine = createProcessor();
        if (tempEngine == null)
            return noFileMessage;
        double centerYForExpansion = tempEngine.sqData.settings.getDetectorCenter().getY();
        int expandedSize = tempEngine.paddedSize(centerYForExpansion);
        int tempFileSizeMB = expandedSize * expandedSize / 250000;
        warnTempFiles(tempFileSizeMB);
        DataCondenser engine = createProcessor();
        if (!engine.hasValidData()) {
            engine.releaseData();
            return engine.buildErrorMessage(" Vertical Symmetrize");
        }
        engine.sqData.writeToBatch("VERTSYM");
        engine.splitRow = engine.sqData.settings.getDetectorCenter().getY();
        int paddedSize = engine.paddedSize(engine.splitRow);
        engine.reportProgress(1);
        SwappedDataFactory factory = new SwappedDataFactory(paddedSize, true);
        MappedData symData = factory.createSwappedData();
        MappedData symStats = factory.createSwappedData();
        if (symData == null) {
            engine.releaseData();
            return "Insufficient memory to complete operation";
        }
        engine.backupData();
        engine.reportProgress(5);
        int clipStart = (paddedSize - engine.size) / 2;
        int clipEnd = clipStart + engine.size;
        Point writeCursor = new Point();
        engine.reportStep(clipStart * 2, paddedSize);
        int mirrorCenter = paddedSize / 2;
        for (int offsetDistance = 0; offsetDistance < mirrorCenter; offsetDistance++) {
            if (engine.aborted) {
                engine.releaseData();
                return null;
            }
            engine.reportStep(offsetDistance, paddedSize);
            for (writeCursor.x = clipStart; writeCursor.x < clipEnd; writeCursor.x += 1) {
                int srcX = writeCursor.x - clipStart;
                int sampleCount = 0;
                float signalSum = 0.0F;
                float varianceSumSq = 0.0F;
                for (int dir = -1; dir <= 1; dir += 2) {
                    float sampleY = (float) (engine.splitRow + offsetDistance * dir);
                    if ((sampleY >= 0.0F) && (sampleY < engine.size)) {
                        sampleCount++;
                        float localSignal = engine.interpolateY(sampleY, srcX, false);

                        signalSum += localSignal;
                        float localVariance = engine.interpolateY(sampleY, srcX, true);

                        varianceSumSq += localVariance * localVariance;
                    }
                }
                if (sampleCount != 0) {
                    float meanSignal = signalSum / sampleCount;
                    float meanVariance = (float) Math.sqrt(varianceSumSq) / sampleCount;
                    for (int dir = -1; dir <= 1; dir += 2) {
                        writeCursor.y = mirrorCenter + offsetDistance * dir;
                        if ((writeCursor.y >= 0) && (writeCursor.y < paddedSize)) {
                            symData.putPoint(writeCursor, meanSignal);
                            symStats.putPoint(writeCursor, meanVariance);
                        }
                    }
                }
            }
        }
        engine.sourceData.replaceData(symData, symStats, paddedSize);
        engine.sqData.setZoomCentre(engine.sqData.settings.getSampleCenter().getX() + clipStart, mirrorCenter);
        engine.sqData.setCentre(mirrorCenter, mirrorCenter);
        engine.sqData.setBeamCentre(engine.sqData.settings.getDetectorCenter().getX() + clipStart, mirrorCenter);

        engine.reportProgress(100);
        engine.updateScale(paddedSize);
        engine.releaseData();
        return "Data folded for vertical symmetry";
    }

    public final String makeVerticallySymmetric() {
        return symmetrizeVertical();
    }

    /**
     * Folds the image through the detector centre, a point inversion, into a padded square image
     * centred at paddedSize/2. The padding is sized from the centre coordinate that lies farther
     * from the image middle.
     */
    public final String symmetrizeInversion() {
        DataCondenser tempEngine = createProcessor();
        if (tempEngine == null)
            return noFileMessage;
        tempEngine.splitRow = tempEngine.sqData.settings.getDetectorCenter().getY();
        tempEngine.spare = tempEngine.sqData.settings.getDetectorCenter().getX();
        double largestDistance = tempEngine.spare;
        // Example: size 1000 and centre (400, 700) give |700 - 500| = 200 against |400 - 500| =
        // 100, so the padding is sized from 700.
        if (Math.abs(tempEngine.splitRow - tempEngine.size / 2) >  Math.abs(tempEngine.spare - tempEngine.size / 2)) {
            largestDistance = tempEngine.splitRow;
        }
        int expandedSize = tempEngine.paddedSize(largestDistance);
        int tempFileSizeMB = expandedSize * expandedSize / 250000;
        warnTempFiles(tempFileSizeMB);
        DataCondenser engine = createProcessor();
        if (!engine.hasValidData()) {
            engine.releaseData();
            return engine.buildErrorMessage(" Inversion Symmetrize");
        }
        engine.sqData.writeToBatch("INVERTSYM");

        engine.splitRow = engine.sqData.settings.getDetectorCenter().getY();
        engine.spare = engine.sqData.settings.getDetectorCenter().getX();
        largestDistance = engine.spare;
        if (Math.abs(engine.splitRow - engine.size / 2) >  Math.abs(engine.spare - engine.size / 2)) {
            largestDistance = engine.splitRow;
        }
        int paddedSize = engine.paddedSize(largestDistance);
        engine.backupData();
        engine.reportProgress(1);
        SwappedDataFactory factory = new SwappedDataFactory(paddedSize, true);
        MappedData symData = factory.createSwappedData();
        MappedData symStats = factory.createSwappedData();
        if (symData == null) {
            engine.releaseData();
            return "Insufficient memory to complete operation";
        }
        engine.reportProgress(5);
        Point writeCursor = new Point();
        int mirrorCenter = paddedSize / 2;
        for (int offsetDistance = 0; offsetDistance < mirrorCenter; offsetDistance++) {
            if (engine.aborted) {
                engine.releaseData();
                return null;
            }
            engine.reportStep(offsetDistance, paddedSize);
            // For each offset pair and sign, the two samples are (cx - dx, cy - signY*dy) and (cx
            // + dx, cy + signY*dy), which are point reflections of each other through the centre.
            for (int offsetDiagonal = 0; offsetDiagonal < mirrorCenter; offsetDiagonal++) {
                for (int signY = -1; signY <= 1; signY += 2) {
                    int sampleCount = 0;
                    float signalSum = 0.0F;
                    float varianceSumSq = 0.0F;
                    for (int signX = -1; signX <= 1; signX += 2) {
                        float sampleX = (float) (engine.spare + signX * offsetDiagonal);
                        float sampleY = (float) (engine.splitRow + signX * signY * offsetDistance);
                        // Samples need strictly positive coordinates, so source row 0 and column 0
                        // are never read.
                        if ((sampleX > 0.0F) && (sampleY > 0.0F) && (sampleX < engine.size) && (sampleY < engine.size)) {
                            sampleCount++;
                            float localSignal = engine.interpolateBilinear(sampleX, sampleY, false);

                            signalSum += localSignal;
                            float localVariance = engine.interpolateBilinear(sampleX, sampleY, true);

                            varianceSumSq += localVariance * localVariance;
                        }
                    }
                    if (sampleCount != 0) {
                        float meanSignal = signalSum / sampleCount;
                        float meanVariance = (float) Math.sqrt(varianceSumSq) / sampleCount;
                        for (int signX = -1; signX <= 1; signX += 2) {
                            // Offsets stay below mirrorCenter, so the write positions run from 1
                            // to 2*mirrorCenter - 1 and lie inside the padded image without a
                            // bounds check.
                            writeCursor.x = (int) (mirrorCenter + offsetDiagonal * signX);
                            writeCursor.y = ((int) (mirrorCenter + offsetDistance * signX * signY));
                            symData.putPoint(writeCursor, meanSignal);
                            symStats.putPoint(writeCursor, meanVariance);
                        }
                    }
                }
            }
        }
        engine.sourceData.replaceData(symData, symStats, paddedSize);
        engine.sqData.setCentre(mirrorCenter, mirrorCenter);
        // After inversion, the beam centre, detector centre and zoom centre all sit at the middle
        // of the padded image.
        engine.sqData.setBeamCentre(mirrorCenter, mirrorCenter);
        engine.sqData.setZoomCentre(mirrorCenter, mirrorCenter);
        engine.updateScale(paddedSize);
        engine.reportProgress(100);
        engine.releaseData();
        return "Data folded for inversion symmetry";
    }

    public final String makeCentrosymmetric() {
        return symmetrizeInversion();
    }

    public final String flipHorizontal() {
        // The batch line is written before reflect checks for data.
        writeToBatch("FLIPHORIZONTAL");
        return reflect(true);
    }

    private void refreshDisplay() {
        // Rebuilds the image, clears the panel cache and redraws, so edited pixel data become
        // visible.
        ImagePanel panel = frame.getImagePanel();

        panel.rebuildImage();

        panel.clearCache();
        panel.redraw();
    }

    public final String flipVertical() {
        writeToBatch("FLIPVERTICAL");
        return reflect(false);
    }

    /**
     * Swaps each pixel with its mirror in place, for both data and stats. horizontalAxis true
     * mirrors x and false mirrors y. The loop covers half the image, so each pair is swapped
     * exactly once. Example: with size 5 and horizontalAxis true, columns 0 and 1 swap with 4 and
     * 3, and column 2 stays.
     */
    private String reflect(boolean horizontalAxis) {
        DataCondenser engine = createProcessor();
        if (engine == null)
            return noFileMessage;
        if (!engine.hasValidData()) {
            engine.releaseData();
            String errorText = engine.buildErrorMessage(" Reflect");
            refreshDisplay();
            return errorText;
        }

        engine.reportProgress(1);
        Point sourceCursor = new Point();
        Point targetCursor = new Point();
        int limitX;
        int limitY;
        if (horizontalAxis) {
            limitX = engine.size / 2;
            limitY = engine.size;
        } else {
            limitX = engine.size;
            limitY = engine.size / 2;
        }
        engine.reportProgress(5);
        for (sourceCursor.y = 0; sourceCursor.y < limitY; sourceCursor.y += 1) {
            // Abort is checked once per row; rows already swapped stay swapped, while the centres
            // keep their old positions.
            if (engine.aborted) {
                engine.releaseData();
                String abortText = engine.abortMessage;
                refreshDisplay();
                return abortText;
            }
            engine.reportStep(sourceCursor.y, limitY);
            for (sourceCursor.x = 0; sourceCursor.x < limitX; sourceCursor.x += 1) {
                float valueA = engine.sourceData.getPoint(sourceCursor);
                if (horizontalAxis) {
                    targetCursor.setLocation(engine.size - 1 - sourceCursor.x, sourceCursor.y);
                } else {
                    targetCursor.setLocation(sourceCursor.x, engine.size - 1 - sourceCursor.y);
                }
                engine.sourceData.putPoint(sourceCursor, engine.sourceData.getPoint(targetCursor));
                engine.sourceData.putPoint(targetCursor, valueA);
                float statA = engine.sourceData.getStatPoint(sourceCursor);
                engine.sourceData.putStatPoint(sourceCursor, engine.sourceData.getStatPoint(targetCursor));
                engine.sourceData.putStatPoint(targetCursor, statA);
            }
        }
        engine.reportProgress(100);
        Point2D originPoint = new Point2D.Double(engine.sqData.settings.getDetectorCenter().getX(), engine.sqData.settings.getDetectorCenter().getY());
        Point2D samplePoint = new Point2D.Double(engine.sqData.settings.getSampleCenter().getX(), engine.sqData.settings.getSampleCenter().getY());
        double minY;
        double minX;
        // Centres follow the flip through c' = size - 1 - c on the mirrored axis. Example: size
        // 1000 and x 300 give 699.
        if (horizontalAxis) {
            minY = engine.size - 1 - originPoint.getX();
            minX = engine.size - 1 - samplePoint.getX();
            engine.sqData.setBeamCentre(minY, originPoint.getY());
            engine.sqData.setZoomCentre(minX, samplePoint.getY());
        } else {
            minY = engine.size - 1 - originPoint.getY();
            minX = engine.size - 1 - samplePoint.getY();
            engine.sqData.setBeamCentre(originPoint.getX(), minY);
            engine.sqData.setZoomCentre(samplePoint.getX(), minX);
        }
        engine.releaseData();
        refreshDisplay();
        return "Data reflected";
    }

    /**
     * Replaces every pixel with the mean of its up, down, left and right neighbours, leaving the
     * pixel itself out. Edge pixels use only the neighbours that exist. Stat values become the
     * neighbours' stat sum divided by the count squared. Example: a corner with neighbours 2 and 6
     * becomes 4, and with stats 1 and 3 it gets (1 + 3)/4 = 1.
     */
    public final String smooth() {
        DataCondenser engine = createProcessor();
        if (engine == null)
            return noFileMessage;
        if (!engine.hasValidData()) {
            engine.releaseData();
            return engine.buildErrorMessage(" Smooth");
        }
        engine.sqData.writeToBatch("SMOOTH");

        int lastIndex = engine.size - 1;
        engine.reportProgress(1);
        if (!engine.sourceData.convertToFloat()) {
            engine.releaseData();
            return "Insufficient memory to complete operation";
        }
        engine.reportProgress(5);
        Point workCursor = new Point();
        // Both row buffers start on row 0, so at row 0 rowPrev is not read, because the row > 0
        // test fails.
        float[] rowA = engine.getLine(0, engine.size, false);
        float[] rowB = engine.getLine(0, engine.size, false);
        engine.getLine(0, engine.size, true);
        float[] varianceA = engine.getLine(0, engine.size, true);
        float[] varianceB = engine.getLine(0, engine.size, true);
        for (int row = 0; row < engine.size; row++) {
            float[] rowPrev = rowA;
            float[] rowCurr = rowB;
            rowA = rowCurr;
            float[] varPrev = varianceA;
            float[] varCurr = varianceB;
            varianceA = varCurr;
            if (row < lastIndex) {
                rowB = engine.getLine(row + 1, engine.size, false);

                varianceB = engine
                        .getLine(row + 1, engine.size, true);
            }
            // Each pixel becomes the mean of its four nearest neighbours
            for (int col = 0; col < engine.size; col++) {
                // Abort is checked before every pixel; pixels already smoothed keep their new
                // values.
                if (engine.aborted) {
                    engine.releaseData();
                    return engine.abortMessage;
                }
                int neighborCount = 0;
                float avgValue = 0.0F;
                float avgError = 0.0F;
                if (row > 0) {
                    avgValue += rowPrev[col];
                    avgError += varPrev[col];
                    neighborCount++;
                }
                if (row < lastIndex) {
                    avgValue += rowB[col];
                    avgError += varianceB[col];
                    neighborCount++;
                }
                if (col > 0) {
                    avgValue += rowCurr[(col - 1)];
                    avgError += varCurr[(col - 1)];
                    neighborCount++;
                }
                if (col < lastIndex) {
                    avgValue += rowCurr[(col + 1)];
                    avgError += varCurr[(col + 1)];
                    neighborCount++;
                }
                workCursor.setLocation(col, row);
                engine.sourceData.putPoint(workCursor, avgValue / neighborCount);
                engine.sourceData.putStatPoint(workCursor, avgError / (neighborCount * neighborCount));
            }
            engine.reportStep(row, engine.size);
        }
        engine.sourceData.resetMaxMin();
        engine.reportProgress(100);
        engine.releaseData();
        return "Data smoothed";
    }

    public final String applyOperation(int scaleFactor) {
        DataCondenser engine = createProcessor();
        if (engine == null)
            return noFileMessage;
        // The transform is recomputed afterwards so that mappings follow whatever condense changed
        // in the image.
        String resultSummary = engine.condense(scaleFactor);
        refreshTransform(true);
        return resultSummary;
    }

    public final String condense(int scaleFactor) {
        return applyOperation(scaleFactor);
    }

    /**
     * Snapshots both geometries and keeps the current layer array reference for restoreState.
     */
    public final void backupState() {
        settings.saveSnapshot();
        settingsBackup.saveSnapshot();
        savedLayers = layers;
        savedLayerCount = layerCount;
    }

    public final void commitSettings() {
        // Stores the current state of settings, and of settingsBackup only while syncing; what is
        // stored depends on DetectorGeometry.saveState.
        settings.saveState();
        if (syncSettings) {
            settingsBackup.saveState();
        }
    }

    /**
     * First rolls settingsBackup back to its saved values, then copies it into settings. After
     * restoring, each layer is re-indexed to the current image size.
     */
    public final void restoreState() {
        settingsBackup.setWavelength(settingsBackup.savedWavelength);
        // fixPixelSize chooses whether the saved pixel size or the saved diameter is brought back.
        if (settingsBackup.fixPixelSize)
            settingsBackup.setPixelSize(settingsBackup.savedPixelSize);
        else
            settingsBackup.setDiameter(settingsBackup.savedDiameter);
        settingsBackup.setQRange(settingsBackup.savedQRange);
        settingsBackup.setTilt(settingsBackup.savedTilt);
        settingsBackup.setAzimuth(settingsBackup.savedAzimuth);
        settingsBackup.setDetectorAzimuth(settingsBackup.savedDetectorAzimuth);
	settingsBackup.setDetectorTwoTheta(settingsBackup.savedDetectorTwoTheta);
        settingsBackup.setChiOffset(settingsBackup.savedChiOffset);
        settingsBackup.setDetectorCenter(settingsBackup.savedDetectorCenter);
        settingsBackup.setSampleCenter(settingsBackup.savedSampleCenter);

        settings.setWavelength(settingsBackup.wavelength);
        settings.setQRange(settingsBackup.qRange);
        // pixelCount and fixPixelSize are copied before the diameter and pixel size that depend on
        // them.
        settings.setPixelCount(settingsBackup.pixelCount);
        settings.fixPixelSize = settingsBackup.fixPixelSize;
        settings.setDiameter(settingsBackup.diameter);
        settings.setPixelSize(settingsBackup.pixelSize);
        settings.setTilt(settingsBackup.getOrientationA());
        settings.setAzimuth(settingsBackup.getOrientationC());
        settings.setDetectorAzimuth(settingsBackup.detectorAzimuth);
	settings.setDetectorTwoTheta(settingsBackup.detectorTwoTheta);
        settings.setChiOffset(settingsBackup.chiOffset);
        settings.setBeamCenter(settingsBackup.getBeamCenter());
        settings.setDetectorCenter(settingsBackup.getDetectorCenter());
        settings.setSampleCenter(settingsBackup.getSampleCenter());
        settings.useAlternate = settingsBackup.useAlternate;
        // If backupState was never called, layers becomes null with a count of 0, and
        // isPointAccepted then accepts every point.
        layers = savedLayers;
        layerCount = savedLayerCount;
        for (int i = 0; i < layerCount; i++) {
            layers[i].setIndex(getSize());
        }
    }

    /**
     * Grouping is off and precision caps the fraction digits. Example: 12345.678 with precision 2
     * is written as 12345.68, with no thousands separator.
     */
    public final void logNumber(String prefix, double value, int precision) {
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setGroupingUsed(false);
        nf.setMaximumFractionDigits(precision);
        try {
            writeToBatch(prefix + " " + nf.format(value));
        } catch (NullPointerException e) {
        }
    }

    public final void writeToBatch(String commandText) {
        // Dropped while dataReady is false, which readFile uses to silence the setters it calls
        // during a load.
        if (dataReady)
            frame.writeToBatch(commandText);
    }

    private boolean disposed = false;

    /**
     * Runs once because of the disposed flag. It cleans up the reader, releases both geometries
     * and sets the references to null, so methods that use settings or frame must not be called
     * afterwards.
     */
    public final void dispose() {
        if (disposed)
            return;
        disposed = true;
        if (reader != null) {
            reader.cleanup();
        }

        if (settingsBackup != null) {
            settingsBackup.release();
        }
        settingsBackup = null;
        if (settings != null) {
            settings.release();
        }
        settings = geometry = null;
        reader = null;
        frame = null;
        processor = null;
    }

    /**
     * Finalization calls dispose; the disposed flag makes this harmless if dispose already ran.
     */
    @Override
    protected final void finalize() {
        dispose();
    }
}
