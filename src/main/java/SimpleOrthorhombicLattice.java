/**
 * This class models a Simple Orthorhombic lattice. There are no selection rules.
 */
final class SimpleOrthorhombicLattice extends OrthorhombicLattice {
 
    @Override
	protected final String getLatticeName() { return "Simple Orthorhombic"; }
 
    @Override
	protected final String getLatticeDescription() { return "No Selection rules.\n"; }
        
    @Override
	protected final String getImageName() { return "sim_orth_lat.jpg"; }

    @Override
	protected final boolean isAllowed() { return true; }
}
