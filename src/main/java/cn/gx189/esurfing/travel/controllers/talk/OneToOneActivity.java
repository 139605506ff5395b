/*
 * Runs a one-to-one chat screen with a single member, whose record comes from the local database
 * or, if it is absent there, from a GetUserInfoRequest. Once the peer is known, the same setup
 * runs in either initApplicationData or requestDidFinished. That setup saves a conversation
 * record, marks its messages read, points TravelChatService's static routing at the peer and binds
 * the message list to an adapter. Outgoing content is handed to TravelChatService.sendTalkMessage
 * as a Gson JSON body with a type code: 0 text, 1 image, 2 voice clip, 3 video, 4 position, 6
 * channel. Push-to-talk runs touch down, then audio frames, then touch up, sharing the recording
 * stream, voiceLen and the grab flags. memberModel stays null until the peer is loaded, so several
 * callbacks check it first.
 */
package cn.gx189.esurfing.travel.controllers.talk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;

import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.BitmapUtils;
import cn.com.altalix.android.utils.FileUtil;
import cn.com.altalix.android.utils.NameToast;
import cn.com.altalix.android.utils.PickImageUtils;
import cn.com.altalix.android.utils.Px2Dip;
import cn.com.altalix.android.utils.SXImagesSelector;
import cn.com.altalix.android.utils.SXSoftKeyBoardManager;
import cn.com.altalix.android.utils.SXStringUtils;
import cn.gx189.esurfing.travel.Application;
import cn.gx189.esurfing.travel.Constants;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.TravelChatService;
import cn.gx189.esurfing.travel.adapters.talk.TalkMessageOneToOneAdapter;
import cn.gx189.esurfing.travel.controllers.common.BitMapActivity;
import cn.gx189.esurfing.travel.model.ChannelModel;
import cn.gx189.esurfing.travel.model.DataBaseCenter;
import cn.gx189.esurfing.travel.model.MemberModel;
import cn.gx189.esurfing.travel.model.TalkGroupModel;
import cn.gx189.esurfing.travel.requests.member.GetUserInfoRequest;
import cn.gx189.esurfing.travel.view.TalkingDialog;
import cn.gx189.esurfing.travel.view.biaoqing.SendMessageView;

import com.baidu.mapapi.map.MarkerOptions;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.obtetia.chat.im.client.service.ChatServiceListener;
import com.obtetia.chat.im.model.ChatMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as the listener for both the input bar and the chat service; several service callbacks are
 * left empty, and only connection status, audio frames and mic grabs do work here.
 */
public class OneToOneActivity extends SXBaseActivity implements SendMessageView.SendMessageListener, ChatServiceListener{

	
	/**
	 * What codes for mHandler, read in handlerHandleMessage after the base class has seen each
	 * message.
	 */
	private final int MSG_WHAT_CLOSE_INPUTMETHODMANAGER = 0x99;
	private final int MSG_WHAT_RELOAD_MESSAGE = 0x01;
	private final int MSG_WHAT_CONNECT_STATUS = 0x03;
	private final int REALTIME_VOICE = 0x38;
	
	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	
	/**
	 * True only between onThisBeTouchDowned and onThisBeTouchUped, so a mic grant that arrives
	 * after release is ignored.
	 */
	private boolean isTouchTalking;
	/**
	 * Set once the mic grab succeeds while still touching; it gates streaming in onRcordAudioFrame
	 * and is reset only at the next touch down.
	 */
	private boolean grabTalkResult;
	private PullToRefreshListView mPullRefreshListView;
	private ListView mListView;
	private SendMessageView sendMessageView;

	private TalkMessageOneToOneAdapter mAdapter;

	private MemberModel memberModel; //用户信息

	private TalkingDialog talkingDialog;

	private Map<Long, MemberModel> onlineMemberList; //在线成员列表
	private ConcurrentMap<Long, MarkerOptions> markerOptionsList;
	
	/**
	 * The adapter holds this same instance, so reloadTableViewData clears and refills it in place;
	 * a new list and adapter are made each time the peer is loaded.
	 */
	public List<ChatMessage> listData;
	private boolean hasSendStatus;
	
	@Override
	protected void initApplicationView() {
		setContentView(R.layout.activity_talk_one_to_one);
		super.initApplicationView();
		pushActivityToStack(this);
		
		mPullRefreshListView = (PullToRefreshListView) this.findViewById(R.id.lv_list_view);
		mListView = mPullRefreshListView.getRefreshableView();
		
		sendMessageView = (SendMessageView) this.findViewById(R.id.send_message_view);
		
		// Cache directory path used as a prefix: recording files are named by appending the
		// current millisecond time and ".ogg" directly to it.
		mFileName = FileUtil.getExternalStoragePath(Constants.CACHE_DIR_NAME);

		File file = new File(mFileName);
		// Anything at the path that is not a directory is removed first, so the mkdirs below can
		// create the directory in its place.
		if (!file.isDirectory()) {
			file.delete();
		}
		if (!file.exists()) {
			file.mkdirs();
		}
		imageLoader = ImageLoader.getInstance();
		// Settings for round avatars: disk-cached, a default face for an empty URI, another
		// drawable on failure, and a corner radius of 30 dip converted to pixels.
		options = new DisplayImageOptions.Builder()
			.cacheOnDisk(true)
			.showImageForEmptyUri(R.drawable.headface_default2x)
			.showImageOnFail(R.drawable.my_highlight)
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.displayer(new RoundedBitmapDisplayer(Px2Dip.dip2px(mContext, 30)))
			.build();
	}
	
	@Override
	protected void setupApplicationSkin() {

	}
	
	@Override
	protected void initApplicationData() {
		// A missing extra gives 0, which is looked up like any other id and falls through to the
		// server request if no row matches.
		final long memberid = this
				.getIntent()
				.getLongExtra("memberid", 0l);
		memberModel = DataBaseCenter.getSharedInstance()
				.getMemberMgr()
				.getMemberModel(memberid);
		
		// With a local record the chat is set up at once; otherwise setup waits for
		// requestDidFinished.
		if (memberModel != null) {
			setTitle(memberModel.getNickname());

			Application application = (Application) Application.getSharedInstance();

			// Conversation entry keyed by the peer's member id and owned by the logged-in member;
			// both timestamps are in seconds (milliseconds / 1000), and saving on every open
			// refreshes updatetime.
			TalkGroupModel talkGroupModel = new TalkGroupModel();
			talkGroupModel.groupid = memberModel.memberid;
			talkGroupModel.name = memberModel.nickname;
			talkGroupModel.type = TalkGroupModel.TALK_GROUP_CALL_TYPE_MEMBER;
			talkGroupModel.updatetime = System.currentTimeMillis()/1000;
			talkGroupModel.owenid = application.loginMember.memberid;
			talkGroupModel.cover = memberModel.avatar;
			talkGroupModel.display = TalkGroupModel.TALK_GROUP_CALL_DISPLAY_SHOW;
			talkGroupModel.introduce = "";
			talkGroupModel.status = 0;
			talkGroupModel.createip = 0;
			talkGroupModel.createtime = System.currentTimeMillis()/1000;
		
			DataBaseCenter.getSharedInstance().talkGroupMgr.saveTalkGroup(talkGroupModel);
			
			// Unread messages are marked read before the broadcast, so screens that react to the
			// broadcast see the new counts.
			DataBaseCenter.getSharedInstance().talkGroupMessageMgr.updateTalkGroupUnReadMessageToRead(memberModel.getMemberid(), 0);
			
			this.sendBroadcast(new Intent("NOTIFICATION_UNREAD_MESSAGE_CHANGE"));
			
			// Any running voice receive is stopped before one is started for this peer; the static
			// currentGroupId and isGroupTalk = 0 then tell the service that traffic belongs to
			// this one-to-one chat.
			if(TravelChatService.getCurrentService().hasStartVoiceReceive()){
				TravelChatService.getCurrentService().stopVoiceReceive();
			}
			TravelChatService.getCurrentService().startSpeakVoiceReceive(memberModel.getMemberid());
			TravelChatService.currentGroupId = memberModel.getMemberid();
			TravelChatService.isGroupTalk = 0;
			TravelChatService.setServiceListener(OneToOneActivity.this);
			TravelChatService.getCurrentService().sendUserStatus();
			
			// Always-scroll transcript mode keeps the newest row in view as rows are added; on an
			// empty list the selection below is -1.
			listData = new ArrayList<ChatMessage>();
			onlineMemberList = new HashMap<Long, MemberModel>();
			markerOptionsList = new ConcurrentHashMap<Long, MarkerOptions>();
			
			mAdapter = new TalkMessageOneToOneAdapter(mContext, listData, sendMessageView);
			mListView.setAdapter(mAdapter);
			mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			
			reloadTableViewData();
			mListView.setSelection(listData.size()-1);
		}else{
			// The peer's id is sent as a string parameter; the reply is handled in
			// requestDidFinished.
			GetUserInfoRequest request = new GetUserInfoRequest(); 
			Map<String, String> params = new HashMap<String, String>();
			params.put("memberid", SXStringUtils.toString(memberid));
			request.setupWithListener(this, params).execute();	
		}
	}

	@Override
	protected void initApplicationListenner() {
		sendMessageView.setSendMessageLintener(this);
		
		this.findViewById(R.id.ib_talk_picture_button).setOnClickListener(this);
		this.findViewById(R.id.ib_talk_video_button).setOnClickListener(this);
		this.findViewById(R.id.ib_talk_channel_button).setOnClickListener(this);
		this.findViewById(R.id.ib_talk_position_button).setOnClickListener(this);
		this.findViewById(R.id.ib_talk_group_call_button).setOnClickListener(this);
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		this.registerReceiver(reloadBroadcastReceiver, new IntentFilter("NOTIFICATION_RELOAD_TALK_MESSAGE"));
		
		// The pull reloads the same newest window, because limit stays at 20 throughout this
		// class.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull before the peer's info has come only ends the refresh.
				if (memberModel != null) {
					reloadTableViewData();
				} else {
					mPullRefreshListView.onRefreshComplete();
				}
			}

		});
	}
	
	@Override
	protected void onPause() {
		// The broadcast is sent even when the peer never loaded, so listeners refresh their counts
		// on every pause.
		if (memberModel != null) {
			DataBaseCenter.getSharedInstance().talkGroupMessageMgr.updateTalkGroupUnReadMessageToRead(memberModel.getMemberid(), 0);
		}
		sendBroadcast(new Intent("NOTIFICATION_UNREAD_MESSAGE_CHANGE"));
		
		super.onPause();
	}
	
	@Override
	public void onResume() {
		// The routing fields and listener are static on TravelChatService, so claiming them again
		// on each resume sends traffic back to this peer and listener.
		if (memberModel != null) {
			if(TravelChatService.getCurrentService().hasStartVoiceReceive()){
				TravelChatService.getCurrentService().stopVoiceReceive();
			}
			TravelChatService.getCurrentService().startSpeakVoiceReceive(memberModel.getMemberid());
			TravelChatService.currentGroupId = memberModel.getMemberid();
			TravelChatService.isGroupTalk = 0;
			TravelChatService.setServiceListener(this);
			TravelChatService.getCurrentService().sendUserStatus();
		}
		super.onResume();
	}
	
	
	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in initApplicationListenner.
		unregisterReceiver(reloadBroadcastReceiver);
		SXSoftKeyBoardManager.getSharedInstance().hideInputMethodManager(this);
		
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		
		// Each picker is started with a request code that onActivityResult matches to build and
		// send a message.
		switch (v.getId()) {
		case R.id.ib_talk_picture_button: // 上传图片
			if (isHighVersion) {
				SXImagesSelector.selectHighVersionFromAlbum(mActivity, imageUri, SELECT_IMAGE_ALBUM);
			}else{
				Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
				getAlbum.setType("image/*");
				startActivityForResult(getAlbum, SELECT_IMAGE_ALBUM);
			}
			break;
		case R.id.ib_talk_video_button: // 上传视频
			// Passes a quality of 0.8 and a limit of 1000*120 to the selector utility; the result
			// returns under SELECT_VIDEO_CAMERA.
			SXImagesSelector.selectVideoFromCamera(mActivity, videoUri, SELECT_VIDEO_CAMERA, 0.8f, 1000*120);
			break;
		case R.id.ib_talk_channel_button: // 频道
			Intent intent = new Intent(mContext,TalkShareChannelActivity.class);
			startActivityForResult(intent, SELECT_SHARE_CHANNEL);
			break;
		case R.id.ib_talk_position_button: // 地址
			Intent mapIntent = new Intent(mContext, BitMapActivity.class);
			startActivityForResult(mapIntent, SELECT_SHARE_POSITION);
			break;
		case R.id.ib_talk_group_call_button: // 会议
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			// The group call button only shows a non-cancelable notice that the feature is
			// unavailable; OK closes it.
			builder.setTitle("此功能不可用")
					.setCancelable(false)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void handlerHandleMessage(Message msg){
		// The base class sees every message first, then this switch handles this screen's codes.
		super.handlerHandleMessage(msg);
		switch (msg.what) {
		case MSG_WHAT_CLOSE_INPUTMETHODMANAGER: {
			SXSoftKeyBoardManager.getSharedInstance().hideInputMethodManager(this);
			break;
		}
		case MSG_WHAT_RELOAD_MESSAGE: {
			// A reload can come before the peer's info has; the info's arrival loads the list.
			if (memberModel != null) {
				reloadTableViewData();
			}
			break;
		}
		// Only posted by onServiceStatusConnectChanged after its memberModel check; an empty
		// description restores the plain nickname.
		case MSG_WHAT_CONNECT_STATUS: {
			String desc = SXStringUtils.toString(msg.obj);
			if(StringUtils.isNotBlank(desc)){
				setTitle(memberModel.getNickname()+desc);
			}else{
				setTitle(memberModel.getNickname());
			}
			break;
		}
		case REALTIME_VOICE: {
			if(talkingDialog != null){
				// With no service the dialog is told the socket cannot be written.
				boolean socketState = TravelChatService.getCurrentService() == null ? false : TravelChatService.getCurrentService().chatClientCanWrite();
				talkingDialog.onRealTimeVoiceChange(socketState);
			}
			break;
		}
		default:
			break;
		}
	}

	
	/**
	 * Loads the newest window of this peer's messages: with 53 stored and limit 20, the count and
	 * size passed are 33 and 20. It needs memberModel and mAdapter set, which callers ensure by
	 * checking memberModel first.
	 */
	private void reloadTableViewData(){
		int count = DataBaseCenter.getSharedInstance().talkGroupMessageMgr.getTalkGroupMessageCount(memberModel.getMemberid(), false);
		listData.clear();
		listData.addAll(DataBaseCenter.getSharedInstance().talkGroupMessageMgr
				.getTalkGroupMessages(memberModel.getMemberid(), false, count-limit, limit));
		// Notifies the adapter of the in-place refill, then ends any pull-to-refresh indicator.
		mAdapter.notifyDataSetChanged();
		mPullRefreshListView.onRefreshComplete();
	}

	
	/**
	 * Request codes for startActivityForResult; each is matched by a case in onActivityResult.
	 */
	private final static short SELECT_IMAGE_ALBUM = 0x20;
	private final static short SELECT_IMAGE_CAMERA = 0x21;
	private final static short SELECT_IMAGE_CROP = 0x22;
	private final static short SELECT_VIDEO_CAMERA = 0x23;
	private final static short SELECT_SHARE_CHANNEL = 0x24;
	private final static short SELECT_SHARE_POSITION = 0x25;
	private final static short SELECT_SHARE_GROUP_CHAT = 0x26;
	
	/**
	 * Fixed temporary file, so each capture overwrites the last; the video case also writes its
	 * thumbnail here.
	 */
	private final static String IMAGE_FILE_LOCATION = "file:///sdcard/temp.jpg";// 临时Uri
	private Uri imageUri = Uri.parse(IMAGE_FILE_LOCATION);
	
	private final static String VIDEO_FILE_LOCATION = "file:///sdcard/temp.mp4";// 临时Uri
	private Uri videoUri = Uri.parse(VIDEO_FILE_LOCATION);
	
	/**
	 * Number of newest messages shown by reloadTableViewData.
	 */
	private int limit = 20;
	/**
	 * Chooses the album picker path in onClick and the result handling in SELECT_IMAGE_ALBUM.
	 */
	private boolean isHighVersion = Build.VERSION.SDK_INT >= 19;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed pickers are ignored. Each case builds a string map, turns it into
		// JSON with Gson and sends it to the peer as a one-to-one message.
		if (resultCode == Activity.RESULT_OK) {
			
			switch (requestCode) {
			
			case SELECT_IMAGE_ALBUM: { 
                if(isHighVersion){
                	// The resolved file path becomes the message URL; the bitmap is decoded only
                	// to read its width and height.
                	String oriPath = PickImageUtils.getPath(mContext,data.getData());
	    			Bitmap bitmap = BitmapUtils.decodeUriAsBitmap(data.getData(),mContext);

	    			Map<String, String> body = new HashMap<String, String>();
					body.put("url", oriPath);
					body.put("width", SXStringUtils.toString(bitmap.getWidth()));
					body.put("height", SXStringUtils.toString(bitmap.getHeight()));
					
					ChatMessage chatMessage = new ChatMessage();
					chatMessage.setIsGroup(0);
					chatMessage.setReceiverId(memberModel.getMemberid());
					chatMessage.setBody(new Gson().toJson(body));
					chatMessage.setBodyType(1);
					chatMessage.setStatus(0);
						
					TravelChatService travelChatService = (TravelChatService) TravelChatService.getCurrentService();
					travelChatService.sendTalkMessage(chatMessage);
                }else{
                	// Older platforms resolve the path through a managed query on the media DATA
                	// column; any failure in the query or decode shows a toast, and nothing is
                	// sent.
                	try {
    	    			ContentResolver resolver = this.getContentResolver();
    	    			Uri originalUri = data.getData(); // 获得图片的uri
    	    			Bitmap bm = MediaStore.Images.Media.getBitmap(resolver,
    	    					originalUri); // 显得到bitmap图片
    	    			String[] proj = { MediaStore.Images.Media.DATA };
    	    			Cursor cursor = this.managedQuery(originalUri, proj, null, null, null);
    	    			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); cursor.moveToFirst(); 
    	    			String path = cursor.getString(column_index);
    	    			
    					Map<String, String> body = new HashMap<String, String>();
    					body.put("url", path);
    					body.put("width", SXStringUtils.toString(bm.getWidth()));
    					body.put("height", SXStringUtils.toString(bm.getHeight()));
    					
    					ChatMessage chatMessage = new ChatMessage();
    					chatMessage.setIsGroup(0);
    					chatMessage.setReceiverId(memberModel.getMemberid());
    					chatMessage.setBody(new Gson().toJson(body));
    					chatMessage.setBodyType(1);
    					chatMessage.setStatus(0);
    						
    					TravelChatService travelChatService = (TravelChatService) TravelChatService.getCurrentService();
    					travelChatService.sendTalkMessage(chatMessage);
                	} catch (Exception e) {
                		NameToast.show(this, "图片保存失败");
                	}
                }
				break;
			}
			case SELECT_IMAGE_CAMERA: { 
				// The camera output must exist at imageUri's path; otherwise a toast is shown and
				// nothing is sent.
				if (!FileUtil.isExists(imageUri.getPath())) {
					NameToast.show(this, "图片或视频选择失败");
				}else{
					Bitmap bitmap = null;
					try {
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inTempStorage = new byte[100 * 1024];
						opts.inPreferredConfig = Bitmap.Config.RGB_565;
						// Sampling by 4 cuts each side to about a quarter: a 4000x3000 photo
						// decodes near 1000x750, and RGB_565 stores it at 2 bytes per pixel, about
						// 1.5 MB.
						opts.inSampleSize = 4; 
						
						bitmap = BitmapFactory.decodeStream( getContentResolver().openInputStream(imageUri), null, opts);
						
						// Decoding finishes before the delete because it reads the same file that
						// is then rewritten as JPEG at quality 80.
						FileUtil.delete(imageUri.getPath());
						
						File file = new File(imageUri.getPath());
						FileOutputStream out = new FileOutputStream(file);  
						bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);  
						if (bitmap != null && !bitmap.isRecycled()) {   
							bitmap.recycle();// 通知gc回收   
						}   
						out.flush();   
						out.close();
						
						Map<String, String> body = new HashMap<String, String>();
						body.put("url", "file://"+imageUri.getPath());
						body.put("width", SXStringUtils.toString(bitmap.getWidth()));
						body.put("height", SXStringUtils.toString(bitmap.getHeight()));
						
						ChatMessage chatMessage = new ChatMessage();
						chatMessage.setIsGroup(0);
						chatMessage.setReceiverId(memberModel.getMemberid());
						chatMessage.setBody(new Gson().toJson(body));
						chatMessage.setBodyType(1);
						chatMessage.setStatus(0);
							
						TravelChatService travelChatService = (TravelChatService) TravelChatService.getCurrentService();
						travelChatService.sendTalkMessage(chatMessage);
					} catch (Exception e) {
						NameToast.show(this, "图片保存失败");
					}
				}
				break;
			}
			case SELECT_IMAGE_CROP: {
				// Handled the same way as the camera result: shrink, rewrite the temporary file as
				// JPEG, then send it as an image message.
				if (!FileUtil.isExists(imageUri.getPath())) {
					NameToast.show(this, "图片或视频选择失败");
				}else{
					Bitmap bitmap = null;
					try {
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inTempStorage = new byte[100 * 1024];
						opts.inPreferredConfig = Bitmap.Config.RGB_565;
						opts.inSampleSize = 4; 
						
						bitmap = BitmapFactory.decodeStream( getContentResolver().openInputStream(imageUri), null, opts);
						
						FileUtil.delete(imageUri.getPath());
						
						File file = new File(imageUri.getPath());
						FileOutputStream out = new FileOutputStream(file);  
						bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);  
						if (bitmap != null && !bitmap.isRecycled()) {   
							bitmap.recycle();// 通知gc回收   
						}   
						out.flush();   
						out.close();
						
						Map<String, String> body = new HashMap<String, String>();
						body.put("url", "file://"+imageUri.getPath());
						body.put("width", SXStringUtils.toString(bitmap.getWidth()));
						body.put("height", SXStringUtils.toString(bitmap.getHeight()));
						
						ChatMessage chatMessage = new ChatMessage();
						chatMessage.setIsGroup(0);
						chatMessage.setReceiverId(memberModel.getMemberid());
						chatMessage.setBody(new Gson().toJson(body));
						chatMessage.setBodyType(1);
						chatMessage.setStatus(0);
							
						TravelChatService travelChatService = (TravelChatService) TravelChatService.getCurrentService();
						travelChatService.sendTalkMessage(chatMessage);
					} catch (Exception e) {
						NameToast.show(this, "图片保存失败");
					}
				}
				
				break;
			}
			case SELECT_VIDEO_CAMERA: {
				// A stale temporary video is removed before the picked video is copied into its
				// place.
				if(FileUtil.isExists(videoUri.getPath())) {
					FileUtil.delete(videoUri.getPath());
				}
				
				try {
					AssetFileDescriptor videoAsset = getContentResolver().openAssetFileDescriptor(data.getData(), "r"); 
					FileInputStream fis = videoAsset.createInputStream(); 

					FileOutputStream fos = new FileOutputStream(new File(videoUri.getPath())); 

					byte[] buf = new byte[1024]; 
					int len; 
					// Copies in 1024-byte chunks until read returns -1 at end of stream.
					while ((len = fis.read(buf)) > 0) { 
						fos.write(buf, 0, len); 
					} 
					fis.close(); 
					fos.close(); 
					
					// The thumbnail is written as PNG to the image temp path; PNG is lossless, so
					// the quality of 90 has no effect.
					Bitmap bitmap = getVideoThumbnail(videoUri.getPath(), 320, 480, MediaStore.Images.Thumbnails.MICRO_KIND);
					
					FileOutputStream out = new FileOutputStream(imageUri.getPath());
					bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
					if (bitmap != null && !bitmap.isRecycled()) {
						bitmap.recycle();// 通知gc回收
					}
					out.flush();
					out.close();

					// The body carries both the video URL and its thumbnail file, and the width
					// and height come from the thumbnail.
					Map<String, String> body = new HashMap<String, String>();
					body.put("url", "file://"+videoUri.getPath());
					body.put("img_file", "file://"+imageUri.getPath());
					body.put("width", SXStringUtils.toString(bitmap.getWidth()));
					body.put("height", SXStringUtils.toString(bitmap.getHeight()));

					ChatMessage chatMessage = new ChatMessage();
					chatMessage.setIsGroup(0);
					chatMessage.setReceiverId(memberModel.getMemberid());
					chatMessage.setBody(new Gson().toJson(body));
					chatMessage.setBodyType(3);
					chatMessage.setStatus(0);

					TravelChatService travelChatService = (TravelChatService) TravelChatService.getCurrentService();
					travelChatService.sendTalkMessage(chatMessage);
				} catch (Exception e) {
					NameToast.show(this, "录制视频出错!");
					e.printStackTrace();
				}
				break;
			}
			case SELECT_SHARE_CHANNEL: {
				// The picked channel comes back as a Serializable extra.
				ChannelModel channelModel = (ChannelModel) data.getSerializableExtra("ChannelModel");
				
				Map<String, String> body = new HashMap<String, String>();
				body.put("channelid", SXStringUtils.toString(channelModel.getChannelid()));
				body.put("cover", channelModel.getCover());
				body.put("name", channelModel.getName());
				// Channel cards are sent with a fixed 100 dip square, converted to pixels.
				body.put("width", SXStringUtils.toString(Px2Dip.dip2px(mContext, 100)));
				body.put("height", SXStringUtils.toString(Px2Dip.dip2px(mContext, 100)));
				
				ChatMessage chatMessage = new ChatMessage();
				chatMessage.setIsGroup(0);
				chatMessage.setReceiverId(memberModel.getMemberid());
				chatMessage.setBody(new Gson().toJson(body));
				chatMessage.setBodyType(6);
				chatMessage.setStatus(0);

				TravelChatService travelChatService = (TravelChatService) TravelChatService.getCurrentService();
				travelChatService.sendTalkMessage(chatMessage);
				break;
			}
			case SELECT_SHARE_POSITION: {
				// Fields come from the map screen's extras, and a missing coordinate becomes 0.
				// Unlike the other cases, this one does not set a status on the message.
				Map<String, String> mapBody = new HashMap<String, String>();
				mapBody.put("url", data.getStringExtra("url"));
				mapBody.put("latitude", SXStringUtils.toString(data.getDoubleExtra("latitude", 0)));
				mapBody.put("longitude", SXStringUtils.toString(data.getDoubleExtra("longitude", 0)));
				mapBody.put("text", data.getStringExtra("text"));
				mapBody.put("width", data.getStringExtra("width"));
				mapBody.put("height", data.getStringExtra("height"));

				ChatMessage mapChatMessage = new ChatMessage();
				mapChatMessage.setIsGroup(0);
				mapChatMessage.setReceiverId(memberModel.getMemberid());
				mapChatMessage.setBody(new Gson().toJson(mapBody));
				mapChatMessage.setBodyType(4);

				TravelChatService mapTravelChatService = (TravelChatService) TravelChatService.getCurrentService();
				mapTravelChatService.sendTalkMessage(mapChatMessage);
				break;
			}
			default:
				break;
			}
		}
	}
	// 屏幕快照
	private Bitmap getViewBitmap(View addViewContent) {

		// Measuring with UNSPECIFIED specs lets the view take its natural size; it is then laid
		// out at the origin and drawn into the drawing cache. The bitmap is taken before
		// destroyDrawingCache releases that cache.
		addViewContent.setDrawingCacheEnabled(true);

		addViewContent.measure(
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		addViewContent.layout(0, 0, addViewContent.getMeasuredWidth(),
				addViewContent.getMeasuredHeight());

		addViewContent.buildDrawingCache();
		Bitmap cacheBitmap = addViewContent.getDrawingCache();
		Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);

		addViewContent.destroyDrawingCache();
		return bitmap;

	}
	
	@Override
	public void requestDidFinished(SXBaseDataRequest request,
			SXRequestResult requestResult) {
		// Failed requests only show the server's error. A successful GetUserInfoRequest runs the
		// same peer setup as initApplicationData, with the member from the response.
		super.requestDidFinished(request, requestResult);
		if(requestResult.isResponseSuccess() == false){
			requestResult.showErrorMessage(mContext);
		}else{
			if(request instanceof GetUserInfoRequest){
				memberModel = (MemberModel) requestResult.responseData;
				setTitle(memberModel.getNickname());

				Application application = (Application) Application.getSharedInstance();

				TalkGroupModel talkGroupModel = new TalkGroupModel();
				talkGroupModel.groupid = memberModel.memberid;
				talkGroupModel.name = memberModel.nickname;
				talkGroupModel.type = TalkGroupModel.TALK_GROUP_CALL_TYPE_MEMBER;
				talkGroupModel.updatetime = System.currentTimeMillis()/1000;
				talkGroupModel.owenid = application.loginMember.memberid;
				talkGroupModel.cover = memberModel.avatar;
				talkGroupModel.display = TalkGroupModel.TALK_GROUP_CALL_DISPLAY_SHOW;
				talkGroupModel.introduce = "";
				talkGroupModel.status = 0;
				talkGroupModel.createip = 0;
				talkGroupModel.createtime = System.currentTimeMillis()/1000;
			
				DataBaseCenter.getSharedInstance().talkGroupMgr.saveTalkGroup(talkGroupModel);
				
				DataBaseCenter.getSharedInstance().talkGroupMessageMgr.updateTalkGroupUnReadMessageToRead(memberModel.memberid, 0);
				
				this.sendBroadcast(new Intent("NOTIFICATION_UNREAD_MESSAGE_CHANGE"));
				
				if(TravelChatService.getCurrentService().hasStartVoiceReceive()){
					TravelChatService.getCurrentService().stopVoiceReceive();
				}
				TravelChatService.getCurrentService().startSpeakVoiceReceive(memberModel.getMemberid());
				TravelChatService.currentGroupId = memberModel.getMemberid();
				TravelChatService.isGroupTalk = 0;
				TravelChatService.setServiceListener(OneToOneActivity.this);
				TravelChatService.getCurrentService().sendUserStatus();
				
				listData = new ArrayList<ChatMessage>();
				onlineMemberList = new HashMap<Long, MemberModel>();
				markerOptionsList = new ConcurrentHashMap<Long, MarkerOptions>();
				
				mAdapter = new TalkMessageOneToOneAdapter(mContext, listData, sendMessageView);
				mListView.setAdapter(mAdapter);
				mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				
				reloadTableViewData();
				mListView.setSelection(listData.size()-1);
			}
		}
	}

	@Override
	public void onPublishedChatVoiceMessage(ChatMessage chatMessage,
			boolean result, long id) {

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
		// Status codes -2, -1 and 0 map to "not connected" and 1 to "connecting"; any other code
		// gives an empty string, which restores the plain title. The text is applied in
		// handlerHandleMessage.
		if(memberModel != null){
			String desc = "";
			switch (statusCode) {
			case -2:
			case -1:
			case 0: {
				desc = "(未连接)";
				break;
			}
			case 1: {
				desc = "(连接中)";
				break;
			}
			default:
				break;
			}
			Message msg = new Message();
			msg.what = MSG_WHAT_CONNECT_STATUS;
			msg.obj = desc;
			mHandler.sendMessage(msg);
		}
	}

	
	@Override
	public void onServiceValidateTime(long costTime) {
		
	}
	/**
	 * Non-null only from a successful open at touch down until touch up closes it.
	 */
	FileOutputStream recordFileOutStream = null;
	/**
	 * Milliseconds of recorded audio, summed per frame and reset at each touch down.
	 */
	private double voiceLen;
	
	
	@Override
	public void onRcordAudioFrame(String base64EncodedAudioInput) {
		// Each frame is Base64-decoded and appended to the file. A write that throws is skipped
		// and adds nothing to voiceLen.
		if(recordFileOutStream != null){
			try {
				byte[] frame =  Base64.decode(base64EncodedAudioInput, Base64.DEFAULT);
				recordFileOutStream.write(frame);
				// 每帧 10 毫秒
				voiceLen += frame.length/com.obtetia.chat.im.client.Constants.compressedSize*10;
			} catch (IOException e) {
			}
		}
		// Frames are streamed live only after the mic grab succeeds, as type-7 messages whose
		// createtime is in milliseconds.
		if(grabTalkResult){
			ChatMessage chatVoiceMessage = new ChatMessage();
			chatVoiceMessage.setMsgType(7);
			chatVoiceMessage.setIsGroup(0);
			chatVoiceMessage.setReceiverId(memberModel.getMemberid());
			chatVoiceMessage.setBody(base64EncodedAudioInput);
			chatVoiceMessage.setStatus(0);
			chatVoiceMessage.setCreatetime(System.currentTimeMillis());

			TravelChatService.getCurrentService().sendVoiceMessage(chatVoiceMessage);
		}
	}
	

	@Override
	public void onAudioAmplitudeChanged(long amplitude, boolean mode) {
		
	}

	@Override
	public void onGrabSpeakMic(boolean result, long userId, long groupId) {
		// A grant is acted on only while the button is still held; the pattern waits 100 ms,
		// vibrates for 400 ms and does not repeat (-1).
		if(result){
			if(isTouchTalking){
				grabTalkResult = true;
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(new long[] {100, 400}, -1);
			}
		}
	}
	
	
	@Override
	public void sendMessage(String str) {
		// Text typed in the input bar is sent as body type 0.
		ChatMessage chatMessage = new ChatMessage();
		chatMessage.setIsGroup(0);
		chatMessage.setReceiverId(memberModel.getMemberid());
		chatMessage.setBody(str);
		chatMessage.setBodyType(0);
			
		TravelChatService travelChatService = (TravelChatService) TravelChatService.getCurrentService();
		travelChatService.sendTalkMessage(chatMessage);
	}

	@Override
	public void sendMultimedia(int type, String asset, long size) {
		
	}
	private String recordFileName = null;
	
	@Override
	public void onThisBeTouchUped() {
		// Stops recording, restarts the voice receive that touch down stopped, closes the dialog,
		// then decides whether the clip is kept.
		Application application = (Application) Application.getSharedInstance();
		isTouchTalking = false;
		
		TravelChatService.getCurrentService().stopSpeakAudioRecord(application.loginMember.memberid, memberModel.getMemberid());
		
		if(!TravelChatService.getCurrentService().hasStartVoiceReceive()){
			TravelChatService.getCurrentService().startSpeakVoiceReceive(memberModel.getMemberid());
		}
		
		
		if(talkingDialog != null && talkingDialog.isShowing()){
			mHandler.sendEmptyMessage(REALTIME_VOICE);
			talkingDialog.dismiss();
		}
		if(recordFileOutStream != null){
			try {
				recordFileOutStream.close();
			} catch (IOException e) {
			}
			recordFileOutStream = null;
			
			// voiceLen is in milliseconds, so 2350 sends a clip with duration "2.35", while 800
			// falls below one second.
			if((voiceLen/1000) >= 1){
				ChatMessage chatMessage = new ChatMessage();
				chatMessage.setIsGroup(0);
				chatMessage.setReceiverId(memberModel.getMemberid());
				Map<String, String> body = new HashMap<String, String>();
				body.put("url", recordFileName);
				body.put("duration", (voiceLen/1000)+"");
				chatMessage.setBody(new Gson().toJson(body));
				chatMessage.setBodyType(2);
					
				TravelChatService travelChatService = (TravelChatService) TravelChatService.getCurrentService();
				travelChatService.sendTalkMessage(chatMessage);
			}else{
				//不足一秒的语音剔除
				FileUtil.delete(recordFileName);
			}
		}
	}
	private String mFileName = null;
	
	
	@Override
	public void onThisBeTouchDowned() {
		Application application = (Application) Application.getSharedInstance();
		// Resets the length and grab state, so frames from an earlier press cannot count toward or
		// stream in this one.
		voiceLen = 0f;
		isTouchTalking = true;
		grabTalkResult = false;
		
		if(TravelChatService.getCurrentService().hasStartVoiceReceive()){
			TravelChatService.getCurrentService().stopVoiceReceive();
		}
		
		try {
			// If the file cannot be opened, the stream stays null: frames can still stream after a
			// grab, but no clip is saved or sent.
			recordFileName = mFileName+System.currentTimeMillis()+".ogg";
			recordFileOutStream = new FileOutputStream(recordFileName);
		}catch (FileNotFoundException e) {
		}
		
		// Both recordings are started for the logged-in member toward this peer.
		TravelChatService.getCurrentService().startSpeakRecording(application.loginMember.memberid, memberModel.getMemberid());
		TravelChatService.getCurrentService().startTalkRecording(application.loginMember.memberid, memberModel.getMemberid());
		
		// The dialog is created once and reused; the vibration only happens when it was not
		// already showing.
		if(talkingDialog == null){
			talkingDialog = new TalkingDialog(mContext);
		}
		
		if(!talkingDialog.isShowing()){
			mHandler.sendEmptyMessage(REALTIME_VOICE);
			talkingDialog.show();
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(new long[] {100, 400}, -1);
		}
	}
	private static double x_pi = 52.35987755982988;

  /**
   * Reloads go through mHandler, so the MSG_WHAT_RELOAD_MESSAGE case can skip them while the peer
   * is still unknown.
   */
  private BroadcastReceiver reloadBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mHandler.sendEmptyMessage(MSG_WHAT_RELOAD_MESSAGE);
		}
	};
	
	/**
	 * 获取视频缩略图
	 */
	private Bitmap getVideoThumbnail(String videoPath, int width, int height, int kind) {
		// Gets a frame of the requested kind, then scales and center-crops it to width x height;
		// OPTIONS_RECYCLE_INPUT frees the intermediate bitmap.
		Bitmap bitmap = null;
		bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		return bitmap;
	}

}
