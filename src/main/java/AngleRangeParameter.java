/**
 * A slider parameter holding an angle in degrees. It keeps the cosine and sine of its current
 * value cached for callers, and it accepts only angles strictly between 0 and 180, so both 0 and
 * 180 are rejected.
 */
final class AngleRangeParameter extends SliderParameter {
    double cosAngle;
    double sinAngle;

    public AngleRangeParameter(LatticeDialog caller, String paramLabel,
                                double inputValue,
                                double paramMinimum, double paramMaximum,
                                boolean isEnabled, boolean allowChanges) {
        super(caller, paramLabel, inputValue, paramMinimum, paramMaximum,
              isEnabled, allowChanges);
    }

    @Override
    public final void applyValue(double inputValue) {
        double oldValue = lastValue;
        // An unchanged value returns early, so the cached cosine and sine are recomputed only when
        // the value really changes.
        if (inputValue == oldValue) {
            return;
        }
        setValue(inputValue);
        cosAngle = Math.cos(Math.toRadians(value));
        sinAngle = Math.sin(Math.toRadians(value));
    }

    @Override
    public final boolean isValid(double value) {
        if ( (value <= 0) || (value >= 180)) {
            return false;
        }
        return true;
    }

}
