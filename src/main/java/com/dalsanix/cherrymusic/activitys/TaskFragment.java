/*
 * Shows the server's task list in a pull-to-refresh list and lets the user act on each task.
 * Loading goes through startLoadTaskTask, whose callbacks fill the one shared taskArrayList that
 * TaskAdapter also reads, and then refresh the adapter. Tapping a finished task claims its reward
 * through getTaskBonus, which removes the task on success. Tapping an unfinished task jumps to
 * another page. Every request is tagged with TAG so that onDestroy can cancel it, and each
 * callback first checks isFragmentDetach before touching any views.
 */
package com.dalsanix.cherrymusic.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.listener.OnPetFragmentListener;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.ServerTask;
import com.dalsanix.cherrymusic.task.PetTask;
import com.dalsanix.cherrymusic.utils.DrawableUtil;
import com.dalsanix.cherrymusic.views.MultiSwipeRefreshLayout;

import java.util.ArrayList;

public class TaskFragment extends BaseChildFragment implements Button.OnClickListener, AdapterView.OnItemClickListener {

    private View rootView;
    private MultiSwipeRefreshLayout swipeRefreshSong;
    private TextView textContent;
    private ListView mListView;
    private Button btnEmptyView;
    private TaskAdapter mAdapter;
    /**
     * Stays null when the host activity does not implement OnPetFragmentListener, so every use is
     * null-checked.
     */
    private OnPetFragmentListener petListener;
    private ArrayList<ServerTask> taskArrayList;
    private static final String TAG = TaskFragment.class.getSimpleName();

    public static TaskFragment newInstance() {
        return new TaskFragment();
    }

    @Override
    String classNameString() {
        return "TaskFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host of the wrong type throws a ClassCastException here; it is printed and ignored
        // rather than crashing the attach.
        try {
            petListener = (OnPetFragmentListener) getActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, so the listeners and the refresh
        // colours are set up only once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_task_list, container, false);
            swipeRefreshSong = (MultiSwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
            mListView = (ListView) rootView.findViewById(android.R.id.list);
            btnEmptyView = (Button) rootView.findViewById(android.R.id.empty);
            textContent = (TextView) rootView.findViewById(R.id.text_content);
            mListView.setOnItemClickListener(this);
            rootView.findViewById(R.id.btn_back).setOnClickListener(this);
            int[] colors = DrawableUtil.getColorScheme(getActivity());
            swipeRefreshSong.setColorSchemeColors(colors[0], colors[1], colors[2], colors[3]);
            swipeRefreshSong.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    startLoadTaskTask();
                }
            });
            // Both the list and its empty-view button can start the swipe gesture, so pulling also
            // works while the list is empty.
            swipeRefreshSong.setSwipeableChildren(android.R.id.list, android.R.id.empty);
        }
        // A cached view may still be attached to its old container, and it must be removed from
        // there before it can be returned and added again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Because rootView is reused, the adapter already exists when the view is recreated, so
        // the list is created and loaded only on the first call.
        if (mAdapter == null && getActivity() != null) {
            taskArrayList = new ArrayList<>();
            mAdapter = new TaskAdapter(getActivity(), taskArrayList);
            mListView.setAdapter(mAdapter);
            mListView.setEmptyView(btnEmptyView);
            startLoadTaskTask();
        }
    }

    private void startLoadTaskTask() {
        // The empty-view button shows the loading text until onLoadSuccess or onLoadError replaces
        // it.
        swipeRefreshSong.setRefreshing(true);
        btnEmptyView.setText(R.string.list_loading);
        addRequest(RequestManager.getTaskList(new OnHttpResultHandler<ArrayList<ServerTask>>() {
            @Override
            public void onSuccess(ArrayList<ServerTask> result) {
                if (!isFragmentDetach()) {
                    onLoadSuccess(result);
                }
            }

            @Override
            public void onError(int code, String message) {
                if (!isFragmentDetach()) {
                    onLoadError(code, message);
                }
            }

            @Override
            public void onFinish() {
                // onFinish stops the spinner whether the request succeeded or failed.
                if (!isFragmentDetach()) {
                    swipeRefreshSong.setRefreshing(false);
                }
            }
        }), TAG);
    }

    private void onLoadSuccess(ArrayList<ServerTask> list) {
        // A null result is treated as a failure. The list is cleared and the empty button becomes
        // a retry button through onClick. The task count text is left unchanged.
        if (list == null) {
            taskArrayList.clear();
            mAdapter.notifyDataSetChanged();
            btnEmptyView.setText(R.string.list_null);
            btnEmptyView.setOnClickListener(TaskFragment.this);
        } else {
            taskArrayList.clear();
            taskArrayList.addAll(list);
            textContent.setText(getString(R.string.task_content, list.size()));
            btnEmptyView.setText(R.string.task_list_empty);
            mAdapter.notifyDataSetChanged();
            // An empty but valid list removes the retry action, so tapping the empty view does
            // nothing.
            if (list.size() == 0) {
                btnEmptyView.setOnClickListener(null);
            }
        }
    }

    private void onLoadError(int code, String message) {
        // The literal "NULL" is handled like a missing message and replaced with the generic
        // failure text, which is then formatted together with the code.
        if (TextUtils.isEmpty(message) || message.equals("NULL")) {
            message = getString(R.string.request_fail);
        }
        message = getString(R.string.http_fail, code, message);
        taskArrayList.clear();
        mAdapter.notifyDataSetChanged();
        btnEmptyView.setText(message);
        btnEmptyView.setOnClickListener(TaskFragment.this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                getFragmentManager().popBackStack();
                break;
            // This case is reached only while the empty button has this fragment as its listener,
            // which happens after a null result or an error.
            case android.R.id.empty:
                startLoadTaskTask();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelRequest(TAG);
        petListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tasks with a progress above 1.0 (for example 2.0) match neither branch, so tapping them
        // does nothing.
        ServerTask task = taskArrayList.get(position);
        // A progress of 1.0 means the task is done and its reward can be claimed
        if (task.getProgress() == 1.0) {
            getTaskBonus(task.getId(), getBonusText(task.getBonus()));
        } else if (task.getProgress() < 1.0) {
            jumpToPage(task.getJump());
        }
    }

    private void jumpToPage(int page) {
        // Pages 9 to 11 belong to the pet screen; any other page is opened through HomeActivity
        switch (page) {
            case 9:
                getFragmentManager().popBackStack();
                break;
            case 10:
                if (petListener != null) {
                    petListener.onDressUpBtnClicked();
                }
                break;
            case 11:
                if (petListener != null) {
                    petListener.onSoulmateClicked();
                }
                break;
            default:
                // The current activity is finished before HomeActivity is started with the page
                // number under the "jump_page" extra.
                getActivity().finish();
                startActivity(new Intent(getActivity(), HomeActivity.class).putExtra("jump_page", page));
                break;
        }
    }

    /**
     * The bonus is read as seconds and cut down to whole units by integer division. For example,
     * 45 gives the less-than-a-minute text, 5400 gives 1 plus the hour text, and 90000 gives 1
     * plus the day text.
     */
    private String getBonusText(int bonus) {
        String result;
        if (bonus < 60) {
            result = getString(R.string.less_then_one_minutes);
        } else if (bonus < 3600) {
            result = bonus / 60 + getString(R.string.minutes);
        } else if (bonus < 24 * 3600) {
            result = bonus / 3600 + getString(R.string.hour);
        } else {
            result = bonus / (24 * 3600) + getString(R.string.day);
        }
        return result;
    }

    private void getTaskBonus(final int task_id, final String bonus) {
        swipeRefreshSong.setRefreshing(true);
        // Item clicks stay off while the claim request runs, so the same reward cannot be claimed
        // twice. onFinish turns them back on.
        mListView.setOnItemClickListener(null);
        // The task id is sent as a decimal string.
        addRequest(RequestManager.taskBonus(task_id + "", new OnHttpResultHandler<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                if (!isFragmentDetach()) {
                    // A false result means the server turned down the claim, which is different
                    // from an HTTP error.
                    if (result) {
                        onTaskBonusSuccess(task_id, bonus);
                    } else {
                        onTaskBonusFail();
                    }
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
                if (!isFragmentDetach()) {
                    swipeRefreshSong.setRefreshing(false);
                    mListView.setOnItemClickListener(TaskFragment.this);
                }
            }
        }), TAG);
    }

    private void onTaskBonusSuccess(int task_id, String bonus) {
        Toast.makeText(getActivity(), getString(R.string.task_bonus_success, bonus), Toast.LENGTH_SHORT).show();
        int size = taskArrayList.size();
        // Only the first task with a matching id is removed. The loop breaks right away, so the
        // size it captured is never used after a removal.
        for (int i = 0; i < size; i++) {
            if (task_id == taskArrayList.get(i).getId()) {
                taskArrayList.remove(i);
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
        // The header count is read from the adapter after the removal, so it matches the rows that
        // remain.
        textContent.setText(getString(R.string.task_content, mAdapter.getCount()));
        new PetTask(getActivity()).run();
    }

    private void onTaskBonusFail() {
        Toast.makeText(getActivity(), R.string.task_bonus_fail, Toast.LENGTH_SHORT).show();
    }

    private class TaskAdapter extends BaseAdapter {
        /**
         * This is the same list object as the fragment's taskArrayList, so the fragment's changes
         * become visible after notifyDataSetChanged.
         */
        private final ArrayList<ServerTask> taskArrayList;
        private final LayoutInflater inflater;
        private final int ic_default_img;

        private TaskAdapter(Context context, ArrayList<ServerTask> taskArrayList) {
            this.taskArrayList = taskArrayList;
            this.inflater = LayoutInflater.from(context);
            this.ic_default_img = R.drawable.ic_cd;
        }

        @Override
        public int getCount() {
            return taskArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return taskArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row carries its ViewHolder in its tag, so findViewById runs only when a
            // row is first inflated.
            if (convertView != null && convertView.getTag() != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.layout_task_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            ServerTask task = taskArrayList.get(position);
            holder.textTitle.setText(task.getName());
            holder.textExpireat.setText(getString(R.string.task_expireat, task.getExpireat()));
            holder.textDesc.setText(task.getDesc());
            holder.textBonus.setText(getString(R.string.task_bonus, getBonusText(task.getBonus())));
            double progress = task.getProgress();
            int times = task.getTimes();
            // The done count is times × progress cut down to an int. For example, times 3 and
            // progress 0.5 give 1.5, which shows as "1/3".
            String taskProgress = (int) (times * progress) + "/" + times;
            holder.textTimes.setText(taskProgress);
            if (progress == 2.0) {
                holder.textGetReward.setVisibility(View.VISIBLE);
                holder.textGetReward.setText(R.string.task_bonus_get);
                holder.imageRight.setVisibility(View.GONE);
            } else if (progress == 1) {
                holder.textGetReward.setVisibility(View.VISIBLE);
                holder.textGetReward.setText(R.string.task_get_reward);
                holder.imageRight.setVisibility(View.GONE);
            } else {
                holder.textGetReward.setVisibility(View.GONE);
                holder.imageRight.setVisibility(View.VISIBLE);
            }
            holder.textGetReward.setVisibility(task.getProgress() == 1.0 ? View.VISIBLE : View.GONE);
            // Rows without an image get the default drawable directly, which also replaces any
            // image left on a recycled row. Glide shows the same drawable while loading and on
            // error.
            if (!TextUtils.isEmpty(task.getImg())) {
                Glide.with(TaskFragment.this).load(HttpURLUtil.getFullURL(task.getImg())).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(ic_default_img).error(ic_default_img).into(holder.image);
            } else {
                holder.image.setImageResource(ic_default_img);
            }
            return convertView;
        }

        /**
         * Caches the row's child views. It is created once for each inflated row and stored in
         * that row's tag.
         */
        private class ViewHolder {
            final TextView textTitle;
            final TextView textExpireat;
            final TextView textDesc;
            final TextView textBonus;
            final TextView textGetReward;
            final ImageView imageRight;
            final ImageView image;
            final TextView textTimes;

            public ViewHolder(View convertView) {
                image = (ImageView) convertView.findViewById(R.id.image);
                textTitle = (TextView) convertView.findViewById(R.id.text_name);
                textExpireat = (TextView) convertView.findViewById(R.id.text_expireat);
                textTimes = (TextView) convertView.findViewById(R.id.text_times);
                textDesc = (TextView) convertView.findViewById(R.id.text_desc);
                textBonus = (TextView) convertView.findViewById(R.id.text_bonus);
                textGetReward = (TextView) convertView.findViewById(R.id.text_get_reward);
                imageRight = (ImageView) convertView.findViewById(R.id.image_goto);
            }
        }
    }

    @Override
    public void onChildHide() {
    }

    @Override
    public void onChildShow() {
    }

}
