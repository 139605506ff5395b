package cn.gx189.esurfing.travel;

import java.util.HashMap;
import java.util.Map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cn.com.altalix.android.SXBaseApplication;
import cn.com.altalix.android.cache.BaseDataCacheManager;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.SXStringUtils;
import cn.com.altalix.android.utils.SXUtil;
import cn.gx189.esurfing.travel.controllers.talk.TalkGroupActivity;
import cn.gx189.esurfing.travel.model.DataBaseCenter;
import cn.gx189.esurfing.travel.model.MemberModel;
import cn.gx189.esurfing.travel.model.TalkGroupModel;
import cn.gx189.esurfing.travel.requests.talk.TalkGroupClearOfflineMessageRequest;
import cn.gx189.esurfing.travel.requests.talk.TalkGroupOfflineMessageRequest;
import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.SDKInitializer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.obtetia.chat.im.client.service.ChatService;
import com.obtetia.chat.im.model.ChatMessage;
import com.obtetia.chat.im.model.ChatMessageHelper;

/**
 * The app: holds the logged-in member and the last position, and starts and stops the chat
 * service on login and logout.
 */
public class Application extends SXBaseApplication implements SXBaseDataRequest.SXBaseDataRequestListener {

	/**
	 * The logged-in member, or null for a guest. Kept in the cache under KEY_LOGIN_USER.
	 */
	public MemberModel loginMember;

	public double currentLatitude;
	public double currentLongitude;

	/**
	 * True while no activity of the app is started.
	 */
	public boolean isBackground = true;

	private int startedActivities = 0;
	private LocationManager locationManager;
	private LocationListener locationListener;

	/**
	 * The activity in front (it shows the group call dialog), or null while none is resumed.
	 */
	private Activity resumedActivity;
	/**
	 * A group call that came while no activity was in front; the next activity resumed shows it.
	 */
	private ChatMessage pendingGroupCall;
	private AlertDialog groupCallDialog;

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		SDKInitializer.initialize(this);
		JPushInterface.init(this);
		refreshLoginMember();
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityStarted(Activity activity) {
				isBackground = ++startedActivities <= 0;
			}

			public void onActivityStopped(Activity activity) {
				isBackground = --startedActivities <= 0;
			}

			public void onActivityCreated(Activity activity, Bundle bundle) {
			}

			public void onActivityResumed(Activity activity) {
				resumedActivity = activity;
				if (pendingGroupCall != null) {
					showGroupCall(pendingGroupCall);
				}
			}

			public void onActivityPaused(Activity activity) {
				if (resumedActivity == activity) {
					resumedActivity = null;
				}
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
			}

			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	/**
	 * Makes the member cached under KEY_LOGIN_USER the logged-in one and starts the chat service.
	 */
	public void loginApp() {
		refreshLoginMember();
		if (loginMember == null || loginMember.memberid <= 0) {
			return;
		}
		ChatService.loginUserId = loginMember.getMemberid();
		ChatService.loginUserName = loginMember.getNickname();
		startService(new Intent(this, TravelChatService.class));
		sendBroadcast(new Intent("NOTIFICATION_LOGIN_SUCCESS"));
		sendBroadcast(new Intent("NOTIFICATION_LOGIN_RELOAD"));
	}

	/**
	 * Forgets the member, stops the chat service and tells the screens.
	 */
	public void logoutApp() {
		loginMember = null;
		BaseDataCacheManager.getSharedInstance().addString("KEY_LOGIN_USER", "");
		ChatService.loginUserId = 0;
		ChatService.loginUserName = "";
		stopService(new Intent(this, TravelChatService.class));
		sendBroadcast(new Intent("NOTIFICATION_LOGOUT_SUCCESS"));
	}

	public void refreshLoginMember() {
		loginMember = BaseDataCacheManager.getSharedInstance().getCachedObject("KEY_LOGIN_USER", MemberModel.class);
	}

	/**
	 * Fetches the member's offline messages into the message store, then clears them on the server.
	 */
	public void getOfflineTalkGroupMessage() {
		if (loginMember == null || loginMember.memberid <= 0) {
			return;
		}
		new TalkGroupOfflineMessageRequest().setupWithListener(this).execute();
	}

	/**
	 * Follows the device's position; with once set it stops after the first fix. Each fix updates
	 * currentLatitude and currentLongitude and sends NOTIFICATION_LOCATION_UPDATE.
	 */
	public void startLocationService(final boolean once) {
		stopLocationService();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				currentLatitude = location.getLatitude();
				currentLongitude = location.getLongitude();
				ChatService.currentLatitude = currentLatitude;
				ChatService.currentLongitude = currentLongitude;
				sendBroadcast(new Intent("NOTIFICATION_LOCATION_UPDATE"));
				if (once) {
					stopLocationService();
				}
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};
		try {
			for (String provider : locationManager.getProviders(true)) {
				locationManager.requestLocationUpdates(provider, 5000, 0, locationListener, Looper.getMainLooper());
			}
			Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (last == null) {
				last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (last != null) {
				locationListener.onLocationChanged(last);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	public void stopLocationService() {
		if (locationManager != null && locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
		locationListener = null;
	}

	/**
	 * An incoming group call (msgType 5, bodyType 3; senderId the caller, receiverId the group):
	 * shows it in the activity in front, or in the next one resumed.
	 */
	public void startGroupCall(final ChatMessage chatMessage) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (resumedActivity == null) {
					pendingGroupCall = chatMessage;
				} else {
					showGroupCall(chatMessage);
				}
			}
		});
	}

	/**
	 * Asks whether to enter the called group: "进入" answers 5/4 and opens the group, "拒绝"
	 * answers 5/5. A cancel of the call (NOTIFICATION_TALK_GROUP_CALL_CANCLE) closes the question.
	 */
	private void showGroupCall(final ChatMessage call) {
		pendingGroupCall = null;
		if (groupCallDialog != null && groupCallDialog.isShowing()) {
			groupCallDialog.dismiss();
		}
		TalkGroupModel group = DataBaseCenter.getSharedInstance().getTalkGroupMgr().getTalkGroup(call.getReceiverId(), 1);
		if (group == null) {
			group = new TalkGroupModel();
			group.setGroupid(call.getReceiverId());
			group.setType(1);
			group.setName("");
		}
		String caller = call.getSenderName();
		if (caller == null || caller.length() == 0) {
			MemberModel member = DataBaseCenter.getSharedInstance().getMemberMgr().getMemberModel(call.getSenderId());
			caller = member == null ? "" : member.getNickname();
		}
		final TalkGroupModel talkGroupModel = group;
		final Activity activity = resumedActivity;
		final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("群呼")
				.setMessage(caller + "邀请你进入对讲群" + talkGroupModel.getName())
				.setPositiveButton("进入", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						answerGroupCall(call, ChatMessageHelper.MESSAGE_GROUP_BODY_TYPE_ACCEPT_CALL, loginMember.getNickname() + "已经进入对讲群");
						Intent intent = new Intent(activity, TalkGroupActivity.class);
						intent.putExtra("talkGroupModel", talkGroupModel);
						intent.putExtra("type", 1);
						activity.startActivity(intent);
					}
				})
				.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						answerGroupCall(call, ChatMessageHelper.MESSAGE_GROUP_BODY_TYPE_REJECT_CALL, loginMember.getNickname() + "拒绝进入对讲群");
					}
				}).setCancelable(false).create();
		final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				dialog.dismiss();
			}
		};
		registerReceiver(cancelReceiver, new IntentFilter("NOTIFICATION_TALK_GROUP_CALL_CANCLE"));
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				unregisterReceiver(cancelReceiver);
			}
		});
		groupCallDialog = dialog;
		dialog.show();
	}

	/**
	 * Sends the callee's answer to a group call: bodyType 4 accept or 5 reject, the body the tip
	 * the caller shows.
	 */
	private void answerGroupCall(ChatMessage call, int bodyType, String tip) {
		ChatMessage answer = new ChatMessage();
		answer.setMsgType(ChatMessageHelper.MESSAGE_TYPE_GROUP);
		answer.setIsGroup(1);
		answer.setReceiverId(call.getReceiverId());
		answer.setBodyType(bodyType);
		answer.setBody(tip);
		((TravelChatService) TravelChatService.getCurrentService()).sendTalkControlMessage(answer);
	}

	/**
	 * A member joined (msgType 5, bodyType 9) or left (bodyType 10) the group receiverId: the
	 * membership is kept or removed here and the group screens reload.
	 */
	public void groupMemberMonitor(ChatMessage chatMessage) {
		long memberid = chatMessage.getSenderId();
		long groupid = chatMessage.getReceiverId();
		if (chatMessage.getBodyType() == ChatMessageHelper.MESSAGE_GROUP_BODY_TYPE_JOININ) {
			if (DataBaseCenter.getSharedInstance().getMemberMgr().getMemberModel(memberid) == null) {
				MemberModel member = new MemberModel();
				member.setMemberid(memberid);
				member.setNickname(chatMessage.getSenderName());
				member.setAvatar("");
				DataBaseCenter.getSharedInstance().getMemberMgr().saveMemberModel(member);
			}
			DataBaseCenter.getSharedInstance().getTalkGroupMgr().saveMemberTalkGroup(memberid, groupid,
					System.currentTimeMillis() / 1000);
		} else {
			DataBaseCenter.getSharedInstance().getTalkGroupMgr().deleteMemberTalkGroup(memberid, groupid);
		}
		sendBroadcast(new Intent("NOTIFICATION_TALKGROUP_RELOAD"));
	}

	public void brightScreen() {
		SXUtil.brightScreen();
	}

	@Override
	public void requestDidStarted(SXBaseDataRequest request) {
	}

	@Override
	public void requestDidFinished(SXBaseDataRequest request, SXRequestResult requestResult) {
		if (request instanceof TalkGroupOfflineMessageRequest && requestResult.isResponseSuccess()) {
			long lastMsgId = (Long) requestResult.responseData;
			if (lastMsgId > 0) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("msgid", SXStringUtils.toString(lastMsgId));
				new TalkGroupClearOfflineMessageRequest().setupWithListener(this, params).execute();
			}
			sendBroadcast(new Intent("NOTIFICATION_RELOAD_TALK_MESSAGE"));
			sendBroadcast(new Intent("NOTIFICATION_UNREAD_MESSAGE_CHANGE"));
		}
	}

	@Override
	public void sendProgressChanged(SXBaseDataRequest request, double progress) {
	}

	@Override
	public void downloadProgressChanged(SXBaseDataRequest request, double progress) {
	}
}
