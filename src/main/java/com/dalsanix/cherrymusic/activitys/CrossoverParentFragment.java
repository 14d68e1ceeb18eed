/*
 * Hosts three crossover lists in a ViewPager under tabs and relays between them and the outside.
 * Clicks on the bar's more and create buttons go to whichever page is current, found through the
 * adapter's position-to-fragment map. Every activity result this fragment receives is passed to
 * all of its child fragments. The root view is inflated once and reused, so the pager and adapter
 * survive view re-creation.
 */
package com.dalsanix.cherrymusic.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.utils.SettingUtil;

/**
 * HomeActivity's crossover page: a bar with the more and create buttons over three lists, the hot
 * crossovers with their topics, the user's own (drafts first) and the favourites. The bar's
 * buttons are handled by the list shown. The lists start their editors through this parent
 * (CrossoverHomeFragment.edit), so their results are handed back to the lists.
 */
public class CrossoverParentFragment extends BaseFragment implements View.OnClickListener {

    private View rootView;
    private ViewPager viewPager;
    private PageAdapter adapter;

    public static CrossoverParentFragment newInstance() {
        return new CrossoverParentFragment();
    }

    @Override
    String classNameString() {
        return "CrossoverParentFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates and wires the views. Later calls return the same tree, so
        // the adapter keeps the uid read from SettingUtil at that first inflation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_crossover_parent, container, false);
            viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
            // The pages live in the child fragment manager, so they belong to this fragment. That
            // is also where onActivityResult finds them.
            adapter = new PageAdapter(getChildFragmentManager(), new String[]{getString(R.string.co_more_hot),
                    getString(R.string.co_mine), getString(R.string.co_fav)}, SettingUtil.getUid(getApp()));
            viewPager.setAdapter(adapter);
            ((TabLayout) rootView.findViewById(R.id.tab_layout)).setupWithViewPager(viewPager);
            rootView.findViewById(R.id.btn_more).setOnClickListener(this);
            rootView.findViewById(R.id.btn_create).setOnClickListener(this);
        }
        // The cached view may still sit in its old container.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // The current page may not be in the map yet, or may not implement OnClickListener. In
        // either case the click is dropped.
        Fragment page = adapter.getPage(viewPager.getCurrentItem());
        if (page instanceof View.OnClickListener) {
            ((View.OnClickListener) page).onClick(v);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every child gets the result, not only the one that started the request, so each page
        // must check the request code itself. Null entries in the list are skipped.
        for (Fragment page : getChildFragmentManager().getFragments()) {
            if (page != null) {
                page.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private static class PageAdapter extends FragmentPagerAdapter {

        /**
         * Maps each position to the fragment that instantiateItem returned, which is the one the
         * pager actually shows. getItem alone would not give it, because a restored fragment is
         * reused without getItem being called.
         */
        private final SparseArray<Fragment> pages = new SparseArray<>();
        private final String[] titles;
        private final String uid;

        private PageAdapter(FragmentManager fm, String[] titles, String uid) {
            super(fm);
            this.titles = titles;
            this.uid = uid;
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
         * The order must match the titles. Without a login the user's list has no uid until
         * ACTION_LOGIN gives it one.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return CrossoverHomeFragment.newHotInstance();
                case 1:
                    return CrossoverHomeFragment.newUserInstance(uid);
                default:
                    return MyFavCrossoverFragment.newInstance();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            pages.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the entry keeps getPage from returning a fragment the pager has already
            // detached.
            pages.remove(position);
            super.destroyItem(container, position, object);
        }

        private Fragment getPage(int position) {
            return pages.get(position);
        }
    }
}
