/*
 * Shows a swipeable pager of four help-tip images with a row of dot indicators below it. The dot
 * for the selected page is white and the others are black. dotViewsList is shared between
 * initApplicationData and the page listener, and its indexes match page positions. When the
 * adapter reports a tap, the screen stores a "seen" marker in the shared cache and closes, then
 * opens the main screen unless the launching intent carries a nonzero "from" extra.
 */
package cn.gx189.esurfing.travel.controllers.common;

import android.content.Intent;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.altalix.android.cache.BaseDataCacheManager;
import cn.com.altalix.android.controller.SXBaseActivity;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.adapters.UseHelpTipAdapter;
import cn.gx189.esurfing.travel.controllers.MainFragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class UseHelpTipActivity extends SXBaseActivity implements
		UseHelpTipAdapter.UseHelpTipClickListener {
	private ViewPager viewPager;
	private LinearLayout dotLayout;

	/**
	 * The length of this array sets both the number of pages and the number of dots.
	 */
	private int[] imageAdress;
	private UseHelpTipAdapter adapter;
	private List<View> dotViewsList;
	/**
	 * This is the index of the page last reported by onPageSelected, starting at 0.
	 */
	private int current = 0;

	@Override
	protected void initApplicationView() {

		setContentView(R.layout.activity_use_help_tip);
		viewPager = (ViewPager) findViewById(R.id.view_vp_use_help_tip);
		dotLayout = (LinearLayout) findViewById(R.id.dotLayout);
	}

	@Override
	protected void setupApplicationSkin() {

	}

	@Override
	protected void initApplicationData() {
		// This relies on viewPager and dotLayout having already been looked up in
		// initApplicationView.
		imageAdress = new int[] { R.drawable.tips_1, R.drawable.tips_2,
				R.drawable.tips_3, R.drawable.tips_4 };
		dotViewsList = new ArrayList<View>();
		adapter = new UseHelpTipAdapter(this, this, imageAdress);
		viewPager.setAdapter(adapter);

		// Removes any old dots, so a repeat call leaves exactly one dot per image.
		dotLayout.removeAllViews();
		for (int i = 0; i < imageAdress.length; i++) {
			ImageView imageView = new ImageView(mContext);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			// LayoutParams margins are in pixels, not dp.
			params.leftMargin = 4;
			params.rightMargin = 4;
			dotViewsList.add(imageView);
			dotLayout.addView(imageView, params);
		}

		// The pager starts on page 0, so dot 0 starts white.
		for (int i = 0; i < dotViewsList.size(); i++) {
			if (i == 0) {
				dotViewsList.get(0).setBackgroundResource(R.drawable.dot_white);
			} else {
				dotViewsList.get(i).setBackgroundResource(R.drawable.dot_black);
			}
		}

	}

	@Override
	protected void initApplicationListenner() {
		viewPager.setOnPageChangeListener(new MyPageChangeListener());
	}

	@Override
	protected void handlerHandleMessage(Message msg) {

	}

	@Override
	public void itemOnClick() {

		// The marker is written before finish, so it is stored even though the screen then closes.
		BaseDataCacheManager.getSharedInstance().addString(
				"KEY_USE_HELP_TIP", "1");
		finish();

		// A missing "from" extra counts as 0 and leads to the main screen. Any nonzero value only
		// closes this screen.
		if (getIntent().getIntExtra("from", 0) == 0) {
			Intent intent = new Intent(getApplicationContext(),
					MainFragmentActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
		}

	}

	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
			switch (state) {
			default:
				break;
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			// For example, position 2 turns dot 2 white and dots 0, 1 and 3 black.
			current = position;
			for (int i = 0; i < dotViewsList.size(); i++) {
				if (i == position) {
					dotViewsList.get(position).setBackgroundResource(
							R.drawable.dot_white);
				} else {
					dotViewsList.get(i)
							.setBackgroundResource(R.drawable.dot_black);
				}
			}

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
