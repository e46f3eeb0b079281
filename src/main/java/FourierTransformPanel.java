import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
FourierTransformPanel computes the 2-D Fourier transform of the current image into the
"Fourier Transform Image" window, with the chosen window function and magnification.
*/
final class FourierTransformPanel extends LogWindowBase implements ActionListener
{
   private TooltipButton transformButton;
   private ValueComboBox windowBox, zoomBox;
   private InfoPopupMenu helpPopup;
   /**
    * The button press only sets this flag; the transform runs later, when resetConstraints is
    * called.
    */
   private boolean pendingTransform = false;

   public FourierTransformPanel (dataFrame parentFrame, InfoPopupMenu popup)
   {
      super ();
      super.frame = parentFrame;
      helpPopup = popup;
      super.setFill (13);
      super.setWeight (0.3, 1.0);
      StyledLabel windowLabel = new StyledLabel ("Window", "Window function applied before the transform");
      windowLabel.addMouseListener (popup);
      super.addComponentAtPosition (windowLabel, 0, 0);
      windowBox = new ValueComboBox (DataCondenser.FILTER_NAMES, DataCondenser.FILTER_NAMES[0]);
      windowBox.setToolTipText ("Set Window Function for the Transform");
      super.addComponentAtPosition (windowBox, 1, 0);
      zoomBox = MagnificationTable.createMagnificationBox ();
      zoomBox.setToolTipText ("Set Magnification of the Transform Image");
      super.addComponentAtPosition (zoomBox, 2, 0);
      transformButton = new TooltipButton ("Transform", "Show the 2D Fourier transform of the image");
      super.addComponentAtPosition (transformButton, 3, 0);
      transformButton.addActionListener (this);
      // The controls stay disabled until data is available.
      setControlsEnabled (false);
   } //FourierTransformPanel

   public final void setControlsEnabled (boolean enabled)
   {
      windowBox.setEnabled (enabled);
      zoomBox.setEnabled (enabled);
      transformButton.setEnabled (enabled);
   } //setControlsEnabled

   /**
    * Runs a requested transform. The same command line is written to the batch file, so a batch
    * run repeats it with 2DFFT.
    */
   public final void resetConstraints ()
   {
      // Repeated calls do nothing until the next button press sets the flag again.
      if (! pendingTransform) return;
      // The flag is cleared before the transform, so a failed transform is not retried on the next
      // call.
      pendingTransform = false;
      frame.resetTimer ();
      // The combo index is turned into the magnification itself, and that value, not the index,
      // goes into the batch command.
      int zoom = MagnificationTable.getMagnification (zoomBox.getSelectedIndex ());
      String windowName = (String) windowBox.getSelectedItem ();
      if (frame.doImageFt (zoom, windowName, helpPopup)) {
         // Only a successful transform is written to the batch file, so a batch replay never
         // repeats a failed one.
         frame.writeToBatch ("2DFFT " + zoom + " " + windowName);
         frame.showLog ("Create FT Image");
      } else {
         frame.showRedLog ("Fourier transform failed");
      }
   } //resetConstraints

   @Override
   public final void actionPerformed (ActionEvent e)
   {
      // Without loaded data the press is reported and no flag is set.
      if (! frame.getSqData ().fileLoaded) {
         frame.showRedLog ("No data loaded!");
         return;
      }
      // Only the Transform button sets the flag; any other source is ignored.
      if (e.getSource () == transformButton) {
         pendingTransform = true;
      }
   } //actionPerformed

   @Override
   public final void notifyParent ()
   {
      frame.notifyParent ();
   } //notifyParent

   @Override
   public final void cleanup ()
   {
      // The notified flag makes cleanup run only once, whether it is called directly or from
      // finalize.
      if (notified) return;
      notified = true;
      // After cleanup frame is null, so resetConstraints and actionPerformed must not run again.
      transformButton.removeActionListener (this);
      removeAll ();
      helpPopup = null;
      frame = null;
   } //cleanup
}
