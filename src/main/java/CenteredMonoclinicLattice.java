final class CenteredMonoclinicLattice extends MonoclinicLattice {
	@Override
	protected final boolean isAllowed() {
		return checkBodyRule();
	}
	@Override
	protected final String getLatticeName() {
		return "Centered Monoclinic";
	}
	@Override
	protected final String getLatticeDescription() {
		// This text is shown to the user, so it should state the same rule as isAllowed.
		return "H+K+L even.\n";
	}
	@Override
	protected final String getImageName() {
		return "sim_mono_lat.jpg";
	}
}
