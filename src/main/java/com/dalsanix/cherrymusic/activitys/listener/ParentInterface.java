/*
 * Single callback for replacing the displayed fragment with another.
 */
package com.dalsanix.cherrymusic.activitys.listener;

import android.support.v4.app.Fragment;

/**
 * 父类使用的通用的接口
 */
public interface ParentInterface {
    public void replaceFragment(Fragment fragment);
}
