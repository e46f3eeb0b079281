/**
 * Fit model with five fixed parameters, X and Y center, Q range, two-theta and two-theta azimuth,
 * followed by any further parameters named q0, q1 and so on; for example, parameter 7 is named q2.
 * Before each evaluation, prepareEvaluation copies the five current pb values into the shared
 * session, so the session geometry follows the fit. It reports no forbidden combination of varied
 * parameters and needs no radial data. Because parameters 0 to 4 are indexed directly,
 * parameterCount must be at least five.
 */
final class CenterFitModel extends AbstractPolyModel {
    public CenterFitModel(final int i, final WaxsSession sqData) {
        super(i, sqData);
    }

    @Override
    protected final void initParameters() {
        this.parameters[0].initialize(this, "XC", "X-Center", false);
        this.parameters[1].initialize(this, "YC", "Y-Center", false);
        this.parameters[2].initialize(this, "QR", "Q-Range", false);
        this.parameters[3].initialize(this, "TT", "2Theta", false);
        this.parameters[4].initialize(this, "AZ", "2Theta Azimuth", false);
        for (int i = 5; i < this.parameterCount; ++i) {
            this.parameters[i].initialize(this, new StringBuilder().append("q").append(i - 5).toString(), new StringBuilder().append("q").append(i - 5).toString(), false);
        }
        this.shortName = "Center Fit";
        this.modelName = "Fit Rings to Diffraction Parameters";
    }

    @Override
    public final boolean badSimultaneousVariedParameters() {
        return false;
    }

    @Override
    public final String getSimultaneousParameterExplanation() {
        return null;
    }

    @Override
    protected final void prepareEvaluation() {
        this.sqData.setCenter(this.parameters[0].pb, this.parameters[1].pb);
        this.sqData.setQRange(this.parameters[2].pb);
        this.sqData.setTwoTheta(this.parameters[3].pb);
        this.sqData.setTwoThetaAzimuth(this.parameters[4].pb);
    }

    @Override
    public final boolean getRequiresRadial() {
        return false;
    }
}
