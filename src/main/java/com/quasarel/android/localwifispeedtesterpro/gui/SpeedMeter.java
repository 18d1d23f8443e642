/*
 * Draws a semicircular speedometer gauge whose needle angle follows currentSpeed and whose scale
 * labels come from a router speed. All drawing happens in a unit coordinate space: the canvas is
 * scaled by the view width, so x runs from 0 to 1 and the dial's pivot sits at (0.5, 0.41).
 * rebuildBackground paints the static parts (background, face and tick scale) once into an
 * offscreen bitmap; it runs on a size change and after requestRedraw. onDraw blits that bitmap,
 * then draws the centre image, title, latency and needle on top of it every frame.
 */
package com.quasarel.android.localwifispeedtesterpro.gui;

import utils.DialogUtils;

import com.quasarel.android.localwifispeedtesterpro.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.Locale;

public final class SpeedMeter extends View {
    private static final String TAG = "SpeedMeter";

    /**
     * Read directly by drawHand for the needle angle: 0 points 120 degrees left of upright, 80
     * straight up and 160 120 degrees right. Setting it does not invalidate, so a new value shows
     * at the next onDraw.
     */
    public float currentSpeed = 0f;

    private Paint backgroundPaint;
    private Paint glossPaint;
    private Paint facePaint;
    private Paint majorTickPaint;
    private Paint minorTickPaint;
    private Paint tickLabelPaint;
    private Paint arcPaint;
    private Paint titlePaint;
    private Paint statusPaint;
    private Paint borderPaint;
    private Paint latencyPaint;
    private Paint handShadowPaint;
    private Paint hubPaint;

    private Bitmap handBitmap;
    private Paint bitmapPaint;

    private Paint backgroundBitmapPaint;

    private Bitmap backgroundBitmap;

    private Path handPath;

    /**
     * Spring animation state for the needle, stepped by animateHand and kept across configuration
     * changes by onSaveInstanceState. Position and target both start at 80, so no animation runs
     * until they differ.
     */
    private boolean handInitialized = false;
    private float handPosition = 80;
    private float handTarget = 80;
    private float handVelocity = 0;
    private float handAcceleration = 0;
    /**
     * A value of -1 means no step timestamp has been recorded yet.
     */
    private long lastHandMoveTime = -1L;
    private String title = "";
    private float routerSpeed = 0f;
    private RectF arcRect;
    private String udpReceivedData;
    private String statusTitle = "";
    private int statusColor = Color.GREEN;

    /**
     * Set by requestRedraw and consumed in onDraw, which rebuilds the cached background bitmap
     * before drawing it.
     */
    private boolean needsRedraw = false;

    /**
     * Both rects are in unit space: bounds spans x 0.1..0.9 and y 0.01..0.81, and faceRect is
     * bounds inset by 0.02 on each side.
     */
    private RectF bounds;
    private RectF faceRect;

    /**
     * Returns 0 for any input, so every paint whose stroke width comes from here gets a hairline
     * stroke. Android draws a hairline one pixel wide whatever the canvas scale.
     */
    private float scaleStrokeWidth(float realSizeStroke)
    {
        return 0;
    }

    private String latency = "0";
    private int elapsedTime = 0;
    private float avgSpeed = 0f;
    private long processedDataSizeInByte = 0;
    /**
     * Selects the unit letter in getDataRateShortPostfix and is passed to
     * DialogUtils.formatDataRate for the tick labels.
     */
    private int prefDataRateUnit;

    /**
     * Used by onMeasure only when the parent gives no size limit (UNSPECIFIED mode).
     */
    private int preferred_size = 600;

    /**
     * These strings go through Color.parseColor when the paints are built, so they must be in a
     * form it accepts, such as "#RRGGBB" or "#AARRGGBB". They take effect only when
     * initAllComponents runs.
     */
    private String textColor = "#ff000000";
    private String faceColor = "#ffffff";
    private String measureUnitType = "Link speed";


    public SpeedMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {

        initAllComponents();

    }

    private void initBitmapPaint() {
        backgroundBitmapPaint = new Paint();
        backgroundBitmapPaint.setFilterBitmap(true);
    }

    private void initFace() {
        faceRect = new RectF();

        faceRect.set(bounds.left + 0.02f, bounds.top + 0.02f, bounds.right - 0.02f, bounds.bottom - 0.02f);

        facePaint = new Paint();
        facePaint.setFilterBitmap(true);
        facePaint.setStyle(Paint.Style.FILL);
        facePaint.setColor(Color.parseColor(faceColor));
    }

    private void initGlossPaint() {
        glossPaint = new Paint();
        // Radial gradient centred on the pivot (0.5, 0.41) with a radius of half the face width,
        // 0.38. It is fully transparent out to 96% of that radius, then darkens to a translucent
        // edge at 99%, giving a shaded rim; MIRROR repeats the pattern beyond the radius.
        glossPaint.setShader(new RadialGradient(
                0.5f, 0.41f * 1.0f,
                faceRect.width() / 2.0f,
                new int[]{0x00000000, 0x00000500, 0x50000500},
                new float[]{0.96f, 0.96f, 0.99f},
                Shader.TileMode.MIRROR));
        glossPaint.setStyle(Paint.Style.FILL);
    }

    private void initHand() {
        handShadowPaint = new Paint();
        handShadowPaint.setAntiAlias(true);
        handShadowPaint.setColor(0xFF392F2C);

        handShadowPaint.setShadowLayer(0.01f, -0.005f, -0.005f, 0x7F000000);
        handShadowPaint.setStyle(Paint.Style.FILL);

        // Needle outline in 1/1000 units, pivoting around (origoX, origoY)
        handPath = new Path();
        float origoX = 500;
        float origoY = 410;
        // The outline tapers from 20 units wide near the pivot (y about 523) to a 4-unit tip at y
        // 90. It points straight up, so a rotation of 0 degrees shows the value 80; drawHand
        // scales it by 1/1000, which puts the pivot at (0.5, 0.41).
        handPath.moveTo(origoX, 530f);
        handPath.lineTo(origoX - 10, 522.99994f);
        handPath.lineTo(origoX - 2, 90f);
        handPath.lineTo(501.99997f, 90f);
        handPath.lineTo(origoX + 10, 522.99994f);
        handPath.lineTo(origoX, 530f);

        // Hub disc of radius 25 (0.025 units) over the pivot, filled with the same paint as the
        // needle.
        handPath.addCircle(origoX, origoY, 25, Path.Direction.CW);

        hubPaint = new Paint();
        hubPaint.setAntiAlias(true);
        hubPaint.setColor(0xFF493F3C);
        hubPaint.setStyle(Paint.Style.FILL);
    }

    private void initTextPaints() {
        majorTickPaint = new Paint();
        majorTickPaint.setStyle(Paint.Style.FILL);
        majorTickPaint.setColor(Color.parseColor(textColor));
        majorTickPaint.setStrokeWidth(scaleStrokeWidth(0.006f));
        majorTickPaint.setAntiAlias(true);
        // Text sizes are unit-space values (0.06 of the view width) and only work through
        // drawScaledText, which enlarges them 1000 times on a matching 1/1000 canvas.
        majorTickPaint.setTextSize(0.06f);
        majorTickPaint.setTypeface(Typeface.DEFAULT);
        majorTickPaint.setTextScaleX(0.8f);
        majorTickPaint.setTextAlign(Paint.Align.CENTER);

        minorTickPaint = new Paint();
        minorTickPaint.setStyle(Paint.Style.FILL);
        minorTickPaint.setColor(Color.parseColor(textColor));
        minorTickPaint.setStrokeWidth(scaleStrokeWidth(0.0045f));
        minorTickPaint.setAntiAlias(true);
        minorTickPaint.setTextSize(0.045f);
        minorTickPaint.setTypeface(Typeface.DEFAULT);
        minorTickPaint.setTextScaleX(0.8f);
        minorTickPaint.setTextAlign(Paint.Align.CENTER);

        tickLabelPaint = new Paint();
        tickLabelPaint.setStyle(Paint.Style.FILL);
        tickLabelPaint.setColor(Color.parseColor(textColor));
        tickLabelPaint.setStrokeWidth(scaleStrokeWidth(0.0045f));
        tickLabelPaint.setAntiAlias(true);
        tickLabelPaint.setTextSize(0.045f);
        tickLabelPaint.setTypeface(Typeface.DEFAULT);
        tickLabelPaint.setTextScaleX(0.8f);
        tickLabelPaint.setTextAlign(Paint.Align.CENTER);

        arcPaint = new Paint();
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(Color.parseColor(textColor));
        arcPaint.setStrokeWidth(scaleStrokeWidth(0.005f));
        arcPaint.setAntiAlias(true);
        arcPaint.setTextSize(0.045f);
        arcPaint.setTypeface(Typeface.SANS_SERIF);
        arcPaint.setTextScaleX(0.8f);
        arcPaint.setTextAlign(Paint.Align.CENTER);

        // Face inset by 0.13, giving x 0.25..0.75 and y 0.16..0.66. The scale arc drawn on it has
        // radius 0.25 around the same pivot (0.5, 0.41).
        arcRect = new RectF();
        arcRect.set(
                faceRect.left + 0.13f, faceRect.top + 0.13f,
                faceRect.right - 0.13f, faceRect.bottom - 0.13f
        );
    }

    private void initBitmap() {
        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);
        handBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.drawable_dashboard_centerpiece);
        bitmapMatrix = new Matrix();
        // Scales the centre bitmap to 0.2 units wide whatever its pixel size; for a 400 px wide
        // bitmap the scale is 0.0005.
        bitmapScale = 1f / handBitmap.getWidth() * 0.2f;
        bitmapMatrix.setScale(bitmapScale, bitmapScale);
    }

    private Matrix bitmapMatrix;
    private float bitmapScale;
    private void initTitlePaint() {
        titlePaint = new Paint();
        titlePaint.setColor(Color.parseColor(textColor));
        titlePaint.setStyle(Paint.Style.FILL);
        titlePaint.setAntiAlias(true);
        titlePaint.setTypeface(Typeface.DEFAULT);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setTextSize(0.07f);
        titlePaint.setTextScaleX(0.8f);
    }

    private void initLatencyPaint() {
        latencyPaint = new Paint();
        latencyPaint.setColor(Color.parseColor(textColor));
        latencyPaint.setStyle(Paint.Style.FILL);
        latencyPaint.setAntiAlias(true);
        latencyPaint.setTypeface(Typeface.DEFAULT);
        latencyPaint.setTextAlign(Paint.Align.CENTER);
        latencyPaint.setTextSize(0.04f);
    }

    private void initStatusPaint() {
        statusPaint = new Paint();
        // Captures statusColor here; setStatus later changes only the field.
        statusPaint.setColor(getStatusColor());
        statusPaint.setAntiAlias(true);
        statusPaint.setTypeface(Typeface.DEFAULT);
        statusPaint.setTextAlign(Paint.Align.CENTER);
        statusPaint.setTextSize(0.05f);
        statusPaint.setTextScaleX(0.8f);
    }

    private int getStatusColor() {
        return statusColor;
    }

    private void initMeterPaints() {
        // Unit-space outer rectangle. Its centre (0.5, 0.41) is the pivot used by the needle,
        // ticks, gloss and centre image.
        bounds = new RectF(0.1f, 0.01f, 0.9f, 0.81f);

        backgroundPaint = new Paint();
        backgroundPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // Goes from light at the top to dark at the bottom across the unit square, (0.4, 0) to
        // (0.6, 1), and is clamped outside that range.
        backgroundPaint.setShader(new LinearGradient(
                0.4f, 0, 0.6f, 1,
                Color.rgb(240, 245, 240),
                Color.rgb(48, 49, 48),
                Shader.TileMode.CLAMP));

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(0x4F333633);
        borderPaint.setStrokeWidth(scaleStrokeWidth(0.005f));
    }

    /**
     * Order matters: initMeterPaints creates bounds, initFace derives faceRect from bounds, and
     * initGlossPaint and initTextPaints read faceRect. textColor, faceColor and statusColor are
     * read only in this chain. Changes to them show only after it runs again and requestRedraw
     * rebuilds the cached background.
     */
    public void initAllComponents()
    {
        initMeterPaints();

        initFace();
        initGlossPaint();
        initTextPaints();


        initStatusPaint();
        initTitlePaint();
        initLatencyPaint();
        initBitmap();
        initHand();
        initBitmapPaint();
    }


    /**
     * Advances the needle spring by the wall-clock seconds since the previous step. While speed is
     * under 90 units per second, acceleration is 5 × (target − position); position moves by the
     * old velocity, then velocity by the acceleration. Example: target 100, position 80, velocity
     * 0 and a 16 ms step give acceleration 100, position still 80 and velocity 1.6.
     */
    private void animateHand() {
        if (!isAnimating()) {
            return;
        }

        if (lastHandMoveTime != -1) {
            long currentTime = System.currentTimeMillis();
            float delta = (currentTime - lastHandMoveTime) / 1000.0f;
            float direction = Math.signum(handVelocity);

            if (Math.abs(handVelocity) < 90) {
                handAcceleration = 5 * (handTarget - handPosition);
            } else {
                handAcceleration = 0;
            }

            handPosition += handVelocity * delta;
            handVelocity += handAcceleration * delta;

            // With positive velocity this snaps once the remaining distance is below 0.01 or the
            // target has been passed. With negative velocity it snaps only after the position is
            // more than 0.01 below the target. With zero velocity the direction is 0, the test is
            // false and stepping continues.
            if ((handTarget - handPosition) * direction < 0.01f * direction) {
                handPosition = handTarget;
                handVelocity = 0;
                handAcceleration = 0;
                lastHandMoveTime = -1L;
            } else {
                // Timestamp for the next step; the invalidate below schedules another onDraw,
                // which calls this method again while isAnimating holds.
                lastHandMoveTime = System.currentTimeMillis();
            }

            invalidate();
        } else {
            // The first step only records the time and recurses once, so that recursive step runs
            // with a delta near zero.
            lastHandMoveTime = System.currentTimeMillis();
            animateHand();
        }
    }





    public void setCurrentSpeed(float currentSpeed) {
        this.currentSpeed = currentSpeed;
    }

    private boolean isMajorTick(int i) {
        return i % 10 == 0;
    }

    private boolean isMinorTick(int i) {
        return i % 2 == 0;
    }

    private boolean isAnimating() {
        return Math.abs(handPosition - handTarget) > 0.01f;
    }

    private Path createArcPath(RectF rect)
    {
        Path arcPath = new Path();
        // Sweeps 250 degrees clockwise from 145 degrees (lower left) over the top to 35 degrees
        // (lower right), leaving a 110-degree gap at the bottom. Fill paints close the open arc
        // with a chord.
        arcPath.addArc(rect, 145, 250);
        return arcPath;
    }

    // 80 is the upright position; each unit turns the needle by 1.5 degrees
    private float speedToAngle(float speed) {
        // For example, 0 gives −120 degrees and 160 gives +120: a 240-degree sweep that sits
        // inside the 250-degree arc.
        return (speed - 80) / 2 * 3;
    }

    /**
     * Maps a tick index (3 degrees each, clockwise from upright) to a value that rises 2 per
     * index. Indices 0..59 give 80..198 and indices 60..119 wrap to −40..78, so index 40 is 160
     * and index 80 is 0.
     */
    private int tickIndexToValue(int i) {
        if(i >= 60) i -= 120;
        return 80 + i * 2;
    }

    private void rebuildBackground() {
        int bw = getWidth();
        int bh = getHeight();
        // Sizes come from layout; with zero width or height nothing is rebuilt and any previous
        // bitmap stays.
        if(bw <= 0 || bh <= 0) return;

        // Frees the old bitmap's pixels before it is replaced.
        if(backgroundBitmap != null) backgroundBitmap.recycle();
        backgroundBitmap = Bitmap.createBitmap(
                getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(backgroundBitmap);

        final float targetBitmapSize = getWidth();

        // Uses the same width scale as onDraw, so the cached layers line up with the unit-space
        // drawing done each frame.
        canvas.scale(targetBitmapSize, targetBitmapSize);

        drawBackgroundLayers(canvas);
        drawFace(canvas);
        drawScale(canvas);
    }

    private void drawBackground(Canvas canvas) {
        if (backgroundBitmap == null) {
            // Only logs; the frame then draws without the cached layers, as happens before the
            // view first gets a non-zero size.
            Log.w(TAG, "Background not created");
        } else {
            canvas.drawBitmap(backgroundBitmap, 0, 0, backgroundBitmapPaint);
        }
    }

    private void drawFace(Canvas canvas) {
        drawFaceFill(canvas);
        drawFaceBorder(canvas);
        drawFaceGloss(canvas);
    }

    private void drawFaceFill(Canvas canvas) {

        canvas.drawPath(createArcPath(faceRect), facePaint);
    }

    private void drawFaceBorder(Canvas canvas) {

        canvas.drawPath(createArcPath(faceRect), borderPaint);
    }

    private void drawFaceGloss(Canvas canvas) {

        canvas.drawPath(createArcPath(faceRect), glossPaint);
    }


    private int resolveDimension(int measureSpecMode, int measureSpecSize) {
        // Both bounded modes take the parent's size as given; UNSPECIFIED falls back to
        // preferred_size.
        if(measureSpecMode == MeasureSpec.AT_MOST || measureSpecMode == MeasureSpec.EXACTLY) {
            return measureSpecSize;
        } else {
            return getPreferred_size();
        }
    }


    private String getDataRateShortPostfix() {
        // Codes 2 and 3 give "k" and "K"; 4 and every other value give "M".
        switch(prefDataRateUnit) {
            case 2: return "k";
            case 3: return "K";
            case 4: return "M";
            default: return "M";
        }
    }


    /**
     * Sets handInitialized, then rotates about the pivot by speedToAngle(currentSpeed) and draws
     * the needle path at 1/1000 scale. The hub circle is drawn after restore, so it is neither
     * rotated nor rescaled.
     */
    private void drawHand(Canvas canvas) {

        handInitialized = true;
        float handAngle = speedToAngle(currentSpeed);
        float centerX = 0.5f;
        float centerY = 0.41f;
        canvas.save();
        canvas.rotate(handAngle, centerX, centerY);
        final float scale = 1f / 1000f;
        canvas.scale(scale, scale);
        canvas.drawPath(handPath, handShadowPaint);
        canvas.restore();

        canvas.drawCircle(centerX, centerY, 0.01f, hubPaint);

    }

    private void drawLatency(Canvas canvas) {
        // Centred at (0.5, 0.28), above the pivot; the latency string is inserted unchanged, e.g.
        // "12 ms".
        drawScaledText(canvas, String.format(Locale.US, "%s ms", latency), 0.49999997f, 0.28f, latencyPaint);
    }

    private void drawCenterImage(Canvas canvas) {
        canvas.save();
        // Offsets the image so its 0.2-unit width is centred on the pivot (0.5, 0.41).
        float centerX = 0.5f - handBitmap.getWidth() * bitmapScale / 2;
        float centerY = 0.41f - handBitmap.getHeight() * bitmapScale / 2;
        canvas.translate(centerX, centerY);

        canvas.drawBitmap(handBitmap, bitmapMatrix, bitmapPaint);
        canvas.restore();
    }

    private void drawBackgroundLayers(Canvas canvas) {
        drawBackgroundFill(canvas);
        drawBackgroundBorder(canvas);
    }

    private void drawBackgroundFill(Canvas canvas) {

        canvas.drawPath(createArcPath(bounds), backgroundPaint);
    }

    private void drawBackgroundBorder(Canvas canvas) {

        canvas.drawPath(createArcPath(bounds), borderPaint);
    }

    /**
     * Draws the scale arc, then steps through 120 tick positions, rotating the canvas 3 degrees
     * about the pivot after each and always drawing at x 0.5 from the face top down. Every 2nd
     * index (every 4 value units) gets a 0.02 minor tick; every 10th index gets a 0.05 major tick
     * with a label 0.12 below the face top. Indices 41 to 79 fall outside 0..160 and draw nothing.
     */
    private void drawScale(Canvas canvas) {

        canvas.drawPath(createArcPath(arcRect), arcPaint);

        canvas.save();
        int nbrTicks = 120;

        for (int i = 0; i < nbrTicks; i++) {
            float textTickOffset = 0.05f;
            float textStep = 0.07f;
            final float point = faceRect.top;
            final float pointLine = faceRect.top + textTickOffset;

            int tickValue = tickIndexToValue(i);
            if(tickValue >= 0 && tickValue <= 160) {
                if (isMinorTick(i)) {
                    canvas.drawLine(0.5f, point, 0.5f, point + 0.02f, minorTickPaint);
                }
            }

            if (isMajorTick(i) && tickValue >= 0 && tickValue <= 160) {
                canvas.drawLine(0.5f, point, 0.5f, pointLine, majorTickPaint);
                // The label scales the router speed linearly so that 160 reads routerSpeed; with
                // routerSpeed 54, the 80 mark shows 27 before formatting.
                drawScaledText(canvas, String.format(Locale.US, "%s",
                        DialogUtils.formatDataRate((routerSpeed / 160) * tickValue, prefDataRateUnit, getDataRateShortPostfix())),
                        0.5f, pointLine + textStep, tickLabelPaint);
            }
            // The save/restore pair around the loop drops the accumulated rotation once the loop
            // ends.
            canvas.rotate(3f, 0.5f, 0.41f);
        }
        canvas.restore();
    }

    private void drawTitle(Canvas canvas) {
        // Centred at (0.5, 0.61), below the pivot.
        drawScaledText(canvas, getTitle(), 0.49999997f, 0.61f, titlePaint);
    }

    private void drawOverlay(Canvas canvas) {

    }

    // Text is drawn at 1000x size on a 1/1000 scaled canvas to keep small font sizes accurate
    public static void drawScaledText(Canvas canvas, String text, float centerX, float centerY, Paint paint) {
        float oldSize = paint.getTextSize();
        canvas.save();
        final float scale = 1f / 1000f;
        canvas.scale(scale, scale);
        // For example, size 0.045 becomes 45, and centre (0.5, 0.28) becomes (500, 280) on the
        // scaled canvas.
        paint.setTextSize(oldSize * 1000f);
        canvas.drawText(text, centerX * 1000f, centerY * 1000f, paint);
        canvas.restore();
        // Puts back the original size, so the shared paint keeps its unit-space size for the next
        // call.
        paint.setTextSize(oldSize);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The flag set by requestRedraw defers the rebuild to drawing time.
        if(needsRedraw) {
            rebuildBackground();
            needsRedraw = false;
        }
        // Drawn in pixel space before the canvas is scaled, because the bitmap already matches the
        // view size.
        drawBackground(canvas);

        final float targetSize = getWidth();

        canvas.save();
        canvas.scale(targetSize, targetSize);

        drawCenterImage(canvas);

        drawOverlay(canvas);

        drawTitle(canvas);

        drawLatency(canvas);

        // Drawn last, so the needle sits over the centre image and the text.
        drawHand(canvas);

        canvas.restore();

        // Keeps animating from within onDraw; the invalidate in animateHand requests the next
        // frame.
        if (isAnimating()) {
            animateHand();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int measureSpecWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int measureSpecWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int measureSpecHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int measureSpecHeight = MeasureSpec.getSize(heightMeasureSpec);

        int width = resolveDimension(measureSpecWidthMode, measureSpecWidth);
        int height = resolveDimension(measureSpecHeightMode, measureSpecHeight);

        // The smaller side becomes the width; e.g. 1080 × 1920 gives 1080 × 702.
        int minSize = Math.min(width, height);

        // A height of 0.65 of the width fits the dial: the arc on bounds reaches its lowest point
        // at about 0.41 + 0.4 × sin 35° ≈ 0.64.
        setMeasuredDimension(minSize, (int)(minSize * 0.65));
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Expects the Bundle built by onSaveInstanceState, with the parent state nested under
        // "superState".
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("superState"));

        handInitialized = bundle.getBoolean("handInitialized");
        handPosition = bundle.getFloat("handPosition");
        handTarget = bundle.getFloat("handTarget");
        handVelocity = bundle.getFloat("handVelocity");
        handAcceleration = bundle.getFloat("handAcceleration");
        lastHandMoveTime = bundle.getLong("lastHandMoveTime");
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());

        bundle.putBoolean("handInitialized", handInitialized);
        bundle.putFloat("handPosition", handPosition);
        bundle.putFloat("handTarget", handTarget);
        bundle.putFloat("handVelocity", handVelocity);
        bundle.putFloat("handAcceleration", handAcceleration);
        bundle.putLong("lastHandMoveTime", lastHandMoveTime);

        return bundle;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.d(TAG, "Size changed to " + w + "x" + h);
        // Rebuilds the cached background at the new size; the per-frame scale in onDraw also
        // follows getWidth().
        rebuildBackground();
    }



    public void setAvgSpeed(float avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public void setAvgSpeedKbitPerSec(float avgSpeedKbitPerSec) {
        this.avgSpeed = avgSpeedKbitPerSec;
    }

    public void setElapsedTime(int elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public void setFaceColor(String faceColor) {
        this.faceColor = faceColor;
    }

    public void setLatency(String s) {
        this.latency = s;
    }

    public void setMeasureUnitType(String unitType) {
        this.measureUnitType = unitType;
    }

    public void setPrefDataRateUnit(int prefDataRateUnit) {
        this.prefDataRateUnit = prefDataRateUnit;
    }

    public void setPreferred_size(int preferred_size) {
        this.preferred_size = preferred_size;
    }

    public void setRouterSpeed(float routerSpeed) {
        this.routerSpeed = routerSpeed;
        // Tick labels are baked into the background bitmap, so a new router speed needs a rebuild.
        // The other setters only update fields read at the next onDraw.
        requestRedraw();
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public void setTitle(String s) {
        this.title = s;
    }

    public void setUdpReceviedDataString(String udpReceviedDataString) {
        this.udpReceivedData = udpReceviedDataString;
    }

    public float getAvgSpeed() {
        return avgSpeed;
    }

    /**
     * Returns 160, the top value drawn on the scale.
     */
    public int getDegree() {
        return 160;
    }


    public int getElapsedTime() {
        return elapsedTime;
    }

    public String getLatency() {
        return latency;
    }

    public int getPreferred_size() {
        return preferred_size;
    }

    public long getProcessedDataSizeInByte() {
        return processedDataSizeInByte;
    }

    public float getRouterSpeedInCurrentDataRateUnit() {
        return routerSpeed;
    }

    public String getStatusTitle() {
        return statusTitle;
    }

    public String getTitle() {
        return title;
    }

    public String getUdpReceviedDataString() {
        return udpReceivedData;
    }


    public void requestRedraw() {
        // Marks the cached background stale; the onDraw scheduled by invalidate rebuilds it before
        // drawing.
        needsRedraw = true;
        invalidate();
    }

    public void setProcessedDataSizeInByte(long processedDataSizeInByte) {
        this.processedDataSizeInByte = processedDataSizeInByte;
    }

    /**
     * Clears the test readings; currentSpeed, routerSpeed, title and status keep their values.
     */
    public void reset() {
        this.latency = "0";
        this.elapsedTime = 0;
        this.avgSpeed = 0f;
        this.processedDataSizeInByte = 0;
        this.udpReceivedData = "";
    }

    public void setStatus(String statusTitle, int statusColor) {
        this.statusTitle = statusTitle;
        // statusColor is read only when initStatusPaint builds statusPaint.
        this.statusColor = statusColor;
    }

}
