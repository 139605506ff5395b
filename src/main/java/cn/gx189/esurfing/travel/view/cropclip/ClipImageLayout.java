/*
 * Crop view for a picked photo: an ImageView drawn through a matrix, under a shade with a square
 * hole whose side is the view's shorter edge minus 20 dp of padding on each side. setBitmap and
 * each size change fit the photo so it covers the hole and is centred. Touches then pan or
 * pinch-zoom by changing the same matrix, and clip() redraws the bitmap through that matrix into a
 * bitmap of the hole's size. The placed flag keeps the user's moves from being undone until the
 * view's size changes.
 */
package cn.gx189.esurfing.travel.view.cropclip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Shows a photo under a square frame centred in the view. One finger moves the photo, two fingers
 * zoom it; clip() cuts out what lies inside the frame.
 */
public class ClipImageLayout extends RelativeLayout {

	private final ImageView imageView;
	private final Matrix matrix = new Matrix();
	private final Paint borderPaint = new Paint();
	private final Paint shadePaint = new Paint();
	private final ScaleGestureDetector scaleDetector;
	private final int horizontalPadding;
	private Bitmap bitmap;
	private boolean placed = false;
	private float lastX, lastY;

	public ClipImageLayout(Context context) {
		this(context, null);
	}

	public ClipImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		horizontalPadding = (int) (20 * context.getResources().getDisplayMetrics().density);
		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		borderPaint.setColor(Color.WHITE);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
		shadePaint.setColor(0x99000000);
		setWillNotDraw(false);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(),
						detector.getFocusY());
				imageView.setImageMatrix(matrix);
				return true;
			}
		});
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		imageView.setImageBitmap(bitmap);
		placed = false;
		placeImage();
	}

	/**
	 * The part of the photo inside the frame, as a square bitmap of the frame's size.
	 */
	public Bitmap clip() {
		placeImage();
		int side = frameSide();
		Bitmap out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawColor(Color.BLACK);
		if (bitmap != null) {
			// Shifting by the frame's corner puts the frame's top left at the output's origin, so
			// only what lay inside the frame lands in the bitmap; any part of the frame the photo
			// does not cover stays black.
			canvas.translate(-frameLeft(), -frameTop());
			canvas.drawBitmap(bitmap, matrix, null);
		}
		return out;
	}

	private int frameSide() {
		// For example, a 1080 x 1600 view at density 3 has 60 px padding, so the side is 1080 -
		// 120 = 960, the left edge 60 and the top (1600 - 960) / 2 = 320; a view that is too small
		// still gives a side of at least 1.
		return Math.max(1, Math.min(getWidth(), getHeight()) - 2 * horizontalPadding);
	}

	private int frameLeft() {
		return (getWidth() - frameSide()) / 2;
	}

	private int frameTop() {
		return (getHeight() - frameSide()) / 2;
	}

	/**
	 * Scales the photo to cover the frame and centres it, once the view has its size.
	 */
	private void placeImage() {
		// Until the view has been laid out its size is 0, so fitting waits for onLayout.
		if (placed || bitmap == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		float side = frameSide();
		// The larger ratio makes the photo fill the frame in both directions: a 2000 x 1000 photo
		// in a 960 frame gets max(0.48, 0.96) = 0.96 and becomes 1920 x 960.
		float scale = Math.max(side / bitmap.getWidth(), side / bitmap.getHeight());
		matrix.reset();
		matrix.postScale(scale, scale);
		matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2,
				(getHeight() - bitmap.getHeight() * scale) / 2);
		imageView.setImageMatrix(matrix);
		placed = true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			placed = false;
		}
		placeImage();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int side = frameSide();
		int left = frameLeft();
		int top = frameTop();
		canvas.drawRect(0, 0, getWidth(), top, shadePaint);
		canvas.drawRect(0, top + side, getWidth(), getHeight(), shadePaint);
		canvas.drawRect(0, top, left, top + side, shadePaint);
		canvas.drawRect(left + side, top, getWidth(), top + side, shadePaint);
		canvas.drawRect(left, top, left + side, top + side, borderPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// While the detector is scaling, a move is not also taken as a pan.
			if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				imageView.setImageMatrix(matrix);
			}
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// When a finger lifts, the last point moves to a finger that stays down, so the next
			// move does not jump the photo by the distance between the fingers.
			int index = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(index);
			lastY = event.getY(index);
			break;
		}
		return true;
	}
}
