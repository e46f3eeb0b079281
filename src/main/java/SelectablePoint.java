import java.awt.geom.Point2D;

/**
 * Models a Selectable point. A point has a boolean flag that indicates
 * whether it may be selected.
 */
final class SelectablePoint extends Point2D.Double {

    boolean selected = true;

    public SelectablePoint( final double x, final double y ) {

        super( x, y );
    }
}
