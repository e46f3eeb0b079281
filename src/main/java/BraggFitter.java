/*
 * Refines the detector geometry (beam centre X and Y, Q-range, detector 2Theta and its azimuth)
 * from points measured along calibration rings. Every ring track is first updated around the
 * session's current centre. The method then runs eight outer passes. Each pass re-fits ring peaks
 * in angular bins with PeakFitter to rebuild a DataSet, frees one more parameter on a fixed
 * schedule, runs FitController on a CenterFitModel, and writes the fitted values back to the
 * session and to the ParameterFields. done becomes true only after a run that finishes without
 * cancellation.
 */
import java.awt.geom.Point2D;

import javax.swing.JTextArea;

public final class BraggFitter extends FitTask {
   
   public BraggFitter(dataFrame frame, SqCalib calib, JTextArea resultArea,
      ProgressBar progress)
   {
      super(frame, calib, resultArea, progress);
   }
   
   @Override
   public final void runFit() {
      // done stays false until the last line, so a cancelled run returns with done still false.
      this.done = false;
      this.progressBar.setValue(0);
      
      final int braggCount = this.calib.getNRing();
      final WaxsSession sqData = this.frame.getSqData();
      final Point2D detectorCenter = sqData.settings.getDetectorCenter();
      double peakCenterX = detectorCenter.getX();
      double peakCenterY = detectorCenter.getY();
      
      // The centre used here is the one held by the session before any fitting starts.
      for (int ring = 0; ring < braggCount; ring++) {
         final PeakTracker track = this.calib.getBraggRing(ring);
         track.updateTrack(sqData, peakCenterX, peakCenterY);
      }
      
      double detAzimuth = sqData.getDetectorAzimuth();
      // Brings the azimuth into [0, 360).
      while (detAzimuth < 0.0D) {
         detAzimuth += 360.0D;
      }
      while (detAzimuth >= 360.0D) {
         detAzimuth -= 360.0D;
      }
      
      // When set, the X center is fitted before the Y center.
      boolean faceDown =
         !(detAzimuth > 220.0D && detAzimuth < 310.0D || detAzimuth < 130.0D && detAzimuth > 40.0D);
      
      final PeakFitter peakFitter = new PeakFitter(this.frame, this.calib);
      final int imageSize = sqData.getSize();
      final double xLo = -imageSize;
      // The centre bounds allow one image width outside the image on either side; for example, a
      // size of 1000 gives bounds of -1000 to 2000.
      final double xHi = imageSize * 2.0D;
      peakFitter.setBounds(xLo, xHi, xLo, xHi);
      
      final ParameterField xField =
         new ParameterField(xLo, xHi, 3, "X Center", peakCenterX);
      final ParameterField yField =
         new ParameterField(xLo, xHi, 3, "Y Center", peakCenterY);
      final ParameterField qField =
         new ParameterField(1.0E-20D, sqData.getDetectorDistance() / 2.01D, 5,
            "Q-Range", sqData.getQRange());
      final ParameterField twoThetaField =
         new ParameterField(0.0D, 180.0D, 3, "Detector 2Theta",
            sqData.getDetectorTwoTheta());
      final ParameterField azField =
         new ParameterField(detAzimuth - 45.0D, detAzimuth + 45.0D, 3,
            "2Theta Azimuth", detAzimuth);
      
      final boolean[] fixedFlags = this.calib.getHeldFixed();
      // When fixedFlags is present, it needs at least five entries; the first five map, in order,
      // to X, Y, Q-range, 2Theta and azimuth.
      if (fixedFlags != null) {
         xField.held = fixedFlags[0];
         yField.held = fixedFlags[1];
         qField.held = fixedFlags[2];
         twoThetaField.held = fixedFlags[3];
         azField.held = fixedFlags[4];
      }
      
      final int MAX_OUTER_ITER = 8;
      
      // Sweep range and step for each ring peak fit.
      final int nBinsDefault = 36;
      // binWidthAngle holds half the image size, so corner is the image midpoint; the sweep is
      // centred on its chi plus 180, wrapped once when it goes past 360.
      double binWidthAngle = imageSize / 2.0D;
      final Point2D corner = new Point2D.Double(binWidthAngle, binWidthAngle);
      double tt = sqData.pointToChi(corner);
      tt += 180.0D;
      if (tt > 360.0D) {
         tt -= 360.0D;
      }
      final double[] angRange = sqData.getAngleRangeFrom(tt);
      
      final double deltaAngle = (angRange[1] - angRange[0]) / nBinsDefault;
      final int nBins;
      final double delta;
      // The bins are one 36th of the angular range unless that is under 10, in which case the
      // count becomes range/10 + 1; for example, a range of 180 gives 5 < 10, so nBins = 19 and
      // delta ≈ 9.47.
      if (!(deltaAngle < 10.0D)) {
         nBins = nBinsDefault;
         delta = deltaAngle;
      } else {
         int nf = 1 + (int)((angRange[1] - angRange[0]) / 10.0D);
         nBins = nf;
         delta = (angRange[1] - angRange[0]) / nf;
      }
      
      // The data set has room for one point per bin per ring; bins that fail are skipped, so fewer
      // points may be filled.
      final int maxPoints = nBins * braggCount;
      DataSet fitData = new DataSet(maxPoints);
      FitPoint[] points = fitData.points;
      // Each point stores peak X as x, and peak Y, ring index and bin angle as its three
      // coordinates.
      for (int i = 0; i < maxPoints; i++) {
         final FitPoint p = points[i];
         p.dimensions = 3;
         p.setCoordinates(new double[3]);
      }
      
      final CenterFitModel fitModel =
         new CenterFitModel(braggCount, sqData);
      final FitController fitCtrl = new FitController(fitModel, null, null,
         null, null, null);
      
      // Initial parameters:  x, y, Q-range, twoTheta, az, and the ring scales.
      fitModel.setParmVaried(0, false);
      // Every parameter starts as not varied, so nothing moves until a stage frees it; ring scales
      // occupy slot 5 onward, one per ring.
      fitModel.setParmValue(0, peakCenterX);
      fitModel.setParmVaried(1, false);
      fitModel.setParmValue(1, peakCenterY);
      fitModel.setParmVaried(2, false);
      fitModel.setParmValue(2, sqData.getQRange());
      fitModel.setParmVaried(3, false);
      fitModel.setParmValue(3, sqData.getDetectorTwoTheta());
      fitModel.setParmVaried(4, false);
      fitModel.setParmValue(4, detAzimuth);
      for (int ring = 0; ring < braggCount; ring++) {
         fitModel.setParmVaried(ring + 5, false);
         final PeakTracker track = this.calib.getBraggRing(ring);
         fitModel.setParmValue(ring + 5, track.scale);
      }
      // The controller keeps this same data set; each pass overwrites its points in place, and
      // setCount tells it how many are current.
      fitCtrl.setData(fitData);
      
      // Points over all passes per percent of progress.
      final double progressDiv = (maxPoints << 3) / 100.0D;
      
      for (int iter = 0; iter < MAX_OUTER_ITER; iter++) {
         
         // Rebuild the data set by scanning each ring's peaks.
         int pointIdx = 0;
         for (int ring = 0; ring < braggCount; ring++) {
            final PeakTracker track = this.calib.getBraggRing(ring);
            track.applyRange(sqData);
            
            for (int binIdx = 0; binIdx < nBins; binIdx++) {
               tt = angRange[0] + (binIdx + 0.5D) * delta;
               
               // Cancellation is checked once per bin, before each peak fit, and returns without
               // reporting results.
               if (this.cancelled) {
                  return;
               }
               
               peakFitter.fitPeak(track.ring, tt, delta);
               
               // The progress value uses pointIdx, which counts only accepted points, so the bar
               // can fall behind when bins fail.
               int p = (int)((iter * maxPoints + pointIdx) / progressDiv);
               this.progressBar.setValue(p);
               
               // A non-positive amplitude means the bin gives no point, and pointIdx does not
               // advance.
               if (peakFitter.getAmplitude() <= 0.0D) {
                  continue;
               }
               
               points[pointIdx].x = peakFitter.getPeakX();
               points[pointIdx].coords[0] = peakFitter.getPeakY();
               points[pointIdx].coords[1] = ring;
               points[pointIdx].coords[2] = tt;
               points[pointIdx].intensity = 0.0D;
               // The peak amplitude is the point's weight.
               points[pointIdx].weight = peakFitter.getAmplitude();
               pointIdx++;
            }
         }
         
         // Only the first pointIdx points are fitted; points left over from earlier passes beyond
         // that index are ignored.
         fitData.setCount(pointIdx);
         // The backup is taken before staging and fitting, so restoreParameter below can return to
         // the values from before this pass.
         fitModel.backupParameter();
         
         // Stage the fit: Q-range first, then the two center axes,
         // then 2Theta, then azimuth.
         if (iter == 0) {
            // Passes 3, 5 and 7 name no new stage parameter and only re-fit with the peaks
            // gathered again.
            this.setStageParameter(fitModel, 2);
         }
         if (faceDown) {
            if (iter == 1) {
               this.setStageParameter(fitModel, 0);
            }
            if (iter == 2) {
               this.setStageParameter(fitModel, 1);
            }
         } else {
            if (iter == 1) {
               this.setStageParameter(fitModel, 1);
            }
            if (iter == 2) {
               this.setStageParameter(fitModel, 0);
            }
         }
         if (iter == 4) {
            this.setStageParameter(fitModel, 3);
         }
         if (iter == 6) {
            this.setStageParameter(fitModel, 4);
         }
         
         // Honour any fields the user has held fixed.
         if (fixedFlags != null) {
            // Held flags are applied after staging, so a held field stays fixed even on its
            // scheduled pass.
            for (int slot = 0; slot < fixedFlags.length; slot++) {
               if (!fixedFlags[slot]) {
                  continue;
               }
               fitModel.setParmVaried(slot, false);
            }
         }
         
         fitCtrl.fit(false, true);
         
         // If the fit does not converge, the parameters return to the pre-fit backup and the
         // current stage parameter is set to not varied, so later passes go on without it.
         if (!fitCtrl.converged) {
            fitModel.restoreParameter();
            if (this.stageParameter >= 0) {
               fitModel.setParmVaried(this.stageParameter, false);
            }
         }
         
         // Push fitted parameters back to the fields and to the session.
         xField.updateFrom(fitModel, 0);
         yField.updateFrom(fitModel, 1);
         // The session is updated after every pass, not only at the end, and the parent is
         // notified each time.
         sqData.setBeamCentre(fitModel.getParmValue(0),
            fitModel.getParmValue(1));
         qField.updateFrom(fitModel, 2);
         sqData.setQRange(fitModel.getParmValue(2));
         twoThetaField.updateFrom(fitModel, 3);
         sqData.setDetectorTwoTheta(fitModel.getParmValue(3));
         azField.updateFrom(fitModel, 4);
         sqData.setDetectorAzimuth(fitModel.getParmValue(4));
         this.calib.notifyParent();
      }
      
      this.frame.getImagePanel().refresh();
      this.progressBar.setValue(100);
      
      this.resultArea.setText("Fit results:\n");
      this.resultArea.append(xField.describe());
      this.resultArea.append(yField.describe());
      this.resultArea.append(qField.describe());
      this.resultArea.append(twoThetaField.describe());
      this.resultArea.append(azField.describe());
      this.resultArea.append(
         "Click Next to use these values or Restore to revert to previous values.");
      
      // The session data and the peak fitter are released only after the results text has been
      // written.
      fitModel.releaseSqData();
      peakFitter.dispose();
      this.done = true;
   }
}
