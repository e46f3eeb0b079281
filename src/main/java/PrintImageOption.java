/**
 * Prints the image alone, at scale 1, with no margin, no rotation and no page range.
 */
final class PrintImageOption extends PrintOptionBase {

    @Override
    public final String getSuffix() {
        return " Image";
    }

    @Override
    public final String getDescription() {
        return "Print Image Only";
    }

    @Override
    protected final double getScale() {
        return 1;
    }

    @Override
    public final boolean isImageSupported() {
        return true;
    }

    @Override
    public final boolean usesPageRange() {
        return false;
    }

    @Override
    public final double getMargin() {
        return 0;
    }

    @Override
    public final boolean isRotated() {
        return false;
    }

    @Override
    public final void onSelected() {
    }

    @Override
    public final void fitToHeight(double height) {
        // The layout is reset first, then moved down by the spare height so the image sits at the
        // bottom. Nothing changes when it is already taller than the page.
        resetLayout();
        if (currentHeight() < height) {
          shift(0,height - currentHeight());
        }
    }
}
