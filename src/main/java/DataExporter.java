import java.awt.Point;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DataExporter {

    /** Source of the display settings. */
    ImageFileReader settings;

    /** The SQ data to export. */
    WaxsSession  sqData;

    /** Length of one side of the image. */
    int size;

    static String cachedLabel;

    String lastLabel;

    /**
     * Creates a new data exporter.
     *
     * @param dataSource the image file reader for settings access
     * @param sessionData   the SQ data to export
     */
    public DataExporter (ImageFileReader dataSource, WaxsSession sessionData) {
        settings = dataSource;
        sqData = sessionData;
    }

    /**
     * Saves the current SQ data to a text file, one line per pixel
     * holding x, y and the value, separated by the chosen delimiter.
     * Updates the progress bar during saving.
     *
     * @param fileName output file path
     * @param delimiterName name of the separator character
     * @param progress progress bar for status updates, may be null
     * @return result message describing success or failure
     */
    @SuppressWarnings("java:S3776")
    public final String saveToFile (
            String fileName, String delimiterName,
            final ProgressBar progress)
    {
        // Every other check is skipped when the session has no data, so this message carries no
        // "]]]" prefix, unlike the failure messages below.
        if (!sqData.isDataReady())
            return "No data to save";

        // checkSize also stores the side length in the size field, which the loops below depend
        // on, so it must run before writing.
        if (!checkSize())
            return "]]]Invalid file size";

        if (fileName == null)
            return "]]]Bad output file name";

        if (delimiterName == null)
            return "]]]Bad separator character";

        try
        {
            // Creating the stream makes or truncates the file before anything is written, so an
            // early failure can leave an empty file.
            FileOutputStream output = new FileOutputStream (fileName);
            BufferedOutputStream bufferedOutput =
                new BufferedOutputStream (output, 8192);
            // The command line is built from the delimiter name rather than the delimiter itself,
            // with the file name in double quotes.
            String batchLine = "SAVEDATA \"" + fileName + "\" " + delimiterName;
            new DelimiterChooser ();
            String delimiter =
                DelimiterChooser.toDelimiter(delimiterName);
            // The save command is logged to the batch record before any pixel is written, so it is
            // recorded even if writing fails.
            sqData.writeToBatch (batchLine);
            NumberFormatter numberFormatter =
                new NumberFormatter (5);
            // Read once before the loops, so every line of one file uses the same format, integer
            // or formatted float.
            boolean intensityAsFloat = settings.isFloating();
            final Point index = new Point();
            String line = new String ();
            String output1;
            String indexPrefix;
            // Rows run in y and columns in x, so the file holds size*size lines, ordered row by
            // row.
            for (index.y = 0; index.y < size; index.y++)
            {
                // Progress is updated every 50 rows: with size 500 it reads 0, 10, 20 ... 90, and
                // 100 is set after the loop.
                if (index.y % 50 == 0 && progress != null)
                    progress.setValue (((100 * index.y) / size));

                for (index.x = 0; index.x < size; index.x++)
                {
                    output1 = index.x + delimiter + index.y + delimiter;
                    if (!intensityAsFloat)
                    {
                        // The cast truncates toward zero, so 3.9 is written as 3 and -3.9 as -3.
                        int intensity = (int)sqData.getPointValue(index);
                        indexPrefix = output1 + intensity;
                    }
                    else
                    {
                         indexPrefix = output1 + numberFormatter.format(sqData.getPointValue(index));
                    };
                    // Every line ends in CR LF, whatever the platform.
                    line = indexPrefix + "\r\n";
                    // getBytes uses the platform default charset; the digits and delimiter are
                    // usually single bytes.
                    bufferedOutput.write (line.getBytes());
                };
             };
            bufferedOutput.flush();
            output.flush();
            // Closing the buffered stream also closes the stream below it, so the later close is a
            // repeat.
            bufferedOutput.close();
            output.close();
        }
        catch (SecurityException se)
        {
            return "]]]No permission to open " + fileName;
        }
        catch (IOException ie)
        {
            return "]]]Error writing data to " + fileName;
        };

        // Only a completed save sets 100; both error returns leave the bar at its last row value.
        if (progress != null)
            progress.setValue (100);

        return "Data saved in file " + fileName;
    };

        /**
         * Reads the image size and reports whether it is valid.
         *
         * @return true if size is valid, false otherwise
         */
        boolean checkSize()
        {
            // The size is read again on every call, so it follows the current session.
            size = sqData.getSize();
            if (size <= 0)
                return false;
            return true;
        };

    /**
     * Computes the Bessel function of the first kind Jn(x), with the
     * order rounded to the nearest integer.
     *
     * @param x the argument
     * @param angularOrder the order of the Bessel function
     * @return computed Bessel function value
     */
    public static double besselJ (double x, double angularOrder) {
        // A fractional order is rounded, so 2.5 becomes order 3 and -2.5 becomes order -2.
        int n = (int)Math.round (angularOrder);
        return besselJ (n, x);
    };

    /**
     * Scans Jn(y) upward from y = 0 in steps of 0.1 for the first point
     * where it starts to decrease, and scales that position by x/(x+1).
     * Returns 1.5 when the order rounds to zero, and 0 if no decrease
     * is found below 1000.
     *
     * @param x the order, rounded to an integer
     * @return the scaled position
     */
    public static double besselRatio (double x)
    {
        int n = (int)Math.round (x);
        // Order zero never scans; the fixed 1.5 is returned instead.
        if (n == 0)
            return 1.5;

        final double scanBound = 1000.0;
        final double step = 0.1;
        double y;
        // Starts below any value of Jn, so the first sample always becomes the running maximum.
        double max = -100;
        double ratio = 0.0;
        int nx = (int)Math.round (x);
        // About 10000 samples; y builds up 0.1 steps, so it drifts slightly from exact multiples
        // of 0.1.
        for (y = 0; y < scanBound; y += step)
        {
            double value = besselJ (nx, y);
            // Stops at the first sample lower than the one before it, which lies just past the
            // first local maximum.
            if (value < max)
            {
                ratio = y;
                break;
            }
            max = value;
        }
        // Uses the unrounded x, so x = 2 scales the found position by 2/3.
        double bessRatio = ratio * x / (x + 1.0);
        return bessRatio;
    };

    /** Coefficients for first-kind order-zero Bessel approximations. */
    static final double p0r0 = 57568490574.0;

    /** Coefficients for first-kind order-zero Bessel approximations. */
    static final double p0r1 = -13362590354.0;

    /** Coefficients for first-kind order-zero Bessel approximations. */
    static final double p0r2 = 651619640.7;

    /** Coefficients for first-kind order-zero Bessel approximations. */
    static final double p0r3 = -11214424.18;

    /** Coefficients for first-kind order-zero Bessel approximations. */
    static final double p0r4 = 77392.33017;

    /** Coefficients for first-kind order-zero Bessel approximations. */
    static final double p0r5 = -184.9052456;

    /** Coefficients for first-kind order-zero Bessel approximations. */
    static final double q0r0 = 57568490411.0;

    /** Coefficients for first-kind order-zero Bessel approximations. */
    static final double q0r1 = 1029532985.0;

    /** Coefficients for first-kind order-zero Bessel approximations. */
    static final double q0r2 = 9494680.718;

    /** Coefficients for first-kind order-zero Bessel approximations. */
    static final double q0r3 = 59272.64853;

    /** Coefficients for first-kind order-zero Bessel approximations. */
    static final double q0r4 = 267.8532712;

    /** Coefficients for first-kind order-one Bessel approximations. */
    static final double p1r0 = 72362614232.0;

    /** Coefficients for first-kind order-one Bessel approximations. */
    static final double p1r1 = -7895059235.0;

    /** Coefficients for first-kind order-one Bessel approximations. */
    static final double p1r2 = 242396853.1;

    /** Coefficients for first-kind order-one Bessel approximations. */
    static final double p1r3 = -2972611.439;

    /** Coefficients for first-kind order-one Bessel approximations. */
    static final double p1r4 = 15704.48260;

    /** Coefficients for first-kind order-one Bessel approximations. */
    static final double p1r5 = -30.16036606;

    /** Coefficients for first-kind order-one Bessel approximations. */
    static final double q1r0 = 144725228442.0;

    /** Coefficients for first-kind order-one Bessel approximations. */
    static final double q1r1 = 2300535178.0;

    /** Coefficients for first-kind order-one Bessel approximations. */
    static final double q1r2 = 18583304.74;

    /** Coefficients for first-kind order-one Bessel approximations. */
    static final double q1r3 = 99447.43394;

    /** Coefficients for first-kind order-one Bessel approximations. */
    static final double q1r4 = 376.9991397;

    /** Coefficients for first-kind order-zero modulus approximations. */
    static final double p0a0 = 1.0;

    /** Coefficients for first-kind order-zero modulus approximations. */
    static final double p0a1 = -0.1098628627e-2;

    /** Coefficients for first-kind order-zero modulus approximations. */
    static final double p0a2 = 0.2734510407e-4;

    /** Coefficients for first-kind order-zero modulus approximations. */
    static final double p0a3 = -0.2073370639e-5;

    /** Coefficients for first-kind order-zero modulus approximations. */
     static final double p0a4 = 0.2093887211e-6;

    /** Coefficients for first-kind order-zero phase approximations. */
    static final double q0a0 = -0.1562499995e-1;

    /** Coefficients for first-kind order-zero phase approximations. */
    static final double q0a1 = 0.1430488765e-3;

    /** Coefficients for first-kind order-zero phase approximations. */
    static final double q0a2 = -0.6911147651e-5;

    /** Coefficients for first-kind order-zero phase approximations. */
    static final double q0a3 = 0.7621095161e-6;

    /** Coefficients for first-kind order-zero phase approximations. */
    static final double q0a4 = -0.9349351520e-7;

    /** Coefficients for first-kind order-one modulus approximations. */
    static final double p1a0 = 1.0;

    /** Coefficients for first-kind order-one modulus approximations. */
    static final double p1a1 = 0.00183105;

    /** Coefficients for first-kind order-one modulus approximations. */
    static final double p1a2 = -0.3516396496e-4;

    /** Coefficients for first-kind order-one modulus approximations. */
    static final double p1a3 = 0.2457520174e-5;

    /** Coefficients for first-kind order-one modulus approximations. */
    static final double p1a4 = -0.2403370190e-6;

    /** Coefficients for first-kind order-one phase approximations. */
    static final double q1a0 = 0.04687499995;

    /** Coefficients for first-kind order-one phase approximations. */
    static final double q1a1 = -0.2002690873e-3;

    /** Coefficients for first-kind order-one phase approximations. */
    static final double q1a2 = 0.8449199096e-5;

    /** Coefficients for first-kind order-one phase approximations. */
    static final double q1a3 = -0.8822898700e-6;

    /** Coefficients for first-kind order-one phase approximations. */
    static final double q1a4 = 0.1057874120e-6;

    /** Leading coefficient 2/pi for Bessel approximations. */
    static final double twoOverPi = 0.636619772;

    /** Argument threshold for switching Bessel approximation branches. */
    static final double bessApproxThreshold = 8.0;

    /**
     * Computes the zeroth order Bessel function J0(x).
     *
     * <p>Polynomial approximations to Bessel functions of the first kind.</p>
     *
     * @param x argument
     * @return Bessel function value
     */
    static double besselJ0 (double x)
    {
        double y = Math.abs (x);
        double value = 0.0;
        double z;

        // Below 8 a rational function in x squared is used; at 8 and above an asymptotic form in
        // 8/|x|.
        if (y < bessApproxThreshold)
        {
            y = x*x;
            double numerator = p0r0 +
                y*(p0r1 + y*(p0r2 + y*(p0r3 + y*(p0r4 + y*p0r5))));
            double denominator = q0r0 +
                y*(q0r1 + y*(q0r2 + y*(q0r3 + y*(q0r4 + y))));
            value = numerator / denominator;
        }
        else
        {
            z = bessApproxThreshold / y;
            double v2 = z * z;
            double modulus = p0a0 +
                v2*(p0a1 + v2*(p0a2 + v2*(p0a3 + v2*p0a4)));
            double phase = q0a0 +
                v2*(q0a1 + v2*(q0a2 + v2*(q0a3 + v2*q0a4)));
            // The phase shift is pi/4 for order zero.
            double angle = y - 0.785398164;
            // J0 is even, so no sign correction is needed for negative x.
            value = Math.sqrt (twoOverPi/y) *
                (modulus * Math.cos (angle) - z * phase * Math.sin (angle));
        };
        return value;
    };

    /**
     * Computes the first order Bessel function J1(x).
     *
     * @param x argument
     * @return Bessel function value
     */
    static double besselJ1 (double x)
    {
        double y = Math.abs (x);
        double value = 0.0;
        double z;

        if (y < bessApproxThreshold)
        {
            y = x*x;
            // The leading factor x makes the small-argument result odd in x without any separate
            // sign step.
            double numerator = x * (p1r0 +
                y*(p1r1 + y*(p1r2 + y*(p1r3 + y*(p1r4 + y*p1r5)))));
            double denominator = q1r0 +
                y*(q1r1 + y*(q1r2 + y*(q1r3 + y*(q1r4 + y))));
            value = numerator / denominator;
        }
        else
        {
            z = bessApproxThreshold / y;
            double v2 = z * z;
            double modulus = p1a0 +
                v2*(p1a1 + v2*(p1a2 + v2*(p1a3 + v2*p1a4)));
            double phase = q1a0 +
                v2*(q1a1 + v2*(q1a2 + v2*(q1a3 + v2*q1a4)));
            // The phase shift is 3pi/4 for order one.
            double angle = y - 2.356194491;
            value = Math.sqrt (twoOverPi/y) *
                (modulus * Math.cos (angle) - z * phase * Math.sin (angle));
            // J1 is odd; this branch works on |x|, so the sign is put back here.
            if (x < 0.0)
                value = -value;
        };
        return value;
     };

    /**
     * Computes the Bessel function of integer order J<SUB>n</SUB>(x).
     *
     * <p>Forward recursion when |x| exceeds the order, backward
     * recursion otherwise.</p>
     *
     * @param order integer order
     * @param x argument
     * @return Bessel function value
     */
    @SuppressWarnings("java:S3776")
    static double besselJ (int order, double x )
    {
        double J;
        int k;
        if (order == 0)
            return besselJ0 (x);
        if (order == 1)
            return besselJ1 (x);

        double absX = Math.abs (x);

        // Jn(0) is zero for every order of 2 and above; orders 0 and 1 have already returned.
        if (absX == 0.0)
            return 0.0;

        // Upward recurrence J(k+1) = (2k/x)Jk - J(k-1), started from J0 and J1, when |x| is larger
        // than the order.
        if ( absX > order )
        {
            double backwardsBessel = 2.0 / absX;
            J = besselJ0 ( absX );
            double J1 = besselJ1 ( absX );
            // After order-1 steps, J1 holds J of the requested order; order 3 at x = 5 takes two
            // steps.
            for ( k = 1; k < order; k++ )
            {
                double J2 = k*backwardsBessel*J1 - J;
                J = J1;
                J1 = J2;
            };
            J = J1;
        }
        else
        {
            double backwardsBessel = 2.0 / absX;
            double bessBig = 1e10;
            double recip = 1e-10;
            double estimatedReserve = 40.0 * order;
            // The start point lies above the order so the downward recurrence can settle; order 4
            // gives 4 + sqrt(160), so 16.
            int m = order + (int)Math.sqrt ( estimatedReserve );
            // Rounds m down to an even number so the alternate-term sum covers the even orders.
            m = 2 * ( m / 2 );
            J = 0.0;
            double sum = 0.0;
            double jc = 0.0;
            double jd = 1.0;
            double je = 0.0;
            // only every other term is added to the normalisation sum
            boolean bypass = false;
            for ( k = m; k > 0; k-- )
            {
                je = ( k * backwardsBessel * jd ) - jc;
                jc = jd;
                jd = je;
                // All running values are scaled down together, so their ratios and the final
                // normalised result stay the same.
                if ( Math.abs (je) > bessBig )
                {
                    jd = jd * recip;
                    jc = jc * recip;
                    J = J * recip;
                    sum = sum * recip;
                 };
                if ( bypass )
                    sum = sum + jd;
                bypass = !bypass;
                // Keeps the unnormalised value of the requested order as the loop passes it.
                if ( k == order )
                    J = jc;
            };
            // Normalises with J0 + 2(J2 + J4 + ...) = 1, with jd holding the J0 term.
            J = J / ( (2.0 * sum) - jd );
        };
        // Negative x flips the sign for odd orders only; a negative order gives a remainder of -1
        // and is never flipped.
        if ( x < 0.0 )
        {
            if ( (order % 2) == 1 )
                J = -J;
        };
        return J;
    };

    /**
     * Computes J1(x)/x.
     *
     * @param x argument
     * @return the value of J1(x)/x
     */
    static double besselJ1OverX (double x)
    {
        double y = Math.abs(x);
        // Near zero J1(x)/x tends to 1/2, so a series is used there instead of dividing by a tiny
        // x.
        if (y < 0.00001)
            return 0.5 - x * x / 16.0;
        return besselJ1 (x) / x;
    };

    /**
     * Extracts the file name from its path.
     *
     * @param path the file path
     * @return the stripped path
     */
    public static String fileName (String path)
    {
        // A forward slash is searched first, so a path containing both separators splits at its
        // last forward slash.
        int index = path.lastIndexOf ("/");
        if (index >= 0)
            return (path.substring ( index + 1 ));
        index = path.lastIndexOf ("\\");
        if (index >= 0)
            return (path.substring ( index + 1 ));
        return path;
    };

    /**
     * Extracts the file extension from its path.
     *
     * @param path the file path
     * @return the extension or null if there isn't one
     */
    public static String fileExtension (String path)
    {
        // The last dot anywhere in the path is used, so "dir.v2/file" gives "v2/file"; a trailing
        // dot gives "".
        int index = path.lastIndexOf (".");
        if (index >= 0)
            return (path.substring ( index + 1 ));
        return null;
    };


};
