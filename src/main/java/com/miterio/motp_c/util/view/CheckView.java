/*
 * Draws a check or a cross as two stroked lines scaled to the view's size. showCheck and showCross
 * pick the shape and setColor sets the stroke colour, and each asks for a redraw.
 */
package com.miterio.motp_c.util.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The mark a handled request gets: a check or a cross, in the colour given.
 */
public class CheckView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean cross;

    public CheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.GRAY);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void showCheck() {
        cross = false;
        // The content description also marks that a shape was chosen: onDraw draws nothing while
        // it is null.
        setContentDescription("check");
        invalidate();
    }

    public void showCross() {
        cross = true;
        setContentDescription("cross");
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        // The stroke is a tenth of the shorter side, e.g. 4 px for a 40 by 60 view, and is
        // recomputed on every draw so it follows resizing.
        paint.setStrokeWidth(Math.min(w, h) / 10);
        if (getContentDescription() == null) {
            return;
        }
        if (cross) {
            canvas.drawLine(w * 0.25f, h * 0.25f, w * 0.75f, h * 0.75f, paint);
            canvas.drawLine(w * 0.75f, h * 0.25f, w * 0.25f, h * 0.75f, paint);
        } else {
            // Check: a short stroke down to 42% across and 75% down, then a longer one up towards
            // the upper right.
            canvas.drawLine(w * 0.2f, h * 0.55f, w * 0.42f, h * 0.75f, paint);
            canvas.drawLine(w * 0.42f, h * 0.75f, w * 0.8f, h * 0.3f, paint);
        }
    }
}
