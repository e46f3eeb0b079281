import java.awt.GridBagConstraints;
import java.awt.event.ActionListener;

/** Panel used to specify various calibration-related parameters.
 * This panel is embedded into the manual calibration window of the dataFrame.
 */
public final class CalibrationPanel extends NumericSetting {
	/** Specify the beam center on the detector in pixels. */
	BeamCenterTool sampleParamsPanel;
    /** Specify the frame of the floating window that stores this Component. */
	private DataWindow calibWindow;
	/** Closes current fitting window. */
    private TooltipButton doneButton;
    /** Listener associated with doneButton. */
    private ActionListener doneListener;
	/** Set by the Done button or by closing the window; SqCalib then closes the window. */
	boolean detectorChanged = false;
	/** Set by the Set Chi Offset button; SqCalib then switches beam centring off. */
	boolean sizeChanged = false;
	/** True while the window is hidden; suppresses responses to field changes. */
	private boolean closed = false;
    /** Detector tilt, in degrees. */
    private NumericField tiltField;
    /** Azimuth, in degrees. */
    private NumericField azimuthField;
    /** Direction which the detector is rotated in 2theta, in degrees. */
    private NumericField twoThetaAzimuthField;
    /** Magnitude of rotation of detector about 2theta axis , in degrees. */
    private NumericField twoThetaField;
    /** Maximum value of scattering vector, at edge of pattern in image. */
    private NumericField maxQField;
    /** X-ray wavelength, in Angstroms. */
    private NumericField wavelengthField;
    /** Maximum value of scattering angle, at edge of pattern in image. */
    private NumericField twoThetaMaxField;
    /** Sample-Detector Distance. */
    private NumericField distanceField;
    /** Size of picture element on detector, in microns. */
    private NumericField pixelSizeField;
    /** Detector diagonal dimension, in cm. */
    private NumericField diagonalField;
    /** Detector width, in cm. */
    private NumericField widthField;
    /** Specify rotation of the image from the way it is stored. */
    ChiOffsetTool flipPanel;
    /** Label placed near Detector Tilt field. */
    private StyledLabel tiltLabel;
    /** InfoPopupMenu associated with the Detector Tilt field. */
    private InfoPopupMenu tiltHelp;
    /** Label placed near Tilt Azimuth. */
    private StyledLabel azimuthLabel;
    /** Label for Wavelength field. */
    private StyledLabel wavelengthLabel;
    /** Popup menu that describes the Wavelength. */
    private InfoPopupMenu wavelengthHelp;
    /** Label placed near Maximum Q field. */
    private StyledLabel maxQLabel;
    /** Popup menu that describes the Maximum Q field. */
    private InfoPopupMenu maxQHelp;
    /** Label placed near 2Theta Max field. */
    private StyledLabel twoThetaMaxLabel;
    /** InfoPopupMenu associated with the 2Theta Max field. */
    private InfoPopupMenu twoThetaMaxHelp;
    /** Label for distance field. */
    private StyledLabel distanceLabel;
    /** Popup menu that describes the Sample to Detector Distance. */
    private InfoPopupMenu distanceHelp;
    /** Label for Detector Width field. */
    private StyledLabel widthLabel;
    /** Popup menu that describes the Detector Width and other geometrical parameters. */
    private InfoPopupMenu widthHelp;
    /** Popup menu that describes the Detector Diagonal Dimension and other
     * geometrical parameters. */
    private InfoPopupMenu diagonalHelp;
    /** Label for Pixel Size field. */
    private StyledLabel pixelSizeLabel;
    /** Label for Diagonal Field. */
    private StyledLabel diagonalLabel;
    /** Popup menu that describes the Pixel Size. */
    private InfoPopupMenu pixelSizeHelp;
    /** Label for 2Theta Azimuth Field. */
    private StyledLabel twoThetaAzimuthLabel;
    /** Label for 2Theta Field. */
    private StyledLabel twoThetaLabel;
    /** Popup menu associated with twoThetaAzimuth and twoTheta. */
    private InfoPopupMenu twoThetaHelp;
    /** Button taken from the rotation offset panel. */
    private TooltipButton symmetryButton;

	/////// Panel constructor
	/** Create the Calibration Window panel. */
	public CalibrationPanel(final dataFrame dataFrame) {
	    this.frame = dataFrame;
	    //Get the window set aside for this calibration data
	    this.calibWindow = this.frame.getManualCalibFrame();
	    this.calibWindow.addWindowListener(new WindowCloseListener3(this));
        final int width = this.calibWindow.getBounds().width;
        int height = this.calibWindow.getBounds().height;
        // Height is reduced by 60 pixels except on Mac, where only 2 are removed.
        if(!this.frame.isMac()) height -= 60;
        else height -= 2;
	    this.setBounds(0,
	            0, width, height);

	    this.setFill(GridBagConstraints.HORIZONTAL);
	    this.setAnchor(GridBagConstraints.NORTH);
	    this.setWeight(1, 0.1);
	    this.setInsets(this.standardInsets);
	    WaxsSession sqData = this.frame.getSqData();
        
	    //Beam center panel
		this.sampleParamsPanel = new BeamCenterTool(this.frame, this);
		this.sampleParamsPanel.setCenterEnabled(sqData.settings.isCenterEnabled());

		this.addComponentAtPositionAndWidth(this.sampleParamsPanel.enableButton, 0, 0, 2);
		this.addComponentAtPositionAndWidth(this.sampleParamsPanel.disableButton, 3, 0, 2);
        this.addComponentAtPositionAndWidth(this.sampleParamsPanel.enableLabel, 0, 1, 1);
        this.addComponentAtPosition(this.sampleParamsPanel.xCenterField, 1, 1);
        this.addComponentAtPositionAndWidth(this.createSeparator(), 2, 1, 1);
        this.addComponentAtPosition(this.sampleParamsPanel.centerLabel, 3, 1);
        this.addComponentAtPosition(this.sampleParamsPanel.yCenterField, 4, 1);
        
        this.addComponentAtPositionAndWidth(new RedBarPanel(), 0, 2, 5);
        
        //Choose parms related to detector tilt.
        final String topDouble = "55.55";
        final String tilt = "Detector is tilted from normal by this amount (in degrees)";
        this.tiltLabel = new StyledLabel("Detector Tilt", tilt);
        this.addComponentAtPositionAndWidth(this.tiltLabel, 0, 3, 1);
        this.tiltHelp = new InfoPopupMenu(this.tiltLabel,
                "Tilt and Azimuth", "cm_tilt.html");
        //Numeric field
        this.tiltField = new NumericField("Detector Tilt", tilt,
                sqData.settings.getTilt(),
                topDouble,
                this, true);
        this.addComponentAtPositionAndWidth(this.tiltField, 1, 3, 1);
        this.tiltField.addMouseListener(this.tiltHelp);
        //Azimuth Field
        final String azimuth = "Direction of detector tilt is this far from horizontal (in degrees)";
        this.azimuthLabel = new StyledLabel("Tilt Azimuth", azimuth);
        this.addComponentAtPositionAndWidth(this.azimuthLabel, 3, 3, 1);
        this.azimuthLabel.addMouseListener(this.tiltHelp);
        //Numeric field
        this.azimuthField = new NumericField("Tilt Azimuth", azimuth,
                sqData.settings.getTiltAzimuth(),
                topDouble,
                this, true);
        this.addComponentAtPositionAndWidth(this.azimuthField, 4, 3, 1);
        this.azimuthField.addMouseListener(this.tiltHelp);
        
        //Spatial calibration: wavelength, camera length, array size, pixel size,
        //q scale or 2Theta scale at edge of image
        final String SMALL = "1.12345e+00";
        //Wavelength field
        final String lambda = "Wavelength, in Angstroms";
        this.wavelengthLabel = new StyledLabel("Wavelength", lambda);
        this.addComponentAtPosition(this.wavelengthLabel, 0, 4);
        this.wavelengthHelp = new InfoPopupMenu(this.wavelengthLabel,
                "Wavelength", "cm_lambda.html");
        //Numeric field
        this.wavelengthField = new NumericField("Wavelength", lambda,
                sqData.getLambda(), SMALL, this, true);
        this.addComponentAtPosition(this.wavelengthField, 1, 4);
        //Maximum Q field
        final String maxQ = "The value of q (=(4 pi / lambda) sin theta) at the edge of the image (sets scale)";
        this.maxQLabel = new StyledLabel("Maximum Q", maxQ);
        this.addComponentAtPosition(this.maxQLabel, 0, 5);
        // This popup is not kept in maxQHelp, so cleanup has no reference to detach it.
        new InfoPopupMenu(this.maxQLabel, "Maximum Q", "cm_qrange.html");
        //Numeric field
        this.maxQField = new NumericField("Maximum Q", maxQ,
                sqData.getQRange(), SMALL,
                this, true);
        this.addComponentAtPosition(this.maxQField, 1, 5);
        //2theta max field
        final String twoThetaMax = "Scattering Angle at the edge of the image (sets scale)";
        this.twoThetaMaxLabel = new StyledLabel("2theta Max", twoThetaMax);
        this.twoThetaMaxHelp = new InfoPopupMenu(this.twoThetaMaxLabel,
                "2theta Max", "cm_ttmax.html");
        this.addComponentAtPosition(this.twoThetaMaxLabel, 3, 5);
        //Numeric field
        this.twoThetaMaxField = new NumericField("2theta Max", twoThetaMax,
                sqData.getTwoThetaRange(), SMALL, this, true);
        this.addComponentAtPosition(this.twoThetaMaxField, 4, 5);
        //Sample-Detector Distance Field
        final String cameraLabel = "Sample-Detector Distance (cm)";
        this.distanceLabel = new StyledLabel("Sample-Detector Distance", cameraLabel);
        this.addComponentAtPosition(this.distanceLabel, 0, 6);
        this.distanceHelp = new InfoPopupMenu(this.distanceLabel,
                "Sample-Detector Distance", "cm_samdetdist.html");
        //Numeric field
        this.distanceField = new NumericField("Sample-Detector Distance", cameraLabel,
                sqData.getLength(), SMALL,
                this, true);
        this.addComponentAtPosition(this.distanceField, 1, 6);
        //Detector Width Field
        final String detectorWidth = "Detector Width (cm)";
        this.widthLabel = new StyledLabel("Detector Width", detectorWidth);
        this.widthHelp = new InfoPopupMenu(this.widthLabel,
                "Detector Width", "cm_detdiam.html");
        this.addComponentAtPosition(this.widthLabel, 3, 6);
        //Numeric field
        this.widthField = new NumericField("Detector Width", detectorWidth,
                sqData.getDiameter(), SMALL,
                this, true);
        this.addComponentAtPosition(this.widthField, 4, 6);
        //Pixel Size Field
        final String pixel = "Detector Pixel Size (microns)";
        this.pixelSizeLabel = new StyledLabel("Pixel Size", pixel);
        // The pixel size label also gets the detector width help popup, as well as its own below.
        this.pixelSizeLabel.addMouseListener(this.widthHelp);
        this.pixelSizeHelp = new InfoPopupMenu(this.pixelSizeLabel,
                pixel, "cm_detdiam.html");
        this.addComponentAtPosition(this.pixelSizeLabel, 0, 7);
        //Numeric field
        this.pixelSizeField = new NumericField("Pixel Size", pixel,
                sqData.getPixelSize(), SMALL,
                this, true);
        this.addComponentAtPosition(this.pixelSizeField, 1, 7);
        //Detector Diagonal Field
        final String diagonal = "Detector Diagonal (cm)";
        this.diagonalLabel = new StyledLabel("Detector Diagonal", diagonal);
        this.diagonalHelp = new InfoPopupMenu(this.diagonalLabel,
                diagonal, "cm_detdiam.html");
        this.addComponentAtPosition(this.diagonalLabel, 3, 7);
        this.diagonalField = new NumericField("Detector Diagonal", diagonal,
                sqData.getDiagonal(), SMALL,
                this, true);
        this.addComponentAtPosition(this.diagonalField, 4, 7);
        
        //Choose parms related to detector 2theta.
        final String detector2Theta = " of detector 2theta arm rotation (in degrees)";
        final String direction = "Direction" + detector2Theta;
        this.twoThetaAzimuthLabel = new StyledLabel("2Theta Azimuth", direction);
        this.twoThetaHelp = new InfoPopupMenu(this.twoThetaAzimuthLabel,
                "Detector 2Theta", "cm_dettwotheta.html");
        this.addComponentAtPositionAndWidth(this.twoThetaAzimuthLabel, 0, 8, 1);
        //Numeric field
        this.twoThetaAzimuthField = new NumericField("2Theta Azimuth", direction,
                sqData.getDetectorAzimuth(),
                topDouble,
                this, true);
        this.addComponentAtPositionAndWidth(this.twoThetaAzimuthField, 1, 8, 1);
        this.twoThetaAzimuthField.addMouseListener(this.twoThetaHelp);
        //DetectorTwoTheta Field
        final String magnitude = "Magnitude" + detector2Theta;
        this.twoThetaLabel = new StyledLabel("Detector 2Theta", magnitude);
        this.addComponentAtPositionAndWidth(this.twoThetaLabel, 3, 8, 1);
        //Numeric field
        this.twoThetaField = new NumericField("Detector 2Theta", magnitude,
                sqData.getDetectorTwoTheta(),
                topDouble,
                this, true);
        this.addComponentAtPositionAndWidth(this.twoThetaField, 4, 8, 1);
        this.twoThetaField.addMouseListener(this.twoThetaHelp);
        this.twoThetaLabel.addMouseListener(this.twoThetaHelp);
        this.addComponentAtPositionAndWidth(new RedBarPanel(), 0, 9, 5);
        
        //Rotation Offset panel
        this.flipPanel = new ChiOffsetTool(this.frame, this);
        // The offset tool's button is placed in this panel's grid and also gets the fit-apply
        // listener.
        this.symmetryButton = this.flipPanel.setOffsetButton;
        this.addComponentAtPositionAndWidth(this.symmetryButton, 0, 10, 2);
        this.symmetryButton.addActionListener(new FitApplyListener(this));
        this.addComponentAtPositionAndWidth(this.flipPanel.doneButton, 3, 10, 2);
        this.addComponentAtPositionAndWidth(this.flipPanel.offsetLabel, 0, 11, 1);
        this.addComponentAtPosition(this.flipPanel.offsetBox, 1, 11);
        this.addComponentAtPositionAndWidth(new RedBarPanel(), 0, 12, 5);
        
        //Done panel*************************************************************
        this.doneButton = new TooltipButton("Done", "Done entering parameters");
	    this.addComponentAtPositionAndWidth(this.doneButton, 0, 13, 1);
        this.doneListener = new FitCloseListener(this);
	    this.doneButton.addActionListener(this.doneListener);
        this.setWeight(1, 1);
        this.addSpaceAtBottom();
	    this.calibWindow.getContentPane().add(this);
	    // Shows the window as soon as construction finishes.
	    this.resetConstraints();
	    
	}//end constructor

	
	

	////////////////////////////////// Respond to field events
	/** Show the calibration window. */
	public final void resetConstraints() {
        // Clearing closed lets field changes reach the session and redraw again.
        this.calibWindow.implementThisWindow(false);
	    this.calibWindow.setVisible(true);
        this.closed = false;
	}
	
	/** Done button and window close: the request is acted on when SqCalib polls. */
	static void closeFromListener(final CalibrationPanel panel, final boolean b) {
	    panel.detectorChanged = b;
	}

	/** Set Chi Offset button: SqCalib then switches beam centring off. */
	static void applyFromListener(final CalibrationPanel panel, final boolean b) {
	    panel.sizeChanged = b;
	}

	/** Blank filler between the two center fields. */
	private static StyledLabel createSeparator() {
	    return createSpacer();
	}

	/** Hide this Data calibration window. */
	public final void closeWindow() {
	    // No effect after cleanup or when the window is already hidden.
	    if(this.disposed) return;
	    if(this.closed) return;
	    // Disables center editing and ends any armed offset action before the window is hidden.
	    this.sampleParamsPanel.setCenterEnabled(false);
	    this.flipPanel.finishIfArmed(false);
	    this.calibWindow.hideWindow();
	    this.closed = true;
	    this.frame.getPlotImagePanel().repaintPlot();
	}
	
	
	/** When a value is changed, its fieldToNumeric method calls this method
	 * to notify the controlling class what has been changed.
	 * Loops through all possible settings for this class.
	 */
   @Override
   public final void setNumeric(final String name, final double value) {
       final WaxsSession sqData = this.frame.getSqData();
       final ImagePanel imagePanel = this.frame.getImagePanel();
       // Field names must match the first NumericField constructor argument exactly; an unknown
       // name changes no setting.
       if(name.equals("Detector Tilt")) {
           // Values outside these ranges are ignored silently and the session keeps its old value.
           if((value >= 0) && (value <= 85)) sqData.setTilt(value);
       } else if(name.equals("Tilt Azimuth")) {
           if((value > -360) && (value < 360)) sqData.setTiltAzimuth(value);
       } else if(name.equals("2Theta Azimuth")) {
           if((value > -360) && (value < 360)) sqData.setDetectorAzimuth(value);
       } else if(name.equals("Detector 2Theta")) {
           if((value > -180) && (value < 180)) sqData.setDetectorTwoTheta(value);
       } else if(name.equals("Maximum Q")) {
           // Q must be positive and below the session's maximum possible Q.
           if((value > 0) && (value < sqData.getMaxPossibleQ())) {
               sqData.setQRange(value);
           }
       } else if(name.equals("Wavelength")) {
           if(value > 0) sqData.setLambda(value);
       } else if(name.equals("2theta Max")) {
           if((value > 0) && (value < 180)) sqData.setTwoThetaRange(value);
       } else if(name.equals("Sample-Detector Distance")) {
           if(value > 0) {
               sqData.setCameraLength(value);
           }
       } else if(name.equals("Detector Width")) {
           if(value > 0) {
               sqData.setDiagonalDiameter(value);
               // Width and diagonal clear the saturated flag; pixel size sets it.
               sqData.setSaturated(false);
           }
       } else if(name.equals("Detector Diagonal")) {
           if(value > 0) {
               sqData.setDiagonal(value);
               sqData.setSaturated(false);
           }
       } else if(name.equals("Pixel Size")) {
           if(value > 0) {
               sqData.setPixelSize(value);
               sqData.setSaturated(true);
           }
       }
       // While hidden, valid values are still stored, but there is no save notice or redraw.
       if (this.closed) return;
       this.notifyParent();
       
       //Update data and image when done
       if(sqData != null) sqData.refreshTransform(true);
       if(imagePanel != null) imagePanel.refreshImage();
       if(this.frame != null) this.frame.resetTimer();
   }//end setNumeric
	
	/** Get current values from the session data. */
	public final void refreshFields() {
	    WaxsSession sqData = this.frame.getSqData();
	    this.sampleParamsPanel.refreshCenterFields();
	    this.flipPanel.refreshOffset();
	    // Tilt and azimuth are read from the session settings, the others from the session
	    // getters.
	    this.azimuthField.setValue(sqData.settings.getTiltAzimuth());
	    this.twoThetaAzimuthField.setValue(sqData.getDetectorAzimuth());
	    this.twoThetaField.setValue(sqData.getDetectorTwoTheta());
	    this.tiltField.setValue(sqData.settings.getTilt());
	    this.maxQField.setValue(sqData.getQRange());
	    this.distanceField.setValue(sqData.getLength());
	    this.widthField.setValue(sqData.getDiameter());
        this.diagonalField.setValue(sqData.getDiagonal());
	    this.pixelSizeField.setValue(sqData.getPixelSize());
	    this.wavelengthField.setValue(sqData.getLambda());
	    this.twoThetaMaxField.setValue(sqData.getTwoThetaRange());
	}
	
	/** Notify the dataFrame within which the CalibrationPanel is embedded that
	 * there has been a change that requires saving to disk. */
	@Override
	public final void notifyParent() {
	    this.frame.notifyParent();
	}
	
	/** Release resources back to the system. */
	@Override
	public final void cleanup() {
	    if(this.disposed) return;
		this.disposed = true;
		// Removes the child components first; the fields are then switched out of edit mode.
		this.removeAll();
		if(this.sampleParamsPanel != null) this.sampleParamsPanel.cleanup();
		// Each field leaves edit mode before its reference is dropped.
		if(this.azimuthField != null) this.azimuthField.toggleEditMode();
		if(this.twoThetaAzimuthField != null) this.twoThetaAzimuthField.toggleEditMode();
		if(this.twoThetaField != null) this.twoThetaField.toggleEditMode();
		if(this.tiltField != null) this.tiltField.toggleEditMode();
		if(this.maxQField != null) this.maxQField.toggleEditMode();
		if(this.wavelengthField != null) this.wavelengthField.toggleEditMode();
		if(this.twoThetaMaxField != null) this.twoThetaMaxField.toggleEditMode();
		if(this.distanceField != null) this.distanceField.toggleEditMode();
		if(this.pixelSizeField != null) this.pixelSizeField.toggleEditMode();
		if(this.diagonalField != null) this.diagonalField.toggleEditMode();
		if(this.widthField != null) this.widthField.toggleEditMode();
		if(this.flipPanel != null) this.flipPanel.cleanup();
		this.tiltLabel.removeMouseListener(this.tiltHelp);
		this.tiltLabel = null;
		// tiltHelp is cleared here, so the azimuth label and field below are detached with null
		// and keep their listener.
		this.tiltField.removeMouseListener(this.tiltHelp);
		this.tiltHelp = null;
		this.azimuthLabel.removeMouseListener(this.tiltHelp);
		this.azimuthLabel = null;
		this.azimuthField.removeMouseListener(this.tiltHelp);
		this.tiltHelp = null;
		this.wavelengthLabel.removeMouseListener(this.wavelengthHelp);
		this.wavelengthLabel = null;
		this.wavelengthHelp = null;
		// Passes null because the Maximum Q popup was never stored in a field.
		this.maxQLabel.removeMouseListener(null);
		this.maxQLabel = null;
		this.maxQHelp = null;
        this.twoThetaMaxLabel.removeMouseListener(this.twoThetaMaxHelp);
        this.twoThetaMaxLabel = null;
        this.twoThetaMaxHelp = null;
        // These labels and popups are detached but their references are not cleared.
        this.distanceLabel.removeMouseListener(this.distanceHelp);
        this.widthLabel.removeMouseListener(this.widthHelp);
        this.diagonalLabel.removeMouseListener(this.diagonalHelp);
        this.pixelSizeLabel.removeMouseListener(this.pixelSizeHelp);
        this.twoThetaAzimuthLabel.removeMouseListener(this.twoThetaHelp);
        this.twoThetaAzimuthField.removeMouseListener(this.twoThetaHelp);
        this.twoThetaLabel.removeMouseListener(this.twoThetaHelp);
        this.twoThetaField.removeMouseListener(this.twoThetaHelp);
		this.sampleParamsPanel = null;
		this.flipPanel = null;
		this.tiltField = null;
		this.azimuthField = null;
		this.twoThetaAzimuthField = null;
	    this.twoThetaField = null;
	    this.maxQField = null;
	    this.wavelengthField = null;
        this.twoThetaMaxField = null;
        this.distanceField = null;
        this.pixelSizeField = null;
        this.diagonalField = null;
        this.symmetryButton = null;
        this.widthField = null;
		this.frame = null;
	}
 
}//end CalibrationPanel class
