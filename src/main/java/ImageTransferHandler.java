import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

final class ImageTransferHandler extends TransferHandler {
    /** Image flavor. */
    DataFlavor imageFlavor = DataFlavor.imageFlavor;
    /** Reference to source image that can be dropped. */
    private ImagePanel2 source;

    /** Disable import.
     * @param c Component that can be dropped on
     * @param tFlavors Array of possible data items that can be dropped
     * @return always false
     */
    @Override
    public final boolean canImport(JComponent c, DataFlavor[] tFlavors) {
        // This handler only exports, so drops are always refused.
        return false;
    }

    /** Disable import.
     * @param c Component that can be dropped on
     * @param t Transferable
     * @return always false
     */
    @Override
    public final boolean importData(JComponent c, Transferable t) {
        return false;
    }

    /** Create item that can be dropped.
     * @param c Component that can be dropped
     * @return Transferable
     */
    @Override
    protected final Transferable createTransferable(JComponent c) {
        // c must be an ImagePanel2 or the cast throws; the reference is held until exportDone.
        source = (ImagePanel2) c;
        return new ImageTransferable(this, source);
    }

    /** Get the type of transfer action to be performed on drop.
     * @param c Component that can be dropped on
     * @return COPY
     */
    @Override
    public final int getSourceActions(JComponent c) {
        // Only COPY is offered, so the source panel is never moved or removed.
        return COPY;
    }

    /** Notify the source that an item has been dropped, recovering the memory space.
     * @param c Component that was dropped on
     * @param data Transferable that was dropped
     * @param action Requested action that was taken
     */
    @Override
    protected final void exportDone(JComponent c, Transferable data,
            int action) {
        // Drops the panel reference once the export ends, whatever action was taken.
        source = null;
    }
    
}
