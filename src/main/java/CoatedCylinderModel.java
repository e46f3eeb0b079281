/**
 * Form factor of a coated cylinder: a core cylinder with a side
 * coating and two end caps, each with its own density.
 *
 * Here are the parameters:
 *
 * Par 0: Amplitude.
 *
 * Par 1: Rcore Radius of the cylindrical core.
 * Par 2: Hcore Height of the cylindrical core.
 * Par 3: Rhocore Density of the cylindrical core.
 *
 * Par 4: Tside Thickness of the coating on the side.
 * Par 5: Hside Height of the side coating (negative: core height).
 * Par 6: Rhoside Density of the side coating.
 *
 * Par 7: TcapA Thickness of the first cap.
 * Par 8: RcapA Radius of the first cap (negative: core radius).
 * Par 9: RhocapA Density of the first cap.
 *
 * Par 10: TcapB Thickness of the second cap.
 * Par 11: RcapB Radius of the second cap (negative: core radius).
 * Par 12: RhocapB Density of the second cap.
 *
 * Par 13: Dispersion of the core radius, others proportional.
 */
class CoatedCylinderModel extends DiffractionIntegrator {
    /**
     * Core radius in q units, set by intensity and read by integrand.
     */
    private double q;

    /** Scaled heights and radii */
    private double qCore, qSideOuter, qSideInner, qCapOuter, qCapA, qSideTotal;
    private double qCapB;
    /**
     * All ratios are lengths divided by the core radius, so one q scaling gives every argument.
     */
    private double heightRatio = 1;
    private double outerRatio = 1;
    private double sideHeightRatio = 1;
    private double capARadiusRatio = 1;
    private double capAThicknessRatio = 1;
    private double capBRadiusRatio = 1;
    private double capBThicknessRatio = 1;
    private double rhoSide, rhoCapA, rhoCapB, rhoCore;
    
    /** Constructs a coated cylinder model.
     */
    public CoatedCylinderModel() {

        parameterCount = 14;
        parameters = new fitParameter[parameterCount];
        for (int i = 0; i < parameterCount; i++) {
            parameters[i] = new fitParameter();
        }
        parameters[0].initialize(this, "Ampl", "Amplitude Parameter", false);
        final String coreStr = " of Core Cylinder";
        final String density = "Density";
        final String densityExp = " (=rho-rhosolvent), cannot vary Ampl and all densities at once";
        parameters[1].initialize(this, "Rcore",
            "Core" + coreStr, false);
        parameters[2].initialize(this, "Hcore",
            "Height" + coreStr, false);
        parameters[3].initialize(this, "Rhocore",
            density + coreStr + densityExp, false);
        final String coatStr = " of Side Coating";
        parameters[4].initialize(this, "Tside",
            "Thickness" + coatStr, false);
        parameters[5].initialize(this, "Hside",
            "Height" + coatStr + " (if negative, height=core height)", false);
        parameters[6].initialize(this, "Rhoside",
            density + coatStr + densityExp, false);
        final String capAStr = " of First Cap";
        parameters[7].initialize(this, "TcapA",
            "Thickness" + capAStr, false);
        parameters[8].initialize(this, "RcapA",
            "Radius" + capAStr + " (if negative, radius=core radius)", false);
        parameters[9].initialize(this, "RhocapA", density + capAStr + densityExp, false);
        final String capBStr = " of Second Cap";
        parameters[10].initialize(this, "TcapB",
            "Thickness" + capBStr, false);
        parameters[11].initialize(this, "RcapB",
            "Radius" + capBStr + " (if negative, radius=core radius)", false);
        parameters[12].initialize(this, "RhocapB", density + capBStr + densityExp, false);
        parameters[13].initialize(this, "Dispersion",
            "Dispersion of Core Radius (others proportional)", false);
        modelName = "Coated Cylinder";
        shortName = "CCyl";
    }

    /**
     * Amplitude and all densities cannot be fitted at once.
     */
    @Override
    public boolean badSimultaneousVariedParameters() {
        // True only when the amplitude and all four densities are free, since that set is
        // degenerate: scaling the amplitude up and every density down gives the same curve.
        if (!parameters[0].pfit
            || !parameters[3].pfit
            || !parameters[6].pfit
            || !parameters[9].pfit
            || !parameters[12].pfit) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public String getSimultaneousParameterExplanation() {
        return
            "Cannot simultaneously fit amplitude and all densities, at least one must be fixed";
    }

    /**
     * Returns the value of our coated cylinder model
     * @param point point to evaluate, receives the model value
     * @return form factor
     */
    @Override
    public double model(FitPoint point, boolean modelIsComplete) {

        double q = point.x;
        if (useQForIndependent) {
            q = point.qValue;
        }
        qArg = q;
        coreRadius = parameters[1].pb;

        // A core radius at or below 1e-20 returns 0 without setting point.modelValue, since every
        // ratio divides by it.
        if (coreRadius <= 1e-20) {
            return 0;
        }
        heightRatio = (parameters[2].pb / coreRadius);
        outerRatio = 1 + (parameters[4].pb / coreRadius);
        rhoCore = parameters[3].pb;
        // A negative side height means "use the core height", e.g. Hcore 20 with Rcore 10 gives
        // ratio 2.
        if (parameters[5].pb < 0) {
            sideHeightRatio = heightRatio;
        } else {
            sideHeightRatio = (parameters[5].pb / coreRadius);
        }
        rhoSide = parameters[6].pb;
        capAThicknessRatio = (parameters[7].pb / coreRadius);
        // A negative cap radius means "use the core radius", giving a ratio of exactly 1.
        if (parameters[8].pb < 0) {
            capARadiusRatio = 1;
        } else {
            capARadiusRatio = (parameters[8].pb / coreRadius);
        }
        rhoCapA = parameters[9].pb;
        capBThicknessRatio = (parameters[10].pb / coreRadius);
        if (parameters[11].pb < 0) {
            capBRadiusRatio = 1;
        } else {
            capBRadiusRatio = (parameters[11].pb / coreRadius);
        }
        rhoCapB = parameters[12].pb;

        dispersion = parameters[13].pb;

        double modelValue = 0;
        // A zero amplitude skips the orientation average entirely.
        if (parameters[0].pb != 0) {
            modelValue = parameters[0].pb * formFactor(q);
        }
        point.modelValue = modelValue;
        return modelValue;
    }

    /**
     * Scales all lengths by q, finds the largest radius and
     * extent, and returns the scaled orientation average.
     */
    @Override
    protected final double intensity(double q) {
        // A negative q from either source gives 0 before any fields are touched.
        if (q < 0 || qArg < 0) { // evaluating model
            return 0;
        }
        this.q = q;

        qSideOuter = this.q * outerRatio;
        qCapOuter = this.q * capARadiusRatio;
        // This field holds cap B's scaled radius despite its name.
        qSideTotal = this.q * capBRadiusRatio; // radius of cap B
        maxRadius = this.q;
        // Only shells with density above 1e-20 can enlarge the maximum radius.
        if (Math.abs(rhoSide) > 1e-20) {
            if (qSideOuter > maxRadius) {
                maxRadius = qSideOuter;
            }
        }
        if (Math.abs(rhoCapA) > 1e-20) {
            if (qCapOuter > maxRadius) {
                maxRadius = qCapOuter;
            }
        }
        if (Math.abs(rhoCapB) > 1e-20) {
            if (qSideTotal > maxRadius) {
                maxRadius = qSideTotal;
            }
        }
        qCore = this.q * heightRatio;
        qSideInner = this.q * sideHeightRatio;
        qCapA = this.q * capAThicknessRatio;
        qCapB = this.q * capBThicknessRatio;
        // Extent is core height plus both cap thicknesses, e.g. ratios 2, 0.25 and 0.2 give 2.45
        // q.
        maxExtent = this.q * (Math.abs(capAThicknessRatio) + Math.abs(capBThicknessRatio) + heightRatio);
        if (Math.abs(rhoSide) > 1e-20) {
            if (qSideInner > maxExtent) {
                maxExtent = qSideInner;
            }
        }

        final double ff = 1e-12;
        // The 1e-12 factor scales every orientation average; changing it rescales the fitted
        // amplitude.
        final double fudge = ff * orientationAverage();

        return fudge;
    }

    /**
     * Angular part of the integrand evaluation for a single
     * orientation.  Terms with zero density are skipped.
     */
    @Override
    final double integrand(double theta) {
        final double sinTheta = Math.sin(theta);
        final double cosTheta = Math.cos(theta);
        double amplitude = 0;
        if (rhoCore != 0) {
            amplitude = rhoCore * cylinderAmplitude(q, qCore, cosTheta, sinTheta);
        }
        if (rhoSide != 0) {
            // The side coating is the outer cylinder minus the core-radius cylinder of the same
            // height.
            amplitude += rhoSide * (cylinderAmplitude(qSideOuter, qSideInner, cosTheta, sinTheta)
                - cylinderAmplitude(q, qSideInner, cosTheta, sinTheta));
        }
        if (rhoCapA != 0) {
            // Cap A is shifted by half the core plus half its own thickness along the axis.
            amplitude += 2 * rhoCapA * cylinderAmplitude(qCapOuter, qCapA, cosTheta, sinTheta)
                 * Math.cos(0.5 * (qCore + qCapA) * cosTheta);
        }
        if (rhoCapB != 0) {
            amplitude += 2 * rhoCapB * cylinderAmplitude(qSideTotal, qCapB, cosTheta, sinTheta)
                 * Math.cos((qCapA + 0.5 * (qCore + qCapB)) * cosTheta);
        }
        // Squaring gives intensity; sinTheta is the weight for averaging over orientations.
        return amplitude * amplitude * sinTheta;
    }

    @Override
    public void setDefaultValue(int i, int j, PlotPanel2 notify) {
        // Size defaults must run first because every following value is scaled from the resulting
        // core radius.
        applyPlotDefaults(notify);
        parameters[2].setValue(2 * parameters[1].pb);
        parameters[3].setValue(1);
        parameters[4].setValue(0.1 * parameters[1].pb);
        // The side coating defaults to 2.1 core radii, just above the default core height of 2.
        parameters[5].setValue(2.1 * parameters[1].pb);
        parameters[6].setValue(0.8);
        parameters[7].setValue(0.25 * parameters[1].pb);
        parameters[8].setValue(0.8 * parameters[1].pb);
        parameters[9].setValue(0.8);
        parameters[10].setValue(0.2 * parameters[1].pb);
        parameters[11].setValue(0.75 * parameters[1].pb);
        parameters[12].setValue(0.6);
        parameters[13].setValue(0);
    }
}
