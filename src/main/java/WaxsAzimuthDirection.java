/*
 * A calibration step asks which way the detector was rotated, offering four radio options that
 * each pair a detector-motion wording with the matching beam-zero wording. addControls reads the
 * stored detector azimuth, wraps it into range and preselects the option for its sector. onNext
 * turns the chosen option back into an angle, saves it to the session and starts the calibrator.
 * releaseResources drops the references made in addControls.
 */
import javax.swing.ButtonGroup;

class WaxsAzimuthDirection extends ParameterChooser {
    private RadioOption[] options;
    private ButtonGroup group;
    private InfoPopupMenu infoMenu;    
    private StyledLabel headerLabel;
    
    public WaxsAzimuthDirection() {
        // The array is only sized here; it is filled in addControls, so onNext needs addControls
        // to have run first.
        options = new RadioOption[4];
    }
    
    protected final void addControls() {
        headerLabel = addLabel(" Which of the following best describes the direction",1,1,3);
        addLabel("  the detector has been rotated?",1,2,3);
        new InfoPopupMenu(headerLabel, "Set Detector Azimuth", "cm_setwaxsazimuth.html");
        String detectorRotated = "Detector has been rotated ";
        String beamZero = " from beam zero";
        String beamCenter = "Beam zero is ";
        String detectorCenter = " of detector center";
        String down = "downwards";
        String up = "upwards";
        String right = "to the right";
        String left = "to the left";
        group = new ButtonGroup();
        // Both labels of an option describe one geometry from two viewpoints, e.g. detector
        // rotated downwards from beam zero means beam zero lies upwards of the detector centre;
        // all four options share one ButtonGroup.
        options[0] = new RadioOption(detectorRotated + down + beamZero,beamCenter + up + detectorCenter,true,group);
        options[1] = new RadioOption(detectorRotated + up + beamZero,beamCenter + down +detectorCenter,true,group);
        options[2] = new RadioOption(detectorRotated + right + beamZero,beamCenter + left + detectorCenter,true,group);
        options[3] = new RadioOption(detectorRotated + left + beamZero,beamCenter + right + detectorCenter,true,group);
        // The loops wrap the angle into 0 to 360, e.g. -90 becomes 270 and 450 becomes 90; exactly
        // 360 stays 360 and falls in the 0 sector below.
        double detectorAzimuth = owner.getSqData().getDetectorAzimuth();
        while (detectorAzimuth < 0.0) detectorAzimuth += 360.0;
        while (detectorAzimuth > 360.0) detectorAzimuth -= 360.0;
        // 225 to 315 means 270, downwards; 135 to 225 means 180; 45 to 135 means 90; the rest means
        // 0.
        if (detectorAzimuth > 315.0) {
            // Above 315 is the wrap-around part of the 0 sector, so it picks the same option as 0
            // to 45; exact boundaries go to the lower sector, e.g. 225 selects the 180 option and
            // 45 the 0 option.
            options[2].setSelected(true);
        } else if (detectorAzimuth > 225.0) {
            options[0].setSelected(true);
        } else {
            if (detectorAzimuth > 135.0) {
                options[3].setSelected(true);
            } else if (detectorAzimuth > 45.0) {
                options[1].setSelected(true);
            } else {
                options[2].setSelected(true);
            }
        }
        
        // The options fill rows 3 to 6, each two columns wide, below the two header rows.
        for (int i=0;i<4;i++) {
            contentPanel.addComponentAtPositionAndWidth(options[i],1,i+3,2);
        }
        addLabel("               ",2,7,1);
    }    
    protected final String getDialogTitle() {
        return new String(calibrationTitle+"Establish Direction of Detector Rotation");
    }
     public void localNotifyCancelled() {
     }
    public void localBackButtonAction() {}
     public void localSqReset() {}
   protected final void pollUpdates() {}
    protected final void onNext() {
        // Stays 0 if no option is selected; otherwise the selected option sets it.
        double detectorAzimuth=0.0;
        // Each option saves one of the four sector centre values used in addControls, so saving
        // and reloading keeps the same choice.
        if (options[0].isSelected()) detectorAzimuth = 270.0;
        if (options[1].isSelected()) detectorAzimuth = 90.0;
        if (options[2].isSelected()) detectorAzimuth = 0.0;
        if (options[3].isSelected()) detectorAzimuth = 180.0;
        owner.getSqData().setDetectorAzimuth(detectorAzimuth);
        createCalibrator();
   }
    public void localExecuteFinishedAction() {
    }
    public void localNotifyReturned() {}
    public void localReGainFocus() {}
    protected final void handleAction(java.lang.Object obj) {}
    protected final void releaseResources() {
        // infoMenu is never assigned here, so this removes a null listener; the popup made in
        // addControls is not kept.
        headerLabel.removeMouseListener(infoMenu);
        headerLabel = null;
        
        options = null;
        group = null;
        infoMenu = null;
    }
}
