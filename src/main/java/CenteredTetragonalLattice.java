final class CenteredTetragonalLattice extends TetragonalLattice {
	@Override
	protected final boolean isAllowed() {
		return checkBodyRule();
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
	protected final String getLatticeDescription() {
		// This text should match the check made in isAllowed.
		return "H+K+L even.\n";
	}
}
