/**
 * Base of the integrators; GaussianIntegrator groups the Gaussian-style ones under it.
 */
abstract class Integrator {
}
