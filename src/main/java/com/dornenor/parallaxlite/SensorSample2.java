package com.dornenor.parallaxlite;

/**
 * One slot of the engine's sensor ring buffer; null values are skipped by averaging.
 */
final class SensorSample2 {
	final ParallaxEngine engine;
	float[] values;
	long timestamp;
	
	SensorSample2(ParallaxEngine engine) {
		this.engine = engine;
		this.values = null;
		this.timestamp = 0;
	}
}
