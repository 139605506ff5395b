// Stand-in for Android-PullToRefresh's PullToRefreshBase (com.handmark.pulltorefresh.library),
// a library no registry serves: a small working replacement with the members the app calls.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.LinearLayout;

/**
 * Wraps a list view. Dragging the list down past its top (or up past its bottom), as the mode
 * allows, and letting go calls the refresh listener; onRefreshComplete ends the refresh.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * Unlike the library's Mode, this enum has no MANUAL_REFRESH_ONLY value.
	 */
	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

		boolean permitsPullFromStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean permitsPullFromEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T mRefreshableView;
	private Mode mMode = Mode.PULL_FROM_START;
	private Mode mCurrentMode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> mOnRefreshListener;
	private OnRefreshListener2<T> mOnRefreshListener2;
	private boolean mRefreshing;

	private final int mTouchSlop;
	private float mInitialY;
	private boolean mBeingDragged;
	private Mode mPullDirection;

	/**
	 * Unlike the library, which takes the mode from the layout's ptrMode attribute, this stub
	 * reads no PullToRefresh attributes, so only setMode changes the mode.
	 */
	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setMode(Mode mode) {
		mMode = mode;
		mCurrentMode = mode != Mode.BOTH ? mode : Mode.PULL_FROM_START;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
		mOnRefreshListener2 = null;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener2 = listener;
		mOnRefreshListener = null;
	}

	public final boolean isRefreshing() {
		return mRefreshing;
	}

	/**
	 * Starts a refresh from code, in the direction of the last pull; before any pull, from the
	 * start (from the end in PULL_FROM_END mode).
	 */
	public final void setRefreshing() {
		if (!mRefreshing) {
			startRefreshing(mCurrentMode);
		}
	}

	public final void onRefreshComplete() {
		mRefreshing = false;
		mRefreshableView.setTranslationY(0);
	}

	/**
	 * Unlike the library, no header or footer with a label and spinner appears while refreshing;
	 * this only calls the listener.
	 */
	private void startRefreshing(Mode direction) {
		mRefreshing = true;
		mCurrentMode = direction;
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		} else if (mOnRefreshListener2 != null) {
			if (direction == Mode.PULL_FROM_START) {
				mOnRefreshListener2.onPullDownToRefresh(this);
			} else if (direction == Mode.PULL_FROM_END) {
				mOnRefreshListener2.onPullUpToRefresh(this);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (mRefreshing || !(mMode.permitsPullFromStart() || mMode.permitsPullFromEnd())) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = event.getY();
			mBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - mInitialY;
			if (dy > mTouchSlop && mMode.permitsPullFromStart() && isReadyForPullStart()) {
				mPullDirection = Mode.PULL_FROM_START;
				mBeingDragged = true;
			} else if (dy < -mTouchSlop && mMode.permitsPullFromEnd() && isReadyForPullEnd()) {
				mPullDirection = Mode.PULL_FROM_END;
				mBeingDragged = true;
			}
			break;
		default:
			break;
		}
		return mBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mBeingDragged) {
			return false;
		}
		float dy = event.getY() - mInitialY;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// The list follows the finger at half speed, only in the direction of the pull.
			mRefreshableView.setTranslationY(mPullDirection == Mode.PULL_FROM_START ? Math.max(0, dy / 2)
					: Math.min(0, dy / 2));
			return true;
		case MotionEvent.ACTION_UP:
			mBeingDragged = false;
			mRefreshableView.setTranslationY(0);
			// A pull counts once it goes past an eighth of the view's height.
			if (Math.abs(dy) / 2 > Math.max(mTouchSlop, getHeight() / 8)
					&& (mPullDirection == Mode.PULL_FROM_START ? dy > 0 : dy < 0)) {
				startRefreshing(mPullDirection);
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			mBeingDragged = false;
			mRefreshableView.setTranslationY(0);
			return true;
		default:
			return true;
		}
	}

	private boolean isReadyForPullStart() {
		AbsListView list = (AbsListView) mRefreshableView;
		Adapter adapter = list.getAdapter();
		if (adapter == null || adapter.isEmpty() || list.getChildCount() == 0) {
			return true;
		}
		return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
	}

	private boolean isReadyForPullEnd() {
		AbsListView list = (AbsListView) mRefreshableView;
		Adapter adapter = list.getAdapter();
		if (adapter == null || adapter.isEmpty() || list.getChildCount() == 0) {
			return true;
		}
		View last = list.getChildAt(list.getChildCount() - 1);
		return list.getLastVisiblePosition() >= adapter.getCount() - 1
				&& last.getBottom() <= list.getHeight() - list.getPaddingBottom();
	}
}
