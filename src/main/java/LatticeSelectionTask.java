/**
 * Applies a change of the lattice combo selection, queued by the controller through
 * SwingUtilities.invokeLater. When the index differs from the controller's selectedLattice, the
 * task closes any open lattice window through reset and stores the new index. For a nonzero index
 * it then creates the matching LatticeDialog, attaches and shows it, and watches it for closing.
 */
final class LatticeSelectionTask implements Runnable {
	private LatticeLinesController parent;
		
	LatticeSelectionTask (LatticeLinesController parent_) {
		parent=parent_;
	}

    public final void run() {
    	int currentSelection=parent.latticeCombo.getSelectedIndex();
    	// When the index equals the stored selection nothing happens, so a task queued after the
    	// change was already applied does no work.
    	if (currentSelection != parent.selectedLattice) {
			if (parent.latticeWindow!= null) {
				// reset closes the current window and clears the drawn lines before a different
				// lattice replaces it.
				parent.reset();
			}
			parent.selectedLattice=currentSelection;
			// Index 0 is "None": only the display is cleared and no window is opened.
			if (parent.selectedLattice==0) {
				parent.refreshDisplay();
				return;
			}
			// The cases follow the order of latticeNames in the controller; e.g. index 9,
			// "Face-Centered-Cubic", calls faceCenteredCubic.
			switch (parent.selectedLattice) {
				case 1 :
					parent.latticeWindow=LatticeDialog.lamellar();
					break;
				case 2 :
					parent.latticeWindow=LatticeDialog.square();
					break;
				case 3 :
					parent.latticeWindow=LatticeDialog.simpleRectangular();
					break;
				case 4 :
					parent.latticeWindow=LatticeDialog.centeredRectangular();
					break;
				case 5 :
					parent.latticeWindow=LatticeDialog.hexagonal2D();
					break;
				case 6 :
					parent.latticeWindow=LatticeDialog.rhombohedral();
					break;
				case 7 :
					parent.latticeWindow=LatticeDialog.oblique();
					break;
				case 8 :
					parent.latticeWindow=LatticeDialog.simpleCubic();
					break;
				case 9 :
					parent.latticeWindow=LatticeDialog.faceCenteredCubic();
					break;
				case 10 :
					parent.latticeWindow=LatticeDialog.bodyCenteredCubic();
					break;
				case 11 :
					parent.latticeWindow=LatticeDialog.simpleTetragonal();
					break;
				case 12 :
					parent.latticeWindow=LatticeDialog.centeredTetragonal();
					break;
				case 13 :
					parent.latticeWindow=LatticeDialog.simpleOrthorhombic();
					break;
				case 14 :
					parent.latticeWindow=LatticeDialog.baseCenteredOrthorhombic();
					break;
				case 15 :
					parent.latticeWindow=LatticeDialog.faceCenteredOrthorhombic();
					break;
				case 16 :
					parent.latticeWindow=LatticeDialog.bodyCenteredOrthorhombic();
					break;
				case 17 :
					parent.latticeWindow=LatticeDialog.simpleMonoclinic();
					break;
				case 18 :
					parent.latticeWindow=LatticeDialog.centeredMonoclinic();
					break;
				case 19 :
					parent.latticeWindow=LatticeDialog.hexagonal3D();
					break;
				case 20 :
					parent.latticeWindow=LatticeDialog.trigonal();
					break;
				case 21 :
					parent.latticeWindow=LatticeDialog.triclinic();
					break;
				// Any other index returns without attaching; latticeWindow is then null while
				// selectedLattice holds the new index.
				default:
					return;
			}
			parent.latticeWindow.attach(parent.frame,parent);
			parent.latticeWindow.setVisible(true);
			// On closing, the listener sets the selection back to 0 and resets the controller.
			parent.latticeWindow.addWindowListener(new LatticeWindowCloseListener(parent));
			// Setting linesChanged lets the controller's next update mark the lines visible and
			// apply the shift.
			parent.linesChanged=true;
			parent. frame.updateWindowMenus();
    	}
		return;
	}
}
