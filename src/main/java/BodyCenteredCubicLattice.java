/**
 * Cubic lattice variant whose isAllowed defers to checkBodyRule, supplying the display name, rule
 * text and image file name shown for it.
 */
final class BodyCenteredCubicLattice extends CubicLattice {
    /* H + K + L even */
    protected final String getLatticeName()
      { return "Body Centered Cubic"; }
    
    protected final String getImageName()
      { return "body_cub_lat.jpg"; }
    
    protected final String getLatticeDescription()
     { return "H+K+L even.\n"; }
    
    protected final boolean isAllowed()
        {
          return checkBodyRule();
        }
}
