// Plain stand-in for the speaker-diarization library's FastClusteringConfig type.
package com.k2fsa.sherpa.onnx;

/**
 * How stretches are grouped into speakers: numClusters groups when it is above 0, otherwise
 * groups closer than threshold (in feature units, about octaves of pitch) are merged.
 */
public class FastClusteringConfig {
    final int numClusters;
    final float threshold;
    final boolean debug;

    public FastClusteringConfig(int numClusters, float threshold, boolean debug) {
        this.numClusters = numClusters;
        this.threshold = threshold;
        this.debug = debug;
    }
}
