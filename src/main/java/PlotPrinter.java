/*
 * Prints a single page from top to bottom: a centred bold title, the colour image, a block of free
 * text wrapped to the layout width, then the plot in whatever space remains. The current drawing
 * position lives in PrintOptionBase's static methods, so each section starts where the one before
 * it left off. title and text must be set before printing. The lines buffer holds at most 100 text
 * lines. Problems are written to the parent frame's red log instead of being thrown.
 */
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

public final class PlotPrinter
    implements Printable
{
    ImagePanel colorImage;
    PlotPanel2 plot;
    WaxsSession plotAxes;
    /**
     * Shared by all instances and filled by initPageFormat. print lays out using the format the
     * printing system passes to it.
     */
    static PageFormat pageFormat = null;
    String text = "";
    String title = "";
    String notes = "";
    boolean hasOverflow = false;
    dataFrame parentFrame;

    /**
     * Shows the page setup dialog starting from the default page. If the user cancels, pageDialog
     * returns that default page unchanged.
     */
    public static void initPageFormat()
    {
        PrinterJob printerjob = PrinterJob.getPrinterJob();
        pageFormat = printerjob.pageDialog(printerjob.defaultPage());
    }

    @Override
    public final int print(Graphics graphics, PageFormat pageformat, int pageIndex)
    {
        // Only page 0 exists. Returning 1 (Printable.NO_SUCH_PAGE) for any later index ends the
        // job.
        if(pageIndex > 0)
            return 1;
        Graphics2D graphics2d = (Graphics2D)graphics;
        graphics2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        graphics2d.setPaint(Color.black);
        PrintOptionBase layout = new PrintOptionBase();
        layout.applyPageFormat(pageformat);
        if(title.length() > 0)
        {
            graphics2d.setFont(FontSet.boldFontMedium);
            FontMetrics fontmetrics = graphics2d.getFontMetrics(FontSet.boldFontMedium);
            // The title line is 1.3 times the font height. Half the spare width centres the text:
            // a usable width of 500 and a title 200 wide give an indent of 150. The second moveBy
            // steps down again and moves back to the left margin.
            double lineHeight = 1.3 * (double)fontmetrics.getHeight();
            double indent = PrintOptionBase.getUsableWidth() - (double)fontmetrics.stringWidth(title);
            indent /= 2D;
            PrintOptionBase.moveBy(indent, lineHeight);
            graphics2d.drawString(title, PrintOptionBase.getCurrentX(), PrintOptionBase.getCurrentY());
            PrintOptionBase.moveBy(-indent, lineHeight);
        } else
        {
            logError("Zero length title not printed");
        }
        int imageSize = layout.getMaxPixels();
        if(layout.isAvailable())
        {
            Image image;
            if((image = colorImage.getColorImage()) != null)
                try
                {
                    graphics.drawImage(image, (int)PrintOptionBase.getCurrentX(), (int)PrintOptionBase.getCurrentY(), imageSize, imageSize, null);
                }
                catch(Exception e)
                {
                    logError("Error when printing false color image");
                }
        }
        // Text lines stop 40 units above the bottom of the square image area that starts at the
        // current y.
        double textBottom = (PrintOptionBase.getCurrentY() + (double)imageSize) - 40D;
        if(layout.isLocked())
        {
            layout.refresh();
            graphics2d.setFont(FontSet.plainFontTiny);
            FontMetrics textMetrics = graphics2d.getFontMetrics(FontSet.plainFontTiny);
            int lineStart = 0;
            int lineEnd = 0;
            int length = text.length();
            int lineCount;
            // split the text at line breaks, shortening each line until it fits the text width
            for(lineCount = 0; lineEnd < length && lineStart < length - 1 && lineCount < 100; lineCount++)
            {
                int newline = text.indexOf('\n', lineStart);
                int carriageReturn = text.indexOf('\r', lineStart);
                // Ends the line at whichever of '\n' or '\r' comes first, or at the end of the
                // text when neither remains.
                if(newline < 0 && carriageReturn < 0)
                    lineEnd = length;
                else
                if(carriageReturn < 0)
                    lineEnd = newline;
                else
                if(newline < 0 || newline >= carriageReturn)
                    lineEnd = carriageReturn;
                else
                    lineEnd = newline;
                if(lineEnd <= lineStart)
                    lineEnd = lineStart;
                int fits = 0;
                int breakEnd = lineEnd;
                String s = new String();
                // getFactor serves as the line width. When nothing is left, a single space is used
                // as the line.
                while(fits == 0)
                {
                    if(lineEnd > lineStart)
                        s = text.substring(lineStart, lineEnd).trim();
                    else
                        s = " ";
                    // Each failed attempt cuts two characters. The characters cut start the next
                    // line.
                    if(textMetrics.stringWidth(s) > layout.getFactor())
                        lineEnd -= 2;
                    else
                        fits = 1;
                }
                // Stored lines are drawn in a second pass, which may wrap them further.
                lines[lineCount] = s;
                // The +1 skips the break character that ended this line. A line that was cut
                // resumes at the cut.
                lineStart = lineEnd < breakEnd && lineEnd > lineStart ? lineEnd : lineEnd + 1;
            }

            // Each stored line is wrapped again with LineBreakMeasurer to the same width. An empty
            // line just advances by one font height.
            for(int line = 0; line < lineCount; line++)
                if(lines[line].length() > 0)
                {
                    AttributedString attributedstring;
                    (attributedstring = new AttributedString(lines[line])).addAttribute(TextAttribute.FONT, FontSet.plainFontTiny);
                    AttributedCharacterIterator attributedcharacteriterator = attributedstring.getIterator();
                    FontRenderContext fontrendercontext = graphics2d.getFontRenderContext();
                    int beginIndex = attributedcharacteriterator.getBeginIndex();
                    int endIndex = attributedcharacteriterator.getEndIndex();
                    LineBreakMeasurer linebreakmeasurer;
                    (linebreakmeasurer = new LineBreakMeasurer(attributedcharacteriterator, fontrendercontext)).setPosition(beginIndex);
                    do
                    {
                        if(linebreakmeasurer.getPosition() >= endIndex)
                            break;
                        TextLayout textlayout = linebreakmeasurer.nextLayout((int)layout.getFactor());
                        PrintOptionBase.moveBy(0.0D, textlayout.getAscent());
                        // Stops as soon as the next baseline would reach textBottom. Setting line
                        // to lineCount also ends the outer loop.
                        if(PrintOptionBase.getCurrentY() >= textBottom)
                        {
                            logError((new StringBuilder("Text truncated at \"")).append(lines[line]).append("\"").toString());
                            line = lineCount;
                            break;
                        }
                        textlayout.draw(graphics2d, PrintOptionBase.getCurrentX(), (int)PrintOptionBase.getCurrentY());
                        PrintOptionBase.moveBy(0.0D, textlayout.getDescent() + textlayout.getLeading());
                    } while(true);
                } else
                {
                    PrintOptionBase.moveBy(0.0D, textMetrics.getHeight());
                }
        }
        if(layout.isReady())
        {
            layout.setFactor(textBottom);
            // The plot is given the area below the text: the full usable width and the remaining
            // page height.
            plot.setPlotBounds((int)PrintOptionBase.getCurrentX(), (int)PrintOptionBase.getCurrentY(), PrintOptionBase.getUsableWidth(), PrintOptionBase.getRemainingHeight());
            plot.updateGeometry(true);
            plot.drawPlot(graphics2d, true);
            plot.fitToWindow();
            plot.updateGeometry(true);
            plot.repaintPlot();
            return 0;
        }
        // Returns 0 (PAGE_EXISTS) on every path after page 0, so that page always prints.
        return 0;
    }

    public final void logMessage(String s)
    {
        parentFrame.showLog(s);
    }

    public final void logError(String s)
    {
        parentFrame.showRedLog(s);
    }

    public final void setDialogClosed(boolean closed)
    {
        hasOverflow = closed;
    }

    /**
     * 100 slots, matching the line cap in print.
     */
    private String lines[];

    public PlotPrinter()
    {
        lines = new String[100];
    }
}
