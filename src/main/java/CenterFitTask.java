import java.awt.geom.Point2D;

import javax.swing.JTextArea;

/**
 * Runs a fit of the calibration data. All fit parameters are optimized using
 * several sequential fits.
 */
public final class CenterFitTask extends FitTask {
    
    /**
     * Creates a new center fit task.
     */
    public CenterFitTask( final dataFrame frame, final SqCalib calib, final JTextArea area, final ProgressBar progressBar ) {
        super(frame, calib, area, progressBar);
    }
    
    /**
     * Run method. Finds peaks at known positions and then fits to these
     * peaks using several sequential stages.
     */
    @Override
    public final void runFit() {
        // Cleared first so observers polling the flag see the fit as running until the final line
        // sets it again.
        done = false;
        progressBar.setValue(0);
       
        final int numRings = calib.getNRing(); // number of Bragg rings to track
        
        // get fit settings
        final WaxsSession waxs = this.frame.getSqData();
        final DetectorGeometry settings = waxs.settings;
        
        // get center of scattering pattern
        final Point2D center = settings.getDetectorCenter();
        final double x = center.getX();
        final double y = center.getY();
        double scale = waxs.settings.qRange;
        
        // update trackers with current center value
        for (int i = 0; i < numRings; i++) {
            final PeakTracker tracker = calib.getBraggRing(i);
            
            tracker.updateTrack( waxs, x, y );
        }
        
        // create a peak fitter and set its margins around the center
        PeakFitter model = new PeakFitter(this.frame, this.calib);
        // Bounds for the peak fitter come from the first ring's maximum distance only, so ring 0
        // must exist; numRings of zero fails here.
        PeakTracker tr = this.calib.getBraggRing(0);
        
        final double maxSlack = tr.maxDistance;
        double xmn = x - maxSlack;
        double xmx = x + maxSlack;
        double ymn = y - maxSlack;
        double ymx = y + maxSlack;
        
        model.setBounds(xmn, xmx, ymn, ymx);
        
        // create parameter fields. These will track the current fit values.
        ParameterField xc = new ParameterField(xmn, xmx, 3, "X Center", x );
        ParameterField yc = new ParameterField(ymn, ymx, 3, "Y Center", y );
        // The lower bound is a tiny positive value rather than zero, keeping the Q-range strictly
        // positive.
        ParameterField q = new ParameterField(1.0E-20, settings.qMax, 5, "Q-Range", settings.qRange );
        ParameterField az = new ParameterField(-91.0, 91.0, 3, "Tilt Azimuth", settings.getOrientationC());
        ParameterField tilt = new ParameterField(0.0, 35.0, 5, "Tilt", settings.getOrientationA());
        
        // set which parameters are fixed and which are varying
        final boolean[] ff = calib.getHeldFixed();
        // The fixed flags are read by index: 0 X, 1 Y, 2 Q-range, 3 tilt, 4 azimuth. Note the
        // field order differs from tilt/azimuth parameter indices only in naming, not position.
        if (ff != null) {
            xc.held = ff[0];
            yc.held = ff[1];
            q.held = ff[2];
            tilt.held = ff[3];
            az.held = ff[4];
        }
        
        // create a data set and initialize the number of points to the
        // total number of fit points. This includes all ranges
        DataSet data = new DataSet(16 * numRings);

        FitPoint[] points = data.points;
        for (int i = 0; i < 16 * numRings; i++) {
            points[i].dimensions = 3;
            points[i].setCoordinates(new double[3]);
        }

        // create a fit parameter that contains all fittable parameters.
        CenterFitParameters model2 = new CenterFitParameters(numRings, waxs);
        
        // set up the framework for the fit
        FitController fw = new FitController(model2, null, null, null, null, null);

        // set the starting values of parameters
        model2.setParmVaried(0, false);

        model2.setParmValue(0, x);
        model2.setParmVaried(1, false);
        model2.setParmValue(1, y);

        model2.setParmVaried(2, false);
        model2.setParmValue(2, scale);
        model2.setParmVaried(3, false);
        model2.setParmValue(3, waxs.settings.getOrientationA());
        model2.setParmVaried(4, false);
        model2.setParmValue(4, waxs.settings.getOrientationC());

        // Ring scale parameters follow the five geometry parameters, starting at index 5.
        for (int i = 0; i < numRings; i++) {
            model2.setParmVaried(i + 5, false);
            PeakTracker tracker = this.calib.getBraggRing(i);
            model2.setParmValue(i + 5, tracker.scale);
        }

        // install data and parameters into the framework
        fw.setData(data);        

        // at the first stage, we hold some parameters fixed and vary others
        boolean updateTilt = ff == null || !ff[3];        //  if tilt is fixed don't vary it
        
        int run = 0;    // number of runs during fit
        int end = 8;    // total number of runs to execute

        double tax = 0.0;     // keep track of tilt azimuth here, only set at specific stages
        double tlt = 0.0;     // keep track of tilt here, only set at specific stage
        // Divisor mapping the running point count to percent; with 2 rings, 16*2*8/100 = 2.56
        // counts per percent.
        double progress = numRings * 16 * end / 100.0;  // used in progress bar

        while (run < end) { // step through fit stages
            boolean hold = false;

            // Saved so each stage can roll back with restoreParameter after its fit.
            model2.backupParameter();   // backup value of parameters

            // select the parameter for this stage
            if (run == 0) setStageParameter(model2, 2);
            if (run == 1) setStageParameter(model2, 0);
            if (run == 2) setStageParameter(model2, 1);
            if (run == 3) {
                hold = true;
                setStageParameter(model2, -1);
            }
            if (run == 4 && updateTilt) setStageParameter(model2, 3);
            if (run == 5 && updateTilt) setStageParameter(model2, 4);
            
            // hold out any parameters held by the user
            if (ff != null) {
                // User-held flags override whatever the stage selection freed.
                for (int j = 0; j < ff.length; j++) {
                    if (ff[j] == true) model2.setParmVaried(j, false);
                }
            }
            
            // reset count of the number of tracked Bragg ring peaks 
            int nT = 0;
            for (int i = 0; i < numRings; i++) {
                PeakTracker tracker = this.calib.getBraggRing(i);
                tracker.applyRange(waxs);
                for (int j = 0; j < 16; j++) {
                    
                    int pos = i * 16 + j; // index of point in data
                    
                    // set chi angle
                    double chi = j * 22.5;
                    if (cancelled)
                        return;
                    // find peaks
                    model.fitPeak(tracker.ring, chi, 22.5);
                    
                    // update progressbar
                    progressBar.setValue( (int) ((run * numRings * 16 + pos) / progress));
                    
                    points[pos].x = model.getPeakX();
                    points[pos].coords[0] = model.getPeakY();
                    points[pos].coords[1] = i;
                    points[pos].coords[2] = chi;
                    points[pos].intensity = 0.0;
                    points[pos].weight = model.getAmplitude();
                    // A zero amplitude marks a peak that was not found; nT counts the found ones.
                    if (points[pos].weight != 0.0) nT += 1.0;
                }
            }
            
            // fewer than 30% of peaks tracked, don't fit the tilt
            if (((double) nT) / ((double) numRings * 16.0) < 0.30) updateTilt = false;

            // Brute-force scan: azimuth from -90 to 90 in 5 degree steps at a fixed tilt of 5,
            // then tilt 0 to 15 in unit steps at the best azimuth. That is 37 plus 16 fits.
            if (hold == true && updateTilt == true) {   // scan the tilt azimuth
                model2.setParmValue(3, 5.0);            // at a fixed tilt
                double cs = 1.0E20;
                double nc = -90.0;
                // test for min value of chisq with varying tilt azimuth
                for (double i = -90.0; i <= 90.0; i += 5.0) {
                    model2.setParmValue(4, i);
                    fw.fit(false, false);
                    double chi = fw.computeChiSquare();
                    if (chi < cs) {
                        cs = chi;
                        nc = i;
                    }
                }
                // Restores values the scan fits may have moved before applying the best azimuth.
                model2.restoreParameter();
                model2.setParmValue(4, nc); // set tilt azimuth to min chisq value
                cs = 1.0E20;
                tlt = 0.0;
                // test for min value of chisq with varying tilt
                for (double i = 0.0; i <= 15.0; i++) {
                    model2.setParmValue(3, i);
                    fw.fit(false, false);
                    double chi = fw.computeChiSquare();
                    if (chi < cs) {
                        cs = chi;
                        tlt = i;
                    }
                }
                model2.restoreParameter(); // make sure parameters are in correct state
                model2.setParmValue(4, nc);
                model2.setParmValue(3, tlt);
                // The scan result becomes the new rollback point for later stages.
                model2.backupParameter(); // save brand new equilibrium parameters

                // set the value of tilt azimuth
                tax = nc;
            }

            // perform normal fit steps
            if (!updateTilt)      // no fit tilt this turn
                model2.setParmVaried(3, false);
            // Azimuth is meaningless without tilt, so it is held whenever tilt is.
            if (!model2.getParmVaried(3)) // if tilt not varied set azimuth to held
                model2.setParmVaried(4, false);

            if (!hold) {
                fw.fit(false, true);
                // After a failed fit the parameters are rolled back to the stage backup and the
                // stage parameter is held again.
                if (!fw.converged) {
                    model2.restoreParameter();
                    if (stageParameter >= 0) {// hold out parameter varied in this stage
                        model2.setParmVaried(stageParameter, false);
                    }
                    // For tilt stages the values are reset to those found by the scan.
                    if (stageParameter >= 3) {
                        model2.setParmValue(3, tlt);
                        model2.setParmValue(4, tax);
                        az.setValue(0.0);
                        tilt.setValue(0.0);

                    }
                }
                // update any changes to the values in the parameter fields
                xc.updateFrom(model2, 0);
                yc.updateFrom(model2, 1);
                waxs.setBeamCentre(model2.getParmValue(0), model2.getParmValue(1));
                q.updateFrom(model2, 2);
                waxs.setQRange(model2.getParmValue(2));
                // Tilt is kept non-negative; a negative tilt is the same geometry mirrored.
                model2.setParmValue(3, Math.abs(model2.getParmValue(3)));
                tilt.updateFrom(model2, 3);
                waxs.setDiameter(model2.getParmValue(3));
                double pr = model2.getParmValue(4);
                while (pr > 90.0) pr -= 180.0;
                while (pr < -90.0) pr += 180.0;
                model2.setParmValue(4, pr);
                az.updateFrom(model2, 4);
                waxs.setDetectorDistance(model2.getParmValue(4));
                calib.notifyParent();
            }
            run++;  // increment run counter
        } // end loop for recalculating peaks again
        
        // update image panel with new ring offsets
        this.frame.getImagePanel().repaintImage();
        
       
        // The loop above returns early on abort, so this output and the cleanup below are skipped
        // then.
        progressBar.setValue(100);
        this.resultArea.setText("Fit results:\n");
        this.resultArea.append(xc.describe());
        this.resultArea.append(yc.describe());
        this.resultArea.append(q.describe());
        this.resultArea.append(tilt.describe());
        this.resultArea.append(az.describe());
        this.resultArea.append("Click Next to use these values or Restore to revert to previous values.");
        
        // release the held references
        model2.releaseSqData();
        model.dispose();
        
        // mark the fit as finished
        done = true;
    }
}
