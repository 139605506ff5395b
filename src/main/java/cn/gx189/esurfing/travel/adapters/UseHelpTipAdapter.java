/*
 * Feeds a ViewPager one ImageView per drawable id in images, stretched to fill the page, built
 * when the pager asks for a page and removed when it drops it. Every page forwards taps to the
 * same listener, which is not told which page was tapped.
 */
package cn.gx189.esurfing.travel.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Pages of the help tips, one image each; a tap on a page calls itemOnClick.
 */
public class UseHelpTipAdapter extends PagerAdapter {

	public interface UseHelpTipClickListener {
		void itemOnClick();
	}

	private Context mContext;
	private UseHelpTipClickListener listener;
	private int[] images;

	public UseHelpTipAdapter(Context context, UseHelpTipClickListener listener, int[] images) {
		this.mContext = context;
		this.listener = listener;
		this.images = images;
	}

	@Override
	public int getCount() {
		return images.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page's key object is the ImageView itself, because instantiateItem returns it.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(mContext);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setImageResource(images[position]);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.itemOnClick();
			}
		});
		container.addView(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the view that instantiateItem added; without this the container would keep pages
		// the pager has dropped.
		container.removeView((View) object);
	}
}
