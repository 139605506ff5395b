package cn.gx189.esurfing.travel.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.com.altalix.android.utils.SXStringUtils;
import cn.gx189.esurfing.travel.Application;
import cn.gx189.esurfing.travel.controllers.MainFragmentActivity;
import cn.gx189.esurfing.travel.controllers.account.LoginActivity;
import cn.gx189.esurfing.travel.model.DataBaseCenter;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.data.JPushLocalNotification;

import com.obtetia.chat.im.model.ChatMessage;
import com.obtetia.chat.im.model.ChatMessageHelper;

import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class MyReceiver extends BroadcastReceiver {
	private static final String TAG = "JPush";

	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		this.context = context;

		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);

		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
			processCustomMessage(context, bundle, false, false);

		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知");
			int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);
			processCustomMessage(context, bundle, false, true);

		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户点击打开了通知");
			JPushInterface.reportNotificationOpened(context, bundle.getString(JPushInterface.EXTRA_MSG_ID));
			processCustomMessage(context, bundle, true, true);

		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));

		} else {
			Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
		}
	}

	private void processCustomMessage(Context context, Bundle bundle, boolean isOpen, boolean isNotify) {
		String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
		Application application = (Application) Application.getSharedInstance();

		application.brightScreen();

		try {
			JSONObject extraJson = new JSONObject(extra);
			JSONObject other = extraJson.getJSONObject("others");

			if (other != null && SXStringUtils.toInt(other.getString("mt")) == 0) {
				if (!isNotify) {
					String msg = extraJson.getString("alert");
					int badge = extraJson.getInt("badge");
					int offlineMsgCount = application.loginMember != null ? DataBaseCenter.getSharedInstance().talkGroupMessageMgr.getMemberTalkGroupUnReadMessageCount(application.loginMember.memberid) : 0;
					int totalMsgCount = badge + offlineMsgCount;

					msg = "你有" + totalMsgCount + "条新的未读消息";

					JPushLocalNotification nf = new JPushLocalNotification();
					nf.setBuilderId(1);
					nf.setContent(msg);
					nf.setTitle(msg);
					nf.setNotificationId(1000);
					nf.setBroadcastTime(System.currentTimeMillis() + 1);
					nf.setExtras(extraJson.toString());
					JPushInterface.addLocalNotification(context, nf);
				}

				// 获取离线消息
				application.getOfflineTalkGroupMessage();

				// 点击通知后进入app
				if (isOpen) {
					enterApp();
				}
			} else if (other != null && SXStringUtils.toInt(other.getString("mt")) == 1) {
				ChatMessage groupCallMessage = new ChatMessage();
				groupCallMessage.setMsgId(0);
				groupCallMessage.setMsgType(ChatMessageHelper.MESSAGE_TYPE_GROUP);
				groupCallMessage.setIsGroup(1);
				groupCallMessage.setSenderId(SXStringUtils.toLong(other.getString("senderId")));
				groupCallMessage.setReceiverId(SXStringUtils.toLong(other.getString("groupId")));
				groupCallMessage.setBodyType(ChatMessageHelper.MESSAGE_GROUP_BODY_TYPE_START_CALL);
				groupCallMessage.setCreatetime(System.currentTimeMillis());

				application.startGroupCall(groupCallMessage);
			} else if (other != null && SXStringUtils.toInt(other.getString("mt")) == 2) {
				// 获取离线消息
				application.getOfflineTalkGroupMessage();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void enterApp() {
		Application application = (Application) Application.getSharedInstance();
		Intent i;
		if (application.loginMember != null && application.loginMember.memberid > 0) {
			i = new Intent(context, MainFragmentActivity.class);
		} else {
			i = new Intent(context, LoginActivity.class);
		}
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
}
