/**
 * A print option for the image alone, with fixed answers: scale 1, factor 0, never ready, always
 * available, unlocked. setFactor takes a height, calls resetX, then moves the current y down to at
 * least that height. For example, y 50 with height 120 moves down 70, while y 200 does not move.
 */
final class PrintImageOption extends PrintOptionBase {

    @Override
    public final String getLabel() {
        return " Image";
    }

    @Override
    public final String getExtraInfo() {
        return "Print Image Only";
    }

    @Override
    protected final double getScaleFactor() {
        return 1;
    }

    @Override
    public final boolean isAvailable() {
        return true;
    }

    @Override
    public final boolean isLocked() {
        return false;
    }

    @Override
    public final double getFactor() {
        return 0;
    }

    @Override
    public final boolean isReady() {
        return false;
    }

    @Override
    public final void refresh() {
    }

    @Override
    public final void setFactor(double height) {
        resetX();
        if (getCurrentY() < height) {
          moveBy(0,height - getCurrentY());
        }
    }
}
