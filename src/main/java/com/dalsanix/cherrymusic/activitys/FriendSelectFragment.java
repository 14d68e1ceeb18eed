/*
 * Shows the signed-in user's friends from the local database and lets the user pick one, delete
 * one, or edit a contact note for one. onViewCreated starts a cursor loader over the friend table
 * and, if more than a day has passed since the last sync, fetches the list from the server.
 * Pull-to-refresh runs the same fetch. Fetched friends are written to the database on a background
 * task. The single cursor handed over by the loader is shared by the adapter, the context menu and
 * the click handler. Picking a row passes its nick and uid to the hosting activity.
 */
package com.dalsanix.cherrymusic.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.listener.ContactSelectListener;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.Friend;
import com.dalsanix.cherrymusic.utils.ContactUtil;
import com.dalsanix.cherrymusic.utils.DrawableUtil;
import com.dalsanix.cherrymusic.utils.ImageDisplayOptionUtil;
import com.dalsanix.cherrymusic.utils.LevelUtil;
import com.dalsanix.cherrymusic.utils.PhoneUtil;
import com.dalsanix.cherrymusic.utils.SettingUtil;
import com.dalsanix.cherrymusic.views.MultiSwipeRefreshLayout;

import java.util.ArrayList;

public class FriendSelectFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
        AdapterView.OnItemClickListener {

    private static final String TAG = FriendSelectFragment.class.getSimpleName();

    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, which still fits in an int; isUpdateNeeded divides it back
     * to 86,400 seconds.
     */
    private static final int UPDATE_TIME_DELAY = 24 * 3600 * 1000; // 1 day

    private MultiSwipeRefreshLayout swipeRefresh;

    private ListView mListView;

    private FriendAdapter mAdapter;

    private View rootView;

    /**
     * Last cursor delivered by the loader, used to map list positions to friends; null before the
     * first load and after a reset.
     */
    private Cursor cursor;

    private TextView textCount;

    private Button btnEmptyView;

    /**
     * Both listeners come from the host activity in onAttach and are cleared in onDetach, so
     * callers must null-check them.
     */
    private FriendSelectFragmentListener fragmentListener;
    private ContactSelectListener selectListener;

    public static FriendSelectFragment newInstance() {
        return new FriendSelectFragment();
    }

    @Override
    String classNameString() {
        return "FriendSelectFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The root view is inflated and wired once, then reused when the view is recreated, so
        // init never runs twice on the same views.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_friend_select,
                    container, false);
            init();
        }

        // The cached root view must be detached from its old parent before reuse
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    private void init() {
        textCount = (TextView) rootView.findViewById(R.id.text_count);

        swipeRefresh = (MultiSwipeRefreshLayout) rootView
                .findViewById(R.id.swiperefresh);

        mListView = (ListView) rootView.findViewById(android.R.id.list);
        btnEmptyView = (Button) rootView.findViewById(android.R.id.empty);

        // The scheme array is assumed to hold at least four colours, since indices 0 to 3 are
        // read.
        int[] scheme = DrawableUtil.getColorScheme(getActivity());
        swipeRefresh.setColorSchemeColors(scheme[0], scheme[1], scheme[2],
                scheme[3]);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                loadFriendFromServer();
            }

        });
        // Both the list and the empty-view button can start a pull-to-refresh, so refreshing still
        // works while no friends are shown.
        swipeRefresh.setSwipeableChildren(android.R.id.list, android.R.id.empty);

        mListView.setOnScrollListener(ImageDisplayOptionUtil.getScrollListener());

        rootView.findViewById(R.id.btn_back).setOnClickListener(this);
        rootView.findViewById(R.id.btn_contact).setOnClickListener(this);
        mListView.setOnItemClickListener(this);
        registerForContextMenu(mListView);

        TextView textName = (TextView) rootView.findViewById(R.id.text_name);
        String name = SettingUtil.getPetName(getApp());
        // Falls back to the masked phone number when no pet name is stored.
        if (TextUtils.isEmpty(name)) {
            name = SettingUtil.getPhone(getApp());
            name = PhoneUtil.getEncryPhone(name);
        }
        textName.setText(name);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is created only once, so the loader and the possible server sync start once
        // per fragment instance, not on every view recreation.
        if (mAdapter == null) {
            mAdapter = new FriendAdapter(getActivity(), null);
            mListView.setAdapter(mAdapter);
            mListView.setEmptyView(btnEmptyView);
            // The spinner shows until onLoadFinished or onLoaderReset turns it off.
            swipeRefresh.setRefreshing(true);
            getLoaderManager().initLoader(0, null, this);

            if (isUpdateNeeded()) {
                loadFriendFromServer();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // ListView supplies AdapterContextMenuInfo. Header rows are subtracted so the position
        // lines up with the cursor row.
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        position -= mListView.getHeaderViewsCount();
        cursor.moveToPosition(position);
        Friend friend = DB.get().getFriendByCursor(cursor);
        String name = friend.getNick();
        if (TextUtils.isEmpty(name)) {
            name = PhoneUtil.getEncryPhone(friend.getNumber());
        }
        menu.clear();
        menu.setHeaderTitle(name);
        menu.add(0, 0, 0, R.string.delete_friend);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        position -= mListView.getHeaderViewsCount();
        cursor.moveToPosition(position);
        Friend friend = DB.get().getFriendByCursor(cursor);
        // The friend's uid is passed on as the key for both the server delete and the local
        // delete.
        deleteFriend(friend.getUid());
        return true;
    }

    private void deleteFriend(final String number) {
        addRequest(RequestManager.delFriend(number,
                new OnHttpResultHandler<Void>() {

                    @Override
                    public void onSuccess(Void result) {
                        // The local row is removed only after the server confirms the delete; on
                        // error the list is left unchanged.
                        DB.get().deleteFriend(number);
                    }

                    @Override
                    public void onFinish() {

                    }

                    @Override
                    public void onError(int code, String errorMsg) {
                        // Errors are shown only while the fragment is still attached, since the
                        // response can arrive after it has left its activity.
                        if (!isFragmentDetach()) {
                            onHttpError(code, errorMsg);
                        }
                    }
                }), TAG);

    }

    /**
     * Compares whole seconds. With lastTime 1000 and now 87400, the gap is exactly 86400, which is
     * not greater, so no sync happens; one second later a sync happens.
     */
    private boolean isUpdateNeeded() {
        // Update times are stored in seconds
        int lastTime = SettingUtil.getFriendUpdateTime(getApp());
        int now = (int) (System.currentTimeMillis() / 1000);
        return (now - lastTime) > UPDATE_TIME_DELAY / 1000;
    }

    private void loadFriendFromServer() {
        // The empty-view button shows a loading message until onLoadFinished replaces it with the
        // empty-list text.
        swipeRefresh.setRefreshing(true);
        btnEmptyView.setText(R.string.list_loading);
        addRequest(RequestManager.getFriend(new OnHttpResultHandler<ArrayList<Friend>>() {

            @Override
            public void onSuccess(ArrayList<Friend> friends) {
                // A null list is ignored and the stored update time stays as it was, so the next
                // view creation will try again.
                if (!isFragmentDetach() && friends != null) {
                    onFriendListLoaded(friends);
                }
            }

            @Override
            public void onFinish() {
                // onFinish is what stops the spinner after a server fetch, on success or error.
                if (!isFragmentDetach()) {
                    swipeRefresh.setRefreshing(false);
                }
            }

            @Override
            public void onError(int code, String errorMsg) {
                if (!isFragmentDetach()) {
                    onHttpError(code, errorMsg);
                }
            }
        }), TAG);
    }

    private void onFriendListLoaded(ArrayList<Friend> friends) {
        // The sync time is recorded as soon as the list arrives, before the background insert has
        // run.
        SettingUtil.setFriendUpdateTime(getApp(),
                (int) (System.currentTimeMillis() / 1000));
        new AddFriendsToDBTask().execute(friends);
    }

    /**
     * Moves the database insert off the main thread. It holds no view references, so it can finish
     * after the fragment is gone.
     */
    private class AddFriendsToDBTask extends
            AsyncTask<ArrayList<Friend>, Void, Void> {

        @Override
        protected Void doInBackground(ArrayList<Friend>... params) {
            DB.get().addFriendList(params[0]);
            return null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the activity lacks either interface, the ClassCastException is caught. A listener
        // whose cast failed, and any cast after it, stay null, and their callbacks are then
        // skipped.
        try {
            fragmentListener = (FriendSelectFragmentListener) activity;
            selectListener = (ContactSelectListener) activity;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listeners keeps later clicks from calling into a detached activity.
        fragmentListener = null;
        selectListener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_back:
            getActivity().finish();
            break;
        case R.id.btn_contact:
            // Falls through to default, which does nothing more.
            if (fragmentListener != null) {
                fragmentListener.onContactClick();
            }
        default:
            break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The fragment closes the last cursor it received, then cancels pending requests that were
        // added under TAG.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        cancelRequest(TAG);
    }

    public interface FriendSelectFragmentListener {
        public void onContactClick();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Rows are read by column name, nick and uid, straight from the shared cursor. The
        // position is used as given, with no header adjustment.
        if (cursor != null) {
            cursor.moveToPosition(position);
            String name = cursor.getString(cursor
                    .getColumnIndex("nick"));
            String number = cursor.getString(cursor
                    .getColumnIndex("uid"));
            onNumberSelected(name, number);
        }
    }

    private void onNumberSelected(final String name, final String number) {
        if (selectListener != null) {
            selectListener.onNumberSelected(name, number);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return DB.get().getFriendLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        swipeRefresh.setRefreshing(false);
        // The cursor is kept for the context menu and click handlers as well as being given to the
        // adapter.
        this.cursor = data;
        mAdapter.swapCursor(data);
        btnEmptyView.setText(R.string.friend_empty);
        // The count shown is the number of cursor rows, the friends currently stored locally.
        textCount.setText(getString(R.string.friend_count, cursor.getCount()));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        swipeRefresh.setRefreshing(false);
        // Clears the shared cursor so onItemClick's null check skips clicks until new data
        // arrives.
        this.cursor = null;
        mAdapter.swapCursor(null);
        btnEmptyView.setText(R.string.friend_empty);
    }

    /**
     * Binds friend rows from the shared cursor. Each row shows a display name, an optional
     * secondary line, a level derived from experience, and a button to edit the note.
     */
    private class FriendAdapter extends CursorAdapter {
        private final LayoutInflater inflater;

        public FriendAdapter(Context context, Cursor c) {
            // Auto-requery is off (false); fresh data arrives only through swapCursor from the
            // loader.
            super(context, c, false);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = inflater.inflate(R.layout.layout_friend_item, parent,
                    false);
            // The holder is stored in the view tag so bindView can skip findViewById lookups on
            // recycled rows.
            view.setTag(new ViewHolder(view));
            return view;
        }

        class ViewHolder {
            final TextView textName;
            final TextView textNote;
            final TextView textLevel;
            final ImageButton btnNote;

            public ViewHolder(View convertView) {
                this.textName = (TextView) convertView
                        .findViewById(R.id.text_name);
                this.textNote = (TextView) convertView
                        .findViewById(R.id.text_note);
                this.textLevel = (TextView) convertView
                        .findViewById(R.id.text_level);
                this.btnNote = (ImageButton) convertView
                        .findViewById(R.id.btn_note);
            }
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();
            final Friend friend = DB.get().getFriendByCursor(cursor);
            String name = friend.getNick();
            if (TextUtils.isEmpty(name)) {
                name = PhoneUtil.getEncryPhone(friend.getNumber());
            }

            int exp = friend.getExp();
            int level = LevelUtil.getLevel(exp);
            holder.textLevel.setText(getString(R.string.friend_level, level));

            // The note is looked up by number on every bind, so a note change appears after
            // notifyDataSetChanged without reloading the cursor.
            final String note = DB.get().getContactNote(friend.getNumber());
            // With a note, the note becomes the main line and the nick or masked phone moves to
            // the second line; without one, the second line is blanked so recycled rows don't keep
            // old text.
            if (TextUtils.isEmpty(note)) {
                holder.textName.setText(name);
                holder.textNote.setText("");
            } else {
                holder.textName.setText(note);
                holder.textNote.setText(name);
            }
            
            // A new listener is set on each bind, capturing this row's friend and note so a
            // recycled button never edits the wrong friend.
            holder.btnNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInputDlg(friend.getNumber(), note);
                }
            });
        }

    }

    private void showInputDlg(final String number, String note) {
        // With no stored note, the dialog is pre-filled with the device contact name for the
        // number, if there is one.
        if (TextUtils.isEmpty(note)) {
            note = ContactUtil.getContactNameByNumber(getActivity(), number);
        }
        final EditText editText = new EditText(getActivity());
        editText.setText(note);
        // Selecting the whole text lets typing replace the suggestion at once; it is skipped for
        // empty text.
        if (!TextUtils.isEmpty(note)) {
            editText.setSelection(0, note.length());
        }

        new AlertDialog.Builder(getActivity()).setView(editText)
                .setTitle(R.string.input_contact_note)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String newNote = editText.getText().toString();
                        // Clearing the text deletes the note instead of saving an empty one.
                        if (TextUtils.isEmpty(newNote)) {
                            DB.get().deleteContactNote(number);
                        } else {
                            DB.get().addContactNote(number, newNote);
                        }
                        // Rebinding the rows makes bindView read the updated note from the
                        // database.
                        mAdapter.notifyDataSetChanged();
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }
}
