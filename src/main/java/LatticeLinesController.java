import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.SwingUtilities;

/**
* Class for controlling display of lattice lines
*/

public final class LatticeLinesController implements ItemListener {
	//Do not add/remove from this list without changing all lists and related code accordingly
	private static final String [] latticeNames= {
	"None","Lamellar (1D)","Square (2D)", "Simple Rectangular (2D)", "Centered Rectangular (2D)","Hexagonal (2D)",
	"Rhombohedral (2D)","Oblique (2D)",
	"Simple Cubic", "Face-Centered-Cubic","Body-Centered-Cubic","Simple Tetragonal",
	"Centered Tetragonal","Simple Orthorhombic", "Base-Centered Orthorhombic","Face-Centered Orthorhombic",
	"Body-Centered Orhothombic","Simple Monoclinic","Centered Monoclinic","Hexagonal (3D)", "Trigonal","Triclinic"
     };

	ValueComboBox latticeCombo;
	int selectedLattice=0;
	// owner
	dataFrame frame;
	LatticeDialog latticeWindow=null;
	boolean plotChanged=false;
	boolean rangeChanged=false;
	boolean linesChanged=false;
	boolean shiftChanged=false;
	boolean lineVisible=false;
	boolean labelsChanged=false;
	private boolean selectionChanged=false;	
	
	boolean dirty=false;
	
	public LatticeLinesController(dataFrame frame_) {
		frame=frame_;
		latticeCombo=new ValueComboBox(latticeNames, null);
		latticeCombo.setSelectedIndex(selectedLattice);
		latticeCombo.setToolTipText("Display calculated powder diffraction lines on plot image");
		latticeCombo.setMaxVisibleRows(22);
		latticeCombo.addItemListener(this);
	}
	/**
	* Handler to set dirty on Selection
	*/
	public final void itemStateChanged(ItemEvent e) {
		selectionChanged=true;
	}

	/**
	 * Closes any open lattice window and clears the drawn lines.
	 */
	void reset() {
		if (latticeWindow != null) {
			latticeWindow.close();
		}
		latticeWindow=null;
		if (frame != null) {
			refreshDisplay();
		}
	}
	/**
	* Redraw image and plot
	*/
	public final void refreshDisplay() {
		PlotPanel2 plotImage= frame.getPlotImagePanel();
		if (plotImage!= null) {
			plotImage.setLines((Object[])null,null);
		}
		ImagePanel latImage= frame.getImagePanel();
		if (latImage != null) {
			latImage.setPatterns(null,0);
			latImage.refresh();
		}
		if (frame!= null) (frame).notifyParent();
	}
 	/**
	* Respond to plot and lattice changes, and tell DisplayCalc to shift and redraw
	*/
	public final void update() {
		String plotInvalid="Cannot index this type of plot";
		String morePlotPoints="Not enough points in plot";
		PlotPanel2 plotImage= frame.getPlotImagePanel();
		boolean isXLog=plotImage.isXLog();
		//Reset delay timer
		if (selectionChanged || linesChanged || rangeChanged || shiftChanged || plotChanged || labelsChanged) {
			frame.resetTimer();
		}

		if (selectionChanged) {
			selectionChanged=false;
			if (latticeCombo.getSelectedIndex() != 0) {
				// Lattice lines need more than two plot points and a log x axis; otherwise the
				// selection returns to None.
				if ((plotImage).pointCount <=2) {
					frame.showRedLog(morePlotPoints);
					latticeCombo.setSelectedIndex(0);
				} else if (!isXLog) {
					frame.showRedLog(plotInvalid);
					latticeCombo.setSelectedIndex(0);
				}
			}
			// The window is swapped later on the event thread so this update does not rebuild it
			// while it is still running.
			scheduleUpdate();
			return;
		}

		if (latticeWindow == null) {
			lineVisible=false;
			plotChanged=false;
			rangeChanged=false;
			linesChanged=false;
			shiftChanged=false;
			labelsChanged=false;
			return;
		}

		// While the plot is computed the flag reads false: the window closes only on a finished
		// plot, and the changes wait for it.
		if (!isXLog) {
			if (plotImage.hasFit) {
				latticeCombo.setSelectedIndex(0);
				scheduleUpdate();
			}
			return;
		}
		
		// Nothing changed, so no redraw is done.
		if (!linesChanged && !rangeChanged && !shiftChanged && !plotChanged && !labelsChanged) {
			return;
		}

		// The flags are taken and cleared before the work below, so a change made while it runs is
		// handled by the next update.
		boolean plotChanged=this.plotChanged, rangeChanged=this.rangeChanged, linesChanged=this.linesChanged,
			shiftChanged=this.shiftChanged, labelsChanged=this.labelsChanged;
		this.plotChanged=false;
		this.rangeChanged=false;
		this.linesChanged=false;
		this.shiftChanged=false;
		this.labelsChanged=false;

		// New lines are visible from now on
		if (linesChanged) {
				lineVisible=true;
		}
		boolean needShift=((plotChanged||rangeChanged||linesChanged) && lineVisible && isXLog);
		boolean needGraphics =(labelsChanged||!isXLog);
		boolean needUpdate=(rangeChanged || shiftChanged);
		// Without a fit, the plot info text is refreshed and both a line refresh and a shift are
		// forced.
		if (!plotImage.hasFit && needShift) {
			( frame.getPlotPanel()).plotInfoText();
			needUpdate=true;
			needShift=true;
		}
		DataSet plotData= plotImage.getPlotData();
		boolean noPlot=false;
		if ( (plotData== null) || (plotData.pointCount <=0) ) noPlot=true;
		// With no data or no log x axis, only the display is cleared and redrawn.
		if (noPlot || !isXLog) {
			needShift=false;
			needUpdate=false;
			needGraphics=true;
		} 
		if (needUpdate) latticeWindow.refreshLines();
		if (needShift) this.latticeWindow.applyShift();
		if (needGraphics) this.refreshDisplay();	
	}
	private void scheduleUpdate() {
		//Execute operation
		SwingUtilities.invokeLater(new LatticeSelectionTask(this));
	}

}
