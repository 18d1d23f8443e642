/*
 * Draws a progress bar with a line of text centred over it, sizing the text from the view height
 * on every draw.
 */
package com.quasarel.android.localwifispeedtesterpro.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class TextProgressBar extends ProgressBar {

    private String text = "";
    /**
     * createTextPaint assigns this field itself and returns the paint; it runs from this
     * initializer before the constructor body.
     */
    private Paint textPaint = createTextPaint();
    private Rect textBounds = new Rect();

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    private Paint createTextPaint() {
        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        return textPaint;
    }

    public String getText() {
        return text;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        textPaint.getTextBounds(text, 0, text.length(), textBounds);

        // Text size and baseline are both 90% of the bar height; e.g. a 40 px bar gets 36 px text
        // with its baseline at y 36.
        float textHeight = (float) (getHeight() * 0.9);
        textPaint.setTextSize(textHeight);

        int x = getWidth() / 2;
        float y = (float) (getHeight() * 0.9);

        canvas.drawText(text, x, y, textPaint);
    }

    /**
     * Synchronized like onDraw, so a text change does not interleave with a draw on this object;
     * invalidate schedules the redraw.
     */
    public synchronized void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setTextColor(int color) {
        // Changes the shared paint, so the new colour applies from the next draw.
        textPaint.setColor(color);
        invalidate();
    }

}
