/*
 * Shows one column of independent-musician content: a collapsing header with cover image, name,
 * subtitle and issue number, a toolbar with back and share actions, and a two-tab pager. The
 * arguments packed by newInstance are read back in onAttach to decide the column id. onViewCreated
 * then starts the network load. A successful result fills the header, builds the pager and hands
 * the content to the info tab. The past-issues tab calls reload through RefreshListener to load
 * another column along the same path, and every request is tagged with TAG so onDestroy can cancel
 * whatever is still pending.
 */
package com.dalsanix.cherrymusic.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.event.AddEventTask;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.BestColumn;
import com.dalsanix.cherrymusic.models.ColumnContent;
import com.dalsanix.cherrymusic.utils.DisplayUtils;

import java.util.ArrayList;

/**
 * Implements RefreshListener so the past-issues tab can switch which column this fragment shows.
 */
public class IndepMusicianFragment extends BaseFragment implements
        IndepMusicianPastFragment.RefreshListener {

    public static final String ARG_ID = "id";

    public static final String ARG_BEST_LIST = "best_column";

    public static final String ARG_TYPE = "type";

    private static final String TAG = IndepMusicianFragment.class
            .getSimpleName();

    private View rootView;

    /**
     * Columns passed in by the caller; when non-empty, its first entry supplies the default column
     * id and the whole list is handed to the past-issues tab.
     */
    private ArrayList<BestColumn> columnList;

    /**
     * Content of the loaded column; reset to null at the start of each load, so sharing only works
     * with a completed result.
     */
    private ColumnContent columnContent;

    /**
     * Id of the column currently shown; also used to build the share link.
     */
    private String column_id;

    /**
     * Column type handed to the past-issues tab when no column list was given.
     */
    private String type;

    /**
     * Wait dialog for the running load; dismissed and cleared in the request's onFinish callback.
     */
    private ProgressDialog dlg;

    private CollapsingToolbarLayout toolbarLayout;

    private TextView textName;

    private TextView textSubName;

    private TextView textNumber;

    private ImageView imageCover;

    private ViewPager viewPager;

    private TabLayout tabLayout;

    /**
     * Replaced with a new instance each time the adapter builds the second page.
     */
    private IndepMusicianPastFragment pastListFragment;

    /**
     * Created on the first request for page 0 and reused after that, so onLoadSuccess can push
     * content to it.
     */
    private IndepMusicianInfoFragment infoFragment;

    /**
     * Packs the arguments into a Bundle so they survive fragment recreation. Either a non-empty
     * list, or both a type and an id, must be given, otherwise onAttach closes the activity.
     */
    public static IndepMusicianFragment newInstance(
            ArrayList<BestColumn> columnList, String type, String id) {
        IndepMusicianFragment fragment = new IndepMusicianFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_BEST_LIST, columnList);
        args.putString(ARG_TYPE, type);
        args.putString(ARG_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    public IndepMusicianFragment() {
    }

    @NonNull
    @Override
    String classNameString() {
        return "IndepMusicianFragment";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Decides which column to show. With an empty list and an empty type, the activity is
     * finished. With an empty list but type and id set, that id is used as is. With a non-empty
     * list and no id, the first column's id is used. So the id is non-empty whenever the method
     * returns without finishing.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getArguments() != null) {
            columnList = getArguments().getParcelableArrayList(
                    ARG_BEST_LIST);
            type = getArguments().getString(ARG_TYPE);
            column_id = getArguments().getString(ARG_ID);
        }

        if (columnList == null || columnList.size() == 0) {
            if (TextUtils.isEmpty(type) || TextUtils.isEmpty(column_id)) {
                getActivity().finish();
                Toast.makeText(getActivity(), "list null", Toast.LENGTH_SHORT)
                        .show();
                return;
            }
        }

        // An empty id reaches this point only when the list is non-empty, because the check above
        // returns otherwise, so get(0) has an element.
        if (TextUtils.isEmpty(column_id)) {
            column_id = columnList.get(0).getId() + "";
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Inflates and initialises the layout only once and keeps it. On later calls the cached view
     * is first detached from its old parent, because a view cannot be added to a second parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_indep_musician,
                    container, false);
            initView(rootView);
        }

        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    /**
     * Looks up and configures the header, toolbar and cover views once per inflated root, before
     * any content has loaded.
     */
    private void initView(View rootView) {

        AppBarLayout appBarLayout = (AppBarLayout) rootView.findViewById(R.id.appbar_layout);
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_indep_header, null, false);
        // The header is inflated on its own and appended to the app bar, so its text views are
        // looked up on headerView rather than rootView.
        appBarLayout.addView(headerView);

        viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);

        toolbarLayout = (CollapsingToolbarLayout) rootView
                .findViewById(R.id.toolbar_layout);

        toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
        toolbarLayout.setCollapsedTitleTextColor(getResources().getColor(android.R.color.white));
        // Fully transparent white: the title is hidden while expanded
        toolbarLayout.setExpandedTitleColor(0x00FFFFFF);

        toolbar.setNavigationIcon(R.drawable.ic_back);
        // Back pops this fragment when there are back stack entries, otherwise it closes the host
        // activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                } else {
                    getActivity().finish();
                }
            }
        });

        toolbar.inflateMenu(R.menu.menu_share);
        toolbar.setOnMenuItemClickListener(menuListener);

        textName = (TextView) headerView.findViewById(R.id.text_name);
        textNumber = (TextView) headerView.findViewById(R.id.text_number);
        textSubName = (TextView) headerView.findViewById(R.id.text_artist_sub);
        imageCover = (ImageView) rootView.findViewById(R.id.image_cover);

        // The cover height is derived from the screen width, so the image keeps its proportion
        // across screen sizes.
        int screenWidth = DisplayUtils.getScreenWidth(getActivity());
        int imageHeight = DisplayUtils.getIndepMusicianImgHeight(screenWidth);
        ViewGroup.LayoutParams params = imageCover.getLayoutParams();
        params.height = imageHeight;
        imageCover.setLayoutParams(params);
        // A semi-transparent black filter darkens the cover beneath the header.
        imageCover.setColorFilter(Color.parseColor("#55000000"));
    }

    /**
     * Runs after each successful load and installs a fresh adapter each time; the tabs are then
     * rebuilt from that adapter.
     */
    private void initViewPager() {
        viewPager.setAdapter(new PagerAdapter(getChildFragmentManager()));
        viewPager.setOnPageChangeListener(pagerListener);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Serves two fixed pages: the info tab at position 0 and the past-issues tab at position 1,
     * with any other position falling back to the info tab. It also records which fragments are
     * currently instantiated so the page listener can reach them.
     */
    public class PagerAdapter extends FragmentPagerAdapter {

        final SparseArray<Fragment> registeredFragments = new SparseArray<>();

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            BasePageFragment fragment;

            switch (position) {
                case 0:
                    if (infoFragment == null) {
                        infoFragment = IndepMusicianInfoFragment
                                .newInstance();
                    }
                    fragment = infoFragment;
                    break;

                // The past-issues tab gets the column list when one was given, otherwise only the
                // type. It reports chosen columns back through reload.
                case 1:
                    if (columnList != null && columnList.size() > 0) {
                        pastListFragment = IndepMusicianPastFragment
                                .newInstance(columnList);
                    } else {
                        pastListFragment = IndepMusicianPastFragment
                                .newInstance(type);
                    }
                    pastListFragment.setListener(IndepMusicianFragment.this);
                    fragment = pastListFragment;
                    break;
                default:
                    if (infoFragment == null) {
                        infoFragment = IndepMusicianInfoFragment
                                .newInstance();
                    }
                    fragment = infoFragment;
                    break;
            }
            return fragment;
        }

        /**
         * Records the fragment for its position, whether it was newly created or restored by the
         * fragment manager.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container,
                    position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        /**
         * Removes the record, so getRegisteredFragment returns null for pages that are no longer
         * attached.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * Returns null for any position that is not currently instantiated.
         */
        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String string;
            switch (position) {
                case 0:
                    string = getString(R.string.musician_new);
                    break;
                case 1:
                    string = getString(R.string.musician_old);
                    break;
                default:
                    string = getString(R.string.musician_new);
                    break;
            }
            return string;
        }
    }

    /**
     * Tells each instantiated BasePageFragment whether its page is the one in view.
     */
    private final ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
            // An offset of zero means the pager rests exactly on position, so selection changes
            // only once scrolling settles. For example, resting on page 1 marks the past-issues
            // fragment selected and the info fragment unselected. Pages not yet instantiated are
            // skipped, because their registered entry is null.
            if (positionOffset == 0) {
                int size = viewPager.getAdapter().getCount();
                for (int i = 0; i < size; i++) {
                    Fragment fragment = ((PagerAdapter) viewPager.getAdapter())
                            .getRegisteredFragment(i);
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

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
        }
    };

    private Toolbar.OnMenuItemClickListener menuListener = new Toolbar.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_share:
                    shareIndepMusician();
                    break;
            }
            // Every item click is reported as handled, not only share.
            return true;
        }
    };


    /**
     * Fills the header from columnContent, which must be non-null here. The collapsed toolbar
     * shows the column title, and the issue id is formatted into a string resource. HttpURLUtil
     * makes the cover URL absolute before loading, and the same fallback image is used while
     * loading and on error.
     */
    private void updateView() {
        toolbarLayout.setTitle(columnContent.getTitle());
        textName.setText(columnContent.getArtist_name());
        textSubName.setText(columnContent.getArtist_sub());
        textNumber.setText(getString(R.string.indep_musician_number,
                columnContent.getIssue_id()));
        Glide.with(this).load(Uri.parse(HttpURLUtil.getFullURL(columnContent.getImg())))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.bg_column)
                .error(R.drawable.bg_column)
                .into(imageCover);
    }

    /**
     * Starts a load only when onAttach resolved an id; the views set up in initView already exist
     * at this point.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!TextUtils.isEmpty(column_id)) {
            loadColumnContent(column_id);
        }
    }

    /**
     * Clears the previous content so sharing stays off until the new result arrives. It then
     * builds the request, shows a cancellable wait dialog and queues the request under TAG. The
     * callbacks are ignored once the fragment is detached.
     */
    private void loadColumnContent(String column_id) {
        columnContent = null;
        this.column_id = column_id;
        // The request is created before the dialog so the dialog's cancel listener can cancel it.
        final Request<ColumnContent> request = RequestManager.getColumnContentTask(column_id,
                new OnHttpResultHandler<ColumnContent>() {
                    @Override
                    public void onSuccess(ColumnContent result) {
                        if (!isFragmentDetach()) {
                            onLoadSuccess(result);
                        }
                    }

                    @Override
                    public void onError(int code, String message) {

                        if (!isFragmentDetach()) {
                            onHttpError(code, message);
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Clearing the field after dismissing lets a later load show its own
                        // dialog.
                        if (!isFragmentDetach()) {
                            if (dlg != null && dlg.isShowing()) {
                                dlg.dismiss();
                                dlg = null;
                            }
                        }
                    }
                });
        dlg = ProgressDialog.show(getActivity(), null,
                getString(R.string.please_wait), false, true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (request != null) {
                            request.cancel();
                        }
                    }
                });
        addRequest(request, TAG);
    }

    /**
     * Stores the result even when it is null. A non-null result fills the header, rebuilds the
     * pager and, if the info tab already exists, pushes the content to it. A null result closes
     * the activity.
     */
    private void onLoadSuccess(ColumnContent columnContent) {

        this.columnContent = columnContent;
        if (columnContent != null) {
            updateView();
            initViewPager();
            if (infoFragment != null) {
                infoFragment.updateContent(columnContent);
            }
        } else {
            getActivity().finish();
            Toast.makeText(getActivity(), "column content null",
                    Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Does nothing until a column has loaded. Builds one share item: the title from the artist
     * name and subtitle, the column description as text, the cover as image and a page link built
     * from the column id, with silent mode on. After showing the share dialog it records an event
     * for this column through AddEventTask.
     */
    private void shareIndepMusician() {
        if (columnContent != null && !TextUtils.isEmpty(column_id)) {
            ShareSDK.initSDK(getActivity());
            OnekeyShare oks = new OnekeyShare();
            final String title = getString(R.string.share_indep_musician_title, columnContent.getArtist_name(), columnContent.getArtist_sub());
            final String url = String.format("http://m.musicsite.example/column/%s.html", column_id);
            final String imageUrl = HttpURLUtil.getBestTopImgFullURL(columnContent.getImg());
            oks.setTitle(title);
            oks.setText(columnContent.getColum_desc());
            oks.setImageUrl(imageUrl);
            oks.setUrl(url);
            oks.setSilent(true);
            oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
                @Override
                public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                    // For the SinaWeibo platform only, the text is replaced by a longer string
                    // that also carries the column title, issue id and link.
                    if (platform.getName().equals(SinaWeibo.NAME)) {
                        String text = getString(R.string.share_indep_musician_weibo,
                                columnContent.getArtist_name(), columnContent.getArtist_sub(),
                                columnContent.getTitle(), columnContent.getIssue_id(), url);
                        paramsToShare.setText(text);
                    }
                }
            });
            oks.show(getActivity());
            new AddEventTask(9, "3", column_id).execute();
        }
    }

    /**
     * Cancels every request still pending under TAG, so no load callback runs after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelRequest(TAG);
    }

    /**
     * Called by the past-issues tab to show another column; the header and pager are rebuilt once
     * that load succeeds.
     */
    @Override
    public void reload(String column_id) {
        this.column_id = column_id;
        loadColumnContent(column_id);
    }

}
