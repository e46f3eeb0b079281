/**
 * Orthorhombic lattice variant whose isAllowed defers to checkBaseRule, paired with the display
 * name, selection-rule text and image file name shown for it.
 */
final class BaseCenteredOrthorhombicLattice extends OrthorhombicLattice
{ /* H + K even */
    protected final String getLatticeName()
      { return "Base Centered Orthorhombic"; }
    
    
    protected final String  getLatticeDescription()
      { return "Selection Rule: H+K even.\n"; }
    
    protected final String getImageName()
      { return "base_orth_lat.jpg"; }

    
    protected final boolean isAllowed()
      {
        return checkBaseRule();
      }
}
