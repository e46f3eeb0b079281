import java.awt.geom.Rectangle2D;

/**
 * Superclass of all structural models.  Has two main functionalities:
 * <ol>
 * <li>namespace for static functions</li>
 * <li>generic methods for all structural fitting models <i>(work in revision)</i></li>
 * </ol>
 */
public abstract class StructuralFitModel extends fitModel
{
    public StructuralFitModel () { super(); }

    /** Points of the curve the user can drag on the plot; null when the model has none. */
    protected ControlPoint[] controlPoints;

    /**
     * Range of the plotted data set by setPlotRange: x = smallest x, y = smallest y,
     * width = largest x, height = largest y. Null when the plot holds no data.
     */
    Rectangle2D.Double plotRange;

    public ControlPoint[] getControlPoints() { return controlPoints; }

    /**
     * Moves the parameters after control point id was dragged; oldFitValue is the value of the
     * fit where the point was.
     */
    abstract void controlPointChanged(int id, double oldFitValue);

    /** Sets starting parameters from the plotted data, for sub-model slot of count. */
    abstract void setDefaultValue(int slot, int count, PlotPanel2 plot);

    /** Places the control points where the parameters put them. */
    abstract void setControlPointsFromParameters();

    public static final double PI = 3.141592653589793;
    public static final double PIOVERTWO = 1.5707963267948966;
    public static final double PIOVERSIX = 0.5235987755982988;
    public static final double PIOVERTHREE = 1.0471975511965976;
    public static final double SQPIOLNTWO = 2.128934039;
    public static final double SQPI = 1.772453851;
    public static final double SQTWO = 1.414213562;

    // x values and weights for n-point gaussian quadrature integration.
    public static final int NHERMITE = 5;

    public static final double[] hermitex = {
	0.342901327223705, 1.036610829789514, 1.756683649299882, 2.53273167423279, 3.436159118837738};

    public static final double[] hermitew =  {
	0.6108626337353, 0.2401386110823, 0.03387439445548, 0.001343645746781, 7.640432885233e-06};


    // toolbox
    public static final double TENTOTHEMINUSTWELVE = (double) 1.0e-12;
    public static final double VERYSMALL = 1.0e-20;
    public static final double PRETTYSMALL = 1.0e-5;
    public static final double VERYBIG = 1.0e20;
    public static final double GAUSSIANSMALL = 1.0e-10;

    public static final double SQLN2 = 0.8325546112;

    /**
     * CLOSED FORM STATIC FUNCTIONS FOR PHYSICS
     */

    //! gaussian function
    public static double gaussian (double x, double A, double B, double C)
    {
        // x = independent variable
        // A = amplitude
        // B = center
        // C = full width at half max

        double y = 0.0d;


        if ((Math.abs(C)<GAUSSIANSMALL) || (Math.abs(B) > 1.0e15))
            {
                y = 0.0d;
            }
        else
            {
                double arg = (x-B) * SQLN2 / C;
                if ((A==0.0d) || (Math.abs(arg) > 7.0)) y = 0.0;
                else                    y = A * Math.exp(-arg * arg);
            }
        return y;
    }

    //! lorentzian function of width C centered at B,
    // the full width at half max is C.
    public static double lorentzian (double x, double A, double B, double C)
    {
        double y;
        if ((A==0.0)||(Math.abs(C) < (double) 1.0e-15)||(Math.abs(B) > 1.0e15))
            {
                y = 0.0;
            }
        else
            {
                double xmb = x - B;
                y = A * (C * C) / (xmb * xmb + C * C);
            }
        return y;
    }

    //! returns sinx/x
    public static double sinXOverX (double x)
    {
        if (Math.abs(x) < 1.0e-5)
            return (double)1.0d - (x*x)/6.0d;
        else
            return (Math.sin(x)/x);
    }

    /**
     * Function to compute the Sine integral divided by x.
     * Uses a table of values for 0.5 <= x < 20, a taylor series below
     * and an asymptotic series above.
     */

    private final static double[] siTable = new double[] {0.986214836,0.9833461729,0.9802146827,
							  0.9768231602,0.9731746273,0.9692723296,
							  0.9651197319,0.9607205144,0.9560785674,
							  0.9511979874,0.9460830704,0.9407383079,
							  0.9351683809,0.929378153,0.9233726658,
							  0.9171571328,0.91073693,0.9041175933,
							  0.8973048093,0.8903044069,0.883122354,
							  0.8757647471,0.8682378038,0.860547857,
							  0.8527013471,0.8447048109,0.8365648778,
							  0.82828826,0.8198817442,0.8113521831,
							  0.8027064885,0.7939516224,0.7850945886,
							  0.7761424251,0.7671021941,0.7579809769,
							  0.7487858617,0.7395239391,0.7302022921,
							  0.7208279873,0.7114080692,0.7019495506,
							  0.6924594042,0.6829445566,0.67341188,
							  0.6638681847,0.6543202104,0.6447746214,
							  0.6352379983,0.6257168298,0.6162175093,
							  0.6067463246,0.5973094542,0.5879129594,
							  0.5785627803,0.5692647277,0.5600244797,
							  0.5508475743,0.5417394068,0.5327052226,
							  0.523750114,0.5148790152,0.5060966989,
							  0.4974077715,0.4888166705,0.4803276605,
							  0.4719448303,0.4636720901,0.4555131692,
							  0.4474716139,0.4395507848,0.4317538553,
							  0.4240838112,0.4165434484,0.4091353724,
							  0.4018619974,0.3947255467,0.3877280522,
							  0.3808713543,0.3741571034,0.3675867587,
							  0.3611615916,0.3548826854,0.3487509366,
							  0.3427670579,0.3369315789,0.3312448496,
							  0.3257070414,0.3203181506,0.3150780016,
							  0.309986249,0.3050423818,0.3002457265,
							  0.2955954505,0.2910905667,0.286729937,
							  0.2825122762,0.2784361574,0.2745000154,
							  0.2707021519,0.2670407405,0.2635138308,
							  0.2601193545,0.256855129,0.2537188647,
							  0.250708168,0.2478205486,0.2450534239,
							  0.2424041244,0.2398699002,0.2374479252,
							  0.2351353043,0.2329290775,0.230826227,
							  0.2288236813,0.2269183222,0.2251069897,
							  0.2233864877,0.2217535897,0.2202050443,
							  0.2187375806,0.2173479137,0.2160327498,
							  0.2147887917,0.213612744,0.2125013184,
							  0.2114512376,0.210459242,0.2095220932,
							  0.2086365784,0.2077995163,0.2070077603,
							  0.2062582034,0.205547782,0.2048734799,
							  0.2042323327,0.2036214308,0.2030379231,
							  0.2024790207,0.2019419996,0.2014242041,
							  0.2009230497,0.2004360251,0.1999606961,
							  0.1994947062,0.1990357803,0.1985817254,
							  0.1981304335,0.1976798823,0.1972281374,
							  0.1967733528,0.1963137724,0.1958477311,
							  0.1953736551,0.1948900623,0.1943955632,
							  0.1938888605,0.1933687497,0.1928341187,
							  0.192283947,0.1917173059,0.1911333574,
							  0.1905313541,0.1899106371,0.1892706357,
							  0.1886108663,0.1879309302,0.1872305131,
							  0.1865093826,0.1857673869,0.1850044529,
							  0.1842205839,0.1834158578,0.1825904248,
							  0.1817445052,0.1808783868,0.1799924224,
							  0.1790870276,0.178162678,0.177219906,
							  0.1762592992,0.1752814963,0.1742871854,
							  0.1732771002,0.1722520175,0.1712127544,
							  0.170160165,0.1690951376,0.1680185916,
							  0.1669314746,0.1658347594,0.1647294409,
							  0.1636165333,0.1624970669,0.1613720853,
							  0.1602426427,0.1591098008,0.1579746258,
							  0.1568381862,0.1557015497,0.1545657803,
							  0.1534319361,0.1523010668,0.1511742109,
							  0.1500523934,0.1489366235,0.1478278928,
							  0.1467271722,0.1456354106,0.1445535327,
							  0.143482437,0.1424229941,0.141376045,
							  0.1403423994,0.1393228344,0.1383180928,
							  0.1373288822,0.1363558734,0.1353996995,
							  0.1344609548,0.1335401945,0.1326379329,
							  0.1317546435,0.1308907583,0.1300466672,
							  0.1292227178,0.1284192148,0.1276364207,
							  0.1268745545,0.126133793,0.1254142702,
							  0.1247160775,0.1240392649,0.1233838402,
							  0.1227497706,0.1221369826,0.1215453632,
							  0.1209747603,0.1204249837,0.1198958062,
							  0.1193869642,0.1188981592,0.1184290587,
							  0.1179792975,0.1175484788,0.1171361758,
							  0.1167419327,0.1163652663,0.1160056678,
							  0.1156626036,0.1153355172,0.1150238308,
							  0.114726947,0.11444425,0.1141751075,
							  0.1139188725,0.1136748844,0.1134424716,
							  0.113220952,0.1130096358,0.1128078261,
							  0.1126148217,0.1124299177,0.1122524078,
							  0.1120815855,0.1119167463,0.1117571883,
							  0.1116022146,0.1114511345,0.111303265,
							  0.1111579321,0.1110144725,0.1108722344,
							  0.1107305795,0.1105888839,0.1104465392,
							  0.1103029539,0.1101575544,0.1100097861,
							  0.1098591142,0.109705025,0.1095470263,
							  0.1093846487,0.109217446,0.1090449961,
							  0.1088669014,0.1086827895,0.1084923137,
							  0.1082951534,0.1080910145,0.1078796296,
							  0.1076607581,0.107434187,0.10719973,
							  0.1069572283,0.1067065504,0.1064475919,
							  0.1061802752,0.1059045498,0.1056203915,
							  0.105327802,0.1050268093,0.1047174663,
							  0.104399851,0.1040740654,0.1037402353,
							  0.1033985096,0.1030490593,0.1026920772,
							  0.1023277769,0.1019563918,0.1015781745,
							  0.101193396,0.1008023446,0.1004053247,
							  0.1000026563,0.09959467393, 0.0991817252,
							  0.0987641703,0.09834238055,0.09791673758,
							  0.09748763196,0.09705546247,0.09662063483,
							  0.09618356048,0.09574465564,0.09530434018,
							  0.09486303656,0.09442116864,0.09397916065,
							  0.09353743624,0.09309641718,0.09265652263,
							  0.09221816787,0.09178176343,0.09134771414,
							  0.09091641809,0.09048826576,0.09006363925,
							  0.08964291117,0.089226444,0.08881458929,
							  0.08840768676,0.08800606385,0.08761003463,
							  0.08721989966,0.08683594494,0.08645844162,
							  0.08608764531,0.08572379582,0.0853671165,
							  0.08501781391,0.08467607768, 0.08434207989,
							  0.08401597494,0.08369789962,0.08338797246,
							  0.0830862939,0.0827929462,0.08250799344,
							  0.08223148146,0.08196343779,0.0817038721,
							  0.08145277598,0.08121012348,0.08097587093,
							  0.08074995766,0.08053230594,0.08032282143,
							  0.08012139367,0.07992789642,0.07974218803,
							  0.07956411215,0.07939349791,0.07923016073,
							  0.07907390286,0.07892451383,0.07878177121,
							  0.07864544124,0.07851527928,0.07839103097,
							  0.07827243243,0.07815921117,0.07805108697,
							  0.07794777244,0.07784897367,0.07775439136,
							  0.07766372126,0.07757665497,0.07749288095,
							  0.07741208505
    };

    public static double si (double x)
    {
        double xabs = Math.abs(x);
        double x2 = xabs*xabs;
        // Truncating cast: for 0 <= xabs < 0.5 the quotient lies in (-10, 0] and truncates to 0,
        // so 0.45 is taken by the table branch, not the Taylor series; only xabs below 0.45
        // reaches the series.
        int offset = (int) ((xabs-0.5d)/.05);
        double stX,np1,returnVal;

        // can use table lookup if 0.5<=x<20
        if ((offset >= 0) && (offset < 390))
            {
                // Fractional position between table entries offset and offset+1, in [0,1); e.g.
                // xabs = 1.27 gives offset 15 and stX 0.4.
                stX = (xabs - .5d - (double) offset * .05d) / .05d;
                // Linear interpolation between neighbouring entries; offset < 390 keeps offset+1
                // inside the 391-entry table.
                returnVal =  siTable[offset]*(1.0d - stX) + siTable[offset+1]*stX;
            }

        // generate taylor series
        else if (xabs < 0.5d)
            {
                // Series for Si(x)/x: 1 - x^2/18 + x^4/600 - ...; each fac entry is (2k+1)*(2k+1)!
                // for k = 1..5.
                returnVal = 1.0d;
                double np = 1.0d;
                double[] fac = new double[]{18.0d,600.0d,35280.0d,3265920.0d,439084800.0d};
                for (int i=2;i<7;i++)
                    {
                        // Alternating powers of x^2; the sign of x never matters because only x2
                        // is used.
                        np1 = -np*x2;
                        returnVal += (np1/fac[i-2]);
                        np = np1;
                    }
            }

        // use series expansion of asymptotic form
        else
            {
                // Asymptotic branch for xabs >= 19.95 or so: Si(x) = pi/2 - f(x)cos(x) -
                // g(x)sin(x), with the result divided by xabs at the end.
                double np = 1.0d/xabs;
                returnVal = np;
                // ck holds the odd factorials 3!..13!, the terms of the series multiplied by
                // sin(x)/x.
                double[] ck = new double[]{6.0d,120.0d,5040.0d,362880.0d,39916800.0d,6227020800.0d};
                double sum,coef;
                for (int i=2;i<8;i++)
                    {
                        np1 = -np/x2;
                        returnVal += (ck[i-2]*np1);
                        np = np1;
                    }
                sum = returnVal;
                coef = Math.sin(xabs)/xabs;
                np = 1.0d;
                // dk holds the even factorials 2!..14!, the terms of the series multiplied by
                // cos(x)/x.
                double[] dk = new double[]{2.0d,24.0d,720.0d,40320.0d,3628800.0d,479001600.0d,87178291200.0d};
                returnVal = 1.0d;
                for (int i=1;i<8;i++)
                    {
                        np1 = -np/x2;
                        returnVal += (dk[i-1]*np1);
                        np = np1;
                    }
                sum *= coef;
                coef = Math.cos(xabs)/xabs;
                returnVal *= coef;
                // Divides Si by xabs so every branch returns Si(x)/x; the value is even in x.
                returnVal = (PIOVERTWO-sum-returnVal)/xabs;
            }
        return returnVal;

    }	


    //! Function to return limited range mean intensity error bar
    /**
     * @param sp fitParam for this peak
     * @param sp2 corresponding fitParam for other peak
     * @param derivativeFactor derivative of value with respect to sp and sp2
     * @param arrayLength the number of datapoints making up the peak
     */
    public static double peakErrorBar (fitParameter sp, fitParameter sp2, double derivativeFactor,
				       double arrayLength)
	{
	    // Returns -1 when neither parameter is fitted; callers treat any value not above zero as
	    // having no error bar.
	    if ((!sp.pfit) && (!sp2.pfit)) return -1.0d;

	    // error contributions, zero if the parameter has no error bar
	    double eb1 = (sp.pfit && (sp.psa > 0.0d)) ? (arrayLength / sp.psa) : 0.0d;
	    double eb2 = (sp2.pfit && (sp2.psa > 0.0d)) ? (arrayLength / sp2.psa) : 0.0d;

	    // Only sp2.pb is taken by absolute value, so the sign of mag follows sp.pb and
	    // derivativeFactor.
	    double mag = sp.pb * Math.abs(sp2.pb) * derivativeFactor;

	    // A near-zero magnitude gives -1 rather than 0, which keeps callers from dividing by it.
	    if (Math.abs(mag) < VERYSMALL) return -1.0d;

	    // Turns each contribution into a relative error. It is skipped when the value is near
	    // zero, so that term stays absolute.
	    if ((eb1 > 0.0d) && (Math.abs(sp.pb) > VERYSMALL)) eb1 /= sp.pb;
	    if ((eb2 > 0.0d) && (Math.abs(sp2.pb) > VERYSMALL)) eb2 /= sp2.pb;
	    // Adds the two relative errors in quadrature and scales by the magnitude; a negative mag
	    // gives a negative result.
	    double ret = mag * Math.sqrt(eb1 * eb1 + eb2 * eb2);
	    return ret;
	}

    //! Function to calculate standard error bars.
    /**
     * @param sp fitParameter receiving the error bar
     * @param sp1 fitParameter of the first peak
     * @param sp2 fitParameter of the second peak
     * @param mag derivative factor passed to peakErrorBar
     * @param arrayLength the number of datapoints making up the peak
     *
     */
    public static void calcStandardIntenEb (fitParameter sp, fitParameter sp1,
					    fitParameter sp2, double mag, double arrayLength)
	{
	    double eb;
	    // psa is held as arrayLength divided by the error bar, the inverse of how peakErrorBar
	    // reads it; any result <= 0 marks sp as unfitted.
	    if ((eb = peakErrorBar(sp1, sp2, mag, arrayLength)) > 0.0d)
		{
		    sp.psa = arrayLength / eb;
		    sp.pfit = true;
		}
	    else sp.pfit = false;
	}

    //! medium range expanded solutions of rayleigh radiation pattern
    public static double rayleigh (double q) 
    {
        // use series approximation for small q

        double rq;

        // Below 1e-5 the closed form loses precision to cancellation (sin q - q cos q goes as
        // q^3/3), so the series 1 - q^2/10 is used, which gives 1 at q = 0.
        if (Math.abs(q) < 1.0e-5)
            {
                rq = (double) 1.0d - 0.1d*(q)*q;
            }
        else rq = (double) 3.0d*(Math.sin(q)-q*Math.cos(q))/(q*q*q);
        return rq;
    }

    public static double rayleigh2 (double q)
    {
        // Squared amplitude; for q near 0 this is about 1 - q^2/5.
        double rq = rayleigh(q);
        return rq * rq;
    }


    // USE PACKAGE SPECIFIC VOLUME CALCULATION FUNCTIONS FROM NOW ON
    public double getSphereVolume(double radius) { return radius * (4.0d * PI) * radius * radius / 3.0d; }


    // see M. S. Wertheim and E. Thiele.
    /**
     *
     *  Calculating the theoretical scattering intensity from a fluid of
     *  interacting spheres using percus-yevick solution of the ornstein-zernicke 
     *  equation (analytical solution of M.S. Wertheim,  E. Thiele)
     *
     */
    public static double percusYevick (double q, double radius, double nu)
    {
        // Rejects non-physical input: the volume fraction nu must lie in [0,1) and the radius must
        // be positive; the result 0 is a sentinel.
        if ((radius <= 0) || (nu < 0) || (nu >= 1)) return 0.0;
        double sigma = radius*(double)2.0;
        // Number density: nu divided by the sphere volume 4/3 pi r^3.
        double f1 = nu*(double)3.0/(radius*(4.0d*PI)*radius*radius);
        double onePlusTwoNu = 1.0d + nu*2.0d;
        double onePlusTwoNuSq = onePlusTwoNu*onePlusTwoNu;
        double oneMinusNu = 1.0d - nu;
        double oneMinusNuPow4 = oneMinusNu*oneMinusNu*oneMinusNu*oneMinusNu;
        double onePlusHalfNu = 1.0d + nu/2.0d;
        double onePlusHalfNuSq = onePlusHalfNu*onePlusHalfNu;
        double alp = onePlusTwoNuSq/oneMinusNuPow4;
        double bet = nu*(double)-6.0*onePlusHalfNuSq/oneMinusNuPow4;
        double gam = nu/2.0d*alp;
        double qsig = q*sigma;
        // pq is pi*sigma^3, eight times the sphere volume because sigma is the diameter.
        double pq = sigma*PI*sigma*sigma;
        double denom,arg;
    
        // limit for q -> 0
        if (Math.abs(qsig) < 1.0e-10)
            {
                // Analytic q -> 0 limit of the expression below, which would otherwise divide by
                // qsig^6 at zero.
                return (double)3.0/((double)3.0 + f1*pq*(gam*(double)2.0 + alp*(double)4.0 + bet*(double)3.0));
            }

        double qsig2 = qsig*qsig;
        double qsig4 = qsig2*qsig2;
        double qsig3 = qsig*qsig2;
        denom = bet*(double)2.0*qsig2 - gam*(double)24.0
            + Math.cos(qsig)*(gam*(double)24.0 - qsig2*(bet*(double)2.0 + gam*(double)12.0)
                              + qsig4*(alp+bet+gam))
            + Math.sin(qsig)*(gam*(double)24.0*qsig
                              - qsig3*(alp+bet*(double)2.0+gam*(double)4.0));
        // Divides by qsig^6, so small qsig amplifies rounding; the 1e-10 cut-off above only guards
        // against exact zero.
        arg = (double)1.0 - denom*(pq*(double)4.0*f1/qsig3/qsig3);

        // A non-positive argument would give a negative or infinite structure factor, so 0 is
        // returned.
        if (arg <= 0.0d) return 0.0d;
        return (double)1.0/arg;
    }



    /*************************************************************
     *
     * Interpolation tools for classes which use this one
     *
     *************************************************************/


    //! perform linear interpolation on two arrays, x and y
    // with x the independent variable, y the dependent one.
    // linear interpolation used, x must be monatonic.
    protected final double interpolate (double[] x, double []y, double xval)
    {
        double yvalue = 0.0d;
        // error check
        if ((x == null) || (y == null))
	    {
                return 0.0d;
	    }
        // limit max useful array size...
        int size = (x.length < y.length) ? x.length : y.length;
        // A null or empty array yields 0, which looks the same as a genuine zero value.
        if (size <= 0) return (double) 0.0d;

        // do end case
        if (!isStrictlyInside(xval,x)) return y[nearestEndIndex(xval,x)];
        // loop over array indices for linear interpolation
        for (int xi = 0; xi<(size-1);xi++)
	    {
		// skip comparisons if no common region
		if ((xval<Math.min(x[xi],x[xi+1])) || (xval>Math.max(x[xi],x[xi+1]))) continue;
		// Double division does not throw ArithmeticException. Equal neighbouring x values give
		// Infinity or NaN, not a skip to the next interval.
		try
		    {
			// normal linear interpolation
			yvalue = y[xi] + (y[xi+1]-y[xi])*(xval-x[xi])/(x[xi+1]-x[xi]);
			return yvalue;
		    }
		catch (ArithmeticException ae) { }
	    }
        // validity check failed
        return (double) 0.0d;
    }


    //! see if x is strictly between start and end
    protected static boolean isStrictlyInside (double x, double[] xarray)
    {
	// validity check
	if (xarray == null) return false;
	// Uses only the first and last element, so the result is meaningful only for monotonic arrays
	// of either direction.
	if (xarray.length <= 0) return false;
	double start = xarray[0];
	double end = xarray[xarray.length-1];

	// is between
	if (((x < end) && (x > start)) || ((x < start) && (x > end))) return true;

	// no
	return false;
    }


    /*************************************************************
     *
     * Control points and defaults from the plot
     *
     *************************************************************/


    /**
     * Sets plotRange from the plotted data (x in Q when the model uses Q), or null without data.
     */
    void setPlotRange (PlotPanel2 plot)
    {
        plotRange = null;
        if (plot == null) return;
        DataSet data = plot.getPlotData();
        if ((data == null) || (data.pointCount <= 0)) return;
        double xMin = VERYBIG, xMax = -VERYBIG, yMin = VERYBIG, yMax = -VERYBIG;
        for (int i = 0; i < data.pointCount; i++)
	    {
		double x = data.points[i].x;
		if (useQForIndependent) x = plot.transformX(x);
		double y = data.points[i].intensity;
		if (x < xMin) xMin = x;
		if (x > xMax) xMax = x;
		if (y < yMin) yMin = y;
		if (y > yMax) yMax = y;
	    }
        plotRange = new Rectangle2D.Double(xMin, yMin, xMax, yMax);
    }


    /**
     * Radius whose control point, at q = 1.5/R, lies a fifth of the way into the plotted range;
     * current when the range gives none.
     */
    double estimateRadius (Rectangle2D.Double range, double current)
    {
        if (range == null) return current;
        double q = 0.8 * range.x + 0.2 * range.width;
        if (q <= VERYSMALL) return current;
        return 1.5 / q;
    }


    /**
     * Value of the model at x for unit amplitude (parameter 0); models override it with their
     * shape function.
     */
    protected double formFactor (double x)
    {
        double amplitude = parameters[0].pb;
        if (amplitude == 0.0) return 0.0;
        FitPoint point = new FitPoint();
        point.x = x;
        point.qValue = x;
        return model(point, false) / amplitude;
    }


    /**
     * Follows a dragged control point. Peak models (with a width parameter): point 0 moves the
     * position (parameter 1) and the amplitude, point 1 sets the width. Size models: point 0
     * rescales the amplitude and puts the size (parameter 1) at 1.5/q.
     */
    protected void moveControlPoint (int id, double oldFitValue)
    {
        if ((controlPoints == null) || (id < 0) || (id >= controlPoints.length)) return;
        ControlPoint point = controlPoints[id];
        double x = useQForIndependent ? point.qValue : point.position.getX();
        double dy = point.position.getY() - oldFitValue;
        if (widthParameter != null)
	    {
		if (id == 0)
		    {
			parameters[1].setValue(x);
			double shape = formFactor(x);
			if (Math.abs(shape) > VERYSMALL) amplitudeParameter.setValue(amplitudeParameter.pb + dy / shape);
		    }
		else if (id == 1)
		    {
			widthParameter.setValue(x - parameters[1].pb);
		    }
		calcIntIntensity();
		return;
	    }
        if (id != 0) return;
        double shape = formFactor(x);
        if (Math.abs(shape) > VERYSMALL) parameters[0].setValue(parameters[0].pb + dy / shape);
        if (x != 0.0) parameters[1].setValue(1.5 / x);
    }


    /**
     * Peak defaults: peak slot of count is placed evenly across the plotted x range, a tenth of
     * the spacing wide, as high as the plotted y range.
     */
    protected void applyDefaultValue (int slot, int count, PlotPanel2 plot)
    {
        setPlotRange(plot);
        if (plotRange == null) return;
        if (count < 1) count = 1;
        if (slot < 0) slot = 0;
        double spacing = (plotRange.width - plotRange.x) / (count + 1);
        parameters[1].setValue(plotRange.x + spacing * (slot + 1));
        widthParameter.setValue(spacing / 10.0);
        amplitudeParameter.setValue(plotRange.height - plotRange.y);
        calcIntIntensity();
        updateControlPoints();
    }


    /**
     * Size defaults: amplitude from the plotted y range, size (parameter 1) from estimateRadius.
     */
    protected void applyPlotDefaults (PlotPanel2 plot)
    {
        setPlotRange(plot);
        if (plotRange == null) return;
        parameters[0].setValue(0.7 * plotRange.y + 0.3 * plotRange.height);
        parameters[1].setValue(estimateRadius(plotRange, parameters[1].pb));
        updateControlPoints();
    }


    /**
     * Places point 0 at the peak position and point 1 one width further (peak models), or point
     * 0 at q = 1.5/size (size models).
     */
    protected void updateControlPoints ()
    {
        if ((controlPoints == null) || (controlPoints.length == 0)) return;
        if (widthParameter != null)
	    {
		controlPoints[0].setPosition(parameters[1].pb);
		if (controlPoints.length > 1) controlPoints[1].setPosition(parameters[1].pb + widthParameter.pb);
		return;
	    }
        if (parameters[1].pb > 0.0) controlPoints[0].setPosition(1.5 / parameters[1].pb);
    }


    //! returns index of closest end to x in xarray
    protected static int nearestEndIndex (double x, double[] xarray)
    {
	// validity check
	if (xarray == null) return 0;
	if (xarray.length <= 0) return 0;
	double start = xarray[0];
	double end = xarray[xarray.length-1];

	// is between
	if (Math.abs(x-start) < Math.abs(x-end)) return 0;
	return xarray.length - 1;
    }


}
