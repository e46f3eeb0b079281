/*
 * Runs one calibration step per Bragg ring. addControls reads the current ring index, builds an
 * annulus overlay and its parameter control, and shows instructions. Mouse presses and drags move
 * annulus markers on the image; pollUpdates pushes each change through the controller, redraws,
 * and enables the mouse on its first run. onNext saves markers 1 and 3, converted to data
 * coordinates, on the ring. It then chains a new wizard for the next ring, or creates the
 * calibrator after the last one. Listeners are removed on cancel, back, finish and release.
 */
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

import javax.swing.JTextArea;

/**
 * Bracket the next Bragg ring for calibration.
 *
 * <p>Extends {@link ParameterChooser} to let the user drag inner and outer radii directly
 * on the image.
 */
class IdentifyRingWizard extends ParameterChooser implements MouseMotionListener
{
   /**
    * onNext reads markers 1 and 3 of this set as the ring's start and end points.
    */
   private MarkerSet annulusShape;
   private ParameterControl annulusController;
   /**
    * Set by mouseDragged when a move changes the shape, and cleared by pollUpdates after
    * redrawing.
    */
   private boolean shapeChanged = false;
   private int ringNumber;
   private StyledLabel promptPanel;
   private StyledLabel ringPanel;
   private JTextArea instructionArea;
   private InfoPopupMenu helpListener;
   /**
    * The default is a full circle; the alternate geometry replaces this with a span starting at a
    * measured angle.
    */
   private double startAngle = 0.0;
   private double endAngle = 360.0;
   private boolean wasShown = false;
   /**
    * The qRange used when the shape was built; localNotifyReturned rebuilds the shape if it has
    * since changed.
    */
   private double savedSpacing;
   private PeakTracker braggRing;

   public IdentifyRingWizard()
   {
   }

   @Override
   protected final void addControls()
   {
      // The ring index is read from the shared model, so Back and onNext move it between
      // steps.
      ringNumber = calibration.getNextRingNumber();
      final WaxsSession sqData = owner.getSqData();
      annulusShape = new FlagInitializer();
      // Must be fetched before initShape, which stores the controller on this ring.
      braggRing = calibration.getBraggRing(ringNumber);
      initShape();
      promptPanel = addLabel(" Identify approximate position of Bragg ring " + (ringNumber + 1), 1, 0, 4);
       ringPanel = addLabel(braggRing.describe(sqData), 1, 1, 4);
      helpListener = new InfoPopupMenu(promptPanel, "Enclose Bragg Ring", "cm_enclosecalibring.html");
      ringPanel.addMouseListener(helpListener);

      instructionArea = new JTextArea();
      instructionArea.setEditable(false);
      instructionArea.setFont(FontSet.plainFontMedium);
      instructionArea.setText("");
      // Fixed 430 by 150 size so the instruction text is not squeezed.
      final Dimension preferredSize = new Dimension(430, 150);
      instructionArea.setPreferredSize(preferredSize);
      instructionArea.setMinimumSize(preferredSize);
      contentPanel.addComponentAtPositionAndWidth(instructionArea, 1, 2, 4);
      instructionArea.setText(" Drag circles so they are just inside and outside of chosen Bragg ring\n");
      instructionArea.append(" (but not overlapping with any other ring).\n");
      instructionArea.append(" Make sure that the inner circle is well inside the ring, and the \n");
      instructionArea.append(" outer one well outside (neither touches).\n");
      instructionArea.append(" Make sure also that no other Bragg ring is included in the\n");
      instructionArea.append(" annulus between the circles.\n");
       // The extra warning appears only for the alternate geometry.
       if(sqData.settings.useAlternate)
       {
           instructionArea.append(" If the shape you get is very different from that of the ring\n");
           instructionArea.append(" it is supposed to bracket, reverify that you properly identified\n");
           instructionArea.append(" the INNERMOST and OUTERMOST rings in the previous step.");
      }
      instructionArea.addMouseListener(helpListener);
   }

   private void initShape()
   {
      WaxsSession sqData = owner.getSqData();
      final double spacing =  sqData.settings.qRange;
      annulusController = ParameterControl.createDf(owner, this);
      // The controller's scale is 1.4 times the current qRange.
      annulusController.setScale(spacing * 1.4);
      final ImagePanel imgPnl = owner.getImagePanel();
      final ViewportTransform conv = owner.getConversionCalculator();
      double maxRadius, minRadius;
       if(!sqData.settings.useAlternate)
      {
         final Point2D center = sqData.settings.getDetectorCenter();
         final double edge = sqData.getSize();
          // The outer radius is the q value halfway between the detector centre and the far
          // corner. For example, centre (512,512) with edge 1024 gives point (768,768). The inner
          // radius is a quarter of that, and both shrink by the zoom factor when it exceeds 1.
          maxRadius = sqData.pointToQ(new Point2D.Double((center.getX() + edge) / 2.0, (center.getY() + edge) / 2.0));
         minRadius = maxRadius * 0.25;
         final int zoomFactor = owner.getImagePanel().getZoomFactor();
         if(zoomFactor > 1)
         {
            maxRadius /= zoomFactor;
            minRadius /= zoomFactor;
         }
      }
      else
      {
         // Uses the polar positions of points one third and two thirds along the image diagonal,
         // e.g. (300,300) and (600,600) for size 900. The larger radius becomes the outer one, and
         // the annulus starts at their mean angle and spans 360 degrees.
         final double imageSize = imgPnl.getImageSize();
         final double lowPos = imageSize / 3.0;
         final double highPos = lowPos * 2.0;
         final Point2D point1 = conv.toPolar(new Point2D.Double(lowPos, lowPos));
         final Point2D point2 = conv.toPolar(new Point2D.Double(highPos, highPos));
         final double radius1 = point1.getX();
         final double radius2 = point2.getX();
         if(radius1 > radius2)
         {
            maxRadius = radius1;
            minRadius = radius2;
         }
         else
         {
            maxRadius = radius2;
            minRadius = radius1;
         }
         startAngle = (point1.getY() + point2.getY()) / 2.0;
         endAngle = startAngle + 360.0;
      }
      final MarkerSet shape = annulusShape;
      final ParameterControl controlPanel = annulusController;
      braggRing.ring = controlPanel;
      controlPanel.setRange(minRadius, maxRadius);
      // The last argument selects marker 0.
      shape.setGeometry(minRadius, maxRadius, startAngle, endAngle, 0);
      savedSpacing = spacing;
   }

   @Override
   protected final String getDialogTitle()
   {
      return new String(calibrationTitle + "Bracket Bragg Ring");
   }

   @Override
   public void localNotifyCancelled()
   {
      setMouseActive(false);
   }

   @Override
   public void localBackButtonAction()
   {
      // Steps the shared index back so the previous ring is the current one again. Ring 0 stays at
      // 0.
      if(ringNumber > 0)
         calibration.setNextRingNumber(ringNumber - 1);
      setMouseActive(false);
   }

   @Override
   public void localSqReset()
   {
      // Detaches and then reattaches the overlay and listeners, which redraws with the current
      // shape.
      setMouseActive(false);
      setMouseActive(true);
   }

   public void mouseMoved(MouseEvent event){ }

   public void mousePressed(MouseEvent event)
   {
      // Ignores clicks outside the image square.
      if(!isPointInSquare(event))
         return;
      final MarkerSet shape = annulusShape;
      shape.selectMarkerAt(event.getPoint(), true);
      owner.getImagePanel().setOverlay(shape);
   }

   public void mouseDragged(MouseEvent event)
   {
      if(!isPointInSquare(event))
         return;
      // Only records the change; pollUpdates does the redraw.
      shapeChanged = annulusShape.moveSelected(event.getPoint(), true);
   }

   @Override
   protected final void onNext()
   {
      final Point2D[] markers = annulusShape.getMarkers();
      final Point2D[] bracket = {markers[1], markers[3]};
      final PeakTracker braggRing = calibration.getBraggRing(ringNumber);
      final ViewportTransform conv = owner.getConversionCalculator();
      braggRing.startPoint = conv.toData(bracket[0]);
      braggRing.endPoint = conv.toData(bracket[1]);
      setMouseActive(false);

      final int nRing = calibration.getNRing();
      // After the last ring the calibrator is built. Otherwise the index advances and a fresh
      // wizard handles the next ring.
      if(ringNumber >= nRing - 1)
      {
         createCalibrator();
      }
      else
      {
         calibration.setNextRingNumber(ringNumber + 1);
         childWizard = new IdentifyRingWizard();
         childWizard.initialize(owner, this, false, calibration, settings);
      }
   }

   @Override
   public void localExecuteFinishedAction()
   {
      setMouseActive(false);
   }

   @Override
   protected final void handleAction(Object o)
   { }

   @Override
   protected final void pollUpdates()
   {
      if(disposed) return;

      // Activation waits for the first poll because setMouseActive attaches listeners only while
      // the frame is visible.
      if(!wasShown)
      {
         wasShown = true;
         setMouseActive(true);
      }

      if(shapeChanged)
      {
         owner.resetTimer();
         // The controller takes the dragged shape, and the shape is then rebuilt from the
         // controller's min and max, keeping the selected marker.
         annulusController.updateFrom(annulusShape);
         annulusShape.setGeometry(annulusController.getMinValue(), annulusController.getMaxValue(),
             startAngle, endAngle, annulusShape.getSelectedIndex());
         owner.getImagePanel().setOverlay(annulusShape);
         shapeChanged = false;
         owner.getImagePanel().repaint();
      }
   }

   @Override
   public void localNotifyReturned()
   {
       WaxsSession sqData = owner.getSqData();
       // Any change to qRange, even a tiny one, rebuilds the shape and controller.
       if(sqData.settings.qRange != savedSpacing)
         initShape();
      setMouseActive(true);
   }

   @Override
   public void localReGainFocus()
   {
      setMouseActive(true);
   }

   /**
    * Deactivating always clears the overlay and listeners. Activating does so only while the frame
    * is visible, and both cases refresh the view.
    */
   private void setMouseActive(boolean activate)
   {
      ImagePanel imagePanel = owner.getImagePanel();
      if(!activate)
      {
         imagePanel.clearOverlay();
         imagePanel.removeMouseListener(this);
         imagePanel.removeMouseMotionListener(this);
      }
      else if(frame.isVisible())
      {
         imagePanel.setOverlay(annulusShape);
         imagePanel.addMouseListener(this);
         imagePanel.addMouseMotionListener(this);
      }
      imagePanel.refreshView();
   }

   @Override
   protected final void releaseResources()
   {
      // Detaches every listener this step added and disposes the controller before the fields are
      // cleared.
      promptPanel.removeMouseListener(helpListener);
      ringPanel.removeMouseListener(helpListener);
      instructionArea.removeMouseListener(helpListener);
      owner.getImagePanel().removeMouseListener(this);
      owner.getImagePanel().removeMouseMotionListener(this);
      promptPanel = null;
      ringPanel = null;
      instructionArea = null;
      helpListener = null;
      if (annulusController != null)
      {
         annulusController.dispose();
      }
      annulusController = null;
      annulusShape = null;
      braggRing = null;
   }
}
