/*
 * Shows lyrics as a scrolling list that highlights the current line and keeps it near the upper
 * middle as playback time advances, and lets the user pick lines in a select mode. loadFile runs
 * LoadLrcFileTask on a new thread and posts its result through the handler to the UI thread, where
 * a generation counter drops results from any load that a later call replaced. The adapter then
 * holds the time list and a SparseArray of lines keyed by time. updateCurrentTime maps a time to a
 * row and scrolls there unless mScrolled is set; touch handling sets that flag on a finger down
 * and clears it after a short move, a cancel, or three seconds after a drag. In select mode, time
 * updates stop and item clicks toggle lines up to maxSelectCount, which getSelectedList joins in
 * time order.
 */
package com.dalsanix.cherrymusic.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.lrc.LoadLrcFileTask;
import com.dalsanix.cherrymusic.lrc.LrcItem;
import com.dalsanix.cherrymusic.utils.DisplayUtils;
import com.dalsanix.cherrymusic.utils.StopListFling;

import java.util.ArrayList;

public class LrcView extends ListView {

    /**
     * Padding in dp; init converts it to pixels with DisplayUtils.dip2px before storing it in the
     * option object.
     */
    private static final int DEFAULT_LINE_PADDING = 12;
    /**
     * ARGB defaults used when the layout gives no LrcView color attributes; the high byte is
     * alpha, so of these only the current-line color is fully opaque.
     */
    private static final int DEFAULT_COLOR_CURRENT_LINE = 0xffffffff;
    private static final int DEFAULT_COLOR_PRE_LINE = 0xAABCBCBC;
    private static final int DEFAULT_COLOR_OTHER_LINE = 0x88636363;

    /**
     * 滚动完毕的通知延迟
     */
    private static final int DELAY = 3000;
    /**
     * 滚动完毕的message
     */
    private static final int MESSAGE_RESET_SCROLLED = 0;
    private View.OnClickListener mTopClickListener;
    private LrcAdapter lrcAdapter;
    private Handler handler;
    /**
     * 是否被滚过
     */
    private boolean mScrolled = false;
    /**
     * 上一次的index
     */
    private int lastIndex = 0;
    /**
     * 歌词列表的顶部
     */
    private View headerView;
    /**
     * 歌词列表的脚部
     */
    private View footView;
    private Context context;
    /**
     * 获取焦点时，滑动歌词时，屏幕点击位置的Y
     */
    private int downY = -1;
    /**
     * 获取焦点时，滑动歌词时，屏幕点击的时间
     */
    private long downTime = -1;
    /**
     * 歌词是否已经读取完毕
     */
    private boolean bLrcLoaded = false;
    /**
     * 当前读取任务的序号，只在UI线程读写
     */
    private int loadGeneration = 0;
    /**
     * view的高度一半
     */
    private int halfViewHeight = -1;
    /**
     * Largest visible-row span that jumpToCurrentLine has seen since the last size change;
     * onSizeChanged sets it back to 0.
     */
    private int visCount = 0;
    private LrcViewOption lrcViewOption = new LrcViewOption();
    private static final int MODE_NOMAL = 0;
    private static final int MODE_SELECT = 1;
    private int mode = MODE_NOMAL;
    /**
     * Kept in step with item.bSelected by itemClickListener, and checked against maxSelectCount
     * before a new line may be marked.
     */
    private int selectCount = 0;
    private int maxSelectCount = 6;
    private LrcClickListener clickListener;
    private TextView mTopLeftTv;
    private TextView mTopTv;
    /**
     * Registered on the list only while select mode is on, by setSelectMode.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (!isSelectMode()) {
                return;
            }
            if (position < 0) {
                return;
            }

            // parent.getAdapter() is the list's header-wrapping adapter, so position counts the
            // header row; for the header and footer, which were added without data, getItem
            // returns null and the next check skips them.
            LrcItem item = (LrcItem) parent.getAdapter().getItem(position);
            if (item == null || TextUtils.isEmpty(item.text)) {
                return;
            }

            // A new pick is refused with a toast once maxSelectCount lines are marked, while
            // deselecting is always allowed. With the default 6, a seventh pick shows the message
            // and changes nothing.
            if (!item.bSelected && selectCount >= maxSelectCount) {
                String text = getContext().getString(R.string.lrc_select_max_count, maxSelectCount);
                Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
                return;
            }

            if (item.bSelected) {
                selectCount--;
            } else {
                selectCount++;
            }
            item.bSelected = !item.bSelected;
            // Redraws the rows so getView updates the dot, bold text and color for the toggled
            // line.
            lrcAdapter.notifyDataSetChanged();
        }
    };

    public LrcView(Context context) {
        super(context);
        this.context = context;
        init(null, 0);
    }

    /**
     * The header text view exists from construction, because every constructor runs init.
     */
    public void setTopClickListener(View.OnClickListener topClickListener) {
        mTopClickListener = topClickListener;
        mTopTv.setOnClickListener(mTopClickListener);
    }

    /**
     * Null or empty text leaves the header unchanged; otherwise the text goes to the underlined
     * header view and the left label, which init set to INVISIBLE, is shown.
     */
    public void setCrFromText(String crFromText) {
        if (!TextUtils.isEmpty(crFromText)) {
            mTopTv.setText(crFromText);
            mTopLeftTv.setVisibility(View.VISIBLE);
        }
    }

    public LrcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(attrs, 0);
    }

    public LrcView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init(attrs, defStyle);
    }

    /**
     * 初始化
     *
     * @param attrs
     * @param defStyle
     */
    private void init(AttributeSet attrs, int defStyle) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.LrcView, defStyle, 0);
        lrcViewOption.setColorCurrentLine(a.getColor(0,
                DEFAULT_COLOR_CURRENT_LINE));
        lrcViewOption.setColorPreLine(a.getColor(1,
                DEFAULT_COLOR_PRE_LINE));
        lrcViewOption.setColorOtherLine(a.getColor(2,
                DEFAULT_COLOR_OTHER_LINE));
        lrcViewOption.setLinePadding(DisplayUtils.dip2px(context, DEFAULT_LINE_PADDING));
        // The attribute array is recycled once all three colors have been copied into
        // lrcViewOption.
        a.recycle();
        // The handler belongs to the thread that builds the view, normally the UI thread.
        // loadFile relies on this to move adapter updates off the loader thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MESSAGE_RESET_SCROLLED:
                        // Ends the scroll hold so that the next updateCurrentTime call may scroll
                        // the list back to the current line.
                        mScrolled = false;
                        break;
                    default:
                        break;
                }
            }
        };
        headerView = LayoutInflater.from(getContext()).inflate(R.layout.layout_lrc_top, null);
        mTopTv = (TextView) headerView.findViewById(R.id.top_tv);
        // Paint.setFlags replaces the whole flag set, so anti-aliasing has to be switched back on
        // in the next line.
        mTopTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mTopTv.getPaint().setAntiAlias(true);
        mTopTv.setTextColor(lrcViewOption.getColorOtherLine());

        mTopLeftTv = (TextView) headerView.findViewById(R.id.top_tv_left);
        mTopLeftTv.setTextColor(lrcViewOption.getColorOtherLine());
        mTopLeftTv.setVisibility(View.INVISIBLE);
        addHeaderView(headerView);
        // The footer starts at zero size; onSizeChanged sets its height to half the view so that
        // the last lyric lines can scroll up toward the middle.
        footView = new View(getContext());
        footView.setLayoutParams(new AbsListView.LayoutParams(0, 0));
        addFooterView(footView);
        // mode still holds MODE_NOMAL here, so the adapter starts outside select mode.
        lrcAdapter = new LrcAdapter(context, isSelectMode(), lrcViewOption);
        setAdapter(lrcAdapter);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        halfViewHeight = h / 2;
        visCount = 0;
        ViewGroup.LayoutParams headLP = footView.getLayoutParams();
        headLP.height = halfViewHeight;

        footView.setLayoutParams(headLP);
        if (lrcAdapter != null) {
            lrcAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 设置歌词文件，从本地读取
     *
     * @param path
     */
    public void loadFile(String path, String transPath) {
        StopListFling.stop(this);
        // Until a posted result or error arrives, updateCurrentTime returns early.
        bLrcLoaded = false;
        final int generation = ++loadGeneration;
        new Thread(new LoadLrcFileTask(path, transPath, new LoadLrcFileTask.TaskListener() {
            @Override
            public void onTaskDone(final ArrayList<Integer> lrcTimeList, final SparseArray<LrcItem> lrcMap) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (generation == loadGeneration) {
                            onLrcTaskDone(lrcTimeList, lrcMap);
                        }
                    }
                });
            }

            @Override
            public void onException(final String message) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (generation == loadGeneration) {
                            onLrcException(message);
                        }
                    }
                });
            }
        })).start();
    }

    public void setClickListener(LrcClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Passing nulls makes updateList clear the adapter's current list and map in place instead of
     * replacing them.
     */
    public void clearAdapter() {
        StopListFling.stop(this);
        if (lrcAdapter != null) {
            lrcAdapter.updateList(null, null);
        }
    }

    /**
     * Returns null outside select mode. Lines are walked in time-list order, so the output follows
     * the song and not the order of picking; each selected line gets a newline and the last one is
     * cut. With 'a' and 'c' selected the result is 'a\nc', and with none selected it is the empty
     * string.
     */
    public String getSelectedList() {
        String s = null;
        if (lrcAdapter != null && isSelectMode()) {
            StringBuilder buf = new StringBuilder();
            ArrayList<Integer> lrcTimeList = lrcAdapter.getLrcTimeList();
            SparseArray<LrcItem> lrcMap = lrcAdapter.getLrcMap();
            int m;
            // Each unboxed time is the key that finds its line in lrcMap.
            for (int i : lrcTimeList) {
                m = i;
                LrcItem item = lrcMap.get(m);
                if (item == null || !item.bSelected) {
                    continue;
                }
                buf.append(item.text).append("\n");
            }
            s = buf.toString();
            if (!TextUtils.isEmpty(s)) {
                s = s.substring(0, s.lastIndexOf("\n"));
            }
        }
        return s;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent ev) {
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (!isSelectMode()) {
                    downY = (int) ev.getY();
                    downTime = System.currentTimeMillis();
                    // A new touch cancels a pending reset, so a finger that lands within three
                    // seconds of a drag keeps the hold.
                    handler.removeMessages(MESSAGE_RESET_SCROLLED);
                    mScrolled = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!isSelectMode()) {
                    int upY = (int) ev.getY();
                    // More than 50 px of vertical travel counts as a drag, and the hold then lasts
                    // DELAY ms past the release before the handler clears it.
                    if (Math.abs(downY - upY) > 50) {
                        handler.sendEmptyMessageDelayed(MESSAGE_RESET_SCROLLED, DELAY);
                    } else {
                        //判断是否为click事件
                        long upTime = System.currentTimeMillis();
                        // A short move released within 200 ms counts as a tap and goes to
                        // clickListener; a slower press with little travel clears the hold without
                        // a click.
                        if ((upTime - downTime) < 200) {
                            if (clickListener != null) {
                                clickListener.onClick();
                            }
                        }
                        mScrolled = false;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel clears the hold in either mode, since no up event will follow.
                mScrolled = false;
                break;
            default:
                break;

        }
        return super.onTouchEvent(ev);
    }

    /**
     * Lines already marked stay marked if the limit drops below selectCount; only new picks are
     * refused.
     */
    public void setMaxSelectCount(int maxSelectCount) {
        this.maxSelectCount = maxSelectCount;
    }

    /**
     * 更新当前的时间点
     *
     * @param newCurrentTime
     */
    public void updateCurrentTime(int newCurrentTime) {
        if (isSelectMode()) {
            return;
        }
        if (!bLrcLoaded || lrcAdapter == null || lrcAdapter.getCount() <= getHeaderViewsCount()) {
            return;
        }
        // Time 0 goes straight to the first row through jumpToCurrentLine and returns without
        // changing currentIndex.
        if (newCurrentTime == 0 && lrcAdapter.getCount() - getHeaderViewsCount() > 0) {
            jumpToCurrentLine(0);
            return;
        }
        // The loop finds the last line whose time is not after newCurrentTime, assuming the time
        // list is ascending. For times [0, 5000, 9000] and 7000, it stops at 9000 and picks index
        // 1. A time before the first entry gives 0. A time past every entry leaves -1, and the
        // last line is picked.
        int index = -1;
        ArrayList<Integer> lrcTimeList = lrcAdapter.getLrcTimeList();
        int m;
        int size = lrcTimeList.size();
        for (int i = 0; i < size; i++) {
            m = lrcTimeList.get(i);
            // A negative time met before the loop stops ends the whole update, leaving the
            // highlight and scroll as they were.
            if (m < 0) {
                //有可能读取歌词出错，返回负数
                return;
            }
            if (m == newCurrentTime) {
                index = i;
                break;
            }
            if (m <= newCurrentTime) {
                continue;
            }
            index = i - 1;
            if (index < 0) {
                index = 0;
            }
            break;
        }
        if (index < 0) {
            index = size - 1;
        }
        // The highlight changes, and the rows redraw, only when the index differs from the
        // adapter's current one.
        if (index != lrcAdapter.getCurrentIndex() && index < lrcAdapter.getCount()) {
            lastIndex = index;
            lrcAdapter.setCurrentIndex(index);
            lrcAdapter.notifyDataSetChanged();
        }
        // Scrolls even when the index is unchanged, so after a hold ends the list goes back to the
        // current line. On API 11 and later the position lands halfViewHeight / 2 from the top, a
        // quarter of the view height.
        if (!mScrolled && index < lrcAdapter.getCount()) {
            if (Build.VERSION.SDK_INT >= 11) {
                try {
                    smoothScrollToPositionFromTop(index, halfViewHeight / 2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                jumpToCurrentLine(index);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Android版本小于11时的跳转
     *
     * @param index
     */
    private void jumpToCurrentLine(int index) {
        int first = this.getFirstVisiblePosition();
        int last = this.getLastVisiblePosition();
        int visCount2 = last - first;
        visCount = Math.max(visCount, visCount2);
        int position;
        if (index < first) {
            position = index - (visCount / 2);
        } else {
            position = index + (visCount / 2);
        }
        if (position > getCount()) {
            position = getCount();
        }
        try {
            smoothScrollToPosition(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on the UI thread through the handler, as the adapter must only change there. Only the
     * most recent load reaches this method.
     */
    private void onLrcTaskDone(final ArrayList<Integer> lrcTimeList, final SparseArray<LrcItem> lrcMap) {
        bLrcLoaded = true;
        lrcAdapter.updateList(lrcTimeList, lrcMap);
    }

    /**
     * A failed load still counts as finished, and the adapter keeps whatever rows it held before.
     */
    private void onLrcException(String message) {
        bLrcLoaded = true;
    }

    /**
     * Drops any pending scroll-reset message and any adapter update still queued by loadFile.
     */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }

    public void setLrcViewOption(LrcViewOption lrcViewOption) {
        this.lrcViewOption = lrcViewOption;
    }

    public boolean isSelectMode() {
        return this.mode == MODE_SELECT;
    }

    /**
     * Item clicks are handled only in select mode. The adapter's flag is switched as well and the
     * rows redrawn, so the selection dots show or hide at once.
     */
    public void setSelectMode(boolean value) {
        this.mode = value ? MODE_SELECT : MODE_NOMAL;
        if (value) {
            setOnItemClickListener(itemClickListener);
        } else {
            setOnItemClickListener(null);
        }
        if (lrcAdapter != null) {
            lrcAdapter.setSelectMode(value);
            lrcAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rows are the entries of lrcTimeList in order, and each row's LrcItem is found in lrcMap
     * under that time, so every listed time needs a map entry for getItem and getView.
     * currentIndex is a row index, and -1 means no row is highlighted.
     */
    private static class LrcAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final LrcViewOption lrcViewOption;
        private boolean isSelectMode;
        private int currentIndex = -1;
        private ArrayList<Integer> lrcTimeList = new ArrayList<>();
        private SparseArray<LrcItem> lrcMap = new SparseArray<>();

        public LrcAdapter(Context context, boolean isSelectMode, LrcViewOption lrcViewOption) {
            inflater = LayoutInflater.from(context);
            this.lrcViewOption = lrcViewOption;
            this.isSelectMode = isSelectMode;
        }

        @Override
        public int getCount() {
            return lrcTimeList.size();
        }

        @Override
        public Object getItem(int position) {
            return lrcMap.get(lrcTimeList.get(position));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private boolean isSelectMode() {
            return isSelectMode;
        }

        private void setSelectMode(boolean selectMode) {
            isSelectMode = selectMode;
        }

        public ArrayList<Integer> getLrcTimeList() {
            return lrcTimeList;
        }

        public void setLrcTimeList(ArrayList<Integer> lrcTimeList) {
            this.lrcTimeList = lrcTimeList;
        }

        public SparseArray<LrcItem> getLrcMap() {
            return lrcMap;
        }

        public void setLrcMap(SparseArray<LrcItem> lrcMap) {
            this.lrcMap = lrcMap;
        }

        /**
         * A non-null argument replaces the field by reference, so later changes the caller makes
         * to that collection show in the adapter; null clears the collection the adapter holds
         * now.
         */
        public void updateList(ArrayList<Integer> lrcTimeList, SparseArray<LrcItem> lrcMap) {
            if (lrcTimeList == null) {
                this.lrcTimeList.clear();
            } else {
                this.lrcTimeList = lrcTimeList;
            }
            if (lrcMap == null) {
                this.lrcMap.clear();
            } else {
                this.lrcMap = lrcMap;
            }
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            ViewHolder holder;
            // A recycled view without a ViewHolder tag is inflated again rather than reused.
            if (convertView == null || convertView.getTag() == null) {
                convertView = inflater.inflate(R.layout.layout_lrc_item, parent, false);

                holder = new ViewHolder(convertView);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            LrcItem item = lrcMap.get(lrcTimeList.get(position));
            String text = item.text;

            holder.textView.setText(text);
            // In select mode a non-empty line gets a dot and is bold and bright when selected,
            // while an empty line gets no dot; otherwise only the row at currentIndex is bold and
            // takes the current-line color.
            if (isSelectMode()) {
                if (TextUtils.isEmpty(item.text)) {
                    holder.pointView.setVisibility(View.GONE);
                } else {
                    holder.pointView.setVisibility(View.VISIBLE);
                    holder.pointView.setbSelected(item.bSelected);
                    holder.textView.getPaint().setFakeBoldText(item.bSelected);
                    if (item.bSelected) {
                        holder.textView.setTextColor(lrcViewOption.getColorCurrentLine());
                    } else {
                        holder.textView.setTextColor(lrcViewOption.getColorOtherLine());
                    }
                }
            } else {
                holder.pointView.setVisibility(View.GONE);
                holder.textView.getPaint().setFakeBoldText(position == currentIndex);
                if (position == currentIndex) {
                    holder.textView.setTextColor(lrcViewOption.getColorCurrentLine());
                } else {
                    holder.textView.setTextColor(lrcViewOption.getColorOtherLine());
                }
            }
            return convertView;
        }

        public int getCurrentIndex() {
            return currentIndex;
        }

        public void setCurrentIndex(int currentIndex) {
            this.currentIndex = currentIndex;
        }

        /**
         * Holds the two child views, so getView looks them up only when a row is first inflated.
         */
        private class ViewHolder {
            final TextView textView;
            final SelectPointView pointView;

            public ViewHolder(@NonNull View convertView) {
                textView = (TextView) convertView.findViewById(R.id.text);
                pointView = (SelectPointView) convertView.findViewById(R.id.point);
            }
        }
    }

    /**
     * Holds colors and padding; init fills the instance from layout attributes, and the adapter
     * keeps the instance it was built with and reads the current and other line colors from it.
     */
    public static class LrcViewOption {
        private int linePadding = DEFAULT_LINE_PADDING;
        private int colorCurrentLine = DEFAULT_COLOR_CURRENT_LINE;
        private int colorOtherLine = DEFAULT_COLOR_OTHER_LINE;
        private int colorPreLine = DEFAULT_COLOR_PRE_LINE;


        public void setLinePadding(int linePadding) {
            this.linePadding = linePadding;
        }

        public int getColorCurrentLine() {
            return colorCurrentLine;
        }

        public void setColorCurrentLine(int colorCurrentLine) {
            this.colorCurrentLine = colorCurrentLine;
        }

        public int getColorOtherLine() {
            return colorOtherLine;
        }

        public void setColorOtherLine(int colorOtherLine) {
            this.colorOtherLine = colorOtherLine;
        }

        public void setColorPreLine(int colorPreLine) {
            this.colorPreLine = colorPreLine;
        }
    }

    /**
     * Called for a quick tap with little movement on the lyrics outside select mode, as
     * onTouchEvent detects it.
     */
    public interface LrcClickListener {
        void onClick();
    }
}
