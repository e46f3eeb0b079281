import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

final class ImageTransferable implements Transferable {
    /**
     * Construct transferable object that is supplied by a given panel.
     */
    ImageTransferable(ImageTransferHandler it, ImagePanel2 ip) {
        super();
        h = it;
        // The image is created once, at construction, so later changes to the panel do not alter
        // what the clipboard holds.
        image = ip.createImage();
    }

    /**
     * Get the transferred data for a flavor.
     * @param tFlavor DataFlavor describing the data flavor
     * @return Object consisting of transfer data
     */
    @Override
    public final Object getTransferData(DataFlavor tFlavor)
            throws UnsupportedFlavorException {
        // Any flavor other than the handler's imageFlavor throws.
        if (!isDataFlavorSupported(tFlavor)) {
            throw new UnsupportedFlavorException(tFlavor);
        }
        return image;
    }

    /**
     * Get possible data flavors corresponding to this interface's transferable.
     * @return Array of possible data flavors
     */
    @Override
    public final DataFlavor[] getTransferDataFlavors() {
        // A single flavor is offered, taken from the handler so both classes stay in agreement.
        DataFlavor[] j = new DataFlavor[1];
        j[0] = h.imageFlavor;
        return j;
    }

    /**
     * Handle data flavor request from sink.
     * @param tFlavor Requested flavor for data
     * @return flag whether the flavor is supported
     */
    @Override
    public final boolean isDataFlavorSupported(DataFlavor tFlavor) {
        return (h.imageFlavor.equals(tFlavor));
    }

    /** Reference back to the object that handles transfer event. */
    private ImageTransferHandler h;
    /** Image that is exported. */
    private Image image;
}
