import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class TabChangeListener implements ChangeListener {
    /** Construct listener.
     * @param dF Main object
     */
    TabChangeListener(dataFrame dF) {
        super();
        frame = dF;
    }

    /** Notify of tab state change.
     * @param e A change event (ignored)
     */
    @Override
    public final void stateChanged(ChangeEvent e) {
        // Every tab change refreshes all of these panels in this order, whichever tab was chosen.
        FalseColorPanel appearance = frame.appearancePanel;
        appearance.doNothing();
        CalibrationToolsPanel recent = frame.manipulatePanel;
        recent.resetConstraints();
        frame.examinePanel.update();
        frame.plotPanel.updatePlot();
        frame.calibPanel.tabChanged();
        frame.imagePanel.onTabChanged();
    }
    /** Reference to frame for this method. */
    private dataFrame frame;
}
