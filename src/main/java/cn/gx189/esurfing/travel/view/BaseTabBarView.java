/*
 * Tab bar whose item images come from a fixed list of five drawable selectors, looked up by item
 * index. The overridden size hooks make item 2 size to its own width with weight 0, while every
 * other item gets width 0 and weight 1, so they share the remaining row space equally around it.
 * Heights and top offsets are always 0.
 */
package cn.gx189.esurfing.travel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import cn.com.altalix.android.view.tabbar.SXBaseTabBarView;
import cn.gx189.esurfing.travel.R;

import java.util.ArrayList;
import java.util.List;

public class BaseTabBarView extends SXBaseTabBarView {

	/**
	 * Filled once in the static block; list position is the tab index, so the order of the add
	 * calls is the order of the tabs.
	 */
	private static List<Integer> itemImagesResource = new ArrayList<Integer>();

	static {
		itemImagesResource.add(R.drawable.session_normal_selector);
		itemImagesResource.add(R.drawable.dynamic_normal_selector);
		itemImagesResource.add(R.drawable.action_normal_selector);
		itemImagesResource.add(R.drawable.chat_normal_selector);
		itemImagesResource.add(R.drawable.my_normal_selector);
	}

	public BaseTabBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int getImageResourceByIndex(int itemIndex) {
		// Only indices 0 to 4 exist; any other index makes List.get throw
		// IndexOutOfBoundsException.
		return itemImagesResource.get(itemIndex);
	}

	@Override
	protected int getImageWidthByIndex(int itemIndex) {
		// Index 2 keeps its natural width and, with weight 0 below, takes no share of extra space;
		// the others use width 0 so their weight of 1 splits what is left.
		if (itemIndex == 2) {
			return ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		return 0;
	}

	@Override
	protected int getImageHeightByIndex(int itemIndex) {
		return 0;
	}

	@Override
	protected float getImageWeightByIndex(int itemIndex) {
		if (itemIndex == 2) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	protected int getImageTopByIndex(int itemIndex) {
		return 0;
	}

}
