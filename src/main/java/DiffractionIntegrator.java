/**
 * Base for diffraction integrators. It averages over orientation by integrating across three
 * sub-intervals of [0, π/2] and supplies cylinder-amplitude and size-distribution helpers.
 * Subclasses supply intensity, integrand, model and default values.
 */
abstract class DiffractionIntegrator extends AngleIntegrator {
  // Integral over 0..pi/2, split into three intervals
  protected final double orientationAverage() {
    double a = 0.0D;
    // The first split point a = acos(π/|maxRadius|) is only tried when |maxRadius| > 10. It is
    // kept only if it lies in (0, π/6]; otherwise a is π/6. For example, maxRadius 20 gives
    // acos(0.157) ≈ 1.41, so a = π/6.
    double b = Math.abs(this.maxRadius);
    if(b > 10.0D)
      a = Math.acos(3.1415926535897931D / b);
    a = a > 0.52359877559829882D || a <= 0.0D ? 0.52359877559829882D : a;
    b = 0.0D;
    double d;
    // The second split point b = asin(1 − π/|maxExtent|) is tried when |maxExtent| > 10, and it
    // falls back to π/3 outside [π/3, π/2). For example, 100 gives asin(0.9686) ≈ 1.32, which is
    // kept, while 20 gives ≈ 1.00, which becomes π/3.
    if((d = Math.abs(maxExtent)) > 10D)
      b = Math.asin(1.0D - 3.1415926535897931D / d);
    b = b < 1.0471975511965976D || b >= 1.5707963267948966D ? 1.0471975511965976D : b;
    return adaptiveIntegrate(0.0D, a) +
      adaptiveIntegrate(a, b) +
      adaptiveIntegrate(b, 1.5707963267948966D);
  }

  @Override
  protected abstract double intensity(double d);

  @Override
  public void setControlPointsFromParameters() {
  }

  @Override
  public void calcIntIntensity() {
  }

  @Override
  public void controlPointChanged(int i, double d) {
  }

  /**
   * The result is 4·(d/qArg)²·(d1/qArg)·sinXOverX(d1·d2/2)·besselJ1OverX(d·d3).
   */
  protected final double cylinderAmplitude(double d, double d1, double d2, double d3) {
    double scaled = d / qArg;
    return scaled * 4D * scaled * (d1 / qArg) * sinXOverX((d1 * d2) / 2D) * DataExporter.besselJ1OverX(d * d3);
  }

  @Override
  abstract void setDefaultValue(int i, int j, PlotPanel2 plotpanel2);

  @Override
  public abstract double model(FitPoint fitpoint, boolean flag);

  @Override
  public void calcIntEb(double d) {
  }

  @Override
  public boolean getRequiresRadial() {
    return true;
  }

  @Override
  protected final double formFactor(double d) {
    return logNormalCdf(coreRadius * d, Math.abs(dispersion * d), 1.0D);
  }

  @Override
  abstract double integrand(double d);

  protected double coreRadius;
  protected double dispersion;

  protected double maxExtent;
  protected double maxRadius;
  protected double qArg;
}
