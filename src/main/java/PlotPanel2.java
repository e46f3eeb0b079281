/*
 * Renders a Swing plot of binned intensity data with an optional fitted model, a residual strip
 * below it, component curves, Bragg peak lines and a draggable cursor. refreshPlot is the main
 * pipeline. It turns the fit bins into per-point intensity, weight and error, and applies power
 * and angle scalings. It then computes axis ranges and log transforms, copies the points into the
 * display buffer and calls updateGeometry, which rebuilds the axes and the GeneralPaths that paint
 * strokes. Painting is flagged by the painting field, which repaintPlot and waitWhileBusy read.
 * The mouse listeners only record press, drag and release state; handleMouseUpdate later moves the
 * selected control points and triggers fit updates through the owner.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public final class PlotPanel2 extends ImagePanel2 implements MouseListener, MouseMotionListener
{

    // : Fonts
    private Font plotFont;
    /**
     * Assigned once in the constructor; neither updateFonts nor setFontFace changes it, so it
     * stays the medium plain font.
     */
    Font defaultFont;
    private Font smallFont;
    private Font metricsFont;
    private Font labelFont;
    /**
     * Mirror plotFont's family and point size; updateFontInfo refreshes them after each font
     * change.
     */
    String fontFamily;
    int fontSize;
    /**
     * labelHeight and readoutX measure with this, so every layout offset derived from them follows
     * plotFont; updateMetrics must run after plotFont changes or the layout keeps using the old
     * size.
     */
    private FontMetrics plotMetrics;
    private FontMetrics labelMetrics;

    // : Control states
    boolean dataLoaded;
    /**
     * Selects how refreshPlot derives intensities: true rebuilds them from the bin sums of a fit
     * or histogram, false (set by loadExternalData) restores them from each point's baseIntensity.
     */
    boolean fitEnabled;

    // : Geometry
    private double panelWidth;
    private double panelHeight;
    /**
     * Vertical space shared by the main plot and, when showFit is on, the residual strip;
     * setPlotBounds splits it 80/20 in that case.
     */
    private double plotBottomY;
    private double plotLeft;
    /**
     * plotTop is the screen y of the main plot's lower edge, and plotHeight is negative, so the
     * upper edge is plotTop + plotHeight. Example: panel height 400, margin 60 and labelHeight 20
     * on a non-Mac give plotBottomY 235, plotTop 295 and plotHeight -235, so the plot spans y 60
     * to 295.
     */
    private double plotTop;
    private double plotWidth;
    private double plotHeight;
    /**
     * The residual strip runs from yOffsetTop upward by the negative yOffsetBottom; without a fit
     * it is zero and yOffsetTop equals plotTop, so the x-axis labels sit directly under the main
     * plot.
     */
    private double yOffsetBottom;
    private double yOffsetTop;
    /**
     * Static, so every construction overwrites it for all panels: 20 px when the owner reports a
     * Mac, 60 px otherwise.
     */
    private static double marginSize;

    // : Fit / data points
    private FitPoint fitPoints[];
    /**
     * Display copy of the points, preallocated with 10000 FitPoint objects that refreshPlot fills
     * through copyFrom; fitPoints is the working array it reads from, taken from plotData or from
     * a histogram's bins.
     */
    private FitPoint dataPoints[];
    DataSet plotData;
    /**
     * Point count that the series, fit, residual and error-bar paths were last sized for;
     * updateGeometry reallocates them only when plotSettings.pointCount exceeds it.
     */
    private int dataCapacity;
    /**
     * Number of valid entries in dataPoints; drawPlot draws nothing below 2, and findFitValue and
     * the cursor readout search only this far.
     */
    int pointCount;

    // : Axis components
    CrystalSliderWrapper yAxis;
    /**
     * Rebuilt by updateGeometry(true) from the plot ranges and the current geometry; the main y
     * axis is left as it is while a drag is in progress.
     */
    CrystalSliderWrapper xAxis;
    private CrystalSliderWrapper y2Axis;

    // : Formatters
    private NumberFormatter valueFormatter;
    private NumberFormatter rangeFormatter;

    // : Cursor display
    boolean cursorVisible;
    /**
     * Background grid mode: 0 draws none, 1 one line per major tick, and 2 also the subdivisions,
     * because updateGeometry passes lineStyle == 2 as the flag that makes traceTick step through
     * maxTickIndex sub-positions.
     */
    int lineStyle;
    boolean showLabels;

    // : Control points
    private ControlPoint cursor;

    // : Paths
    private int maxPathSize;
    /**
     * linePath holds the frame with its tick marks and stylePath the grid; both start at
     * maxPathSize capacity and are replaced with larger ones when the tick count needs more room.
     */
    private GeneralPath linePath;
    private GeneralPath stylePath;
    private GeneralPath seriesPath;
    private GeneralPath errorBarPath;
    private GeneralPath fitPath;
    private GeneralPath residualPath;
    private GeneralPath upperPath;

    // : Rectangles
    private Rectangle plotBounds;
    /**
     * plotArea is the main plot rectangle in screen coordinates, used to bound cursor drawing and
     * to accept drag targets; fullBounds covers the whole panel and is filled as the background.
     */
    private Rectangle plotArea;
    private Rectangle fullBounds;

    // : Scaling / axis modes
    boolean logX;
    /**
     * logX and logY copy the log flags from plotData during refreshPlot; the cursor readout and
     * the tick and frame drawing read these copies.
     */
    private boolean logY;
    boolean showFit;

    // : Display parameters
    double lineOffset;
    /**
     * powerExponent multiplies each intensity by x raised to it in refreshPlot; weightA and
     * weightB form the divisor weightA + weightB·cos²(2θ), applied when either differs from its
     * default of 1 or 0.
     */
    int powerExponent;
    double weightA;
    double weightB;
    /**
     * Multiply intensities by sin θ and by sin 2θ respectively, with 2θ taken from each point's
     * twoTheta.
     */
    boolean useSinHalf;
    boolean useSinFull;

    // : Components / utilities
    ProgressBar fitResult;
    private SafeLog logScale;

    // : Diffraction lines
    Object lines[];
    /**
     * File name shown in the frame title and returned by getDataSource; set from the session file
     * in runFit or by the caller in loadExternalData.
     */
    private String dataSource;
    /**
     * Copied in setLines and written verbatim into the file that saveLines produces.
     */
    private String linesNote;

    // : Plot settings
    PlotParameters plotSettings;
    /**
     * Marker shape stamped at each data point; drawCurves sets its radius on every paint.
     */
    SymbolShape plotRenderer;

    // : Drawing attributes
    float lineWidth;

    // : Color selection
    public static final String colorNames[] = {
        "Gray", "Red", "Green", "Blue", "Orange", "Cyan", "Magenta"
    };
    /**
     * Index into colorNames that picks the grid color in drawStyledLine; values outside 1 to 6
     * fall to the default branch.
     */
    int colorIndex;

    // : Strings
    private String averageLabel;

    // : Mouse interaction
    private boolean dragMode;

    /**
     * Latest drag position, written by mouseDragged and consumed and cleared by handleMouseUpdate.
     */
    private Point dragPoint;

    /**
     * Hand mouse events to handleMouseUpdate: the listeners set mouseReleased and dragPending, and
     * updateQueued records that a drag moved points, so the release can trigger a fit update.
     */
    private boolean mouseReleased;
    private boolean dragPending;
    private boolean updateQueued;

    // : Status message
    String cursorLabel;

    /**
     * -90 degrees, so rotated text reads from bottom to top along the vertical axes and the peak
     * lines.
     */
    private double labelAngle;

    // : Export
    private ExportOptions exporter;

    // : State flags
    private boolean painting;

    // : Drawing index
    private int lineIndex;

    /**
     * hasFit gates refreshPlot and getPlotData; busy is true while refreshPlot runs, so
     * mouseDragged ignores input and getPlotData returns null.
     */
    boolean hasFit;
    private boolean busy;
    /**
     * Records whether the previous setLines call passed null, so that consecutive null calls skip
     * the repaint.
     */
    private boolean firstSet;
    /**
     * Makes cleanup run its body only once.
     */
    private boolean disposed;

    // : Initialization
    public PlotPanel2(dataFrame owner, JFrame frame, int x, int y, int width,
                      int height
    )
    {
        // Fields are assigned before the listeners and geometry because later steps read them;
        // updateFonts must come before fitToWindow because setPlotBounds measures labelHeight with
        // plotMetrics.
        this.plotFont = FontSet.plainFontMedium;
        this.defaultFont = FontSet.plainFontMedium;
        this.smallFont = FontSet.plainFontSmall;
        this.metricsFont = FontSet.plainFontMedium;
        this.labelFont = FontSet.plainFontLarge;
        this.dataLoaded = false;
        this.fitEnabled = true;
        // The display buffer and its capacity share the 10000 size that getMaxPoints reports.
        this.dataPoints = new FitPoint[10000];
        this.plotData = null;
        this.dataCapacity = 10000;
        this.pointCount = 0;
        this.valueFormatter = new NumberFormatter(4);
        this.rangeFormatter = new NumberFormatter(2);
        new NumberFormatter(new Locale("en_us"), 4, -10D, 10D);
        new NumberFormatter(new Locale("en_us"), 0, -10D, 10D);
        this.cursorVisible = true;
        this.lineStyle = 0;
        this.showLabels = true;
        this.maxPathSize = 80;
        // The first GeneralPath argument 0 is the even-odd winding rule and the second only an
        // initial capacity; the paths still grow when more points are appended.
        this.linePath = new GeneralPath(0, this.maxPathSize);
        this.stylePath = new GeneralPath(0, this.maxPathSize);
        this.seriesPath = new GeneralPath(0, 20000);
        this.errorBarPath = new GeneralPath(0, 60000);
        this.fitPath = new GeneralPath(0, 20000);
        this.residualPath = new GeneralPath(0, 0x30d40);
        this.upperPath = new GeneralPath(0, 20000);
        this.logX = false;
        this.logY = false;
        this.showFit = false;
        this.lineOffset = 0.0D;
        this.powerExponent = 0;
        this.weightA = 1.0D;
        this.weightB = 0.0D;
        this.useSinHalf = false;
        this.useSinFull = false;
        this.logScale = new SafeLog();
        this.lineWidth = 1.0F;
        this.colorIndex = 0;
        this.dragMode = false;
        this.dragPoint = null;
        this.mouseReleased = false;
        this.dragPending = false;
        this.updateQueued = false;
        this.labelAngle = Math.toRadians(-90D);
        this.painting = false;
        this.lineIndex = 0;
        this.hasFit = false;
        this.busy = false;
        this.firstSet = true;
        this.disposed = false;
        this.owner = owner;
        this.frame = frame;
        // Sets the shared static margin by platform before any geometry is computed from it.
        if (this.owner.isMac())
        {
            marginSize = 20D;
        } else
        {
            marginSize = 60D;
        }
        this.plotSettings = new PlotParameters();
        // A provisional size; fitToWindow replaces it with the frame's bounds a few steps later.
        setBounds(0, 0, 1000, 400);
        // initData runs while cursor is still null, so its addCursor call adds nothing;
        // setPlotBounds, reached through fitToWindow, creates the cursor and registers it.
        initData();
        // Listening on the glass pane lets a click anywhere on the frame bring it forward, as
        // handled in mousePressed and mouseClicked.
        this.frame.getGlassPane().addMouseListener(this);
        addMouseListener(this);
        addMouseMotionListener(this);
        updateFonts();
        this.labelMetrics = getFontMetrics(this.metricsFont);
        this.plotMetrics = getFontMetrics(this.plotFont);
        fitToWindow();
        // Fills every slot so refreshPlot can copyFrom into existing objects rather than
        // allocating during a refresh.
        for (int i = 0; i < 10000; i++)
        {
            this.dataPoints[i] = new FitPoint();
        }

        // Starts with the marker type at index 0.
        this.plotRenderer = MarkerTypes.typeAt(0);
        initImagePanel();
        repaintPlot();
    }

    /**
     * Replaces plotData with an empty DataSet of 10000 points and re-registers the current cursor
     * in its control-point list, so the cursor keeps working after the data set is swapped.
     */
    private void initData()
    {
        plotData = new DataSet(10000);
        addCursor();
    }

    /**
     * Restores the default fonts and recreates the exporter, then forces space-delimited output
     * and the first format choice in the shared ExportOptions settings, overriding the delimiter
     * that a first getExporter call loads.
     */
    public final void resetPlot()
    {
        updateFonts();
        getExporter();
        ExportOptions.setDelimiter("SPACE");
        ExportOptions.formatBox.setSelectedIndex(0);
    }

    /**
     * Updates all fonts to their default values.
     */
    private void updateFonts()
    {
        plotFont = FontSet.plainFontMedium;
        smallFont = FontSet.plainFontSmall;
        metricsFont = FontSet.plainFontMedium;
        labelFont = FontSet.plainFontLarge;
        updateFontInfo();
        updateMetrics();
    }

    /**
     * Captures current font family / size info.
     */
    private void updateFontInfo()
    {
        fontFamily = plotFont.getFamily();
        fontSize = plotFont.getSize();
    }

    /**
     * Applies a custom font family + size across the plot UI.
     */
    public final void setFontFace(String name, int size)
    {
        Font largeFont = new Font(name, 0, size);
        Font smallFont = new Font(name, 0, size - 2);
        Font metricsFont = new Font(name, 0, size);
        plotFont = largeFont;
        this.smallFont = smallFont;
        this.metricsFont = metricsFont;
        updateFontInfo();
        updateMetrics();
    }

    /**
     * Ensures font metrics match the new fonts.
     */
    private void updateMetrics()
    {
        labelMetrics = getFontMetrics(metricsFont);
        plotMetrics = getFontMetrics(plotFont);
    }

    /**
     * Repaints directly on the EDT, otherwise schedules a repaint; skipped while painting.
     */
    public final void repaintPlot()
    {
        // A repaint requested while drawPlot is running is dropped rather than queued, so changes
        // made during painting appear only with the next repaint.
        if (painting)
        {
            return;
        }

        if (EventQueue.isDispatchThread())
        {
            repaint();
        } else
        {
            // Off the event thread, RepaintTask is posted there, so the repaint request itself is
            // made on the event thread.
            SwingUtilities.invokeLater(new RepaintTask(this));
        }
    }

    /**
     * Sets panel bounds using frame size and applies geometry.
     */
    public final void fitToWindow()
    {
        Rectangle bounds = frame.getBounds();
        setPlotBounds(0, 0, bounds.getWidth(), bounds.getHeight());
    }

    /**
     * Sets plot bounds manually and rebuilds geometry.
     */
    public final void setPlotBounds(int x, int y, double width, double height)
    {
        int left = x;
        int top = y;
        panelWidth = width;
        imageWidth = (int) width;
        panelHeight = height;
        imageHeight = (int) height;
        plotBounds = new Rectangle(left, top, imageWidth, imageHeight);
        setBounds(plotBounds);
        // Reserves the margin, room for two and a half label heights and 30 px for the x-axis
        // labels and title; non-Mac platforms give up 25 px more.
        plotBottomY = (panelHeight - marginSize) - (30D + 2.5D * labelHeight());
        if (!owner.isMac())
        {
            plotBottomY -= 25D;
        }
        double d3;
        double d4;
        // With a fit, 80% of the height goes to the main plot and 20% to the residual strip
        // beneath it. Example: plotBottomY 235 gives d3 188 and d4 47, so the main plot spans y 60
        // to 248 and the strip 248 to 295.
        if (showFit)
        {
            d3 = 0.8D * plotBottomY;
            d4 = 0.2D * plotBottomY;
        } else
        {
            d3 = plotBottomY;
            d4 = 0.0D;
        }
        plotTop = (double) top + d3 + marginSize;
        this.plotHeight = -d3;
        yOffsetTop = plotTop + d4;
        yOffsetBottom = -d4;
        // The left margin leaves room for the rotated tick and axis labels; the right side
        // reserves 30 px plus one label height. Example: width 1000 and labelHeight 20 give
        // plotLeft 60 and plotWidth 890.
        double d5 = 10D + 2.5D * labelHeight();
        this.plotLeft = left + d5;
        plotWidth = (panelWidth - (30D + (double) labelHeight())) - d5;
        // The existing cursor is kept only when it lies strictly inside the new plot rectangle;
        // otherwise a new one is centred in the plot and appended to plotData's control points.
        boolean flag = true;
        if (cursor != null)
        {
            double d6 = cursor.getX();
            double d7 = cursor.getY();
            if (d6 > this.plotLeft && d6 < this.plotLeft + plotWidth && d7 > plotTop + plotHeight && d7 < plotTop)
            {
                flag = false;
            }
        }
        if (flag)
        {
            cursor = new ControlPoint((this.plotLeft + plotWidth / 2D), (plotTop + plotHeight / 2D));
            addCursor();
        }
        // plotHeight is negative, so the rectangle's top is plotTop + plotHeight and its height is
        // -plotHeight.
        plotArea = new Rectangle((int) this.plotLeft, (int) (plotTop + plotHeight), (int) plotWidth,
          (int) (-plotHeight));
        fullBounds = new Rectangle(left, top, (int) panelWidth, (int) panelHeight);
    }

    /**
     * Appends the current cursor to plotData's control-point list, creating a synchronized list
     * first when there is none; a null cursor is ignored. drawCurves, handleMouseUpdate and
     * mousePressed iterate this list.
     */
    private void addCursor()
    {
        if (cursor == null)
        {
            return;
        }
        if (plotData.controlPoints == null)
        {
            plotData.controlPoints = Collections.synchronizedList(new LinkedList());
        }
        plotData.controlPoints.add(cursor);
    }

    /**
     * Normal Swing painting and paintImage both go through drawPlot with the on-screen extras
     * enabled.
     */
    @Override
    public final void paint(Graphics graphics)
    {
        drawPlot((Graphics2D) graphics, false);
    }

    /**
     * Blocks the calling thread, polling every 100 ms, until drawPlot clears painting; an
     * interrupt is swallowed and the polling continues.
     */
    void waitWhileBusy()
    {
        do
        {
            if (!painting)
            {
                break;
            }
            try
            {
                Thread.sleep(100L);
            } catch (InterruptedException interruptedexception)
            {
            }
        } while (true);
    }

    /**
     * Paints the whole plot onto g. forExport omits the white background, the empty-state message,
     * the cursor, its readout and the fit message, leaving the data, axes and info lines. painting
     * is raised for the duration so repaintPlot and waitWhileBusy can see a paint in progress, and
     * each return path clears it.
     */
    public final void drawPlot(Graphics2D g, boolean forExport)
    {
        painting = true;

        // Set default rendering hints
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setStroke(new BasicStroke(this.lineWidth));

        // Fill background if not export
        if (!forExport)
        {
            g.setPaint(Color.white);
            g.fill(fullBounds);
        }

        // Check if data exists
        if (!dataLoaded)
        {
            if (!forExport)
            {
                drawEmptyState(g);
            }
            painting = false;
            return;
        }

        // Check for sufficient points
        if (pointCount < 2)
        {
            painting = false;
            return;
        }

        // Draw main content
        drawMainContent(g, forExport);

        painting = false;
    }

    private void drawEmptyState(Graphics2D g)
    {
        g.setPaint(Color.black);
        g.setFont(labelFont);
        FontMetrics fm = getFontMetrics(labelFont);

        int lineHeight = (int) (1.0D * fm.getHeight());
        String welcomeMessage =
          "Welcome to " + LicenseKey.getAppName() + "     " + LicenseKey.getCopyright();
        int messageWidth = fm.stringWidth(welcomeMessage);
        int messageX = (int) (plotLeft + (panelWidth - messageWidth) / 2.0D);
        int messageY = (int) (panelHeight - marginSize - 1.0D * lineHeight);

        g.drawString(welcomeMessage, messageX, messageY);
    }

    /**
     * Draws in layers: the optional grid under the frame, then the frame with its ticks, the axis
     * labels, the data and fit curves, the peak lines, then text. lineIndex is reset before the
     * text, so the cursor readout and the info lines stack from the first row below the top edge
     * of the plot on each paint.
     */
    private void drawMainContent(Graphics2D g, boolean forExport)
    {
        g.setPaint(Color.black);
        g.setFont(plotFont);

        if (lineStyle != 0)
        {
            drawStyledLine(g);
        }

        // Draw frame
        g.setStroke(new BasicStroke(lineWidth));
        g.setPaint(Color.black);
        g.draw(linePath);

        // Draw axis ticks and labels
        drawAxes(g);

        // Draw curves and fit
        drawCurves(g);

        // Draw diffraction lines
        if (lines != null && lines.length > 0)
        {
            drawPeakLabels(g);
        }

        // Reset info line index
        lineIndex = 0;

        // Draw on-screen content
        if (!forExport)
        {
            drawCursorReadout(g);
            if (cursorVisible)
            {
                // The line width is set again after ControlPoint.draw so the following text and
                // lines use the panel's stroke.
                cursor.draw(g, plotFont, plotArea);
                g.setStroke(new BasicStroke(lineWidth));
            }
            if (showFit)
            {
                drawFitInfo(g);
            }
        }

        // Draw plot info and settings
        if (showLabels)
        {
            g.setPaint(Color.black);
            // Exports use the smaller font for the info lines.
            if (forExport)
            {
                g.setFont(smallFont);
            } else
            {
                g.setFont(plotFont);
            }
            drawInfoLine(g, plotInfoText());
            // The delta and average lines describe histogram binning and are left out for
            // externally loaded data, where fitEnabled is false.
            if (fitEnabled)
            {
                drawInfoLine(g, deltaText());
                drawInfoLine(g, averageText());
            }
        }
    }

    private void drawFitInfo(Graphics2D g)
    {
        int x = (int) (plotLeft + 50D);
        int y = (int) (plotTop + plotHeight + 50D);
        g.setFont(metricsFont);
        if (plotData.errorMessage != null)
        {
            g.setPaint(Color.red);
            g.drawString(plotData.errorMessage, x, y);
        } else if (cursorLabel != null)
        {
            g.setPaint(Color.green);
            g.drawString(cursorLabel, x, y);
        }
    }

    /**
     * Strokes the background grid at half the line width in the chosen color with 50% alpha, so it
     * sits visually behind the data.
     */
    private void drawStyledLine(Graphics2D g)
    {
        float lineStyleWidth = (float) (this.lineWidth / 2.0D);
        g.setStroke(new BasicStroke(lineStyleWidth));

        Color color;
        switch (colorIndex)
        {
            case 1: // Red
                color = Color.red;
                break;

            case 2: // Green
                color = Color.green;
                break;

            case 3: // Blue
                color = Color.blue;
                break;

            case 4: // Orange
                color = new Color(255, 128, 0);
                break;

            case 5: // Cyan
                color = Color.cyan;
                break;

            case 6: // Magenta
                color = Color.magenta;
                break;

            default: // Black
                color = Color.black;
        }

        float alpha = 0.5f;
        // Rebuilds the color with alpha 0.5 from its RGB components scaled to the 0 to 1 range.
        Color transparentColor = new Color(
          (float) (color.getRed() / 255.0D),
          (float) (color.getGreen() / 255.0D),
          (float) (color.getBlue() / 255.0D),
          alpha);
        g.setPaint(transparentColor);
        g.draw(stylePath);
    }

    /**
     * Draws ticks for the main y axis, for the residual axis when a fit is shown (its last tick
     * skipped through tickOffset 1) and for the x axis, then the axis titles; the residual title
     * is the fixed text Res.
     */
    private void drawAxes(Graphics2D g)
    {
        drawAxisTicks(g, yAxis, logY, true, 0);

        if (showFit)
        {
            drawAxisTicks(g, y2Axis, false, true, 1);
        }

        drawAxisTicks(g, xAxis, logX, false, 0);

        drawAxisLabel(g, plotSettings.xLabel, logX, xAxis, false, false);
        drawAxisLabel(g, plotSettings.yLabel, logY, yAxis, false, true);

        if (showFit)
        {
            drawAxisLabel(g, "Res", false, y2Axis, true, true);
        }
    }

    /**
     * Stores the new label and records the change as a script command, with the name in quotes.
     */
    public final void setXAxisName(String name)
    {
        plotSettings.setXLabel(name);
        sendCommand("SETXAXISNAME  \"" + name + "\" ");
    }

    public final void setYAxisName(String name)
    {
        plotSettings.setYLabel(name);
        sendCommand("SETYAXISNAME  \"" + name + "\" ");
    }

    /**
     * Image rendering for the inherited saver takes the same path as on-screen painting.
     */
    @Override
    protected final void paintImage(Graphics graphics, boolean flag)
    {
        drawPlot((Graphics2D) graphics, false);
    }

    /**
     * Draws the point markers, the error bars, the fit-related curves with their control points,
     * and the plain series line, each only under its own condition.
     */
    private void drawCurves(Graphics2D g)
    {
        // lineOffset >= 0 draws a marker per point: a positive value is the marker radius, 0 picks
        // one from the point count (4 up to 20 points, 2.5 up to 200, 1.5 beyond). A negative
        // value skips the markers, and the series is drawn as a line at the end instead.
        if (lineOffset >= 0D)
        {
            double pixelSize;
            if (lineOffset > 0D)
            {
                pixelSize = lineOffset;
            } else if (pointCount <= 20)
            {
                pixelSize = 4D;
            } else if (pointCount <= 200)
            {
                pixelSize = 2.5D;
            } else
            {
                pixelSize = 1.5D;
            }
            // Markers turn red when a fit is shown, so they stand apart from the black model
            // curve.
            if (showFit)
            {
                g.setPaint(Color.red);
            } else
            {
                g.setPaint(Color.black);
            }
            plotRenderer.setRadius(pixelSize);
            // Markers are drawn with a 1 px stroke; the previous width is saved here and restored
            // after the loop.
            float lineWidthBackup = ((BasicStroke) g.getStroke()).getLineWidth();
            g.setStroke(new BasicStroke(1.0F));
            for (int i = 0; i < pointCount; i++)
            {
                // tracePointSeries sets the screen coordinates to -1 for points outside the axes,
                // so those points get no marker.
                if (dataPoints[i].screenX < 0.0D || dataPoints[i].screenY < 0.0D)
                {
                    continue;
                }
                plotRenderer.setPosition(dataPoints[i].screenX, dataPoints[i].screenY);
                plotRenderer.draw(g);
            }

            g.setStroke(new BasicStroke(lineWidthBackup));
        }

        // errorBarPath is rebuilt on every geometry update but stroked only when integrateFlag is
        // set.
        if (plotSettings.integrateFlag)
        {
            g.draw(errorBarPath);
        }

        // Draw fit curves
        g.setPaint(Color.black);
        if (showFit)
        {
            // fitPath holds the residual curve on the y2 axis, residualPath the component curves
            // in blue and upperPath the model on the main axis, as filled in updateGeometry.
            g.draw(fitPath);

            if (plotData.showComponents)
            {
                g.setPaint(Color.blue);
                g.draw(residualPath);
                g.setPaint(Color.black);
            }

            g.draw(upperPath);

            // Active control points are snapped onto the model curve: their stored x is converted
            // to the axis quantity, the model is interpolated there, both values are
            // log-transformed if needed, and the point is moved to that screen position. A
            // concurrent change to the list ends the loop, and the remaining points are skipped
            // for this paint.
            if (plotData.showControlPoints && plotData.controlPoints != null)
            {
                try
                {
                    ListIterator listiterator = plotData.controlPoints.listIterator();
                    while (listiterator.hasNext())
                    {
                        ControlPoint controlpoint;
                        if ((controlpoint = (ControlPoint) listiterator.next()).active)
                        {
                            double x = controlpoint.position.getX();
                            // Points kept in Q are converted to the displayed unit: squared for
                            // the Q² axis, through the session's conversion for 2Theta, unchanged
                            // otherwise; transformX performs the reverse mapping.
                            if (controlpoint.storedInQ)
                            {
                                x = plotSettings.xLabel.equals(ParameterControl.Q_SQUARED) ? x * x
                                  : plotSettings.xLabel.equals("2Theta") ? owner.getSqData().qToTwoTheta(x) : x;
                            }
                            // findFitValue works on unlogged x, so it is called before the log
                            // transform.
                            double y = findFitValue(x);
                            if (plotData.logX)
                            {
                                x = toLogScale(x, 0.0D, false);
                            }
                            double screenX = xAxis.toScreen(x);
                            if (plotData.logY)
                            {
                                y = toLogScale(y, 0.0D, false);
                            }
                            controlpoint.setLocation(screenX, yAxis.toScreen(y));
                            controlpoint.draw(g, plotFont, plotArea);
                        }
                    }
                    g.setPaint(Color.black);
                } catch (ConcurrentModificationException concurrentmodificationexception)
                {
                }
            }
        }

        // The series line is drawn in black without a fit, or in red with a fit when markers are
        // off (negative lineOffset).
        if (!showFit || lineOffset < 0D)
        {
            if (!showFit)
            {
                g.setPaint(Color.black);
            } else
            {
                g.setPaint(Color.red);
            }
            g.draw(seriesPath);
            g.setPaint(Color.black);
        }
    }

    /**
     * Writes the peaks currently inside the x range to a file chosen through the dialog helper and
     * returns a status message for the log. Missing data or a null or empty peak list returns
     * early with a message, as does a cancelled or failed dialog. The file holds a title line, the
     * three info lines, linesNote, a column header and one tab-separated row per peak.
     */
    public final String saveLines(FileDialogHelper filedialoghelper, String s)
    {
        if (!dataLoaded)
        {
            return "No data loaded!";
        }
        String s1 = "No diffraction lines on plot";
        if (lines == null)
        {
            return s1;
        }
        if (lines.length <= 0)
        {
            return s1;
        }
        if (!filedialoghelper
          .saveFileSimple("Saving Lines...", null, s, "_lines.txt"))
        {
            return filedialoghelper.errorMessage;
        }
        String s2 = filedialoghelper.getSelectedFilePath();
        NumberFormatter numberformatter = new NumberFormatter(4);
        try
        {
            FileOutputStream fileoutputstream = new FileOutputStream(s2);
            BufferedOutputStream bufferedoutputstream = new BufferedOutputStream(fileoutputstream);
            bufferedoutputstream
              .write(("Visually index Bragg peaks in " + s2 + "\r\n").getBytes());
            bufferedoutputstream.write((
              plotInfoText() + "\r\n" + deltaText() + "\r\n" + averageText() + "\r\n").getBytes());
            bufferedoutputstream.write(linesNote.getBytes());
            bufferedoutputstream.write("(H K L)      \tQ (A-1)\t2-Theta (deg)\r\n".getBytes());
            for (int i = 0; i < lines.length; i++)
            {
                MillerPeak millerpeak;
                if (xAxis.inRange((millerpeak = (MillerPeak) lines[i]).magnitude))
                {
                    // Pads the Miller label with spaces to 13 characters so the numeric columns
                    // line up: a 7-character label gets 6 spaces, and one of 13 or more gets none.
                    int j = 13 - millerpeak.format().length();
                    String s4 = millerpeak.format();
                    for (int k = 0; k < j; k++)
                    {
                        s4 += " ";
                    }

                    // xComponent then yComponent fill the columns headed Q and 2-Theta.
                    s4 += "\t" + numberformatter.format(millerpeak.xComponent) +
                      "\t" + numberformatter.format(millerpeak.yComponent) + "\r\n";
                    bufferedoutputstream.write(s4.getBytes());
                }
            }

            bufferedoutputstream.flush();
            bufferedoutputstream.close();
            fileoutputstream.close();
        } catch (IOException ioexception)
        {
            return "Error writing datato " + s2;
        } catch (SecurityException securityexception)
        {
            return "No permission to open " + s2;
        }
        s1 = "Lines saved in  " + s2;
        return s1;
    }

    /**
     * Draws a vertical line for each Miller peak within the x range and marks it enabled.
     * Labels are stacked
     * upward when peaks lie within 1.5 label heights of one another, and a label is dropped once
     * the stack would leave the plot top.
     */
    private void drawPeakLabels(Graphics2D g)
    {
        GeneralPath generalpath = new GeneralPath(0, 3 * lines.length);
        g.setPaint(Color.black);
        AffineTransform affinetransform = new AffineTransform();
        // i is the label height used as the crowding threshold. d puts a label's centre three
        // quarters of the way up the plot, since plotHeight is negative. d1 is the shift within
        // the current crowded run, and d2 the x of the last drawn label, starting far left so the
        // first label begins a new run.
        int i = labelHeight();
        double d = 0.75D * plotHeight;
        double d1 = 0.0D;
        double d2 = -100D;
        for (int j = 0; j < lines.length; j++)
        {
            MillerPeak millerpeak;
            (millerpeak = (MillerPeak) lines[j]).enabled = false;
            if (!xAxis.inRange(millerpeak.magnitude))
            {
                continue;
            }
            millerpeak.enabled = true;
            double d3 = xAxis.toScreen(millerpeak.magnitude);
            generalpath.moveTo((float) d3, (float) plotTop);
            generalpath.lineTo((float) d3, (float) (plotTop + plotHeight));
            String s = millerpeak.format();
            int k = plotMetrics.stringWidth(s);
            TextLayout textlayout = new TextLayout(s, plotFont,
              new FontRenderContext(null, false, false));
            // A peak more than 1.5 label heights from the last drawn label starts a new run at the
            // base position. Example: with labelHeight 20, peaks 25 px apart share a run and peaks
            // 35 px apart do not.
            if (d3 - d2 > 1.5D * (double) i)
            {
                d1 = 0.0D;
            }
            double d4;
            // d4 is the offset from plotTop to the label's lower end; the rotated text extends k
            // pixels upward from there. Within a run each drawn label moves down by the previous
            // widths, and a label is drawn only while d4 stays negative, i.e. its end stays above
            // plotTop. Example: plotHeight -235, width 40: d4 is -156.25 for the first label and
            // -116.25 for the next in the run.
            if ((d4 = (d + d1) + (double) k / 2D) < 0D)
            {
                affinetransform.setToIdentity();
                // Shifting left by a third of the label height places the rotated text's glyphs
                // beside the peak line.
                affinetransform.translate(d3 - (double) i / 3D, plotTop + d4);
                affinetransform.rotate(labelAngle);
                g.fill(textlayout.getOutline(affinetransform));
                d1 += k;
                d2 = d3;
            }
        }

        // The peak lines themselves are stroked once at the end, each spanning the full main plot
        // height.
        g.draw(generalpath);
    }

    /**
     * Writes "name = value" on the next readout row, formatted with valueFormatter, and advances
     * the shared lineIndex; nothing happens when the cursor or the labels are hidden.
     */
    private void drawCursorValue(Graphics2D g, String s, double d)
    {
        if (!cursorVisible || !showLabels)
        {
            return;
        }
        g.setFont(plotFont);
        int i = labelHeight();
        int j = readoutX();
        String s1 = s + " = " + valueFormatter.format(d);
        g.drawString(s1, j, (int) (plotTop + plotHeight + (lineIndex + 1.3D) * (double) i));
        lineIndex++;
    }

    /**
     * Converts the cursor's screen position to data values and writes its x and y, then finds the
     * data segment containing the cursor x and writes the linearly interpolated data value.
     * Example: points at x 1 and 2 with plotY 10 and 30 and cursor x 1.5 give 20. Only the first
     * matching segment is written.
     */
    private void drawCursorReadout(Graphics2D g)
    {
        if (!cursorVisible || !showLabels)
        {
            return;
        }
        cursor.updateData(xAxis, yAxis, plotData.logX, plotData.logY);

        ControlPoint cursor;
        double x = (cursor = this.cursor).position.getX();
        drawCursorValue(g, plotSettings.xLabel, x);
        drawCursorValue(g, "Cursor " + plotSettings.yLabel, this.cursor.position.getY());

        // Draw interpolated data value
        for (int i = 0; i < pointCount - 1; i++)
        {
            double d1 = x;
            // A negative cursor x has no logarithm, so on a log x axis no data value is written;
            // otherwise log10 of x is compared with the logged plotX values.
            if (logX && x < 0.0D)
            {
                continue;
            }
            if (logX)
            {
                d1 = Math.log10(x);
            }
            if (d1 < dataPoints[i].plotX || d1 > dataPoints[i + 1].plotX)
            {
                continue;
            }
            try
            {
                double pointY =
                  dataPoints[i].plotY + (dataPoints[i + 1].plotY - dataPoints[i].plotY) *
                    (d1 - dataPoints[i].plotX)
                    / (dataPoints[i + 1].plotX - dataPoints[i].plotX);
                // On a log y axis the interpolation is done in log space and the result raised
                // back to a power of ten.
                if (logY)
                {
                    pointY = Math.pow(10D, pointY);
                }
                drawCursorValue(g, "Data " + plotSettings.yLabel, pointY);
                return;
            } catch (ArithmeticException arithmeticexception)
            {
                return;
            }
        }
    }

    /**
     * Uses the same row placement as drawCursorValue, but draws the text unconditionally and
     * without formatting; its rows continue after the cursor readout.
     */
    private void drawInfoLine(Graphics2D g, String text)
    {
        int i = labelHeight();
        int x = readoutX();
        g.drawString(text, x, (int) (plotTop + plotHeight + (lineIndex + 1.3D) * (double) i));
        lineIndex++;
    }

    /**
     * Describes the plotted x span; deltaText and averageText add the bin step and the summed or
     * averaged range.
     */
    private String plotInfoText()
    {
        return "Plot " + plotSettings.xLabel + " from " + rangeFormatter.format(plotSettings.xMin) + " to " +
          rangeFormatter.format(plotSettings.xMax);
    }

    private String deltaText()
    {
        return "Delta = " + rangeFormatter.format(plotSettings.stepSize);
    }

    /**
     * Prefixes Sum or Average according to plotData.sum, then adds the title and the y limits; the
     * text is also kept in averageLabel, which getExporter passes on.
     */
    private String averageText()
    {
        String s;
        if (plotData.sum)
        {
            s = "Sum ";
        } else
        {
            s = "Average ";
        }
        averageLabel = s + plotSettings.title + " from " + rangeFormatter.format(plotSettings.yMin)
          + " to " + rangeFormatter.format(plotSettings.yMax);
        return averageLabel;
    }

    /**
     * One label row is 1.3 times the plot font height; most layout offsets in this class are
     * multiples of it.
     */
    private int labelHeight()
    {
        return (int) (1.3D * (double) plotMetrics.getHeight());
    }

    /**
     * Right-aligns the readout column by reserving the width of a sample line as wide as the
     * longest expected readout.
     */
    private int readoutX()
    {
        return (int) (plotLeft + plotWidth - plotMetrics.stringWidth("Cursor Intensity (log) = 9.9999E+99   "));
    }

    // : Axis drawing
    private void drawAxisTicks(
      Graphics2D g,
      CrystalSliderWrapper axis,
      boolean isLog,
      boolean leftAxis,
      int tickOffset)
    {
        // Labels the first tickCount - tickOffset ticks of axis: vertical axes get rotated labels
        // left of plotLeft, and the x axis gets horizontal labels below yOffsetTop. On a log axis
        // the tick value is shown raised, in the small font, after the text 10; on a linear axis
        // it is divided by 10 to the axis exponent, which drawAxisLabel shows in the title.
        // Example: exponent 3 and tick value 5000 show as 5.
        AffineTransform affinetransform = new AffineTransform();
        int i = labelHeight();
        // j, the width of the text 10, centres rotated labels on their tick and sets where a
        // raised exponent begins after the base.
        String s = "10";
        int j = plotMetrics.stringWidth(s);
        TextLayout textlayout = new TextLayout(s, plotFont, new FontRenderContext(null, false, false));
        for (int k = 0; k < axis.tickCount - tickOffset; k++)
        {
            String labelA;
            if (isLog)
            {
                labelA = axis.numberFormat.format(axis.tickValue(k, 0));
            } else
            {
                labelA = axis.numberFormat.format(axis.tickValue(k, 0) / Math.pow(10D, axis.exponent));
            }
            String labelB = labelA;
            int labelWidth = plotMetrics.stringWidth(labelB);
            if (leftAxis)
            {
                TextLayout textlayout1 = new TextLayout(labelB, plotFont,
                  new FontRenderContext(null, false, false));
                double d1 = plotLeft - i / 2;
                double d2 = axis.tickPosition(k) + j / 2.0D;
                // A rotated log label is the 10 outline plus the exponent shifted across by i/2.6
                // and along the axis by j, which makes it read as a superscript.
                if (isLog)
                {
                    TextLayout textlayout2 = new TextLayout(labelB, smallFont,
                      new FontRenderContext(null, false, false));
                    affinetransform.setToIdentity();
                    affinetransform.translate(d1, d2);
                    affinetransform.rotate(labelAngle);
                    g.fill(textlayout.getOutline(affinetransform));
                    if (labelB.length() > 0)
                    {
                        affinetransform.setToIdentity();
                        affinetransform.translate(d1 - (double) i / 2.6D, d2 - (double) j);
                        affinetransform.rotate(labelAngle);
                        g.fill(textlayout2.getOutline(affinetransform));
                    }
                } else
                {
                    affinetransform.setToIdentity();
                    affinetransform.translate(d1, d2);
                    affinetransform.rotate(labelAngle);
                    g.fill(textlayout1.getOutline(affinetransform));
                }
            } else
            {
                g.setFont(plotFont);
                if (isLog)
                {
                    double d3 = axis.tickPosition(k) - j / 2;
                    // Horizontal labels hang 3 px below yOffsetTop, so with a fit they fall under
                    // the residual strip, otherwise directly under the main plot.
                    double d5 = (yOffsetTop + 3D) + (double) j;
                    g.drawString(s, (int) d3, (int) d5);
                    if (labelB.length() > 0)
                    {
                        g.setFont(smallFont);
                        g.drawString(labelB, (int) (d3 + j), (int) (d5 - (double) i / 2.6D));
                    }
                } else
                {
                    // Linear labels are centred on their tick by half their own width.
                    double d4 = axis.tickPosition(k) - labelWidth / 2;
                    double d6 = (yOffsetTop + 3D) + (double) i;
                    g.drawString(labelB, (int) d4, (int) d6);
                }
            }
        }
    }

    /**
     * Draws an axis title, adding /10 and the axis exponent raised after it when a linear axis has
     * a non-zero exponent; exponent 3 gives "Intensity /10" followed by a raised 3. flag3 selects
     * a vertical title drawn rotated to the left, centred on the main plot or, with flag2, on the
     * residual strip; otherwise the title is centred under the x axis. Returns the title without
     * the exponent part.
     */
    private String drawAxisLabel(
      Graphics2D g, String text, boolean isLog,
      CrystalSliderWrapper axis, boolean flag2, boolean flag3)
    {
        g.setFont(metricsFont);
        AffineTransform affinetransform = new AffineTransform();
        int i = (int) (1.3D * (double) labelMetrics.getHeight());
        String s2 = "";
        int exponentWidth = 0;
        String s;
        String s3;
        if (isLog)
        {
            s3 = s = text;
        } else
        {
            s = text;
            s2 = axis.exponent == 0.0D ? "" : String.valueOf((int) axis.exponent);
            exponentWidth = plotMetrics.stringWidth(s2);
            s3 = s + (axis.exponent == 0.0D ? "" : " /10");
        }
        int baseWidth = labelMetrics.stringWidth(s3);
        int totalWidth = baseWidth + exponentWidth;

        // totalWidth, including the exponent, is used for centring, so the title and its exponent
        // are centred as one unit.
        if (flag3)
        {
            double d = (plotLeft - 2D * (double) i);
            double d2;
            if (flag2)
            {
                d2 = yOffsetTop + yOffsetBottom / 2D + totalWidth / 2;
            } else
            {
                d2 = plotTop + plotHeight / 2D + totalWidth / 2;
            }
            affinetransform.setToIdentity();
            affinetransform.translate(d, d2);
            affinetransform.rotate(labelAngle);
            g.fill((new TextLayout(s3, metricsFont, new FontRenderContext(null, false, false)))
              .getOutline(affinetransform));
            if (!isLog && s2.length() > 0)
            {
                affinetransform.setToIdentity();
                affinetransform.translate(d - (double) i / 2.6D, d2 - (double) baseWidth);
                affinetransform.rotate(labelAngle);
                g.fill((new TextLayout(s2, plotFont, new FontRenderContext(null, false, false)))
                  .getOutline(affinetransform));
            }
        } else
        {
            double d1 = plotLeft + plotWidth / 2D - totalWidth / 2;
            double d3 = yOffsetTop + 2.5D * (double) i;
            g.drawString(s3, (int) d1, (int) d3);
            g.setFont(plotFont);
            if (!isLog && s2.length() > 0)
            {
                g.drawString(s2, (int) (d1 + baseWidth), (int) (d3 - (double) i / 2.6D));
            }
        }
        g.setFont(metricsFont);
        return s;
    }

    /**
     * Copies the rendered plot to the clipboard through the inherited copyPlotToClipboard and
     * returns the log message.
     */
    @Override
    public final String copyImage()
    {
        copyPlotToClipboard();
        return "Plot image copied to clipboard.";
    }

    /**
     * Edit menu "Copy Plot Image": copies the plot to the clipboard and returns the log message.
     */
    public final String getImage()
    {
        return copyImage();
    }

    /**
     * Renders the plot at panel size into an RGB image without alpha by calling paint directly on
     * the event thread, or from other threads by waiting on a PaintTask posted there. If that wait
     * throws, the exception is swallowed and the image is returned in whatever state painting left
     * it.
     */
    @Override
    public final Image createImage()
    {
        BufferedImage bufferedimage = new BufferedImage((int) panelWidth, (int) panelHeight, 1);
        Graphics graphics = bufferedimage.getGraphics();
        if (EventQueue.isDispatchThread())
        {
            paint(graphics);
        } else
        {
            PaintTask imagepainttask = new PaintTask(this, graphics);
            try
            {
                SwingUtilities.invokeAndWait(imagepainttask);
            } catch (Exception exception)
            {
            }
        }
        return bufferedimage;
    }

    /**
     * On every call, builds a fresh ExportOptions from the current settings, data points, fit flag
     * and average label, closing the previous one first, so an export reflects the latest refresh.
     * Only the first call also loads the type, header and delimiter options from
     * RegistrationDialog into ExportOptions' static settings.
     */
    ExportOptions getExporter()
    {
        if (exporter == null)
        {
            exporter = new ExportOptions(owner, plotSettings, dataPoints, showFit,
              plotData, averageLabel);
            new RegistrationDialog();
            ExportOptions.setTypeOption(RegistrationDialog.getTypeOption());
            ExportOptions.setHeaderOption(RegistrationDialog.getHeaderOption());
            ExportOptions.setDelimiter(RegistrationDialog.getDelimiter());
            return exporter;
        } else
        {
            exporter.close();
            exporter = new ExportOptions(owner, plotSettings, dataPoints, showFit,
              plotData, averageLabel);
            return exporter;
        }
    }

    /**
     * Returns null until an exporter has been created once; after that it rebuilds the exporter
     * from current data and reads the matching text from ExportOptions' static accessor, as do the
     * two methods that follow.
     */
    public final String getPrimaryExport()
    {
        if (exporter == null)
        {
            return null;
        } else
        {
            getExporter();
            return ExportOptions.primaryText();
        }
    }

    public final String getSecondaryExport()
    {
        if (exporter == null)
        {
            return null;
        } else
        {
            getExporter();
            return ExportOptions.secondaryText();
        }
    }

    public final String getTertiaryExport()
    {
        if (exporter == null)
        {
            return null;
        } else
        {
            getExporter();
            return ExportOptions.tertiaryText();
        }
    }

    /**
     * Waits for any paint to finish and clears hasFit, so refreshPlot and getPlotData ignore the
     * old bins until new ones are installed.
     */
    public final void beginFit()
    {
        waitWhileBusy();
        hasFit = false;
    }

    /**
     * Bins the session data through HistogramCalculator with the two parameter controls. When
     * compute reports failure, hasFit stays false and refreshPlot will ignore fitPoints. On
     * success the bins become fitPoints and the session file name becomes dataSource; refreshPlot
     * must run afterwards to display them.
     */
    public final void runFit(ParameterControl pr1, ParameterControl pr2, boolean flag)
    {
        waitWhileBusy();
        hasFit = false;
        HistogramCalculator histogramcalculator;
        if (!(histogramcalculator = new HistogramCalculator(owner, fitResult, plotSettings))
          .compute(pr1, pr2, flag, plotData))
        {
            return;
        }
        fitPoints = histogramcalculator.bins;
        WaxsSession waxssession;
        dataSource = DataExporter.fileName((waxssession = owner.getSqData())
          .getFileName());
        hasFit = true;
    }

    public final String getDataSource()
    {
        if (dataSource != null)
        {
            return dataSource;
        } else
        {
            return "No file open";
        }
    }

// : Data processing
    public final void refreshPlot(boolean flag, boolean flag1, boolean flag2,
      boolean flag3, boolean flag4
    )
    {
        // Arguments are logX, logY, sum mode, showFit, and whether to notify the owner that the
        // frame is selected (true) or only raise it (false). Without a fit it returns at once,
        // before any panel or owner notification.
        if (!hasFit)
        {
            return;
        }
        // busy blocks drags and getPlotData while the point arrays are being rewritten.
        busy = true;
        plotData.logX = flag;
        plotData.logY = flag1;
        plotData.sum = flag2;
        showFit = flag3;

        boolean flag8 = flag4;
        if (hasFit)
        {
            // During a drag the geometry is left as it is, so the control points and the y axis
            // don't shift under the mouse.
            if (!dragMode)
            {
                fitToWindow();
            }

            // The y and residual ranges are reset to extreme values so that the include calls in
            // computeYRanges rebuild them from scratch.
            plotSettings.yRange.setScale(1e30D, -1e30D, -1e30D);
            plotSettings.zRange.setScale(1e30D, -1e30D, -1e30D);

            // Adjust intensity for histogram
            if (fitEnabled)
            {
                // In average mode each bin's value is its mean, weighted by count over the root of
                // the summed variance; in sum mode it is the total, weighted by one over that
                // root. Example: count 4, intensitySum 100 and varianceSum 16 give intensity 25,
                // weight 1, error 1 in average mode, and intensity 100, weight 0.25, error 4 in
                // sum mode. Empty bins get 0 and twoTheta 0.
                for (int i = 0; i < plotSettings.pointCount; i++)
                {
                    if (fitPoints[i].count > 0.0D)
                    {
                        fitPoints[i].meanIntensity = fitPoints[i].intensitySum / fitPoints[i].count;
                        fitPoints[i].twoTheta = fitPoints[i].twoThetaSum / fitPoints[i].count;
                    } else
                    {
                        fitPoints[i].meanIntensity = 0.0D;
                        fitPoints[i].twoTheta = 0.0D;
                    }

                    if (!plotData.sum)
                    {
                        fitPoints[i].intensity = fitPoints[i].meanIntensity;
                        fitPoints[i].baseIntensity = fitPoints[i].intensity;
                        fitPoints[i].plotY = fitPoints[i].meanIntensity;

                        if (fitPoints[i].varianceSum > 0.0D && fitPoints[i].count > 0.0D)
                        {
                            fitPoints[i].weight = fitPoints[i].count / Math.sqrt(fitPoints[i].varianceSum);
                        } else
                        {
                            fitPoints[i].weight = 1.0D;
                        }
                        fitPoints[i].error = 1.0D / fitPoints[i].weight;
                    } else
                    {
                        fitPoints[i].intensity = fitPoints[i].intensitySum;
                        fitPoints[i].baseIntensity = fitPoints[i].intensity;
                        fitPoints[i].plotY = fitPoints[i].intensitySum;

                        if (fitPoints[i].intensity > 0.0D)
                        {
                            fitPoints[i].weight = 1.0D / Math.sqrt(fitPoints[i].varianceSum);
                        } else
                        {
                            fitPoints[i].weight = 1.0D;
                        }
                        fitPoints[i].error = 1.0D / fitPoints[i].weight;
                    }
                }
            } else
            {
                // With fitting disabled, intensity is restored from baseIntensity and the weight
                // from the imported variance each pass, so the power and weight scalings below
                // never compound across refreshes.
                for (int j = 0; j < plotSettings.pointCount; j++)
                {
                    fitPoints[j].intensity = fitPoints[j].baseIntensity;
                    fitPoints[j].plotY = fitPoints[j].intensity;
                    fitPoints[j].weight = fitPoints[j].varianceSum > 0.0D ? 1.0D / Math.sqrt(fitPoints[j].varianceSum) : 1.0D;
                    fitPoints[j].error = 1.0D / fitPoints[j].weight;
                }
            }

            // Apply power law
            if (powerExponent != 0)
            {
                for (int k = 0; k < plotSettings.pointCount; k++)
                {
                    // Multiplies intensity by x raised to powerExponent through repeated
                    // multiplication. Only positive exponents have an effect; a negative value
                    // leaves the factor at 1. The error is scaled by the factor's magnitude and
                    // the weight by its inverse.
                    double d9 = 1.0D;
                    for (int i2 = 0; i2 < powerExponent; i2++)
                    {
                        d9 *= fitPoints[k].x;
                    }
                    // Example: powerExponent 2 and x 3 give factor 9, so intensity 25 becomes 225,
                    // weight 1 becomes 1/9 and error 1 becomes 9.
                    double d12 = Math.abs(d9);

                    fitPoints[k].intensity *= d9;
                    fitPoints[k].plotY = fitPoints[k].intensity;
                    fitPoints[k].weight /= d12;
                    fitPoints[k].error *= d12;
                }
            }

            // Apply weighting
            if (weightA != 1.0D || weightB != 0.0D || useSinHalf || useSinFull)
            {
                // Combines the angular factors into one multiplier per point. Example: weightA 1,
                // weightB 1, 2θ 60°: cos² is 0.25, so the divisor is 1.25 and the factor 0.8;
                // intensity is multiplied by 0.8, the weight divided by 0.8 and the error
                // multiplied by 0.8.
                boolean flag11 = weightA != 1.0D || weightB != 0.0D;
                for (int l = 0; l < plotSettings.pointCount; l++)
                {
                    double d14 = Math.toRadians(fitPoints[l].twoTheta);
                    double d16 = d14 / 2D;
                    double d17 = 1.0D;
                    if (flag11)
                    {
                        double d18 = Math.cos(d14);
                        // A non-positive divisor falls back to 1 instead of flipping signs or
                        // dividing by zero.
                        if ((d17 = weightA + weightB * d18 * d18) <= 0.0D)
                        {
                            d17 = 1.0D;
                        }
                        d17 = 1.0D / d17;
                    }
                    if (useSinHalf)
                    {
                        d17 *= Math.sin(d16);
                    }
                    if (useSinFull)
                    {
                        d17 *= Math.sin(d14);
                    }
                    // A non-positive final factor, such as sin θ at 2θ = 0, is replaced by 1, so
                    // no point is zeroed.
                    if (d17 <= 0.0D)
                    {
                        d17 = 1.0D;
                    }
                    fitPoints[l].intensity *= d17;
                    fitPoints[l].plotY = fitPoints[l].intensity;
                    fitPoints[l].weight /= d17;
                    fitPoints[l].error *= d17;
                }
            }

            // Axis label
            if (powerExponent != 0)
            {
                // The y label names the power applied, e.g. 2Theta^2 * Intensity, and reverts to
                // Intensity when the exponent is 0.
                plotSettings.setYLabel(String.valueOf(plotSettings.xLabel) + "^" + powerExponent + " * Intensity");
            } else
            {
                plotSettings.setYLabel("Intensity");
            }

            // Order matters: the y ranges use linear values, the x ranges set plotX, then
            // applyLogScale reads the finished y range and logs the points; only after that are
            // the points copied to the display buffer that updateGeometry traces.
            computeYRanges();
            computeXRanges();
            applyLogScale();
            pointCount = plotSettings.pointCount;
            for (int i1 = 0; i1 < plotSettings.pointCount; i1++)
            {
                dataPoints[i1].copyFrom(fitPoints[i1]);
            }

            updateGeometry(true);
            dataLoaded = true;

            // When the title changes, the owner is given the old and new names before the frame is
            // renamed.
            String title = dataSource + ": Plot " + plotSettings.yLabel + " versus " +
              plotSettings.xLabel;
            if (!frame.getTitle().equals(title))
            {
                owner.renameFrame(frame.getTitle(), title);
            }
            frame.setTitle(title);

            showWindow(flag8);
            repaintPlot();
        }

        busy = false;

        // The plot and fit panels are notified only after a refresh that passed the hasFit check.
        PlotPanel plotPanel = this.owner.getPlotPanel();
        plotPanel.reduceControl.latticeCombo.setEnabled(true);
        plotPanel.reduceControl.plotChanged = true;
        plotPanel.advancedButton.setEnabled(true);
        FitPanel fitPanel = owner.getFitPanel();
        fitPanel.plotUpdated();
    }

    /**
     * Grows yRange over every plotted value: intensity ± |error| when integrateFlag draws error
     * bars, plus the model and each component when a fit is shown. zRange grows over the residuals
     * in every case. Also copies modelValue and modelValues into plotFit and plotComponents, which
     * applyLogScale may then replace with logs.
     */
    private void computeYRanges()
    {
        Bounds rangeA = plotSettings.yRange;
        Bounds rangeB = plotSettings.zRange;
        for (int i = 0; i < plotSettings.pointCount; i++)
        {
            // Y range
            if (plotSettings.integrateFlag)
            {
                double intensity = fitPoints[i].plotY;
                double error = fitPoints[i].error;
                Bounds range = rangeA;
                double d18 = Math.abs(error);
                if (intensity - d18 < range.min)
                {
                    range.min = intensity - d18;
                }
                if (intensity + d18 > range.max)
                {
                    range.max = intensity + d18;
                }
            } else
            {
                rangeA.include(fitPoints[i].plotY);
            }

            // Y range including fit and components
            if (showFit)
            {
                rangeA.include(fitPoints[i].modelValue);
                fitPoints[i].plotFit = fitPoints[i].modelValue;
                if (plotData.showComponents)
                {
                    for (int j = 0; j < plotData.componentCount; j++)
                    {
                        rangeA.include(fitPoints[i].modelValues[j]);
                        fitPoints[i].plotComponents[j] = fitPoints[i].modelValues[j];
                    }
                }
            }

            // Residual range
            rangeB.include(fitPoints[i].residual);
        }
    }

    /**
     * On a log x axis the limits become log10 of xMin and xMax; a non-positive limit logs a
     * warning and falls back to xMax - 3 for the minimum or 0 for the maximum. Each point's plotX
     * is log10(x), or xRange.min when x is at most 0. Otherwise plotX is x and the limits are xMin
     * and xMax.
     */
    private void computeXRanges()
    {
        logX = plotData.logX;
        Bounds xRange = plotSettings.xRange;
        if (plotData.logX)
        {
            xRange.setLimits(toLogScale(plotSettings.xMin, plotSettings.xMax - 3D, true),
              toLogScale(plotSettings.xMax, 0.0D, true));
            for (int i = 0; i < plotSettings.pointCount; i++)
            {
                fitPoints[i].plotX = toLogScale(fitPoints[i].x, xRange.min, false);
            }

        } else
        {
            xRange.setLimits(plotSettings.xMin, plotSettings.xMax);
            for (int j = 0; j < plotSettings.pointCount; j++)
            {
                fitPoints[j].plotX = fitPoints[j].x;
            }

        }
    }

    /**
     * Finds the smallest positive plotY as the fallback minimum for when the y range reaches zero
     * or below. Example: yRange 0 to 1000 with smallest positive value 10 gives log limits 1 and
     * 3, plus a warning for the zero. Non-positive data, fit or component values become -50, which
     * lies outside any range whose minimum is above -50, so tracePointSeries leaves them out.
     */
    private void applyLogScale()
    {
        Bounds yRange = plotSettings.yRange;
        double minPositiveY = 1.e+030D;
        for (int i = 0; i < plotSettings.pointCount; i++)
        {
            if (fitPoints[i].plotY > 0.0D && fitPoints[i].plotY < minPositiveY)
            {
                minPositiveY = fitPoints[i].plotY;
            }
        }

        logY = plotData.logY;
        if (plotData.logY)
        {
            double logMinY = toLogScale(minPositiveY, 0.0D, false);
            yRange.setLimits(toLogScale(yRange.min, logMinY, true), toLogScale(yRange.max, 0.0D, true));
            for (int j = 0; j < plotSettings.pointCount; j++)
            {
                fitPoints[j].plotY = toLogScale(fitPoints[j].plotY, -50D, false);
                if (showFit)
                {
                    fitPoints[j].plotFit = toLogScale(fitPoints[j].plotFit, -50D, false);
                    if (plotData.showComponents)
                    {
                        for (int k = 0; k < plotData.componentCount; k++)
                        {
                            fitPoints[j].plotComponents[k] = toLogScale(fitPoints[j].plotComponents[k], -50D, false);
                        }

                    }
                }
            }

        }
    }

    /**
     * Returns plotSettings.needsRecalc, the flag that loadExternalData stores from its third
     * argument.
     */
    public final boolean isXLog()
    {
        PlotParameters plotparameters;
        return (plotparameters = plotSettings).needsRecalc;
    }

    /**
     * Returns log10 of a positive d through SafeLog, otherwise the fallback d1; a red warning is
     * logged only when flag is set, so per-point conversions stay silent.
     */
    public final double toLogScale(double d, double d1, boolean flag)
    {
        if (d > 0.0D)
        {
            return SafeLog.safeLog10(d);
        }
        if (flag)
        {
            owner.showRedLog("Cannot do log plot of  values <= 0");
        }
        return d1;
    }

    /**
     * Sets the data set's count to the current point count even when it then returns null for no
     * points, a refresh in progress or no fit.
     */
    public final DataSet getPlotData()
    {
        if (plotData == null)
        {
            return null;
        }
        plotData.setCount(plotSettings.pointCount);
        if (plotSettings.pointCount <= 0 || busy || !hasFit)
        {
            return null;
        } else
        {
            return plotData;
        }
    }

    /**
     * Fills each point's qValue from its x through transformX, so fit results carry Q whatever the
     * x axis shows.
     */
    public final void convertFitData(DataSet dataset)
    {
        if (dataset == null)
        {
            return;
        }
        FitPoint afitpoint[];
        if ((afitpoint = dataset.points) == null)
        {
            return;
        }
        for (int i = 0; i < dataset.pointCount; i++)
        {
            afitpoint[i].qValue = transformX(afitpoint[i].x);
        }

    }

    /**
     * Maps a value on the current x axis to Q: Q² values by the square root of their magnitude,
     * 2Theta through the session's conversion, anything else unchanged. Example: 4 on the Q² axis
     * gives 2.
     */
    public final double transformX(double d)
    {
        if (plotSettings.xLabel.equals(ParameterControl.Q_SQUARED))
        {
            return Math.sqrt(Math.abs(d));
        }
        if (plotSettings.xLabel.equals("2Theta"))
        {
            return owner.getSqData().twoThetaToQ(d);
        } else
        {
            return d;
        }
    }

    /**
     * Installs a fitted data set and redraws with the fit shown, keeping the data set's own log
     * and sum flags and raising the frame; null is reported in the owner's log and ignored.
     */
    public final void setPlotData(DataSet data)
    {
        if (data == null)
        {
            owner.showRedLog("bad data from fitting");
            return;
        }
        plotData = data;
        addCursor();
        plotSettings.pointCount = data.pointCount;
        fitPoints = plotData.points;
        hasFit = true;
        refreshPlot(plotData.logX, plotData.logY, plotData.sum, true, false);
    }

    /**
     * Redraws the current data set without the fit and notifies the owner that the frame is
     * selected.
     */
    public final void refreshFromData()
    {
        if (plotData == null)
        {
            return;
        } else
        {
            hasFit = true;
            refreshPlot(plotData.logX, plotData.logY, plotData.sum, false, true);
            return;
        }
    }

    /**
     * Displays an externally supplied data set on x axis s; sets of fewer than two points are
     * ignored once their count has been stored. xMin and xMax come from the first and last points,
     * and stepSize spreads plotSettings.getWidth() over the n - 1 gaps. Fitting is switched off,
     * so refreshPlot keeps each point's baseIntensity instead of recomputing from bin sums.
     */
    public final void loadExternalData(DataSet data, String s, boolean flag, String contextData)
    {
        waitWhileBusy();

        if (data == null)
        {
            owner.showRedLog("bad external data");
            return;
        }

        plotSettings.pointCount = data.pointCount;
        if (plotSettings.pointCount <= 1)
        {
            return;
        }

        plotData = data;
        addCursor();

        fitPoints = plotData.points;
        plotSettings.xMin = fitPoints[0].x;
        plotSettings.xMax = fitPoints[plotSettings.pointCount - 1].x;
        plotSettings.stepSize = plotSettings.getWidth() / (plotSettings.pointCount - 1);
        plotSettings.needsRecalc = flag;

        // hasFit is set again just before the refresh, which would otherwise return without
        // drawing.
        hasFit = false;
        plotData.componentCount = 0;

        plotSettings.setXLabel(s);
        plotSettings.setTitle("None");
        plotSettings.setYLabel("Intensity");

        this.dataSource = contextData;
        plotSettings.xRange.setScale(plotSettings.xMin, plotSettings.xMax, -1e30D);

        logX = plotData.logX;
        logY = plotData.logY;
        fitEnabled = false;
        hasFit = true;

        refreshPlot(logX, logY, false, false, true);
    }

    /**
     * Rebuilds the axes when flag is true, and every path from the current dataPoints and
     * geometry; with flag true it also refreshes the calculator when the plot panel reports it
     * ready. flag false, used by rescaleAxis, keeps the axis objects whose range was just changed.
     * Synchronized so that concurrent callers don't interleave resets and appends on the shared
     * paths.
     */
    public final synchronized void updateGeometry(boolean flag)
    {
        if (flag)
        {
            if (!dragMode)
            {
                yAxis = new CrystalSliderWrapper(plotSettings.yRange, plotTop, plotHeight, -1, -1, plotData.logY);
                // With a fit, the main y axis is widened by one tick step (0.5 on a log axis) at
                // any end where the data comes within half a step of it, leaving room above and
                // below the curves. Example: data minimum 2, tickStart 0 and step 5: 2 < 2.5, so
                // tickStart becomes -5.
                if (showFit)
                {
                    TickScale tickscale1;
                    Bounds bounds1 = plotSettings.yRange;
                    double minY = bounds1.min;
                    double maxY = bounds1.max;
                    if ((tickscale1 = yAxis).logScale)
                    {
                        if (minY - tickscale1.tickStart < tickscale1.tickStep / 2D)
                        {
                            tickscale1.tickStart -= 0.5D;
                        }
                        // firstTick is set to the ceiling of the new start when it lies at or
                        // above that ceiling.
                        double d21 = Math.ceil(tickscale1.tickStart);
                        if (tickscale1.firstTick >= d21)
                        {
                            tickscale1.firstTick = d21;
                        }
                        if (tickscale1.tickEnd - maxY < tickscale1.tickStep / 2D)
                        {
                            tickscale1.tickEnd += 0.5D;
                        }
                    } else
                    {
                        if (minY - tickscale1.tickStart < tickscale1.tickStep / 2D)
                        {
                            tickscale1.tickStart -= tickscale1.tickStep;
                            tickscale1.firstTick = tickscale1.tickStart;
                        }
                        if (tickscale1.tickEnd - maxY < tickscale1.tickStep / 2D)
                        {
                            tickscale1.tickEnd += tickscale1.tickStep;
                        }
                    }
                    tickscale1.updateDerived();
                }
            }

            y2Axis = new CrystalSliderWrapper(plotSettings.zRange, yOffsetTop, yOffsetBottom, 3, 5, false);
            xAxis = new CrystalSliderWrapper(plotSettings.xRange, plotLeft, plotWidth, -1, -1, plotData.logX);
        }

        // Capacity estimate of four path points per tick on both axes, plus two ticks.
        int k = 4 * (xAxis.tickCount + yAxis.tickCount + 2);
        if (k > maxPathSize)
        {
            maxPathSize = k;
            linePath = new GeneralPath(0, maxPathSize);
            stylePath = new GeneralPath(0, maxPathSize);
        } else
        {
            linePath.reset();
            stylePath.reset();
        }
        // The grid is traced as four tick runs over the full width and height of both the residual
        // strip and the main plot, reusing the frame's tick tracing with the plot size as the tick
        // length.
        if (lineStyle != 0)
        {
            boolean reverseOrder = false;
            if (this.lineStyle == 2)
            {
                reverseOrder = true;
            }
            stylePath.moveTo((float) (plotLeft + plotWidth), (float) yOffsetTop);
            double pathHeight = plotTop - yOffsetTop;
            double pathWidth = plotWidth;
            tracePath(plotLeft + plotWidth, yOffsetTop, xAxis, pathHeight, true, true, stylePath, reverseOrder);
            stylePath.moveTo((float) plotLeft, (float) yOffsetTop);
            tracePath(plotLeft, yOffsetTop, y2Axis, plotWidth, false, false, stylePath, reverseOrder);
            stylePath.moveTo((float) plotLeft, (float) plotTop);
            tracePath(plotLeft, plotTop, yAxis, pathWidth, false, false, stylePath, reverseOrder);
            stylePath.moveTo((float) (plotLeft + plotWidth), (float) plotTop);
            tracePath(plotLeft + plotWidth, plotTop, xAxis, plotHeight, true, true, stylePath, reverseOrder);
        }
        // The frame is first traced with major ticks only; for log axes a second pass adds the
        // shorter sub-ticks.
        drawFrame(false, false);
        if (logX || logY)
        {
            drawFrame(logX, logY);
        }

        // The curve paths are reallocated with capacity proportional to the point count only when
        // the count exceeds what they were last sized for; otherwise they are reset and refilled.
        if (plotSettings.pointCount > dataCapacity)
        {
            dataCapacity = plotSettings.pointCount;
            int maxPoints = 2 * plotSettings.pointCount;
            int stylePoints = 20 * plotSettings.pointCount;
            int errorPoints = 6 * plotSettings.pointCount;
            seriesPath = new GeneralPath(0, maxPoints);
            fitPath = new GeneralPath(0, maxPoints);
            upperPath = new GeneralPath(0, maxPoints);
            residualPath = new GeneralPath(0, stylePoints);
            errorBarPath = new GeneralPath(0, errorPoints);
        } else
        {
            seriesPath.reset();
            fitPath.reset();
            upperPath.reset();
            residualPath.reset();
            errorBarPath.reset();
        }

        // Mode 0 traces plotY on the main axis and records screen positions for the markers; mode
        // 1 traces the model into upperPath, mode 2 the residual on y2Axis into fitPath, and mode
        // 3 each component into residualPath.
        byte yAxisMode = 0;
        tracePointSeries(seriesPath, yAxis, plotTop, plotHeight, yAxisMode, 0);
        if (showFit)
        {
            int yAxisModeFit = 1;
            tracePointSeries(upperPath, yAxis, plotTop, plotHeight, yAxisModeFit, 0);

            int yAxisModeY2 = 2;
            tracePointSeries(fitPath, y2Axis, yOffsetTop, yOffsetBottom, yAxisModeY2, 0);

            if (plotData.showComponents)
            {
                int i3 = 3;
                for (int j3 = 0; j3 < plotData.componentCount; j3++)
                {
                    tracePointSeries(residualPath, yAxis, plotTop, plotHeight, i3, j3);
                }
            }
        }
        // The error bars are rebuilt here every time; drawCurves strokes them only when
        // integrateFlag is set.
        drawErrorBars();

        PlotPanel plotPanel;
        if (flag && (plotPanel = owner.getPlotPanel()).calculatorReady)
        {
            plotPanel.calculator.refresh();
        }
    }

    /**
     * Appends the frame outline to linePath with tick marks along each side. Ticks are 10 px long,
     * or 7.5 px on a log axis, and point into the plot; offsetY is negative because screen y grows
     * downward. When called for a log axis, that axis steps through its sub-ticks. With a fit, a
     * line along plotTop separates the main plot from the residual strip.
     */
    private void drawFrame(boolean logX, boolean logY)
    {
        double offsetX = 10D;
        if (logX)
        {
            offsetX = 7.5D;
        }
        double offsetY = -10D;
        if (logY)
        {
            offsetY = -7.5D;
        }

        linePath.moveTo((float) (plotLeft + plotWidth), (float) yOffsetTop);
        if (showFit)
        {
            tracePath(((double) (plotLeft + plotWidth)), yOffsetTop, xAxis, offsetY, true, true, linePath, logX);
        }
        linePath.lineTo((float) plotLeft, (float) yOffsetTop);
        tracePath(plotLeft, yOffsetTop, y2Axis, offsetX, false, false, linePath, false);
        linePath.lineTo((float) plotLeft, (float) plotTop);
        tracePath(plotLeft, plotTop, yAxis, offsetX, false, false, linePath, logY);
        tracePath(plotLeft, plotTop + plotHeight, xAxis, -offsetY, true, false, linePath, logX);
        linePath.lineTo((float) (plotLeft + plotWidth), (float) (plotTop + plotHeight));
        tracePath(plotLeft + plotWidth, plotTop + plotHeight, yAxis, -offsetX, false, true, linePath, logY);
        linePath.lineTo((float) (plotLeft + plotWidth), (float) plotTop);
        tracePath(plotLeft + plotWidth, plotTop, y2Axis, -offsetX, false, false, linePath, false);
        linePath.lineTo((float) (plotLeft + plotWidth), (float) yOffsetTop);
        tracePath(plotLeft + plotWidth, plotTop, xAxis, offsetY, true, true, linePath, logX);

        if (showFit)
        {
            linePath.moveTo((float) (plotLeft + plotWidth), (float) plotTop);
            tracePath(plotLeft + plotWidth, plotTop, xAxis, -offsetY, true, true, linePath, logX);
            linePath.lineTo((float) plotLeft, (float) plotTop);
        }
    }

    /**
     * Appends ticks for axis along one side: first a line to the start corner, then each tick
     * index from -1 to tickCount, or in reverse when isHorizontalFlip, so the path runs around the
     * frame in one direction. isVertical picks vertical marks on a horizontal side (tracePoint)
     * instead of horizontal marks on a vertical side (tracePointY). An axis without ticks adds
     * nothing, not even the corner.
     */
    private void tracePath(
      double startX,
      double startY,
      CrystalSliderWrapper axis,
      double step,
      boolean isVertical,
      boolean isHorizontalFlip,
      GeneralPath path,
      boolean isAlignedAxis)
    {
        int i = axis.tickCount - 1;
        if (i < 0)
        {
            return;
        }
        path.lineTo((float) startX, (float) startY);
        if (isHorizontalFlip)
        {
            for (int j = axis.tickCount; j >= -1; j--)
            {
                traceTick(j, axis, startX, startY, step, isVertical, path, isHorizontalFlip, isAlignedAxis);
            }

        } else
        {
            for (int k = -1; k <= axis.tickCount; k++)
            {
                traceTick(k, axis, startX, startY, step, isVertical, path, isHorizontalFlip, isAlignedAxis);
            }

        }
    }

    /**
     * isAlignedAxis makes each tick index emit maxTickIndex sub-positions; otherwise only
     * sub-position 0 is used. The sub-positions are visited in the same direction as in tracePath,
     * so the outline never doubles back.
     */
    private void traceTick(
      int tickIndex,
      CrystalSliderWrapper axis,
      double startX,
      double startY,
      double step,
      boolean isVertical,
      GeneralPath path,
      boolean isHorizontalFlip,
      boolean isAlignedAxis)
    {
        int subCount = 1;

        if (isAlignedAxis)
        {
            subCount = axis.maxTickIndex;
        }

        if (isHorizontalFlip)
        {
            for (int j1 = subCount - 1; j1 >= 0; j1--)
            {
                if (isVertical)
                {
                    tracePoint(tickIndex, j1, axis, startY, step, path);
                } else
                {
                    tracePointY(tickIndex, j1, axis, startX, step, path);
                }
            }

        } else
        {
            for (int k1 = 0; k1 < subCount; k1++)
            {
                if (isVertical)
                {
                    tracePoint(tickIndex, k1, axis, startY, step, path);
                } else
                {
                    tracePointY(tickIndex, k1, axis, startX, step, path);
                }
            }

        }
    }

    /**
     * Draws a tick as a stroke from yBase to yBase + yStep and back, so the path ends where it
     * started and the outline continues along the edge; positions outside the plot's x span are
     * skipped.
     */
    private void tracePoint(int index, int subindex, CrystalSliderWrapper axis,
      double yBase, double yStep, GeneralPath path
    )
    {
        float screenX = axis.tickScreen(index, subindex);
        float y1 = (float) yBase;
        float y2 = (float) (yBase + yStep);

        if (screenX < plotLeft || screenX > plotLeft + plotWidth)
        {
            return;
        }

        path.lineTo(screenX, y1);
        path.lineTo(screenX, y2);
        path.lineTo(screenX, y1);
    }

    /**
     * The horizontal counterpart of tracePoint for vertical sides; positions outside the main
     * plot's vertical span, from plotTop + plotHeight to plotTop, are skipped.
     */
    private void tracePointY(
      int index,
      int subindex,
      CrystalSliderWrapper axis,
      double xBase,
      double xStep,
      GeneralPath path
    )
    {
        float screenY = axis.tickScreen(index, subindex);

        if (screenY > this.plotTop || screenY < this.plotTop + this.plotHeight)
        {
            return;
        }

        float x1 = (float) xBase;
        float x2 = (float) (xBase + xStep);

        path.lineTo(x1, screenY);
        path.lineTo(x2, screenY);
        path.lineTo(x1, screenY);
    }

// : Series tracing
    private void tracePointSeries(
      GeneralPath path,
      CrystalSliderWrapper axis,
      double axisBase,
      double axisScale,
      int mode,
      int dataIndex)
    {
        // Traces one curve through the points in x range, joining in-band points; out-of-band
        // points are skipped and the line continues straight to the next in-band point. The band
        // runs from axisBase + axisScale to axisBase, with axisScale negative. Each call begins
        // with moveTo, so components stay separate strokes. Every point's screenX is reset and
        // recorded, and mode 0 also records screenY, or -1 outside the band, for the markers.
        boolean isFirstPoint = true;
        int pointCount = plotSettings.pointCount;
        for (int i = 0; i < pointCount; i++)
        {
            dataPoints[i].screenX = -1.0D;
            if (!xAxis.inRange(dataPoints[i].plotX))
            {
                continue;
            }
            float x = xAxis.toScreen(dataPoints[i].plotX);
            dataPoints[i].screenX = (double) x;

            float y;
            switch (mode)
            {
                case 0:
                    y = axis.toScreen(dataPoints[i].plotY);
                    dataPoints[i].screenY = (double) y;
                    break;

                case 1:
                    y = axis.toScreen(dataPoints[i].plotFit);
                    break;

                case 2:
                    y = axis.toScreen(dataPoints[i].residual);
                    break;

                case 3:
                    y = axis.toScreen(dataPoints[i].plotComponents[dataIndex]);
                    break;

                default:
                    return;
            }

            if (y >= axisBase + axisScale && y <= axisBase)
            {
                if (!isFirstPoint)
                {
                    path.lineTo(x, y);
                } else
                {
                    path.moveTo(x, y);
                    isFirstPoint = false;
                }
            } else if (mode == 0)
            {
                dataPoints[i].screenY = -1D;
            }
        }

    }

    /**
     * For each point in x range, appends an I-shaped bar: 10 px wide caps at plotY - error and
     * plotY + error joined by a vertical line, all mapped through the main y axis.
     */
    private void drawErrorBars()
    {
        for (int i = 0; i < plotSettings.pointCount; i++)
        {
            if (!xAxis.inRange(dataPoints[i].plotX))
            {
                continue;
            }
            float x = xAxis.toScreen(dataPoints[i].plotX);
            float left = x - 5F;
            float right = x + 5F;
            float y1 = yAxis.toScreen(dataPoints[i].plotY - dataPoints[i].error);
            float y2 = yAxis.toScreen(dataPoints[i].plotY + dataPoints[i].error);
            errorBarPath.moveTo(left, y1);
            errorBarPath.lineTo(right, y1);
            errorBarPath.moveTo(x, y1);
            errorBarPath.lineTo(x, y2);
            errorBarPath.moveTo(left, y2);
            errorBarPath.lineTo(right, y2);
        }

    }

    // : Axis rescaling
    public final void rescaleAxis(CrystalSliderWrapper axis, String axisName)
    {
        // Copies the axis's tick start, end and step into the x range for X and into the y range
        // for any other name. Unless start and end coincide within 1e-10, it then rebuilds the
        // paths without new axes, records an AXISRANGE command with up to five decimals and no
        // grouping, logs and repaints. Example: X from 0 to 12.5 with step 2.5 records AXISRANGE X
        // 0 12.5 2.5.
        double min = axis.tickStart;
        double max = axis.tickEnd;
        double step = axis.tickStep;
        if (axisName.equals("X"))
        {
            plotSettings.xRange.setScale(min, max, step);
        } else
        {
            plotSettings.yRange.setScale(min, max, step);
        }

        if (Math.abs(min - max) < 1E-10D)
        {
            owner.showRedLog("Invalid range " + min + " " + max);
            return;
        }

        updateGeometry(false);

        NumberFormat numberformat;
        (numberformat = NumberFormat.getNumberInstance()).setGroupingUsed(false);
        numberformat.setMaximumFractionDigits(5);

        String commandStr = "AXISRANGE " + axisName + " " + numberformat.format(min) + " " +
          numberformat.format(max) + " " + numberformat.format(step);
        sendCommand(commandStr);
        owner.showLog("Rescaled " + axisName + " Axis");
        repaintPlot();
    }

    /**
     * Applies an explicit range to the x or y axis (either letter case) and then rescales through
     * rescaleAxis; other names are ignored, and min equal to max within 1e-10 is rejected with a
     * red log message. During a drag the y axis keeps its range, but rescaleAxis still runs.
     */
    public final void setAxisRange(String axisName, double min, double max, double step)
    {
        if (Math.abs(min - max) < 1E-10D)
        {
            owner.showRedLog("Invalid range " + min + " " + max);
            return;
        }

        CrystalSliderWrapper axis;
        if (axisName.equals("X") || axisName.equals("x"))
        {
            (axis = xAxis).setRange(min, max, step);
        } else if (axisName.equals("Y") || axisName.equals("y"))
        {
            if (!dragMode)
            {
                yAxis.setRange(min, max, step);
            }
            axis = yAxis;
        } else
        {
            return;
        }
        rescaleAxis(axis, axisName);
    }

    /**
     * Shows the frame; with flag the owner is told the frame was selected, otherwise the frame is
     * only raised.
     */
    private void showWindow(boolean flag)
    {
        frame.setVisible(true);
        if (flag)
        {
            owner.notifyFrameSelected(frame.getTitle());
        } else
        {
            frame.toFront();
        }
    }

    /**
     * Applies the state the mouse listeners left behind: a pending release first, then a pending
     * drag. Any pending event resets the owner's timer.
     */
    public final void handleMouseUpdate()
    {
        if (mouseReleased || dragPending)
        {
            owner.resetTimer();
        }
        // A release ends the drag; if a drag moved points while the fit is shown, the fit panel
        // recomputes and is told the drag finished.
        if (mouseReleased)
        {
            mouseReleased = false;
            dragPoint = null;
            dragMode = false;
            if (showFit && updateQueued)
            {
                owner.getFitPanel().updateFit();
                (owner.getFitPanel()).dragFinished = true;
            }
            updateQueued = false;
            repaintPlot();
        }
        // Moves each selected control point to the drag position when that lies inside plotArea,
        // then converts it back to data and Q values. For active points it stores the model value
        // found at the position before the move, notifies the point's listener and asks the fit
        // panel to update. The -1e20 sentinel from findFitValue (no fit, or outside the data)
        // skips this.
        if (dragPending && dragPoint != null)
        {
            boolean changeA = false;
            dragPending = false;
            updateQueued = true;
            if (plotData.controlPoints != null)
            {
                try
                {
                    ListIterator listiterator = plotData.controlPoints.listIterator();
                    while (listiterator.hasNext())
                    {
                        ControlPoint controlpoint;
                        if ((controlpoint = (ControlPoint) listiterator.next()).selected)
                        {
                            double oldFitValue = findFitValue(controlpoint.position.getX());
                            Point point = dragPoint;
                            Rectangle rectangle = plotArea;
                            if (controlpoint.selected && rectangle.contains(point))
                            {
                                controlpoint.setLocation(point);
                            }
                            // Dragging an inactive point needs an explicit repaint because no fit
                            // update follows.
                            if (controlpoint.selected && !controlpoint.active)
                            {
                                changeA = true;
                            }
                            controlpoint.updateData(xAxis, yAxis, plotData.logX, plotData.logY);

                            double newX = transformX(controlpoint.position.getX());
                            controlpoint.qValue = newX;

                            if (controlpoint.active && oldFitValue > -1e+20D)
                            {
                                controlpoint.value = oldFitValue;
                                if (controlpoint.listener != null)
                                {
                                    controlpoint.listener.controlPointChanged(
                                      controlpoint.id, controlpoint.value);
                                }
                                owner.getFitPanel().updateFit();
                                (owner.getFitPanel()).parameterChanged = true;
                            }
                        }
                    }
                } catch (ConcurrentModificationException ex)
                {
                }
            }

            if (changeA)
            {
                repaintPlot();
            }
            dragPoint = null;
        }
    }

    /**
     * Only clicks on the glass pane act, bringing the window forward and notifying the owner.
     */
    @Override
    public final void mouseClicked(MouseEvent mouseevent)
    {
        if (mouseevent == null)
        {
            return;
        }
        if (mouseevent.getComponent() == frame.getGlassPane())
        {
            showWindow(true);
        }
    }

    @Override
    public final void mousePressed(MouseEvent mouseevent)
    {
        if (mouseevent == null)
        {
            return;
        }
        if (mouseevent.getComponent() == frame.getGlassPane())
        {
            showWindow(true);
            return;
        }
        // With no point, no data or a hidden cursor, selection is skipped but the panel is still
        // repainted.
        boolean skip = false;
        Point point;
        if ((point = mouseevent.getPoint()) == null)
        {
            skip = true;
        }
        if (!dataLoaded)
        {
            skip = true;
        }
        if (!cursorVisible)
        {
            skip = true;
        }
        if (skip)
        {
            repaintPlot();
            return;
        }
        // Each control point whose handle contains the press is selected and every other one
        // deselected, so a press on empty space clears the selection; dragMode stays on until
        // handleMouseUpdate processes the release.
        if (plotData.controlPoints != null)
        {
            dragMode = true;
            try
            {
                ListIterator listiterator = plotData.controlPoints.listIterator();
                while (listiterator.hasNext())
                {
                    ControlPoint controlpoint;
                    if (new PointHandle(controlpoint = (ControlPoint) listiterator.next())
                      .contains(point))
                    {
                        controlpoint.selected = true;
                    } else
                    {
                        controlpoint.selected = false;
                    }
                }
            } catch (ConcurrentModificationException concurrentmodificationexception)
            {
            }
        }
        repaintPlot();
    }

    @Override
    public final void mouseEntered(MouseEvent mouseevent)
    {
    }

    @Override
    public final void mouseExited(MouseEvent mouseevent)
    {
    }

    /**
     * Only releases on this panel count; releases on the glass pane are ignored.
     */
    @Override
    public final void mouseReleased(MouseEvent mouseevent)
    {
        if (mouseevent == null)
        {
            return;
        }
        if (mouseevent.getComponent() != this)
        {
            return;
        }
        mouseReleased = true;
    }

    @Override
    public final void mouseMoved(MouseEvent mouseevent)
    {
    }

    /**
     * Only records the latest position for handleMouseUpdate to apply; drags while refreshPlot
     * runs are dropped.
     */
    @Override
    public final void mouseDragged(MouseEvent mouseevent)
    {
        Point point;
        if (mouseevent == null)
        {
            return;
        }
        if (mouseevent.getComponent() != this)
        {
            return;
        }
        if (busy)
        {
            return;
        }
        if ((point = mouseevent.getPoint()) == null)
        {
            return;
        }
        dragPoint = new Point(point);
        dragPending = true;
    }

    /**
     * Linearly interpolates the model at d between the two display points that bracket it.
     * Example: x 1 and 2 with model 10 and 20 give 12.5 at d 1.25. Returns -1e20 without a fit or
     * when d lies outside the data; callers treat values above -1e20 as valid.
     */
    private double findFitValue(double d)
    {
        if (!showFit)
        {
            return -1e20D;
        }
        for (int i = 0; i < pointCount - 1; i++)
        {
            if (d < dataPoints[i].x || d > dataPoints[i + 1].x)
            {
                continue;
            }
            try
            {
                return dataPoints[i].modelValue +
                  (dataPoints[i + 1].modelValue - dataPoints[i].modelValue) * (d - dataPoints[i].x) /
                  (dataPoints[i + 1].x - dataPoints[i].x);
            } catch (ArithmeticException arithmeticexception)
            {
                return -1e20D;
            }
        }

        return -1e20D;
    }

    /**
     * Replaces the peak list and its note, repainting unless both this call and the previous one
     * passed null; firstSet starts true, so a first call with null also skips the repaint.
     */
    public final void setLines(Object aobj[], String linesNote)
    {
        boolean flag;
        flag = aobj == null;
        lines = aobj;
        if (linesNote == null)
        {
            this.linesNote = null;
        } else
        {
            this.linesNote = new String(linesNote);
        }
        if (!flag || true != firstSet)
        {
            repaintPlot();
        }
        firstSet = flag;
    }

    /**
     * Matches the 10000 preallocated display points and the size of the initial DataSet.
     */
    public static int getMaxPoints()
    {
        return 10000;
    }

    /**
     * Delegates to the inherited saver with SAVEPLOTIMAGE as the command name.
     */
    public final String saveImage(String filename, String type)
    {
        return saveImage(filename, type, true, "SAVEPLOTIMAGE");
    }

    /**
     * Delegates to the inherited dialog-driven saver with the same arguments.
     */
    public final String savePlotImage(FileDialogHelper helper, String fileName, boolean enabled,
      String descrip, String rptName)
    {
        return saveImageWithDialog(helper, fileName, enabled, descrip, rptName);
    }

    /**
     * When the session has a file loaded after external data was shown (fitEnabled false),
     * plotData is replaced with a fresh empty set and fitting is re-enabled. hasFit is cleared in
     * every case, so the plot waits for a new fit.
     */
    public final void onSqDataChanged()
    {
        WaxsSession waxssession;
        if ((waxssession = owner.getSqData()).fileLoaded)
        {
            if (!fitEnabled)
            {
                initData();
            }
            fitEnabled = true;
        }
        hasFit = false;
    }

    /**
     * Removes this panel's listeners, closes the exporter and drops the references to data, owner
     * and axes; the disposed flag makes later calls return at once. Nothing that reads owner,
     * plotData or the axes may run afterwards.
     */
    public final void cleanup()
    {
        if (disposed)
        {
            return;
        }
        disposed = true;
        removeMouseListener(this);
        removeMouseMotionListener(this);
        if (exporter != null)
        {
            exporter.close();
        }
        exporter = null;
        fitPoints = null;
        dataPoints = null;
        plotData = null;
        owner = null;
        fitResult = null;
        lines = null;
        yAxis = null;
        xAxis = null;
    }

    /**
     * Runs cleanup if the object is finalized without an explicit call; disposed turns a second
     * run into a no-op.
     */
    @Override
    protected final void finalize()
    {
        cleanup();
    }
}
