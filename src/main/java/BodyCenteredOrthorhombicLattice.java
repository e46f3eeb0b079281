final class BodyCenteredOrthorhombicLattice extends OrthorhombicLattice
{  /* H + K + L even */
    protected final String getLatticeName()
      { return "Body Centered Orthorhombic"; }
    
    protected final String getSelectionRule()
      { return "H+K+L even.\n"; }

    protected final String getImageFileName()
      { return "body_orth_lat.jpg"; }
    
    protected final boolean isAllowed()
      {
        return checkBodyRule();
      }
}
