import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

// Listener for the lattice window being closed
final class LatticeWindowCloseListener extends WindowAdapter {
	private LatticeLinesController parent;
		
	LatticeWindowCloseListener (LatticeLinesController parent_) {
		super();
		parent=parent_;
	}

    public final void windowClosing(WindowEvent evt) {
    //Window is closed
	    parent.selectedLattice=0;
	    parent.reset();
		parent.latticeCombo.setSelectedIndex(parent.selectedLattice);
		return;
	}
}
