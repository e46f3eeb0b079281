/**
 * Lets the user enter a detector pixel size, width or diagonal, and keeps the three values
 * consistent through the session. The three values are read from the session's settings and seed
 * three number fields. When one field fires, handleAction writes that value to the session through
 * its own setter and reads the other two back, so the session alone derives the related values.
 * One InfoPopupMenu is built on the header label and added as a mouse listener to every other
 * label and field, and releaseResources removes it from each. onNext only creates the calibrator,
 * because every edit has already been applied.
 */
class SetPixelSizeWizard extends ParameterChooser {

  private FormattedNumberField pixelSizeField, widthField, diagonalField;
  /**
   * Local copies of the session values; each one is passed as the second argument to getDoubleOr
   * when its field is read.
   */
  private double pixelSize, detectorWidth, detectorDiagonal;
  /**
   * One listener shared by all fourteen labels and fields, so releaseResources has to remove it
   * from each of them.
   */
  private InfoPopupMenu helpListener;
  private StyledLabel headerLabel, line2Label, line3Label, pixelLabel,
     widthLabel, partLabel, diagonalTextLabel, quoteLabel,
     pixelSizeLabel, widthLabelCm, diagonalLabelCm;

  public SetPixelSizeWizard() {
  }

  protected final void addControls() {
    // The session is read before any field is built, because each number field starts from these
    // values.
    WaxsSession sqData = owner.getSqData();

    pixelSize = sqData.settings.pixelSize;
    // The session keeps the detector width in settings.diameter.
    detectorWidth = sqData.settings.diameter;
    detectorDiagonal = sqData.getDiagonal();

    // This padding text goes in column 6 of each field row.
    String filler = "          "; //formatted spaces for desired layout

    headerLabel = addLabel(" Set the detector pixel size or"+
       " detector dimensions if you know them.", 1,0,6);
    // The popup is tied to the header label, and the same listener object is then added to every
    // other label and field.
    helpListener = new InfoPopupMenu(headerLabel, "Set pixel size or detector dimensions",
       "cm_setpixelanddiameter.html");

    line2Label = addLabel(
       " (If not, it is safe to leave these values as they are and proceed",
      1,1,6);
    line2Label.addMouseListener(helpListener);
    line3Label = addLabel(" to the next step.)", 1,2,6);
    line3Label.addMouseListener(helpListener);

    pixelLabel = addLabel(
       " Pixel size is the width of one pixel, assumed to be square.",
       1,3,6);
    pixelLabel.addMouseListener(helpListener);
    widthLabel = addLabel(
       " Detector width is the larger of the width or height of the active",1,4,6);
    widthLabel.addMouseListener(helpListener);
    partLabel = addLabel(" part of the detector, in cm.", 1,5,6);
    partLabel.addMouseListener(helpListener);
    diagonalTextLabel = addLabel(
       " Detector diagonal is the diagonal span of the detector, often ",1,6,6);
    diagonalTextLabel.addMouseListener(helpListener);
    quoteLabel = addLabel(" quoted by the manufacturer as the \"diameter\".",
       1,7,6);
    quoteLabel.addMouseListener(helpListener);

    String s0 = " Pixel Size (microns)";
    pixelSizeLabel = addLabel(s0, 1, 8, 2);
    pixelSizeLabel.addMouseListener(helpListener);
    // The label text is also passed to the field as its second argument.
    pixelSizeField = addNumberField(this.pixelSize, s0, 3, 8);
    pixelSizeField.addMouseListener(helpListener);
    addLabel(filler, 6, 8, 1);

    s0 = "Detector Width (cm)";
    widthLabelCm = addLabel(s0, 1, 9, 2);
    widthLabelCm.addMouseListener(helpListener);
    widthField = addNumberField(this.detectorWidth, s0, 3, 9);
    widthField.addMouseListener(helpListener);
    addLabel(filler, 6, 9, 1);

    s0 = "Detector Diagonal (cm)";
    diagonalLabelCm = addLabel(s0, 1, 10, 2);
    diagonalLabelCm.addMouseListener(helpListener);
    diagonalField = addNumberField(this.detectorDiagonal, s0, 3, 10);
    diagonalField.addMouseListener(helpListener);
    addLabel(filler, 6, 10, 1);
  }

  protected final String getDialogTitle() {
    return new String(calibrationTitle+"Enter Pixel Size"+
       " or Detector Dimensions");
  }

  public void localNotifyCancelled() {
  }

  public void localBackButtonAction() {
  }

  public void localSqReset() {
  }

  protected final void pollUpdates() {
  }

  protected final void onNext() {
    // Nothing is stored here, because handleAction has already pushed every accepted value into
    // the session.
    createCalibrator();
  }

  public void localExecuteFinishedAction() {
  }

  public void localNotifyReturned() {
  }

  public void localReGainFocus() {
  }

  protected final void handleAction(Object source) {
    // Events that arrive after disposal are ignored.
    if (disposed) {
      return;
    }
    WaxsSession sqData = owner.getSqData();
    // Each branch writes one value through a session setter and then reads the other two back. The
    // fields never compute values from each other.
    if (source == pixelSizeField) {
      pixelSize = pixelSizeField.getDoubleOr(pixelSize);
      sqData.setPixelSize(pixelSize);
      detectorWidth = sqData.settings.diameter;
      widthField.setValue(detectorWidth);
      detectorDiagonal = sqData.getDiagonal();
      diagonalField.setValue(detectorDiagonal);
    }
    else if (source == widthField) {
      detectorWidth = widthField.getDoubleOr(detectorWidth);
      // A width typed by the user goes to setDiagonalDiameter. The pixel size and diagonal shown
      // afterwards are the values the session holds after that call.
      sqData.setDiagonalDiameter(detectorWidth);
      pixelSize = sqData.settings.pixelSize;
      pixelSizeField.setValue(pixelSize);
      detectorDiagonal = sqData.getDiagonal();
      diagonalField.setValue(detectorDiagonal);
    }
    else if (source == diagonalField) {
      detectorDiagonal = diagonalField.getDoubleOr(detectorDiagonal);
      // A typed diagonal is written the same way, and width and pixel size are read back from the
      // settings afterwards.
      sqData.setDiagonal(detectorDiagonal);
      detectorWidth = sqData.settings.diameter;
      widthField.setValue(detectorWidth);
      pixelSize = sqData.settings.pixelSize;
      pixelSizeField.setValue(pixelSize);
    }
  }

  /**
   * Detaches this wizard's action and focus listeners from the three fields and the shared help
   * listener from every component it was added to.
   */
  protected final void releaseResources() {
    pixelSizeField.removeActionListener(this);
    pixelSizeField.removeFocusListener(this);
    widthField.removeActionListener(this);
    widthField.removeFocusListener(this);
    diagonalField.removeActionListener(this);
    diagonalField.removeFocusListener(this);
    headerLabel.removeMouseListener(helpListener);
    line2Label.removeMouseListener(helpListener);
    line3Label.removeMouseListener(helpListener);
    pixelLabel.removeMouseListener(helpListener);
    widthLabel.removeMouseListener(helpListener);
    partLabel.removeMouseListener(helpListener);
    diagonalTextLabel.removeMouseListener(helpListener);
    quoteLabel.removeMouseListener(helpListener);
    pixelSizeLabel.removeMouseListener(helpListener);
    pixelSizeField.removeMouseListener(helpListener);
    widthLabelCm.removeMouseListener(helpListener);
    widthField.removeMouseListener(helpListener);
    diagonalLabelCm.removeMouseListener(helpListener);
    diagonalField.removeMouseListener(helpListener);
    helpListener = null;
  }
}
