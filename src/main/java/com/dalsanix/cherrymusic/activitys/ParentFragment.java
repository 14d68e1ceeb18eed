package com.dalsanix.cherrymusic.activitys;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.models.Album;
import com.dalsanix.cherrymusic.models.Singer;

/**
 * Home page that holds DiscoverFragment and the pages opened from it (search, singer, album,
 * rankings...) on a back stack of its own child fragments.
 */
public class ParentFragment extends BaseFragment implements SearchFragment.SearchListener {

    /**
     * A single instance is made with the fragment. jumpPage reaches it directly, even while other
     * pages cover it.
     */
    private final DiscoverFragment discoverFragment = DiscoverFragment.newInstance();

    private View rootView;

    public static ParentFragment newInstance() {
        return new ParentFragment();
    }

    @Override
    String classNameString() {
        return "ParentFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The child is added in onCreate, not onCreateView, so the cached view below does not get
        // a second copy.
        getChildFragmentManager().beginTransaction()
                .add(R.id.parent_container, discoverFragment)
                .commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept across onCreateView calls, so the child pages and their state survive.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_parent, container, false);
        }
        // The cached view may still sit in its old container.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * Shows fragment over the current child. The current child is hidden, not replaced, so its
     * view and state stay as they are; a back press pops the transaction and shows it again.
     */
    public void replaceFragment(BaseFragment fragment, boolean showAnim) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (showAnim) {
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        }
        Fragment current = fm.findFragmentById(R.id.parent_container);
        if (current != null) {
            ft.hide(current);
        }
        ft.add(R.id.parent_container, fragment);
        ft.addToBackStack(null);
        // The commit is allowed after the state is saved. If the state is later restored, this
        // transaction may be lost.
        ft.commitAllowingStateLoss();
    }

    /**
     * Goes back to DiscoverFragment and hands it the page code (see DiscoverFragment.jumpPage).
     */
    public void jumpPage(int page) {
        // A null name with INCLUSIVE pops every entry, which leaves only DiscoverFragment.
        getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // popBackStack runs later, so discoverFragment receives the page before the pops are
        // applied.
        discoverFragment.jumpPage(page);
    }

    @Override
    public void onAlbumClicked(Album album) {
        replaceFragment(AlbumDetailFragment.newInstance(album.getAlbumId()), true);
    }

    @Override
    public void onSingerClicked(Singer singer) {
        replaceFragment(SingerDetailFragment.newInstance(singer.getSinger_id()), true);
    }
}
