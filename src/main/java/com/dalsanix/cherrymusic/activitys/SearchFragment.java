/*
 * Runs a search screen: typing into an auto-complete field shows a two-page pager of suggestion
 * words fetched from the server and of search history kept in the database, and every keystroke
 * reschedules a delayed suggestion request. Submitting a query records it in the history and sends
 * a song search. The result then fills the main list with an album strip as its header and singer
 * and song rows below. Clicking a song plays it through the MusicController, while singers and
 * albums are passed to the parent fragment through SearchListener. Local broadcasts redraw the
 * result rows on playback and download events. The two flags loadSuggestionWords and
 * backToThisPage make onTextChanged skip its work after text is set by code or after the fragment
 * is paused.
 */
package com.dalsanix.cherrymusic.activitys;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.adapters.SearchAdapter;
import com.dalsanix.cherrymusic.activitys.adapters.ViewPagerAdapter;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.Album;
import com.dalsanix.cherrymusic.models.SearchResult;
import com.dalsanix.cherrymusic.models.Singer;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.player.MusicController;
import com.dalsanix.cherrymusic.utils.DisplayUtils;
import com.dalsanix.cherrymusic.utils.DrawableUtil;
import com.dalsanix.cherrymusic.utils.KeyBoardUtil;
import com.dalsanix.cherrymusic.utils.SongUtil;
import com.dalsanix.cherrymusic.views.MultiSwipeRefreshLayout;

import java.util.ArrayList;

/**
 * 搜索界面，点击音乐播放，点击专辑跳转到专辑详情界面，点击歌手跳转到歌手详情界面
 */
public class SearchFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Used as the tag for every addRequest call, so cancelRequest(TAG) in onDestroy cancels all of
     * this fragment's pending HTTP requests at once.
     */
    private static final String TAG = SearchFragment.class.getSimpleName();

    /**
     * Adapter for the current search result. It stays null until the first non-null result, is
     * replaced by each new search and is destroyed in onDestroy, so every use checks it for null
     * first.
     */
    private SearchAdapter mAdapter;

    /**
     * Taken from the application in onCreate and set to null in onDestroy; the playback receiver
     * checks it for null before use.
     */
    private MusicController musicController;

    /**
     * Cached across view recreations: onCreateView inflates and wires everything only while this
     * is null, and later calls return the same tree.
     */
    private View rootView;

    private Button btnClear;

    private TextView btnEmptyView;

    /**
     * Container for the tab pager and the clear-history button. It is shown while the user types
     * and hidden once search results are displayed.
     */
    private View layoutPager;

    private ViewPager viewPager;

    private TabLayout tabLayout;

    private AutoCompleteTextView editText;

    private MultiSwipeRefreshLayout swipeRefreshSong;

    /**
     * mListView shows the search results; the other two lists are the suggestion and history pages
     * of the view pager.
     */
    private ListView mListView, mHistoryListView, mSuggestionListView;

    private HorizontalScrollView horizontalScrollView;

    private SearchListener searchListener;

    /**
     * When false, the next onTextChanged schedules no suggestion request and sets this back to
     * true. Click handlers clear it just before calling setText, so picking a word searches at
     * once instead of also fetching suggestions for it.
     */
    private boolean loadSuggestionWords = true;
    /**
     * Set in onPause. The first onTextChanged after that returns early, so the result list stays
     * visible and no suggestion request is queued, and the flag is cleared.
     */
    private boolean backToThisPage = false;

    /**
     * The message code for a delayed suggestion request, and the delay in milliseconds.
     */
    private static final int MESSAGE_SEARCH = 1;
    private static final int SEARCH_DELAY = 500;
    /**
     * Debounces suggestion loading. beforeTextChanged removes any queued MESSAGE_SEARCH and
     * onTextChanged queues a new one 500 ms later, so only the last edit in a burst reaches the
     * server. For example, typing "a" and then "ab" 300 ms apart sends a single request for "ab".
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_SEARCH: {
                    // msg.obj holds the CharSequence passed to onTextChanged and is turned into a
                    // String only when the delay ends.
                    String key = String.valueOf(msg.obj);
                    loadSuggestionWords(key);
                }
                break;
            }
        }
    };

    /**
     * Redraws the result rows when playback state or the current song changes. It does nothing
     * while the controller is missing or a radio stream is playing.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (musicController != null && !musicController.isPlayingRadio()) {
                if (action.equals("com.dalsanix.cherrymusic.action.STATE_UPDATE")) {
                    int state = intent.getIntExtra("state", -1);
                    // Only the state values 2 and 3 trigger a redraw. Any other value, including
                    // the default -1 when the extra is absent, is ignored.
                    if (state == 3 || state == 2) {
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                } else if (action.equals("com.dalsanix.cherrymusic.action.UPDATE_SONG")) {
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    /**
     * Shows or hides the download indicator of a single result row. The row is found by the view
     * tagged with the download's file id.
     */
    private final BroadcastReceiver downloadBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.dalsanix.cherrymusic.ACTION_DOWNLOAD")) {
                if (mAdapter != null) {
                    String music_id = intent.getStringExtra("file_id");
                    int state = intent.getIntExtra("status", -1);
                    int percent = intent.getIntExtra("percent", -1);
                    // findViewWithTag searches only views that are currently in the list's
                    // hierarchy, so rows that are scrolled away are not touched here.
                    View view = mListView.findViewWithTag(music_id);
                    if (view != null && view instanceof ImageView) {
                        // A status of 0 shows the indicator. Every other value hides it, including
                        // -1 when the extra is missing.
                        if (state != 0) {
                            view.setVisibility(View.GONE);
                        } else {
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    };

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    String classNameString() {
        return "SearchFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per fragment instance; the receivers, the context menu and the click handlers
        // all use this reference.
        musicController = getApp().getMusicController();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The whole setup below runs only on the first call. Later calls skip to detaching the
        // cached view from its old parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_search, container, false);//falase代表不加到container里面去
            swipeRefreshSong = (MultiSwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
            mListView = (ListView) rootView.findViewById(android.R.id.list);
            btnEmptyView = (TextView) rootView.findViewById(android.R.id.empty);
            layoutPager = rootView.findViewById(R.id.layout_pager);
            viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
            btnClear = (Button) layoutPager.findViewById(R.id.btn_clear_history);
            ImageButton btnClose = (ImageButton) rootView.findViewById(R.id.btn_close);
            btnClose.setOnClickListener(this);
            btnClear.setOnClickListener(this);
            // The album header is added before any adapter is set, because older platform versions
            // reject addHeaderView once the ListView has an adapter.
            initHeader();
            mListView.setEmptyView(btnEmptyView);
            // At first the main list uses the string click listener. onRefreshComplete switches it
            // to searchItemClickListener once results arrive.
            mListView.setOnItemClickListener(historyItemClickListener);
            mListView.setOnScrollListener(getScrollListener());

            int[] colors = DrawableUtil.getColorScheme(getActivity());
            // The color scheme from DrawableUtil must hold at least four entries, because indexes
            // 0 to 3 are read.
            swipeRefreshSong.setColorSchemeColors(colors[0], colors[1], colors[2], colors[3]);
            editText = (AutoCompleteTextView) rootView.findViewById(R.id.edit_text);
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the IME search action starts a search. Returning false leaves the event
                    // unconsumed, so the default handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        //关闭软键盘
                        KeyBoardUtil.close(getActivity());
                        startSearchTask(editText.getText().toString());
                    }
                    return false;
                }
            });
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Drops the suggestion request queued by the previous keystroke before a new
                    // one is scheduled in onTextChanged.
                    handler.removeMessages(MESSAGE_SEARCH);
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if(backToThisPage){
                        backToThisPage = false;
                        return;
                    }
                    // Typing brings the pager back on top of the results.
                    layoutPager.setVisibility(View.VISIBLE);
                    tabLayout.setVisibility(View.VISIBLE);
                    if (viewPager.getCurrentItem() != 2) {
                        // Moves the pager to the suggestion page so the coming suggestions are in
                        // view.
                        viewPager.setCurrentItem(0);
                    }
                    // Hides the result list while the user is editing the query.
                    swipeRefreshSong.setVisibility(View.GONE);
                    if (loadSuggestionWords) {
                        Message msg = handler.obtainMessage(MESSAGE_SEARCH, s);
                        handler.sendMessageDelayed(msg, SEARCH_DELAY);
                    } else {
                        loadSuggestionWords = true;
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // Focuses the field and opens the soft keyboard as soon as the view is created.
            editText.requestFocusFromTouch();
            editText.requestFocus();
            KeyBoardUtil.open(editText);

            ImageButton btnSearch = (ImageButton) rootView.findViewById(R.id.btn_search);
            btnSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    KeyBoardUtil.close(getActivity());
                    startSearchTask(editText.getText().toString());
                }
            });

            // The receivers are registered once, together with the cached view, and are
            // unregistered only in onDestroy. They therefore stay active between onDestroyView and
            // the next onCreateView.
            registerMusicReceiver();
            registerDownloadReceiver();

            // This must run after btnClear is assigned, because the page-change listener uses it.
            // It must also run before setupWithViewPager, which builds the tabs from the adapter's
            // titles.
            initViewPager();

            tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
            tabLayout.setupWithViewPager(viewPager);
        }
        // A cached rootView may still be attached to the container of the previous view. Returning
        // it with a parent would make the framework throw IllegalStateException when it adds the
        // view again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * Animates the view's width and height together between 0 and search_top_height. With close
     * set, the size shrinks as the animated value rises: for a 48 px dimension, a value of 12
     * gives 36 px.
     */
    private void showCloseBtnAnim(final View view, final boolean close) {
        final int width = (int) getResources().getDimension(R.dimen.search_top_height);
        ValueAnimator animator = ValueAnimator.ofInt(0, width);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.width = close ? width - value : value;
                params.height = close ? width - value : value;
                view.setLayoutParams(params);
            }
        });
        animator.start();
    }

    /**
     * Builds a listener that closes the keyboard on any change of scroll state. The result list
     * and both pager lists each get their own instance.
     */
    private AbsListView.OnScrollListener getScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                KeyBoardUtil.close(getActivity());
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        };
    }

    /**
     * Page 0 shows suggestions and page 1 shows history. The titles are added in the same order,
     * so the tab labels line up with the pages.
     */
    private void initViewPager() {
        ArrayList<View> views = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();

        mSuggestionListView = initViewPagerItem();
        views.add(mSuggestionListView);

        mHistoryListView = initViewPagerItem();
        views.add(mHistoryListView);

        titles.add(getString(R.string.suggestion_search));
        titles.add(getString(R.string.search_history));

        ViewPagerAdapter adapter = new ViewPagerAdapter(views, titles, null);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The clear-history button is visible only on the history page.
                btnClear.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // This request is sent at once, not through the debounced handler.
        loadSuggestionWords("");//全部的热门搜索关键字

        // Fills the history page from the database off the main thread.
        new LoadHistoryTask().execute();
    }

    private ListView initViewPagerItem() {
        // Inflated without a parent, so the pager supplies the layout params. Item clicks expect
        // String items, which both HistoryAdapter lists provide.
        ListView listView = (ListView) LayoutInflater.from(getActivity()).inflate(R.layout.layout_search_list_view, null);
        listView.setOnItemClickListener(historyItemClickListener);
        listView.setOnScrollListener(getScrollListener());
        return listView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Sends a suggestion request tagged with TAG. Success and error are handled only while the
     * fragment is attached; errors go to onHttpError from the base class.
     */
    private void loadSuggestionWords(final String key) {
        addRequest(RequestManager.suggestionWords(key, new OnHttpResultHandler<ArrayList<String>>() {
            @Override
            public void onSuccess(ArrayList<String> result) {
                if (!isFragmentDetach()) {
                    onSuggestionWordsLoaded(result);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (!isFragmentDetach()) {
                    onHttpError(errorCode, errorMessage);
                }
            }

            @Override
            public void onFinish() {

            }
        }), TAG);
    }

    private void onSuggestionWordsLoaded(ArrayList<String> result) {
        // Suggestions reuse HistoryAdapter, so each suggestion row also gets the delete button
        // wired to DeleteHistoryTask.
        mSuggestionListView.setAdapter(new HistoryAdapter(getActivity(), result));
    }

    @Override
    public void onResume() {
        super.onResume(); 
    }

    @Override
    public void onPause() {
        super.onPause();
        KeyBoardUtil.close(getActivity());
        // Arms the one-shot skip of the next onTextChanged.
        backToThisPage = true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A null parent fragment casts to null without an error. A parent that is not a
            // SearchListener throws ClassCastException, which is caught here and leaves the field
            // unchanged. Every caller checks the field for null.
            searchListener = (SearchListener) getParentFragment();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Prevents album or singer clicks from reaching the parent after the fragment is detached.
        searchListener = null;
    }

    private void registerMusicReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dalsanix.cherrymusic.action.STATE_UPDATE");
        intentFilter.addAction("com.dalsanix.cherrymusic.action.UPDATE_SONG");
        // Registered with LocalBroadcastManager, so only broadcasts sent through it inside this
        // process arrive here.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);
    }

    private void unregisterMusicReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    private void registerDownloadReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dalsanix.cherrymusic.ACTION_DOWNLOAD");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadBroadcastReceiver, intentFilter);
    }

    private void unregisterDownloadReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadBroadcastReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exception thrown while unregistering is printed and does not stop the rest of the
        // cleanup.
        try {
            unregisterMusicReceiver();
            unregisterDownloadReceiver();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cancels the pending suggestion and search requests, then releases the adapter. Removing
        // every handler message keeps a queued suggestion request from running after destruction.
        cancelRequest(TAG);
        if (mAdapter != null) {
            mAdapter.destroy();
            mAdapter = null;
        }
        handler.removeCallbacksAndMessages(null);

        musicController = null;
    }

    /**
     * An empty or null key is ignored. Otherwise the refresh spinner is shown and the key is saved
     * to history (AddHistoryTask then reloads the history page). The search request is sent last,
     * and its onFinish hides the spinner again while the fragment is attached, on success or
     * error.
     */
    private void startSearchTask(final String key) {
        if (!TextUtils.isEmpty(key)) {
            swipeRefreshSong.setRefreshing(true);
            new AddHistoryTask().execute(key);
            addRequest(RequestManager.searchSong(key, 0, 0, new OnHttpResultHandler<SearchResult>() {
                @Override
                public void onSuccess(SearchResult result) {
                    if (!isFragmentDetach()) {
                        onRefreshComplete(result, key);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (!isFragmentDetach()) {
                        onRequestError(errorCode, errorMessage);
                    }
                }

                @Override
                public void onFinish() {
                    if (!isFragmentDetach()) {
                        swipeRefreshSong.setRefreshing(false);
                    }
                }
            }), TAG);
        }
    }

    /**
     * An empty message, or the literal text "NULL", is replaced by the generic failure string. The
     * code and message are then formatted into the empty view. The list and its adapter are left
     * as they are.
     */
    private void onRequestError(int errorCode, String errorMessage) {
        if (TextUtils.isEmpty(errorMessage) || errorMessage.equals("NULL")) {
            errorMessage = getString(R.string.request_fail);
        }
        String error = getString(R.string.http_fail, errorCode, errorMessage);
        btnEmptyView.setText(error);
    }

	/*
     * 显示搜索结果
	 */

    private void onRefreshComplete(SearchResult result, String key) {
        // A null result only shows a toast and leaves the current list unchanged.
        if (result == null) {
            Toast.makeText(getActivity(), R.string.list_null, Toast.LENGTH_SHORT).show();
        } else {
            // The album header is refilled before the new adapter is attached, so the strip and
            // the rows come from the same result.
            updateHeaderAlbum(result.getAlbumArrayList());
            mAdapter = new SearchAdapter(getActivity(), result);
            mListView.setAdapter(mAdapter);
            mListView.setEmptyView(btnEmptyView);
            // From here on a tap on a result row plays a song or opens a singer instead of
            // searching for a string.
            mListView.setOnItemClickListener(searchItemClickListener);
            swipeRefreshSong.setVisibility(View.VISIBLE);
            layoutPager.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
            // With zero hits, the first correction, if there is one, becomes a clickable hint that
            // runs the corrected search. Otherwise a plain hint is shown and any earlier click
            // handler is removed.
            if (result.getCount() == 0) {
                //0结果而已
                if (result.getCorrectList().size() > 0) {
                    final String correct = result.getCorrectList().get(0);
                    String emptyHint = getString(R.string.search_result_empty_has_correct, key, correct);
                    btnEmptyView.setText(Html.fromHtml(emptyHint));
                    btnEmptyView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadSuggestionWords = false;//为了不收纳输入框背后的自动补齐功能的影响
                            editText.setText(correct);
                            if (!TextUtils.isEmpty(correct)) {
                                editText.setSelection(correct.length());
                            }
                            KeyBoardUtil.close(getActivity());
                            startSearchTask(correct);
                        }
                    });//显示0结果
                } else {
                    String emptyHint = getString(R.string.search_result_empty, key);
                    btnEmptyView.setText(emptyHint);
                    btnEmptyView.setOnClickListener(null);
                }
                // Detaching the adapter makes the ListView show btnEmptyView with the hint set
                // above. mAdapter still refers to the new adapter.
                mListView.setAdapter(null);
            }
        }
    }

    /**
     * The strip is inflated once and reused. updateHeaderAlbum only swaps its children.
     */
    private void initHeader() {
        if (horizontalScrollView == null) {
            horizontalScrollView = (HorizontalScrollView) LayoutInflater.from(getActivity()).inflate(R.layout.layout_search_album_header, null);
        }
        mListView.addHeaderView(horizontalScrollView);
    }

    /**
     * Clears the strip and adds one card per album, with a spacer between neighbours, so n albums
     * give 2n−1 children: 3 albums give 5. A null or empty list leaves the strip empty.
     */
    private void updateHeaderAlbum(ArrayList<Album> albumArrayList) {
        ViewGroup layout = (ViewGroup) horizontalScrollView.findViewById(R.id.layout);
        layout.removeAllViews();
        if (albumArrayList != null && albumArrayList.size() > 0) {
            int size = albumArrayList.size();
            for (int i = 0; i < size; i++) {
                layout.addView(getAlbumItem(albumArrayList.get(i)));
                if (i < size - 1) {
                    layout.addView(getPaddingView());
                }
            }
        }
    }

    /**
     * Builds one card of a fixed width. A date that is empty or the literal text "null" is shown
     * blank. The cover is loaded through Glide from the full URL, with the default cover shown
     * while loading and on error.
     */
    private View getAlbumItem(final Album album) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_album_item, null);
        int width = (int) getResources().getDimension(R.dimen.search_album_item_width);
        view.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView textName = (TextView) view.findViewById(R.id.text_name);
        TextView textSinger = (TextView) view.findViewById(R.id.text_singer);
        TextView textDesc = (TextView) view.findViewById(R.id.text_desc);
        ImageView imageCover = (ImageView) view.findViewById(R.id.image);

        textName.setText(album.getName());
        textSinger.setText(album.getArtist());
        String date = album.getDate();
        if (TextUtils.isEmpty(date) || date.equals("null")) {
            date = "";
        }
        textDesc.setText(date);
        Glide.with(this)
                .load(Uri.parse(HttpURLUtil.getFullURL(album.getCover())))
                .diskCacheStrategy(DiskCacheStrategy.ALL)//设置缓存
                .placeholder(R.drawable.ic_music_cover)//加载时的图片
                .error(R.drawable.ic_music_cover)//加载异常时的图片
                .into(imageCover);

        // The click is forwarded only while a SearchListener is attached.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchListener != null) {
                    searchListener.onAlbumClicked(album);
                }
            }
        });
        return view;
    }

    /**
     * A 4 dp spacer with zero height, placed between album cards.
     */
    private View getPaddingView() {
        View view = new View(getActivity());
        int width = DisplayUtils.dip2px(getActivity(), 4);
        view.setLayoutParams(new ViewGroup.LayoutParams(width, 0));
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                // Closing pops this screen off the back stack when an entry exists and otherwise
                // finishes the host activity.
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                } else {
                    getActivity().finish();
                }
                break;
            case R.id.btn_clear_history: {
                // The history page reloads after DeleteAllHistoryTask only if at least one row was
                // removed.
                new DeleteAllHistoryTask().execute();
            }
            break;
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu position counts the album header, so it is shifted into adapter indexes: with
        // one header, list position 3 is adapter item 2.
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        position = position - mListView.getHeaderViewsCount();
        menu.clear();
        if (mAdapter != null) {
            Object item = mAdapter.getItem(position);
            // Only song rows get menu items. Item id 0 is like or unlike, chosen from the song's
            // current state in the database, and item id 1 adds the song to the playlist.
            if (item instanceof Song) {
                Song music = (Song) item;
                String music_name = music.getMusic_name();
                menu.setHeaderTitle(music_name);
                String musicID = ((Song) item).getMusic_id();
                if (DB.get().isMyLikedSong(musicID)) {
                    menu.add(Menu.NONE, 0, Menu.NONE, R.string.menu_unlike);
                } else {
                    menu.add(Menu.NONE, 0, Menu.NONE, R.string.menu_like);
                }
                menu.add(Menu.NONE, 1, Menu.NONE, R.string.add_to_playlist);
            }
        }
    }

    /**
     * 搜索结果列表的ContextMenuItem监听
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        if (mAdapter != null) {
            // Uses the same header shift as onCreateContextMenu, so the item ids match the menu
            // built there.
            int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
            position = position - mListView.getHeaderViewsCount();
            Object object = mAdapter.getItem(position);
            Song song = (Song) object;
            if (song != null) {
                if (item.getItemId() == 1) {
                    // Songs are not added to the playlist while a radio stream plays; a toast
                    // explains this instead.
                    if (musicController.isPlayingRadio()) {
                        Toast.makeText(getActivity(), R.string.add_to_playlist_while_playing_radio, Toast.LENGTH_SHORT).show();
                    } else {
                        musicController.addSongToPlayList(song);
                        Toast.makeText(getActivity(), R.string.add_to_playlist_success, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    switch (item.getItemId()) {
                        case 0: {
                            boolean isLiked = DB.get().isMyLikedSong(song.getMusic_id());
                            // Flips the like state read from the database just before the call.
                            SongUtil.onLike(getActivity(), song, !isLiked);
                        }
                        break;
                    }
                }
            }
        }
        return true;
    }

/*
     * LISTENER
	 */

    private final AdapterView.OnItemClickListener historyItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (parent.getAdapter() != null) {
                Object object = parent.getAdapter().getItem(position);
                if (object != null && object instanceof String) {
                    loadSuggestionWords = false;//为了不收纳输入框背后的自动补齐功能的影响
                    String key = (String) object;
                    editText.setText(key);
                    if (!TextUtils.isEmpty(key)) {
                        editText.setSelection(key.length());
                    }

                    KeyBoardUtil.close(getActivity());
                    startSearchTask(key);
                }
            }
        }
    };

    /**
     * The adapter lists singers before songs, so a song's index in the playlist is its adapter
     * position minus the number of singers. With one header and two singers, list position 5 is
     * adapter item 4 and song index 2.
     */
    private final AdapterView.OnItemClickListener searchItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int headerCount = mListView.getHeaderViewsCount();
            position = position - headerCount;
            Object object = mAdapter.getItem(position);
            if (object != null) {
                if (object instanceof Song) {
                    SearchResult result = mAdapter.getSearchResult();
                    int singerCount = result.getArtistArrayList().size();
                    musicController.playSearch(result.getSongArrayList(), position - singerCount);
                } else {
                    // Any item that is not a Song is treated as a Singer and forwarded to the
                    // parent.
                    if (searchListener != null) {
                        Singer singer = (Singer) object;
                        searchListener.onSingerClicked(singer);
                    }
                }
            }
        }
    };

    /********************** HISTORY ***************************/

    private class HistoryAdapter extends BaseAdapter {
        /**
         * Shows the given list of strings, one row each, and is used for both history and
         * suggestions.
         */
        private final LayoutInflater inflater;
        private final ArrayList<String> histories;

        public HistoryAdapter(Context context, ArrayList<String> histories) {
            this.inflater = LayoutInflater.from(context);
            this.histories = histories;
        }

        @Override
        public int getCount() {
            return histories.size();
        }

        @Override
        public Object getItem(int position) {
            return histories.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions; the data has no stable id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row is reused only if it carries a ViewHolder tag, otherwise a new row is
            // inflated.
            if (convertView == null || convertView.getTag() == null) {
                convertView = inflater.inflate(R.layout.layout_search_history_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final String text = histories.get(position);
            holder.text.setText(text);
            // The delete listener is set again on every bind, because a recycled row now shows a
            // different string.
            holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new DeleteHistoryTask().execute(text);
                }
            });
            return convertView;
        }

        /**
         * Caches the two child views so that findViewById runs once per inflated row.
         */
        class ViewHolder {
            final TextView text;
            final ImageButton btnDelete;

            public ViewHolder(View convertView) {
                text = (TextView) convertView.findViewById(R.id.text);
                btnDelete = (ImageButton) convertView.findViewById(R.id.btn_delete);
            }
        }
    }

    private class AddHistoryTask extends AsyncTask<String, Void, Void> {

        /**
         * Writes the key to the database off the main thread. onPostExecute then starts
         * LoadHistoryTask so the history page shows the new entry.
         */
        @Override
        protected Void doInBackground(String... params) {
            DB.get().addSearchHistory(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            new LoadHistoryTask().execute();
        }
    }

    private class LoadHistoryTask extends AsyncTask<Void, Void, ArrayList<String>> {
        /**
         * Reads the stored history in the background and delivers it only while the fragment is
         * attached.
         */
        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            return DB.get().getSearchHistory();
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            super.onPostExecute(result);
            if (!isFragmentDetach()) {
                onLoadHistoryDone(result);
            }
        }
    }

    private void onLoadHistoryDone(ArrayList<String> histories) {
        // A new adapter is set each time instead of updating the old one in place.
        mHistoryListView.setAdapter(new HistoryAdapter(getActivity(), histories));
    }

    private class DeleteHistoryTask extends AsyncTask<String, Void, Integer> {

        /**
         * Deletes one history string. The count of rows it returns decides in onDeleteDone whether
         * the page reloads.
         */
        @Override
        protected Integer doInBackground(String... params) {
            return DB.get().deleteSearchHistory(params[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (!isFragmentDetach()) {
                onDeleteDone(result);
            }
        }
    }

    /**
     * Deletes every history entry in the background and reports the count of rows removed.
     */
    private class DeleteAllHistoryTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            return DB.get().deleteAllSearchHistory();
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (!isFragmentDetach()) {
                onDeleteDone(result);
            }
        }
    }

    /**
     * Reloads the history page only when at least one row was deleted; a count of 0 leaves the
     * list as it is.
     */
    private void onDeleteDone(int result) {
        if (result > 0) {
            new LoadHistoryTask().execute();
        }
    }

    /**
     * 搜索页面点击回调Fragment监听
     */
    public interface SearchListener {
        /**
         * Implemented by the parent fragment, which onAttach casts to this type; called when an
         * album card in the header strip is clicked.
         */
        void onAlbumClicked(Album album);

        /**
         * Called for any non-song row in the search results.
         */
        void onSingerClicked(Singer singer);
    }
}
