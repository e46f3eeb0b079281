/**
 *  Yarusso-Cooper scattering model for spheres
 */
class YcModel extends TabulatedIntensityModel {

    /**
     * Constructor
     */
    public YcModel() {
        parameterCount=4;
        parameters=new fitParameter[parameterCount];
        for (int i=0;i<parameterCount;i++) parameters[i]=new fitParameter();
        String s1= "R1";
        String s3="vp";
        parameters[0].initialize(this, "Ampl", "Amplitude Parameter", false);
        parameters[1].initialize(this,  s1 ,         "Ball Radius (inverse units from q)", false);
        parameters[2].initialize(this, "Rca",        "Distance of closest approach of 2 spheres", false);
        parameters[3].initialize(this, s3, "Average sample volume per ball", false);
        modelName = "Yarusso-Cooper";
        shortName = "Y-C";
        controlPoints=new ControlPoint[2];
        controlPoints[0]=new ControlPoint(0, this,getModelName()+","+ s1 );
        controlPoints[1]=new ControlPoint(1, this, shortName + " " + s3);
    }

    /**
     * returns true if choices of variable for simultaneous fit are poorly defined
     */
    public boolean badSimultaneousVariedParameters(){return false;}
    
    /**
    * returns String describing parameter to vary for simultaneous fit
    */
    public String getSimultaneousParameterExplanation() {
        return null;
    }

   /**
    * returns model term for scattering based on sphere shape factor
    * @param q momentum transfer
    * @param p1 Ball Radius
    * @param p2 Distance of closest approach
    * @param p3 Average sample volume per ball
    * @return model for scattering
    */
   final protected double evalTerm(double q, double p1, double p2, double p3) {
        // A sample volume per ball near zero gives no scattering.
        if (Math.abs(p3)<1.0e-20) return 0.0;
        
        double d=rayleigh(q*p1);
        // Denominator is 1 + 8*(sphere volume of Rca / vp) * rayleigh(2*q*Rca), the hard-sphere
        // interference term.
        double fact=1.0+8.0*evaluateBase(p2,p3)* rayleigh(q*2.0 * p2);
        // A near-zero denominator is clamped to plus or minus 1e20 with its sign kept.
        if (Math.abs(fact)<1.0e-20) {
                if(fact < 0)return -1.0e+20;
                else return +1.0e+20;
        }
        return d*d/fact;
    }
   /**
    * returns ratio of particle volume to sample volume per particle
    * @param radius particle radius
    * @param vp sample volume per particle
    * @return particle volume / sample volume per particle
    */
    final protected double evaluateBase(double radius, double vp) {
            // A non-positive volume per ball gives a ratio of 0.
            if(vp<=0)return 0.0;
            return getSphereVolume(radius) / vp;
    }

    /**
    * returns ratio of particle volume to sample volume per particle
    * @param radius particle radius
    * @param vp sample volume per particle
    * @return particle volume / sample volume per particle
    */
    final protected double evaluateAux(double radius, double vp) {
            if(vp<=0)return 0.0;
            return getSphereVolume(radius) / vp;
    }
    
}
