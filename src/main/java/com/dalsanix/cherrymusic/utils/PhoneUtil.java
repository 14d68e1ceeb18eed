package com.dalsanix.cherrymusic.utils;

import android.text.TextUtils;

//手机号码工具
public class PhoneUtil {

    /**
     * Hides the middle of a phone number for display: the first 3 and the last 4 digits stay,
     * everything between becomes '*', e.g. 13812345678 gives 138****5678. A number too short to
     * keep both ends is returned as it is.
     */
    public static String getEncryPhone(String number) {
        // With 7 characters or fewer there is no middle left to hide. Null and empty are returned
        // unchanged.
        if (TextUtils.isEmpty(number) || number.length() <= 7) {
            return number;
        }
        StringBuilder builder = new StringBuilder(number.substring(0, 3));
        // The number of stars is the length minus 7, so 11 digits give 4.
        for (int i = 3; i < number.length() - 4; i++) {
            builder.append('*');
        }
        builder.append(number.substring(number.length() - 4));
        return builder.toString();
    }
}
