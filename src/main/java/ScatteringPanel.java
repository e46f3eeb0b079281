/*
 * A converter panel with six linked fields, wavelength, Q, S, D, theta and 2-theta, tied by the
 * formula in its header label. Construction seeds the wavelength from the session settings and Q =
 * 1, and derives the other fields from those. Enter or focus loss in any field calls
 * onFieldChanged, which reads every field and rewrites the ones that follow from the edited one.
 * thetaDriven records whether an angle or a Q-type value was edited last, so a wavelength change
 * keeps that value and recomputes the rest. cleanup detaches all listeners once.
 */
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

public final class ScatteringPanel extends LogWindowBase implements ActionListener, FocusListener {

    private DataWindow frame;
    private dataFrame parentFrame;
    private GridPanel layout2;
    private FormattedNumberField waveField;
    private FormattedNumberField qField;
    private FormattedNumberField sField;
    private FormattedNumberField dField;
    private FormattedNumberField thetaField;
    private FormattedNumberField twoThetaField;
    /**
     * Starts false, so a wavelength edit before any angle edit recomputes the angles from Q.
     */
    private boolean thetaDriven = false;

    public ScatteringPanel(dataFrame parent, DataWindow frame) {
        parentFrame = parent;
        this.frame = frame;
        this.frame.addWindowClosingListener();

        setBounds(0, 0, this.frame.getBounds().width, this.frame.getBounds().height);
        setAnchor(GridBagConstraints.NORTHEAST);
        setWeight(0.3, 0.3);
        setInsets(new Insets(1, 1, 1, 1));
        layout2 = new GridPanel(1.0, 0.1, 1, 10);

        String usualLabel = "Q = (2 Pi S) = (2 Pi / D) = (4 Pi / lambda) sin(theta)";
        addLabel(usualLabel, 0, 1, 3);

        usualLabel = "Wavelength";
        addLabel(usualLabel, 0, 2, 1);

        WaxsSession sqData = parentFrame.getSqData();
        DetectorGeometry geometry = sqData.settings;
        final double KA = geometry.wavelength;
        waveField = addValueField(KA, usualLabel, 1, 2);

        addLabel("          ", 2, 2, 1);

        usualLabel = "Q";
        addLabel(usualLabel, 0, 3, 1);
        qField = addValueField(1.0, usualLabel, 1, 3);

        usualLabel = "S";
        addLabel(usualLabel, 0, 4, 1);
        sField = addValueField(1.0 / (2.0 * Math.PI), usualLabel, 1, 4);

        usualLabel = "D";
        addLabel(usualLabel, 0, 5, 1);
        // For Q = 1 this is 2π, about 6.2832.
        final double D = dFromQ(1.0);
        dField = addValueField(D, usualLabel, 1, 5);

        usualLabel = "Theta";
        addLabel(usualLabel, 0, 6, 1);
        // Example: a wavelength of 1.5418 gives sinArg 0.1227 and theta about 7.05 degrees.
        final double theta = thetaFromQ(1.0, KA);
        thetaField = addValueField(theta, usualLabel, 1, 6);


        addLabel("2-Theta", 0, 7, 1);
        twoThetaField = addValueField(2.0 * theta, usualLabel, 1, 7);

        addComponentAtPositionAndWidth(layout2, 0, 0, 3);

        addSpaceAtBottomRight();
    }

    /**
     * Returns degrees and drops the sign, so a negative Q gives the same angle. When |K·Q/4π| is
     * above 1 it returns -180, and the callers then show 2-theta as -360. Example: K 1.5418 and Q
     * 9 give 1.104, so -180.
     */
    private static double thetaFromQ(double Q, double K) {
        double sinArg = K * Q / (4.0 * Math.PI);
        if (Math.abs(sinArg) > 1) {
            return -180.0;
        }
        return Math.toDegrees(Math.asin(Math.abs(sinArg)));
    }

    /**
     * Takes degrees. Example: theta 30 with K 1.5418 gives 4π/1.5418 × 0.5, about 4.075. |theta|
     * of 180 or more, or K of 0 or less, returns -1.
     */
    private static double qFromTheta(double theta, double K) {
        theta = Math.abs(theta); // should be +ve anyway

        if (theta >= 180) {
            return -1.0;
        }
        if (K <= 0) {
            return -1.0;
        }
        return (4.0 * Math.PI) / K * Math.sin(Math.toRadians(theta));
    }

    /**
     * Converts in both directions, since D = 2π/Q and Q = 2π/D; onFieldChanged uses it to get Q
     * from D. Example: Q 0.5 gives 12.566. A magnitude of 1e-20 or below returns -1.
     */
    private static double dFromQ(double Q) {
        Q = Math.abs(Q); // we don't like negative values

        // protect against (pretty well) zero Q
        if (Q > 1e-20) {
            return (2.0 * Math.PI) / Q;
        }
        return -1.0;
    }

    private StyledLabel addLabel(String name, int x, int y, int width) {
        StyledLabel result = new StyledLabel(name);
        result.setFont(FontSet.plainFontMedium);

        layout2.addComponentAtPositionAndWidth(result, x, y, width);

        return result;

    }

    private FormattedNumberField addValueField(double value, String label, int x, int y) {
        FormattedNumberField result = new FormattedNumberField(value, 5, label, "1.5418e+00");
        // Capping the maximum at the preferred size stops the layout from stretching the field.
        result.setMaximumSize(result.getPreferredSize());
        result.addActionListener(this);
        result.addFocusListener(this);
        // Placed in column 1 whatever x is given.
        layout2.addComponentAtPosition(result, 1, y);

        return result;
    }

    @Override
    final void notifyParent() {
        return;
    }

    @Override
    public final void actionPerformed(ActionEvent evt) {
        this.onFieldChanged(evt.getSource());
    }

    @Override
    public final void focusGained(FocusEvent evt) {
    }

    @Override
    public final void focusLost(FocusEvent evt) {
        this.onFieldChanged(evt.getSource());
    }

    /**
     * Every field is read up front, and any that cannot be read counts as 1.0. Only fields derived
     * from the source are rewritten, so the source keeps its typed value.
     */
    private void onFieldChanged(Object source) {
        double K = waveField.getDoubleOr(1.0);
        double Q = qField.getDoubleOr(1.0);
        double S = sField.getDoubleOr(1.0);
        double D = dField.getDoubleOr(1.0);
        double theta = thetaField.getDoubleOr(1.0);
        double twoTheta = twoThetaField.getDoubleOr(1.0);

        if (source == waveField) {

            // With an angle edited last, the angle is kept and Q, S and D follow the new
            // wavelength; otherwise Q is kept and the angles follow.
            if (thetaDriven) { // theta priority
                Q = qFromTheta(theta, K);

                qField.setValue(Q);
                sField.setValue(Q / (2.0 * Math.PI));
                dField.setValue(dFromQ(Q));
            } else {
                theta = thetaFromQ(Q, K);
                thetaField.setValue(theta);
                twoThetaField.setValue(2.0 * theta);
            }

        } else if (source == qField) {
            sField.setValue(Q / (2.0 * Math.PI));
            dField.setValue(dFromQ(Q));
            theta = thetaFromQ(Q, K);
            thetaField.setValue(theta);
            twoThetaField.setValue(2.0 * theta);
            thetaDriven = false;

        } else if (source == sField) {
            Q = 2.0 * Math.PI * S;

            qField.setValue(Q);
            dField.setValue(dFromQ(Q));
            theta = thetaFromQ(Q, K);
            thetaField.setValue(theta);
            twoThetaField.setValue(2.0 * theta);
            thetaDriven = false;
        } else if (source == dField) {
            Q = dFromQ(D);

            qField.setValue(Q);
            sField.setValue(Q / (2.0 * Math.PI));
            theta = thetaFromQ(Q, K);
            thetaField.setValue(theta);
            twoThetaField.setValue(2.0 * theta);
            thetaDriven = false;

        } else if (source == thetaField) {
            Q = qFromTheta(theta, K);

            qField.setValue(Q);
            sField.setValue(Q / (2.0 * Math.PI));
            dField.setValue(dFromQ(Q));
            twoThetaField.setValue(2.0 * theta);
            thetaDriven = true;

        } else if (source == twoThetaField) {
            // 2-theta is halved, written back to the theta field and handled like an angle edit.
            theta = twoTheta / 2.0;
            Q = qFromTheta(theta, K);

            qField.setValue(Q);
            sField.setValue(Q / (2.0 * Math.PI));
            dField.setValue(dFromQ(Q));
            thetaField.setValue(theta);
            thetaDriven = true;
        } // else reject any other input

    }

    @Override
    public final void cleanup() {
        // notified makes the teardown run only once; a second call returns here.
        if (notified) {
            return;
        }
        notified = true;
        this.removeAll();
        waveField.removeActionListener(this);
        waveField.removeFocusListener(this);
        waveField = null;
        qField.removeActionListener(this);
        qField.removeFocusListener(this);
        qField = null;
        sField.removeActionListener(this);
        sField.removeFocusListener(this);
        sField = null;
        dField.removeActionListener(this);
        dField.removeFocusListener(this);
        dField = null;
        twoThetaField.removeActionListener(this);
        twoThetaField.removeFocusListener(this);
        twoThetaField = null;
        thetaField.removeActionListener(this);
        thetaField.removeFocusListener(this);
        thetaField = null;

        parentFrame = null;
        frame = null;
        layout2 = null;

        // NO BASE CALL
    }
}
