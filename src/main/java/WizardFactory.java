/*
 * Ordered list of wizard class names that drives the calibration dialogs: init loads the default
 * sequence and setWizards replaces it wholesale. Each createWizard call finds the current wizard's
 * class name in the list and loads the next name by reflection. It then instantiates that class
 * and initializes it with the data frame, the calibration, the previous wizard and this factory,
 * flagging the last entry as the final dialog.
 */
import java.util.LinkedList;

/**
 * List of wizard class names in the order they run. createWizard steps through it.
 */
public final class WizardFactory extends LinkedList
{
    /**
     * Default sequence of thirteen steps; the names must equal the class names exactly, since they
     * are loaded with Class.forName and matched against getClass().getName().
     */
    static final String[] defaultWizards=new String[]{"ModeChooser",
                                                      "LambdaChooser",
                                                      "SetPixelSizeWizard",
                                                      "SetNringWizard",
                                                      "AskCalibrationFileWizard",
                                                      "SetDspacingWizard",
                                                      "SetCenterWizard",                                                      
                                                      "IdentifyRingWizard",
                                                      "SaxsHeldFixed",
                                                      "OptimizeParametersWizard",
                                                      "AskRetainWizard",
                                                      "AskSaveFileWizard",
                                                      "AskSaveParametersWizard"};
    
    /**
     * Replaces SetCenterWizard and SaxsHeldFixed with four WAXS choosers before IdentifyRingWizard
     * and WaxsHeldFixed after it.
     */
    static final String[] waxsWizards=new String[]{"ModeChooser",
                                                      "LambdaChooser",
                                                      "SetPixelSizeWizard",
                                                      "SetNringWizard",
                                                      "AskCalibrationFileWizard",
                                                      "SetDspacingWizard",
                                                      "WaxsAzimuthDirection",
                                                      "WaxsCenterChooser",
                                                      "DetTwoThetaChooser",
                                                      "SetWaxsScaleWizard",
                                                      "IdentifyRingWizard",
                                                      "WaxsHeldFixed",
                                                      "OptimizeParametersWizard",
                                                      "AskRetainWizard",
                                                      "AskSaveFileWizard",
                                                      "AskSaveParametersWizard"};
    
    public WizardFactory() { }
    
    
    /* sets the wizard list to the default order; ModeChooser switches to the WAXS list */
    public final void init()
      { setWizards(defaultWizards); }
    
    
    public final void setWizards(String[] wizards)
     {
       // A null array leaves the current list untouched; otherwise the list is cleared and
       // refilled in the given order.
       if (wizards==null) return;
       clear();
       for (int i=0; i<wizards.length; i++)
          add(wizards[i]);
     }
    
    
    public final SqWizard create(dataFrame currentDataDoc, SqWizard currentWizard,
                                 SqCalib sqCalibration)
      { return createWizard(currentDataDoc, currentWizard, sqCalibration); }


    public final SqWizard createWizard(dataFrame currentDataDoc, SqWizard currentWizard,
                                     SqCalib sqCalibration)
      {
        // No current wizard starts the sequence at index 0.
        if (currentWizard==null) return createWizard(0, currentDataDoc,
                                                     currentWizard, sqCalibration);
        // Example: a SetCenterWizard at index 6 of the default list yields IdentifyRingWizard from
        // index 7.
        int index=indexOf(currentWizard.getClass().getName());
        if (index>=0) return createWizard(index+1, currentDataDoc,
                                          currentWizard, sqCalibration);
        // A wizard absent from the current list ends the sequence.
        return null;
      }
    
    
    private SqWizard createWizard(int N, dataFrame currentDataDoc, SqWizard currentWizard,
                                  SqCalib sqCalibration)
      {
        // An index past the last entry returns null, which is how the final wizard's successor
        // ends the run.
        if ((N<0) || (N>size()-1)) return null;
        String name=(String) get(N);
        Class nextWizardClass=null;
        try { nextWizardClass=Class.forName(name); }
        catch (ClassNotFoundException xx) { return null; }
        catch (NullPointerException xx) { return null; }
        SqWizard nextWizard=null;
        // A class that is not a ParameterChooser fails this cast with an uncaught
        // ClassCastException.
        if (nextWizardClass!=null)
          try { nextWizard=(ParameterChooser) nextWizardClass.newInstance(); }
          catch (IllegalAccessException xxx) { return null; }
          catch (InstantiationException xxx) { return null; }
        boolean isFinalDialog=false;
        // Only the last list entry is told it is the final dialog, for example
        // AskSaveParametersWizard at index 12 of the default list.
        if (N==size()-1) isFinalDialog=true;
        nextWizard.initialize(currentDataDoc, currentWizard, isFinalDialog, sqCalibration,
                              this);
        return nextWizard;
      }
}
