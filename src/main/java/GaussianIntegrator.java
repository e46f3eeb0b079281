/**
 * Abstract Integrator subtype that declares no members of its own.
 */
abstract class GaussianIntegrator extends Integrator
	{
	}
