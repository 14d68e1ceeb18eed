/*
 * Shows a ranked list of artists as groups in an expandable list, each group holding singers,
 * loaded by a request through RequestManager. The view tree is inflated once and reused, and
 * onViewCreated builds the adapter once and starts the first load; pull-to-refresh and taps on the
 * empty button start the same load again. The request handler passes results to onRefreshComplete
 * or onRequestError only while the fragment is attached, and onFinish stops the refresh spinner.
 * Group taps toggle a flag on the item instead of the list's own expand and collapse, and child
 * taps open the singer's detail page through the parent fragment.
 */
package com.dalsanix.cherrymusic.activitys;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.adapters.RankArtistExpListAdapter;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.RankArtistItem;
import com.dalsanix.cherrymusic.models.Singer;
import com.dalsanix.cherrymusic.utils.DrawableUtil;
import com.dalsanix.cherrymusic.utils.ImageDisplayOptionUtil;
import com.dalsanix.cherrymusic.views.MultiSwipeRefreshLayout;

import java.util.ArrayList;

public class RankArtistListFragment extends BaseFragment implements
		View.OnClickListener {
	/**
	 * Key under which addRequest files this fragment's requests, so onDestroy can cancel them all
	 * with cancelRequest.
	 */
	private static final String TAG = RankArtistListFragment.class
			.getSimpleName();

	private Button btnEmptyView;
	private MultiSwipeRefreshLayout swipeRefresh;
	private ExpandableListView mListView;
	private View rootView;

	private RankArtistExpListAdapter mAdapter;
	private ArrayList<RankArtistItem> rankArtistList;

	public static RankArtistListFragment newInstance() {
		return new RankArtistListFragment();
	}

	@Override
	String classNameString() {
		return "RankArtistListFragment";
	}

	public RankArtistListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		// rootView survives view recreation, so views are looked up and listeners attached only on
		// the first call; later calls return the same tree.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_rank_artist_list,
					container, false);

			swipeRefresh = (MultiSwipeRefreshLayout) rootView
					.findViewById(R.id.swiperefresh);
			mListView = (ExpandableListView) rootView.findViewById(R.id.exp_list);
			btnEmptyView = (Button) rootView.findViewById(android.R.id.empty);

			mListView.setOnGroupClickListener(groupListener);
			mListView.setOnChildClickListener(childListener);
			mListView.setOnScrollListener(ImageDisplayOptionUtil.getScrollListener());

			// Reads indexes 0 to 3, so the scheme array from getColorScheme needs at least four
			// colors.
			int[] mColor = DrawableUtil.getColorScheme(getActivity());
			swipeRefresh.setColorSchemeColors(mColor[0], mColor[1], mColor[2],
					mColor[3]);
			swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					startLoadRankArtistListTask();
				}
			});
			swipeRefresh.setSwipeableChildren(R.id.exp_list, android.R.id.empty);
			rootView.findViewById(R.id.btn_back).setOnClickListener(this);
		}

		// 因为共用一个Fragment视图，所以当前这个视图已被加载到Activity中，必须先清除后再加入Activity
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
	public void onClick(View v) {
		switch (v.getId()) {
		// The empty button only routes here while its listener is set: onRequestError and a null
		// result set it, and an empty result removes it.
		case android.R.id.empty:
			startLoadRankArtistListTask();
			break;

		case R.id.btn_back:
			getFragmentManager().popBackStack();
			break;
		}
	}

	/**
	 * Returning true consumes the tap, so ExpandableListView does not expand or collapse on its
	 * own; only the item's flag changes and the adapter redraws.
	 */
	private final ExpandableListView.OnGroupClickListener groupListener = new ExpandableListView.OnGroupClickListener() {
		@Override
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
			RankArtistItem item = (RankArtistItem) mAdapter.getGroup(groupPosition);
			if (item != null) {
				item.setmExpanded(!item.ismExpanded());
				mAdapter.notifyDataSetChanged();
			}

			return true;
		}
	};

	/**
	 * Looks the singer up in rankArtistList at the same group index, so adapter groups must follow
	 * the list's order; if the parent is not a ParentFragment the tap is consumed with no effect.
	 */
	private final ExpandableListView.OnChildClickListener childListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			RankArtistItem item = (RankArtistItem) mAdapter.getGroup(groupPosition);
			if (item != null) {
				Singer singer = rankArtistList.get(groupPosition).getSinger(childPosition);

				if (getParentFragment() instanceof ParentFragment) {
					((ParentFragment) getParentFragment()).replaceFragment(SingerDetailFragment.newInstance(singer.getSinger_id()), true);
				}
			}

			return true;
		}
	};

	/**
	 * Turns the spinner on and shows loading text before the request; the handler's onFinish turns
	 * the spinner off.
	 */
	private void startLoadRankArtistListTask() {
		swipeRefresh.setRefreshing(true);
		btnEmptyView.setText(R.string.list_loading);

		addRequest(RequestManager.getRankArtists(getString(R.string.update_time),
				rankListHandler), TAG);
	}

	/**
	 * An empty or "NULL" message becomes the request_fail text, then is formatted with errno into
	 * http_fail; the list is cleared so the empty button, now a retry, shows the tip.
	 */
	private void onRequestError(int errno, String errMsg) {
		if (TextUtils.isEmpty(errMsg) || errMsg.equals("NULL")) {
			errMsg = getString(R.string.request_fail);
		}
		String tip = getString(R.string.http_fail, errno, errMsg);

		rankArtistList.clear();
		mAdapter.notifyDataSetChanged();

		btnEmptyView.setText(tip);
		btnEmptyView.setOnClickListener(this);
	}

	/**
	 * A null result leaves the current list untouched and only changes the empty text; an empty
	 * list clears the rows and removes retry; a non-empty list replaces the rows and expands every
	 * group.
	 */
	private void onRefreshComplete(ArrayList<RankArtistItem> result) {
		if (result == null) {
			btnEmptyView.setText(R.string.list_null);
			btnEmptyView.setOnClickListener(this);
			return;
		}

		rankArtistList.clear();
		rankArtistList.addAll(result);
		mAdapter.notifyDataSetChanged();

		if (result.size() == 0) {
			btnEmptyView.setText(R.string.rank_list_empty);
			btnEmptyView.setOnClickListener(null);
		} else {
			for(int i = 0; i < mAdapter.getGroupCount(); i++) {
				mListView.expandGroup(i);
			}
		}
	}

	/**
	 * The null check stops a second adapter and a second load when the reused view is created
	 * again; the activity check guards the adapter's context.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (mAdapter == null && getActivity() != null) {
			rankArtistList = new ArrayList<RankArtistItem>();
			mAdapter = new RankArtistExpListAdapter(getActivity(), rankArtistList);
			mListView.setAdapter(mAdapter);
			mListView.setEmptyView(btnEmptyView);

			startLoadRankArtistListTask();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		cancelRequest(TAG);

		if(mAdapter != null) {
			mAdapter = null;
		}
	}

	/**
	 * Each callback checks isFragmentDetach first, so no view is touched once the fragment has
	 * left its activity.
	 */
	private OnHttpResultHandler<ArrayList<RankArtistItem>> rankListHandler = new OnHttpResultHandler<ArrayList<RankArtistItem>>() {

		@Override
		public void onSuccess(ArrayList<RankArtistItem> result) {
			if (!isFragmentDetach()) {
				onRefreshComplete(result);
			}
		}

		@Override
		public void onError(int errno, String errMsg) {
			if (!isFragmentDetach()) {
				onRequestError(errno, errMsg);
			}
		}

		@Override
		public void onFinish() {
			if (!isFragmentDetach()) {
				swipeRefresh.setRefreshing(false);
			}
		}
	};
}
