/*
 * Draws the view's image as a circle ringed by a coloured border with a drop shadow. On each draw
 * pass the current drawable becomes a bitmap, which is scaled to the canvas and painted through a
 * shader onto a circle that sits inside a slightly larger border circle. The circle's size comes
 * from mViewWidth, which onMeasure sets to the measured width minus the border on both sides, so a
 * measure pass must run before drawing produces a sized circle. Changing the border width or
 * colour triggers a redraw.
 */
package com.talmetec.tapclicks.custom_views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class CircleImageView extends AppCompatImageView
{
    /**
     * Last bitmap taken from the drawable; it is kept across draws when the drawable becomes null.
     */
    private Bitmap mImage;
    private BitmapShader mShader;
    private Paint mPaint;
    private Paint mPaintBorder;
    private int mViewWidth;
    /**
     * Border thickness in pixels, added around the inner circle on each side.
     */
    private int mBorderWidth = 3;

    public CircleImageView(final Context context)
    {
        super(context);
        this.setup();
    }

    public CircleImageView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        this.setup();
    }

    public CircleImageView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        this.setup();
    }

    private void setup()
    {
        this.mPaint = new Paint();
        this.mPaint.setAntiAlias(true);

        this.mPaintBorder = new Paint();
        this.setBorderColor(Color.GRAY);
        this.mPaintBorder.setAntiAlias(true);

        // Puts the view on a software layer so that the shadow set on the border paint below is
        // rendered around the border circle.
        this.setLayerType(LAYER_TYPE_SOFTWARE, this.mPaintBorder);
        this.mPaintBorder.setShadowLayer(4.0f, 0.0f, 2.0f, Color.BLACK);

    }

    /**
     * Only redraws; mViewWidth keeps the value from the last measure and is recomputed only when
     * onMeasure runs again.
     */
    public void setBorderWidth(final int borderWidth)
    {
        this.mBorderWidth = borderWidth;
        this.invalidate();
    }

    public void setBorderColor(final int borderColor)
    {
        if (this.mPaintBorder != null)
            this.mPaintBorder.setColor(borderColor);

        this.invalidate();
    }

    private void loadBitmap()
    {
        final Drawable drawable = this.getDrawable();
        // With no drawable, the last loaded bitmap is kept and drawn. Any other kind of drawable,
        // such as a vector or a colour, is drawn into a bitmap of the view's size.
        if (drawable instanceof BitmapDrawable)
            this.mImage = ((BitmapDrawable) drawable).getBitmap();
        else if (drawable != null && this.getWidth() > 0 && this.getHeight() > 0)
        {
            this.mImage = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, this.getWidth(), this.getHeight());
            drawable.draw(new Canvas(this.mImage));
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(final Canvas canvas)
    {
        this.loadBitmap();
        if (this.mImage != null)
        {
            // The bitmap is stretched to the canvas size, ignoring its aspect ratio, so shader
            // coordinates line up with view coordinates and the circle crops the stretched image.
            this.mShader = new BitmapShader(Bitmap.createScaledBitmap(this.mImage, canvas.getWidth(), canvas.getHeight(), false), BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
            this.mPaint.setShader(this.mShader);

            // Example: a view 100 pixels wide with border 3 gives mViewWidth 94 and circleCenter
            // 47, so both circles are centred at 50,50. The border circle has radius 46 and the
            // image circle radius 43, which leaves a 3-pixel ring of border colour.
            final int circleCenter = (this.mViewWidth / 2);

            // Drawn first so that the image circle covers all of it but the outer ring.
            canvas.drawCircle(this.mBorderWidth + circleCenter, this.mBorderWidth + circleCenter, this.mBorderWidth + circleCenter - 4.0f, this.mPaintBorder);
            // Draw Circle
            canvas.drawCircle(this.mBorderWidth + circleCenter, this.mBorderWidth + circleCenter, circleCenter - 4.0f, this.mPaint);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        final int width = this.measureWidth(widthMeasureSpec);
        final int height = this.measureHeight(heightMeasureSpec, widthMeasureSpec);

        // Inner width excludes the border on both sides and is what onDraw uses for the circle.
        this.mViewWidth = width - (this.mBorderWidth * 2);

        this.setMeasuredDimension(width, height);
    }

    private int measureWidth(final int measureSpec)
    {
        int result;
        final int specMode = MeasureSpec.getMode(measureSpec);
        final int specSize = MeasureSpec.getSize(measureSpec);


        // The given size is taken, exact or available; without one, the image's own width.
        result = specMode == MeasureSpec.UNSPECIFIED ? Math.max(0, this.getDrawable() == null ? 0 : this.getDrawable().getIntrinsicWidth()) : specSize;

        return result;
    }

    private int measureHeight(final int measureSpecHeight, final int measureSpecWidth)
    {
        int result;
        final int specMode = MeasureSpec.getMode(measureSpecHeight);
        final int specSize = MeasureSpec.getSize(measureSpecHeight);

        result = specMode == MeasureSpec.UNSPECIFIED ? Math.max(0, this.getDrawable() == null ? 0 : this.getDrawable().getIntrinsicHeight()) : specSize;

        // Height always gets 2 extra pixels beyond the spec or the image's height.
        return (result + 2);
    }
}
