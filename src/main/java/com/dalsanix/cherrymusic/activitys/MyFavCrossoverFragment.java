/*
 * Shows the signed-in user's favourite crossovers from the local database and lets the user open,
 * like, favourite, share or edit them. The view and adapter are built once: onViewCreated starts
 * loader 0, onCreateLoader turns the refresh spinner on, and onLoadFinished hands the cursor to
 * the adapter and keeps it for item clicks. Pull-to-refresh runs MyFavCrossoverTask, whose
 * progress comes back as local broadcasts that turn the spinner on or off. Like and favourite
 * actions send an HTTP request tagged with TAG under a cancellable progress dialog, and on success
 * update local records and redraw the list. onDestroy cancels the tagged requests and unregisters
 * the receiver.
 */
package com.dalsanix.cherrymusic.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Request;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.adapters.CrossoverListener;
import com.dalsanix.cherrymusic.activitys.adapters.CursorCrossoverAdapter;
import com.dalsanix.cherrymusic.crossover.CrossoverUtil;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.Crossover;
import com.dalsanix.cherrymusic.models.CrossoverUser;
import com.dalsanix.cherrymusic.task.MyFavCrossoverTask;
import com.dalsanix.cherrymusic.task.TaskState;
import com.dalsanix.cherrymusic.utils.DrawableUtil;
import com.dalsanix.cherrymusic.utils.LogHelper;
import com.dalsanix.cherrymusic.utils.SettingUtil;
import com.dalsanix.cherrymusic.views.LoadMoreListView;
import com.dalsanix.cherrymusic.views.MultiSwipeRefreshLayout;

import java.util.ArrayList;

/**
 * Shows a list of crossovers.
 */
public class MyFavCrossoverFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemClickListener, CrossoverListener {

    /**
     * Every request this fragment queues through addRequest carries this tag, so onDestroy can
     * cancel them all with one cancelRequest call.
     */
    private static final String TAG = MyFavCrossoverFragment.class.getSimpleName();

    private Button btnEmptyView;
    private LoadMoreListView mListView;

    /**
     * Last cursor delivered by the loader; onItemClick moves it to the tapped row to build a
     * Crossover, and onLoaderReset sets it back to null.
     */
    private Cursor cursor;
    private CursorCrossoverAdapter mAdapter;

    /**
     * Kept across view recreations, so the setup inside onCreateView runs only on its first call.
     */
    private MultiSwipeRefreshLayout rootView;

    /**
     * Shared by like and favourite requests; each new request replaces it, and that request's
     * onFinish dismisses whichever dialog is current.
     */
    private ProgressDialog dlg;

    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment MyFavCrossoverFragment.
     */
    public static MyFavCrossoverFragment newInstance() {
        return new MyFavCrossoverFragment();
    }

    @Override
    String classNameString() {
        return "MyFavCrossoverFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Because the root view is reused, the list wiring and the receiver registration below
        // happen once per fragment instance.
        if (rootView == null) {
            rootView = (MultiSwipeRefreshLayout) inflater.inflate(R.layout.fragment_co_home, container, false);

            mListView = (LoadMoreListView) rootView.findViewById(android.R.id.list);
            btnEmptyView = (Button) rootView.findViewById(android.R.id.empty);

            // Favourites arrive as one complete cursor, so the load-more footer is turned off.
            mListView.setPullLoadEnable(false);
            mListView.setOnItemClickListener(this);

            int[] colors = DrawableUtil.getColorScheme(getActivity());
            // The colour scheme is read at indexes 0 to 3, so getColorScheme must return at least
            // four colours.
            rootView.setColorSchemeColors(colors[0], colors[1], colors[2], colors[3]);
            // Both the list and the empty button count as swipeable, so pull-to-refresh works
            // whether or not the list has rows.
            rootView.setSwipeableChildren(android.R.id.list, android.R.id.empty); // indicate scrollable views
            rootView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The task reports progress only through broadcasts; updateMyFavState, not
                    // this callback, turns the spinner off.
                    new MyFavCrossoverTask(getActivity()).run();
                }
            });

            registerFavReceiver();
        }

        // A reused root view may still be attached to the old container, and Android refuses to
        // add a view that already has a parent, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Adapter and loader are set up only once, matching the one-time view creation; the
        // adapter starts with no cursor until onLoadFinished supplies one.
        if (mAdapter == null) {
            if (getActivity() != null) {
                mAdapter = new CursorCrossoverAdapter(getActivity(), null, this);
                mListView.setAdapter(mAdapter);
                // The empty button replaces the list while the adapter has no rows; the loader
                // started next, id 0 with this fragment as callbacks, fills the adapter.
                mListView.setEmptyView(btnEmptyView);

                // create cursor loader
                getLoaderManager().initLoader(0, null, this);
            }
        }
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogHelper.trace("on recevie : " + action + "->" + intent.getIntExtra("state", -9));
            // Only the favourites-sync action is handled. The application object does not track
            // this task, so its state, code and message are read from the intent extras.
            if (action.equals("com.dalsanix.cherrymusic.ACTION_MY_FAV_CROSSOVER")) {
                TaskState state = new TaskState();
                state.setState(intent.getIntExtra("state", -9));
                state.setCode(intent.getIntExtra("code", -1));
                state.setMessage(intent.getStringExtra("message"));
                updateMyFavState(state);
            }
        }
    };

    private void registerFavReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalsanix.cherrymusic.ACTION_MY_FAV_CROSSOVER");
        // The receiver is registered on the app-local broadcast manager, and onDestroy removes
        // that single registration.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, filter);
    }

    private void unregisterFavReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    private void updateMyFavState(TaskState favState) {
        // State -1 shows the http_fail toast with the code and message and stops the spinner, 1
        // shows the spinner, 2 stops it, and any other value leaves it unchanged.
        if (favState.getState() == -1) {
            int code = favState.getCode();
            String message = favState.getMessage();
            Toast.makeText(getActivity(), getString(R.string.http_fail, code, message), Toast.LENGTH_SHORT).show();
            rootView.setRefreshing(false);
        } else if (favState.getState() == 1) {
            rootView.setRefreshing(true);
        } else if (favState.getState() == 2) {
            rootView.setRefreshing(false);
        }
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
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Adapter positions include header rows, so headers are subtracted first; with one header,
        // tapping position 3 reads cursor row 2.
        position = position - mListView.getHeaderViewsCount();
        cursor.moveToPosition(position);
        Crossover crossover = DB.get().getCrossoverByCursor(cursor);
        // Only published crossovers open: cross_version 1 goes to the video viewer and any other
        // version to the standard viewer, each receiving the crossover as an extra.
        if (crossover != null && crossover.isPublished()) {
            // show crossover
            if (crossover.getCross_version() == 1) {
                Intent intent = new Intent(this.getActivity(), CrossoverShowVideoActivity.class);
                intent.putExtra("crossover", crossover);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this.getActivity(), CrossoverShowActivity.class);
                intent.putExtra("crossover", crossover);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the requests tagged TAG stops late like or favourite responses from reaching
        // a destroyed fragment.
        cancelRequest(TAG);
        unregisterFavReceiver();

        if (mAdapter != null) {
            mAdapter.destroy();
        }
    }

    @Override
    public void onClick(View v) {
        // Only btn_create and btn_more are handled; clicks from any other view do nothing.
        switch (v.getId()) {
            case R.id.btn_create:
                startActivity(new Intent(getActivity(), CrossoverEditActivity.class));
                break;
            case R.id.btn_more:
                startActivity(new Intent(getActivity(), COMoreActivity.class));
                break;

        }
    }

    @Override
    public void feelGood(final Crossover crossover) {
        if (crossover == null) {
            return;
        }
        if (!getApp().isLogined()) {
            Toast.makeText(getActivity(), R.string.login_first, Toast.LENGTH_SHORT).show();
            return;
        }

        // The request asks for the opposite of the local record: if the crossover is already
        // liked, zan is false and 0 is sent, otherwise 1 is sent.
        final boolean zan = !DB.get().isMyZanCrossover(crossover.getUid(), crossover.getCreate_time());
        // http
        final Request<Void> request = RequestManager.zanCross(crossover.getUid(), crossover.getCreate_time(), zan ? 1 : 0, new OnHttpResultHandler<Void>() {
            @Override
            public void onSuccess(Void result) {
                // Each callback first checks isFragmentDetach, because the response can arrive
                // after the fragment has left its activity.
                if (!isFragmentDetach()) {
                    onZanCompleate(crossover, zan);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (!isFragmentDetach()) {
                    onHttpError(errorCode, message);
                }
            }

            @Override
            public void onFinish() {
                if (!isFragmentDetach() && dlg != null && dlg.isShowing()) {
                    dlg.dismiss();
                }
            }
        });
        // The dialog is created after the request so that its cancel listener can reach it;
        // cancelling cancels the request and also finishes the host activity.
        dlg = ProgressDialog.show(getActivity(), null, getString(R.string.please_wait), false, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (request != null) {
                    request.cancel();
                }
                getActivity().finish();
            }
        });
        // Queuing under TAG lets onDestroy cancel this request.
        addRequest(request, TAG);
    }

    private void onZanCompleate(Crossover crossover, boolean zan) {
        ArrayList<CrossoverUser> users = crossover.getUsers();
        String uid = SettingUtil.getUid(getApp());
        // An unlike removes the local like record, updates the favourites table with the current
        // count, lowers the count (5 becomes 4) and drops the current user from the liker list.
        if (!zan) {
            // unzan
            DB.get().deleteZanCrossover(crossover.getUid(), crossover.getCreate_time());
            DB.get().deleteZanFromMyFavCrossover(crossover.getUid(), crossover.getCreate_time(), uid, crossover.getZanCount());
            crossover.setZanCount(crossover.getZanCount() - 1);

            // remove uid
            for (CrossoverUser user : users) {
                if (user.getUid().equals(uid)) {
                    // The loop stops right after the removal, because continuing a for-each loop
                    // after changing the list throws ConcurrentModificationException.
                    users.remove(user);
                    break;
                }
            }

        } else {
            // zan
            DB.get().addZanCrossover(crossover.getUid(), crossover.getCreate_time());
            // A like works the other way: it records the like, raises the count (4 becomes 5) and
            // puts the current user with their nickname at the front of the liker list.
            String nick = SettingUtil.getPetName(getApp());
            DB.get().addZanToMyFavCrossover(crossover.getUid(), crossover.getCreate_time(), uid, nick, crossover.getZanCount());
            crossover.setZanCount(crossover.getZanCount() + 1);

            // add uid
            users.add(0, new CrossoverUser(crossover.getUid(), crossover.getCreate_time(), uid, nick));
        }
        // Redraws the rows after the crossover and the local records have changed in place.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void collect(final Crossover crossover) {
        if (crossover == null) {
            return;
        }
        if (!getApp().isLogined()) {
            Toast.makeText(getActivity(), R.string.login_first, Toast.LENGTH_SHORT).show();
            return;
        }

        // The favourite toggle works like the like toggle: an existing local favourite sends 0,
        // otherwise 1 is sent.
        final boolean fav = !DB.get().isMyFavCrossover(crossover.getUid(), crossover.getCreate_time());

        // http
        final Request<Void> request = RequestManager.favCross(crossover.getUid(), crossover.getCreate_time(), fav ? 1 : 0, new OnHttpResultHandler<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (!isFragmentDetach()) {
                    onFavCompleate(crossover, fav);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (!isFragmentDetach()) {
                    onHttpError(errorCode, message);
                }
            }

            @Override
            public void onFinish() {
                if (!isFragmentDetach() && dlg != null && dlg.isShowing()) {
                    dlg.dismiss();
                }
            }
        });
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

    private void onFavCompleate(Crossover crossover, boolean fav) {
        // The new favourite state is written to the local store before the list is redrawn.
        DB.get().updateMyFavCrossoverDB(crossover, fav);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void delete(Crossover crossover) {

    }

    @Override
    public void transfer(Crossover crossover) {
        if (crossover == null) {
            return;
        }
        // Sharing is handed entirely to CrossoverUtil; a null crossover is ignored.
        CrossoverUtil.shareCrossover(getActivity(), crossover);
    }

    @Override
    public void edit(Crossover crossover) {
        if (crossover == null) {
            return;
        }
        // The editor receives only the crossover's cache id as an extra.
        startActivity(new Intent(getActivity(), CrossoverEditActivity.class).putExtra("cache_id", crossover.getCache_id()));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The spinner turns on when the loader is created and off again in onLoadFinished.
        rootView.setRefreshing(true);
        return DB.get().getMyFavCrossoverLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        rootView.setRefreshing(false);
        // The cursor is kept in a field so that onItemClick can read rows from it.
        cursor = data;
        mAdapter.swapCursor(cursor);
        // The empty-list text is set only after a query has finished, so the empty button shows it
        // only once data has been loaded.
        btnEmptyView.setText(R.string.crossover_list_empty);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Both references are cleared so that neither the fragment nor the adapter keeps using the
        // cursor the loader is releasing.
        cursor = null;
        mAdapter.swapCursor(null);
        btnEmptyView.setText(R.string.crossover_list_empty);
    }
}
