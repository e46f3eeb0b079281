/**
 * Detailed information about a simple tetragonalLattice
 */
final class SimpleTetragonalLattice extends TetragonalLattice {

    /**
	 * Get the name of the lattice
	 */
	@Override
	protected final String getLatticeName() {
        return "Simple Tetragonal";
    }

    /**
	 * Get the name of the associated graphic
	 */
	@Override
	protected final String getImageName() {
        return "sim_tet_lat.jpg";
    }

    /**
	 * Return the selection rules for this lattice
	 */
	@Override
	protected final String getLatticeDescription() {
        // A simple tetragonal lattice has no reflection conditions.
        return "No Selection rules.\n";
    }
    
    /**
	 * Always true for this lattice
	 */
	@Override
	protected final boolean isAllowed() {
        // With no selection rules, every peak can be picked.
        return true;
    }
}
