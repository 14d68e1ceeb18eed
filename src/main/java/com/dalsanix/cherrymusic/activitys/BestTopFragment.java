/*
 * Loads one ranked list's content from the server by the "param" argument, then builds a screen
 * with a collapsing header image, the list's texts, a horizontal row of song covers and a play
 * button for the selected song. The flow runs in order: onCreate reads the arguments,
 * onViewCreated calls loadTopContent, and the result handler passes the content to onLoadSuccess,
 * which calls initHeaderView and initView. The song row, the song title and the play button share
 * the selected music id. The play icon follows broadcast player state updates, and the header
 * height and shadow alpha follow the scroll offset.
 */
package com.dalsanix.cherrymusic.activitys;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.event.AddEventTask;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.models.TopContent;
import com.dalsanix.cherrymusic.player.MusicController;
import com.dalsanix.cherrymusic.utils.DialogUtil;
import com.dalsanix.cherrymusic.utils.DisplayUtils;
import com.dalsanix.cherrymusic.views.MyScrollView;

import java.util.ArrayList;

/**
 * Acts as click listener for the back and share buttons, as item-click listener that plays a
 * position from the song list, and as scroll listener driving the collapsing header.
 */
public class BestTopFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        MyScrollView.onScrollChange {
    public static final String ARG_PARAM = "param";
    public static final String ARG_AD_ID = "ad_id";
    private static final String TAG = BestTopFragment.class.getSimpleName();
    private static final float MAX_ALPHA = 1f;
    private static final float MIN_ALPHA = 0f;

    /**
     * Request key for the content; it is also used as the share page id and is parsed as an int
     * when playback starts.
     */
    private String param;
    /**
     * Null until a load succeeds; most view setup and the share action read it.
     */
    private TopContent topContent;

    private View rootView;
    /**
     * Music id of the song shown in the detail area; the row marks the cover whose id equals it.
     */
    private String selectMusicId;

    /**
     * Header height bounds in pixels, set in initHeaderView; scrolling moves the height between
     * them.
     */
    private float maxHeaderHeight = 0;
    private float minHeaderHeight = 0;
    /**
     * Last applied header height; the starting -1 makes the first scroll event always apply a
     * layout.
     */
    private float oldHeight = -1;

    private int ad_id;

    public BestTopFragment() {
    }

    /**
     * Packs both values into the arguments bundle so they survive the fragment being recreated by
     * the system.
     */
    public static BestTopFragment newInstance(String param, int ad_id) {
        BestTopFragment fragment = new BestTopFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_AD_ID, ad_id);
        args.putString(ARG_PARAM, param);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    String classNameString() {
        return "BestTopFragment";
    }

    /**
     * Takes the shared music controller from the application and reads both arguments; without a
     * non-empty param nothing can be loaded, so the host activity is closed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        musicController = getApp().getMusicController();
        icPlayID = R.drawable.btn_play;
        icPauseID = R.drawable.btn_pause;
        if (getArguments() != null) {
            ad_id = getArguments().getInt(ARG_AD_ID);
            param = getArguments().getString(ARG_PARAM);
        }

        if (TextUtils.isEmpty(param)) {
            getActivity().finish();
            Toast.makeText(getActivity(), "ad_id null", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Inflates the layout only once and keeps it. A later call reuses the same view and the same
     * receiver registration, and it first removes the view from any old parent, because a view can
     * have only one parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_best_top, container, false);
            registerMusicReceiver();
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * Fills the body from topContent, so it must run after a successful load. The image height is
     * derived from the screen width, and the play controls are set up before a song is selected.
     */
    private void initView(View rootView) {
        int width = DisplayUtils.getScreenWidth(getActivity());
        int imageHeight = DisplayUtils.getIndepMusicianImgHeight(width);

        ImageView image = (ImageView) rootView.findViewById(R.id.image);
        ViewGroup.LayoutParams params = image.getLayoutParams();
        params.height = imageHeight;
        image.setLayoutParams(params);

        final TextView textTitle = (TextView) rootView.findViewById(R.id.text_title);
        final TextView textName = (TextView) rootView.findViewById(R.id.text_name);
        final TextView textDec = (TextView) rootView.findViewById(R.id.text_dec);
        final View viewLine = rootView.findViewById(R.id.view_line);
        // The description height is known only after layout, so the divider line is sized to it in
        // the first pre-draw pass.
        ViewTreeObserver observer = textDec.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                int height = textDec.getHeight();
                ViewGroup.LayoutParams params = viewLine.getLayoutParams();
                params.height = height;
                viewLine.setLayoutParams(params);
                // Removing the listener makes the sizing run once. Returning false skips this
                // frame, so the next frame draws with the new line height.
                textDec.getViewTreeObserver().removeOnPreDrawListener(this);
                return false;
            }

        });
        TextView textIntro = (TextView) rootView.findViewById(R.id.text_intro);
        textSongName = (TextView) rootView.findViewById(R.id.text_song_name);
        btnPlay = (ImageButton) rootView.findViewById(R.id.btn_play);

        Glide.with(this).load(Uri.parse(HttpURLUtil.getFullURL(topContent.getMid_img())))
                .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.bg_selection)
                .error(R.drawable.bg_selection).into(image);
        textTitle.setText(topContent.getTitle());
        textName.setText(topContent.getSubtitle());
        textDec.setText(topContent.getDesc1());
        textIntro.setText(topContent.getDesc2());

        MyScrollView myScrollView = (MyScrollView) rootView.findViewById(R.id.my_scroll_view);
        myScrollView.setScrollListener(this);

        // Selects the first song by default, only when the song list is non-empty.
        if (topContent.getSongList() != null && topContent.getSongList().size() > 0) {
            initSongDetail(0);
        }
        initMusicianSongs();
    }

    private ViewGroup songsLayout;

    /**
     * Binds one cover in the song row and routes its click to selectionMusic with its list index.
     * A selected song hides its name (INVISIBLE keeps its space) and shows the marker line.
     */
    private void initViewPagerItem(View view, int image_id, int text_id, int line_id, final int song_index, Song descSong) {
        ImageView imageView = (ImageView) view.findViewById(image_id);
        TextView textView = (TextView) view.findViewById(text_id);
        View lineView = view.findViewById(line_id);
        Glide.with(this).load(Uri.parse(HttpURLUtil.getFullURL(descSong.getCover()))).diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.ic_music_cover).error(R.drawable.ic_music_cover).into(imageView);
        textView.setText(descSong.getMusic_name());
        if (!TextUtils.isEmpty(selectMusicId) && selectMusicId.equals(descSong.getMusic_id())) {
            lineView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.INVISIBLE);
        } else {
            lineView.setVisibility(View.INVISIBLE);
            textView.setVisibility(View.VISIBLE);
        }
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectionMusic(song_index);
            }
        });
    }

    /**
     * Shows the chosen song in the detail area, then refreshes the markers so only the cover
     * matching the new selectMusicId is marked.
     */
    private void selectionMusic(int song_index) {
        initSongDetail(song_index);
        updateMusicianSongs();
    }

    /**
     * Rebuilds the row from scratch, one inflated item per song with a spacer between neighbours.
     * For 3 songs the children are song0, spacer, song1, spacer, song2, so song k sits at child
     * 2k.
     */
    private void initMusicianSongs() {
        songsLayout = (ViewGroup) rootView.findViewById(R.id.layout);
        songsLayout.removeAllViews();
        if (topContent != null) {
            ArrayList<Song> descSongs = topContent.getSongList();
            if (descSongs != null && descSongs.size() > 0) {
                View view;
                int size = descSongs.size();
                for (int i = 0; i < size; i++) {
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_musician_music_item, null);
                    initViewPagerItem(view, R.id.image, R.id.text, R.id.line, i, descSongs.get(i));
                    songsLayout.addView(view);
                    if (i < size - 1) {
                        songsLayout.addView(getPaddingView());
                    }
                }
            }
        }
    }

    /**
     * Uses the layout built by initMusicianSongs, where even children are songs and odd ones are
     * spacers; child i maps to song i / 2, for example child 4 to song 2.
     */
    private void updateMusicianSongs() {
        ArrayList<Song> descSongs = topContent.getSongList();
        int count = songsLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            if (i % 2 == 0) {
                View view = songsLayout.getChildAt(i);
                TextView textView = (TextView) view.findViewById(R.id.text);
                View lineView = view.findViewById(R.id.line);
                if (!TextUtils.isEmpty(selectMusicId) && selectMusicId.equals(descSongs.get(i / 2).getMusic_id())) {
                    lineView.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.INVISIBLE);
                } else {
                    lineView.setVisibility(View.INVISIBLE);
                    textView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Spacer 16 dp wide and 0 high, used only for horizontal spacing between covers.
     */
    private View getPaddingView() {
        View view = new View(getActivity());
        int width = DisplayUtils.dip2px(getActivity(), 16);
        view.setLayoutParams(new ViewGroup.LayoutParams(width, 0));
        return view;
    }

    private TextView textSongName;
    private ImageButton btnPlay;

    /**
     * Makes the song at song_index the selected one and tags the play button with its id, so the
     * click handler and updatePlayBtn can compare it with the controller's current song.
     */
    private void initSongDetail(final int song_index) {
        Song descSong = topContent.getSongList().get(song_index);
        selectMusicId = descSong.getMusic_id();
        textSongName.setText(descSong.getMusic_name());
        String music_id = descSong.getMusic_id();
        btnPlay.setTag(music_id);
        btnPlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (btnPlay.getTag() != null) {
                    String music_id = String.valueOf(btnPlay.getTag());
                    // The tagged song is already loaded in the player, so the click only pauses or
                    // resumes it.
                    if (!TextUtils.isEmpty(music_id) && music_id.equals(musicController.getCurrentSongID())) {
                        musicController.toggle_playback();
                        return;
                    }
                }
                // Starts the whole list from this song. param must parse as a decimal int here.
                musicController.playBestTop(topContent.getSongList(), song_index, Integer.parseInt(param));
            }
        });

        updatePlayBtn();
    }

    /**
     * Shows the pause icon only when the tagged song is the controller's current song and it is
     * playing or preparing. Every other case, including a missing tag, falls through to the play
     * icon.
     */
    private void updatePlayBtn() {
        if (btnPlay != null) {
            if (btnPlay.getTag() != null) {
                String music_id = String.valueOf(btnPlay.getTag());
                if (!TextUtils.isEmpty(music_id) && music_id.equals(musicController.getCurrentSongID())) {
                    if (musicController.isPlayingOrPrepare()) {
                        btnPlay.setImageResource(icPauseID);
                        return;
                    }
                }
            }
            btnPlay.setImageResource(icPlayID);
        }
    }

    private RelativeLayout layoutHeader;
    private View viewShadow;

    /**
     * Sizes the header and the spacer above the body from the screen height. Example: 1920 px at
     * density 3 gives 1920 - 270 = 1650 px for the header and 1650 - 288 = 1362 px for the spacer.
     */
    private void initHeaderView(View rootView) {
        layoutHeader = (RelativeLayout) rootView.findViewById(R.id.layout_header);
        View emptyHeader = rootView.findViewById(R.id.view_empty_header);
        viewShadow = layoutHeader.findViewById(R.id.view_shadow);

        rootView.findViewById(R.id.btn_back).setOnClickListener(this);
        rootView.findViewById(R.id.btn_share).setOnClickListener(this);
        ImageView imageCover = (ImageView) layoutHeader.findViewById(R.id.image_cover);

        int screenHeight = DisplayUtils.getScreenHeight(getActivity());
        int headerHeight = screenHeight - DisplayUtils.dip2px(getActivity(), 90);
        maxHeaderHeight = headerHeight;
        minHeaderHeight = getResources().getDimension(R.dimen.selection_header_close_WH);
        ViewGroup.LayoutParams params = layoutHeader.getLayoutParams();
        params.height = headerHeight;
        layoutHeader.setLayoutParams(params);

        params = emptyHeader.getLayoutParams();
        params.height = headerHeight - DisplayUtils.dip2px(getActivity(), 96);
        emptyHeader.setLayoutParams(params);

        Glide.with(this).load(Uri.parse(HttpURLUtil.getFullURL(topContent.getTop_img())))
                .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.bg_selection)
                .error(R.drawable.bg_selection).into(imageCover);

        viewShadow.setBackgroundColor(Color.BLACK);
        // The argument is a fraction, not an alpha: a fraction of 1 (fully open header) gives
        // alpha 0, so the cover starts without shade.
        setShadowAlpha(MAX_ALPHA);
    }

    /**
     * Starts the load each time a view is created; the views are filled when the result arrives.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadTopContent();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                getActivity().finish();
                break;
            case R.id.btn_share:
                shareBestTop();
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing until content has loaded. The share offers the title, subtitle, top image and a
     * page link built from param, and it records a share event for ad_id.
     */
    private void shareBestTop() {
        if (topContent != null) {
            ShareSDK.initSDK(getActivity());
            OnekeyShare oks = new OnekeyShare();
            final String url = String.format("http://m.app.example/ad/%s.html", param);
            String imageUrl = HttpURLUtil.getBestTopImgFullURL(topContent.getTop_img());
            oks.setTitle(topContent.getTitle());
            oks.setText(topContent.getSubtitle());
            oks.setImageUrl(imageUrl);
            oks.setUrl(url);

            oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {

                @Override
                public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                    // Only for Sina Weibo, the text also gets a mention string and the link
                    // appended, for example "subtitle @name" followed by the url.
                    if (platform.getName().equals(SinaWeibo.NAME)) {
                        String text = paramsToShare.getText();
                        text += " @" + getString(R.string.share_end);
                        text += url;
                        paramsToShare.setText(text);
                    }
                }
            });

            oks.show(getActivity());

            // 统计分享数据
            AddEventTask addEventTask = new AddEventTask(9, "2", String.valueOf(ad_id));
            addEventTask.execute(new String[0]);
        }
    }

    /**
     * Each callback first checks that the fragment is still attached, because it may run after the
     * user has left. An error shows the message and closes the screen, and onFinish closes the
     * progress dialog.
     */
    private OnHttpResultHandler<TopContent> topContentHandler = new OnHttpResultHandler<TopContent>() {

        @Override
        public void onSuccess(TopContent result) {
            if (!isFragmentDetach()) {
                onLoadSuccess(result);
            }

        }

        @Override
        public void onError(int errorCode, String msg) {
            if (!isFragmentDetach()) {
                onHttpError(errorCode, msg);
                getActivity().finish();
            }
        }

        @Override
        public void onFinish() {
            if (!isFragmentDetach() && dlg != null && dlg.isShowing()) {
                dlg.dismiss();
                dlg = null;
            }
        }
    };
    /**
     * Progress dialog of the current load; null when no load is showing.
     */
    private ProgressDialog dlg;
    /**
     * Set by onStop when it dropped a load before content arrived; onStart reads it and clears it.
     */
    private boolean reloadOnStart;
    private MusicController musicController;
    private int icPlayID;
    private int icPauseID;

    /**
     * Stops state broadcasts and pending requests. A null controller also makes the receiver skip
     * any late update.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterMusicReceiver();
        cancelRequest(TAG);
        musicController = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pending loads are dropped when the screen leaves view. A load cancelled here before
        // content arrived is sent again when the screen returns.
        cancelRequest(TAG);
        if (topContent == null && dlg != null) {
            dlg.dismiss();
            dlg = null;
            reloadOnStart = true;
        }
    }

    /**
     * Repeats the load that onStop dropped, at most once for each stop.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (reloadOnStart) {
            reloadOnStart = false;
            loadTopContent();
        }
    }

    /**
     * Shrinks the header by the scroll offset t down to minHeaderHeight and turns the result into
     * an open fraction. Example: max 1650, min 150, t 300 gives height 1350 and fraction 1200 /
     * 1500 = 0.8, so the shadow alpha is 0.2. At t 1600 the height is clamped to 150, the fraction
     * is 0 and the alpha is 1.
     */
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        float height = maxHeaderHeight - t;
        if (height < minHeaderHeight) {
            height = minHeaderHeight;
        }
        // Skips the layout pass when the clamped height has not changed, as when scrolling on past
        // the collapsed size.
        if (oldHeight != height) {
            oldHeight = height;
            ViewGroup.LayoutParams params = layoutHeader.getLayoutParams();
            params.height = (int) height;
            layoutHeader.setLayoutParams(params);
            float p = (height - minHeaderHeight) / (maxHeaderHeight - minHeaderHeight);
            onScroll(p);
        }
    }

    /**
     * A negative t (overscroll) gives a height above the maximum and a fraction above 1, so the
     * fraction is clamped to 0..1 here.
     */
    private void onScroll(float percent) {
        if (percent > 1f) {
            percent = 1f;
        } else if (percent < 0f) {
            percent = 0f;
        }
        setShadowAlpha(percent);
    }

    private void setShadowAlpha(float percent) {
        viewShadow.setAlpha(getShadowAlpha(percent));
    }

    /**
     * 返回阴影透明度，范围（0~1）
     */
    private float getShadowAlpha(float percent) {
        // Inverts the open fraction: a fully open header is 0 (clear) and a collapsed header is 1
        // (opaque black).
        return Math.max(0f, Math.min(1f, 1f - percent));
    }

    /**
     * Shows a progress dialog that the back key can cancel; cancelling aborts the request and
     * closes the activity. Tagging the request with TAG lets onStop and onDestroy cancel it.
     */
    private void loadTopContent() {
        final Request<TopContent> request = RequestManager.getTopContentRequest(param, topContentHandler);
        dlg = ProgressDialog.show(getActivity(), null, getString(R.string.please_wait), false, true, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (request != null) {
                    request.cancel();
                }
                getActivity().finish();
            }
        });
        addRequest(request, TAG);
    }

    /**
     * A null result counts as a failure and closes the screen. Otherwise the header must be built
     * before the body, because initView reads the views and fields it sets up.
     */
    private void onLoadSuccess(TopContent topContent) {
        this.topContent = topContent;
        if (topContent != null) {
            initHeaderView(rootView);
            initView(rootView);
        } else {
            getActivity().finish();
            Toast.makeText(getActivity(), "top content null", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Refreshes the play icon on each state update, unless the controller is gone or radio is what
     * is playing.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (musicController != null && !musicController.isPlayingRadio()
                    && intent.getAction().equals("com.dalsanix.cherrymusic.action.STATE_UPDATE")) {
                updatePlayBtn();
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        confirmToPlay(position);
    }

    /**
     * If radio is playing, the user must confirm before the list replaces it; cancelling leaves
     * the radio playing.
     */
    private void confirmToPlay(final int position) {
        if (musicController.isPlayingRadio() && musicController.isStatePlaying()) {
            DialogUtil.showConfirmPlay(getActivity(), new DialogUtil.DialogListener() {

                @Override
                public void onOK() {
                    play(position);
                }

                @Override
                public void onCancel() {

                }
            });
        } else {
            play(position);
        }
    }

    /**
     * Plays through playSongList, not the playBestTop call that the play button uses.
     */
    private void play(int position) {
        musicController.playSongList(topContent.getSongList(), position);
    }

    /**
     * Registered on the local broadcast bus once, with the first view inflation, and removed in
     * onDestroy.
     */
    private void registerMusicReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalsanix.cherrymusic.action.STATE_UPDATE");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, filter);
    }

    private void unregisterMusicReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

}
