/*
 * Draws a horizontal ruler of evenly spaced tick marks, each labelled with a number and an
 * apostrophe, counting up from minGraduationValue. Both the tick spacing and the label step come
 * from integer division over nbGraduation - 1 intervals, so nbGraduation must be at least 2. The
 * setters only store values and share the view's lock with onDraw.
 */
package com.selderex.mobibac2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class TrainingRuler extends View {

    private int graduationColor = Color.BLACK;
    /**
     * Counts ticks, not intervals: the default 6 gives 5 intervals.
     */
    private int nbGraduation = 6;
    private  int minGraduationValue = 0;
    private int maxGraduationValue = 6;
    private int textColor = Color.BLACK;
    /**
     * Passed to Paint.setTextSize, so it is in pixels.
     */
    private int textSize = 10;

    private Paint paint=new Paint();
    private Paint textPaint=new Paint();
    private Rect bounds=new Rect();

    public TrainingRuler(Context context) {
        super(context);
    }

    public TrainingRuler(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrainingRuler(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        paint.setColor(graduationColor);
        paint.setStrokeWidth(2);

        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        // Rebuilt on every draw, taking bold style from the default bold typeface and applying it
        // to the named family.
        Typeface tf=Typeface.create("Roboto", Typeface.DEFAULT_BOLD.getStyle());
        textPaint.setTypeface(tf);

        // element width
        int item_width=getWidth();

        // element height
        int item_height=getHeight();

        // calculate increments
        int increment = item_width/(nbGraduation-1);
        // Stays 0 when the maximum is 0, so every label then shows the minimum.
        int textGraduationIncrement = 0;

        // The label step truncates too: the default range 0 to 6 over 6 graduations gives 6/5 = 1,
        // so labels read 0' to 5', counting from the minimum.
        if(maxGraduationValue != 0)
            textGraduationIncrement = ((maxGraduationValue - minGraduationValue) / (nbGraduation - 1));

        // With a width of 503 and 6 graduations, increment is 100, so ticks sit at 0 to 500 and
        // the last 3 pixels stay empty.
        for(int i=0; i<nbGraduation; i++){

            String text = minGraduationValue + textGraduationIncrement * i + "'";
            textPaint.getTextBounds(text, 0, text.length(), bounds);

            // Subtracting centerX centres the label on its tick; the last label is then moved a
            // further half width left so it ends at the tick instead of running past the right
            // edge.
            float textX = (increment * i) - bounds.centerX();

            // if i==0 dont center else text will be out of the canvas
            if (i == 0)
                textX += bounds.centerX();
            else if (i == nbGraduation-1)
                textX -= bounds.centerX();

            // centerY is negative for text above the baseline, so this centres the text on a fifth
            // of the height: at height 50 with bounds from -8 to 0, textY is 10 + 4 = 14.
            float textY = item_height / 5 - bounds.centerY();

            if (textY < 0)
                textY = 0;


            canvas.drawText(text, textX,textY, textPaint);
            int correctionForStartPoint = 0;
            // The 2-pixel stroke is centred on its x, so at x 0 half of the first tick would fall
            // outside the view.
            if (i == 0)
                correctionForStartPoint = 2;
            // Ticks run from the vertical middle to the bottom, leaving the upper half to the
            // labels.
            canvas.drawLine((increment * i) + correctionForStartPoint,item_height/2,(increment * i) + correctionForStartPoint,item_height, paint);
        }
    }

    public int getGraduationColor() {
        return graduationColor;
    }

    public synchronized void setGraduationColor(int graduationColor) {
        this.graduationColor = graduationColor;
    }

    public int getNbGraduation() {
        return nbGraduation;
    }

    public synchronized void setNbGraduation(int nbGraduation) {
        this.nbGraduation = nbGraduation;
    }


    public int getMinGraduationValue() {
        return minGraduationValue;
    }

    public synchronized void setMinGraduationValue(int minGraduationValue) {
        this.minGraduationValue = minGraduationValue;
    }

    public int getMaxGraduationValue() {
        return maxGraduationValue;
    }

    public synchronized void setMaxGraduationValue(int maxGraduationValue) {
        this.maxGraduationValue = maxGraduationValue;
    }

    public int getTextColor() {
        return textColor;
    }

    public synchronized void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getTextSize() {
        return textSize;
    }

    public synchronized void setTextSize(int textSize) {
        this.textSize = textSize;
    }


}
