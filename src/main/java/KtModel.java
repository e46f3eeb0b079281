/**
 * <p>Title: KtModel - Kinning-Thomas model for scattering by interacting spheres.</p>
 */
class KtModel extends TabulatedIntensityModel {

	/**
	 * Class constructor.
	 */
	public KtModel() {
		super();

		parameterCount = 4;
		parameters = new fitParameter[parameterCount];
		for (int i = 0; i < parameterCount; i++)
			parameters[i] = new fitParameter();
		final String abv = "Rca";
		final String vf = "n";
		parameters[0].initialize(this, "Ampl", "Amplitude Parameter", false);
		parameters[1].initialize(this, "Radius",
				"Ball Radius (inverse units from q)", false);
		parameters[2].initialize(this, abv, "Distance of closest approach of 2 spheres", false);
		parameters[3].initialize(this, vf, "Volume density of balls", false);
		modelName = "Kinning-Thomas";
		shortName = "K-T";
		// Two control points: index 0 is named after the model and index 1 is named "K-T n" after
		// the density parameter.
		controlPoints = new ControlPoint[2];
		controlPoints[0] = new ControlPoint(0, this,
				getModelName());
		controlPoints[1] = new ControlPoint(1, this,
				shortName + " " + vf);
	}

	@Override
	protected final double evalTerm(double q, double radius,
			double closestApproach, double density) {
		// Theta0 is the single-sphere term from rayleigh at q times the radius; the returned term
		// is its square divided by the interference denominator Solution.
		final double Theta0 = rayleigh(q * radius);

		// volume fraction occupied by the excluded spheres
		final double ThetaN = density * getSphereVolume(closestApproach);
		final double oneMinus = 1.0 - ThetaN;

		double rMag = 0.0;
		// When ThetaN is within 1e-10 of 1, (1 - ThetaN)^4 would vanish in the divisions below, so
		// the term stays 0.
		if (Math.abs(oneMinus) > 1.0e-10) {
			final double oneMinusSq = oneMinus * oneMinus;
			final double Den2 = oneMinusSq * oneMinusSq;
			final double onePlus = 1.0 + ThetaN * 2.0;
			final double Den1 = onePlus * onePlus;
			// Worked example with ThetaN = 0.5: Den2 = 0.0625 and Den1 = 4, so B1 = 64, A1 = -75
			// and C1 = 16.
			final double B1 = Den1 / Den2;
			final double half = 1.0 + ThetaN / 2.0;
			final double A1 = ThetaN * -6.0 * half * half / Den2;
			final double C1 = Den1 * ThetaN / 2.0 / Den2;

			final double u = q * 2.0 * closestApproach;
			double Solution = 0.0;
			// Below 1e-20 the u^5 divisor would blow up, so the else branch uses the small-u
			// expansion; with the numbers above at u = 0 it gives 1 + 12 × 5.25 = 64, which equals
			// Den1 / Den2.
			if (Math.abs(u) > 1.0e-20) {
				final double u2 = u * u, u3 = u * u2, u4 = u2 * u2;
				final double u5 = u3 * u2;
				final double Sinu = Math.sin(u);
				final double Cosu = Math.cos(u);

				double z = B1 * (Sinu - u * Cosu) / u2;
				z += A1 * (2.0 * u * Sinu + (2.0 - u2) * Cosu - 2.0) / u3;
				z += C1 * (-u4 * Cosu + 4.0 * ( (3.0 * u2 - 6.0) * Cosu +
						(u3 - 6.0 * u) * Sinu + 6.0)) / u5;
				Solution = 1.0 + ThetaN * 24.0 * z / u;
			}
			else
				// series expansion for small u
				Solution = 1.0 + ThetaN * 24.0 * (B1 / 3.0 + A1 / 4.0 +
						C1 / 6.0 + -u * u * (B1 / 30.0 + A1 / 36.0 + C1 / 48.0));

			// A Solution within 1e-20 of zero leaves the term at 0 instead of dividing by it.
			if (Math.abs(Solution) > 1.0e-20)
				rMag = Theta0 * Theta0 / Solution;
		}

		return rMag;
	}

	@Override
	public boolean badSimultaneousVariedParameters() {
		return false;
	}

	@Override
	public String getSimultaneousParameterExplanation() {
		return null;
	}

	@Override
	protected final double evaluateBase(double sphereRadius, double volumeFraction) {
		// For radius r and fraction f this returns V(r) times f, while evaluateAux below returns f
		// divided by V(r).
		final double sphereVolume = getSphereVolume(sphereRadius);
		return sphereVolume * volumeFraction;
	}

	@Override
	protected final double evaluateAux(double sphereRadius, double volumeFraction) {
		final double sphereVolume = getSphereVolume(sphereRadius);
		return volumeFraction / sphereVolume;
	}
}
