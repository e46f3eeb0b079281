/*
 * Panel with three irreversible image filters: de-zing, smooth, and condense with an n by n factor
 * chosen in a combo box. A button press only raises a pending flag; nothing runs until
 * resetConstraints. resetConstraints then runs the requested filters on the session, logs each
 * result and, if any ran, resets the frame timer, tells the image panel its data changed and
 * notifies the parent. All controls start disabled until setControlsEnabled(true) is called.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
ImageFilterPanel operates de-zing, smoothing, and condense operations
on the current image.
*/
final class ImageFilterPanel extends LogWindowBase implements ActionListener, ItemListener
{
   private TooltipButton deZingButton, smoothButton, condenseButton;
   private ValueComboBox compressionBox;
   private boolean pendingDeZing = false, pendingSmooth = false,
                   pendingCondense = false;
   /**
    * Guards the three pending flags, which the button handler sets and resetConstraints reads and
    * clears.
    */
   private final Object pendingLock = new Object ();
   
   public ImageFilterPanel (dataFrame parentFrame)
   {
      super ();
      super.frame = parentFrame;
      super.setFill (13);
      super.setWeight (0.3, 1.0);
      deZingButton = new TooltipButton ("De-Zing", "Remove bad pixels from image (irreversible!)");
      super.addComponentAtPosition (deZingButton, 1, 0);
      deZingButton.addActionListener (this);
      smoothButton = new TooltipButton ("Smooth", "Local average of pixels (irreversible!)");
      super.addComponentAtPosition (smoothButton, 2, 0);
      smoothButton.addActionListener (this);
      compressionBox = new ValueComboBox ();
      // Items run from 2X2 to 15X15, so an item's index plus 2 is its condense factor.
      for (int i = 2; i < 16; ++i)
         compressionBox.addItem (new StringBuilder ().append ((i)).append ("X").append (i).toString ());
      compressionBox.setMaxVisibleRows (14);
      compressionBox.setToolTipText ("Set Compression for Condense Operation");
      super.addComponentAtPosition (compressionBox, 3, 0);
      condenseButton = new TooltipButton ("Condense", "Compress n x n pixels to 1 (irreversible!)");
      super.addComponentAtPosition (condenseButton, 3, 1);
      condenseButton.addActionListener (this);
      setControlsEnabled (false);
   } //ImageFilterPanel
   
   public final void setControlsEnabled (boolean enabled)
   {
      deZingButton.setEnabled (enabled);
      smoothButton.setEnabled (enabled);
      compressionBox.setEnabled (enabled);
      condenseButton.setEnabled (enabled);
   } //setControlsEnabled
   
   public final void resetConstraints ()
   {
      ImagePanel convImagePanel = frame.getImagePanel ();
      WaxsSession sq = frame.getSqData ();
      boolean update = false;
      // The filters run in a fixed order: de-zing, then smooth, then condense. The flags are read
      // and cleared together under a lock before any filter starts: a tab change runs this too, on
      // the event thread, and must not run a filter again while the poll still runs it.
      boolean doDeZing, doSmooth, doCondense;
      synchronized (pendingLock) {
         doDeZing = pendingDeZing;
         doSmooth = pendingSmooth;
         doCondense = pendingCondense;
         pendingDeZing = pendingSmooth = pendingCondense = false;
      }
      if (doDeZing) {
         frame.showLog (sq.deZing ());
         update = true;
      }
      if (doSmooth) {
         frame.showLog (sq.smooth ());
         update = true;
      }
      if (doCondense) {
         // Only the condense branch clears syncSettings and then tells the image panel that its
         // data size changed.
         sq.syncSettings = false;
         // Selected index 0 gives factor 2; index 13 gives factor 15.
         frame.showLog (sq.applyOperation (compressionBox.getSelectedIndex() + 2));
         convImagePanel.dataSizeChanged ();
         update = true;
      }
      if (update) {
         frame.resetTimer ();
         convImagePanel.dataChanged ();
         notifyParent ();
      }
   } //resetConstraints
   
   @Override
   public final void actionPerformed (ActionEvent e)
   {
      Object obj = e.getSource ();
      // With no data ready, every button is refused with a red log message and no flag is set.
      if (! frame.getImagePanel ().isDataReady ()) {
         frame.showRedLog ("No data loaded!");
         return;
      }
      // Each button only queues its filter. Pressing the same button twice before resetConstraints
      // still runs that filter once.
      if (obj == deZingButton) {
         synchronized (pendingLock) { pendingDeZing = true; }
         return;
      }
      if (obj == smoothButton) {
         synchronized (pendingLock) { pendingSmooth = true; }
         return;
      }
      if (obj == condenseButton) {
         synchronized (pendingLock) { pendingCondense = true; }
         return;
      }
   } //actionPerformed
   
   /**
    * Used to respond to ItemListener events.
   * @param  e  Event.
   */
   @Override
   public final void itemStateChanged (ItemEvent e)
   {
   } //itemStateChanged
   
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
      deZingButton.removeActionListener (this);
      smoothButton.removeActionListener (this);
      condenseButton.removeActionListener (this);
      removeAll ();
      // After this, no method that reads frame may be called.
      frame = null;
   } //cleanup
   
   @Override
   protected final void finalize ()
   {
      cleanup ();
   }
} //class ImageFilterPanel
