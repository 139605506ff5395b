/*
 * A full-width popup sheet that reports one topic to the server. The constructor inflates the
 * layout, sends the three reason buttons to onClick and the cancel button to dismiss, and closes
 * the sheet when a finger lifts above pop_layout. onClick dismisses first and then sends
 * ReportTopicRequest with this object as listener; requestDidFinished shows the server's error or
 * a success toast through the stored context.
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
import android.widget.Button;
import android.widget.PopupWindow;

import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.NameToast;
import cn.com.altalix.android.utils.SXStringUtils;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.model.TopicModel;
import cn.gx189.esurfing.travel.requests.topic.ReportTopicRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Report sheet for one TopicModel. Each reason button sends ReportTopicRequest with the topic id
 * and the reason's text, then closes the sheet.
 */
public class ChannelReportPopupwindow extends PopupWindow implements View.OnClickListener,
		SXBaseDataRequest.SXBaseDataRequestListener {
	private View mView;
	/**
	 * Kept for the toast and error message, which arrive after the sheet is already dismissed.
	 */
	private Context mContext;
	private TopicModel model;

	public ChannelReportPopupwindow(Context context, TopicModel model) {
		this.mContext = context;
		this.model = model;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = inflater.inflate(R.layout.fragment_channel_report_popupwindow, null);

		Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.release_popupwindow_enter);
		mView.setAnimation(animation);

		mView.findViewById(R.id.bt_report_ad).setOnClickListener(this);
		mView.findViewById(R.id.bt_report_eroticism).setOnClickListener(this);
		mView.findViewById(R.id.bt_report_other).setOnClickListener(this);
		mView.findViewById(R.id.bt_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		this.setContentView(mView);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A focusable popup receives key events, so the back key can close it.
		this.setFocusable(true);
		this.setBackgroundDrawable(new ColorDrawable(0xb0000000));
		// A finger lifted above the sheet, in the dimmed area, closes it.
		mView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// pop_layout's top and the event's y are both in mView's coordinates, so with top
				// 400 a lift at y 250 dismisses and one at 450 does not.
				int height = mView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Returning true keeps the gesture's later events, so its ACTION_UP reaches this
				// listener.
				return true;
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Only the three reason buttons reach here; cancel has its own listener.
		dismiss();
		Map<String, String> params = new HashMap<String, String>();
		params.put("topicid", SXStringUtils.toString(model.getTopicid()));
		// The server receives the tapped button's label as the reason.
		params.put("content", ((Button) v).getText().toString());
		ReportTopicRequest request = new ReportTopicRequest();
		// The model goes to the request alongside the params, and this popup receives the result.
		request.setupWithListener(this, model, params).execute();
	}

	@Override
	public void requestDidStarted(SXBaseDataRequest request) {
	}

	@Override
	public void requestDidFinished(SXBaseDataRequest request, SXRequestResult requestResult) {
		// On failure the server's error is shown and no success toast follows.
		if (!requestResult.isResponseSuccess()) {
			requestResult.showErrorMessage(mContext);
			return;
		}
		NameToast.show(mContext, "举报成功，我们会尽快处理");
	}

	@Override
	public void sendProgressChanged(SXBaseDataRequest request, double progress) {
	}

	@Override
	public void downloadProgressChanged(SXBaseDataRequest request, double progress) {
	}
}
