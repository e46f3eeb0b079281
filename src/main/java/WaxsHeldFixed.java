/*
 * Maps the five WAXS geometry values (beam X and Y centre, Q range, detector 2theta and 2theta
 * azimuth) onto indices 0 to 4 of the SetFixedChooser fields, with label and tooltip arrays in
 * that order. loadFromSqData copies session values into the fields; saveToSqData writes them back,
 * passing each field its current session value. showWindow checks the hold boxes of the two
 * detector angles.
 */
import java.awt.geom.Point2D;

/**
 * Chooses which WAXS geometry values are held fixed.
 */
class WaxsHeldFixed extends SetFixedChooser {
    /**
     * Index-aligned with labels and with the field order used in load and save.
     */
    static private final String[] descriptions = new String[]{beamXLabel,
            beamYLabel,scaleLabel,
            "Amount detector 2theta arm is rotated relative to beam",
            "Orientation of detector 2theta rotation"};
    static private final String[] labels = new String[]{"X-Center","Y-Center",
        "Q-Range","Detector 2Theta","2Theta Azimuth"};

    protected final void showWindow() {
        holdBoxes[3].setSelected(true);
        holdBoxes[4].setSelected(true);
    }
    /**
     * An index outside 0 to 4 returns null.
     */
    protected final String getLabel(int n) {
        if (n<0 || n>=labels.length) return null;
        return labels[n];
    }
    protected final String getToolTip(int n) {
        if (n<0 || n>=descriptions.length) return null;
        return descriptions[n];
    }
    protected final void loadFromSqData() {
        WaxsSession wd = owner.getSqData();
        Point2D p = wd.geometry.getBeamCentre();
        fields[0].setValue(p.getX());
        fields[1].setValue(p.getY());
        fields[2].setValue(wd.getQRange());
        fields[3].setValue(wd.getDetectorTwoTheta());
        fields[4].setValue(wd.getDetectorAzimuth());
    }
    protected final void saveToSqData() {
        WaxsSession wd = owner.getSqData();
        Point2D p = wd.geometry.getBeamCentre();
        // The current beam centre is read first so both coordinates can be passed to setBeamCentre
        // in one call.
        wd.setBeamCentre(fields[0].getValue(p.getX()),fields[1].getValue(p.getY()));
        wd.setQRange(fields[2].getValue(wd.getQRange()));
        wd.setDetectorTwoTheta(fields[3].getValue(wd.getDetectorTwoTheta()));
        wd.setDetectorAzimuth(fields[4].getValue((wd.getDetectorAzimuth())));
    }
    protected final void initHelpLinks() {
        helpMenus[0] = new InfoPopupMenu(fields[0],"Beam Center","cm_fixedxycenter.html");
        // X and Y share one help popup; it is attached to the Y field here by hand.
        helpMenus[1]=helpMenus[0];
        fields[1].addMouseListener(helpMenus[1]);
        helpMenus[2] = new InfoPopupMenu(fields[2],labels[2],"cm_qrange.html");
        helpMenus[3] = new InfoPopupMenu(fields[3],labels[3],"cm_asktwotheta.html");
        helpMenus[4] = new InfoPopupMenu(fields[4],labels[4],"cm_askazimuth.html");
        // Each value label gets its field's popup, so labels 0 and 1 both open the beam centre
        // help.
        for (int i=0;i<5;i++) {
            valueLabels[i].addMouseListener(helpMenus[i]);
        }

    }
}
