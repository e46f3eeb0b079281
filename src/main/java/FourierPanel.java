/*
 * Computes a power spectrum of the session's square data and shows it as a colour-mapped image.
 * runFourier windows the data, zero-pads it to a power-of-two edge n, and builds a 2-D FFT from
 * row FFTs. Two quarter-turn remappings let the same row FFT act on the columns. It then squares
 * the magnitudes, moves zero frequency to the centre, and box-averages the spectrum into size x
 * size display pixels that feed the colour limits. updateContours turns those float pixels into
 * 0..127 colour indices, and releaseResources drops the buffers once.
 */
import java.awt.Graphics;
import java.awt.Point;
import java.awt.geom.Point2D;

import javax.swing.JFrame;

public final class FourierPanel extends ColorMapImagePanel {

	boolean aborted = false;
	/** Magnification of the spectrum display. */
	private int zoom = 1;
	/** Edge length of the data, then of the spectrum. */
	private int npoints = 0;
	/** Colour-scale parameter cleared with each new spectrum. */
	private double scale = 0;

	public FourierPanel(dataFrame frame1,JFrame frame1a) {
		super(frame1, frame1a, 512);
		smoothing = 0.0001;
	}

	public final boolean runFourier(int zoomFactor, String windowType) {

		aborted = false;
		zoom = zoomFactor;

		WaxsSession sqData = owner.getSqData();
		if (sqData == null) return false;
		if (!sqData.fileLoaded) return false;
		npoints = sqData.getSize();
		if (npoints <= 0) return false;

		DataCondenser dataProcessor = sqData.createProcessor();
		MappedData data;

		if (!dataProcessor.hasValidData()) {
			dataProcessor.releaseData();
			data = null;
		} else {
			int m = 1;
			int n = 2;
			// Finds the smallest n = 2^m that is at least dataProcessor.size; for a size of 300 it
			// stops at m = 9, n = 512, and m reaching 16 means the data is too large to transform.
			while ((m < 16) && (n < dataProcessor.size)) {
				n = 2 * n;
				m++;
			}
			fourier: {
				if (m >= 16) {
					dataProcessor.releaseData();
					data = null;
				} else {
					double[] window = new double[n];

					// generate window function
					if (windowType.equals(DataCondenser.HAMMING)) {
						// HAMMING
						for (int j = 0; j < dataProcessor.size; j++) {
							// sin^2 taper, 0 at the first and last sample and 1 in the middle.
							double wwf = Math.sin(Math.PI * j / (dataProcessor.size-1));
							window[j] = wwf * wwf;
						}
					} else if (windowType.equals(DataCondenser.PSEUDO_LORENTZIAN)) {
						// PSEUDO-LORENTZIAN
						for (int j = 0; j < dataProcessor.size; j++) {
							// aa runs from about -2 to 2 across the data, so the edge weight is
							// 1/(1+64) and the centre weight is 1.
							double aa = 4.0 * (j - dataProcessor.size / 2) / dataProcessor.size;
							double aa2 = aa * aa;
							window[j] = 1.0 / (1.0 + aa2 * aa2 * aa2);
						}
					} else if (windowType.equals(DataCondenser.GAUSSIAN)) {
						// GAUSSIAN
						for (int j = 0; j < dataProcessor.size; j++) {
							// Same aa range as above, so the edge weight is exp(-4), about 0.018.
							double aa = 4.0 * (j - dataProcessor.size / 2) / dataProcessor.size;
							window[j] = Math.exp(-aa * aa);
						}
					} else {
						// NO WINDOWING
						for (int j = 0; j < dataProcessor.size; j++) window[j] = 1.0;
					}
					// Zero padding from the data edge up to n.
					for (int j = dataProcessor.size; j < n; j++) window[j] = 0.0;

					// generate fourier transform data
					SwappedDataFactory ftProcessor = new SwappedDataFactory(n, true);
					MappedData ftData1 = ftProcessor.createSwappedData();
					MappedData ftData2 = ftProcessor.createSwappedData();

					if ((ftData1 == null) || (ftData2 == null)) {
						dataProcessor.releaseData();
						data = null;
					} else {
						Point point = new Point();
						dataProcessor.reportProgress(5);
						// Progress is split into seven equal phases: phase k reports k*fraction +
						// row/7 out of n.
						int fraction = n / 7;

						// apply window function
						for (point.y = 0; point.y < n; ++point.y) {
							if (dataProcessor.aborted) {
								dataProcessor.releaseData();
								data = null;
								break fourier;
							}
							dataProcessor.reportStep(0*fraction + point.y / 7, n);
							for (point.x = 0; point.x < n; ++point.x) {
								if (dataProcessor.sqData.isValidPoint(point) && point.x < dataProcessor.size && point.y < dataProcessor.size) {
									ftData1.putPoint(point, (float)(dataProcessor.sourceData.getPoint(point) * window[point.x] * window[point.y]));
								} else {
									ftData1.putPoint(point, 0F);
								}
								ftData2.putPoint(point, 0F);
							}
						}
						float[] rpd = new float[n];
						float[] ipd = new float[n];

						// FFT along rows
						for (point.y = 0; point.y < n; ++point.y) {
							if (dataProcessor.aborted) {
								dataProcessor.releaseData();
								data = null;
								break fourier;
							}
							dataProcessor.reportStep(1*fraction + point.y / 7, n);
							for (point.x = 0; point.x < n; ++point.x) {
								rpd[point.x] = ftData1.getPoint(point);
								ipd[point.x] = 0F;
							}
							// In-place transform of one row, using m as log2 of the length.
							DataCondenser.fft(1, m, rpd, ipd);
							for (point.x = 0; point.x < n; ++point.x) {
								ftData1.putPoint(point, rpd[point.x]);
								ftData2.putPoint(point, ipd[point.x]);
							}
						}

						// The remapping loops walk in blockSize tiles matching the storage blocks.
						int blockSize = ftData1.getBlockSize();
						MappedData rtd = ftProcessor.createSwappedData();
						MappedData itd = ftProcessor.createSwappedData();
						if ((rtd == null) || (itd == null)) {
							dataProcessor.releaseData();
							data = null;
						} else {
							Point pt1 = new Point();
							Point pt2 = new Point();

							// First matrix square transpose
							for (int i1 = 0; i1 < n; i1 += blockSize) {
								if (dataProcessor.aborted) {
									dataProcessor.releaseData();
									data = null;
									break fourier;
								}
								dataProcessor.reportStep(2*fraction + i1 / 7, n);
								int maxY = n;
								for (int j1 = 0; j1 < n; j1 += blockSize) {
									for (pt1.y = i1; pt1.y < i1 + blockSize && pt1.y < maxY; ++pt1.y) {
										for (pt1.x = j1; pt1.x < j1 + blockSize && pt1.x < n; ++pt1.x) {
											// rtd(x,y) takes ftData1(n-1-y, x), a quarter turn
											// that puts the original columns along rows for the
											// next FFT pass.
											pt2.setLocation(n - 1 - pt1.y, pt1.x);
											rtd.putPoint(pt1, ftData1.getPoint(pt2));
											itd.putPoint(pt1, ftData2.getPoint(pt2));
										}
									}
								}
							}
							for (point.y = 0; point.y < n; ++point.y) {
								if (dataProcessor.aborted) {
									dataProcessor.releaseData();
									data = null;
									break fourier;
								}
								dataProcessor.reportStep(3*fraction + point.y / 7, n);
								for (point.x = 0; point.x < n; ++point.x) {
									rpd[point.x] = rtd.getPoint(point);
									ipd[point.x] = itd.getPoint(point);
								}
								DataCondenser.fft(1, m, rpd, ipd);
								for (point.x = 0; point.x < n; ++point.x) {
									rtd.putPoint(point, rpd[point.x]);
									itd.putPoint(point, ipd[point.x]);
								}
							}

							// Second matrix square transpose
							for (int i1 = 0; i1 < n; i1 += blockSize) {
								if (dataProcessor.aborted) {
									dataProcessor.releaseData();
									data = null;
									break fourier;
								}
								dataProcessor.reportStep(4*fraction + i1 / 7, n);
								for (int j2 = 0; j2 < n; j2 += blockSize) {
									for (pt1.y = i1; pt1.y < i1 + blockSize && pt1.y < n; ++pt1.y) {
										for (pt1.x = j2; pt1.x < j2 + blockSize && pt1.x < n; ++pt1.x) {
											// The reverse quarter turn: combined with the first
											// one, each value returns to its original (x, y), now
											// transformed along both axes.
											pt2.setLocation(pt1.y, n - 1 - pt1.x);
											ftData1.putPoint(pt1, rtd.getPoint(pt2));
											ftData2.putPoint(pt1, itd.getPoint(pt2));
										}
									}
								}
							}

							// get abs(z^2)
							for (point.y = 0; point.y < n; ++point.y) {
								if (dataProcessor.aborted) {
									dataProcessor.releaseData();
									data = null;
									break fourier;
								}
								dataProcessor.reportStep(5*fraction + point.y / 7, n);
								float rp, ip;
								for (point.x = 0; point.x < n; ++point.x) {
									rp = ftData1.getPoint(point);
									ip = ftData2.getPoint(point);
									// Stores the squared magnitude re^2 + im^2 in the imaginary
									// plane.
									ip = rp * rp + ip * ip;
									ftData2.putPoint(point, ip);
								}
							}

							// swap +/- quadrants
							Point pt3 = new Point();
							int nby2 = n / 2;
							for (point.y = 0; point.y < n; ++point.y) {
								if (dataProcessor.aborted) {
									dataProcessor.releaseData();
									data = null;
									break fourier;
								}
								dataProcessor.reportStep(6*fraction + point.y / 7, n);
								// Shifts both axes by n/2 modulo n; with n = 512 the
								// zero-frequency point (0,0) lands at (256,256), the image centre.
								if (point.y < nby2) pt3.y = point.y + nby2;
								else pt3.y = point.y - nby2;
								for (point.x = 0; point.x < n; ++point.x) {
									if (point.x < nby2) pt3.x = point.x + nby2;
									else pt3.x = point.x - nby2;
									ftData1.putPoint(pt3, ftData2.getPoint(point));
								}
							}

							dataProcessor.reportProgress(100);
							dataProcessor.releaseData();
							data = ftData1;
						}
					}
				}
			}
		}

		if (data == null) {
			if (!aborted) owner.showRedLog("Fourier Transform Failed, Sorry");
			return false;
		}
		// npoints now holds the spectrum edge length instead of the data edge length.
		npoints = data.getNRow();
		// store fourier amplitudes (each display pixel is the average of the surrounding data pixels)
		Point pt = new Point();
		// Data pixels per display pixel; a 1024 spectrum on a 512 panel gives 2.
		double div = ((double) npoints) / size;

		Transform fourierTransform = new Transform(1, div, true);
		Transform displayTransform = new Transform(1, div, false);
		fourierTransform.setScale(div);
		Point2D.Double screenCentre = new Point2D.Double(size/2., size/2.);
		Point2D.Double cornerCentre = new Point2D.Double(npoints/2., npoints/2.);
		int spot = size/4;
		Point2D.Double actual = new Point2D.Double(spot, spot);
		Point2D.Double actual1 = new Point2D.Double(spot-1, spot-1);
		displayTransform.setCentre(screenCentre);
		displayTransform.setTarget(cornerCentre);
		displayTransform.setZoom(zoom);
		Point2D real0 = displayTransform.transformPoint(actual);
		Point2D real1 = displayTransform.transformPoint(actual1);
		// Half the data-space distance between two neighbouring display pixels, used as the
		// half-width of the averaging box.
		int xdelta = (int) ((real0.getX()-real1.getX())/2.);
		if (xdelta < 0) xdelta = -xdelta;
		int ydelta = (int) ((real0.getY()-real1.getY())/2.);
		if (ydelta < 0) ydelta = -ydelta;
		// Number of samples in the box; half-widths of 1 give 3 x 3 = 9.
		double denom = (2*xdelta+1)*(2*ydelta+1);

		// Starting the limits at opposite extremes lets the first sums replace them.
		this.upperLimit = -1.e6;
		this.midLimit = 0.;
		this.lowerLimit = 1.e6;
		int prop = size/2;
		for (int j = 0; j < size; j++) {
			for (int i = 0; i < size; i++) {
				if (aborted) return false;
				actual.setLocation(i,j);
				real0 = displayTransform.transformPoint(actual);
				int x0 = (int) (real0.getX()+0.5);
				int y0 = (int) (real0.getY()+0.5);
				double sum = 0;
				for (pt.y=y0-ydelta; pt.y<=y0+ydelta; pt.y++) {
					for (pt.x=x0-xdelta; pt.x<=x0+xdelta; pt.x++) {
 						sum += data.getPoint(pt);
					}
				}
				sum /= denom;
				floatPixels[j*size+i] = (float) sum;
				// Pixels within 10 of the panel centre, where the zero-frequency peak sits, are
				// kept out of the upper and lower limits.
				if (Math.abs(i-prop) > 10 || Math.abs(j-prop)>10) {
					if (this.upperLimit < sum) this.upperLimit = sum;
					if (this.lowerLimit > sum) this.lowerLimit = sum;
				}
				this.midLimit += sum;
			}
		}
		midLimit /= npoints*npoints;

		this.drawScale(lowerLimit, midLimit, upperLimit, smoothing);
		maxValue = upperLimit;
		minValue = lowerLimit;
		gamma = minValue;
		offset = maxValue;
		scale = 0;

		// Returns without redrawing if the run was aborted.
		if (aborted) return false;
		updateImage();

		return true;
	}

	@Override
	protected final void drawScale(double low, double mid, double high, double smooth) {
		// The range finally comes from the upperLimit and lowerLimit fields, with gamma and offset
		// equal to the minimum and maximum.
		offset = high;
		gamma = low;
		minValue = low;
		maxValue = upperLimit;
		minValue = lowerLimit;
		gamma = minValue;
		offset = maxValue;
		scale = 0;
	}

	@Override
	protected final void paintImage(Graphics g, boolean advance) {
		// Any exception from drawing skips the image for this paint.
		try {
			g.drawImage(cachedImage, 0, 0, this);
		} catch (Exception exception) {
			return;
		}
	}

	@Override
	protected final void updateContours() {
		double value;
		int size2 = size * size;

		// Widens an empty or inverted range: a minimum of 5 gives a maximum of 5.05, -5 gives
		// -4.95 and 0 gives 1.0.
		if (maxValue - minValue <= 0) {
			if (minValue < 0) setMaxValue(0.99 * minValue);
			else if (minValue == 0) setMaxValue(1.0);
			else setMaxValue(1.01 * minValue);
		}

		// Maps the range onto indices 0..127: for min 0 and max 254, a pixel of 100 becomes 50,
		// and values outside the range are clamped.
		final double fraction = 127. / (maxValue - minValue);
		for (int i = 0; i < size2; i++) {
			value = fraction * (floatPixels[i] - minValue);
			if (value > 127) value = 127;
			if (value < 0) value = 0;
			indexedPixels[i] = (byte) value;
		}

		rasterBuffer = createRaster(indexedPixels, size, size);

		refreshImage();
	}


	/**
	 * Copy the spectrum image to the clipboard.
	 * @return message for the log
	 */
	public final String getClipboardMessage() {
		placeImageOnClipboard();
		return "Fourier transform image copied to clipboard.";
	}

	@Override
	public final void releaseResources() {
		// The disposed flag makes repeated calls do nothing.
		if (disposed) return;
		disposed = true;
		frame = null;
		frame = null;
		floatPixels = null;
		indexedPixels = null;
		cachedImage = null;
		rasterBuffer = null;
		colorModel = null;
		inverseColorModel = null;
		colorHelper = null;
		scaleHelper = null;
		logScaler = null;
		redLut = null;
		greenLut = null;
		blueLut = null;
		validPixels = null;
	}
}
