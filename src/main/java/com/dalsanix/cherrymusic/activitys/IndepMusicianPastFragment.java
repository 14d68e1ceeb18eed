/*
 * Shows a column's past issues as a list of full-width cover images. The issues come from the
 * arguments, either as a ready list or as a type used to fetch them with
 * RequestManager.columnList. Either way they end up in columnList, which the adapter reads
 * directly, so the list updates by changing columnList and calling notifyDataSetChanged. A tap
 * passes the chosen issue's id, as text, to the RefreshListener set by the host; without a
 * listener, taps do nothing.
 */
package com.dalsanix.cherrymusic.activitys;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.BestColumn;
import com.dalsanix.cherrymusic.utils.DisplayUtils;

import java.util.ArrayList;

/**
 * Past-issues page of a column: the covers of its issues. A tap asks the listener to load that
 * issue. The issues come either as a list, or are loaded from the server by column type.
 */
public class IndepMusicianPastFragment extends BasePageFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = IndepMusicianPastFragment.class.getSimpleName();

    private static final String ARG_LIST = "column_list";
    private static final String ARG_TYPE = "type";

    public interface RefreshListener {
        void reload(String column_id);
    }

    private View rootView;
    private ListView mListView;
    private TextView textEmpty;
    private ColumnAdapter mAdapter;
    private ArrayList<BestColumn> columnList;
    private String type;
    /**
     * The listener is not kept in the arguments. After the system re-creates the fragment it is
     * null again until the host calls setListener.
     */
    private RefreshListener listener;

    /**
     * The two factories are alternatives: one stores only the list, the other only the type.
     * onCreate reads both keys and tolerates either being absent.
     */
    public static IndepMusicianPastFragment newInstance(ArrayList<BestColumn> columnList) {
        IndepMusicianPastFragment fragment = new IndepMusicianPastFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_LIST, columnList);
        fragment.setArguments(args);
        return fragment;
    }

    public static IndepMusicianPastFragment newInstance(String type) {
        IndepMusicianPastFragment fragment = new IndepMusicianPastFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(RefreshListener listener) {
        this.listener = listener;
    }

    @Override
    String classNameString() {
        return "IndepMusicianPastFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // columnList is always a non-null list owned by this fragment. The argument list's items
        // are copied into it, so the later clear and addAll never touch the bundle's list.
        columnList = new ArrayList<>();
        if (getArguments() != null) {
            ArrayList<BestColumn> list = getArguments().getParcelableArrayList(ARG_LIST);
            if (list != null) {
                columnList.addAll(list);
            }
            type = getArguments().getString(ARG_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept across view re-creation, so the list is set up and loaded only once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_indep_musician_past, container, false);
            mListView = (ListView) rootView.findViewById(android.R.id.list);
            textEmpty = (TextView) rootView.findViewById(android.R.id.empty);
            mAdapter = new ColumnAdapter(getActivity(), columnList);
            mListView.setAdapter(mAdapter);
            mListView.setEmptyView(textEmpty);
            mListView.setOnItemClickListener(this);
            // A given list is shown as it is; the server is asked only when there is just a type.
            if (columnList.size() == 0 && !TextUtils.isEmpty(type)) {
                loadColumnList();
            } else {
                textEmpty.setText(R.string.list_empty);
            }
        }
        // The cached view may still be attached to its previous container, and a view can have
        // only one parent, so it is detached before being returned.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void loadColumnList() {
        textEmpty.setText(R.string.list_loading);
        addRequest(RequestManager.columnList(type, new OnHttpResultHandler<ArrayList<BestColumn>>() {
            @Override
            public void onSuccess(ArrayList<BestColumn> result) {
                // The reply can arrive after the fragment has left its activity. Touching views or
                // calling getString then would fail, so the result is dropped.
                if (!isFragmentDetach()) {
                    // Clearing first makes the list mirror the reply exactly. A null result leaves
                    // the list empty, and the empty view then switches from the loading message to
                    // the empty one.
                    columnList.clear();
                    if (result != null) {
                        columnList.addAll(result);
                    }
                    mAdapter.notifyDataSetChanged();
                    textEmpty.setText(R.string.list_empty);
                }
            }

            @Override
            public void onError(int code, String message) {
                if (!isFragmentDetach()) {
                    // A missing message, or the literal "NULL", is replaced by the generic failure
                    // string before being formatted together with the code.
                    if (TextUtils.isEmpty(message) || message.equals("NULL")) {
                        message = getString(R.string.request_fail);
                    }
                    textEmpty.setText(getString(R.string.http_fail, code, message));
                }
            }

            @Override
            public void onFinish() {
            }
        }), TAG);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            // position indexes columnList directly, which matches because the list has no header
            // rows. The id is turned into text by concatenating it with "".
            listener.reload(columnList.get(position).getId() + "");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelRequest(TAG);
    }

    @Override
    public void onSelected() {
    }

    @Override
    public void onUnSelected() {
    }

    private static class ColumnAdapter extends BaseAdapter {
        private final Context context;
        private final LayoutInflater inflater;
        private final ArrayList<BestColumn> columns;
        private final int imageHeight;

        private ColumnAdapter(Context context, ArrayList<BestColumn> columns) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.columns = columns;
            // The cover height is computed once from the screen width and applied to every row, so
            // all covers share one size.
            this.imageHeight = DisplayUtils.getColumnCoverHeight(DisplayUtils.getScreenWidth(context));
        }

        @Override
        public int getCount() {
            return columns.size();
        }

        @Override
        public Object getItem(int position) {
            return columns.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.layout_image_view, parent, false);
                convertView.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, imageHeight));
            }
            ImageView image = (ImageView) convertView;
            String url = columns.get(position).getImg();
            // Rows are recycled, so the image is set on every call. A row with no URL gets the
            // default cover; otherwise it would keep the previous row's picture.
            if (!TextUtils.isEmpty(url)) {
                Glide.with(context).load(HttpURLUtil.getFullURL(url))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.bg_column)
                        .error(R.drawable.bg_column)
                        .into(image);
            } else {
                image.setImageResource(R.drawable.bg_column);
            }
            return convertView;
        }
    }
}
