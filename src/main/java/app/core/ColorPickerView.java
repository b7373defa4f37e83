/*
 * A view that edits a color as hue, saturation, value and alpha. It draws a saturation/value
 * square, a vertical hue bar on the right and an optional alpha bar along the bottom.
 * onSizeChanged lays out the rectangles that onDraw paints into and that the touch mapping methods
 * read, so layout has to happen before drawing or input. A touch picks a control from the point
 * where the press began and maps later positions into that control's range, while trackball moves
 * nudge whichever control was last touched. Each change sends the combined ARGB color to the
 * listener and invalidates the view.
 */
package app.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
    /**
     * A 26-byte table that decodeClassName turns into the class name used for the reflective calls
     * on the context.
     */
    private static final byte[] encodedName = {
        71, 11, 51, 34, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29,
        52, 7, 14, -7, 27, 4
    };
    private Paint satValPaint;
    private Paint indicatorPaint;
    private Paint huePaint;
    private Paint sliderTrackerPaint;
    private Paint alphaPaint;
    private RectF contentRect;
    private RectF hueRect;
    private RectF alphaRect;
    private RectF satValRect;
    /**
     * Where the current press began: set on ACTION_DOWN, cleared on ACTION_UP, and used by
     * handleTouch to pick which control a drag changes.
     */
    private Point touchPoint;
    private ColorPickerCallbacks.OnColorChangedListener listener;
    private LinearGradient hueShader;
    private LinearGradient saturationGradient;
    private LinearGradient valueGradient;
    private LinearGradient alphaShader;
    /**
     * Background behind the alpha bar so transparency shows through; it is created only when a
     * layout runs with the alpha slider shown.
     */
    private CheckerboardDrawable checkerDrawable;
    /**
     * These five sizes are in dp. The constructor multiplies them by the display density once, so
     * they hold pixels afterwards.
     */
    private float sliderWidth = 30.f; 
    private float alphaSpacing = 20.f; 
    private float spacing = 10.f;
    private float indicatorRadius = 5.f;
    private float indicatorPadding = 2.f;
    /**
     * Display density read in the constructor; it stays 1 until then.
     */
    private float density = 1.f;
    /**
     * Current alpha in 0..255. hue, saturation and value hold the color in HSV, with hue in 0..360
     * and the other two in 0..1.
     */
    private int alpha = 255;
    private float hue = 360.f;
    private float saturation = 0.f;
    private float value = 0.f;
    private String alphaSliderText = ""; 
    private int sliderTrackerColor = 0xff1c1c1c;
    private Paint borderPaint;
    private Paint textPaint;
    private int borderColor = 0xff6e6e6e;
    private boolean showAlphaSlider = false;
    /**
     * Control last chosen by handleTouch: 0 is the saturation/value square, 1 the hue bar and 2
     * the alpha bar; onTrackballEvent reads it.
     */
    private int touchTarget = 0;
    public ColorPickerView(Context context) throws Throwable {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) throws Throwable {
        this(context, attrs, 0);
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyle) throws Throwable {
    	super(context, attrs, defStyle);

        Context ctx = getContext();
        Resources resources;
        try {
            // Resources come from invoking getResources on the view's context through the class
            // that decodeClassName names; a failed invocation has its cause rethrown.
            resources = (Resources) Class.forName(decodeClassName()).getMethod("getResources", null).invoke(ctx, null);
        } catch (Throwable e) {
            throw e.getCause();
        }

        this.density = resources.getDisplayMetrics().density;

        // Converts the dp sizes to pixels. padding is the largest of indicator radius, indicator
        // padding and 1dp, times 1.5, which leaves room around the content for the indicator drawn
        // at the square's edges; with density 1 that is max(5, 2, 1) * 1.5 = 7.5 px.
        this.indicatorRadius *= this.density;
        this.indicatorPadding *= this.density;
        this.sliderWidth *= this.density;
        this.alphaSpacing *= this.density;
        this.spacing *= this.density;
        this.padding = Math.max(Math.max(this.indicatorRadius, this.indicatorPadding), 1.f * this.density) * 1.5f;

        this.touchPoint = null;
        this.satValPaint = new Paint();
        this.indicatorPaint = new Paint();
        this.huePaint = new Paint();
        this.sliderTrackerPaint = new Paint();
        this.alphaPaint = new Paint();
        this.textPaint = new Paint();
        this.borderPaint = new Paint();

        this.indicatorPaint.setStyle(Paint.Style.STROKE);
        this.indicatorPaint.setStrokeWidth(2.f * this.density);
        this.indicatorPaint.setAntiAlias(true);

        this.sliderTrackerPaint.setColor(this.sliderTrackerColor);
        this.sliderTrackerPaint.setStyle(Paint.Style.STROKE);
        this.sliderTrackerPaint.setStrokeWidth(2.f * this.density);
        this.sliderTrackerPaint.setAntiAlias(true);

        this.textPaint.setColor(0xff1c1c1c);
        this.textPaint.setTextSize(14.f * this.density);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setFakeBoldText(true);

        // Focus is needed for the view to receive trackball events.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Returns 361 fully saturated colors, filled from the end: index 360 gets hue 0 and index 0
     * gets hue 360. The top-to-bottom gradient in onDraw therefore runs from hue 360 at the top to
     * hue 0 at the bottom, which matches yToHue.
     */
    private static int[] buildHueColorArray() {
        int hue = 0;
        int[] hues = new int[360 + 1];

        for (int i = hues.length - 1; i >= 0; i--, hue++) {
            hues[i] = Color.HSVToColor(new float[] { hue, 1.f, 1.f });
        }

        return hues;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // contentRect is created in onSizeChanged. A zero or negative size left after padding
        // means there is nothing to draw.
        boolean valid = (this.contentRect.width() > 0) && (this.contentRect.height() > 0);

        if (!valid) {
            return;
        }

        RectF rect = this.satValRect;

        this.borderPaint.setColor(this.borderColor);
        // Fills from contentRect's corner to one pixel past the square. satValRect is inset by one
        // pixel, so once the square is drawn over it this fill shows as a one-pixel border.
        canvas.drawRect(this.contentRect.left, this.contentRect.top, rect.right + 1.f, rect.bottom + 1.f, this.borderPaint);

        // The value gradient depends only on satValRect, so it is built once per size. The saturation
        // gradient ends at the current hue and is rebuilt on every draw.
        if (this.valueGradient == null) {
            this.valueGradient = new LinearGradient(rect.left, rect.top, rect.left, rect.bottom, 0xffffffff, 0xff000000, Shader.TileMode.CLAMP);
        }

        int rgb = Color.HSVToColor(new float[] { this.hue, 1.f, 1.f });

        this.saturationGradient = new LinearGradient(rect.left, rect.top, rect.right, rect.top, 0xffffffff, rgb, Shader.TileMode.CLAMP);

        // Multiplying the white-to-black vertical gradient by the white-to-hue horizontal gradient
        // gives every saturation/value pair for the current hue.
        ComposeShader compose = new ComposeShader(this.valueGradient, this.saturationGradient, PorterDuff.Mode.MULTIPLY);

        this.satValPaint.setShader(compose);

        canvas.drawRect(rect, this.satValPaint);

        float x = this.saturation;
        float y = this.value;

        rect = this.satValRect;
        float height = rect.height();
        float width = rect.width();
        Point pt = new Point();

        // Saturation maps left to right and value maps bottom to top. For example, on a 200 px
        // square, saturation 0.25 and value 0.75 put the centre 50 px from the left and 50 px from
        // the top.
        pt.x = (int) (x * width + rect.left);
        pt.y = (int) ((1.f - y) * height + rect.top);

        this.indicatorPaint.setColor(0xFF000000);
        canvas.drawCircle(pt.x, pt.y, this.indicatorRadius - 1.f * this.density, this.indicatorPaint);
        this.indicatorPaint.setColor(0xFFdddddd);
        canvas.drawCircle(pt.x, pt.y, this.indicatorRadius, this.indicatorPaint);

        rect = this.hueRect;
        this.borderPaint.setColor(this.borderColor);
        canvas.drawRect(rect.left - 1, rect.top - 1, rect.right + 1, rect.bottom + 1, this.borderPaint);

        // The hue gradient depends only on hueRect, so it is built once and is dropped again in
        // onSizeChanged or setAlphaSliderVisible.
        if (this.hueShader == null) {
            this.hueShader = new LinearGradient(rect.left, rect.top, rect.left, rect.bottom, ColorPickerView.buildHueColorArray(), null, Shader.TileMode.CLAMP);
            this.huePaint.setShader(this.hueShader);
        }

        canvas.drawRect(rect, this.huePaint);

        float rectHeight = 4.f * this.density;
        float hue = this.hue;

        rect = this.hueRect;
        height = rect.height();

        Point huePoint = new Point();
        // Hue 360 sits at the top and hue 0 at the bottom; for example, height 200 and hue 90 give
        // y = 200 - 50 = 150 below the top. The tracker is a 4dp-tall bar that sticks out by
        // indicatorPadding on both sides.
        huePoint.y = (int) (height - (hue * height / 360.f) + rect.top);
        huePoint.x = (int) rect.left;

        RectF hueTracker = new RectF();
        hueTracker.left = rect.left - this.indicatorPadding;
        hueTracker.right = rect.right + this.indicatorPadding;
        hueTracker.top = huePoint.y - (rectHeight / 2);
        hueTracker.bottom = huePoint.y + (rectHeight / 2);

        canvas.drawRoundRect(hueTracker, 2, 2, this.sliderTrackerPaint);

        // The alpha bar needs alphaRect and checkerDrawable, and both exist only after a layout
        // with the slider shown.
        if ((this.showAlphaSlider) && (this.alphaRect != null) && (this.checkerDrawable != null)) {
            rect = this.alphaRect;

            this.borderPaint.setColor(this.borderColor);
            canvas.drawRect(rect.left - 1, rect.top - 1, rect.right + 1, rect.bottom + 1, this.borderPaint);

            this.checkerDrawable.draw(canvas);

            float[] hsv = new float[] { this.hue, this.saturation, this.value };
            int col = Color.HSVToColor(hsv);
            // The gradient runs from the current color at full alpha on the left to the same color
            // at alpha 0 on the right, drawn over the checkerboard.
            int acol = Color.HSVToColor(0, hsv);

            this.alphaShader = new LinearGradient(rect.left, rect.top, rect.right, rect.top, col, acol, Shader.TileMode.CLAMP);

            this.alphaPaint.setShader(this.alphaShader);

            canvas.drawRect(rect, this.alphaPaint);

            if ((this.alphaSliderText != null) && (this.alphaSliderText != "")) {
                // drawText places the baseline at the given y, so the 4dp offset lowers the text
                // relative to the bar's centre line.
                canvas.drawText(this.alphaSliderText, rect.centerX(), rect.centerY() + 4 * this.density, this.textPaint);
            }

            float alphaHeight = 4.f * this.density;

            float alpha = this.alpha;

            rect = this.alphaRect;
            width = rect.width();

            Point alphaPoint = new Point();

            // Alpha 255 sits at the left edge and alpha 0 at the right, mirroring xToAlpha. For
            // example, width 200 and alpha 128 give 200 - 100.39, about 99.6 px from the left,
            // which the int cast truncates.
            alphaPoint.x = (int) (width - (alpha * width / 255.f) + rect.left);
            alphaPoint.y = (int) rect.top;

            RectF alphaTracker = new RectF();
            alphaTracker.left = alphaPoint.x - (alphaHeight / 2);
            alphaTracker.right = alphaPoint.x + (alphaHeight / 2);
            alphaTracker.top = rect.top - this.indicatorPadding;
            alphaTracker.bottom = rect.bottom + this.indicatorPadding;

            canvas.drawRoundRect(alphaTracker, 2, 2, this.sliderTrackerPaint);
        }
    }

    /**
     * Clamps the point into satValRect and maps it to {saturation, value} in 0..1, with value
     * rising towards the top. For example, on a 200 px square, x 50 px in and y 150 px down give
     * {0.25, 0.25}. Points outside clamp to the nearest edge.
     */
    private float[] pointToSaturationValue(float x, float y) {
        RectF rect = this.satValRect;
        float[] result = new float[2];
        float width = rect.width();
        float height = rect.height();

        if (x < rect.left) {
            x = 0.f;
        } else if (x > rect.right) {
            x = width;
        } else {
            x = x - rect.left;
        }

        if (y < rect.top) {
            y = 0.f;
        } else if (y > rect.bottom) {
            y = height;
        } else {
            y = y - rect.top;
        }

        result[0] = 1 / width * x;
        result[1] = 1 - (1 / height * y);

        return result;
    }

    /**
     * Clamps y into hueRect and maps the top to 360 and the bottom to 0; for example, height 200
     * and y 50 px below the top give 360 - 90 = 270.
     */
    private float yToHue(float y) {
        RectF rect = this.hueRect;
        float height = rect.height();


        if (y < rect.top) {
            y = 0.f;
        } else if (y > rect.bottom) {
            y = height;
        } else {
            y = y - rect.top;
        }

        return 360.f - (y * 360.f / height);
    }

    /**
     * Clamps x into alphaRect and maps the left edge to 255 and the right edge to 0 using integer
     * arithmetic; for example, width 200 and x 50 px in give 255 - 12750 / 200 = 255 - 63 = 192.
     */
    private int xToAlpha(int x) {
        RectF rect = this.alphaRect;
        int width = (int) rect.width();

        if (x < rect.left) {
            x = 0;
        } else if (x > rect.right) {
            x = width;
        } else {
            x = x - (int) rect.left;
        }

        return 0xff - (x * 0xff / width);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        // Trackball coordinates are relative movements, so each case nudges the control chosen by
        // the last touch instead of mapping a position. Only ACTION_MOVE changes anything.
        float x = event.getX();
        float y = event.getY();

        boolean update = false;

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            switch (this.touchTarget) {
                case 0:
                    // A trackball step of 1.0 changes saturation or value by 0.02, and both are
                    // clamped to 0..1.
                    float sat = this.saturation + x / 50.f;
                    float val = this.value - y / 50.f;

                    if (sat < 0) {
                        sat = 0;
                    } else if (sat > 1) {
                        sat = 1;
                    }

                    if (val < 0) {
                        val = 0;
                    } else if (val > 1) {
                        val = 1;
                    }

                    this.saturation = sat;
                    this.value = val;

                    update = true;

                    break;
                case 1:
                    // Hue falls by 10 per unit of downward movement and is clamped to 0..360.
                    float hue = this.hue - (10 * y);

                    if (hue < 0) {
                        hue = 0;
                    } else if (hue > 360) {
                        hue = 360;
                    }

                    this.hue = hue;

                    update = true;

                    break;
                case 2:
                	// Ignored while the alpha bar is hidden or not laid out yet.
                	boolean valid = (this.showAlphaSlider) && (this.alphaRect != null);

                	if (! valid) {
                        break;
                    }

                    // Movement to the right lowers alpha, matching the bar, whose right edge is 0;
                    // the result is clamped to 0..255.
                    int alpha = (int) (this.alpha - x*10);

                    if (alpha < 0) {
                        alpha = 0;
                    } else if (alpha > 255) {
                        alpha = 255;
                    }

                    this.alpha = alpha;

                    update = true;
            }

        }

        // Any change sends the combined ARGB color to the listener and redraws; unhandled events
        // fall through to View's default handling.
        if (update) {
            if (this.listener != null) {
            	this.listener.onColorChanged(Color.HSVToColor(this.alpha, new float[] { this.hue, this.saturation, this.value }));
            }

            invalidate();
            return true;
        }

        return super.onTrackballEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean update = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                // ACTION_DOWN records where the press began. ACTION_UP clears it first, so
                // handleTouch then returns false and the release itself changes nothing.
                this.touchPoint = event.getAction() == MotionEvent.ACTION_UP ? null : new Point((int) event.getX(), (int) event.getY());
                update = handleTouch(event);

                break;
            case MotionEvent.ACTION_MOVE:
                // Moves reuse the press point from ACTION_DOWN to decide the control, so a drag
                // that leaves its control keeps editing it with clamped values.
                update = handleTouch(event);

                break;
        }

        if (update) {
            if (this.listener != null) {
            	this.listener.onColorChanged(Color.HSVToColor(this.alpha, new float[] { this.hue, this.saturation, this.value }));
            }

            invalidate();
            return true;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Chooses the control from the press point, not the current point, checking the hue bar, then
     * the square, then the alpha bar, and stores the choice in touchTarget for trackball use.
     * Returns false when no press is active or when it began outside all three controls.
     */
    private boolean handleTouch(MotionEvent event) {
        if (this.touchPoint == null) {
        	return false;
        }

        boolean update = false;
        int startX = this.touchPoint.x;
        int startY = this.touchPoint.y;

        if (this.hueRect.contains(startX, startY)) {
            this.touchTarget = 1;
            this.hue = yToHue(event.getY());

            update = true;
        } else if (this.satValRect.contains(startX, startY)) {
            this.touchTarget = 0;

            float[] result = pointToSaturationValue(event.getX(), event.getY());

            this.saturation = result[0];
            this.value = result[1];

            update = true;
        } else if ((this.showAlphaSlider) && (this.alphaRect != null) && (this.alphaRect.contains(startX, startY))) {
            this.touchTarget = 2;
            this.alpha = xToAlpha((int) event.getX());

            update = true;
        }

        return update;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthAllowed = MeasureSpec.getSize(widthMeasureSpec);
        int heightAllowed = MeasureSpec.getSize(heightMeasureSpec);

        // Modes other than AT_MOST and EXACTLY fall back to a 200dp square plus the hue slider and
        // its spacing; with density 1 the width becomes 200 + 30 + 10 = 240.
        if ((widthMode != MeasureSpec.AT_MOST) && (widthMode != MeasureSpec.EXACTLY)) {
            widthAllowed = (int) (200.f * this.density);

            // The alpha slider space is added and taken off again, so the width does not grow with it.
            if (this.showAlphaSlider) {
            	widthAllowed += this.spacing + this.alphaSpacing;
            }

            if (this.showAlphaSlider) {
            	widthAllowed -= this.spacing + this.alphaSpacing;
            }

            widthAllowed = (int) (widthAllowed + this.sliderWidth + this.spacing);
        }

        if ((heightMode != MeasureSpec.AT_MOST) && (heightMode != MeasureSpec.EXACTLY)) {
            heightAllowed = (int) (200.f * this.density);

            // With the alpha bar, the default height also gets the alpha band: 200 + 10 + 20 = 230
            // at density 1.
            if (this.showAlphaSlider) {
            	heightAllowed += this.spacing + this.alphaSpacing;
            }
        }

        int width;
        int height;

        if (this.showAlphaSlider) {
            // With the alpha bar, the width is derived from the height (230 - 20 + 30 = 240 in the
            // default case). When that is too wide, the width is capped and the height is derived
            // from it instead.
            width = (int) (heightAllowed - this.alphaSpacing + this.sliderWidth);

            if (width > widthAllowed) {
                width = widthAllowed;
                height = (int) (widthAllowed - this.sliderWidth + this.alphaSpacing);
            } else {
                height = heightAllowed;
            }
        } else {
            // Without the alpha bar, the height follows the width (240 - 10 - 30 = 200 by
            // default). If that does not fit, or if the view's tag is "landscape", the width is
            // derived from the allowed height instead.
            height = (int) (widthAllowed - this.spacing - this.sliderWidth);

            if ((height > heightAllowed) || ("landscape".equals(this.getTag()))) {
                height = heightAllowed;
                width = (int) (heightAllowed + this.spacing + this.sliderWidth);
            } else {
                width = widthAllowed;
            }
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Rebuilds every rectangle for the new size; onDraw and the touch mapping methods read
        // them, and none of them exist before the first call.
        this.contentRect = new RectF();
        this.contentRect.left = this.padding + getPaddingLeft();
        this.contentRect.right = (w - this.padding - getPaddingRight());
        this.contentRect.top = this.padding + getPaddingTop();
        this.contentRect.bottom = (h - this.padding - getPaddingBottom());

        RectF rect = this.contentRect;

        // The square's side is the content height minus the 1px insets, minus the alpha band when
        // it is shown. For example, at density 1 a content height of 215 gives 213, or 183 with
        // the alpha bar.
        float squareSide = rect.height() - 2.f;

        if (this.showAlphaSlider) {
            squareSide -= this.spacing + this.alphaSpacing;
        }

        this.satValRect = new RectF(rect.left + 1.f, rect.top + 1.f, rect.left + 1.f + squareSide, rect.top + 1.f + squareSide);
        // Dropped so that onDraw rebuilds the value gradient for the new square.
        this.valueGradient = null;

        rect = this.contentRect;
        // The hue bar takes sliderWidth at the right edge, inset by 1px, and stops above the alpha
        // band when that band is shown.
        this.hueRect = new RectF(rect.right - this.sliderWidth + 1.f, rect.top + 1.f, rect.right - 1.f, rect.bottom - 1.f - (this.showAlphaSlider ? this.spacing + this.alphaSpacing : 0.f));
        this.hueShader = null;

        if (this.showAlphaSlider) {
            rect = this.contentRect;
            // The alpha bar spans the full content width in the bottom alphaSpacing band, inset by
            // 1px; its checkerboard uses 5dp squares and rounded bounds.
            this.alphaRect = new RectF(rect.left + 1.f, rect.bottom - this.alphaSpacing + 1.f, rect.right - 1.f, rect.bottom - 1.f);

            checkerDrawable = new CheckerboardDrawable((int) (5.f * this.density));

            this.checkerDrawable.setBounds(Math.round(this.alphaRect.left), Math.round(this.alphaRect.top), Math.round(this.alphaRect.right), Math.round(this.alphaRect.bottom));
        }
    }
    /**
     * Inset in pixels on every side of the content, set once in the constructor.
     */
    float padding;
	public void setOnColorChangedListener(ColorPickerCallbacks.OnColorChangedListener listener) {
        this.listener = listener;
    }

    public void setBorderColor(int color) {
        this.borderColor = color;

        invalidate();
    }

    public void setColor(int color) {
        // Does not notify the listener; the two-argument form with callback true does.
        setColor(color, false);
    }

    public void setColor(int color, boolean callback) {
        int alpha = Color.alpha(color);
        int red = Color.red(color);
        int blue = Color.blue(color);
        int green = Color.green(color);

        float[] hsv = new float[3];

        // RGBToHSV yields hue in 0..360 and saturation and value in 0..1, the same ranges the view
        // stores; alpha is kept separately.
        Color.RGBToHSV(red, green, blue, hsv);

        this.alpha = alpha;
        this.hue = hsv[0];
        this.saturation = hsv[1];
        this.value = hsv[2];

        if ((callback) && (this.listener != null)) {
        	this.listener.onColorChanged(Color.HSVToColor(this.alpha, new float[] { this.hue, this.saturation, this.value }));
        }

        invalidate();
    }

    public void setAlphaSliderVisible(boolean visible) {
        // Acts only on a change. Clearing the shaders and requesting layout measures the view
        // again with or without the alpha band, and the gradients are rebuilt on the next draw.
        if (this.showAlphaSlider != visible) {
        	this.showAlphaSlider = visible;

            this.valueGradient = null;
            this.saturationGradient = null;
            this.hueShader = null;
            this.alphaShader = null;

            requestLayout();
        }
    }

    public void setSliderTrackerColor(int color) {
        this.sliderTrackerColor = color;

        this.sliderTrackerPaint.setColor(this.sliderTrackerColor);

        invalidate();
    }

    public void setAlphaSliderText(int resId) throws Throwable {
        Context context = getContext();
        String text;
        try {
            Object[] args = {resId};
            // Looks up the string by invoking getString on the context through the class that
            // decodeClassName names; a failed invocation has its cause rethrown.
            text = (String) Class.forName(decodeClassName()).getMethod("getString", int.class).invoke(context, args);
        } catch (Throwable e) {
            throw e.getCause();
        }
        setAlphaSliderText(text);
    }

    public void setAlphaSliderText(String text) {
    	// The text is drawn only while the alpha bar is shown and the string is non-null.
    	this.alphaSliderText = text;

        invalidate();
    }

    /**
     * Builds a 23-character name. The key starts at 97, and each following character adds
     * encodedName[index] - 8, reading from index 4 onward; String(byte[], int) turns each byte
     * into one character with high byte 0.
     */
    private static String decodeClassName() {
        byte[] bs = encodedName;
        int i = 0;
        int index = 3;
        int key = 97;
        byte[] bArr = new byte[23];
        if (bs == null) {
            key = 22 + 97 - 8;
        }
        while (true) {
            index++;
            bArr[i] = (byte) key;
            if (i == 22) {
                return new String(bArr, 0);
            }
            i++;
            key = key + bs[index] - 8;
        }
    }
}
