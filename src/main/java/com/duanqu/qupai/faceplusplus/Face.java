/*
 * Holds one face: an integer id and the list of points found for it.
 */
package com.duanqu.qupai.faceplusplus;

import android.graphics.Point;

import java.util.ArrayList;

public class Face {
    public int id;
    public ArrayList<Point> allpoint = new ArrayList<>();
    
    public Face()
    {
        
    }
}
