import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * Mask that excludes points whose y is below its value.
 */

final class MinYMask extends LessEqualFilter {
    
    @Override
    public final String getKind() {
        return "MINYMASK";
    }
    
    @Override
    public final boolean hitTest( Point pt ) {
        // hitTest() will return true if the point at the specified coordinates
        // is not excluded by this mask
        boolean result = true;
        // A point at exactly the value is kept; only smaller y is excluded.
        if (pt.y < this.value) {
            result = false;
        }
        return result;
    }
    
    @Override
    public final void initPoints( Point2D one, Point2D two, boolean active, int num ) {
        // two points determine all mask measurements for a linear mask
        this.prefix = "Y";
        // Axis 1 and the prefix "Y" make this mask use y.
        this.initializeLessEqual( one, two, 1);
        this.setSelection( active, num );
    }
    
    @Override
    final ExcludePointsFilter createNew() {
        // Returns a fresh empty mask of the same kind.
        return (ExcludePointsFilter)( new MinYMask() );
    }
}
