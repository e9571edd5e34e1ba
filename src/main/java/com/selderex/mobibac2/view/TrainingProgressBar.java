/*
 * Draws a progress bar with round markers placed at the running totals of a list of values, scaled
 * so that markerMaxValue spans the full width. onDraw reads markersValues directly, so the list
 * and maximum must be set before the view is first drawn; the drawing and the setters share the
 * view's lock.
 */
package com.selderex.mobibac2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import java.util.List;

public class TrainingProgressBar extends ProgressBar {

    private int markerColor = Color.BLACK;
    private int markerMaxValue;
    private List<Integer> markersValues;
    /**
     * Reused on every draw; only its colour is set.
     */
    private Paint paint=new Paint();


    public TrainingProgressBar(Context context) {
        super(context);
    }

    public TrainingProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrainingProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setColor(markerColor);

        // element width
        int item_width=getWidth();

        // element height
        int item_height=getHeight();

        // cumulated value of the previous markers
        float value=0;
        // The last value gets no marker: for values 2, 3, 5 with maximum 10 on a 200-pixel bar,
        // circles sit at x 40 and 100, while the final total would fall at the end, 200.
        for(int i=0; i<markersValues.size()-1; i++){
            Integer markerValue=markersValues.get(i);

            // calculate the marker's x position
            float markerX=(value+markerValue)*item_width/markerMaxValue;
            // Centred vertically with a radius of a quarter of the height, so each circle is half
            // as tall as the bar.
            canvas.drawCircle(markerX, item_height * 1.0f / 2.0f,  item_height * 1.0f / 4.0f, paint);

            // add value for next marker
            value+=markerValue;
        }
    }

    public int getMarkerColor() {
        return markerColor;
    }

    public synchronized void setMarkerColor(int markerColor) {
        this.markerColor = markerColor;
    }

    public int getMarkerMaxValue() {
        return markerMaxValue;
    }

    public synchronized void setMarkerMaxValue(int markerMaxValue) {
        this.markerMaxValue = markerMaxValue;
    }

    public List<Integer> getMarkersValues() {
        return markersValues;
    }

    public synchronized void setMarkersValues(List<Integer> markersValues) {
        this.markersValues = markersValues;
    }

}
