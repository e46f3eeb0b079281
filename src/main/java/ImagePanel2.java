import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;

/**
 * Base class for classes which contain image elements to be printed and saved.
 */
public abstract class ImagePanel2 extends JPanel implements ImageObserver {

    /** Width of image, if it is there. */
    protected int imageWidth = 0;
    /**  Height of image, if it is there. */
    protected int imageHeight = 0;
    /** Handle high quality mode. */
    protected boolean highQuality = false;
    /** Main frame that receives log output. */
    protected dataFrame owner;
    /** Window whose content pane gets the copy key. */
    protected JFrame frame;
    /** Copy action can be added here and enabled. */
    protected Action copyAction;
    /** Cause of inaction to report. */
    private String disabledMessage = "Image disabled--no action taken";
    
    /** Paint on a graphics context.
     * @param g A graphics context to paint on
     * @param high Whether to paint at high quality
     */
    abstract void paintImage(Graphics g, boolean high);

    /** Copy this image to the clipboard.
     * @return Message describing what was copied.
     */
    abstract String copyImage();
    
    /** Create an image to hold the content of this panel.
     * @return created image.
     */
    abstract Image createImage();

    
    /**
     * Save image to clipboard if possible.
     */
    protected final void placeImageOnClipboard() {
        // The transfer handler builds the clipboard image through createImage, not through the
        // capture buffer.
        Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
        ImageTransferHandler tH = new ImageTransferHandler();
        tH.exportToClipboard(this, cb, TransferHandler.COPY);
    }

    /** Copy this image to the clipboard (the Edit menu's copy items).
     * @return Message describing what was copied.
     */
    public String getImage() {
        return copyImage();
    }

    /** Save image to clipboard; the plot panel's name for placeImageOnClipboard. */
    protected final void copyPlotToClipboard() {
        placeImageOnClipboard();
    }

    /**
     * Set up keystroke for copy action.
     */
    protected final void initImagePanel() {
        // Without a parent frame no key is bound and copyAction stays unset.
        if (frame == null) {
            return;
        }
        JComponent jc = (JComponent) frame.getContentPane();
        String k = "copy";
        copyAction = new CopyAction(
                this,
                "Copy", null,
                "This is the copy key",
                new Integer(KeyEvent.VK_C)
        );
        int modifier = InputEvent.CTRL_MASK;
        // Command key on Mac OS X, Control everywhere else; os.name must match exactly.
        if (System.getProperty("os.name").equals("Mac OS X")) {
            modifier = InputEvent.META_MASK;
        }
        KeyStroke keyCopy = KeyStroke.getKeyStroke(KeyEvent.VK_C, modifier);
        // The WHEN_IN_FOCUSED_WINDOW map lets the key fire while any component in the
        // frame has focus.
        jc.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyCopy, k);
        jc.getActionMap().put(k, copyAction);
    }


    /**
     * Obtain a buffered image for use in other classes.
     * @return Image ready for export.
     */
    private ImageExporter captureBuffer() {
        ImageExporter im = new ImageExporter();
        // imageWidth and imageHeight must both be positive, or BufferedImage throws
        // IllegalArgumentException.
        im.image = new BufferedImage(
                imageWidth, imageHeight,
                BufferedImage.TYPE_BYTE_INDEXED);
        Graphics ig = im.image.getGraphics().create();
        paintImage(ig, highQuality);
        return im;
    }

    /**
     * Save the image to a file via a dialog box.
     *
     * @param frameHelper Helper showing the file dialog
     * @param fileName Optional name for file
     * @param graphicsEnabled Whether image file writing is enabled
     * @param descrip Description string
     * @param rptName Name of report
     * @return String describing state of process.
     */
    public final String saveImageWithDialog(FileDialogHelper frameHelper,
            String fileName, 
            boolean graphicsEnabled,
            String descrip, String rptName) {
        // When disabled, returns before any image is captured.
        if (! graphicsEnabled) {
            return disabledMessage;
        }
        String mess;
        String r;
        ImageExporter im = captureBuffer();
        JPanel messagePanel = new JPanel();
        messagePanel.add(im.formatChooser);
        // The index is read before the dialog so the default extension matches the chooser, and
        // the listener follows format changes while the dialog is open.
        im.formatIndex = im.formatChooser.getSelectedIndex();
        im.formatListener = new FormatItemListener(
                im, frameHelper, fileName, descrip);
        im.formatChooser.addItemListener(im.formatListener);
        boolean ok = frameHelper.saveFile(
                "Saving Image...",
                messagePanel,
                fileName,
                im.extensions[im.formatIndex],
                descrip
        );
        if (!ok) {
            // On cancel or failure the helper's error text becomes the returned message.
            mess = frameHelper.errorMessage;
            im.message = mess;
            im.formatChooser.removeItemListener(im.formatListener);
        } else {
            // The listener is removed on both paths, before any save.
            im.formatChooser.removeItemListener(im.formatListener);
            r = frameHelper.getSelectedFilePath();
            ok = im.saveToPath(r);
        }
        // The log line is written only after a successful save.
        if (ok) {
            String mess2 = im.buildLogMessage(rptName);
            writeLine(mess2);
        }
        // The message is read before release frees the exporter.
        mess = new String(im.message);
        im.release();
        return mess;
    }
    
    /**
     * Save the image to a file.
     *
     * @param fName Name of file to save.
     * @param format Format of image
     * @param graphicsEnabled Whether image export is enabled for this request.
     * @param rptName Name of report
     * @return String describing state of process.
     */
    public final String saveImage(String fName, String format,
            boolean graphicsEnabled,
            String rptName
        ) {
            if (! graphicsEnabled) {
                return disabledMessage;
            }
            ImageExporter im = captureBuffer();
            boolean ok = false;
            // A null name or format skips the save and reports an error.
            if ((fName != null) && (format != null)) {
                ok = im.selectFormat(format);
                if (ok) {
                    ok = im.saveToPath(fName);
                }
            } else {
                im.message = "Save graphics:  invalid arguments";
            }
            if (ok) {
                String mess2 = im.buildLogMessage(rptName);
                writeLine(mess2);
            }
            String mess = new String(im.message);
            im.release();
            return mess;
    }
    
    /**
     * Obtain the selected format string from a new image exporter.
     * @return String with the selected format.
     */
    public static String getImageFormat() {
        // A temporary exporter is used only to read its default format.
        ImageExporter im = new ImageExporter();
        String r = new String(im.getSelectedFormat());
        im.release();
        return r;
    }
    
    /**
     * Obtain the selected extension string from the image exporter.
     * @return String with the selected extension.
     */
    public static String getImageSuffix() {
        ImageExporter im = new ImageExporter();
        String r = new String(im.getSelectedExtension());
        im.release();
        return r;
    }
    
    /**
     * Save the image to a file.
     *
     * @param f File to save.
     * @param format Format of image
     * @param rptName Name of report
     * @param imageEnabled Not used
     * @return String describing state of process.
     */
    public final String saveImage(File f,
            String format,
            boolean imageEnabled, String rptName
        ) {
            // TODO imageEnabled is ignored!
            ImageExporter im = captureBuffer();
            boolean ok = im.saveToFile(f, format);
            if (ok) {
                String mess2 = im.buildLogMessage(rptName);
                writeLine(mess2);
            }
            String mess = new String(im.message);
            im.release();
            return mess;
    }
    
    /** Write a line of text with a label and value.
     * @param desc Name of value
     * @param point Value
     * @param dig Number of digits to display
     */
    protected final void sendValue(String desc, double point,
            int dig) {
        // Any NullPointerException while formatting or writing silently drops the line.
        try {
            writeLine(desc + " " + new NumberFormatter(dig).format(point));
        } catch (NullPointerException npe) {
            // Ignored
        }
    }
    
    /** Write a command line to the log panel.
     * @param command Command text
     */
    protected final void sendCommand(String command) {
        writeLine(command);
    }

    /** Write a line of text to the log panel.
     * @param writeMessage Message prepared earlier
     */
    protected final void writeLine(String writeMessage) {
        // All log output goes through owner, so owner must be set before any save that reports
        // success.
        owner.writeToBatch(writeMessage);
    }
}
