/*
 * Holds one flake's state in public fields; the setters only assign them, so callers may read or
 * change the values directly.
 */
package com.pelsavio.xfj.ui.view.Oval;

/**
 * One falling flake of SnowView, drawn at (baseX, baseY).
 */
public class Snow {
    public int baseX;
    public int baseY;
    public int velocity;
    public int alpha;

    public void setBaseX(int baseX) {
        this.baseX = baseX;
    }

    public void setBaseY(int baseY) {
        this.baseY = baseY;
    }

    public void setVelocity(int velocity) {
        this.velocity = velocity;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }
}
