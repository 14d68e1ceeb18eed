/*
 * Pages a list of radio stations from the server into a list with pull-to-refresh and load-more.
 * Nothing loads until the page is first selected: onSelected creates radioList and the adapter and
 * sends the first request, and offset tracks how many stations have arrived so each request
 * continues from there. Swipe refresh or a tap on the empty view starts again from offset 0, and
 * radioHandler sends results to onRefreshComplete or onRequestError. Tapping a station opens
 * RadioMusicActivity and switches playback if it is a different station, and updateListViewWave
 * refreshes the wave views of visible rows on resume and on each STATE_UPDATE broadcast.
 */
package com.dalsanix.cherrymusic.activitys;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.adapters.RadioAdapter;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.RadioItem;
import com.dalsanix.cherrymusic.player.MusicController;
import com.dalsanix.cherrymusic.utils.DrawableUtil;
import com.dalsanix.cherrymusic.utils.ImageDisplayOptionUtil;
import com.dalsanix.cherrymusic.views.JumpLineView;
import com.dalsanix.cherrymusic.views.LoadMoreListView;
import com.dalsanix.cherrymusic.views.MultiSwipeRefreshLayout;

import java.util.ArrayList;

public class RadioListFragment extends BasePageFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, LoadMoreListView.ILoadMoreListView {
    private static final String TAG = RadioListFragment.class.getSimpleName();

    private View rootView;
    private LoadMoreListView mListView;
    private Button btnEmptyView;

    /**
     * Null until the first onSelected; the same list instance is given to the adapter, so changes
     * show after notifyDataSetChanged.
     */
    private ArrayList<RadioItem> radioList;
    private RadioAdapter mAdapter;
    private MultiSwipeRefreshLayout swipeRefresh;
    private MusicController musicController;
    /**
     * Number of stations received so far; it is sent as the start of the next request.
     */
    private int offset = 0;

    public static RadioListFragment newInstance() {
        return new RadioListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        musicController = getApp().getMusicController();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Views are set up and the receiver registered only once per fragment instance, matching
        // the single unregister in onDestroy.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_radio_list, container,
                    false);
            swipeRefresh = (MultiSwipeRefreshLayout) rootView
                    .findViewById(R.id.swiperefresh);
            mListView = (LoadMoreListView) rootView
                    .findViewById(android.R.id.list);
            btnEmptyView = (Button) rootView.findViewById(android.R.id.empty);
            // Load-more starts enabled; onRefreshComplete turns it off when a page comes back
            // short.
            mListView.setPullLoadEnable(true);
            mListView.setLoadMoreListViewListener(this);
            mListView.setOnItemClickListener(this);
            mListView.setOnScrollListener(ImageDisplayOptionUtil.getScrollListener());
            int[] colors = DrawableUtil.getColorScheme(getActivity());
            // The first four colors are used, so getColorScheme must return at least four.
            swipeRefresh.setColorSchemeColors(colors[0], colors[1], colors[2], colors[3]);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A refresh relies on onSelected having already created radioList and
                    // mAdapter; it empties the list and shows the loading text before requesting
                    // from offset 0.
                    offset = 0;
                    radioList.clear();
                    btnEmptyView.setText(R.string.list_loading);
                    mAdapter.notifyDataSetChanged();
                    startLoadRadioTask();
                }
            });
            // The empty button is swipeable too, so pull-to-refresh still works when there are no
            // stations.
            swipeRefresh.setSwipeableChildren(android.R.id.list, android.R.id.empty);
            registerMusicReceiver();
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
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
        updateListViewWave();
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // The empty view only gets this listener after an error or a null result, and tapping
            // it reloads from offset 0.
            case android.R.id.empty:
                offset = 0;
                startLoadRadioTask();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RadioItem radioItem = (RadioItem) mListView.getAdapter().getItem(position);
        if (radioItem != null) {
            getActivity().startActivity(new Intent(getActivity(), RadioMusicActivity.class).putExtra("radio", radioItem));
            // Playback changes only when the tapped station differs from the controller's current
            // radio, so opening the station already playing does not restart it.
            if (radioItem.getRadio_id() != musicController.getmCurrentRadioId()) {
                musicController.stop();
                musicController.playRadio(radioItem);
                updateListViewWave();
            }
        }
    }

    private void startLoadRadioTask() {
        // The refresh indicator is turned off in radioHandler.onFinish.
        swipeRefresh.setRefreshing(true);
        addRequest(RequestManager.getRadioList(offset, radioHandler), TAG);
    }

    private void onRequestError(int errorCode, String msg) {
        // An empty message or the literal "NULL" is replaced by the generic failure text before it
        // is combined with the error code.
        if (TextUtils.isEmpty(msg) || msg.equals("NULL")) {
            msg = getString(R.string.request_fail);
        }
        String text = getString(R.string.http_fail, errorCode, msg);
        btnEmptyView.setText(text);
        btnEmptyView.setOnClickListener(this);
        // Emptying the list makes the empty button with the error text visible.
        radioList.clear();
        mAdapter.notifyDataSetChanged();
    }

    private void onRefreshComplete(ArrayList<RadioItem> list) {
        // A null result leaves the list as it is and turns the empty view into a retry button.
        if (list == null) {
            mListView.setPullLoadEnable(true);
            btnEmptyView.setText(R.string.list_null);
            btnEmptyView.setOnClickListener(this);
        } else {
            // Pages of fewer than 20 stations end loading; e.g. a first page of 20 gives offset 20
            // with load-more on, and a second page of 7 gives offset 27 with load-more off.
            offset += list.size();
            radioList.addAll(list);
            mAdapter.notifyDataSetChanged();
            if (list.size() < 20) {
                mListView.setPullLoadEnable(false);
            } else {
                mListView.setPullLoadEnable(true);
            }
            // With no stations at all, the empty text says so and the empty view stops retrying.
            if (radioList.size() == 0) {
                btnEmptyView.setText(R.string.radio_list_empty);
                btnEmptyView.setOnClickListener(null);
            }
        }
    }

    @Override
    public void onSelected() {
        // Only the first selection with an attached activity creates the list and adapter and
        // starts loading.
        if (radioList == null && getActivity() != null) {
            radioList = new ArrayList<>();
            mAdapter = new RadioAdapter(getActivity(),
                    radioList);
            mListView.setAdapter(mAdapter);
            mListView.setEmptyView(btnEmptyView);
            offset = 0;
            startLoadRadioTask();
        }
        // The adapter is resumed on every selection and paused in onUnSelected.
        if (mAdapter != null) {
            mAdapter.play();
        }
    }

    @Override
    public void onUnSelected() {
        if (mAdapter != null) {
            mAdapter.pause();
        }
    }

    @Override
    public void onDestroy() {
        // The receiver and pending request are removed and the adapter released before the
        // controller reference is cleared.
        super.onDestroy();
        unregisterMusicReceiver();
        cancelRequest(TAG);
        if (mAdapter != null) {
            mAdapter.destroy();
        }
        musicController = null;
    }

    @Override
    public void onLoadMore() {
        // Continues from the current offset, which counts every station loaded so far.
        startLoadRadioTask();
    }

    @Override
    String classNameString() {
        return "RadioListFragment";
    }

    /**
     * Each callback does nothing once the fragment is detached; onFinish stops both the load-more
     * footer and the refresh indicator.
     */
    private OnHttpResultHandler<ArrayList<RadioItem>> radioHandler = new OnHttpResultHandler<ArrayList<RadioItem>>() {

        @Override
        public void onSuccess(ArrayList<RadioItem> result) {
            if (!isFragmentDetach()) {
                onRefreshComplete(result);
            }
        }

        @Override
        public void onError(int errorCode, String msg) {
            if (!isFragmentDetach()) {
                onRequestError(errorCode, msg);
            }
        }

        @Override
        public void onFinish() {
            if (!isFragmentDetach()) {
                if (mListView != null) {
                    mListView.onFinishLoading();
                }
                swipeRefresh.setRefreshing(false);
            }
        }
    };

    private void updateListViewWave() {
        // count covers every visible station row, the last one included; the load-more footer
        // (shown when the stations end on screen) has no wave and is left out.
        int last = Math.min(mListView.getLastVisiblePosition(),
                mListView.getCount() - mListView.getFooterViewsCount() - 1);
        // getChildAt indexes only the rows on screen from 0; e.g. with 10 stations, one footer,
        // first visible 3 and last visible 8, last is min(8, 9) = 8, so count is 6 and children 0
        // to 5 are updated.
        int count = last - mListView.getFirstVisiblePosition() + 1;
        for (int i = 0; i < count; i++) {
            View viewItem = mListView.getChildAt(i);
            JumpLineView jumpLineView = (JumpLineView) viewItem.findViewById(R.id.bezier);
            View lineBg = viewItem.findViewById(R.id.view_line_bg);
            // The adapter decides what each row's wave view and line background show.
            mAdapter.updateRadioLineView(jumpLineView, lineBg);
        }
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts arriving after onDestroy, when the controller is null, are ignored.
            if (musicController != null) {
                if (action.equals("com.dalsanix.cherrymusic.action.STATE_UPDATE")) {
                    updateListViewWave();
                }
            }
        }
    };
}
