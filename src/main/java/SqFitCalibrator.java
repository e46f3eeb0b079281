public class SqFitCalibrator
 // Sets up a wizard with which to fit a calibration;
 // the remaining calls are forwarded to that wizard.
 
{
  public SqFitCalibrator( dataFrame frame_, SqCalib calib_ ){  
                                         // normal constructor
    WizardFactory factory = new WizardFactory(); 
    // Ring numbering restarts at 0 for every new fit.
    calib_.setNextRingNumber( 0 );

    factory.init();
    wizard = factory.create( frame_ , null, calib_ );
  }

 // forwards calls to the wizard, if there is one
    public void checkFlags(){ if( wizard != null ) wizard.checkFlags(); }

    public void sqReset(){ if( wizard != null ) wizard.sqReset(); }
    public void reGainFocus(){ if( wizard != null ) wizard.reGainFocus(); } 
    /**
     * After cancelling, the wizard is dropped so every later forwarded call does nothing.
     */
    public void notifyCancelled(){   
    	                            if( wizard != null )wizard.notifyCancelled(); 
    	                       wizard = null;
                                }
    
    private SqWizard wizard;

}
