import java.awt.geom.Point2D;

/**
 * This class supplies methods to handle the conversion from image pixels to
 * scattering coordinates and vice versa.
 */
public final class PixelMapper extends AbstractAngleCalculator {

    /** scale factor from pixel distance to scattering angle */
    private double scale2 = 1.0;
    private Point2D workPoint = new Point2D.Double();
    private Point2D resultPoint = new Point2D.Double();
    private Point2D deltaPoint = new Point2D.Double();
   
    /**
     * Constructor for PixelMapper
     */
    public PixelMapper(WaxsSession sqDt, DetectorGeometry calib) {
        super(sqDt, calib);
    }

    /**
     * Computes the point in data coordinates for a given value of theta and chi
     * for the current symmetry setting.
     */
    @Override
	public final Point2D pointAt(final double ang2, final double chi, final boolean more) {

        if (!more) return new Point2D.Double(-1.0, -1.0);
        
        this.refresh();
        
        // gm is the radial magnitude after clamping to ratio; the chi cosine and sine are
        // recovered by dividing by it.
        final double gm = this.clampToRadius(ang2, chi, this.ratio);
        final double sg = this.twoThetaTan(gm) / this.scale2;
       
        double sch = 0.0;
        double cch = 0.0;
        
        // At the pattern center gm is zero and the direction stays (0, 0). Floating division by
        // zero never throws, so the catch is never reached.
        if (gm > 0.0) {
            try {
                cch = (this.calibration.cosChiOffset * chi + this.calibration.sinChiOffset * ang2) / gm;
                sch = (this.calibration.cosChiOffset * ang2 - this.calibration.sinChiOffset * chi) / gm;
            } catch (final ArithmeticException e) {
            }
        }
        
        // The screen y axis points down, hence the negated y component.
        final Point2D.Double mapped = new Point2D.Double(sg * sch, -sg * cch);
        
        resultPoint = this.calibration.getActiveOrientation().transform( mapped, resultPoint );

        center = this.calibration.getDetectorCenter();        
        // The offset is applied after the orientation transform, so rotation is about the detector
        // center.
        resultPoint.setLocation(resultPoint.getX() + center.getX(), resultPoint.getY() + center.getY());

         return resultPoint;
    }

    /**
     * Maps a point in data coordinates to scattering coordinates.
     */
    @Override
	public final Point2D mapPoint( final Point2D orig, final boolean more ) {
        
        if ( !more ) {
            farPoint.setLocation(resetPoint);
            this.unitPoint.setLocation(-1.0, -1.0);
            return this.unitPoint;
        }

        this.refresh();
        
        if ( orig.equals(farPoint)) {
            
            return this.unitPoint;
        }
        
        farPoint.setLocation(orig);
        
        center = this.calibration.getDetectorCenter();
        
        deltaPoint.setLocation(orig.getX() - center.getX(), orig.getY() - center.getY());
        workPoint = this.calibration.getActiveOrientation().inverseTransform( deltaPoint, workPoint );

        final double x = workPoint.getX();
        final double y = workPoint.getY();
        
        final double r = workPoint.distance(0.0, 0.0);
        // Inverts the projection: pixel radius to scattering angle through atan, then a half-angle
        // sine scaled by qMax.
        final double gm = this.scale * Math.sin(Math.atan(this.scale2 * r) / 2.0);
        double sch = 0.0;
        double cch = 0.0;
        
        if (r > 0.0) {
            try {
                cch = (this.calibration.cosChiOffset * y + this.calibration.sinChiOffset * x) / r;
                sch = (this.calibration.cosChiOffset * x - this.calibration.sinChiOffset * y) / r;
            } catch (final ArithmeticException e) {
            }
        }

        this.unitPoint.setLocation(gm * sch, -gm * cch);
        return this.unitPoint;
    }

    /**
     * Recomputes the scale factors when the data size or calibration changes.
     */
    @Override
	public final void recompute( final boolean more ) {
       
        if ( !more ) return;
        
        final int lastSize = this.lastIndex;
        this.lastIndex = this.sqData.getSize();
        
        if ( this.lastIndex == lastSize && this.calibration.isUnchanged()) {
            
            return;
        }
       
        this.sqData.commitSettings();
        if (this.calibration.isScatteringValid() && this.lastIndex > 0) {
            try {
                this.scale = this.calibration.qMax;
                this.ratio = this.scale / 2.0;
                
                // Scale so that a radius of lastIndex pixels maps to the Q-range; if qRange exceeds
                // qMax, asin yields NaN and the fallback scale is used.
                this.scale2 = 2.0 * Math.tan(2.0 * Math.asin(this.calibration.qRange / this.scale)) / this.lastIndex;
                if (Double.isNaN(this.scale2)) {
                    this.scale2 = 1.0;
                }
                
            } catch (final ArithmeticException e) {
               
                this.scale2 = 1.0;
            }
        }
        
        lastPoint.setLocation(resetPoint);
        farPoint.setLocation(resetPoint);
    }

    /** Determine if a given point in 3D coordinates is inside the image boundaries
     *  defined by size in pixels.
     */
    @Override
	public final boolean isInside( final double ang1, final double dang2, final double size, final boolean more ) {
        
        Point2D p = pointAt( ang1, dang2, more );
       
        if ( p.getX() < 0.0 || p.getY() < 0.0 || p.getX() >= size || p.getY() >= size )  return false;
        
        return true;
    }
}
