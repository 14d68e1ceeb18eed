/*
 * An in-memory Cursor over rows of strings, one list per row, indexed by column. fillWindow copies
 * the rows from a start position into currentDatas and records that start in currentPosition.
 * onMove then reads from that slice, offset by currentPosition, into oneLineData, which getString
 * and getInt read. Only string and int reads return data; the other typed getters return 0, and
 * isNull is always false.
 */
package com.dalsanix.cherrymusic.cursor;

import android.database.AbstractCursor;
import android.database.CursorWindow;

import java.util.ArrayList;

public class CustomCursor extends AbstractCursor {

    private int allDataCnt;
    private ArrayList<ArrayList<String>> allDatas;
    private ArrayList<ArrayList<String>> currentDatas;
    private int currentPosition;
    private String[] columnNames;
    private ArrayList<String> oneLineData;

    public CustomCursor(String[] columnNames, ArrayList<ArrayList<String>> allDatas) {
        this.columnNames = columnNames;
        this.allDatas = allDatas;
        this.allDataCnt = allDatas.size();
        // Until fillWindow runs, currentDatas holds every row and currentPosition is 0, so onMove
        // can index the slice directly by position.
        this.currentDatas = new ArrayList<ArrayList<String>>(allDatas);
    }

    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    @Override
    public String getString(int column) {
        // Before a successful move, or after moving out of range, this returns the literal text
        // "null" rather than null.
        return oneLineData == null ? "null" : oneLineData.get(column);
    }

    @Override
    public short getShort(int column) {
        return 0;
    }

    @Override
    public int getInt(int column) {

        String value = getString(column);
        if (value == null) {
            return 0;
        }
        try {
            // Text such as "42" yields 42 through the parsing branch below. Text that is not an
            // integer, such as "4.2" or "null", yields 0.
            return ((Number) (Object) value).intValue();
        } catch (ClassCastException e) {
            try {
                return Integer.valueOf(value.toString());
            } catch (NumberFormatException e1) {
                return 0;
            }
        }
    }

    @Override
    public long getLong(int column) {
        return 0;
    }

    @Override
    public float getFloat(int column) {
        return 0;
    }

    @Override
    public double getDouble(int column) {
        return 0;
    }

    @Override
    public boolean isNull(int column) {
        return false;
    }

    @Override
    public int getCount() {
        return allDataCnt;
    }

    @Override
    public void fillWindow(int position, CursorWindow window) {
        if (position < 0 || position >= this.allDataCnt) {
            return;
        }
        // Starting one row early keeps the previous row in the slice; for example, position 5 of
        // 10 copies rows 4 to 9 and sets currentPosition to 4.
        if (position > 0) {
            position--;
        }
        this.currentPosition = position;
        int currentShowCnt = this.allDataCnt - position;
        if (this.currentDatas == null) {
            this.currentDatas = new ArrayList<ArrayList<String>>();
        } else {
            this.currentDatas.clear();
        }
        for (int i = 0; i < currentShowCnt; i++) {
            this.currentDatas.add(this.allDatas.get(position + i));
        }
        super.fillWindow(position, window);
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        boolean result = false;
        if (newPosition < 0 || newPosition >= this.getCount()) {
            oneLineData = null;
            return result;
        }
        // A position inside the count but outside the slice, such as one before currentPosition,
        // fails the move and leaves oneLineData unchanged.
        int index = newPosition - this.currentPosition;
        if (index < 0 || index >= this.currentDatas.size()) {
            return result;
        }
        oneLineData = this.currentDatas.get(index);
        result = super.onMove(oldPosition, newPosition);
        return result;
    }

}
