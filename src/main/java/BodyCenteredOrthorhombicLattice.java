/**
 * Orthorhombic lattice variant whose isAllowed defers to checkBodyRule, supplying the display
 * name, rule text and image file name shown for it.
 */
final class BodyCenteredOrthorhombicLattice extends OrthorhombicLattice
{  /* H + K + L even */
    protected final String getLatticeName()
      { return "Body Centered Orthorhombic"; }
    
    protected final String getLatticeDescription()
      { return "H+K+L even.\n"; }

    protected final String getImageName()
      { return "body_orth_lat.jpg"; }
    
    protected final boolean isAllowed()
      {
        return checkBodyRule();
      }
}
