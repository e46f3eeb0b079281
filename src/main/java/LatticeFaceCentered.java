	/**
	 * Face-centered orthorhombic lattice: supplies its name, description and image file, and
	 * allows a reflection only when allEvenOrAllOdd() holds.
	 */
	final class LatticeFaceCentered extends OrthorhombicLattice
{
	protected final String getLatticeName()
	{
		return "Face Centered Orthorhombic";
	}

	protected final String getLatticeDescription()
	{
		return "HKL all even or all odd.\n";
	}

	protected final String getImageName()
	{
		return "face_orth_lat.jpg";
	}

	protected final boolean isAllowed()
	{
		return (allEvenOrAllOdd());
	}
}
