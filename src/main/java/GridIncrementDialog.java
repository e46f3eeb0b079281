/*
 * A window of five labelled number fields holding grid increments for Q (radial), 2-theta
 * (radial), chi (azimuthal), Qx and Qy, with Apply and Revert buttons beneath them, all placed on
 * one GridPanel that fills the frame. Callers switch single fields on or off with
 * setIncrementsEnabled and push computed values in with applyIncrements, which either overwrites
 * every field or only those whose toggleEditMode call returns a negative number. initCloseKey
 * nulls the fields and buttons and empties the panel, so no other method of this window may be
 * called after it.
 */
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.WindowConstants;

// set grid increments
final class GridIncrementDialog extends CloseKeyFrame {
	/**
	 * Each axis name is used twice: as the text of its row label and, after incrementPrefix, as
	 * the name of its field, e.g. "Increment for Qx".
	 */
	private String incrementPrefix = "Increment for ";
	private String qRadialLabel = "Q (Radial)";
	private String chiLabel = "Chi (Azimuthal)";
	private String twoThetaLabel = "2-Theta (Radial)";
	private String qxLabel = "Qx";
	private String qyLabel = "Qy";

	ValueField qRadialIncrement = new ValueField(incrementPrefix + qRadialLabel);
	ValueField twoThetaIncrement = new ValueField(incrementPrefix +
			twoThetaLabel);
	ValueField chiIncrement = new ValueField(incrementPrefix + chiLabel);
	ValueField qxIncrement = new ValueField(incrementPrefix + qxLabel);
	ValueField qyIncrement = new ValueField(incrementPrefix + qyLabel);

	private static Font labelFont = FontSet.plainFontSmall;

	TooltipButton applyButton;
	TooltipButton revertButton;

	private GridPanel gridLayout;

	// initialize
	public GridIncrementDialog() {
		super("Set Grid Increment Values");
		setBounds(500, 450, 300, 300);
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

		setBackground(Color.white);
		Container cf = getContentPane();
		// With no layout manager, the panel only shows because its bounds are set by hand to the
		// frame's 300 by 300 size.
		cf.setLayout(null);

		gridLayout = new GridPanel();
		gridLayout.setBounds(0, 0, 300, 300);
		gridLayout.setWeight(0.2, 1.0);
		gridLayout.setInsets(new Insets(1, 1, 1, 1));
		gridLayout.setFill(GridBagConstraints.EAST);
		// Labels go in column 0 spanning two cells and fields in column 2 spanning one, one axis
		// per row from 0 to 4; the Apply and Revert buttons share row 5.
		gridLayout.addComponentAtPositionAndWidth(new StyledLabel(qRadialLabel,
				labelFont), 0, 0, 2);
		gridLayout.addComponentAtPositionAndWidth(new StyledLabel(twoThetaLabel,
				labelFont), 0, 1, 2);
		gridLayout.addComponentAtPositionAndWidth(new StyledLabel(chiLabel,
				labelFont), 0, 2, 2);
		gridLayout.addComponentAtPositionAndWidth(new StyledLabel(qxLabel,
				labelFont), 0, 3, 2);
		gridLayout.addComponentAtPositionAndWidth(new StyledLabel(qyLabel,
				labelFont), 0, 4, 2);
		gridLayout.setFill(GridBagConstraints.WEST);
		gridLayout.addComponentAtPositionAndWidth(qRadialIncrement, 2, 0, 1);
		gridLayout.addComponentAtPositionAndWidth(twoThetaIncrement, 2, 1, 1);
		gridLayout.addComponentAtPositionAndWidth(chiIncrement, 2, 2, 1);
		gridLayout.addComponentAtPositionAndWidth(qxIncrement, 2, 3, 1);
		gridLayout.addComponentAtPositionAndWidth(qyIncrement, 2, 4, 1);

		applyButton = new TooltipButton("Apply",
				"Force Grid to Use These Values");
		gridLayout.addComponentAtPositionAndWidth(applyButton, 0, 5, 2);

		revertButton = new TooltipButton("Revert", "Revert to previous values");
		gridLayout.addComponentAtPositionAndWidth(revertButton, 2, 5, 2);

		gridLayout.addSpaceAtBottomRight();
		cf.add(gridLayout);
	}

	public final void setIncrementsEnabled(boolean qRadEnable, boolean twoTheEnable,
			boolean chiEnable, boolean qxEnable, boolean qyEnable) {
		qRadialIncrement.setEnabled(qRadEnable);
		twoThetaIncrement.setEnabled(twoTheEnable);
		chiIncrement.setEnabled(chiEnable);
		qxIncrement.setEnabled(qxEnable);
		qyIncrement.setEnabled(qyEnable);
	}

	private void setQRadialIncrement(double inc1) {
		qRadialIncrement.setValue2(inc1);
	}

	private void setTwoThetaIncrement(double inc2) {
		twoThetaIncrement.setValue2(inc2);
	}

	private void setChiIncrement(double inc3) {
		chiIncrement.setValue2(inc3);
	}

	private void setQxIncrement(double inc4) {
		qxIncrement.setValue2(inc4);
	}

	private void setQyIncrement(double inc5) {
		qyIncrement.setValue2(inc5);
	}

	public final void applyIncrements(double inc1, double inc2, double inc3,
			double inc4, double inc5, boolean force) {
		// With force, all five fields take the given values; otherwise toggleEditMode is called
		// once on each field in turn, and that field's value is replaced only when the call
		// returns less than zero.
		if (force) {
			setQRadialIncrement(inc1);
			setTwoThetaIncrement(inc2);
			setChiIncrement(inc3);
			setQxIncrement(inc4);
			setQyIncrement(inc5);
		} else {
			if (qRadialIncrement.toggleEditMode() < 0.0)
				setQRadialIncrement(inc1);
			if (twoThetaIncrement.toggleEditMode() < 0.0)
				setTwoThetaIncrement(inc2);
			if (chiIncrement.toggleEditMode() < 0.0)
				setChiIncrement(inc3);
			if (qxIncrement.toggleEditMode() < 0.0)
				setQxIncrement(inc4);
			if (qyIncrement.toggleEditMode() < 0.0)
				setQyIncrement(inc5);
		}
	}

	public final void initCloseKey() {
		applyButton = null;
		revertButton = null;
		qRadialIncrement = null;
		twoThetaIncrement = null;
		chiIncrement = null;
		qxIncrement = null;
		qyIncrement = null;
		gridLayout.removeAll();
		gridLayout = null;
	}

	@Override
	protected final void finalize() {
		initCloseKey();
	}

}
