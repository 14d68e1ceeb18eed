/*
 * Builds a two-tab pager. The adapter takes the tab titles as an array, TabLayout reads them
 * through getPageTitle, and getItem creates the hot or the new CrossoverHomeFragment for each
 * position. The back button finishes the activity.
 */
package com.dalsanix.cherrymusic.activitys;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dalsanix.cherrymusic.R;

/**
 * More crossovers: two pages, the hot list and the newest list.
 */
public class COMoreActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_co_more);

        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        // The title array both sets the page count and labels the tabs, so adding a page needs a
        // title here and a matching branch in getItem.
        viewPager.setAdapter(new FragmentAdapter(getSupportFragmentManager(),
                new String[]{getString(R.string.co_more_hot), getString(R.string.co_more_new)}));
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        findViewById(R.id.btn_back).setOnClickListener(this);
    }

    @Override
    String classNameString() {
        return "COMoreActivity";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }

    /**
     * A FragmentPagerAdapter keeps created fragments in the FragmentManager and calls getItem only
     * for positions it has not built yet, so getItem must return a new instance each time.
     */
    private static class FragmentAdapter extends FragmentPagerAdapter {

        private final String[] titles;

        private FragmentAdapter(FragmentManager fm, String[] titles) {
            super(fm);
            this.titles = titles;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        /**
         * The order must match the titles: hot first, then new.
         */
        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 yields the newest list, so a third title would show a
            // second newest list.
            return position == 0 ? CrossoverHomeFragment.newHotInstance()
                    : CrossoverHomeFragment.newNewInstance();
        }
    }
}
