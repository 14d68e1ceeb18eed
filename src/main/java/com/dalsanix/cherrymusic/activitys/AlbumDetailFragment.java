/*
 * Shows one album: a collapsing header with the cover and title, plus a two-page pager with the
 * album's songs and its description. The album id comes in through the arguments from newInstance,
 * and the first onCreateView builds the views once and starts one album request tagged with TAG. A
 * successful result fills album, songs and decs, and only then are the cover drawn and the pager
 * adapter created, because the pages read those fields. While the pager scrolls, it marks the
 * settled page as selected on every page fragment it has created. Pending requests are cancelled
 * in onDestroy.
 */
package com.dalsanix.cherrymusic.activitys;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.Album;
import com.dalsanix.cherrymusic.models.AlbumDetail;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.utils.DisplayUtils;

import java.util.ArrayList;

public class AlbumDetailFragment extends BaseFragment implements View.OnClickListener {
	
	/**
	 * Tag under which the album request is queued and later cancelled in onDestroy.
	 */
	private static final String TAG = AlbumDetailFragment.class.getSimpleName();
	
	private ImageView imageCover;
	private CollapsingToolbarLayout toolbarLayout;
    private AppBarLayout appbarLayout;
	private Toolbar toolbar;
    private View rootView;
    private ViewPager viewPager;
    private TabLayout tabLayout;


    /**
     * songs, album and decs stay null until onRefreshComplete receives a non-null result; album_id
     * is read from the arguments in onCreate.
     */
    private ArrayList<Song> songs;
    private Album album;
    private String album_id;
    private String decs;
    /**
     * Page titles; the size of this list is the adapter's page count, so its two entries fix the
     * pages at positions 0 and 1.
     */
    private ArrayList<String> titleArrayList;

    /**
     * The id is stored in the argument bundle so it is still there when the system re-creates the
     * fragment from its arguments.
     */
    public static AlbumDetailFragment newInstance(String album_id) {
        AlbumDetailFragment fragment = new AlbumDetailFragment();
        Bundle args = new Bundle();
        args.putString("album_id", album_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    String classNameString() {
        return "AlbumDetailFragment";
    }

    public AlbumDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            album_id = getArguments().getString("album_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is cached, so the views are built and the request is started only on the
        // first call; later calls reuse the same view and loaded data.
        if (rootView == null){
            rootView = inflater.inflate(R.layout.fragment_singer_detail,container,false);
            viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
            tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);

            initView(rootView);

            toolbar.setNavigationIcon(R.drawable.ic_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back navigation pops this fragment when the back stack has entries,
                    // otherwise it closes the whole hosting activity.
                    if (getFragmentManager().getBackStackEntryCount() > 0) {
                        getFragmentManager().popBackStack();
                    } else {
                        getActivity().finish();
                    }
                }
            });
            toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
            toolbarLayout.setCollapsedTitleTextColor(getResources().getColor(android.R.color.white));
            // The alpha byte is zero, so the title is fully transparent while the header is
            // expanded and shows only once it collapses.
            toolbarLayout.setExpandedTitleColor(0x00FFFFFF);
            appbarLayout.setTargetElevation(0);
            startLoadAlbumSongTask();
        }

        // A reused root view may still be attached to its old container, and adding a view that
        // already has a parent throws, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();  
        if (parent != null) {  
            parent.removeView(rootView);  
        }  
		return rootView;
	}

    private void initView(View rootView) {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbarLayout = (CollapsingToolbarLayout) rootView.findViewById(R.id.toolbar_layout);
        appbarLayout = (AppBarLayout) rootView.findViewById(R.id.appbar_layout);

        imageCover = (ImageView) rootView.findViewById(R.id.image_cover);
        imageCover.setColorFilter(Color.parseColor("#55000000"));

        // params is changed in place, so the new height takes effect when the cover is next laid
        // out.
        int width = DisplayUtils.getScreenWidth(getActivity());
        //封面高度按屏幕宽度计算
        ViewGroup.LayoutParams params = imageCover.getLayoutParams();
        params.height = DisplayUtils.getSingerCoverHeight(width);
    }
	
    /**
     * Does nothing until the album is loaded; with an empty cover path it shows bg_selection
     * directly, and with a path Glide loads the full URL and shows the same drawable while loading
     * and on error.
     */
    private void initCover() {
    	if (album != null){
    		toolbarLayout.setTitle(album.getName());
        if (!TextUtils.isEmpty(album.getCover())) {
            Glide.with(this).load(HttpURLUtil.getFullURL(album.getCover()))
            .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.bg_selection)
              .error(R.drawable.bg_selection).into(imageCover);
        }else{
            imageCover.setImageResource(R.drawable.bg_selection);            
        }
    	}
	}
    
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the album request queued under TAG, so no callback arrives after this fragment
		// is gone.
		cancelRequest(TAG);
	}
	
	private void startLoadAlbumSongTask() {
		
		addRequest(RequestManager.getAlbumInfo(album_id, new OnHttpResultHandler<AlbumDetail>() {
			@Override
			public void onSuccess(AlbumDetail result) {
				// Results are dropped once the fragment is detached, because building views and
				// reading resources need an attached fragment.
				if(!isFragmentDetach()){
					onRefreshComplete(result);
				}
			}

			@Override
			public void onError(int code, String message) {
				
				if(!isFragmentDetach()){
					onRequestError(code, message);					
				}
			}

			@Override
			public void onFinish() {
			}
		}), TAG);
	}
    
    private void onRequestError(int code, String msg) {
    	String cause = msg;
    	// An empty message or the literal text "NULL" is replaced with the generic failure text;
    	// for example, code 500 with a null message shows http_fail formatted with 500 and
    	// request_fail.
    	if(TextUtils.isEmpty(msg) || msg.equals("NULL")){
    		cause = getString(R.string.request_fail);
    	}
		String error = getString(R.string.http_fail, code, cause);
		Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
	}

    private void onRefreshComplete(AlbumDetail albumDetail) {
    	// A null result is ignored, so the header and pager stay empty and no error is shown.
    	if(albumDetail != null){
    		album = albumDetail.getAlbum();
    		songs = albumDetail.getSongs();
    		decs = albumDetail.getDesc();
    		initCover();
            // Must run after songs and decs are set, because the adapter's getItem passes them to
            // the page fragments.
            initViewPager();
    	}
	}

    private void initViewPager() {
        titleArrayList = new ArrayList<String>();
        titleArrayList.add(getString(R.string.song));
        titleArrayList.add(getString(R.string.album_info));
        // Uses the child fragment manager, so the page fragments belong to this fragment and not
        // to the activity.
        viewPager.setAdapter(new ViewPagerAdapter(getChildFragmentManager()));
        viewPager.setCurrentItem(0);
        viewPager.setOnPageChangeListener(pagerListener);
        // Called after the adapter is set, so the tabs take their labels from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Creates the song-list page at position 0 and the description page at position 1, and keeps a
     * map from position to the live page fragment.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter {

        /**
         * 注册fragment
         */
        final SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return titleArrayList.size();
        }

        @Override
        public Fragment getItem(int position) {
            BasePageFragment fragment = null;
            switch (position) {
                case 0:
                    fragment = AlbumSongListFragment.newInstance(songs);
                    break;
                case 1:
                	fragment = SingerInfoFragment.newInstance(decs);
                    break;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may return a fragment that the fragment manager already holds instead
            // of calling getItem, so recording it here covers both new and restored pages.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the entry here means getRegisteredFragment returns null for any page that
            // is not currently instantiated.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titleArrayList.get(position);
        }
    }

    /**
     * 滑动页面改变时监听
     */
    private final ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            //页面停稳时，更新各fragment的选中状态
            if(arg1 == 0){
                int count = viewPager.getAdapter().getCount();
                for(int i=0; i < count; i++){
                    Fragment fragment = ((ViewPagerAdapter) viewPager.getAdapter()).getRegisteredFragment(i);
                    // A position with no registered fragment gives null, which fails the
                    // instanceof test and is skipped.
                    if((fragment instanceof BasePageFragment)){
                        if(i == arg0){
                            ((BasePageFragment) fragment).setSelected(true);
                        }else{
                            ((BasePageFragment) fragment).setSelected(false);
                        }
                    }
                }
            }
        }

        @Override
        public void onPageSelected(int arg0) {

        }
    };

    @Override
    public void onClick(View v) {
        // Both close buttons pop this fragment, and the empty view retries the album request.
        switch (v.getId()) {
            case R.id.btn_out_back:
            case R.id.btn_close:
                getFragmentManager().popBackStack();
                break;
            case android.R.id.empty:
                startLoadAlbumSongTask();
                break;
        }
    }
}
