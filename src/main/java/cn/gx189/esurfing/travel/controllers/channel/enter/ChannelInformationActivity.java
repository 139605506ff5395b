/*
 * Shows a channel's details (creator, name, introduction) in a list header, with the channel's
 * online members listed below it. Two requests are started with the same channel id taken from the
 * launching intent, and their responses arrive in requestDidFinished, which fills the header and
 * the member list. The top-right button changes role by viewer. For the channel's creator it
 * switches the introduction field between read-only and edit mode, then saves through
 * ModifyChannelRequest. For other logged-in members it collects the channel through
 * CollectChannelRequest. The introduction field's focusable flag and the collection label's
 * visibility act as the screen's edit and collected state.
 */
package cn.gx189.esurfing.travel.controllers.channel.enter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.altalix.android.cache.BaseDataCacheManager;
import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.NameToast;
import cn.com.altalix.android.utils.SXStringUtils;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.adapters.channel.ChannelInformationAdapter;
import cn.gx189.esurfing.travel.controllers.member.OthersMemberInfoActivity;
import cn.gx189.esurfing.travel.model.ChannelModel;
import cn.gx189.esurfing.travel.model.MemberModel;
import cn.gx189.esurfing.travel.requests.channel.CollectChannelRequest;
import cn.gx189.esurfing.travel.requests.channel.GetChannelInformationRequest;
import cn.gx189.esurfing.travel.requests.channel.GetChannelOnlineMemberRequest;
import cn.gx189.esurfing.travel.requests.channel.ModifyChannelRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelInformationActivity extends SXBaseActivity {
	private FrameLayout fl_title;
	private LinearLayout ll_channel_membername;
	private LinearLayout ll_channel_invitation;
	private TextView tv_collection;
	private TextView tv_channeler_build_name;
	private TextView tv_channel_name;
	private EditText edit_channel_introduce;
	private ListView gridview;
	private View header_view;
	private ChannelInformationAdapter adapter;
	/**
	 * Backing list handed to the adapter; it is refilled in place so the adapter keeps the same
	 * reference.
	 */
	private List<MemberModel> mBeans;
	/**
	 * Null until the channel information response arrives; click handlers check for that before
	 * reading it.
	 */
	private ChannelModel channelModel;
	/**
	 * Read from the cache at start-up; null or a memberid of 0 or less is treated as a visitor in
	 * the response handler.
	 */
	private MemberModel loginMember;

	@Override
	protected void initApplicationView() {
		// The content view must be set before the list is looked up from it further down.
		setContentView(R.layout.fragment_channel_information);
		super.initApplicationView();
		pushActivityToStack(this);
		header_view =LayoutInflater.from(mContext).inflate(R.layout.fragment_channel_information_headview,null);
		ll_channel_membername=(LinearLayout) header_view.findViewById(R.id.ll_channel_membername);
		tv_collection=(TextView) header_view.findViewById(R.id.tv_collection);
		tv_channeler_build_name=(TextView) header_view.findViewById(R.id.tv_channeler_build_name);
		tv_channel_name=(TextView) header_view.findViewById(R.id.tv_channel_name);
		edit_channel_introduce=(EditText) header_view.findViewById(R.id.edit_channel_introduce);
		ll_channel_invitation=(LinearLayout) header_view.findViewById(R.id.ll_channel_invitation);
		fl_title=(FrameLayout) header_view.findViewById(R.id.fl_title);
		gridview=(ListView) findViewById(R.id.gridview);
		// Older ListView versions require header views to be added before setAdapter, which is
		// called later in initApplicationData.
		gridview.addHeaderView(header_view);
		loginMember = BaseDataCacheManager.getSharedInstance().getCachedObject("KEY_LOGIN_USER", MemberModel.class);
	}

	@Override
	protected void setupApplicationSkin() {
		// The button's label is set only once the channel response shows whether the viewer is the
		// creator.
		bt_top_right.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initApplicationData() {
		mBeans = new ArrayList<MemberModel>();
		Map<String, String> params = new HashMap<String, String>();
		// One map carries the channel id for both requests below, and each response is told apart
		// by request type in requestDidFinished.
		params.put("channelid", getIntent().getStringExtra("channelid"));
		GetChannelInformationRequest inforrequest = new GetChannelInformationRequest();
		inforrequest.setupWithListener(ChannelInformationActivity.this, params).execute();

		GetChannelOnlineMemberRequest request = new GetChannelOnlineMemberRequest();
		request.setupWithListener(ChannelInformationActivity.this, params).execute();

		adapter = new ChannelInformationAdapter(mContext, mBeans);
		gridview.setAdapter(adapter);
		// Read-only until the creator presses the top-right button; being focusable is later read
		// as "in edit mode".
		edit_channel_introduce.setClickable(false);
		edit_channel_introduce.setFocusable(false);
	}

	@Override
	protected void initApplicationListenner() {
		ll_channel_membername.setOnClickListener(this);
		bt_top_right.setOnClickListener(this);
		ll_channel_invitation.setOnClickListener(this);
		edit_channel_introduce.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String str = edit_channel_introduce.getText().toString().trim();
				// Only an exact count of 50 trimmed characters shows the dialog: typing the 50th
				// character triggers it, but the 51st does not.
				if(str.length() == 50){
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle("请输入50字以内简介").setCancelable(false).setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});


	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void handlerHandleMessage(Message msg) {
		super.handlerHandleMessage(msg);
	}

	@Override
	public void requestDidFinished(SXBaseDataRequest request, SXRequestResult requestResult) {
		super.requestDidFinished(request, requestResult);
		// Any failed request, of whatever type, only shows its error message and changes no state.
		if (!requestResult.isResponseSuccess()) {
			requestResult.showErrorMessage(mContext);
		} else {
			if (request instanceof GetChannelInformationRequest) {
				channelModel = (ChannelModel) requestResult.responseData;
				// Both titles are the same; only a logged-in viewer also gets a top-right label.
				if (loginMember != null && loginMember.memberid > 0) {// 登录用户
					if (channelModel.getMemberid() == loginMember.getMemberid()) {// 频道建立人
						bt_top_right.setText("编辑");
					} else {
						// An iscollect of 1 marks the channel as already collected, and hiding
						// fl_title while showing tv_collection records that state for the click
						// handler.
						if (channelModel.getIscollect() == 1) {
							fl_title.setVisibility(View.GONE);
							tv_collection.setVisibility(View.VISIBLE);
						}
						bt_top_right.setText("收藏频道");
					}
					setTitle("频道属性");
				} else {// 游客
					setTitle("频道属性");
				}
				tv_channeler_build_name.setText(channelModel.getNickname());
				tv_channel_name.setText(channelModel.getName());
				// The introduction is shown as a hint, not as text, so the field stays empty until
				// edit mode copies the hint in.
				edit_channel_introduce.setHint(channelModel.getIntroduce());

			} else if (request instanceof GetChannelOnlineMemberRequest) {
				// If the response is null or not a list, the exception is logged, and the list
				// stays cleared without the adapter being notified.
				try {
					List<MemberModel> listData = (List<MemberModel>) requestResult.responseData;
					mBeans.clear();
					mBeans.addAll(listData);
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (request instanceof CollectChannelRequest) {
				fl_title.setVisibility(View.GONE);
				tv_collection.setVisibility(View.VISIBLE);
			} else if (request instanceof ModifyChannelRequest) {
				edit_channel_introduce.setClickable(false);
				edit_channel_introduce.setFocusable(false);
				// The saved text becomes the new hint and the text is cleared, returning the field
				// to its read-only display form.
				edit_channel_introduce.setHint(edit_channel_introduce.getText().toString().trim());
				edit_channel_introduce.setText("");
				NameToast.show(mContext, "修改内容成功");
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_channel_membername://频道建立人

				// Opens the creator's profile only for a logged-in viewer who is not the creator,
				// and only after the channel has loaded.
				if(loginMember!=null&&loginMember.memberid>0&&channelModel!=null&&channelModel.getMemberid()!=loginMember.memberid){
					Intent intent=new Intent(mContext,OthersMemberInfoActivity.class);
					intent.putExtra("memberid", SXStringUtils.toString(channelModel.getMemberid()));
					startActivity(intent);
				}
				break;
			case R.id.ll_channel_invitation://频道邀请
				// Reuses the launching intent so its extras, including channelid, reach
				// ChannelCodeActivity; the extras are untouched, so later getStringExtra calls
				// still work.
				getIntent().setClass(mContext, ChannelCodeActivity.class);
				startActivity(getIntent());
				break;
			case R.id.bt_top_nav_right:
				if (channelModel == null || loginMember == null) {// 频道未加载或游客
					break;
				}
				if (channelModel.getMemberid() == loginMember.getMemberid()) {// 频道建立人
					// A focusable field means edit mode is on, so this press saves; otherwise the
					// press enters edit mode.
					if (edit_channel_introduce.isFocusable()) {
						bt_top_right.setText("编辑频道");
						String introduce = edit_channel_introduce.getText().toString().trim();
						// An empty introduction sends no request, and the field stays focusable,
						// so the next press takes this save path again.
						if(TextUtils.isEmpty(introduce)){
							NameToast.show(mContext, "对不起，简介不能为空");
						}else {
							ModifyChannelRequest request =new ModifyChannelRequest();
							Map<String, String> params = new HashMap<String, String>();
							params.put("channelid", getIntent().getStringExtra("channelid"));
							// Name and cover are resent unchanged from the loaded model; only the
							// introduction differs.
							params.put("name", channelModel.getName());
							params.put("cover", channelModel.getCover());
							params.put("introduce",introduce);
							request.setupWithListener(ChannelInformationActivity.this, introduce, params).execute();
						}

					} else {
						bt_top_right.setText("保存");
						edit_channel_introduce.setText(edit_channel_introduce.getHint());
						// Moves the cursor to the end of the copied text: with a 12-character hint
						// and the cursor at 0, the selection becomes 12.
						int index = edit_channel_introduce.getSelectionStart();
						if (index <= edit_channel_introduce.getHint().length()) {
							edit_channel_introduce.setSelection(edit_channel_introduce.getHint().length());
						}
						edit_channel_introduce.setClickable(true);
						edit_channel_introduce.setFocusable(true);
						edit_channel_introduce.setFocusableInTouchMode(true);
						edit_channel_introduce.requestFocus();
					}
				} else {
					// The collection label's visibility is the only collected flag here, set
					// either from iscollect or after a successful collect.
					if (tv_collection.getVisibility() == View.VISIBLE) {
						NameToast.show(mContext, "您已收藏");
					} else {
						Map<String, String> params = new HashMap<String, String>();
						CollectChannelRequest collectRequest = new CollectChannelRequest();
						params.put("channelid", getIntent().getStringExtra("channelid"));
						collectRequest.setupWithListener(ChannelInformationActivity.this, params).execute();
					}
				}
				break;
		}
	}

}
