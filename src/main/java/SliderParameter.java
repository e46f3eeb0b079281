/*
 * Ties one numeric parameter to a horizontal slider with integer positions 0 to 200 and a
 * formatted text field, mapping linearly between slider position and the range lowerBound to
 * upperBound. User edits from the slider, the Enter key or focus loss go to the abstract
 * applyValue, while setValue stores an accepted value, updates slider and field with listening off
 * and tells the parent dialog. Optional range fields let the user change the bounds through
 * applyRangeFromFields. When editable is false no listeners are added and the slider is never
 * moved.
 */
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

abstract class SliderParameter implements ActionListener, FocusListener, ChangeListener {
    private String label;
    public boolean hasTextField = false, editable = false;
    protected double value;
    /**
     * Sentinel far below any real value, so the first setValue is not skipped as a repeat.
     */
    protected double lastValue = -1e30;
    private double upperBound, lowerBound;
    JSlider slider;
    FormattedNumberField textField;
    private FormattedNumberField lowerField, upperField;
    /**
     * False while setValue pushes a value into the widgets, so the resulting events are not read
     * back as user edits.
     */
    private boolean listening = true;
    private LatticeDialog parent;
    /**
     * True until the first user edit or range change; while true, setRange moves the value to the
     * middle of the new range.
     */
    private boolean centerOnNextUpdate = true;
    private boolean disposed = false;
            
    
    public SliderParameter(LatticeDialog parent, String label, double initialValue, 
            double upper, double lower, boolean hasTextField, boolean editable) { 
        this.label = label;
        this.hasTextField = hasTextField;
        this.editable = editable;
        this.parent = parent;
        
        // The slider always works in 200 steps; the parameter's range is applied by updateSlider
        // and sliderToValue.
        slider = new JSlider(JSlider.HORIZONTAL, 0, 200, 100);
        if (this.editable) {
            slider.setPreferredSize(new Dimension(300, 35));
            slider.addChangeListener(this);
        }
        
        // The range is stored before the first applyValue so the slider mapping already has valid
        // bounds.
        storeRange(upper, lower);
        this.textField = new FormattedNumberField(initialValue, 4,
                "Type in value for this parameter", "1.000E+99", this.editable);
        if(this.editable) {
            textField.addActionListener(this);
            textField.addFocusListener(this);
        }
        else
            textField.setReadOnly();
        applyValue(initialValue);   
    }
    
    /**
     * Returns null for a read-only parameter; the field is kept so applyRangeFromFields can read
     * it back.
     */
    public final FormattedNumberField createLowerRangeField() {
        if(!editable) 
            return null;
        lowerField = new FormattedNumberField(lowerBound, 4,
                "Lower range of this parameter", "1.000E+99", editable);   
        return lowerField;
    }
    
    public final FormattedNumberField createUpperRangeField() {
        if(!editable)
            return null;
        upperField = new FormattedNumberField(upperBound, 4,
                "Upper range of this parameter", "1.000E+99", editable);   
        return upperField;
    }
    
    /**
     * Both range fields must have been created; otherwise nothing happens.
     */
    public final void applyRangeFromFields() {
        if(!editable || upperField == null || lowerField == null)
            return;
        SliderParameter pThis = this;
        // The value is saved first because setRange may re-centre it; reapplying it keeps the
        // user's value under the new bounds, and updateSlider replaces it with the nearer bound if
        // it now lies outside.
        double storedValue = pThis.value;
        setRange(upperField.getDoubleOr(upperBound), lowerField.getDoubleOr(lowerBound));
        applyValue(storedValue);
        updateSlider(storedValue);
    }
    
    
    public final String getLabel() {
        return label;
    }
    
    private void storeRange(double upper, double lower) {
        upperBound = upper;
        lowerBound = lower;
        // Keeps the span positive for the slider division; for example upper 5 and lower 5 become
        // the range 5 to 6.
        if(upperBound <= lowerBound)
            upperBound = lowerBound+1;
    }
    
    
    public final void setRange(double upper, double lower) {
        storeRange(upper, lower);
        // The centre uses the arguments as passed, before storeRange corrects them.
        if(centerOnNextUpdate)
            applyValue((upper+lower)/2);
        centerOnNextUpdate = false;
    }
    
    // Maps the value onto the 0..200 slider; a value outside the range is pulled back to the nearest end
    private void updateSlider(double value) {
        if (!editable)
            return;
        slider.removeChangeListener(this);
        boolean isPegging = false;
        int sliderVal = 0;
        try {
            // Example: bounds 0 and 10 with value 2.5 give 200*2.5/10 = 50; value 12 gives 240,
            // which is held at 200.
            sliderVal = (int) (200 * (value - lowerBound) / (upperBound-lowerBound));
            if(sliderVal > 200 || sliderVal < 0)
                isPegging = true;
            if(sliderVal > 200)
                sliderVal = 200;
            if(sliderVal < 0)
                sliderVal = 0;
        }
        catch (ArithmeticException ex) {
            sliderVal = 200;
        }
        finally {
            slider.setValue(sliderVal);
            // The listener is back before a clamped value re-enters here, so it is added once.
            slider.addChangeListener(this);
            // A pegged value is replaced by the bound it was held at, e.g. 12 becomes
            // sliderToValue(200) = 10 in the example above.
            if(isPegging)
                applyValue(sliderToValue(sliderVal));
        }
    }
    
    private double sliderToValue(int sliderValue) {
        // Inverse of the slider mapping: with bounds 0 and 10, position 50 gives 0 + 50*10/200 =
        // 2.5.
        return lowerBound + sliderValue*(upperBound-lowerBound)/200.0;
    }
    
    public abstract void applyValue(double value);
    
    public abstract boolean isValid(double value);
    
    protected final void setValue(double value) {
        // Repeating the last stored value, or a value the subclass's isValid rejects, changes
        // nothing and does not notify the parent.
        if (value == this.lastValue)
            return;

        if (!this.isValid(value))
            return;
        
        this.listening = false;
        this.value = value;
        this.lastValue = this.value;
        this.updateSlider(this.value);
        SliderParameter pThis = this;
                        
        // The action listener is removed while the field is set so the change is not taken back in
        // as a typed entry.
        if(pThis.hasTextField) {
            this.textField.removeActionListener(this);
            this.textField.setValue(pThis.value);
            this.textField.addActionListener(this);
        }
        // The parent hears of the change after the widgets show it; after dispose it is null and
        // no notice goes out.
        if(parent != null)
            parent.parameterChanged();
        this.listening = true;
    }
   
    @Override
    public void focusGained(FocusEvent e) { }
    
    @Override
    public void focusLost(FocusEvent e) {
        this.applyEditedSource(e.getSource());
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        this.applyEditedSource(e.getSource());
    }    
    
    private void applyEditedSource(Object source) {
        // Ignored while setValue is updating the widgets.
        if(!this.listening)
            return;
        Object caller = source;
        
        // Only the main value field is handled here; the range fields are read only by
        // applyRangeFromFields. The current value is passed to getDoubleOr as the alternative.
        if (caller == this.textField) {
            this.applyValue((double)(((FormattedNumberField)caller).getDoubleOr(this.value)));
            this.centerOnNextUpdate = false;
        }
        
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        if(!this.listening)
            return;
        Object caller = e.getSource();
        if (caller == this.slider) {
            this.applyValue(sliderToValue(((JSlider)e.getSource()).getValue()));
            this.centerOnNextUpdate = false;
        }
        
    }

    public final double getValue2() {
        return this.value;
    }
    public final double getValue() {
        return this.value;
    }
    public final String getFormattedValue() {
        NumberFormatter formatter = new NumberFormatter(4);
        return formatter.format(this.value);
    }
    
    /**
     * Runs once; dropping the parent stops later setValue calls from notifying it.
     */
    public final void dispose() {
        if(disposed)
            return;
        disposed = true;
        parent = null;
    }
}
