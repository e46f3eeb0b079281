/*
 * Renders a pseudo-3D line plot of the main image panel's indexed pixels into an offscreen image,
 * which paintImage then copies to the screen. generate3DImage copies limits, color map, center and
 * zoom from the main panel, regenerates the pixel data and calls drawSurface. drawSurface draws
 * every third row as a polyline that is shifted across and down the page and raised by pixel
 * value, with colors following the level. imageReady is false while drawing and stays false if
 * drawing throws, and paintImage then fills the area with white.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

public final class Image3DPanel
extends ImagePanel
{
	/**
	 * A single path reused for every polyline segment; it is reset before each new one.
	 */
	private GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD,1024);
	private Image cachedImage;
	private boolean imageReady = false;

	public Image3DPanel(dataFrame F, JFrame FR, int s)
    {
		super(F, FR, s, false);

        // For size 512 this gives a 619 by 469 image.
        imageWidth  = (int)(1.21 * s);
        imageHeight = (int)(11.0 / 12.0 * s);
    }

	public final void generate3DImage(ProgressBar P)
    {
		ImagePanel ip = owner.getImagePanel();
		// Size over the 512 pixels of the main image: 1.5 for 768.
		double F = size / 512.0;  // Pixel size factor.
        generating = true;
        // While updateImage runs, the limits end up as the main panel's upper limit and its data
        // lower limit; afterwards both are set to the main panel's display limits before the
        // colors are updated.
        setUpperLimit(ip.getDataUpperLimit());
        setLowerLimit(ip.getLowerLimit());
        setUpperLimit(ip.getUpperLimit());
        setLowerLimit(ip.getDataLowerLimit());

        setColorMap(ip.getColorMapId());
		Point2D d = ip.getCenter();
        // For size 768 the factor is 1.5, so a center at (256, 256) becomes (384, 384).
        setCenter(new Point2D.Double(F * d.getX(), F * d.getY()));
        setZoom(ip.getZoom());
		transformDirty = false;
        updateImage();
        generating = false;

        setLowerLimit(ip.getLowerLimit());
        setUpperLimit(ip.getUpperLimit());
		updateColors();

		// The offscreen image is created once, at the size set in the constructor, and is redrawn
		// in place on later calls.
		if (cachedImage == null)
		{
			cachedImage = new BufferedImage(imageWidth,  imageHeight, BufferedImage.TYPE_BYTE_INDEXED);
		}

		drawSurface(cachedImage.getGraphics(), P);
		sendCommand("MAKE3DIMAGE " + size);
    }

    /** Paints the 3D image to g. */
    @Override
    protected void paintImage(Graphics g, boolean pngConsumer)
    {
		// Exceptions during painting are swallowed.
		try
		{
			if (imageReady)
			{
				g.drawImage(cachedImage, 0, 0, this);
			}
			else
			{
				Graphics2D g2D = (Graphics2D) g;
				g2D.setPaint(Color.white);
				g2D.fill(new Rectangle(0, 0, (int) (1.21 * size), size + 20));
			}
		}
		catch (Exception E)
		{
		}
	}

    private void drawSurface(Graphics g, ProgressBar progressBar)
    {
        final double fudgeFactor_a	= 0.25;
        final double fudgeFactor_b	= 0.2;
        final int r3 = 3;  // Row rebin size.

        imageReady = false;

        try
        {
            if (progressBar != null)
			{
				progressBar.setValue(0);
			}

            Graphics2D g2D = (Graphics2D) g;
            // Color maps numbered 7 and above get a black background with white default lines;
            // lower ones get the reverse.
            if (colorMapId >= 7)
			{
				g2D.setPaint(Color.black);
			}
			else
			{
				g2D.setPaint(Color.white);
			}

            g2D.fill(new Rectangle(0, 0, (int) (1.21 * this.size), this.size + 20));

            if (colorMapId >= 7)
			{
				g2D.setPaint(Color.white);
			}
			else
			{
				g2D.setPaint(Color.black);
			}

            g2D.setStroke(new BasicStroke(1.5f));
            g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                               RenderingHints.VALUE_ANTIALIAS_ON);
            int prevCValue  = -1;
            int thisCValue  = -1;
            int points	  = 0;
            double zRebin;
            float xOffset;
            float yOffset;

            // Vertical scale of pixel values: size/512, so 1.0 for a 512-pixel image.
            double rNom = this.size / 512.0;

            // Starting at 2 keeps the window x-2..x within the pixel rows, and rows advance by r3.
            // Progress updates on rows divisible by 10: at size 512, row 200 reports 39 percent.
            for(int x = 2; x < this.size; x += r3)
			{
                if (x % 10 == 0 && progressBar != null)
				{
					progressBar.setValue(100 * x / this.size);
				}

                xOffset = (float) (fudgeFactor_b * ( (double) this.size -
                    (double) x));

                    yOffset	= (float) (fudgeFactor_a * this.imageHeight + x * (2.0 / 3.0));

                    points	  = 0;
                    float y	  = 0;
                    float prevX = yOffset;
                    path.reset();

                for(int j=0; j < this.size; j++)
				{
                    float xi = (float) (j + xOffset);

					zRebin = 0.0;
                    // The loop visits rows x-2 to x, and when it ends zRebin holds row x's value.
                    for(int x2 = x-r3+1; x2 <= x; x2++)
					{
                         zRebin = (double) this.indexedPixels[x2*this.size+j];
					}

                    thisCValue = (int) zRebin;

                    // The color level is clamped to 0..127 for the color model, while y uses the
                    // unclamped value.
                    if (thisCValue <= 0) thisCValue = 0;
                    if (thisCValue > 127) thisCValue = 127;

                    y = (float) (yOffset - rNom * zRebin);
					// When the level changes, the pending polyline is drawn, then one vertical
					// segment per level in between is drawn in that level's color. Going from 3 to
					// 5 draws a color-3 segment up to level 3's height and a color-4 segment up to
					// level 4's height.
					if (thisCValue != prevCValue)
                    {
						if (points > 0)
						{
							g2D.draw(path);
						}

						int inc;
						float Xinc;
                        int cv = prevCValue;
						float thisC = prevX;

						if (thisCValue > prevCValue)
						{
							inc = 1;
						}
						else
						{
							inc = -1;
						}

						// Draw a vertical segment for each color level between the previous and current value.
						while (cv != thisCValue)
                        {
							path.reset();
							g2D.setPaint(new Color(this.colorModel.getRGB(cv)));
                            path.moveTo(xi, thisC);

							if (cv == thisCValue)
							{
								Xinc = (float) (yOffset - rNom * zRebin);
							}
							else
							{
								Xinc = (float) (yOffset - rNom * cv);
							}

							path.lineTo(xi, Xinc);
                            thisC = Xinc;
                            g2D.draw(path);
							cv += inc;
                        }

						// A new polyline starts at this column.
						prevCValue = thisCValue;
                        points = 0;
                        path.reset();
                    }

					if (points == 0)
					{
						path.moveTo(xi, y);
					}
					else
					{
						path.lineTo(xi, y);
					}

					prevX = y;
					points++;
                }

                // Draws the row's last polyline.
                g2D.draw(path);
            }
        }
        catch(Exception E)
        {
			// Any exception abandons the image with imageReady still false, so paintImage shows a
			// white area.
			return;
		}

		if (progressBar != null)
		{
			progressBar.setValue(100);
		}
		imageReady = true;
    }

    /** Saves the 3D image generated by the 3D scattering plot function.
		The tag "_3Dimage" is added to the base name.

		@param filename The name of the file to open for output.
		*/
    @Override
    public String saveImage(FileDialogHelper FDH, String filename)
    {
        // Saves under the base name with "_3Dimage" added.
        return saveImageWithDialog(FDH, filename, visible, "_3Dimage", "SAVE3DIMAGE");
    }

	/** See the other saveImage() method. */
	@Override
	public String saveImageToFile(String s, String s2)
	{
        return saveImage(s, s2, visible, "SAVE3DIMAGE");
    }

	public void reset()
	{}

	public void dispose()
	{
		releaseResources();
	}

	@Override
	public void releaseResources2()
	{
		frame = null;
	}
}
