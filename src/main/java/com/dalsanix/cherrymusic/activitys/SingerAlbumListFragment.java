/*
 * Shows a singer's albums in an UltimateRecyclerView with the same offset-based paging through
 * RequestManager.getSingerAlbum. The view, adapter and first-page request are set up once in
 * onCreateView, and the count header is part of the layout. Each page is appended to albums,
 * advances offset, and installs a load-more listener that fetches the next page only if the page
 * held 20 items. Album taps arrive through AlbumListener.choose and are forwarded to the parent
 * SingerDetailFragment.
 */
package com.dalsanix.cherrymusic.activitys;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.adapters.RecyclerAlbumAdapter;
import com.dalsanix.cherrymusic.activitys.listener.AlbumListener;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.Album;
import com.dalsanix.cherrymusic.models.ArtistInfo;
import com.dalsanix.cherrymusic.models.Singer;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SingerAlbumListFragment
   extends BasePageFragment
   implements
   SingerDetailFragment.Listener,
   AlbumListener
{
   private static final String TAG = SingerAlbumListFragment.class.getSimpleName();

   private UltimateRecyclerView recyclerList;

   private TextView textAlbumCount;

   private RecyclerAlbumAdapter mAdapter;
   private ArrayList<Album> albums;
   /**
    * Number of albums received so far, used as the start of the next page.
    */
   private int offset = 0;

   private Singer singer;

   private View rootView;

   public static SingerAlbumListFragment newInstance(Singer singer) {
      SingerAlbumListFragment fragment = new SingerAlbumListFragment();
      Bundle args = new Bundle();
      args.putParcelable("singer", singer);
      fragment.setArguments(args);
      return fragment;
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
      // The first call builds everything and requests page 0; later calls reuse the view and keep
      // the albums already loaded.
      if (rootView == null) {
         rootView = inflater.inflate(R.layout.fragment_singer_song, container, false);
         // The header lives in the layout outside the recycler, so the adapter holds only album
         // rows.
         View headerView = rootView.findViewById(R.id.header);
         textAlbumCount = (TextView)headerView.findViewById(R.id.text);
         headerView.findViewById(R.id.download).setVisibility(View.GONE);
         headerView.findViewById(R.id.playlist).setVisibility(View.GONE);

         recyclerList = (UltimateRecyclerView)rootView.findViewById(R.id.list);
         albums = new ArrayList<>();
         recyclerList.setLayoutManager(new LinearLayoutManager(recyclerList.getContext()));
         mAdapter = new RecyclerAlbumAdapter(getActivity(), albums, this);
         recyclerList.setAdapter(mAdapter);
         // Load more is switched on here, but nothing is fetched until onRefreshComplete installs
         // a listener.
         recyclerList.enableLoadmore();

         startLoadSingerAlbumTask(0);
      }

      // A kept rootView is detached from its previous container, since a view can have only one
      // parent.
      ViewGroup parent = (ViewGroup)rootView.getParent();
      if (parent != null) {
         parent.removeView(rootView);
      }
      return rootView;
   }

   /**
    * Picks elements at random with replacement until the list holds amount of them, so duplicates
    * can occur; an empty array with amount above zero makes nextInt throw.
    */
   private List<String> getRandomSublist(String[] array, int amount) {
      ArrayList<String> list = new ArrayList<>(amount);
      Random random = new Random();
      while (list.size() < amount) {
         list.add(array[random.nextInt(array.length)]);
      }
      return list;
   }

   /**
    * Refreshes the album count from the parent's ArtistInfo, showing 0 until it has loaded.
    */
   @Override
   public void onSelected() {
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

   @Override
   public void onDestroy() {
      super.onDestroy();
      // Cancels pending album requests so their callbacks do not reach a destroyed fragment.
      cancelRequest(TAG);
      if (mAdapter != null) {
         mAdapter.destroy();
      }
   }

   @Override @NonNull
   String classNameString() {
      return "SingerAlbumListFragment";
   }

   @Override
   public void choose(View view) {
      // The tapped view's adapter position is used directly as the index into albums.
      int position = recyclerList.mRecyclerView.getChildAdapterPosition(view);
      if (getParentFragment() instanceof SingerDetailFragment) {
         ((SingerDetailFragment)getParentFragment()).onAlbumClicked(albums.get(position));
      }
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
   }

   /**
    * Called with 0 for the first page; the load-more listener passes the current offset.
    */
   private void startLoadSingerAlbumTask(final int offset) {
      addRequest(RequestManager.getSingerAlbum(singer.getSinger_id(),
                                               singer.getSinger_name(),
                                               offset,
                                               new OnHttpResultHandler<ArrayList<Album>>() {
                                                  @Override
                                                  public void onSuccess(ArrayList<Album> result) {
                                                     // Results are dropped once detached, since handling
                                                     // them touches views and resources.
                                                     if (!isFragmentDetach()) {
                                                        onRefreshComplete(result);
                                                     }
                                                  }

                                                  @Override
                                                  public void onError(int errorNo, String strMsg) {
                                                     if (!isFragmentDetach()) {
                                                        onHttpError(errorNo, strMsg);
                                                     }
                                                  }

                                                  @Override
                                                  public void onFinish() {

                                                  }
                                               }),
                 TAG);
   }

   private void onRefreshComplete(ArrayList<Album> list) {
      // A null result only shows a toast; offset and the load-more listener stay as they were.
      if (list == null) {
         Toast.makeText(getActivity(), R.string.list_empty, Toast.LENGTH_SHORT).show();
      } else {
         offset += list.size();
         albums.addAll(list);
         mAdapter.notifyDataSetChanged();
         // Twenty is taken as the page size: after pages of 20 and 5, offset is 25 and the no-op
         // listener ends paging.
         if (list.size() < 20) {
            recyclerList.setOnLoadMoreListener(new UltimateRecyclerView.OnLoadMoreListener() {
               @Override
               public void loadMore(int itemsCount, int maxLastVisiblePosition) {

               }
            });
         } else {
            recyclerList.setOnLoadMoreListener(new UltimateRecyclerView.OnLoadMoreListener() {
               @Override
               public void loadMore(int itemsCount, int maxLastVisiblePosition) {
                  // Reads the offset field when invoked, so it always starts after the albums
                  // received so far.
                  startLoadSingerAlbumTask(offset);
               }
            });
         }
      }
   }

   @Override
   public void updateContent(ArtistInfo info) {
      textAlbumCount.setText(getString(R.string.album_count, info.getAlbumCount()));
   }
}
