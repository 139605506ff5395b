/*
 * Full-width popup that shows a menu button plus four animated item buttons for photo, picture,
 * text and video, and reports every tap on them to one listener supplied by the caller. The
 * constructor inflates the layout, adjusts a few margins in dip, starts each item's animation,
 * wires the listener, then configures the window as focusable with a translucent background. A
 * touch listener on the root view dismisses the popup when a finger is lifted above the top of
 * rl_menu, so tapping the dimmed area closes it. Nothing is public beyond the constructor; the
 * caller shows it with the usual PopupWindow methods.
 */
package cn.gx189.esurfing.travel.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import cn.com.altalix.android.utils.Px2Dip;
import cn.gx189.esurfing.travel.R;

public class ChannelMenuPopupwindow extends PopupWindow {

	private View mView;
	private Context mContext;
	private ImageView iv_menu;
	private ImageView iv_photo;
	private ImageView iv_picture;
	private ImageView iv_text;
	private ImageView iv_video;

	public ChannelMenuPopupwindow(Context context, final View.OnClickListener itemsOnClick) {
		this.mContext = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);// 利用layoutInflater获得View
		mView = inflater.inflate(R.layout.activity_channel_menu_popupwindow, null);

		iv_menu = (ImageView) mView.findViewById(R.id.iv_menu);
		iv_photo = (ImageView) mView.findViewById(R.id.iv_photo);
		iv_picture = (ImageView) mView.findViewById(R.id.iv_picture);
		iv_text = (ImageView) mView.findViewById(R.id.iv_text);
		iv_video = (ImageView) mView.findViewById(R.id.iv_video);

		// Margins are given in dip and converted to pixels for the current screen density, so the
		// 10dp gap looks the same on every density. The cast assumes these views sit inside a
		// RelativeLayout in the inflated layout.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv_menu.getLayoutParams();
		params.setMargins(0, 0, Px2Dip.dip2px(mContext, 10), Px2Dip.dip2px(mContext, 10));
		iv_menu.setLayoutParams(params);

		RelativeLayout.LayoutParams paramss = (RelativeLayout.LayoutParams) iv_video.getLayoutParams();
		paramss.setMargins(0, 0, 0, Px2Dip.dip2px(mContext, 10));
		iv_video.setLayoutParams(paramss);

		RelativeLayout.LayoutParams text_params = (RelativeLayout.LayoutParams) iv_text.getLayoutParams();
		text_params.setMargins(0, 0, Px2Dip.dip2px(mContext, 10), 0);
		iv_text.setLayoutParams(text_params);

		// Each item gets its own animation resource so the four buttons can move along different
		// paths; they are started right away in the constructor.
		Animation picture_anim = AnimationUtils.loadAnimation(context, R.anim.sat_item_picture_anim_click);
		Animation photo_anim = AnimationUtils.loadAnimation(context, R.anim.sat_item_photo_anim_click);
		Animation video_anim = AnimationUtils.loadAnimation(context, R.anim.sat_item_video_anim_click);
		Animation text_anim = AnimationUtils.loadAnimation(context, R.anim.sat_item_text_anim_click);

		iv_picture.startAnimation(picture_anim);
		iv_video.startAnimation(video_anim);
		iv_photo.startAnimation(photo_anim);
		iv_text.startAnimation(text_anim);

		// All five views share one listener, so the caller must tell them apart by view id.
		iv_menu.setOnClickListener(itemsOnClick);
		iv_photo.setOnClickListener(itemsOnClick);
		iv_picture.setOnClickListener(itemsOnClick);
		iv_text.setOnClickListener(itemsOnClick);
		iv_video.setOnClickListener(itemsOnClick);

		// 设置弹出窗体的View
		this.setContentView(mView);
		// 设置弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		// 设置弹出窗体动画效果
		this.setAnimationStyle(R.anim.release_popupwindow_enter);
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);
		// mView事件监听
		mView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				// getTop is measured in the parent's coordinates while event.getY is relative to
				// mView, so the check matches the screen only if rl_menu sits directly in mView.
				// Example: rl_menu top at 900px, a lift at y=400 dismisses, one at y=950 does not.
				int height = mView.findViewById(R.id.rl_menu).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Returning true for every action, ACTION_DOWN included, keeps the gesture on this
				// view so its ACTION_UP is delivered here and touches never reach the window
				// behind.
				return true;
			}
		});

	}

}
