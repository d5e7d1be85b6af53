package solredor.MobileVoip.ui.fragments.tabcontrol;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tab strip above a ViewPager: one title per page, taken from the adapter's page titles. Tapping a
 * title shows that page, and the title of the shown page is highlighted. Page changes are passed on
 * to the listener set with setOnPageChangeListener.
 */
public class SlidingTabLayout extends HorizontalScrollView {
	private final LinearLayout mTabStrip;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mPageChangeListener;

	/**
	 * All pager callbacks are forwarded to the outside listener. onPageSelected moves the
	 * highlight first.
	 */
	private final ViewPager.OnPageChangeListener mPagerListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (mPageChangeListener != null) {
				mPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			selectTab(position);

			if (mPageChangeListener != null) {
				mPageChangeListener.onPageSelected(position);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (mPageChangeListener != null) {
				mPageChangeListener.onPageScrollStateChanged(state);
			}
		}
	};

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		setHorizontalScrollBarEnabled(false);
		// This lets the strip stretch to the full width when the titles fit.
		setFillViewport(true);

		mTabStrip = new LinearLayout(context);
		mTabStrip.setOrientation(LinearLayout.HORIZONTAL);
		addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mPageChangeListener = listener;
	}

	/**
	 * Builds the titles from the pager's adapter; called again after pages were added or removed.
	 */
	public void setViewPager(ViewPager viewPager) {
		if (mViewPager != null) {
			// The old pager stops driving this strip. It also keeps repeated calls with the same
			// pager from adding the listener twice.
			mViewPager.removeOnPageChangeListener(mPagerListener);
		}

		mTabStrip.removeAllViews();
		mViewPager = viewPager;

		// A null pager or adapter leaves an empty strip.
		if (viewPager != null && viewPager.getAdapter() != null) {
			viewPager.addOnPageChangeListener(mPagerListener);

			PagerAdapter adapter = viewPager.getAdapter();
			// 12 dp in pixels, for example 36 px at density 3.0.
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());

			for (int i = 0; i < adapter.getCount(); i++) {
				final int position = i;
				TextView tab = new TextView(getContext());

				tab.setText(adapter.getPageTitle(i));
				tab.setGravity(Gravity.CENTER);
				tab.setAllCaps(true);
				tab.setTextColor(Color.WHITE);
				tab.setPadding(padding, padding, padding, padding);
				tab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mViewPager.setCurrentItem(position);
					}
				});

				// A width of 0 with weight 1 gives every tab an equal share of the strip.
				mTabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
			}

			// Adding the listener reports no selection for the page already shown, so it is
			// highlighted here.
			selectTab(viewPager.getCurrentItem());
		}
	}

	private void selectTab(int position) {
		for (int i = 0; i < mTabStrip.getChildCount(); i++) {
			View tab = mTabStrip.getChildAt(i);

			tab.setSelected(i == position);
			// Unselected titles are drawn at 60% opacity.
			tab.setAlpha(i == position ? 1f : 0.6f);
		}

		View selected = mTabStrip.getChildAt(position);
		// An index outside the strip yields no child, and then nothing scrolls.
		if (selected != null) {
			smoothScrollTo(selected.getLeft(), 0);
		}
	}
}
