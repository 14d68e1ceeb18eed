/*
 * Shows the user's soulmate feed list, read from the local database and refreshed from the server.
 * On resume the list is first loaded from the database by LoadDBFeedTask. If more than
 * UPDATE_TIME_DELAY seconds have passed since the stored update time, feeds are also fetched over
 * HTTP; the results are written to the database by AddFeedsTask, which then sends
 * ACTION_FEED_UPDATE so that feedReceiver reloads the list from the database. Deleting a single
 * feed or clearing all feeds first calls the server and only then removes the local rows and
 * reloads the list. Tapping a feed, or a successful invite or random pick, passes a SoulmateFeed
 * to the host activity through OnPetFragmentListener.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.listener.OnPetFragmentListener;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.SoulmateFeed;
import com.dalsanix.cherrymusic.utils.DrawableUtil;
import com.dalsanix.cherrymusic.utils.LevelUtil;
import com.dalsanix.cherrymusic.utils.LogHelper;
import com.dalsanix.cherrymusic.utils.PhoneUtil;
import com.dalsanix.cherrymusic.utils.SettingUtil;
import com.dalsanix.cherrymusic.utils.TimeUtil;
import com.dalsanix.cherrymusic.views.LevelView;
import com.dalsanix.cherrymusic.views.MultiSwipeRefreshLayout;

import java.util.ArrayList;

public class SoulmateHomeFragment extends BaseChildFragment implements View.OnClickListener, AdapterView.OnItemClickListener{
    /**
     * Tag given to each network request this fragment queues with addRequest, so that onDestroy
     * can cancel all of them with one cancelRequest(TAG).
     */
    private static final String TAG = SoulmateHomeFragment.class.getSimpleName();
    /**
     * Local broadcast sent after downloaded feeds are stored; feedReceiver reacts to it by reading
     * the list again from the database.
     */
    public static final String ACTION_FEED_UPDATE = "com.dalsanix.cherrymusic.FEED_UPDATE";

    /**
     * Group id of the context menu entry; onContextItemSelected ignores items whose group differs,
     * because those belong to other menus.
     */
    private static final int MENU_GROUP_ID = 1;
    /**
     * Request codes for the invite and random activities; onActivityResult handles both the same
     * way.
     */
    private static final int REQUEST_SELECT = 10;
    private static final int REQUEST_RANDOM = 11;

    @Override
    String classNameString() {
        return "SoulmateHomeFragment";
    }

    private View rootView;
    private MultiSwipeRefreshLayout swipeRefresh;
    private ListView mListView;
    private FeedAdapter mAdapter;

    private OnPetFragmentListener listener;
    private ProgressDialog dlg;

    // seconds between remote feed refreshes
    private static final int UPDATE_TIME_DELAY = 10 * 60;

    /**
     * Empty view of the list; its text switches between "loading" while fetching and "empty" once
     * a database load has finished.
     */
    private Button btnEmptyView;

    public static SoulmateHomeFragment newInstance() {
        return new SoulmateHomeFragment();
    }

    public SoulmateHomeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, so inflation, init and receiver
        // registration happen once per fragment instance; this matches the single unregistration
        // in onDestroy.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_soulmate_home2, container, false);
            init(rootView);
            registerFeedReceiver();
        }

        // A cached view may still be attached to its previous container, and Android throws if a
        // view that already has a parent is added to another one, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter starts without a cursor and is created only once; onLoadFeedFinish supplies
        // the cursor when the database load completes.
        if (mAdapter == null && getActivity() != null) {
            mAdapter = new FeedAdapter(getActivity(), null);
            mListView.setAdapter(mAdapter);
        }
    }

    private void registerFeedReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_FEED_UPDATE);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(feedReceiver, filter);
    }

    private void unRegisterFeedReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(feedReceiver);
    }

    /**
     * Kept in a final field so that register and unregister receive the same instance.
     */
    private final BroadcastReceiver feedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_FEED_UPDATE.equals(action)) {
                onUpdateReceive();
            }
        }
    };

    private void onUpdateReceive() {
        loadDBFeeds();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver and cancels pending requests, so no callback reaches views that
        // are being destroyed; changeCursor(null) also closes the adapter's current cursor.
        unRegisterFeedReceiver();
        cancelRequest(TAG);
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
        }
    }

    private void init(View rootView) {
        swipeRefresh = (MultiSwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        mListView = (ListView) rootView.findViewById(android.R.id.list);
        btnEmptyView = (Button) rootView.findViewById(android.R.id.empty);

        // The color array must hold at least four entries, because four of them are read by index.
        int[] colorS = DrawableUtil.getColorScheme(getActivity());
        swipeRefresh.setColorSchemeColors(colorS[0], colorS[1], colorS[2], colorS[3]);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFeeds();
            }
        });

        swipeRefresh.setSwipeableChildren(android.R.id.list, android.R.id.empty);


        TextView textTitle = (TextView) rootView.findViewById(R.id.text_title);
        textTitle.getPaint().setFakeBoldText(true);

        mListView.setOnItemClickListener(this);
        // A long press on a row then calls onCreateContextMenu and onContextItemSelected below.
        registerForContextMenu(mListView);
        rootView.findViewById(R.id.btn_close).setOnClickListener(this);
        rootView.findViewById(R.id.btn_invite).setOnClickListener(this);
        rootView.findViewById(R.id.btn_random).setOnClickListener(this);
        rootView.findViewById(R.id.btn_clear).setOnClickListener(this);
    }

    /**
     * Times are whole seconds since the epoch, kept as int. Example: last update 1000, now 1601,
     * 601 > 600, so an update is needed; at now = 1600 the difference is exactly 600 and no fetch
     * happens.
     */
    private boolean isUpdateNeeded() {
        int lastUpdateTime = SettingUtil.getSMUpdateTime(getApp());
        int nowTime = (int) (System.currentTimeMillis() / 1000l);
        return nowTime - lastUpdateTime > UPDATE_TIME_DELAY;
    }

    /**
     * Shows the spinner and queries the cursor off the main thread; onLoadFeedFinish hides the
     * spinner and swaps in the cursor.
     */
    private void loadDBFeeds() {
        swipeRefresh.setRefreshing(true);
        new LoadDBFeedTask().execute();
    }

    /**
     * The response does not touch the list directly: a successful result goes into the database,
     * and the list updates through the broadcast. Each callback checks isFragmentDetach so views
     * are not used after the fragment has left its activity.
     */
    private void loadFeeds() {
        swipeRefresh.setRefreshing(true);
        btnEmptyView.setText(R.string.list_loading);

        Request<ArrayList<SoulmateFeed>> request = RequestManager.getSoulmateFeedList(
                new OnHttpResultHandler<ArrayList<SoulmateFeed>>() {
                    @Override
                    public void onSuccess(ArrayList<SoulmateFeed> result) {
                        if (!isFragmentDetach()) {
                            onLoadFeedSuccess(result);
                        }
                    }

                    @Override
                    public void onError(int error_code, String msg) {
                        if (!isFragmentDetach()) {
                            onLoadFeedError(error_code, msg);
                        }
                    }

                    @Override
                    public void onFinish() {
                        if (!isFragmentDetach()) {
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                }
        );

        addRequest(request, TAG);
    }

    private void onLoadFeedSuccess(ArrayList<SoulmateFeed> result) {
        // A null result stores no timestamp, so the next onResume tries again; an empty list still
        // records the time and postpones the next fetch.
        if (result != null) {
            SettingUtil.setSMUpdateTime(getApp(), (int)(System.currentTimeMillis() / 1000l));
            new AddFeedsTask().execute(result);
        }
    }

    private void onLoadFeedError(int error_code, String msg) {
        String showMsg = msg;
        // Falls back to a generic text when the server message is empty or the literal string
        // "NULL"; http_fail is formatted with the code and that text.
        if (TextUtils.isEmpty(msg) || msg.equals("NULL")) {
            showMsg = getString(R.string.request_fail);
        }
        String errorText = getString(R.string.http_fail, error_code, showMsg);
        Toast.makeText(getActivity(), errorText, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the host does not implement OnPetFragmentListener, the cast throws, the exception is
        // caught and listener stays null; every use of listener checks for null.
        try {
            listener = (OnPetFragmentListener) getActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The database is read first so that stored feeds appear at once; the remote fetch runs
        // only when the interval has passed.
        loadDBFeeds();
        if (isUpdateNeeded()) {
            loadFeeds();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogHelper.trace("soulmate fragment onActivityResult");
        // On success from either activity, the feed now held by the soulmate manager is handed to
        // the host; a cancelled result or a null feed does nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_SELECT:
                case REQUEST_RANDOM:
                    SoulmateFeed feed = getApp().getSmManager().getSoulmateFeed();
                    if (feed != null && listener != null) {
                        listener.onSoulmateShare(feed);
                    }
                    break;
            }
        }
    }

    @Override
    public void onChildShow() {
    }

    @Override
    public void onChildHide() {
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Clears any existing items so the menu shows only the single delete entry, item id 0 in
        // MENU_GROUP_ID.
        menu.clear();
        menu.add(MENU_GROUP_ID, 0, 0, R.string.delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);

        // Context menu selections are offered to fragments until one of them handles the item, so
        // items from other groups are declined with false.
        if (item.getGroupId() != MENU_GROUP_ID) {
            return false;
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        int position = info.position;
        // The menu position counts list header views, so it is shifted to a cursor row. Example:
        // with one header, position 3 maps to row 2.
        position -= mListView.getHeaderViewsCount();
        switch (item.getItemId()) {
            case 0:
                if (mAdapter != null && mAdapter.getCursor() != null) {
                    Cursor cursor = mAdapter.getCursor();
                    // Moves the adapter's shared cursor; getFeedByCursor reads whatever row the
                    // cursor currently points at.
                    cursor.moveToPosition(position);
                    SoulmateFeed feed = DB.get().getFeedByCursor(cursor);
                    deleteSoulmateFeed(feed);
                }
                return true;
            case 1:
                deleteAllSoulmateFeed();
                return true;
        }
        return true;
    }

    private void deleteAllSoulmateFeed() {
        // Does nothing when the list is empty. Otherwise the server is asked to clear all feeds,
        // and the local rows are removed only after it succeeds.
        if (mAdapter != null && mAdapter.getCount() > 0) {
            final Request<Void> request = RequestManager.getSoulmateClearFeedTask(
                    new OnHttpResultHandler<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            if (!isFragmentDetach()) {
                                onSoulmateFeedCleared();
                            }
                        }

                        @Override
                        public void onError(int error_code, String msg) {
                            if (!isFragmentDetach()) {
                                onHttpError(error_code, msg);
                            }
                        }

                        @Override
                        public void onFinish() {
                            if (dlg != null && dlg.isShowing()) {
                                dlg.dismiss();
                            }
                        }
                    }
            );

            // The request is built before the dialog so the dialog's cancel listener can cancel
            // it; the dialog can be cancelled but not closed by touching outside it, and onFinish
            // dismisses it.
            dlg = ProgressDialog.show(getActivity(), null, getString(R.string.please_wait), false, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (request != null) {
                        request.cancel();
                    }
                }
            });
            dlg.show();
            addRequest(request, TAG);
        }
    }
    /**
     * Deletes every stored feed in the background and reloads the list only if at least one row
     * was removed.
     */
    private class ClearDBFeedTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            int deleted = DB.get().deleteAllFeeds();
            return deleted > 0;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (!isFragmentDetach()) {
                if (aBoolean) {
                    loadDBFeeds();
                }
            }
        }
    }

    private void onSoulmateFeedCleared() {
        new ClearDBFeedTask().execute();
    }

    /**
     * The server identifies the feed by recipient number, sender number and the feed time as a
     * string. The local row is deleted only after the server reports success, and a progress
     * dialog that can be cancelled blocks the screen in the meantime.
     */
    private void deleteSoulmateFeed(final SoulmateFeed feed) {
        final Request<Void> request = RequestManager.getSoulmateReadFeedTask(
                feed.getTo_phonenum(), feed.getFrom_phonenum(), "" + feed.getTime(),
                new OnHttpResultHandler<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        if (!isFragmentDetach()) {
                            onSoulmateFeedDeleted(feed);
                        }
                    }

                    @Override
                    public void onError(int error_code, String msg) {
                        if (!isFragmentDetach()) {
                            onHttpError(error_code, msg);
                        }
                    }

                    @Override
                    public void onFinish() {
                        if (dlg != null && dlg.isShowing()) {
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
            }
        });
        dlg.show();
        addRequest(request, TAG);
    }

    /**
     * Removes the given feed from the database in the background and reloads the list when at
     * least one row was deleted.
     */
    private class DeleteDBFeedTask extends AsyncTask<SoulmateFeed, Void, Boolean> {

        @Override
        protected Boolean doInBackground(SoulmateFeed... params) {
            int deleted = DB.get().deleteFeeds(params[0]);
            return deleted > 0;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (!isFragmentDetach()) {
                if (aBoolean) {
                    loadDBFeeds();
                }
            }
        }
    }

    private void onSoulmateFeedDeleted(SoulmateFeed feed) {
        new DeleteDBFeedTask().execute(feed);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_invite:
                onInviteClicked();
                break;
            case R.id.btn_random:
                onRandomClicked();
                break;
            case R.id.btn_clear:
                deleteAllSoulmateFeed();
                break;
            case R.id.btn_close:
                // Closing pops the fragment back stack instead of finishing the activity.
                getFragmentManager().popBackStack();
                break;
        }
    }

    /**
     * When the soulmate manager already holds a feed, it is passed to the host and true is
     * returned, so the callers do not start a new invite or random activity.
     */
    private boolean checkListening() {
        boolean isListening = false;
        SoulmateFeed feed = getApp().getSmManager().getSoulmateFeed();
        if (feed != null) {
            isListening = true;
            if (listener != null) {
                listener.onSoulmateShare(feed);
            }
        }
        return isListening;
    }

    private void onInviteClicked() {
        if (!checkListening()) {
            Intent i = new Intent(getActivity(), ContactSelectActivity.class);
            startActivityForResult(i, REQUEST_SELECT);
        }
    }

    private void onRandomClicked() {
        if (!checkListening()) {
            Intent i = new Intent(getActivity(), SoulmateDialogActivity.class);
            // The "random" extra set to true tells SoulmateDialogActivity to pick randomly rather
            // than from a contact.
            i.putExtra("random", true);
            startActivityForResult(i, REQUEST_RANDOM);
        }
    }

    private void onLoadFeedFinish(Cursor cursor) {
        // The previous cursor is closed by changeCursor. The empty view is
        // attached only after the first database load, so "empty" is never shown before any data
        // is read.
        swipeRefresh.setRefreshing(false);
        mAdapter.changeCursor(cursor);
        mListView.setEmptyView(btnEmptyView);
        btnEmptyView.setText(R.string.feed_list_empty);
    }

    /**
     * Runs the feed query off the main thread; if the fragment has detached by then, the cursor is
     * not given to the adapter.
     */
    private class LoadDBFeedTask extends AsyncTask<Void, Void, Cursor> {
        @Override
        protected Cursor doInBackground(Void... params) {
            return DB.get().getSoulmateFeedCursor();
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            if (!isFragmentDetach()) {
                onLoadFeedFinish(cursor);
            }
        }
    }

    /**
     * Binds one feed row per cursor row, building each SoulmateFeed with DB.get().getFeedByCursor.
     * autoRequery is false, so the list changes only when a new cursor is passed in through
     * changeCursor.
     */
    private class FeedAdapter extends CursorAdapter {
        private final LayoutInflater inflater;

        private final String myNumber;
        private final String myNick;

        private final String random;
        private final String invite;

        public FeedAdapter(Context context, Cursor c) {
            super(context, c, false);
            this.inflater = LayoutInflater.from(context);

            // The user's own phone number; bindView compares it with the sender number to tell
            // sent feeds from received ones.
            this.myNumber = SettingUtil.getPhone(context.getApplicationContext());
            this.myNick = context.getString(R.string.I);

            // Resolved once here instead of on every bind.
            this.random = getString(R.string.random);
            this.invite = getString(R.string.invite);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            // The ViewHolder is stored as the row's tag, so findViewById runs once per row view
            // and not on every bind.
            View convertView = inflater.inflate(R.layout.layout_soulmate_feed_item2, viewGroup, false);
            ViewHolder holder = new ViewHolder(convertView);
            convertView.setTag(holder);
            return convertView;
        }

        @Override
        public void bindView(View convertView, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) convertView.getTag();
            SoulmateFeed feed = DB.get().getFeedByCursor(cursor);

            String from_number = feed.getFrom_phonenum();
            String to_number = feed.getTo_phonenum();

            String nick = feed.getNick();

            int exp  = feed.getExp();
            // The level badge is derived from the feed's experience value through LevelUtil.
            int petLevel = LevelUtil.getLevel(exp);
            holder.levelView.setLevel(petLevel);

            String actionText = null;
            if (feed.isRandom()) {
                actionText = random;
            } else {
                actionText = invite;
            }

            // For a feed the user sent, the row reads as "me, action, recipient"; for a received
            // feed only the sender's name appears. A missing nick falls back to
            // PhoneUtil.getEncryPhone of the other party's number. from_number must not be null
            // here.
            if (from_number.equals(myNumber)) {
                if (TextUtils.isEmpty(nick)) {
                    nick = PhoneUtil.getEncryPhone(to_number);
                }
                holder.text.setText(getString(R.string.feed_text, myNick, actionText, nick));
            } else {
                if (TextUtils.isEmpty(nick)) {
                    nick = PhoneUtil.getEncryPhone(from_number);
                }
                holder.text.setText(nick);
            }

            String msg = feed.getMessage();
            // Visibility is set in both branches because row views are recycled and could keep the
            // state of a previous feed.
            if (!TextUtils.isEmpty(msg)) {
                holder.message.setVisibility(View.VISIBLE);
            } else {
                holder.message.setVisibility(View.GONE);
            }

            holder.textTime.setText(TimeUtil.getTimeText(getActivity(), feed.getTime()));

            String iconUrl = null;
            Integer[][] dec = feed.getDec();
            // Only the first entry of dec is used to look up the avatar icon URL in the database.
            if (dec != null && dec.length > 0) {
                Integer[] petId = dec[0];
                iconUrl = DB.get().getPetIconByDec(petId);
            }

            if (!TextUtils.isEmpty(iconUrl)) {
                Glide.with(context)
                        .load(HttpURLUtil.getFullURL(iconUrl))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.ic_default_head_small)
                        .error(R.drawable.ic_default_head_small)
                        .into(holder.point);
            } else {
                // Without an icon URL the default head is set explicitly, so a recycled row does
                // not keep another feed's image.
                holder.point.setImageResource(R.drawable.ic_default_head_small);
            }
        }

        private class ViewHolder {
            final ImageView point;
            final TextView text;
            final TextView textTime;
            final ImageView message;
            final LevelView levelView;

            public ViewHolder(View convertView) {
                point = (ImageView) convertView.findViewById(R.id.point);
                text = (TextView) convertView.findViewById(R.id.text);
                text.getPaint().setFakeBoldText(true);
                textTime = (TextView) convertView.findViewById(R.id.text_time);
                message = (ImageView) convertView.findViewById(R.id.image_msg);
                levelView = (LevelView) convertView.findViewById(R.id.level_view);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Hands the tapped feed to the host and then deletes it through the same
        // server-then-database path as the context menu.
        if (mAdapter != null && mAdapter.getCursor() != null) {
            Cursor cursor = mAdapter.getCursor();
            cursor.moveToPosition(position);
            SoulmateFeed feed = DB.get().getFeedByCursor(cursor);

            if (listener != null) {
                listener.onSoulmateShare(feed);
            }
            deleteSoulmateFeed(feed);
        }
    }

    /**
     * Writes downloaded feeds to the database in the background, then broadcasts
     * ACTION_FEED_UPDATE if the fragment is still attached; the list itself is reloaded by
     * feedReceiver.
     */
    private class AddFeedsTask extends AsyncTask<ArrayList<SoulmateFeed>, Void, Void> {

        @Override
        protected Void doInBackground(ArrayList<SoulmateFeed>... params) {
            DB.get().addSoulmateFeedList(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (!isFragmentDetach()) {
                sendUpdateBroadcast();
            }
        }
    }

    /**
     * LocalBroadcastManager delivers only within this app process, which includes this fragment's
     * own feedReceiver.
     */
    private void sendUpdateBroadcast() {
        Intent intent = new Intent(ACTION_FEED_UPDATE);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }
}
