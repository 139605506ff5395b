/*
 * Shows the logged-in member's talk groups in a pull-to-refresh list. The list is filled first
 * from the local database, and from the server when the local copy has none. The view hook looks
 * up the widgets that the data and listener hooks then use. mBeans is the one list the adapter
 * draws: the local load, the local search and the server reply each clear it, refill it and notify
 * the adapter. Typing in the search box swaps in local matches, clearing it restores the full
 * local list, and pulling down asks the server again.
 */
package cn.gx189.esurfing.travel.controllers.member;

import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.altalix.android.SXBaseApplication;
import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.gx189.esurfing.travel.Application;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.adapters.member.MemberGroupAdapter;
import cn.gx189.esurfing.travel.controllers.talk.CreateTalkGroupActivity;
import cn.gx189.esurfing.travel.controllers.talk.TalkGroupActivity;
import cn.gx189.esurfing.travel.model.DataBaseCenter;
import cn.gx189.esurfing.travel.model.TalkGroupModel;
import cn.gx189.esurfing.travel.requests.talk.GetGroupsRequest;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人的群组列表
 */
public class MemberGroupListActivity extends SXBaseActivity {

    private ImageButton ibt_top_right;
    private TextView tv_title;
    private ListView mlistView;
    private MemberGroupAdapter adapter;
    private List<TalkGroupModel> mBeans;
    private PullToRefreshListView pullToRefreshListView;
    /**
     * Guards the first local load, so only the first initApplicationData call reads the database,
     * while the adapter and mBeans are still rebuilt on each call.
     */
    private boolean isRefresh = false;
    private EditText edit_search;
    private LinearLayout ll_search;
    private ImageView image_delete;
    private RelativeLayout rl_introduction;

    private final int TO_ADD_SEARCH = 0x1110;

    @Override
    protected void initApplicationView() {
        setContentView(R.layout.fragment_talk_group_list);
        super.initApplicationView();
        pushActivityToStack(this);
        ll_search = (LinearLayout) findViewById(R.id.ll_search);
        rl_introduction = (RelativeLayout) findViewById(R.id.rl_introduction);
        ibt_top_right = (ImageButton) findViewById(R.id.ibt_top_nav_right);
        image_delete = (ImageView) findViewById(R.id.image_delete);
        tv_title = (TextView) findViewById(R.id.tv_top_nav_title);
        edit_search = (EditText) findViewById(R.id.edit_search);
        pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.mlistView);
        // Row clicks and the adapter are set on the inner ListView, while refresh events come from
        // the PullToRefreshListView wrapper around it.
        mlistView = pullToRefreshListView.getRefreshableView();
    }

    @Override
    protected void setupApplicationSkin() {
        ibt_top_right.setVisibility(View.VISIBLE);
        ibt_top_right.setImageResource(R.drawable.launch_talk2x);
    }

    @Override
    protected void initApplicationData() {
        tv_title.setText("群组");
        // Every later reload changes this list and then calls notifyDataSetChanged on the adapter
        // built from it.
        mBeans = new ArrayList<TalkGroupModel>();
        adapter = new MemberGroupAdapter(mContext, mBeans);
        mlistView.setAdapter(adapter);
        if (!isRefresh) {
            reloadDataFromLocal();
            isRefresh = true;
        }
    }

    @Override
    protected void initApplicationListenner() {

        mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(mContext, TalkGroupActivity.class);
                TalkGroupModel talkGroupModel = (TalkGroupModel) parent.getItemAtPosition(position);
                // The chosen TalkGroupModel travels as an extra, so it has to be Serializable or
                // Parcelable for putExtra to accept it.
                intent.putExtra("talkGroupModel", talkGroupModel);
                intent.putExtra("type", 1);
                startActivity(intent);
            }
        });

        ibt_top_right.setOnClickListener(this);

        edit_search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A non-empty query searches only the local database by member id and text, so
                // groups known only from a server reply are not found. An empty query, including
                // the clear done by pull-to-refresh, hides the delete icon and reloads all local
                // groups, which in turn starts a server fetch when there are none.
                if (!TextUtils.isEmpty(s.toString())) {
                    mBeans.clear();
                    Application appDelegate = (Application) SXBaseApplication.getSharedInstance();
                    List<TalkGroupModel> list = DataBaseCenter.getSharedInstance().getTalkGroupMgr().searchMemberTalkGroups(appDelegate.loginMember.memberid, s.toString());
                    mBeans.addAll(list);
                    adapter.notifyDataSetChanged();
                    image_delete.setVisibility(View.VISIBLE);
                } else {
                    image_delete.setVisibility(View.GONE);
                    reloadDataFromLocal();
                }
            }
        });

        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The server request goes out first and the search text is cleared after. Clearing
                // runs the watcher's empty branch, so the full local list shows until the server
                // reply replaces it.
                toLoadGroup();
                edit_search.setText("");
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibt_top_nav_right:
                Intent intent = new Intent(mContext, CreateTalkGroupActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void handlerHandleMessage(Message msg) {
    }

    @Override
    public void requestDidFinished(SXBaseDataRequest request,
                                   SXRequestResult requestResult) {
        super.requestDidFinished(request, requestResult);
        // On failure the error is shown and the refresh spinner stopped, and the current list is
        // left as it was.
        if (!requestResult.isResponseSuccess()) {
            requestResult.showErrorMessage(mContext);
            pullToRefreshListView.onRefreshComplete();
        } else {

            mBeans.clear();
            if (request instanceof GetGroupsRequest) {
                List<TalkGroupModel> listData = (List<TalkGroupModel>) requestResult.responseData;
                mBeans.addAll(listData);
                adapter.notifyDataSetChanged();
                pullToRefreshListView.onRefreshComplete();
                // With zero groups the search bar is hidden and the introduction panel shown
                // instead. These panels change only on server replies, never on local loads or
                // searches.
                if (mBeans.size() <= 0) {
                    ll_search.setVisibility(View.GONE);
                    rl_introduction.setVisibility(View.VISIBLE);
                } else {
                    ll_search.setVisibility(View.VISIBLE);
                    rl_introduction.setVisibility(View.GONE);
                }
            }

        }
    }

    /**
     * The reply comes back through requestDidFinished because this activity is set as the
     * listener.
     */
    public void toLoadGroup() {
        GetGroupsRequest getGroupsRequest = new GetGroupsRequest();
        getGroupsRequest.setupWithListener(this).execute();
    }

    private void reloadDataFromLocal() {

        // Any exception while reading the database, such as a null loginMember, is printed and
        // leaves the list empty.
        mBeans.clear();
        try {
            Application appDelegate = (Application) SXBaseApplication.getSharedInstance();
            List<TalkGroupModel> listData = DataBaseCenter.getSharedInstance().getTalkGroupMgr().getMemberAllTalkGroups(appDelegate.loginMember.memberid);
            mBeans.addAll(listData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();

        // An empty local result, whether from no stored groups or a caught exception, falls back
        // to a server fetch.
        if (mBeans.size() <= 0) {
            toLoadGroup();
        }
    }

}
