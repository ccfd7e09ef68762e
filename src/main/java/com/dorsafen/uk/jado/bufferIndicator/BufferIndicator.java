/*
 * Draws a circular buffer indicator: a full-circle track with a progress arc over it that starts
 * at twelve o'clock and sweeps clockwise. Both are inset by half the stroke width so the stroke
 * stays inside the view. React props reach the setters, each of which updates a Paint or the
 * percentage and then invalidates so onDraw repaints; onMeasure caches the measured size that
 * onDraw uses as the arc bounds.
 */
package com.dorsafen.uk.jado.bufferIndicator;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.facebook.react.uimanager.ThemedReactContext;

public class BufferIndicator extends View {
    private int progressPercentage = 0;
    private float offset = 0;
    private Paint trackPaint;
    private Paint progressPaint;
    private float right;
    private float bottom;

    public BufferIndicator(ThemedReactContext context) {
        super(context);


        this.trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.trackPaint.setColor(Color.WHITE);
        this.trackPaint.setStyle(Paint.Style.STROKE);
        this.trackPaint.setStrokeWidth(1.0f);
        this.trackPaint.setStrokeCap(Paint.Cap.BUTT);

        this.progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.progressPaint.setColor(Color.GREEN);
        this.progressPaint.setStyle(Paint.Style.STROKE);
        this.progressPaint.setStrokeWidth(1.0f);
        this.progressPaint.setStrokeCap(Paint.Cap.BUTT);
    }


    /**
     * Expands shorthand "#rgb" to "#rrggbb", e.g. "#f0a" to "#ff00aa"; other strings go straight
     * to Color.parseColor, which throws on invalid input.
     */
    public int parseColor(String c) {
        if (c.length() == 4) {
            char r = c.charAt(1);
            char g = c.charAt(2);
            char b = c.charAt(3);
            c = "#" + r + r + g + g + b + b;
        }

        return Color.parseColor(c);
    }

    public void setPercentage(int percentage) {
        this.progressPercentage = percentage;
        this.invalidate();
    }

    public void setBorderWidth(float width) {
        // The prop is tripled and the inset is half the result, e.g. 2 gives a 6-pixel stroke
        // inset by 3, because a stroke straddles its path and half of it would otherwise fall
        // outside the view.
        width = width*3;
        this.offset = width / 2;
        this.trackPaint.setStrokeWidth(width);
        this.progressPaint.setStrokeWidth(width);
        this.invalidate();
    }

    public void setBorderColor(String color) {
        // null (the prop removed in JavaScript) gives the default colour back.
        this.progressPaint.setColor(color == null ? Color.GREEN : parseColor(color));
        this.invalidate();
    }

    public void setTrackColor(String color) {
        // "clear" is accepted as an alias for a transparent track; null gives the default back.
        if (color == null) {
            this.trackPaint.setColor(Color.WHITE);
        } else if (color.equals("clear")) {
            this.trackPaint.setColor(Color.TRANSPARENT);
        } else {
            this.trackPaint.setColor(parseColor(color));
        }
        this.invalidate();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        this.right = this.getMeasuredWidth();
        this.bottom = this.getMeasuredHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Above 100 the arc shrinks from its start: 150 gives extra 180, arc 180 starting at 90
        // degrees, and 200 leaves no arc. At 50 the arc sweeps 180 degrees from the top down the
        // right side.
        float excessPercent = Math.max(progressPercentage - 100, 0);
        float progress = Math.min(progressPercentage, 100);

        float extra = excessPercent / 100 * 360;
        float arc = (progress / 100 * 360) - extra;
        float start = -90 + extra;

        // The track is always the full circle, drawn first so progress paints over it.
        canvas.drawArc(this.offset, this.offset, this.right - this.offset, this.bottom - this.offset,  0, 360, false, this.trackPaint);
        canvas.drawArc(this.offset, this.offset, this.right - this.offset, this.bottom - this.offset,  start, arc, false, this.progressPaint);
    }
}
