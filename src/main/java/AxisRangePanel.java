/*
 * Edits one plot axis's minimum, maximum, tick increment and name: loadAxis copies them in from a
 * CrystalSliderWrapper and applyToAxis writes them back. For a log-scale axis the wrapper holds
 * base-10 exponents, so values are shown as powers of ten, converted back with log10, and the
 * increment is locked. Each text field reports both Enter and focus loss to handleEdit, which
 * keeps the last seen value and sets a changed flag that resetConstraints reads and clears. After
 * dispose detaches the listeners and drops the fields, handleEdit ignores events.
 */
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

final class AxisRangePanel extends GridPanel implements ActionListener, FocusListener
{
    /**
     * Passed as the last argument of each number field; how it is used is up to
     * FormattedNumberField.
     */
    private String defaultValue = "-10.0000E-03";

    private FormattedNumberField minField	= new FormattedNumberField(0.0, 4, "Enter minimum value for this axis", defaultValue);
	private FormattedNumberField maxField	= new FormattedNumberField(0.0, 4, "Enter maximum value for this axis", defaultValue);
	private FormattedNumberField incrementField = new FormattedNumberField(0.0, 4, "Enter grid increment value for this axis", defaultValue);
	/**
	 * Package-visible, unlike the number fields; its blank text is both the initial contents and
	 * the string that sets the field's width.
	 */
	FontSwitchTextField nameField		= new FontSwitchTextField("                              ",
    "After making plot, use this box to change axis name", "                              ",
    FontSet.plainFontSmall, true);

    /**
     * Set by handleEdit when an entry differs from the cached value below it; cleared by loadAxis
     * and resetConstraints.
     */
    private boolean changed		= false;
	/**
	 * Cached last-seen entries; handleEdit compares each new entry against these to decide whether
	 * anything changed.
	 */
	private double  minValue	= 0;
	private double  maxValue	= 0;
    private double  incrementValue = 0;
    private String  nameText	= " ";

    public AxisRangePanel(String TITLE)
    {
		Font F = FontSet.plainFontMedium;
        setInsets(new Insets(2, 2, 2, 2));
        setFill(13);
        addComponentAtPositionAndWidth(new StyledLabel(TITLE, F), 0, 0, 1);

        addComponentAtPositionAndWidth(new StyledLabel("Minimum", F), 1, 0, 1);
        addComponentAtPositionAndWidth(minField, 2, 0, 1);

        addComponentAtPositionAndWidth(new StyledLabel("Maximum", F), 3, 0, 1);
        addComponentAtPositionAndWidth(maxField, 4, 0, 1);

		addComponentAtPositionAndWidth(new StyledLabel("Increment", F), 5, 0, 1);
        addComponentAtPositionAndWidth(incrementField, 6, 0, 1);

        addComponentAtPositionAndWidth(new StyledLabel("Name", F), 1, 1, 1);

        addComponentAtPositionAndWidth(nameField, 2, 1, 1);

        minField.addActionListener(this);
        minField.addFocusListener(this);

        maxField.addActionListener(this);
        maxField.addFocusListener(this);

        incrementField.addActionListener(this);
        incrementField.addFocusListener(this);

        nameField.addActionListener(this);
        nameField.addFocusListener(this);

        addSpaceAtBottomRight();
    }

    /**
     * A null wrapper leaves the panel untouched. Each cached value is read back from its field
     * after setValue, so the cache matches what the field parses rather than the raw tick value.
     */
    public void loadAxis(CrystalSliderWrapper S, String nm)
    {
        if(S == null)
			return;

		boolean b	= S.logScale;
		minField.setValue(unscale(b, S.tickStart));
        minValue = minField.getDoubleOr(0.0);
        maxField.setValue(unscale(b, S.tickEnd));
        maxValue = maxField.getDoubleOr(0.0);

        // A log axis steps one decade per tick, so the increment shows "---", is made read-only
        // and is cached as 1.0.
        if(b)
        {
            incrementField.setText("---");
            incrementField.setEditable(false);
            incrementValue = 1.0;
        }
        else
		{
            incrementField.setEditable(true);
            incrementField.setValue(unscale(b, S.tickStep));
            incrementValue = incrementField.getDoubleOr(0.0);
        }

		if (nm != null)
		{
			nameField.setText(nm);
		}

		// nameText takes nm even when it is null, while the field then keeps its old text; changed
		// is cleared because the fields now mirror the axis.
		nameText = nm;
        changed = false;
    }

    /**
     * Turns a stored exponent into the shown value on log axes: 2.0 becomes 100.0. Linear values
     * pass through unchanged.
     */
    private static double unscale(boolean logState, double v) {
        if (!logState) return v;
        return Math.pow(10.0, v);
    }

    /**
     * Parses every field again instead of using the cache, so edits not yet submitted are applied
     * too. An unparsable minimum or maximum reads as 0.0, which on a log axis falls back to the
     * current tick start or end; the increment falls back to 1.0. The reload at the end shows what
     * setRange stored and clears changed.
     */
    public void applyToAxis(CrystalSliderWrapper S)
	{
		boolean  logState = S.logScale;
		double newMin = minField.getDoubleOr(0.0);
		double minVal = toLogOrDefault(logState, newMin, S.tickStart);
		double newMax = maxField.getDoubleOr(0.0);
		double maxVal = toLogOrDefault(logState, newMax, S.tickEnd);
		double newIncrement = 1.0;

		if(!logState)
        {
            double newIncrement2 = incrementField.getDoubleOr(1.0);
			newIncrement = newIncrement2;
        }

        S.setRange(minVal, maxVal, newIncrement);
        loadAxis(S, nameField.getText());
    }

    /**
     * log10 needs a positive argument, so zero or negative entries keep the old exponent: 1000
     * gives 3.0, while -5 gives defaultV.
     */
    private static double toLogOrDefault(boolean logState, double v, double defaultV)
    {
        if (logState)
        {
            if (v <= 0.0) return defaultV;
            return Math.log10(v);
        }

        return v;
    }

    @Override
    public void focusGained(FocusEvent e)
	{}

    @Override
    public void focusLost(FocusEvent e)
	{
		Object SS = e.getSource();
		handleEdit(SS);
	}

    @Override
    public void actionPerformed(ActionEvent ae)
	{
        Object SS = ae.getSource();
		handleEdit(SS);
    }

	private void handleEdit(Object SS)
	{
		// After dispose the fields are null, so any event still queued is ignored here.
		if (disposed) return;

		if (SS.equals(minField))
		{
			// An unparsable entry falls back to the cached value and so never counts as a change.
			double newV = minField.getDoubleOr(minValue);
			if (newV != minValue) changed = true;
			minValue = newV;
			return;
		}

		if (SS.equals(maxField))
		{
			double newV = maxField.getDoubleOr(maxValue);
			if (newV != maxValue) changed = true;
			maxValue = newV;
			return;
		}

		if (SS.equals(incrementField))
		{
			double newV = incrementField.getDoubleOr(incrementValue);
			if (newV != incrementValue) changed = true;
			incrementValue = newV;
			return;
		}

		// Name edits compare text, with null and non-null counted as different; equal text leaves
		// changed as it was.
		if (SS.equals(nameField))
		{
			String newV = nameField.getText();
			if (newV != null)
			{
				if (nameText == null)
				{
					nameText = newV;
					changed = true;
					return;
				}
					else if (!nameText.equals(newV))
				{
					nameText = newV;
					changed = true;
					return;
				}
			}
			else if (nameText != null)
			{
				nameText = null;
				changed = true;
			}
		}
	}

    /** Returns true iff the contents were changed since the
		last time this method was called.
	*/
    public boolean resetConstraints()
    {
        boolean t = changed;
        changed = false;
        return t;
    }

    /**
     * The number fields are passed here too, so they are FontSwitchTextField subtypes; a null
     * field is skipped.
     */
    private void detachListeners(FontSwitchTextField f)
    {
        if(f == null)
		{
			return;
		}

        f.removeActionListener(this);
        f.removeFocusListener(this);
    }

	private boolean disposed = false;

    public void dispose()
	{
		// This guard turns repeat calls, including the one from finalize, into no-ops.
		if (disposed) return;
		disposed = true;
		detachListeners(minField);
        detachListeners(maxField);
        detachListeners(incrementField);
        detachListeners(nameField);
		minField	= null;
		maxField	= null;
		incrementField = null;
		nameField	= null;

	}

	@Override
	protected void finalize()
	{
		dispose();
	}
}
