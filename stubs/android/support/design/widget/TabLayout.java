// Stand-in for android.support.design.widget.TabLayout (Android design support library).
package android.support.design.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;

/**
 * A row of tabs, one per page of a ViewPager, titled with the adapter's page titles. The tabs
 * share the width equally and scroll sideways when they don't fit. Clicking a tab shows its page;
 * the selected tab's title and the line under it are drawn in the theme's accent colour, and the
 * line follows the pager while it scrolls.
 */
public class TabLayout extends HorizontalScrollView {
    private final LinearLayout mTabStrip;
    private final Paint mIndicatorPaint = new Paint();
    private final int mIndicatorHeight;
    private final int mSelectedColor;
    private final int mNormalColor;
    private ViewPager mViewPager;
    private int mScrollPosition;
    private float mScrollOffset;

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        setWillNotDraw(false);

        mTabStrip = new LinearLayout(context);
        mTabStrip.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        TypedArray a = context.obtainStyledAttributes(new int[] {
                android.R.attr.colorAccent, android.R.attr.textColorSecondary});
        mSelectedColor = a.getColor(0, 0xFF000000);
        mNormalColor = a.getColor(1, 0xFF808080);
        a.recycle();
        mIndicatorPaint.setColor(mSelectedColor);
        mIndicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                getResources().getDisplayMetrics());
    }

    /**
     * Makes one tab per page of the pager's adapter and keeps the tabs in step with the pager. The
     * adapter must be set first. The app's own page change listener stays in place: the tabs
     * follow the pager through its internal listener, the hook the support library's own
     * PagerTitleStrip uses.
     */
    public void setupWithViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        viewPager.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                populateTabs();
            }
        });
        try {
            Method method = ViewPager.class.getDeclaredMethod("setInternalPageChangeListener",
                    ViewPager.OnPageChangeListener.class);
            method.setAccessible(true);
            method.invoke(viewPager, new PageListener());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        populateTabs();
    }

    private void populateTabs() {
        mTabStrip.removeAllViews();
        PagerAdapter adapter = mViewPager.getAdapter();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setAllCaps(true);
            tab.setSingleLine(true);
            tab.setPadding(padding, 0, padding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        mScrollPosition = mViewPager.getCurrentItem();
        mScrollOffset = 0;
        selectTab(mScrollPosition);
    }

    private void selectTab(int position) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            ((TextView) mTabStrip.getChildAt(i)).setTextColor(i == position ? mSelectedColor : mNormalColor);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View tab = mTabStrip.getChildAt(mScrollPosition);
        if (tab != null) {
            float left = tab.getLeft();
            float right = tab.getRight();
            View next = mTabStrip.getChildAt(mScrollPosition + 1);
            if (next != null && mScrollOffset > 0) {
                left += (next.getLeft() - left) * mScrollOffset;
                right += (next.getRight() - right) * mScrollOffset;
            }
            canvas.drawRect(left, getHeight() - mIndicatorHeight, right, getHeight(), mIndicatorPaint);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mScrollPosition = position;
            mScrollOffset = positionOffset;
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            mScrollPosition = position;
            mScrollOffset = 0;
            selectTab(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
