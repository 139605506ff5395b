/*
 * Shows the app version and an icon, and turns four rows into links. The links go to a usage guide
 * screen, to a help page and a rating page that both open in WebActivity with url and title
 * extras, and to the chat assistant screen used for feedback. Views are looked up once in
 * initApplicationView, filled in setupApplicationSkin and initApplicationData, and wired to
 * onClick in initApplicationListenner. A successful request result sends the user back to
 * MainFragmentActivity and then on to the login screen.
 */
package cn.gx189.esurfing.travel.controllers.member;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.SXSoftKeyBoardManager;
import cn.com.altalix.android.utils.SXUtil;
import cn.gx189.esurfing.travel.Constants;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.controllers.MainFragmentActivity;
import cn.gx189.esurfing.travel.controllers.account.LoginActivity;
import cn.gx189.esurfing.travel.controllers.common.UseHelpTipActivity;
import cn.gx189.esurfing.travel.controllers.common.WebActivity;
import cn.gx189.esurfing.travel.controllers.dynamic.ChatAssitantActivity;

public class MemberAboutTravelActivity extends SXBaseActivity {

	private TextView tv_version;
	private ImageView iv_travel;

	private RelativeLayout rl_user_guide;
	private RelativeLayout rl_user_help;
	private RelativeLayout rl_score;
	private RelativeLayout rl_feed_back;

	@Override
	protected void initApplicationView() {
		// The layout is set first because the findViewById lookups below search this content view.
		setContentView(R.layout.activity_member_about_travel);

		super.initApplicationView();
		super.pushActivityToStack(this);

		tv_version = (TextView) findViewById(R.id.tv_version);

		iv_travel = (ImageView) findViewById(R.id.iv_travel);

		rl_user_guide = (RelativeLayout) findViewById(R.id.rl_user_guide);
		rl_user_help = (RelativeLayout) findViewById(R.id.rl_user_help);
		rl_score = (RelativeLayout) findViewById(R.id.rl_score);
		rl_feed_back = (RelativeLayout) findViewById(R.id.rl_feed_back);
	}

	@Override
	protected void setupApplicationSkin() {
		iv_travel.setImageResource(R.mipmap.icon);
	}

	@Override
	protected void initApplicationData() {
		setTitle("关于我们");
		// The version name follows the label and V, so a version name of 2.1 shows as 当前版本：V 2.1.
		tv_version.setText("当前版本：V " + SXUtil.getAppVersionName());
	}

	@Override
	protected void initApplicationListenner() {
		rl_user_guide.setOnClickListener(this);
		rl_user_help.setOnClickListener(this);
		rl_score.setOnClickListener(this);
		rl_feed_back.setOnClickListener(this);
	}

	@Override
	protected void handlerHandleMessage(Message msg) {
	}

	@Override
	public void requestDidFinished(SXBaseDataRequest request, SXRequestResult requestResult) {
		super.requestDidFinished(request, requestResult);

			// A failed request only shows its error message and leaves this screen in place.
			if (!requestResult.isResponseSuccess()) {

				requestResult.showErrorMessage(mContext);
				return;
			}
			// On success the keyboard is hidden, the stack is popped back to MainFragmentActivity
			// and LoginActivity is then started on top of it, in that order.
			SXSoftKeyBoardManager.getSharedInstance().hideInputMethodManager(MemberAboutTravelActivity.this); // 隐藏软键盘
			popToTheActivity(MainFragmentActivity.class);
			startActivity(new Intent(mContext, LoginActivity.class));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// 使用指南
		case R.id.rl_user_guide:

			Intent helpIntent = new Intent(mContext, UseHelpTipActivity.class);
			startActivity(helpIntent);
			break;

		// 使用帮助
		case R.id.rl_user_help:
			// Both web rows pass the same two extras, url and title, and differ only in their
			// values.
			Intent useIntent = new Intent(mContext, WebActivity.class);
			useIntent.putExtra("url", Constants.APP_USE_HELP);
			useIntent.putExtra("title", "使用帮助");
			startActivity(useIntent);
			break;

		// 给我评分
		case R.id.rl_score:
			Intent scoreIntent = new Intent(mContext, WebActivity.class);
			scoreIntent.putExtra("url", Constants.URL_GRADE_APP_STORE);
			scoreIntent.putExtra("title", "给我评分");
			startActivity(scoreIntent);
			break;

		// 意见反馈
		case R.id.rl_feed_back:
			// Feedback opens the same chat assistant screen as the assistant header in the dynamic
			// list.
			Intent feedIntent = new Intent(mContext,ChatAssitantActivity.class);
			startActivity(feedIntent);

			break;
		}
	}

}
