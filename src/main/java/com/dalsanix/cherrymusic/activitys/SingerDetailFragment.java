/*
 * Shows one singer's detail screen: a cover image, a header with the name and a favourite button,
 * and a three-tab pager for songs, albums and description. onCreateView builds the view once, then
 * loads the cover, sets the button from the local DB, registers a local broadcast receiver and
 * starts the artist-info request. The pager is built only when that request returns non-null info,
 * because the description tab needs it. Toggling the favourite sends a request, and on success
 * writes the DB and broadcasts that the favourite-artist table changed. onDestroy cancels requests
 * tagged with TAG and unregisters the receiver.
 */
package com.dalsanix.cherrymusic.activitys;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.Album;
import com.dalsanix.cherrymusic.models.ArtistInfo;
import com.dalsanix.cherrymusic.models.Singer;
import com.dalsanix.cherrymusic.utils.DisplayUtils;

import java.util.ArrayList;

public class SingerDetailFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = SingerDetailFragment.class.getSimpleName();

    /**
     * Pager positions that getItem maps to child fragments; they must match the order in which
     * initViewPager adds the titles.
     */
    private static final int TAB_SONG = 0;
    private static final int TAB_ALBUM = 1;
    private static final int TAB_INFO = 2;
    /**
     * Bounds that getShadowAlpha clamps its result to.
     */
    private static final float MAX_ALPHA = 1.0f;
    private static final float MIN_ALPHA = 0.0f;
    /**
     * Cached so that later onCreateView calls reuse the same view and the setup and request run
     * only once per instance.
     */
    private View rootView;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ArrayList<String> titleArrayList;
    /**
     * Index of the selected page, written by onPageSelected; it sets the pager's start page and
     * picks the child that receives new artist info.
     */
    private int pagerIndex = 0;
    private TextView textName;
    private ImageButton btnFav;
    private ArtistInfo artistInfo;
    private SearchFragment.SearchListener listener;
    /**
     * Set by onFav so updateFavBtn plays the scale animation once, after a user toggle that ends
     * in the favourite state, and then clears it.
     */
    private boolean btnFavClicked = false;
    private ProgressDialog dlg;


    /**
     * The id goes into the arguments Bundle so it survives fragment recreation; onCreate reads it
     * back.
     */
    public static SingerDetailFragment newInstance(String singer_id) {
        SingerDetailFragment fragment = new SingerDetailFragment();
        Bundle args = new Bundle();
        args.putString("singer_id", singer_id);
        fragment.setArguments(args);
        return fragment;
    }

    private String singer_id, singer_name;

    @Override
    @NonNull
    String classNameString() {
        return "SingerDetailFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            singer_id = getArguments().getString("singer_id");
        }
        // The parent fragment is tried first, then the activity; if neither implements
        // SearchListener, listener stays null and onAlbumClicked does nothing.
        if (getParentFragment() instanceof SearchFragment.SearchListener) {
            listener = (SearchFragment.SearchListener) getParentFragment();
        } else if (getActivity() instanceof SearchFragment.SearchListener) {
            listener = (SearchFragment.SearchListener) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are inflated and wired only on the first call; later calls fall through to return
        // the cached root.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_singer_detail, container, false);

            viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
            Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
            tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);

            final CollapsingToolbarLayout toolbarLayout = (CollapsingToolbarLayout) rootView.findViewById(R.id.toolbar_layout);
            toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
            toolbarLayout.setCollapsedTitleTextColor(getResources().getColor(android.R.color.white));
            // The title is visible only when the toolbar is collapsed; the header view carries the
            // name when expanded.
            toolbarLayout.setExpandedTitleColor(0x00FFFFFF);    //完全透明
            toolbarLayout.setTitle(getString(R.string.singer));
            toolbar.setNavigationIcon(R.drawable.ic_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pops this fragment if it is on the back stack, otherwise closes the host
                    // activity.
                    if (getFragmentManager().getBackStackEntryCount() > 0) {
                        getFragmentManager().popBackStack();
                    } else {
                        getActivity().finish();
                    }
                }
            });

            //单独的header layout
            View headerView = inflater.inflate(R.layout.layout_singer_detail_header2, null);
            //添加到appbar中
            AppBarLayout appbarLayout = (AppBarLayout) rootView.findViewById(R.id.appbar_layout);
            appbarLayout.addView(headerView);

            textName = (TextView) headerView.findViewById(R.id.text_name);
            //header view
            btnFav = (ImageButton) headerView.findViewById(R.id.btn_fav);

            btnFav.setOnClickListener(favClickListener);
            // Runs before any click, so btnFavClicked is false and only the selected state is set,
            // with no animation.
            updateFavBtn();

            final ImageView imageCover = (ImageView) rootView.findViewById(R.id.image_cover);
            //设置图片View的高度
            int screendWidth = DisplayUtils.getScreenWidth(getActivity());
            // The cover height is derived from the screen width so the image keeps a fixed
            // proportion on any screen.
            imageCover.getLayoutParams().height = DisplayUtils.getSingerCoverHeight(screendWidth);

            initCover(imageCover);
            updateMyFavState();
            registerFavReceiver();
            // The request is asynchronous; tabs and name stay empty until onSingerInfoLoaded runs.
            startLoadSingerInfoTask();
        }
        // A view can have only one parent, so the cached root is detached from its old container
        // before the fragment manager attaches it again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void initCover(ImageView imageView) {
        // With no id no picture URL can be built, so the placeholder is shown directly; Glide also
        // shows it while loading and on failure.
        if (!TextUtils.isEmpty(singer_id)) {
            Glide.with(this)
                    .load(Uri.parse(HttpURLUtil.artistPicURL(singer_id)))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.bg_selection)
                    .error(R.drawable.bg_selection)
                    .into(imageView);
        } else {
            imageView.setImageResource(R.drawable.bg_selection);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Called from onSingerInfoLoaded after artistInfo is set, because the info tab's getItem reads
     * artistInfo.getDesc(); each call installs a new adapter.
     */
    private void initViewPager() {
        titleArrayList = new ArrayList<>();
        titleArrayList.add(getString(R.string.song));
        titleArrayList.add(getString(R.string.album));
        titleArrayList.add(getString(R.string.singer_info2));

        viewPager.setAdapter(new ViewPagerAdapter(getChildFragmentManager()));
        viewPager.setCurrentItem(pagerIndex);
        viewPager.setOnPageChangeListener(pagerListener);

        // Tab labels come from the adapter's getPageTitle, so titleArrayList must be filled before
        // this call.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the info and favourite requests added under TAG so their callbacks do not run on
        // a destroyed fragment.
        cancelRequest(TAG);
        unregisterFavReceiver();
    }

    private void startLoadSingerInfoTask() {
        addRequest(RequestManager.artistInfo(singer_id, new OnHttpResultHandler<ArtistInfo>() {
            @Override
            public void onSuccess(ArtistInfo response) {
                // Results arriving after detach are dropped, since the UI work needs an attached
                // fragment.
                if (!isFragmentDetach()) {
                    onSingerInfoLoaded(response);
                }
            }

            @Override
            public void onError(int code, String msg) {
                if (!isFragmentDetach()) {
                    onHttpError(code, msg);
                }
            }

            @Override
            public void onFinish() {

            }
        }), TAG);
    }

    private void onSingerInfoLoaded(ArtistInfo artistInfo) {
        this.artistInfo = artistInfo;
        // A null response leaves the pager uninitialised and the name blank.
        if (artistInfo != null) {
            singer_name = artistInfo.getName();
            initViewPager();
            textName.setText(singer_name);
            // Null when no child at pagerIndex has been instantiated yet, in which case nothing is
            // pushed.
            Listener frag = getCurrentChildFragmentListener();
            if (frag != null) {
                frag.updateContent(artistInfo);
            }
            //数据更新了要把数据库的更新状态置为false
            boolean ok = DB.get().updateMyFavArtistIsNew(singer_id, false);
            // The broadcast goes out only when the DB row changed, so other screens reload the
            // favourite-artist table only on an actual update.
            if (ok) {
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.dalsanix.cherrymusic.ACTION_TABLE_FAV_ARTIST_UPDATED"));
            }
        }
    }

    public ArtistInfo getArtistInfo() {
        return this.artistInfo;
    }

    /**
     * Returns null when the pager view is missing, no fragment is registered at pagerIndex, or
     * that fragment does not implement Listener.
     */
    private Listener getCurrentChildFragmentListener() {
        if (viewPager == null) {
            return null;
        }
        Listener frag = null;
        Fragment fragment = ((ViewPagerAdapter) viewPager.getAdapter()).getRegisteredFragment(pagerIndex);
        if (fragment != null && fragment instanceof Listener) {
            frag = (Listener) fragment;
        }
        return frag;
    }

    private void showSingerDescDlg(String title, String message) {
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    private final ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // An offset of 0 means the pager has settled on position; that page is marked selected
            // and every other registered BasePageFragment is unselected. Pages that are not yet
            // instantiated or of another type are skipped.
            if (positionOffset == 0) {
                int pagerSize = viewPager.getAdapter().getCount();
                for (int i = 0; i < pagerSize; i++) {
                    Fragment fragment = ((ViewPagerAdapter) viewPager.getAdapter()).getRegisteredFragment(i);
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
            pagerIndex = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    public void onClick(View v) {
        // Both ids share the toolbar's back behaviour: pop the back stack if it has entries, else
        // finish the activity.
        switch (v.getId()) {
            case R.id.btn_close:
            case R.id.btn_out_back:
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                } else {
                    getActivity().finish();
                }
                break;
        }
    }

    private final View.OnClickListener favClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onFav();
        }
    };

    /**
     * The selected state is read from the local DB, not from the last request. The animation plays
     * only when a click is pending and the result is favourite.
     */
    private void updateFavBtn() {
        if (!TextUtils.isEmpty(singer_id)) {
            boolean isFav = DB.get().isMyFavArtist(singer_id);
            btnFav.setSelected(isFav);
            if (isFav && btnFavClicked) {
                btnFavClicked = false;
                showScaleAnim(btnFav);
            }
        }
    }

    private void showScaleAnim(View v) {
        // Each axis goes 1 → 1.8 → 1, played together over 200 ms, giving a single pulse.
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(v, "scaleX", 1f, 1.8f, 1f);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(v, "scaleY", 1f, 1.8f, 1f);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(200);
        set.playTogether(scaleXAnim, scaleYAnim);
        set.start();
    }

    public void onFav() {
        // Without login no request is made; only a toast is shown.
        if (!getApp().isLogined()) { //未登入
            Toast.makeText(getActivity(), R.string.login_first, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!TextUtils.isEmpty(singer_id)) {
            btnFavClicked = true;
            // isFav is the target state, the inverse of what the DB holds now: not yet a favourite
            // sends 1 (add), already a favourite sends 0 (remove).
            final boolean isFav = !DB.get().isMyFavArtist(singer_id);
            final Request<Void> request = RequestManager.iFavArtist(singer_id, isFav ? 1 : 0, new OnHttpResultHandler<Void>() {
                @Override
                public void onSuccess(Void response) {
                    // Integer.valueOf throws NumberFormatException for a non-numeric id, so
                    // singer_id must be numeric here.
                    DB.get().updateMyFavArtistDB(Integer.valueOf(singer_id), singer_name, isFav);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.dalsanix.cherrymusic.ACTION_TABLE_FAV_ARTIST_UPDATED"));
                }

                @Override
                public void onError(int code, String msg) {
                    if (!isFragmentDetach()) {
                        onHttpError(code, msg);
                    }
                }

                @Override
                public void onFinish() {
                    // onFinish runs after success or error, so the dialog always closes and the
                    // button is re-read from the DB to show the real outcome.
                    if (!isFragmentDetach()) {
                        if (dlg != null && dlg.isShowing()) {
                            dlg.dismiss();
                        }
                        updateFavBtn();
                    }
                }
            });
            //show progress
            dlg = ProgressDialog.show(getActivity(), null, getString(R.string.please_wait), true, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The dialog is cancelable, so dismissing it with back also cancels the
                    // in-flight request; its onFinish then refreshes the button if still attached.
                    request.cancel();
                }
            });
            // The request is queued under TAG so onDestroy can cancel it.
            addRequest(request, TAG);
        }
    }

    private void registerFavReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalsanix.cherrymusic.ACTION_MY_FAV_ARTIST");
        // Registered on the activity's LocalBroadcastManager, so only in-app broadcasts reach it;
        // onDestroy removes it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(favReceiver, filter);
    }

    private void unregisterFavReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(favReceiver);
    }

    private final BroadcastReceiver favReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getAction();
            // Only ACTION_MY_FAV_ARTIST is handled, matching the single action in the filter.
            if (type.equals("com.dalsanix.cherrymusic.ACTION_MY_FAV_ARTIST")) {
                updateMyFavState();
            }
        }
    };

    private void updateMyFavState() {
        // Only state 2 refreshes the button; -1, 1 and any other value leave it unchanged.
        int state = getApp().getmMyFavState().getState();
        switch (state) {
            case -1:
                break;
            case 1:
                break;
            case 2:
                updateFavBtn();
                break;
        }
    }

    /**
     * Returns 1 − percent clamped to [0, 1]: percent 0.3 gives 0.7, percent 1.4 gives 0, and
     * percent −0.2 gives 1.
     */
    private float getShadowAlpha(float percent) {
        return Math.max(MIN_ALPHA, Math.min(MAX_ALPHA, 1.0f - percent));
    }

    public void onAlbumClicked(Album album) {
        if (listener != null) {
            listener.onAlbumClicked(album);
        }
    }

    /**
     * registeredFragments holds the live child for each position. It is filled in instantiateItem
     * and cleared in destroyItem, so getRegisteredFragment returns only current instances or null.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter {

        final SparseArray<Fragment> registeredFragments = new SparseArray<>();

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return titleArrayList.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Song and album tabs get a Singer built from the id and the name set in
            // onSingerInfoLoaded.
            Singer singer = new Singer(singer_id, singer_name);
            BasePageFragment fragment = null;
            switch (position) {
                case TAB_SONG:
                    fragment = SingerSongListFragment.newInstance(singer);
                    break;
                case TAB_ALBUM:
                    fragment = SingerAlbumListFragment.newInstance(singer);
                    break;
                case TAB_INFO:
                    // artistInfo is non-null here because the adapter is created only after a
                    // non-null load.
                    fragment = SingerInfoFragment.newInstance(artistInfo.getDesc());
                    break;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super may return a fragment the FragmentManager restored instead of calling getItem,
            // so registering here covers both new and restored children.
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

        @Override
        public CharSequence getPageTitle(int position) {
            return titleArrayList.get(position);
        }
    }

    //Child Fragment
    public interface Listener {
        /**
         * Receives fresh artist info for the child on the current page when onSingerInfoLoaded
         * runs.
         */
        void updateContent(ArtistInfo artistInfo);
    }
}
