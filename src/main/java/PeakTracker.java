/*
 * Derives a sampling range for a track between startPoint and endPoint: updateTrack sets
 * sampleCount and the distance limits from a new point, applyRange passes the Q interval and step
 * to ring, and describe formats scale. applyRange divides by sampleCount, so updateTrack must run
 * first.
 */
import java.awt.geom.Point2D;

public final class PeakTracker
{
    double minDistance;
    double maxDistance;
    Point2D startPoint;
    Point2D endPoint;
    ParameterControl ring;
    double scale = -1.0;
    private int sampleCount;
    
    public final void updateTrack(final WaxsSession sqData, final double newX, final double newY) {
        final double startDist = this.startPoint.distance(newX, newY);
        final double endDist = this.endPoint.distance(newX, newY);
        // Half the mean distance times the distance difference, over 50, clamped to 30..1000; for
        // example, distances 100 and 300 give 0.5*200*200/50 = 400.
        this.sampleCount = (int)(0.5 * ((endDist + startDist) / 2.0) * Math.abs(endDist - startDist) / 50.0);
        if (this.sampleCount < 30) {
            this.sampleCount = 30;
        }
        else if (this.sampleCount > 1000) {
            this.sampleCount = 1000;
        }
        this.maxDistance = endDist + 1.0;
        // minDistance first holds the average Q of the two endpoints; when positive it becomes
        // scale*qRange/average, otherwise qRange itself.
        this.minDistance = (sqData.pointToQ(this.startPoint) + sqData.pointToQ(this.endPoint)) / 2.0;
        if (this.minDistance > 0.0) {
            this.minDistance = this.scale * sqData.settings.qRange / this.minDistance;
        }
        else {
            this.minDistance = sqData.settings.qRange;
        }
    }
    
    public final String describe(final WaxsSession sqData) {
        final NumberFormatter nf = new NumberFormatter(5);
        String output = "     Q = ";
        output += nf.format(this.scale);
        double d = -1.0;
        if (this.scale > 0.0) {
            d = 2.0 * Math.PI / this.scale;
        }
        output += ", d = " + nf.format(d);
        final double twoTheta = sqData.pixelToQ(this.scale);
        output += ", 2-theta = " + nf.format(twoTheta);
        return output;
    }
    
    public final String getLabel(final WaxsSession sqData) {
        return describe(sqData);
    }
    
    public final void applyRange(final WaxsSession sqData) {
        double minQ = sqData.pointToQ(this.startPoint);
        double maxQ = sqData.pointToQ(this.endPoint);
        // Swapping keeps minQ no greater than maxQ, so the step is never negative.
        if (maxQ < minQ) {
            final double temp = minQ;
            minQ = maxQ;
            maxQ = temp;
        }
        final double stepSize = (maxQ - minQ) / this.sampleCount;
        this.ring.setRange(minQ, maxQ);
        this.ring.setDeltaValue(stepSize);
    }
}
