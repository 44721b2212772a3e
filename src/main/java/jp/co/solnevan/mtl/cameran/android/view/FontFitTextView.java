/*
 * Text view that shrinks its font size until the text fits the width inside its padding, starting
 * each time from the size it was built with and stopping at 6px.
 */
package jp.co.solnevan.mtl.cameran.android.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text size until the text fits its width.
 */
public class FontFitTextView extends TextView {

	private static final float MIN_TEXT_SIZE = 6f;

	/**
	 * Taken once at construction, so text that gets shorter can grow back to this size.
	 */
	private final float mMaxTextSize;
	private final Paint mTestPaint = new Paint();

	public FontFitTextView(Context context) {
		super(context);
		mMaxTextSize = getTextSize();
	}

	private void refitText(String text, int viewWidth) {
		int width = viewWidth - getPaddingLeft() - getPaddingRight();
		if (width <= 0) {
			return;
		}
		float size = mMaxTextSize;
		mTestPaint.set(getPaint());
		mTestPaint.setTextSize(size);
		// Steps down 1px at a time, e.g. 20, 19, 18, and so on, until the measured text fits or
		// the size reaches MIN_TEXT_SIZE.
		while (size > MIN_TEXT_SIZE && mTestPaint.measureText(text) > width) {
			size -= 1f;
			mTestPaint.setTextSize(size);
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw) {
			refitText(getText().toString(), w);
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		// Before layout getWidth() is 0, so refitText returns early; onSizeChanged fits the text
		// once the width is known.
		refitText(text.toString(), getWidth());
	}
}
