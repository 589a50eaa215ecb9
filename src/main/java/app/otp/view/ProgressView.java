/*
 * A plain View that draws a bar across the parent's width, 8 density-independent pixels high. The
 * bar is filled with green over a grey background in proportion to progress out of maxProgress,
 * and each setter redraws it.
 */
package app.otp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

/**
 * A countdown bar: the filled part is progress out of the maximum.
 */
public class ProgressView extends View {
    private final Paint paint = new Paint();
    private int maxProgress = 1;
    private int progress;

    public ProgressView(Context context) {
        super(context);
        paint.setColor(Color.rgb(0x2C, 0xCC, 0x9A));
        setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0));
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (8 * context.getResources().getDisplayMetrics().density)));
    }

    public void setMaxProgress(int maxProgress) {
        // Values of 0 or below become 1, so onDraw never divides by zero.
        this.maxProgress = Math.max(1, maxProgress);
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The filled width is width × min(progress, max) / max, computed in float. With a
        // 600-pixel width, progress 45 and max 60, the bar is filled to 450; any progress above
        // max fills the whole bar.
        canvas.drawRect(0, 0, getWidth() * Math.min(progress, maxProgress) / (float) maxProgress, getHeight(), paint);
    }
}
