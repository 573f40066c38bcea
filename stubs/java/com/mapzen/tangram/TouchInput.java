// Stand-in for com.mapzen.tangram.TouchInput (Tangram ES map renderer, native), which can't run here.
package com.mapzen.tangram;

public final class TouchInput {
    private TouchInput() {
    }

    /** Told of each drag step; returning true means the map itself must not pan. */
    public interface PanResponder {
        boolean onPan(float startX, float startY, float endX, float endY);

        boolean onFling(float posX, float posY, float velocityX, float velocityY);
    }
}
