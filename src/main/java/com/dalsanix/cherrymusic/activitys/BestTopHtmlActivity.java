/*
 * Hosts a web page whose url and ad_id come from the intent extras; an empty url closes the
 * activity at once. Singer and album clicks from the page push detail fragments through the base
 * class's showFragment, and replaceFragment does the same.
 */
package com.dalsanix.cherrymusic.activitys;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.listener.ParentInterface;
import com.dalsanix.cherrymusic.models.Album;
import com.dalsanix.cherrymusic.models.Singer;

public class BestTopHtmlActivity extends BaseActivity implements SearchFragment.SearchListener, ParentInterface {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normal);

        String url = getIntent().getStringExtra("url");
        int ad_id = getIntent().getIntExtra("ad_id", 0);

        if (TextUtils.isEmpty(url)) {
            finish();
        } else {
            // Adds the fragment only on first creation; after recreation the fragment manager
            // restores it, so adding again would stack a duplicate.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, WebViewFragment.newInstance(url, ad_id)).commit();
            }
        }
    }

    @Override
    String classNameString() {
        return "BestTopHtmlActivity";
    }

    @Override
    public void showFragment(Fragment fragment) {
        super.showFragment(fragment);
    }

    @Override
    public void onSingerClicked(Singer singer) {
        showFragment(SingerDetailFragment.newInstance(singer.getSinger_id()));
    }

    @Override
    public void onAlbumClicked(Album album) {
        showFragment(AlbumDetailFragment.newInstance(album.getAlbumId()));
    }

    @Override
    public void replaceFragment(Fragment fragment) {
        showFragment(fragment);

    }

}
