/*
 * Shows one shared listening session between the user and a remote partner: two pet heads with
 * levels, the shared song list, and a message button. newInstance stores a SoulmateFeed in the
 * arguments. onAttach reads it back and takes the app's SoulmateManager and MusicController, which
 * init then uses to build the views and to decide between the live session and a past one by
 * comparing feed ids. A Handler built on the fragment drives three repeating jobs: a 60-second
 * refresh of the user's level and replays of each pet's GIF after it finishes. Local broadcasts
 * about experience, downloads, playback, shared songs and login push changes into these views.
 */
package com.dalsanix.cherrymusic.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.adapters.SongAdapter;
import com.dalsanix.cherrymusic.activitys.listener.OnPetFragmentListener;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.Friend;
import com.dalsanix.cherrymusic.models.PetDecLevel;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.models.SoulmateFeed;
import com.dalsanix.cherrymusic.player.MusicController;
import com.dalsanix.cherrymusic.services.ListenCounter;
import com.dalsanix.cherrymusic.soulmate.SoulmateManager;
import com.dalsanix.cherrymusic.utils.DialogUtil;
import com.dalsanix.cherrymusic.utils.DisplayUtils;
import com.dalsanix.cherrymusic.utils.LevelUtil;
import com.dalsanix.cherrymusic.utils.LogHelper;
import com.dalsanix.cherrymusic.utils.PhoneUtil;
import com.dalsanix.cherrymusic.utils.PopupWindowUtil;
import com.dalsanix.cherrymusic.utils.SettingUtil;
import com.dalsanix.cherrymusic.utils.SongUtil;
import com.dalsanix.cherrymusic.utils.StorageUtil;
import com.dalsanix.cherrymusic.views.LevelView;
import com.dalsanix.cherrymusic.views.NoScrollListView;

import java.util.ArrayList;
import java.util.Random;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageButton;

/**
 * Button clicks reach onClick and list taps reach onItemClick, because init registers this
 * instance as the listener for both.
 */
public class SoulmateListenFragment extends BaseChildFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = SoulmateListenFragment.class.getSimpleName();
    /**
     * Context menu items go in this group with item ids 0 (like or unlike), 1 (cancel share) and 2
     * (add to playlist), and onContextItemSelected dispatches on those same ids.
     */
    private static final int MENU_GROUP_ID = 1;

    /**
     * The feed is stored under the key "soulmate", which onAttach reads back, so the two must keep
     * the same key.
     */
    public static SoulmateListenFragment newInstance(SoulmateFeed soulmateFeed) {
        SoulmateListenFragment fragment = new SoulmateListenFragment();
        Bundle args = new Bundle();
        args.putSerializable("soulmate", soulmateFeed);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    String classNameString() {
        return "SoulmateListenFragment";
    }

    /**
     * Kept across onCreateView calls so the inflated tree, its listeners and its receivers are
     * built only once for this fragment instance.
     */
    private View rootView;
    /**
     * Shows the tip_show_msg hint for a past session that has a message, and the tip_enter_msg
     * hint in the live session.
     */
    private TextView textNewMessage;

    private OnPetFragmentListener listener;
    private SoulmateManager soulmateManager;
    private MusicController musicController;
    private SoulmateFeed soulmateFeed;

    /**
     * Points at the user's LevelView, which the timed MESSAGE_UPDATE_LEVEL job refreshes; the
     * partner's LevelView stays local to init and is set only once.
     */
    private LevelView textLevelMe;

    /**
     * level1 comes from the user's first stored decoration and level2 from the feed's first
     * decoration; either stays null when there is none, which selects the default head and default
     * GIFs.
     */
    private PetDecLevel level1;
    private PetDecLevel level2;
    private GifImageButton gifView1;
    private GifImageButton gifView2;

    /**
     * Local GIF paths for each level, filled by loadGifDrawable; they stay null when pet GIFs are
     * not downloaded or when the matching level is null.
     */
    private ArrayList<String> gifs1;
    private ArrayList<String> gifs2;

    private static final int MESSAGE_UPDATE_LEVEL = 0;
    private static final int MESSAGE_BEGIN_GIF1 = 1;
    private static final int MESSAGE_BEGIN_GIF2 = 2;
    /**
     * 60 * 1000 ms, so the user's level is recomputed once a minute.
     */
    private static final int DELAY = 60 * 1000;
    /**
     * True when this feed is not the manager's current feed; it hides the live controls, changes
     * the message button, drops the cancel-share menu item and decides whether onDestroy
     * unregisters shareSongReceiver.
     */
    private boolean isShowHistory;
    private String remoteNumber;
    private TextView textAdd;
    private ImageButton btnStop;
    private NoScrollListView mListView;
    private SongAdapter mAdapter;
    private View layoutBottom;
    private ArrayList<Song> songList;
    /**
     * Opens the feed window anchored at the user's pet head with the current message and a true
     * flag, and passes whether the stop button is on screen; on save the text goes to the manager
     * and the button is refreshed.
     */
    private final View.OnClickListener showInputListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PopupWindowUtil.showFeedWindow(getActivity(), rootView.findViewById(R.id.image_face1), soulmateFeed.getMessage(),
                    true, btnStop.isShown(),
                    new PopupWindowUtil.OnSaveListener() {
                        @Override
                        public void onSaveClick(String message) {
                            soulmateManager.addMessage(message);
                            updateMsgBtn();
                        }
                    });
        }
    };
    private ImageButton btnMsg;
    /**
     * Opens the same window with no save listener, so nothing is sent back; the third argument is
     * true only when the user is not the invited side of the feed.
     */
    private final View.OnClickListener showMessageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String myNumber = SettingUtil.getPhone(getApp());
            PopupWindowUtil.showFeedWindow(getActivity(), rootView.findViewById(R.id.image_face1), soulmateFeed.getMessage(),
                    !soulmateFeed.isInvited(myNumber),
                    false, null);
        }
    };

    /**
     * Created without a Looper argument, so it runs on the thread that constructs the fragment;
     * the GIF threads post their results here so that views are only touched on that thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_UPDATE_LEVEL:
                    updateLevelUpText();
                    // Each level update queues the next one, so one message starts a loop that
                    // lasts until onDetach removes all messages; senders remove any pending copy
                    // first to avoid running two loops.
                    handler.sendEmptyMessageDelayed(MESSAGE_UPDATE_LEVEL, DELAY);
                    break;
                case MESSAGE_BEGIN_GIF1:
                    beginGif1();
                    break;
                case MESSAGE_BEGIN_GIF2:
                    beginGif2();
                    break;
                default:
                    break;
            }
        }
    };

    private Button btnSelect;
    /**
     * Request code for SongSelectActivity, matched in onActivityResult.
     */
    private static final int REQUEST_SELECT = 20;
    private Random random;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shared by the GIF decoding threads to pick a random GIF index.
        random = new Random();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation, init and the three receiver registrations happen only on the first call;
        // later calls return the same tree.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_soulmate_listen2, container, false);
            init(rootView);
            registerReceiver();
            registerDownloadReceiver();
            registerPetReceiver();
        }

        //rootView会被复用，如果它已经有父容器，先从父容器中移除
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    /**
     * Needs soulmateFeed and soulmateManager set by onAttach; a null feed would fail on its first
     * use here.
     */
    private void init(View rootView) {
        TextView textName1 = (TextView) rootView.findViewById(R.id.btn_name1);
        TextView textName2 = (TextView) rootView.findViewById(R.id.btn_name2);
        LevelView textLevel1 = (LevelView) rootView.findViewById(R.id.text_level1);
        LevelView textLevel2 = (LevelView) rootView.findViewById(R.id.text_level2);
        gifView1 = (GifImageButton) rootView.findViewById(R.id.image_face1);
        gifView2 = (GifImageButton) rootView.findViewById(R.id.image_face2);
        gifView1.setOnClickListener(new PetClickListener(MESSAGE_BEGIN_GIF1));
        gifView2.setOnClickListener(new PetClickListener(MESSAGE_BEGIN_GIF2));
        TextView textShare = (TextView) rootView.findViewById(R.id.text_share);
        mListView = (NoScrollListView) rootView.findViewById(R.id.list_view);
        View emptyView = rootView.findViewById(R.id.text_empty);
        textAdd = (TextView) rootView.findViewById(R.id.text_add);
        btnMsg = (ImageButton) rootView.findViewById(R.id.btn_msg);
        textNewMessage = (TextView) rootView.findViewById(R.id.text_new_message);
        btnSelect = (Button) rootView.findViewById(R.id.btn_select_song);
        layoutBottom = rootView.findViewById(R.id.layout_bottom);
        rootView.findViewById(R.id.btn_share).setOnClickListener(this);
        rootView.findViewById(R.id.btn_clear).setOnClickListener(this);
        mListView.setOnItemClickListener(this);

        (((TextView) rootView.findViewById(R.id.text_title)).getPaint()).setFakeBoldText(true);
        textName1.getPaint().setFakeBoldText(true);
        textName2.getPaint().setFakeBoldText(true);

        //获取我的号码，为了判断是我发的还是对方发的
        String myNumber = SettingUtil.getPhone(getApp());
        //判断我是发起者还是接受者
        boolean isInvited = soulmateFeed.isInvited(myNumber);
        //得到的是对方的电话号码
        remoteNumber = isInvited ? soulmateFeed.getFrom_phonenum() : soulmateFeed.getTo_phonenum();
        //如果我有宠物昵称，用自己的昵称
        String name1 = SettingUtil.getPetName(getActivity().getApplicationContext());
        // The partner's nickname comes from the feed, while the user's own comes from local
        // settings.
        String name2 = soulmateFeed.getNick();
        if (TextUtils.isEmpty(name1)) {
            //如果我没有自己的昵称，用加密后的电话号码
            name1 = PhoneUtil.getEncryPhone(myNumber);
        }
        if (TextUtils.isEmpty(name2)) {
            //如果对方没有设置宠物的昵称，用加密后的对方电话号码
            name2 = PhoneUtil.getEncryPhone(remoteNumber);
        }
        //得到我的宠物装饰
        Integer[][] decs = DB.get().getPetDec(getMyNumber());
        // Only the user's level view is kept in a field, because only it is refreshed later.
        textLevelMe = textLevel1;
        textName1.setText(name1);
        textName2.setText(name2);

        // Only decs[0][1] is read, so the decoration id is the second column of the first row and
        // any other rows are ignored.
        if (decs != null && decs.length > 0) {
            //我的装饰对应的等级
            level1 = DB.get().getPetDecLevelByDecID(decs[0][1]);
        }

        // Same rule for the partner: the first row's second column of the feed's decorations
        // chooses level2.
        Integer[][] otherDecs = soulmateFeed.getDec();
        if (otherDecs != null && otherDecs.length > 0) {
            //返回的数据中对方的装饰对应的等级
            level2 = DB.get().getPetDecLevelByDecID(otherDecs[0][1]);
        }

        //更新两人的头像
        updatePetHead();
        // The partner's level comes from the experience carried in the feed and is not refreshed
        // afterwards.
        updateOtherLevel(textLevel2);


        // Shows a different share caption depending on whether the user is the invited side or the
        // initiator.
        textShare.setText(isInvited ? R.string.soulmate_share : R.string.I_share);
        rootView.findViewById(R.id.btn_close).setOnClickListener(this);
        rootView.findViewById(R.id.btn_stop).setOnClickListener(this);

        //根据电话号码，判断对方是否是我的好友
        if (DB.get().isNumberFriend(remoteNumber)) {
            // INVISIBLE rather than GONE keeps the space of the add-friend link in the layout.
            textAdd.setVisibility(View.INVISIBLE);
        } else {
            textAdd.setVisibility(View.VISIBLE);
            textAdd.setOnClickListener(this);
        }

        //更新本地维护的经验（本地的经验等于当前经验加上上次存储的经验），每60秒更新一下本地的经验
        handler.sendEmptyMessage(MESSAGE_UPDATE_LEVEL);

        //根据ID判断是否是在查看历史记录
        isShowHistory = soulmateManager.getFeedId() != soulmateFeed.getId();
        // Found here, after isShowHistory is known; the stop button only appears in the live
        // session.
        btnStop = (ImageButton) rootView.findViewById(R.id.btn_stop);
        btnStop.setVisibility(isShowHistory ? View.GONE : View.VISIBLE);
        mListView.setVisibility(View.VISIBLE);
        // The empty view shows whenever the adapter has no rows, but the history branch below
        // hides it, so a past session with no songs shows nothing.
        mListView.setEmptyView(emptyView);
        // The adapter wraps this exact list, so later updates clear and refill it instead of
        // replacing it, which lets notifyDataSetChanged pick up the change.
        songList = new ArrayList<>();


        // A past session loads its songs asynchronously and hides the selection controls; the live
        // session copies the manager's songs at once and listens for SHARE_SONG_UPDATE to refresh
        // them.
        if (isShowHistory) {
            //查看历史记录
            loadFeedSong();
            emptyView.setVisibility(View.GONE);
            btnSelect.setVisibility(View.GONE);
            layoutBottom.setVisibility(View.GONE);
            // In a past session the hint only appears when the feed carries a message.
            if (TextUtils.isEmpty(soulmateFeed.getMessage())) {
                textNewMessage.setVisibility(View.GONE);
            } else {
                textNewMessage.setVisibility(View.VISIBLE);
                textNewMessage.setText(R.string.tip_show_msg);
            }
        } else {
            //当前的会话，先注册广播
            registerShareSongReceiver();
            // Takes a copy of the manager's list; initSongList refreshes it later on broadcasts
            // and in onChildShow.
            songList.addAll(soulmateManager.getSongList());
            layoutBottom.setVisibility(View.VISIBLE);
            btnSelect.setVisibility(View.VISIBLE);
            btnSelect.setOnClickListener(this);
            textNewMessage.setVisibility(View.VISIBLE);
            textNewMessage.setText(R.string.tip_enter_msg);

        }
        // Must run after isShowHistory is set, since the button's behaviour depends on it.
        updateMsgBtn();
        mAdapter = new SongAdapter(songList, getActivity(), R.layout.layout_song_item_white);
        mListView.setAdapter(mAdapter);
        // The list sits inside a ScrollView and does not scroll itself, so its height is computed
        // from its rows, and every change of data has to repeat this call.
        DisplayUtils.setListViewHeightBasedOnChildren(mListView);
        final ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);
        // Posted so the scroll runs after layout, when the ScrollView knows its content height; it
        // starts the screen at the top.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });
        // The btn_up button scrolls the whole ScrollView to its bottom edge.
        rootView.findViewById(R.id.btn_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Four cases: no message in the live session while the manager is listening gives the empty
     * input icon and the editor; no message otherwise hides the button; with a message the
     * new-message icon shows, opening the read-only window in a past session and the editor in the
     * live one.
     */
    private void updateMsgBtn() {
        String message = soulmateFeed.getMessage();
        //如果当前的聊天消息为空
        if (TextUtils.isEmpty(message)) {
            if (!isShowHistory && soulmateManager.isListening()) {
                //当前会话并且正在必听
                btnMsg.setImageResource(R.drawable.ic_feed_input_empty);
                btnMsg.setOnClickListener(showInputListener);
            } else {
                //否则隐藏消息按钮
                btnMsg.setVisibility(View.GONE);
            }
        } else {
            //如果当前的聊天消息不为空，点击的时候都显示出来
            if (isShowHistory) {
                btnMsg.setImageResource(R.drawable.ic_feed_new_msg);
                btnMsg.setOnClickListener(showMessageListener);
            } else {
                btnMsg.setImageResource(R.drawable.ic_feed_new_msg);
                btnMsg.setOnClickListener(showInputListener);
            }
        }
    }

    /**
     * The feed id is cast to long to match the Long parameter of LoadFeedSongTask.
     */
    private void loadFeedSong() {
        new LoadFeedSongTask().execute((long) soulmateFeed.getId());
    }

    /**
     * When SettingUtil says pet GIFs are not downloaded, gifs1 and gifs2 keep their earlier
     * values.
     */
    private void loadGifDrawable() {
        if (SettingUtil.isPetGifDownload(getApp())) {
            if (level1 == null) {
                gifs1 = null;
            } else {
                gifs1 = StorageUtil.getLevelGifs(level1);
            }
            if (level2 == null) {
                gifs2 = null;
            } else {
                gifs2 = StorageUtil.getLevelGifs(level2);
            }
        }
    }

    /* 更新正在听音乐的人（我和朋友）的头像 */
    private void updatePetHead() {
        //设置我听音乐的头像
        if (level1 == null) {
            //没有等级装饰时用默认头像
            gifView1.setImageResource(R.drawable.ic_default_head);
        }

        //设置我朋友听音乐的头像
        if (level2 == null) {
            // Heads that have a level are not set here; onMusicState below gives them either a GIF
            // or the static level image.
            gifView2.setImageResource(R.drawable.ic_default_head);
        }
        //加载本地的gif图片，并且保存在gifs里
        loadGifDrawable();
        //根据当前的播放状态设置头像
        onMusicState(getApp().getMusicController().getState());
    }

    /* 设置两个人的头像（没有gif动画的） */
    private void setAllHeadNoGif() {
        // Used whenever animation stops, so both heads fall back to their static level images or
        // the default head.
        setHead1NoGif();
        setHead2NoGif();
    }

    /* 设置我没有gif动画的头像 */
    private void setHead1NoGif() {
        // The user's head uses level1 and gifView1; the partner's below uses level2 and gifView2.
        setHeadNoGif(level1, gifView1);
    }

    /* 设置对方的没有gif动画的等级头像 */
    private void setHead2NoGif() {
        setHeadNoGif(level2, gifView2);
    }

    /**
     * A null level or an empty image path gives the default head directly; otherwise Glide loads
     * the full URL, caches it on disk, shows ic_pet_loading while it loads and the default head if
     * loading fails.
     */
    private void setHeadNoGif(PetDecLevel level, GifImageButton gifView) {
        if (level == null || TextUtils.isEmpty(level.getImg())) {
            gifView.setImageResource(R.drawable.ic_default_head);
        } else {
            Glide.with(this).load(Uri.parse(HttpURLUtil.getFullURL(level.getImg())))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.ic_pet_loading)
                    .error(R.drawable.ic_default_head)
                    .into(gifView);
        }
    }

    /* 根据播放的音乐状态设置宠物 */
    private void onMusicState(int state) {
        // Both heads animate only when the state is 3 and the current song is not phone music;
        // every other case, such as state 3 with a local phone song, gives static heads. Pending
        // GIF restarts are dropped on both paths so a queued restart cannot start a second
        // animation.
        if (state == 3) {
            Song song = getApp().getMusicController().getCurrentSong();
            if (song != null && !song.isPhoneMusic()) {
                handler.removeMessages(MESSAGE_BEGIN_GIF1);
                handler.removeMessages(MESSAGE_BEGIN_GIF2);
                beginAllGif();
                return;
            }
        }
        //设置为没有gif动画的头像
        setAllHeadNoGif();
        handler.removeMessages(MESSAGE_BEGIN_GIF1);
        handler.removeMessages(MESSAGE_BEGIN_GIF2);
    }

    /**
     * Starts both heads at once, each on its own decoding thread.
     */
    private void beginAllGif() {
        beginGif1();
        beginGif2();
    }

    /**
     * Binds the user's level, GIF list and view to MESSAGE_BEGIN_GIF1 so that completion replays
     * this head only.
     */
    private void beginGif1() {
        onBeginGif(level1, gifs1, gifView1, MESSAGE_BEGIN_GIF1);
    }

    private void beginGif2() {
        onBeginGif(level2, gifs2, gifView2, MESSAGE_BEGIN_GIF2);
    }

    /* 设置宠物头像（有Gif动画的） */
    private void onBeginGif(final PetDecLevel level, final ArrayList<String> gifs, final GifImageButton gifView, final int messageId) {
        // Decoding runs on a new thread. A null level picks a random built-in GIF from
        // PetFragment.defaultGifs; a level with no local GIFs leaves the drawable null; otherwise
        // a random local file is opened. A null result, including a failed decode, gives the
        // static head instead.
        new Thread() {
            @Override
            public void run() {
                super.run();
                GifDrawable drawable = null;
                if (level == null) {
                    // nextInt(length) yields an index from 0 to length - 1, so for example 4
                    // default GIFs give an index from 0 to 3.
                    int i = random.nextInt(PetFragment.defaultGifs.length);
                    drawable = GifDrawable.createFromResource(getResources(), PetFragment.defaultGifs[i]);
                } else if (gifs == null || gifs.size() <= 0) {
                    drawable = null;
                } else {
                    //随机得到本地的gif
                    int i = random.nextInt(gifs.size());
                    try {
                        // Opening a GIF file can throw an IOException; the catch leaves the
                        // drawable null, so the static head is shown.
                        drawable = new GifDrawable(gifs.get(i));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                final GifDrawable gifDrawable = drawable;
                // Views may only change on the handler's thread, so both the GIF and the fallback
                // are applied in this posted Runnable.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (gifDrawable != null) {
                            // The listener carries messageId so that when this GIF ends, only the
                            // same head is scheduled to play again.
                            gifDrawable.addAnimationListener(new GifAnimListener(messageId));
                            gifView.setImageDrawable(gifDrawable);
                        } else {
                            setHeadNoGif(level, gifView);
                        }
                    }


                });

            }
        }.start();
    }

    /**
     * Stops both animations and unregisters the playback receiver, so state broadcasts cannot
     * restart the GIFs while the fragment is hidden.
     */
    @Override
    public void onChildHide() {
        handler.removeMessages(MESSAGE_BEGIN_GIF1);
        handler.removeMessages(MESSAGE_BEGIN_GIF2);
        setAllHeadNoGif();
        try {
            unregisterMusicReceiver();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the current playback state before registering the receiver so the heads match the
     * state at once; then it reloads the song list from the manager.
     */
    @Override
    public void onChildShow() {
        //设置宠物听歌时动画
        onMusicState(getApp().getMusicController().getState());
        try {
            //设置了宠物听歌时的动画，注册广播
            registerMusicReceiver();
        } catch (Exception e) {
            e.printStackTrace();
        }
        initSongList();
    }

    /**
     * Adds the pending listen count to the stored experience only when ListenCounter reports type
     * 0; for example 100 stored and 5 listens with type 0 give 105, while any other type gives
     * 100, and LevelUtil turns the total into a level.
     */
    private void updateLevelUpText() {
        //得到本地保存的我的经验值
        int myExp = SettingUtil.getPetExp(getActivity().getApplicationContext());
        //得到当前的收听计数
        int listenCount = ListenCounter.get().getListenCount();
        int type = ListenCounter.get().getType();
        if (type == 0) {
            myExp += listenCount;
        }
        int myLevel = LevelUtil.getLevel(myExp);
        //设置我自己的宠物等级
        textLevelMe.setLevel(myLevel);
    }

    /**
     * Computed once from the feed's experience, with the same LevelUtil mapping used for the
     * user's own level.
     */
    private void updateOtherLevel(LevelView textLevelOther) {
        int otherExp = soulmateFeed.getExp();
        int levelOther = LevelUtil.getLevel(otherExp);
        textLevelOther.setLevel(levelOther);
    }

    /**
     * On EXP_UPDATE the pending refresh is removed before an immediate one is sent, so the
     * 60-second cycle restarts rather than running twice.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.dalsanix.cherrymusic.action.EXP_UPDATE")) {
                handler.removeMessages(MESSAGE_UPDATE_LEVEL);
                //立即更新，之后每相隔60秒更新一下
                handler.sendEmptyMessage(MESSAGE_UPDATE_LEVEL);
            }
        }
    };
    /**
     * Finds the row view whose tag equals the file_id extra; only an ImageView is changed, shown
     * for status 0 and hidden for any other status, including -1 when the extra is missing.
     */
    private final BroadcastReceiver downloadBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.dalsanix.cherrymusic.ACTION_DOWNLOAD") && mAdapter != null) {
                String music_id = intent.getStringExtra("file_id");
                int state = intent.getIntExtra("status", -1);
                intent.getIntExtra("percent", -1);

                View view = mListView.findViewWithTag(music_id);
                if (view != null && view instanceof ImageView) {
                    if (state != 0) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };
    /**
     * Does nothing once onDestroy has cleared musicController or while radio is playing; a
     * STATE_UPDATE switches the pet animation and redraws the rows so they reflect the new state.
     */
    private final BroadcastReceiver musicBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (musicController == null || musicController.isPlayingRadio()) {
                return;
            }
            if (intent.getAction().equals("com.dalsanix.cherrymusic.action.STATE_UPDATE")) {
                int state = intent.getIntExtra("state", -1);
                onMusicState(state);
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }

            }
        }
    };

    /**
     * Only registered in the live session; every SHARE_SONG_UPDATE reloads the list from the
     * manager.
     */
    private final BroadcastReceiver shareSongReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.dalsanix.cherrymusic.SHARE_SONG_UPDATE")) {
                initSongList();
            }
        }
    };

    //监听退出登录、token过期和gif下载完成的广播
    private final BroadcastReceiver petBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //退出登录或token过期时通知监听者
            String action = intent.getAction();
            // Logout and token expiry close this screen through the listener even when the user is
            // no longer logged in.
            if (action.equals("com.dalsanix.cherrymusic.ACTION_LOGOUT") || action.equals("com.dalsanix.cherrymusic.ACTION_TOKEN_OUT_OF_DATE")) {
                if (listener != null) {
                    listener.showPetFragment(false);
                }
            } else if (getApp().isLogined()) {
                // When GIFs finish downloading, the GIF lists are rebuilt and then the current
                // state is applied again, so new GIFs can start without waiting for playback to
                // change.
                if (action.equals("com.dalsanix.cherrymusic.ACTION_GIF_DOWNLOAD_DONE")) {
                    loadGifDrawable();
                    onMusicState(getApp().getMusicController().getState());
                }
            }
        }
    };

    /**
     * All register and unregister pairs use the LocalBroadcastManager of the host activity; these
     * three are called in onCreateView and undone in onDestroy.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalsanix.cherrymusic.action.EXP_UPDATE");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, filter);
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    private void registerDownloadReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalsanix.cherrymusic.ACTION_DOWNLOAD");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadBroadcastReceiver, filter);
    }

    private void unregisterDownloadReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadBroadcastReceiver);
    }

    /**
     * The playback receiver is registered in onChildShow and unregistered in onChildHide, unlike
     * the others.
     */
    private void registerMusicReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalsanix.cherrymusic.action.STATE_UPDATE");
        filter.addAction("com.dalsanix.cherrymusic.action.UPDATE_SONG");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(musicBroadcastReceiver, filter);
    }

    private void unregisterMusicReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(musicBroadcastReceiver);
    }

    /**
     * Registered only from the live branch of init, which is why onDestroy unregisters it only
     * when isShowHistory is false.
     */
    private void registerShareSongReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalsanix.cherrymusic.SHARE_SONG_UPDATE");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(shareSongReceiver, filter);
    }


    private void unregisterShareSongReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(shareSongReceiver);
    }

    private void registerPetReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalsanix.cherrymusic.ACTION_GIF_DOWNLOAD_DONE");
        filter.addAction("com.dalsanix.cherrymusic.ACTION_LOGOUT");
        filter.addAction("com.dalsanix.cherrymusic.ACTION_TOKEN_OUT_OF_DATE");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(petBroadcastReceiver, filter);
    }

    private void unregisterPetReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(petBroadcastReceiver);
    }

    /**
     * Does nothing before init has created the adapter; otherwise it refills the same list from
     * the manager and recomputes the list height.
     */
    private void initSongList() {
        if (mAdapter != null) {
            songList.clear();
            songList.addAll(soulmateManager.getSongList());
            mAdapter.notifyDataSetChanged();
            DisplayUtils.setListViewHeightBasedOnChildren(mListView);
        }
    }

    /**
     * Fetches the manager and controller and reads the feed; if reading the feed throws, a toast
     * shows and the back stack is popped. A host that is not an OnPetFragmentListener leaves
     * listener null, which the callers check.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        soulmateManager = getApp().getSmManager();
        musicController = getApp().getMusicController();
        try {
            soulmateFeed = (SoulmateFeed) getArguments().getSerializable("soulmate");
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "soulmate feed null", Toast.LENGTH_SHORT).show();
            getFragmentManager().popBackStack();
        }
        try {
            listener = (OnPetFragmentListener) getActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops every pending message, which ends the level loop and any queued GIF replays.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * cancelRequest(TAG) cancels the add-friend request, which was added with the same tag; the
     * manager and controller fields are then nulled, and several callbacks check them before
     * acting.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver();
        unregisterDownloadReceiver();
        unregisterPetReceiver();
        if (!isShowHistory) {
            unregisterShareSongReceiver();
        }
        cancelRequest(TAG);
        soulmateManager = null;
        musicController = null;
    }

    /* 重写长按列表弹出的一系列菜单 */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is cleared and rebuilt for each long press, and the list position is shifted by
        // the header count to get the adapter index.
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        menu.clear();
        Song song = (Song) mAdapter.getItem(position - mListView.getHeaderViewsCount());
        if (song != null) {
            String songName = song.getMusic_name();
            menu.setHeaderTitle(songName);
            String musicID = song.getMusic_id();
            // The first item reads as unlike or like according to the database; both use id 0, and
            // the handler toggles using a fresh lookup.
            if (DB.get().isMyLikedSong(musicID)) {
                menu.add(MENU_GROUP_ID, 0, 0, R.string.menu_unlike);
            } else {
                menu.add(MENU_GROUP_ID, 0, 0, R.string.menu_like);
            }
            // Cancel share is offered only in the live session while the manager is listening.
            if (!isShowHistory && soulmateManager.isListening()) {
                menu.add(MENU_GROUP_ID, 1, 1, R.string.cancel_share);
            }
            menu.add(MENU_GROUP_ID, 2, 2, R.string.add_to_playlist);
        }
    }

    /**
     * Returns true in every case, including positions outside the adapter after the header shift,
     * so the selection is never passed on.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        int p = position - mListView.getHeaderViewsCount();
        if (p < 0 || p >= mAdapter.getCount()) {
            return true;
        }
        Song song = (Song) mAdapter.getItem(p);
        if (song != null) {
            if (item.getItemId() == 2) {
                // Adding to the playlist is refused with a toast while radio plays; otherwise the
                // song is appended and a success toast shows.
                if (musicController.isPlayingRadio()) {
                    Toast.makeText(getActivity(), R.string.add_to_playlist_while_playing_radio, Toast.LENGTH_SHORT).show();
                } else {
                    musicController.addSongToPlayList(song);
                    Toast.makeText(getActivity(), R.string.add_to_playlist_success, Toast.LENGTH_SHORT).show();
                }
            } else {
                switch (item.getItemId()) {
                    case 0:
                        //喜欢单曲
                        String musicID = song.getMusic_id();
                        boolean isLiked = DB.get().isMyLikedSong(musicID);
                        SongUtil.onLike(getActivity(), song, !isLiked);
                        break;
                    case 1:
                        //取消分享
                        cancelShare(song.getMusic_id());
                        break;
                }
            }
        }
        return true;
    }

    /**
     * Removes the song from the manager's shared list; this method does not touch the local list
     * itself.
     */
    private void cancelShare(String music_id) {
        soulmateManager.removeSong(music_id);
    }

    /**
     * Dispatches on view id; ids without a case are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                onTopBackClicked();
                break;
            case R.id.btn_stop:
                onStopClicked();
                break;
            case R.id.btn_share:
                onShareClicked();
                break;
            case R.id.btn_clear:
                onClearClicked();
                break;
            case R.id.text_add:
                onAddFriendClicked();
                break;
            case R.id.btn_select_song:
                onSelectClicked();
                break;

        }
    }

    /**
     * After confirmation, setting the feed to null ends the session and the screen closes; the
     * null check covers a dialog confirmed after onDestroy has cleared the manager.
     */
    private void onStopClicked() {
        new AlertDialog.Builder(getActivity()).setMessage(R.string.confirm_to_stop_soulmate).setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (soulmateManager != null) {
                            //结束必听
                            soulmateManager.setSoulmateFeed(null);
                            onTopBackClicked();
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).show();

    }

    /**
     * Empties the manager's shared list; the local list is not changed here.
     */
    private void onClearClicked() {
        soulmateManager.removeAllSong();
    }

    /**
     * Passes max 5 to SongSelectActivity, and the chosen songs come back through onActivityResult.
     */
    private void onSelectClicked() {
        Intent intent = new Intent(getActivity(), SongSelectActivity.class);
        intent.putExtra("max", 5);
        startActivityForResult(intent, REQUEST_SELECT);
    }

    /**
     * Only RESULT_OK for REQUEST_SELECT is handled; a null or empty list of songs adds nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogHelper.trace("soulmate listen onActivityResult");
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_SELECT:
                    ArrayList<Song> songs = data.getParcelableArrayListExtra("songs");
                    if (songs != null && songs.size() > 0) {
                        soulmateManager.addSongList(songs);
                    }
                    break;
            }
        }
    }

    /**
     * Returns whether the back press was consumed, using the same rules as the close button.
     */
    @Override
    public boolean handleBackPress() {
        return onTopBackClicked();
    }

    /**
     * Order matters: an ongoing session finishes the whole activity, otherwise the back stack is
     * popped, otherwise the listener hides the screen; false only when none of these apply,
     * leaving the back press to the caller.
     */
    private boolean onTopBackClicked() {
        boolean detched;
        //正在必听时点击返回就关闭当前Activity
        if (getApp().getSmManager().isListening()) {
            getActivity().finish();
            detched = true;
        } else if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
            detched = true;
        } else if (listener != null) {
            listener.showPetFragment(false);
            detched = true;
        } else {
            detched = false;
        }
        return detched;
    }

    /**
     * The link is hidden before the request so it cannot be tapped twice, and shown again on
     * error; the request uses TAG so onDestroy can cancel it.
     */
    private void onAddFriendClicked() {
        //根据对方的电话号码添加好友
        textAdd.setVisibility(View.INVISIBLE);
        addRequest(RequestManager.addFriend(true, remoteNumber, new OnHttpResultHandler<Friend>() {
            @Override
            public void onSuccess(Friend result) {
                if (!isFragmentDetach()) {
                    onAddFriendSuccess(result);
                }
            }

            @Override
            public void onError(int error, String message) {
                if (!isFragmentDetach()) {
                    onHttpError(error, message);
                    textAdd.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFinish() {

            }
        }), TAG);
    }

    /* 成功添加好友 */
    private void onAddFriendSuccess(Friend friend) {
        // The database write runs on an AsyncTask, off the main thread.
        Toast.makeText(getActivity(), R.string.add_friend_success, Toast.LENGTH_SHORT).show();
        textAdd.setVisibility(View.INVISIBLE);
        //将好友添加到数据库
        new AddFriendToDBTask().execute(friend);
    }

    /**
     * The sharing progress dialog, dismissed in onFinish of the share request.
     */
    private ProgressDialog dlg;
    /**
     * Set when the user cancels the progress dialog; it only stops an error from being shown, and
     * the request keeps running.
     */
    private boolean mRandomTaskCancel = false;

    /**
     * An empty song list ends the session locally and hides the live controls at once; otherwise
     * the songs are shared behind a cancelable progress dialog.
     */
    private void onShareClicked() {
        if (soulmateManager.isSongListEmpty()) {
            soulmateManager.setSoulmateFeed(null);
            btnStop.setVisibility(View.GONE);
            btnSelect.setVisibility(View.GONE);
            layoutBottom.setVisibility(View.GONE);
            textNewMessage.setVisibility(View.GONE);
        } else {
            mRandomTaskCancel = false;
            dlg = ProgressDialog.show(getActivity(), null, getString(R.string.sharing_song), false, true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mRandomTaskCancel = true;
                        }
                    });
            // A local copy is captured because onDestroy nulls soulmateManager, so the success
            // callback can still reach the manager.
            final SoulmateManager manager = soulmateManager;
            manager.shareSong(new OnHttpResultHandler<Void>() {
                @Override
                public void onSuccess(Void result) {
                    // The manager is always told of the success; views are updated only while
                    // the fragment has not been destroyed.
                    manager.onShareSuccess();
                    if (soulmateManager == null || isFragmentDetach()) {
                        return;
                    }
                    btnStop.setVisibility(View.GONE);
                    btnSelect.setVisibility(View.GONE);
                    layoutBottom.setVisibility(View.GONE);
                    textNewMessage.setVisibility(View.GONE);
                    updateMsgBtn();
                }

                @Override
                public void onError(int error, String message) {
                    // Errors show only while the fragment is attached and the user has not
                    // cancelled the dialog.
                    if (!isFragmentDetach() && !mRandomTaskCancel) {
                        onHttpError(error, message);
                    }
                }

                @Override
                public void onFinish() {
                    // Dismisses only a dialog that is still showing while attached, on success and
                    // on error.
                    if (!isFragmentDetach() && dlg != null && dlg.isShowing()) {
                        dlg.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Replaces the contents of the shared list instance and recomputes the height that the
     * ScrollView layout needs.
     */
    private void onSongLoaded(ArrayList<Song> songs) {
        songList.clear();
        songList.addAll(songs);
        mAdapter.notifyDataSetChanged();
        DisplayUtils.setListViewHeightBasedOnChildren(mListView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        confirmToPlay(position);
    }

    /**
     * Asks for confirmation only when radio is both active and playing; otherwise it plays
     * directly, and it does nothing once musicController has been cleared.
     */
    private void confirmToPlay(final int position) {
        if (musicController != null) {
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
    }

    /**
     * Hands the whole adapter list and the tapped index to the controller.
     */
    private void play(int position) {
        musicController.playShare(mAdapter.getSongArrayList(), position);
    }

    /**
     * Only the first Friend passed in is stored.
     */
    private class AddFriendToDBTask extends AsyncTask<Friend, Void, Void> {
        @Override
        protected Void doInBackground(Friend... params) {
            DB.get().addFriend(params[0]);
            return null;
        }
    }

    /**
     * If the feed became the manager's current one in the meantime, the live list is used;
     * otherwise the songs come from the database by feed id.
     */
    private class LoadFeedSongTask extends AsyncTask<Long, Void, ArrayList<Song>> {
        @Override
        protected ArrayList<Song> doInBackground(Long... params) {
            return soulmateManager.getFeedId() == params[0] ? soulmateManager.getSongList() :
                    DB.get().getFeedSongList(params[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<Song> songs) {
            super.onPostExecute(songs);
            // Results that arrive after the fragment is detached are dropped.
            if (!isFragmentDetach()) {
                onSongLoaded(songs);
            }
        }
    }

    /**
     * A tap removes any queued replay for that head and starts its GIF now, whatever the playback
     * state.
     */
    private class PetClickListener implements View.OnClickListener {

        private final int messageId;

        private PetClickListener(int messageId) {
            this.messageId = messageId;
        }

        @Override
        public void onClick(View v) {
            handler.removeMessages(messageId);
            handler.sendEmptyMessage(messageId);
        }
    }

    /**
     * After every completed loop the head returns to its static image; while playback state is 3
     * or 2 another play is queued after PetFragment.getRandomGifDelay, which gives a pause between
     * plays.
     */
    private class GifAnimListener implements AnimationListener {

        private final int messageId;

        private GifAnimListener(int messageId) {
            this.messageId = messageId;
        }

        @Override
        public void onAnimationCompleted(int loopNumber) {
            if (!isFragmentDetach()) {
                //获取当前播放音乐的状态
                int state = getApp().getMusicController().getState();
                if (state == 3 || state == 2) {
                    handler.removeMessages(messageId);
                    int delayMillis = PetFragment.getRandomGifDelay();
                    handler.sendEmptyMessageDelayed(messageId, delayMillis);
                }
                switch (messageId) {
                    case MESSAGE_BEGIN_GIF1:
                        setHead1NoGif();
                        break;
                    case MESSAGE_BEGIN_GIF2:
                        setHead2NoGif();
                        break;
                }
            }
        }
    }
}
