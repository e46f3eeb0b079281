/**
 * Groups the parameters that are sent to the fit of a set of Bragg rings:
 * beam center, Q-range, tilt, tilt azimuth and the ring positions.
 */
final class CenterFitParameters extends AbstractPolyModel {

    public CenterFitParameters( final int nBragg, final WaxsSession sq ) {
        super( nBragg, sq );
    }

    /**
     * Initialize the parameter array
     */
    @Override
	protected final void initParameters() {
        
        this.parameters[0].initialize(this, "XC", "X-Center", false);
        this.parameters[1].initialize(this, "YC", "Y-Center", false);
        this.parameters[2].initialize(this, "QR", "Q-Range", false);
        this.parameters[3].initialize(this, "TI", "Tilt", false);
        this.parameters[4].initialize(this, "AZ", "Tilt Azimuth", false);
        
        // Ring parameters are named q0, q1, and so on, in ring order.
        for (int i = 5; i < this.parameterCount; i++) {
            this.parameters[i].initialize(this, "q" + (i - 5), "q" + (i - 5), false);
        }
        
        this.shortName = "Center Fit";
        this.modelName = "Fit Rings to Diffraction Parameters";
    }
    
    /**
     * Must be true if you return a description of problem.
     */
    @Override
	public final boolean badSimultaneousVariedParameters() {

        return false;
    }
   
    @Override
	public final String getSimultaneousParameterExplanation() {
        
        return null;
    }

    /**
     * Copies the parameter values to the session.
     */
    @Override
	protected final void prepareEvaluation() {
        
       this.sqData.setBeamCentre(this.parameters[0].pb, this.parameters[1].pb);
       this.sqData.setQRange(this.parameters[2].pb);
       this.sqData.setDiameter(this.parameters[3].pb);
       this.sqData.setDetectorDistance(this.parameters[4].pb);
    }

    @Override
	public final boolean getRequiresRadial() {

        return false;
    }
}
