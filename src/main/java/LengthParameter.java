/**
 * Length parameter of a lattice cell; only positive lengths are accepted.
 */
final class LengthParameter extends SliderParameter {

    public LengthParameter(LatticeDialog caller, String paramLabel,
                           double inputValue, double upper, double lower,
                           boolean isShown, boolean allowChanges) {
        super(caller, paramLabel, inputValue, upper, lower,
              isShown, allowChanges);
    }

    @Override
    public final void applyValue(double inputValue) {
        // The value is stored without a check; the positive-length rule lives only in isValid.
        setValue(inputValue);
    }

    @Override
    public final boolean isValid(double value) {
        // Zero counts as invalid along with negatives, so 0.0 gives false and 0.001 gives true.
        return value > 0;
    }

}
