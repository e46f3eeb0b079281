/*
 * Holds the state shared by the diffraction-parameter dialogs and builds their parts: help panels
 * for wavelengths, SAXS and WAXS modes and detector pixel sizes, a dialog, and Quit and Continue
 * buttons. The dialog is a static field, so only one is current at a time. showDialog replaces it,
 * and the Apply and close listeners reach it through ParameterDialog.dialog when they empty and
 * dispose it. The listeners also read frame, changed and sameRadio from an instance to write
 * values into the session.
 */
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.ButtonGroup;

/**
 * The ParameterDialog class builds the help panels and
 * the modal dialog used to enter diffraction parameters.
 */
public final class ParameterDialog
{
   /**
    * Parent frame. The dialog is centered on it, listeners get the session through its getSqData,
    * and QuitListener calls handleQuit on it.
    */
   dataFrame frame;
   /**The controller of the dialog.*/
   RegistrationDialog controller;
   /**New dialog to be shown.*/
   static GridDialog dialog;
   /**New dialog size.*/
   public final static Dimension DIALOG_SIZE = new Dimension (550, 350);
   /**
    Flag indicating that a positive pixel size was entered.
    */
   boolean changed;
   /**Radio button choosing the first distance option.*/
   RadioOption sameRadio;
   /**
    * ApplyModeListener reads only sameRadio; when sameRadio is unselected, setDiagonal is called
    * instead of setDiagonalDiameter.
    */
   RadioOption otherRadio;
   /**Radio button group.*/
   ButtonGroup radioGroup;

   /**Constructor.
   * @param parent  Parent frame.
   * @param controller  Controlling frame.
   */
   public ParameterDialog (dataFrame parent, RegistrationDialog controller)
   {
     frame = parent;
     this.controller = controller;    
   } // constructor

   /**
    Create a panel listing commonly used wavelengths.
    */
   public static GridPanel createWavelengthPanel ()
   {
      GridPanel bundledTextPanel = new GridPanel (0.1, 0.1, 17, 17);
      bundledTextPanel.addComponentAtPositionAndWidth (new StyledLabel
                           ("Some commonly used wavelengths (in Angstroms):"), 0, 0, 3);
      // Each row holds two name and value pairs. Single spaces fill the right pair on rows that
      // list only one source.
      addPixelRow (bundledTextPanel, 1, "Copper K-alpha (weighted-mean)",
                    "1.541838", " ", " ");
      addPixelRow (bundledTextPanel, 2, "Copper K-alpha-1", "1.540562",
                    "Copper K-alpha-2", "1.544390");
      addPixelRow (bundledTextPanel, 3, "Molybdenum K-alpha",
                    "0.7107", "Cobalt K-alpha", "1.7902");
      addPixelRow (bundledTextPanel, 4, "Iron K-alpha", "1.9373", " ", " ");
      // Row 5 spans two columns and shows the energy conversion; for example, 8.04 keV gives
      // 12.398 / 8.04, about 1.542 Angstrom.
      bundledTextPanel.addComponentAtPositionAndWidth (new StyledLabel
                           ("   Continuous: lambda (Angstrom) = 12.398 / E (keV)",
                             FontSet.plainFontSmall), 0, 5, 2);
      return bundledTextPanel;
   } //createWavelengthPanel

   /**
    Create a panel explaining SAXS and WAXS mode.
    */
   public static GridPanel createSaxsHelpPanel ()
   {
      // Seven labels in rows 0 to 6, each spanning three columns, read as one paragraph. Each line
      // break falls where a label ends.
      GridPanel bundledTextPanel = new GridPanel (0.1, 0.1, 17, 17);
      bundledTextPanel.addComponentAtPositionAndWidth (new StyledLabel
                           ("In SAXS Mode (the most likely configuration for most area-detector users)"),
                            0, 0, 3);
      bundledTextPanel.addComponentAtPositionAndWidth (new StyledLabel
                           ("the beam is on or close to the detector, and the detector is approximately"),
                            0, 1, 3);
      bundledTextPanel.addComponentAtPositionAndWidth (new StyledLabel
                           ("normal to the beam. We call this SAXS mode even if the sample-detector "),
                            0, 2, 3);
      bundledTextPanel.addComponentAtPositionAndWidth (new StyledLabel
                           ("distance is small, resulting relatively large 2-theta scattering angles."),
                           0, 3, 3);
      bundledTextPanel.addComponentAtPositionAndWidth (new StyledLabel
                           ("In WAXS mode the detector is rotated away from main beam, "),
                           0, 4, 3);
      bundledTextPanel.addComponentAtPositionAndWidth (new StyledLabel
                           ("so that the detector face is not normal to the beam, and in most cases"),
                           0, 5, 3);
      bundledTextPanel.addComponentAtPositionAndWidth (new StyledLabel
                          ("the primary beam does not hit the detector."),
                           0, 6, 3);
      return bundledTextPanel;
   } //createSaxsHelpPanel

   /**
    Create a panel listing common detector pixel sizes.
    */
   static GridPanel createPixelSizePanel ()
   {
      GridPanel bundledTextPanel = new GridPanel (0.1, 0.1, 17, 17);
      bundledTextPanel.addComponentAtPositionAndWidth (new StyledLabel
                           ("Some commonly encountered detector pixel sizes (in um):"), 0, 0, 3);
      // Rows 1 to 8 hold two detectors each. Sizes are plain text, so ranges and alternatives such
      // as "100 or 150" appear exactly as written.
      addPixelRow (bundledTextPanel, 1, "ADSC Q4R", "82", "ADSC Q210, Q315", "51");
      addPixelRow (bundledTextPanel, 2, "Bruker HI-STAR", "105", "Bruker SMART 6500", "147");
      addPixelRow (bundledTextPanel, 3, "Bruker Apex II, 135CCD, 200CCD", "15", "Bruker-Nonius Kcd", "55");
      addPixelRow (bundledTextPanel, 4, "Gatan DM3", "24", "MAR 300", "150");
      addPixelRow (bundledTextPanel, 5, "MAR CCD", "80", "MAR 345", "100 or 150");
      addPixelRow (bundledTextPanel, 6, "Nonius DIP 2000", "100", "SBIG", "9");
      addPixelRow (bundledTextPanel, 7, "Rigaku RAXIS-II", "105, 210", "Rigaku RAXIS-IV", "100 or 2001");
      addPixelRow (bundledTextPanel, 8, "Fuji Image Plate", "50, 100, 200", "Ditabis Image Plate", "15, 17.5, 25 (standard) 35, 50");
      return bundledTextPanel;
   } //createPixelSizePanel

   /**
    * Lays out one row in four columns: left name indented by three spaces, its value, right name,
    * its value. All four use the small plain font and each spans one column.
    */
   private static void addPixelRow (GridPanel bundledTextPanel, int row,
                                    String nameleft, String pixleft,
                                    String nameright, String pixright)
   {
      bundledTextPanel.addComponentAtPositionAndWidth (new StyledLabel
                           ("   " + nameleft, FontSet.plainFontSmall), 0, row, 1);
      bundledTextPanel.addComponentAtPositionAndWidth (new StyledLabel (pixleft,
                            FontSet.plainFontSmall), 1, row, 1);
      bundledTextPanel.addComponentAtPositionAndWidth (new StyledLabel (nameright,
                            FontSet.plainFontSmall), 2, row, 1);
      bundledTextPanel.addComponentAtPositionAndWidth (new StyledLabel (pixright,
                            FontSet.plainFontSmall), 3, row, 1);
   } //addPixelRow

   /**
    Set up a new modal dialog with common layout constraints.
    * @param  title      Dialog caption.
    */
   void showDialog (String title)
   {
     // Replaces the static dialog. Listeners read ParameterDialog.dialog only when fired, so they
     // close whichever dialog is current at that moment.
     dialog = new GridDialog (frame, title, true);
     dialog.setFill (GridBagConstraints.HORIZONTAL);
     dialog.setWeight (0.0, 0.1);
     dialog.setInsets (new Insets (4, 2, 4, 2));
     // The size is set before centering, so setLocationRelativeTo places a dialog that already has
     // its final size.
     dialog.setSize (DIALOG_SIZE);
     dialog.setLocationRelativeTo (frame);
   } // showDialog

   /**
    Create a new button labeled "Quit". Set to cancel.
    * @return button	"Quit" button.
   */
   TooltipButton createQuitButton ()
   {
     TooltipButton button = new TooltipButton ("Quit", "Cancel execution");
     // The listener keeps this instance so that it can call handleQuit(false) on frame.
     button.addActionListener (new QuitListener (this));
     return button;
   } // createQuitButton
   
   /**
    * The button comes with no listener attached; the caller must add what Continue does.
    */
   static TooltipButton createContinueButton ()
   {
      return new TooltipButton ("Continue", "Next step");
   } // createContinueButton

} // class ParameterDialog
