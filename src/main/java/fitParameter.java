import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

/**
 * Class to contain parameter data
 */
public class fitParameter implements ItemListener {

    public double pb = 0.0d;               // Value of parameter

    /**
     * Holds only pb; restoreParameter writes it back to pb and to the value field.
     */
    private double backupValue = 0.0d;     // Value saved by backupParameter

    public double pp = 0.0d;
    public double pbs;
    public double psa = 0.0d;
    public double pdb = 0.0d;
    public double pg = 0.0d;

    public boolean pfit = true;            // Fit / constant toggle
    public boolean pad;
    public boolean pOutOfRange = false;    // Parameter was out of range in a fit

    public String parmName;                // Name of the parameter
    public String parmDescription;         // Description of the parameter

    public boolean saveApfit;
    public boolean saveWpfit;

    // Displayed parameters
    public FormattedNumberField valueField              // Value of parameter.
            = new FormattedNumberField(0.0d, 5, "Parameter Value", "-1.12345e+00", true);
    public InfoPopupMenu valuePopup;  // used to describe the value field

    public InfoPopupMenu oneParmPopup;  // used to describe the one-parameter error
    public InfoPopupMenu multiParmPopup;  // used to describe the multi-parameter confidence region

    public FormattedNumberField singleUncertaintyField  // Single parameter uncertainty.
            = new FormattedNumberField(0.0d, 3, "Calculated Single-Parameter Uncertainty", "-1.12345e+00", false);
    public FormattedNumberField lowerUncertaintyField   // Multi-parameter lower confidence level uncertainty.
            = new FormattedNumberField(0.0d, 5, "Calculated Multiple-Parameter Lower Level", "-1.12345e+00", false);
    public FormattedNumberField upperUncertaintyField   // Multi-parameter upper confidence level uncertainty.
            = new FormattedNumberField(0.0d, 5, "Calculated Multiple-Parameter Upper Level", "-1.12345e+00", false);

    JCheckBox varyCheckBox;              // Tells whether this parameter will vary

    public boolean isAllowedToVary = false;

    public double ste = 0.0d;           // Standard error
    public double bestFitValue = 0.0d;  // Best-fit value

    public boolean isIntensityParameter = true;  // Is this parameter an intensity parameter

    public boolean isSharpnessParameter = true;  // Is this parameter used for calculating sharpness

    public fitModel containingFitModel;          // A reference to the containing fit model

    /*****************************************************************
     * initialize : not an intensity or sharpness parameter
     *****************************************************************/
    public void initialize(fitModel containingFitModel, String name, String description, boolean f) {
        // Both the intensity flag and the sharpness flag are false for this form.
        initialize(containingFitModel, name, description, f, false, false);
    }

    public void initialize(fitModel containingFitModel, String name, String description, boolean f, boolean isIntensityParameter, boolean isSharpnessParameter) {

        this.containingFitModel = containingFitModel;

        parmName = name;
        parmDescription = description;
        pad = f;
        this.isIntensityParameter = isIntensityParameter;
        this.isSharpnessParameter = isSharpnessParameter;

        valuePopup = new InfoPopupMenu(valueField,
                "Parameter Value", "cm_fitvalue.html");

        String popIt1 = "Single";
        String popIt2 = "-Parameter Error Bars";
        oneParmPopup = new InfoPopupMenu(singleUncertaintyField,
                popIt1 + popIt2, "cm_oneparmerror.html");

        // popIt2 is reused, so the title reads "Multi-Parameter Error Bars".
        popIt1 = "Multi";
        multiParmPopup = new InfoPopupMenu(lowerUncertaintyField,
                popIt1 + popIt2, "cm_mpeb.html");
        // The same popup is on both the lower and the upper field, so the two fields show one
        // description.
        upperUncertaintyField.addMouseListener(multiParmPopup);

        //	Change to scientific notation if isIntensityParameter
        if (this.isIntensityParameter) {
            // This only turns scientific notation on; passing false never turns it off.
            valueField.useScientificNotation();
            singleUncertaintyField.useScientificNotation();
            lowerUncertaintyField.useScientificNotation();
            upperUncertaintyField.useScientificNotation();
        }

    }  // end initialize

    /**
     * Replaces the containing model, name and description
     */
    public void resetModelAndName(fitModel containingFitModel, String name, String description) {

        // Leaves the flags, popups and fields as they were.
        this.containingFitModel = containingFitModel;

        parmName = name;
        parmDescription = description;

    }

    /**
     * Method setValue
     *
     * @param d
     */
    public void setValue(double d) {

        // Keeps pb and the displayed value in step.
        pb = d;
        valueField.setValue(d);

    }

    /*****************************************************************
     * getValuesFromFields  Get the parameter values from the fields (non formatted)
     *****************************************************************/
    public void getValuesFromFields() {

        // The fields are read first and only then set to "---", so the old uncertainties are
        // captured before they are blanked.
        getPreviousValuesFromFields();

        String initVal = "---";
        singleUncertaintyField.setText(initVal);
        lowerUncertaintyField.setText(initVal);
        upperUncertaintyField.setText(initVal);

    }  // end getValuesFromFields

    /*****************************************************************
     * getPreviousValuesFromFields  Get the parameter values from the fields (non formatted)
     *****************************************************************/
    public void getPreviousValuesFromFields() {

        // The current pb and ste are passed as the fallback argument. pfit is taken from
        // isAllowedToVary, not from the check box.
        pb = valueField.getDoubleOr(pb);
        ste = singleUncertaintyField.getDoubleOr(ste);
        pfit = isAllowedToVary;

    }  //end getPreviousValuesFromFields

    /*******************************************************************
     * Change the value field font to be larger
     *****************************************************************/
    public void biggerFont() {

        valueField.enlargeFont();
        singleUncertaintyField.enlargeFont();
        lowerUncertaintyField.enlargeFont();
        upperUncertaintyField.enlargeFont();

    } // end biggerFont

    /*******************************************************************
     * Change the value field font to be smaller
     *****************************************************************/
    public void smallerFont() {

        valueField.shrinkFont();
        singleUncertaintyField.shrinkFont();
        lowerUncertaintyField.shrinkFont();
        upperUncertaintyField.shrinkFont();

    } // end smallerFont

    /*******************************************************************
     * backupParameter
     * Back up the value of this parameter.
     */
    public void backupParameter() {

        backupValue = pb;

    }  //  end backupParameter

    /*******************************************************************
     * restoreParmeter
     * Restore this parameter value.
     */
    public void restoreParameter() {

        setValue(backupValue);

    }  //  end restoreParameter

    /**
     * @return the check box that controls whether this parameter varies
     */
    public JCheckBox getVaryCheckBox() {

        // Created once on first request, so the item listener is registered only once.
        if (varyCheckBox == null) {

            varyCheckBox = new JCheckBox();
            varyCheckBox.setToolTipText("Check to allow this parameter to vary during the fit");
            varyCheckBox.addItemListener(this);
        }

        return varyCheckBox;

    }  // end getVaryCheckBox 

    @Override
    public void itemStateChanged(ItemEvent event) {

        // Only isAllowedToVary follows the box. pfit changes only in setVarySelected or
        // getPreviousValuesFromFields.
        isAllowedToVary = varyCheckBox.isSelected();

    }  // end itemStateChanged  

    /**
     * @param f whether this parameter may vary during the fit
     */
    public void setVarySelected(boolean f) {

        // Sets both flags at once, before the box is updated later on the event thread.
        isAllowedToVary = f;
        pfit = f;

        // If the box has not yet been created, there is no box to update.
        if (varyCheckBox != null) {

            //				Update the check box on the Swing thread
            SwingUtilities.invokeLater(new SetVaryRunnable(this));

        }

    }  // end setVarySelected  

    /**
     * @return whether this parameter may vary during the fit
     */
    public boolean getVarySelected() {

        // Returns the flag, which can be set before the queued box update has run.
        return isAllowedToVary;

    }  // end getVarySelected


} // end fitparameter
