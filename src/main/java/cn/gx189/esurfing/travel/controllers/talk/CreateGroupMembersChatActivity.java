/*
 * Lets the user pick members of a talk group and start a group call with them. initApplicationData
 * reads the group from the "talkGroupModel" extra, binds the adapter to mBeans and fills mBeans
 * from the local database. When reloadDataWhenDataEmpty runs and mBeans is still empty, the
 * members are requested from the server instead, and requestDidFinished appends them. The
 * top-right button toggles selection of every member. The enter button records the calling state,
 * sends a control message naming the chosen members, then returns to the main screen and opens
 * TalkGroupActivity.
 */
package cn.gx189.esurfing.travel.controllers.talk;

import android.content.Intent;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.com.altalix.android.cache.BaseDataCacheManager;
import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.NameToast;
import cn.com.altalix.android.utils.SXSoftKeyBoardManager;
import cn.com.altalix.android.utils.SXStringUtils;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.TravelChatService;
import cn.gx189.esurfing.travel.adapters.talk.TalkGroupCreateGroupMemberChatAdapter;
import cn.gx189.esurfing.travel.adapters.talk.TalkGroupGroupMemberAdapter;
import cn.gx189.esurfing.travel.controllers.MainFragmentActivity;
import cn.gx189.esurfing.travel.model.DataBaseCenter;
import cn.gx189.esurfing.travel.model.MemberModel;
import cn.gx189.esurfing.travel.model.TalkGroupModel;
import cn.gx189.esurfing.travel.requests.talk.GetGroupMembersRequest;
import cn.gx189.esurfing.travel.view.AssortView;

import com.obtetia.chat.im.model.ChatMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 发起群呼页面
 */
public class CreateGroupMembersChatActivity extends SXBaseActivity implements View.OnClickListener {

    private ExpandableListView elistview;
    private AssortView assort;
    /**
     * Shared by reference with the adapter, so every change here must be followed by
     * reloadListView or notifyDataSetChanged to show. loadGroupMember replaces its contents and
     * requestDidFinished appends to it; each model carries its own selected flag.
     */
    private List<MemberModel> mBeans;
    private TalkGroupCreateGroupMemberChatAdapter adapter;
    private Intent intent;
    private Button button_enter;
    private List<MemberModel> selectList;
    /**
     * Toggle state of the top-right button; it starts false, so the first tap selects everyone.
     */
    private boolean isSelectAll = false;
    /**
     * Its groupid keys every database call, the request parameter, the message receiver and the
     * cache key below, so the intent must carry this extra.
     */
    private TalkGroupModel talkGroupModel;

    @Override
    protected void initApplicationView() {
        setContentView(R.layout.activity_session_group_members_chat);
        super.initApplicationView();

        intent = getIntent();
        pushActivityToStack(this);

        elistview = (ExpandableListView) findViewById(R.id.elistview);
        button_enter = (Button) findViewById(R.id.button_enter);
        assort = (AssortView) findViewById(R.id.assort);
    }

    @Override
    protected void setupApplicationSkin() {
        bt_top_right.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initApplicationData() {
        setTitle("发起群呼");
        bt_top_right.setText("全选");

        this.talkGroupModel = (TalkGroupModel) intent.getSerializableExtra("talkGroupModel");
        mBeans = new ArrayList<MemberModel>();
        selectList = new ArrayList<MemberModel>();
        // The adapter gets the same mBeans list, which is why loadGroupMember can refill the list
        // and then just reload the adapter.
        adapter = new TalkGroupCreateGroupMemberChatAdapter(mContext, mBeans);
        elistview.setAdapter(adapter);

        // An empty key takes the full-list branch of loadGroupMember. This must run after the
        // adapter is created, because loadGroupMember reloads the adapter.
        loadGroupMember("");
    }

    @Override
    protected void initApplicationListenner() {
        button_enter.setOnClickListener(this);
        bt_top_right.setOnClickListener(this);
        assort.setOnTouchAssortListener(new AssortView.OnTouchAssortListener() {
            // Inflated once for the listener's lifetime and reused by every popup it shows.
            View layoutView = LayoutInflater.from(mContext).inflate(R.layout.alert_dialog_menu_layout, null);
            TextView text = (TextView) layoutView.findViewById(R.id.content);
            PopupWindow popupWindow;// 弹出框

            @Override
            public void onTouchAssortListener(String str) {
                // The touched letter is looked up in the static assort hash list of
                // TalkGroupGroupMemberAdapter; -1 means no such letter, and the list is not
                // scrolled.
                int position = TalkGroupGroupMemberAdapter.getAssort().getHashList().indexOfKey(str);
                if (position != -1) {
                    elistview.setSelectedGroup(position);
                }
                if (popupWindow != null) {
                    text.setText(str);
                } else {
                    // The first touch of a drag creates a non-focusable 120 by 120 pixel popup
                    // centred on the window; later touches in the same drag only change its text.
                    popupWindow = new PopupWindow(layoutView, 120, 120, false);
                    // 显示在中间
                    popupWindow.showAtLocation(
                            CreateGroupMembersChatActivity.this.getWindow().getDecorView(),
                            Gravity.CENTER, 0, 0);
                }
                text.setText(str);
            }

            @Override
            public void onTouchAssortUP() {
                if (popupWindow != null)
                    popupWindow.dismiss();
                // Cleared so the next touch starts a fresh popup rather than updating a dismissed
                // one.
                popupWindow = null;
            }
        });

    }

    @Override
    protected void reloadDataWhenDataEmpty(boolean ifResume) {
        super.reloadDataWhenDataEmpty(ifResume);
        // The server is asked only when the database gave no members, so fetched members are never
        // appended on top of a filled list.
        if (mBeans.size() <= 0) {
            GetGroupMembersRequest getGroupMembersRequest = new GetGroupMembersRequest();
            Map<String, String> params = new HashMap<String, String>();
            params.put("groupid", SXStringUtils.toString(talkGroupModel.getGroupid()));
            getGroupMembersRequest.setupWithListener(this, params).execute();
        }
    }

    @Override
    protected void handlerHandleMessage(Message msg) {
    }

    @Override
    public void requestDidFinished(SXBaseDataRequest request, SXRequestResult requestResult) {
        super.requestDidFinished(request, requestResult);

        // On failure the error is shown and mBeans is left unchanged.
        if (!requestResult.isResponseSuccess()) {
            requestResult.showErrorMessage(mContext);
        } else if (request instanceof GetGroupMembersRequest) {
            // Each fetched member is forced unselected before it is added, so the server's data
            // never starts with a selection.
            List<MemberModel> jsonList = (List<MemberModel>) requestResult.responseData;
            for (MemberModel model : jsonList) {
                model.setSelected(false);
                mBeans.add(model);
            }
            adapter.reloadListView();
            // Group count is read after the reload so that every group of the new data is
            // expanded.
            int groupCount = adapter.getGroupCount();
            for (int i = 0; i < groupCount; i++) {
                elistview.expandGroup(i);
            }
        }
    }

    @Override
    public void onClick(View v) {
        SXSoftKeyBoardManager.getSharedInstance().hideInputMethodManager(this);
        switch (v.getId()) {
            case R.id.bt_top_nav_right:
                // Applies to every model currently in mBeans, overwriting any rows the user ticked
                // one by one.
                isSelectAll = !isSelectAll;
                if (isSelectAll) {
                    for (MemberModel model : mBeans) {
                        model.setSelected(true);
                    }
                } else {
                    for (MemberModel model : mBeans) {
                        model.setSelected(false);
                    }
                }
                adapter.notifyDataSetChanged();
                break;
            case R.id.button_enter:
                // Collects selected member ids separated by commas, e.g. members 7 and 12 give
                // "7,12".
                StringBuffer sb = new StringBuffer();
                //清除所有群呼状态
                DataBaseCenter.getSharedInstance().getTalkGroupMgr().resetAllMemberIsCallingTalkGroup(talkGroupModel.groupid);
                // Because the reset runs first, after this loop only the members selected now
                // carry calling flag 1 in the database.
                for (MemberModel model : mBeans) {
                    if (model.isSelected()) {
                        selectList.add(model);
                        DataBaseCenter.getSharedInstance().getTalkGroupMgr().updateMemberIsCallingTalkGroup(model.memberid, talkGroupModel.groupid, 1);
                        if (sb.length() == 0) {
                            sb.append(model.memberid);
                        } else {
                            sb.append(",").append(model.memberid);
                        }
                    }
                }
                // If nothing was selected, the reset above has still cleared the group's calling
                // flags, but no message is sent and the screen stays open.
                if (sb.length() > 0) {
                    // The message is addressed to the group as a group message, with the
                    // comma-separated id list as its body.
                    ChatMessage chatMessage = new ChatMessage();
                    chatMessage.setMsgType(5);
                    chatMessage.setIsGroup(1);
                    chatMessage.setReceiverId(talkGroupModel.getGroupid());
                    chatMessage.setBodyType(3);
                    chatMessage.setBody(sb.toString());
                    chatMessage.setStatus(0);

                    TravelChatService travelChatService = (TravelChatService) TravelChatService.getCurrentService();
                    travelChatService.sendTalkControlMessage(chatMessage);
                    //添加群呼状态
                    BaseDataCacheManager.getSharedInstance().addObject(String.format("TALK_GROUP_IS_CALLING_%d",talkGroupModel.groupid), 1);
                    NameToast.show(mContext, "群呼消息已发出...");
                    // The stack is unwound to the main screen first, so TalkGroupActivity (type 2)
                    // opens on top of it rather than on top of this screen.
                    popToTheActivity(MainFragmentActivity.class);
                    Intent intent = new Intent(mContext, TalkGroupActivity.class);
                    intent.putExtra("talkGroupModel", talkGroupModel);
                    intent.putExtra("type", 2);
                    startActivity(intent);
                    sendBroadcast(new Intent("NOTIFICATION_TALK_GROUP_CALLING_START"));
                } else {
                    NameToast.show(mContext, "未选择群呼成员");
                }

                break;
            default:
                break;
        }
    }


    /**
     * This replaces mBeans with group members from the local database. A null or empty key loads
     * every member; otherwise the member search is used.
     */
    public void loadGroupMember(String searchKey) {
        // Cleared first so a search replaces the list instead of merging with earlier results.
        mBeans.clear();
        //刷新成员信息
        if (StringUtils.isNotEmpty(searchKey)) {
            List<MemberModel> members = DataBaseCenter.getSharedInstance().getTalkGroupMgr().searchTalkGroupMembers(talkGroupModel.getGroupid(), searchKey);
            mBeans.addAll(members);
        } else {
            List<MemberModel> members = DataBaseCenter.getSharedInstance().getTalkGroupMgr().getTalkGroupMembers(talkGroupModel.getGroupid());
            mBeans.addAll(members);
        }
        adapter.reloadListView();
        int groupCount = adapter.getGroupCount();
        for (int i = 0; i < groupCount; i++) {
            elistview.expandGroup(i);
        }
    }

}
