/*
 * Full-width main menu popup with create-channel, make-session and menu-image entries that all
 * report taps to one listener supplied by the caller. The constructor inflates the layout, wires
 * that listener, and configures the window as focusable with a translucent background and its own
 * enter animation style. A touch listener on the root view dismisses the popup when a finger is
 * lifted above the top of image_menu, so tapping the dimmed area closes it.
 */
package cn.gx189.esurfing.travel.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import cn.gx189.esurfing.travel.R;

public class MenuPopupwindow extends PopupWindow {

	private View mView;
	private Context mContext;
	private LinearLayout ll_create_channel;
	private LinearLayout ll_make_session;
	private ImageView image_menu;

	public MenuPopupwindow(Context context, View.OnClickListener itemsOnClick) {
		this.mContext = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);// 利用layoutInflater获得View
		mView = inflater.inflate(R.layout.main_menu_popupwindow, null);

		ll_create_channel = (LinearLayout) mView.findViewById(R.id.ll_create_channel);
		ll_make_session = (LinearLayout) mView.findViewById(R.id.ll_make_session);
		image_menu = (ImageView) mView.findViewById(R.id.image_menu);

		// One listener for all three views, so the caller must switch on view id; the popup does
		// not dismiss itself on these taps.
		ll_create_channel.setOnClickListener(itemsOnClick);
		ll_make_session.setOnClickListener(itemsOnClick);
		image_menu.setOnClickListener(itemsOnClick);

		// 设置弹出窗体的View
		this.setContentView(mView);
		// 设置弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		// 设置弹出窗体动画效果
		this.setAnimationStyle(R.anim.main_menu_enter);
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);
		// mView事件监听
		mView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				// The dismiss boundary is image_menu's top, measured in its parent's coordinates,
				// while y is relative to mView. Example: image_menu top at 700px, a lift at y=300
				// dismisses, one at y=750 does not.
				int height = mView.findViewById(R.id.image_menu).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Returning true for ACTION_DOWN as well is what lets ACTION_UP reach this
				// listener, and it keeps the touch from passing to views under the popup.
				return true;
			}
		});

	}

}
