package calvizo.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import calvizo.core.util.DisplayUtil;

/**
 * Slide switch drawn as a rounded track with a knob that is sliderWidth wide. Checked puts the
 * knob on the left over a grey track, unchecked on the right over a blue one (the app's callers
 * use checked for "off"). A tap toggles it and the knob slides over.
 */
public class SlideButton extends CompoundButton {

    private static final int DEFAULT_SLIDER_WIDTH_DIP = 40;
    private static final int TRACK_COLOR_CHECKED = 0xFFB0B0B0;
    private static final int TRACK_COLOR_UNCHECKED = 0xFF3A8FD8;
    private static final int KNOB_COLOR = 0xFFFFFFFF;
    private static final float SLIDE_STEP = 0.25f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private int mSliderWidth;
    // knob position, 0 = left, 1 = right; negative until first placed
    private float mKnobPos = -1f;

    public SlideButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSliderWidth = DisplayUtil.dipToPx(context, DEFAULT_SLIDER_WIDTH_DIP);
        setClickable(true);
    }

    public void setSliderWidth(int sliderWidth) {
        mSliderWidth = sliderWidth;
        requestLayout();
        invalidate();
    }

    /**
     * With animate false the knob jumps to its place instead of sliding.
     */
    public void setChecked(boolean checked, boolean animate) {
        setChecked(checked);
        if (!animate) {
            mKnobPos = knobTarget();
        }
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        invalidate();
    }

    private float knobTarget() {
        return isChecked() ? 0f : 1f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = mSliderWidth * 2 + getPaddingLeft() + getPaddingRight();
        int height = mSliderWidth * 3 / 4 + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float target = knobTarget();
        if (mKnobPos < 0f) {
            mKnobPos = target;
        } else if (mKnobPos != target) {
            mKnobPos = (mKnobPos < target) ? Math.min(target, mKnobPos + SLIDE_STEP) : Math.max(target, mKnobPos - SLIDE_STEP);
            postInvalidateOnAnimation();
        }

        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        float radius = (bottom - top) / 2f;

        mPaint.setColor(isChecked() ? TRACK_COLOR_CHECKED : TRACK_COLOR_UNCHECKED);
        mRect.set(left, top, right, bottom);
        canvas.drawRoundRect(mRect, radius, radius, mPaint);

        float knobWidth = Math.min(mSliderWidth, right - left);
        float knobLeft = left + mKnobPos * (right - left - knobWidth);
        float inset = Math.max(1f, radius / 8f);
        mPaint.setColor(KNOB_COLOR);
        mRect.set(knobLeft + inset, top + inset, knobLeft + knobWidth - inset, bottom - inset);
        canvas.drawRoundRect(mRect, radius - inset, radius - inset, mPaint);
    }
}
