import java.awt.geom.Point2D;

/**
 * <p>Title: DetectorGeometry </p>
 *
 * <p>Description: detector and scattering geometry settings</p>
 *
 */
public final class DetectorGeometry {
	// q range
	double qRange = 0.1;
	private double previousQRange = 0.1;

	// incident X-ray beam wavelength in angstroms
	double wavelength = 1.541838;
	/**
	 * Starts at 0.0 so the first isUnchanged check reports a change.
	 */
	private double previousWavelength = 0.0; // for testing if unchanged

	// diameter of usable area for x-ray detection
	double diameter = 20.0;

	// linear size of single pixel in microns
	double pixelSize = 100.0;

	// number of pixels exposed to x-rays
	int pixelCount = 1024;

	// when the pixel count changes, keep the pixel size (true) or the diameter
	boolean fixPixelSize = true;

	// sample-detector distance
	double cameraLength = 100.0;

	double twoThetaRange = 1.0;

	// two vectors defining detector plane orientation (angular, in degrees)
	private AxisRotation detectorOrientation;
	private AxisRotation alternateOrientation;

	double qMax = 0.0;

	private WaxsSession sqData;

	// settings stored by saveSnapshot
	double savedAzimuth = 0.0;

	double savedDetectorAzimuth = 0.0;

	double savedDetectorTwoTheta = 0.0;

	double savedTilt = 0.0;

	/**
	 * Both take the field values at construction, 0.1 and 1.541838, before any setter runs.
	 */
	double savedQRange = qRange;

	double savedWavelength = wavelength;

	double savedPixelSize = pixelSize;

	double savedDiameter = diameter;

	// chi offset setting to indicate amount about which chi is zeroed
	double chiOffset = 0.0;

	// data size at the last saveState
	private int savedIndex = -1;

	private double previousChiOffset = 0.0;

	double savedChiOffset = 0.0;

	// cached cosine and sine of the chi offset
	double cosChiOffset = 1.0;

	double sinChiOffset = 0.0;

	// beam center column and row in detector pixels
	private Point2D beamCenter = new Point2D.Double(512.0, 512.0);

	// geometric center of detector
	private Point2D detectorCenter = new Point2D.Double(512.0, 512.0);

	private Point2D previousDetectorCenter = new Point2D.Double(512.0, 512.0);

	Point2D savedDetectorCenter = new Point2D.Double(512.0, 512.0);

	// geometric center of sample
	private Point2D sampleCenter = new Point2D.Double(512.0, 512.0);

	Point2D savedSampleCenter = new Point2D.Double(512.0, 512.0);

	private final static Point2D defaultCenter = new Point2D.Double(512.0,
			512.0);

	double detectorAzimuth = 0.0;

	private double previousDetectorAzimuth = 0.0;

	double detectorTwoTheta = 0.0;

	private double previousDetectorTwoTheta = 0.0;

	// used either common settings: detectorOrientation or
	// alternateOrientation, true = use alternate
	boolean useAlternate = false;

	private boolean previousUseAlternate = false;

	// Constructor
	public DetectorGeometry(WaxsSession s) {
		sqData = s;
		// Wavelength first: setQRange needs qMax, which is zero until a wavelength is set.
		setWavelength(1.541838); // lambda should be set before range
		setQRange(0.1);
		detectorOrientation = new AxisRotation(0.0, 0.0);
		alternateOrientation = new AxisRotation(0.0, 0.0);
		setChiOffset(0.0);
		setChiOffset(0.0);
	}

	// set chiOffset
	public final void setChiOffset(double x) {
		chiOffset = x;
		logParameter("CHIOFFSET", chiOffset, 5);
		cosChiOffset = Math.cos(Math.toRadians(x));
		sinChiOffset = Math.sin(Math.toRadians(x));
	}

	public final void setWavelength(double newLambda) {
		if (newLambda > 0.0) {
			wavelength = newLambda;
			// qMax = 4*pi/lambda; for 1.541838 this gives about 8.15.
			qMax = 4.0 * Math.PI / wavelength;
			// Re-applying the same distance recomputes the angular and q ranges for the new qMax.
			setCameraLength(cameraLength);
		}
		logParameter("LAMBDA", wavelength, 8);
	}

	public final void setQRange(double newRange) {
		if (newRange > 0.0) {
			qRange = newRange;
			twoThetaRange = twoThetaFromQ(qRange);
			cameraLength = computeDistance(twoThetaRange, diameter);
			if (cameraLength <= 0.0)
				sqData.logMessage("Warning:  sample-detector distance set to unphysical value");
			logParameter("QRANGE", qRange, 5);
		}
	}

	public final void reset() {
		setQRange(0.1);
		setWavelength(1.541838);
		// The order depends on fixPixelSize: each setter recomputes the other value, so the last
		// call decides which one ends up at its default.
		if (fixPixelSize) {
			setDiameter(20.0);
			setPixelSize(100.0);
		}
		else {
			setPixelSize(100.0);
			setDiameter(20.0);
		}

		setTilt(0.0);
		setAzimuth(0.0);
		setDetectorAzimuth(0.0);
		setDetectorTwoTheta(0.0);
		setChiOffset(0.0);

		setBeamCenter(defaultCenter);
		setDetectorCenter(defaultCenter);
		setSampleCenter(defaultCenter);
	}

	public final void setDiameter(double newDiameter) {
		if (newDiameter > 0.0) {
			diameter = newDiameter;
			// Diameter is in cm and pixel size in microns: 20 cm over 1024 pixels gives about
			// 195.3 microns.
			pixelSize = 10000.0 * diameter / pixelCount;
			setCameraLength(computeDistance(twoThetaRange, diameter));
			logParameter("DIAMETER", diameter, 8);
		}
	}

	public final void setPixelSize(double newPixelSize) {
		if (newPixelSize > 0.0) {
			pixelSize = newPixelSize;
			diameter = pixelSize * pixelCount / 10000.0;
			setCameraLength(computeDistance(twoThetaRange, diameter));
			logParameter("PIXELSIZE", pixelSize, 8);
		}
	}

	public final void setPixelCount(int newPixels) {
		if (newPixels > 0) {
			pixelCount = newPixels;
			if (fixPixelSize)
				setPixelSize(pixelSize);
			else
				setDiameter(diameter);
		}
	}

	private static double computeAngleDegrees(double diam, double dist) {
		final double radius = diam / 2.0;
		// A non-positive size or distance returns 100 degrees, beyond any real half-angle, as a
		// marker.
		if ( (radius <= 0.0) || (dist <= 0.0))
			return 100.0;

		double theta;
		try {
			theta = Math.toDegrees(Math.atan(radius / dist));
		}
		catch (ArithmeticException ae) {
			theta = 100.0;
		}
		return theta;
	}

	public final void setCameraLength(double dist) {
		if (dist > 0.0) {
			cameraLength = dist;
			// The detector radius over the distance gives the range angle, e.g. radius 10 and
			// distance 100 give about 5.71 degrees.
			twoThetaRange = computeAngleDegrees(diameter, cameraLength);
			qRange = qFromTwoTheta(twoThetaRange);
		}
		logParameter("LENGTH", cameraLength, 5);
	}

	private static double computeDistance(double twoTheta, double diam) {
		final double rad = diam / 2.0;
		if ( (rad <= 0.0) || (twoTheta <= 0.0))
			return 1.0;

		double dist = 1.0;
		try {
			dist = rad / Math.tan(Math.toRadians(twoTheta));
		}
		catch (ArithmeticException xc) {
			// keep the default distance
		}
		return dist;
	}

	public final void setAzimuth(double x) {
		detectorOrientation.setRotation(x);
		logParameter("AZIMUTH", x, 3);
	}

	public final void setTilt(double x) {
		detectorOrientation.setTilt(x);
		logParameter("TILT", x, 3);
	}

	public final void restorePrevious() {
		qRange = 0.1;

		// for testing if unchanged
		previousQRange = -qRange; // illegal value
		previousWavelength = -wavelength; // illegal value
		setTilt(0.0);
		setChiOffset(0.0);
	}

	public final Point2D getBeamCenter() {
		// Returns copies so callers cannot move the stored centers.
		return new Point2D.Double(beamCenter.getX(), beamCenter.getY());
	}

	public final Point2D getDetectorCenter() {
		return new Point2D.Double(detectorCenter.getX(), detectorCenter.getY());
	}

	public final Point2D getSampleCenter() {
		return new Point2D.Double(sampleCenter.getX(), sampleCenter.getY());
	}

	// names the callers use for the detector (beam zero) centre, the data centre and the zoom
	// centre
	public final Point2D getBeamCentre() {
		return getDetectorCenter();
	}

	public final Point2D getDataCenter() {
		return getDetectorCenter();
	}

	public final Point2D getCentre() {
		return getBeamCenter();
	}

	public final Point2D getZoomCenter() {
		return getSampleCenter();
	}

	public final Point2D getCenter() {
		return getSampleCenter();
	}

	public final Point2D getViewCenter() {
		return getSampleCenter();
	}

	public final void setBeamCenterXY(double x, double y) {
		beamCenter.setLocation(x, y);
	}

	public final void setBeamCenter(Point2D beam) {
		setBeamCenterXY(beam.getX(), beam.getY());
	}

	public final void setDetectorCenterXY(double x, double y) {
		detectorCenter.setLocation(x, y);
	}

	public final void setDetectorCenter(Point2D detect) {
		setDetectorCenterXY(detect.getX(), detect.getY());
	}

	public final void setSampleCenterXY(double x, double y) {
		sampleCenter.setLocation(x, y);
	}

	public final void setSampleCenter(Point2D sample) {
		setSampleCenterXY(sample.getX(), sample.getY());
	}

	public final void setDetectorAzimuth(double x) {
		detectorAzimuth = x;
		logParameter("DETECTORAZIMUTH", detectorAzimuth, 5);
	}

	public final void setDetectorTwoTheta(double x) {
		detectorTwoTheta = x;
		logParameter("DETECTORTWOTHETA", detectorTwoTheta, 5);
	}

	public final boolean isUnchanged() {
		if (previousQRange != qRange
				|| wavelength != previousWavelength
				|| savedIndex != sqData.getSize()
				|| previousChiOffset != chiOffset
				|| previousDetectorAzimuth != detectorAzimuth
				|| previousDetectorTwoTheta != detectorTwoTheta
				|| !detectorCenter.equals(previousDetectorCenter)) {
			return false;
		}

		final AxisRotation rot = getActiveOrientation();
		// saveState keeps the previous rotation and tilt in the distance and maxTilt fields of the
		// active orientation; a difference there means the orientation changed.
		if (rot.rotation != rot.distance || rot.tilt != rot.maxTilt)
			return false;
		if (previousUseAlternate != useAlternate)
			return false;
		return true;
	}

	public final void saveState() {
		previousQRange = qRange;
		previousWavelength = wavelength;
		savedIndex = sqData.getSize();
		previousChiOffset = chiOffset;
		previousDetectorAzimuth = detectorAzimuth;
		previousDetectorTwoTheta = detectorTwoTheta;
		previousUseAlternate = useAlternate;
		previousDetectorCenter = new Point2D.Double(detectorCenter.getX(),
				detectorCenter.getY());
		// Only the active orientation is snapshotted, so switching useAlternate without saving
		// compares the other vector's stored values.
		final AxisRotation rot = getActiveOrientation();
		rot.distance = rot.rotation;
		rot.maxTilt = rot.tilt;
	}

	public final void setTwoThetaRange(double x) {
		if (x > 0.0) {
			twoThetaRange = x;
			qRange = qFromTwoTheta(twoThetaRange);
			cameraLength = computeDistance(twoThetaRange, diameter);
		}
		logParameter("TWOTHETARANGE", twoThetaRange, 8);
	}

	public final void saveSnapshot() {
		savedQRange = qRange;
		savedWavelength = wavelength;
		savedPixelSize = pixelSize;
		savedDiameter = diameter;
		savedTilt = getOrientationA();
		savedAzimuth = getOrientationC();
		savedDetectorAzimuth = detectorAzimuth;
		savedDetectorTwoTheta = detectorTwoTheta;
		savedChiOffset = chiOffset;
		savedDetectorCenter.setLocation(detectorCenter.getX(), detectorCenter.getY());
		savedSampleCenter.setLocation(sampleCenter.getX(), sampleCenter.getY());
	}

	// return the total angle given a radial coordinate in q
	public final double twoThetaFromQ(double qq) {
		return 2.0 * angleFromQ(qq);
	}

	// return theta given radial coordinate in q
	public final double angleFromQ(double qq) {
		double angle;
		try {
			// q beyond qMax has no real angle; it is clamped to 90 degrees.
			if (Math.abs(qq / qMax) > 1.0)
				angle = 90.0;
			else
				angle = Math.toDegrees(Math.asin(qq / qMax));
		}
		catch (ArithmeticException ae) {
			angle = 0.0;
		}
		return angle;
	}

	// return the q coord given two theta
	public final double qFromTwoTheta(double tTheta) {
		double qVal;
		try {
			// Inverse of twoThetaFromQ: q = qMax * sin(2theta/2).
			qVal = qMax * Math.sin(Math.toRadians(tTheta) / 2.0);
		}
		catch (ArithmeticException Ae) {
			qVal = 0.0;
		}
		return qVal;
	}

	// check to determine if angle scattering is valid
	public final boolean isScatteringValid() {
		if (qMax > 0.0)
			return true;
		return false;
	}

	void logParameter(String s, double d, int k) {
		sqData.logNumber(s, d, k);
	}

	// orientation currently in use
	public final AxisRotation getActiveOrientation() {
		if (useAlternate)
			return alternateOrientation;
		return detectorOrientation;
	}

	// return the degrees rotation of the primary detector orientation vector
	// (c)
	public final double getOrientationC() {
		return detectorOrientation.rotation;
	}

	// return the degrees of tilt of the primary detector orientation vector(a)
	public final double getOrientationA() {
		return detectorOrientation.tilt;
	}

	// names the callers use for the tilt (a) and the tilt azimuth (c)
	public final double getTilt() {
		return getOrientationA();
	}

	public final double getDetectorTilt() {
		return getOrientationA();
	}

	public final double getTiltAzimuth() {
		return getOrientationC();
	}

	public final double getDetectorAzimuth() {
		return getOrientationC();
	}

	// whether beam centring starts switched on when the manual calibration window opens
	boolean centerEnabled = false;

	public final boolean isCenterEnabled() {
		return centerEnabled;
	}

	private boolean disposed = false;

	/**
	 * Repeat calls do nothing; after release, logging and isUnchanged would dereference null.
	 */
	public final void release() {
		if (disposed)
			return;
		disposed = true;
		sqData = null;
		beamCenter = null;
		detectorCenter = null;
		savedDetectorCenter = null;
		sampleCenter = null;
		savedSampleCenter = null;
	}
}
