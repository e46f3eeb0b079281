/**
 * Radius-of-gyration fit model: Ampl times exp(-(x*RG)^2/3), with q as x when useQForIndependent
 * is set, and one control point that sets both the amplitude and RG.
 */
class RGModel extends StructuralFitModel
{
	public RGModel()
	{
		parameterCount = 2;
		parameters = new fitParameter[parameterCount];
		for (int i = 0 ; i < parameterCount ; i++)
			{
				parameters[i] = new fitParameter();
			}
		parameters[0].initialize(this, "Ampl", "Amplitude Parameter",false);
		parameters[1].initialize(this, "RG", "Radius of Gyration",false);

		modelName = "Radius-Gyration";
		shortName = "Rad-gyr";
		controlPoints = new ControlPoint[1];
		controlPoints[0] = new ControlPoint(0,this,getModelName() + ",RG");

	}

	public double model(FitPoint v,boolean macroscopicQ)
	{
		double indepVar = v.x;
		if (useQForIndependent)
			indepVar = v.qValue;
		double result = parameters[0].pb * shapeFunction(indepVar);
		v.modelValue = result;
		return result;
	}

	public boolean badSimultaneousVariedParameters()
	{
		return false;
	}

	public String getSimultaneousParameterExplanation()
	{
		return null;
	}

	/**
	 * Exponents under 1e-5 give exactly 1 and above 100 give 0. Example: x = 0.1 and RG = 17 give
	 * scaled 1.7, temp about 0.963 and a result of about 0.382.
	 */
	protected final double shapeFunction(double x)
	{
		double scaled = x * parameters[1].pb;
		double temp = scaled * scaled / 3.0;
		if (temp < 1.0e-5) return 1.0;
		if (temp > 100.0) return 0.0;
		return Math.exp(-temp);
	}

	public void calcIntIntensity()
	{
	}

	public void calcIntEb(double resolution)
	{
	}

	public boolean getRequiresRadial()
	{
		return true;
	}

	/**
	 * Shifts Ampl by error over shape, then sets RG = 1.7/x so the point stays where x*RG = 1.7; x
	 * at or below 1e-20 leaves RG unchanged.
	 */
	public void controlPointChanged(int id, double d)
	{
		double x =  0.0;
		if (useQForIndependent)
			x = controlPoints[id].qValue;
		else
			x = controlPoints[id].position.getX();
		double function = shapeFunction(x);
		double error = controlPoints[id].position.getY() - d;
		switch (id)
			{
			case 0:
				if (Math.abs(function) > 1.0e-20)
					parameters[0].setValue(parameters[0].pb + error / function);
				if (x > 1.0e-20)
					parameters[1].setValue(1.7 / x);
				break;
			default:
				break;
			}
	}

	public  void setDefaultValue(int id, int variable,PlotPanel2 v)
	{
		setPlotRange(v);
		if (plotRange == null)
			return;
		// Guess places the control point a third of the width past plotRange.x; below 1e-5 it becomes
		// 0.1.
		double rg = plotRange.x + plotRange.width / 3.0;
		if (rg < 1.0e-5)
			rg = 0.1;
		parameters[1].setValue(1.7 / rg);
		// 1.7/rg under 1e-5 (rg above 170000) falls back to RG = 1.
		if (parameters[1].pb < 1.0e-5)
			parameters[1].setValue(1.0);
		// Amplitude makes the curve pass through the vertical midpoint, plotRange.y + height/2, at
		// that point.
		parameters[0].setValue( (plotRange.y + 0.5 * plotRange.height)  / shapeFunction(rg));
	}

	/**
	 * Inverse of the RG update in controlPointChanged: the point sits at x = 1.7/RG.
	 */
	public  void setControlPointsFromParameters()
	{
		if (parameters[1].pb != 0.0)
			{
				controlPoints[0].setPosition( 1.7 / parameters[1].pb);
			}
	}

};
