//---------------------------------------------------------------------------

/**
* Class for holding plot parameters
*/

public final class PlotParameters {
   /// The size of histogram 1D
   public int pointCount=10000;
   /// The width of a bin
   public double stepSize;
   /// Flag indicating need for recalculation of histogram
   public boolean needsRecalc=false;
   /**
    * Secondary progress bar, updated only while range integration is active.
    */
   public ProgressBar progress;
   /// The x range
   public Bounds xRange= new Bounds(0.0,-1.0,-1E30);
   /// The y range
   public Bounds yRange = new Bounds(1e30,-1e30,-1e30);
   /// The z range
   public Bounds zRange = new Bounds(1e30,-1e30,-1e30);
   /// The min x range
   public double xMin;
   /// The max x range
   public double xMax;
   /// The first x pixel
   public int firstX;
   /// The end x pixel
	public int endX;
	/// The first y pixel
	public int firstY;
	/// The end y pixel
	public int endY;
	/// The min of second variable
    public double yMin;
	/// The max of second variable
    public double yMax;

   /**
   * Return histogram width
   */
    public final double getWidth() {
        // Can be zero or negative if xMin and xMax have not been ordered first.
        return (xMax-xMin);
    }

	/// Total sum of histogram values
	public double totalSum=-1;
	/// The x label for display
	public String xLabel;
   /**
   * Set the x label for plot
   */
   public final void setXLabel(String label) {
   xLabel=new String(label);
    }
    /// The y label for plot
	public String yLabel;
   /**
   * Set the y label for plot
   */
   public final void setYLabel(String label) {
   yLabel=new String(label);
    }
    /// The title of the plot
	public String title;
    /**
   * Set the title for plot
   */
   public final void setTitle(String label) {
   title=new String(label);
    }
    
 // Arrays for case of range intergration
   /// The range lower
	public int[] rangeLower;
	/// The range upper
	public int[] rangeUpper;
	/// The range sums
	public double[] rangeSums;
	/// The range stats
	public double[] rangeStats;
	/// The range count
	public int rangeCount=0;

   /**
   * Set up range integration for the next histogram: the ranges, their sums, and the
   * min, max, average of the data (stats[0..2])
   */
   public final void preBinCalculation(int[] lower, int[] upper, double[] sums, double[] stats,
                                       ProgressBar bar, int count) {
   rangeLower=lower;
   rangeUpper=upper;
   rangeSums=sums;
   stats[0]=1e30;
   stats[1]=-1e30;
   rangeStats=stats;
   progress=bar;
   rangeCount=count;
    }
   /**
   * End range integration
   */
   public final void postBinCalculation() {
   rangeCount=0;
   progress=null;
   rangeLower=null;
   rangeUpper=null;
   rangeSums=null;
   rangeStats=null;
    }
	
	/// Use gaussian width 
	public boolean useGaussian=false;
	/// Integrate this histogram
	public boolean integrateFlag=false;
}
