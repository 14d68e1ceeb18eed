/*
 * Shows one curated song collection, passed in as a Selection, as a collapsing header with cover,
 * description and action buttons above a RecyclerView of its songs. The song list comes from an
 * HTTP request tagged with TAG and is appended to the adapter, and playback goes through the
 * app-wide MusicController. Three local broadcast receivers keep the favourite button, the song
 * rows and the per-song download indicators in step. The root view is cached, so inflation,
 * listener wiring and receiver registration happen only on the first onCreateView, and onDestroy
 * unregisters the receivers and cancels requests.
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
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.dalsanix.cherrymusic.activitys.adapters.RecyclerSongAdapter;
import com.dalsanix.cherrymusic.activitys.listener.SelectionSongListener;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.event.AddEventTask;
import com.dalsanix.cherrymusic.http.HttpDownloader;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.Selection;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.player.MusicController;
import com.dalsanix.cherrymusic.utils.DialogUtil;
import com.dalsanix.cherrymusic.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.Random;

/**
 * Serves both as the click handler for header buttons bound with setOnClickListener(this) and as
 * the row callback target that the adapter uses for play, extra and cancel.
 */
public class SelectionDetailFragment extends BaseFragment implements View.OnClickListener, SelectionSongListener {

    /**
     * Every request here is queued under this tag, so the single cancelRequest(TAG) in onDestroy
     * drops both the song list load and any pending favourite toggle.
     */
    private final static String TAG = SelectionDetailFragment.class.getSimpleName();

    /**
     * The selection travels in the arguments Bundle under the key "selection", which onCreate
     * reads back; arguments are restored by the framework when it recreates the fragment.
     */
    public static SelectionDetailFragment newInstance(Selection selection) {
        SelectionDetailFragment fragment = new SelectionDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable("selection", selection);
        fragment.setArguments(args);
        return fragment;
    }

    private MusicController musicController;
    private Selection selection;

    private View headerView;

    private ImageButton btnFav;
    /**
     * Set by onFav and cleared by updateFavBtn only once the selection reads as a favourite, so
     * the scale animation plays once after a successful add and never on a removal.
     */
    private boolean btnFavClicked = false;

    private RecyclerView recyclerList;
    private View rootView;
    private RecyclerSongAdapter mAdapter;
    private ProgressDialog dlg;
    private Toolbar toolbar;
    private CollapsingToolbarLayout toolbarLayout;
    private AppBarLayout appbarlayout;
    /**
     * Returns true for every item, so menu clicks are consumed even when the id is not the share
     * item.
     */
    private Toolbar.OnMenuItemClickListener menuListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.menu_share:
                    onShareClicked();
                    break;
            }
            return true;
        }
    };

    @Override
    String classNameString() {
        return "SelectionDetailFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, selection stays null; initView then skips all header wiring.
        if (getArguments() != null) {
            selection = getArguments().getParcelable("selection");
        }
        // The controller is shared app state; it is cleared in onDestroy, and the play paths check
        // it for null.
        musicController = getApp().getMusicController();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated hierarchy is kept across view recreation (for example when returning from
        // the back stack), so this block and the receiver registrations run once per fragment
        // instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_selection_detail, container, false);
            // The header is inflated before initView because initView looks up the header buttons
            // in it; it is inflated without a parent and is added to the app bar by hand below.
            this.headerView = inflater.inflate(R.layout.layout_selection_header, null);
            initView(rootView);

            TextView contentText = (TextView) headerView.findViewById(R.id.text_content);
            contentText.setText(selection.getContent());

            toolbar.setNavigationIcon(R.drawable.ic_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getFragmentManager().getBackStackEntryCount() > 0) {
                        getFragmentManager().popBackStack();
                    } else {
                        getActivity().finish();
                    }
                }
            });
            toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
            toolbarLayout.setCollapsedTitleTextColor(getResources().getColor(android.R.color.white));
            // 展开时标题透明
            toolbarLayout.setExpandedTitleColor(0x00FFFFFF);

            appbarlayout.addView(headerView);
            appbarlayout.setTargetElevation(0);

            toolbar.inflateMenu(R.menu.menu_share);
            toolbar.setOnMenuItemClickListener(menuListener);

            registerFavReceiver();
            registerMusicReceiver();
            registerDownloadReceiver();
        }
        // A cached rootView may still be attached to its previous container, and returning it
        // while it still has a parent would make the framework throw when it adds the view again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void initView(View rootView) {
        recyclerList = (RecyclerView) rootView.findViewById(R.id.list);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbarLayout = (CollapsingToolbarLayout) rootView.findViewById(R.id.toolbar_layout);
        appbarlayout = (AppBarLayout) rootView.findViewById(R.id.appbar_layout);

        // Only the header's play and add-to-playlist buttons go through this class's onClick;
        // favourite and download-all use their own listeners.
        if (selection != null) {
            toolbarLayout.setTitle(selection.getTitle());
            btnFav = (ImageButton) headerView.findViewById(R.id.btn_fav);
            btnFav.setOnClickListener(favClickListener);
            headerView.findViewById(R.id.btn_download).setOnClickListener(downloadAllClickListener);
            headerView.findViewById(R.id.btn_add_to_playlist).setOnClickListener(this);
            headerView.findViewById(R.id.btn_play).setOnClickListener(this);
            updateFavBtn();

            ImageView imageCover = (ImageView) rootView.findViewById(R.id.image_cover);
            // Overlays a translucent dark tint on the cover image.
            imageCover.setColorFilter(Color.parseColor("#55000000"));

            // The cover height is derived from the screen width and set before the image loads, so
            // Glide's centerCrop fills a box of that fixed height.
            int screenWidth = DisplayUtils.getScreenWidth(getActivity());
            int coverHeight = DisplayUtils.getSelectionCoverHeight(screenWidth);
            imageCover.getLayoutParams().height = coverHeight;
            initCover(imageCover);

            updatePlayBtn();
        }
    }

    private void initCover(ImageView imageCover) {
        // A null or empty image path uses the bundled background directly, and a failed network
        // load falls back to the same drawable through error().
        if (!TextUtils.isEmpty(selection.getImg())) {
            Glide.with(this)
                    .load(Uri.parse(HttpURLUtil.getFullURL(selection.getImg())))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .error(R.drawable.bg_selection)
                    .into(imageCover);
        } else {
            imageCover.setImageResource(R.drawable.bg_selection);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is built once, in step with the cached rootView, so coming back to this
        // fragment neither resets the list nor reloads the songs.
        if (mAdapter == null) {
            mAdapter = new RecyclerSongAdapter(getActivity(), new ArrayList<Song>(), this);
            recyclerList.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerList.setAdapter(mAdapter);
            startLoadSelectionSongTask();
        }
    }

    private void updateFavBtn() {
        // Favourite status is looked up by the selection id as a string; setSelected switches the
        // button between its selected and normal drawable states.
        boolean fav = getApp().isMyFav(selection.getBest_id() + "");
        btnFav.setSelected(fav);
        // The flag is kept while the status is still not a favourite, so a later refresh that
        // finds it a favourite still animates.
        if (btnFavClicked) {
            if (fav) {
                btnFavClicked = false;
                showScaleAnim(btnFav);
            }
        }
    }

    private void showScaleAnim(View view) {
        // Both axes go 1 to 1.8 and back to 1, played together in 200 ms, giving a single pulse.
        float start = 1f, end = 1.8f;

        ObjectAnimator animator1 = ObjectAnimator.ofFloat(view, "scaleX", start, end, start);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(view, "scaleY", start, end, start);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(200);
        animatorSet.playTogether(animator1, animator2);
        animatorSet.start();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private final BroadcastReceiver favReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.dalsanix.cherrymusic.ACTION_MY_FAV"))
                onMyFavBroadcast();
        }
    };

    private void registerFavReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalsanix.cherrymusic.ACTION_MY_FAV");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(favReceiver, filter);
    }

    private void unregisterFavReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(favReceiver);
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates are ignored while the radio is playing or after onDestroy has cleared the
            // controller.
            if (musicController == null || musicController.isPlayingRadio())
                return;

            String action = intent.getAction();
            if (action.equals("com.dalsanix.cherrymusic.action.STATE_UPDATE")) {
                // A missing state reads as -1; only states 2 and 3 redraw the rows, but the play
                // button is refreshed for any state.
                int state = intent.getIntExtra("state", -1);
                if (state == 3 || state == 2) {
                    if (mAdapter != null)
                        mAdapter.notifyDataSetChanged();
                }
                updatePlayBtn();
            } else if (action.equals("com.dalsanix.cherrymusic.action.UPDATE_SONG")) {
                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
            }
        }

    };

    private void registerMusicReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalsanix.cherrymusic.action.STATE_UPDATE");
        filter.addAction("com.dalsanix.cherrymusic.action.UPDATE_SONG");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, filter);
    }

    private void unregisterMusicReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    private void updatePlayBtn() {
    }

    private void onMyFavBroadcast() {
        // Only state 2 refreshes the button; -1, 1 and any other value are ignored.
        int state = getApp().getmMyFavState().getState();
        switch (state) {
            case -1:
            case 1:
                break;
            case 2:
                updateFavBtn();
                break;
        }
    }

    private void registerDownloadReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalsanix.cherrymusic.ACTION_DOWNLOAD");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadBroadcastReceiver, filter);
    }

    private void unregisterDownloadReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadBroadcastReceiver);
    }

    private final BroadcastReceiver downloadBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.dalsanix.cherrymusic.ACTION_DOWNLOAD")) {
                if (mAdapter == null)
                    return;
                // Each row's download indicator is tagged with its song's music id, which is how
                // the matching view is found.
                String music_id = intent.getStringExtra("file_id");
                int status = intent.getIntExtra("status", -1);
                int percent = intent.getIntExtra("percent", -1);

                // findViewWithTag only searches views currently attached to the list, so songs
                // whose rows are off screen are not touched here.
                View found = recyclerList.findViewWithTag(music_id);
                if (found != null && found instanceof ImageView) {
                    // Status 0 shows the indicator and any other status, including the -1 default,
                    // hides it.
                    if (status == 0) {
                        found.setVisibility(View.VISIBLE);
                    } else {
                        found.setVisibility(View.GONE);
                    }
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Receivers are removed here rather than in onDestroyView because they are registered once
        // for the fragment's life, not once per view.
        unregisterFavReceiver();
        unregisterMusicReceiver();
        unregisterDownloadReceiver();
        cancelRequest(TAG);
        if (mAdapter != null) {
            // Releases the adapter's resources and drops it so later broadcast and click callbacks
            // see null and return early.
            mAdapter.destory();
            mAdapter = null;
        }
        musicController = null;
    }

    private final View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (musicController.isCurrentSelectionPlaying(selection.getBest_id())) {
                musicController.toggle_playback();
            } else {
                confirmToPlay(0);
            }
        }
    };

    private final View.OnClickListener favClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onFav();
        }
    };

    @Override
    public void play(View v) {
        // A view that is not bound to an adapter row gives a negative position and is ignored.
        int pos = recyclerList.getChildAdapterPosition(v);
        if (pos >= 0) {
            confirmToPlay(pos);
        }
    }

    public void cancel(Song song) {
        // Cancels the song's download through the shared downloader, keyed by its music id.
        HttpDownloader.get().cancel(song.getMusic_id());
    }

    @Override
    public void extra(Song song) {
        getActivity().startActivity(new Intent(getActivity(), SongMenuActivity.class).putExtra("song", song));
    }

    private void confirmToPlay(final int position) {
        // Asks for confirmation only when the radio is actively playing; choosing cancel does
        // nothing, and otherwise playback starts at once.
        if (musicController.isPlayingRadio()
                && musicController.isStatePlaying()) {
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


    private final View.OnClickListener downloadAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mAdapter != null && mAdapter.getItemCount() > 0) {
                showConfirmDownloadAll();
            }
        }
    };

    private void play(int position) {
        // The dialog's OK callback can run after onDestroy, so each dependency is checked before
        // use.
        if (musicController == null || selection == null || mAdapter == null)
            return;
        // Hands the whole loaded song list to the controller, starting at the given index and
        // labelled with this selection's id.
        musicController.playSelectionList(selection.getBest_id(), mAdapter.getSongArrayList(), position);
    }

    private void startLoadSelectionSongTask() {
        Request request = RequestManager.getBestListSong(selection.getBest_id() + "", new OnHttpResultHandler<ArrayList<Song>>() {
            @Override
            public void onSuccess(ArrayList<Song> songs) {
                // Response callbacks return early once the fragment is detached, so no view or
                // resource is touched afterwards.
                if (isFragmentDetach())
                    return;
                onRefreshComplete(songs);
            }

            @Override
            public void onError(int statusCode, String strResult) {
                if (isFragmentDetach())
                    return;
                onRequestError(statusCode, strResult);
            }

            @Override
            public void onFinish() {

            }
        });
        addRequest(request, TAG);
    }

    private void onRequestError(int statusCode, String strResult) {
        // An empty body or the literal text "NULL" is replaced by the generic failure string
        // before it is formatted with the status code.
        if (TextUtils.isEmpty(strResult) || strResult.equals("NULL"))
            strResult = getString(R.string.request_fail);
        String msg = getString(R.string.http_fail, statusCode, strResult);
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    private void onRefreshComplete(ArrayList<Song> songs) {
        // Songs are appended to the adapter's existing list rather than replacing it, and a null
        // result leaves the list unchanged.
        if (songs != null) {
            mAdapter.getSongArrayList().addAll(songs);
            mAdapter.notifyDataSetChanged();
        }
    }

    private void showConfirmDownloadAll() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.download_all)
                .setMessage(R.string.confirm_download_all)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadAll();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    private void downloadAll() {
        if (mAdapter != null) {
            int count = mAdapter.getItemCount();
            for (int i = 0; i < count; i++) {
                Song s = (Song) mAdapter.getItem(i);
                int isVIP = s.getCopyright();
                if (isVIP != 1)
                    continue;
                HttpDownloader.get().Download(s);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case android.R.id.empty:
                startLoadSelectionSongTask();
                break;
            case R.id.btn_close:
            case R.id.btn_out_back:
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                } else {
                    getActivity().finish();
                }
                break;
            case R.id.btn_share:
                onShareClicked();
                break;
            case R.id.btn_play:
                if (mAdapter != null && mAdapter.getItemCount() > 0) {
                    // Example: with 10 songs and random mode (2), nextInt(10) picks an index from
                    // 0 to 9; in any other mode the first song, index 0, is played.
                    int position = 0;  //播放第一首
                    final int playMode = musicController.getRandomType();
                    if (playMode == 2) { // 随机播放模式
                        //随机播放精选中的一首歌
                        position = new Random().nextInt(mAdapter.getItemCount());
                    }
                    confirmToPlay(position);
                }
                break;
            case R.id.btn_add_to_playlist:
                if (mAdapter != null && mAdapter.getItemCount() > 0) {
                    // Adding to the play list is refused while the radio is playing, and a toast
                    // says so.
                    if (musicController.isPlayingRadio()) {
                        Toast.makeText(getActivity(), R.string.add_to_playlist_while_playing_radio, Toast.LENGTH_SHORT).show();
                    } else {
                        musicController.addSongListToPlayList(mAdapter.getSongArrayList());
                        Toast.makeText(getActivity(), R.string.add_to_playlist_success, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    private void onShareClicked() {
        // The SDK is initialised on each share before building the dialog.
        ShareSDK.initSDK(getActivity());
        OnekeyShare oks = new OnekeyShare();
        // Kept final because the Weibo callback appends the same link to the text.
        final String url = HttpURLUtil.getFullShareSelectionURL(String.valueOf(selection.getBest_id()));
        oks.setTitle(selection.getTitle());

        oks.setText(selection.getContent());
        oks.setImageUrl(HttpURLUtil.getFullShareSelectionImgURL(selection.getImg()));
        oks.setUrl(url);


        // 配置分享插件
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
            @Override
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                // 新浪微博：在文本后追加 @ 和链接
                if (platform.getName().equals(SinaWeibo.NAME)) {
                    String text = paramsToShare.getText();
                    // Produces text + " @" + share_end + url, with no space between the share_end
                    // string and the link; for example "Hi" becomes "Hi @" followed by those two
                    // strings.
                    text = text + " @" + getString(R.string.share_end);
                    text = text + url;
                    paramsToShare.setText(text);
                }
            }
        });

        oks.show(getActivity());
        // Records an event for this selection id through AddEventTask once the share dialog has
        // been shown.
        new AddEventTask(9, "1", String.valueOf(selection.getBest_id())).execute();
    }

    /**
     * Flips the favourite state on the server: the target is the opposite of the current local
     * state, a cancellable progress dialog covers the request, and onFinish always refreshes the
     * button.
     */
    public void onFav() {
        if (!getApp().isLogined()) {
            Toast.makeText(getActivity(), R.string.login_first, Toast.LENGTH_SHORT).show();
        } else {
            // Set before the request, so the refresh in onFinish animates if the selection has
            // become a favourite.
            btnFavClicked = true;
            final int best_id = selection.getBest_id();
            final boolean isFav = !getApp().isMyFav(best_id + "");
            // isFav is the target state, sent as 1 to add and 0 to remove.
            final Request<Void> request = RequestManager.iFav(best_id + "", isFav ? 1 : 0, new OnHttpResultHandler<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // The local DB is updated even when the fragment has detached, since it
                    // touches no views; the table-updated broadcast needs a live activity for its
                    // context.
                    DB.get().updateMyFavDB(selection, isFav);
                    if (getActivity() != null) {
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.dalsanix.cherrymusic.ACTION_TABLE_FAV_SELECTION_UPDATED"));
                    }
                }

                @Override
                public void onError(int statusCode, String strResult) {
                    if (isFragmentDetach())
                        return;
                    onHttpError(statusCode, strResult);
                }

                @Override
                public void onFinish() {
                    if (isFragmentDetach())
                        return;
                    if (dlg != null && dlg.isShowing()) {
                        dlg.dismiss();
                    }
                    // Runs after both success and error, so the button always shows the state the
                    // app reports once the request settles.
                    updateFavBtn();
                }
            });
            // The dialog can be dismissed with back, and dismissing it cancels the request; it is
            // shown before the request is queued.
            dlg = ProgressDialog.show(getActivity(), null, getString(R.string.please_wait), true, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    request.cancel();
                }
            });
            addRequest(request, TAG);
        }
    }


}
