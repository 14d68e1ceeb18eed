/*
 * Hosts a three-page tabbed pager (selection, radio, rank list), a search entry and a header
 * button whose icon is refreshed when local login, logout and init broadcasts arrive. The root
 * view is inflated once and cached, so later onCreateView calls reuse it after detaching it from
 * any old parent. The page-change listener keeps mPagerIndex current, and when scrolling settles
 * it tells each instantiated BasePageFragment whether it is the selected page. jumpPage maps
 * outside codes to page indices and switches after a short delay. A search click is forwarded to a
 * ParentFragment parent, which replaces the visible content.
 */
package com.dalsanix.cherrymusic.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.utils.LogHelper;
import com.dalsanix.cherrymusic.utils.SettingUtil;
import com.dalsanix.cherrymusic.views.PetHeaderButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DiscoverFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Page positions that getItem switches on; the adapter's fixed count decides which of them can
	 * actually be shown.
	 */
	private static final int TAB_SELECTION = 0;
	private static final int TAB_RADIO = 1;
	private static final int TAB_RANK_LIST = 2;
	private static final int TAB_COLLECT = 3;

	/**
	 * Cached root view; everything inside the null check in onCreateView runs only on the first
	 * inflation.
	 */
	private View mRootView;
	private PetHeaderButton mPetHeaderBtn;
	private ViewPager mViewPager;
	/**
	 * Index of the selected page, written by onPageSelected and compared in changePager to skip
	 * switching to the page already shown.
	 */
	private int mPagerIndex = 0;

	public static DiscoverFragment newInstance() {
		return new DiscoverFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment

		if (mRootView == null) {
			// This block runs once per fragment instance, so the single receiver registration
			// below is matched by the single unregister in onDestroy.
			mRootView = inflater.inflate(R.layout.fragment_discover, container, false);

			mPetHeaderBtn = (PetHeaderButton) mRootView.findViewById(R.id.btn_pet);
			mPetHeaderBtn.updateHeaderIcon();
			mRootView.findViewById(R.id.text_search).setOnClickListener(this);

			TabLayout tabLayout = (TabLayout) mRootView.findViewById(R.id.tab_layout);
			mViewPager = (ViewPager) mRootView.findViewById(R.id.discover_view_pager);
			initViewPager();
			// Must follow initViewPager, because the tabs take their labels from the adapter's
			// getPageTitle.
			tabLayout.setupWithViewPager(mViewPager);

			registerLoginReceiver();
		}

		// The cached view can still be attached to the container from an earlier pass; it must be
		// removed, or the framework fails when it adds the view again.
		ViewGroup parent = (ViewGroup) mRootView.getParent();
		if (parent != null) {
			parent.removeView(mRootView);
		}

		return mRootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	private void initViewPager() {
		// The order must match the positions in DiscoverAdapter.getItem: 0 selection, 1 radio, 2
		// rank list.
		ArrayList<String> titles = new ArrayList<>();
		titles.add(getString(R.string.selection));
		titles.add(getString(R.string.radio));
		titles.add(getString(R.string.rank_list));
		mViewPager.setAdapter(new DiscoverAdapter(getChildFragmentManager(), titles));
		// Restores the page last selected, which matters when the pager is rebuilt with an index
		// other than 0.
		mViewPager.setCurrentItem(mPagerIndex);
		mViewPager.setOnPageChangeListener(pagerListener);
	}

	private final BroadcastReceiver loginBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any change in account state, and the end of initialisation, reloads the header icon;
			// other actions are ignored.
			if (action.equals("com.dalsanix.cherrymusic.ACTION_TOKEN_OUT_OF_DATE")
					|| action.equals("com.dalsanix.cherrymusic.ACTION_LOGOUT")
					|| action.equals("com.dalsanix.cherrymusic.ACTION_LOGIN")) {
				mPetHeaderBtn.updateHeaderIcon();
			} else if (action.equals("com.dalsanix.cherrymusic.ACTION_INIT_DONE")) {
				mPetHeaderBtn.updateHeaderIcon();
			}
		}
	};

	private void registerLoginReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dalsanix.cherrymusic.ACTION_LOGIN");
		filter.addAction("com.dalsanix.cherrymusic.ACTION_LOGOUT");
		filter.addAction("com.dalsanix.cherrymusic.ACTION_INIT_DONE");
		// Uses the app-local broadcast manager, so only broadcasts sent through it inside the app
		// arrive here.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loginBroadcastReceiver, filter);
	}

	private void unregisterLoginReceiver() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginBroadcastReceiver);
	}

	private void registerFavReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dalsanix.cherrymusic.ACTION_TABLE_FAV_ARTIST_UPDATED");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, filter);
	}

	private void unregisterFavReceiver() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
	}

	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The "state" extra is logged only, with -9 standing in when it is absent.
			LogHelper.trace("on recevie : " + action + "->" + intent.getIntExtra("state", -9));
			if (action.equals("com.dalsanix.cherrymusic.ACTION_TABLE_FAV_ARTIST_UPDATED")) {
				// Queries the database off the main thread; onPostExecute then runs updateImageNew
				// on the main thread.
				new UpdateNewTask().execute();
			}
		}
	};

	/**
	 * 检查显示跨界更新的new标记。
	 * 
	 * @return false 默认不显示
	 */
	private boolean checkShowNewCO() {
		// Returns true only when the current hour is 4 or later and the stored crossover update
		// day is empty or differs from today's "MM-dd"; before 04:00 it always returns false.
		boolean result = false;
		// Locale.US keeps the digits ASCII, so Integer.parseInt on the hour part parses reliably;
		// an hour string "09" parses to 9.
		SimpleDateFormat dayHourFormat = new SimpleDateFormat("MM-dd_HH", Locale.US);
		String[] dates = dayHourFormat.format(new Date()).split("_");
		int hour = Integer.parseInt(dates[1]);
		final String md = dates[0];
		String updateTime = SettingUtil.getCrossoverUpdateTime(getApp());
		// Example: at hour 10 with a stored day from yesterday, 10 > 3 and the days differ, so the
		// result is true; with today's day stored it stays false.
		if (hour > 3 && (TextUtils.isEmpty(updateTime) || !md.equals(updateTime))) {
			result = true;
		}
		return result;
	}

	public void updateImageNew() {

	}

	private class UpdateNewTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			return DB.get().isMyFavArtistHasNew();
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			// The task can finish after the fragment has left its activity, so the UI update is
			// skipped in that case.
			if (!isFragmentDetach()) {
				updateImageNew();
			}
		}
	}

	@Override
	String classNameString() {
		return "DiscoverFragment";
	}

	@Override
	public void onResume() {
		super.onResume();
		updateImageNew();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterLoginReceiver();
	}

	/**
	 * Only calls setCurrentItem when the target differs; mPagerIndex itself is updated later by
	 * onPageSelected.
	 */
	private void changePager(int index) {
		if (mPagerIndex != index) {
			mViewPager.setCurrentItem(index);
		}
	}

	private final ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
		/**
		 * This method will be invoked when the current page is scrolled, either as part of a programmatically initiated
		 * smooth scroll or a user initiated touch scroll.
		 */
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// An offset of exactly 0 means the pager has settled on a page, so the selection flags
			// change once per settle and not on every scroll frame.
			if (positionOffset == 0.0F) {
				int size = mViewPager.getAdapter().getCount();
				// Iterate over all the registered fragments in the adapter
				for (int i = 0; i < size; i++) {
					// Positions not currently instantiated return null from the SparseArray, and
					// the instanceof check skips them.
					Fragment fragment = ((DiscoverAdapter) mViewPager.getAdapter()).getRegisteredFragment(i);
					if (fragment instanceof BasePageFragment) {
						if (i == position) {
							((BasePageFragment) fragment).setSelected(true);
						} else {
							((BasePageFragment) fragment).setSelected(false);
						}
					}
				}
			}
		}

		/**
		 * This method will be invoked when a new page becomes selected. Animation is not necessarily complete.
		 */
		@Override
		public void onPageSelected(int position) {
			mPagerIndex = position;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	/**
	 * Maps outside codes 5, 6, 7 and 8 to pages 0 to 3 and ignores any other value; for example,
	 * jumpPage(6) switches to the radio page after 500 ms.
	 */
	public void jumpPage(int page) {
		int targetPage;
		switch (page) {
		case 5:
			targetPage = 0;
			break;
		case 6:
			targetPage = 1;
			break;
		case 7:
			targetPage = 2;
			break;
		case 8:
			targetPage = 3;
			break;
		default:
			targetPage = -1;
			break;
		}

		if (targetPage >= 0) {
			final int targetIndex = targetPage;
			// The Handler binds to the calling thread's looper, so this must be called from a
			// thread that has one, such as the main thread.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					changePager(targetIndex);
				}
			}, 500);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	public void addChildFragment(BaseFragment fragment) {
		addChildFragment(fragment, true);
	}

	void addChildFragment(BaseFragment fragment, boolean showAnim) {
		// The request is forwarded only while the fragment is attached and its parent is a
		// ParentFragment; otherwise nothing happens.
		if (!isFragmentDetach() && getParentFragment() instanceof ParentFragment) {
			((ParentFragment) getParentFragment()).replaceFragment(fragment, showAnim);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_search:
			addChildFragment(SearchFragment.newInstance());
			break;
		}
	}

	/**
	 * Switches the pager to the fixed index given at construction, through changePager.
	 */
	private class TabClickListener implements View.OnClickListener {
		private final int index;

		private TabClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			changePager(index);
		}
	}

	/**
	 * FragmentPagerAdapter keeps the page fragments in the FragmentManager. The SparseArray
	 * records which positions are currently instantiated, so the scroll listener can reach those
	 * fragments.
	 */
	public static class DiscoverAdapter extends FragmentPagerAdapter {
		// SparseArray to keep track of all the registered fragments.
		final SparseArray<Fragment> registeredFragments = new SparseArray<>();
		private ArrayList<String> titles;

		public DiscoverAdapter(FragmentManager fm, ArrayList<String> titles) {
			super(fm);
			this.titles = titles;
		}

		@Override
		public int getCount() {
			// Fixed at three pages, matching the three titles and getItem cases 0 to 2.
			return 3;
		}

		@Override
		public Fragment getItem(int position) {
			BasePageFragment fragment;
			switch (position) {
			case TAB_SELECTION:
				fragment = SelectionFragment.newInstance();
				break;
			case TAB_RADIO:
				fragment = RadioListFragment.newInstance();
				break;
			case TAB_RANK_LIST:
				fragment = RankListOptFragment.newInstance();
				break;
			default:
				// Reached only for a position outside 0 to 2.
				fragment = null;
				break;
			}
			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			// The superclass may return a fragment restored from the FragmentManager and not a new
			// getItem result, so the recorded instance is the one actually shown.
			registeredFragments.put(position, fragment);
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The entry is dropped before the superclass tears the fragment down, so lookups never
			// return a destroyed page.
			registeredFragments.remove(position);
			super.destroyItem(container, position, object);
		}

		public Fragment getRegisteredFragment(int position) {
			return registeredFragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// A position outside the titles list yields null, which gives an empty tab label.
			if (position >= 0 && position < titles.size()) {
				return titles.get(position);
			}
			return null;
		}
	}
}
