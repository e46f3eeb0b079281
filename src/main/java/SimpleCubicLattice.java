/**
 * This class models a Simple Cubic lattice. There are no selection rules.
 */
final class SimpleCubicLattice extends CubicLattice {

    @Override
	protected final String getLatticeName() { return "Simple Cubic"; }
    
    @Override
	protected final String getLatticeDescription() { return "No Selection rules.\n"; }
        
    @Override
	protected final String getImageName() { return "sim_cub_lat.jpg"; }

    @Override
	protected final boolean isAllowed() { return true; }
}
