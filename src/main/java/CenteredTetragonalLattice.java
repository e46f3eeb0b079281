final class CenteredTetragonalLattice extends TetragonalLattice {
	@Override
	protected final boolean isRuleSatisfied() {
		return isCentered();
	}
	@Override
	protected final String getLatticeName() {
		return "Centered Tetragonal";
	}
	@Override
	protected final String getImageName() {
		return "cen_tet_lat.jpg";
	}
	@Override
	protected final String getSelectionRule() {
		// This text should match the check made in isRuleSatisfied.
		return "H+K+L even.\n";
	}
}
