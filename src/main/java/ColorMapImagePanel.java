/*
 * Displays a square grid of values as a false-color image through an 8-bit indexed palette.
 * setColorMap fills three 256-entry lookup tables, scaled by contrast, and builds the
 * IndexColorModel from them. Byte index arrays are wrapped into rasters and turned into images
 * with that model. normalizePixels prepares the float data: in log mode it converts the data to
 * log10 in place, then it passes the range to drawScale, and a subclass's updateContours follows.
 * Rendering runs either on the calling thread or on a background task, with startRender and
 * startRenderDeferred ending any earlier task before starting another, and repaints are routed to
 * the Swing event thread.
 */
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import sun.awt.image.ByteComponentRaster;

public abstract class ColorMapImagePanel extends ImagePanel2
{
	//Pixel data
	protected float[] floatPixels;
	protected byte[] indexedPixels;

	protected Image cachedImage;
	/**
	 * Raster over indexedPixels, set by createImage(); refreshImage reads it, so createImage()
	 * must have run before the first refresh.
	 */
	protected ByteComponentRaster rasterBuffer;

	/**
	 * Palette built by setColorMap from the three lookup tables; used for every raster here and
	 * for images unless contourScale selects inverseColorModel.
	 */
	protected IndexColorModel colorModel;
	protected IndexColorModel inverseColorModel;
	protected int colorMapId = 0;
	protected int markerCount = 0;

	protected double zoomFactor = 1.0;
	protected boolean hasData = false;
	// 0 = linear, 1 = logarithmic
	protected int scaleMode = 0;
	/**
	 * Starts at -1 so the first normalizePixels call can never match scaleMode and always runs.
	 */
	protected int lastScaleMode = -1;
	protected BackgroundTask renderTask;
	/**
	 * When true, startRender and startRenderDeferred wait for the old task without cancelling it,
	 * and canCopyImage reports false.
	 */
	protected boolean taskDetached = false;

	protected boolean contourScale = false;

	protected ContourDialog colorHelper;
	protected ScaleHelper scaleHelper;
	protected SafeLog logScaler = new SafeLog();

	protected boolean autoUpdate = true;

	/**
	 * Written by setColorMap; which table feeds which color channel depends on the map number.
	 */
	protected byte[] redLut,greenLut,blueLut;

	protected double smoothing = 0.10, maxValue = 0.0, minValue = 0.0;
	protected double upperLimit = 0.0;
	protected double lowerLimit = 0.0;
	protected double midLimit = 0.0;
	/**
	 * Kept in 0..4 by setContrast; clampColor reads it, so every lookup table depends on it.
	 */
	private double contrast = 1.0;
	protected double offset = 0.0, gamma;

	protected boolean visible = true;
	protected int size = 0;
	protected int pixelCount = 0;
	protected boolean [] validPixels;
	protected boolean autoRange = true;
	
	/**
	 * Forces normalizePixels to run even when the scale mode is unchanged; cleared on each run.
	 */
	protected boolean needsRecalc = true;
	
	/**
	 * setColorMap must come before buildHueWheel, because the wheel image is made with colorModel,
	 * and the arrays must exist before either runs.
	 */
	public ColorMapImagePanel(dataFrame owner,JFrame frame, int size)
	{
		redLut = new byte[256];
		greenLut = new byte[256];
		blueLut = new byte[256];
		this.owner = owner;
		this.frame = frame;
		this.size = size;
		pixelCount = this.size * this.size;
		validPixels = new boolean[pixelCount];
		floatPixels = new float[pixelCount];
		indexedPixels = new byte[pixelCount];
		imageWidth = this.size;
		imageHeight = this.size;
		setColorMap(0);
		buildHueWheel();
		initImagePanel();
	}




	abstract void paintImage(Graphics graphics, boolean pretty);

	public final void drawTo(Graphics graphics, boolean smooth2)
	{
		paintImage(graphics,smooth2);

	}
	
	public final void setPanelVisible(boolean newState)
	{
		// Hiding puts the hue wheel back as the cached image before the panel and its frame are
		// hidden.
		if (newState == false)
			buildHueWheel();
		visible = newState;
		setVisible(visible);
		frame.setVisible(visible);
		
	}

	public final boolean isPanelVisible()
	{
		return visible;
	}

	public final int getImageSize()
	{
		return size;
	}

	public final int getColorMapId()
	{
		return colorMapId;
	}

	/**
	 * Map 6 is a rising gray ramp, and maps above 6 or below 0 are a falling one, each with a
	 * paler bluish upper half; maps 0 to 5 share one red-green-blue ramp whose tables are routed
	 * to channels by colorMap % 3, with red and green swapped from 3 up.
	 */
	public final void setColorMap(int colorMap)
	{
		byte[] r = null, g = null,b = null;
		sendCommand("SETCOLOR " + colorMap);

		this.colorMapId = colorMap;

		// Full brightness after contrast: 255 at contrast 1, 191 at contrast 0.5 (0.5*127+128).
		byte max = (byte)(clampColor(255)),poly = (byte)((colorMap)%3);

		if (colorMap == 6)
			{
				for (int i = 0 ; i < 128 ; i++)
					{
						redLut[i] = (byte)(clampColor(2*i));
						greenLut[i] = redLut[i];
						blueLut[i] = redLut[i];
					}
				for (int i = 128 ; i < 256 ; i++)
					{
						// Upper half repeats the lower half at half brightness from index i/2,
						// with blue lifted: at contrast 1, i = 200 reads index 100 (value 200),
						// giving red and green 100 and blue 64 + 100 = 164.
						redLut[i] = (byte)((redLut[i/2] & 0xFF)/2);
						greenLut[i] = (byte)((greenLut[i/2] & 0xFF)/2);
						blueLut[i] = (byte)(clampColor(64) + (blueLut[i/2] & 0xFF)/2);
					}
				r = redLut;g=greenLut;b=blueLut;
			}
		else
			if (colorMap >= 7 || colorMap < 0)
				{
					for (int i = 0 ; i < 128 ; i++)
						{
							// Falling ramp: i = 0 gives 256, clamped to 255, and i = 127 gives 2.
							redLut[i] = (byte)(clampColor(2*(128-i)));
							greenLut[i] = redLut[i];
							blueLut[i] = redLut[i];
						}
					for (int i = 128 ; i < 256 ; i++)
						{
							redLut[i] = (byte)((redLut[i/2] & 0xFF)/2);
							greenLut[i] = (byte)((greenLut[i/2] & 0xFF)/2);
							blueLut[i] = (byte)(clampColor(64) + (blueLut[i/2] & 0xFF)/2);
						}
					r = redLut;g=greenLut;b=blueLut;
				}
			else
				{
					// r, g and b alias the shared tables, so filling the tables below still
					// reaches the model; the switch only picks which table each channel reads, so
					// map 1, for instance, shows the red-ramp table in blue.
					switch (poly)
						{
						case 0:
							r = redLut;g = greenLut;b = blueLut;
							break;
						case 1:
							r = greenLut;g = blueLut;b = redLut;
							break;
						default:
							r = blueLut;g = redLut;b = greenLut;
							break;
						}

					if (colorMap >= 3)
						{
							byte[] t = r;
							r = g;
							g = t;
						}
					//RED UP
					for (int i = 0; i < 43 ; i++)
						{
							// Steps of 6 over 43 entries reach 252 at i = 42; the next two loops
							// repeat this for green from 43 and blue from 85, over full red (and
							// green).
							redLut[i] = (byte)(clampColor(i * 6));
							greenLut[i] = 0;
							blueLut[i] = 0;
						}
					//GREEN UP
					for (int i = 43 ; i < 85 ; i++)
						{
							redLut[i] = max;
							greenLut[i] = (byte)(clampColor(6 * (i - 43)));
							blueLut[i] = 0;
						}

					//BLUE UP
					for (int i = 85 ; i < 128 ; i++)
						{
							redLut[i] = max;
							greenLut[i] = max;
							blueLut[i] = (byte)(clampColor(6 * (i - 85)));
						}
					//PALE
					for (int i = 128 ; i < 256 ; i++)
						{
							redLut[i] = (byte)((redLut[i/2] & 0xFF)/2);
							greenLut[i] = (byte)((greenLut[i/2] & 0xFF)/2);
							blueLut[i] = (byte)(clampColor(128) + (blueLut[i/2] & 0xFF)/2);
						}
				}

		colorModel = new IndexColorModel(8,256,r,g,b);
	}

	/**
	 * Stretches a level around 128 by contrast and clamps to 0..255: contrast 2 turns 200 into
	 * 2*72+128 = 272, clamped to 255, and 64 into 0.
	 */
	private int clampColor(int value)
	{
		int temp = (int)(contrast * (value - 128) + 128);
		if (temp < 0)
			temp = 0;
		else
			if (temp >= 255)
				temp = 255;
		return temp;
	}

	protected final Image createImage(byte[] pixels, int width, int height, boolean contoursNeeded)
	{
		ByteComponentRaster raster = createRaster(pixels,width,height);
		return scaleImage(raster,width,height,false);
	}

	/**
	 * The buffer wraps the pixel array with a sample model from colorModel, giving width*height
	 * one-byte palette indexes at origin 0,0.
	 */
	protected final ByteComponentRaster createRaster(byte[] pixels, int width, int height)
	{
		DataBufferByte buffer = new DataBufferByte(pixels, width * height);
		ByteComponentRaster raster = new ByteComponentRaster(colorModel.createCompatibleSampleModel(width, height),buffer, new Point(0, 0));
		return raster;
	}
	
	/**
	 * inverse picks inverseColorModel; the result is a scaled instance at width by height with
	 * default scaling hints.
	 */
	private Image scaleImage(ByteComponentRaster raster, int width,int height,boolean inverse)
	{
		BufferedImage	bufferImage;
		if (inverse)
			bufferImage = new BufferedImage(inverseColorModel, raster, false, null);
		else
			bufferImage = new BufferedImage(colorModel, raster, false, null);
		return bufferImage.getScaledInstance(width, height,0);
	}

	/**
	 * Returns a status message instead of failing: nothing is copied when the display is hidden or
	 * the owner has no data yet.
	 */
	public final String copyImage()
	{
		if (visible == false)
			return ("Image display disabled--nothing to copy");
		if (owner.getSqData() == null)
			return ("No data in buffer yet--nothing copied.");
		placeImageOnClipboard();
		return ("False color image copied to clipboard.");

	}

	/**
	 * Rebinds rasterBuffer to indexedPixels before painting, so later refreshImage calls use this
	 * raster; the subclass paints into a fresh indexed image of size by size.
	 */
	public final Image createImage()
	{
		rasterBuffer = createRaster(indexedPixels,size,size);
		BufferedImage bufferImage = new BufferedImage(size, size, BufferedImage.TYPE_BYTE_INDEXED);
		paintImage(bufferImage.getGraphics(), highQuality);
		return bufferImage;
	}
	
	/**
	 * Sends all painting through paintComponent.
	 */
	public void paint(Graphics g)
	{
		paintComponent(g);
	}

	/**
	 * Render tasks may ask for repaints off the event thread; there the repaint is queued with
	 * invokeLater.
	 */
	public final void repaintSafely()
	{
			if (EventQueue.isDispatchThread())
				{
					repaint();
					return;
				}
			SwingUtilities.invokeLater(new RepaintRunnable(this));
	}

	public void paintComponent(Graphics graphics)
	{
		super.paintComponent(graphics);
		// Thread.interrupted() also clears the flag; an interrupted thread skips drawing the image
		// after the background is painted.
		if (Thread.interrupted())
			return;
		paintImage(graphics,true);
	}

	abstract void drawScale(double lower, double med, double upper,double smoothing);

	/**
	 * Turning updates off cancels and drops any running task; an unchanged state does nothing.
	 */
	public final void setAutoUpdate(boolean on)
	{
		if (on == this.autoUpdate)
			return;
		if (!on && renderTask != null)
			{
				renderTask.cancel();
				renderTask = null;
			}
		this.autoUpdate = on;
	}

	/**
	 * Each interrupt check clears the flag and abandons the update; hidden panels skip it.
	 */
	protected final void updateImage()
	{
		if (Thread.interrupted()) return;
		if (visible == false) return;
		normalizePixels(floatPixels,size);
		if (Thread.interrupted()) return;
		updateContours();
	}

	/**
	 * In log mode floatPixels is overwritten with log10 values, so the lastScaleMode and
	 * needsRecalc guard keeps the same data from being logged twice. Example: 0.5, 20 and 0 become
	 * -0.301, 1.301 and -1; limits round to -1 and 2, and drawScale gets -1, 0.5, 2 with smoothing
	 * 2.0.
	 */
	protected final void normalizePixels(float[] unNormedPixels,int size)
	{
		if (Thread.interrupted()) return;
		if (scaleMode == lastScaleMode && !needsRecalc)
			return;
		needsRecalc = false;
		
		if (scaleMode == 1)
			{
				// logMax starts at 0, so the upper scale limit is never below 0 even when every
				// value is under 1.
				double logMax = 0.0;
				double logMin = Double.MAX_VALUE;
				double temp;

				int length = size * size;
				for (int i = 0; i < length ; i++)
					{
						// Zero and negative values become -1, one decade below 1.
						temp = (unNormedPixels[i] > 0.0)?logScaler.safeLog10(unNormedPixels[i]):-1.0;

						unNormedPixels[i] = (float)temp;
						if (  temp < logMin)
							{
								logMin = temp;
							}
						if ( temp > logMax)
							{
								logMax = temp;
							}
					}
				
				// With autoRange off the scale is not redrawn, but lastScaleMode is still recorded
				// so the same data is not logged again.
				if (autoRange == false)
					{
						lastScaleMode = scaleMode;
						return;
					}
					
				// Scale limits are rounded outwards to whole decades.
				logMax = Math.ceil(logMax);
				logMin = Math.floor(logMin);
				drawScale(logMin, (logMin+logMax) / 2, logMax, 2.0);
			}

		else
			{
				
				// The linear scale uses the stored limits; with autoRange off it returns before
				// lastScaleMode is recorded.
				if (autoRange == false)
					return;
					
				drawScale(lowerLimit, midLimit, upperLimit, smoothing);

			}
		lastScaleMode = scaleMode;

	}

	/**
	 * Without auto-update the cached image is rebuilt on this thread; otherwise an earlier task is
	 * cancelled (unless detached) and waited for before a new StepOneTask starts.
	 */
	public final void startRender()
	{
		if (!autoUpdate)
			{
				refreshImage();
			}
		else
			{
				if (renderTask != null)
					{
						if (!taskDetached)
							renderTask.cancel();
						renderTask.waitForCompletion();
					}
				renderTask = new StepOneTask(this);
				renderTask.start();
			}
	}

	/**
	 * Same handoff as startRender, but runs updateContours directly or starts a StepTwoTask.
	 */
	public final void startRenderDeferred()
	{
		if (!autoUpdate)
			{
				updateContours();
			}
		else
			{
				if (renderTask != null)
					{
						if (!taskDetached)
							renderTask.cancel();
						renderTask.waitForCompletion();
					}
				renderTask = new StepTwoTask(this);
				renderTask.start();
			}
	}

	public final Image getCachedImage()
	{
		return cachedImage;
	}

	/**
	 * contourScale chooses the palette; rasterBuffer must already be set by createImage().
	 */
	protected final void refreshImage()
	{
		cachedImage = scaleImage(rasterBuffer,(int) size, (int) size, contourScale);
		if (Thread.interrupted())
			return;
		repaintSafely();
	}

	protected abstract void updateContours();

	public final double getMaxValue()
	{
		return (double)maxValue;
	}

	public final double getMinValue()
	{
		return (double)minValue;
	}

	public final double getContrast()
	{
		return (double)contrast;
	}

	public final double getOffset()
	{
		return (double)offset;
	}

	public final double getGamma()
	{
		return (double)gamma;
	}

	public final void setMaxValue(double value)
	{
		maxValue = value;
		sendValue("MAXVALUE",value,1);
	}

	public final void setMinValue(double value)
	{
		minValue = value;
		sendValue("MINVALUE",value,1);
	}

	/**
	 * Values outside 0..4 are ignored; the current map is rebuilt because the lookup tables depend
	 * on contrast.
	 */
	public final void setContrast(double value)
	{
		if (value < 0 || value > 4.0)
			return;
		contrast = value;
		setColorMap(colorMapId);
		sendValue("CONTRAST",value,3);
	}

	public final void setLinearScale()
	{
		this.scaleMode = 0;
		sendCommand("LINEARSCALE");
	}

	public final void setLogScale()
	{
		this.scaleMode = 1;
		sendCommand("LOGSCALE");
	}

	public final int getScaleMode()
	{
		return scaleMode;
	}

	public final void setScaleMode(int mode)
	{
		this.scaleMode = mode;
	}

	public final void setContourScale(boolean value)
	{
		contourScale = value;
		if (contourScale)
			{
				sendCommand("CONTOURSCALE");
			}
	}

	public final boolean isContourScale()
	{
		return contourScale;
	}

	public final int getMarkerCount()
	{
		return markerCount;
	}

	/**
	 * Waits for any render task, then draws straight onto the component's graphics; a null image
	 * draws nothing.
	 */
	public final void drawImage2(BufferedImage image)
	{
		if (renderTask != null)
			renderTask.waitForCompletion();
		if (image != null)
			getGraphics().drawImage(image,0,0,this);
	}

	/**
	 * Blocks until the current task completes.
	 */
	public final void cancelRender()
	{
		if (renderTask != null)
			renderTask.waitForCompletion();
	}

	public final boolean isDataReady()
	{
		return hasData;
	}

	/**
	 * Copying needs data, a visible panel and no detached task.
	 */
	public final boolean canCopyImage()
	{
		if (hasData == false) return false;
		if (taskDetached) return false;
		if (visible == false) return false;
		return true;
	}
	
	/**
	 * Fills a temporary index image with spiral bands: distance from the center plus 256*(1 +
	 * angle/pi), which adds 0 to 512 around the circle, is banded in steps of 4 and turned into an
	 * index through clampColor. At the center d2 = 256, giving band 64, tw = 4*126 = 504 and index
	 * 100 at contrast 1. The result becomes cachedImage; indexedPixels is untouched.
	 */
	protected final void buildHueWheel()
	{
		int x,y;
		byte [] pix = new byte[pixelCount];
		double d2;
		double angle,tw;
		int half = size / 2;
		for (int i = 0 ;  i < size * size ; i++)
			{
				x = i % (int)512 - half;
				y = i / (int)512 - half;
				
				d2 = Math.sqrt(x*x + y*y);
				angle = Math.atan2(-y,x);
				d2 += 256.0 * (1.0 + angle/Math.PI);
				tw = 127 -Math.abs(2 * (((int)(d2))/4) - 127);
				tw = Math.abs(tw);
				tw *= 4.0;
				x = (int)tw;
				
				pix[i] = (byte)clampColor(x/5);
			}
		cachedImage = createImage(pix,size,size, false);
		repaintSafely();
	}

	public abstract void releaseResources();



	protected boolean disposed = false;

	/**
	 * Releases subclass resources when the panel is garbage collected.
	 */
	protected void finalize()
	{
		releaseResources();
	}
}
