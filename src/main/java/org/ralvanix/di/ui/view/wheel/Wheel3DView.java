package org.ralvanix.di.ui.view.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * A {@link WheelView} drawn as a drum: entries shrink and fade as they turn away from the centre.
 */
public class Wheel3DView extends WheelView {

    /** Each entry sits this many degrees further round the drum than its neighbour. */
    private static final float DEGREES_PER_ITEM = 30f;

    public Wheel3DView(Context context) {
        this(context, null);
    }

    public Wheel3DView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Wheel3DView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private static float turn(float distance) {
        double angle = Math.toRadians(Math.max(-90f, Math.min(90f, distance * DEGREES_PER_ITEM)));
        return (float) Math.cos(angle);
    }

    @Override
    protected void drawItem(Canvas canvas, CharSequence text, float centreX, float centreY, float distance) {
        float scale = turn(distance);
        if (scale <= 0.05f) {
            return;
        }
        canvas.save();
        canvas.scale(1f, scale, centreX, centreY);
        super.drawItem(canvas, text, centreX, centreY, distance);
        canvas.restore();
    }

    @Override
    protected int getItemAlpha(float distance) {
        return (int) (255 * turn(distance));
    }
}
