/*
 * Displays one crossover, a paged sequence of pictures with captions plus an attached song, and
 * lets the user play the song, favourite, share or report it. onCreate binds views and registers a
 * local broadcast receiver, then waits for the first pre-draw of the pager to size the pages
 * before initData runs. initData either requests the detail from the server (answered through
 * detailHandler) or rebuilds it from a locally cached draft, and both paths end in
 * onContentLoaded. onContentLoaded builds the pages, starts SmoothBitmapTask for the background
 * and syncs the favourite button, while playback broadcasts keep the play button icon in step with
 * the controller.
 */
package com.dalsanix.cherrymusic.activitys;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.adapters.ViewPagerAdapter;
import com.dalsanix.cherrymusic.crossover.CrossoverUtil;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.Crossover;
import com.dalsanix.cherrymusic.models.CrossoverContent;
import com.dalsanix.cherrymusic.models.CrossoverDetail;
import com.dalsanix.cherrymusic.models.CrossoverDetailContent;
import com.dalsanix.cherrymusic.models.CrossoverEdit;
import com.dalsanix.cherrymusic.models.ResultCOInfo;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.player.MusicController;
import com.dalsanix.cherrymusic.utils.AnimUtil;
import com.dalsanix.cherrymusic.utils.DialogUtil;
import com.dalsanix.cherrymusic.utils.DisplayUtils;
import com.dalsanix.cherrymusic.utils.ImageProc;
import com.dalsanix.cherrymusic.utils.SettingUtil;
import com.dalsanix.cherrymusic.views.CrossoverDetailFinalPage;
import com.dalsanix.cherrymusic.views.CrossoverDetailPage;

import java.util.ArrayList;

public class CrossoverShowActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = CrossoverShowActivity.class.getSimpleName();
    private static final int DELAY_SMOOTH_BITMAP = 500;
    private static final int MESSAGE_SMOOTH_BITMAP = 0;
    /**
     * Page size in pixels, set by the pre-draw listener before initData runs; every page built in
     * onContentLoaded is sized from these, so they must be known before content loads.
     */
    private int pagerWidth;
    private int pagerHeight;
    private ImageView imageBg;
    private ImageButton btnFav;
    private ProgressDialog dlg;
    private TextView artistName, songName;
    private ImageView playBtn;
    private Crossover crossover;
    private Song song;
    /**
     * Fallback identification used when the intent carries no crossover parcelable; initData
     * requires a non-empty uid and a createTime of at least 0, so the -1 default means "absent".
     */
    private String crossoverUid = "";
    private int createTime = -1;
    private MusicController musicController;
    private ViewPager viewPager;
    private CrossoverDetail crossoverDetail;
    private int picPosition = 0;
    /**
     * Ignores broadcasts once finishing, when the controller is null (onDestroy nulls it) or while
     * radio is playing, so the icon only tracks song playback for this screen.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (isFinishing())
                return;
            if (musicController == null || musicController.isPlayingRadio()) return;
            String action = intent.getAction();
            switch (action) {
                case "com.dalsanix.cherrymusic.action.STATE_UPDATE":
                    // A missing extra yields -1, which matches no case in onStateChanged and
                    // leaves the icon unchanged when the songs match.
                    int state = intent.getIntExtra("state", -1);
                    onStateChanged(state);
                    break;
                default:
                    break;
            }

        }
    };
    /**
     * Shared result handler for both server-loading paths in initData: a live detail replaces
     * crossover with the server copy and renders; a null or deleted result marks the local
     * favourite record as deleted and closes the screen.
     */
    private OnHttpResultHandler<ResultCOInfo> detailHandler = new OnHttpResultHandler<ResultCOInfo>() {
        @Override
        public void onSuccess(ResultCOInfo result) {
            if (isFinishing())
                return;
            if (result != null && result.getDetail() != null && !result.getDetail().isDeleted()) {
                // Must be assigned before onContentLoaded, which reads crossover for isPublished,
                // title, nick and the favourite lookup.
                crossover = result.getCrossover();
                onContentLoaded(result.getDetail());
            } else {
                Toast.makeText(CrossoverShowActivity.this, R.string.crossover_has_deleted, Toast.LENGTH_SHORT).show();
                DB.get().updateMyFavCODeleted(crossover);
                finish();
            }
        }

        @Override
        public void onError(int code, String message) {
            if (!isFinishing()) {
                // Nothing can be shown without the detail, so the error is reported and the screen
                // closes.
                onHttpError(code, message);
                finish();
            }
        }

        @Override
        public void onFinish() {
        }
    };

    /**
     * Loads the first picture as a small bitmap off the main thread and passes it through
     * ImageProc.SmoothBitmap for the background; any missing path or load failure yields null,
     * which later selects the default background drawable.
     */
    private class SmoothBitmapTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            if (isCancelled()) {
                return null;
            }
            Bitmap temp = null;
            if (params[0] != null && !TextUtils.isEmpty(params[0])) {
                String URL = params[0];
                // Published crossovers hold paths that HttpURLUtil turns into full URLs;
                // unpublished drafts keep the path they were saved with.
                if (crossover.isPublished()) {
                    URL = HttpURLUtil.getFullURL(URL);
                }
                try {
                    // get() blocks until Glide finishes, which is only acceptable because this
                    // runs in doInBackground; into(100, 100) keeps the decoded bitmap small before
                    // smoothing.
                    temp = Glide.with(CrossoverShowActivity.this)
                            .load(URL)
                            .asBitmap()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(100, 100)
                            .get();
                    if (temp == null)
                        return null;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                return null;
            }
            return ImageProc.SmoothBitmap(temp, 18);
        }

        @Override
        protected void onPostExecute(Bitmap smoothBitmap) {
            super.onPostExecute(smoothBitmap);
            // A cancelled result has no consumer, so its bitmap is recycled here instead of being
            // left for the view.
            if (isCancelled()) {
                if (smoothBitmap != null) {
                    smoothBitmap.recycle();
                }
            } else {
                onSmoothBitmapCompleted(smoothBitmap);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crossover_show);
        musicController = getApp().getMusicController();
        imageBg = (ImageView) findViewById(R.id.image_bg);
        artistName = (TextView) findViewById(R.id.artist_name);
        songName = (TextView) findViewById(R.id.artist_song);
        playBtn = (ImageView) findViewById(R.id.play_btn);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        btnFav = (ImageButton) findViewById(R.id.like);

        playBtn.setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);

        // Data loading is deferred to the pre-draw callback because the pager has no measured size
        // yet during onCreate.
        initViewPagerWH();
        registerMusicReceiver();
    }

    private void initViewPagerWH() {
        viewPager.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    public boolean onPreDraw() {
                        // Pages keep a 3:5 aspect ratio and leave a 64dp margin within the pager width
                        pagerHeight = viewPager.getHeight();
                        // Example: a 1000x1500 px pager at density 2 gives 1500*3/5 = 900 wide,
                        // but the cap is 1000-128 = 872, so the width becomes 872 and the height
                        // 872*5/3 = 1453.
                        pagerWidth = pagerHeight * 3 / 5;
                        int maxPagerWidth = viewPager.getWidth() - DisplayUtils.dip2px(CrossoverShowActivity.this,64);
                        if (pagerWidth > maxPagerWidth) {
                            pagerWidth = maxPagerWidth;
                            pagerHeight = pagerWidth * 5 / 3;
                        }
                        // Runs initData only now that sizes are known; removing the listener makes
                        // this a one-time step, and returning false skips drawing this frame.
                        initData();
                        viewPager.getViewTreeObserver().removeOnPreDrawListener(this);
                        return false;
                    }
                });
    }

    /**
     * Reads the extras "crossover", "create_time" and "uid"; initData additionally reads
     * "cache_id" for unpublished drafts.
     */
    private void getIntentData() {
        crossover = getIntent().getParcelableExtra("crossover");
        createTime = getIntent().getIntExtra("create_time", -1);
        crossoverUid = getIntent().getStringExtra("uid");
    }

    private void initData() {
        getIntentData();
        // Three cases: a parcelable crossover (published loads from the server, unpublished loads
        // from the draft cache), a uid plus create time loaded from the server, or neither, which
        // closes the screen.
        if (crossover != null) {
            if (crossover.isPublished()) {
                addRequest(RequestManager.crossoverDetail(crossover.getUid(), crossover.getCreate_time(), detailHandler), TAG);
                // The like button is hidden when the signed-in uid owns the crossover and is
                // clickable otherwise, including when nobody is signed in.
                String uid = SettingUtil.getUid(getApplicationContext());
                if (TextUtils.isEmpty(uid) || !uid.equals(crossover.getUid()))
                    findViewById(R.id.like).setOnClickListener(this);
                else
                    findViewById(R.id.like).setVisibility(View.GONE);
                findViewById(R.id.share).setOnClickListener(this);
            } else {
                findViewById(R.id.share).setVisibility(View.GONE);
                findViewById(R.id.like).setVisibility(View.GONE);
                // When cache_id is negative or no cached row exists, nothing is loaded and the
                // pager stays empty.
                int cache_id = getIntent().getIntExtra("cache_id",-1);
                if (cache_id >= 0) {
                    CrossoverEdit co = DB.get().queryCrossoverCache(cache_id);
                    if (co != null) {
                        // Rebuilds a Song from the cached music fields so the draft's music can be
                        // shown and played like a server one.
                        Song s = new Song(co.getMusic_id(),co.getMusic_name(),null,co.getSinger_name(),co.getCover(),1,0,0,false);
                        ArrayList<CrossoverContent> cs = co.getContents();
                        ArrayList<CrossoverDetailContent> cds = new ArrayList<>();
                        for (CrossoverContent c : cs) {
                            cds.add(new CrossoverDetailContent(c.getFilePath(), c.getText()));
                        }
                        // Wraps the cached song and contents in a detail and renders it directly,
                        // with no network request.
                        crossoverDetail = new CrossoverDetail(false,null,s,cds);
                        onContentLoaded(crossoverDetail);
                    }
                }
            }
        } else if(!TextUtils.isEmpty(crossoverUid) && createTime >= 0) {
            addRequest(RequestManager.crossoverDetail(crossoverUid, createTime, detailHandler), TAG);
            String uid = SettingUtil.getUid(getApplicationContext());
            if (TextUtils.isEmpty(uid) || !uid.equals(crossoverUid))
                findViewById(R.id.like).setOnClickListener(this);
            else
                findViewById(R.id.like).setVisibility(View.GONE);
            findViewById(R.id.share).setOnClickListener(this);
        } else {
            // Without either form of identification there is nothing to load, so the user is told
            // and the screen closes.
            Toast.makeText(CrossoverShowActivity.this, R.string.crossover_content_no_correct, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void registerMusicReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalsanix.cherrymusic.action.STATE_UPDATE");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
    }

    private void unregisterMusicReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    /**
     * Any mismatch between the controller's current song and this crossover's song forces the play
     * icon; only when they match do states 3 (pause icon) and 1 or 4 (play icon) apply, and other
     * states leave the icon as it is.
     */
    private void onStateChanged(int state) {
        Song s = musicController.getCurrentSong();
        if (s == null || song == null || TextUtils.isEmpty(song.getMusic_id()) || !s.getMusic_id().equals(song.getMusic_id())) {
            playBtn.setImageResource(R.drawable.ic_noti_play);
            return;
        }
        switch (state) {
            case 1:
                playBtn.setImageResource(R.drawable.ic_noti_play);
                break;
            case 3:
                playBtn.setImageResource(R.drawable.ic_noti_pause);
                break;
            case 4:
                playBtn.setImageResource(R.drawable.ic_noti_play);
                break;
            default:
                break;
        }
    }

    @Override
    String classNameString() {
        return "CrossoverShowActivity";
    }

    /**
     * Fills in the song labels and starts playback when the detail has a song with an id, then
     * builds one page per picture plus a closing page and installs them in the pager.
     */
    private void onContentLoaded(CrossoverDetail detail) {
        crossoverDetail = detail;
        song = crossoverDetail.getSong();
        if (song != null && !TextUtils.isEmpty(song.getMusic_id())) {
            songName.setText(song.getMusic_name());
            artistName.setText(song.getSinger());
            onStateChanged(musicController.getState());
            onSongLoaded();
        }
        CrossoverDetailPage imagePage;
        CrossoverDetailContent content;
        ArrayList<CrossoverDetailContent> pics = crossoverDetail.getPics();
        ArrayList<View> list = new ArrayList<>();
        if (pics != null && pics.size() > 0) {
            // Captions fall back to the first picture's text, not the previous page's, since
            // lastTitle is never updated; texts "A", "", "B", "" render as A, A, B, A.
            String lastTitle = pics.get(0).getPicText();
            for (int i = 0; i < crossoverDetail.getPics().size(); i++) {
                content = pics.get(i);
                imagePage = new CrossoverDetailPage(this, pagerWidth,crossover.isPublished());
                String t = content.getPicText();
                if (TextUtils.isEmpty(t))
                    t = lastTitle;
                // The index and total are passed along so each page knows its position in the
                // sequence.
                imagePage.setContent(content.getPic(), t,i,pics.size());
                list.add(imagePage);
            }
            // Only the first picture is used for the background, and only when there is at least
            // one picture.
            new SmoothBitmapTask().execute(pics.get(0).getPic());
        }
        // The closing page is always appended, even with no pictures, and carries the title, the
        // author nick and the report action.
        CrossoverDetailFinalPage last = new CrossoverDetailFinalPage(this,pagerWidth,pagerHeight);
        last.setContent(crossover.getTitle(),crossover.getNick());
        last.setReportClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmToReport();
            }
        });
        list.add(last);
        ViewPagerAdapter adapter = new ViewPagerAdapter(list, null, null);
        viewPager.setAdapter(adapter);
        // Runs after the pages are set so the favourite state reflects the crossover that was just
        // assigned.
        updateFavButton();
    }

    private void confirmToReport() {
        DialogUtil.showDialog(this, getString(R.string.confirm_to_report_crossover),
                new DialogUtil.DialogListener() {
                    @Override
                    public void onOK() {
                        reportCrossover();
                    }

                    @Override
                    public void onCancel() {

                    }
                }, true);
    }

    private void reportCrossover() {
        // Sends the report with an empty string as the third argument; success and failure are
        // only surfaced while the screen is still open.
        addRequest(RequestManager.reportCrossover(crossover.getUid(), crossover.getCreate_time(), "",
                new OnHttpResultHandler<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        if (!isFinishing()) {
                            Toast.makeText(CrossoverShowActivity.this, R.string.crossover_report_success, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        if (!isFinishing()) {
                            onHttpError(code, message);
                        }
                    }

                    @Override
                    public void onFinish() {

                    }
                }), TAG);
    }

    /**
     * In state 1 the current playlist is copied and resubmitted at the same index, type and type
     * id to restart playback; in any other state playback is toggled.
     */
    private void toggleOrPlayMusic() {
        if (musicController != null) {
            if (musicController.getState() == 1) {
                ArrayList<Song> playList = new ArrayList<>();
                playList.addAll(musicController.getPlayList());
                musicController.playList(playList, musicController.getPlayIndex(), musicController.getType(), musicController.getTypeId());
            } else {
                musicController.toggle_playback();
            }
        }
    }

    /**
     * Starts this crossover's song automatically when nothing is current or the controller is in
     * state 1, or when a different song is current; the same song already loaded is left alone.
     */
    private void onSongLoaded() {
        if (song != null && !TextUtils.isEmpty(song.getMusic_id())) {
            Song cSong = musicController.getCurrentSong();
            int state = musicController.getState();
            if (cSong == null || state == 1) {
                musicController.playSong(song);
            } else {
                if (!cSong.getMusic_id().equals(song.getMusic_id()))
                    musicController.playSong(song);
            }
        }
    }

    /**
     * Same song toggles or restarts it; a different current song asks for confirmation before
     * replacing it; no current song plays immediately.
     */
    private void playAction() {
        if (song != null && !TextUtils.isEmpty(song.getMusic_id())) {
            if (musicController.getCurrentSong() != null) {
                if (musicController.getCurrentSongID().equals(song.getMusic_id())) {
                    toggleOrPlayMusic();
                } else {
                    DialogUtil.showDialog(this, getString(R.string.confirm_to_play_co_music), new DialogUtil.DialogListener() {
                        @Override
                        public void onOK() {
                            musicController.playSong(song);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
            } else {
                musicController.playSong(song);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                goBack();
                break;
            case R.id.share:
                if (crossover != null)
                    CrossoverUtil.shareCrossover(this, crossover);
                break;
            case R.id.like:
                onFavClick();
                break;
            case R.id.play_btn:
                playAction();
                break;
            default:
                break;
        }
    }

    /**
     * Requires login; the requested state is the inverse of the local favourite record, and the
     * local database is only changed once the server confirms.
     */
    private void onFavClick() {
        if (!getApp().isLogined())
            Toast.makeText(this, R.string.login_first, Toast.LENGTH_SHORT).show();
        else {
            if (crossover != null) {
                final boolean fav = !DB.get().isMyFavCrossover(crossover.getUid(), crossover.getCreate_time());
                final Request<Void> request = RequestManager.favCross(crossover.getUid(), crossover.getCreate_time(),
                        fav ? 1 : 0,
                        new OnHttpResultHandler<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                if (!isFinishing()) {
                                    onFavCompleate(fav);
                                }
                            }

                            @Override
                            public void onError(int code, String message) {
                                if (!isFinishing()) {
                                    onHttpError(code, message);
                                }
                            }

                            @Override
                            public void onFinish() {
                                // Dismisses the progress dialog whichever way the request ends, as
                                // long as the screen is still alive.
                                if (!isFinishing() && dlg != null && dlg.isShowing()) {
                                    dlg.dismiss();
                                }
                            }
                        });
                // The dialog is cancellable, and cancelling it cancels the pending request; it is
                // created before addRequest so dlg is set by the time onFinish can run.
                dlg = ProgressDialog.show(this, null, getString(R.string.please_wait), false, true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (request != null)
                            request.cancel();
                    }
                });
                addRequest(request, TAG);
            }
        }
    }

    /**
     * Hides the button on the user's own crossover; otherwise its selected state mirrors the local
     * favourite record.
     */
    private void updateFavButton() {
        String myUid = SettingUtil.getUid(getApp());
        if (crossover.getUid().equals(myUid))
            btnFav.setVisibility(View.GONE);
        else {
            boolean fav = DB.get().isMyFavCrossover(crossover.getUid(), crossover.getCreate_time());
            btnFav.setSelected(fav);
        }
    }

    /**
     * Mirrors the confirmed change into the local database, then updates the button, with the
     * scale animation played only when adding.
     */
    private void onFavCompleate(boolean fav) {
        if (fav) {
            DB.get().addMyFavCrossover(crossover);
        } else {
            DB.get().deleteMyFavCrossover(crossover.getUid(), crossover.getCreate_time());
        }
        btnFav.setSelected(fav);
        if (fav) AnimUtil.showScaleAnim(btnFav);
    }

    /**
     * A null bitmap, from a failed load or smoothing, falls back to the default playing
     * background.
     */
    private void onSmoothBitmapCompleted(Bitmap smoothBitmap) {
        if (smoothBitmap != null) {
            setBackgroundImage(smoothBitmap);
        } else {
            setBackgroundImage(null);
        }
    }


    private void setBackgroundImage(Bitmap bg) {
        setmSmoothBitmap(bg);
    }

    /**
     * Sets the given bitmap on the background view, or the default drawable when it is null.
     */
    public void setmSmoothBitmap(Bitmap mSmoothBitmap) {
        if (mSmoothBitmap == null)
            imageBg.setImageResource(R.drawable.bg_playing);
        else
            imageBg.setImageBitmap(mSmoothBitmap);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering is wrapped so any exception from it is only logged instead of
            // interrupting destruction.
            unregisterMusicReceiver();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cancels every request tagged with TAG so no result handler runs after destruction.
        cancelRequest(TAG);
        // Nulling the controller makes the broadcast receiver ignore any late broadcast.
        musicController = null;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Shared by the back view and the system back key: closes the screen with a slide-down exit
     * animation and no enter animation.
     */
    private void goBack() {
        finish();
        overridePendingTransition(0,R.anim.slide_out_down);
    }
}
