/*
 * Holds a numeric range (minimum, maximum and step) that the user edits in three formatted text
 * fields, keeps the three values consistent, and tells the owning log window after each committed
 * edit. Nothing reaches the handler until initialize has built the fields and set the initialized
 * flag. setRange clears that flag while it writes the fields, so any event raised by those writes
 * is ignored. Static factories choose a concrete subclass for each plot type. Geometry helpers
 * project points onto a line fixed by setOrigin, and sample the border of a pixel rectangle or an
 * angular band through the session axes into x or y arrays.
 */
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.Point2D;

public class ParameterControl
    implements ActionListener, FocusListener
{
    /**
     * Stores the new minimum and rewrites all three fields through setRange. Nothing is validated,
     * so a minimum above the maximum is kept as given. The fields must already exist, so
     * initialize has to have run.
     */
    public void setMinValue(double value)
    {
        minValue = value;
        setRange(minValue, maxValue);
    }

    /**
     * Projects the point onto the line from the origin along (dirX, dirY) and leaves the results
     * in fields for parameterAt and distanceTo. param is 0 at the origin and 1 at the second point
     * given to setOrigin; distSq is the squared distance to the origin. Example: origin (0,0),
     * second point (2,0), point (1,1) gives dot 2, dirLengthSq 4, param 0.5 and distSq 2.
     */
    private void computeProjection(Point2D point2d)
    {
        double offsetX = point2d.getX() - originX;
        double offsetY = point2d.getY() - originY;
        distSq = point2d.distanceSq(originX, originY);
        dotProduct = offsetX * dirX + offsetY * dirY;
        try
        {
            param = dotProduct / dirLengthSq;
        }
        catch(ArithmeticException e)
        {
            param = 1e10D;
        }
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        // Pressing Enter in any of the three fields lands here. The event source tells
        // onComponentChanged which value to re-read.
        onComponentChanged(event.getSource());
    }

    @Override
    public void focusGained(FocusEvent focusevent)
    {
    }

    /**
     * Leaving a field commits its text the same way Enter does, so an edit is applied even when
     * the user tabs away.
     */
    @Override
    public void focusLost(FocusEvent focusevent)
    {
        onComponentChanged(focusevent.getSource());
    }

    /**
     * The fields are left null and initialized is false. A subclass must call initialize before
     * setRange, setMinValue, setMaxValue or setDeltaValue, because those write to the fields.
     */
    public ParameterControl()
    {
        scale = 1.0D;
        initialized = false;
        enabled = false;
        gridLines = 2D;
        selected = false;
        scratchPoint = new Point2D.Double();
        disposed = false;
    }

    /**
     * Copies the starting minimum, maximum and step, then builds a label and a number field for
     * each one. Each field gets action and focus listeners plus a help popup. initialized is set
     * only at the end, so events fired while the fields are being built are ignored.
     */
    protected final void initialize(dataFrame df, LogWindowBase p, String ident, String sliderLabel, double minValue, double maxValue, double deltaValue, double scale, String minText, String maxText, String deltaText,
            String minToolTip, String maxToolTip, String deltaToolTip)
    {
        // Routed through setScale, so scale is stored as a magnitude and a value near zero becomes
        // 1.
        setScale(scale);
        parent = p;
        frame = df;
        axes = frame.getSqData();
        name = sliderLabel;
        label = ident;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.deltaValue = deltaValue;
        nameLabel = new StyledLabel(sliderLabel);
        minLabel = new StyledLabel(minText);
        String fmt = "10.234E-99";
        minField = new FormattedNumberField(this.minValue, 3, minToolTip, fmt);
        minField.addActionListener(this);
        minField.addFocusListener(this);
        InfoPopupMenu minPopup = new InfoPopupMenu(minLabel, minText, "cm_minplot.html");
        minField.addMouseListener(minPopup);
        maxLabel = new StyledLabel(maxText);
        maxField = new FormattedNumberField(this.maxValue, 3, maxToolTip, fmt);
        maxField.addActionListener(this);
        maxField.addFocusListener(this);
        InfoPopupMenu maxPopup = new InfoPopupMenu(maxLabel, maxText, "cm_maxplot.html");
        maxField.addMouseListener(maxPopup);
        this.deltaLabel = new StyledLabel(deltaText);
        deltaField = new FormattedNumberField(this.deltaValue, 3, deltaToolTip, fmt);
        deltaField.addActionListener(this);
        deltaField.addFocusListener(this);
        InfoPopupMenu deltaPopup = new InfoPopupMenu(this.deltaLabel, deltaText, "cm_deltaplot.html");
        deltaField.addMouseListener(deltaPopup);
        // Grid line count grows with the axis size N as round(0.5 + 2·N·(1 − cos 4.557°)). For N =
        // 1000: 1 − cos ≈ 0.00316, 2000 × 0.00316 ≈ 6.32, plus 0.5 is 6.82, which rounds to 7.
        // Axes below about 158 points round to less than 2 and are raised to 2 below.
        gridLines = (double) Math.round(0.5D + 2D * (double)axes.getSize() * (1.0D - Math.cos(Math.toRadians(4.556962025316456D))));
        if(gridLines < 2D)
            gridLines = 2D;
        initialized = true;
    }

    public final boolean isSelected()
    {
        return selected;
    }

    public final double valueAt(Point point)
    {
        return axes.valueAt(point);
    }

    public final Component getMinField()
    {
        return minField;
    }

    public final Component getMaxField()
    {
        return maxField;
    }

    public final Component getDeltaField()
    {
        return deltaField;
    }

    /**
     * Re-reads only the field that fired, passing the current value as the fallback to
     * getDoubleOr. Fields are rewritten only when validateRange reports a repair; otherwise the
     * user's text stays as typed. The parent is notified after every handled edit, whether or not
     * anything was repaired.
     */
    protected void onComponentChanged(Object source)
    {
        // Skips events that arrive before initialize finishes and events raised while setRange is
        // writing the fields.
        if(!initialized)
            return;
        if(source == minField)
        {
            minValue = minField.getDoubleOr(minValue);
            // Example: typing 8 in the minimum field while the maximum is 5 makes validateRange
            // swap the pair to 5..8 and return true. setRange then writes both fields so the
            // display shows the swap.
            if(validateRange())
            {
                setRange(minValue, maxValue);
            }
            parent.notifyParent();
            return;
        }
        if(source == maxField)
        {
            maxValue = maxField.getDoubleOr(maxValue);
            if(validateRange())
            {
                setRange(minValue, maxValue);
            }
            parent.notifyParent();
            return;
        }
        if(source == deltaField)
        {
            // Example: a step of -0.2 becomes 0.2. A step of 0 becomes a hundredth of max − min.
            // In either case only the step field is rewritten.
            deltaValue = deltaField.getDoubleOr(deltaValue);
            if(validateRange())
            {
                deltaField.setValue(deltaValue);
            }
            parent.notifyParent();
        }
    }

    /**
     * Each factory maps a plot type to a subclass, and some subclasses are shared: createQ and
     * createDf both build LinearBound, and createChi and createW both build SliderBase.
     */
    public static ParameterControl createQ(dataFrame dataframe, LogWindowBase logwindowbase)
    {
        return new LinearBound(dataframe, logwindowbase);
    }

    public static ParameterControl createQSquared(dataFrame dataframe, LogWindowBase logwindowbase)
    {
        return new SquaredBound(dataframe, logwindowbase);
    }

    public static ParameterControl createTwoTheta(dataFrame dataframe, LogWindowBase logwindowbase)
    {
        return new TwoThetaSlider(dataframe, logwindowbase);
    }

    public static ParameterControl createChi(dataFrame dataframe, LogWindowBase logwindowbase)
    {
        return new SliderBase(dataframe, logwindowbase);
    }

    public static ParameterControl createEllipse(dataFrame dataframe, LogWindowBase logwindowbase)
    {
        return new AngularRangeControl(dataframe, logwindowbase);
    }

    public static ParameterControl createChi360(dataFrame dataframe, LogWindowBase logwindowbase)
    {
        return new ChiSlider(dataframe, logwindowbase);
    }

    public static ParameterControl createQx(dataFrame dataframe, LogWindowBase logwindowbase)
    {
        return new QxRangeControl(dataframe, logwindowbase);
    }

    public static ParameterControl createQy(dataFrame dataframe, LogWindowBase logwindowbase)
    {
        return new QyRangeControl(dataframe, logwindowbase);
    }

    public static ParameterControl createLineX(dataFrame dataframe, LogWindowBase logwindowbase)
    {
        return new XPixelRangeSetting(dataframe, logwindowbase);
    }

    public static ParameterControl createLineY(dataFrame dataframe, LogWindowBase logwindowbase)
    {
        return new YPixelRangeSetting(dataframe, logwindowbase);
    }

    public static ParameterControl createDf(dataFrame dataframe, LogWindowBase logwindowbase)
    {
        return new LinearBound(dataframe, logwindowbase);
    }

    public static ParameterControl createW(dataFrame dataframe, LogWindowBase logwindowbase)
    {
        return new SliderBase(dataframe, logwindowbase);
    }

    /**
     * Keeps the magnitude and replaces anything smaller than 1e-10, zero included, with 1.
     * Example: -0.5 becomes 0.5, and 0 becomes 1.
     */
    public final void setScale(double value)
    {
        if(value < 0.0D)
            value = -value;
        if(value < 1e-10D)
            value = 1.0D;
        scale = value;
    }

    public double valueAtPoint2D(Point2D point2d)
    {
        return 0.0D;
    }

    /**
     * Reuses the single scratchPoint instead of allocating one. The Point2D handed to
     * valueAtPoint2D is overwritten by the next call and must not be kept.
     */
    public final double valueAtPoint(Point point)
    {
        scratchPoint.setLocation(point.x, point.y);
        return valueAtPoint2D(scratchPoint);
    }

    public void updateFrom(MarkerSet markerset)
    {
    }

    /**
     * Both steps come from the session's value range, which is also written into the shared range
     * field. Example: a range of 5 gives a major step of 0.5 and a minor step of 0.05.
     */
    protected final void updateSteps(dataFrame dataframe)
    {
        range = dataframe.getSqData().getValueRange();
        majorStep = range / 10D;
        minorStep = range / 100D;
    }

    /**
     * Overwrites the same range field as updateSteps. Example: a range of 6 gives a label step of
     * 2.
     */
    protected final void updateLabelStep(dataFrame dataframe)
    {
        range = dataframe.getSqData().getValueRange();
        labelStep = range / 3D;
    }

    /**
     * Rounds to the nearest integer, then clamps to [0, size]. The upper bound is size itself, not
     * size − 1. Example with size 100: 3.6 gives 4, -2 gives 0, and 150 gives 100.
     */
    protected final int toIndex(double value)
    {
        int i = (int)Math.round(value);
        if(i < 0)
            i = 0;
        else
        if(i > axes.getSize())
            i = axes.getSize();
        return i;
    }

    public int getPointCount()
    {
        return axes.getSize();
    }

    public int getGridCount()
    {
        return 0;
    }

    public int getAxisSize()
    {
        return axes.getSize();
    }

    public int getOffset()
    {
        return 0;
    }

    protected final double[] sampleY(double x0, double x1, double y0, double y1)
    {
        Point2D points[] = samplePoints(x0, x1, y0, y1);
        double values[] = new double[points.length];
        for(int i = 0; i < points.length; i++)
            values[i] = points[i].getY();
        return values;
    }

    protected final double[] sampleX(double x0, double x1, double y0, double y1)
    {
        Point2D points[] = samplePoints(x0, x1, y0, y1);
        double values[] = new double[points.length];
        for(int i = 0; i < points.length; i++)
            values[i] = points[i].getX();
        return values;
    }

    // Maps the border of the pixel rectangle to points; unused slots get the centre point
    private Point2D[] samplePoints(double x0, double x1, double y0, double y1)
    {
        // Orders both coordinate pairs so the two loops below always run upward.
        double swap;
        if(x0 > x1)
        {
            swap = x0;
            x0 = x1;
            x1 = swap;
        }
        if(y0 > y1)
        {
            swap = y0;
            y0 = y1;
            y1 = swap;
        }
        double stepX;
        double stepY;
        // Each side is split into 20 steps. For a zero-width side the step is nudged to 1e-10, so
        // the division in the count below stays finite and the loop still advances.
        if(Math.abs(stepX = (x1 - x0) / 20D) < 1e-10D)
            stepX += 1e-10D;
        if(Math.abs(stepY = (y1 - y0) / 20D) < 1e-10D)
            stepY += 1e-10D;
        int count;
        // The count allows 2·(2 + 20 + 20) = 84 slots for any rectangle. Each loop stores two
        // points per pass over about 20 passes. The extra 2 per side absorb one more pass caused
        // by floating-point rounding. Example: a 10×4 rectangle has steps 0.5 and 0.2 and fills
        // about 80 slots from the loops.
        Point2D points[] = new Point2D[count = (int) (2D * (2D + (x1 - x0) / stepX + (y1 - y0) / stepY))];
        int j = 0;
        // Each pass stores the bottom and top edge at this x. Results are copied into new
        // Point2D.Double objects, so the array holds its own points.
        for(double x = x0; x < x1; )
        {
            Point2D point = axes.pixelToPoint(x, y0);
            points[j++] = new Point2D.Double(point.getX(), point.getY());
            point = axes.pixelToPoint(x, y1);
            points[j++] = new Point2D.Double(point.getX(), point.getY());
            x += stepX;
        }

        for(double y = y0; y < y1; )
        {
            Point2D point = axes.pixelToPoint(x0, y);
            points[j++] = new Point2D.Double(point.getX(), point.getY());
            point = axes.pixelToPoint(x1, y);
            points[j++] = new Point2D.Double(point.getX(), point.getY());
            y += stepY;
        }

        // Fills the slots the loops did not reach with the rectangle's centre, so no entry is left
        // null.
        for(; j < count; j++)
            points[j] = axes.pixelToPoint((x0 + x1) / 2D, (y0 + y1) / 2D);

        return points;
    }

    /**
     * The direction runs from (x0,y0) to (x1,y1). When the two points coincide, the squared length
     * is set to 1e-10 instead of 0, so the division in computeProjection stays finite and gives
     * param 0.
     */
    public final void setOrigin(double x0, double y0, double x1, double y1)
    {
        originX = x0;
        originY = y0;
        dirX = x1 - originX;
        dirY = y1 - originY;
        dirLengthSq = dirX * dirX + dirY * dirY;
        if(dirLengthSq <= 0.0D)
            dirLengthSq = 1e-10D;
    }

    protected final double parameterAt(Point2D point2d)
    {
        computeProjection(point2d);
        return param;
    }

    /**
     * Perpendicular distance by Pythagoras: take distSq and subtract the squared distance along
     * the line (param² × dirLengthSq). Rounding can push the result slightly below zero, so it is
     * clamped to 0. Example: origin (0,0), second point (2,0), point (1,1) gives 2 − 0.25 × 4 = 1,
     * so the distance is 1.
     */
    protected final double distanceTo(Point2D point2d)
    {
        computeProjection(point2d);
        double distance;
        if((distance = distSq - param * param * dirLengthSq) < 0.0D)
            distance = 0.0D;
        else
            distance = Math.sqrt(distance);
        return distance;
    }

    public final double getMinValue()
    {
        return minValue;
    }

    public final void setCursor(double x, double y)
    {
        cursorX = x;
        cursorY = y;
    }

    public final double getCursorX()
    {
        return cursorX;
    }

    public final double getCursorY()
    {
        return cursorY;
    }

    public final double getMaxValue()
    {
        return maxValue;
    }

    /**
     * Same as setMinValue: stores the maximum without validation and rewrites all three fields.
     */
    public void setMaxValue(double value)
    {
        maxValue = value;
        setRange(minValue, maxValue);
    }

    public final double getDeltaValue()
    {
        return deltaValue;
    }

    /**
     * Stores the step without validation and writes only the step field. It does not clear
     * initialized the way setRange does.
     */
    public void setDeltaValue(double value)
    {
        deltaValue = value;
        deltaField.setValue(deltaValue);
    }

    /**
     * Repairs the values in place and returns true if anything changed. An inverted pair is
     * swapped first, so a zero step is then derived from the corrected span. Example: min 0, max
     * 50, step 0 gives a step of 0.5. When min equals max, a zero step stays 0.
     */
    private boolean validateRange()
    {
        boolean flag = false;
        if(maxValue < minValue)
        {
            flag = true;
            double oldMax = maxValue;
            maxValue = minValue;
            minValue = oldMax;
        }
        if(deltaValue < 0.0D)
        {
            flag = true;
            deltaValue = -deltaValue;
        } else
        if(deltaValue == 0.0D)
        {
            flag = true;
            deltaValue = (maxValue - minValue) / 100D;
        }
        return flag;
    }

    /**
     * Writes all three fields, including the current step, without validating anything.
     * initialized is false for the duration, which stops the writes from re-entering
     * onComponentChanged.
     */
    public final void setRange(double min, double max)
    {
        minValue = min;
        maxValue = max;
        initialized = false;
        minField.setValue(minValue);
        maxField.setValue(maxValue);
        deltaField.setValue(deltaValue);
        initialized = true;
    }

    /**
     * Example: bounds {0, 10} give the range 3..6, a step of 0.1 and a scale of 10.
     */
    public final void setRangeFromArray(double bounds[])
    {
        setRangeFromData(bounds, 0.3D, 0.6D, 100D);
    }

    /**
     * bounds needs at least two entries and is not reordered. The step is always span/100.
     * Example: {10, 0} gives span −10, range 7..4, step −0.1, and a scale of 10 after setScale
     * takes the magnitude.
     */
    public final void setRangeFromData(double bounds[], double lowFraction, double highFraction, double divisions)
    {
        double span = bounds[1] - bounds[0];
        setRange(bounds[0] + lowFraction * span, bounds[0] + highFraction * span);
        setDeltaValue(span / 100D);
        setScale(span);
    }

    public final boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Starts at -1e30, so an empty array returns -1e30. NaN entries never win the comparison.
     */
    protected static double maxOf(double values[])
    {
        double max = -1e+030D;
        for(int i = 0; i < values.length; i++)
            if(values[i] > max)
                max = values[i];

        return max;
    }

    /**
     * Starts at 1e30, so an empty array returns 1e30.
     */
    protected static double minOf(double values[])
    {
        double min = 1e+030D;
        for(int i = 0; i < values.length; i++)
            if(values[i] < min)
                min = values[i];

        return min;
    }

    protected final double[] sampleXValues(double start, double end)
    {
        // Uses the session's rotation range as the angle pair, which must have at least two
        // entries. Returns the x of all 160 points: 80 at start, then 80 at end.
        Point2D points[] = samplePointsInRange(start, end, axes.getRotationRange());
        double values[] = new double[160];
        for(int i = 0; i < 160; i++)
            values[i] = points[i].getX();

        return values;
    }

    /**
     * Same as sampleXValues, but the caller supplies the angle pair.
     */
    protected final double[] sampleXInRange(double start, double end, double angleStart, double angleEnd)
    {
        double angles[] = {
            angleStart, angleEnd
        };
        Point2D points[] = samplePointsInRange(start, end, angles);
        double values[] = new double[160];
        for(int i = 0; i < 160; i++)
            values[i] = points[i].getX();

        return values;
    }

    protected final double[] sampleYValues(double start, double end)
    {
        Point2D points[] = samplePointsInRange(start, end, axes.getRotationRange());
        double values[] = new double[160];
        for(int i = 0; i < 160; i++)
            values[i] = points[i].getY();

        return values;
    }

    protected final double[] sampleYInRange(double start, double end, double angleStart, double angleEnd)
    {
        double angles[] = {
            angleStart, angleEnd
        };
        Point2D points[] = samplePointsInRange(start, end, angles);
        double values[] = new double[160];
        for(int i = 0; i < 160; i++)
            values[i] = points[i].getY();

        return values;
    }

    // 80 points along each of the two boundaries: first 80 at start, next 80 at end
    private Point2D[] samplePointsInRange(double start, double end, double angles[])
    {
        Point2D points[] = new Point2D.Double[160];
        // The range is divided into 79 intervals so that the 80 samples include both ends. i = 0
        // lands on angles[0] and i = 79 on angles[1].
        double angleStep = (angles[1] - angles[0]) / 79D;
        double span = end - start;
        for(int i = 0; i < 80; i++)
        {
            // j = 0 samples at start and j = 1 at start + span, which is end. Each result is
            // cloned so every slot owns its own point.
            for(int j = 0; j < 2; j++)
                points[i + j * 80] = (Point2D)axes.polarToPoint(
                		start + span * (double)j, angles[0] + angleStep * (double)i).clone();

        }

        return points;
    }

    public final void setLinkedControl(ParameterControl parametercontrol)
    {
        linkedControl = parametercontrol;
    }

    /**
     * Runs only once, guarded by the disposed flag. It detaches this control from the three fields
     * so they stop calling back, then drops its references. The null checks cover a control that
     * was never initialized.
     */
    public final void dispose()
    {
        if(disposed)
            return;
        disposed = true;
        if(minField != null)
        {
            minField.removeActionListener(this);
            minField.removeFocusListener(this);
        }
        if(maxField != null)
        {
            maxField.removeActionListener(this);
            maxField.removeFocusListener(this);
        }
        if(deltaField != null)
        {
            deltaField.removeActionListener(this);
            deltaField.removeFocusListener(this);
        }
        linkedControl = null;
        parent = null;
        frame = null;
        axes = null;
        name = null;
    }

    @Override
    protected void finalize()
    {
        dispose();
    }

    private LogWindowBase parent;
    protected dataFrame frame;
    /**
     * Session that supplies the point count, value range, and pixel and polar conversions. It
     * becomes null after dispose.
     */
    protected WaxsSession axes;
    StyledLabel nameLabel;
    StyledLabel deltaLabel;
    StyledLabel minLabel;
    StyledLabel maxLabel;
    protected FormattedNumberField minField;
    protected FormattedNumberField maxField;
    private FormattedNumberField deltaField;
    String label;
    String name;
    double scale;
    /**
     * False until initialize completes, and false again while setRange writes the fields.
     * onComponentChanged acts only when it is true.
     */
    private boolean initialized;
    protected double minValue;
    protected double maxValue;
    private double deltaValue;
    private double cursorX;
    private double cursorY;
    protected static String maxText = "Max";
    protected static String deltaText = "Delta";
    protected static String setMinText = "Set Minimum Value";
    protected static String setMaxText = "Set Maximum Value";
    protected static String setIncrementText = "Set Increment";
    protected double range;
    protected double majorStep;
    protected double minorStep;
    protected double labelStep;
    private Point2D scratchPoint;
    /**
     * The static block reads the *_TYPE constants from this array by position, so reordering the
     * array changes what each constant holds.
     */
    public static final String CHOICES[] = {
        "Q", "Q^2", "ELLIPSE", "CHI", "CHI360", "TTHETA", "QX", "QY", "LINEX", "LINEY"
    };
    public static final String Q_TYPE;
    public static final String Q2_TYPE;
    public static final String ELLIPSE_TYPE;
    public static final String CHI_TYPE;
    public static final String CHI360_TYPE;
    public static final String TTHETA_TYPE;
    public static final String QX_TYPE;
    public static final String QY_TYPE;
    public static final String LINEX_TYPE;
    public static final String LINEY_TYPE;
    public static final String Q_ALIAS;
    public static final String Q2_ALIAS;
    public static final String Q_SQUARED;
    public static final String ID_TTHETA_TYPE;
    public static final String ID_CHI_TYPE;
    protected boolean enabled;
    protected ParameterControl linkedControl;
    /**
     * At least 2 once initialize has run.
     */
    protected double gridLines;
    protected boolean selected;
    /**
     * Origin, direction and the latest projection results. They are shared by computeProjection,
     * parameterAt and distanceTo, and each projection overwrites the previous results.
     */
    private double originX;
    private double originY;
    private double dirX;
    private double dirY;
    private double dirLengthSq;
    private double distSq;
    private double dotProduct;
    private double param;
    private boolean disposed;

    /**
     * Each *_TYPE constant takes its entry from CHOICES by index. The aliases point at the same
     * strings; ID_CHI_TYPE, for example, equals the CHI360 entry.
     */
    static
    {
        Q_TYPE = CHOICES[0];
        Q2_TYPE = CHOICES[1];
        ELLIPSE_TYPE = CHOICES[2];
        CHI_TYPE = CHOICES[3];
        CHI360_TYPE = CHOICES[4];
        TTHETA_TYPE = CHOICES[5];
        QX_TYPE = CHOICES[6];
        QY_TYPE = CHOICES[7];
        LINEX_TYPE = CHOICES[8];
        LINEY_TYPE = CHOICES[9];
        Q_ALIAS = Q_TYPE;
        Q2_ALIAS = Q2_TYPE;
        Q_SQUARED = Q2_ALIAS;
        ID_TTHETA_TYPE = TTHETA_TYPE;
        ID_CHI_TYPE = CHI360_TYPE;
    }
}
