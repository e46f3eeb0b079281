/**
 * Models intensity as an amplitude, parameters[0], times the subclass term evalTerm, taken at x or
 * at q depending on useQForIndependent. On first use it fills 50 by 50 tables over a ratio grid
 * and an eb grid, holding for each pair the term's value and argument where it first stops rising
 * and the first argument past the halfway level to that value. Bilinear lookups into these tables
 * move parameters[1] to parameters[3] and the amplitude when a control point is dragged, and place
 * the control points from the parameters. The public methods that reach the lookups call
 * initTables first.
 */
abstract class TabulatedIntensityModel extends StructuralFitModel {
    private double[] yGrid, xGrid;
    /**
     * Indexed [eb index][ratio index], that is [j][i] in initTables, with yGrid for the first
     * index and xGrid for the second.
     */
    private double[][] minValues, minArguments, halfArguments;

    @Override
    public double model(FitPoint point, boolean residOnly) {
        double ret = 0;
        double x = point.x;
        if (useQForIndependent)
            x = point.qValue;

        initTables();

        // A zero amplitude skips the term and gives 0.
        if (parameters[0].pb != 0) {
            ret = parameters[0].pb * formFactor(x);
        }
        point.modelValue = ret;
        return ret;
    }

    private void initTables() {
        // The tables are built once; a non-null yGrid marks them as ready.
        if (yGrid != null)
            return;

        int numPoints = 50;
        double rLo = .05;
        // .17 squared
        double eLo = 0.028900000000000006;

        
        yGrid = new double[numPoints];
        xGrid = new double[numPoints];
        minValues = new double[numPoints][numPoints];
        minArguments = new double[numPoints][numPoints];
        halfArguments = new double[numPoints][numPoints];

        for (int i = 0; i < numPoints; i++) {
            // The ratio grid runs from 0.05 to 0.05 + 49*0.018775510204081632 = 0.97.
            double ratio = rLo + i*0.018775510204081632;
            xGrid[i] = ratio;
            for (int j = 0; j < numPoints; j++) {
                // the grid is evenly spaced in the square of eb
                double eb = Math.sqrt(eLo + j*0.010889795918367346);
                // yGrid gets the same values again for every i.
                yGrid[j] = eb;


                double delta = .001;

                // Subtracted from the stored argument below; for a fixed ratio it shrinks as eb
                // grows.
                double offset = ratio*delta / eb;
                double invRatio = 1.0 / ratio;
                double aux = evaluateAux(invRatio, eb);
                // Term at argument 0, one end of the halfway level used later.
                double v = evalTerm(0., 1., invRatio, aux);
                double lowestValue = -100.0;
                // Steps the argument by 0.001 from 0.1; lowestValue holds the previous sample, so
                // the first drop records the value just before the term starts to fall and the
                // falling sample's argument less offset, and setting ang to 5.0 ends the scan. If
                // the term never falls before 5.0 the entries stay 0.
                for (double ang = .1; ang < 5.0; ang += delta) {
                    double vNew = evalTerm(ang, 1., invRatio, aux);
                    if (vNew < lowestValue) {
                        minValues[j][i] = lowestValue;
                        minArguments[j][i] = ang - offset;
                        ang = 5.0;
                    }
                    else
                        lowestValue = vNew;
                }

                // Halfway level between the term at 0 and the value found above.
                double rootVal = (minValues[j][i]+v)/2;

                // Records the first argument from 0.1 where the term exceeds the halfway level; if
                // none is found the entry stays 0.
                for (double ang = .1; ang < 5.0; ang += delta) {
                    double vNew = evalTerm(ang, 1., invRatio, aux);
                    if (vNew > rootVal) {
                        halfArguments[j][i] = ang;
                        ang = 5.0;
                    }
                }
            }
        }
    }

    protected abstract double evaluateBase(double ratio, double eb);

    protected abstract double evaluateAux(double base, double angle);

    protected abstract double evalTerm(double angle, double izero, double ratio, double aux);

    private double findValue(double[][] table) {
        double qd = parameters[1].pb, qo = parameters[2].pb;
        double eb = parameters[3].pb;
        if (qo <= 0)
            return 0;
        if (table == null)
            return 0;
        // Here qd is parameters[1] and qo parameters[2]; the table column comes from their ratio,
        // the row from evaluateBase.
        double ratio = qd/qo;
        double base = evaluateBase(qo, eb);

        // When isStrictlyInside rejects the ratio, the column at the nearest end is read and
        // interpolated over the eb grid only; the next check does the same along a row for base.
        if (!isStrictlyInside(ratio, xGrid)) {
            int ind = nearestEndIndex(ratio, xGrid);
            double[] subTable = new double[yGrid.length];
            for (int i = 0; i < subTable.length; i++)
                subTable[i] = table[i][ind];
            return interpolate(yGrid, subTable, base);
        }
        if (!isStrictlyInside(base, yGrid)) {
            int baseInd = nearestEndIndex(base, yGrid);
            double[] subTable = new double[xGrid.length];
            for (int i = 0; i < subTable.length; i++)
                subTable[i] = table[baseInd][i];
            return interpolate(xGrid, subTable, ratio);
        }

        int ebInd = findIndex(base, yGrid);
        int sInd = findIndex(ratio, xGrid);

        try {
            // val is the fractional position between two ratio grid points, e.g. halfway gives 0.5
            // and b1 becomes the mean of the two row entries; row ebInd+1 is treated the same and
            // the two results are blended by base's position between yGrid[ebInd] and
            // yGrid[ebInd+1].
            double val = (ratio - xGrid[sInd]) / (xGrid[sInd+1]-xGrid[sInd]);
            double b1 = table[ebInd][sInd];
            double b2 = table[ebInd][sInd+1];
            b1 += (b2-b1)*val;
            b2 = table[ebInd+1][sInd];
            double b3 = table[ebInd+1][sInd+1];
            b2 += (b3-b2)*val;
            b1 += (b2-b1)*(base - yGrid[ebInd])/(yGrid[ebInd+1]-yGrid[ebInd]);

            return b1;
        }
        catch (ArithmeticException ex) {
            return 0;
        }
    }

    private double findAngle(double qd) {
        // Here qo is parameters[1] and eb parameters[2], unlike findValue; a non-positive eb
        // returns 0.
        double qo = parameters[1].pb, eb;
        if ((eb=parameters[2].pb) <= 0)
            return 0;

        double qRatio;
        // Works in reverse of findValue: in the columns for qRatio it finds the eb grid value at
        // which halfArguments equals qd, then passes that to evaluateAux with eb.
        if (!isStrictlyInside(qRatio = qo / eb, xGrid)) {
            int qdInd = nearestEndIndex(qRatio, xGrid);
            double[] subTable = new double[yGrid.length];
            for (int i = 0; i < subTable.length; i++)
                subTable[i] = halfArguments[i][qdInd];
            return evaluateAux(eb, interpolate(subTable, yGrid, qd));
        }

        int qInd = findIndex(qRatio, xGrid);

        int b1;
        int b2;
        double[] angles = new double[yGrid.length];

        for (int i = 0; i < angles.length; i++)
            angles[i] = halfArguments[i][qInd];

        // When qd lies outside a column, b1 and b2 point at the same end and that grid value is
        // used unchanged instead of interpolated.
        if (!isStrictlyInside(qd, angles))
            b2 = b1 = nearestEndIndex(qd, angles);
        else {
            b1 = findIndex(qd, angles);
            b2 = b1 + 1;
        }

        double[] nextAngles = new double[yGrid.length];
        for (int i = 0; i < nextAngles.length; i++)
            nextAngles[i] = halfArguments[i][qInd+1];

        int b3;
        int b4;
        if (!isStrictlyInside(qd, nextAngles))
            b4 = b3 = nearestEndIndex(qd, angles);
        else {
            b3 = findIndex(qd, nextAngles);
            b4 = b3 + 1;
        }
        try {
            double tb1, tb2;
            // tb1 and tb2 are the inverse interpolations in columns qInd and qInd+1; savedValue
            // blends them by qRatio's position between the two column ratios.
            if (b2 == b1)
                tb1 = yGrid[b1];
            else
                tb1 = yGrid[b1] + (yGrid[b2]-yGrid[b1])*(qd-halfArguments[b1][qInd])/(halfArguments[b2][qInd]-halfArguments[b1][qInd]);
            if (b4 == b3)
                tb2 = yGrid[b3];
            else
                tb2 = yGrid[b3] + (yGrid[b4]-yGrid[b3])*(qd-halfArguments[b3][qInd+1])/(halfArguments[b4][qInd+1]-halfArguments[b3][qInd+1]);
            double savedValue;
            // Guards the blend against two columns at practically the same ratio.
            if (Math.abs(xGrid[qInd+1]-xGrid[qInd]) < 1e-20)
                savedValue = tb1;
            else
                savedValue = tb1 + (tb2-tb1) * (qRatio-xGrid[qInd]) / (xGrid[qInd+1]-xGrid[qInd]);
            return evaluateAux(eb, savedValue);
        }
        catch (ArithmeticException ex) {
            return 0;
        }
    }

    /**
     * Scans pairs in order and returns the first i whose ends bracket value in either direction,
     * so rising and falling columns both work; for {1, 2, 3}, 2.5 gives 1 and 2 gives 0. Null,
     * empty and unbracketed input all give 0.
     */
    private static final int findIndex(double value, double[] grid) {
        if (grid == null)
            return 0;
        int size = grid.length;
        if (size <= 0)
            return 0;
        for (int i = 0; i < size-1; i++) {
            if ( (value >= grid[i] && value <= grid[i+1]) || (value <= grid[i] && value >= grid[i+1]))
                return i;
        }
        return 0;
    }


    private double findMinArguments() {
        return findValue(minArguments);
    }

    private double findMinValues() {
        return findValue(minValues);
    }
    
    @Override
    public void calcIntIntensity() {
    }

    @Override
    public void calcIntEb(double tDeb) {
    }

    @Override
    public boolean getRequiresRadial() {
        return true;
    }

    @Override
    protected final double formFactor(double q) {
        double qValue = evalTerm(q, parameters[1].pb, parameters[2].pb, parameters[3].pb);
        return qValue;
    }

    @Override
    public void controlPointChanged(int index, double cPlaneValue) {

        initTables();
        // The control point's coordinate is read as q or as x to match model.
        double cRadialValue;
        if (useQForIndependent)
            cRadialValue = controlPoints[index].qValue;
        else
            cRadialValue = controlPoints[index].position.getX();
        double savedValue;
        double fitVal, cVal;
        switch (index) {
            case 0:
                if (cRadialValue != 0.0) {
                    double ratio = 1.1;
                    // ratio and base come from the parameters before they change; ratio defaults
                    // to 1.1 when parameters[1] is 0.
                    double base = evaluateBase(parameters[2].pb, parameters[3].pb);
                    if (parameters[1].pb != 0)
                        ratio = (parameters[2].pb)/(parameters[1].pb);
                    // findMinArguments runs on the old parameters, and dividing by the control
                    // point's coordinate sets parameters[1] so the tabulated argument falls at
                    // that point; parameters[2] keeps the old ratio to it and parameters[3] comes
                    // from evaluateAux with the new parameters[2] and the old base.
                    parameters[1].setValue(findMinArguments() / cRadialValue);
                    parameters[2].setValue(parameters[1].pb * ratio);
                    parameters[3].setValue(evaluateAux(parameters[2].pb, base));
                }
                savedValue = formFactor(cRadialValue);
                cVal = controlPoints[index].position.getY() - cPlaneValue;
                if (savedValue != 0) {
                    // Since the model is the amplitude times the term, adding cVal divided by the
                    // term raises the model at this point by the control point's height above
                    // cPlaneValue; a zero term leaves the amplitude alone.
                    savedValue = parameters[0].pb + cVal / savedValue;
                    parameters[0].setValue(savedValue);
                }
                break;
            case 1:
                // Read before parameters[3] changes so the amplitude can be rescaled after: with 2
                // before and 4 after, parameters[0] is halved, keeping amplitude times tabulated
                // value fixed.
                fitVal = findMinValues();
                parameters[3].setValue(findAngle(cRadialValue * parameters[1].pb));
                if ( (savedValue=findMinValues()) != 0) {
                    savedValue = parameters[0].pb * fitVal / savedValue;
                    parameters[0].setValue(savedValue);
                }
                break;
        }
    }
    
    @Override
    public void setDefaultValue(int p, int l, PlotPanel2 panel) {

        initTables();
        setPlotRange(panel);
        if (plotRange == null)
            return;
        // parameters[1] is set first because parameters[2], parameters[3] and the amplitude are
        // each derived from the ones before.
        parameters[1].setValue(estimateRadius(plotRange, parameters[1].pb));

        parameters[2].setValue(parameters[1].pb * 1.1);
        parameters[3].setValue(evaluateAux(parameters[2].pb, .5));
        // Divides the level 0.3*plotRange.y + 0.7*plotRange.height by the tabulated value; this
        // reads the parameters just set, so it must stay after them.
        parameters[0].setValue(((0.3 * plotRange.y+0.7*plotRange.height) / findMinValues()));


        setControlPointsFromParameters();
        
    }
    
    @Override
    public void setControlPointsFromParameters() {
        initTables();
        // Returns when parameters[1] is 0, the divisor for both positions.
        if (parameters[1].pb == 0) {
            return;
        }
        controlPoints[0].setPosition(findMinArguments()/parameters[1].pb);
        controlPoints[1].setPosition(findValue(halfArguments)/parameters[1].pb);
    }

}
