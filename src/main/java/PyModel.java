/**
 * Percus-Yevick fit model: Ampl times percusYevick(x, Radius, Vol_fr), zero when the radius is not
 * positive or the fraction is not strictly between 0 and 1. On first construction it tabulates,
 * for fractions 0.01 to 0.75 at radius 1, the first peak's position and height and the first
 * position past 1 where the curve exceeds halfway between its value at 0 and that height. Control
 * points and default values are found by interpolating these shared tables.
 */
class PyModel extends StructuralFitModel
{
	/**
	 * Static tables indexed by fraction step, filled once by the first constructor and shared by
	 * every instance; an entry stays 0 when its scan finds no point before x = 5.
	 */
	private static double[] packingFractions = null;
	private static double[] minimumValues = null;
	private static double[] minimumPositions = null;
	private static double[] maxPositions = null;
	public PyModel()
	{
		parameterCount = 3;
		parameters = new fitParameter[parameterCount];
		for (int i = 0 ; i < parameterCount ; i++)
			{
				parameters[i] = new fitParameter();
			}
		parameters[0].initialize(this, "Ampl", "Amplitude Parameter",false);
		parameters[1].initialize(this, "Radius", "Ball Radius (inverse units from q)",false);
		parameters[2].initialize(this, "Vol_fr", "Volume fraction of scatterers",false);
		modelName = "Percus-Yevick";
		shortName = "PY";
		if (packingFractions == null)
			{
				packingFractions = new double[75];
				minimumValues = new double[75];
				minimumPositions = new double[75];
				maxPositions = new double[75];
				for (int i = 0 ; i < packingFractions.length ; i++)
					{
						double frac = (i + 1) * 0.01;
						packingFractions[i] = frac;
						final double increment = 0.005;
						double incFrac = increment / frac;
						double lastValue = percusYevick(0.0,1.0, frac);
						double bestValue = -1.0;
						// Scans from 1 toward 5 in steps of 0.005 until the value first drops; the
						// height before the drop is stored with position x - 0.005/frac, and
						// setting x to 5 ends the loop.
						for (double x = 1.0 ; x < 5.0 ; x += increment)
							{
								double val = percusYevick(x,1.0, frac);
								if (val < bestValue)
									{
										minimumValues[i] = bestValue;
										minimumPositions[i] = x - incFrac;
										x = 5.0;
									}
								else
									bestValue = val;
							}
						// Threshold halfway between the stored height and the value at x = 0; the
						// first x past 1 above it goes into maxPositions.
						double limit = minimumValues[i];
						limit = (limit + lastValue) / 2.0;
						for (double x = 1.0 ; x < 5.0 ; x += increment)
							{
								double val = percusYevick(x,1.0, frac);
								if (val > limit)
									{
										maxPositions[i] = x;
										x = 5.0;
									}
							}
					}				
			}
		controlPoints = new ControlPoint[2];
		controlPoints[0] = new ControlPoint(0,this,getModelName() + ",Radius");
		controlPoints[1] = new ControlPoint(1,this,shortName + " Vol_fr");	
	}
	
	public boolean badSimultaneousVariedParameters()
	{
		return false;
	}
	
	public String getSimultaneousParameterExplanation()
	{
		return null;
	}
	
	public double model(FitPoint v,boolean macroscopicQ)
	{
		double indepVar = v.x;
		if (useQForIndependent)
			indepVar = v.qValue;
		double result = parameters[0].pb * shapeFunction(indepVar);
		return result;
	}
	
	protected final double shapeFunction(double x)
	{
		double radius = parameters[1].pb;
		double frac = parameters[2].pb;
		if (radius <= 0.0 || frac <= 0.0 ||frac >= 1.0)
			return 0.0;
		return percusYevick(x,radius, frac); 							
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
	 * Point 0 shifts Ampl by error over shape and rescales the radius so the tabulated peak
	 * position for the current fraction, divided by the radius, lands at x; point 1 reads the
	 * fraction back from x times the radius through maxPositions. Both invert
	 * setControlPointsFromParameters.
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
				if (function != 0.0)
					parameters[0].setValue(parameters[0].pb + error  / function);
				if (x != 0.0)
					parameters[1].setValue(interpolate(packingFractions,minimumPositions, parameters[2].pb) / x);
				break;
			case 1:
				parameters[2].setValue(interpolate(maxPositions,packingFractions,x*parameters[1].pb));
				break;
			default:
				break;
			
			}	
	}

	/**
	 * The fraction is set first so the amplitude lookup uses it, and the control points are placed
	 * only after the radius estimate.
	 */
	public  void setDefaultValue(int id, int variable,PlotPanel2 v)
	{
		setPlotRange(v);
		if (plotRange == null)
			return;
		double frac = 0.3;
		parameters[2].setValue(frac);
		// Amplitude is chosen so the tabulated peak height, for a fraction of 0.3, maps to 30% of
		// plotRange.y plus 70% of plotRange.height.
		double frac2 = (frac * plotRange.y + (1.0 - frac)*plotRange.height) / interpolate(packingFractions,minimumValues, parameters[2].pb);
		parameters[0].setValue(frac2);
		parameters[1].setValue(estimateRadius(plotRange,parameters[1].pb));
		setControlPointsFromParameters();
	}
		
	
	/**
	 * Places the points at the tabulated positions for the current fraction divided by the radius;
	 * nothing moves while the radius is 0.
	 */
	public  void setControlPointsFromParameters()
	{
		if (parameters[1].pb != 0.0)
			{
				controlPoints[0].setPosition(interpolate(packingFractions,minimumPositions, parameters[2].pb) / parameters[1].pb);
				controlPoints[1].setPosition(interpolate(packingFractions,maxPositions, parameters[2].pb) / parameters[1].pb);
			}
	}	
};
