/*
 * Adapts ParallaxEngine.drawFrame to Runnable and holds the engine it draws for, so one instance
 * can be posted again and again.
 */
package com.dornenor.parallaxlite;

/**
	 * Runnable to trigger frame draws
	 */
	final class EngineFrameRunnable implements Runnable {
		/**
		 * Posted on the service handler; each run draws one frame, and drawFrame reposts it.
		 */
		final ParallaxEngine engine;
		
		EngineFrameRunnable(ParallaxEngine engine) {
			this.engine = engine;
		}
		
		@Override
		public final void run() {
			this.engine.drawFrame();
		}
	}
