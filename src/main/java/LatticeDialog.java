import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeSet;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTextArea;

/**
 * Base of the lattice windows "Calculate Peak Positions For ... Lattice". The window shows the six
 * cell parameters (value field, slider and, for editable ones, the low and high ends of the slider
 * range), a description and a picture of the lattice. It lists the allowed reflections (h k l)
 * whose Q lies in the plot's x range and hands them, as MillerPeak lines, to the 1-D plot and to
 * the image.
 */
abstract class LatticeDialog extends DataWindow implements ActionListener {

    /** Largest index scanned along one axis of a 3-D and of a 2-D lattice. */
    private static final int MAX_INDEX_3D = 100, MAX_INDEX_2D = 1000;

    protected SliderParameter latticeA, latticeB, latticeC;
    protected AngleRangeParameter alphaAngle, betaAngle, gammaAngle;
    /** Current index, loop limit and first index of h, k and l; enabled k also scans negative k. */
    protected RangeState hRange = new RangeState(), kRange = new RangeState(),
            lRange = new RangeState();
    protected JTextArea descriptionArea;
    /** Set once all six parameters exist. */
    protected boolean ready = false;
    /** The plot's x range, in Q. */
    protected double minAngle, maxAngle;

    private LatticeLinesController controller;
    private boolean linking = false;
    /** Set when a parameter changed; the peaks are generated again before the next shift. */
    private boolean peaksStale = false;
    private ArrayList peaks = new ArrayList();
    private TreeSet<Double> acceptedValues = new TreeSet<Double>();
    private SliderParameter[] parameters;
    private FormattedNumberField[] lowerFields, upperFields;

    public abstract void initParameters();

    public abstract void updateDescription();

    /** The "Lattice = ..." text written above the saved lines. */
    public abstract String getSummary();

    protected abstract String getImageName();

    /** Copies the values of linked parameters (b := a, ...). */
    public abstract void linkParameters();

    /** The selection rule for the current h, k and l. */
    protected abstract boolean isAllowed();

    protected abstract void calculateConstants();

    protected abstract double computeValue();

    public abstract void generatePeaks();

    protected LatticeDialog() {
        descriptionArea = new JTextArea(7, 30);
        descriptionArea.setEditable(false);
        descriptionArea.setFont(FontSet.plainFontMedium);
        initParameters();
        // Set only after initParameters, so parameter callbacks while the six parameters are being
        // created are ignored; the call below then links them once and marks the peaks stale.
        ready = true;
        parameterChanged();
        updateDescription();
    }

    static LatticeDialog lamellar() { return new LamellarLattice(); }
    static LatticeDialog square() { return new SquareLatticePeaks(); }
    static LatticeDialog simpleRectangular() { return new SimpleRectangularLattice(); }
    static LatticeDialog centeredRectangular() { return new CenteredRectangularLattice(); }
    static LatticeDialog hexagonal2D() { return new HexagonalLattice2D(); }
    static LatticeDialog rhombohedral() { return new RhombohedralLatticeDialog(); }
    static LatticeDialog oblique() { return new ObliqueLatticePanel(); }
    static LatticeDialog simpleCubic() { return new SimpleCubicLattice(); }
    static LatticeDialog faceCenteredCubic() { return new FaceCenteredCubicLattice(); }
    static LatticeDialog bodyCenteredCubic() { return new BodyCenteredCubicLattice(); }
    static LatticeDialog simpleTetragonal() { return new SimpleTetragonalLattice(); }
    static LatticeDialog centeredTetragonal() { return new CenteredTetragonalLattice(); }
    static LatticeDialog simpleOrthorhombic() { return new SimpleOrthorhombicLattice(); }
    static LatticeDialog baseCenteredOrthorhombic() { return new BaseCenteredOrthorhombicLattice(); }
    static LatticeDialog faceCenteredOrthorhombic() { return new LatticeFaceCentered(); }
    static LatticeDialog bodyCenteredOrthorhombic() { return new BodyCenteredOrthorhombicLattice(); }
    static LatticeDialog simpleMonoclinic() { return new SimpleMonoclinicLattice(); }
    static LatticeDialog centeredMonoclinic() { return new CenteredMonoclinicLattice(); }
    static LatticeDialog hexagonal3D() { return new HexagonalLattice3D(); }
    static LatticeDialog trigonal() { return new TrigonalLattice(); }
    static LatticeDialog triclinic() { return new TriclinicLattice(); }

    protected final SliderParameter createLengthA(boolean shown, boolean editable) {
        return new LengthParameter(this, "a", 10.0, 100.0, 1.0, shown, editable);
    }

    protected final SliderParameter createLengthB(boolean shown, boolean editable) {
        return new LengthParameter(this, "b", 10.0, 100.0, 1.0, shown, editable);
    }

    protected final SliderParameter createLengthC(boolean shown, boolean editable) {
        return new LengthParameter(this, "c", 10.0, 100.0, 1.0, shown, editable);
    }

    protected final AngleRangeParameter createAngleAlpha(double initial, boolean shown, boolean editable) {
        return new AngleRangeParameter(this, "Alpha", initial, 170.0, 10.0, shown, editable);
    }

    protected final AngleRangeParameter createAngleBeta(double initial, boolean shown, boolean editable) {
        return new AngleRangeParameter(this, "Beta", initial, 170.0, 10.0, shown, editable);
    }

    protected final AngleRangeParameter createAngleGamma(double initial, boolean shown, boolean editable) {
        return new AngleRangeParameter(this, "Gamma", initial, 170.0, 10.0, shown, editable);
    }

    /**
     * Called by a parameter on every change of its value. The peaks are only marked stale here:
     * an angle caches its cosine after this call, so they are generated again before the shift.
     */
    public final void parameterChanged() {
        if (!ready || linking)
            return;
        // linkParameters sets linked values, and each set calls back into this method; the flag
        // stops that callback from linking again and recursing.
        linking = true;
        linkParameters();
        linking = false;
        peaksStale = true;
        if (controller != null)
            controller.linesChanged = true;
    }

    /**
     * Bound on |index| along the first reciprocal axis p so that every Q up to maxAngle is
     * reached: the planes of one index lie p*sqrt(G)/sin(qr) apart, with G the reciprocal cell's
     * volume factor, cpq and cpr the cosines between p and q, r and cqr the one between q and r.
     */
    protected final int computeStepCount(double p, double q, double cpq, double r, double cpr, double cqr) {
        // With all three cosines 0 the factor is 1 and the spacing is p itself.
        double spacing = p * Math.sqrt((1.0 - cpq * cpq - cpr * cpr - cqr * cqr + 2.0 * cpq * cpr * cqr)
                / (1.0 - cqr * cqr));
        return limitIndex(spacing, MAX_INDEX_3D);
    }

    /** The 2-D form of computeStepCount: rows of one index lie p*sin(angle) apart. */
    protected final int computeLimit(double p, double q, double cosine) {
        // Example: cosine 0.5 gives a spacing of 0.866 * p.
        return limitIndex(p * Math.sqrt(1.0 - cosine * cosine), MAX_INDEX_2D);
    }

    private int limitIndex(double spacing, int cap) {
        // Also catches NaN, which sqrt gives when the cosines describe no real cell; then only
        // index 0 is scanned.
        if (!(spacing > 0.0))
            return 0;
        // Kept as a double until compared with the cap so that a tiny spacing cannot overflow the
        // int. Example: maxAngle 0.5 and spacing 0.0628 give ceil(7.96) = 8.
        double count = Math.ceil(maxAngle / spacing);
        return (count > cap) ? cap : (int) count;
    }

    /** Q of (h k l) from the reciprocal lengths and the reciprocal angle cosines. */
    protected final double evaluate(int h, double a, int k, double b, int l, double c,
            double cosGamma, double cosAlpha, double cosBeta) {
        return Math.sqrt(h * h * a * a + k * k * b * b + l * l * c * c + 2.0 * h * k * a * b * cosGamma
                + 2.0 * k * l * b * c * cosAlpha + 2.0 * h * l * a * c * cosBeta);
    }

    /** Q of (h k) in a 2-D lattice. */
    protected final double angleFor(int h, double a, int k, double b, double cosine) {
        return Math.sqrt(h * h * a * a + k * k * b * b + 2.0 * h * k * a * b * cosine);
    }

    /**
     * True when q is to be skipped: not positive, outside the plot range or, to within rounding,
     * equal to a value already accepted in this run. A value not skipped is remembered.
     */
    protected final boolean isDuplicate(double q) {
        // Also rejects zero, the (0 0 0) reflection, and NaN.
        if (!(q > 0.0) || q < minAngle || q > maxAngle)
            return true;
        Double below = acceptedValues.floor(q), above = acceptedValues.ceiling(q);
        // The tolerance is relative, 1e-9 of q: for q = 0.2 two values within 2e-10 count as one.
        // floor and ceiling are the nearest accepted values on each side, so checking both covers
        // every close neighbour, and an exact repeat is caught by floor.
        if ((below != null && q - below <= 1e-9 * q) || (above != null && above - q <= 1e-9 * q))
            return true;
        acceptedValues.add(q);
        return false;
    }

    /** Keeps the peaks of a finished run in order of Q; xComponent holds each peak's Q. */
    protected final void publishPeaks(ArrayList list) {
        // Uses MillerPeak's natural ordering; the elements must be Comparable or the sort throws
        // ClassCastException.
        Collections.sort(list);
        for (int i = 0; i < list.size(); i++)
            ((MillerPeak) list.get(i)).xComponent = ((MillerPeak) list.get(i)).magnitude;
        peaks = list;
        // Emptied so that duplicates are only compared within one run.
        acceptedValues.clear();
    }

    /** H+K+L even. */
    protected final boolean checkBodyRule() {
        // Java's remainder of a negative odd sum is -1, not 1, so only the comparison with 0 is
        // reliable for negative indices.
        return (hRange.startIndex + kRange.startIndex + lRange.startIndex) % 2 == 0;
    }

    /** H+K even. */
    protected final boolean checkBaseRule() {
        return (hRange.startIndex + kRange.startIndex) % 2 == 0;
    }

    protected final boolean allEvenOrAllOdd() {
        // The low bit of a negative int in two's complement is 1 for odd values too, so the
        // parities compare correctly for negative k.
        return (hRange.startIndex & 1) == (kRange.startIndex & 1)
                && (kRange.startIndex & 1) == (lRange.startIndex & 1);
    }

    private synchronized void regenerate() {
        // Cleared before generating, so a parameter change during the run marks the peaks stale
        // again and the next shift generates them once more.
        peaksStale = false;
        generatePeaks();
    }

    /**
     * Joins the window to the main frame (which gives it its menu bar) and the lines controller,
     * then lays out the window.
     */
    public final void attach(dataFrame df, LatticeLinesController lines) {
        mainFrame = df;
        controller = lines;
        // The index limits depend on maxAngle, so the range is read before the peaks are
        // generated.
        readPlotRange();
        mainFrame.implementNewWindow(getTitle(), this);
        buildWindow();
        Point location = mainFrame.getLatticeFrameLocation();
        if (location != null)
            setLocation(location);
        regenerate();
    }

    private void buildWindow() {
        GridPanel panel = new GridPanel(0.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
        // lowerFields and upperFields share this order; actionPerformed relies on the common
        // index.
        parameters = new SliderParameter[] {latticeA, latticeB, latticeC, alphaAngle, betaAngle, gammaAngle};
        lowerFields = new FormattedNumberField[parameters.length];
        upperFields = new FormattedNumberField[parameters.length];
        int row = 0;
        panel.addComponentAtPosition(new StyledLabel("Parameter"), 0, row);
        panel.addComponentAtPosition(new StyledLabel("Value"), 1, row);
        panel.addComponentAtPosition(new StyledLabel("Low", "Lower end of the slider range"), 3, row);
        panel.addComponentAtPosition(new StyledLabel("High", "Upper end of the slider range"), 4, row);
        for (int i = 0; i < parameters.length; i++) {
            SliderParameter parameter = parameters[i];
            if (!parameter.hasTextField)
                continue;
            row++;
            panel.addComponentAtPosition(new StyledLabel(parameter.getLabel()), 0, row);
            panel.addComponentAtPosition(parameter.textField, 1, row);
            // Non-editable parameters show only their value; their range fields stay null.
            if (!parameter.editable)
                continue;
            panel.addComponentAtPosition(parameter.slider, 2, row);
            lowerFields[i] = parameter.createLowerRangeField();
            lowerFields[i].addActionListener(this);
            panel.addComponentAtPosition(lowerFields[i], 3, row);
            upperFields[i] = parameter.createUpperRangeField();
            upperFields[i].addActionListener(this);
            panel.addComponentAtPosition(upperFields[i], 4, row);
        }
        panel.addComponentAtPositionAndWidth(descriptionArea, 0, ++row, 5);
        URL picture = LatticeDialog.class.getResource("/resources/images/" + getImageName());
        if (picture != null)
            panel.addComponentAtPositionAndWidth(new JLabel(new ImageIcon(picture)), 0, ++row, 5);
        getContentPane().add(panel);
        pack();
    }

    /** Enter in a range field applies both range fields of that parameter. */
    @Override
    public void actionPerformed(ActionEvent e) {
        for (int i = 0; i < parameters.length; i++) {
            // The null check skips hidden and non-editable parameters, which have no range fields.
            if (lowerFields[i] != null && (e.getSource() == lowerFields[i] || e.getSource() == upperFields[i]))
                parameters[i].applyRangeFromFields();
        }
    }

    private void readPlotRange() {
        PlotPanel2 plot = mainFrame.getPlotImagePanel();
        double low = plot.transformX(plot.plotSettings.xMin);
        double high = plot.transformX(plot.plotSettings.xMax);
        // transformX may map xMin above xMax, so the range is ordered here.
        minAngle = Math.min(low, high);
        maxAngle = Math.max(low, high);
    }

    /** Takes the plot's current x range, in Q, and generates the peaks again. */
    public final void refreshLines() {
        readPlotRange();
        regenerate();
    }

    /**
     * Sets each peak's 2-Theta and its position in the plot's x units (Q, Q^2 or 2Theta, as log10
     * on a log axis), then hands the peaks to the plot and the image.
     */
    public final void applyShift() {
        // A parameter change only marks the peaks stale, so they are generated here before the
        // shift.
        if (peaksStale)
            regenerate();
        PlotPanel2 plot = mainFrame.getPlotImagePanel();
        WaxsSession session = mainFrame.getSqData();
        ArrayList list = peaks;
        for (int i = 0; i < list.size(); i++) {
            MillerPeak peak = (MillerPeak) list.get(i);
            // yComponent holds the 2-Theta of the peak's Q.
            peak.yComponent = session.settings.twoThetaFromQ(peak.xComponent);
            double x = peak.xComponent;
            if (plot.plotSettings.xLabel.equals(ParameterControl.Q2_ALIAS))
                x = x * x;
            else if (plot.plotSettings.xLabel.equals("2Theta"))
                x = peak.yComponent;
            peak.magnitude = plot.logX ? plot.toLogScale(x, 0.0, false) : x;
        }
        Object[] lines = list.toArray();
        plot.setLines(lines, getSummary());
        mainFrame.updateWindowMenus();
        ImagePanel image = mainFrame.getImagePanel();
        if (image != null) {
            // The plot and the image receive the same array of peaks.
            image.setPatterns(lines, lines.length);
            image.refresh();
        }
    }

    /** Releases the parameters, remembers the window position and removes the window. */
    public final void close() {
        // Close can come before attach, when the array is not built yet; any of its entries may be
        // null.
        if (parameters == null)
            parameters = new SliderParameter[] {latticeA, latticeB, latticeC, alphaAngle, betaAngle, gammaAngle};
        for (int i = 0; i < parameters.length; i++) {
            if (parameters[i] != null)
                parameters[i].dispose();
        }
        // mainFrame is null if the window was never attached.
        if (mainFrame != null) {
            mainFrame.setLatticeFrameLocation(getLocation());
            mainFrame.deleteWindow(getTitle(), this);
        }
        dispose();
    }
}
