// PARAMETER 0 IS AMPLITUDE/HEIGHT (f0)
// PARAMETER 1 IS POSITION (x0)
// PARAMETER 2 IS WIDTH (Delta)
// PARAMETER 3 IS INTEGRATED INTENSITY
// PARAMETER 4 IS PEAK SHARPNESS
class GaussModel extends StructuralFitModel
{
   /**
    * Sets up five parameters in the order given in the header comments.
    */
   public GaussModel()
   {
	  parameterCount = 5;
	  parameters = new fitParameter[parameterCount];
	  for(int cnt=0; cnt < parameterCount; cnt++)
		 parameters[cnt] = new fitParameter();
	  parameters[0].initialize(this, "Ampl", "Amplitude Parameter", false);
	  parameters[1].initialize(this, "Pos", "Position of Peak", false);
	  parameters[2].initialize(this, "Delta", "Width of Peak", false);

	  parameters[3].initialize(this, "Area", "Integrated Intensity Under Peak", false, true, false);
	  parameters[4].initialize(this, "Sharpness", "Sharpness of  Peak", false, false, true);



	  // Shared handles that the base class uses for height, width and sharpness.
	  amplitudeParameter = parameters[0];
	  widthParameter = parameters[2];
	  sharpnessParameter = parameters[4];

	  modelName = "Gaussian";
	  shortName = "Gauss";
      // Control point 0 is labelled with the model name, and point 1 with the Delta width.
      controlPoints = new ControlPoint[2];

	  controlPoints[0] = new ControlPoint(0, this, getModelName());
     controlPoints[1] = new ControlPoint(1, this, shortName + " Delta");
   }

   // Evaluate the Gaussian model at this point and return the value.
   // The value is also stored in the point.
   public double model(FitPoint point, boolean resetParameters)
   {
		final GaussModel gModel = this;
      // Rebuilds width and height from Area and Sharpness by inverting calcIntIntensity. Area =
      // Ampl*|Delta|*k and Sharpness = Ampl/|Delta|, so Delta = sqrt(Area/Sharpness/k) and Ampl =
      // sqrt(Area*Sharpness/k). For example, Area 2.1289 with Sharpness 4 returns Delta 0.5 and
      // Ampl 2.
      if(gModel.intensitySharpnessMode)
      {
         // Leaves Delta unchanged when Sharpness is about zero, which avoids dividing by it.
         if(Math.abs(gModel.parameters[4].pb) > 1e-20)
            gModel.parameters[2].setValue(Math.sqrt(Math.abs(gModel.parameters[3].pb / gModel.parameters[4].pb / 2.128934039)));
         gModel.parameters[0].setValue(Math.sqrt(Math.abs(parameters[3].pb * parameters[4].pb / 2.128934039)));
      }

		double x = point.x;
		// Evaluates against q instead of x when useQForIndependent is set.
		if(useQForIndependent) x = point.qValue;

      // The profile has unit height, so the amplitude alone sets the peak value.
      double value = parameters[0].pb * evaluateProfile(x);
      point.modelValue = value;
		return value;
	}

   public boolean badSimultaneousVariedParameters(){   return false; }//gaussian has no bad keepers..
   public String getSimultaneousParameterExplanation(){ return null;}

   protected final double evaluateProfile(double x)
   {
      return gaussian(x, 1.0, parameters[1].pb, parameters[2].pb);
   }

   public void calcIntIntensity()
   {
		double pWdth = Math.abs(parameters[2].pb);
		parameters[3].setValue(parameters[0].pb * pWdth * 2.128934039);
		// Sharpness falls back to 1.0 when the width is effectively zero.
		if(pWdth > 1e-20)
			parameters[4].setValue(parameters[0].pb / pWdth);
		else
			parameters[4].setValue(1.0);
   }

   public void calcIntEb(double o_bkg)
   {
      calcStandardIntenEb(parameters[3], parameters[0], parameters[2], 2.128934039, o_bkg);
   }

   public boolean getRequiresRadial()
   {  return false; }

   public void controlPointChanged(int pointNum, double newValue)
   {  moveControlPoint(pointNum, newValue); }

   public void setDefaultValue(int paramNum, int defaultPref, PlotPanel2 plot)
   {  applyDefaultValue(paramNum, defaultPref, plot);  }

   public void setControlPointsFromParameters()
   {  updateControlPoints();  }
}
