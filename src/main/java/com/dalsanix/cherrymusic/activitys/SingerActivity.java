/*
 * Hosts a singer's detail screen. On first creation it adds a SingerDetailFragment for the
 * "singer_id" intent extra to the container. Later singer and album clicks coming through
 * SearchFragment.SearchListener swap in the matching detail fragment through showFragment.
 */
package com.dalsanix.cherrymusic.activitys;

import android.os.Bundle;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.models.Album;
import com.dalsanix.cherrymusic.models.Singer;

public class SingerActivity
   extends BaseActivity implements SearchFragment.SearchListener
{

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_normal);

      String singer_id = getIntent().getStringExtra("singer_id");

      // Adds the fragment only on a fresh start, because after recreation the fragment manager
      // restores the one already added and adding again would stack a second copy.
      if (savedInstanceState == null) {
         getSupportFragmentManager().beginTransaction()
                                    .add(R.id.container,
                                         SingerDetailFragment.newInstance(singer_id))
                                    .commit();
      }
   }


   @Override
   String classNameString() {
      return "SingerActivity";
   }


   @Override
   public void onSingerClicked(Singer singer) {
      showFragment(SingerDetailFragment.newInstance(singer.getSinger_id()));
   }


   @Override
   public void onAlbumClicked(Album album) {
      showFragment(AlbumDetailFragment.newInstance(album.getAlbumId()));
   }
}
