/*
 * Keeps the logged-in member's conversation list in step with the local store and the server.
 * reloadTalkGroups refills the shared mBeans list from DataBaseCenter and refreshes the adapter,
 * and loadGroups asks the server through GetGroupsRequest, rereading the store once the request
 * succeeds. Broadcasts never touch the list directly: they post codes to mHandler, and
 * handlerHandleMessage runs the matching path. reloadTalkGroups needs mBeans and mAdapter, which
 * only initApplicationData creates.
 */
package cn.gx189.esurfing.travel.controllers.talk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.com.altalix.android.controller.SXBaseFragment;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.gx189.esurfing.travel.Application;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.adapters.talk.TalkGroupAdapter;
import cn.gx189.esurfing.travel.model.DataBaseCenter;
import cn.gx189.esurfing.travel.model.TalkGroupModel;
import cn.gx189.esurfing.travel.requests.talk.GetGroupsRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat tab: the logged-in member's conversations, groups and one-to-one chats, newest first,
 * each with its last message and unread count. A tap opens the conversation; the top right
 * button opens AddSearchActivity. The list is reloaded on the broadcasts that change it.
 */
public class TalkGroupListFragment extends SXBaseFragment implements AdapterView.OnItemClickListener {

	/**
	 * Handler codes read by handlerHandleMessage; any other code goes to the base class.
	 */
	private final int MSG_WHAT_RELOAD_TALK_GROUP = 1;
	private final int MSG_WHAT_LOAD_GROUPS = 2;

	private ListView mListView;
	private TalkGroupAdapter mAdapter;
	private List<TalkGroupModel> mBeans;

	/**
	 * Every registered action rereads the store, so a logout gives an empty list once no member is
	 * logged in.
	 */
	private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Joins, group changes and a login ask the server for the member's groups again.
			if ("NOTIFICATION_TALKGROUP_RELOAD".equals(intent.getAction())
					|| "NOTIFICATION_LOGIN_SUCCESS".equals(intent.getAction())) {
				mHandler.sendEmptyMessage(MSG_WHAT_LOAD_GROUPS);
			}
			// Sent for every action, after any LOAD_GROUPS, so a reload action shows the stored
			// list at once and again when GetGroupsRequest succeeds.
			mHandler.sendEmptyMessage(MSG_WHAT_RELOAD_TALK_GROUP);
		}
	};

	@Override
	protected View onCreateRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so the root's layout_ attributes are not resolved against
		// container.
		return inflater.inflate(R.layout.fragment_talk_group, null);
	}

	@Override
	protected void initApplicationView() {
		super.initApplicationView();
		mListView = (ListView) rootView.findViewById(R.id.lv_talk_group);
		ibt_top_right.setImageResource(R.drawable.top_right_icon2x);
		ibt_top_right.setVisibility(View.VISIBLE);
	}

	@Override
	protected void setupApplicationSkin() {
	}

	@Override
	protected void initApplicationData() {
		setTitle("对讲");
		// mBeans is given to the adapter here and after that only cleared and refilled in place,
		// never reassigned, so notifyDataSetChanged reflects each reload.
		mBeans = new ArrayList<TalkGroupModel>();
		mAdapter = new TalkGroupAdapter(mContext, mBeans);
		mListView.setAdapter(mAdapter);
		// Stored conversations show at once; the server answer refreshes them later.
		reloadTalkGroups();
		loadGroups();
	}

	@Override
	protected void initApplicationListenner() {
		mListView.setOnItemClickListener(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("NOTIFICATION_RELOAD_TALK_MESSAGE");
		filter.addAction("NOTIFICATION_UNREAD_MESSAGE_CHANGE");
		filter.addAction("NOTIFICATION_TALKGROUP_RELOAD");
		filter.addAction("NOTIFICATION_LOGIN_SUCCESS");
		filter.addAction("NOTIFICATION_LOGOUT_SUCCESS");
		// Paired with unregisterReceiver in onDestroy.
		mContext.registerReceiver(reloadReceiver, filter);
	}

	@Override
	public void onDestroy() {
		mContext.unregisterReceiver(reloadReceiver);
		super.onDestroy();
	}

	@Override
	protected void reloadDataWhenDataEmpty(boolean ifResume) {
		// mAdapter is null until initApplicationData has run, so this call may come before the
		// list exists.
		if (mAdapter != null) {
			reloadTalkGroups();
		}
	}

	@Override
	protected void handlerHandleMessage(Message msg) {
		switch (msg.what) {
		case MSG_WHAT_RELOAD_TALK_GROUP:
			reloadTalkGroups();
			break;
		case MSG_WHAT_LOAD_GROUPS:
			loadGroups();
			break;
		default:
			super.handlerHandleMessage(msg);
			break;
		}
	}

	/**
	 * A guest has no conversations.
	 */
	private void reloadTalkGroups() {
		Application application = (Application) Application.getSharedInstance();
		mBeans.clear();
		// Clearing before the check means a guest, or a member id of 0 or below, ends with an
		// empty list rather than the previous member's conversations.
		if (application.loginMember != null && application.loginMember.memberid > 0) {
			mBeans.addAll(DataBaseCenter.getSharedInstance().getTalkGroupMgr()
					.getMemberDisplayTalkGroups(application.loginMember.memberid));
		}
		// Runs even when nothing was added, so a cleared list is redrawn empty.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * GetGroupsRequest stores the member's groups and drops those they left; the list is reloaded
	 * from the store when it answers.
	 */
	private void loadGroups() {
		Application application = (Application) Application.getSharedInstance();
		// Guests send no request; the list then stays as the store gave it.
		if (application.loginMember != null && application.loginMember.memberid > 0) {
			new GetGroupsRequest().setupWithListener(this).execute();
		}
	}

	@Override
	public void requestDidFinished(SXBaseDataRequest request, SXRequestResult requestResult) {
		super.requestDidFinished(request, requestResult);
		// The base class gets every result first; other requests and failed ones leave the list
		// unchanged.
		if (request instanceof GetGroupsRequest && requestResult.isResponseSuccess()) {
			reloadTalkGroups();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == ibt_top_right) {
			startActivity(new Intent(mContext, AddSearchActivity.class));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TalkGroupModel talkGroupModel = mAdapter.getItem(position);
		Intent intent;
		// A group opens TalkGroupActivity with the whole model and type 1; any other type is
		// treated as a one-to-one chat, whose groupid is passed as the peer's memberid.
		if (talkGroupModel.type == TalkGroupModel.TALK_GROUP_CALL_TYPE_GROUP) {
			intent = new Intent(mContext, TalkGroupActivity.class);
			intent.putExtra("talkGroupModel", talkGroupModel);
			intent.putExtra("type", 1);
		} else {
			intent = new Intent(mContext, OneToOneActivity.class);
			intent.putExtra("memberid", talkGroupModel.groupid);
		}
		startActivity(intent);
	}
}
