/*
 * Shows a paged list of curated selections fetched from the server, topped by a banner header with
 * an auto-rotating pager of top items and two column images. The first load starts in onSelected,
 * which calls startLoadSelectionTask; results arrive in selectionHandler and go to
 * onRefreshComplete, which builds the header and adapter on the first page and then advances
 * offset by the page size. Swipe-to-refresh and the empty-view retry reset offset to 0 so the next
 * result is treated as a first page again. mHandler advances the banner every four seconds, and
 * changePager reschedules it whenever the pager comes to rest. Adapter callbacks onFav and onPlay
 * issue their own requests behind a shared progress dialog, and every request is tagged with TAG
 * so onDestroy can cancel them together.
 */
package com.dalsanix.cherrymusic.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.adapters.SelectionAdapter;
import com.dalsanix.cherrymusic.activitys.adapters.SelectionBtnListener;
import com.dalsanix.cherrymusic.activitys.adapters.ViewPagerAdapter;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.database.table.MyFavTable;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.BestList;
import com.dalsanix.cherrymusic.models.BestTop;
import com.dalsanix.cherrymusic.models.Selection;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.player.MusicController;
import com.dalsanix.cherrymusic.utils.DialogUtil;
import com.dalsanix.cherrymusic.utils.DisplayUtils;
import com.dalsanix.cherrymusic.utils.DrawableUtil;
import com.dalsanix.cherrymusic.utils.ImageDisplayOptionUtil;
import com.dalsanix.cherrymusic.utils.ViewPagerUtil;
import com.dalsanix.cherrymusic.views.LoadMoreListView;
import com.dalsanix.cherrymusic.views.MultiSwipeRefreshLayout;
import com.dalsanix.cherrymusic.views.PagerPointerView;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 精选
 */
public class SelectionFragment extends BasePageFragment implements View
        .OnClickListener, AdapterView.OnItemClickListener,
        SelectionBtnListener, LoadMoreListView.ILoadMoreListView {
    private static final String TAG = SelectionFragment.class.getSimpleName();
    /**
     * Delay between automatic banner page changes, 4 * 1000 = 4000 ms, used by changePager when it
     * queues the next MESSAGE_CHANGE_PAGER.
     */
    private static final int DELAY_CHANGE_PAGE = 4 * 1000;
    //广告轮播
    private static final int MESSAGE_CHANGE_PAGER = 1;
    /**
     * Inflated once and kept, so later onCreateView calls return the same view with its list,
     * adapter and header intact.
     */
    private View mRootView;
    private MultiSwipeRefreshLayout mMultiSwipeRefreshLayout;
    private LoadMoreListView mListView;
    private Button mEmptyView;
    private SelectionAdapter mAdapter;
    //BEGIN ==========       Banner     ==========
    private View mHeaderView;
    private ViewPager mViewPager;
    //END   ==========       Banner End     ==========

    private DiscoverFragment mParentFragment;
    /**
     * Stays null until onSelected first runs, so null means no load has started yet. The adapter
     * is built over this same list, so addAll followed by notifyDataSetChanged is enough to show
     * new rows.
     */
    private ArrayList<Selection> mSelectionList;
    /**
     * Count of selections already loaded, sent as the paging offset. A value of 0 makes
     * onRefreshComplete rebuild the header and adapter.
     */
    private int offset = 0;

    private ProgressDialog mProgressDialog;
    /**
     * Set only by cancelling the fav dialog, to silence that request's error report; onFav resets
     * it to false at the start of each call.
     */
    private boolean favTaskCanceled = false;
    private MusicController mMusicController;
    /**
     * Bound to the looper of the thread that constructs the fragment. For auto-rotation, with 3
     * pages and current item 2, (2 + 1) % 3 = 0 wraps back to the first page.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_CHANGE_PAGER:
                    if (mViewPager != null && mViewPager.getAdapter() != null && mViewPager
                            .getAdapter().getCount() > 0) {
                        int index = mViewPager.getCurrentItem();
                        index = (index + 1) % mViewPager.getAdapter().getCount();
                        mViewPager.setCurrentItem(index);
                    }
                    break;
            }
        }
    };

    public static SelectionFragment newInstance() {
        return new SelectionFragment();
    }

    @Override
    String classNameString() {
        return "SelectionFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept only when the parent is a DiscoverFragment; otherwise it stays null and list item
        // clicks do nothing.
        if (getParentFragment() instanceof DiscoverFragment) {
            mParentFragment = (DiscoverFragment) getParentFragment();
        }
        mMusicController = getApp().getMusicController();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        // Views are wired only on the first call; a cached root view skips this block entirely.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_selection, container, false);
            mMultiSwipeRefreshLayout = (MultiSwipeRefreshLayout) mRootView.findViewById(R.id.swiperefresh);
            mListView = (LoadMoreListView) mRootView.findViewById(android.R.id.list);
            mEmptyView = (Button) mRootView.findViewById(android.R.id.empty);
            // Load-more starts enabled; onRefreshComplete later switches it off when a page
            // returns fewer than 20 items.
            mListView.setPullLoadEnable(true);
            mListView.setLoadMoreListViewListener(this);
            mListView.setOnItemClickListener(this);
            mListView.setOnScrollListener(ImageDisplayOptionUtil.getScrollListener());
            // Reads the first four entries of the scheme, so the array must hold at least four
            // colors.
            int[] colors = DrawableUtil.getColorScheme(getActivity());
            mMultiSwipeRefreshLayout.setColorSchemeColors(colors[0], colors[1], colors[2],
                    colors[3]);
            mMultiSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout
                    .OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Resetting offset makes the next success count as the first page. The old
                    // header is removed because initHeader adds a new one, and the list is cleared
                    // in place so the adapter sharing it shows no rows meanwhile.
                    offset = 0;
                    mListView.removeHeaderView(mHeaderView);
                    if (mSelectionList != null) {
                        mSelectionList.clear();
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                    startLoadSelectionTask();
                }
            });
            // Lets the pull gesture start from either the list or the empty button, whichever one
            // is showing.
            mMultiSwipeRefreshLayout.setSwipeableChildren(android.R.id.list,
                    android.R.id.empty);

        }
        // A reused root view may still be attached to the previous container, and a view can't be
        // added to a new parent while it has one, so it is detached first.
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }

        return mRootView;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Parses the JSON parameter of a type 2 banner item into a Selection and opens its detail
     * page. A missing key or malformed JSON throws JSONException, which is printed, and nothing
     * opens.
     */
    private void onTopSelectionClick(String text) {
        try {
            JSONObject dataObj = new JSONObject(text);
            int best_id = dataObj.getInt("best_id");
            String title = dataObj.getString("title");
            String content = dataObj.getString("content");
            String img = dataObj.getString("img");
            int listen_count = dataObj.getInt("listen_count");
            Selection selection = new Selection(best_id, title, content, img, listen_count);
            showFragment(SelectionDetailFragment.newInstance(selection));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the fragment only when the parent is a DiscoverFragment; under any other parent the
     * call does nothing.
     */
    private void showFragment(BaseFragment fragment) {
        if (getParentFragment() instanceof DiscoverFragment) {
            ((DiscoverFragment) getParentFragment()).addChildFragment(fragment);
        }
    }

    /**
     * Builds the list header: one ImageButton page per top item, prev/next buttons, a page
     * indicator and two column images. It then adds the header to the list and starts rotation. If
     * the top list is null, it returns before creating anything, so no header is added.
     */
    private void initHeader(final BestList bestList) {
        final ArrayList<BestTop> tops = bestList.getTopList();
        if (tops == null) {
            return;
        }
        mHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_best_top, null);
        View layoutPager = mHeaderView.findViewById(R.id.layout_pager);
        mViewPager = (ViewPager) mHeaderView.findViewById(R.id.view_pager);
        // While a finger drags the pager, swipe-refresh is disabled so a horizontal drag isn't
        // taken for a pull-down. It is re-enabled on up or cancel, and returning false leaves the
        // touch for the pager to handle.
        mViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        mMultiSwipeRefreshLayout.setEnabled(false);
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mMultiSwipeRefreshLayout.setEnabled(true);
                        break;
                }
                return false;
            }
        });
        ViewPagerUtil.setViewPagerScrollSpeed(mViewPager);
        // The banner height is derived from the screen width so the cover keeps its proportions on
        // any screen.
        int screenWidth = DisplayUtils.getScreenWidth(getActivity());
        int viewPagerHeight = DisplayUtils.getBestTopCoverHeight(screenWidth);
        ViewGroup.LayoutParams lp = layoutPager.getLayoutParams();
        lp.height = viewPagerHeight;
        layoutPager.setLayoutParams(lp);
        int topSize = tops.size();
        ArrayList<View> views = new ArrayList<>();

        for (int i = 0; i < topSize; i++) {
            BestTop bestTop = tops.get(i);
            ImageButton imageButton = new ImageButton(getActivity());
            // Each page fills the width, and its height comes from a dimension resource; the
            // enclosing layout was already sized to viewPagerHeight above.
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen
                            .local_tag_image_height));
            imageButton.setLayoutParams(layoutParams);
            imageButton.setPadding(0, 0, 0, 0);
            imageButton.setBackgroundColor(0);
            imageButton.setScaleType(ImageView.ScaleType.FIT_XY);

            // An empty image path shows the placeholder drawable directly. Otherwise Glide loads
            // the full URL with the same drawable as placeholder and error image, and caches on
            // disk.
            if (!TextUtils.isEmpty(bestTop.getImg())) {
                Glide.with(this).load(Uri.parse(HttpURLUtil.getFullURL(bestTop.getImg())))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.bg_selection).error(R.drawable.bg_selection)
                        .into(imageButton);
            } else {
                imageButton.setImageResource(R.drawable.bg_selection);
            }
            imageButton.setOnClickListener(new BestTopClickListener(bestTop));

            views.add(imageButton);
        }
        mViewPager.setAdapter(new ViewPagerAdapter(views, null, null));

        mHeaderView.findViewById(R.id.btn_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back with wrap-around; with 5 pages, moving back from index 0 gives -1,
                // which becomes 4.
                if (mViewPager != null && mViewPager.getAdapter() != null) {
                    int index = mViewPager.getCurrentItem();
                    int count = mViewPager.getAdapter().getCount();
                    if (--index < 0) {
                        index = count - 1;
                    }
                    mViewPager.setCurrentItem(index);
                }
            }
        });
        mHeaderView.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewPager != null && mViewPager.getAdapter() != null && mViewPager
                        .getAdapter().getCount() > 0) {
                    int index = mViewPager.getCurrentItem();
                    // Like the handler, this guard checks the count, so an adapter with zero
                    // pages never reaches the modulo.
                    index = (index + 1) % mViewPager.getAdapter().getCount();
                    mViewPager.setCurrentItem(index);
                }
            }
        });
        final PagerPointerView pointerView = (PagerPointerView) mHeaderView.findViewById(R.id.point_view);
        // One indicator dot per banner page; onPageSelected below moves the highlighted dot.
        pointerView.setCount(topSize);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int
                    positionOffsetPixels) {
                // An offset of 0 means the pager is at rest, so rotation is rescheduled to fire 4
                // s after settling. Any nonzero offset, from a drag or an animated scroll, drops
                // the pending message, which pauses auto-advance while the pager moves.
                if (positionOffset == 0) {
                    changePager();
                } else {
                    mHandler.removeMessages(MESSAGE_CHANGE_PAGER);
                }
            }

            @Override
            public void onPageSelected(int position) {
                pointerView.setIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        //BEGIN ==========       Two Columns Ads     ==========
        ImageView musician = (ImageView) mHeaderView.findViewById(R.id.btn_column1);
        ImageView musicStyle = (ImageView) mHeaderView.findViewById(R.id.btn_column2);
        // Each column is half the width left after removing 24 dp of margins. For example, a 1080
        // px screen at density 3 gives 72 px of margins, so (1080 - 72) / 2 = 504 px is passed in
        // to get the height.
        int columnHeight = DisplayUtils.getColumnCoverHeight((screenWidth - DisplayUtils.dip2px
                (getActivity(), 24)) / 2);
        lp = musician.getLayoutParams();
        lp.height = columnHeight;
        musician.setLayoutParams(lp);

        lp = musicStyle.getLayoutParams();
        lp.height = columnHeight;
        musicStyle.setLayoutParams(lp);

        musician.setClickable(true);
        musicStyle.setClickable(true);

        // Both columns open the same activity; the extras carry the column's list and a "left" or
        // "right" type so the activity knows which one was tapped.
        musician.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), IndepMusicianActivity.class)
                        .putParcelableArrayListExtra("column", bestList.getColumnList1())
                        .putExtra("type", "left"));
            }
        });

        musicStyle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), IndepMusicianActivity.class)
                        .putParcelableArrayListExtra("column", bestList.getColumnList2())
                        .putExtra("type", "right"));
            }
        });

        //ADD Header
        mListView.addHeaderView(mHeaderView);

        // Same loading rule as the banner pages: an empty path falls back to the placeholder
        // drawable.
        if (!TextUtils.isEmpty(bestList.getImgColumn1())) {
            Glide.with(this).load(Uri.parse(HttpURLUtil.getFullURL(bestList.getImgColumn1())))
                    .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable
                    .bg_selection).error(R.drawable.bg_selection).into(musician);
        } else {
            musician.setImageResource(R.drawable.bg_selection);
        }

        if (!TextUtils.isEmpty(bestList.getImgColumn2())) {
            Glide.with(this).load(Uri.parse(HttpURLUtil.getFullURL(bestList.getImgColumn2())))
                    .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable
                    .bg_selection).error(R.drawable.bg_selection).into(musicStyle);

        } else {
            musicStyle.setImageResource(R.drawable.bg_selection);
        }
        //END ==========       Two Columns Ads End     ==========
        changePager();
    }

    /**
     * The pending message is removed first so at most one is queued. Because onPageScrolled calls
     * this repeatedly while at rest, the 4 s timer restarts each time instead of stacking
     * messages.
     */
    private void changePager() {
        mHandler.removeMessages(MESSAGE_CHANGE_PAGER);
        mHandler.sendEmptyMessageDelayed(MESSAGE_CHANGE_PAGER, DELAY_CHANGE_PAGE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears all pending rotation messages so the pager isn't driven after the fragment leaves
        // its activity.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Listens through the local broadcast manager for player state updates; it must be paired with
     * unregisterMusicReceiver on the same activity.
     */
    private void registerMusicReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalsanix.cherrymusic.action.STATE_UPDATE");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver,
                filter);
    }

    private void unregisterMusicReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    /**
     * Walks the visible rows and maps each child to a selection by subtracting the header count.
     * For example, with first visible 0 and one header, child 0 maps to -1 and is skipped, while
     * child 1 maps to selection 0. It then asks the controller whether that selection is the one
     * playing.
     */
    private void onMusicStateUpdate() {
        if (mSelectionList == null || mSelectionList.size() <= 0) {
            return;
        }
        int firstIndex = mListView.getFirstVisiblePosition();
        int headerCount = mListView.getHeaderViewsCount();
        int count = mListView.getLastVisiblePosition() - firstIndex;
        View viewItem;
        ImageButton btnPlay;
        for (int i = 0; i < count; i++) {
            viewItem = mListView.getChildAt(i);
            if (viewItem == null) {
                continue;
            }
            btnPlay = (ImageButton) viewItem.findViewById(R.id.btn_play);
            if (btnPlay == null) {
                continue;
            }
            int index = firstIndex + i - headerCount;
            if (index >= 0) {
                Selection selection = mSelectionList.get(index);
                mMusicController.isCurrentSelectionPlaying(selection.getBest_id());
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The empty button gets this listener only after an error or a null list, so a click is a
        // retry of the first page.
        switch (v.getId()) {
            case android.R.id.empty:
                offset = 0;
                startLoadSelectionTask();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mParentFragment != null) {
            Selection selection = (Selection) mListView.getAdapter().getItem(position);
            if (selection != null) {
                mParentFragment.addChildFragment(SelectionDetailFragment.newInstance(selection), true);
            }
        }
    }

    /**
     * Shows the spinner and loading text, then queues a page request at the current offset under
     * TAG; the results arrive in selectionHandler.
     */
    private void startLoadSelectionTask() {
        mMultiSwipeRefreshLayout.setRefreshing(true);
        mEmptyView.setText(R.string.list_loading);
        addRequest(RequestManager.getBestList(offset, selectionHandler), TAG);
    }

    private void onRequestError(int code, String message) {
        // An empty message or the literal "NULL" is replaced with the generic failure text before
        // being formatted with the code.
        if (TextUtils.isEmpty(message) || message.equals("NULL")) {
            message = getString(R.string.request_fail);
        }

        String text = getString(R.string.http_fail, code, message);
        mEmptyView.setText(text);
        mEmptyView.setOnClickListener(this);

        // For the first page the empty view already shows the error, so a toast is added only when
        // loading later pages.
        if (offset > 0) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A null list leaves load-more on and turns the empty button into a retry. Otherwise a first
     * page (offset 0) builds the header and a new adapter before the items are appended.
     */
    private void onRefreshComplete(BestList bestList) {
        ArrayList<Selection> list = bestList.getSelectionArrayList();
        if (list == null) {
            mListView.setPullLoadEnable(true);
            mEmptyView.setText(R.string.list_null);
            mEmptyView.setOnClickListener(this);
        } else {
            if (offset == 0) {
                initHeader(bestList);

                mAdapter = new SelectionAdapter(getActivity(), mSelectionList, this);
                mListView.setAdapter(mAdapter);
                mListView.setEmptyView(mEmptyView);
            }

            offset += list.size();
            mSelectionList.addAll(list);
            mAdapter.notifyDataSetChanged();
            // Pages hold 20 items, and a shorter page means the end. For example, offset 0 with 20
            // returned gives offset 20 and load-more stays on; a following page of 7 gives offset
            // 27 and load-more is switched off.
            if (list.size() < 20) {
                mListView.setPullLoadEnable(false);
            } else {
                mListView.setPullLoadEnable(true);
            }

            // A successful but empty result shows an empty message and removes the retry listener,
            // since reloading would give the same answer.
            if (mSelectionList.size() == 0) {
                mEmptyView.setText(R.string.selection_list_empty);
                mEmptyView.setOnClickListener(null);
            }
        }
    }

    /**
     * Each callback does nothing once the fragment is detached. onFinish runs after either outcome
     * and stops both the load-more footer and the refresh spinner.
     */
    private OnHttpResultHandler<BestList> selectionHandler
            = new OnHttpResultHandler<BestList>() {
        @Override
        public void onSuccess(BestList bestList) {
            if (!isFragmentDetach()) {
                onRefreshComplete(bestList);
            }
        }

        @Override
        public void onError(int code, String message) {
            if (!isFragmentDetach()) {
                onRequestError(code, message);
            }
        }

        @Override
        public void onFinish() {
            if (!isFragmentDetach()) {
                if (mListView != null) {
                    mListView.onFinishLoading();
                }
                mMultiSwipeRefreshLayout.setRefreshing(false);
            }
        }
    };

    @Override
    public void onFav(final View view, final int tag, final Selection
            selection, final boolean fav) {
        // The dialog is cancelable, but cancelling only sets the flag; the request keeps running,
        // and its success path still applies.
        favTaskCanceled = false;
        mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string
                        .please_wait), true,
                true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        favTaskCanceled = true;
                    }
                });


        addRequest(RequestManager.iFav(selection.getBest_id() + "", fav ? 1 : 0, new
                OnHttpResultHandler<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        // The local fav table is updated even if the fragment has detached; only
                        // the broadcast and the view change need an attached fragment.
                        DB.get().updateMyFavDB(selection, fav);

                        if (!isFragmentDetach()) {
                            LocalBroadcastManager.getInstance(getActivity())
                                    .sendBroadcast(new Intent("com.dalsanix.cherrymusic.ACTION_TABLE_FAV_SELECTION_UPDATED"));
                            // A row view can be reused for another item by the time the reply
                            // arrives, so the state is applied only if the view's tag still equals
                            // the tag captured at click time.
                            if (view != null && ((Integer) view.getTag() == tag)) {
                                view.setSelected(fav);
                            }
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        if (!isFragmentDetach() && !favTaskCanceled) {
                            onHttpError(code, message);
                        }
                    }

                    @Override
                    public void onFinish() {
                        if (!isFragmentDetach() && mProgressDialog != null && mProgressDialog
                                .isShowing()) {
                            mProgressDialog.dismiss();
                        }
                    }
                }), TAG);
    }

    @Override
    public void onPlay(final Selection selection) {
        // Starting a selection while a radio stream is playing asks for confirmation first;
        // otherwise it plays immediately.
        if (mMusicController.isPlayingRadio() && mMusicController.isStatePlaying()) {
            DialogUtil.showConfirmPlay(getActivity(), new DialogUtil.DialogListener() {
                @Override
                public void onOK() {
                    playSelection(selection);
                }

                @Override
                public void onCancel() {
                }
            });
        } else {
            playSelection(selection);
        }
    }

    private void playSelection(Selection selection) {
        // A selection that is neither playing nor paused needs its songs fetched; for the current
        // selection, toggling pauses or resumes it instead.
        if (!mMusicController.isCurrentSelectionPlaying(selection.getBest_id()) && !mMusicController.isCurrentSelectionPause(selection.getBest_id())) {
            startLoadSelectionSongTask(selection.getBest_id());
        } else {
            mMusicController.toggle_playback();
        }
    }

    @Override
    public void onSelected() {
        // The null check makes the initial load run once per fragment instance. The activity check
        // ensures a context exists for the dialog and request.
        if (mSelectionList == null && getActivity() != null) {
            mSelectionList = new ArrayList<>();
            offset = 0;
            startLoadSelectionTask();
        }
    }

    @Override
    public void onUnSelected() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels every request queued under TAG, then releases the adapter and drops references
        // held by the handler and controller fields.
        cancelRequest(TAG);
        if (mAdapter != null) {
            mAdapter.destroy();
            mAdapter = null;
        }
        selectionHandler = null;
        mParentFragment = null;
        mMusicController = null;
    }

    @Override
    public void onLoadMore() {
        // Continues from the current offset, which onRefreshComplete advanced by the size of the
        // previous page.
        startLoadSelectionTask();
    }


    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the player state update action triggers a refresh of the visible rows.
            if (intent.getAction().equals("com.dalsanix.cherrymusic.action.STATE_UPDATE")) {
                onMusicStateUpdate();
            }
        }
    };

    /**
     * Dispatches a banner tap by item type: 0 opens a web page with the parameter as URL, 1 opens
     * BestTopActivity, 2 parses a JSON selection, 3 opens a singer and 4 an album; any other type
     * does nothing.
     */
    private class BestTopClickListener implements View.OnClickListener {
        private BestTop bestTop;

        private BestTopClickListener(BestTop bestTop) {
            this.bestTop = bestTop;
        }

        @Override
        public void onClick(View v) {
            switch (bestTop.getType()) {
                case 0:
                    Intent webIntent = new Intent(getActivity(), BestTopHtmlActivity.class);
                    webIntent.putExtra("url", bestTop.getParam());
                    webIntent.putExtra("ad_id", bestTop.getAd_id());
                    startActivity(webIntent);
                    break;

                case 1:
                    Intent intent = new Intent(getActivity(), BestTopActivity.class);
                    intent.putExtra("param", bestTop.getParam());
                    intent.putExtra("ad_id", bestTop.getAd_id());
                    startActivity(intent);
                    break;

                case 2:
                    onTopSelectionClick(bestTop.getParam());
                    break;

                case 3:
                    showFragment(SingerDetailFragment.newInstance(bestTop.getParam()));
                    break;

                case 4:
                    showFragment(AlbumDetailFragment.newInstance(bestTop.getParam()));
                    break;
            }


        }
    }

    private void startLoadSelectionSongTask(final int best_id) {
        // The request is built before the dialog so the dialog's cancel listener can cancel it;
        // onFinish dismisses the dialog after success or error.
        final Request request = RequestManager.getBestListSong(best_id + "", new OnHttpResultHandler<ArrayList<Song>>() {
            @Override
            public void onSuccess(ArrayList<Song> result) {
                if (!isFragmentDetach()) {
                    onRefreshSongComplete(best_id, result);
                }
            }

            @Override
            public void onError(int code, String message) {
                if (!isFragmentDetach()) {
                    onSongRequestError(code, message);
                }
            }

            @Override
            public void onFinish() {
                if (!isFragmentDetach() && mProgressDialog != null && mProgressDialog
                        .isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        });

        // Shares mProgressDialog with onFav, so whichever dialog was shown last is the one that
        // onFinish dismisses.
        mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string
                .please_wait), true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (request != null) {
                    request.cancel();
                }
            }
        });

        addRequest(request, TAG);
    }

    private void onSongRequestError(int code, String message) {
        // Song errors are shown only as a toast; the code and raw message are formatted together.
        String text = getString(R.string.http_fail, code, message);
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * A null list and an empty list get different toasts. Otherwise the controller plays the whole
     * list from index 0, or with random type 2 from a random index; for 12 songs, nextInt(12)
     * gives 0 to 11.
     */
    private void onRefreshSongComplete(int best_id, ArrayList<Song> list) {
        if (list == null) {
            Toast.makeText(getActivity(), R.string.list_empty, Toast.LENGTH_SHORT).show();
        } else {

            if (list.size() == 0) {
                Toast.makeText(getActivity(), R.string.selection_detail_list_empty, Toast
                        .LENGTH_SHORT).show();
            } else {
                MusicController controller = getApp()
                        .getMusicController();
                int index = 0;
                // random play mode starts from a random song
                if (controller.getRandomType() == 2) {
                    index = new Random().nextInt(list.size());
                }
                controller.playSelectionList(best_id, list, index);
            }

        }

    }

    private void startListenFavDB() {
        // Registers with notifyForDescendants true, so changes under any URI below the fav table
        // URI also trigger the observer.
        getActivity().getContentResolver().registerContentObserver(MyFavTable.URI, true,
                observer);
    }

    private void stopListenFavDB() {
        getActivity().getContentResolver().unregisterContentObserver(observer);
    }

    /**
     * Its Handler is created with the fragment, so onChange runs on that thread; each change
     * redraws the rows so fav markers reflect the table.
     */
    private final ContentObserver observer = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    };
}
