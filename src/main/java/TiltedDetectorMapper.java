/*
 * Converts between detector pixel positions and scaled scattering-vector coordinates for a
 * detector tilted by the 2Theta angle and rotated by the azimuth. recompute caches the camera
 * length and the sines and cosines of rotation and tilt when it is called as valid and the data
 * size or calibration has changed. mapPoint goes from pixel to Q, pointAt goes from Q to pixel,
 * and isInside checks a Q point by mapping it to a pixel and back. mapPoint always returns the
 * shared unitPoint and remembers its last input in farPoint, so a caller must copy the result
 * before the next call.
 */
import java.awt.geom.Point2D;

/** Angle calculator for a detector mounted at an arbitrary tilt angle
 *  and rotation. */
public final class TiltedDetectorMapper extends AbstractAngleCalculator {
   
   /**
    * These initial values stand for a 90-degree rotation until recompute sets them.
    */
   private double cosRot = 0.0D;
   private double sinRot = 1.0D;
   private double cosTilt;
   private double sinTilt;
   /**
    * camLength stays at 1 until recompute finds valid scattering settings.
    */
   private double camLength = 1.0D;
   /**
    * pixelSize stays at 1 in this class and only scales sinTilt.
    */
   private double pixelSize = 1.0D;
   
   public TiltedDetectorMapper(WaxsSession sqData, DetectorGeometry cb) {
      super(sqData, cb);
   }
   
   @Override
   public final Point2D mapPoint(Point2D dp, boolean valid) {
      this.refresh();
      if (!valid) {
         this.farPoint.setLocation(this.resetPoint);
         this.unitPoint.setLocation(-1.0D, -1.0D);
         return this.unitPoint;
      }
      // A repeated input returns the cached result; recompute and the invalid branch reset
      // farPoint to clear this cache.
      if (dp.equals(this.farPoint)) {
         return this.unitPoint;
      }
      
      this.farPoint.setLocation(dp);
      this.center = this.calibration.getDetectorCenter();
      final double dx = dp.getX() - this.center.getX();
      final double dy = dp.getY() - this.center.getY();
      // The offset from the centre is rotated by the detector azimuth into the frame where the
      // tilt acts along x.
      double px = dx * this.cosRot - dy * this.sinRot;
      double py = dx * this.sinRot + dy * this.cosRot;
      double scaledQ = 0.0D;
      double ux = 0.0D;
      double uy = 0.0D;
      
      // Apply the detector tilt.
      final double tiltedX = px * this.cosTilt + this.camLength * this.sinTilt;
      // dz is the distance along the beam to the tilted point; with zero tilt, px is unchanged and
      // dz equals camLength.
      final double dz = this.camLength * this.cosTilt - px * this.sinTilt;
      px = tiltedX;
      double rxy = Math.sqrt(px * px + py * py);
      if (rxy > 0.0D) {
         try {
            // scaledQ is scale times the sine of half the scattering angle atan2(rxy, dz); for
            // example, rxy = dz gives a 45-degree angle and scaledQ ≈ 0.383 × scale. At the centre
            // rxy is 0, so Q stays 0 and so does the direction.
            scaledQ = this.scale * Math.sin(Math.atan2(rxy, dz) / 2.0D);
            ux = px / rxy;
            uy = py / rxy;
         } catch (ArithmeticException e) {
         }
      }
      
      final double qxRot = scaledQ * ux;
      final double qyRot = scaledQ * uy;
      
      // Rotate by the chi offset.
      double chiCos = this.calibration.cosChiOffset;
      double chiSin = this.calibration.sinChiOffset;
      px = qxRot * chiCos - qyRot * chiSin;
      py = qxRot * chiSin + qyRot * chiCos;
      
      // The vertical component is returned with its sign flipped.
      py = -py;
      
      this.unitPoint.setLocation(px, py);
      return this.unitPoint;
   }
   
   @Override
   public final Point2D pointAt(double qr, double qz, boolean valid) {
      if (!valid) {
         // The invalid case returns a new point, unlike mapPoint, which returns the shared one.
         return new Point2D.Double(-1.0D, -1.0D);
      }
      this.refresh();
      final double tan2Theta = this.twoThetaTan(this.clampToRadius(qr, qz, this.scale));
      
      // Unit vector of the point rotated by the chi offset
      double ux;
      double uy;
      double y = qz * this.calibration.cosChiOffset
         + qr * this.calibration.sinChiOffset;
      double x = qr * this.calibration.cosChiOffset
         - qz * this.calibration.sinChiOffset;
      double r = Math.sqrt(x * x + y * y);
      // At the origin the direction defaults to +x.
      ux = 1.0D;
      uy = 0.0D;
      if (r > 0.0D) {
         ux = x / r;
         // uy is negated to match the sign flip that mapPoint applies to its vertical output.
         uy = -y / r;
      }
      
      // Position on the tilted detector
      double xd;
      double yd;
      // When cosTilt is not effectively zero, the ray is intersected with the tilted plane; a tilt
      // near 90 degrees would make the general formula divide by cosTilt, so a separate branch
      // handles it.
      if (Math.abs(this.cosTilt) > 1.0E-15D) {
         double denom = this.cosTilt + this.sinTilt * tan2Theta * ux;
         double mag = Math.abs(tan2Theta * this.camLength / denom);
         xd = mag * ux;
         yd = mag * uy;
         double xNorm = xd;
         xd = (xNorm - this.camLength * this.sinTilt) / this.cosTilt;
      } else {
         xd = -this.camLength / (tan2Theta * ux);
         // slope takes the value 1e20 when x is smaller than 1e-15 in size.
         double slope = 1.0E20D;
         if (Math.abs(x) >= 1.0E-15D) {
            slope = -y / x;
         }
         yd = this.camLength * slope;
      }
      
      // Apply detector azimuth rotation
      double rx = xd * this.cosRot + yd * this.sinRot;
      double ry = yd * this.cosRot - xd * this.sinRot;
      this.center = this.calibration.getDetectorCenter();
      final Point2D.Double result =
         new Point2D.Double(rx + this.center.getX(), ry + this.center.getY());
      return result;
   }
   
   @Override
   public final void recompute(boolean valid) {
      if (!valid) {
         return;
      }
      // lastIndex holds the data size from the previous call; nothing is recomputed when the size
      // and calibration are unchanged.
      final int dataSize = this.lastIndex;
      this.lastIndex = this.sqData.getSize();
      if (this.lastIndex == dataSize && this.calibration.isUnchanged()) {
         return;
      }
      
      this.sqData.commitSettings();
      final double now = this.lastIndex;
      double qRange = this.calibration.qRange;
      
      // If the scattering settings are invalid or the size is zero, the camera length from the
      // previous call is kept.
      if (this.calibration.isScatteringValid() && this.lastIndex > 0) {
         try {
            this.scale = this.calibration.qMax;
            if (qRange <= 0.0D) {
               // A zero or negative Q-range defaults to half of qMax; e.g. qMax 10 gives
               // 5.
               qRange = this.scale / 2.0D;
            }
            // For example, qRange at half of scale gives asin = 30 degrees, so the angle is 60
            // degrees and tan ≈ 1.732, making camLength ≈ size/3.46. A qRange above scale makes
            // asin NaN, which falls back to the size.
            this.camLength = now
               / (2.0D * Math.tan(2.0D * Math.asin(qRange / this.scale)));
            if (Double.isNaN(this.camLength)) {
               this.camLength = now;
            }
         } catch (ArithmeticException e) {
            this.camLength = now;
         }
      }
      
      final double rotRad = Math.toRadians(this.calibration.detectorAzimuth);
      this.cosRot = Math.cos(rotRad);
      this.sinRot = Math.sin(rotRad);
      final double tiltRad = Math.toRadians(this.calibration.detectorTwoTheta);
      this.cosTilt = Math.cos(tiltRad);
      this.sinTilt = this.pixelSize * Math.sin(tiltRad);
      // Resetting farPoint clears mapPoint's cache, so the next call uses the new constants.
      this.lastPoint.setLocation(this.resetPoint);
      this.farPoint.setLocation(this.resetPoint);
   }
   
   @Override
   public final boolean isInside(double dx, double dy, double size, boolean valid) {
      final Point2D p = this.pointAt(dx, dy, valid);
      // A Q point whose pixel falls off the square image is outside.
      if (p.getX() < 0.0D || p.getY() < 0.0D || p.getX() >= size
         || p.getY() >= size)
      {
         return false;
      }
      final Point2D q = this.mapPoint(p, valid);
      // The round trip must land within a squared distance of 2 of the input, so values that do
      // not map back to themselves count as outside.
      return !(q.distanceSq(dx, dy) > 2.0D);
   }
}
