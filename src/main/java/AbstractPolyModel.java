import java.awt.geom.Point2D;

/**
 * Base model whose value at a point is the squared difference between a
 * per-point target parameter and the q computed at that point.
 */
abstract class AbstractPolyModel
        extends fitModel {
    private int polyDegree;
    protected WaxsSession sqData;

    /**
     * A degree of 0 or below becomes 1; five fixed parameters come before one per degree.
     */
    public AbstractPolyModel(int degree, WaxsSession session) {
        if (degree <= 0) {
            degree = 1;
        }
        this.polyDegree = degree;
        this.sqData = session;
        this.parameterCount = 5 + this.polyDegree;
        this.parameters = new fitParameter[this.parameterCount];
        for (int i = 0; i < this.parameterCount; ++i) {
            this.parameters[i] = new fitParameter();
        }
        this.initParameters();
    }

    protected abstract void initParameters();

    @Override
    public double model(FitPoint point, boolean differenced) {
        double qSquared;
        this.prepareEvaluation();
        // Refreshed before each evaluation so pointToQ uses the current geometry.
        this.sqData.transform.refresh();
        // coords[1] holds the index of the target parameter, offset by 5 past the fixed ones,
        // and coords[0] holds the point's y.
        int convolutionIndex = (int) Math.round(point.coords[1]);
        qSquared = this.parameters[convolutionIndex + 5].pb - this.sqData.pointToQ(new Point2D.Double(point.x, point.coords[0]));
        qSquared *= qSquared;
        point.modelValue = qSquared;
        return qSquared;
    }

    protected abstract void prepareEvaluation();

    @Override
    public void calcIntIntensity() {
    }

    @Override
    public void calcIntEb(double intEb) {
    }

    public final void releaseSqData() {
        this.sqData = null;
    }
}
