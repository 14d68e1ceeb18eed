/*
 * Turns a string into the pinyin of its first character using pinyin4j, and leaves the string
 * unchanged when that character has no pinyin or the string is empty.
 */
package com.dalsanix.cherrymusic.utils;

import android.text.TextUtils;

import net.sourceforge.pinyin4j.PinyinHelper;

public class PinYin {
    public static String getPinYin(String resource) {
        if (!TextUtils.isEmpty(resource)) {
            char c = resource.charAt(0);
            if(c != (char)0 ) {
                String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(c);
                if (pinyinArray != null) {
                    if (!TextUtils.isEmpty(pinyinArray[0])) {
                        // The whole string is replaced by the first reading of its first character
                        // only, so the later characters are dropped.
                        resource = pinyinArray[0];
                    }
                }
            }
        }
        return resource;
    }
}
