package cn.gx189.esurfing.travel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

/**
 * A side panel: its first child is the handle, the children after it are the content, which shows
 * while the panel is open and is hidden while it is closed.
 */
public class Panel extends LinearLayout {

	public Panel(Context context) {
		super(context);
	}

	public Panel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Panel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Opens or closes the panel; with animate the content slides in from or out to the side.
	 */
	public void setOpen(boolean open, boolean animate) {
		for (int i = 1; i < getChildCount(); i++) {
			View content = getChildAt(i);
			content.setVisibility(open ? View.VISIBLE : View.GONE);
			if (animate) {
				Animation animation = open
						? new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0, 0, 0, 0, 0)
						: new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, 0, 0, 0, 0);
				animation.setDuration(300);
				content.startAnimation(animation);
			}
		}
	}
}
