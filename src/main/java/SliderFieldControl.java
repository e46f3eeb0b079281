import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The slider is inverted. Position 0 stands for maxValue and 100 for minValue, so the scale is
 * linear whatever logScale is.
 */
final class SliderFieldControl
    implements ActionListener, FocusListener, ChangeListener
{
    // A single-value renderer that consists of a text field plus a
    // slider that edit the same value.  It's meant to be used
    // without specialized knowledge--just the control's parent is
    // notified when the value changes.
    //
    // You can set the current value by calling setValue() method.
    // The valueField and slider interact.  Type a value and press
    // Enter and you will also see the slider adjust its
    // position. Similarly, moving the slider causes the text to
    // change value.
    //
    // The control can be enabled or disabled with the normal
    // two-state enabling on its two sub-controls slider and
    // valueField.
    //

    JSlider slider;
    private double minValue;
    private double maxValue;
    double currentValue;
    FormattedNumberField valueField;
    private LogWindowBase parentHolder;
    private boolean listening = false;
    private boolean logScale = true;

    StyledLabel label;
    private InfoPopupMenu helpListener;

    public SliderFieldControl(LogWindowBase parent, String title,
            String help, double minValue, double maxValue,
            double defaultValue, int spaceValue, boolean logaritmic,
            InfoPopupMenu theListener)
    {
        parentHolder = parent;
        helpListener = theListener;

        // Both this slider and its associated control get
        // concurrently edited.
        //
        this.minValue = minValue;
        this.maxValue = maxValue;
        currentValue = defaultValue;

        logScale = logaritmic;
        label = new StyledLabel(title, help);

        valueField = new FormattedNumberField(defaultValue, textAlignment(),
                help, "1.000E+99");
        valueField.addActionListener(this);
        valueField.addFocusListener(this);

        slider = new JSlider(JSlider.HORIZONTAL,
                0, 100, spaceValue);
        slider.setMinimumSize(new Dimension(300, 35));
        slider.addChangeListener(this);
        slider.setToolTipText(help);
        setEnabledState(false);

        label.addMouseListener(helpListener);
        valueField.addMouseListener(helpListener);
        slider.addMouseListener(helpListener);

        listening = true;

        return;
    }

    public final void setEnabledState(boolean checked)
    {
        valueField.setEnabled(checked);
        slider.setEnabled(checked);
        return;
    }

    // Slider listener:

    @Override
    public final void stateChanged(ChangeEvent actionEvent)
    {
        if (actionEvent.getSource() == slider)
        {
            if (listening)
            {
                // Values are applied only after the user lets go of the knob, which avoids
                // notifying the parent on every step of a drag.
                if (!((JSlider)actionEvent.getSource()).getValueIsAdjusting())
                {
                    int theValue =
                        ((JSlider)actionEvent.getSource()).getValue();
                    // For example, with min 0 and max 10, position 30 gives 10 + 30 × (−10) / 100
                    // = 7.
                    double result = maxValue +
                        theValue * (minValue - maxValue) / 100.0;
                    setValue(result, true);
                }
            }
        }
        return;
    }

    // Retain focus listener to notify us about changes lost from
    // losing focus in text field--normal case is Enter calls
    // actionPerformed().
    @Override
    public final void focusGained(FocusEvent actionEvent)
    {
        // stub
        return;
    }

    @Override
    public final void focusLost(FocusEvent actionEvent)
    {
        if (listening)
        {
            if (actionEvent.getSource() == valueField)
            {
                setValue(valueField.getDoubleOr(currentValue), true);
            }
        }
        return;
    }

    // Field value listener: When the user enters a new valueField
    // value, this code updates the slider to match.
    @Override
    public final void actionPerformed(ActionEvent actionEvent)
    {
        if (listening)
        {
            if (actionEvent.getSource() == valueField)
            {
                setValue(valueField.getDoubleOr(currentValue), true);
            }
        }
        return;
    }

    // Main external method for setting the slider value.  When called
    // from the main thread, the update runs on the AWT event thread.
    //
    public final void setValue(double value, boolean notifyParent)
    {
        Runnable deferredAction = new DeferredAdjustment(this, value, notifyParent);
        String threadId = Thread.currentThread().getName();
        // The check is only by thread name. Calls from any other thread, not only the event
        // thread, run directly.
        if (threadId.equals("main"))
        {
            try
            {
                SwingUtilities.invokeAndWait(deferredAction);
            }
            catch (InterruptedException e)
            {
                // When the wait fails, the update may not have been applied, and the caller is not
                // told.
                return;
            }
            catch (InvocationTargetException e)
            {
                return;
            }
        }
        else
        {
            applyValue(value, notifyParent);
        }
        return;
    }

    // Called through the deferred adjustment, or directly from
    // setValue(), above.
    //
    final void applyValue(double value, boolean notifyParent)
    {
        // Listeners are detached while both widgets are set, so setting them does not call
        // setValue() again.
        listening = false;
        slider.removeChangeListener(this);
        valueField.removeActionListener(this);

        currentValue = value;
        int spaceValue = valueToSlider(value);
        slider.setValue(spaceValue);
        valueField.setValue(value);
        if (notifyParent)
        {
            parentHolder.notifyParent();
        }

        slider.addChangeListener(this);
        valueField.addActionListener(this);
        listening = true;
        return;
    }

    // Compute what percent the value is, in terms of the full range
    // represented between the minimum and maxmimum value settings.
    private int valueToSlider(double value)
    {
        int spaceValue = 0;
        try
        {
            spaceValue =
                (int) (100.0 * (value - maxValue) / (minValue - maxValue));
            if (spaceValue > 100)
            {
                spaceValue = 100;
            }
            if (spaceValue < 0)
            {
                spaceValue = 0;
            }
        }
        catch (ArithmeticException badMath)
        {
            spaceValue = 100;
        }
        return(spaceValue);
    }

    public final void setRange(double oldMin, double oldMax, double oldValue,
            boolean newScaleIsLog)
    {
        minValue = oldMin;
        maxValue = oldMax;
        currentValue = oldValue;
        logScale = newScaleIsLog;

        // 0 allows exponential notation when the scale is log, and 3 sets a fixed precision when
        // it is linear.
        valueField.setPrecision(textAlignment());
        // redraw slider & text value without notifying the parent
        setValue(currentValue, false);
        return;
    }

    // Based on whether it's a log or linear scale, we either use
    // format that's more length-based (linear scale), or one which
    // allows exponential notation (log scale)
    private int textAlignment()
    {
        int alignment;
        if (logScale)
        {
            alignment = 0;
        }
        else
        {
            alignment = 3;
        }
        return(alignment);
    }

    private boolean disposed = false;
    public final void dispose()
    {
        if (disposed)
        {
            return;
        }
        disposed = true;

        slider.removeChangeListener(this);
        valueField.removeActionListener(this);
        valueField.removeFocusListener(this);

        valueField.removeMouseListener(helpListener);
        label.removeMouseListener(helpListener);
        slider.removeMouseListener(helpListener);

        helpListener = null;
        parentHolder = null;
        slider = null;
        valueField = null;
        label = null;
        return;
    }

    @Override
    protected final void finalize()
    {
        dispose();
        return;
    }
}
