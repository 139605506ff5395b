/*
 * Runs the screen for one talk group: a pull-to-refresh message list, a map of member positions, a
 * hold-to-talk button, and a side panel of members during a group call. Messages are read from the
 * local database one page at a time. When the local pages run out, a history request goes to the
 * server, and its reply triggers another database reload. Holding the talk button stops voice
 * receive, opens an .ogg file and starts recording; the chat service then calls back with audio
 * frames and mic-grab results, and releasing sends the file as a voice message. Most UI work goes
 * through handler message codes, including a 15-second map refresh loop and a one-second
 * group-call countdown. onResume makes this activity the chat service listener and onDestroy
 * clears it.
 */
package cn.gx189.esurfing.travel.controllers.talk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.altalix.android.cache.BaseDataCacheManager;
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
import cn.com.altalix.android.utils.SXUtil;
import cn.gx189.esurfing.travel.Application;
import cn.gx189.esurfing.travel.Constants;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.TravelChatService;
import cn.gx189.esurfing.travel.adapters.talk.TalkGroupChatAdapter;
import cn.gx189.esurfing.travel.adapters.talk.TalkMessageAdapter;
import cn.gx189.esurfing.travel.controllers.common.BitMapActivity;
import cn.gx189.esurfing.travel.model.ChannelModel;
import cn.gx189.esurfing.travel.model.DataBaseCenter;
import cn.gx189.esurfing.travel.model.MemberModel;
import cn.gx189.esurfing.travel.model.TalkGroupModel;
import cn.gx189.esurfing.travel.requests.talk.GetGroupMembersRequest;
import cn.gx189.esurfing.travel.requests.talk.TalkGroupHistoryMessageRequest;
import cn.gx189.esurfing.travel.view.Panel;
import cn.gx189.esurfing.travel.view.TalkingDialog;
import cn.gx189.esurfing.travel.view.biaoqing.SendMessageView;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.obtetia.chat.im.client.service.ChatServiceListener;
import com.obtetia.chat.im.model.ChatMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;

/**
 * 对讲组首页
 */
public class TalkGroupActivity extends SXBaseActivity implements
        SendMessageView.SendMessageListener, ChatServiceListener {

    /**
     * Scratch files on external storage. In the video path, videoUri receives the copied recording
     * and imageUri receives its PNG thumbnail. On newer platforms imageUri is also handed to the
     * album selector.
     */
    private static final String IMAGE_FILE_LOCATION = "file:///sdcard/temp.jpg";
    private static final String VIDEO_FILE_LOCATION = "file:///sdcard/temp.mp4";

    /**
     * Handler codes dispatched in handlerHandleMessage. Code 0, posted by reloadTableViewData, is
     * also taken there and ends the pull-to-refresh spinner.
     */
    private final int MSG_WHAT_CLOSE_INPUTMETHODMANAGER = 0x99;
    private final int MSG_WHAT_RELOAD_MESSAGE = 1;
    private final int MSG_WHAT_UPDATE_LACTION = 2;
    private final int MSG_WHAT_CONNECT_STATUS = 3;
    private final int MSG_WHAT_CALLING_MEMBER_UPDATE = 4;

    /**
     * Handler codes that switch the talking dialog between its live (mic granted in group mode)
     * and non-live display.
     */
    private final int OFFLINE_VOICE = 0x37;
    private final int REALTIME_VOICE = 0x38;

    /**
     * Holds messages oldest first. Page 1 replaces the contents, and each older page is inserted
     * at index 0. The list is only changed in place, so mAdapter, which was built on this same
     * list, stays in step.
     */
    public List<ChatMessage> listData;       // 消息列表
    private TalkMessageAdapter mAdapter;
    private ListView mListView;
    private ListView mSlidelistview;         // 侧边栏成员列表

    private PullToRefreshListView mPullRefreshListView;
    private Panel panel;
    private Button panelHandle;
    private Button bt_cancel;
    private FrameLayout ll_content;          // 帧布局
    private LinearLayout textTalkView;       // 对讲面板
    private RelativeLayout mapTalkView;      // 地图对讲面板

    private MapView mapView;                 // 地图对象
    private boolean singleStatus = true;
    /**
     * True on API 19 and above. Album picks then go through SXImagesSelector and PickImageUtils
     * path lookup; below that they use ACTION_GET_CONTENT and a MediaStore query.
     */
    private boolean isHighVersion = Build.VERSION.SDK_INT >= 19;

    private ImageView talkModeBarLineView;   // 下划线
    private ImageButton ibt_top_nav_right;
    private ImageButton ib_map_talk_button;  // 按住说话按钮
    private ImageButton ib_position_button;  // 切换位置按钮

    /**
     * 0 while the message list is shown and 1 while the map is shown. The map refresh loop only
     * reschedules itself while this is non-zero.
     */
    private int currIndex = 0;
    /**
     * Set false once the server returns an error or an empty page. reloadTableViewData then stops
     * asking the server, and the pull gesture is disabled.
     */
    private boolean hasMoreData;
    private int limit = 20;
    /**
     * Number of limit-sized pages counted back from the newest message. Pull-to-refresh increments
     * it and initApplicationData resets it to 1.
     */
    private int page = 1;
    /**
     * When true, reloadTableViewData will not send a server request even if the database has run
     * out. The first load sets it true, and so does each server reply, so one reply cannot start
     * another request. A pull sets it false.
     */
    private boolean isFromRequest;
    private TalkGroupModel talkGroupModel;      // 对讲组数据
    /**
     * Marker options kept per member id across map refreshes, so a marker view is rendered once
     * and only its position is updated later. It is a concurrent map because avatar-load callbacks
     * read it while the refresh iterates and removes keys.
     */
    private ConcurrentMap<Long, MarkerOptions> markerOptionsList;
    /**
     * Rebuilt on every map refresh from the database's online members that have a non-zero
     * position. Keys present in markerOptionsList but not here are pruned.
     */
    private Map<Long, MemberModel> onlineMemberList;

    private DisplayImageOptions options;
    private ImageLoader imageLoader;
    /**
     * True only while the talk button is held. A mic grant counts only while this is set.
     */
    private boolean isTouchTalking;
    private Uri imageUri = Uri.parse(IMAGE_FILE_LOCATION);
    private Uri videoUri = Uri.parse(VIDEO_FILE_LOCATION);
    /**
     * Makes the location-update path send the user status at most once for the life of this
     * activity.
     */
    private boolean hasSendStatus;
    private static double x_pi = 3.14159265358979324 * 3000.0 / 180.0;

    // 侧边栏对讲组成员
    private TalkGroupChatAdapter slideAdapter;
    /**
     * Members of the current group call shown in the side panel. It is filled from the database
     * and shared with slideAdapter.
     */
    private List<MemberModel> groupChatList;

    /**
     * Request codes for startActivityForResult, all distinct, and matched in onActivityResult.
     */
    private static final short SELECT_SHARE_CHANNEL = 36;          // 分享频道
    private static final short SELECT_SHARE_POSITION = 37;         // 分享位置
    private static final short SELECT_SHARE_GROUP_CHAT = 38;       // 群呼

    private static final short SELECT_IMAGE_ALBUM = 32;            // 图库
    private static final short SELECT_IMAGE_CAMERA = 33;           // 相机
    private static final short SELECT_IMAGE_CROP = 34;             // 裁剪

    private static final short SELECT_VIDEO_CAMERA = 35;           // 拍摄视频


    /**
     * Running recording length, built from frame sizes in onRcordAudioFrame. Touch-up divides it
     * by 1000 and treats the result as seconds.
     */
    private double voiceLen;

    private TelephonyManager telephonyManager;
    private MyPhoneStateListener myPhoneStateListener;
    /**
     * Last value delivered to MyPhoneStateListener. While it is null, the weak-signal tone check
     * in onGrabSpeakMic is skipped.
     */
    private SignalStrength mySignalStrength;

    /**
     * Read from the cached group setting in onResume. It is true when the setting is "1", which is
     * also the default. While true, recorded frames are broadcast live once the mic is granted.
     */
    private boolean talkGroupMode = true;
    /**
     * True when no member of groupChatList is still in the calling status. That stops the
     * countdown and relabels the cancel button.
     */
    private boolean hasCalling = false;
    private TalkingDialog talkingDialog;
    /**
     * Media-store file path of the recorded video, looked up after sending. It is deleted at the
     * end of the video result branch.
     */
    private String localPath = "";  // 本地path

    /**
     * grabHasPlaySound makes a refusal tone play at most once per press. grabTalkResult records
     * that the mic was granted during the current press and gates the live frame broadcast.
     */
    private boolean grabHasPlaySound;      // true 已经播放过提示音
    private boolean grabTalkResult;        // 讲话结果

    /**
     * Cache directory path created in initApplicationView. Recording names are this string
     * followed directly by the current milliseconds and ".ogg".
     */
    private String mFileName = null;
    private String recordFileName = null;
    /**
     * Non-null only between a successful touch-down open and the following touch-up, which closes
     * it and sets it back to null.
     */
    FileOutputStream recordFileOutStream = null;

    // 等待函数检测码
    private final short FINISH_CHECK_CODE = 0x11;
    /**
     * Ticks of the group-call countdown. Each tick is one second, and the countdown ends at 30.
     * The group-call button resets it to 0. A value of exactly 30 makes the cancel button skip
     * sending the cancel message.
     */
    private int checkCodeRepeat = 0;

    private SendMessageView sendMessageView;
    /**
     * False while the side panel is at its narrow 150dp width. Each handle click flips it after
     * resizing.
     */
    private boolean isopen = false;


    // 接受消息(定位广播)
    private BroadcastReceiver locationUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only posts a handler message, so the map work runs in handlerHandleMessage, where
            // any pending update is dropped first and repeated broadcasts merge into one refresh.
            mHandler.sendEmptyMessage(MSG_WHAT_UPDATE_LACTION);
        }
    };
    // 重载消息
    private BroadcastReceiver reloadBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The reload re-reads the current page range from the database.
            mHandler.sendEmptyMessage(MSG_WHAT_RELOAD_MESSAGE);
        }
    };
    // 群呼成员变化的广播
    private BroadcastReceiver callingMemberUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The handler re-reads the calling members from the database and recomputes
            // hasCalling.
            mHandler.sendEmptyMessage(MSG_WHAT_CALLING_MEMBER_UPDATE);
        }
    };


    @Override
    protected void initApplicationView() {
        // The layout must be in place before any findViewById below, including those the base
        // class may perform in super.
        setContentView(R.layout.activity_talk_group);
        super.initApplicationView();
        pushActivityToStack(this);

        ibt_top_nav_right = (ImageButton) findViewById(R.id.ibt_top_nav_right);
        ibt_top_nav_right.setImageResource(R.drawable.top_right_icon2x);

        ibt_top_nav_right.setVisibility(View.VISIBLE);
        textTalkView = (LinearLayout) findViewById(R.id.textTalkView);
        mapTalkView = (RelativeLayout) findViewById(R.id.mapTalkView);
        ll_content = (FrameLayout) findViewById(R.id.ll_content);

        mSlidelistview = (ListView) findViewById(R.id.mSlidelistview);

        // 侧边栏
        panel = (Panel) findViewById(R.id.panel);
        panelHandle = (Button) findViewById(R.id.panelHandle);
        bt_cancel = (Button) findViewById(R.id.bt_cancel);
        ib_map_talk_button = (ImageButton) findViewById(R.id.ib_map_talk_button);
        ib_position_button = (ImageButton) findViewById(R.id.ib_position_button);
        ib_position_button.setSelected(true);

        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.lv_list_view);
        mListView = mPullRefreshListView.getRefreshableView();
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        hasMoreData = true;
        sendMessageView = (SendMessageView) this.findViewById(R.id.send_message_view);

        talkModeBarLineView = (ImageView) findViewById(R.id.iv_talk_mode_bar_line);

        // Makes the mode underline 2dp high and half the screen wide. Switching modes slides it by
        // exactly that half width.
        android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        params.height = Px2Dip.dip2px(mContext, 2);
        params.width = SXUtil.getScreenWidth() / 2;
        talkModeBarLineView.setLayoutParams(params);

        mapView = (MapView) findViewById(R.id.mapView);
        mapView.showZoomControls(false);
        mapView.showScaleControl(true);
        mapView.getMap().setBuildingsEnabled(true);
        mapView.getMap().setMapStatus(MapStatusUpdateFactory.zoomTo(18));

        // If the cache path exists as a plain file it is deleted, so mkdirs can create a directory
        // there. If the path is missing, isDirectory is false and delete does nothing.
        mFileName = FileUtil
                .getExternalStoragePath(Constants.CACHE_DIR_NAME);
        File file = new File(mFileName);
        if (!file.isDirectory()) {
            file.delete();
        }
        if (!file.exists()) {
            file.mkdirs();
        }

        imageLoader = ImageLoader.getInstance();
        // Avatar display options: cached on disk, a default head for an empty URL, a fallback
        // image on failure, stretched to the view, and rounded with a 30dp radius.
        options = new DisplayImageOptions.Builder().cacheOnDisk(true)
                .showImageForEmptyUri(R.drawable.headface_default2x)
                .showImageOnFail(R.drawable.my_highlight)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .displayer(new RoundedBitmapDisplayer(Px2Dip.dip2px(mContext, 30))).build();
    }

    @Override
    protected void setupApplicationSkin() {

    }

    @Override
    protected void initApplicationData() {
        Application application = (Application) Application.getSharedInstance();
        // The group model must come in the intent extra "talkGroupModel". Every later step reads
        // its id or name, so a missing extra fails here at setTitle.
        talkGroupModel = (TalkGroupModel) this.getIntent().getSerializableExtra("talkGroupModel");
        setTitle(talkGroupModel.getName());
        ibt_top_nav_right.setMaxHeight(Px2Dip.dip2px(mContext, 10));
        ibt_top_nav_right.setMaxWidth(Px2Dip.dip2px(mContext, 10));
        String isNoticeSettingInfo = BaseDataCacheManager.getSharedInstance().getCachedString(String.format("TALK_GROUP_SETTING_NOTICE_%s", SXStringUtils.toString(talkGroupModel.getGroupid())), "1");

        // 修改对讲组是否显示标记 1: 显示
        DataBaseCenter.getSharedInstance().getTalkGroupMgr().updateTalkGroupDisplay(talkGroupModel.groupid, TalkGroupModel.TALK_GROUP_CALL_DISPLAY_SHOW);
        // 修改对讲组消息已读
        DataBaseCenter.getSharedInstance().talkGroupMessageMgr.updateTalkGroupUnReadMessageToRead(talkGroupModel.groupid, 1);
        // 发出未读消息的广播
        Intent intent = new Intent("NOTIFICATION_UNREAD_MESSAGE_CHANGE");
        sendBroadcast(intent);
        // 开启定位
        application.startLocationService(false);
        // The lists are created before the adapters that wrap them. Later code only clears or adds
        // to them and never replaces them, which keeps those references valid.
        listData = new ArrayList<ChatMessage>();
        groupChatList = new ArrayList<MemberModel>();
        onlineMemberList = new HashMap<Long, MemberModel>();
        markerOptionsList = new ConcurrentHashMap<Long, MarkerOptions>();

        mAdapter = new TalkMessageAdapter(mContext, listData, sendMessageView);
        mListView.setAdapter(mAdapter);
        mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        // 侧边栏成员列表设置（适配器）
        slideAdapter = new TalkGroupChatAdapter(mContext, groupChatList);
        mSlidelistview.setAdapter(slideAdapter);


        // First load reads page 1 from the database. Because isFromRequest is true, an empty
        // database does not trigger a server request here; the first pull does.
        page = 1;
        hasMoreData = true;
        isFromRequest = true;
        reloadTableViewData();
        mListView.setSelection(listData.size() - 1);

        // Type 2 opens the screen in a group call. The panel is opened at 150dp, the calling
        // members are loaded, and the one-second countdown starts. hasCalling ends up false if any
        // member is still calling.
        int type = getIntent().getIntExtra("type", 0);
        // 群呼
        if (type == 2) {
            FrameLayout.LayoutParams p = (android.widget.FrameLayout.LayoutParams) panel
                    .getLayoutParams();
            p.width = Px2Dip.dip2px(mContext, 150);
            panel.setLayoutParams(p);
            panelHandle.setVisibility(View.VISIBLE);
            bt_cancel.setVisibility(View.VISIBLE);
            panel.setOpen(true, false);
            List<MemberModel> list = DataBaseCenter.getSharedInstance().talkGroupMgr
                    .getTalkGroupCallingMembers(talkGroupModel.getGroupid());
            groupChatList.clear();
            groupChatList.addAll(list);
            slideAdapter.notifyDataSetChanged();
            mHandler.sendEmptyMessage(FINISH_CHECK_CODE);
            hasCalling = true;
            for (MemberModel member : groupChatList) {
                if (member.getCallstatus() == TalkGroupModel.TALK_GROUP_CALL_STATUS_CALLING) {
                    hasCalling = false;
                }
            }
        } else {
            panelHandle.setVisibility(View.GONE);
            bt_cancel.setVisibility(View.GONE);
            mSlidelistview.setVisibility(View.GONE);
        }

        // 获取成员信息
        GetGroupMembersRequest getGroupMembersRequest = new GetGroupMembersRequest();
        // Asks the server for the group's members. requestDidFinished takes no action for this
        // request type beyond the base class.
        Map<String, String> params = new HashMap<String, String>();
        params.put("groupid", SXStringUtils.toString(talkGroupModel.getGroupid()));
        getGroupMembersRequest.setupWithListener(this, params).execute();
    }

    @Override
    protected void initApplicationListenner() {
        myPhoneStateListener = new MyPhoneStateListener();
        bt_cancel.setOnClickListener(this);
        ibt_top_nav_right.setOnClickListener(this);
        sendMessageView.setSendMessageLintener(this);
        findViewById(R.id.tv_talk_mode).setOnClickListener(this);
        findViewById(R.id.tv_map_mode).setOnClickListener(this);
        findViewById(R.id.ib_position_button).setOnClickListener(this);
        findViewById(R.id.ib_talk_picture_button).setOnClickListener(this);
        findViewById(R.id.ib_talk_video_button).setOnClickListener(this);
        findViewById(R.id.ib_talk_channel_button).setOnClickListener(this);
        findViewById(R.id.ib_talk_position_button).setOnClickListener(this);
        findViewById(R.id.ib_talk_group_call_button)
                .setOnClickListener(this);

        // These three receivers are unregistered in onDestroy, so registration must stay paired
        // with that call.
        registerReceiver(locationUpdateReceiver, new IntentFilter(
                "NOTIFICATION_LOCATION_UPDATE"));
        registerReceiver(reloadBroadcastReceiver, new IntentFilter(
                "NOTIFICATION_RELOAD_TALK_MESSAGE"));
        registerReceiver(callingMemberUpdateReceiver, new IntentFilter(
                "NOTIFICATION_TALK_GROUP_CALL_MEMBER_CHANGED"));

        // Returns false so the button's own touch handling still runs. Because an ImageButton is
        // clickable, it still receives the UP or CANCEL that ends talking.
        ib_map_talk_button.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        onThisBeTouchDowned();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        onThisBeTouchUped();
                        break;
                }
                return false;
            }
        });

        panelHandle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles the panel between 150dp and the screen width minus 50dp. For example, on
                // a 1080px-wide screen at density 3 the wide state is 1080 - 150 = 930px.
                if (isopen) {
                    FrameLayout.LayoutParams p = (android.widget.FrameLayout.LayoutParams) panel
                            .getLayoutParams();
                    p.width = Px2Dip.dip2px(mContext, 150);
                    panel.setLayoutParams(p);
                    textTalkView.invalidate();
                } else {
                    FrameLayout.LayoutParams p = (android.widget.FrameLayout.LayoutParams) panel
                            .getLayoutParams();
                    p.width = SXUtil.getScreenWidth()
                            - Px2Dip.dip2px(mContext, 50);
                    panel.setLayoutParams(p);
                    textTalkView.invalidate();
                }
                isopen = !isopen;
            }
        });

        // 添加下拉刷新监听器
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // 设置显示数据
                page = listData.size() > 0 ? (page + 1) : 1;
                isFromRequest = false;
                reloadTableViewData();
            }
        });
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        mapView.onResume();
        // The per-group traffic setting is read on every resume, so changes made on the group
        // settings screen apply on return.
        String traffic = BaseDataCacheManager.getSharedInstance().getCachedString(String.format("TALK_GROUP_SETTING_MAP_TRAFFIC_%s", SXStringUtils.toString(talkGroupModel.getGroupid())), "0");
        if (traffic.equals("1")) {
            mapView.getMap().setTrafficEnabled(true);
        } else {
            mapView.getMap().setTrafficEnabled(false);
        }

        // Any running receive is stopped before group receive is started for this group id. The
        // statics and listener that follow mark this group as the active group talk until
        // onDestroy clears them.
        if (TravelChatService.getCurrentService().hasStartVoiceReceive()) {
            TravelChatService.getCurrentService().stopVoiceReceive();
        }

        if (talkGroupModel != null) {
            talkGroupMode = BaseDataCacheManager.getSharedInstance()
                    .getCachedString(
                            String.format("TALK_GROUP_SETTING_MODE_%s",
                                    SXStringUtils.toString(talkGroupModel
                                            .getGroupid())), "1").equals("1") ? true
                    : false;
        }
        TravelChatService.getCurrentService().startSpeakVoiceReceive(
                talkGroupModel.getGroupid());
        TravelChatService.currentGroupId = talkGroupModel.getGroupid();
        TravelChatService.isGroupTalk = 1;
        // 注册服务监听
        TravelChatService.setServiceListener(this);
        TravelChatService.getCurrentService().sendUserStatus();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        Application application = (Application) Application.getSharedInstance();
        application.stopLocationService();
        // Removing pending location updates stops the 15-second loop from touching the map after
        // it is destroyed. Every onResume registration is undone here in the same order before
        // super.
        mHandler.removeMessages(MSG_WHAT_UPDATE_LACTION);
        unregisterReceiver(locationUpdateReceiver);
        unregisterReceiver(reloadBroadcastReceiver);
        unregisterReceiver(callingMemberUpdateReceiver);
        SXSoftKeyBoardManager.getSharedInstance().hideInputMethodManager(this);
        mapView.onDestroy();
        TravelChatService.getCurrentService().stopVoiceReceive();
        TravelChatService.currentGroupId = 0;
        TravelChatService.isGroupTalk = 0;
        TravelChatService.setServiceListener(null);
        TravelChatService.getCurrentService().sendUserStatus();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibt_top_nav_right:
                // 右上角
                this.getIntent().setClass(mContext,
                        GroupInformationActivity.class);
                startActivity(this.getIntent());
                break;
            case R.id.tv_talk_mode:
            case R.id.tv_map_mode:
                // 讲话模式/地图模式 切换
                SXSoftKeyBoardManager.getSharedInstance().hideInputMethodManager(
                        this);
                // Example on a 1080px-wide screen: choosing map mode animates the underline from 0
                // to 540, and choosing talk mode from 540 back to 0. setFillAfter keeps it at the
                // end point.
                currIndex = view.getId() == R.id.tv_talk_mode ? 0 : 1;
                float start = currIndex == 0 ? SXUtil.getScreenWidth() / 2.0f
                        : 0.0f;
                 float end = currIndex == 0 ? 0.0f
                        : SXUtil.getScreenWidth() / 2.0f;

                if (currIndex == 0) {
                    textTalkView.setVisibility(View.VISIBLE);
                    mapTalkView.setVisibility(View.GONE);
                } else {
                    textTalkView.setVisibility(View.GONE);
                    mapTalkView.setVisibility(View.VISIBLE);
                    // Map mode starts an immediate location refresh, which begins the 15-second
                    // loop. It also hides the keyboard again after 500ms.
                    mHandler.sendEmptyMessage(MSG_WHAT_UPDATE_LACTION);
                    mHandler.sendEmptyMessageDelayed(
                            MSG_WHAT_CLOSE_INPUTMETHODMANAGER, 500);
                }

                Animation animation = new TranslateAnimation(start, end, 0, 0);
                animation.setFillAfter(true);
                animation.setDuration(300);
                talkModeBarLineView.startAnimation(animation);
                break;
            case R.id.bt_cancel:
                // Unless the countdown reached exactly 30, the server is told to cancel the call.
                // This is a control message of type 5, body type 12, whose body is the member ids
                // joined by commas, for example "12,34,56", or empty if the panel list is empty.
                if (checkCodeRepeat != 30) {
                    StringBuffer sb = new StringBuffer();
                    for (MemberModel member : groupChatList) {
                        if (sb.length() == 0) {
                            sb.append(member.memberid);
                        } else {
                            sb.append(",").append(member.memberid);
                        }
                    }
                    ChatMessage cmessage = new ChatMessage();
                    cmessage.setMsgType(5);
                    cmessage.setIsGroup(1);
                    cmessage.setReceiverId(talkGroupModel.getGroupid());
                    // 对讲控制类型
                    // 取消群呼
                    cmessage.setBodyType(12);
                    cmessage.setBody(sb.toString());
                    // 发送取消群呼的人员
                    TravelChatService travelChatService = (TravelChatService) TravelChatService.getCurrentService();
                    travelChatService.sendTalkControlMessage(cmessage);

                    panelHandle.setVisibility(View.GONE);
                    bt_cancel.setVisibility(View.GONE);
                }
                // In every case the panel controls are hidden, a cancel broadcast goes out, the
                // panel is widened to the full screen, and every member's calling flag for this
                // group is reset in the database.
                panelHandle.setVisibility(View.GONE);
                bt_cancel.setVisibility(View.GONE);
                mSlidelistview.setVisibility(View.GONE);
                Intent intent = new Intent("NOTIFICATION_TALK_GROUP_CALL_CANCLE");
                sendBroadcast(intent);
                // 重新测量主页面大小
                FrameLayout.LayoutParams p = (android.widget.FrameLayout.LayoutParams) panel
                        .getLayoutParams();
                p.width = SXUtil.getScreenWidth();
                panel.setLayoutParams(p);
                textTalkView.invalidate();
                // 取消选择状态
                DataBaseCenter.getSharedInstance().talkGroupMgr.resetAllMemberIsCallingTalkGroup(talkGroupModel.getGroupid());
                break;
            case R.id.ib_position_button:
                // 切换到当前位置按钮
                mHandler.sendEmptyMessage(MSG_WHAT_UPDATE_LACTION);
                // The selected state means the map recenters on the user's own position on each
                // refresh. Tapping also triggers an immediate refresh.
                ib_position_button.setSelected(!ib_position_button.isSelected());
                break;
            case R.id.ib_talk_picture_button:
                // 选择图片
                if (isHighVersion) {
                    SXImagesSelector.selectHighVersionFromAlbum(mActivity, imageUri, SELECT_IMAGE_ALBUM);
                } else {
                    Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
                    getAlbum.setType("image/*");
                    startActivityForResult(getAlbum, SELECT_IMAGE_ALBUM);
                }
                break;
            case R.id.ib_talk_video_button:
                // 拍视频
                SXImagesSelector.selectVideoFromCamera(mActivity,
                        videoUri,
                        SELECT_VIDEO_CAMERA,
                        0.8f, 60 * 2 * 1000
                );
                break;
            case R.id.ib_talk_channel_button:
                // 分享频道
                Intent intentToChannel = new Intent(mContext, TalkShareChannelActivity.class);
                startActivityForResult(intentToChannel, SELECT_SHARE_CHANNEL);
                break;
            case R.id.ib_talk_position_button:
                // 分享位置
                Intent intentToMap = new Intent(mContext, BitMapActivity.class);
                startActivityForResult(intentToMap, SELECT_SHARE_POSITION);
                break;
            case R.id.ib_talk_group_call_button:
                // 对讲群呼
                this.getIntent().setClass(mContext, CreateGroupMembersChatActivity.class);
                // Restarts the countdown count before the member picker opens. The picker reuses
                // this activity's intent, as the info screen does.
                checkCodeRepeat = 0;
                startActivityForResult(this.getIntent(), SELECT_SHARE_GROUP_CHAT);
                break;
        }
    }

    @Override
    protected void handlerHandleMessage(Message msg) {
        super.handlerHandleMessage(msg);
        switch (msg.what) {
            case 0:
                // Posted one second after each reloadTableViewData to close the pull-to-refresh
                // spinner.
                mPullRefreshListView.onRefreshComplete();
                break;
            case MSG_WHAT_RELOAD_MESSAGE:
                reloadTableViewData();
                break;
            case MSG_WHAT_UPDATE_LACTION:
                // Dropping queued copies first keeps at most one update pending, even though the
                // receiver, the position button and the loop itself all post this code.
                mHandler.removeMessages(MSG_WHAT_UPDATE_LACTION);
                if (!hasSendStatus) {
                    hasSendStatus = true;
                    TravelChatService.getCurrentService().sendUserStatus();
                }
                // Only map mode redraws and reschedules every 15000ms. After switching back to
                // talk mode the loop lapses until the next post.
                if (currIndex != 0) {
                    locationUpdateHandler();
                    mHandler.sendEmptyMessageDelayed(MSG_WHAT_UPDATE_LACTION, 15000);
                }
                break;
            case MSG_WHAT_CONNECT_STATUS:
                // The suffix comes from onServiceStatusConnectChanged. A blank suffix restores the
                // plain group name.
                String status = SXStringUtils.toString(msg.obj);
                if (StringUtils.isNotBlank(status)) {
                    setTitle(talkGroupModel.getName() + status);
                } else {
                    setTitle(talkGroupModel.getName());
                }
                break;
            case MSG_WHAT_CALLING_MEMBER_UPDATE:
                List<MemberModel> list = DataBaseCenter.getSharedInstance().talkGroupMgr
                        .getTalkGroupCallingMembers(talkGroupModel.getGroupid());
                // An empty database result keeps the last known panel list instead of clearing it.
                if (list.size() > 0) {
                    groupChatList.clear();
                    groupChatList.addAll(list);
                }
                hasCalling = true;
                for (MemberModel member : groupChatList) {
                    if (member.getCallstatus() == TalkGroupModel.TALK_GROUP_CALL_STATUS_CALLING) {
                        hasCalling = false;
                        break;
                    }
                }
                slideAdapter.notifyDataSetChanged();
                break;

            case FINISH_CHECK_CODE:
                // One tick per second. At 30 the button reads as closed and members who never
                // replied are marked in the database. If no member is still calling, the countdown
                // stops early. Otherwise the label shows the count, for example 5 after five
                // ticks, and another tick is scheduled.
                checkCodeRepeat++;
                if (checkCodeRepeat >= 30) {
                    bt_cancel.setText("关闭群呼");
                    DataBaseCenter.getSharedInstance().talkGroupMgr.updateTalkGroupCallingNoReplayMembers(talkGroupModel.groupid);
                } else if (hasCalling) {
                    bt_cancel.setText("关闭群呼");
                } else {
                    bt_cancel.setText("结束群呼(" + checkCodeRepeat + ")");
                    mHandler.sendEmptyMessageDelayed(FINISH_CHECK_CODE, 1000);
                }
                break;

            case REALTIME_VOICE:
                // Both codes are ignored until the dialog has been created on the first
                // touch-down.
                if (talkingDialog != null)
                    talkingDialog.onRealTimeVoiceChange(true);
                break;
            case OFFLINE_VOICE:
                if (talkingDialog != null)
                    talkingDialog.onRealTimeVoiceChange(false);
                break;
            case MSG_WHAT_CLOSE_INPUTMETHODMANAGER:
                SXSoftKeyBoardManager.getSharedInstance().hideInputMethodManager(
                        this);
                break;
        }
    }

    /**
     * 更新地图上自己和在线成员的位置
     */
    private synchronized void locationUpdateHandler() {
        Application application = (Application) Application.getSharedInstance();
        LatLng point = new LatLng(application.currentLatitude, application.currentLongitude);
        MarkerOptions markerOptions = markerOptionsList.get(application.loginMember.memberid);
        mapView.getMap().clear();
        // First time only: the user's own marker view is rendered to a bitmap with the placeholder
        // avatar. Once the avatar loads, the view is rendered again and the cached options take
        // the new icon, which the next addOverlay uses.
        if (markerOptions == null) {
            LayoutInflater inflater = this.getLayoutInflater();
            final View mapPointView = inflater.inflate(R.layout.view_map_point, null);

            final LinearLayout ll_avatar_container = (LinearLayout) mapPointView.findViewById(R.id.ll_avatar_container);
            ll_avatar_container.setBackgroundResource(R.drawable.map_pos_self2x);
            final ImageView im_avatar = (ImageView) mapPointView.findViewById(R.id.im_avatar);
            TextView tv_nickname = (TextView) mapPointView.findViewById(R.id.tv_nickname);
            tv_nickname.setText(application.loginMember.nickname);
            tv_nickname.setBackgroundResource(R.drawable.map_pos_self);

            BitmapDescriptor bitmap = BitmapDescriptorFactory
                    .fromBitmap(getViewBitmap(mapPointView));

            markerOptions = new MarkerOptions().position(point).icon(bitmap);
            markerOptionsList.put(application.loginMember.memberid, markerOptions);
            imageLoader.displayImage(application.loginMember.avatar, im_avatar, options,
                    new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String s, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String s, View view,
                                                    FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap avatarBitMap) {
                            BitmapDescriptor bitmap = BitmapDescriptorFactory
                                    .fromBitmap(getViewBitmap(mapPointView));
                            markerOptionsList.get(application.loginMember.memberid).icon(bitmap);
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {

                        }
                    });
        }

        markerOptions.position(point);
        mapView.getMap().addOverlay(markerOptions);

        onlineMemberList.clear();
        List<MemberModel> members = DataBaseCenter.getSharedInstance().talkGroupMgr
                .getTalkGroupOnlineMembers(talkGroupModel.getGroupid());
        for (MemberModel member : members) {
            // A position of exactly 0,0 is treated as no position, and that member is left off the
            // map.
            if (member.latitude == 0 && member.longitude == 0) {
                continue;
            }
            onlineMemberList.put(member.memberid, member);
        }

        // Drops cached markers of members who are no longer online, but never the user's own.
        // Removing keys while iterating is allowed on a ConcurrentHashMap key set.
        for (Iterator<Long> it = markerOptionsList.keySet().iterator(); it.hasNext(); ) {
            Long memberid = it.next();
            if (!onlineMemberList.keySet().contains(memberid)
                    && memberid != application.loginMember.memberid)
                markerOptionsList.remove(memberid);
        }

        for (Iterator<MemberModel> it = onlineMemberList.values().iterator(); it.hasNext(); ) {
            final MemberModel memberModel = it.next();
            LatLng memberPoint = new LatLng(memberModel.latitude, memberModel.longitude);
            MarkerOptions memberMarkerOptions = markerOptionsList.get(memberModel.memberid);
            if (memberMarkerOptions == null) {
                LayoutInflater inflater = this.getLayoutInflater();
                final View mapPointView = inflater.inflate(R.layout.view_map_point, null);

                LinearLayout ll_avatar_container = (LinearLayout) mapPointView.findViewById(R.id.ll_avatar_container);
                ll_avatar_container.setBackgroundResource(R.drawable.map_pos_friend2x);

                final ImageView im_avatar = (ImageView) mapPointView.findViewById(R.id.im_avatar);
                TextView tv_nickname = (TextView) mapPointView.findViewById(R.id.tv_nickname);
                tv_nickname.setText(memberModel.nickname);
                tv_nickname.setBackgroundResource(R.drawable.map_pos_friend);

                BitmapDescriptor bitmap = BitmapDescriptorFactory
                        .fromBitmap(getViewBitmap(mapPointView));
                // A new member marker is created without a position. The position is set below on
                // this and every later refresh.
                memberMarkerOptions = new MarkerOptions().icon(bitmap);
                markerOptionsList.put(memberModel.memberid, memberMarkerOptions);
                imageLoader.displayImage(memberModel.avatar, im_avatar, options,
                        new ImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String s, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String s, View view,
                                                        FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap avatarBitMap) {
                                BitmapDescriptor bitmap = BitmapDescriptorFactory
                                        .fromBitmap(getViewBitmap(mapPointView));
                                // The member may have gone offline, and the marker been dropped,
                                // before the avatar came.
                                MarkerOptions shown = markerOptionsList.get(memberModel.memberid);
                                if (shown != null) {
                                    shown.icon(bitmap);
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {

                            }
                        });
            }
            memberMarkerOptions.position(memberPoint);
            mapView.getMap().addOverlay(memberMarkerOptions);
        }

        // Recenters on the user's own point only while follow mode is selected.
        if (ib_position_button.isSelected()) {
            MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newLatLng(point);
            mapView.getMap().setMapStatus(mMapStatusUpdate);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed pickers are ignored. Each branch builds a group ChatMessage whose
        // body type tells the kind: 6 channel, 4 position, 1 image, 3 video.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case SELECT_SHARE_CHANNEL: {
                    ChannelModel channelModel = (ChannelModel) data.getSerializableExtra("ChannelModel");
                    Map<String, String> body = new HashMap<String, String>();
                    body.put("channelid", SXStringUtils.toString(channelModel.getChannelid()));
                    body.put("cover", channelModel.getCover());
                    body.put("name", channelModel.getName());
                    // The card size sent with a channel share is 50dp converted to pixels on this
                    // device.
                    body.put("width", SXStringUtils.toString(Px2Dip.dip2px(mContext, 50)));
                    body.put("height", SXStringUtils.toString(Px2Dip.dip2px(mContext, 50)));
                    ChatMessage cmessage = new ChatMessage();
                    cmessage.setIsGroup(1);
                    cmessage.setReceiverId(talkGroupModel.getGroupid());

                    cmessage.setBody(new Gson().toJson(body));
                    cmessage.setBodyType(6);
                    cmessage.setStatus(0);
                    TravelChatService travelChatService = (TravelChatService) TravelChatService.getCurrentService();
                    travelChatService.sendTalkMessage(cmessage);
                    break;
                }
                case SELECT_SHARE_POSITION: {
                    String url = data.getStringExtra("url");
                    Map<String, String> mapBody = new HashMap<String, String>();
                    mapBody.put("url", url);
                    // Coordinates default to 0 when BitMapActivity did not supply them. The width
                    // and height are passed through as strings.
                    mapBody.put("latitude",
                            SXStringUtils.toString(data.getDoubleExtra("latitude", 0)));
                    mapBody.put("longitude",
                            SXStringUtils.toString(data.getDoubleExtra("longitude", 0)));
                    mapBody.put("text", data.getStringExtra("text"));
                    mapBody.put("width",
                            data.getStringExtra("width"));
                    mapBody.put("height",
                            data.getStringExtra("height"));

                    ChatMessage mapChatMessage = new ChatMessage();
                    mapChatMessage.setIsGroup(1);
                    mapChatMessage.setReceiverId(talkGroupModel.getGroupid());
                    mapChatMessage.setBody(new Gson().toJson(mapBody));    // body结构:url
                    mapChatMessage.setBodyType(4);
                    TravelChatService mapTravelChatService = (TravelChatService) TravelChatService.getCurrentService();
                    mapTravelChatService.sendTalkMessage(mapChatMessage);
                    break;
                }
                case SELECT_IMAGE_ALBUM:
                    if (isHighVersion) {
                        // The picked URI is resolved to a file path, which is sent as the url. The
                        // bitmap is decoded only to read its width and height.
                        String oriPath = PickImageUtils.getPath(mContext, data.getData());
                        if (FileUtil.isExists(oriPath)) {
                            Bitmap bitmap = BitmapUtils.decodeUriAsBitmap(data.getData(), mContext);
                            Map<String, String> body = new HashMap<String, String>();
                            body.put("url", oriPath);
                            body.put("width", SXStringUtils.toString(bitmap.getWidth()));
                            body.put("height", SXStringUtils.toString(bitmap.getHeight()));
                            ChatMessage chatMessage = new ChatMessage();
                            chatMessage.setIsGroup(1);
                            chatMessage.setReceiverId(talkGroupModel.getGroupid());
                            chatMessage.setBody(new Gson().toJson(body));    // body结构:url
                            // width
                            // height
                            chatMessage.setBodyType(1);
                            chatMessage.setStatus(0);
                            TravelChatService travelChatService = (TravelChatService) TravelChatService.getCurrentService();
                            travelChatService.sendTalkMessage(chatMessage);
                        } else {
                            NameToast.show(mContext, "获取图片失败...");
                        }
                    } else {// 经过ContentProvider查询路径
                        ContentResolver resolver = getContentResolver();
                        try {
                            Uri originalUri = data.getData();
                            Bitmap bm = MediaStore.Images.Media.getBitmap(resolver, originalUri);
                            // 先得到bitmap图片
                            String[] proj = {MediaStore.Images.Media.DATA};

                            // Older platforms query the DATA column through a managed cursor. A
                            // getBitmap IOException ends in the selection-failed toast.
                            Cursor cursor = managedQuery(originalUri, proj, null,
                                    null, null);

                            int column_index = cursor
                                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            cursor.moveToFirst();
                            String path = cursor.getString(column_index);
                            if (FileUtil.isExists(path)) {
                                Map<String, String> body = new HashMap<String, String>();
                                body.put("url", path);
                                body.put("width", SXStringUtils.toString(bm.getWidth()));
                                body.put("height", SXStringUtils.toString(bm.getHeight()));
                                ChatMessage chatMessage = new ChatMessage();
                                chatMessage.setIsGroup(1);
                                chatMessage.setReceiverId(talkGroupModel.getGroupid());
                                chatMessage.setBody(new Gson().toJson(body));    // body结构:url
                                // width
                                // height
                                chatMessage.setBodyType(1);
                                chatMessage.setStatus(0);
                                TravelChatService travelChatService = (TravelChatService) TravelChatService.getCurrentService();
                                travelChatService.sendTalkMessage(chatMessage);
                            } else {
                                NameToast.show(this, "获取图片失败...");
                            }
                        } catch (IOException e) {
                            NameToast.show(this, "图片选择失败");
                        }
                    }
                    break;
                case SELECT_VIDEO_CAMERA:
                    // An old temp video is removed first. The picked content is then copied into
                    // videoUri in 1KB chunks, so the sent url points at a local file.
                    if (FileUtil.isExists(videoUri.getPath())) {
                        FileUtil.delete(videoUri.getPath());
                    }

                    try {
                        AssetFileDescriptor videoAsset = getContentResolver()
                                .openAssetFileDescriptor(data.getData(), "r");
                        FileInputStream fis = videoAsset.createInputStream();

                        FileOutputStream fos = new FileOutputStream(new File(videoUri.getPath()));

                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = fis.read(buf)) > 0) {
                            fos.write(buf, 0, len);
                        }
                        fis.close();
                        fos.close();

                        // Builds a micro thumbnail scaled to 320x480 and writes it to imageUri as
                        // PNG. PNG ignores the quality argument of 90.
                        Bitmap bitmap = getVideoThumbnail(videoUri.getPath(),
                                320, 480, MediaStore.Video.Thumbnails.MICRO_KIND);

                        FileOutputStream out = new FileOutputStream(imageUri.getPath());
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                        out.flush();
                        out.close();
                        Uri uri = data.getData();
                        // Looks up the media store path of the recorded file, which is deleted
                        // after the branch. Any failure in copying, thumbnailing or sending lands
                        // in the catch and shows a toast.
                        Cursor cursor = this.getContentResolver()
                                .query(uri, null, null, null, null);
                        if (cursor != null) {
                            if (cursor.moveToNext()) {
                                localPath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                            }
                        }

                        Map<String, String> body = new HashMap<String, String>();
                        body.put("url", "file://" + videoUri.getPath());
                        body.put("img_file", "file://" + imageUri.getPath());
                        body.put("width", SXStringUtils.toString(bitmap.getWidth()));
                        body.put("height", SXStringUtils.toString(bitmap.getHeight()));
                        ChatMessage chatMessage = new ChatMessage();
                        chatMessage.setIsGroup(1);
                        chatMessage.setReceiverId(talkGroupModel.getGroupid());
                        chatMessage.setBody(new Gson().toJson(body));
                        chatMessage.setBodyType(3);
                        chatMessage.setStatus(0);
                        TravelChatService travelChatService = (TravelChatService) TravelChatService.getCurrentService();
                        travelChatService.sendTalkMessage(chatMessage);
                    } catch (Exception e) {
                        NameToast.show(this, "录制视频出错!");
                        e.printStackTrace();
                    }
                    if (FileUtil.isExists(localPath)) {
                        FileUtil.delete(localPath);// 删除本地视频文件
                    }

                    break;
            }

        }
    }

    @Override
    public void requestDidFinished(SXBaseDataRequest request,
                                   SXRequestResult requestResult) {
        super.requestDidFinished(request, requestResult);
        if (request instanceof GetGroupMembersRequest) {

        } else if (request instanceof TalkGroupHistoryMessageRequest) {
            // A failed or empty history reply marks the end of server data and disables the pull.
            // A non-empty reply reloads from the database with isFromRequest set, so that reload
            // cannot start another request.
            if (!requestResult.isResponseSuccess()) {
                hasMoreData = false;
                mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
            } else {
                List<ChatMessage> messages = (List<ChatMessage>) requestResult.responseData;
                if (messages.size() <= 0) {
                    hasMoreData = false;
                    mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
                }
                isFromRequest = true;
                reloadTableViewData();
            }
        }
    }

    @Override
    public void onPublishedChatVoiceMessage(ChatMessage message,
                                            boolean isSuccess, long userCount) {
    }

    @Override
    public void onReceivedChatVoiceMessage(ChatMessage message) {
    }

    @Override
    public void onPublishedChatMessage(ChatMessage message, boolean isSuccess) {
    }

    @Override
    public void onReceivedChatMessage(ChatMessage message) {
    }

    @Override
    public void onServiceStatusConnectChanged(byte clientType, int status) {
        if (talkGroupModel == null) {
            return;
        }
        // Codes -2, -1 and 0 show "not connected", and 1 shows "connecting". Any other code gives
        // an empty suffix and a plain title. The title is changed through the handler, not
        // directly.
        String statusText = "";
        switch (status) {
            case -2:
            case -1:
            case 0:
                statusText = "(未连接)";
                break;
            case 1:
                statusText = "(连接中)";
                break;
        }

        Message message = new Message();
        message.what = MSG_WHAT_CONNECT_STATUS;
        message.obj = statusText;
        mHandler.sendMessage(message);
    }

    @Override
    public void onServiceValidateTime(long milliSecond) {
    }

    @Override
    public void onRcordAudioFrame(String base64Data) {
        if (recordFileOutStream != null) {
            try {
                // Each frame is decoded and appended to the open file. voiceLen grows by the
                // frame's byte count divided by the chat library's compressedSize, times 10. Write
                // errors are swallowed and the frame is skipped.
                byte[] voiceByte = Base64.decode(base64Data, Base64.DEFAULT);
                recordFileOutStream.write(voiceByte);
                voiceLen += voiceByte.length
                        / com.obtetia.chat.im.client.Constants.compressedSize * 10;
            } catch (IOException e) {

            }
        }
        // 只有在多人对讲并且抢到mic的情况下才能进行广播
        if (grabTalkResult && talkGroupMode && talkGroupModel != null) {
            ChatMessage chatVoiceMessage = new ChatMessage();
            chatVoiceMessage.setMsgType(7);
            chatVoiceMessage.setIsGroup(1);
            chatVoiceMessage.setReceiverId(talkGroupModel.getGroupid());
            chatVoiceMessage.setBody(base64Data);
            chatVoiceMessage.setStatus(0);
            chatVoiceMessage.setCreatetime(System.currentTimeMillis());
            TravelChatService.getCurrentService().sendVoiceMessage(chatVoiceMessage);
        }
    }

    @Override
    public void onAudioAmplitudeChanged(long amplitude, boolean isRealTime) {

    }

    @Override
    public void onGrabSpeakMic(boolean result, long currentSpeakUID,
                               long currentSpeakDeptID) {
        // On the first refusal of a press, the tone depends on the cause. If someone else holds
        // the mic (uid > 0), one tone plays. Otherwise the other tone plays if the network is
        // known and unavailable, or if a GSM signal reads asu 3 to 10. For example, asu 8 plays
        // it, while asu 2 or 15 stays silent.
        if (result == false && grabHasPlaySound == false) {
            if (currentSpeakUID > 0L) {
                // 提示声音
                MediaPlayer mediaPlayer = MediaPlayer.create(mContext,
                        R.raw.tishi);
                mediaPlayer.setLooping(false);
                mediaPlayer.start();
                grabHasPlaySound = true;
            } else {
                ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mNetworkInfo = mConnectivityManager
                        .getActiveNetworkInfo();
                if (mNetworkInfo != null && mNetworkInfo.isAvailable() == false) {
                    // 提示声音
                    MediaPlayer mediaPlayer = MediaPlayer.create(mContext,
                            R.raw.nont);
                    mediaPlayer.setLooping(false);
                    mediaPlayer.start();
                    grabHasPlaySound = true;

                } else if (mySignalStrength != null) {
                    int asu = mySignalStrength.getGsmSignalStrength();
                    if (singleStatus && mySignalStrength.isGsm() && asu > 2
                            && asu <= 10) {
                        // 提示声音
                        MediaPlayer mediaPlayer = MediaPlayer.create(mContext,
                                R.raw.nont);
                        mediaPlayer.setLooping(false);
                        mediaPlayer.start();
                        grabHasPlaySound = true;
                    }
                }
            }
        }

        // A grant only counts while the button is still held. It turns on live broadcasting and,
        // in group mode, switches the dialog to live. The phone then waits 100ms and vibrates once
        // for 400ms; -1 means no repeat.
        if (result && isTouchTalking) {
            grabTalkResult = true;
            // 抢到，开始广播语音
            if (talkGroupMode) {
                mHandler.sendEmptyMessage(REALTIME_VOICE);
            }

            // 设置vibrator手机振动
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            long pattern[] = {100, 400};
            vibrator.vibrate(pattern, -1);
        }
    }

    @Override
    public void sendMessage(String text) {
        // Plain text goes out as body type 0 to the group.
        ChatMessage cmessage = new ChatMessage();
        cmessage.setIsGroup(1);
        cmessage.setReceiverId(talkGroupModel.getGroupid());
        cmessage.setBody(text);
        cmessage.setBodyType(0);
        TravelChatService travelChatService = (TravelChatService) TravelChatService.getCurrentService();
        travelChatService.sendTalkMessage(cmessage);
    }

    @Override
    public void sendMultimedia(int type, String path, long length) {
    }

    @Override
    public void onThisBeTouchUped() {
        Application application = (Application) Application.getSharedInstance();

        // Clearing isTouchTalking first means a late mic grant is ignored. Voice receive is
        // restarted for the group if recording left it stopped.
        isTouchTalking = false;
        TravelChatService.getCurrentService().stopSpeakAudioRecord(
                application.loginMember.memberid, talkGroupModel.getGroupid());

        if (!TravelChatService.getCurrentService().hasStartVoiceReceive()) {
            TravelChatService.getCurrentService().startSpeakVoiceReceive(
                    talkGroupModel.getGroupid());
        }

        // 关闭对话框
        if (talkingDialog != null && talkingDialog.isShowing()) {
            talkingDialog.dismiss();
        }
        // Example: a voiceLen of 1500 sends a body type 2 message with duration 1.5. A value of
        // 800 deletes the file instead. If the file never opened, nothing is sent.
        if (recordFileOutStream != null) {
            try {
                recordFileOutStream.close();
            } catch (IOException e) {

            }
            recordFileOutStream = null;
            if ((voiceLen / 1000d) >= 1) {
                ChatMessage cmessage = new ChatMessage();
                cmessage.setIsGroup(1);
                cmessage.setReceiverId(talkGroupModel.getGroupid());
                Map<String, String> body = new HashMap<String, String>();
                body.put("url", recordFileName);
                body.put("duration", "" + (voiceLen / 1000d));
                cmessage.setBody(new Gson().toJson(body));    // body结构:url
                cmessage.setBodyType(2);
                TravelChatService travelChatService = (TravelChatService) TravelChatService.getCurrentService();
                travelChatService.sendTalkMessage(
                        cmessage);
            } else {
                FileUtil.delete(recordFileName);
            }

        }
    }

    @Override
    public void onThisBeTouchDowned() {
        Application application = (Application) Application.getSharedInstance();
        // Resets all per-press state before recording starts, so grant and tone decisions apply to
        // this press only.
        voiceLen = 0;
        isTouchTalking = true;
        grabTalkResult = false;
        grabHasPlaySound = false;

        if (TravelChatService.getCurrentService().hasStartVoiceReceive()) {
            TravelChatService.getCurrentService().stopVoiceReceive();
        }
        try {
            // If the file cannot be opened, the exception is swallowed and the stream stays null.
            // Frames are then not saved and no voice message follows, but live broadcasting can
            // still run.
            recordFileName = mFileName + System.currentTimeMillis() + ".ogg";
            recordFileOutStream = new FileOutputStream(recordFileName);
        } catch (FileNotFoundException e) {
        }

        TravelChatService.getCurrentService().startSpeakRecording(
                application.loginMember.memberid, talkGroupModel.getGroupid());
        TravelChatService.getCurrentService().startTalkRecording(
                application.loginMember.memberid, talkGroupModel.getGroupid());

        if (talkingDialog == null) {
            talkingDialog = new TalkingDialog(mContext);
        }

        if (!talkingDialog.isShowing()) {
            // The dialog starts in the non-realtime state. REALTIME_VOICE switches it once the mic
            // is granted in group talk mode; a grant that came back already keeps it live.
            mHandler.sendEmptyMessage(grabTalkResult && talkGroupMode ? REALTIME_VOICE : OFFLINE_VOICE);
            talkingDialog.show();

            // 设置vibrator手机振动一次,间隔100ms,振动400ms
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            long pattern[] = {100, 400};
            vibrator.vibrate(pattern, -1);
        }
    }

    /**
     * 转换控件成位图
     */
    private Bitmap getViewBitmap(View addViewContent) {
        // Measures with UNSPECIFIED specs so the view takes its natural size, then lays it out at
        // the origin. The drawing cache is copied because destroyDrawingCache releases it.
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


    private void reloadTableViewData() {
        // Counts the stored messages and loads the page window with offset count - page * limit.
        // Example with 60 messages and limit 20: pages 1, 2 and 3 use offsets 40, 20 and 0. Page 4
        // fails the count > 60 test and falls through to the server.
        int count = DataBaseCenter.getSharedInstance().talkGroupMessageMgr
                .getTalkGroupMessageCount(talkGroupModel.groupid, true);
        if (count <= 0) {
            listData.clear();
            mAdapter.notifyDataSetChanged();
        }
        if (count > (page - 1) * limit) {
            List<ChatMessage> list = DataBaseCenter
                    .getSharedInstance().talkGroupMessageMgr
                    .getTalkGroupMessages(talkGroupModel.groupid, true,
                            count - page * limit, limit);
            if (page == 1) {
                listData.clear();
                listData.addAll(list);
            } else {
                listData.addAll(0, list);
            }
            mAdapter.notifyDataSetChanged();
            if (page == 1 && listData.size() > 1) {
            }
        } else {
            // 数据库没有了，从服务器获取数据
            if (hasMoreData && !isFromRequest) {
                long min_msgid = 0;
                if (listData.size() > 0) {
                    min_msgid = listData.get(0).getMsgId();
                }
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", SXStringUtils.toString(talkGroupModel.groupid));
                params.put("isgroup", "1");
                params.put("page", SXStringUtils.toString(page));
                params.put("start", SXStringUtils.toString(min_msgid));
                params.put("limit", SXStringUtils.toString(limit));
                TalkGroupHistoryMessageRequest talkGroupHistoryMessageRequest = new TalkGroupHistoryMessageRequest();
                talkGroupHistoryMessageRequest.setupWithListener(this,
                        params).execute();
            }
        }

        // Schedules the spinner close. hasCalling is recomputed from the panel list only when that
        // list is non-empty.
        mHandler.sendEmptyMessageDelayed(0, 1000);
        if (!groupChatList.isEmpty()) {
            hasCalling = true;
            for (MemberModel member : groupChatList) {
                if (member.getCallstatus() == TalkGroupModel.TALK_GROUP_CALL_STATUS_CALLING) {
                    hasCalling = false;
                    break;
                }
            }
        }
    }

    // 获取视频的缩略图
    private Bitmap getVideoThumbnail(String videoPath, int width, int height, int kind) {
        Bitmap bitmap = null;
        // Takes a frame from the video and fits it to width by height. OPTIONS_RECYCLE_INPUT frees
        // the intermediate frame.
        bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        return bitmap;
    }

    /**
     * Keeps the latest signal strength for the refusal-tone check. Service state changes are
     * passed to the superclass only.
     */
    private class MyPhoneStateListener extends PhoneStateListener {

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            mySignalStrength = signalStrength;
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);
        }

    }

}
