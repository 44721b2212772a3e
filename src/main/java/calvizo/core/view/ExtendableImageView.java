/*
 * Measures the view at the width it is offered and takes the height from the drawable's aspect
 * ratio; in every other case ImageView's own measuring is used.
 */
package calvizo.core.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose height extends to keep the image's aspect ratio at the width it is given.
 */
public class ExtendableImageView extends ImageView {

    public ExtendableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        // Both intrinsic sizes must be positive, since the width is a divisor, and the width mode
        // must not be UNSPECIFIED.
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0
                && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Integer division truncates: a 400x300 image at width 1080 gives 1080 * 300 / 400 =
            // 810. The height ignores heightMeasureSpec.
            int height = width * d.getIntrinsicHeight() / d.getIntrinsicWidth();
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
