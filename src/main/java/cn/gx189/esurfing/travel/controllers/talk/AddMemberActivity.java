/*
 * Lets the user pick phone contacts and recent contacts to invite into an existing talk group. On
 * start it reads the device contacts and keeps numbers shaped like 11-digit mobiles. It sends
 * those numbers to the server in a CheckContactRequest, and a RecentContactRequest fetches recent
 * contacts. Both answers arrive in requestDidFinished and fill the expandable list and the
 * horizontal strip. Selection is held in selectMap for contacts and in each recent member's
 * selected flag. onClick gathers both into one InviteMembersRequest, and on success the screen
 * pops back to MainFragmentActivity.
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
import cn.gx189.esurfing.travel.controllers.MainFragmentActivity;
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

public class AddMemberActivity extends SXBaseActivity implements
		View.OnClickListener {
	private ExpandableListView mlistView;
	private AssortView assort;
	private TalkGroupAddMemberAdapter mAdapter;
	/**
	 * Maps each accepted contact number to its display name; built in getNumber and handed by
	 * reference to the list adapter.
	 */
	private Map<String, String> keyMaps;
	/**
	 * Holds the same number keys as keyMaps, each starting false; onClick sends every number whose
	 * value is true.
	 */
	private Map<String, Boolean> selectMap;
	/**
	 * Members the server returned for the checked numbers; cleared and refilled on each
	 * CheckContactRequest answer, and searched in onClick for the memberid of a selected number.
	 */
	private List<MemberModel> mBeans;
	/**
	 * The same list object is given to shsAdapter and the scroll view, so members appended in
	 * requestDidFinished reach both.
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
		mlistView = (ExpandableListView) findViewById(R.id.mlistView);
		assort = (AssortView) findViewById(R.id.assort);
	}

	@Override
	protected void setupApplicationSkin() {
		bt_top_right.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initApplicationData() {
		setTitle("添加成员");
		bt_top_right.setText("保存");
		TalkGroupModel talkGroupModel = (TalkGroupModel) this.getIntent()
				.getSerializableExtra("talkGroupModel");
		// The intent must carry a TalkGroupModel under the key talkGroupModel; its group id is
		// sent with both the contact check and the invite.
		groupid = SXStringUtils.toString(talkGroupModel.getGroupid());
		RecentMembers = new ArrayList<MemberModel>();
		shsAdapter = new TalkGroupHorizontalScrollViewAdapter(this,
				RecentMembers);
		// getNumber must run before the adapter below is built, because it creates the keyMaps and
		// selectMap objects the adapter is handed; reassigning them later would leave the adapter
		// holding the old maps.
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
			// One popup layout is inflated per listener and reused; only its text changes between
			// touches.
			View layoutView = LayoutInflater.from(mContext).inflate(
					R.layout.alert_dialog_menu_layout, null);
			TextView text = (TextView) layoutView.findViewById(R.id.content);
			PopupWindow popupWindow;

			public void onTouchAssortListener(String str) {
				// indexOfKey gives -1 when no contact group has the touched letter, and the list
				// then stays where it is.
				int index = TalkGroupAddMemberAdapter.getAssort()
						.getHashList().indexOfKey(str);
				if (index != -1) {
					mlistView.setSelectedGroup(index);
				}
				if (popupWindow != null) {
					text.setText(str);
				} else {
					// The 120 by 120 popup is built and shown on the first touch of a drag; later
					// touches only change its text until onTouchAssortUP dismisses it and clears
					// the field, so the next touch builds a new one.
					popupWindow = new PopupWindow(layoutView, 120, 120, false);
					// 显示在屏幕的中间
					popupWindow.showAtLocation(
							AddMemberActivity.this.getWindow().getDecorView(),
							Gravity.CENTER, 0, 0);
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
		// A failed answer to any of the three requests only shows its error and leaves every list
		// unchanged.
		if (!requestResult.isResponseSuccess()) {
			requestResult.showErrorMessage(mContext);
		} else {
			if (request instanceof CheckContactRequest) {
				List<MemberModel> jsonList = (List<MemberModel>) requestResult.responseData;
				// Replaces the previous result rather than adding to it, then expands every group
				// so all contacts show at once.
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
					// Every recent member starts unselected, whatever the server sent, so onClick
					// only picks it up once its flag is set again on this screen.
					model.setSelected(false);
					RecentMembers.add(model);
				}
				scrollview_view.initDatas(shsAdapter, RecentMembers);

			} else if (request instanceof InviteMembersRequest) {
				// 返回主界面
				this.popToTheActivity(MainFragmentActivity.class);
			}

		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.bt_top_nav_right: {
			// Each entry is followed by a comma and the last one is kept: selecting numbers a and
			// b gives "a,b,". subSequence over the full length copies the whole buffer.
			StringBuffer mobiles = new StringBuffer();
			StringBuffer memberids = new StringBuffer();
			for (String key : keyMaps.keySet()) {
				// keyMaps and selectMap get the same keys together in getNumber, so a value exists
				// for each key here. A selected number adds one memberid for each mBeans entry
				// with that mobile, which can be none or several.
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
				// Recent members are appended without checking for numbers already added, so a
				// person picked in both places is sent twice.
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
			InviteMembersRequest inviteMembersRequest = new InviteMembersRequest();
			Map<String, String> params = new HashMap<String, String>();
			params.put("groupid", groupid);
			params.put("mobiles", mobileStr);
			params.put("memberids", memberidStr);
			// The request is sent even with nothing selected, carrying empty mobiles and
			// memberids.
			inviteMembersRequest.setupWithListener(AddMemberActivity.this,
					params).execute();
			break;
		}
		default:
			break;
		}
	}

	public void getRecentContact() {
		RecentContactRequest recentContactRequest = new RecentContactRequest();
		recentContactRequest.setupWithListener(this).execute();
	}

	public void toCheckNumber(String phone) {
		CheckContactRequest checkContactRequest = new CheckContactRequest();
		Map<String, String> params = new HashMap<String, String>();
		params.put("groupid", groupid);
		// The joined numbers are turned into bytes in the platform default charset,
		// zlib-compressed, then Base64-encoded; the answer lands in the CheckContactRequest branch
		// of requestDidFinished.
		params.put("mobiles", Base64.encode(ZLibUtil.compress(phone.getBytes())));
		checkContactRequest.setupWithListener(this, params).execute();
	}

	// 获取通讯录
	public void getNumber() {
		// Fresh maps are made on each call. Every phone row is read, and each number is stripped
		// of spaces, cut to its last 11 characters and kept only if isPhoneNumber accepts it.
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
			// Spaces go before the length check, so a number stored as "+86 " followed by 11
			// spaced digits becomes 14 characters, and the cut below keeps the 11 digits.
			phoneNumber = phoneNumber.trim().replaceAll(" +", "");

			// 截取后11位，去掉国家区号等前缀
			if (phoneNumber.length() > 11) {
				phoneNumber = phoneNumber.substring(phoneNumber.length() - 11);
			}

			if (isPhoneNumber(phoneNumber)) {
				sb.append(phoneNumber + ",");
				// A number found under several rows is appended to sb once per row, while keyMaps
				// keeps the name from the last such row.
				keyMaps.put(phoneNumber, contacts);
				selectMap.put(phoneNumber, false);
			}
		}

		String mobiles = sb.subSequence(0, sb.length()).toString();
		// With no accepted number, no check request is sent and the contact list stays empty.
		if (!TextUtils.isEmpty(mobiles)) {
			toCheckNumber(mobiles);
		}

		// 一定不要忘了关闭Cursor
		phoneCursor.close();
	}

	// 判断是否是手机号码
	public static boolean isPhoneNumber(String phoneNumber) {
		// Accepts exactly 11 digits grouped 3-3-5 or 3-4-4, with an optional dash or space between
		// groups and optional parentheses round the first three. For example "12345678901" matches
		// and the 10-digit "1234567890" does not. Both patterns are compiled on every call.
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
