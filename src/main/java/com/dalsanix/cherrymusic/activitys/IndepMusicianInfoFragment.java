/*
 * Shows a musician's introduction, a horizontal row of song covers, and the details and play
 * button for one selected song of a loaded column. The parent fragment pushes content through
 * updateContent, which selects the first song and builds the row. Tapping a cover moves the
 * selection and its highlight. Playback goes through the app-wide MusicController taken in
 * onCreate. A local broadcast of player state keeps the play button icon in step; its receiver is
 * registered with the first view and unregistered in onDestroy.
 */
package com.dalsanix.cherrymusic.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.models.ColumnContent;
import com.dalsanix.cherrymusic.models.DescSong;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.player.MusicController;
import com.dalsanix.cherrymusic.utils.DialogUtil;
import com.dalsanix.cherrymusic.utils.DisplayUtils;

import java.util.ArrayList;

public class IndepMusicianInfoFragment extends BasePageFragment {

    private static final String TAG = IndepMusicianInfoFragment.class
            .getSimpleName();

    private View rootView;

    private ColumnContent columnContent;

    /**
     * Music id of the selected song; it decides both which item in the row is highlighted and
     * which song the play button targets.
     */
    private String selectMusicId;

    /**
     * Row holding song items and spacer views in alternation, built by initMusicianSongs.
     */
    private ViewGroup songsLayout;

    private TextView textIntro, textSongName, textSongDesc;

    private ImageButton btnPlay;

    /**
     * Shared player; set to null in onDestroy, and the broadcast receiver checks it for null
     * before use.
     */
    private MusicController musicController;

    private int icPlayID, icPauseID;

    public static IndepMusicianInfoFragment newInstance() {
        return new IndepMusicianInfoFragment();
    }

    public IndepMusicianInfoFragment() {
    }

    @NonNull
    @Override
    String classNameString() {
        return "IndepMusicianInfoFragment";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The two icon ids are fixed here, and updatePlayBtn switches between them.
        musicController = getApp().getMusicController();
        icPlayID = R.drawable.btn_play;
        icPauseID = R.drawable.btn_pause;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        // Views are looked up and the receiver registered only on the first inflation, so later
        // calls reuse the cached view without registering twice. The cached view is detached from
        // any old parent before it is returned.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_indep_musician_info,
                    container, false);

            textIntro = (TextView) rootView.findViewById(R.id.text_musician_intro);

            textSongName = (TextView) rootView.findViewById(R.id.text_song_name);
            textSongDesc = (TextView) rootView.findViewById(R.id.text_song_desc);
            btnPlay = (ImageButton) rootView.findViewById(R.id.btn_play);

            registerMusicReceiver();
        }

        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void registerMusicReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalsanix.cherrymusic.action.STATE_UPDATE");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                broadcastReceiver, filter);
    }

    private void unregisterMusicReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                broadcastReceiver);
    }

    /**
     * Must run after onCreateView, because it writes into the views found there. initSongDetail
     * runs before initMusicianSongs, so selectMusicId is already set when the row decides which
     * item to highlight.
     */
    public void updateContent(ColumnContent columnContent) {

        this.columnContent = columnContent;
        if (columnContent != null) {
            textIntro.setText(columnContent.getColum_desc());
            // The first song is selected by default when the song list has any songs.
            if (columnContent.getSongList() != null
                    && !columnContent.getSongList().isEmpty()) {
                initSongDetail(0);
            }
            initMusicianSongs();
        } else {
            getActivity().finish();
            Toast.makeText(getActivity(), "column content null",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills one song item with its name, cover image and selection state. The selected item shows
     * its line and hides its name with INVISIBLE, which keeps the item's size unchanged. Tapping
     * the cover selects song_index.
     */
    private void initViewPagerItem(View view, int image_id, int text_id,
            int line_id, final int song_index, DescSong descSong) {
        ImageView imageView = (ImageView) view.findViewById(image_id);
        final TextView textView = (TextView) view.findViewById(text_id);
        final View lineView = view.findViewById(line_id);

        textView.setText(descSong.getMusic_name());
        Glide.with(this).load(Uri.parse(HttpURLUtil.getFullURL(descSong.getCover())))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.ic_music_cover)
                .error(R.drawable.ic_music_cover)
                .fitCenter()
                .into(imageView);

        if (!TextUtils.isEmpty(selectMusicId)
                && selectMusicId.equals(descSong.getMusic_id())) {
            lineView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.INVISIBLE);
        } else {
            lineView.setVisibility(View.INVISIBLE);
            textView.setVisibility(View.VISIBLE);
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectionMusic(song_index);
            }
        });
    }

    /**
     * Updates the detail area first, so selectMusicId is current before the row highlight is
     * refreshed.
     */
    private void selectionMusic(int song_index) {
        initSongDetail(song_index);
        updateMusicianSongs();
    }

    /**
     * song_index must be a valid index into the song list, since get throws otherwise. The method
     * stores the selection, shows the song's name and description, and points the play button at
     * the song through its tag.
     */
    private void initSongDetail(final int song_index) {
        if (columnContent != null) {
            final ArrayList<DescSong> descSongs = columnContent.getSongList();
            if (descSongs != null) {
                final DescSong descSong = descSongs.get(song_index);
                if (descSong != null) {

                    selectMusicId = descSong.getMusic_id();

                    textSongName.setText(descSong.getMusic_name());
                    textSongDesc.setText(descSong.getDesc());

                    String music_id = descSong.getMusic_id();
                    btnPlay.setTag(music_id);
                    // Each selection installs a new handler that captures this song list and
                    // index, replacing the previous one.
                    btnPlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // When this song is already the player's current song, the tap only
                            // toggles between play and pause instead of restarting it.
                            if (btnPlay.getTag() != null) {
                                String music_id = String.valueOf(btnPlay
                                        .getTag());
                                if (!TextUtils.isEmpty(music_id)
                                        && music_id.equals(musicController
                                                .getCurrentSongID())) {
                                    musicController.toggle_playback();
                                    return;
                                }
                            }
                            // The whole column goes to the player, starting at the chosen song,
                            // with each DescSong added as a Song. For example, with three songs
                            // and song_index 1, the player gets all three and starts at the
                            // second.
                            final ArrayList<Song> songs = new ArrayList<>();
                            for(DescSong descSong : descSongs) {
                                songs.add(descSong);
                            }

                            // While radio is playing, switching waits for the user to confirm;
                            // cancelling leaves the radio playing.
                            if (musicController.isPlayingRadio()
                                    && musicController.isStatePlaying()) {
                                DialogUtil.showConfirmPlay(getActivity(),
                                        new DialogUtil.DialogListener() {
                                            @Override
                                            public void onOK() {
                                                musicController
                                                        .playColumn(
                                                                songs, song_index);
                                            }

                                            @Override
                                            public void onCancel() {
                                            }
                                        });
                            } else {
                                musicController.playColumn(songs, song_index);
                            }

                        }
                    });
                    updatePlayBtn();
                }
            }
        }
    }

    /**
     * Shows the pause icon only when the selected song is the player's current song and is playing
     * or preparing. Every other case, including a missing tag, shows the play icon.
     */
    private void updatePlayBtn() {
        if (btnPlay.getTag() != null) {
            String music_id = String.valueOf(btnPlay.getTag());
            if (!TextUtils.isEmpty(music_id)
                    && music_id.equals(musicController.getCurrentSongID())
                    && musicController.isPlayingOrPrepare()) {
                btnPlay.setImageResource(icPauseID);
                return;
            }
        }
        btnPlay.setImageResource(icPlayID);
    }

    /**
     * Rebuilds the row from scratch: one inflated item per song, with a spacer between neighbours
     * but none after the last. For example, three songs give five children, with items at 0, 2 and
     * 4 and spacers at 1 and 3. Items are inflated without a parent, so they receive default
     * layout params when added.
     */
    private void initMusicianSongs() {
        songsLayout = (ViewGroup) rootView.findViewById(R.id.layout);
        songsLayout.removeAllViews();
        if (columnContent != null) {
            ArrayList<DescSong> descSongs = columnContent.getSongList();
            if (descSongs != null && descSongs.size() > 0) {
                int size = descSongs.size();
                for (int i = 0; i < size; i++) {
                    View view = LayoutInflater.from(getActivity()).inflate(
                            R.layout.layout_musician_music_item, null);
                    initViewPagerItem(view, R.id.image, R.id.text, R.id.line,
                            i, descSongs.get(i));
                    songsLayout.addView(view);
                    if (i < size - 1)
                        songsLayout.addView(getPaddingView());
                }
            }
        }
    }

    /**
     * Refreshes only the highlight of existing items and depends on the layout built by
     * initMusicianSongs. Child i maps to song i / 2, so with five children, child 4 is song 2.
     */
    private void updateMusicianSongs() {
        if (columnContent != null) {
            ArrayList<DescSong> descSongs = columnContent.getSongList();
            int count = songsLayout.getChildCount();
            // Song items sit at even positions, spacers at odd ones
            for (int i = 0; i < count; i++) {
                if (i % 2 == 0) {
                    View view = songsLayout.getChildAt(i);
                    TextView textView = (TextView) view.findViewById(R.id.text);
                    View lineView = view.findViewById(R.id.line);

                    if (!TextUtils.isEmpty(selectMusicId)
                            && selectMusicId.equals(descSongs.get(i / 2)
                                    .getMusic_id())) {
                        lineView.setVisibility(View.VISIBLE);
                        textView.setVisibility(View.INVISIBLE);
                    } else {
                        lineView.setVisibility(View.INVISIBLE);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Builds a blank view 16dp wide with zero height, used as the gap between song items.
     */
    private View getPaddingView() {
        View view = new View(getActivity());
        int width = DisplayUtils.dip2px(getActivity(), 16);
        view.setLayoutParams(new ViewGroup.LayoutParams(width, 0));
        return view;
    }

    @Override
    public void onSelected() {
    }

    @Override
    public void onUnSelected() {
    }

    /**
     * Unregisters the state receiver and drops the controller reference.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterMusicReceiver();
        musicController = null;
    }

    /**
     * Refreshes the play button on each player state update, except while radio is playing; in
     * that case the button keeps its last icon.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (musicController != null && !musicController.isPlayingRadio()) {
                if (intent.getAction().equals(
                        "com.dalsanix.cherrymusic.action.STATE_UPDATE")) {
                    updatePlayBtn();
                }
            }
        }
    };

}
