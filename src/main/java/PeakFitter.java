/*
 * Fits one peak in q along the direction chi, using points that a histogram selector gathers over
 * a q range and a chi window of plus or minus chiWidth. fitPeak checks the start point, turns the
 * gathered sums into mean intensities and weights, estimates a linear background and a starting
 * peak from the largest residual, and then runs the fitter several times, switching more parameter
 * flags on between runs. On success it stores fittedQ and a positive amplitude, which getPeakX,
 * getPeakY and getAmplitude read. On failure it leaves a reason in message, and on some paths it
 * falls back to an intensity-weighted mean q.
 */
import java.awt.geom.Point2D;

/**
 * Fits a Lorentzian peak on a linear background along q, within a chi range.
 */
final class PeakFitter {
    private dataFrame frame;
    private PlotParameters points;
    private DataSet pointBuffer;
    private ParameterControl rangeControl;
    private HistogramCalculator selector;
    private double amplitude;
    private double fittedQ;
    private metaModel model;
    private double chi;
    private double chiWidth;
    private FitController fitter;
    private String message = null;
    private String fitLog;
    private double qMin;
    private double qMax;
    private double qRange;
    private double xMin;
    private double xMax;
    private double yMin;
    private double yMax;

    public PeakFitter(dataFrame frame, LogWindowBase logWindow) {
        this.frame = frame;
        this.points = new PlotParameters();
        this.points.yRange.setLimits(1.0E30, -1.0E30, -1.0E30);
        this.points.zRange.setLimits(1.0E30, -1.0E30, -1.0E30);
        this.pointBuffer = new DataSet(10000);
        this.rangeControl = ParameterControl.createW(this.frame, logWindow);
        this.selector = new HistogramCalculator(this.frame, null, this.points);
        this.model = new metaModel(this.frame);
        this.model.getModelCountCombo().setSelectedIndex(1);
        this.model.setNthModelName(1, "Polynomial");
        this.model.setNthModelName(2, "Lorentzian");
        this.model.constructModel(this.frame);
        this.fitter = new FitController(this.model, null, null, null, null, null);
    }

    /**
     * Stays false until setBounds is called; while it is false, fitPeak uses 0 up to the frame
     * size as the bounds on both axes.
     */
    private boolean boundsSet = false;

    /**
     * Sets the rectangle inside which the fitted peak position is accepted.
     */
    public final void setBounds(double xMin, double xMax, double yMin, double yMax) {
        this.xMin = xMin;
        this.xMax = xMax;
        this.yMin = yMin;
        this.yMax = yMax;
        this.boundsSet = true;
    }

    /**
     * Fits the peak along the radius through the middle of the q range, at
     * chi = chiMid.
     */
    public final void fitPeak(ParameterControl qParameterControl, double chiMid, double chiWidth) {
        this.message = null;
        this.chi = chiMid;
        this.chiWidth = chiWidth;
        // Only ever shrinks the q step, to at most a fiftieth of the q span: a range of 1 to 2
        // with a step of 0.05 becomes 0.02.
        double deltaQ = Math.abs(qParameterControl.getMaxValue() - qParameterControl.getMinValue()) / 50.0;
        if (deltaQ < qParameterControl.getDeltaValue()) {
            qParameterControl.setDeltaValue(deltaQ);
        }
        this.rangeControl.setRange(this.chi - this.chiWidth, this.chi + this.chiWidth);
        this.amplitude = 0.0;
        this.fittedQ = 0.0;
        // Midpoint of the q range, tested on the detector along chi in degrees: q 2 at chi 90
        // checks about (0, 2).
        double q = (qParameterControl.getMaxValue() + qParameterControl.getMinValue()) / 2.0;
        WaxsSession sqData = this.frame.getSqData();
        double chi = this.chi;
        double x = q;
        double chiRad = Math.toRadians(chi);
        if (!sqData.isValidPoint(x * Math.cos(chiRad), x * Math.sin(chiRad))) {
            this.message = new String("Q = " + q + " Chi = " + this.chi + " are not on detector\n");
            return;
        }
        // The selector fills pointBuffer; on failure its error text is appended, or a single space
        // when it has none.
        if (!this.selector.compute(qParameterControl, this.rangeControl, false, this.pointBuffer)) {
            this.message = new String("Region selector could not set up plot.\n");
            this.message = this.message.concat( selector.errorMessage == null ? " " : selector.errorMessage);
            return;
        }
        this.pointBuffer.setCount(this.points.pointCount);
        FitPoint[] fitPoints = this.pointBuffer.points;
        int goodPointCount = 0;
        // At least six points are required before the first and last entries are read as the ends
        // of the q range.
        if (this.points.pointCount < 6) {
            this.message = new String("Not enough points, ndepVar = " + this.points.pointCount + " Need 6" + "\n");
            return;
        }
        int pointCount = this.points.pointCount;
        this.qMin = fitPoints[0].x;
        this.qMax = fitPoints[pointCount - 1].x;
        if (this.qMax <= this.qMin) {
            this.message = new String("Q's out of order, qn = " + this.qMax + " q0 = " + this.qMin + "\n");
            return;
        }
        this.qRange = Math.abs(this.qMax - this.qMin);
        // Intensity is the mean of the summed values, and points with no count get 0. Weight is
        // count / sqrt(varianceSum), or 1 when either is not positive: a count of 4 with
        // varianceSum 16 gives weight 1. Only points with a count and a nonzero sum add to
        // goodPointCount.
        for (int i = 0; i < this.points.pointCount; ++i) {
            if (fitPoints[i].count > 0.0) {
                fitPoints[i].intensity = fitPoints[i].intensitySum / fitPoints[i].count;
                if (fitPoints[i].intensitySum != 0.0) {
                    ++goodPointCount;
                }
            } else {
                fitPoints[i].intensity = 0.0;
            }
            fitPoints[i].baseIntensity = fitPoints[i].intensity;
            if (fitPoints[i].varianceSum > 0.0 && fitPoints[i].count > 0.0) {
                fitPoints[i].weight = fitPoints[i].count / Math.sqrt(fitPoints[i].varianceSum);
                continue;
            }
            fitPoints[i].weight = 1.0;
        }
        // Two to five good points take the weighted mean path. Zero or one good point, or six and
        // more, go on to the full fit.
        if (goodPointCount < 6 && goodPointCount > 1) {
            this.weightedQMethod(fitPoints, this.points);
            return;
        }
        double qMid = (this.qMin + this.qMax) / 2.0;
        // Straight line through the two end points, centred at qMid: ends of 10 at q 1 and 20 at q
        // 3 give a constant of 15 and a slope of 5, so the background at q 2 is 15.
        double constant = (fitPoints[0].intensity + fitPoints[pointCount - 1].intensity) / 2.0;
        double slope = (fitPoints[pointCount - 1].intensity - fitPoints[0].intensity) / this.qRange;
        double peakAmplitude = -1E30;
        int peakIndex = -1;
        // Picks the point with the largest residual above that line; the strict comparison keeps
        // the first of equal maxima.
        for (int i = 0; i < pointCount; ++i) {
            double residual = PeakFitter.residualFromLinear(fitPoints[i].intensity, fitPoints[i].x, constant, slope, qMid);
            if (!(residual > peakAmplitude)) continue;
            peakIndex = i;
            peakAmplitude = residual;
        }
        // A peak at either end, or none found, leaves no room to measure a width on both sides.
        if (peakIndex <= 0 || peakIndex >= pointCount - 1) {
            this.message = new String("Center index out of range, cenindex = " + peakIndex + " ndata = " + pointCount + "\n");
            return;
        }
        int firstAbove = 0;
        int lastAbove = pointCount - 1;
        // Walks left from the peak to the first point whose residual is at or below half the
        // peak's; if there is none, index 0 stays.
        for (int i = peakIndex; i >= 0; --i) {
            double residual = PeakFitter.residualFromLinear(fitPoints[i].intensity, fitPoints[i].x, constant, slope, qMid);
            if (residual > peakAmplitude / 2.0) continue;
            firstAbove = i;
            break;
        }
        // Same walk to the right; if no point drops to half, the last index stays.
        for (int i = peakIndex; i < pointCount; ++i) {
            double residual = PeakFitter.residualFromLinear(fitPoints[i].intensity, fitPoints[i].x, constant, slope, qMid);
            if (residual > peakAmplitude / 2.0) continue;
            lastAbove = i;
            break;
        }
        // The q span between the two half-height points is later halved into the starting width.
        // When those indices are two or fewer apart, ten first-sample spacings are used instead: a
        // spacing of 0.01 gives 0.1, halved to 0.05.
        double kappa = fitPoints[lastAbove].x - fitPoints[firstAbove].x;
        double smallestWidth = Math.abs(fitPoints[1].x - this.qMin);
        if (lastAbove - firstAbove <= 2) {
            kappa = smallestWidth * 10.0;
        }
        kappa /= 2.0;
        // Half the q range; the fitted width has to stay below this value.
        double q0 = this.qRange / 2.0;
        // Starting values: component 0 gets the constant, slope and qMid, and component 1 gets the
        // peak residual, the peak q and the width. Only two flags start true; later steps set more
        // to true one at a time.
        this.model.setFitParameter(0, 0, true, constant);
        this.model.setFitParameter(0, 1, false, slope);
        this.model.setFitParameter(0, 2, false);
        this.model.setFitParameter(0, 3, false);
        this.model.setFitParameter(0, 4, false, qMid);
        this.model.setFitParameter(1, 0, true, PeakFitter.residualFromLinear(fitPoints[peakIndex].intensity, fitPoints[peakIndex].x, constant, slope, qMid));
        this.model.setFitParameter(1, 1, false, fitPoints[peakIndex].x);
        this.model.setFitParameter(1, 2, false, kappa);
        this.model.setFitParameter(1, 3, false);
        this.model.setFitParameter(1, 4, false);
        this.fitLog = new String("Starting\n     const = " + constant + "\n     lin = " + slope + "\n     qcen = " + qMid + "\n     amp = " + PeakFitter.residualFromLinear(fitPoints[peakIndex].intensity, fitPoints[peakIndex].x, constant, slope, qMid) + "\n     qcen = " + fitPoints[peakIndex].x + "\n     wid = " + kappa + "\n");
        this.fitter.setData(this.pointBuffer);
        this.model.intensitySharpnessMode = false;
        this.fitter.fit(false, true);
        // If a step does not converge, the parameter it just switched on is set back to false with
        // its starting value.
        if (!this.fitter.converged) {
            this.model.setFitParameter(0, 0, false, constant);
        }
        this.model.setFitParameter(0, 1, true);
        this.fitter.fit(false, true);
        if (!this.fitter.converged) {
            this.model.setFitParameter(0, 1, false, slope);
        }
        this.model.setFitParameter(1, 1, true);
        this.fitter.fit(false, true);
        this.model.setFitParameter(1, 2, true);
        this.fitter.fit(false, true);
        double fitWidth = Math.abs(this.model.getFitParameter(1, 2));
        // The fitted width is kept only if the fit converged and the width lies strictly between
        // smallestWidth and q0: with 0.01 and 0.5, a width of 0.2 is kept and 0.6 goes back to the
        // starting width.
        if (this.fitter.converged && !(fitWidth <= smallestWidth) && !(fitWidth >= q0)) {
            this.model.setFitParameter(1, 2, true, fitWidth);
        } else {
            this.model.setFitParameter(1, 2, false, kappa);
        }
        this.model.intensitySharpnessMode = true;
        this.fitter.fit(false, true);
        // amplitude was zeroed at the start, so a positive value here means the weighted fallback
        // succeeded; otherwise the fit failure and the fitter's error are appended.
        if (!this.fitter.converged) {
            this.weightedQMethod(fitPoints, this.points);
            if (this.amplitude > 0.0) {
                return;
            }
            if (this.message == null) {
                this.message = " ";
            }
            this.message = this.message.concat("fit failed\n");
            if (this.fitter.errorMessage != null) {
                this.message = this.message.concat(this.fitter.errorMessage);
            }
            return;
        }
        this.fittedQ = this.model.getFitParameter(1, 1);
        this.model.calcIntIntensity();
        // Read only after calcIntIntensity has run on the fitted model.
        double amplitude = this.model.getFitParameter(1, 4);
        double finalWidth = Math.abs(this.model.getFitParameter(1, 2));
        // Accepts only a fitted q strictly inside the data's q range and a width strictly between
        // smallestWidth and q0; anything else falls to the bad-position message with the starting
        // log.
        if (!(this.fittedQ <= this.qMin) && !(this.fittedQ >= this.qMax) && !(finalWidth <= smallestWidth) && !(finalWidth >= q0)) {
            double xPeak = this.getPeakPoint().getX();
            double framePixelSize = this.frame.getSqData().getSize();
            if (!this.boundsSet) {
                this.yMax = this.xMax = framePixelSize;
                this.yMin = this.xMin = 0.0;
            }
            // The peak's image point must lie strictly inside the bounds, on x first and then on
            // y.
            if ((xPeak <= this.xMin) || (xPeak >= this.xMax)) {
                this.message = new String("x fitted to " + xPeak + "\n");
                return;
            }
            double yPeak = this.getPeakPoint().getY();
            if ((yPeak <= this.yMin) || (yPeak >= this.yMax)) {
                this.message = new String("y fitted to " + yPeak + "\n");
                return;
            }
            // A non-positive amplitude keeps amplitude at 0 and builds a message with the fit
            // values, the starting log and a line for each point.
            if (amplitude <= 0.0) {
                this.message = new String("amplitude fitted to " + amplitude + "\n");
                this.message = this.message.concat("     fittedQ =  " + this.fittedQ + " kappa = " + finalWidth + "\n");
                this.message = this.message.concat(this.fitLog);
                for (int i = 0; i < pointCount; ++i) {
                    this.message = this.message.concat("x = " + fitPoints[i].x + " y = " + fitPoints[i].intensity + " m = " + fitPoints[i].modelValue + " w = " + fitPoints[i].weight + "\n");
                }
                return;
            }
            this.amplitude = amplitude;
            return;
        }
        this.message = new String("Bad position, width parameters: fittedQ =  " + this.fittedQ + " q0 = " + this.qMin + " qn = " + this.qMax + " qwid = " + this.qRange + " kappa = " + finalWidth + " smallestWidth = " + smallestWidth + "\n");
        this.message = this.message.concat(this.fitLog);
    }

    private void weightedQMethod(FitPoint[] dataPoints, PlotParameters params) {
        this.fittedQ = 0.0;
        double weightedQ2 = 0.0;
        double totalWeight = 0.0;
        double maxAmplitude = 0.0;
        for (int i = 0; i < params.pointCount; ++i) {
            if (!(dataPoints[i].intensity > 0.0)) continue;
            this.fittedQ += dataPoints[i].intensity * dataPoints[i].x;
            weightedQ2 += dataPoints[i].intensity * dataPoints[i].x * dataPoints[i].x;
            totalWeight += dataPoints[i].intensity;
            if (!(dataPoints[i].intensity > maxAmplitude)) continue;
            maxAmplitude = dataPoints[i].intensity;
        }
        this.fittedQ /= totalWeight;
        double varianceQ = weightedQ2 / totalWeight - this.fittedQ * this.fittedQ;
        double qRange = Math.sqrt(varianceQ);
        if (qRange > this.qRange / 5.0) {
            this.message = "Weighted q method:  spread in values too large";
            return;
        }
        if (maxAmplitude <= 0.0) {
            this.message = "Maximum amplitude <= 0.";
            return;
        }
        this.amplitude = maxAmplitude;
    }

    /**
     * Residual of a value above the line: value 25 at q 2.5, with intercept 15, gradient 5 and
     * qMid 2, gives 25 - 17.5 = 7.5.
     */
    private static double residualFromLinear(double value, double q, double intercept, double gradient, double qMid) {
        return value - (intercept + gradient * (q - qMid));
    }

    public final double getAmplitude() {
        return this.amplitude;
    }

    public final double getPeakX() {
        Point2D peak = this.getPeakPoint();
        return peak.getX();
    }

    public final double getPeakY() {
        Point2D peak = this.getPeakPoint();
        return peak.getY();
    }

    private Point2D getPeakPoint() {
        // A fittedQ of zero or less yields the origin rather than a polar conversion.
        if (this.fittedQ <= 0.0) {
            return new Point2D.Double(0.0, 0.0);
        }
        WaxsSession sqData = this.frame.getSqData();
        return sqData.polarToPoint(this.fittedQ, this.chi);
    }

    private boolean disposed = false;

    public final void dispose() {
        // Repeated calls return at once; the first call disposes the fitter and drops every
        // reference.
        if (disposed) {
            return;
        }
        disposed = true;
        this.frame = null;
        this.points = null;
        this.pointBuffer = null;
        this.rangeControl = null;
        this.selector = null;
        this.model = null;
        if (this.fitter != null) {
            this.fitter.dispose();
        }
        this.fitter = null;
    }
}
