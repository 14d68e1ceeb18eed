/*
 * Lets the user pick songs from two tabbed pages, one built with TYPE_MY_LIKE and one with
 * TYPE_DOWNLOAD, each a SongSelectFragment. Taps reach onSongClicked, which toggles the song by
 * music id in selectSongList. The list starts as a copy of the SoulmateManager's song list, and
 * the "max" extra caps its size. OK returns the list as "songs" with RESULT_OK when it is
 * non-empty.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.listener.onSongSelectListener;
import com.dalsanix.cherrymusic.activitys.transformer.ZoomOutPageTransformer;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.soulmate.SoulmateManager;

import java.util.ArrayList;

public class SongSelectActivity extends BaseActivity implements View.OnClickListener,onSongSelectListener {

    /**
     * Page count comes from the titles list, but getItem maps only positions 0 and 1 and returns
     * null for others. registeredFragments tracks live pages via instantiateItem and destroyItem,
     * which also covers fragments the FragmentManager restores without calling getItem.
     */
    public static class FragmentAdapter extends FragmentPagerAdapter {

        private ArrayList<String> titleArrayList;

        public FragmentAdapter(FragmentManager fm,ArrayList<String> titleArrayList) {
            super(fm);
            this.titleArrayList=titleArrayList;
        }
        @Override
        public int getCount() {
            return titleArrayList.size();
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0: fragment = SongSelectFragment.newInstance(SongSelectFragment.TYPE_MY_LIKE); break;
                case 1: fragment = SongSelectFragment.newInstance(SongSelectFragment.TYPE_DOWNLOAD); break;
            }
            return fragment;
        }

        final SparseArray<Fragment> registeredFragments = new SparseArray<>();

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * Returns null when the page at that position is not currently instantiated.
         */
        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return titleArrayList.get(position);
        }
    }

    private SoulmateManager soulmateManager;
    private ArrayList<Song> selectSongList;
    private ViewPager viewPager;
    private int maxSelect=-1;
    private final ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // An offset of 0 means the pager has settled on position. That page is marked selected
            // and every other registered page unselected; null entries fail the instanceof check
            // and are skipped.
            if (positionOffset == 0) {
                final int size = viewPager.getAdapter().getCount();
                for (int i = 0; i < size; i++) {
                    Fragment fragment = ((FragmentAdapter) viewPager.getAdapter()).getRegisteredFragment(i);
                    if (fragment instanceof BasePageFragment) {
                        if (i == position) {
                            ((BasePageFragment) fragment).setSelected(true);
                        } else {
                            ((BasePageFragment) fragment).setSelected(false);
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_select);
        // Defaults to -1; any value of 0 or less means no limit, since selectSong only checks when
        // maxSelect > 0.
        maxSelect=getIntent().getIntExtra("max",-1);
        soulmateManager = getApp().getSmManager();
        selectSongList=new ArrayList<>();
        // The copy means additions here do not touch the manager's list; only unSelectSong writes
        // back to the manager.
        selectSongList.addAll(soulmateManager.getSongList());
        viewPager= (ViewPager) findViewById(R.id.view_pager);
        initViewPager();
        TabLayout tabLayout= (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
    }
    private void initViewPager(){

        ArrayList<String> titleArrayList=new ArrayList<>();
        titleArrayList.add(getString(R.string.select_like_song));
        titleArrayList.add(getString(R.string.select_local_song));

        FragmentAdapter mAdapter=new FragmentAdapter(getSupportFragmentManager(),titleArrayList);
        viewPager.setAdapter(mAdapter);
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        viewPager.setCurrentItem(0);
        viewPager.setOnPageChangeListener(pagerListener);
    }

    @Override
    String classNameString() {
        return "SongSelectActivity";
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_back:finish();break;
            case R.id.btn_ok:onDoneClicked();break;
        }
    }
    /**
     * With nothing selected no result is set, so the caller receives the default RESULT_CANCELED.
     */
    private void onDoneClicked() {
        if(selectSongList!=null && selectSongList.size()>0) {
            setResult(RESULT_OK,new Intent().putParcelableArrayListExtra("songs",selectSongList));
        }
        finish();
    }

    @Override
    public void onSongClicked(Song song) {
        if(song!=null) {
            if(containSong(song)){
                unSelectSong(song);
            }else {
                selectSong(song);
            }
        }
    }

    public void selectSong(Song song) {
        if(song!=null) {
            // Example: with maxSelect 3 and three songs already chosen, a fourth tap shows the
            // toast and adds nothing.
            if(maxSelect>0&&selectSongList.size()>=maxSelect){
                Toast.makeText(SongSelectActivity.this,getString(R.string.max_select_song,maxSelect),Toast.LENGTH_SHORT).show();
            }else {
                selectSongList.add(song);
            }
        }
    }

    public void unSelectSong(Song song) {
        if(song!=null){
            // Removal reaches the manager at once, even if OK is never pressed. Only the first
            // match is removed, and the break is needed because removing inside a for-each would
            // throw ConcurrentModificationException on the next iteration.
            soulmateManager.removeSong(song.getMusic_id());
            for(Song item:selectSongList) {
                if(item.getMusic_id().equals(song.getMusic_id())){
                    selectSongList.remove(item);
                    break;
                }
            }
        }
    }

    @Override
    public boolean containSong(Song song) {
        boolean result = false;
        if(song!=null&&selectSongList!=null) {
            String song_id = song.getMusic_id();
            for (Song item : selectSongList) {
                if (item.getMusic_id().equals(song_id)){
                    result = true;break;
                }
            }
        }
        return result;
    }
}
