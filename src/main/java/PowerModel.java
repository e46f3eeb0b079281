/**
 * Power-law fit model: Ampl times |x - Pos| raised to Alpha, with q as x when useQForIndependent
 * is set. The shape is clamped to 1e-20..1e20, and two control points let dragging adjust the
 * amplitude and the exponent.
 */
class PowerModel extends StructuralFitModel
{
	public PowerModel()
	{
		parameterCount = 3;
		parameters = new fitParameter[parameterCount];
		for (int i = 0 ; i < parameterCount ; i++)
			{
				parameters[i] = new fitParameter();
			}
		parameters[0].initialize(this, "Ampl", "Amplitude Parameter",false);
		parameters[1].initialize(this, "Pos", "Position of Peak",false);
		parameters[2].initialize(this, "Alpha", "Power Law Exponent",false);
		modelName = "Power Law";
		shortName = "Power";
		controlPoints = new ControlPoint[2];
		controlPoints[0] = new ControlPoint(0,this,getModelName() + ",Ampl");
		controlPoints[1] = new ControlPoint(1,this,shortName + " Alpha");
		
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
	 * Works in logs to keep the power in range: a distance under 1e-20 counts as log -100, and an
	 * exponent*log beyond 46 either way returns a clamp (e^46 is about 1e20). Example: x = Pos
	 * with Alpha = -2 gives 200, so 1e20. A zero amplitude gives 0 and a zero exponent 1.
	 */
	protected final double shapeFunction(double x)
	{
		double position = Math.abs(x - parameters[1].pb);
		double exponent = parameters[2].pb;
		double amplitude = parameters[0].pb;
		if (amplitude == 0.0)
			return 0.0;
		if (exponent == 0.0)
			return 1.0;

		double logPosition = (position < 1.0e-20)?-100.0:((position > 1.0e20)? 100.0:Math.log(position));
		double logResult = 0.0;
			
		if ((logResult=(exponent * logPosition)) < -46.0)
			return 1.0e-20;
		
		if (logResult > 46.0)
			return 1.0e20;
		
		double expResult = 0.0;
		
		if ((expResult=Math.pow(position,exponent)) > 1.0e20)
			return 1.0e20;

		return expResult; 							
	}
	
	public void calcIntIntensity()
	{	
	}
		
	public void calcIntEb(double resolution)
	{
	}
	public boolean getRequiresRadial()
	{
		return false;
	}
	
	/**
	 * Shifts one parameter by error over the model's slope: point 0 moves Ampl by error/shape,
	 * since the model is Ampl times shape; point 1 moves Alpha using shape*Ampl*log(x) as the
	 * slope. For x < 0 the log is NaN, which fails the size test, so Alpha is left unchanged.
	 */
	public void controlPointChanged(int id, double d)
	{
	
		double x = 0.0;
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
				break;
			case 1:
				double deriv = function * parameters[0].pb * Math.log(x);
				if (Math.abs(deriv) > 1.0e-20)
					parameters[2].setValue(parameters[2].pb + error / deriv);
			case 2:
			default:
				break;
			
			}	
	}

	/**
	 * Ampl is set to 1 before shapeFunction is called because a zero amplitude makes it return 0.
	 * Example: x 0, width 2 and height 10 give start 0.2, shape 0.2^-2 = 25 and Ampl 5/25 = 0.2,
	 * half the height at start.
	 */
	public  void setDefaultValue(int id, int variable,PlotPanel2 v)
	{
		setPlotRange(v);
		if (plotRange == null)
			return;
		double start = plotRange.x;
		if (start <= 0.0)
			start = plotRange.width * 0.1;
		parameters[0].setValue(1.0);
		parameters[2].setValue(-2.0);
		parameters[1].setValue(0.0);
		if (plotRange.height > 0)
			parameters[0].setValue(0.5 * plotRange.height / shapeFunction(start));
	}
	
	/**
	 * Places the two control points 5% and 30% of the way from plotRange.x towards plotRange.width; range
	 * must already be set.
	 */
	public  void setControlPointsFromParameters()
	{
		controlPoints[0].setPosition(0.95 * plotRange.x + 0.05 * plotRange.width);
		controlPoints[1].setPosition(0.7 * plotRange.x + 0.30 * plotRange.width);
	}	
	
};
