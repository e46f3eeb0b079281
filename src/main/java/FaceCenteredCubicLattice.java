/**
 * The face-centred cubic lattice: its names, its picture and the face-centring rule for allowed
 * reflections.
 */
final class FaceCenteredCubicLattice extends CubicLattice {
    /* HKL all even or all odd */
    protected final String getLatticeName()
      { return "Face Centered Cubic"; }
    
    protected final String getImageName()
      { return "face_cub_lat.jpg"; }
    
    protected final String getLatticeDescription()
     { return "HKL all even or all odd.\n"; }
    
    /**
     * Allowed only when H, K and L are all even or all odd, through the shared face-centering
     * check.
     */
    protected final boolean isAllowed()
        {
          return allEvenOrAllOdd();
        }
}
