/*
 * Shows the playback screen for one radio passed in through the arguments: title, cover picture, a
 * time tick bar and a scrolling list of timed comments ("barrages") for the song that is playing.
 * Player events arrive as local broadcasts and are handled only while the shared controller's
 * current radio id equals this fragment's radio id. A song change resets the time bar and reloads
 * that song's barrages, and time updates move the bar and auto-scroll the list. Network calls are
 * added under TAG so onDestroy can cancel them together, and most callbacks check isFragmentDetach
 * before touching views. Sending captures the play offset, opens InputActivity for the text, posts
 * it and then inserts it into the local list.
 */
package com.dalsanix.cherrymusic.activitys;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.Barrage;
import com.dalsanix.cherrymusic.models.RadioItem;
import com.dalsanix.cherrymusic.models.RadioPicture;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.player.MusicController;
import com.dalsanix.cherrymusic.utils.DisplayUtils;
import com.dalsanix.cherrymusic.utils.SettingUtil;
import com.dalsanix.cherrymusic.views.TimeTickView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Acts as the click listener for its own buttons and as the drag listener of the TimeTickView,
 * which drives seeking.
 */
public class RadioMusicFragment extends BaseFragment implements View.OnClickListener, TimeTickView.DragListener {

    private static final String TAG = RadioMusicFragment.class.getSimpleName();

    /**
     * Bundle key under which newInstance stores the radio and onAttach reads it back.
     */
    private static final String ARG_RADIO = "radio";

    private RadioItem radio;

    /**
     * Request code given to startActivityForResult for InputActivity; onActivityResult handles
     * only this code.
     */
    private static final int REQUEST_INPUT = 1;

    private ImageButton btnPlay;
    /**
     * Cached root view, built once per fragment instance so the views, listeners and broadcast
     * receiver are not set up twice when onCreateView runs again.
     */
    private View rootView;
    /**
     * Player controller from the application, set in onCreate; state such as the current radio id
     * lives there and is shared with other screens.
     */
    private MusicController controller;


    private Button btnSend;

    private ListView mListView;

    /**
     * Backing list of mAdapter, which holds the same instance, so clearing or adding here followed
     * by notifyDataSetChanged updates the ListView.
     */
    private ArrayList<Barrage> barrages;

    private BarrageAdapter mAdapter;



    /**
     * 剩余的弹幕数量
     */
    private int barrageCount = -1;
    /**
     * 弹幕对应的音乐ID
     */
    private String barrageMusicId = null;
    /**
     * 弹幕的偏移
     */
    private int barrageOffset = -1;


    private TimeTickView timeTickView;

    private ImageView imageCover;

    private TextView textTitle;



    /**
     * Milliseconds after the last touch on the barrage list during which automatic scrolling is
     * held back, so it does not fight a user who is scrolling by hand.
     */
    private static final int TIME_DELAY = 3000;

    /**
     * Index last passed to smoothScrollToPosition; a repeated index is not scrolled to again.
     */
    private int lastListPosition = -1;

    /**
     * Last playback position in milliseconds; a TIME_UPDATE with the same value is ignored.
     */
    private int lastPosition = -1;

    /**
     * Wall-clock time of the last touch on the list; the initial -1 lets auto-scroll run at once.
     */
    private long lastTouchEventTime = -1;

    /**
     * Set when a drag on the time bar starts and cleared by SEEK_COMPLETION or a song update;
     * while it is set, time updates are dropped so the bar does not jump back.
     */
    private boolean isSeeking = false;

    private ArrayList<RadioPicture> pictures;

    /**
     * Two-digit minutes and seconds separated by a full-width colon.
     */
    private static final String TIME_FORMAT = "%02d：%02d";

    private TextView btnCloseBarrage;

    /**
     * The radio goes into the arguments as a Parcelable, so it survives fragment recreation;
     * onAttach restores it.
     */
    public static RadioMusicFragment newInstance(RadioItem radio) {
        RadioMusicFragment fragment = new RadioMusicFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_RADIO, radio);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    String classNameString() {
        return "RadioMusicFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here because initView, which runs later from onCreateView, already calls the
        // controller.
        controller = getApp().getMusicController();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // On later calls the cached view is reused as is, without inflating again or registering
        // the receiver a second time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_radio_music2, container, false);
            initView(rootView);
            registerMusicReceiver();
        }

        // A view can have only one parent, so the reused view is detached from its old container
        // first; adding a view that still has a parent throws IllegalStateException.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    /**
     * Looks up the views, sizes the cover, syncs the state with the controller and then sets up
     * the barrage list. onSongUpdate may run here before barrages exists; getBarrageList skips its
     * clear when the list is null, and its async result arrives after the list is created further
     * down.
     */
    private void initView(View rootView) {


        textTitle = ((TextView) rootView.findViewById(R.id.text_title));
        btnPlay = (ImageButton) rootView.findViewById(R.id.btn_stop);
        mListView = (ListView) rootView.findViewById(R.id.list_barrage);
        btnSend = (Button) rootView.findViewById(R.id.btn_send);
        btnCloseBarrage = ((TextView) rootView.findViewById(R.id.text_toggle_barrage));

        ImageButton btnSelectIndex = (ImageButton) rootView.findViewById(R.id.btn_select_index);
        rootView.findViewById(R.id.btn_close).setOnClickListener(this);
        btnPlay.setOnClickListener(this);
        btnCloseBarrage.setOnClickListener(this);
        // The barrage list starts visible, so the toggle starts selected; onCloseBarrageClicked
        // keeps the two in step.
        btnCloseBarrage.setSelected(true);

        timeTickView = ((TimeTickView) rootView.findViewById(R.id.time_tick));
        timeTickView.setDragListener(this);

        imageCover = (ImageView) rootView.findViewById(R.id.image);


        // The cover height is derived by DisplayUtils from the screen width minus 8dp of padding
        // on each side.
        int screenWidth = DisplayUtils.getScreenWidth(getActivity());
        int padding = DisplayUtils.dip2px(getActivity(), 8);
        int imageHeight = DisplayUtils.getRadioCoverHeight(screenWidth - 2 * padding);

        View layoutImage = rootView.findViewById(R.id.layout_image);
        ViewGroup.LayoutParams layoutParams = layoutImage.getLayoutParams();
        layoutParams.height = imageHeight;
        layoutImage.setLayoutParams(layoutParams);


        // If the player is already on this radio, its real state and song are shown; otherwise the
        // screen is shown as stopped (state 1).
        if (radio != null) {
            int radioId = controller.getmCurrentRadioId();
            if (radioId == radio.getRadio_id()) {
                onStateChanged(controller.getState());

            } else {
                onStateChanged(1);
            }

            btnSelectIndex.setVisibility(View.VISIBLE);
            btnSelectIndex.setOnClickListener(this);

            // Only radio type 1 shows the send button; the same check gates barrage loading below
            // and in onSongUpdate.
            if (radio.getRadio_type() == 1) {
                btnSend.setVisibility(View.VISIBLE);
            } else {
                btnSend.setVisibility(View.GONE);
            }


            if (radioId == radio.getRadio_id()) {
                onSongUpdate();
            }


            startLoadPictureTask();
        } else {
            onStateChanged(1);
        }


        initAnim();

        barrages = new ArrayList<>();
        mAdapter = new BarrageAdapter(barrages);
        mListView.setAdapter(mAdapter);


        // Records the touch time for updateBarrageSelection. Returning false leaves the event to
        // the ListView, so normal scrolling still works.
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                lastTouchEventTime = System.currentTimeMillis();
                return false;
            }
        });


        // When logged in, the remaining count is fetched, and that sets the send text and click
        // listener. Otherwise only the text changes and the button gets no listener.
        if (radio.getRadio_type() == 1) {
            if (getApp().isLogined()) {
                getBarrageCount();
            } else {
                onNoLogin();
            }
        }

    }

    private void onNoLogin() {
        btnSend.setText(R.string.send_btn_no_login);
    }

    private void initAnim() {


    }


    /**
     * Runs before onCreate and onCreateView, so radio is set by the time initView reads it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getArguments() != null) {
            radio = getArguments().getParcelable(ARG_RADIO);
        }
    }

    /**
     * Drops the adapter from the cached ListView when the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        if (mListView != null) {
            mListView.setAdapter(null);
        }
    }

    /**
     * The receiver is unregistered here and not in onDestroyView, so the cached view keeps getting
     * updates for the whole fragment life. cancelRequest(TAG) stops every request added with TAG.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterMusicReceiver();

        if (pictures != null) {
            pictures.clear();
        }

        cancelRequest(TAG);
        timeTickView.destroy();
    }

    //region musicreceiver

    private void registerMusicReceiver() {
        // Listens for state, time, song and seek-completion events from the player.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dalsanix.cherrymusic.action.STATE_UPDATE");
        intentFilter.addAction("com.dalsanix.cherrymusic.action.TIME_UPDATE");
        intentFilter.addAction("com.dalsanix.cherrymusic.action.UPDATE_SONG");
        intentFilter.addAction("com.dalsanix.cherrymusic.action.SEEK_COMPLETION");
        // LocalBroadcastManager delivers only within this process and calls onReceive on the main
        // thread, so views can be updated directly.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);
    }

    private void unregisterMusicReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();


            // The controller is shared, so events about another radio are dropped here.
            if (controller != null && controller.getmCurrentRadioId() == radio.getRadio_id()) {
                switch (action) {
                    case "com.dalsanix.cherrymusic.action.STATE_UPDATE":
                        // A missing extra gives -1, which onStateChanged ignores.
                        int state = intent.getIntExtra("state", -1);
                        onStateChanged(state);

                        break;

                    case "com.dalsanix.cherrymusic.action.TIME_UPDATE":
                        int position = intent.getIntExtra("position", -1);
                        int duration = intent.getIntExtra("duration", -1);
                        // Both values are in milliseconds; onTimeUpdate divides by 1000 for the
                        // barrage lookup.
                        onTimeUpdate(position, duration);
                        break;

                    case "com.dalsanix.cherrymusic.action.UPDATE_SONG":
                        onSongUpdate();
                        break;

                    case "com.dalsanix.cherrymusic.action.SEEK_COMPLETION":
                        // Clears the seeking flag so time updates are applied again.
                        isSeeking = false;
                        timeTickView.onSeekComplete();
                        break;

                }

            }
        }
    };

    /**
     * Shows the new title and resets the time bar to zero until the next time update. For radio
     * type 1 it then loads barrages for the current song id; getBarrageList returns early if that
     * id is already loaded.
     */
    private void onSongUpdate() {
        Song song = controller.getCurrentSong();
        if (song != null) {

            String music_name = song.getMusic_name();
            textTitle.setText(music_name);

            isSeeking = false;

            timeTickView.setTimeLength(0);
            timeTickView.setCurrentTime(0);

        }


        if (radio.getRadio_type() == 1) {
            String music_id = controller.getCurrentSongID();
            if (!TextUtils.isEmpty(music_id)) {
                getBarrageList(music_id);
            }
        }


    }

    /**
     * Example: position 65432 ms is new, so lastPosition becomes 65432 and updateBarrageSelection
     * receives 65 seconds.
     */
    private void onTimeUpdate(int position, int duration) {
        if (isSeeking) {
            return;

        }

        if (lastPosition == position) {
            return;
        }

        lastPosition = position;

        updateBarrageSelection(position / 1000);

        timeTickView.setCurrentTime(position);
        timeTickView.setTimeLength(duration);

    }

    /**
     * 更新弹幕的选择
     *
     * @param position 播放位置（秒）
     */
    private void updateBarrageSelection(int position) {
        // Finds the first barrage whose offset is greater than the position and selects the one
        // before it, clamped to 0. With offsets 10, 30, 50 and position 35, index 2 is found
        // first, so pos is 1; with position 5, pos is max(0, -1) = 0. If the list is empty or no
        // offset is greater, pos stays -1.
        long current = System.currentTimeMillis();


        // Auto-scroll happens only when at least TIME_DELAY ms have passed since the last touch on
        // the list.
        if (current - lastTouchEventTime >= TIME_DELAY) {
            int pos = -1;
            if (barrages.size() > 0) {
                int size = barrages.size();
                for (int i = 0; i < size; i++) {

                    Barrage barrage = barrages.get(i);
                    if (barrage.getTimeOffset() > position) {
                        pos = Math.max(0, i - 1);
                        break;
                    }
                }
            }

            if (pos != lastListPosition) {
                lastListPosition = pos;
                mListView.smoothScrollToPosition(pos);
            }

        }

    }

    private void onMusicPause() {

    }

    private void onMusicPlaying() {

    }

    private void onMusicPreparing() {

    }

    /**
     * Resets the time bar; the stop button also calls this directly without waiting for a
     * broadcast.
     */
    private void onMusicStopped() {
        timeTickView.setCurrentTime(0);
        timeTickView.setTimeLength(0);
    }

    /**
     * Maps controller state codes: 2 preparing, 1 stopped, 3 playing, 4 paused, anything else
     * ignored. Of these handlers, only the stopped one changes the view here.
     */
    private void onStateChanged(int state) {
        switch (state) {
            case 2:
                onMusicPreparing();
                break;
            case 1:
                onMusicStopped();
                break;
            case 3:
                onMusicPlaying();
                break;
            case 4:
                onMusicPause();
                break;
            default:
                break;
        }
    }

    //endregion

    //region onclick

    private final View.OnClickListener playListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Starts this radio and then swaps the view's listener for toggleListener, so later
            // clicks call toggle_playback instead of starting the radio again.
            controller.playRadio(radio);
            v.setOnClickListener(toggleListener);
        }
    };

    private final View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            controller.toggle_playback();
        }
    };

    /**
     * btn_send reaches this method only after updateSendBtnText has set this fragment as its
     * listener, which needs a remaining count above zero.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Requires the host activity to be a RadioMusicActivity; the cast throws
            // ClassCastException otherwise.
            case R.id.btn_close:
                ((RadioMusicActivity) getActivity()).back();
                break;

            case R.id.btn_send:
                onSendClicked();
                break;
            case R.id.btn_stop:
                getApp().getMusicController().stopRadio();
                onMusicStopped();
                break;
            case R.id.btn_select_index:
                selectIndex();
                break;

            case R.id.text_toggle_barrage:
                onCloseBarrageClicked();
                break;
        }
    }

    /**
     * The play list may end with a sentinel song whose id is "-1"; only the names before it are
     * offered. Example: songs A, B, sentinel, C give size 2 and a dialog with A and B. With no
     * sentinel, all songs are listed; a null or empty list shows no dialog.
     */
    private void selectIndex() {
        ArrayList<Song> songs = controller.getPlayList();

        String[] indexes = null;
        if (songs != null && songs.size() > 0) {
            int size = songs.size();

            int fullSize = size;
            //找到哨兵
            for (int i = 0; i < fullSize; i++) {
                Song song = songs.get(i);
                if (song.getMusic_id().equals("-1")) {
                    size = i;
                    break;
                }
            }

            indexes = new String[size];
            for (int i = 0; i < size; i++) {
                Song song = songs.get(i);
                String name = song.getMusic_name();
                indexes[i] = name;
            }
        }


        if (indexes != null && indexes.length > 0) {
            showSelectIndexDlg(indexes);

        }
    }

    private void showSelectIndexDlg(String[] indexes) {


        // The chosen item index is passed to playIndex unchanged; this works because the entries
        // before the sentinel keep their play list positions.
        new AlertDialog.Builder(getActivity())
                .setTitle(radio.getTitle())
                .setItems(indexes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        controller.playIndex(which);
                    }
                })
                .create()
                .show();

    }

    /**
     * Flips the list's visibility and keeps the toggle's selected state matching it.
     */
    private void onCloseBarrageClicked() {
        if (mListView.isShown()) {
            mListView.setVisibility(View.GONE);
            btnCloseBarrage.setSelected(false);
        } else {
            mListView.setVisibility(View.VISIBLE);
            btnCloseBarrage.setSelected(true);
        }
    }

    /**
     * Sending is allowed only while this radio is playing a song; the offset is then taken in
     * seconds at the moment of the click, not when the input returns. Example: 83500 ms gives 83.
     */
    private void onSendClicked() {

        if (controller == null || !controller.isPlayingRadio() || controller.getCurrentSong() == null
                || controller.getmCurrentRadioId() != radio.getRadio_id()) {
            Toast.makeText(getActivity(), R.string.send_barrage_while_playing, Toast.LENGTH_SHORT).show();
            return;
        }

        barrageOffset = controller.getPosition() / 1000;
        startActivityForResult(new Intent(getActivity(), InputActivity.class), REQUEST_INPUT);
    }

    //endregion

    //region onActivityResult


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as leaving the input screen with back, are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_INPUT:
                    onInputResult(data);
                    break;
            }
        }
    }

    /**
     * The song id is read when the result arrives, while the offset was stored at click time;
     * empty text is not sent.
     */
    private void onInputResult(Intent intent) {
        String text = intent.getStringExtra("input");
        if (!TextUtils.isEmpty(text)) {
            String music_id = controller.getCurrentSongID();
            sendBarrage(text, barrageOffset, music_id);
        }
    }

    /**
     * Disables the send button while the post is in flight, so a second tap cannot post the same
     * text twice.
     */
    private void sendBarrage(final String text, final long offset, final String music_id) {
        btnSend.setEnabled(false);
        addRequest(RequestManager.postBarrage(radio.getRadio_id(), music_id, offset, text, new OnHttpResultHandler<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        if (isFragmentDetach()) {
                            return;
                        }
                        // The count is decremented locally and not fetched again; at zero,
                        // updateSendBtnText removes the click listener.
                        barrageCount--;
                        updateSendBtnText();
                        Toast.makeText(getActivity(), R.string.send_barrage_success, Toast.LENGTH_SHORT).show();
                        // The new barrage is added under the user's pet name and the list is
                        // sorted by Barrage's natural ordering before the adapter is refreshed.
                        barrages.add(new Barrage(offset, SettingUtil.getPetName(getApp()), text));
                        Collections.sort(barrages);
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        if (isFragmentDetach()) {
                            return;
                        }
                        onHttpError(code, message);
                    }

                    @Override
                    public void onFinish() {
                        if (isFragmentDetach()) {
                            return;
                        }
                        // Re-enables the button disabled at the start of sendBarrage.
                        btnSend.setEnabled(true);
                    }
                }),

                TAG);
    }

    //endregion


    //region load image


    private void startLoadPictureTask() {
        // Tagged with TAG so onDestroy cancels it.
        addRequest(RequestManager.getRadioPicture(radio.getRadio_id(), new OnHttpResultHandler<ArrayList<RadioPicture>>() {
                    @Override
                    public void onSuccess(ArrayList<RadioPicture> result) {
                        if (isFragmentDetach()) {
                            return;
                        }

                        onRefreshComplete(result);
                    }

                    @Override
                    public void onError(int code, String message) {
                        if (isFragmentDetach()) {
                            return;
                        }

                        onHttpError(code, message);
                    }

                    @Override
                    public void onFinish() {

                    }
                }),

                TAG);
    }

    /**
     * A null result is ignored; of a non-empty list, only the first picture is displayed.
     */
    private void onRefreshComplete(ArrayList<RadioPicture> list) {

        if (list == null) {
            return;
        }

        pictures = list;
        if (pictures.size() > 0) {
            loadPicture(0);
        }


    }

    /**
     * Skips out-of-range indexes and pictures with no URL. The relative URL is made absolute, and
     * the shared drawable is shown while loading and on failure. Glide.with(this) ties the load to
     * the fragment's lifecycle.
     */
    private void loadPicture(int index) {

        if (index < pictures.size()) {
            RadioPicture pic = pictures.get(index);
            if (pic != null && !TextUtils.isEmpty(pic.getUrl())) {
                Glide.with(this)
                        .load(Uri.parse(HttpURLUtil.getFullURL(pic.getUrl())))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.bg_radio_detail)
                        .error(R.drawable.bg_radio_detail)
                        .into(imageCover);


            }
        }


    }

    //endregion

    //region barrage

    private void updateSendBtnText() {
        // The button text shows the remaining count, and the click listener is attached only when
        // the count is above zero; otherwise the button does nothing when tapped.
        btnSend.setText(getString(R.string.barrage_count, barrageCount));

        if (barrageCount > 0) {
            btnSend.setOnClickListener(this);
        } else {
            btnSend.setOnClickListener(null);
        }
    }

    /**
     * Shows a loading text until the count arrives; success stores it and updates the button.
     */
    private void getBarrageCount() {
        btnSend.setText(R.string.list_loading);
        addRequest(RequestManager.getBarrageCount(new OnHttpResultHandler<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                if (isFragmentDetach()) {
                    return;
                }

                barrageCount = result;
                updateSendBtnText();
            }

            @Override
            public void onError(int code, String message) {
                if (isFragmentDetach()) {
                    return;
                }

                // On failure only the text changes, so the button keeps no listener and cannot
                // send.
                btnSend.setText(R.string.receive_fail);
            }

            @Override
            public void onFinish() {

            }
        }), TAG);
    }

    /**
     * Skips a song whose barrages are already loaded. The id is recorded before the request, so a
     * late reply for an earlier song is dropped in onSuccess. Example: the request for A is
     * followed by one for B; when A's reply comes, barrageMusicId is B, so it is ignored.
     */
    private void getBarrageList(final String music_id) {

        if (music_id.equals(barrageMusicId)) {
            return;
        }
        barrageMusicId = music_id;

        if (barrages != null) {
            barrages.clear();
            mAdapter.notifyDataSetChanged();
        }

        addRequest(RequestManager.getBarrageList(radio.getRadio_id(), music_id, new OnHttpResultHandler<ArrayList<Barrage>>() {
                    @Override
                    public void onSuccess(ArrayList<Barrage> result) {
                        if (isFragmentDetach()) {
                            return;
                        }

                        if (!music_id.equals(barrageMusicId)) {
                            return;
                        }

                        onGetBarrageListSuccess(result);

                    }

                    @Override
                    public void onError(int code, String message) {
                        onHttpError(code, message);
                    }

                    @Override
                    public void onFinish() {

                    }
                }),

                TAG);
    }

    /**
     * Appends to a list that was cleared when the request started, so only the current song's
     * barrages remain.
     */
    private void onGetBarrageListSuccess(ArrayList<Barrage> list) {

        barrages.addAll(list);
        mAdapter.notifyDataSetChanged();

    }

    /**
     * Holds the fragment's barrages list itself, not a copy, so changes made through either
     * reference show after notifyDataSetChanged.
     */
    private class BarrageAdapter extends BaseAdapter {
        private final ArrayList<Barrage> list;


        private String formatString;

        private BarrageAdapter(ArrayList<Barrage> list) {
            this.list = list;

        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;

            // A fresh row is inflated when there is no recycled view or it carries no holder tag;
            // otherwise the cached TextView is reused without another lookup.
            if (convertView == null || convertView.getTag() == null) {
                convertView = View.inflate(getActivity(), R.layout.layout_barrage_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Barrage barrage = list.get(position);

            // Each row shows the sender's nick and the message through the barrage_item format
            // string.
            holder.textView.setText(getString(R.string.barrage_item, barrage.getNick(), barrage.getMessage()));
            return convertView;
        }

        private class ViewHolder {
            final TextView textView;

            private ViewHolder(View convertView) {
                textView = (TextView) convertView.findViewById(R.id.text);
            }
        }
    }

    //endregion

    @Override
    public void onTouchDown() {
        // Marks seeking as soon as the bar is touched, so time updates do not move it while the
        // user drags.
        isSeeking = true;
    }

    @Override
    public void onDrag(int time) {
        // Passes the dragged time straight to the controller; SEEK_COMPLETION later clears the
        // seeking flag.
        getApp().getMusicController().seekToTime(time);
    }
}
