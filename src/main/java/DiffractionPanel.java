/*
 * Displays a square image that stays blank until examining is set; then it paints the cached
 * image, writes session values sampled every 32 pixels over it, and outlines a square at the
 * centre. refreshFromData rebuilds that cached image from the loaded session by choosing a zoom,
 * rendering, rounding the beam centre, running the image computation, normalizing and scaling to
 * bytes.
 */
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

import javax.swing.JFrame;

/******************************************************************************************
* DiffractionPanel displays the image and, once data are loaded, overlays the pixel
* values on a grid together with a small box around the centre.
*******************************************************************************************/
public final class DiffractionPanel extends ScaledImagePanel
{
//==========================================================================================
// Instance declarations
//==========================================================================================

  private FontMetrics fontMetrics;

  private Color foreground,background;

  private GeneralPath crossPath;

  private float[] rawData;

  /**
   * Starts at (-1,-1); refreshFromData rounds it to whole pixels before passing it to
   * runImageComputation.
   */
  Point2D beamCenter = new Point2D.Double(-1, -1);
  boolean examining = false;
  /**
   * Set to 16 in the constructor; it is both the first grid sample position and the half-width of
   * the centre box.
   */
  private int gridOffset = 0;
  
//==========================================================================================
// Constructors
//==========================================================================================

  public DiffractionPanel(dataFrame df, JFrame jf)
  {
    super(df, jf, 352);

    crossPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD,10);

    resetBinning(64);
    // The blank raster lets the colour-only redraws run before any data are shown.
    rasterBuffer = createRaster(indexedPixels, size, size);
		
		// Blank array to hold the raw image
    rawData = new float[pixelCount];
		for (int i = 0; i < pixelCount; i++)
    {rawData[i] = 0.0f;}
		
		final double centre = size / 2.0;
		lastPoint.setLocation(centre, centre);

    setBounds(105,80,size,size);
    setLayout(null);

    Point2D center = new Point2D.Double(-1, -1);
    gridOffset = 16;
    float lowOff = (float) (centre - gridOffset);
    float highOff = (float) (centre + gridOffset);
    // Traces a closed square of side 2*gridOffset, 32 pixels, centred on the panel.
    crossPath.moveTo(lowOff, lowOff);
    crossPath.lineTo(lowOff, highOff);
    crossPath.lineTo(highOff,highOff);
    crossPath.lineTo(highOff, lowOff);
    crossPath.lineTo(lowOff, lowOff);

    fontMetrics = getFontMetrics(FontSet.plainFontTiny);
  }

  /***************************************************************************
	* paintImage draws the blank raw image when no data are loaded.  Otherwise it
	* draws the cached image and writes the pixel values on a grid over it.
	*
	* @param g graphics object for the window canvas
	***************************************************************************/
  @Override protected final void paintImage(Graphics g, boolean firstDraw)
  {
    Graphics2D g2 = (Graphics2D) g;

    // Outside examining mode, each paint rescales the zeroed rawData and replaces cachedImage with
    // that blank image.
    if (!examining)
    {
      scaleToBytes(rawData, false, false);
      cachedImage = createImage(indexedPixels, size, size, false);
      g2.drawImage(cachedImage, 0, 0, null);
      return;
    }
    g2.drawImage(getCachedImage(), 0, 0, null);

    // Set background and foreground colors for displaying values
    if (colorMapId==6)
    {
      foreground=Color.black;
      background=Color.white;
    }
    else if (colorMapId<7 && colorMapId>=0)
    {
      // Ids 0 to 5 cycle through three colour pairs by id mod 3, so id 4 gives red on light red;
      // id 6 gives black on white, and any other id gives white on black.
      switch(colorMapId%3)
      {
        case 0:
          foreground=Color.blue;
          background=new Color(128,128,255);
          break;
        case 1:
          foreground=Color.red;
          background=new Color(255,128,128);
          break;
        default:
          foreground=Color.green;
          background=new Color(128,255,128);
          break;
      }
    }
    else
    {
      foreground=Color.white;
      background=Color.black;
    }

    g2.setFont(FontSet.plainFontTiny);
    WaxsSession sq;
    sq=owner.getSqData();
    boolean floating = sq.isFloating();
    NumberFormatter nf, sf;
    nf= floating ? new NumberFormatter(3) : new NumberFormatter(0);
    sf=new NumberFormatter(2);

    Point2D.Double scrPt = new Point2D.Double();
    Point2D.Double ptSoFar = new Point2D.Double();
    // If maxValue is not above minValue, maxVal becomes minValue+1, so range is 1 and never zero;
    // for example, 5 and 5 give a range of 1.
    double maxVal = maxValue > minValue ? maxValue : minValue+1;
    double range = (maxVal - minValue);
    for(int j=gridOffset; j<size; j+=32)
    {
      for(int i=gridOffset; i<size; i+=32)
      {
        ptSoFar.setLocation(i,j);
        // Maps the panel grid point through the renderer and rounds it to the nearest pixel by
        // adding 0.5 before truncating (for non-negative coordinates), storing the result in the
        // session's shared scratchPoint.
        Point2D mapped = renderer.mapPoint(ptSoFar, scrPt);
        sq.scratchPoint.setLocation(
                                            (int) (mapped.getX()+0.5),
                                            (int) (mapped.getY()+0.5));
        double actualBrightness = sq.getPointValue(sq.scratchPoint);
        double percentBrightness = (actualBrightness - minValue)/range;
        // Values above half the range get foreground and the rest get background; for example, min
        // 0, max 200 and value 150 give 0.75 and foreground.
        if(percentBrightness>0.5) {g2.setColor(foreground);}
        else{g2.setColor(background);}
				String stringValue;
				// Values strictly between -10 and 100 use nf, whose setting depends on isFloating;
				// all others use sf.
				if (actualBrightness>-10 && actualBrightness<100)
        {stringValue = nf.format(actualBrightness);}
				else
        {stringValue = sf.format(actualBrightness);}
				int strWidth = fontMetrics.stringWidth(stringValue);
				// Text is centred horizontally on the sample column, with its baseline on the
				// sample row.
				g.drawString(stringValue, i-strWidth/2, j);
			}
		}
    // The box takes whichever colour the last grid value set.
    g2.draw(crossPath);
  }

  public final void refreshFromData()
  {
    WaxsSession sq = owner.getSqData();
    // The inherited hasData is set here; paintImage reads examining, which ExaminePanel sets.
    hasData = false;
    if (sq==null || !sq.fileLoaded)
    {return;}

    markerCount=sq.getSize();

    if(markerCount<=0)
    {return;}

		hasData = true;
		readDataLimits();

    // Zoom stays 64 below 32 markers and is markerCount/11 from there; for example, 352 gives
    // 32.0, while 31 keeps 64.
    zoomFactor=64;
		if ( markerCount >= 32 )
    {zoomFactor = markerCount / 11.0;}
    renderer.setZoom(zoomFactor);
    renderer.renderImage();

    final double x=Math.round(beamCenter.getX());
    final double y=Math.round(beamCenter.getY());

    beamCenter.setLocation(x, y);
    runImageComputation(size, lastPoint, beamCenter, false, false);
    normalizePixels(floatPixels, size);
    scaleToBytes(floatPixels, false, true);
    cachedImage = createImage(indexedPixels, size, size, false);
  }


  @Override public final void releaseResources2()
	{crossPath=null;}
}  // end of class DiffractionPanel
