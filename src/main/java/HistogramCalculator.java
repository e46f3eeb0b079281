/*
 * Builds a one-dimensional weighted histogram from a dataFrame's image data into a DataSet's
 * points, using two ParameterControl views to set the plot ranges and the pixel window. compute
 * checks the step size, links the two controls, and fills the shared PlotParameters with pixel
 * bounds, value ranges and labels. It then sizes and clears the bins through resetBins and scans
 * the pixel window under a locked transform. Each accepted pixel adds weighted intensity, variance
 * and weight to the bin chosen by the first control's value at that pixel. When range integration
 * is set up in PlotParameters, it also sums weights per value range and tracks the min, max and
 * average; any failed check returns false with errorMessage set.
 */
import java.awt.Point;

//---------------------------------------------------------------------------

/**
* Class for calculating a histogram from a navigator frame
*/
public final class HistogramCalculator {
    /**
     * Source of the intensity data (getSqData) and of the red log used for the truncation warning.
     */
    private dataFrame frame;
    private DataSet plotData;
    //Bins to fill
    FitPoint[] bins = null;
	/**
	 * Optional; when non-null it receives 0..100 percent progress during the scan.
	 */
	private ProgressBar progressListener;
	// the sum of the weights of pixels in the histogram

    private double totalWeight=0.0;
	/**
	 * Shared with the caller: compute writes ranges, pixel bounds, bin count and sums into it, and
	 * reads the range-integration arrays and the useGaussian choice from it.
	 */
	private PlotParameters plotParams;
	/**
	 * Null after a successful compute; otherwise holds the message of the check that failed.
	 */
	String errorMessage;
	
	public HistogramCalculator(dataFrame frame, ProgressBar listener, PlotParameters params) {
		this.frame=frame;
		progressListener=listener;
		plotParams= params;
	}

   /**
   * Create a histogram from the current frame
   *
   * @param data1 - 1st view options
   * @param data2 - 2nd view options
   * @param equalWeights - plot against a fixed 0..1 "Fraction" range if true
   * @param plotData - receives the histogram bins
   *
   * Returns true if the histogram was filled, false otherwise (see errorMessage)
   */
	public final boolean compute(ParameterControl data1, ParameterControl data2, boolean equalWeights, DataSet plotData) {
		// Cleared first so a message from an earlier call never survives a successful one.
		errorMessage=null;
		this.plotData =plotData;
		boolean ok2Plot=true;
		this.plotData.setCount(10000);
		plotParams.stepSize=data1.getDeltaValue();
		plotParams.needsRecalc=false;
		// A zero or negative step would give no usable bins, so compute stops before linking the
		// controls or setting any range.
		if (plotParams.stepSize <=0) {
			errorMessage=new String("Increment in independent variable = "+plotParams.stepSize
				+" <= 0\n");
		 	return false;
		}
            boolean update=equalWeights;
            ParameterControl data2_ = data2;
            ParameterControl data_ = data1;

            // Link the view options to each other
            data_.setLinkedControl(data2_);
            data2_.setLinkedControl(data_);
            // maxPoints, the size of the intensity data, bounds the end pixel in both x and y.
            int maxPoints=frame.getSqData().getSize();

            plotParams.setYLabel("Intensity");
            // In equal-weights mode x is the fixed fraction 0..1 and y runs from 0 to half the
            // second control's delta.
            if (update) {
                plotParams.xMin=0.0;
                plotParams.xMax=1.0;
                plotParams.yMin=0.0;
                // Half the second view's delta, the largest distance from the line, gives the y
                // maximum; a delta of 4 gives yMax = 2.
                double stepSize=data2_.getDeltaValue()/2;
                plotParams.yMax=stepSize;
                plotParams.setXLabel("Fraction");
                plotParams.setTitle("Width");
                data1.setOrigin(data_.getMinValue(),data2_.getMinValue(),data_.getMaxValue(),data2_.getMaxValue());
                data2.setOrigin(data_.getMinValue(),data2_.getMinValue(),data_.getMaxValue(),data2_.getMaxValue());

                // The pixel window is each control's min..max widened by the second delta plus
                // one, then clipped to 0..maxPoints; e.g. min 10, max 50, delta 4 gives maxX =
                // max(15, 55) = 55 and minX = min(5, 45) = 5.
                int maxX=Math.max((int)(data_.getMinValue()+data2_.getDeltaValue()+1),(int)(data_.getMaxValue()+data2_.getDeltaValue()+1));
                plotParams.endX=Math.min(maxX,maxPoints);
                int minX=Math.min((int)(data_.getMinValue()-data2_.getDeltaValue()-1),(int)(data_.getMaxValue()-data2_.getDeltaValue()-1));
                plotParams.firstX=Math.max(minX,0);
                int maxY=Math.max((int)(data2_.getMinValue()+data2_.getDeltaValue()+1),(int)(data2_.getMaxValue()+data2_.getDeltaValue()+1));
                plotParams.endY=Math.min(maxY,maxPoints);
                int minY=Math.min((int)(data2_.getMinValue()-data2_.getDeltaValue()-1),(int)(data2_.getMaxValue()-data2_.getDeltaValue()-1));
                plotParams.firstY=Math.max(minY,0);
                data1.setCursor(plotParams.xMin,plotParams.xMax);
                data2.setCursor(plotParams.yMin,plotParams.yMax);
            } else {
                // Otherwise the window comes from the controls' point, grid, axis and offset
                // counts, widened by one on each side and clipped to maxPoints and to 0.
                plotParams.endX=minOfThree(data_.getPointCount()+1,data2_.getPointCount()+1,
                    maxPoints);
                plotParams.firstX=maxOfThree(data1.getGridCount()-1,data2_.getGridCount()-1,0);
                plotParams.endY=minOfThree(data1.getAxisSize()+1,data2_.getAxisSize()+1,maxPoints);
                plotParams.firstY=maxOfThree(data1.getOffset()-1,data2_.getOffset()-1,0);
                plotParams.xMin=data_.getMinValue();
                plotParams.xMax=data_.getMaxValue();

                // Equal x ends give zero width and so no bins; the plot is refused.
                if (plotParams.xMin == plotParams.xMax) {
                    ok2Plot=false;
                } else {
                    // Reversed x ends are swapped so getWidth stays positive.
                    if (plotParams.xMin>plotParams.xMax) {
                        double temp=plotParams.xMax;
                        plotParams.xMax=plotParams.xMin;
                        plotParams.xMin=temp;
                    }
                    plotParams.yMin=data2_.getMinValue();
                    plotParams.yMax=data2_.getMaxValue();
                    // The y ends are not swapped; an empty or reversed y range refuses the plot.
                    if (plotParams.yMax<=plotParams.yMin) {
                        ok2Plot=false;
                    } else {
                        plotParams.setXLabel(data1.name);
                        plotParams.setTitle(data2_.name);
                        data_.setCursor(plotParams.xMin,plotParams.xMax);
                        data2_.setCursor(plotParams.yMin,plotParams.yMax);

                    }
                }
            }
            if (!ok2Plot) {
                errorMessage=new String("Setting pot ranges failed\n");
                return false;
            }
		// bins is the DataSet's own points array, so filling it fills plotData directly.
		bins=this.plotData.points;
			
		if (bins==null) {
			errorMessage=new String("Null plotting data\n");
			return false;
		}
		//Initialize bins
        ParameterControl theFd1 = data_;
		try {
			// The bin count is width over step, rounded; e.g. width 1.0 with step 0.01 gives 100
			// bins.
			plotParams.pointCount=(int)Math.round((plotParams.getWidth())/plotParams.stepSize);
		} catch(ArithmeticException e) {
             plotParams.stepSize=1.0;
             plotParams.pointCount=1;
        }

		// Above 10000 bins, the count is capped and the step widened to cover the same width; e.g.
		// width 2.0 with step 0.0001 gives 20000 bins, capped to 10000 with step 0.0002.
		if (plotParams.pointCount >10000) {
			if (plotParams.pointCount >10000 ) {
				plotParams.pointCount=10000;
			}
			 plotParams.stepSize=plotParams.getWidth()/plotParams.pointCount;
			 frame.showRedLog("Too many points in plot, truncated to "+plotParams.pointCount);
		}
				
		// This must follow the final pointCount and stepSize, because resetBins places each bin
		// centre from them.
		this.plotData.pointCount=0;
		resetBins();
		//Intensity data
		WaxsSession data3=frame.getSqData();
		if (!data3.fileLoaded) {
			errorMessage=new String("No data loaded!");
			return false;
		}
		int desiredUpdates=50;
		Point coords=new Point();
		// The transform stays locked for the whole scan; no return sits between this lock and the
		// unlock at the end.
		data3.transform.lock();
		data3.transform.prepare();
		// range is plotParams.xRange, last set in resetBins from xMin and xMax; bin numbers below
		// are measured from its min.
		Bounds range=plotParams.xRange;
		double range1=(plotParams.xRange.max-range.min)/data1.scale;
		double range2=(plotParams.yMax-plotParams.yMin)/data2_.scale;
		//Testing if data1 or data2_ is x and y
        ParameterControl xData = data2_;
        ParameterControl yData = theFd1;
		// The control with the larger span in its own scale units becomes xData for the hit
		// tester; on a tie data2_ stays x.
		if (range1 > range2) {
			xData = theFd1;
			yData = data2_;
		}
	    HitTestBase hitTester=null;
        // Choose the pixel weighting scheme
		if (plotParams.useGaussian) {
			hitTester=new CornerHitTest(xData, yData);
		} else {
			hitTester=new LinearWeighting(xData, yData);
		}
		int range_y = plotParams.endY-plotParams.firstY;
		// Progress is reported on every row divisible by range_y/50, or on every row when there
		// are fewer than 50; e.g. 400 rows give an update every 8th row.
		int y_step=range_y/desiredUpdates;
		if (y_step <=0) {
			y_step=1;
		}
        // Number of integration ranges
		int nBins=plotParams.rangeCount;
		//Scan data
		for (coords.y=plotParams.firstY; coords.y < plotParams.endY; coords.y++) {
			if ((coords.y%y_step == 0) ) {
				// During range integration this scan fills the 50..100 half of the integration's
				// own bar.
				if ((nBins!=0) && (plotParams.progress != null)) plotParams.progress.setValue(50+(coords.y-plotParams.firstY)*50/range_y);
				//only update the progress bar 50 times total
				if (progressListener!=null)
                    progressListener.setValue(((coords.y-plotParams.firstY)*100/range_y));
			}
			for (coords.x=plotParams.firstX; coords.x < plotParams.endX; coords.x++) {
				//Make sure x,y in range & not masked
				if ( (data3.isPointAccepted(coords)) &&
                hitTester.acceptsPoint(coords) ) {
					double rawValue=0.0;
					// The bin is the first control's value at the pixel, counted in steps from
					// range.min; e.g. position 0.37, min 0, step 0.01 gives bin 37.
					double position=data1.valueAtPoint(coords);
					//Convert to bin#
					int binnum=(int)((position-range.min)/plotParams.stepSize);
					//Make sure in range
					if ((binnum >=0) && (binnum < plotParams.pointCount)) {
						// The hit tester's weight scales intensity, variance and count alike,
						// while twoThetaSum takes its separate per-pixel weightAt.
						double weight=hitTester.getWeight();
						bins[binnum].twoThetaSum+=hitTester.weightAt(coords);
						rawValue = data3.getPointValue(coords)*weight;
						bins[binnum].intensitySum+=rawValue;
                        double binVal=0.0F;
						//If data is ready there is a reader to take the statistics from
						if (data3.isDataReady()){
                            // Without a ready reader binVal stays 0, so the variance sum gains
                            // nothing for this pixel.
                            binVal=data3.reader.getStatPoint(coords);
				        }
						bins[binnum].varianceSum+=binVal*weight;
						bins[binnum].count+=weight;
						// totalSum and totalWeight run across all bins and feed the average
						// computed after the scan.
						plotParams.totalSum+=rawValue;
						totalWeight+=weight;
	
						//Accumulate sums for each range
						if (nBins != 0) {
							// Each range whose bounds hold the weighted value gains the pixel's
							// weight; overlapping ranges can each count the same pixel.
							for (int k=0; k < nBins; k++) {
								if (rawValue >= plotParams.rangeLower[k] && rawValue <= plotParams.rangeUpper[k]) 
									plotParams.rangeSums[k]+=weight;
							}
							//Update min and max data
							if (rawValue < plotParams.rangeStats[0]) 
								plotParams.rangeStats[0]=rawValue;
							// The min and max slots start at 1e30 and -1e30 from
							// preBinCalculation, so the first pixel sets both.
							if (rawValue > plotParams.rangeStats[1]) 
								plotParams.rangeStats[1]=rawValue;
						}

					}
				}
			}
		}
		//compute average for range integration
		if (nBins != 0) {
			// The average is the total weighted intensity over the total weight; with zero weight,
			// the raw total is left in place.
			plotParams.rangeStats[2]=plotParams.totalSum;
			if (totalWeight > 0.0){
				plotParams.rangeStats[2] /= totalWeight;
			}
		}
		// needsRecalc was cleared at the start and is set again only when the first control is
		// enabled.
		plotParams.needsRecalc=data1.isEnabled();
		data3.transform.unlock();
	
		return true;
	}
	 
	private static int minOfThree(int a, int b, int c) {
		return (Math.min(Math.min(a,b),c));
    }
    
	private static int maxOfThree(int a, int b, int c) {
		return (Math.max(Math.max(a,b),0));

    }

    /**
     * Each bin's x is its centre, xMin plus (i+0.5) steps; e.g. xMin 0, step 0.01, bin 3 sits at
     * 0.035. Sums and counts are zeroed so that a new compute never adds to old values.
     */
    private void resetBins() {
        int i_bin=0;
        for (; i_bin < plotParams.pointCount;i_bin++) {
            bins[i_bin].x=plotParams.xMin+(i_bin+0.5)*plotParams.stepSize;
            bins[i_bin].plotX=bins[i_bin].x;
            bins[i_bin].sumCenter=0.0;
            bins[i_bin].sumErr=0.0;
            bins[i_bin].varianceSum=0.0;
            bins[i_bin].intensitySum=0.0;
            bins[i_bin].twoThetaSum=0.0;
            bins[i_bin].sumSq=0.0;
            bins[i_bin].sumValueSq=0.0;
            bins[i_bin].count=0.0;
        }
        // The totals are cleared here as well, so each compute starts from zero.
        plotParams.totalSum=0.0;
        totalWeight=0.0;
        plotParams.xRange.setRange(plotParams.xMin,plotParams.xMax,-1E30);
    }
}
