/*
 * Shows the lyrics of one song, passed in the arguments, in a selectable LrcView and lets the user
 * pick up to six lines to share. onCreate reads the song, and onCreateView builds the view once
 * and caches it in rootView. initView then fills the title and singer and calls initLrc, which
 * loads lyrics through LrcLoader; loaderListener feeds the resulting file paths into lrcView. A
 * one-time share tip is posted a second after the view is created, and onDetach destroys lrcView
 * and drops pending handler work.
 */
package com.dalsanix.cherrymusic.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.lrc.LrcLoader;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.models.SongDetail;
import com.dalsanix.cherrymusic.utils.PopupWindowUtil;
import com.dalsanix.cherrymusic.utils.SettingUtil;
import com.dalsanix.cherrymusic.utils.StorageUtil;
import com.dalsanix.cherrymusic.views.LrcView;

import java.io.File;

/**
 * 歌词界面.
 */
public class LrcFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Key under which newInstance stores the song and onCreate reads it back.
     */
    public static final String ARG_SONG = "song";

    /**
     * Limit handed to lrcView.setMaxSelectCount in onCreateView.
     */
    private static final int MAX_SELECT_COUNT = 6;

    /**
     * Holds the delayed tip runnable; onDetach clears its queue.
     */
    private final Handler handler = new Handler();
    /**
     * 歌曲
     */
    private Song song;

    private View rootView;
    private TextView textSong;
    private TextView textSinger;
    private LrcView lrcView;
    private Button btnEmpty;

    /**
     * Set on the first onViewCreated, so the tip is scheduled only once per fragment instance even
     * when the cached rootView is returned again.
     */
    private boolean showTip = false;

    public static LrcFragment newInstance(Song song) {
        LrcFragment fragment = new LrcFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_SONG, song);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    String classNameString() {
        return "LrcFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            song = getArguments().getParcelable(ARG_SONG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are inflated, wired and filled only on the first call; later calls reuse rootView,
        // so initView and the lyric load are not repeated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_lrc, container, false);
            textSong = (TextView) rootView.findViewById(R.id.text_song_name);
            textSinger = (TextView) rootView.findViewById(R.id.text_singer);
            lrcView = (LrcView) rootView.findViewById(R.id.lrc_view);
            btnEmpty = (Button) rootView.findViewById(R.id.btn_lrc_empty);
            lrcView.setEmptyView(btnEmpty);
            lrcView.setSelectMode(true);
            lrcView.setMaxSelectCount(MAX_SELECT_COUNT);
            initView();
            rootView.findViewById(R.id.layout_playing_top_bar).setOnClickListener(this);
            rootView.findViewById(R.id.btn_cancel).setOnClickListener(this);
            rootView.findViewById(R.id.btn_done).setOnClickListener(this);
        }

        // A cached rootView can still be attached to an earlier container, and Android throws
        // IllegalStateException when adding a view that already has a parent.
        ViewGroup group = (ViewGroup) rootView.getParent();
        if (group != null) {
            group.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!showTip) {
            showTip = true;
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    showTip();
                }
            }, 1000);
        }
    }

    private void showTip() {
        // The flag is cleared before the popup is shown, so later calls skip the popup.
        if (SettingUtil.isShowTipShare(getApp())) {
            SettingUtil.setShowTipShare(getApp(), false);
            PopupWindowUtil.showAtCenterWindow(getActivity(), R.string.tip_share, lrcView);
        }
    }

    /**
     * With no song, both labels and the empty-button text are set to "".
     */
    private void initView() {
        if (song != null) {
            textSong.setText(song.getMusic_name());
            textSinger.setText(song.getSinger());
            initLrc(song);
        } else {
            textSong.setText("");
            textSinger.setText("");
            btnEmpty.setText("");
        }
    }

    private void initLrc(Song currentSong) {
        lrcView.setTag(null);
        if (currentSong != null) {
            // For phone music, a load starts only if a lyric file exists at the path built from
            // name and singer; otherwise the empty button keeps the lrc_list_empty text. Other
            // songs load using the controller's current SongDetail.
            if (currentSong.isPhoneMusic()) {
                btnEmpty.setText(R.string.lrc_list_empty);
                File file = new File(StorageUtil.getLrcPath(currentSong.getMusic_name(),
                        currentSong.getSinger()));
                if (file.exists()) {
                    LrcLoader.loadPhoneMusicLrc(currentSong, null, lrcView, loaderListener);
                }
            } else {
                SongDetail currentSongDetail = getApp().getMusicController()
                        .getCurrentSongDetail();
                LrcLoader.loadLrc(currentSong, currentSongDetail, lrcView, loaderListener);
            }
        }
    }

    /**
     * Receives the lyric path and the translation path and passes both to lrcView.
     */
    private LrcLoader.LoaderListener loaderListener = new LrcLoader.LoaderListener() {
        @Override
        public void onLoadSuccess(String lrcPath, String transPath) {
            lrcView.loadFile(lrcPath, transPath);
        }

        @Override
        public void onLoadFail(String message) {

        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (lrcView != null) {
            lrcView.destroy();
        }
        // Passing null removes every pending callback, including the tip runnable, so showTip
        // cannot run after detach.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Retries the lyric load for the same song.
            case android.R.id.empty:
                initLrc(song);
                break;
            case R.id.btn_cancel:
                getFragmentManager().popBackStack();
                break;
            case R.id.layout_playing_top_bar:
                ((NowPlayingActivity) getActivity()).back();
                break;
            case R.id.btn_done:
                onDoneClick();
                break;
            default:
                break;
        }
    }

    private void onDoneClick() {
        // If the selection is null or empty, a toast is shown. Otherwise ShareActivity starts with
        // "song" and "text" extras, and this fragment is popped off the back stack.
        String text = lrcView.getSelectedList();
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(getActivity(), R.string.select_lrc_empty, Toast.LENGTH_SHORT).show();
        } else {
            startActivity(new Intent(getActivity(), ShareActivity.class).putExtra("song", song)
                    .putExtra("text", text));
            getFragmentManager().popBackStack();
        }
    }

}
