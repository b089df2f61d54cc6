package com.dornenor.parallaxlite;

/**
	 * Runnable to trigger frame draws
	 */
	final class FrameRunnable2 implements Runnable {
		/**
		 * Posted on the service handler; each run draws one frame, and drawFrame reposts it.
		 */
		final ParallaxEngine engine;
		
		FrameRunnable2(ParallaxEngine engine) {
			this.engine = engine;
		}
		
		@Override
		public final void run() {
			this.engine.drawFrame();
		}
	}
