/*
 * Draws 27 index labels, A to Z then "#", in equal bands down the view's height, and turns touches
 * into letters. onTouchEvent maps the finger's y to a band index, stores it in selectIndex so
 * onDraw paints that label blue, and tells the listener; any other action clears the selection and
 * reports the end of the touch.
 */
package cn.gx189.esurfing.travel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The A to Z index bar beside a grouped list. Touching or dragging over it reports the letter under
 * the finger; lifting the finger reports the end of the touch.
 */
public class AssortView extends View {

	public interface OnTouchAssortListener {
		void onTouchAssortListener(String letter);

		void onTouchAssortUP();
	}

	private static final String[] ASSORT = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
			"M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private Paint paint = new Paint();
	/**
	 * -1 means no label is selected; otherwise an index into ASSORT.
	 */
	private int selectIndex = -1;
	private OnTouchAssortListener onTouchListener;

	public AssortView(Context context) {
		super(context);
	}

	public AssortView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AssortView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnTouchAssortListener(OnTouchAssortListener onTouchListener) {
		this.onTouchListener = onTouchListener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		int width = getWidth();
		float interval = (float) height / ASSORT.length;
		paint.setAntiAlias(true);
		// Text is 70% of a band high, with its baseline 20% of a band above the band's bottom: for
		// a 540 px view each band is 20 px, so "A" is drawn at y 16.
		paint.setTextSize(interval * 0.7f);
		for (int i = 0; i < ASSORT.length; i++) {
			paint.setColor(i == selectIndex ? Color.BLUE : Color.GRAY);
			float x = width / 2f - paint.measureText(ASSORT[i]) / 2;
			canvas.drawText(ASSORT[i], x, interval * (i + 1) - interval * 0.2f, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The y fraction times 27, truncated: y 100 of 540 gives 100/540*27 = 5, which is "F".
		int index = (int) (event.getY() / getHeight() * ASSORT.length);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Only a change of band redraws and reports, so dragging within one letter calls the
			// listener once; out-of-range indexes from a finger well past either end are ignored.
			if (index >= 0 && index < ASSORT.length && index != selectIndex) {
				selectIndex = index;
				invalidate();
				if (onTouchListener != null) {
					onTouchListener.onTouchAssortListener(ASSORT[index]);
				}
			}
			break;
		// ACTION_UP, ACTION_CANCEL and any other action all end the selection.
		default:
			selectIndex = -1;
			invalidate();
			if (onTouchListener != null) {
				onTouchListener.onTouchAssortUP();
			}
			break;
		}
		// Consuming ACTION_DOWN keeps the gesture's MOVE and UP events coming to this view.
		return true;
	}
}
