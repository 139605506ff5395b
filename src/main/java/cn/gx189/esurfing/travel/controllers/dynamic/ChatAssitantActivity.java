/*
 * Runs the assistant chat screen for the conversation with id Constants.ASSISTAN_ID. It shows the
 * last 20 stored messages from DataBaseCenter and fetches a menu of buttons through
 * GetAssistantRequest. Typed text and hold-to-talk voice messages go out through
 * TravelChatService. The message list reloads on pull-to-refresh and on the broadcast
 * NOTIFICATION_RELOAD_TALK_MESSAGE, which goes through the handler. For voice, touch-down opens a
 * timestamped .ogg file and starts recording, and each audio frame is base64-decoded, appended to
 * the file and added to voiceLen. Touch-up closes the file, then either sends it as a voice
 * message or deletes it.
 */
package cn.gx189.esurfing.travel.controllers.dynamic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Message;
import android.os.Vibrator;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.FileUtil;
import cn.com.altalix.android.utils.Px2Dip;
import cn.com.altalix.android.utils.SXSoftKeyBoardManager;
import cn.gx189.esurfing.travel.Application;
import cn.gx189.esurfing.travel.Constants;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.TravelChatService;
import cn.gx189.esurfing.travel.adapters.dynamic.AssistantMessageAdapter;
import cn.gx189.esurfing.travel.controllers.common.WebActivity;
import cn.gx189.esurfing.travel.model.AssistantMenuModel;
import cn.gx189.esurfing.travel.model.DataBaseCenter;
import cn.gx189.esurfing.travel.requests.dynamic.GetAssistantRequest;
import cn.gx189.esurfing.travel.view.TalkingDialog;
import cn.gx189.esurfing.travel.view.biaoqing.AssistantSendMessageView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtetia.chat.im.client.service.ChatServiceListener;
import com.obtetia.chat.im.model.ChatMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatAssitantActivity extends SXBaseActivity implements
		AssistantSendMessageView.SendMessageListener, ChatServiceListener {

	private PullToRefreshListView pullToRefreshListView;
	private LinearLayout lv_menu_list;
	private AssistantSendMessageView send_message_view;
	private TalkingDialog talkingDialog;
	private ListView mListView;
	/**
	 * These handler codes must differ from each other and from 0, which handlerHandleMessage uses
	 * to end the refresh spinner.
	 */
	private final int MSG_WHAT_RELOAD_MESSAGE = 1;
	private final int REALTIME_VOICE = 56;
	private AssistantMessageAdapter mAdapter;

	private List<ChatMessage> listData;
	private EditText et_sendmessage;
	private ImageView asstent_list;

	@Override
	protected void initApplicationView() {

		setContentView(R.layout.activity_dynamic_assistant);
		super.initApplicationView();
		pushActivityToStack(this);

		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.listview);
		send_message_view = (AssistantSendMessageView) findViewById(R.id.send_message_view);
		et_sendmessage = (EditText) findViewById(R.id.et_sendmessage);
		lv_menu_list = (LinearLayout) findViewById(R.id.lv_menu_list);
		asstent_list = (ImageView) findViewById(R.id.asstent_list);

		mListView = pullToRefreshListView.getRefreshableView();

		mFileName = FileUtil.getExternalStoragePath(Constants.CACHE_DIR_NAME);
		File f = new File(mFileName);
		// If something that is not a directory sits at the cache path, it is deleted so that
		// mkdirs can create the directory. If nothing exists there, delete simply fails and mkdirs
		// runs.
		if (!f.isDirectory()) {
			f.delete();
		}
		if (!f.exists()) {
			f.mkdirs();
		}
	}

	@Override
	protected void setupApplicationSkin() {

	}

	@Override
	protected void initApplicationData() {

		setTitle("小助手");
		// The menu request runs asynchronously, and its buttons are built in requestDidFinished.
		toLoadAssistant();
		// 取消未读消息
		DataBaseCenter.getSharedInstance().talkGroupMessageMgr
				.updateTalkGroupUnReadMessageToRead(
						Constants.ASSISTAN_ID, 0);
		sendBroadcast(new Intent("NOTIFICATION_UNREAD_MESSAGE_CHANGE"));
		sendBroadcast(new Intent("NOTIFICATION_DYNAMIC_MESSAGE_CHANGE"));

		DataBaseCenter.getSharedInstance().getTalkGroupMgr()
				.updateTalkGroupDisplay(Constants.ASSISTAN_ID, 1);

		listData = new ArrayList<ChatMessage>();
		mAdapter = new AssistantMessageAdapter(mContext, listData);
		mListView.setAdapter(mAdapter);

		// ALWAYS_SCROLL keeps the list scrolled to the newest message whenever the data changes.
		mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		reloadTableViewData();
		mListView.setSelection(listData.size() - 1);
	}

	@Override
	protected void initApplicationListenner() {

		asstent_list.setOnClickListener(this);
		findViewById(R.id.ib_talk_picture_button).setOnClickListener(this);
		findViewById(R.id.ib_talk_video_button).setOnClickListener(this);
		findViewById(R.id.ib_talk_channel_button).setOnClickListener(this);
		findViewById(R.id.ib_talk_position_button).setOnClickListener(this);
		findViewById(R.id.ib_talk_group_call_button).setOnClickListener(this);
		// onDestroy unregisters this receiver. Unregistering a receiver that was never registered
		// throws IllegalArgumentException, so onDestroy depends on this method having run.
		registerReceiver(reloadBroadcastReceiver, new IntentFilter(
				"NOTIFICATION_RELOAD_TALK_MESSAGE"));
		send_message_view.setSendMessageLintener(this);
		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						reloadTableViewData();
					}
				});
	}

	@Override
	public void onResume() {
		// Any voice receive already running is stopped before it is restarted for the assistant
		// id.
		if (TravelChatService.getCurrentService().hasStartVoiceReceive()) {
			TravelChatService.getCurrentService().stopVoiceReceive();
		}
		TravelChatService.getCurrentService().startSpeakVoiceReceive(
				Constants.ASSISTAN_ID);
		TravelChatService.currentGroupId = Constants.ASSISTAN_ID;
		TravelChatService.isGroupTalk = 0;

		// From here on, the service's callbacks, such as audio frames and mic grants, come to this
		// activity.
		TravelChatService.setServiceListener(this);
		TravelChatService.getCurrentService().onReceivePing((byte) 0);
		super.onResume();
	}

	@Override
	protected void onDestroy() {

		unregisterReceiver(reloadBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	protected void handlerHandleMessage(Message msg) {
		super.handlerHandleMessage(msg);
		switch (msg.what) {
		case REALTIME_VOICE:

			// canWrite stays false when no dialog exists or no service is running. Otherwise it
			// reflects whether the chat client can currently write.
			boolean canWrite = false;
			if (talkingDialog != null) {
				if (TravelChatService.getCurrentService() == null) {
					canWrite = false;
				} else {
					canWrite = TravelChatService.getCurrentService()
							.chatClientCanWrite();
				}

				talkingDialog.onRealTimeVoiceChange(canWrite);
			}
			break;

		case MSG_WHAT_RELOAD_MESSAGE:
			reloadTableViewData();
			break;
		// Code 0 is posted one second after each reload, and it ends the pull-to-refresh spinner.
		case 0:
			pullToRefreshListView.onRefreshComplete();
			break;
		}
	}

	@Override
	public void requestDidFinished(SXBaseDataRequest request,
			SXRequestResult requestResult) {
		super.requestDidFinished(request, requestResult);

		// On failure, the error is shown and the spinner ends, and the menu is left untouched.
		if (!requestResult.isResponseSuccess()) {
			requestResult.showErrorMessage(mContext);
			pullToRefreshListView.onRefreshComplete();
			return;
		}
		if (request instanceof GetAssistantRequest) {
			List<AssistantMenuModel> data = (List<AssistantMenuModel>) requestResult.responseData;
			android.widget.LinearLayout.LayoutParams btparams = new android.widget.LinearLayout.LayoutParams(
					android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
					android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
			// Each button is preceded by a thin black TextView, 1 dp wide and 45 dp tall after
			// Px2Dip.dip2px, that acts as a divider.
			android.widget.LinearLayout.LayoutParams tvparams = new android.widget.LinearLayout.LayoutParams(
					Px2Dip.dip2px(mContext, 1.0f),
					Px2Dip.dip2px(mContext, 45.0f));
			// Giving every button weight 1 splits the leftover space equally along the layout's
			// orientation.
			btparams.weight = 1;
			btparams.gravity = Gravity.CENTER;

			// A bug-commit entry opens the text input, a web-view entry opens getLink in
			// WebActivity, and any other type adds nothing. Views are appended; lv_menu_list is not cleared here.
			for (final AssistantMenuModel model : data) {
				if (model.getType() == AssistantMenuModel.ASSISTANT_TYPE_BUG_COMMIT) {
					TextView tv = new TextView(this);
					tv.setLayoutParams(tvparams);
					tv.setBackgroundColor(Color.BLACK);
					Button bugBt = new Button(this);
					bugBt.setText(model.getTitle());
					bugBt.setTextSize(16);
					bugBt.setBackgroundResource(R.color.white);
					// Color.parseColor throws IllegalArgumentException for a string it cannot
					// parse, such as an empty one. Every menu color must therefore be a form like
					// "#FF0000".
					bugBt.setTextColor(Color.parseColor(model.getColor()));
					bugBt.setLayoutParams(btparams);
					lv_menu_list.addView(tv);
					lv_menu_list.addView(bugBt);
					bugBt.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							send_message_view.setVisibility(View.VISIBLE);
							asstent_list.setVisibility(View.GONE);
							SXSoftKeyBoardManager
									.getSharedInstance()
									.showInputMethodManager(
											et_sendmessage);
						}
					});
				} else if (model.getType() == AssistantMenuModel.ASSISTANT_TYPE_WEB_VIEW) {
					TextView tv = new TextView(this);
					tv.setLayoutParams(tvparams);
					tv.setBackgroundColor(Color.BLACK);
					Button button = new Button(this);
					button.setText(model.getTitle());
					button.setTextSize(16);
					button.setTextColor(Color.parseColor(model.getColor()));
					button.setLayoutParams(btparams);
					button.setBackgroundResource(R.color.white);
					lv_menu_list.addView(tv);
					lv_menu_list.addView(button);
					button.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(mContext,
									WebActivity.class);
							intent.putExtra("title", model.getTitle());
							intent.putExtra("url", model.getLink());
							mContext.startActivity(intent);
						}
					});
				}
			}
		}
		// The spinner also ends for any successful request, not only the menu request.
		pullToRefreshListView.onRefreshComplete();
	}

	/**
	 * This stream is non-null only between a touch-down whose file opened and the next touch-up.
	 * Audio frames that arrive outside that window are dropped.
	 */
	FileOutputStream recordFileOutStream = null;

	@Override
	public void onPublishedChatVoiceMessage(ChatMessage chatMessage,
			boolean result, long costTime) {

	}

	@Override
	public void onReceivedChatVoiceMessage(ChatMessage chatMessage) {

	}

	@Override
	public void onPublishedChatMessage(ChatMessage message, boolean result) {

	}

	@Override
	public void onReceivedChatMessage(ChatMessage chatMessage) {

	}

	@Override
	public void onServiceStatusConnectChanged(byte clientType, int statusCode) {

	}

	public void onServiceStatusConnectChangedLocal(byte clientType,
			int statusCode) {

	}

	@Override
	public void onServiceValidateTime(long costTime) {

	}

	private double voiceLen = 0;

	@Override
	public void onRcordAudioFrame(String audioBase64Data) {

		if (recordFileOutStream != null) {
			try {
				byte[] data = Base64.decode(audioBase64Data, Base64.DEFAULT);
				recordFileOutStream.write(data);
				// Each frame adds its decoded byte count divided by compressedSize, times 10.
				// onThisBeTouchUped divides the total by 1000 to get the sent duration.
				voiceLen += data.length
						/ com.obtetia.chat.im.client.Constants.compressedSize * 10;
			} catch (IOException e) {

			}
		}
	}

	@Override
	public void onAudioAmplitudeChanged(long amplitude, boolean mode) {

	}

	private boolean isTouchTalking;
	private boolean grabTalkResult;

	@Override
	public void onGrabSpeakMic(boolean result, long userId, long groupId) {

		if (result) {
			// A mic grant that arrives after the finger has lifted is ignored.
			if (!isTouchTalking) {
				return;
			}
			grabTalkResult = true;
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// In the vibration pattern, the phone waits 100 ms and then vibrates for 400 ms. The
			// -1 means the pattern does not repeat.
			vibrator.vibrate(new long[] { 100, 400 }, -1);
		}
	}

	private void reloadTableViewData() {

		// The total count is used to read only the newest 20 messages. For example, a count of 35
		// gives offset 15 with limit 20, which covers messages 15 to 34.
		int count = DataBaseCenter.getSharedInstance().talkGroupMessageMgr
				.getTalkGroupMessageCount(Constants.ASSISTAN_ID, false);
		listData.clear();
		listData.addAll(DataBaseCenter
				.getSharedInstance()
				.talkGroupMessageMgr
				.getTalkGroupMessages(Constants.ASSISTAN_ID, false,
						count - 20, 20));
		mAdapter.notifyDataSetChanged();
		// Code 0 ends the pull-to-refresh spinner one second after the reload.
		mHandler.sendEmptyMessageDelayed(0, 1000);
	}

	@Override
	public void sendMessage(String str) {

		ChatMessage chatMessage = new ChatMessage();
		chatMessage.setIsGroup(0);
		chatMessage.setReceiverId(Constants.ASSISTAN_ID);
		chatMessage.setBody(str);
		// Body type 0 marks a plain-string body, unlike type 2, which onThisBeTouchUped uses for
		// the voice JSON.
		chatMessage.setBodyType(0);
		TravelChatService service = (TravelChatService) TravelChatService
				.getCurrentService();
		service.sendTalkMessage(chatMessage);

	}

	@Override
	public void sendMultimedia(int type, String chooseFile, long mFileSize) {

	}

	private BroadcastReceiver reloadBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// The reload is posted to mHandler rather than run directly inside onReceive.
			mHandler.sendEmptyMessage(MSG_WHAT_RELOAD_MESSAGE);
		}
	};
	private String mFileName = null;
	private String recordFileName = null;

	private void toLoadAssistant() {

		GetAssistantRequest request = new GetAssistantRequest();
		// The request takes no arguments, so it gets an empty Integer array.
		request.setupWithListener(this).execute(new Integer[0]);

	}

	@Override
	public void onThisBeTouchUped() {

		Application app = (Application) Application.getSharedInstance();
		// Clearing this flag first means any grant arriving later is ignored by onGrabSpeakMic.
		isTouchTalking = false;
		TravelChatService.getCurrentService().stopSpeakAudioRecord(
				app.loginMember.memberid, Constants.ASSISTAN_ID);

		// Restarts the listening that onThisBeTouchDowned stopped.
		if (!TravelChatService.getCurrentService().hasStartVoiceReceive()) {
			TravelChatService.getCurrentService().startSpeakVoiceReceive(
					Constants.ASSISTAN_ID);
		}
		if (talkingDialog != null && talkingDialog.isShowing()) {

			mHandler.sendEmptyMessage(REALTIME_VOICE);
			talkingDialog.dismiss();
		}
		// The stream is null when the file failed to open at touch-down. In that case nothing is
		// sent and nothing is deleted.
		if (recordFileOutStream != null) {
			try {
				recordFileOutStream.close();
			} catch (IOException e) {

			}
			recordFileOutStream = null;
			// The recording is sent only if voiceLen is at least 1000. For example, 2500 is sent
			// with duration "2.5", while 800 causes the file to be deleted.
			if (voiceLen / 1000 >= 1) {

				ChatMessage chatMessage = new ChatMessage();
				chatMessage.setIsGroup(0);
				chatMessage.setReceiverId(Constants.ASSISTAN_ID);
				Map<String, String> body = new HashMap<String, String>();
				body.put("url", recordFileName);
				body.put("duration", voiceLen / 1000 + "");
				// The body is JSON holding the local file path and duration, both as strings.
				chatMessage.setBody(new Gson().toJson(body));
				chatMessage.setBodyType(2);

				TravelChatService service = (TravelChatService) TravelChatService
						.getCurrentService();
				service.sendTalkMessage(chatMessage);
			} else {
				FileUtil.delete(recordFileName);
			}
		}
	}

	@Override
	public void onThisBeTouchDowned() {

		Application app = (Application) Application.getSharedInstance();
		// Resets the per-press state, so a new press starts from zero length and with no mic
		// grant.
		voiceLen = 0;
		isTouchTalking = true;
		grabTalkResult = false;
		if (TravelChatService.getCurrentService().hasStartVoiceReceive()) {
			TravelChatService.getCurrentService().stopVoiceReceive();
		}
		try {
			// The file name is mFileName followed directly by the current time in milliseconds and
			// ".ogg".
			recordFileName = mFileName + System.currentTimeMillis() + ".ogg";
			recordFileOutStream = new FileOutputStream(recordFileName);
		} catch (FileNotFoundException e) {

		}
		TravelChatService.getCurrentService().startSpeakRecording(
				app.loginMember.memberid, Constants.ASSISTAN_ID);
		TravelChatService.getCurrentService().startTalkRecording(
				app.loginMember.memberid, Constants.ASSISTAN_ID);

		// 显示录音对话框
		if (talkingDialog == null) {
			talkingDialog = new TalkingDialog(mContext);
		}
		if (!talkingDialog.isShowing()) {
			mHandler.sendEmptyMessage(REALTIME_VOICE);
			talkingDialog.show();
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(new long[] { 100, 400 }, -1);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// This click and the one for ib_menu_up switch between the text input bar and the menu
		// icon. Collapsing the input bar also hides the keyboard.
		case R.id.asstent_list:
			send_message_view.setVisibility(View.VISIBLE);
			asstent_list.setVisibility(View.GONE);
			break;
		case R.id.ib_menu_up:
			SXSoftKeyBoardManager.getSharedInstance().hideInputMethodManager(
					this);
			send_message_view.setVisibility(View.GONE);
			asstent_list.setVisibility(View.VISIBLE);
			break;
		}
	}

}
