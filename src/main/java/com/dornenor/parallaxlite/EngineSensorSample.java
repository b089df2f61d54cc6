/*
 * Holds one sensor reading and its timestamp for a ParallaxEngine; a new slot starts empty, with
 * null values and time zero.
 */
package com.dornenor.parallaxlite;

/**
 * One slot of the engine's sensor ring buffer; null values are skipped by averaging.
 */
final class EngineSensorSample {
	final ParallaxEngine engine;
	float[] values;
	long timestamp;
	
	EngineSensorSample(ParallaxEngine engine) {
		this.engine = engine;
		this.values = null;
		this.timestamp = 0;
	}
}
