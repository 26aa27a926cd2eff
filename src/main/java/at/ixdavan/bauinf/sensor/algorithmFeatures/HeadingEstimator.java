package at.ixdavan.bauinf.sensor.algorithmFeatures;

import at.ixdavan.bauinf.utils.UtmCoordinate;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.List;

/**
 * Feature that interpolates a position from the first two output samples once GPS data is
 * available, anchoring on the first position seen.
 */
public class HeadingEstimator extends AlgorithmFeatureBase {

    public HeadingEstimator() {
        super(null);
    }

    @Override
    public void computeStep( List<double[]> outsamples, List<double[]> samples ) {
        if ( !variables.gpsDataAvailable ) return;

        double[] firstSample = outsamples.get( 0 );
        double[] lastSample = outsamples.get( 1 );
        // A zero in the speed channel of either sample skips the step, so no offsets or counters
        // change for it.
        if ( firstSample[ variables.speedIndex ] == 0 || lastSample[ variables.speedIndex ] == 0 )
            return;
        // The anchor is taken only on the very first counted step; later steps reuse it, so
        // resetting stepBufferCount re-anchors on the next sample.
        if ( variables.stepBufferCount == 0 ) {
            variables.gyroNorm = firstSample[ variables.distanceIndex ];
            variables.magnitudeA = firstSample[ variables.stepIndex ];
        }

        UtmCoordinate firstSampleVec = new UtmCoordinate( firstSample[ variables.distanceIndex ],firstSample[ variables.stepIndex ] );
        UtmCoordinate lastSampleVec = new UtmCoordinate( lastSample[ variables.distanceIndex ],lastSample[ variables.stepIndex ] );
        Vector2D sampleDiff = firstSampleVec.offsetTo( lastSampleVec );

        //offsets from the initial position to the first and the last sample
        UtmCoordinate firstStepVec = new UtmCoordinate(variables.gyroNorm,variables.magnitudeA);
        Vector2D firstStepDiff = firstStepVec.offsetTo(firstSampleVec);
        Vector2D lastStepDiff = firstStepVec.offsetTo(lastSampleVec);
        // Counted before the axis check, so a step along a pure axis still increments the buffer
        // count and the accumulated length.
        variables.stepBufferCount++;
        variables.lastRollDelta += sampleDiff.length();
        // Skipped when either component of the offset or the total distance is exactly zero,
        // leaving gravityVector at its previous value.
        if (sampleDiff.x != 0 && sampleDiff.y != 0 && variables.totalDistance != 0) {
            // The time difference is taken between the last and the first sample, scaled by the
            // total distance.
            variables.gravityVector[0] = (lastStepDiff.x-firstStepDiff.x)*
                    (outsamples.get(1)[variables.gpsIndex] - firstSample[variables.gpsIndex]) /
                    variables.totalDistance + lastStepDiff.x;
            variables.gravityVector[1] = (lastStepDiff.y-firstStepDiff.y)*
                    (outsamples.get(1)[variables.gpsIndex] - firstSample[variables.gpsIndex]) /
                    variables.totalDistance + lastStepDiff.y;
        }

    }

}
