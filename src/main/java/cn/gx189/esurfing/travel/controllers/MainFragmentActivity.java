/*
 * Hosts the app's main tabbed screen: four content fragments sit behind a bottom tab bar whose
 * middle item opens a create menu instead of a fragment. A strip with login and register buttons
 * is shown only while no member is logged in. Broadcasts for login, logout and unread-message
 * changes become handler messages, which update that strip, the selected tab and the badge counts.
 * On start a config request fills the cache with the version-check interval, a grade interval and
 * launch-cover values; a separate version request passes its reply to newVersionNotify.
 */
package cn.gx189.esurfing.travel.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.com.altalix.android.cache.BaseDataCacheManager;
import cn.com.altalix.android.controller.SXBaseFragmentActivity;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.SXStringUtils;
import cn.gx189.esurfing.travel.Application;
import cn.gx189.esurfing.travel.Constants;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.controllers.account.LoginActivity;
import cn.gx189.esurfing.travel.controllers.account.RegisterActivity;
import cn.gx189.esurfing.travel.controllers.channel.ChannelMainFragment;
import cn.gx189.esurfing.travel.controllers.channel.CreateChannelActivity;
import cn.gx189.esurfing.travel.controllers.dynamic.DynamicFragment;
import cn.gx189.esurfing.travel.controllers.member.MemberCenterFragment;
import cn.gx189.esurfing.travel.controllers.talk.CreateTalkGroupActivity;
import cn.gx189.esurfing.travel.controllers.talk.TalkGroupListFragment;
import cn.gx189.esurfing.travel.model.DataBaseCenter;
import cn.gx189.esurfing.travel.requests.commons.CheckVersionRequest;
import cn.gx189.esurfing.travel.requests.commons.ConfigRequest;
import cn.gx189.esurfing.travel.view.BaseTabBarView;
import cn.gx189.esurfing.travel.view.MenuPopupwindow;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class MainFragmentActivity extends SXBaseFragmentActivity implements View.OnClickListener {
    private BaseTabBarView baseTabBarView;
    private List<Fragment> fragmentList;
    private Button registerButton;
    private Button loginButton;
    private LinearLayout ll_login;
    /**
     * Index into fragmentList (0 to 3), not a tab-bar position; getFragmentByItemIndex updates it
     * only when the position maps to a fragment.
     */
    private int selectFragmentIndex;
    private ViewGroup rl_main;
    /**
     * Message codes posted by the broadcast receivers and acted on in handlerHandleMessage.
     */
    private final int MSG_WHAT_LOGIN_SUCCESS = 1;
    private final int MSG_WHAT_LOGOUT_SUCCESS = 2;
    private final int MSG_WHAT_UPDATE_TALK_GROUP = 3;
    /**
     * Tab-bar position of the menu item; it has no fragment, so every tab after it sits one
     * position above its fragment index.
     */
    private final int ACTION_TAB_BAR_INDEX = 2;
    /**
     * Replaced by a new popup each time the menu item is selected; itemsOnClick and the image_menu
     * click dismiss the latest one.
     */
    private MenuPopupwindow menuPopupwindow;

    @Override
    public void onResume() {
        super.onResume();
        Application app = (Application) Application.getSharedInstance();
        // Runs on every return to the foreground, not only on first start.
        app.getOfflineTalkGroupMessage();
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only posts a message; the handler then recounts unread messages and resets the
            // badges.
            mHandler.sendEmptyMessage(MSG_WHAT_UPDATE_TALK_GROUP);
        }

    };

    @Override
    public void onTabBarItemSelected(int itemIndex) {
        // The menu item shows the popup over the whole content root and is not passed to the base
        // class, so the current fragment stays in place.
        if (itemIndex == ACTION_TAB_BAR_INDEX) {
            menuPopupwindow = new MenuPopupwindow(mContext, itemsOnClick);
            menuPopupwindow.showAtLocation(rl_main, Gravity.CENTER, 0, 0);
        } else {
            super.onTabBarItemSelected(itemIndex);
        }

    }

    @Override
    protected void initApplicationView() {

        setContentView(R.layout.activity_fragment_tab_bar);

        baseTabBarView = (BaseTabBarView) findViewById(R.id.btbv_tab_bottom_bar);

        // The window's content root, used only as the popup's anchor.
        rl_main = (ViewGroup) findViewById(android.R.id.content);
        registerButton = (Button) findViewById(R.id.register);
        loginButton = (Button) findViewById(R.id.login);
        ll_login = (LinearLayout) findViewById(R.id.ll_login);

        // Tab selections come back to this activity through onTabBarItemSelected and
        // getFragmentByItemIndex.
        baseTabBarView.tabBarViewListener = this;

        // init fragment list
        fragmentList = new ArrayList<Fragment>();
        // Fragments the manager restored after this screen was recreated give way to the new ones.
        FragmentTransaction restored = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            restored.remove(fragment);
        }
        // Allowing state loss keeps this commit from throwing if the activity state has already
        // been saved.
        restored.commitAllowingStateLoss();

        ChannelMainFragment channelMainFragment = new ChannelMainFragment();
        DynamicFragment dynamicFragment = new DynamicFragment();
        TalkGroupListFragment talkGroupListFragment = new TalkGroupListFragment();
        MemberCenterFragment memberCenterFragment = new MemberCenterFragment();

        // Insertion order fixes the fragment indexes: 0 channels, 1 dynamic, 2 talk groups, 3
        // member center, shown at tab positions 0, 1, 3 and 4.
        fragmentList.add(channelMainFragment);
        fragmentList.add(dynamicFragment);
        fragmentList.add(talkGroupListFragment);
        fragmentList.add(memberCenterFragment);

        this.selectFragmentIndex = 0;
        // Turns the fragment index into a tab position by skipping the menu item, e.g. fragment 2
        // becomes tab 3; index 0 stays 0.
        int bottomSelectTab = selectFragmentIndex >= 2 ? selectFragmentIndex + 1 : selectFragmentIndex;
        baseTabBarView.selectTabItem(bottomSelectTab);

        // config app
        String interval = BaseDataCacheManager.getSharedInstance().getCachedString("KEY_CHECK_VERSION_INTERVAL",
                SXStringUtils.toString((long) 6 * 60 * 60));
        // With nothing cached the default is 6*60*60 = 21600; the value is kept as a string and
        // parsed back to a long.
        checkVersionInterval = SXStringUtils.toLong(interval);

        ConfigRequest request = new ConfigRequest();
        // The reply arrives in requestDidFinished, which stores the returned intervals and
        // launch-cover data.
        request.setupWithListener(this).execute();
    }

    @Override
    protected void setupApplicationSkin() {
        this.showOrHideTabBarView(false);
    }

    @Override
    protected void initApplicationData() {
        Application app = (Application) Application.getSharedInstance();
        // A member counts as logged in only when one is set and its memberid is positive; only
        // then is the strip hidden and loginApp called.
        if (app.loginMember != null && app.loginMember.memberid > 0) {
            ll_login.setVisibility(View.GONE);
            app.loginApp();
        } else {
            ll_login.setVisibility(View.VISIBLE);
        }
        // Badges are set for a logged-in member only; otherwise this call changes nothing.
        this.updateApplicationIconBadgeNumber();
    }

    @Override
    public void checkVersion() {
        CheckVersionRequest request = new CheckVersionRequest();
        // The reply is handled in requestDidFinished, which passes a non-null JSON object on to
        // newVersionNotify.
        request.setupWithListener(this).execute();
    }

    @Override
    protected void initApplicationListenner() {

        registerButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        // The login and logout receivers are anonymous and only post handler messages.
        registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                mHandler.sendEmptyMessage(MSG_WHAT_LOGIN_SUCCESS);
            }
        }, new IntentFilter("NOTIFICATION_LOGIN_SUCCESS"));

        registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                mHandler.sendEmptyMessage(MSG_WHAT_LOGOUT_SUCCESS);
            }
        }, new IntentFilter("NOTIFICATION_LOGOUT_SUCCESS"));
        // Registered through mContext using the updateReceiver field, unlike the two anonymous
        // receivers above.
        mContext.registerReceiver(updateReceiver, new IntentFilter("NOTIFICATION_UNREAD_MESSAGE_CHANGE"));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * tabIndex is a tab-bar position, so the menu item is counted (talk groups are at 3).
     */
    public void setBadgeValu(int badgeValue, int tabIndex) {
        baseTabBarView.setBadgeValue(badgeValue, tabIndex);
    }

    @Override
    protected void handlerHandleMessage(Message msg) {
        super.handlerHandleMessage(msg);
        switch (msg.what) {

        case MSG_WHAT_LOGIN_SUCCESS:
            ll_login.setVisibility(View.GONE);
            // Both calls are needed: the first switches the content, the second moves the tab
            // bar's highlight to the first tab.
            onTabBarItemSelected(0);
            baseTabBarView.selectTabItem(0);
            break;
        case MSG_WHAT_LOGOUT_SUCCESS:
            ll_login.setVisibility(View.VISIBLE);
            onTabBarItemSelected(0);
            baseTabBarView.selectTabItem(0);
            break;
        case MSG_WHAT_UPDATE_TALK_GROUP:
            this.updateApplicationIconBadgeNumber();
            break;
        }
    }

    @Override
    public void requestDidFinished(SXBaseDataRequest request, SXRequestResult requestResult) {
        super.requestDidFinished(request, requestResult);

        if (request instanceof ConfigRequest) {
            if (request.isResponseSuccess()) {
                // Each optional key is checked for a JSON null before its string value is cached.
                JsonObject jsonObject = (JsonObject) requestResult.responseData;

                if (!jsonObject.get("checkversioninterval").isJsonNull()) {
                    BaseDataCacheManager.getSharedInstance().addString("KEY_CHECK_VERSION_INTERVAL",
                            jsonObject.get("checkversioninterval").getAsString());

                    // Re-read from the cache right after storing so the field matches what is
                    // cached.
                    checkVersionInterval = SXStringUtils.toInt(BaseDataCacheManager.getSharedInstance()
                            .getCachedString("KEY_CHECK_VERSION_INTERVAL"));
                }
                if (!jsonObject.get("checkgradeappinterval").isJsonNull()) {
                    BaseDataCacheManager.getSharedInstance().addString("KEY_CHECK_GRADE_INTERVAL",
                            jsonObject.get("checkgradeappinterval").getAsString());
                }

                if (!jsonObject.get("launch").isJsonNull()) {
                    // The three launch-cover values are cached together from the nested launch
                    // object.
                    JsonObject launchObject = jsonObject.getAsJsonObject("launch");
                    BaseDataCacheManager.getSharedInstance().addString("KEY_LAUNCH_COVER",
                            launchObject.get("launchcover").getAsString());
                    BaseDataCacheManager.getSharedInstance().addString("KEY_LAUNCH_COVER_DISPLAY_TIME",
                            launchObject.get("launchcoverdisplaytime").getAsString());
                    BaseDataCacheManager.getSharedInstance().addString("KEY_LAUNCH_COVER_LINK",
                            launchObject.get("launchcoverlink").getAsString());
                }

            }
        } else if (request instanceof CheckVersionRequest) {
            if (request.isResponseSuccess()) {
                JsonElement je = (JsonElement) requestResult.responseData;
                // A successful reply without data brings no new-version notice.
                if (je != null) {
                    JsonObject jo = je.getAsJsonObject();
                    this.newVersionNotify(jo);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.register:
            // Login and register open their own screens; a later login broadcast hides the strip.
            startActivity(new Intent(MainFragmentActivity.this, RegisterActivity.class));
            break;
        case R.id.login:
            startActivity(new Intent(MainFragmentActivity.this, LoginActivity.class));
            break;
        case R.id.image_menu:
            // menuPopupwindow is only assigned when the action tab is selected, so this assumes the
            // popup was shown first.
            menuPopupwindow.dismiss();
            break;
        }
    }

    @Override
    protected Fragment getFragmentByItemIndex(int itemIndex) {
        // Maps a tab position to a fragment, e.g. tab 4 becomes index 3 (member center); tab 2, or
        // a position past the list such as 5 (index 4), gives null.
        if (itemIndex == ACTION_TAB_BAR_INDEX) {
            return null;
        }
        if (itemIndex > ACTION_TAB_BAR_INDEX) {
            itemIndex -= 1;
        }

        if (itemIndex >= fragmentList.size()) {
            return null;
        }
        selectFragmentIndex = itemIndex;
        return fragmentList.get(selectFragmentIndex);
    }

    public void updateApplicationIconBadgeNumber() {
        Application app = (Application) Application.getSharedInstance();
        // Badges change only for a logged-in member whose notify setting is non-zero.
        if (app.loginMember != null) {
            if (app.loginMember.getNotify() != 0) {
                int allCount = DataBaseCenter.getSharedInstance().talkGroupMessageMgr.getMemberTalkGroupUnReadMessageCount(app.loginMember.memberid);
                int assistantCount = DataBaseCenter.getSharedInstance().talkGroupMessageMgr.getTalkGroupUnReadMessageCount(Constants.ASSISTAN_ID, false);
                // The assistant's unread count is taken from the member total and clamped at zero,
                // e.g. total 5 and assistant 7 give -2, shown as 0.
                int talkGroupCount = allCount - assistantCount;
                talkGroupCount = talkGroupCount > 0 ? talkGroupCount : 0;
                // The assistant count goes on tab 1, the remaining talk-group count on tab 3.
                this.setBadgeValu(assistantCount, 1);
                this.setBadgeValu(talkGroupCount, 3);
            }
        }
    }   

    /**
     * Handles clicks inside the popup: it always closes it first, then opens the create-channel or
     * create-talk-group screen for the matching item.
     */
    private android.view.View.OnClickListener itemsOnClick = new View.OnClickListener() {

        public void onClick(View v) {

            menuPopupwindow.dismiss();
            switch (v.getId()) {
            case R.id.ll_create_channel:

                startActivity(new Intent(mContext, CreateChannelActivity.class));
                break;
            case R.id.ll_make_session:
                startActivity(new Intent(mContext, CreateTalkGroupActivity.class));
                break;
            }

        }

    };

}
