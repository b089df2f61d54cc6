/*
 * Posted on the activity's handler, each run draws one renderer frame through drawFrame.
 */
package com.dornenor.parallaxlite;

final class FrameRunnable implements Runnable {
    final ParallaxRenderer renderer;

    FrameRunnable(final ParallaxRenderer renderer) {
        this.renderer = renderer;
    }

    public final void run() {
        this.renderer.drawFrame();
    }
}
