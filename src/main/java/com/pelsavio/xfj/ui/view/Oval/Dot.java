/*
 * Keeps a particle in polar form around a fixed centre and turns it into screen coordinates on
 * request; its fields are public and the setters only assign them.
 */
package com.pelsavio.xfj.ui.view.Oval;

/**
 * One particle of DotView: it sits at an angle around the view centre, distance pixels away, and
 * moves inward by velocity each frame.
 */
public class Dot {
    private final int mCenterX;
    private final int mCenterY;
    public double angle;
    public int distance;
    public int baseDistance;
    public int velocity;
    public int radius;
    public int alpha;
    public int baseAlpha;

    /**
     * The first argument is the centre's y, the second its x.
     */
    public Dot(int centerY, int centerX) {
        mCenterY = centerY;
        mCenterX = centerX;
    }

    public float getCenterX() {
        // angle is in radians: centre (100, 200), distance 50 and angle 0 give x 150, and angle
        // π/2 gives y 250.
        return (float) (mCenterX + distance * Math.cos(angle));
    }

    public float getCenterY() {
        return (float) (mCenterY + distance * Math.sin(angle));
    }

    public void setAngle(double angle) {
        this.angle = angle;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setBaseDistance(int baseDistance) {
        this.baseDistance = baseDistance;
    }

    public void setVelocity(int velocity) {
        this.velocity = velocity;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void setBaseAlpha(int baseAlpha) {
        this.baseAlpha = baseAlpha;
    }
}
