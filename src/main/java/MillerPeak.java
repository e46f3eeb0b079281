/**
 * A peak labelled by Miller indices h, k, l with a magnitude. Peaks sort ascending by magnitude,
 * and equal magnitudes compare as 0. format gives text such as "(1 0 2)". The x and y components
 * and the enabled flag start at 0 and false.
 */
public final class MillerPeak implements Comparable{
    public double xComponent;
    public double yComponent;
    public double magnitude;
    public int millerH;
    public int millerK;
    public int millerL;
    public boolean enabled;

    public MillerPeak(int i,  int j, int k, double length) {
        millerH=i;
        millerK=j;
        millerL=k;
        magnitude=length;
    }

    @Override
    public final int compareTo(Object x) {
        MillerPeak P=(MillerPeak)x;
        if (magnitude<P.magnitude) return -1;
        if (magnitude==P.magnitude) return 0;
        return 1;
    }

    public final String format() {
        return new String("(" + millerH + " " + millerK + " " + millerL + ")");
    }
}
