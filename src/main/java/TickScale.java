/*
 * Lays out tick marks for one plot axis over a value range and maps values to pixels. The
 * constructor picks a unit power of ten and a step from the 1, 2, 5 series and snaps the range to
 * it. It then widens or narrows the step until the tick count lies within the caller's limits. Log
 * axes work in decades and place minor ticks from a shared table of log10(1) to log10(10).
 * computeRange snaps the ends, updateDerived recomputes span, tick count and label spacing, and
 * valueAt and toScreen read the result.
 */
import java.text.NumberFormat;

/**
	* This class computes tick mark positions for plot axes, for both
	* log and linear scales.
	*/
class TickScale {
	
	// Linear ticks are placed at nice multiples (0.5, 1, 2) of a power of ten.
	
	private double pixelStart, pixelExtent,
	span;
	double tickStart, firstTick, tickEnd;// min, first, and last positions
	double exponent; // power of ten of the span, shown as /10^n on linear axes
	double midMagnitude; // magnitude of the center value
	double tickStep; // distance between major tick marks
	private double labelIncrement;// distance between minor tick marks
	private static int decadeCount;// log version: number of tick marks in each decade
	/**
	 * Filled at first construction with log10 of 1 to 10, the minor tick positions within a
	 * decade.
	 */
	private static double[] logTable;// log version: precalculated positions of tick marks in a decade.
	int tickCount, maxTickIndex;
	
	NumberFormat numberFormat;
	
	private SafeLog mathHelper;
	private double[] niceMultipliers;
	/**
	 * Minor spacing as a fraction of the major step for each multiplier: a 0.5u step gets five
	 * minors of 0.1u, 1u gets five of 0.2u, and 2u gets four of 0.5u.
	 */
	private double[] stepFractions;
	private int stepIndex;
	private double unitScale;
	boolean logScale;
	
	public TickScale (double min, double max, double maxTickStep, double pixelStart,
		double pixelExtent, int minTickCount, int maxTickCount, boolean islog) {
		numberFormat = LocaleManager.createNumberFormat ();
		numberFormat.setMaximumFractionDigits (4);
		tickStart = tickEnd = tickStep = midMagnitude = span =
		labelIncrement = 0.0D;
		tickCount = maxTickIndex = 0;
		mathHelper = new SafeLog ();
		niceMultipliers = new double[] { 0.5D, 1.0D, 2.0D };
		stepFractions = new double[] { 0.2D, 0.2D, 0.25D };
		stepIndex = 0;
		unitScale = 1.0D; // set the tick range
		logScale = false;
		logScale = islog;
		if (logTable == null) {
			logTable = new double[decadeCount];
			for (int i = 0; i < decadeCount; i++)
				logTable[i] = Math.log10 (i + 1);
		}
		this.pixelStart = pixelStart;
		this.pixelExtent = pixelExtent;
		// Equal ends leave span and step at zero; toScreen then returns pixelStart for every
		// value.
		if (max == min) return;
		if (max < min) {
			double tempDoub = max;
			max = min;
			min = tempDoub;
		}
		// The unit is the power of ten at or below the range; for 3 to 47 the span 44 gives 10.
		unitScale = Math.pow (10.0D, Math.floor (mathHelper.safeLog10 (max - min)));
		if (unitScale <= -1.0E+20D) return;
		tickCount = 0;
		double msaved = max;
		double malsaved = min;
		tickStart = malsaved;
		tickEnd = msaved;
		if (logScale) {
			// Log values are in decades. When no whole decade lies inside the range, the end
			// nearer an integer is rounded to it, so 0.3 to 0.8 gives tickStart 0.3 and tickEnd 1.
			double range = Math.floor (msaved) - Math.ceil (malsaved);
			if (range < 0.0D) {
				double ceil = Math.ceil (msaved);
				double flor = Math.floor (malsaved);
				if (Math.abs (ceil - msaved) < Math.abs (flor - malsaved))
				{ // round up hi end, else round lo end down
					tickEnd = ceil;
					tickStart = malsaved;
				} else {
					tickStart = flor;
					tickEnd = msaved;
				}
			}
			// The small tolerance makes a start just above an integer, such as 2.0005, still take
			// 2 as its first decade.
			firstTick = Math.ceil (tickStart - 0.001D);
			tickCount = (int) Math.round (tickEnd - tickStart);
		} else {
			// For 3 to 47 this gives 0 to 50, five units, so below stepIndex becomes 1 and the
			// step is 10.
			tickStart = Math.floor (malsaved / unitScale) * unitScale;
			firstTick = tickStart;
			tickEnd = Math.ceil (msaved / unitScale) * unitScale;
			tickCount = (int) Math.round ( (tickEnd - tickStart) / unitScale);
		}
		// A value at or below -1.0E+20 asks for the step to be chosen here.
		if (maxTickStep > -1.0E+20D) // caller supplied the step
			tickStep = maxTickStep;
		else if (logScale)
			tickStep = 1.0;
		else {
			if (tickCount <= 2) stepIndex = 0;
			else if (tickCount <= 5) stepIndex = 1;
			else stepIndex = 2;
			tickStep = niceMultipliers[stepIndex] * unitScale;
			computeLabelIncrement ();
		}
		computeRange (malsaved, msaved);
		// A non-positive maximum means no real limit, and the minimum is kept below the maximum.
		if (maxTickCount <= 0) maxTickCount = 32000;
		if (maxTickCount - minTickCount <= 0)
			minTickCount = maxTickCount - 1;
		// adjust the step until the tick count lies within the limits
		int loopCount = 0;
		// Going bigger steps from 0.5u to 1u to 2u, then to 5u by raising the unit tenfold; going
		// smaller runs the reverse. After ten passes the maximum grows by one each pass, so the
		// loop ends.
		while ( (tickCount > maxTickCount) || (tickCount < minTickCount)) {
			if (tickCount > maxTickCount) {// go bigger
				switch (stepIndex)
				{
					case 0:
						stepIndex = 1;
						break;
					case 1:
						stepIndex = 2;
						break;
					case 2:
						stepIndex = 0;
						unitScale *= 10.0D;
				}
				tickStep = niceMultipliers[stepIndex] * unitScale;
				computeLabelIncrement ();
			} else {// go smaller
				switch (stepIndex)
				{
					case 0:
						stepIndex = 2;
						unitScale /= 10.0D;
						break;
					case 1:
						stepIndex = 0;
						break;
					case 2:
						stepIndex = 1;
				}
				tickStep = niceMultipliers[stepIndex] * unitScale;
				computeLabelIncrement ();
			}
			computeRange (malsaved, msaved);
			if (loopCount++ > 10) maxTickCount++;
		}
		computeLabelIncrement ();
	}
	
	
	
	private void computeLabelIncrement () {
		if (logScale) {
			maxTickIndex = decadeCount - 1;
			labelIncrement = -1.0D;
		} else {
			labelIncrement = stepFractions[stepIndex] * tickStep;
			maxTickIndex = (int) (1.0D / stepFractions[stepIndex]);
		}
	}
	
	
	
	private void computeRange (double minv, double maxv) {
		if (logScale) {
			double ii = Math.floor (tickStart);
			double rr = minv - ii;
			double qq = Math.floor (tickEnd);
			double ss = maxv - qq;
			// Moves the start to a table mark in its decade. For 2.45, rr is 0.45, between log10 2
			// and log10 3 and above their midpoint, so tickStart becomes 2 + log10 2. Nearer the
			// gap's lower mark it drops one more mark, to the previous decade's 9 mark when the
			// gap is the first. A value on a mark matches two gaps, and the later one wins.
			for (int i = 0; i < decadeCount - 1; i++) {
				if ( (rr > logTable[i + 1]) || (rr < logTable[i])) { // not in this gap
				} else { // in this gap
					if (rr < (logTable[i] + logTable[i + 1]) / 2) { // round down
						if (i == 0) {
							firstTick = ii;
							tickStart = ii - 1.0D + logTable[decadeCount - 2];
						} else {
							tickStart = ii + logTable[i - 1];
						}
					} else { // round up
						tickStart = ii + logTable[i];
					}
				}
			}
			// Moves the end to the gap's upper mark, or one mark beyond it when past the midpoint;
			// from the last gap that is the next decade's 2 mark.
			for (int i = 0; i < decadeCount - 1; i++) {
				if ( (ss > logTable[i + 1]) || (ss < logTable[i]))
				{} else { // in this gap
					if (ss > (logTable[i] + logTable[i + 1]) / 2) {// round up
						if (i == decadeCount - 2) {
							tickEnd = 1.0D + qq + logTable[1];
						} else {
							tickEnd = qq + logTable[i + 2];
						}
					} else {// round down
						tickEnd = qq + logTable[i + 1];
					}
				}
			}
			updateDerived ();
		} else {
			double minTry = tickStart, maxTry = tickEnd;
			// If the range spans zero the search starts from zero, so one tick falls exactly on
			// it; with a step of 10, -3 and 47 give -10 and 50.
			if ( (maxv >= 0.0D) && (minv <= 0.0D)) {
				minTry = 0.0D;
				maxTry = 0.0D;
			}
			tickStart = minTry;
			while (tickStart > minv) {
				tickStart -= tickStep;
			}
			while (minv - tickStart > tickStep) {
				tickStart += tickStep;
			}
			tickEnd = maxTry;
			while (tickEnd < maxv) {
				tickEnd += tickStep;
			}
			firstTick = tickStart;
			updateDerived ();
		}
	}
	
	
	void updateDerived () {
		if (tickEnd < tickStart) {
			double tempD = tickEnd;
			tickEnd = tickStart;
			tickStart = tempD;
		}
		if (tickStep < 0.0D) {
			tickStep = -tickStep;
		}
		span = tickEnd - tickStart;
		exponent = Math.floor (mathHelper.safeLog10 (span));//10^exponent gives step
		midMagnitude = Math.floor (mathHelper.safeLog10 ( (tickEnd + tickStart) / 2.0D));
		// Counts ticks from firstTick and trims any that would pass tickEnd; 0 to 50 by 10 gives
		// six.
		tickCount = 1 + (int) Math.round ( (tickEnd - firstTick) / tickStep);// tick marks/labeled points
		while ( (firstTick + ( (tickCount - 1) * tickStep)) > tickEnd) {
			tickCount--;
		}
		computeLabelIncrement ();
	}
	
	
	
	public final void setRange (double tickMin, double tickMax, double maxTickStep)
	{
		tickStart = tickMin;
		tickEnd = tickMax;
		if (logScale) {
			double ii = Math.ceil (tickStart);
			// On a log axis the first tick is lowered to the first whole decade at or above the
			// new start, but never raised.
			if (firstTick >= ii) firstTick = ii;
		} else {
			firstTick = tickStart;
			tickStep = maxTickStep;
		}
		updateDerived ();
	}
	
	
	
	public final double valueAt (int gridMajor, int gridMinor) {
		if (gridMinor < 0) gridMinor = 0;
		if (gridMinor > maxTickIndex) gridMinor = maxTickIndex;
		double spot = firstTick + (gridMajor * tickStep);
		// Values within a thousandth of a step of zero become exactly zero, so rounding error does
		// not show as a tiny nonzero label.
		if (Math.abs (spot / tickStep) < 0.001D) spot = 0.0D;
		double here;
		// Log minor k sits log10(k + 1) into the decade; linear minor k adds k label increments,
		// with k clamped to 0 through maxTickIndex.
		if (logScale && (gridMinor > 0) && (gridMinor <= logTable.length))
			here = spot + logTable[gridMinor];
		else {
			here = spot + (gridMinor * labelIncrement);
		}
		return here;
	}
	
	
	
	public final double tickValue (int gridMajor, int gridMinor) {
		return valueAt (gridMajor, gridMinor);
	}
	
	
	
	public final double pixelToValue (double point)
	// return the value that falls this distance from the start pixel
	{
		// Inverse of toScreen, scaling by span over pixelExtent; zero extent gives 0.
		if (pixelExtent == 0.0D) return 0.0D;
		return tickStart + (point - pixelStart) * span / pixelExtent;
	}
	
	
	
	public final boolean inRange (double here) {
		if (here < tickStart) return false;
		if (here - tickStart > span) return false;
		return true;
	}
	
	
	
	public final float toScreen (double here) {
		if (span <= 0.0D) return (float) pixelStart;
		// Values past the end are pinned to the last pixel; values below tickStart are mapped
		// linearly with no limit.
		if (here - tickStart > span) {
			return (float) (pixelStart + pixelExtent);
		}
		
		return (float) (pixelStart + (here - tickStart) * pixelExtent / span);
	}
	
	
	
	public final float tickScreen (int gridMajor, int gridMinor) {
		return toScreen (valueAt (gridMajor, gridMinor));
	}
	
	
	
	public final float tickPosition (int value) {
		return toScreen (valueAt (value, 0));
	}
	
	
	static {
		decadeCount = 10;
	}
}
