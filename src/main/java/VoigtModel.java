/**
 * Voigt peak model: weighted sum of a Lorentzian and a Gaussian.
 */
class VoigtModel extends StructuralFitModel {


    /**
     *  Constructor
     **/
    public VoigtModel() {
        // Six parameters; Area and Sharpness are derived from Ampl and Delta by calcIntIntensity,
        // and in intensity-sharpness mode the reverse holds.
        parameterCount=6;
        parameters=new fitParameter[parameterCount];
        for (int i=0;i<parameterCount;i++) parameters[i]=new fitParameter();
        parameters[0].initialize(this, "Ampl", "Amplitude Parameter", false);
        parameters[1].initialize(this, "Pos", "Position of Peak", false);
        parameters[2].initialize(this, "Delta", "Width of Peak", false);
        parameters[3].initialize(this, "Alpha", "Weighting Parameter", false);
        parameters[4].initialize(this, "Area", "Integrated Intensity Under Peak", false,true,false);
        parameters[5].initialize(this, "Sharpness", "Sharpness of  Peak", false,false,true);
        amplitudeParameter=parameters[0];
        widthParameter=parameters[2];
        sharpnessParameter=parameters[5];
        modelName = "Voigt";
        shortName = new String(modelName);
        controlPoints=new ControlPoint[3];
        controlPoints[0]=new ControlPoint(0, this, getModelName());
        controlPoints[1]=new ControlPoint(1, this, shortName + " Delta");
        controlPoints[2]=new ControlPoint(2, this, shortName + " Alpha");
    }

    /**
     * returns true if choices of variable for simultaneous fit are poorly defined
     */
    public boolean badSimultaneousVariedParameters(){return false;}

    /**
    * returns String describing parameter to vary for simultaneous fit
    */
    public String getSimultaneousParameterExplanation() {
        return null;
    }

    /**
    * returns model calculated value. Also sets value within FitPoint.
    * @param thisPoint Point for which we are calculating value
    * @param parametersOnly not used by this model
    */
    public double model(FitPoint thisPoint, boolean parametersOnly){
        double x;
        if (intensitySharpnessMode) {
            // Norm is the mixing-weighted area factor, pi for the Lorentzian and 2.128934039 for
            // the Gaussian; with Alpha 0.5 it is about 2.635.
            double norm=parameters[3].pb*Math.PI+(1.0-parameters[3].pb)*2.128934039;
            // Skipping a near-zero norm avoids a division by zero; Ampl and Delta then keep their
            // old values.
            if (!(Math.abs(norm)<1.0e-20)) {
                // Width = sqrt(Area/(Sharpness*norm)) and Ampl = sqrt(Area*Sharpness/norm), so
                // Ampl*Delta*norm gives back Area and Ampl/Delta gives back Sharpness.
                if (Math.abs(parameters[5].pb)>1.0e-20)
                    parameters[2].setValue(Math.sqrt(Math.abs(parameters[4].pb/parameters[5].pb/norm)));
                parameters[0].setValue(Math.sqrt(Math.abs(parameters[4].pb*parameters[5].pb/norm)));
            }
        }
        x=thisPoint.x;
        if (useQForIndependent)x=thisPoint.qValue;
        x=parameters[0].pb*voigtProfile(x);
        thisPoint.modelValue=x;
        return x;
    }


    /**
     * Voigt profile as weighted sum of Lorentzian and Gaussian
     */
    final protected double voigtProfile(double x){
    	// Alpha weights the Lorentzian and 1-Alpha the Gaussian, so Alpha 1 is pure Lorentzian and
    	// Alpha 0 is pure Gaussian.
    	return lorentzian(x, parameters[3].pb, parameters[1].pb, parameters[2].pb)
    	+ gaussian(x, 1.0-parameters[3].pb, parameters[1].pb, parameters[2].pb);
    }

    /**
     * Calculates and sets integrated intensity
     */
    public void calcIntIntensity(){
        // The absolute width is used so that a negative Delta still gives a positive area and
        // sharpness.
        double s=Math.abs(parameters[2].pb);
        parameters[4].setValue(parameters[0].pb*s*
            (parameters[3].pb*Math.PI+(1.0-parameters[3].pb)*2.128934039));
        // A near-zero width would make sharpness blow up, so it falls back to 1.0.
        if (s>1.0e-20) parameters[5].setValue(parameters[0].pb/s);
        else parameters[5].setValue(1.0);
    }
    
    /**
     * Calculates and sets error bar for integrated intensity
     * @param sigma Standard error from fit 
     */
    public void calcIntEb(double sigma){
         // The Lorentzian and Gaussian error terms are weighted by their mixing fractions and
         // added in quadrature with the Alpha term.
         double factorL=peakErrorBar(parameters[0],parameters[2],Math.PI,sigma)*parameters[3].pb;
         double factorG=peakErrorBar(parameters[0],parameters[2],2.128934039,sigma)
            *(1.0-parameters[3].pb);
         double alphaPart=0;
         // Alpha contributes only when it is being fitted and has a positive psa.
         if (parameters[3].pfit && parameters[3].psa>0.0) {
             alphaPart=sigma/parameters[3].psa*parameters[0].pb*Math.abs(parameters[2].pb)
                *(Math.PI-2.128934039);

         }
         double e=Math.sqrt(factorL*factorL+factorG*factorG+alphaPart*alphaPart);
         if (e>0.0){
            // psa is stored as sigma divided by the error bar
            parameters[4].psa=sigma/e;
            parameters[4].pfit=true;
         } else {
            // A zero combined error marks the area as not fitted.
            parameters[4].pfit = false;
         }
    }

    public boolean getRequiresRadial() {return false;};


    /**
    * notify model that a control point has changed
    * @param n Number of control point
    * @param y new y value
    */
    public void controlPointChanged(int n, double y){
        moveControlPoint(n, y);
        // Control point 2 is the width point; dragging it changes Alpha by the height change
        // divided by the Lorentzian-minus-Gaussian slope.
        if (n==2){
            double x;
            if (useQForIndependent) x=controlPoints[n].qValue;
            else x=controlPoints[n].position.getX();
            double d=controlPoints[n].position.getY()-y;
            double c;
            c=lorentzian(x, parameters[0].pb, parameters[1].pb, parameters[2].pb)
                -gaussian(x, parameters[0].pb, parameters[1].pb, parameters[2].pb);
            // A near-zero slope would give an unbounded step, so Alpha is left unchanged.
            if (Math.abs(c)>1.0e-20) parameters[3].setValue(parameters[3].pb+ d/c);
        }
    }

    /**
     *   Sets default value for alpha and fills rest of default parameter list
     *   @param xOrder column number for independent variable
     *   @param yOrder column number for dependent variable
     *   @param plotPanel Panel for defining range
     */
    public void setDefaultValue(int xOrder, int yOrder, PlotPanel2 plotPanel){
        // Alpha starts at an equal mix before the other defaults are filled in.
        parameters[3].setValue(0.5);
        applyDefaultValue(xOrder, yOrder, plotPanel);
    }
    
    /**
     * Sets control point values from parameter values.
     */
    public void setControlPointsFromParameters(){
        updateControlPoints();
        // The width handle is placed two widths above the peak position; Pos 10 and Delta 1.5 give
        // 13.
        controlPoints[2].setPosition(parameters[1].pb+2.0*parameters[2].pb);
        
    }


}
