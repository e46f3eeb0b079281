/** This class is a general model, for fitting sine/cosine waves to data. */

class SineModel extends StructuralFitModel {

  /**
   * Parameter 0 is the amplitude, 1 the frequency and 2 the phase. Control point 0 is tied to the
   * phase and control point 1 to the frequency.
   */
  public SineModel() {
    parameterCount = 3;
    parameters = new fitParameter[parameterCount];
    for (int i = 0; i < parameterCount; i++) {
      parameters[i] = new fitParameter();
    }
    parameters[0].initialize(this, "Ampl", "Amplitude Parameter", false);
    parameters[1].initialize(this, "Freq", "Frequency", false);
    parameters[2].initialize(this, "Phase", "Phase", false);
    modelName = "Sine Wave";
    shortName = "Sine";
    controlPoints = new ControlPoint[2];
    controlPoints[0] = new ControlPoint(0, this,
       getModelName() + "," + "Phase");
    controlPoints[1] = new ControlPoint(1, this,
       shortName + " " + "Freq");
  }

  /**
   * Computes A*sin(freq*x + phase) with the angle in degrees. For example, A=2, freq=90, phase=0
   * and x=1 give 2*sin(90°) = 2. The result is also stored in point.modelValue.
   */
  public double model(FitPoint point, boolean forPlot) {
    double f = 0.0;
    // The independent variable is point.x, or point.qValue when useQForIndependent is
    // set.
    double x = point.x;
    if (useQForIndependent) {
      x = point.qValue;
    }
    // An amplitude of zero skips the sine and gives 0.
    if (parameters[0].pb != 0.0) {
      f = parameters[0].pb * sineValue(x);
    }
    point.modelValue = f;
    return f;
  }

  public boolean badSimultaneousVariedParameters() {
    // no varied parameters that are not possible.
    return false;
  }

  public String getSimultaneousParameterExplanation() {
    return null; // no explanation needed.
  }

  /**
   * freq*x + phase is taken in degrees and converted to radians before the sine.
   */
  protected final double sineValue(double x) {
    double ph, f = 0.0;
    ph = parameters[1].pb;
    ph *= x;
    ph += parameters[2].pb;
    ph = Math.toRadians(ph);

    if (ph != 0) {
      f = Math.sin(ph);
    }

    return f;
  }

  public void calcIntIntensity() {
    ;//no action needed
  }

  public void calcIntEb(double Eb) {
    ;//no action needed
  }

  public boolean getRequiresRadial() {
    return false;
  }

  /**
   * Dragging point 0 adds dy/sin to the amplitude and resets the phase so that point's angle is
   * 90°, the crest. Dragging point 1 sets the frequency so that point sits at 180°.
   */
  public void controlPointChanged(int i, double x) {
    double pos = 0;
    if (useQForIndependent) {
      pos = controlPoints[i].qValue;
    }
    else {
      pos = controlPoints[i].position.getX();
    }
    double y;
    switch (i) {
      case 0:
        double mf;
        mf = sineValue(pos);
        y = controlPoints[0].position.getY() - x;
        parameters[0].setValue(parameters[0].pb + y / mf);
        parameters[2].setValue((90 - parameters[1].pb * pos));
        break;
      case 1:
        if (pos == 0) {
          // forget it
        }
        else {
          parameters[1].setValue((180 - parameters[2].pb) / pos);
        }
        break;
      default:;
    }

  }

  public void setDefaultValue(int ixParam, int ixSet, PlotPanel2 pp) {
    setPlotRange(pp);
    if (plotRange == null) {
      return;
    }
    // The default amplitude is a fifth of the sum of the absolute plot y and height values.
    parameters[0].setValue(0.2 * (Math.abs(plotRange.y) + Math.abs(plotRange.height)));
    if (plotRange.x != plotRange.width) {
      // Fits 1800 degrees, five full cycles, across the x range. For x from 0 to 10 this gives 180
      // degrees per unit.
      parameters[1].setValue(1800. / (plotRange.width - plotRange.x));
      // Puts the 90° crest a tenth of the way into the range. With 0 to 10 the phase is 90-180*1 =
      // -90, so x=1 gives 180-90 = 90.
      parameters[2].setValue(90 - parameters[1].pb * (0.9 * plotRange.x + 0.1 * plotRange.width));
    }
  }

  public void setControlPointsFromParameters() {
    if (parameters[1].pb != 0) {
      // This inverts the angle rules: point 0 sits where the angle is 90° and point 1 where it is
      // 180°. At zero frequency the points are not moved.
      controlPoints[0].setPosition((90 - parameters[2].pb) / parameters[1].pb);
      controlPoints[1].setPosition((180 - parameters[2].pb) / parameters[1].pb);
    }
  }
}
