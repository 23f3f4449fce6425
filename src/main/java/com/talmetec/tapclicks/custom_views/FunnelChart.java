/*
 * Draws a funnel. Each data entry with a non-zero value gets one coloured horizontal band, and the
 * bands are stacked top to bottom inside a 50-pixel inset. Two white shapes are then drawn over
 * the left and right edges, narrowing the bands into a funnel outline. All bands have the same
 * height, whatever their values. setData stores the list and triggers a redraw; until it is
 * called, only the white shapes are drawn.
 */
package com.talmetec.tapclicks.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.List;

public class FunnelChart extends View
{

    List<ChartData> data;

    public FunnelChart(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onDraw(final Canvas canvas)
    {
        final int height = this.getHeight() - 50;
        final int width = this.getWidth() - 50;
        final Path path = new Path();
        final RectF rect = new RectF(50, 50, width, height);
        int sum = 0;

        final Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        if (this.data != null)
        {
            // Counting the non-zero entries first gives the divisor. The second loop only divides
            // when such an entry exists, so sum is never zero there.
            for (int i = 0; i < this.data.size(); i++)
            {
                if (this.data.get(i).getPyramid_value() != 0)
                {
                    sum++;
                }
            }
            int h = 50;

            for (int i = 0; i < this.data.size(); i++)
            {
                if (this.data.get(i).getPyramid_value() != 0)
                {
                    paint.setColor(this.data.get(i).getColor());

                    // Example: a view 450 pixels tall gives height 400; with four non-zero entries
                    // each band is 100 tall, spanning 50-150, 150-250, 250-350 and 350-450.
                    final Rect r = new Rect(50, h, width, (h + (height / sum)));
                    canvas.drawRect(r, paint);
                    h = h + (height / sum);
                }
            }
        }


        //The Pyramid


        path.reset();


        // Left mask: from the top-left inset corner diagonally to a quarter of the width at
        // mid-height, straight down, then back along the bottom; filling closes it back to the
        // start.
        path.moveTo(50, 50);
        path.lineTo((width / 4) + 25, 50 + height / 2);
        path.lineTo((width / 4) + 25, 50 + height);
        path.lineTo(50, 50 + height);

        // Right mask, mirroring the left one from the right edge.
        path.moveTo(width, 50);
        path.lineTo(width - (width / 4) + 25, 50 + height / 2);
        path.lineTo(width - (width / 4) + 25, 50 + height);
        path.lineTo(width, 50 + height);


        path.close();


        paint.setColor(Color.WHITE);
        canvas.save();
        canvas.clipPath(path);
        canvas.drawPath(path, paint);
        canvas.restore();


    }

    private int getTotal()
    {
        int sum = 0;
        Log.e("data string", "" + this.data.size());
        for (int i = 0; i < this.data.size(); i++)
        {

            sum = sum + this.data.get(i).getPyramid_value();
        }
        Log.e("data string", "" + sum);

        return sum;
    }

    public void setData(final List<ChartData> data)
    {
        this.data = data;
        this.invalidate();
    }



}
