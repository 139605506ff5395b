/*
 * Hosts two child fragments, recommended channels and special channels, and switches between them
 * with two tab buttons. Both children stay added; switching only toggles which one is visible.
 * selectedTab records the visible tab and decides which search screen the search button opens. The
 * collect button opens the collection screen only when a cached login member with a positive
 * memberid exists, and otherwise opens the login screen. onClick handles taps and restyles the
 * tabs, and it is also called directly to select the recommended tab at startup and on each
 * resume.
 */
package cn.gx189.esurfing.travel.controllers.channel;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import cn.com.altalix.android.cache.BaseDataCacheManager;
import cn.com.altalix.android.controller.SXBaseFragment;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.SXSoftKeyBoardManager;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.controllers.account.LoginActivity;
import cn.gx189.esurfing.travel.model.MemberModel;

import java.util.ArrayList;
import java.util.List;

public class ChannelMainFragment extends SXBaseFragment implements View.OnClickListener {

	private Button bt_recommand;
	private Button bt_special;
	private RelativeLayout rl_main;
	private ImageButton searchButton;
	private ImageButton image_collect;
	private List<Fragment> channelFragmentList;
	/**
	 * Only 0 and 1 are ever set here. The search button acts on these two values alone.
	 */
	private int selectedTab = 0; // 记录是哪个tableFragment
	
	private MemberModel loginMember;
	@Override
	protected View onCreateRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so the root's layout attributes are not resolved against
		// container.
		return inflater.inflate(R.layout.fragment_channel_main, null);
	}

	@Override
	protected void initApplicationView() {
		rl_main = (RelativeLayout) rootView.findViewById(R.id.rl_main);
		bt_recommand = (Button) rootView.findViewById(R.id.bt_recommand);
		bt_special = (Button) rootView.findViewById(R.id.bt_special);
		searchButton = (ImageButton) rootView.findViewById(R.id.ibt_search);
		image_collect = (ImageButton) rootView.findViewById(R.id.image_collect);

		// The order is fixed: index 0 must be the recommended fragment and index 1 the special
		// one, to match selectedTab.
		channelFragmentList = new ArrayList<Fragment>();
		ChannelRecommandFragment channelRecommandFragment= new ChannelRecommandFragment();
		ChannelSpecialFragment channelSpecialFragment= new ChannelSpecialFragment();
		channelFragmentList.add(channelRecommandFragment);
		channelFragmentList.add(channelSpecialFragment);
	}

	@Override
	protected void setupApplicationSkin() {

	}

	@Override
	protected void initApplicationData() {
		// Both children go into android.R.id.tabcontent in one transaction, with the special tab
		// hidden, so switching tabs later needs only show and hide.
		FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
		// Children the manager restored (after the host was recreated or this view rebuilt) give
		// way to the two new ones.
		for (Fragment restored : getChildFragmentManager().getFragments()) {
			fragmentTransaction.remove(restored);
		}
		fragmentTransaction.add(android.R.id.tabcontent, channelFragmentList.get(0));
		fragmentTransaction.add(android.R.id.tabcontent, channelFragmentList.get(1));
		fragmentTransaction.show(channelFragmentList.get(0));
		fragmentTransaction.hide(channelFragmentList.get(1));
		// commit schedules the transaction. The show and hide that onClick commits afterwards for
		// the same fragments are queued behind it.
		fragmentTransaction.commit();
		
	}

	@Override
	protected void initApplicationListenner() {
		// Called directly to apply the recommended tab's styling and visibility at startup. This
		// call needs no listener to be set.
		onClick(bt_recommand);

		bt_recommand.setOnClickListener(this);
		bt_special.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		image_collect.setOnClickListener(this);
		
	}

	@Override
	public void onResume() {
		// Each resume returns to the recommended tab. For example, a user who left while on the
		// special tab comes back to recommended.
		onClick(bt_recommand);

		super.onResume();
	}

	
	@Override
	protected void handlerHandleMessage(Message msg) {
		switch (msg.what) {

		default:
			break;
		}
	}

	@Override
	public void requestDidFinished(SXBaseDataRequest request, SXRequestResult requestResult) {
		super.requestDidFinished(request, requestResult);
		// Failures are logged with the server message and then shown to the user.
		if (!requestResult.isResponseSuccess()) {
			Log.e("msg", "requestResult.responseMessage"+requestResult.responseMessage);
			requestResult.showErrorMessage(mContext);

		}
	}

	@Override
	public void onClick(View v) {
		// Both tabs are reset to black on transparent first, so only the tapped tab ends up
		// highlighted. A tap on search or collect leaves both tabs unhighlighted.
		bt_recommand.setTextColor(getResources().getColor(R.color.black));
		bt_special.setTextColor(getResources().getColor(R.color.black));
		bt_recommand.setBackgroundColor(Color.TRANSPARENT);
		bt_special.setBackgroundColor(Color.TRANSPARENT);
		Intent intent=null;
		// Only the two tab branches commit this transaction; the other branches leave it
		// uncommitted.
		FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
		switch (v.getId()) {
		case R.id.image_collect:
			// The login member is read from the cache at tap time, so a login made elsewhere takes
			// effect on the next tap.
			loginMember=BaseDataCacheManager.getSharedInstance().getCachedObject("KEY_LOGIN_USER", MemberModel.class);
			if (loginMember!=null&&loginMember.memberid>0) {
				startActivity(new Intent(mContext, ChannelCollectorActivity.class));
			}else {
				Intent intent2=new Intent(mContext,LoginActivity.class);
				startActivity(intent2);
			}
			break;
		case R.id.bt_recommand:
			selectedTab = 0;
			fragmentTransaction.show(channelFragmentList.get(0));
			fragmentTransaction.hide(channelFragmentList.get(1));
			fragmentTransaction.commit();
			bt_recommand.setTextColor(getResources().getColor(R.color.blue));
			bt_recommand.setBackgroundResource(R.drawable.circle_blue_bg);
			// Only the recommended tab hides the soft keyboard.
			SXSoftKeyBoardManager.getSharedInstance().hideInputMethodManager(getActivity());
			break;
			
		case R.id.bt_special:
			selectedTab = 1;
			fragmentTransaction.show(channelFragmentList.get(1));
			fragmentTransaction.hide(channelFragmentList.get(0));
			fragmentTransaction.commit();
			bt_special.setTextColor(getResources().getColor(R.color.blue));
			bt_special.setBackgroundResource(R.drawable.circle_blue_bg);
			break;
		case R.id.ibt_search:
			// selectedTab 0 opens channel search and 1 opens special search.
			if (selectedTab == 0) {
				intent = new Intent(mContext, ChannelSearchActivity.class);
				startActivity(intent);
			} else if (selectedTab == 1) {
				intent = new Intent(mContext, SpecialSearchActivity.class);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}
}
