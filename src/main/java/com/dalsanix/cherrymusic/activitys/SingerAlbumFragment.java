/*
 * Shows a singer's albums in a load-more list under a count header, paging through
 * RequestManager.getSingerAlbum by a running offset. The Singer arrives through newInstance
 * arguments, and the first page is requested when the view is first created. Each successful page
 * is appended to albums, advances offset, and leaves loading more enabled only if the page held 20
 * items. Failures and empty results are shown on the empty-view button. Album taps and whether the
 * list sits at its top are reported to the parent fragment.
 */
package com.dalsanix.cherrymusic.activitys;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.adapters.AlbumAdapter;
import com.dalsanix.cherrymusic.activitys.listener.OnViewScrollListener;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.Album;
import com.dalsanix.cherrymusic.models.ArtistInfo;
import com.dalsanix.cherrymusic.models.Singer;
import com.dalsanix.cherrymusic.utils.ImageDisplayOptionUtil;
import com.dalsanix.cherrymusic.views.LoadMoreListView;

import java.util.ArrayList;

public class SingerAlbumFragment
   extends BasePageFragment
   implements
   View.OnClickListener,
   AdapterView.OnItemClickListener,
   SingerDetailFragment.Listener,
   LoadMoreListView.ILoadMoreListView
{
   /**
    * Tags every album request so onDestroy can cancel the ones still pending.
    */
   private static final String TAG = SingerAlbumFragment.class.getSimpleName();

   private LoadMoreListView mListView;

   private TextView textAlbumCount;
   private Button btnEmptyView;

   private AlbumAdapter mAdapter;
   private ArrayList<Album> albums;
   /**
    * Number of albums received so far, sent as the start of the next page.
    */
   private int offset = 0;

   private Singer singer;

   private View rootView;
   private OnViewScrollListener scrollListener;
   /**
    * Last top state reported to scrollListener; initAtTop notifies only when it changes.
    */
   private boolean atTop = true;

   /**
    * The singer is stored under "singer" and read back in onCreate; the load methods call its
    * getters directly, so it must be supplied.
    */
   public static SingerAlbumFragment newInstance(Singer singer) {
      SingerAlbumFragment fragment = new SingerAlbumFragment();
      Bundle args = new Bundle();
      args.putParcelable("singer", singer);
      fragment.setArguments(args);
      return fragment;
   }

   @Override
   String classNameString() {
      return "SingerAlbumFragment";
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (getArguments() != null) {
         singer = getArguments().getParcelable("singer");
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater,
                            ViewGroup container,
                            Bundle savedInstanceState) {
      // The view is built once and kept in rootView, so returning to this page reuses the list,
      // header and loaded albums instead of inflating again.
      if (rootView == null) {
         rootView = inflater.inflate(R.layout.fragment_singer_song, container, false);
         mListView = (LoadMoreListView)rootView.findViewById(android.R.id.list);
         btnEmptyView = (Button)rootView.findViewById(android.R.id.empty);
         // Inflated with the list as parent only for layout params and not attached; initHeader
         // adds it with addHeaderView.
         View headerView = inflater.inflate(R.layout.layout_selection_count_header,
                                            mListView,
                                            false);
         initHeader(headerView);
         mListView.setPullLoadEnable(true);
         mListView.setLoadMoreListViewListener(this);

         mListView.setOnItemClickListener(this);
         // The inner listener recomputes the top state on every onScroll call.
         mListView.setOnScrollListener(ImageDisplayOptionUtil.getScrollListener(onScrollListener));
      }

      // A kept rootView may still sit in the previous container, and a view can have only one
      // parent, so it is detached before being returned.
      ViewGroup parent = (ViewGroup)rootView.getParent();
      if (parent != null) {
         parent.removeView(rootView);
      }
      return rootView;
   }

   /**
    * Hides the download and playlist buttons; because the header is a list header view, item
    * positions are shifted by one, which onItemClick corrects.
    */
   private void initHeader(View headerView) {
      textAlbumCount = (TextView)headerView.findViewById(R.id.text);

      headerView.findViewById(R.id.btn_download).setVisibility(View.GONE);
      headerView.findViewById(R.id.btn_add_to_playlist).setVisibility(View.GONE);
      mListView.addHeaderView(headerView);
   }

   /**
    * Receives artist info from the parent and sets the album count text.
    */
   @Override
   public void updateContent(ArtistInfo info) {
      textAlbumCount.setText(getString(R.string.album_count, info.getAlbumCount()));
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // albums is null only the first time, so a reused view does not reset the list or request
      // the first page again.
      if (albums == null) {
         albums = new ArrayList<>();
         mAdapter = new AlbumAdapter(albums, getActivity());
         mListView.setAdapter(mAdapter);
         mListView.setEmptyView(btnEmptyView);
         startLoadSingerAlbumTask(0);
      }
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      // If the parent fragment does not implement OnViewScrollListener the cast throws, the error
      // is printed, scrollListener stays null and top-state reports are skipped.
      try {
         scrollListener = (OnViewScrollListener)getParentFragment();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   @Override
   public void onDetach() {
      super.onDetach();
      scrollListener = null;
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // Cancels pending requests so their callbacks do not reach a destroyed fragment.
      cancelRequest(TAG);
      if (mAdapter != null) {
         mAdapter.destroy();
      }
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // List positions count header views; with one header, position 1 is albums[0] and the
      // header's position 0 gives -1, which is ignored.
      int albumPos = position - mListView.getHeaderViewsCount();
      if (albumPos >= 0
          && getParentFragment() instanceof SingerDetailFragment) {
         ((SingerDetailFragment)getParentFragment()).onAlbumClicked(albums.get(albumPos));
      }
   }

   /**
    * Called with 0 for the first page and retries, and with the offset field for load more.
    */
   private void startLoadSingerAlbumTask(final int offset) {
      addRequest(RequestManager.getSingerAlbum(singer.getSinger_id(),
                                               singer.getSinger_name(),
                                               offset,
                                               new OnHttpResultHandler<ArrayList<Album>>() {
                                                  @Override
                                                  public void onSuccess(ArrayList<Album> result) {
                                                     // Results are dropped once detached, since handling
                                                     // them touches views and string resources.
                                                     if (!isFragmentDetach()) {
                                                        onRefreshComplete(result);
                                                     }
                                                  }

                                                  @Override
                                                  public void onError(int errorNo, String strMsg) {
                                                     if (!isFragmentDetach()) {
                                                        onRequestError(errorNo, strMsg);
                                                     }
                                                  }

                                                  @Override
                                                  public void onFinish() {
                                                     // Runs even when detached, so the list's loading
                                                     // indicator is always cleared.
                                                     if (mListView != null) {
                                                        mListView.onFinishLoading();
                                                     }
                                                  }
                                               }),
                 TAG);
   }

   private void onRequestError(int errorNo, String strMsg) {
      String text;
      // An empty message or the literal "NULL" is replaced by the generic request_fail text; the
      // button then retries when clicked.
      if (TextUtils.isEmpty(strMsg) || strMsg.equals("NULL")) {
         strMsg = getString(R.string.request_fail);
      }
      text = getString(R.string.http_fail, errorNo, strMsg);
      btnEmptyView.setText(text);
      btnEmptyView.setOnClickListener(this);
   }

   private void onRefreshComplete(ArrayList<Album> list) {
      // A null result shows list_empty, makes the button retry on click and keeps loading more
      // enabled.
      if (list == null) {
         mListView.setPullLoadEnable(true);
         btnEmptyView.setText(R.string.list_empty);
         btnEmptyView.setOnClickListener(this);
      } else {
         offset += list.size();
         albums.addAll(list);
         mAdapter.notifyDataSetChanged();
         // Twenty is taken as the page size: pages of 20 and then 7 leave offset at 27 and turn
         // loading more off.
         if (list.size() < 20) {
            mListView.setPullLoadEnable(false);
         } else {
            mListView.setPullLoadEnable(true);
         }

         // A successful but empty result shows list_empty with no click action, so there is
         // nothing to retry.
         if (albums.size() == 0) {
            btnEmptyView.setText(R.string.list_empty);
            btnEmptyView.setOnClickListener(null);
         }
      }
   }

   @Override
   public void onClick(View v) {
      switch (v.getId()) {
         case android.R.id.empty:
            // Retries from the first page after a failure or null result.
            startLoadSingerAlbumTask(0);
            break;
      }
   }

   @Override
   public void onLoadMore() {
      // Requests the page that starts after the albums already shown.
      startLoadSingerAlbumTask(offset);
   }

   @Override
   public void onSelected() {
      if (scrollListener != null) {
         onListScrollStateChanged(atTop);
      }

      int count = 0;
      if (getParentFragment() instanceof SingerDetailFragment) {
         ArtistInfo info = ((SingerDetailFragment)getParentFragment()).getArtistInfo();
         if (info != null) {
            count = info.getAlbumCount();
         }
      }
      textAlbumCount.setText(getString(R.string.album_count, count));
   }

   @Override
   public void onUnSelected() {

   }

   /**
    * Turns the boolean into one of the two OnViewScrollListener callbacks.
    */
   private void onListScrollStateChanged(boolean atTop) {
      if (atTop) {
         if (scrollListener != null) {
            scrollListener.onScrollAtTop();
         }
      } else {
         if (scrollListener != null) {
            scrollListener.onScrollLeaveTop();
         }
      }
   }

   private final AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {

      }

      @Override
      public void onScroll(AbsListView view,
                           int firstVisibleItem,
                           int visibleItemCount,
                           int totalItemCount) {
         initAtTop();
      }
   };

   /**
    * At top only when position 0 is first visible and its view, the header, has top 0; scrolling
    * so the header top is -30 gives false and fires onScrollLeaveTop once. With no child laid out
    * yet, the previous state is kept.
    */
   private void initAtTop() {
      boolean atTop = false;

      if (mListView.getFirstVisiblePosition() == 0) {
         View headerView = mListView.getChildAt(0);
         if (headerView == null) {
            return;
         }
         atTop = headerView.getTop() == 0;
      }

      if (atTop != this.atTop) {
         this.atTop = atTop;
         onListScrollStateChanged(this.atTop);
      }
   }
}
