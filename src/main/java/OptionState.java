/**
 * State the batch options of Process Multiple Files share: whether a plot and a fit are done for
 * each file.
 */
final class OptionState {
    /**
     * Both start false; all options see the same instance.
     */
    boolean plotPerformed = false;
    boolean fitDone = false;
}
