/*
 * Serves a fixed list of prepared views to a ViewPager, one per page: a page's view is added to
 * the pager's container when needed and removed when it leaves, and that view is also the page's
 * key object.
 */
package cn.gx189.esurfing.travel.adapters.talk;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages of a ViewPager, one given view per page.
 */
public class TalkGroupViewPagerAdapter extends PagerAdapter {

	private List<View> mListViews;

	public TalkGroupViewPagerAdapter(List<View> mListViews) {
		this.mListViews = mListViews;
	}

	@Override
	public int getCount() {
		return mListViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity match works because instantiateItem returns the page's view itself.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mListViews.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes by position; this is the same view instantiateItem added for that position.
		container.removeView(mListViews.get(position));
	}
}
