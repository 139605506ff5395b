/*
 * Lets the user pick phone contacts and recent contacts for a talk group that has just been
 * created, then moves on to EnterGroupActivity. Device contacts are filtered to 11-digit mobile
 * numbers and checked with a CheckContactRequest, and recent contacts come from a
 * RecentContactRequest. Both answers fill the lists in requestDidFinished. onClick joins the
 * selected numbers and member ids. When nothing is selected it opens EnterGroupActivity at once;
 * otherwise it sends an InviteMembersRequest and opens that screen when the invite succeeds.
 */
package cn.gx189.esurfing.travel.controllers.talk;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.Base64;
import cn.com.altalix.android.utils.SXStringUtils;
import cn.com.altalix.android.utils.ZLibUtil;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.adapters.talk.TalkGroupAddMemberAdapter;
import cn.gx189.esurfing.travel.adapters.talk.TalkGroupHorizontalScrollViewAdapter;
import cn.gx189.esurfing.travel.model.MemberModel;
import cn.gx189.esurfing.travel.model.TalkGroupModel;
import cn.gx189.esurfing.travel.requests.talk.CheckContactRequest;
import cn.gx189.esurfing.travel.requests.talk.InviteMembersRequest;
import cn.gx189.esurfing.travel.requests.talk.RecentContactRequest;
import cn.gx189.esurfing.travel.view.AssortView;
import cn.gx189.esurfing.travel.view.MyHorizontalScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class AddMemberCreateGroupActivity extends SXBaseActivity {
	private ExpandableListView mlistView;
	private AssortView assort;
	private TalkGroupAddMemberAdapter mAdapter;
	/**
	 * Contact number to display name, for numbers that passed isPhoneNumber; the adapter gets this
	 * same map object.
	 */
	private Map<String, String> keyMaps;
	/**
	 * Selection flag per contact number, all false at first; keys always match keyMaps because
	 * getNumber fills both in one step.
	 */
	private Map<String, Boolean> selectMap;
	/**
	 * Server answer for the checked numbers, replaced on each CheckContactRequest result; onClick
	 * takes memberids from it.
	 */
	private List<MemberModel> mBeans;
	/**
	 * Shared with shsAdapter and the scroll view, so appending here in requestDidFinished feeds
	 * both.
	 */
	private List<MemberModel> RecentMembers;
	private MyHorizontalScrollView scrollview_view;
	private TalkGroupHorizontalScrollViewAdapter shsAdapter;
	private String groupid;

	@Override
	protected void initApplicationView() {
		setContentView(R.layout.activity_session_add_member);
		super.initApplicationView();
		pushActivityToStack(this);
		scrollview_view = (MyHorizontalScrollView) findViewById(R.id.scrollview_view);
		assort = (AssortView) findViewById(R.id.assort);
		mlistView = (ExpandableListView) findViewById(R.id.mlistView);
	}

	@Override
	protected void setupApplicationSkin() {
		bt_top_right.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initApplicationData() {
		setTitle("添加成员");
		bt_top_right.setText("完成");
		TalkGroupModel talkGroupModel = (TalkGroupModel) this.getIntent()
				.getSerializableExtra("talkGroupModel");
		// Reads the group from the talkGroupModel extra, which must be present; the id goes into
		// the check and the invite.
		groupid = SXStringUtils.toString(talkGroupModel.getGroupid());
		RecentMembers = new ArrayList<MemberModel>();
		shsAdapter = new TalkGroupHorizontalScrollViewAdapter(this,
				RecentMembers);
		// Must come before the adapter is built, since getNumber assigns the keyMaps and selectMap
		// objects the adapter keeps.
		getNumber();
		getRecentContact();
		mBeans = new ArrayList<MemberModel>();
		mAdapter = new TalkGroupAddMemberAdapter(mContext, keyMaps, mBeans,
				selectMap);
		mlistView.setAdapter(mAdapter);
	}

	@Override
	protected void initApplicationListenner() {
		assort.setOnTouchAssortListener(new AssortView.OnTouchAssortListener() {
			// The popup layout is inflated once for this listener and its text view reused on
			// every letter.
			View layoutView = LayoutInflater.from(mContext).inflate(
					R.layout.alert_dialog_menu_layout, null);
			TextView text = (TextView) layoutView.findViewById(R.id.content);
			PopupWindow popupWindow;

			public void onTouchAssortListener(String str) {
				// A letter with no group gives -1 and leaves the list position unchanged.
				int index = TalkGroupAddMemberAdapter.getAssort()
						.getHashList().indexOfKey(str);
				if (index != -1) {
					mlistView.setSelectedGroup(index);
				}
				if (popupWindow != null) {
					text.setText(str);
				} else {
					// Created and centred on the first touch, then only relabelled until
					// onTouchAssortUP dismisses it and sets it to null.
					popupWindow = new PopupWindow(layoutView, 120, 120, false);
					popupWindow.showAtLocation(AddMemberCreateGroupActivity.this
							.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
				}

				text.setText(str);
			}

			public void onTouchAssortUP() {
				if (popupWindow != null)
					popupWindow.dismiss();
				popupWindow = null;
			}
		});
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void handlerHandleMessage(Message msg) {
		super.handlerHandleMessage(msg);

	}

	@SuppressWarnings("unchecked")
	@Override
	public void requestDidFinished(SXBaseDataRequest request,
			SXRequestResult requestResult) {
		super.requestDidFinished(request, requestResult);
		// Errors from any request are only shown; the lists keep what they had.
		if (!requestResult.isResponseSuccess()) {
			requestResult.showErrorMessage(mContext);
		} else {
			if (request instanceof CheckContactRequest) {
				List<MemberModel> jsonList = (List<MemberModel>) requestResult.responseData;
				// Clears before adding so a repeated answer does not double the list, then opens
				// every group.
				mBeans.clear();
				mBeans.addAll(jsonList);
				int length = mAdapter.getGroupCount();
				for (int i = 0; i < length; i++) {
					mlistView.expandGroup(i);
				}
				mAdapter.reLoadView();
			} else if (request instanceof RecentContactRequest) {
				List<MemberModel> data = (List<MemberModel>) requestResult.responseData;
				for (MemberModel model : data) {
					// Forces each recent member to unselected before it is shown.
					model.setSelected(false);
					RecentMembers.add(model);
				}
				scrollview_view.initDatas(shsAdapter, RecentMembers);

			} else if (request instanceof InviteMembersRequest) {
				// 跳转至进入群聊界面
				getIntent().setClass(mContext, EnterGroupActivity.class);
				// Reuses this screen's own intent, so its extras, including talkGroupModel, go
				// along to EnterGroupActivity.
				startActivity(getIntent());
			}

		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.bt_top_nav_right: {
			// Entries are joined with a trailing comma after each, for example "a,b," for two
			// numbers; subSequence over the full length copies it whole.
			StringBuffer mobiles = new StringBuffer();
			StringBuffer memberids = new StringBuffer();
			for (String key : keyMaps.keySet()) {
				// For a selected number, every mBeans entry with that mobile adds its memberid, so
				// there may be none, one or more.
				if (selectMap.get(key)) {
					mobiles.append(key + ",");
					for (MemberModel mBean : mBeans) {
						if (mBean.getMobile().equals(key)) {
							memberids.append(mBean.getMemberid() + ",");
						}
					}
				}
			}
			if (RecentMembers != null) {
				// Recent members are added with no check against numbers already taken from
				// contacts.
				for (MemberModel model : RecentMembers) {
					if (model.isSelected()) {
						mobiles.append(model.getMobile() + ",");
						memberids.append(model.getMemberid() + ",");
					}
				}
			}
			String mobileStr = mobiles.subSequence(0, mobiles.length())
					.toString();
			String memberidStr = memberids.subSequence(0, memberids.length())
					.toString();
			// True only when both strings are empty; then no invite is sent and the user goes
			// straight on to the group.
			if (!StringUtils.isNotEmpty(mobileStr)
					&& !StringUtils.isNotEmpty(memberidStr)) {
				// 跳转至进入群聊界面
				getIntent().setClass(mContext, EnterGroupActivity.class);
				startActivity(getIntent());
				break;
			}
			InviteMembersRequest inviteMembersRequest = new InviteMembersRequest();
			Map<String, String> params = new HashMap<String, String>();
			params.put("groupid", groupid);
			params.put("mobiles", mobileStr);
			params.put("memberids", memberidStr);
			// The success answer reaches the InviteMembersRequest branch of requestDidFinished,
			// which opens EnterGroupActivity.
			inviteMembersRequest.setupWithListener(
					AddMemberCreateGroupActivity.this, params).execute();
			break;
		}
		default:
			break;
		}
	}

	public void getRecentContact() {
		RecentContactRequest recentContactRequest = new RecentContactRequest();
		// Its answer fills RecentMembers in requestDidFinished.
		recentContactRequest.setupWithListener(this).execute();
	}

	public void toCheckNumber(String phone) {
		CheckContactRequest checkContactRequest = new CheckContactRequest();
		Map<String, String> params = new HashMap<String, String>();
		params.put("groupid", groupid);
		// Numbers are sent as platform-charset bytes, zlib-compressed and then Base64-encoded,
		// together with the group id.
		params.put("mobiles", Base64.encode(ZLibUtil.compress(phone.getBytes())));
		checkContactRequest.setupWithListener(this, params).execute();
	}

	// 获取通讯录
	public void getNumber() {
		// Walks every phone row of the device contacts. Each number loses its spaces, is cut to
		// its last 11 characters and is stored only if it passes isPhoneNumber.
		keyMaps = new HashMap<String, String>();
		selectMap = new HashMap<String, Boolean>();
		ContentResolver resolver = getContentResolver();
		Cursor phoneCursor = resolver.query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null,
				null, null);
		StringBuffer sb = new StringBuffer();
		// 遍历结果
		while (phoneCursor.moveToNext()) {
			// 获取联系人姓名和电话号码
			int nameFieldColumnIndex = phoneCursor
					.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
			int numberFieldColumnIndex = phoneCursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			String contacts = phoneCursor.getString(nameFieldColumnIndex);
			String phoneNumber = phoneCursor.getString(numberFieldColumnIndex);
			// Removing spaces first means a spaced "+86" form of an 11-digit number is 14
			// characters long, and the cut below leaves just the digits.
			phoneNumber = phoneNumber.trim().replaceAll(" +", "");

			// 截取后11位，去掉国家区号等前缀
			if (phoneNumber.length() > 11) {
				phoneNumber = phoneNumber.substring(phoneNumber.length() - 11);
			}

			if (isPhoneNumber(phoneNumber)) {
				sb.append(phoneNumber + ",");
				// A number under several contacts is appended to sb once per row; keyMaps keeps
				// the last row's name.
				keyMaps.put(phoneNumber, contacts);
				selectMap.put(phoneNumber, false);
			}
		}

		String mobiles = sb.subSequence(0, sb.length()).toString();
		// The check request is only sent when at least one number was accepted.
		if (!TextUtils.isEmpty(mobiles)) {
			toCheckNumber(mobiles);
		}

		// 一定不要忘了关闭Cursor
		phoneCursor.close();
	}

	// 判断是否是手机号码
	public static boolean isPhoneNumber(String phoneNumber) {
		// Both patterns need 11 digits: 3-3-5 or 3-4-4 groups, each optionally split by a dash or
		// space, with optional parentheses round the first group. "12345678901" passes; ten digits
		// fail.
		String regex = "^\\(?(\\d{3})\\)?[- ]?(\\d{3})[- ]?(\\d{5})$";
		String regex2 = "^\\(?(\\d{3})\\)?[- ]?(\\d{4})[- ]?(\\d{4})$";
		boolean isMatched = false;

		CharSequence inputStr = phoneNumber;
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(inputStr);

		Pattern pattern2 = Pattern.compile(regex2);
		Matcher matcher2 = pattern2.matcher(inputStr);

		if (matcher.matches() || matcher2.matches()) {
			isMatched = true;
		}
		return isMatched;
	}
}
