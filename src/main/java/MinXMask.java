import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * Mask that excludes points whose x is below its value.
 */

final class MinXMask extends LessEqualFilter {
    
    @Override
    public final String getKind() {
        return "MINXMASK";
    }
    
    @Override
    public final boolean hitTest( Point pt ) {
        // hitTest() will return true if the point at the specified coordinates
        // is not excluded by this mask
        boolean result = true;
        // A point at exactly the value is kept; only smaller x is excluded.
        if (pt.x < this.value) {
            result = false;
        }
        return result;
    }
    
    @Override
    public final void initPoints( Point2D one, Point2D two, boolean active, int num ) {
        // two points determine all mask measurements for a linear mask
        this.prefix = "X";
        // Axis 0 and the prefix "X" make this mask use x.
        this.initializeLessEqual( one, two, 0 );
        this.setSelection( active, num );
    }
    
    @Override
    final ExcludePointsFilter createNew() {
        // Returns a fresh empty mask of the same kind.
        return (ExcludePointsFilter)( new MinXMask() );
    }
}
