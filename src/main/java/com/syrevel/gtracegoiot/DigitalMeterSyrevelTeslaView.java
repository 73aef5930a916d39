/*
 * Draws a square gauge with a speed scale on the right half and an RPM scale on the left half,
 * each made of short arc segments over a track of the same segments, plus tick labels and centered
 * numeric readouts. Scale ends, colors and text sizes come from XML attributes in the constructor,
 * which then builds the Paint and Path objects. onMeasure fixes the center, onSizeChanged derives
 * the radius and arc bounds from it, and onDraw paints tracks, lit arcs, labels and text in that
 * order. setReadings stores new values and redraws, while enable and disable switch between live
 * colors and a grayed look.
 */
package com.syrevel.gtracegoiot;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class DigitalMeterSyrevelTeslaView extends View {

    private static final String TAG = DigitalMeterSyrevelTeslaView.class.getSimpleName();

    private boolean enabled = true;

    private float centerX;
    private float centerY;

    /**
     * Scale ends of the two gauges; both are divisors in the arc and tick math, so they are
     * expected to be positive.
     */
    private float max_Speed = 0;
    private float current_Speed = 0;
    /**
     * A reading strictly above this value draws in red; a reading equal to it keeps the normal
     * color.
     */
    private double warnSpeed = 0;

    private float max_RPM = 0;
    private float current_RPM = 0;
    private double warnRPM = 0;

    private float halfSize;
    private float quarterSize;
    private float radius;
    private float textRadius;

    private Paint speedArcPaint;
    private Paint speedTrackPaint;
    private Paint rpmArcPaint;
    private Paint rpmTrackPaint;
    private Paint speedTickPaint;
    private Paint rpmTickPaint;
    private Paint speedTextPaint;
    private Paint unitTextPaint;
    private Paint rpmTextPaint;

    private Path speedArcPath;
    private Path speedTrackPath;
    private Path rpmArcPath;
    private Path rpmTrackPath;

    /**
     * Both rectangles are set to the same square around the center in onSizeChanged, so the two
     * scales share one radius.
     */
    final RectF speedBounds = new RectF(0, 0, 0, 0);
    final RectF rpmBounds = new RectF(0, 0, 0, 0);

    /**
     * Segment counts of the two scales: each step is 179 degrees divided by the count, so 16 gives
     * about 11.19 degrees and 21 about 8.52.
     */
    private int rpmTickCount = 16;
    private int speedTickCount  = 21;

    private int speedColor = Color.parseColor("#FFA500");

    private int speedTrackColor = Color.parseColor("#666666");


    private int rpmColor = Color.parseColor("#33CCFF");

    private int rpmTrackColor = Color.parseColor("#666666"); // GRAY

    private int textColor = Color.parseColor("#FFFFFF");

    private int speedTextColor = Color.parseColor("#FFA500");

    private int rpmTextColor = Color.parseColor("#33CCFF");

    private int unitTextColor = Color.parseColor("#FFA500");

    private float tickTextSize = HexCodec.dpToPx(12);
    private float speedTextSize = HexCodec.dpToPx(42);
    private float unitTextSize = HexCodec.dpToPx(26);

    private float rpmTextSize = HexCodec.dpToPx(12);


    public DigitalMeterSyrevelTeslaView(Context context) {
        this(context, null);
    }

    public DigitalMeterSyrevelTeslaView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The indices 0 to 15 read below must follow the attribute order of
        // DigitalMeterStyleable.DigitalMeterSyrevelTeslaView. The defaults 210 and 8000 apply when
        // no attribute sets them, as for a view built from code.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                DigitalMeterStyleable.DigitalMeterSyrevelTeslaView, 0, 0);

        try {

            max_Speed = typedArray.getFloat(0, 210F);
            current_Speed = typedArray.getFloat(1, 0F);
            max_RPM = typedArray.getFloat(2, 8000F);
            current_RPM = typedArray.getFloat(3, 0F);

            speedColor = typedArray.getColor(4, speedColor);
            speedTrackColor = typedArray.getColor(5, speedTrackColor);

            rpmColor = typedArray.getColor(6, rpmColor);
            rpmTrackColor = typedArray.getColor(7, rpmTrackColor);

            textColor = typedArray.getColor(8, textColor);

            tickTextSize = typedArray.getDimension(9, tickTextSize);
            speedTextSize = typedArray.getDimension(10, speedTextSize);
            speedTextColor = typedArray.getColor(11, speedTextColor);

            unitTextColor = typedArray.getColor(13, unitTextColor);
            unitTextSize = typedArray.getDimension(12, unitTextSize);

            rpmTextSize = typedArray.getDimension(14, rpmTextSize);

            rpmTextColor = typedArray.getColor(15, rpmTextColor);

        } finally {
            typedArray.recycle();
        }

        // Paints are built only after the attributes are read, so they pick up the configured
        // colors and sizes; later color changes come from the draw methods, enable and disable.
        initPaints();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width;
        final int height;

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Used only when the parent sets no limit, and it is in raw pixels.
        final int desiredSize = 300;

        width = resolveMeasure(widthMode, widthSize, desiredSize);
        height = resolveMeasure(heightMode, heightSize, desiredSize);

        // The view is always square on the smaller side; the center uses integer division, so a
        // 301 px side gives a center of 150.
        final int minSize = Math.min(width, height);

        centerX = minSize / 2;
        centerY = minSize / 2;

        setMeasuredDimension(minSize, minSize);
    }

    private int resolveMeasure(int measureSpecMode, int measureSpecSize,
                               int desired) {
        final int result;
        switch (measureSpecMode) {
            case MeasureSpec.AT_MOST:
            case MeasureSpec.EXACTLY:
                result = measureSpecSize;
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                result = desired;
        }
        return result;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        final int available = Math.min(w, h);

        halfSize = available / 2f;
        quarterSize = available / 4f;
        // The arc radius is the side divided by 2.9, so a 300 px side gives about 103.4 px and
        // leaves about 47 px between the arc centerline and the edge for the stroke and the
        // labels.
        textRadius = (float) (available / 2.9);

        radius = textRadius;

        // Relies on centerX and centerY from onMeasure, which runs before the size change.
        speedBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        rpmBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

    }

    @Override
    public void onDraw(Canvas canvas) {
        // Tracks come first so that the lit segments, drawn at the same angles, cover their track
        // segments exactly; labels and readouts go on top.
        drawSpeedTrack(canvas);
        drawRpmTrack(canvas);
        drawSpeedArc(canvas);
        drawRpmArc(canvas);
        drawSpeedTicks(canvas);
        drawRpmTicks(canvas);
        drawReadouts(canvas);
    }

    private void drawSpeedTrack(Canvas canvas) {

        // Canvas angles grow clockwise from three o'clock, so stepping down from -278 (just right
        // of six o'clock) to -449 (about twelve o'clock) walks counterclockwise up the right side.
        // Each segment sweeps two thirds of the step, about 5.68 of 8.52 degrees, leaving gaps,
        // and the loop adds 21 segments, the last one starting near -448.5.
        float degreesOffset = 179F / speedTickCount;
        float arcSweepAngle = degreesOffset / 1.5F;
        float startAngle = -278F;
        float lastAngle = -449F;

        speedTrackPath.reset();

        while (startAngle >= lastAngle) {
            speedTrackPath.addArc(speedBounds, startAngle, arcSweepAngle);
            startAngle -= degreesOffset;
        }

        canvas.drawPath(speedTrackPath, speedTrackPaint);
    }

    private void drawRpmTrack(Canvas canvas) {

        // Starts at -268, just left of six o'clock, and steps clockwise up the left side to -97;
        // with a step of about 11.19 degrees and a sweep of about 7.46, it adds 16 segments, the
        // last one starting near -100.2.
        float degreesOffset = 179F / rpmTickCount;
        float arcSweepAngle = degreesOffset / 1.5F;
        float startAngle = -268F;
        float lastAngle = -97F;

        rpmTrackPath.reset();

        while (startAngle <= lastAngle) {
            rpmTrackPath.addArc(rpmBounds, startAngle, arcSweepAngle);
            startAngle += degreesOffset;
        }

        canvas.drawPath(rpmTrackPath, rpmTrackPaint);
    }

    private void initPaints() {

        float px = HexCodec.dpToPx(1);

        speedTrackPaint = new Paint();
        // Track and arc strokes are 20 times dpToPx(1) wide. A shadow radius of zero, used for
        // every paint here, draws no shadow; only drawReadouts sets a visible shadow, in the warn
        // state.
        speedTrackPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        speedTrackPaint.setColor(speedTrackColor);
        speedTrackPaint.setStrokeWidth(20.0F * px);
        speedTrackPaint.setShadowLayer(0, 0, 0, speedTrackColor);
        speedTrackPaint.setAntiAlias(true);

        speedArcPaint = new Paint();
        speedArcPaint.setStyle(Paint.Style.STROKE);
        speedArcPaint.setColor(speedColor);
        speedArcPaint.setStrokeWidth(20.0F * px);
        speedArcPaint.setShadowLayer(0, 0, 0, speedColor);
        speedArcPaint.setAntiAlias(true);

        speedTickPaint = new Paint();
        speedTickPaint.setStrokeWidth(2);
        speedTickPaint.setTextSize(tickTextSize);
        speedTickPaint.setColor(textColor);
        speedTickPaint.setShadowLayer(0, 0, 0, textColor);
        speedTickPaint.setAntiAlias(true);

        rpmTrackPaint = new Paint();
        rpmTrackPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        rpmTrackPaint.setColor(rpmTrackColor);
        rpmTrackPaint.setStrokeWidth(20.0F * px);
        rpmTrackPaint.setShadowLayer(0, 0, 0, rpmTrackColor);
        rpmTrackPaint.setAntiAlias(true);

        rpmArcPaint = new Paint();
        rpmArcPaint.setStyle(Paint.Style.STROKE);
        rpmArcPaint.setColor(rpmColor);
        rpmArcPaint.setStrokeWidth(20.0F * px);
        rpmArcPaint.setShadowLayer(0, 0, 0, rpmColor);
        rpmArcPaint.setAntiAlias(true);

        rpmTickPaint = new Paint();
        rpmTickPaint.setTextSize(tickTextSize);
        rpmTickPaint.setColor(textColor);
        rpmTickPaint.setStrokeWidth(2);
        rpmTickPaint.setShadowLayer(0, 0, 0, textColor);
        rpmTickPaint.setAntiAlias(true);

        speedTextPaint = new Paint();
        speedTextPaint.setColor(speedTextColor);
        speedTextPaint.setTextSize(speedTextSize);
        speedTextPaint.setTypeface(Typeface.SANS_SERIF);
        speedTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        speedTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        speedTextPaint.setShadowLayer(0, 0, 0, speedTextColor);
        speedTextPaint.setAntiAlias(true);

        unitTextPaint = new Paint();
        unitTextPaint.setColor(unitTextColor);
        unitTextPaint.setTextSize(unitTextSize);
        unitTextPaint.setTypeface(Typeface.SANS_SERIF);
        unitTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        unitTextPaint.setShadowLayer(0, 0, 0, unitTextColor);
        unitTextPaint.setAntiAlias(true);

        rpmTextPaint = new Paint();
        rpmTextPaint.setColor(rpmTextColor);
        rpmTextPaint.setTextSize(rpmTextSize);
        rpmTextPaint.setTypeface(Typeface.SANS_SERIF);
        rpmTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        rpmTextPaint.setShadowLayer(0, 0, 0, rpmTextColor);
        rpmTextPaint.setAntiAlias(true);

        speedArcPath = new Path();
        speedTrackPath = new Path();
        rpmArcPath = new Path();
        rpmTrackPath = new Path();

    }

    private void drawSpeedArc(Canvas canvas) {

        float speed = this.current_Speed;
        // clamp to the scale maximum without changing the stored reading
        float angleFactor = (speed > this.max_Speed ? this.max_Speed : speed) / this.max_Speed;
        // Maps the clamped fraction onto 175 degrees counterclockwise from -278. A fraction of 0.5
        // gives -365.5, and the loop then adds segments at -278, -286.5 and onward while still
        // above it, 11 in all; zero speed adds none and full scale adds all 21.
        float angle = angleFactor * -175F - 278F;
        float degreesOffset = 179F / speedTickCount;
        float arcSweepAngle = degreesOffset / 1.5F;
        float startAngle = -278F;
        float lastAngle = angle;

        speedArcPath.reset();

        // When disabled, the paint keeps the track color set by disable, so the lit segments blend
        // into the track.
        if (this.enabled) {
            if (warnSpeed > 0 && this.current_Speed > warnSpeed) {
                speedArcPaint.setColor(Color.RED);
            }
            else {
                speedArcPaint.setColor(speedColor);
            }
        }

        while (startAngle > lastAngle) {
			speedArcPath.addArc(speedBounds, startAngle, arcSweepAngle);
			startAngle -= degreesOffset;
        }

        canvas.drawPath(speedArcPath, speedArcPaint);
    }


    private void drawRpmArc(Canvas canvas) {

        float rpm = this.current_RPM;
        // clamp to the scale maximum without changing the stored reading
        float angleFactor = (rpm > this.max_RPM ? this.max_RPM : rpm) / this.max_RPM;
        // Maps the fraction onto 171 degrees clockwise from -268; 4000 of 8000 RPM gives -182.5,
        // so segments are added at -268, -256.8 and onward while below it, 8 in all.
        float angle = angleFactor * 171F - 268F;
        float degreesOffset = 179F / rpmTickCount;
        float arcSweepAngle = degreesOffset / 1.5F;
        float startAngle = -268F;
        float lastAngle = angle;

        rpmArcPath.reset();

        if (this.enabled) {
            if (warnRPM > 0 && this.current_RPM > warnRPM) {
                rpmArcPaint.setColor(Color.RED);
            }
            else {
                rpmArcPaint.setColor(rpmColor);
            }
        }

        while (startAngle < lastAngle) {
            rpmArcPath.addArc(rpmBounds, startAngle, arcSweepAngle);
            startAngle += degreesOffset;
        }

        canvas.drawPath(rpmArcPath, rpmArcPaint);
    }

    private void drawSpeedTicks(Canvas canvas) {

        // Degrees for each 30 km/h label across a 180 degree half circle: with a 210 maximum,
        // about 25.71.
        double step = 30.0 / max_Speed * 180.0F;
        double next = 0;

        float strokeWidth = speedTrackPaint.getStrokeWidth();
        float dlt = HexCodec.dpToPx(1) + strokeWidth;

        // Labels run from -270 at the bottom to -450 at the top. The int cast below truncates
        // toward zero, so with a 210 maximum the angles go -270, -295, -320 and on down to -445,
        // and eight labels from 0 to 210 are drawn.
        int startAngle = -270;
        int lastAngle = -450;

        while (startAngle >= lastAngle) {

            String text = String.format("%.0f", next);

            // A label is lit when its value is at or below the current speed, so at 75 km/h the
            // labels 0, 30 and 60 are lit; a label above the speed, or any label while disabled,
            // takes the track color.
            if (this.enabled && next <= this.current_Speed) {
                if (warnSpeed > 0 && this.current_Speed > warnSpeed) {
                    speedTickPaint.setColor(Color.RED);
                }
                else {
                    speedTickPaint.setColor(speedColor);
                }
            }
            else {
                speedTickPaint.setColor(speedTrackColor);
            }

            Rect textBounds = new Rect();
            speedTickPaint.getTextBounds(text, 0, text.length(), textBounds);
            float textWidth = textBounds.width();
            float textHeight = textBounds.height();

            canvas.save();

            // Adding 90 turns the canvas angle into one measured clockwise from twelve o'clock, so
            // sin gives the x offset and minus cos gives the y offset: -270 becomes -180, which
            // places the label straight below the center.
            double sa = (startAngle + 90);

            // The label radius adds the track stroke width and dpToPx(1) so labels sit outside the
            // arc. Shifting by a fraction of the text bounds roughly centers the glyphs on that
            // point, since drawText takes the left edge and the baseline.
            canvas.drawText(text, (float) (centerX - textWidth / 2.5 + (radius + dlt) * Math.sin((Math.toRadians(sa)))),
                    (float) (centerY + textHeight / 2.5 - Math.cos(Math.toRadians(sa)) * (radius + dlt)), speedTickPaint);

            canvas.restore();

            next += 30.0;

            startAngle = (int) (startAngle - step);
        }
    }

    private void drawRpmTicks(Canvas canvas) {

        double next = 1000;

        // Degrees for each 1000 RPM across 180: with an 8000 maximum, 22.5. Starting one step in
        // and stopping one step before -90 leaves out both 0 and the maximum, so with 8000 the
        // angles run from -247.5 to -112.5 and labels 1 to 7 are drawn.
        float rpmDegreesOffset = (1000/max_RPM) * 180 ;
        float startAngle = -270F + rpmDegreesOffset;

        float strokeWidth = rpmTrackPaint.getStrokeWidth();
        float py = HexCodec.dpToPx(1) + strokeWidth;

        while (startAngle <= -90F - rpmDegreesOffset) {
            // Labels show thousands, so 3000 prints as 3.
            String text = String.format("%.0f", next/1000);

            if (this.enabled && next <= this.current_RPM) {
                if (warnRPM > 0 && this.current_RPM > warnRPM) {
                    rpmTickPaint.setColor(Color.RED);
                }
                else {
                    rpmTickPaint.setColor(rpmColor);
                }
            }
            else {
                rpmTickPaint.setColor(rpmTrackColor);
            }

            Rect textBounds = new Rect();
            rpmTickPaint.getTextBounds(text, 0, text.length(), textBounds);
            float textWidth = textBounds.width();
            float textHeight = textBounds.height();

            canvas.save();
            double sa = (90F + startAngle);

            canvas.drawText(text, (float) (centerX - textWidth / 2.5 + (radius + py) * Math.sin((Math.toRadians(sa)))),
                    (float) (centerY + textHeight / 2.5 - Math.cos(Math.toRadians(sa)) * (radius + py)), rpmTickPaint);

            canvas.restore();
            startAngle += (rpmDegreesOffset);
            next = next + 1000F;
        }
    }

    private void drawReadouts(Canvas canvas) {

        Path textPath = new Path();
        // The readouts truncate, so 87.9 shows as 87. They are not clamped, so a speed above the
        // scale maximum still prints in full.
        String numberString = String.format("%d", (int) this.current_Speed);
        String numberStringRPM = String.format("%d", (int) this.current_RPM);

        numberStringRPM = numberStringRPM + " RPM";

        float px = HexCodec.dpToPx(1);

        // When disabled, the readout paints keep the gray set by disable.
        if (this.enabled) {
            if (warnSpeed > 0 && this.current_Speed > warnSpeed) {
                speedTextPaint.setColor(Color.RED);
                speedTextPaint.setShadowLayer(1.0F * px, 0, 0, Color.BLACK);
                unitTextPaint.setColor(Color.RED);
                unitTextPaint.setShadowLayer(1.0F * px, 0, 0, Color.BLACK);
            } else {
                speedTextPaint.setColor(speedTextColor);
                speedTextPaint.setShadowLayer(0, 0, 0, speedTextColor);
                unitTextPaint.setColor(unitTextColor);
                unitTextPaint.setShadowLayer(0, 0, 0, unitTextColor);
            }
            if (warnRPM > 0 && this.current_RPM > warnRPM) {
                rpmTextPaint.setColor(Color.RED);
                rpmTextPaint.setShadowLayer(1.0F * px, 0, 0, Color.BLACK);
            } else {
                rpmTextPaint.setColor(rpmTextColor);
                rpmTextPaint.setShadowLayer(0, 0, 0, rpmTextColor);
            }
        }

        float hAlign0 = (float) HexCodec.dpToPx(4);


        Rect textBounds1 = new Rect();
        speedTextPaint.getTextBounds(numberString, 0, numberString.length(), textBounds1);
        float textWidth1 = textBounds1.width();
        float textHeight1 = textBounds1.height();

        Rect textBounds2 = new Rect();
        String unitText = "km/h";

        unitTextPaint.getTextBounds(unitText, 0, unitText.length(), textBounds2);
        float textWidth2 = textBounds2.width();
        float textHeight2 = textBounds2.height();

        Rect textBounds3 = new Rect();
        rpmTextPaint.getTextBounds(numberStringRPM, 0, numberStringRPM.length(), textBounds3);
        float textWidth3 = textBounds3.width();
        float textHeight3 = textBounds3.height();

        float py2 = hAlign0; float py = hAlign0;

        float currentTextSize =  speedTextPaint.getTextSize();
        float textScaleX = speedTextPaint.getTextScaleX();
        float numberLength = numberString.length();

        // All three lines are centered horizontally. The speed baseline sits hAlign0 below the
        // center, the unit line is one unit-text height plus hAlign0 further down, and the RPM
        // line sits below that by its own height plus twice hAlign0.
        canvas.drawText(numberString, (float) (centerX - textWidth1 / 2.0F), py2 + centerY, speedTextPaint );
        canvas.drawText(unitText, (float) (centerX - textWidth2 / 2.0F), py + centerY + textHeight2 + hAlign0, unitTextPaint);
        canvas.drawText(numberStringRPM, (float) (centerX - textWidth3 / 2.0F), py2 + centerY + textHeight2 + hAlign0 + textHeight3 + 2 * hAlign0, rpmTextPaint );

    }

    public void enable() {
        if (!this.enabled) {
            this.enabled = true;

            // Restores the base colors; if a reading is over its threshold, the next draw sets the
            // warn red again.
            speedArcPaint.setColor(speedColor);
            rpmArcPaint.setColor(rpmColor);
            speedTextPaint.setColor(speedTextColor);
            unitTextPaint.setColor(unitTextColor);
            rpmTextPaint.setColor(rpmTextColor);

            invalidate();
        }
    }

    /**
     * warnSpeed and warnRPM are warn thresholds, not scale maxima, and zero or less disables the red
     * state. The scale ends stay as read from the attributes.
     */
    public void setReadings(float speed, double warnSpeed, float rpm, double warnRPM) {
        // Values are stored as given; clamping to the scale ends happens only when the arcs are
        // drawn.
        current_Speed = speed;
        this.warnSpeed = warnSpeed;
        current_RPM = rpm;
        this.warnRPM = warnRPM;
        invalidate();
    }

    public void disable() {
        if (this.enabled) {
            this.enabled = false;

            // The arcs take their track colors so they merge into the track, and all readout text
            // turns the same gray as the default track.
            speedArcPaint.setColor(speedTrackColor);
            rpmArcPaint.setColor(rpmTrackColor);
            speedTextPaint.setColor(Color.parseColor("#666666"));
            unitTextPaint.setColor(Color.parseColor("#666666"));
            rpmTextPaint.setColor(Color.parseColor("#666666"));
            invalidate();
        }
    }

    public float getCurrentRPM() { return this.current_RPM ; }

    public float getCurrentSpeed() { return this.current_Speed ; }

}
