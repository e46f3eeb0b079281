/*
 * Fixed screen positions and sizes, in pixels from the top-left corner, shared as public
 * constants. Point and Dimension are mutable and final fixes only the reference, so each constant
 * is one shared object that a caller should copy before adjusting.
 */
import java.awt.Dimension;
import java.awt.Point;

public final class WindowLayout {
    
    public static final Point mainWindowLocation = new Point(400,50);
    public static final Dimension defaultWindowSize = new Dimension(500,500);
    public static final Point toolbarLocation = new Point(0, 35);
    public static final Point sidePanelLocation = new Point(517,30);
    public static final Dimension sidePanelSize = new Dimension(488,650);
    public static final Dimension plotPanelSize = new Dimension(512,630);
    public static final Point plotFrameLocation = new Point(0, 330);
    public static final Dimension plotFrameSize = new Dimension(1000,400);
    /**
     * A 1 by 1 window at (1, 1), next to the screen corner.
     */
    public static final Point minimalLocation = new Point(1,1);
    public static final Dimension minimalSize = new Dimension(1,1);
    /**
     * Same coordinates as preferences, held in a separate object.
     */
    public static final Point dialogLocation = new Point(500,80);
    public static final Point legendLocation = new Point(80,400);
    public static final Dimension calculatorSize = new Dimension(350,290);
    public static final Point tip = new Point(100,20);
    public static final Dimension largeDialogSize = new Dimension(750,700);
    public static final Point secondary = new Point(100,100);
    public static final Dimension smallDialogSize = new Dimension(250,50);
    public static final Point aboutLocation = new Point(520,50);
    public static final Dimension aboutSize = new Dimension(600,175);
    public static final Point preferences = new Point(500,80);
    public static final Dimension preferencesSize = new Dimension(470,550);
    public static final Point calculatorLocation = new Point(420,50);
    public static final Dimension zoomSize = new Dimension(450,400);
    public static final Point advancedPlotLocation = new Point(520,100);
    public static final Dimension advancedPlotSize = new Dimension(770,540);
    public static final Point threeDLocation = new Point(85,105);
    public static final Point ftLocation = new Point(480,350);
    /**
     * Same size as advancedPlotSize, 770 by 540.
     */
    public static final Dimension mainPanelSize = new Dimension(770,540);
    public static final Point zoomLocation = new Point(75,105);
    public static final Dimension ftSize = new Dimension(512,512);
    public static final Point maskEditorLocation = new Point(200,100);
    public static final Dimension maskEditorSize = new Dimension(500,520);
    /**
     * Matches defaultWindowSize, 500 by 500.
     */
    public static final Dimension fallbackSize = new Dimension(500,500);
    public static final Point fallbackLocation = new Point(600,40);
    
}
