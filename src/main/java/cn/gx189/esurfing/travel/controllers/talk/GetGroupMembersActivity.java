/*
 * Shows the members of one talk group in a pull-to-refresh expandable list, with a side index that
 * jumps between its groups. On start, loadGroupMember fills the list from the local database. A
 * pull-to-refresh asks the server for the members only when that list is empty, and
 * requestDidFinished swaps in the server's result. Both paths clear and refill the same mBeans
 * list that was given to the adapter. They then call reloadListView and expand every group. The
 * top-right button and the group chat row both forward the launching intent, with its
 * talkGroupModel extra, to the next screen.
 */
package cn.gx189.esurfing.travel.controllers.talk;

import android.content.Intent;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.SXSoftKeyBoardManager;
import cn.com.altalix.android.utils.SXStringUtils;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.adapters.talk.TalkGroupGroupMemberAdapter;
import cn.gx189.esurfing.travel.model.DataBaseCenter;
import cn.gx189.esurfing.travel.model.MemberModel;
import cn.gx189.esurfing.travel.model.TalkGroupModel;
import cn.gx189.esurfing.travel.requests.talk.GetGroupMembersRequest;
import cn.gx189.esurfing.travel.view.AssortView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 对讲群查看群成员
 */
public class GetGroupMembersActivity extends SXBaseActivity implements
        View.OnClickListener {
    private PullToRefreshExpandableListView refreshExpandableListView;
    private ExpandableListView eListView;
    /**
     * Every load clears and refills this same instance, the one passed to the adapter, and then
     * calls reloadListView rather than building a new list.
     */
    private List<MemberModel> mBeans;
    private TalkGroupModel talkGroupModel;
    private ImageButton ibt_top_nav_right;
    private EditText etSearch;
    private AssortView assort;
    private TalkGroupGroupMemberAdapter adapter;
    private RelativeLayout rl_groupchat;
    /**
     * The launching intent is kept so that onClick can reuse it, extras included, for the next
     * screens.
     */
    private Intent intent;
    private final int TO_ADD_MEMBER = 0x1111;
    private final int TO_GROUP_CHAT = 0x1112;

    @Override
    protected void initApplicationView() {
        setContentView(R.layout.activity_session_group_members);
        super.initApplicationView();
        pushActivityToStack(this);
        intent = getIntent();
        rl_groupchat = (RelativeLayout) findViewById(R.id.rl_groupchat);
        etSearch = (EditText) findViewById(R.id.etSearch);
        refreshExpandableListView = (PullToRefreshExpandableListView) findViewById(R.id.elist);
        eListView = refreshExpandableListView.getRefreshableView();
        ibt_top_nav_right = (ImageButton) findViewById(R.id.ibt_top_nav_right);
        assort = (AssortView) findViewById(R.id.assort);
    }

    @Override
    protected void setupApplicationSkin() {
        ibt_top_nav_right.setVisibility(View.VISIBLE);
        ibt_top_nav_right.setImageResource(R.drawable.inviter_icon2x);
    }

    @Override
    protected void initApplicationData() {
        setTitle("群组成员");
        talkGroupModel = (TalkGroupModel) intent
                .getSerializableExtra("talkGroupModel");
        mBeans = new ArrayList<MemberModel>();
        adapter = new TalkGroupGroupMemberAdapter(this, mBeans);
        eListView.setAdapter(adapter);
        // An empty key loads every member of the group from the local database; this step sends no
        // network request.
        loadGroupMember("");
    }

    @Override
    protected void initApplicationListenner() {
        ibt_top_nav_right.setOnClickListener(this);
        rl_groupchat.setOnClickListener(this);

        assort.setOnTouchAssortListener(new AssortView.OnTouchAssortListener() {
            View layoutView = LayoutInflater.from(mContext).inflate(
                    R.layout.alert_dialog_menu_layout, null);
            TextView text = (TextView) layoutView.findViewById(R.id.content);
            PopupWindow popupWindow;

            @Override
            public void onTouchAssortListener(String str) {
                // The touched letter is looked up in the adapter's key map; the code treats -1 as
                // no matching group and then leaves the list where it is.
                int index = TalkGroupGroupMemberAdapter.getAssort()
                        .getHashList().indexOfKey(str);
                if (index != -1) {
                    eListView.setSelectedGroup(index);
                }
                if (popupWindow != null) {
                    text.setText(str);
                } else {
                    // The popup is 120 by 120 pixels and not focusable, and it is created only on
                    // the first touch of a gesture; later moves reuse it.
                    popupWindow = new PopupWindow(layoutView, 120, 120, false);
                    // 显示在Activity的根视图正中央
                    popupWindow.showAtLocation(getWindow().getDecorView(),
                            Gravity.CENTER, 0, 0);
                }
                // This runs for both branches, so a freshly created popup also shows the letter.
                text.setText(str);
            }

            @Override
            public void onTouchAssortUP() {
                if (popupWindow != null)
                    popupWindow.dismiss();
                // Clearing the reference on release makes the next touch create and show a new
                // popup.
                popupWindow = null;
            }
        });

        refreshExpandableListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {

                    @Override
                    public void onRefresh(
                            PullToRefreshBase<ExpandableListView> refreshView) {
                        // Pull-to-refresh reuses the empty-data reload, which calls the server
                        // only when the list is empty.
                        reloadDataWhenDataEmpty(false);
                    }
                });
    }

    @Override
    protected void reloadDataWhenDataEmpty(boolean ifResume) {
        super.reloadDataWhenDataEmpty(ifResume);
        // With members already loaded, no request is sent and the pull indicator is simply closed;
        // after the database gave 12 members, for example, a pull just ends the refresh.
        if (mBeans.size() <= 0) {
            final GetGroupMembersRequest getGroupMembersRequest = new GetGroupMembersRequest();
            Map<String, String> params = new HashMap<String, String>();
            // The group id is sent as a string under the key groupid.
            params.put("groupid",
                    SXStringUtils.toString(talkGroupModel.getGroupid()));
            getGroupMembersRequest.setupWithListener(this, params).execute();
        } else {
            refreshExpandableListView.onRefreshComplete();
        }
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden first so it does not stay open over the next screen.
        SXSoftKeyBoardManager.getSharedInstance().hideInputMethodManager(this);
        switch (v.getId()) {
        case R.id.ibt_top_nav_right:
            // setClass changes only the target of the reused intent, so the group extra travels on
            // to the next screen.
            intent.setClass(mContext, AddMemberActivity.class);
            startActivity(intent);
            break;
        case R.id.rl_groupchat:
            intent.setClass(mContext, CreateGroupMembersChatActivity.class);
            startActivity(intent);
            break;
        }
    }

    @Override
    protected void handlerHandleMessage(Message msg) {
        switch (msg.what) {
        case TO_ADD_MEMBER:
            break;
        case TO_GROUP_CHAT:
            break;
        default:
            break;
        }
    }

    @Override
    public void requestDidFinished(SXBaseDataRequest request,
            SXRequestResult requestResult) {
        super.requestDidFinished(request, requestResult);
        if (!requestResult.isResponseSuccess()) { // Request Error
            requestResult.showErrorMessage(mContext);
        } else {
            if (request instanceof GetGroupMembersRequest) {
                // Server data replaces the current list rather than merging with it.
                mBeans.clear();
                @SuppressWarnings("unchecked")
                List<MemberModel> jsonList = (List<MemberModel>) requestResult.responseData;
                mBeans.addAll(jsonList);
                adapter.reloadListView();
                // Groups are counted after reloadListView so that each new group gets expanded.
                int length = adapter.getGroupCount();
                for (int i = 0; i < length; i++) {
                    eListView.expandGroup(i);
                }
            }
        }
        // This is called on success and on failure, so the pull indicator stops in either case.
        refreshExpandableListView.onRefreshComplete();
    }

    public void loadGroupMember(String searchKey) {
        mBeans.clear();
        // A non-empty key searches the group's members in the database; a null or empty key loads
        // them all.
        if (StringUtils.isNotEmpty(searchKey)) {
            List<MemberModel> list = DataBaseCenter.getSharedInstance().talkGroupMgr
                    .searchTalkGroupMembers(talkGroupModel.getGroupid(),
                            searchKey);
            mBeans.addAll(list);
        } else {
            List<MemberModel> list = DataBaseCenter.getSharedInstance().talkGroupMgr
                    .getTalkGroupMembers(talkGroupModel.getGroupid());
            mBeans.addAll(list);
        }
        adapter.reloadListView();
        int length = adapter.getGroupCount();
        // Every group is expanded so its members show without a tap.
        for (int i = 0; i < length; i++) {
            eListView.expandGroup(i);
        }
    }
}
