// Stands in for the OrangeSignal camera library (not served): only what CameraActivity calls.
package com.orangesignal.android.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Mark of the spot the camera focused on after a tap. Hidden until the first tap; while it shows,
 * the focus stays where it was set.
 */
public class CameraFocusRangeView extends View {

    /** Half the side of the mark, in dip. */
    private static final int HALF_SIDE_DIP = 36;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mHalfSide;
    private float mX;
    private float mY;

    public CameraFocusRangeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mHalfSide = HALF_SIDE_DIP * density;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2 * density);
        mPaint.setColor(Color.WHITE);
        setVisibility(GONE);
    }

    void showAt(float x, float y) {
        mX = x;
        mY = y;
        setVisibility(VISIBLE);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(mX - mHalfSide, mY - mHalfSide, mX + mHalfSide, mY + mHalfSide, mPaint);
    }
}
