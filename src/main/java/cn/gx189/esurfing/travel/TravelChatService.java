/*
 * Runs the app's chat connection as an Android service built on ChatService. It watches
 * connectivity, looks up the chat server address with GetTalkServerRequest when no host is known,
 * and then starts the connection or reports that there is no network. Outgoing talk messages are
 * stamped with the logged-in member and location and stored locally. Each is then sent at once or,
 * for media that still points at a local file, uploaded first; the upload callback puts the
 * returned URL into the body and calls sendTalkMessage again. Incoming messages are split by type
 * into stored chat rows with optional notifications, member status updates, and group call events.
 * Screens are kept in step mainly through named broadcasts such as
 * NOTIFICATION_RELOAD_TALK_MESSAGE.
 */
package cn.gx189.esurfing.travel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;

import cn.com.altalix.android.cache.BaseDataCacheManager;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.FileUtil;
import cn.com.altalix.android.utils.Log;
import cn.com.altalix.android.utils.SXStringUtils;
import cn.com.altalix.android.utils.SXUtil;
import cn.gx189.esurfing.travel.model.DataBaseCenter;
import cn.gx189.esurfing.travel.model.MemberModel;
import cn.gx189.esurfing.travel.model.TalkGroupModel;
import cn.gx189.esurfing.travel.requests.commons.GetTalkServerRequest;
import cn.gx189.esurfing.travel.requests.commons.UploadTalkFileRequest;

import com.google.gson.JsonObject;
import com.obtetia.chat.im.client.service.ChatService;
import com.obtetia.chat.im.model.ChatMessage;
import com.obtetia.chat.im.model.ChatMessageHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Both the server lookup and file uploads report back to this class through requestDidFinished,
 * because it passes itself as the request listener.
 */
public class TravelChatService extends ChatService implements SXBaseDataRequest.SXBaseDataRequestListener {

    // ///////////////////////////////////////////////////
    // ----------------private vars-----------------------
    // ///////////////////////////////////////////////////

    private ConnectivityManager connectivityManager;

    /**
     * Latest active network from the connectivity receiver. It is null until that receiver first
     * runs, and the send and upload paths treat null the same as no network.
     */
    private NetworkInfo info;

    /**
     * Wall-clock millis of the last received message. It starts at 0, so the first message always
     * counts as arriving after a long gap.
     */
    private long lastReceiveMessageTime = 0;

    /**
     * Keeps startChatServer from starting a second server lookup while one is pending.
     * requestDidFinished clears it whether the lookup succeeded or failed.
     */
    private boolean isGetingSeverInfo;

    /**
     * Number of stopChatTextServer calls so far; it decides when the cached host is dropped.
     */
    private int stopCount = 0;

    /**
     * 获取服务实例
     */
    public synchronized static ChatService getCurrentService() {
        Application a = (Application)Application.getSharedInstance();
        // The service is only started when none has registered yet and a user id is already known
        // (loginUserId > 0). The id and name are refreshed from loginMember before the start.
        if(currentService == null && loginUserId > 0){
            loginUserId = a.loginMember.getMemberid();
            loginUserName = a.loginMember.getNickname();

            Intent i = new Intent(a.getBaseContext(), TravelChatService.class);
            a.getBaseContext().startService(i);
        }
        // startService does not wait for onCreate, so a call that had to start the service
        // normally returns null; currentService is set later by setCurrentService in onCreate.
        return currentService;
    }

    /**
     * Returned from onBind so that clients in the same process get this service instance directly.
     */
    public class LocalBinder extends Binder {
        public TravelChatService getService() {
            return TravelChatService.this;
        }
    }

    /**
     * 发送talkgroupmessage
     */
    public void sendTalkMessage(ChatMessage chatMessage) {
        Application a = ((Application)Application.getSharedInstance());
        chatMessage.setMsgType(ChatMessageHelper.MESSAGE_TYPE_CHAT);
        chatMessage.setSenderId(a.loginMember.getMemberid());
        chatMessage.setSenderName(a.loginMember.getNickname());
        chatMessage.setSenderToken(SXUtil.getDeviceIdentifier());
        chatMessage.setDeviceId(SXUtil.getDeviceIdentifier());
        chatMessage.setLatitude(a.currentLatitude);
        chatMessage.setLongitude(a.currentLongitude);
        // The status comes from the last known network state. A message written while offline is
        // still stored, with FAIL status.
        if(info != null && info.isAvailable()){
            chatMessage.setStatus(ChatMessageHelper.MESSAGE_STATUS_SENDING);
        }
        else{
            chatMessage.setStatus(ChatMessageHelper.MESSAGE_STATUS_FAIL);
        }
        // createtime is in milliseconds, but the conversation time is stored in seconds, e.g.
        // 125000 ms becomes 125.
        chatMessage.setCreatetime(System.currentTimeMillis());

        // isGroup 1 updates the group conversation (type 1); any other value updates the
        // one-to-one conversation (type 0) keyed by receiverId.
        if(chatMessage.getIsGroup() == 1){
            DataBaseCenter.getSharedInstance().getTalkGroupMgr().updateTalkGroupUpdateTime(
                    chatMessage.getReceiverId(), 1, chatMessage.getCreatetime() / 1000);
        }
        else{
            DataBaseCenter.getSharedInstance().getTalkGroupMgr().updateTalkGroupUpdateTime(
                    chatMessage.getReceiverId(), 0, chatMessage.getCreatetime() / 1000);
        }

        // The stored row uses the logged-in member as receiverUserId. The caller's value is put
        // back afterwards so the message that goes out keeps it.
        long tmpReceiverUserId = chatMessage.getReceiverUserId();

        chatMessage.setReceiverUserId(a.loginMember.memberid);
        DataBaseCenter.getSharedInstance().talkGroupMessageMgr.saveTalkGroupMessage(chatMessage);
        chatMessage.setReceiverUserId(tmpReceiverUserId);
        sendBroadcast(new Intent("NOTIFICATION_RELOAD_TALK_MESSAGE"));

        switch(chatMessage.getBodyType()){
            case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_TEXT:
            case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_CHANNEL:
                sendTextMessage(chatMessage, true, true);
                break;
            case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_PHOTO:
            case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_VOICE:
            case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_POSITION:
                try {
                    JSONObject j = new JSONObject(chatMessage.getBody());
                    String localFileUrl = j.getString("url");
                    if(localFileUrl.startsWith("http://")){
                        sendTextMessage(chatMessage, true, true);
                    }
                    else{
                        // With no network nothing is uploaded, and the stored row keeps the FAIL
                        // status set above.
                        if(info != null && info.isAvailable()){
                            Map<String, String> requestParams = new HashMap<String, String>();
                            // msglid lets requestDidFinished load the stored row again when the
                            // upload completes.
                            requestParams.put("msglid", chatMessage.getMsgLid());
                            UploadTalkFileRequest uploadRequest = new UploadTalkFileRequest();
                            uploadRequest.requestPostFile.put("file", localFileUrl.replace("file://", ""));
                            uploadRequest.setupWithListener(this, requestParams).execute();
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            // A video needs two uploads, the preview image first (isImage) and then the video
            // (isVideo). Each callback resends, so a fully local video passes through
            // sendTalkMessage three times.
            case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_VIDEO:
                try {
                    JSONObject j = new JSONObject(chatMessage.getBody());
                    String localFileUrl = j.getString("url");
                    String localImageUrl = j.getString("img_file");
                    if(localImageUrl.startsWith("http://")){
                        if(localFileUrl.startsWith("http://")){
                            sendTextMessage(chatMessage, true, true);
                        }
                        else{
                            if(info != null && info.isAvailable()){
                                Map<String, String> requestParams = new HashMap<String, String>();
                                requestParams.put("msglid", chatMessage.getMsgLid());
                                requestParams.put("isVideo", "1");
                                UploadTalkFileRequest uploadRequest = new UploadTalkFileRequest();
                                uploadRequest.requestPostFile.put("file", localFileUrl.replace("file://", ""));
                                uploadRequest.setupWithListener(this, requestParams).execute();
                            }
                        }
                    }
                    else{
                        if(info != null && info.isAvailable()){
                            Map<String, String> requestParams = new HashMap<String, String>();
                            requestParams.put("msglid", chatMessage.getMsgLid());
                            requestParams.put("isImage", "1");
                            UploadTalkFileRequest uploadRequest = new UploadTalkFileRequest();
                            uploadRequest.requestPostFile.put("file", localImageUrl.replace("file://", ""));
                            uploadRequest.setupWithListener(this, requestParams).execute();
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * 发送talkgroupmessage
     */
    public void sendTalkControlMessage(ChatMessage chatMessage) {
        Application a = ((Application)Application.getSharedInstance());
        chatMessage.setSenderId(a.loginMember.getMemberid());
        chatMessage.setSenderName(a.loginMember.getNickname());
        chatMessage.setSenderToken(SXUtil.getDeviceIdentifier());
        chatMessage.setDeviceId(SXUtil.getDeviceIdentifier());
        chatMessage.setLatitude(a.currentLatitude);
        chatMessage.setLongitude(a.currentLongitude);
        // Unlike sendTalkMessage, this path does not set the message type or store a local row,
        // and it marks the message SENDING whatever the network state.
        chatMessage.setStatus(ChatMessageHelper.MESSAGE_STATUS_SENDING);
        chatMessage.setCreatetime(System.currentTimeMillis());
        sendTextMessage(chatMessage, true, true);
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Every bind gets the same LocalBinder instance.
        return binder;
    }

    private final LocalBinder binder = new LocalBinder();

    /**
     * Runs on each connectivity change. It refreshes both connectivityManager and info, which
     * sendTalkMessage later reads.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction()
					.equals(ConnectivityManager.CONNECTIVITY_ACTION))
			{
				// connectivityManager就是系统服务中的CONNECTIVITY_SERVICE
				connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

				// 获取代表联网状态的NetWorkInfo对象
				info = connectivityManager.getActiveNetworkInfo();
				// With a usable network the chat connection is started; otherwise the status
				// change (0, NO_NETWORK) is reported.
				if (info != null && info.isAvailable())
				{
					// 获取网络名称
					String name = info.getTypeName();
                    // If no host is cached yet, this starts the server lookup rather than
                    // connecting.
                    startChatServer();
					Log.debug("当前网络名称：" + name);
				}
				else
				{
                    // 0 is passed as the status type together with the no-network code, so
                    // listeners see the connection as unavailable.
                    onServiceConnectStatusChanged((byte)0, STATUS_NO_NETWORK);
					Log.debug("没有可用网络");
				}
			}
		}
	};

    @Override
	public void onCreate()
	{
		super.onCreate();

        IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Connectivity changes only reach this service while the receiver is registered here,
		// between onCreate and onDestroy.
		registerReceiver(mReceiver, mFilter);
        // From here on getCurrentService returns this instance instead of starting the service
        // again.
        ChatService.setCurrentService(this);
        isGetingSeverInfo = false;
	}

    @Override
	public void onDestroy()
	{
        // The connection is stopped first and the receiver then removed, so a later connectivity
        // change cannot call startChatServer on a destroyed service.
        stopChatServer();
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

    public void onStart(Intent intent, int startId) {

        // Older start path; like onStartCommand it only tries to start the chat connection.
        handleCommand(intent);
    }

    /**
     * 当服务启动时执行
     */
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each start request tries to connect; handleCommand starts the connection as a side
        // effect.
        return super.onStartCommand(intent, flags, handleCommand(intent));
    }

    public synchronized void startChatServer() {

        // A known host skips the lookup. The same "ip:port" string is passed as both arguments of
        // the base startChatServer.
        if (StringUtils.isNotEmpty(chatServerHost)) {
            startChatServer(chatServerHost, chatServerHost);
        }
        else if(!isGetingSeverInfo){
            isGetingSeverInfo = true;
            GetTalkServerRequest getTalkServerRequest = new GetTalkServerRequest();
            getTalkServerRequest.setupWithListener(this).execute();
        }
    }

    /**
     * 停止服务
     */
    public void stopChatTextServer() {
        // Every tenth call, counting from the first (stopCount 0, 10, 20…), forgets the host, so
        // the next startChatServer fetches the address again; other calls keep the cached host.
        if(stopCount % 10 == 0){
            chatServerHost = null;
        }
        super.stopChatTextServer();
        stopCount ++;
    }

    // ///////////////////////////////////////////////////
    // ----------------private methods--------------------
    // ///////////////////////////////////////////////////

    private int handleCommand(Intent intent) {

        startChatServer();
        // START_STICKY asks Android to recreate the service after the system kills it.
        return START_STICKY;
    }

    @Override
    public void onServiceConnectStatusChanged(byte statusType, byte statusCode){
        // The base class is notified before the offline messages are fetched.
        super.onServiceConnectStatusChanged(statusType, statusCode);
        // READY triggers a fetch of offline group messages.
        if(statusCode == STATUS_READY){
            Application a = ((Application)Application.getSharedInstance());
            a.getOfflineTalkGroupMessage();
        }
    }

    /**
     * 处理收到的消息
     * 
     * @param msg
     *            消息内容
     */
    @Override
    public void onReceivedChatMessage(ChatMessage msg) {
        super.onReceivedChatMessage(msg);
        // A gap of more than 8000 ms is reported as a ping before the timestamp moves. For
        // example, last 10000 and now 19000 gives 9000 > 8000, so it fires.
        if((System.currentTimeMillis() - lastReceiveMessageTime) > (1000 * 8)){
            this.onReceivePing((byte)0);
        }
        Application a = ((Application)Application.getSharedInstance());
        // The timestamp is updated even for a null message, so a null arrival also resets the
        // 8-second window.
        lastReceiveMessageTime = System.currentTimeMillis();
        if(msg == null){
            return;
        }
        
        // Any exception in the handling below is caught and dropped without a log.
        try{
            // rc stays -1 for chat and member-status messages, which reach the UI through
            // broadcasts. Only group events that fall through to the end set it to 1 and are
            // passed to serviceListener.
            long rc = -1;
            int messageType = msg.getMsgType();
            if(ChatMessageHelper.MESSAGE_TYPE_CHAT == messageType){
                saveChatMessage(msg);
            }
            else if(ChatMessageHelper.MESSAGE_TYPE_USERINFO == messageType){ // 成员状态
                // A logout status for this session logs the whole app out, and nothing else is
                // handled.
                if(msg.getBodyType() == ChatMessageHelper.MESSAGE_USERINFO_BODY_TYPE_LOGOUT){
                    a.logoutApp();
                    return;
                }
                else if(ChatMessageHelper.MESSAGE_USERINFO_BODY_TYPE_OFFLINE == msg.getBodyType()) {
                    MemberModel memberStatusModel = new MemberModel();
                    memberStatusModel.setMemberid(msg.getSenderId());
                    memberStatusModel.setOnline(0);
                    memberStatusModel.setLatitude(msg.getLatitude());
                    memberStatusModel.setLongitude(msg.getLongitude());
                    memberStatusModel.setLasttalkgroupid(0);
                    DataBaseCenter.getSharedInstance().memberMgr.updateMemberStatusModel(memberStatusModel);
                    return;
                }
                else{
                    // Any other member status marks the sender online, with receiverId as the
                    // group they were last in.
                    MemberModel memberStatusModel = new MemberModel();
                    memberStatusModel.setMemberid(msg.getSenderId());
                    memberStatusModel.setOnline(1);
                    memberStatusModel.setLatitude(msg.getLatitude());
                    memberStatusModel.setLongitude(msg.getLongitude());
                    memberStatusModel.setLasttalkgroupid(msg.getReceiverId());
                    DataBaseCenter.getSharedInstance().memberMgr.updateMemberStatusModel(memberStatusModel);
                }
            }
            else if(ChatMessageHelper.MESSAGE_TYPE_GROUP == messageType){
                // Joining and leaving both go to the same member monitor.
                if(ChatMessageHelper.MESSAGE_GROUP_BODY_TYPE_JOININ == msg.getBodyType()){
                    a.groupMemberMonitor(msg);
                }
                else if(ChatMessageHelper.MESSAGE_GROUP_BODY_TYPE_EXITOUT == msg.getBodyType()){
                    a.groupMemberMonitor(msg);
                }
                else if(ChatMessageHelper.MESSAGE_GROUP_BODY_TYPE_START_CALL == msg.getBodyType()){
                    ChatMessage controlMsg = new ChatMessage();
                    controlMsg.setMsgId(0);
                    controlMsg.setMsgType(ChatMessageHelper.MESSAGE_TYPE_CHAT);
                    controlMsg.setIsGroup(1);
                    controlMsg.setSenderId(msg.getSenderId());
                    controlMsg.setSenderName(msg.getSenderName());
                    controlMsg.setReceiverId(msg.getReceiverId());
                    controlMsg.setBody(msg.getSenderName() + "发起群呼");
                    controlMsg.setBodyType(ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_TIPS);
                    controlMsg.setLongitude(a.currentLongitude);
                    controlMsg.setLatitude(a.currentLatitude);
                    controlMsg.setStatus(ChatMessageHelper.MESSAGE_STATUS_READED);
                    controlMsg.setCreatetime(System.currentTimeMillis());

                    DataBaseCenter.getSharedInstance().talkGroupMessageMgr.saveTalkGroupMessage(controlMsg);
                    sendBroadcast(new Intent("NOTIFICATION_RELOAD_TALK_MESSAGE"));
                    a.startGroupCall(msg);
                    return;
                }
                else if(ChatMessageHelper.MESSAGE_GROUP_BODY_TYPE_ACCEPT_CALL == msg.getBodyType()){
                    ChatMessage controlMsg = new ChatMessage();
                    controlMsg.setMsgId(0);
                    controlMsg.setMsgType(ChatMessageHelper.MESSAGE_TYPE_CHAT);
                    controlMsg.setIsGroup(1);
                    controlMsg.setSenderId(msg.getSenderId());
                    controlMsg.setSenderName(msg.getSenderName());
                    controlMsg.setReceiverId(msg.getReceiverId());
                    controlMsg.setBody(msg.getBody());
                    controlMsg.setBodyType(ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_TIPS);
                    controlMsg.setLongitude(msg.getLongitude());
                    controlMsg.setLatitude(msg.getLatitude());
                    controlMsg.setStatus(ChatMessageHelper.MESSAGE_STATUS_READED);
                    controlMsg.setCreatetime(System.currentTimeMillis());

                    DataBaseCenter.getSharedInstance().talkGroupMessageMgr.saveTalkGroupMessage(controlMsg);
                    sendBroadcast(new Intent("NOTIFICATION_RELOAD_TALK_MESSAGE"));
                    DataBaseCenter.getSharedInstance().talkGroupMgr.updateMemberCallStatusTalkGroup2(msg.getSenderId(),
                            msg.getReceiverId(), 2);
                    sendBroadcast(new Intent("NOTIFICATION_TALK_GROUP_CALL_MEMBER_CHANGED"));
                }
                else if(ChatMessageHelper.MESSAGE_GROUP_BODY_TYPE_REJECT_CALL == msg.getBodyType()){
                    ChatMessage controlMsg = new ChatMessage();
                    controlMsg.setMsgId(0);
                    controlMsg.setMsgType(ChatMessageHelper.MESSAGE_TYPE_CHAT);
                    controlMsg.setIsGroup(1);
                    controlMsg.setSenderId(msg.getSenderId());
                    controlMsg.setSenderName(msg.getSenderName());
                    controlMsg.setReceiverId(msg.getReceiverId());
                    controlMsg.setBody(msg.getBody());
                    controlMsg.setBodyType(ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_TIPS);
                    controlMsg.setLongitude(msg.getLongitude());
                    controlMsg.setLatitude(msg.getLatitude());
                    controlMsg.setStatus(ChatMessageHelper.MESSAGE_STATUS_READED);
                    controlMsg.setCreatetime(System.currentTimeMillis());

                    DataBaseCenter.getSharedInstance().talkGroupMessageMgr.saveTalkGroupMessage(controlMsg);
                    sendBroadcast(new Intent("NOTIFICATION_RELOAD_TALK_MESSAGE"));
                    DataBaseCenter.getSharedInstance().talkGroupMgr.updateMemberCallStatusTalkGroup2(msg.getSenderId(),
                            msg.getReceiverId(), 3);
                    sendBroadcast(new Intent("NOTIFICATION_TALK_GROUP_CALL_MEMBER_CHANGED"));
                }
                else if(ChatMessageHelper.MESSAGE_GROUP_BODY_TYPE_OFFLINE_CALL == msg.getBodyType()){
                    DataBaseCenter.getSharedInstance().talkGroupMgr.updateMemberCallStatusTalkGroup2(msg.getSenderId(),
                            msg.getReceiverId(), 4);
                    sendBroadcast(new Intent("NOTIFICATION_TALK_GROUP_CALL_MEMBER_CHANGED"));
                }
                else if(ChatMessageHelper.MESSAGE_GROUP_BODY_TYPE_NOREPLAY_CALL == msg.getBodyType()){
                    DataBaseCenter.getSharedInstance().talkGroupMgr.updateMemberCallStatusTalkGroup2(msg.getSenderId(),
                            msg.getReceiverId(), 1);
                    sendBroadcast(new Intent("NOTIFICATION_TALK_GROUP_CALL_MEMBER_CHANGED"));
                }
                else if(ChatMessageHelper.MESSAGE_GROUP_BODY_TYPE_CANCLE_CALL == msg.getBodyType()){
                    sendBroadcast(new Intent("NOTIFICATION_TALK_GROUP_CALL_CANCLE"));
                    return;
                }
                
                rc = 1;
            }

            if(rc > 0 && serviceListener != null){
                serviceListener.onReceivedChatMessage(msg);
            }
        }
        catch(Exception e){
        }
    }

    /**
     * Only the finished callback is acted on.
     */
    @Override
    public void requestDidStarted(SXBaseDataRequest request) {

    }

    /**
     * Upload progress is ignored; the UI only learns the outcome from the broadcasts sent on
     * completion.
     */
    @Override
    public void sendProgressChanged(SXBaseDataRequest request, double progress) {

    }

    /**
     * Download progress is ignored as well.
     */
    @Override
    public void downloadProgressChanged(SXBaseDataRequest request, double progress) {

    }

    @Override
    public void requestDidFinished(SXBaseDataRequest request, SXRequestResult requestResult) {

        if (request instanceof GetTalkServerRequest) {
            if (request.isResponseSuccess()) {
                JsonObject jo = (JsonObject)requestResult.responseData;
                // The host is "text_ip" and "text_port" joined by a colon, e.g. an ip value and
                // port "9000" become "<ip>:9000". Calling startChatServer again now takes the
                // cached-host branch.
                chatServerHost = jo.get("text_ip").getAsString() + ":" + jo.get("text_port").getAsString();
                startChatServer();
            }
            // The flag is cleared on failure too, so a later network change can retry the lookup.
            isGetingSeverInfo = false;
        }
        else if(request instanceof UploadTalkFileRequest) {
            // The row is found again by the msglid sent with the upload. If no row is found, the
            // result is dropped.
            ChatMessage chatMessage = DataBaseCenter.getSharedInstance().talkGroupMessageMgr
                    .getLocalTalkGroupMessage(request.requestParameters.get("msglid"));
            if(chatMessage != null){
                if(request.isResponseSuccess()){
                    try{
                        JSONObject j = new JSONObject(chatMessage.getBody());
                        JsonObject jo = (JsonObject)requestResult.responseData;


                        // The uploaded URL replaces the matching field, and sendTalkMessage then
                        // stores the updated body and either sends it or uploads the next file.
                        switch(chatMessage.getBodyType()){
                            case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_PHOTO:
                            case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_POSITION:
                                j.put("url", jo.get("url").getAsString());
                                chatMessage.setBody(j.toString());
                                FileUtil.delete(j.getString("url"));
                                sendTalkMessage(chatMessage);
                                break;

                            // The isVideo parameter tells the two video uploads apart. If it is
                            // missing it counts as 0, so the image upload (sent with isImage)
                            // takes the "img_file" branch.
                            case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_VIDEO: {
                                int isVideo = 0;
                                if (request.requestParameters.get("isVideo") != null) {
                                    isVideo = SXStringUtils.toInt(request.requestParameters.get("isVideo"));
                                }
                                if (isVideo == 1) {
                                    j.put("url", jo.get("url").getAsString());
                                    chatMessage.setBody(j.toString());
                                    FileUtil.delete(j.getString("url"));
                                    sendTalkMessage(chatMessage);
                                } else {
                                    j.put("img_file", jo.get("url").getAsString());
                                    chatMessage.setBody(j.toString());
                                    FileUtil.delete(j.getString("img_file"));
                                    sendTalkMessage(chatMessage);
                                }
                                break;
                            }

                            case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_VOICE:
                                j.put("url", jo.get("url").getAsString());
                                chatMessage.setBody(j.toString());
                                FileUtil.delete(j.getString("url"));
                                sendTalkMessage(chatMessage);
                                break;
                        }
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }
                else{
                    // A failed upload marks the stored row FAIL and tells the screens to reload;
                    // it is not retried here.
                    chatMessage.setStatus(ChatMessageHelper.MESSAGE_STATUS_FAIL);
                    DataBaseCenter.getSharedInstance().talkGroupMessageMgr.updateLocalTalkGroupMessage(chatMessage);
                    sendBroadcast(new Intent("NOTIFICATION_RELOAD_TALK_MESSAGE"));
                }
            }
        }
    }

    private void saveChatMessage(ChatMessage msg){
        Application a = ((Application)Application.getSharedInstance());
        // Notices depend first on the member's notify flag (1 = on). For groups, a per-group
        // cached setting must also be "1".
        boolean needNotice = a.loginMember.notify == 1;
        if(needNotice && msg.getIsGroup() == 1){
            // The key is built from the group id, e.g. group 42 reads
            // TALK_GROUP_SETTING_NOTICE_42. A missing entry defaults to "1", so notices stay on.
            String value = BaseDataCacheManager.getSharedInstance().getCachedString(String.format("TALK_GROUP_SETTING_NOTICE_%s", SXStringUtils.toString(msg.getReceiverId())), "1") ;
            needNotice = value.equals("1");
        }

        // && binds tighter than ||, so the message counts as read when its group is open, or when
        // a one-to-one chat with the sender is open (isGroupTalk 0).
        if(msg.getIsGroup() == 1 && currentGroupId == msg.getReceiverId()
                || msg.getIsGroup() == 0 && isGroupTalk == 0 && currentGroupId == msg.getSenderId()){
            msg.setStatus(ChatMessageHelper.MESSAGE_STATUS_READED);
        }
        else{
            msg.setStatus(needNotice ? ChatMessageHelper.MESSAGE_STATUS_RECEIVED : ChatMessageHelper.MESSAGE_STATUS_READED);
        }

        // A message sent by this member comes back from the server. It is marked read and updates
        // the row stored when it was sent, instead of being inserted again.
        if(a.loginMember.memberid == msg.getSenderId()){
            msg.setStatus(ChatMessageHelper.MESSAGE_STATUS_READED);
            DataBaseCenter.getSharedInstance().talkGroupMessageMgr.updateLocalTalkGroupMessage(msg);
        }
        else{
            DataBaseCenter.getSharedInstance().talkGroupMessageMgr.saveTalkGroupMessage(msg);
        }

        // Only unread messages raise a system notification and light the screen.
        if(msg.getStatus() == ChatMessageHelper.MESSAGE_STATUS_RECEIVED){
            //定义NotificationManager
            NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

            CharSequence tickerText = "您有" + msg.getSenderName() + "的未读消息";
            CharSequence contentTitle = "您有" + msg.getSenderName() + "的未读消息" ;
            CharSequence contentText = "您有" + msg.getSenderName() + "的未读消息" ;

            int icon = R.mipmap.icon;

            long when = System.currentTimeMillis();
            // The "chat" channel is created on every notification; Android does nothing when a
            // channel with that id already exists.
            mNotificationManager.createNotificationChannel(new NotificationChannel("chat", "消息", NotificationManager.IMPORTANCE_DEFAULT));

            Context context = getApplicationContext();
            Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // Tapping the notification opens the app's launch activity.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            Notification notification = new Notification.Builder(context, "chat").setSmallIcon(icon).setTicker(tickerText).setWhen(when)
                    .setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).setAutoCancel(true).build();
            // A fixed id makes each new unread notice replace the previous one instead of
            // stacking.
            int SIMPLE_NOTFICATION_ID = 1;

            mNotificationManager.notify(SIMPLE_NOTFICATION_ID,notification);
            SXUtil.brightScreen();
        }

        // The conversation list is updated for every stored message, read or not.
        saveConversation(msg);

        if(msg.getStatus() == ChatMessageHelper.MESSAGE_STATUS_RECEIVED){
            sendBroadcast(new Intent("NOTIFICATION_UNREAD_MESSAGE_CHANGE"));
            // Messages from the assistant account also refresh the dynamic-message views.
            if(msg.getSenderId() == Constants.ASSISTAN_ID){
                sendBroadcast(new Intent("NOTIFICATION_DYNAMIC_MESSAGE_CHANGE"));
            }
        }
        // The message list is reloaded in every case, after the row and the conversation are
        // saved.
        sendBroadcast(new Intent("NOTIFICATION_RELOAD_TALK_MESSAGE"));
    }

    /**
     * The conversation row of a stored message, for live and offline messages alike: a group's
     * row is shown, and the row's time follows the message.
     */
    public static void saveConversation(ChatMessage msg){
        Application a = ((Application)Application.getSharedInstance());
        // Group messages make the group's conversation visible again and move its time to the
        // message time in seconds.
        if(msg.getIsGroup() == 1){
            DataBaseCenter.getSharedInstance().talkGroupMgr.updateTalkGroupDisplay(msg.getReceiverId(), 1);
            DataBaseCenter.getSharedInstance().talkGroupMgr.updateTalkGroupUpdateTime(msg.getReceiverId(), 1, msg.getCreatetime() / 1000);
        }
        else{
            // For a one-to-one message sent by this member, the conversation is keyed by the
            // receiver.
            if(a.loginMember.memberid == msg.getSenderId()){
                DataBaseCenter.getSharedInstance().talkGroupMgr.updateTalkGroupUpdateTime(msg.getReceiverId(), 0, msg.getCreatetime() / 1000);
            }
            else{
                // For a message from someone else, the conversation is keyed by the sender and
                // owned by the logged-in member.
                TalkGroupModel talkGroupModel = new TalkGroupModel();
                if(msg.getSenderId() == a.loginMember.memberid ){
                    talkGroupModel.setGroupid(msg.getReceiverId());
                }
                else{
                    talkGroupModel.setGroupid(msg.getSenderId());
                }
                talkGroupModel.setOwenid(a.loginMember.memberid);
                talkGroupModel.setType(0);
                // The row is created only when missing. Its name and cover come from the stored
                // member, or just the sender's name if the member is unknown.
                if(DataBaseCenter.getSharedInstance().talkGroupMgr.getTalkGroup(talkGroupModel.getGroupid(), talkGroupModel.getType()) == null){
                    MemberModel memberModel = DataBaseCenter.getSharedInstance().memberMgr.getMemberModel(talkGroupModel.getGroupid());
                    if(memberModel == null){
                        talkGroupModel.setName(msg.getSenderName());
                    }
                    else{
                        talkGroupModel.setName(memberModel.getNickname());
                        talkGroupModel.setCover(memberModel.getAvatar());
                    }
                    talkGroupModel.setUpdatetime(msg.getCreatetime() / 1000);
                    talkGroupModel.setDisplay(1);
                    DataBaseCenter.getSharedInstance().talkGroupMgr.saveTalkGroup(talkGroupModel);
                }
                // The conversation time is moved to the message time in seconds, e.g. 125000 ms
                // becomes 125.
                DataBaseCenter.getSharedInstance().talkGroupMgr.updateTalkGroupUpdateTime(msg.getSenderId(), 0, msg.getCreatetime() / 1000);
            }
        }
    }
}
