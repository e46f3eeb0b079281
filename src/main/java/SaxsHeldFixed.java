/*
 * Fills the five rows of the SAXS held-fixed calibration panel: X center, Y center, q range, tilt
 * and tilt azimuth. Each row uses the same index, 0 to 4, into labels, toolTips, fields and
 * helpMenus. loadFromSqData copies the detector settings into the fields and estimates the q range
 * once from the Bragg rings. saveToSqData writes the field values back to the session, passing
 * each current setting as the fallback value.
 */
import java.awt.geom.Point2D;

/**
 * Subclass of Set Fixed Chooser for SAXS
 *  (allows you to use initial guess from ring code).
 *
 */
class SaxsHeldFixed extends SetFixedChooser {

    //Calculate qRange only
    private double ringOffsetSum = 0.;
    /**
     * The entry order must match labels and the field indices used in loadFromSqData and
     * saveToSqData.
     */
    private static final String toolTips[] = {beamXLabel, beamYLabel, scaleLabel,
            "Amount detector is tilted relative to beam", "Orientation of detector tilt"};
    private static final String labels[] = {"X-Center", "Y-Center", "Q-Range",
            "Tilt", "Tilt Azimuth"};
    /**
     * Nothing to show here.
     */
    @Override
    protected final void showWindow() {
    }

    @Override
    protected final String getLabel(int ii) {
        // An out-of-range index returns null instead of throwing.
        if ((ii < 0) || (ii >= labels.length)) { return null; }
        return labels[ii];
    }

    @Override
    protected final String getToolTip(int ii) {
        if ((ii < 0) || (ii >= toolTips.length)) { return null; }
        return toolTips[ii];
    }

	/**
	 * When panels associated with this are shown, loads values from rsdata
	 */
    @Override
    protected final void loadFromSqData() {
        WaxsSession session = owner.getSqData();
        DetectorGeometry settings = session.settings;
        Point2D center = settings.getDetectorCenter();
        double defaultX = center.getX();
        double defaultY = center.getY();
        fields[0].setValue(defaultX);
        fields[1].setValue(defaultY);
        // ONLY calc default q range IF not set by user previously
        if (ringOffsetSum <= 0.0) {
            // ringOffsetSum persists between calls, so once a positive average is stored, ring
            // tracking is skipped on later loads. Example: rings with minDistance 100 and 120 sum
            // to 220, which divided by 2 stores 110 pixels as the q range.
            int nrings = calibration.getNRing();
            
            for (int ii=0; ii<nrings; ii++) {
                PeakTracker ring = calibration.getBraggRing(ii);
                // Each ring is re-tracked around the current center before its minDistance is
                // read.
                ring.updateTrack(session, defaultX, defaultY);
                ringOffsetSum += ring.minDistance;
            }
            // With no rings the sum stays zero, so no division by zero occurs and the estimate is
            // tried again on the next load.
            if (nrings > 0) {
                ringOffsetSum /= (double)nrings;  // Average value in pixel units
                session.setQRange(ringOffsetSum);
            }
        }
        // The field is read back from the session settings, not from ringOffsetSum.
        fields[2].setValue(session.settings.qRange);
        fields[3].setValue(session.settings.getOrientationA());
        fields[4].setValue(session.settings.getOrientationC());
    }

	/**
	 * When panels are left, saves values to rs data
	 */
    @Override
    protected final void saveToSqData() {
        WaxsSession session = owner.getSqData();
        DetectorGeometry settings = session.settings;
        Point2D center = settings.getDetectorCenter();
        double defaultX = center.getX();
        double defaultY = center.getY();
        session.setBeamCentre(fields[0].getDoubleOr(defaultX),
                fields[1].getDoubleOr(defaultY));
        session.setQRange(fields[2].getDoubleOr(session.settings.qRange));
        session.setDiameter(fields[3].getDoubleOr(session.settings.getOrientationA()));
        session.setDetectorDistance(fields[4].getDoubleOr(session.settings.getOrientationC()));
    }

    @Override
    protected final void initHelpLinks() {
        helpMenus[0] = new InfoPopupMenu(fields[0],"Beam Center",
                "cm_fixedxycenter.html");
        // Rows 0 and 1 share one popup, and fields[1] is given it as a mouse listener here.
        helpMenus[1] = helpMenus[0];   // Same link (longer page)
        fields[1].addMouseListener(helpMenus[1]);
        helpMenus[2] = new InfoPopupMenu(fields[2],labels[2],"cm_qrange.html");
        helpMenus[3] = new InfoPopupMenu(fields[3],labels[3],"cm_tilt.html");
        helpMenus[4] = new InfoPopupMenu(fields[4],labels[4],"cm_tilt.html");
        // Five matches the number of entries in labels, so each row label gets its own popup.
        int nfields = 5;
        for (int ii=0; ii<nfields; ii++) {
            valueLabels[ii].addMouseListener(helpMenus[ii]);
        }
    }
}
