package com.calvetix.callrecorder.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.calvetix.R;

/**
 * A few bars that rise and fall while setPlaying(true), and stand still otherwise.
 */
public class WaveBar extends View {

    private static final int BAR_COUNT = 4;
    private static final long FRAME_MS = 120;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean playing;
    private int frame;
    private final Runnable nextFrame = new NextFrameRunnable();

    public WaveBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        removeCallbacks(nextFrame);
        if (playing) {
            postDelayed(nextFrame, FRAME_MS);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float barWidth = getWidth() / (BAR_COUNT * 2f - 1);
        for (int i = 0; i < BAR_COUNT; i++) {
            // Each bar runs through its own phase of 1/4 .. 4/4 of the height.
            int step = (frame + i * 3) % 4 + 1;
            float height = getHeight() * step / 4f;
            float left = i * barWidth * 2;
            canvas.drawRect(left, getHeight() - height, left + barWidth, getHeight(), paint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(nextFrame);
        super.onDetachedFromWindow();
    }

    class NextFrameRunnable implements Runnable {
        @Override
        public void run() {
            frame++;
            invalidate();
            if (playing) {
                postDelayed(this, FRAME_MS);
            }
        }
    }
}
