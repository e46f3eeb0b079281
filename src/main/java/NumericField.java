/*
 * A text field holding either a double or an int setting that passes the edited value to a
 * NumericSetting listener under paramName on Enter, on losing focus, or on refresh. The
 * constructor chosen fixes useDouble. commit reads the field with the last stored value as
 * fallback, so text that cannot be read sends the previous number again. toggleEditMode detaches
 * the field for good, after which commit does nothing, and finalize calls it as well.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

public final class NumericField extends FormattedNumberField implements ActionListener, FocusListener {
    private String paramName;
    private NumericSetting listener;
    private boolean useDouble;
    private int intValue;
    private double doubleValue;

    public NumericField(String paramName, String tip, double value, String initText, NumericSetting listenerIntf, boolean useDeferred) {
        // Precision 3 is used for doubles, while the int constructor below passes 0.
        super(value, 3, null, initText);
        format.setExponentRange(-1.0, 4.0);
        useDouble = true;
        doubleValue = value;

        initialize(paramName, tip, listenerIntf, useDeferred);
    }

    public NumericField(String paramName, String tip, int value, String initText, NumericSetting listenerIntf, boolean useDeferred) {
        super(value, 0, null, initText);
        useDouble = false;
        intValue = value;

        initialize(paramName, tip, listenerIntf, useDeferred);
    }

    private void initialize(String paramName, String tip, NumericSetting listenerIntf, boolean useDeferred) {
        listener = listenerIntf;
        this.paramName = paramName;
        if (useDeferred) {
            enableEditing();
        } else {
            disableEditing();
        }
        // The field listens to itself, so Enter and focus loss both lead to commit.
        this.addActionListener(this);
        this.setToolTipText(tip);

        if (useDeferred) {
            enableEditing();
        } else {
            disableEditing();
        }
        this.addFocusListener(this);
    }

    @Override
    public final void focusGained(FocusEvent e) {
    }

    @Override
    public final void focusLost(FocusEvent e) {
        commit();
    }

    @Override
    public final void actionPerformed(ActionEvent evt) {
        commit();
    }

    /** Passes the shown value on to the listener, as Enter or leaving the field does. */
    public final void refresh() {
        commit();
    }

    /**
     * The disposed check must come first, because toggleEditMode nulls listener and a call through
     * it would then fail.
     */
    private void commit() {
        if (disposed) {
            return;
        }
        if (useDouble) {
            // The stored value is the fallback, so it changes only when the field yields a new
            // number.
            doubleValue = getDoubleOr(doubleValue);
            listener.setNumeric(paramName, doubleValue);
        } else {
            intValue = getIntOr(intValue);
            listener.setInteger(paramName, intValue);
        }
    }
    /**
     * Once set to true it stays true; nothing in this class clears it.
     */
    private boolean disposed = false;

    public final void toggleEditMode() {
        if (disposed) {
            return;
        }
        // Set before detaching so a second call, such as the one from finalize, returns at once.
        disposed = true;
        this.removeActionListener(this);
        this.removeFocusListener(this);
        listener = null;
    }

    @Override
    protected final void finalize() {
        toggleEditMode();
    }
}
