/*
 * Holds one particle's state: every field is public and each setter only assigns it, so callers
 * read and change the values directly; isJust has no setter.
 */
package com.pelsavio.xfj.ui.view.Oval;

/**
 * One rising particle of IonView, drawn at (baseX, baseY) with one of two bitmaps (isJust).
 */
public class Ion {
    public int baseX;
    public int baseY;
    public int velocity;
    public int alpha;
    public boolean isJust;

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
