/*
 * One stored accelerometer reading in the renderer's smoothing ring; values stays null until
 * filled.
 */
package com.dornenor.parallaxlite;

final class SensorSample {
    final ParallaxRenderer renderer;
    float[] values;
    long timestamp;

    SensorSample(final ParallaxRenderer renderer) {
        this.renderer = renderer;
        this.values = null;
        this.timestamp = 0L;
    }
}
