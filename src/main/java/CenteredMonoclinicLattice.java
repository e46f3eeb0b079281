final class CenteredMonoclinicLattice extends MonoclinicLattice {
	@Override
	protected final boolean isRuleSatisfied() {
		return isCentered();
	}
	@Override
	protected final String getLatticeName() {
		return "Centered Monoclinic";
	}
	@Override
	protected final String getSelectionRule() {
		// This text is shown to the user, so it should state the same rule as isRuleSatisfied.
		return "H+K+L even.\n";
	}
	@Override
	protected final String getImageName() {
		return "sim_mono_lat.jpg";
	}
}
