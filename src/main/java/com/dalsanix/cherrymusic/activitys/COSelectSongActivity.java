package com.dalsanix.cherrymusic.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.listener.onSongSelectListener;
import com.dalsanix.cherrymusic.activitys.transformer.ZoomOutPageTransformer;
import com.dalsanix.cherrymusic.models.Song;

import java.util.ArrayList;

public class COSelectSongActivity extends BaseActivity implements View.OnClickListener, onSongSelectListener {

    private ViewPager viewPager;

    private Song selectSong;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_select);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        initViewPager();
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
    }

    private final ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // An offset of 0 means the pager has settled on a page. Only that page's fragment is
            // marked selected and the others are cleared; pages not yet created are null and fail
            // the instanceof check.
            if (positionOffset == 0) {
                int size = viewPager.getAdapter().getCount();
                for (int i = 0; i < size; i++) {
                    Fragment fragment = ((FragmentAdapter) viewPager.getAdapter()).getRegisteredFragment(i);
                    if (fragment instanceof BasePageFragment) {
                        if (i == position) {
                            ((BasePageFragment) fragment)
                                    .setSelected(true);
                        } else {
                            ((BasePageFragment) fragment)
                                    .setSelected(false);
                        }
                    }
                }
            }

        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    @SuppressWarnings("deprecation")
    private void initViewPager() {
        // The number of titles sets the page count, so getItem must handle positions 0 to 2.
        ArrayList<String> titleArrayList = new ArrayList<>();
        titleArrayList.add(getString(R.string.select_suggestion));
        titleArrayList.add(getString(R.string.select_local_song));
        titleArrayList.add(getString(R.string.select_like_song));
        FragmentAdapter mAdapter = new FragmentAdapter(getSupportFragmentManager(), titleArrayList);
        viewPager.setAdapter(mAdapter);
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        viewPager.setCurrentItem(0);
        viewPager.setOnPageChangeListener(pagerListener);
    }

    @Override
    String classNameString() {
        return "COSelectSongActivity";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_ok:
                onDoneClicked();
                break;
            default:
                break;
        }

    }

    private void onDoneClicked() {
        // With no choice made, the activity finishes without setting a result, so the caller
        // receives RESULT_CANCELED.
        if (selectSong != null)
            setResult(RESULT_OK, new Intent().putExtra("song", selectSong));
        finish();
    }

    @Override
    public void onSongClicked(Song song) {
        if (song != null) {
            if (song.isCopyright()) {
                // Clicking the song that is already chosen leaves it chosen; a click never clears
                // the choice.
                if (!containSong(song))
                    selectSong = song;
            } else {
                Toast.makeText(this, R.string.has_not_copyright,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean containSong(Song song) {
        boolean contain = false;
        // Songs match by music id, so the same song reached from another tab counts as the chosen
        // one.
        if (song != null && selectSong != null) {
            String song_id = song.getMusic_id();
            contain = song_id.equals(selectSong.getMusic_id());
        }
        return contain;
    }

    public static class FragmentAdapter extends FragmentPagerAdapter {

        private ArrayList<String> titleArrayList;

        public FragmentAdapter(FragmentManager fm, ArrayList<String> titleArrayList) {
            super(fm);
            this.titleArrayList = titleArrayList;
        }

        @Override
        public int getCount() {
            return titleArrayList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titleArrayList.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            // A position outside 0 to 2 returns null.
            BaseFragment fragment = null;
            switch (position) {
                case 0:
                    fragment = CORecommendFragment.newInstance();
                    break;
                case 1:
                    fragment = SongSelectFragment.newInstance(SongSelectFragment.TYPE_MY_LIKE);
                    break;
                case 2:
                    fragment = SongSelectFragment.newInstance(SongSelectFragment.TYPE_DOWNLOAD);
                    break;
            }
            return fragment;
        }

        /**
         * Maps each page position to its live fragment, filled in instantiateItem and removed in
         * destroyItem, so the page listener can reach the fragments.
         */
        final SparseArray<Fragment> registeredFragments = new SparseArray<>();

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super may hand back a fragment already held by the FragmentManager without calling
            // getItem. Recording it here covers both that case and newly created ones.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }
}
