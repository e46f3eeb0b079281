/**
 * This class models a Simple Monoclinic lattice. There are no selection rules.
 */
final class SimpleMonoclinicLattice extends MonoclinicLattice {
    
    @Override
	protected final String getLatticeName() { return "Simple Monoclinic"; }
    
    @Override
	protected final String getLatticeDescription() { return "No Selection rules.\n"; }
        
    @Override
	protected final String getImageName() { return "sim_mono_lat.jpg"; }

    @Override
	protected final boolean isAllowed() { return true; }
}
