import java.awt.Dimension;

import javax.swing.JCheckBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

/**
 * FitController performs a Marquardt non-linear least-squares fit (damped
 * Gauss-Newton with adaptive lambda) of a model to a data set. It reports the
 * fitted parameters and can compute multi-parameter confidence limits for
 * every adjustable parameter.
 */
public final class FitController
{
    /**
     * In fit() any code above STATUS_CONVERGENCE_TEST_SUCCESS ends the iteration; 0 and 1
     * continue. reportOutcome tests 406 literally.
     */
    private static final int STATUS_OKAY = 0;
    private static final int STATUS_CONVERGENCE_TEST_SUCCESS = 1;
    private static final int STATUS_HALVE_LAMBDA_SUCCESS = 402;
    private static final int STATUS_LAMBDA_SUCCESS = 403;
    private static final int STATUS_CONVERGED = 401;
    private static final int STATUS_BAD_MATRIX = 2;
    private static final int STATUS_BAD_DIAGONAL_ELEMENT = 3;
    private static final int STATUS_PARMFILE_ONLY = 406;
    private static final int STATUS_NO_CONVERGENCE = 404;

    private fitModel model;
    private fitParameter[] parms;
    private int nmax;
    private int adjustableParmCount;
    private DataSet ds;
    private FitPoint[] points;
    private double lastChiSq = 0.;
    private double chiSq = 0.;
    private double[][] atwamInverse;
    private double alambda;
    private int iter = 0;
    private CorrelationPlotWindow overlay;
    private JTextArea textArea;
    private JTextArea dataTextArea;
    private static NumberFormatter nf3 = new NumberFormatter(5);
    private static NumberFormatter nf2 = new NumberFormatter(3);
    private JCheckBox errorCheckBox;
    boolean converged;
    private String status;
    String errorMessage;
    private ProgressBar progBar;
    boolean canceled = false;
    public String label;

    public FitController(fitModel fm, JTextArea textArea, CorrelationPlotWindow overlay,
                         JTextArea dataTextArea, JCheckBox errorCheckBox, ProgressBar progBar)
    {
        super();
        this.model = fm;
        parms = model.getFpArray();
        nmax = model.getNmax();
        // This one matrix holds the normal matrix, then the correlation matrix, then its inverse.
        // It is reused by every call and sized by nmax.
        atwamInverse = new double[nmax][nmax];
        this.textArea = textArea;
        this.dataTextArea = dataTextArea;
        this.errorCheckBox = errorCheckBox;
        this.overlay = overlay;
        this.progBar = progBar;
    }

    /** Shows the last message in the text area. */
    private void setLastMessageToMessageArea(String msg)
    {
        // errorMessage is kept even with no text area; appended text is not kept in it.
        errorMessage = new String(msg);
        if (textArea != null)
        {
            textArea.setText(msg);
        }
    }

    /** Appends the last message text area. */
    private void appendLastMessageToMessageArea(String msg)
    {
        if (textArea != null)
        {
            textArea.append(msg);
        }
    }

    /** Sets the dataset to be worked on.  */
    public final void setData(DataSet ds)
    {
        this.ds = ds;
        // points aliases ds.points. Loops run to ds.pointCount, so points needs at least that many
        // entries.
        points = this.ds.points;
    }

    /**
     * Counts the number of free, adjustable parameters in "nmax".
     *
     * @return  the number of free (adjustable, i.e., pfit == true)
     *          parameters
     */
    private int countFreeParameters()
    {
        int ans;
        int i;

        ans = 0;
        for (i = 0; i < nmax; i++)
        {
            if (parms[i].pfit)
            {
                ans++;
            }
        }
        return ans;
    }

    /**
     * Begins a fit.
     *
     * @param justParameterUpdate  if <code>true</code>, just updates the
     *     paramters rather than doing a fit.
     * @param displayReports  if <code>true</code>, reads the parameter fields
     *     and reports the outcome of the fit.
     */
    public final synchronized void fit(boolean justParameterUpdate, boolean displayReports)
    {
        fit(justParameterUpdate, displayReports, true, 0);
    }

    /**
     * Called by fit() to do most of the work.
     */
    private synchronized void fit(boolean justParameterUpdate,
                                  boolean displayReports,
                                  boolean doProgress,
                                  int progressOffset)
    {
        int i, fitStatus;

        // A nested fit pins the bar at its offset and does not move it further.
        if (!doProgress && progBar != null)
        {
            progBar.setValue(progressOffset);
        }
        if (ds != null)
        {
            // ds.errorMessage is cleared on every call, including the nested fits made while searching
            // confidence limits.
            ds.errorMessage = null;  // reset label
        }
        if (justParameterUpdate)  // update graph with new parameter set
        {
            if (ds == null)
            {
                setLastMessageToMessageArea("Dataset not initialized");
                return;
            }
            if (ds.pointCount <= 0)
            {
                setLastMessageToMessageArea("No data points to calculate.");
                return;
            }

            canceled = false;
            label = "Applying Fit";
            model.getPreviousValuesFromFields();
            model.calcIntIntensity();
            for (i = 0; i < nmax; i++)
            {
                parms[i].valueField.setDoubleValue(parms[i].pb);
            }
            model.backupParameter();
            // Backup parameters
            for (i = 0; i < nmax; i++)
            {
                parms[i].pbs = parms[i].pb;
            }
            chiSq = computeChiSquare();
            if (canceled)
            {
                label = null;
                return;
            }
            reportOutcome(STATUS_PARMFILE_ONLY);
            label = null;
            return;
        }

        canceled = false;
        label = "Initializing Fit";
        if (doProgress && progBar != null)
        {
            progBar.setValue(0);
        }
        converged = false;
        if (ds == null)
        {
            setLastMessageToMessageArea("Dataset not initialized");
            if (doProgress && progBar != null)
            {
                progBar.setValue(100);
            }
            return;
        }
        if (displayReports)
        {
            model.getValuesFromFields();
            ds.errorMessage = null;
        }
        if (model.badSimultaneousVariedParameters())  // variable + simultaneous
        {
            label = null;
            ds.errorMessage = model.getSimultaneousParameterExplanation();
            if (doProgress && progBar != null)
            {
                progBar.setValue(100);
            }
            return;
        }

        adjustableParmCount = countFreeParameters();
        // More points than free parameters keeps the degrees of freedom above zero for xisq and
        // the error bars.
        if (ds.pointCount <= adjustableParmCount)
        {
            label = null;
            setLastMessageToMessageArea("# data points >= # of adjustable\nparameters--who are you trying to kid?");
            ds.errorMessage = "Errors generated during least-squares fit.  See Fit window for details.";
            if (doProgress && progBar != null)
            {
                progBar.setValue(100);
            }
            return;
        }

        // Lambda starts at 0.01. It is divided by 10 after each continuing iteration and
        // multiplied by 10 in applyDampedStep when a step points too far from the gradient.
        alambda = 0.01;
        if (displayReports)
        {
            model.backupParameter();
            reportResults(0);
            writeDataTable();
        }
        chiSq = computeChiSquare();
        lastChiSq = chiSq;
        for (iter = 1; ; iter++)   // while looking for a solution
        {
            // There are at most 100 iterations. iter keeps its final value for the messages in
            // reportOutcome.
            if (iter > 100)
            {
                if (displayReports)
                {
                    reportOutcome(STATUS_NO_CONVERGENCE);
                }
                if (doProgress && progBar != null)
                {
                    progBar.setValue(100);
                }
                label = null;
                return;
            }
            label = "Calculating Fit Iteration = " + iter;
            if (canceled)
            {
                label = "Canceled Fit";
                return;
            }
            if (doProgress && progBar != null)
            {
                // The bar cycles every ten iterations; iteration 13 shows 30.
                progBar.setValue((iter % 10) * 100 / 10);
            }
            if (!buildNormalMatrix())
            {
                // some bogus parameter was adjusted to have no effect at all
                if (displayReports)
                {
                    reportOutcome(STATUS_BAD_DIAGONAL_ELEMENT);
                }
                if (doProgress && progBar != null)
                {
                    progBar.setValue(100);
                }
                label = null;
                return;
            }
            normalizeMatrix();
            if (!invertMatrix())
            {
                // There were strong correlations w/ 1.0 elements-suggest changing initial param values
                if (displayReports)
                {
                    reportOutcome(STATUS_BAD_MATRIX);
                }
                label = null;
                if (doProgress && progBar != null)
                {
                    progBar.setValue(100);
                }
                return;
            }
            // pbs is the point the damped step is taken from, so it must be saved before
            // applyDampedStep.
            for (i = 0; i < nmax; i++)
            {
                parms[i].pbs = parms[i].pb;
            }
            if ((fitStatus = applyDampedStep()) > STATUS_CONVERGENCE_TEST_SUCCESS)
            {
                // A status above 1 also covers 2 (bad matrix). reportOutcome sets converged
                // back to false for that code.
                converged = true;
                if (displayReports)
                {
                    reportOutcome(fitStatus);
                }
                if (doProgress && progBar != null)
                {
                    progBar.setValue(100);
                }
                label = null;
                return;
            }
            else if (fitStatus == STATUS_CONVERGENCE_TEST_SUCCESS)
            {
                if (allParametersConverged())
                {
                    converged = true;
                    if (displayReports)
                    {
                        reportOutcome(STATUS_CONVERGED);
                    }
                    if (doProgress && progBar != null)
                    {
                        progBar.setValue(100);
                    }
                    label = null;
                    return;
                }
            }
            else if (fitStatus == STATUS_BAD_MATRIX)
            {
                if (displayReports)
                {
                    reportOutcome(STATUS_BAD_MATRIX);
                }
                if (doProgress && progBar != null)
                {
                    progBar.setValue(100);
                }
                label = null;
                return;
            }
            alambda = alambda / 10.;
            lastChiSq = chiSq;
        }
    }

    /**
     * If possible, steps toward the solution given by the step in parameter
     * space given by pdb[i], where pdb[] is the best guess for solution,
     * and alambda is a damping parameter.
     *
     * @return  one of the following status codes:
     *          <ul>
     *          <li>STATUS_BAD_MATRIX
     *          <li>STATUS_BAD_DIAGONAL_ELEMENT
     *          <li>STATUS_CONVERGENCE_TEST_SUCCESS
     *
     *          <li>STATUS_HALVE_LAMBDA_SUCCESS
     *
     *          <li>STATUS_LAMBDA_SUCCESS
     *          <li>STATUS_OKAY
     *          </ul>
     */
    private int applyDampedStep()
    {
        int i;
        double sumUij = 0.0;
        double sumVik = 0.0;
        double cosTheta = 0.0;
        double angleInDegrees;
        double sum1;

        while (true)
        {
            for (i = 0; i < nmax; i++)
            {
                // Each trial starts from the saved pbs, so growing lambda or halving pdb never
                // accumulates shifts.
                parms[i].pb = parms[i].pbs + parms[i].pdb;
            }

            sumUij = 0.0;
            sumVik = 0.0;
            cosTheta = 0.0;
            // This is the angle between the step and the gradient in scaled coordinates (pdb*psa
            // against pg/psa). Their product equals pdb*pg, so the dot product needs no scaling.
            for (i = 0; i < nmax; i++)
            {
                if (parms[i].psa != 0.0)
                {
                    sum1 = (parms[i].pg / parms[i].psa);
                    sumVik += sum1 * sum1;
                    sum1 = parms[i].pdb * parms[i].psa;
                    sumUij += sum1 * sum1;
                }
                cosTheta += parms[i].pdb * parms[i].pg;
            }
            sum1 = sumUij * sumVik;
            // A zero norm gives angle 0, and so does a non-numeric product, since the comparison
            // is then false. The clamps keep acos inside its domain despite rounding.
            if (!(sum1 > 0.0))
            {
                angleInDegrees = 0.0;
            }
            else
            {
                cosTheta = cosTheta / Math.sqrt(sum1);
                if (cosTheta >= 1.0)
                {
                    angleInDegrees = 0.0;
                }
                else if (cosTheta < -1.0)
                {
                    angleInDegrees = 180.0;
                }
                else
                {
                    angleInDegrees = Math.toDegrees(Math.acos(cosTheta));
                }
            }
            chiSq = computeChiSquare();      /* Calculate new sum squares */

            if (chiSq < lastChiSq)
            {
                /* we found a better solution */

                for (i = 0; i < nmax; i++)
                {
                    parms[i].pbs = parms[i].pb;
                }
                // An accepted step returns 1 so fit() keeps iterating. Only a large angle with
                // lambda at 1 or more returns 403, which ends the fit as successful.
                if ((angleInDegrees < 90.)  ||  (alambda < 1.))   // normal convergence
                {
                    return (STATUS_CONVERGENCE_TEST_SUCCESS);
                }
                else
                {
                    return (STATUS_LAMBDA_SUCCESS);
                }
            }
            else if (!(angleInDegrees > 45.))
            {
                while (true)
                {
                    if (!(chiSq >= lastChiSq))
                    {
                        for (i = 0; i < nmax; i++)
                        {
                            parms[i].pbs = parms[i].pb;
                        }
                        return (STATUS_OKAY);
                    }
                    else
                    {
                        for (i = 0; i < nmax; i++)
                        {
                            parms[i].pdb = parms[i].pdb / 2.;
                            parms[i].pb = parms[i].pbs + parms[i].pdb;
                        }
                        if (allParametersConverged())
                        {
                            return (STATUS_HALVE_LAMBDA_SUCCESS);
                        }
                        chiSq = computeChiSquare();     // keep shrinking it
                    }
                }
            }
            else
            {
                // A step more than 45 degrees off is re-solved with ten times the damping, and the
                // trial repeats. This loop has no count of its own; it ends only by acceptance,
                // halving or a matrix failure.
                if (buildNormalMatrix())
                {
                    normalizeMatrix();
                    alambda = alambda * 10.;
                    if (!invertMatrix())  // Calc beta-values, skip loop if matrix is bad
                    {
                        return (STATUS_BAD_MATRIX);
                    }
                }
                else
                {
                    return (STATUS_BAD_DIAGONAL_ELEMENT);
                }
            }
        }
    }


    /**
     * Computes the weighted differences between model and data and returns
     * their sum of squares.
     */
    public final double computeChiSquare()
    {
        int i;
        double sumsq = 0.;
        for (i = 0; i < ds.pointCount; i++)
        {
            if (canceled)
            {
                // -1 marks a cancel. Callers check canceled rather than the value.
                return (-1.0);
            }
            // intensity acts as the data value and weight as the weight, matching the Y and W
            // columns of writeDataTable.
            points[i].residual = (model.model(points[i], false) - points[i].intensity) * points[i].weight;
            sumsq += (points[i].residual * points[i].residual);
        }
        return sumsq;
    }

    /** Checks to see if fit converged by calculating test quantity */
    private boolean allParametersConverged()
    {
        // Every free parameter must have a relative shift of at most 1e-5. For pb 200 and pdb
        // 0.001 that is 5e-6, so it has converged. The 1e-10 avoids dividing by zero when pb is 0.
        for (int i = 0; i < nmax; i++)
        {
            if (parms[i].pfit &&
                    (Math.abs((parms[i].pdb / (1.0e-10 + Math.abs(parms[i].pb))))
                            > 1.0e-5))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Forms beta-vector and the un-normalized a,w-matrix for convenient
     * calculation of residual.
     *
     * <p>Partial derivatives are computed numerically by calling
     * <code>model()</code>.
     *
     * @return  true normally; false if something went bad
     */
    private boolean buildNormalMatrix()
    {
        int i, j, k;
        double value, delta, modelvalue, weight;

        chiSq = 0.0;
        for (j = 0; j < nmax; j++)
        {
            parms[j].pg = 0.0;
            for (k = 0; k <= j; k++)
            {
                atwamInverse[j][k] = 0.0;
            }
        }

        for (i = 0; i < ds.pointCount; i++)
        {
            if (canceled)
            {
                return false;
            }
            modelvalue = model.model(points[i], true);    // calc point i
            weight = points[i].weight;
            // residual holds (data - model)*weight, the opposite sign to computeChiSquare. The
            // gradient pg accumulated from it therefore points toward a lower chi-square.
            points[i].residual = (points[i].intensity - modelvalue) * weight;
            for (k = 0; k < nmax; k++)   // numerically calculate partial derivatives
            {
                if (!parms[k].pfit || parms[k].pad)
                {
                    continue;  // Skip parameters that are not to be adjusted
                }
                value = parms[k].pb;
                // This is a forward difference with a relative step of 5e-5. For pb 3, delta is
                // 1.5e-4. Near zero the absolute step 5e-5 is used, and pb is restored from the
                // saved value afterwards.
                delta = 0.00005;
                if (Math.abs(value) > 1.0e-20)
                {
                    delta = delta * value;
                }
                parms[k].pb += delta;

                parms[k].pp = (model.model(points[i], false) - modelvalue) / delta;
                parms[k].pb = value;
            }
            for (j = 0; j < nmax; j++)    // building normal matrix
            {
                if (parms[j].pfit)
                {
                    parms[j].pg += points[i].residual * parms[j].pp * weight;
                    // Only the lower triangle is accumulated; it is mirrored after all points are
                    // summed.
                    for (k = 0; k <= j; k++)
                    {
                        if (parms[k].pfit)
                        {
                            atwamInverse[j][k] += parms[j].pp * parms[k].pp * weight * weight;
                        }
                    }
                }
            }
        }
        // Loop back to get next data point

        // Normal matrix is complete
        for (i = 0; i < nmax; i++)    // Check the normal matrix for zero diag. element
        {
            if (!parms[i].pfit)
            {
                // Held parameters get a unit diagonal with a zero row and column. The matrix stays
                // invertible, and such a parameter gets a zero shift.
                atwamInverse[i][i] = 1.0;   // non-fit variables need to be defined
            }
            else if (Math.abs(atwamInverse[i][i]) < 1.0e-31)
            {
                // A free parameter with no effect on any point fails here. A cancel during the
                // build also returns false.
                return false;
            }
            for (j = i + 1; j < nmax; j++)
            {
                atwamInverse[i][j] = atwamInverse[j][i];
            }     // fill out rest of A,W-Matrix
        }
        return true;              // no zero diagonal elements
    }

    /**
     * Given chi-sq & A,W-Matrix, calculates parameter sigmas; normalizes
     * A,W-Matrix.
     */
    private void normalizeMatrix()
    {
        int i, j;
        double fact;

        for (i = 0; i < nmax; i++)
        {
            if (atwamInverse[i][i] <= 0.0)
            {
                parms[i].psa = 0.0;
            }
            else
            {
                // psa is the square root of the diagonal. Diagonals 4 and 9 with off-diagonal 3
                // give psa 2 and 3 and a correlation of 3/6 = 0.5.
                parms[i].psa = Math.sqrt(atwamInverse[i][i]);
            }
        }
        for (i = 0; i < nmax; i++)
        {
            for (j = 0; j < i; j++)
            {
                if ((fact = parms[i].psa * parms[j].psa) <= 0.0)
                {
                    atwamInverse[i][j] = 0.0;
                }
                else
                {
                    atwamInverse[i][j] /= fact;
                }
                atwamInverse[j][i] = atwamInverse[i][j];
            }
            // After normalisation the diagonal is 1, so adding lambda makes it 1 + lambda.
            atwamInverse[i][i] = 1.0;
        }
    }

    /**
     * Adds the damping factor to the diagonal, inverts the matrix and
     * calculates the parameter shifts.
     *
     * <p>If there are high correlations between matrix coefficients, the
     * matrix is treated as non invertible, independent of "lambda", to stop
     * fit calculations.
     *
     * @return  <code>true</code> if the matrix could be inverted, <code>false
     *          </code> if not
     */
    private boolean invertMatrix()
    {
        int i, j, k, irot, iq;
        double amax, elem;

        //
        // Disallow inversion of matrix with strong correlations
        //

        for (i = 0; i < nmax; i++)
        {
            for (j = 0; j < i; j++)
            {
                // Correlations above 0.9995 are refused before any change. The matrix is still the
                // correlation matrix for the message in reportOutcome.
                if (Math.abs(atwamInverse[i][j]) > 0.9995)
                {
                    return false;
                }
            }
        }

        for (j = 0; j < nmax; j++)      // Add incremental factor to diagonal
        {
            atwamInverse[j][j] += alambda;
        }

        int[] ik = new int[nmax];
        int[] jk = new int[nmax];

        // This is Gauss-Jordan inversion in place with full pivoting. ik and jk record each
        // pivot's row and column for unscrambling.
        for (k = 0; k < nmax; k++)
        {
            // Search for largest element

            amax = 0.0;
            for (i = k; i < nmax; i++)
            {
                for (j = k; j < nmax; j++)
                {
                    if (Math.abs(elem = atwamInverse[i][j]) - Math.abs(amax) > 0.0)
                    {
                        amax = elem;
                        ik[k] = i;
                        jk[k] = j;
                    }
                }
            }

            if (Math.abs(amax) - 1.0e-31 <= 0.0)
            {
                return false;     // If interim max is tiny, the matrix is singular
            }
            // Move the largest element to the diagonal by row and column interchanges
            irot = ik[k];
            swapMatrixElements(0, irot, k);
            irot = jk[k];
            swapMatrixElements(1, irot, k);

            // Divide column of amax

            double[] ap = new double[nmax];
            double[] am = new double[nmax];

            for (i = 0; i < nmax; i++)
            {
                if (i != k)
                {
                    ap[i] = -atwamInverse[k][i] / amax;
                    am[i] = atwamInverse[i][k];
                }
                else
                {
                    ap[i] = 1.0 / amax;
                    am[i] = 1.0;
                }
                atwamInverse[k][i] = 0.0;
                atwamInverse[i][k] = 0.0;
            }
            for (i = 0; i < nmax; i++)
            {
                for (j = 0; j < nmax; j++)
                {
                    // The pivot becomes 1/amax and its row is negated over amax. Every other
                    // element loses a_ik*a_kj/amax.
                    atwamInverse[i][j] = atwamInverse[i][j] + am[i] * ap[j];
                }
            }
        }
        // Unscramble the matrix after calculating the inverse
        for (i = 0; i < nmax; i++)
        {
            // Pivots are undone in reverse order, with the row and column roles exchanged.
            irot = nmax - i - 1;
            iq = ik[irot];


            swapMatrixElements(1, iq, irot);
            iq = jk[irot];
            swapMatrixElements(0, iq, irot);
        }
        /**
         * Calculate the parameter shifts beta by matrix vector multiplication.
         */
        for (j = 0; j < nmax; j++)
        {
            parms[j].pdb = 0.0;
            if (parms[j].psa > 0.0)
            {
                for (k = 0; k < nmax; k++)
                {
                    if (parms[k].psa > 0.0)
                    {
                        // The scaling is undone: pdb_j = sum over k of inv[j][k]*pg_k/psa_k,
                        // divided by psa_j.
                        parms[j].pdb = parms[j].pdb + atwamInverse[j][k] * parms[k].pg / parms[k].psa;
                    }
                }
                parms[j].pdb = parms[j].pdb / parms[j].psa;
            }
        }
        /* matrix inversion worked and we got the beta values */
        return true;
    }
    /* end of invertMatrix() */

    private void swapMatrixElements(int type, int irot, int k)
    {
        int i;
        double elem;

        // Type 0 swaps rows; any other type swaps columns.
        if (irot == k) return;    // don't swap a row/column with itself
        // swapping rows?
        if (type == 0)
        {
            for (i = 0; i < nmax; i++)
            {
                elem = atwamInverse[irot][i];
                atwamInverse[irot][i] = atwamInverse[k][i];
                atwamInverse[k][i] = elem;
            }
            return;
        }
        // else, swapping columns
        for (i = 0; i < nmax; i++)
        {
            elem = atwamInverse[i][irot];
            atwamInverse[i][irot] = atwamInverse[i][k];
            atwamInverse[i][k] = elem;
        }
    }


    private boolean limitSearchExhausted = false;

    /**
     * Writes the point and parameter counts (and, for xfit == 1, the sum of
     * squares) to the message area and updates the parameter fields.
     *
     * @param xfit  1 to also report the sum of squares and xisq
     */
    private void reportResults(int xfit)
    {

        chiSq = computeChiSquare();
        appendLastMessageToMessageArea("# Data Points = " + ds.pointCount + "\n# Adjustable parameters = " + adjustableParmCount);
        if (xfit == 1)
        {
            appendLastMessageToMessageArea("\nSum(squares) = " + formatValue(chiSq));
            // xisq is the sum of squares over (points - free parameters).
            appendLastMessageToMessageArea("\nxisq = " + formatValue(chiSq / (double) (ds.pointCount - adjustableParmCount)) + "\n");
        }
        model.calcIntIntensity();
        for (int i = 0; i < nmax; i++)
        {
            parms[i].pbs = parms[i].pb;
            parms[i].valueField.setDoubleValue(parms[i].pb);
        }
    }

    /**
     * Reports the outcome of a fit, shows the correlation table and, after
     * convergence, computes the parameter uncertainties.
     */
    private void reportOutcome(int endStatus)
    {

        int i, j, k;

        status = "";

        // If the last accepted chi-square beats the current one, the saved parameters are
        // restored. Applying a parameter file keeps what was applied.
        if ((lastChiSq < chiSq) && endStatus != 406)   // 406 is the param file only case
        {
            chiSq = lastChiSq;
            for (i = 0; i < nmax; i++)
            {
                parms[i].pb = parms[i].pbs;
            }
        }

        if (overlay != null)
        {
            // The matrix is rebuilt at the final parameters so the table and psa match them.
            // Without an overlay, psa stays from the last iteration.
            buildNormalMatrix();
            normalizeMatrix();

            int freeParameterCount = 0;
            for (i = 0; i < nmax; i++)
            {
                if (parms[i].pfit)
                {
                    freeParameterCount++;
                }
            }
            if (freeParameterCount > 0)
            {
                // The extra column holds the row names.
                freeParameterCount++;
                String colNames[] = new String[freeParameterCount];
                colNames[0] = " ";
                int ncol = 1;
                for (i = 0; i < nmax; i++)
                {
                    if (parms[i].pfit)
                    {
                        colNames[ncol++] = parms[i].parmName;
                    }
                }
                String[][] data = new String[freeParameterCount - 1][freeParameterCount];
                k = 0;
                for (i = 0; i < nmax; i++)
                {
                    if (!parms[i].pfit)
                    {
                        continue;
                    }
                    data[k][0] = parms[i].parmName;

                    ncol = 1;
                    for (j = 0; j < nmax; j++)
                    {
                        if (parms[j].pfit)
                        {
                            data[k][ncol++] = nf2.format(atwamInverse[i][j]);
                        }
                    }
                    k++;
                }
                CorrelationPlotWindow cp = overlay;
                JTable dataTable = new JTable(data, colNames);
                dataTable.setShowGrid(true);
                dataTable.setIntercellSpacing(new Dimension(2, 2));
                dataTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
                int lcols = dataTable.getColumnCount();
                if (lcols <= 10)
                {
                    cp.font = FontSet.plainFontSmall;
                }
                else
                {
                    cp.font = FontSet.plainFontTiny;
                }
                dataTable.getTableHeader().setFont(cp.font);
                dataTable.setFont(cp.font);
                // The width is clamped to 300..800 and the height to 50..500. The frame gets 20
                // and 70 pixels more for its border and controls.
                int w = lcols * cp.frame.getFontMetrics(cp.font).stringWidth("Func(1): Abcdefg");
                if (w < 300)
                {
                    w = 300;
                }
                if (w > 800)
                {
                    w = 800;
                }

                int h = (int) (1.3 * cp.frame.getFontMetrics(cp.font).getHeight());
                int height = (dataTable.getRowCount() + 1) * h;
                if (height > 500)
                {
                    height = 500;
                }
                if (height < 50)
                {
                    height = 50;
                }
                dataTable.setPreferredScrollableViewportSize(new Dimension(w, height));
                w = w + 20;
                height = height + 70;
                cp.frame.setSize(w,
                        height);
                CorrelationPlotWindow.placeholderPanel.setSize(w,
                        height);
                if (cp.scrollPane != null)
                {
                    CorrelationPlotWindow.placeholderPanel.remove(cp.scrollPane);
                }
                cp.scrollPane = new JScrollPane(dataTable);
                CorrelationPlotWindow.placeholderPanel.add(cp.scrollPane);
            }
        }

        switch (endStatus)
        {

            case STATUS_BAD_MATRIX:
                status = "Unsolvable matrix, no convergence\n";
                ds.errorMessage = "Errors generated during least-squares fit.  See Fit window for details.";
                converged = false;
                for (j = 0; j < nmax; j++)
                {      // Check for weird correlation coefficients
                    for (k = 0; k < j; k++)
                    {
                        if (Math.abs(atwamInverse[j][k]) > 0.9995)
                        {
                            status = status + parms[k].parmName + " and " + parms[j].parmName + " parameters are strongly correlated.\n" + "Change initial values or hold one fixed\n";
                        }
                    }
                }
                break;
            case STATUS_BAD_DIAGONAL_ELEMENT:
                status = "Unfittable parameter, no convergence\n";
                ds.errorMessage = "Errors generated during least-squares fit.  See Fit window for details.";
                converged = false;


                for (j = 0; j < nmax; j++)
                {      // find the bad diagonal elem
                    if (Math.abs(atwamInverse[j][j]) < 1.0e-31)
                    {
                        status = status + parms[j].parmName + " parameter has no effect on the fit\n";
                    }
                }
                break;
            case STATUS_CONVERGED:
            case STATUS_HALVE_LAMBDA_SUCCESS:
            case STATUS_LAMBDA_SUCCESS:
                status = "Fit converged after " + iter + " iteration";
                if (iter > 1)
                {
                    status = status + "s";
                } // no "s" if only 1 iteration
                status = status + "\n";
                break;
            case STATUS_PARMFILE_ONLY:
                status = "No fit done, apply parameters only\n";
                break;
            case STATUS_NO_CONVERGENCE:
            default:
                status = "Fit did not converge after " + iter + " iterations\n";
                ds.errorMessage = "Errors generated during least-squares fit.  See Fit window for details.";
                converged = false;
        }

        setLastMessageToMessageArea(status);

        for (i = 0; i < nmax; i++)    // in case we apply the parm file instead
        {
            parms[i].pbs = parms[i].pb;
        }
        reportResults(1);
        writeDataTable();

        // Error bars are computed only for the three successful end codes.
        if ((endStatus != STATUS_CONVERGED) &&
                (endStatus != STATUS_HALVE_LAMBDA_SUCCESS) &&
                (endStatus != STATUS_LAMBDA_SUCCESS))
        {
            return;
        }
        double degreesOfFreedom = (double) (ds.pointCount - adjustableParmCount);
        chiSq = computeChiSquare();						// Calculate new sum squares

        if (degreesOfFreedom <= 0.0)
        {
            appendLastMessageToMessageArea("Could not calculate error bars\n");			// Oh oh! Underfit
            appendLastMessageToMessageArea("because # parameters >= # data points\n");
            ds.errorMessage = "Errors generated during least-squares fit.  See Fit window for details.";
            return;
        }

        computeUncertainties(degreesOfFreedom);

        if (errorCheckBox != null)
        {
            if (errorCheckBox.isSelected())
            {
                computeConfidenceLimits(degreesOfFreedom);
            }
        }
    }

    /**
     * Calculates standard error of fit into the single-parameter error fields.
     * Standard error = sqrt(chi-square / degrees of freedom).
     */
    private void computeUncertainties(double degreesOfFreedom)
    {
        int i;
        double standardError = Math.sqrt(chiSq / degreesOfFreedom);
        model.calcIntEb(standardError);

            /* now calculate error bars */
        for (i = 0; i < nmax; i++)
        {
            if (!parms[i].pfit)
            {
                parms[i].singleUncertaintyField.setText("---");
            }
            else if (parms[i].psa > 0.0)
            {
                // The error is sqrt(chiSq/dof)/psa. Chi-square 50 with 10 degrees of freedom and
                // psa 4 gives sqrt(5)/4, about 0.559.
                parms[i].ste = standardError / parms[i].psa;
                parms[i].singleUncertaintyField.setDoubleValue(parms[i].ste);
            }
            else
            {
                parms[i].ste = -1.0;
                parms[i].singleUncertaintyField.setText("???");
            }
            if (parms[i].isIntensityParameter || parms[i].isSharpnessParameter)
            {
                // Intensity and sharpness parameters are held afterwards. computeConfidenceLimits
                // frees them only in the amplitude-plus-width case.
                parms[i].pfit = false;
            }
        }
    }

    /**
     * Calculates the multi-parameter confidence limits of the adjustable
     * parameters.
     *
     * @param  degreesOfFreedom       the number of degrees of freedom
     */
    private void computeConfidenceLimits(double degreesOfFreedom)
    {

        int i, j, indexParm, refreshParm, stepCount;

        double chiSquareStart = computeChiSquare();					// Calculate new sum squares
        double sumSquares = 0.;
        for (i = 0; i < ds.pointCount; i++)
        {				// compute error bars
            if (canceled)
            {
                return;
            }
            double tem = (points[i].intensity * points[i].weight);
            sumSquares = sumSquares + (tem * tem);
        }
        // The threshold is the reduced chi-square (chi-square over degrees of freedom), or 1/dof
        // when the fit is exact. With chi-square 20 and 10 degrees of freedom, a limit is reached
        // once chi-square rises by more than 2. A single step may add at most 2.2; a larger rise
        // is undone and the step halved.
        double limiter;
        if ((limiter = chiSquareStart / degreesOfFreedom) <= 0.)
        {
            limiter = 1. / degreesOfFreedom;
        }
        // chi-square increase above which a step is too large
        double upperLimit = limiter * 1.1;

        // sumSquares is the weighted sum of squares of the data values alone. Limits are not
        // searched when removing the model gains less than one reduced chi-square.
        if (limiter > (sumSquares - chiSquareStart))
        {
            appendLastMessageToMessageArea("Could not calculate multi-parameter\n");	// underfit
            appendLastMessageToMessageArea("error bars because starting fit is too poor \n");
            appendLastMessageToMessageArea("or data are too noisy\n");
            return;
        }

        limitSearchExhausted = false;
        // initialize
        for (j = 0; j < nmax; j++)
        {
            parms[j].bestFitValue = parms[j].pbs;
        }
        for (indexParm = 0; indexParm < nmax; indexParm++)
        {
            fitParameter cParm = parms[indexParm];
            cParm.saveApfit = true;
            cParm.saveWpfit = true;
            if (cParm.isIntensityParameter)
            {
                // If amplitude and width are both varied, vary the intensity
                // together with the sharpness instead.  If only one of them is
                // varied, derive the intensity limits from that parameter's
                // limits.
                fitModel fm = cParm.containingFitModel;
                fitParameter pApfit = fm.amplitudeParameter;
                fitParameter pWpfit = fm.widthParameter;
                fitParameter pSharpfit = fm.sharpnessParameter;
                // save values
                cParm.saveApfit = pApfit.pfit;
                cParm.saveWpfit = pWpfit.pfit;
                // When amplitude and width are both free, they are held and the intensity is
                // varied together with the sharpness. Only intensitySharpnessMode and these pfit
                // flags link them here. They are restored after both limits are done.
                if (cParm.saveApfit & cParm.saveWpfit)
                {
                    cParm.pfit = true;
                    fm.intensitySharpnessMode = true;
                    pApfit.pfit = false;
                    pWpfit.pfit = false;
                    pSharpfit.pfit = true;
                }
                else if (cParm.saveApfit)
                {
                    // These lines read the amplitude's limit fields. This loop writes those fields
                    // when the amplitude parameter is handled, and parameters are handled in parms
                    // order. The amplitude is put back to its best-fit value afterwards.
                    pApfit.pb = pApfit.lowerUncertaintyField.getDoubleValue(0.0);
                    fm.calcIntIntensity();
                    cParm.lowerUncertaintyField.setDoubleValue(cParm.pb);
                    pApfit.pb = pApfit.upperUncertaintyField.getDoubleValue(0.0);
                    fm.calcIntIntensity();
                    cParm.upperUncertaintyField.setDoubleValue(cParm.pb);
                    pApfit.pb = pApfit.bestFitValue;
                }
                else if (cParm.saveWpfit)
                {
                    pWpfit.pb = pWpfit.lowerUncertaintyField.getDoubleValue(0.0);
                    fm.calcIntIntensity();
                    cParm.lowerUncertaintyField.setDoubleValue(cParm.pb);
                    pWpfit.pb = pWpfit.upperUncertaintyField.getDoubleValue(0.0);
                    fm.calcIntIntensity();
                    cParm.upperUncertaintyField.setDoubleValue(cParm.pb);
                    pWpfit.pb = pWpfit.bestFitValue;
                }
            }

            if (parms[indexParm].pfit)
            {
                parms[indexParm].pfit = false;
                // The starting step is one fifth of the single-parameter error, and that error is
                // capped at half the best-fit magnitude. For a best fit of 4 with ste 3, ste
                // becomes 2 and the step 0.4.
                double testValue = Math.abs(parms[indexParm].bestFitValue / 2.0);
                if (parms[indexParm].ste > testValue)
                {
                    parms[indexParm].ste = testValue;
                }
                // dy takes -1 (lower limit) and then +1 (upper limit). The next value, 3, ends the
                // loop.
                for (double dy = -1.0; dy < 1.5; dy += 2.0)   // lower, then upper limit
                {
                    int pstage = 0;
                    if (countFreeParameters() > 0)
                    {
                        pstage = (indexParm * 100) / nmax;
                    }
                    // Each direction starts again from the best fit for all parameters, so the
                    // upper search is not affected by the lower one.
                    for (j = 0; j < nmax; j++)
                    {
                        parms[j].pb = parms[j].bestFitValue;
                    }
                    double step = (cParm.ste * dy) / 5.;
                    for (refreshParm = 0; refreshParm < 300; refreshParm++)	// re-optimize the other parameters
                    {
                        for (stepCount = 0; stepCount < 300; stepCount++)	// step the single parameter
                        {
                            cParm.pb += step;
                            testValue = computeChiSquare();
                            testValue -= chiSquareStart;
                            if (testValue > upperLimit)
                            {
                                cParm.pb -= step;
                                step = step / 2.0;
                            }
                            else if (testValue > limiter)
                            {
                                break;
                            }
                            // Three hundred steps without reaching the threshold ends both loops
                            // and marks the search exhausted. The field is then left alone and a
                            // message is written instead.
                            if (stepCount >= 299)
                            {
                                refreshParm = 300;
                                limitSearchExhausted = true;
                            }
                        }
                        // Re-optimize fit
                        if (countFreeParameters() > 0)
                        {
                            // This nested fit re-optimises every other free parameter while this
                            // one is held (pfit is false). It passes displayReports false so
                            // reportOutcome is not re-entered, and doProgress false so the bar
                            // stays at pstage. For example, indexParm 2 of nmax 8 gives 25. The
                            // re-entrant call works because both fit methods lock the same object.
                            fit(false, false, false, pstage);
                        }
                        testValue = computeChiSquare();
                        testValue -= chiSquareStart;
                        // The limit counts only once the rise survives re-optimisation of the
                        // others. Otherwise the held parameter is stepped further in the next
                        // round, and the current (possibly halved) step size is kept.
                        if (testValue >= limiter)
                        {
                            break;
                        }						// found it!
                        if (refreshParm >= 299)
                        {
                            limitSearchExhausted = true;
                        }
                    }
                    String limitString = "Could not establish multi-parameter";
                    String limitName = "\nlimit for " + cParm.parmName + "\n";
                    if (dy < 0.0)   // lower limit
                    {
                        if (limitSearchExhausted)
                        {
                            appendLastMessageToMessageArea(limitString + " lower" + limitName);
                        }
                        else
                        {
                            cParm.lowerUncertaintyField.setDoubleValue(cParm.pb);
                        }
                    }
                    else
                    {          // upper limit
                        if (limitSearchExhausted)
                        {
                            appendLastMessageToMessageArea(limitString + " upper" + limitName);
                        }
                        else
                        {
                            cParm.upperUncertaintyField.setDoubleValue(cParm.pb);
                        }
                    }

                    limitSearchExhausted = false;
                }
                cParm = parms[indexParm];

                // restore these after changing them for intensity
                if (cParm.isIntensityParameter)
                {
                    fitModel fm = cParm.containingFitModel;
                    fm.amplitudeParameter.pfit = cParm.saveApfit;
                    fm.widthParameter.pfit = cParm.saveWpfit;
                    fm.intensitySharpnessMode = false;
                    fm.sharpnessParameter.pfit = false;
                }
                // Intensity parameters end with pfit false, matching what computeUncertainties
                // set. Every other parameter handled here was free and is made free again.
                cParm.pfit = true;
                if (cParm.isIntensityParameter)
                {
                    cParm.pfit = false;
                }
            }
        }
        // The free parameters go back to their best-fit values after the limit searches.
        restoreBestFit();
    }

    /**
     * Restore parameters to their best-fit values.
     */
    private void restoreBestFit()
    {
        for (int i = 0; i < nmax; i++)
        {
            if (parms[i].pfit)
            {
                parms[i].pbs = parms[i].bestFitValue;
                parms[i].setValue(parms[i].bestFitValue);
            }
        }
    }

    /**
     * Send information on the data points to the data JTextArea.
     */
    private void writeDataTable()
    {
        if (dataTextArea == null)
        {
            return;
        }
        int i;
        dataTextArea.setText("      X             Y             M              W         (M-D)*W\n");
        for (i = 0; i < ds.pointCount; i++)
        {
            // residual is overwritten with the (M-D)*W column of the header, using modelValue as M.
            points[i].residual = (points[i].modelValue - points[i].intensity) * points[i].weight;
            dataTextArea.append(
                    formatValue(points[i].x) +
                            formatValue(points[i].intensity) +
                            formatValue(points[i].modelValue) +
                            formatValue(points[i].weight) +
                            formatValue(points[i].residual) + "\n");
        }
        dataTextArea.setCaretPosition(0);
    }

    /**
     * Formats a double <code>d</code> to be at least 14 characters long.
     */
    private static String formatValue(double d)
    {
        String s = " ";
        // A sign space is added for non-negative values so columns line up; the result is padded
        // to 14.
        if (d >= 0.0)
        {
            s = s + " ";
        }
        s = s + nf3.format(d);
        while (s.length() < 14)
        {
            s = s + " ";
        }
        return s;
    }

    private boolean disposed = false;

    /**
     * An explicit method to try to clean up objects.
     */
    public final void dispose()
    {
        // A repeated call does nothing.
        if (disposed) return;
        disposed = true;
        model = null;
        parms = null;
        points = null;
        textArea = null;
        dataTextArea = null;
        ds = null;
    }

}
