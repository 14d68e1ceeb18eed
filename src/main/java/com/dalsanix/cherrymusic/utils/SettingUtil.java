/*
 * Reads and writes persistent settings as typed key-value pairs, grouped into named stores
 * ("user", "pet", "player", "theme", "counter", "soulmate", "friend", "web", "crossover"). Each
 * method builds a new Setting for the given context and store name and makes a single get or set
 * call, so this class keeps no state between calls. Each getter passes its own default, which
 * comes back when the key has no value. The defaults differ by key (null, an empty string, -1, 0,
 * false or true), so a caller can tell an unset key from a stored one only where the default is
 * not a value that is also stored.
 */
package com.dalsanix.cherrymusic.utils;

import android.content.Context;

//用于管理各类设置项目的公用类,保存和读取各类设置值
public class SettingUtil {

    //登录后返回的验证
    public static String getToken(Context context) {
        // Defaults to an empty string, unlike most string getters here, which default to null.
        return new Setting(context, "user").get("token", "");
    }

    /** The token is written under key "token" in store "user". */
    public static void setToken(Context context, String token) {
        // Replaces any earlier token; getToken reads it back, and UAUtil.getWebUA appends it to
        // the user agent.
        new Setting(context, "user").set("token", token);
    }

    //用户手机号
    public static String getPhone(Context context) {
        // Null when no phone number has been saved.
        return new Setting(context, "user").get("phone", null);
    }

    public static void setPhone(Context context, String phone) {
        new Setting(context, "user").set("phone", phone);
    }

    //用户密码
    public static void setPassword(Context context, String password) {
        new Setting(context, "user").set("password", password);
    }

    //用户ID
    public static String getUid(Context context) {
        // Null until a user id has been stored; the id is kept as a string, not a number.
        return new Setting(context, "user").get("uid", null);
    }

    public static void setUid(Context context, String uid) {
        new Setting(context, "user").set("uid", uid);
    }

    //小樱桃名字
    public static String getPetName(Context context) {
        // Pet values sit in their own "pet" store, apart from the user keys; the name is null when
        // unset.
        return new Setting(context, "pet").get("pet_name", null);
    }

    public static void setPetName(Context context, String name) {
        new Setting(context, "pet").set("pet_name", name);
    }

    //小樱桃经验值
    public static int getPetExp(Context context) {
        // An unset value reads as -1, not 0, so it stays distinct from a stored zero.
        return new Setting(context, "pet").get("pet_exp", -1);
    }

    public static void setPetExp(Context context, int exp) {
        new Setting(context, "pet").set("pet_exp", exp);
    }

    //小樱桃是否为新
    public static boolean isPetNew(Context context) {
        // Reads false until setPetNew(true) has been stored.
        return new Setting(context, "pet").get("pet_new", false);
    }

    public static void setPetNew(Context context, boolean isnew) {
        new Setting(context, "pet").set("pet_new", isnew);
    }

    //小樱桃动画是否下载
    public static boolean isPetGifDownload(Context context) {
        // False until setPetGifDownload(true) has been stored.
        return new Setting(context, "pet").get("pet_gif_download", false);
    }

    public static void setPetGifDownload(Context context, boolean downloaded) {
        new Setting(context, "pet").set("pet_gif_download", downloaded);
    }


    //播放模式
    public static int getRandomType(Context context) {
        // Playback mode as a plain int, 0 when unset; nothing here gives the numbers a meaning or
        // checks their range.
        return new Setting(context, "player").get("random_type", 0);
    }

    public static void setRandomType(Context context, int type) {
        new Setting(context, "player").set("random_type", type);
    }

    //仅wifi下
    public static boolean getWifiOnly(Context context) {
        // Defaults to false, so the restriction is off until it is enabled.
        return new Setting(context, "player").get("wifi_only", false);
    }

    public static void setWifiOnly(Context context, boolean wifiOnly) {
        new Setting(context, "player").set("wifi_only", wifiOnly);
    }

    //桌面歌词
    public static boolean getDesktopLrc(Context context) {
        // Defaults to off.
        return new Setting(context, "player").get("desktop_lrc", false);
    }

    public static void setDesktopLrc(Context context, boolean enabled) {
        new Setting(context, "player").set("desktop_lrc", enabled);
    }

    //歌词颜色
    public static int getLrcColor(Context context) {
        // Returns 0 when unset; the int is stored as given, with no range check.
        return new Setting(context, "player").get("lrc_color", 0);
    }

    public static void setLrcColor(Context context, int value) {
        new Setting(context, "player").set("lrc_color", value);
    }

    //主题颜色,0粉色,1蓝色
    public static int getTheme(Context context) {
        // ThemeUtil.getMyTheme turns only 1 into the blue style; 0 and any other value fall back
        // to pink.
        return new Setting(context, "theme").get("theme", 0);
    }

    public static void setTheme(Context context, int theme) {
        new Setting(context, "theme").set("theme", theme);
    }

    //是否第一次启动
    public static boolean isFirstStart(Context context) {
        // Defaults to true, so it reads true until setFirstStart(false) has been stored.
        return new Setting(context, "theme").get("first_start", true);
    }

    public static void setFirstStart(Context context, boolean isFirstStart) {
        new Setting(context, "theme").set("first_start", isFirstStart);
    }

    //是否显示新桌面歌词提示
    public static boolean isShowTipLrc(Context context) {
        // The three tip flags in the "theme" store default to true, so each tip counts as shown
        // until its setter stores false.
        return new Setting(context, "theme").get("tip_lrc", true);
    }

    public static void setShowTipLrc(Context context, boolean isShow) {
        new Setting(context, "theme").set("tip_lrc", isShow);
    }

    //是否显示新分享提示
    public static boolean isShowTipShare(Context context) {
        return new Setting(context, "theme").get("tip_share", true);
    }

    public static void setShowTipShare(Context context, boolean isShow) {
        new Setting(context, "theme").set("tip_share", isShow);
    }

    //是否显示新小樱桃提示
    public static boolean isShowTipPet(Context context) {
        return new Setting(context, "theme").get("tip_pet", true);
    }

    public static void setShowTipPet(Context context, boolean isShow) {
        new Setting(context, "theme").set("tip_pet", isShow);
    }

    //离线计数
    public static int getCounterOffline(Context context) {
        // Starts at 0 when unset; nothing here increments it, so a caller must read the count,
        // change it and write it back.
        return new Setting(context, "counter").get("count_offline", 0);
    }

    public static void setCounterOffline(Context context, int count) {
        new Setting(context, "counter").set("count_offline", count);
    }

    //soulmate数据更新时间
    public static int getSMUpdateTime(Context context) {
        // This time and the friend, number and event update times all default to -1, which tells a
        // caller that no update has been recorded.
        return new Setting(context, "soulmate").get("update_time", -1);
    }

    /**
     * Stored as an int, so the time has to fit in 32 bits.
     */
    public static void setSMUpdateTime(Context context, int time) {
        new Setting(context, "soulmate").set("update_time", time);
    }

    //本地好友更新时间
    public static int getFriendUpdateTime(Context context) {
        return new Setting(context, "friend").get("friend_update_time", -1);
    }

    public static void setFriendUpdateTime(Context context, int time) {
        new Setting(context, "friend").set("friend_update_time", time);
    }

    //本地号码更新时间
    public static int getNumberUpdateTime(Context context) {
        return new Setting(context, "friend").get("number_update_time", -1);
    }

    public static void setNumberUpdateTime(Context context, int time) {
        new Setting(context, "friend").set("number_update_time", time);
    }

    //统计开始时间
    public static String getStatisticStartTime(Context context) {
        // Unlike the int times in this store, this one is kept as a string and defaults to null.
        return new Setting(context, "friend").get("statistic_start_time", null);
    }

    public static void setStatisticStartTime(Context context, String startTime) {
        new Setting(context, "friend").set("statistic_start_time", startTime);
    }

    //好友号码列表
    public static String getFriendNumbers(Context context) {
        // Kept as one string; this method does not parse any list format.
        return new Setting(context, "friend").get("numbers", null);
    }

    public static void setFriendNumbers(Context context, String numbers) {
        new Setting(context, "friend").set("numbers", numbers);
    }

    //UUID
    public static String getUUID(Context context) {
        // Null until an id has been stored; this method does not create one.
        return new Setting(context, "friend").get("uuid", null);
    }

    public static void setUUID(Context context, String uuid) {
        new Setting(context, "friend").set("uuid", uuid);
    }

    //事件更新时间
    public static int getEventUpdateTime(Context context) {
        return new Setting(context, "friend").get("event_update_time", -1);
    }

    public static void setEventUpdateTime(Context context, int date) {
        new Setting(context, "friend").set("event_update_time", date);
    }

    //web缓存常用字符串
    public static String getWebValue(Context context, String key) {
        // Uses the caller's key unchanged in the "web" store, so every caller shares one key
        // space.
        return new Setting(context, "web").get(key, null);
    }

    public static void setWebValue(Context context, String key, String value) {
        new Setting(context, "web").set(key, value);
    }

    //crossover更新时间
    public static String getCrossoverUpdateTime(Context context) {
        // Kept as a string, unlike the int update times in the other stores; null when unset.
        return new Setting(context, "crossover").get("crossover_update_time", null);
    }

    public static void setCrossoverUpdateTime(Context context, String value) {
        new Setting(context, "crossover").set("crossover_update_time", value);
    }

    //是否显示新手引导
    public static boolean getCrossoverIsGuideShow(Context context) {
        // Defaults to true, so the guide is treated as still to be shown until false is stored.
        return new Setting(context, "crossover").get("is_guide_show", true);
    }

    public static void setCrossoverIsGuideShow(Context context, boolean value) {
        new Setting(context, "crossover").set("is_guide_show", value);
    }
}
