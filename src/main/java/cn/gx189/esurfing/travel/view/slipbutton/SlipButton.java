/*
 * Toggle switch drawn by hand: a pill-shaped track, green when on and grey when off, with a white
 * round knob drawn once into a 28 dp bitmap. A finger lift calls performClick, which flips the
 * state, redraws and tells the listener. setCheckStatus only changes the state and redraws,
 * without telling the listener.
 */
package cn.gx189.esurfing.travel.view.slipbutton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * An on/off switch: a track with a round knob that sits right when on and left when off. A tap
 * flips it and tells the OnChangedListener; setCheckStatus sets it without telling.
 */
public class SlipButton extends View {

	private boolean checked = false;
	private OnChangedListener onChangedListener;
	private Bitmap slipButton;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SlipButton(Context context) {
		this(context, null);
	}

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		int size = (int) (28 * context.getResources().getDisplayMetrics().density);
		slipButton = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		knobPaint.setColor(Color.WHITE);
		new Canvas(slipButton).drawCircle(size / 2f, size / 2f, size / 2f - 1, knobPaint);
		setClickable(true);
	}

	/**
	 * The knob bitmap; its width sizes the switch.
	 */
	public Bitmap getSlipButton() {
		return slipButton;
	}

	public void setCheckStatus(boolean checked) {
		this.checked = checked;
		invalidate();
	}

	public void SetOnChangedListener(OnChangedListener listener) {
		this.onChangedListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With a 28 dp knob at density 2 (56 px), the switch asks for 112 x 60 px: twice the
		// knob's width, and 4 px taller than the knob.
		setMeasuredDimension(resolveSize(slipButton.getWidth() * 2, widthMeasureSpec),
				resolveSize(slipButton.getHeight() + 4, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = getWidth();
		float h = getHeight();
		paint.setColor(checked ? Color.rgb(76, 175, 80) : Color.rgb(189, 189, 189));
		canvas.drawRoundRect(new RectF(0, 0, w, h), h / 2, h / 2, paint);
		// The knob sits 2 px inside the track's left edge when off and 2 px inside its right edge
		// when on.
		float left = checked ? w - slipButton.getWidth() - 2 : 2;
		canvas.drawBitmap(slipButton, left, (h - slipButton.getHeight()) / 2, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		// Any touch that ends with a lift flips the switch, whether or not the finger moved.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			performClick();
		}
		return true;
	}

	@Override
	public boolean performClick() {
		// The state is flipped before the click listeners run, so they see the new value.
		checked = !checked;
		invalidate();
		super.performClick();
		if (onChangedListener != null) {
			onChangedListener.OnChanged(checked);
		}
		return true;
	}
}
