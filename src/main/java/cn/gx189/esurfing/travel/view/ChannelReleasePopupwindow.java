/*
 * Full-width popup offering pick photo, take photo and take video buttons, whose taps go to a
 * listener supplied by the caller. Cancel is handled here: it shows a toast and dismisses. The
 * window is focusable with a translucent background, and lifting a finger above the top of
 * pop_layout dismisses it, so tapping outside the button panel closes the sheet.
 */
package cn.gx189.esurfing.travel.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import cn.com.altalix.android.utils.NameToast;
import cn.gx189.esurfing.travel.R;

public class ChannelReleasePopupwindow extends PopupWindow {

	private View mView;
	private Context mContext;
	private Button btn_pick_photo;
	private Button btn_take_photo;
	private Button btn_take_video;
	private Button btn_cancel;

	public ChannelReleasePopupwindow(Context context, View.OnClickListener itemsOnClick) {
		this.mContext = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);// 利用layoutInflater获得View
		mView = inflater.inflate(R.layout.activity_channel_release_popupwindow, null);

		btn_pick_photo = (Button) mView.findViewById(R.id.btn_pick_photo);
		btn_take_photo = (Button) mView.findViewById(R.id.btn_take_photo);
		btn_take_video = (Button) mView.findViewById(R.id.btn_take_video);
		btn_cancel = (Button) mView.findViewById(R.id.btn_cancel);

		// Cancel gets its own listener, so the caller's listener never receives it.
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				NameToast.show(mContext, "取消");
				dismiss();
			}
		});

		// The three action buttons share the caller's listener, which must switch on view id; this
		// popup does not dismiss itself for these.
		btn_pick_photo.setOnClickListener(itemsOnClick);
		btn_take_photo.setOnClickListener(itemsOnClick);
		btn_take_video.setOnClickListener(itemsOnClick);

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

				// Same dismiss rule as the other popups: a lift above pop_layout's top closes the
				// sheet, and returning true consumes the whole gesture so ACTION_UP arrives here.
				int height = mView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				return true;
			}
		});

	}
}
