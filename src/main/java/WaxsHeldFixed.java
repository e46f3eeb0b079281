import java.awt.geom.Point2D;

/**
 * Chooses which WAXS geometry values are held fixed.
 */
class WaxsHeldFixed extends SetFixedChooser {
    /**
     * Rows are ordered X-center, Y-center, Q-range, 2theta and azimuth; the same index is used for
     * labels, fields and popups.
     */
    static private final String[] descriptions = new String[]{xCenterDescription,
            yCenterDescription,qRangeDescription,
            "Amount detector 2theta arm is rotated relative to beam",
            "Orientation of detector 2theta rotation"};
    static private final String[] labels = new String[]{"X-Center","Y-Center",
        "Q-Range","Detector 2Theta","2Theta Azimuth"};

    protected final void applyDefaults() {
        // Detector 2theta and azimuth are held fixed by default.
        radioButtons[3].setSelected(true);
        radioButtons[4].setSelected(true);
    }
    protected final String getLabel(int n) {
        if (n<0 || n>=labels.length) return null;
        return labels[n];
    }
    protected final String getDescription(int n) {
        if (n<0 || n>=descriptions.length) return null;
        return descriptions[n];
    }
    protected final void loadFromSession() {
        WaxsSession wd = dataWindow.getSqData();
        Point2D p = wd.geometry.getBeamCentre();
        valueFields[0].setValue(p.getX());
        valueFields[1].setValue(p.getY());
        valueFields[2].setValue(wd.getQRange());
        valueFields[3].setValue(wd.getDetectorTwoTheta());
        valueFields[4].setValue(wd.getDetectorAzimuth());
    }
    protected final void saveToSession() {
        WaxsSession wd = dataWindow.getSqData();
        Point2D p = wd.geometry.getBeamCentre();
        // Each field falls back to the current session value when it gives none.
        wd.setBeamCentre(valueFields[0].getValue(p.getX()),valueFields[1].getValue(p.getY()));
        wd.setQRange(valueFields[2].getValue(wd.getQRange()));
        wd.setDetectorTwoTheta(valueFields[3].getValue(wd.getDetectorTwoTheta()));
        wd.setDetectorAzimuth(valueFields[4].getValue((wd.getDetectorAzimuth())));
    }
    protected final void initInfoPopups() {
        infoMenus[0] = new InfoPopupMenu(valueFields[0],"Beam Center","cm_fixedxycenter.html");
        // X and Y share one beam-centre popup, so the Y field is given it by hand.
        infoMenus[1]=infoMenus[0];
        valueFields[1].addMouseListener(infoMenus[1]);
        infoMenus[2] = new InfoPopupMenu(valueFields[2],labels[2],"cm_qrange.html");
        infoMenus[3] = new InfoPopupMenu(valueFields[3],labels[3],"cm_asktwotheta.html");
        infoMenus[4] = new InfoPopupMenu(valueFields[4],labels[4],"cm_askazimuth.html");
        for (int i=0;i<5;i++) {
            labelComponents[i].addMouseListener(infoMenus[i]);
        }

    }
}
