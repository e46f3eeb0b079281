/*
 * Provides a Swing panel that picks a grid overlay for the image panel of a dataFrame: none,
 * Q-Chi, 2Theta-Chi or Qx-Qy. It also holds overlay, file-name and fixed-interval options. Item
 * events mostly just set dirty flags. applyChanges later consumes those flags, rebuilds the grid
 * through refreshGrid and asks the image panel to redraw once. refreshGrid hands the polar grids
 * to buildAxisGrid and Qx-Qy to buildLabelSeries, which turn session ranges into TickScale steps,
 * a GeneralPath of curves and TextLabels. The five increment fields are shared with a
 * GridIncrementDialog, where a negative value means unset and lets the builders choose a step;
 * changes are echoed to the batch file as SETGRID, FORCEGRID and GRIDINCREMENTS commands.
 */
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

final class GridPanel2 extends LogWindowBase implements ActionListener, ItemListener {
  /**
   * Combo entries; an index here is the grid type used by refreshGrid (0 none, 1 Q-Chi, 2
   * 2Theta-Chi, 3 Qx-Qy) and must stay parallel to gridTypeKeys.
   */
  private static String[] gridTypeNames = {
    "No Grid", "Q-Chi Grid", "2Theta-Chi Grid", "Qx-Qy Grid"
  };
  
  /**
   * Batch keywords at the same indices as gridTypeNames; setGridType compares an upper-cased
   * argument against them, so they must stay upper case.
   */
  private static String[] gridTypeKeys = {
    "NONE", "Q-CHI", "2THETA-CHI", "QX-QY"
  };
  
  /**
   * Set when the combo selection changes; applyChanges clears it and rebuilds the grid.
   */
  private boolean gridTypeDirty = false;
  
  /**
   * Set by any of the three interval buttons; applyChanges clears it and redraws with the current
   * increments.
   */
  private boolean applyPending = false;
  private JCheckBox saveOverlayBox;
  /**
   * Set when Fix Grid Intervals toggles; applyChanges then updates the image panel, the dialog and
   * the batch file.
   */
  private boolean forceGridDirty = false;
  private JCheckBox fixGridBox;
  /**
   * Set when File Name on Image toggles and applied to the image panel in applyChanges.
   */
  private boolean fileNameDirty = false;
  private JCheckBox fileNameBox;
  ValueComboBox gridTypeCombo;
  /**
   * Curves of the current grid, or null when no grid is selected or no file is loaded; passed to
   * the image panel together with gridLabels.
   */
  private GeneralPath gridPath;
  
  private TextLabel [] gridLabels;
  
  /**
   * When true, item events are handled; setGridType and syncWithImagePanel set it false while they
   * change controls themselves, so those changes mark nothing dirty, and then restore it.
   */
  private boolean ignoreEvents = true;
  
  // Dialog holding the user-defined grid increments
  private GridIncrementDialog intervalDialog;
  
  private JButton applyIntervalsButton;
  private JButton readIncrementsButton;
  private JButton setIntervalsButton;
  
  /**
   * Image scale factor seen by the previous applyChanges; starting at -1 makes the first call
   * treat the image as changed. Multiples of it are also passed to every TickScale.
   */
  private int scaleFactor = -1;
  
  /**
   * Lays out the controls, with each check box starting from the image panel's current setting,
   * then creates the increment dialog and listens to two of its buttons. Increments start unset
   * and every control starts disabled until setControlsEnabled(true).
   */
  public GridPanel2(dataFrame frame) {
    this.frame = frame;
    setAnchor(GridBagConstraints.WEST);
    setWeight (.3, 1.0);
    
    String popupTitle = "Show Grid";
    StyledLabel sLabel = new StyledLabel(popupTitle, popupTitle + " on Image");
    addComponentAtPosition(sLabel, 0, 0);
    new InfoPopupMenu(sLabel, "Grid", "cm_grid.html");
    
    gridTypeCombo = new ValueComboBox(gridTypeNames, null);
    // Index 0 is selected before the listener is added, so construction does not mark the grid
    // type dirty.
    gridTypeCombo.setSelectedIndex(0);
    gridTypeCombo.setToolTipText("Select type of grid to show on image");
    gridTypeCombo.addItemListener(this);
    addComponentAtPosition(gridTypeCombo, 0, 1);
    
    fixGridBox = createCheckBox("Fix Grid Intervals", frame.getImagePanel().isForceGrid(),
            "Fix grid intervals at user-defined values", 1, 0, "Fix Grid", "cm_forcedelta.html");
    
    setIntervalsButton = new TooltipButton("Set intervals",
            "Set user defined intervals--also need to check the Fix Grid Intervals Box");
    addComponentAtPosition(setIntervalsButton, 1, 1);
    setIntervalsButton.addActionListener(this);
    
    saveOverlayBox = createCheckBox("Save Overlay", frame.getImagePanel().isSaveOverlay(),
            "Save grid and selected region overlays when copying or writing image", 2, 0,
            "Save Overlay", "cm_saveoverlay.html");
    
    String fnTitle = "File Name on Image";
    fileNameBox = createCheckBox(fnTitle, frame.getImagePanel().isFileNameOnImage(),
            "Write file name on the false color image", 2, 1, fnTitle, "cm_fnonimage.html");
    
    setWeight(1.0, 1.0);
    addComponentAtPosition(new JLabel(" "), 2, 0);
    
    intervalDialog = new GridIncrementDialog();
    // The dialog's applyButton makes this panel read the dialog values, and its revertButton
    // pushes the stored values back into the dialog; see actionPerformed.
    readIncrementsButton = intervalDialog.applyButton;
    readIncrementsButton.addActionListener(this);
    applyIntervalsButton = intervalDialog.revertButton;
    applyIntervalsButton.addActionListener(this);
    
    resetIncrements();
    setControlsEnabled(false);
  }
  
  public final void setControlsEnabled(boolean enabled) {
    gridTypeCombo.setEnabled(enabled);
    fixGridBox.setEnabled(enabled);
    setIntervalsButton.setEnabled(enabled);
    saveOverlayBox.setEnabled(enabled);
    fileNameBox.setEnabled(enabled);
  }
  
  /**
   * The selection is set before this panel is added as listener, so the initial state fires no
   * handled item event.
   */
  private JCheckBox createCheckBox(String title, boolean selected, String toolTip,
          int col, int row, String msgTitle, String infoFile) {
    JCheckBox cb = new JCheckBox(title);
    cb.setSelected(selected);
    cb.setFont(FontSet.plainFontMedium);
    cb.setToolTipText(toolTip);
    cb.addItemListener(this);
    addComponentAtPosition(cb, col, row);
    new InfoPopupMenu(cb, msgTitle, infoFile);
    return cb;
  }
  
  /**
   * Consumes every pending change and redraws the image at most once; does nothing after cleanup.
   * A changed scale factor also counts as a change, but it only forces a rebuild when a grid type
   * other than No Grid is selected.
   */
  public final void applyChanges() {
    if (notified) return;
    
    boolean imageDirty = false;
    int temp;
    if ((temp = frame.getImagePanel().getScaleFactor()) != scaleFactor) {
      imageDirty = true;
    }
    // The frame's timer is reset only when something is pending.
    if (gridTypeDirty || fileNameDirty || forceGridDirty || applyPending || imageDirty) {
      frame.resetTimer();
    }
    
    boolean needsRefresh = false;
    if (gridTypeDirty) {
      gridTypeDirty = false;
      needsRefresh = true;
      refreshGrid(true);
    }
    
    if (fileNameDirty) {
      fileNameDirty = false;
      needsRefresh = true;
      frame.getImagePanel().setFileNameOnImage(fileNameBox.isSelected());
    }
    
    if (forceGridDirty) {
      forceGridDirty = false;
      needsRefresh = true;
      boolean selected = fixGridBox.isSelected();
      frame.getImagePanel().setForceGrid(selected);
      // With Fix checked the dialog keeps the stored increments (recalc false). With it unchecked
      // the dialog may recalculate, and the increments are reset to unset so the next refresh
      // chooses its own steps.
      applyIncrements(!fixGridBox.isSelected());
      if (selected) intervalDialog.setVisible(true);
      else resetIncrements();
      writeBatchCommand("FORCEGRID " + selected);
      refreshGrid(true);
    }
    
    // Redraw the grid with the new increments
    if (applyPending) {
      applyPending = false;
      needsRefresh = true;
      refreshGrid(true);
    }    
    
    if (imageDirty) {
      // The new scale factor is stored only here, so each call compares against the value seen by
      // the previous one.
      scaleFactor = temp;
      if (gridTypeCombo.getSelectedIndex() != 0) {
        needsRefresh = true;
        refreshGrid(true);
      }
    }
    
    if (needsRefresh) {
      frame.getImagePanel().refreshImage();
    }
  }
  
  /** Same as applyChanges. */
  public final void applyPendingChanges() {
    applyChanges();
  }
  
  /** Same as applyChanges. */
  public final void applyZoom() {
    applyChanges();
  }
  
  /**
   * Grid type of the previous refreshGrid; -1 makes the first preview refresh write SETGRID.
   */
  private int lastGridType = -1;
  
  
  // Rebuilds the grid for the selected type; when preview is set, a changed grid type is
  // also written to the batch.
  private void refreshGrid(boolean preview) {
    int gridType = gridTypeCombo.getSelectedIndex();
    WaxsSession sqData = frame.getSqData();
    // Without a loaded file the grid and labels are cleared and the method returns before setGrid
    // or the dialog is touched.
    if (!sqData.fileLoaded) {
      gridPath = null;
      gridLabels = null;
      return;      
    }
    
    // With Fix unchecked every increment is reset to unset, so the builders below choose steps and
    // store them; a checked box keeps the user's steps.
    if (!fixGridBox.isSelected()) {
      resetIncrements();
    }
    // Types 1 and 2 build the polar grid in mode 0 (Q) and mode 1 (2Theta); each case also passes
    // the dialog its own on/off pattern for the five increment fields.
    switch (gridType) {
      case 1:
        buildAxisGrid(0);
        if (intervalDialog != null) {
          intervalDialog.setIncrementsEnabled(true, false, true, false, false);
        }
        break;
      case 2:
        buildAxisGrid(1);
        if (intervalDialog != null) {
          intervalDialog.setIncrementsEnabled(false, true, true, false, false);
        }
        break;
      case 3:
        gridPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 100);
        // Qx lines span the Qy range with labels 15 px right and 7 px up, and Qy lines span the Qx
        // range with labels 15 px down. Both series append to one gridPath, and their labels are
        // copied into one array, Qx first.
        TextLabel[] qxLabels = buildLabelSeries(2, 3, gridPath, 15, -7);
        TextLabel[] qyLabels = buildLabelSeries(3, 2, gridPath, 0, 15);
        gridLabels = new TextLabel[qxLabels.length + qyLabels.length];
        int index = 0;
        for (int i=0; i<qxLabels.length; i++) {
          gridLabels[index++] = qxLabels[i].copy();
        }
        for (int i=0; i<qyLabels.length; i++) {
          gridLabels[index++] = qyLabels[i].copy();
        }
        if (intervalDialog != null) {
          intervalDialog.setIncrementsEnabled(false, false, false, true, true);
        }
        break;
      default:
        gridPath = null;
        if (intervalDialog != null) {
          intervalDialog.setIncrementsEnabled(false, false, false, false, false);
        }
        gridLabels = null;
        break;
    }
    // SETGRID is written only for a preview refresh whose type differs from the last one.
    // lastGridType is updated either way, so a type set by setGridType is not echoed by a later
    // refresh of the same type.
    if (preview && gridType >= 0 && gridType < gridTypeKeys.length && gridType != lastGridType) {
      writeBatchCommand("SETGRID " + gridTypeKeys[gridType]);
    }
    lastGridType = gridType;
    
    frame.getImagePanel().setGrid(gridPath, gridLabels);
    // The builders may have replaced unset increments with the steps they used; this pushes them
    // to the dialog, recalculating only when Fix is unchecked.
    applyIncrements(!fixGridBox.isSelected());
  }
  
  /**
   * Selects a grid by batch keyword, ignoring case: "qx-qy" becomes "QX-QY", matches index 3 and
   * selects the Qx-Qy grid. Null or unknown keywords return the invalid-argument message and
   * change nothing. The rebuild is not a preview, so no SETGRID is written, and events are off so
   * the combo change marks nothing dirty.
   */
  public final String setGridType(String arg) {
    String retMessage = "Set Grid Type:  invalid argument";
    if (arg == null) return retMessage;
    
    arg = arg.toUpperCase();
    int typeIndex = -1;
    for (int i=0; i<gridTypeKeys.length; i++) {
      if (arg.equals(gridTypeKeys[i])) typeIndex = i;
    }
    if (typeIndex < 0) return retMessage;
    
    ignoreEvents = false;
    gridTypeCombo.setSelectedIndex(typeIndex);
    refreshGrid(false);
    frame.getImagePanel().refreshImage();
    ignoreEvents = true;
    return "Set Grid Type to " + gridTypeKeys[typeIndex];
  }
  
  /**
   * Increments for radial Q, 2Theta, chi, Qx and Qy; negative values mean unset.
   */
  private double primaryIncrement, secondaryIncrement, chiIncrement, qxIncrement, qyIncrement;
  
  /**
   * Reset the increment fields to their unset values
   */
  void resetIncrements() {
    // -1E30 is the unset marker: the builders see a step that is not positive and choose their
    // own.
    primaryIncrement = secondaryIncrement = chiIncrement = qxIncrement = qyIncrement = -1E30;
  }
  
  /**
   * Update the stored increment values from the dialog and send them to the batch file
   */
  private void sendIncrements() {
    // The stored values are taken from the dialog fields, so whatever the dialog currently holds
    // wins.
    primaryIncrement = intervalDialog.qRadialIncrement.getValue();
    secondaryIncrement = intervalDialog.twoThetaIncrement.getValue();
    chiIncrement = intervalDialog.chiIncrement.getValue();
    qxIncrement = intervalDialog.qxIncrement.getValue();
    qyIncrement = intervalDialog.qyIncrement.getValue();
    // The batch texts are appended in field order: radial Q, 2Theta, chi, Qx, Qy.
    writeBatchCommand("GRIDINCREMENTS " + new StringBuilder().append(intervalDialog.qRadialIncrement
            .getBatchText()).append(intervalDialog.twoThetaIncrement.getBatchText()).
            append(intervalDialog.chiIncrement.getBatchText()).append(intervalDialog.qxIncrement.getBatchText())
            .append(intervalDialog.qyIncrement.getBatchText()).toString());
  }
  
  /**
   * Apply all the grid increments to the GridIncrementDialog
   *
   * @param recalc Allow the intervals to change as the image changes
   */
  private void applyIncrements(boolean recalc) {
    intervalDialog.applyIncrements(primaryIncrement, secondaryIncrement, chiIncrement,
            qxIncrement, qyIncrement, recalc);
  }
  
  /**
   * Directly set all the grid increments
   */
  public final String setIncrements(double primary, double secondary, double chi, double qx, double qy) {
    // The values pass through the dialog and are read back by sendIncrements, so the stored
    // increments and GRIDINCREMENTS hold what the dialog keeps. refreshGrid resets them when Fix
    // Grid Intervals is unchecked, so the grid keeps these steps only while that box is checked.
    intervalDialog.applyIncrements(primary, secondary, chi, qx, qy, true);
    sendIncrements();
    refreshGrid(true);
    frame.getImagePanel().refreshImage();
    return "Set all grid increments programatically";
  }
  
  /** Same as setIncrements. */
  public final String setGridIncrements(double primary, double secondary, double chi, double qx, double qy) {
    return setIncrements(primary, secondary, chi, qx, qy);
  }
  
  /**
   * Build the grid for the Q-Chi (mode 0) or 2Theta-Chi (mode 1) displays
   */
  private void buildAxisGrid(int mode) {
    // Draws arcs of constant radius across the chi range and radial lines of constant chi, each
    // with a label. The radial step comes from primaryIncrement (mode 0) or secondaryIncrement
    // (mode 1) and the angle step from chiIncrement. Every step actually used is stored back and
    // pushed to the dialog.
    WaxsSession sqData = frame.getSqData();
    Point2D origin = toScreenPoint(0.0, 0.0, mode);
    
    double maxRadius, minRadius, maxAngle, minAngle;
    
    double [] bounds = getAxisRange(mode);
    maxRadius = bounds[1];
    minRadius = bounds[0];
    double labelAngle = 90.0;
    
    boolean validZero = sqData.isValidPoint(0.0, 0.0);
    boolean flatDetector = sqData.isFlatDetector();
    // When the zero point lies outside the data and the detector is not flat, chi is limited to
    // the rotation range with labels at its middle; otherwise a full turn is drawn with labels at
    // 90 degrees.
    if (!validZero && !flatDetector) {
      bounds = getAxisRange(-1);
      maxAngle = bounds[1];
      minAngle = bounds[0];
      
      // The labelAngle is at the middle, rounded to the nearest ten degrees
      double midAngle = (minAngle + maxAngle) / 2.0;
      // For a range of 20 to 75 the middle is 47.5; 4.75 + 0.5 = 5.25 truncates to 5, so labels go
      // at 50 degrees.
      labelAngle = (int) (midAngle / 10.0 + 0.5) * 10.0;
    }
    else {
      minAngle = 0.0;
      maxAngle = 355.0;
    }
    
    Point2D end = toScreenPoint(maxRadius, 0.0, mode);
    double size = origin.distance(end);  // pixel size of screen from origin to end
    
    double delta;
    if (mode == 0)
      delta = primaryIncrement;
    else
      delta = secondaryIncrement;
    
    TickScale scale;
    // A positive step counts as set; the two branches differ only in the other arguments given to
    // TickScale.
    if (delta > 0.0)
      scale = new TickScale(minRadius, maxRadius, delta, 0.0, size, 1, scaleFactor * 50, false);
    else
      scale = new TickScale(minRadius, maxRadius, delta, 0.0, size, 7, scaleFactor * 18, false);
    
    // Keep the step actually used by the scale
    if (mode == 0) primaryIncrement = scale.tickStep;
    else secondaryIncrement = scale.tickStep;
    
    // Build the grid
    gridPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 100);
    TickMapper ml = new TickMapper(scale);
    // 30 px scaled by cos(labelAngle): 0 at the default 90 degrees, 30 at 0 degrees. Labels also
    // sit 10 px higher than their point.
    int offsetX = (int) (30.0 * Math.cos(Math.toRadians(labelAngle)));
    int offsetY = 10;
    
    // Calculate the chi ticks
    // Build a minimum number of angle ticks
    int minAngleTicks = 3;
    // An unset chi step becomes 10 degrees and asks for at least 7 ticks.
    if (chiIncrement < 0.0) {
      chiIncrement = 10.0;
      minAngleTicks = 7;
    }
    
    // The minimum rises to the number of whole steps in the range: 0 to 355 at 10 degrees gives
    // 35.
    int maxTicks = (int) ((maxAngle - minAngle) / chiIncrement);
    if (maxTicks > minAngleTicks) minAngleTicks = maxTicks;
    TickScale angleScale = new TickScale(minAngle, maxAngle, chiIncrement, 0.0, size, minAngleTicks,
            scaleFactor * 40, false);
    chiIncrement = angleScale.tickStep;
    applyIncrements(true);
    TickMapper ma = new TickMapper(angleScale);
    int i, k;
    
    k = 0;
    // One slot per radial tick and per angle tick.
    gridLabels = new TextLabel [scale.tickCount + angleScale.tickCount];
    
    // Calculate the radius ticks
    for (i=0; i<scale.tickCount; i++) {
      double value = scale.valueAt(i, 0);
      double radius;
      if (mode == 0) {
        radius = value;
      } else {
        radius = sqData.twoThetaToQ(value);
      }
      // Arcs are drawn only for radii strictly between 0 and the session's maximum radius, but
      // every radial tick still gets a label.
      if (radius > 0.0 && radius < sqData.getMaxRadius()) {
        BarPatternRenderer arc = new BarPatternRenderer(radius, false);
        arc.setAngleRange(minAngle, maxAngle);
        gridPath.append(arc.draw(frame.getImagePanel()), false);
      }
      
      Point2D pt = toScreenPoint(value, labelAngle, mode);
      gridLabels[k++] = new TextLabel(ml.getLabel(value), (float) (pt.getX() + offsetX),
              (float) (pt.getY() + -offsetY));
    }
    
    // Calculate the angle ticks, skipping any that repeat the first one a full turn later
    double wrapAngle = angleScale.valueAt(0, 0) + 360.0;
    for (i=0; i<angleScale.tickCount; i++) {
      double angle = angleScale.valueAt(i, 0);
      // A skipped tick leaves its slot at the end of gridLabels null, since k is not advanced.
      if (angle >= wrapAngle) continue;
      
      // In mode 1 the radial bounds are 2Theta values and are converted to Q for the line ends.
      double innerRadius = mode == 0 ? minRadius : sqData.twoThetaToQ(minRadius);
      double outerRadius = mode == 0 ? maxRadius : sqData.twoThetaToQ(maxRadius);
      gridPath.append(new GridPointShape(angle, innerRadius, outerRadius).draw(frame.getImagePanel()), false);
      
      // Angle labels sit halfway along the radial range.
      Point2D pt = toScreenPoint((maxRadius + minRadius) / 2.0, angle, mode);
      gridLabels[k++] = new TextLabel(ma.getLabel(angle), (float) (pt.getX() + offsetX),
              (float) (pt.getY() + -offsetY));
    }
  }
  
  /**
   * Takes radius as Q in mode 0, and as 2Theta converted to Q in mode 1, before mapping to view
   * coordinates.
   */
  private Point2D toScreenPoint(double radius, double chi, int mode) {
    ViewportTransform ct = frame.getConversionCalculator();
    if (mode == 0) {
      return ct.pixelToView(radius, chi);
    }
    return ct.pixelToView(frame.getSqData().twoThetaToQ(radius), chi);  // mode == 1
  }
  
  /**
   * Get the data range for the requested mode.  Here, mode is between -1 (rotation range),
   * 0 (radius range), 1 (angle range), 2 (qx range), and 3 (qy range)
   */
  private double [] getAxisRange(int mode) {
    WaxsSession sqData = frame.getSqData();
    switch (mode) {
      case -1:
        return sqData.getRotationRange();
      case 0:
        return sqData.getRadiusRange();
      case 1:
        return sqData.getAngleRange();
      case 2:
        return sqData.getXRange();
      default:
        return sqData.getYRange();
    }
  }
  
  /**
   * Build a series of range curves and the corresponding labels.  This is for the Qx-Qy grid
   * over the 2D detector plane.
   *
   * @param mode Mode of the array:  2, modeX -> Qx axis; 3, modeY -> Qy axis
   * @param perpMode Mode of the coordinate orthogonal to the desired axis range:
   * 2, modeX -> Qx axis; 3, modeY -> Qy axis
   * @param base Path to append new curves to
   * @param dx Horizontal screen offset
   * @param dy Vertical screen offset (with usual sign convention:  negative moves object up)
   * @return Corresponding array of labels that should be rendered with the base path
   */
  private TextLabel [] buildLabelSeries(int mode, int perpMode, GeneralPath base,
          int dx, int dy) {
    double [] axesBounds = getAxisRange(mode);
    double [] perpBounds = getAxisRange(perpMode);
    double maxValue = axesBounds[1];
    double minValue = axesBounds[0];
    // The scale's screen length is the panel's display size, not the projected length of the
    // range.
    double distance = frame.getImagePanel().getDisplaySize();
    double delta;
    if (mode == 2) delta = qxIncrement;
    else delta = qyIncrement;
    
    TickScale scale;
    if (delta > 0.0) scale = new TickScale(minValue, maxValue, delta, 0.0, distance, 1, scaleFactor * 50, false);
    else scale = new TickScale(minValue, maxValue, delta, 0.0, distance, 8, scaleFactor * 20, false);
    
    // The step actually used is stored back so the dialog can show it.
    if (mode == 2) qxIncrement = scale.tickStep;
    else qyIncrement = scale.tickStep;
    
    TickMapper ml = new TickMapper(scale);
    
    ViewportTransform ct = frame.getConversionCalculator();
    
    TextLabel [] labels = new TextLabel[scale.tickCount];
    int k = 0;
    // Find out what the mean value of the other axis is for labeling purposes
    double perpMean = (perpBounds[0] + perpBounds[1]) / 2;
    double val;
    for (int i = 0; i < scale.tickCount; i++) {
      val = scale.valueAt(i, 0);
      // Each curve holds this axis at val and runs across the full range of the other axis.
      RangeCurve rc = new RangeCurve(val, perpBounds[0], perpBounds[1], mode);
      base.append(rc.draw(frame.getImagePanel()), false);
      
      // Place the label at the middle of the other axis
      Point2D loc;
      // pixelToScreen takes Qx first, so the tick value and the mean swap places by mode.
      if (mode == 2)
        loc = ct.pixelToScreen(val, perpMean);
      else
        loc = ct.pixelToScreen(perpMean, val);
      labels[k++] = new TextLabel(ml.getLabel(val), (float) (loc.getX() + dx),
              (float) (loc.getY() + dy));
    }
    return labels;
  }
  
  @Override
  public final void itemStateChanged(ItemEvent e) {
    if (!ignoreEvents) return;
    
    if (e.getItemSelectable() == gridTypeCombo) {
      gridTypeDirty = true;
    } else if (e.getItemSelectable() == saveOverlayBox) {
      // Save Overlay takes effect at once; the other controls only set flags for applyChanges.
      frame.getImagePanel().setSaveOverlay(saveOverlayBox.isSelected());
    } else if (e.getItemSelectable() == fileNameBox) {
      fileNameDirty = true;
    } else if (e.getItemSelectable() == fixGridBox) {
      forceGridDirty = true;
    }
  }
  
  @Override
  public final void actionPerformed(ActionEvent e) {
    Object selected = e.getSource();
    if (selected == readIncrementsButton) {
      // Stores the dialog's values and writes GRIDINCREMENTS.
      sendIncrements();
      applyPending = true;  // apply new increments on the screen
    } else if (selected == applyIntervalsButton) {
      // Pushes the stored values back into the dialog, allowing recalculation.
      applyIncrements(true);
      applyPending = true;
    } else if (selected == setIntervalsButton) {
      intervalDialog.setVisible(true);
      // If the box was unchecked, this fires itemStateChanged, which marks forceGridDirty.
      fixGridBox.setSelected(true);
      applyPending = true;
    }
  }
  
  /**
   * Copies the three check box states from the image panel without marking them dirty, then
   * rebuilds the grid as a preview, which writes SETGRID if the type changed.
   */
  public final void syncWithImagePanel() {
    ignoreEvents = false;
    ImagePanel imagePanel = frame.getImagePanel();
    saveOverlayBox.setSelected(imagePanel.isSaveOverlay());
    fileNameBox.setSelected(imagePanel.isFileNameOnImage());
    fixGridBox.setSelected(imagePanel.isForceGrid());
    refreshGrid(true);
    ignoreEvents = true;
  }
  
  /** Same as syncWithImagePanel. */
  public final void reloadSettings() {
    syncWithImagePanel();
  }
  
  @Override
  public final void notifyParent() {
    frame.notifyParent();
  }
  
  private void writeBatchCommand(String text) {
    frame.writeToBatch(text);
  }
  
  @Override
  public final void cleanup() {
    // Runs only once; notified also makes applyChanges return at once afterwards.
    if (notified) return;
    
    notified = true;
    removeAll();
    if (gridTypeCombo != null) gridTypeCombo.removeItemListener(this);
    if (setIntervalsButton != null) setIntervalsButton.removeActionListener(this);
    if (readIncrementsButton != null) readIncrementsButton.removeActionListener(this);
    if (applyIntervalsButton != null) applyIntervalsButton.removeActionListener(this);
    if (fixGridBox != null) fixGridBox.removeItemListener(this);
    if (saveOverlayBox != null) saveOverlayBox.removeItemListener(this);
    if (fileNameBox  != null) fileNameBox.removeItemListener(this);
    
    gridPath = null;
    gridLabels = null;
    gridTypeCombo = null;
    frame = null;
    readIncrementsButton = null;
    applyIntervalsButton = null;
    setIntervalsButton = null;

    intervalDialog.initCloseKey();  // do this before setting the reference to null
    intervalDialog = null;
  }
  
  @Override
  protected final void finalize() {
    // Collection also runs cleanup; the notified guard makes a second call return at once.
    cleanup();
  }
}
