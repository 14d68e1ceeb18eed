/*
 * Mutable container for several lists: a top list of BestTop entries, two columns that each pair
 * an image string with a BestColumn list, and a Selection list. There is no constructor, so every
 * field stays null until its setter is called.
 */
package com.dalsanix.cherrymusic.models;

import java.util.ArrayList;

public class BestList {
    /**
     * Entries in this list carry an ad_id, type, image and param each.
     */
    private ArrayList<BestTop> topList;

    /**
     * Image string that goes with columnList1; imgColumn2 and columnList2 form the second pair in
     * the same way.
     */
    private String imgColumn1;

    private ArrayList<BestColumn> columnList1;

    private String imgColumn2;

    private ArrayList<BestColumn> columnList2;

    /**
     * Stays null until setSelectionArrayList is called, so readers must allow for a null list.
     */
    private ArrayList<Selection> selectionArrayList;

    public ArrayList<BestTop> getTopList() {
        return topList;
    }

    /**
     * Stores the caller's list reference as is. Later changes the caller makes to that list also
     * show up here.
     */
    public void setTopList(ArrayList<BestTop> topList) {
        this.topList = topList;
    }

    public String getImgColumn1() {
        return imgColumn1;
    }

    public void setImgColumn1(String imgColumn1) {
        this.imgColumn1 = imgColumn1;
    }

    public String getImgColumn2() {
        return imgColumn2;
    }

    public void setImgColumn2(String imgColumn2) {
        this.imgColumn2 = imgColumn2;
    }

    public ArrayList<BestColumn> getColumnList1() {
        return columnList1;
    }

    public void setColumnList1(ArrayList<BestColumn> columnList1) {
        this.columnList1 = columnList1;
    }

    public ArrayList<BestColumn> getColumnList2() {
        return columnList2;
    }

    public void setColumnList2(ArrayList<BestColumn> columnList2) {
        this.columnList2 = columnList2;
    }

    public ArrayList<Selection> getSelectionArrayList() {
        return selectionArrayList;
    }

    public void setSelectionArrayList(ArrayList<Selection> selectionArrayList) {
        this.selectionArrayList = selectionArrayList;
    }
}
