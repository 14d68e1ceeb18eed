/*
 * Shows a paged, pull-to-refresh list of crossover posts in one of four modes: hot, new, one
 * user's posts, or one topic's posts. The mode is fixed by the static factories through the
 * argument bundle and read in onCreate. onViewCreated builds the list and adapter once and calls
 * startLoadData. For the logged-in user's own profile, LoadCacheTask first merges local drafts,
 * then the network request runs. Each response reaches radioHandler, then onRefreshComplete, which
 * appends items and advances the shared offset; reload, onActivityResult and publishFinish reset
 * it to 0 and clear the list. Like, favorite, share, edit and delete arrive as adapter callbacks,
 * show a cancelable progress dialog, then update the local DB and the list.
 */
package com.dalsanix.cherrymusic.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.adapters.CrossoverAdapter;
import com.dalsanix.cherrymusic.activitys.adapters.CrossoverListener;
import com.dalsanix.cherrymusic.activitys.adapters.ViewPagerAdapter;
import com.dalsanix.cherrymusic.crossover.CrossoverUtil;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.Crossover;
import com.dalsanix.cherrymusic.models.CrossoverResult;
import com.dalsanix.cherrymusic.models.CrossoverTopic;
import com.dalsanix.cherrymusic.models.CrossoverUser;
import com.dalsanix.cherrymusic.utils.DialogUtil;
import com.dalsanix.cherrymusic.utils.DisplayUtils;
import com.dalsanix.cherrymusic.utils.DrawableUtil;
import com.dalsanix.cherrymusic.utils.LogHelper;
import com.dalsanix.cherrymusic.utils.SettingUtil;
import com.dalsanix.cherrymusic.utils.ViewPagerUtil;
import com.dalsanix.cherrymusic.views.LoadMoreListView;
import com.dalsanix.cherrymusic.views.MultiSwipeRefreshLayout;
import com.dalsanix.cherrymusic.views.PagerPointerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as click listener for the empty/retry button, item listener for list rows, the adapter's
 * action callback and the list's load-more listener, so all of these route back into this one
 * object.
 */
public class CrossoverHomeFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, CrossoverListener, LoadMoreListView.ILoadMoreListView {

    /**
     * TYPE_HOT and TYPE_NEW are also passed unchanged to RequestManager.hotNew as the request
     * type, so their values must match what that request expects.
     */
    public static final int TYPE_HOT = 1; //热门
    public static final int TYPE_NEW = 2; //最新
    public static final int TYPE_USER = 3; //个人
    public static final int TYPE_TOPIC = 4; //特定的话题
    /**
     * Argument bundle keys written by newInstance and read back in onCreate.
     */
    private static final String PARAM_UID = "uid";
    private static final String PARAM_TYPE = "type";
    private static final String PARAM_TOPIC = "topic";

    private static final String TAG = CrossoverHomeFragment.class.getSimpleName();

    /**
     * Milliseconds the topic carousel waits after settling on a page before turning to the next
     * one.
     */
    private static final int DELAY_CHANGE_PAGE = 4000;
    private static final int MESSAGE_CHANGE_PAGER = 1;

    /**
     * Position the next server request starts from, equal to the number of items counted by
     * onRefreshComplete since the last reset; two pages of 20 make it 40.
     */
    private int offset = 0; //数据加载偏移
    private int type; //当前加载类型

    /**
     * Backing list shared with mAdapter, created once in onViewCreated and only changed in place,
     * so a notifyDataSetChanged call is enough for the adapter to see changes.
     */
    private ArrayList<Crossover> crossovers;

    /**
     * Inflated once and cached, so when the fragment's view is recreated the same hierarchy and
     * its loaded data are returned.
     */
    private MultiSwipeRefreshLayout rootView;
    private LoadMoreListView mListView;
    private View headerView;
    private ViewPager viewPager;
    private Button btnEmptyView;

    private String uid;
    private String topic;

    private CrossoverAdapter mAdapter;

    //话题轮播自动翻页
    private final Handler handler = new Handler(){
        // Turns the carousel one page forward and wraps at the end; with 3 pages at index 2, (2 +
        // 1) % 3 gives 0.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case MESSAGE_CHANGE_PAGER:
                    // A message can arrive before the header exists or when it has no pages; the
                    // count check also keeps the modulo away from zero.
                    if(viewPager != null && viewPager.getAdapter() != null && viewPager.getAdapter().getCount() > 0){
                        int index = viewPager.getCurrentItem();
                        index = (index + 1) % viewPager.getAdapter().getCount();
                        viewPager.setCurrentItem(index);
                    }
                    break;
            }
        }
    };

    //登录广播
    private final BroadcastReceiver loginBroadcastReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Login and token expiry are handled alike; both only refresh user state and do not
            // reload the list.
            if(action.equals("com.dalsanix.cherrymusic.ACTION_TOKEN_OUT_OF_DATE") || action.equals("com.dalsanix.cherrymusic.ACTION_LOGIN")){ //登录成功  / 退出登录
                // A user-mode fragment created without a uid takes the logged-in uid; an explicit
                // uid is never overwritten.
                if(type == TYPE_USER && TextUtils.isEmpty(uid)){
                    uid = SettingUtil.getUid(getApp());
                }

                if(mAdapter != null){
                    mAdapter.onUserChanged();
                }
            }
        }
    };

    //加载回调
    private OnHttpResultHandler<CrossoverResult> radioHandler = new OnHttpResultHandler<CrossoverResult>() {

        // Responses may arrive after the fragment has left its activity, so every callback first
        // checks isFragmentDetach before touching views.
        @Override
        public void onSuccess(CrossoverResult result) {
            if(!isFragmentDetach()){
                // isMore from the server decides whether the load-more footer stays enabled.
                onRefreshComplete(result.isMore(), result);
            }
        }

        @Override
        public void onError(int code, String message) {
            if(!isFragmentDetach()){
                onRequestError(code, message);
            }
        }

        // Stops both loading indicators, the list footer and the swipe spinner, after a request
        // ends.
        @Override
        public void onFinish() {
            if(!isFragmentDetach()){
                if(mListView != null){
                    mListView.onFinishLoading();
                }
                rootView.setRefreshing(false);
            }
        }
    };

    //设置加载的数据类型
    public static CrossoverHomeFragment newHotInstance(){
        return newInstance(TYPE_HOT, null, null);
    }

    public static CrossoverHomeFragment newNewInstance(){
        return newInstance(TYPE_NEW, null, null);
    }

    public static CrossoverHomeFragment newUserInstance(String uid){
        return newInstance(TYPE_USER, uid, null);
    }

    public static CrossoverHomeFragment newTopicInstance(String topic){
        return newInstance(TYPE_TOPIC, null, topic);
    }

    /**
     * Empty uid or topic strings are left out of the bundle, so onCreate reads them back as null.
     */
    private static CrossoverHomeFragment newInstance(int type, String uid, String topic){
        CrossoverHomeFragment fragment = new CrossoverHomeFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(PARAM_TYPE, type);
        if(!TextUtils.isEmpty(uid)){
            bundle.putString(PARAM_UID, uid);
        }
        if(!TextUtils.isEmpty(topic)){
            bundle.putString(PARAM_TOPIC, topic);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    String classNameString() {
        return "CrossoverHomeFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) { //读取参数
        super.onCreate(savedInstanceState);

        if(getArguments() != null){
            type = getArguments().getInt(PARAM_TYPE, TYPE_HOT);
            uid = getArguments().getString(PARAM_UID, null);
            topic = getArguments().getString(PARAM_TOPIC, null);
        }else {
            type = TYPE_HOT;
            uid = null;
            topic = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { //加载Fragment的视图布局
        // Only the first call inflates and wires the views; later calls reuse rootView.
        if(rootView == null){
            rootView = (MultiSwipeRefreshLayout) inflater.inflate(R.layout.fragment_co_home, container, false);
            mListView = (LoadMoreListView) rootView.findViewById(android.R.id.list);
            btnEmptyView = (Button) rootView.findViewById(android.R.id.empty);

            // Load-more starts enabled; onRefreshComplete later sets it from the server's more
            // flag.
            mListView.setPullLoadEnable(true);
            mListView.setLoadMoreListViewListener(this);
            mListView.setOnItemClickListener(this);
            int[] colors = DrawableUtil.getColorScheme(getActivity());
            // DrawableUtil.getColorScheme must return at least four colors, because indexes 0 to 3
            // are read.
            rootView.setColorSchemeColors(colors[0], colors[1], colors[2], colors[3]);
            rootView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    reload();
                }
            });
            // Lets the swipe gesture start from either the list or the empty button, whichever one
            // is visible.
            rootView.setSwipeableChildren(android.R.id.list, android.R.id.empty);
            // Registered once, together with the first inflation, and unregistered in onDestroy.
            registerLoginReceiver();
        }
        // A reused rootView may still be attached to the old container, and Android throws
        // IllegalStateException when a view with a parent is added again, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if(parent != null){
            parent.removeView(rootView);
        }
        return rootView;
    }

    //数据初始化,onCreateView完成后会调用
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // crossovers is null only on the first view creation; when the view is recreated, the kept
        // list is shown without loading again.
        if(crossovers == null){
            if(getActivity() != null){
                // The list must exist before the adapter is created, because the adapter is given
                // this same instance.
                crossovers = new ArrayList<>();
                mAdapter = new CrossoverAdapter(getActivity(), crossovers, this);
                mListView.setAdapter(mAdapter);
                mListView.setEmptyView(btnEmptyView);
                offset = 0;

                //开始加载数据
                startLoadData();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) { //fragment与activity相关联
        super.onAttach(activity);

        SimpleDateFormat dayFormat = new SimpleDateFormat("MM-dd", Locale.US);
        String date = dayFormat.format(new Date());
        String updateTime = SettingUtil.getCrossoverUpdateTime(getApp());

        if(!date.equals(updateTime)){
            SettingUtil.setCrossoverUpdateTime(getApp(), date);
            if(getParentFragment() instanceof DiscoverFragment){
                DiscoverFragment discoverFragment = (DiscoverFragment) getParentFragment();
                discoverFragment.updateImageNew();
            }
        }
    }

    @Override
    public void onDetach() { //当前Fragment已解除与Avtivity的关联
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(mAdapter != null){
            mAdapter.notifyDataSetChanged();
        }
    }

    private void registerLoginReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalsanix.cherrymusic.ACTION_LOGIN");
        filter.addAction("com.dalsanix.cherrymusic.ACTION_TOKEN_OUT_OF_DATE");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loginBroadcastReceiver, filter);
    }

    private void unregisterLoginReceiver(){
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginBroadcastReceiver);
    }

    //点击列表项打开详情
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads through the list's own adapter, which includes header rows, so position lines up;
        // a header row yields a null item and is ignored.
        Crossover crossover = (Crossover) mListView.getAdapter().getItem(position);
        if(crossover != null){
            // Version 1 posts open the video viewer; every other version opens the image viewer,
            // which also receives cache_id.
            if(crossover.getCross_version() == 1){ //视频
                Intent intent = new Intent(getActivity(), CrossoverShowVideoActivity.class);
                intent.putExtra("crossover", crossover);
                startActivity(intent);
            }else {
                Intent intent = new Intent(getActivity(), CrossoverShowActivity.class);
                intent.putExtra("crossover", crossover);
                intent.putExtra("cache_id", crossover.getCache_id());
                startActivity(intent);
            }
        }
    }

    private void startLoadData(){
        // On the first page of one's own profile, a logged-out user just sees the empty view,
        // while a logged-in user loads local drafts before the network.
        if(offset == 0 && isMyProfile()){ //如果是自己的个人页面,先加载本地缓存
            if(!getApp().isLogined()){
                mListView.setEmptyView(btnEmptyView);
            }else{
                new LoadCacheTask().execute();
            }
        }else {
            startLoadCrossoverTask();
        }
    }

    //开始加载数据
    private void startLoadCrossoverTask(){
        rootView.setRefreshing(true);

        // The mode picks the endpoint; TYPE_USER, or any value that is not hot, new or topic,
        // falls through to the per-user request.
        if(type == TYPE_HOT || type == TYPE_NEW){ //热门 / 最新  参数(偏移量，类型)
            addRequest(RequestManager.hotNew(offset,type, radioHandler), TAG);
        }else if(type == TYPE_TOPIC){ // 特定话题
            addRequest(RequestManager.topicList(offset, topic, radioHandler), TAG);
        }else { // 指定用户
            addRequest(RequestManager.userCross(getActivity(), uid, offset,  radioHandler), TAG);
        }
    }

    @Override
    public void onLoadMore() {
        startLoadCrossoverTask();
    }

    /**
     * True only when both the stored uid and this fragment's uid are non-empty and equal.
     */
    private boolean isMyProfile(){
        String myUid = SettingUtil.getUid(getApp());
        return !TextUtils.isEmpty(myUid) && !TextUtils.isEmpty(uid) && myUid.equals(uid);
    }

    private void onRequestError(int code, String message){
        // The literal string "NULL" is treated the same as a missing message and replaced by the
        // generic failure text.
        if(TextUtils.isEmpty(message) || message.equals("NULL")){
            message = getString(R.string.request_fail);
        }
        // http_fail is a format string filled with the numeric code and the message.
        String text = getString(R.string.http_fail, code, message);
        btnEmptyView.setText(text);
        // Clearing the list makes the empty button visible, and with this listener it works as a
        // retry button.
        btnEmptyView.setOnClickListener(this);

        crossovers.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the topic header only while offset is still 0, before it is advanced, so only the
     * first page's topics are shown. It then adds the page size to offset: from 0 with 20 items,
     * the next request starts at 20. A null result or list keeps load-more on and turns the empty
     * button into a retry.
     */
    private void onRefreshComplete(boolean more, CrossoverResult result){
        if(result != null && result.getCrossovers() != null){
            if(offset == 0 && result.getTopics() != null && result.getTopics().size() > 0){
                initHeader(result.getTopics());
            }
            ArrayList<Crossover> list = result.getCrossovers();
            offset += list.size();
            crossovers.addAll(list);
            mAdapter.notifyDataSetChanged();

            mListView.setPullLoadEnable(more);
            btnEmptyView.setText(R.string.crossover_list_empty);
            // When nothing was loaded, the empty button shows the empty-list text and is no longer
            // clickable; with items present, its listener is left as it was.
            if(crossovers.size() == 0){
                btnEmptyView.setOnClickListener(null);
            }
        }else {
            mListView.setPullLoadEnable(true);
            btnEmptyView.setText(R.string.list_null);
            btnEmptyView.setOnClickListener(this);
        }
    }

    private void initHeader(ArrayList<CrossoverTopic> topics){
        // Removes the previous header so that reloading from offset 0 does not stack a second
        // carousel on the list.
        if(headerView != null){
            mListView.removeHeaderView(headerView);
        }
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_co_topic_header, null);
        viewPager = (ViewPager) headerView.findViewById(R.id.view_pager);
        ViewPagerUtil.setViewPagerScrollSpeed(viewPager);

        int screenWidth = DisplayUtils.getScreenWidth(getActivity());
        int paddingBottom = DisplayUtils.dip2px(getActivity(), 4);
        // Header height is the cover height computed for the screen width plus 4dp of bottom
        // padding.
        int viewPagerHeight = DisplayUtils.getSelectionCoverHeight(screenWidth) + paddingBottom;

        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, viewPagerHeight);
        headerView.setLayoutParams(lp);

        ArrayList<View> views = new ArrayList<>();
        for(CrossoverTopic topic : topics){
            views.add(getTopicItemView(topic));
        }
        viewPager.setAdapter(new ViewPagerAdapter(views, null, null));
        final PagerPointerView pointerView = (PagerPointerView) headerView.findViewById(R.id.point_view);
        pointerView.setCount(topics.size());

        // A zero positionOffset means the pager has settled on a page, so the next automatic turn
        // is scheduled; any partial scroll cancels the pending turn, so manual dragging is not
        // interrupted.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if(positionOffset == 0){
                    changePager();
                }else {
                    handler.removeMessages(MESSAGE_CHANGE_PAGER);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the dot indicator in step with the selected page.
                pointerView.setIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mListView.addHeaderView(headerView);
    }

    private void changePager(){
        // Removing first leaves only one pending page-turn message, however often this runs.
        handler.removeMessages(MESSAGE_CHANGE_PAGER);
        handler.sendEmptyMessageDelayed(MESSAGE_CHANGE_PAGER, DELAY_CHANGE_PAGE);
    }

    private View getTopicItemView(final CrossoverTopic topic){
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_co_topic, null);
        ImageButton imageButton = (ImageButton) view.findViewById(R.id.image);
        // Remote images go through Glide with the same placeholder and error drawable; a topic
        // without an image shows that drawable directly.
        if(!TextUtils.isEmpty(topic.getImage())){
            Glide.with(this)
                    .load(Uri.parse(HttpURLUtil.getFullURL(topic.getImage())))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.bg_selection)
                    .error(R.drawable.bg_selection)
                    .into(imageButton);
        }else {
            imageButton.setImageResource(R.drawable.bg_selection);
        }

        TextView textView = (TextView) view.findViewById(R.id.text);
        // Topic titles are displayed wrapped in # marks.
        textView.setText("#" + topic.getTitle() + "#");

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The topic activity receives the topic key from getTopic, not the displayed
                // title.
                startActivity(new Intent(getActivity(), CrossoverTopicActivity.class).putExtra("topic", topic.getTopic()));
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterLoginReceiver();
        cancelRequest(TAG);
        if(mAdapter != null){
            mAdapter.destroy();
        }
        radioHandler = null;

    }

    @Override
    public void onClick(View v) {
        // The empty button reaches this method only after onRequestError or a null result has set
        // the listener, and then it runs reload.
        switch (v.getId()) {
            case R.id.btn_create:
                if(!getApp().isLogined()){
                    Toast.makeText(getActivity(), R.string.login_first, Toast.LENGTH_SHORT).show();
                }else {
                    startActivity(new Intent(getActivity(), CrossoverEditActivity.class));
                }
                break;
            case R.id.btn_more:
                startActivity(new Intent(getActivity(), COMoreActivity.class));
                break;
            case android.R.id.empty:
                reload();
                break;
        }
    }

    /**
     * Pull-to-refresh and the empty button restart from offset 0 and clear the shown items before
     * loading.
     */
    private void reload() {
        offset = 0;
        if(crossovers != null){
            crossovers.clear();
            mAdapter.notifyDataSetChanged();
        }
        btnEmptyView.setText(R.string.list_loading);
        startLoadData();
    }

    /**   快捷操作    **/
    private ProgressDialog dlg;

    @Override
    public void feelGood(final Crossover crossover) {
        if(crossover != null){
            if(!getApp().isLogined()){
                Toast.makeText(getActivity(), R.string.login_first, Toast.LENGTH_SHORT).show();
            }else {
                final boolean zan = !DB.get().isMyZanCrossover(crossover.getUid(), crossover.getCreate_time());
                final Request<Void> request = RequestManager.zanCross(crossover.getUid(), crossover.getCreate_time(), zan ? 1 : 0, new OnHttpResultHandler<Void>() {

                    @Override
                    public void onSuccess(Void result) {
                        if(!isFragmentDetach()){
                            onZanCompleate(crossover, zan);
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        if(!isFragmentDetach()){
                            onHttpError(code, message);
                        }
                    }

                    @Override
                    public void onFinish() {
                        if(!isFragmentDetach()){
                            if(dlg != null && dlg.isShowing()){
                                dlg.dismiss();
                            }
                        }
                    }
                });

                dlg = ProgressDialog.show(getActivity(), null, getString(R.string.please_wait), false, true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(request != null){
                            request.cancel();
                        }
                    }
                });

                addRequest(request, TAG);
            }
        }
    }

    /**
     * Mirrors a successful like toggle locally. An unlike removes the DB record, lowers the count
     * and removes the first user entry with the current uid; the break is required because the
     * loop would otherwise keep iterating a list it just changed. A like adds the record, raises
     * the count and puts the current user first.
     */
    private void onZanCompleate(Crossover crossover, boolean zan){
        ArrayList<CrossoverUser> users = crossover.getUsers();
        String uid = SettingUtil.getUid(getApp());

        if(!zan){
            DB.get().deleteZanCrossover(crossover.getUid(), crossover.getCreate_time());
            crossover.setZanCount(crossover.getZanCount() - 1);
            for(CrossoverUser user : users){
                if(user.getUid().equals(uid)){
                    users.remove(user);
                    break;
                }
            }
        }else{
            DB.get().addZanCrossover(crossover.getUid(), crossover.getCreate_time());
            String nick = SettingUtil.getPetName(getApp());
            crossover.setZanCount(crossover.getZanCount() + 1);
            users.add(0, new CrossoverUser(crossover.getUid(), crossover.getCreate_time(), uid, nick));
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void collect(final Crossover crossover) {
        if(crossover != null){
            if(!getApp().isLogined()){
                Toast.makeText(getActivity(), R.string.login_first, Toast.LENGTH_SHORT).show();
            }else {
                final boolean fav = !DB.get().isMyFavCrossover(crossover.getUid(), crossover.getCreate_time());
                final Request<Void> request = RequestManager.favCross(crossover.getUid(), crossover.getCreate_time(), fav ? 1 : 0, new OnHttpResultHandler<Void>() {

                    @Override
                    public void onSuccess(Void result) {
                        if(!isFragmentDetach()){
                            onFavCompleate(crossover, fav);
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        if(!isFragmentDetach()){
                            onHttpError(code, message);
                        }
                    }

                    @Override
                    public void onFinish() {
                        if(!isFragmentDetach()){
                            if(dlg != null && dlg.isShowing()){
                                dlg.dismiss();
                            }
                        }
                    }
                });

                dlg = ProgressDialog.show(getActivity(), null, getString(R.string.please_wait), false, true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(request != null){
                            request.cancel();
                        }
                    }
                });

                addRequest(request, TAG);
            }
        }
    }

    /**
     * Adding a favorite stores the whole post locally, while removing needs only the uid and
     * creation time.
     */
    private void onFavCompleate(Crossover crossover, boolean fav){
        if(fav){
            DB.get().addMyFavCrossover(crossover);
        }else {
            DB.get().deleteMyFavCrossover(crossover.getUid(), crossover.getCreate_time());
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void transfer(Crossover crossover) {
        if(crossover != null){
            CrossoverUtil.shareCrossover(getActivity(), crossover);
        }
    }

    @Override
    public void edit(Crossover crossover) {
        if(crossover != null){
            // Version 0 opens the image editor with request code 1 and version 1 the video editor
            // with request code 2; any other version does nothing. Both editors are started
            // through the parent fragment, using the same codes this fragment's onActivityResult
            // reloads on.
            if(crossover.getCross_version() == 0){ //图片
                getParentFragment().startActivityForResult(new Intent(getActivity(), CrossoverEditActivity.class).putExtra("cache_id", crossover.getCache_id()), 1);
            }else if(crossover.getCross_version() == 1){ //视频
                Intent intent = new Intent(getActivity(), CrossoverVideoEditActivity.class);
                intent.putExtra("cache_id", crossover.getCache_id());
                intent.putExtra("thumbPath", crossover.getCover());
                intent.putExtra("videoPath", crossover.getVideo());
                intent.putExtra("title", crossover.getTitle());
                getParentFragment().startActivityForResult(intent, 2);
            }
        }
    }

    @Override
    public void delete(final Crossover crossover) {
        if(crossover != null){
            // Asks for confirmation first; published posts are deleted on the server, and
            // unpublished drafts only from the local DB.
            DialogUtil.showDialog(getActivity(), getString(R.string.confirm_to_delete_crossover), new DialogUtil.DialogListener(){

                @Override
                public void onOK() {
                    if(crossover.isPublished()){
                        deletePublishedCO(crossover);
                    }else{
                        deleteCacheCO(crossover);
                    }
                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    /**
     * Uses the same request-then-cancelable-dialog pattern as feelGood; on success the local
     * favorite record is removed as well, so the post does not remain in favorites.
     */
    private void deletePublishedCO(final Crossover crossover){
        final Request<Void> request = RequestManager.deleteCrossover(crossover.getUid(), crossover.getCreate_time(), new OnHttpResultHandler<Void>() {
            @Override
            public void onSuccess(Void result) {
                if(!isFragmentDetach()){
                    onDeleteCOComplete(crossover);
                }
            }

            @Override
            public void onError(int code, String message) {
                if(!isFragmentDetach()){
                    onHttpError(code, message);
                }
            }

            @Override
            public void onFinish() {
                if(!isFragmentDetach()){
                    if(dlg != null && dlg.isShowing()){
                        dlg.dismiss();
                    }
                }
            }
        });

        dlg = ProgressDialog.show(getActivity(), null, getString(R.string.please_wait), false, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(request != null){
                    request.cancel();
                }
            }
        });

        addRequest(request, TAG);
    }

    private void onDeleteCOComplete(Crossover crossover){
        DB.get().deleteMyFavCrossover(crossover.getUid(), crossover.getCreate_time());
        removeCOFromList(crossover);
    }

    private void deleteCacheCO(Crossover crossover){
        // Video drafts (version 1) are kept in their own table.
        if(crossover.getCross_version() == 1){
            DB.get().deleteCrossoverVideoCache(crossover.getCache_id());
        }else {
            DB.get().deleteCrossoverCache(crossover.getCache_id());
        }
        Toast.makeText(getActivity(), R.string.delete_success, Toast.LENGTH_SHORT).show();
        removeCOFromList(crossover);
    }

    /**
     * Removes at most one item; the break also stops the loop before the cached size runs past the
     * shortened list.
     */
    private void removeCOFromList(Crossover crossover){
        for(int i=0, size = crossovers.size(); i<size; i++){
            Crossover over = crossovers.get(i);
            // Items are matched by author uid plus creation time, and only the first match is
            // removed.
            // Video drafts have no uid.
            if(TextUtils.equals(over.getUid(), crossover.getUid()) && over.getCreate_time() == crossover.getCreate_time()){
                crossovers.remove(i);
                if(mAdapter != null){
                    mAdapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    //编辑页面返回后重新加载
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LogHelper.trace("result " + resultCode);
        if(resultCode == Activity.RESULT_OK){
            switch (requestCode) {
                case 1:
                case 2:
                    offset = 0;
                    crossovers.clear();
                    mAdapter.notifyDataSetChanged();
                    startLoadData();
                    break;
            }
        }
    }

    /**
     * Reloads from offset 0 after publishing; onViewCreated must already have set up crossovers
     * and mAdapter before this is called.
     */
    public void publishFinish(){
        offset = 0;
        crossovers.clear();
        mAdapter.notifyDataSetChanged();
        startLoadData();
    }

    /**
     * Reads image drafts and video drafts off the main thread, merges them and sorts them by
     * Crossover's natural ordering.
     */
    private class LoadCacheTask extends AsyncTask<Void, Void, ArrayList<Crossover>>{

        @Override
        protected ArrayList<Crossover> doInBackground(Void... params) {
            ArrayList<Crossover> list = new ArrayList<>();
            list.clear();
            list.addAll(DB.get().getCacheCOList(getActivity()));
            list.addAll(DB.get().queryCrossoverVideoCache());
            Collections.sort(list);
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<Crossover> crossovers) {
            super.onPostExecute(crossovers);
            // With a network connection, the drafts are put in the list directly without advancing
            // offset, so server paging still starts at 0 and its pages follow the drafts. Offline,
            // the drafts pass through onRefreshComplete with more set to false, which disables
            // load-more and advances offset by the draft count.
            if(!isFragmentDetach()){
                if(getApp().checkNetWorkEnable()){
                    if(crossovers != null && crossovers.size() > 0){
                        CrossoverHomeFragment.this.crossovers.addAll(crossovers);
                    }
                    startLoadCrossoverTask();
                }else {
                    onRefreshComplete(false, new CrossoverResult(crossovers, null, false));
                    rootView.setRefreshing(false);
                }
            }
        }
    }
}
