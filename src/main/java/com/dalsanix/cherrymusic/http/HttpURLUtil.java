/*
 * Builds the server addresses the client uses, as plain strings. There are base hosts for each
 * service, fixed endpoint paths appended to those bases, CDN helpers that turn relative image
 * paths into absolute URLs, and javascript: URLs that call functions in a loaded page. Every
 * method is static and keeps no state, so any thread can call them. Endpoint methods call their
 * base method on each call rather than caching it, so changing one base method moves every
 * endpoint built on it. No method encodes its arguments; callers must pass values that are already
 * valid in a URL or script.
 */
package com.dalsanix.cherrymusic.http;

import android.annotation.SuppressLint;
import android.text.TextUtils;

@SuppressLint("DefaultLocale")
public class HttpURLUtil {
	    
	/**
	 * Base for the account, login, favorite, pet, friend, uuid and notification endpoints below.
	 * Paths are appended with a leading slash, so the base must not end in one.
	 */
	public static String getUrlAuth() {
		return "http://auth.musicsvc.example:8122";
	}

	/**
	 * Base for the catalog, search, ranking, radio, barrage, task and soulmate endpoints; same
	 * host port as the auth base but a different host.
	 */
	public static String getUrlApi() {
		return "http://api.musicsvc.example:8122";
	}

	/**
	 * Base for the listen, music, statistic and event counters, on its own port.
	 */
	public static String getUrlCounter() {
		return "http://counter.musicsvc.example:8190";
	}
	
	//串台url
	public static String getUrlCrossover(){
		return "http://cross.musicsvc.example:8122";
	}
	
	/**
	 * No port is given, so requests use the default HTTP port 80; only getUploadCrossFileURL
	 * builds on it.
	 */
	public static String getUrlUploadd(){
		return "http://upload.musicsvc.example";
	}

	/**
	 * The token is inserted as given with no URL encoding, and the test parameter is fixed at 0 by
	 * the literal argument.
	 */
	public static String getUrlPetModule(String module, String token) {
		return String.format("http://image01.cdn.musicsvc.example/petskill/%s/index.html?token=%s&test=%d",
				module, token, 0);
	}

	/**
	 * Returns a javascript: URL for a web view to load, which calls appConfig with both values
	 * wrapped in double quotes; a value containing a double quote or backslash changes the script.
	 */
	public static String getUrlWebConfig(String name, String value) {
		return String
				.format("javascript:window.dalsanix.appConfig(\"%s\", \"%s\")", name, value);
	}
	
	/**
	 * 网页中touch回调
	 */
	public static String getUrlWebTouchCallback(final String animation){
		// The animation name is placed inside double quotes unescaped, like the appConfig helper.
		return String.format("javascript:window.chrrs.touch(\"%s\");",animation);
	}

	/**
	 * Only the name is quoted; param is spliced in raw, so the caller must pass a JavaScript
	 * literal, for example {"a":1} or "\"text\"".
	 */
	public static String getUrlWebCallback(String name, String param) {
		return String.format("javascript:window.chrrs.callback(\"%s\",%s);",
				name, param);
	}

	/**
	 * The name becomes the file stem, so "play" yields a path ending in /btn/play.png.
	 */
	public static String getUrlWebButtonImage(String name) {
		return String.format("http://image02.cdn.musicsvc.example/btn/%s.png", name);
	}
	
	// 当图片的链接为相对地址的时候，需要在前面加上CDN地址
	public static String getFullURL(String url) {
		if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
			return "http://cdn.musicsvc.example" + url;
		}
		return url;
	}

	// 当图片的链接为相对地址的时候，需要在前面加上image02的CDN地址
	public static String getFullShareURL(String url) {
		// Same relative-path rule as getFullURL, but prefixes the image02 CDN host.
		if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
			return "http://image02.cdn.musicsvc.example" + url;
		}
		return url;
	}
	
	//当串台封面为一个相对地址的时候，在前面添加上 image03
	public static String getCOFullCoverURL(String url) {
		// Same rule, with the image03 host for crossover covers.
		if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
			return "http://image03.cdn.musicsvc.example" + url;
		}
		return url;
	}	
	
	public static String getBestTopImgFullURL(String url) {
		// Same rule, with the image01 host.
		if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
			return "http://image01.cdn.musicsvc.example" + url;
		}
		return url;
	}
	
	//桌面封面链接
	public static String getFullShareSelectionImgURL(String url){
		// Identical logic and host to getBestTopImgFullURL.
		if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
			return "http://image01.cdn.musicsvc.example" + url;
		}
		return url;
	}

	//桌面跳转链接
	public static String getFullShareSelectionURL(String id){
		// The id is inserted unencoded, so id "12" yields a page named collection_12.html.
		return String.format("http://m.musicsvc.example/collection_%s.html", id);
	}
	
	public static String getFullSmallPicURL(String url) {
		// Resolves relative paths first, then appends "_80" to the full URL, so "/a.jpg" becomes
		// the CDN host + "/a.jpg_80".
		return getFullURL(url) + "_80";
	}

	public static String getCaptchaURL() {
		// The endpoints from here to notificationURL all hang off the auth base.
		return HttpURLUtil.getUrlAuth() + "/getcaptcha";
	}

	public static String forgotURL() {
		return HttpURLUtil.getUrlAuth() + "/forgot";
	}

	public static String registerURL() {
		return HttpURLUtil.getUrlAuth() + "/register";
	}

	public static String loginURL() {
		return HttpURLUtil.getUrlAuth() + "/login/mobile";
	}

	public static String loginWeiboURL() {
		return HttpURLUtil.getUrlAuth() + "/login/weibo";
	}

	public static String loginWeixinURL() {
		return HttpURLUtil.getUrlAuth() + "/login/weixin";
	}

	public static String logoutURL() {
		return HttpURLUtil.getUrlAuth() + "/logout";
	}

	public static String iLikeURL() {
		return HttpURLUtil.getUrlAuth() + "/ilike";
	}

	public static String iFavURL() {
		return HttpURLUtil.getUrlAuth() + "/ifav";
	}

	public static String petURL() {
		return HttpURLUtil.getUrlAuth() + "/pet";
	}

	public static String petModifyURL() {
		return HttpURLUtil.getUrlAuth() + "/petmodify";
	}

	public static String petModifyDecURL() {
		return HttpURLUtil.getUrlAuth() + "/petmodifydec";
	}

	public static String petDecURL() {
		return HttpURLUtil.getUrlAuth() + "/petdec";
	}
	/*获取可添加的好友列表*/
	public static String getFriendURL(){
		return HttpURLUtil.getUrlAuth() + "/myfriends";
	}

	public static String addFriendURL() {
		return HttpURLUtil.getUrlAuth() + "/addfriend";
	}

	public static String delFriendURL() {
		return HttpURLUtil.getUrlAuth() + "/delfriend";
	}

	public static String uuidURL() {
		return HttpURLUtil.getUrlAuth() + "/uuid";
	}

	public static String iFavListURL() {
		return HttpURLUtil.getUrlAuth() + "/ifav/bests";
	}

	public static String iFavArtistListURL() {
		return HttpURLUtil.getUrlAuth() + "/ifav/artists";
	}

	public static String notificationURL() {
		return HttpURLUtil.getUrlAuth() + "/notification";
	}

	public static String counterListenURL() {
		// These four endpoints use the counter base and its separate port.
		return HttpURLUtil.getUrlCounter() + "/listen";
	}

	public static String counterMusicURL() {
		return HttpURLUtil.getUrlCounter() + "/music";
	}

	public static String statisticURL() {
		return HttpURLUtil.getUrlCounter() + "/statistic";
	}
	
	public static String eventURL() {
		return HttpURLUtil.getUrlCounter() + "/event";
	}

	public static String checkVersionURL() {
		// From here through columnListURL every endpoint uses the api base.
		return HttpURLUtil.getUrlApi() + "/checkversion";
	}

	public static String petDecLevelURL() {
		return HttpURLUtil.getUrlApi() + "/pet/emotions";
	}

	public static String iLikeListURL() {
		return HttpURLUtil.getUrlApi() + "/ilikelist";
	}

	public static String searchURL() {
		return HttpURLUtil.getUrlApi() + "/search";
	}

	public static String artistSongsURL() {
		return HttpURLUtil.getUrlApi() + "/artist/songs";
	}

	public static String artistAlbumsURL() {
		return HttpURLUtil.getUrlApi() + "/artist/albums";
	}
	
	public static String getURL(){
		return HttpURLUtil.getUrlApi() + "/geturl";
	}

	public static String bestListURL() {
		return HttpURLUtil.getUrlApi() + "/bestlist";
	}

	public static String bestListSongURL() {
		return HttpURLUtil.getUrlApi() + "/bestmusic";
	}
	
	public static String rankMainURL(){
		return HttpURLUtil.getUrlApi() + "/rank/main";
	}
	
	public static String rankArtistsURL(){
		return HttpURLUtil.getUrlApi() + "/rank/artists";
	}
	
	public static String rankSongsURL(){
		return HttpURLUtil.getUrlApi() + "/rank/songs";
	}

	public static String radioListURL() {
		return HttpURLUtil.getUrlApi() + "/radiolist";
	}

	public static String radioMusicURL() {
		return HttpURLUtil.getUrlApi() + "/radiomusic";
	}

	public static String radioPictureURL() {
		return HttpURLUtil.getUrlApi() + "/radiopicture";
	}

	public static String lyric() {
		return HttpURLUtil.getUrlApi() + "/query/lyric";
	}
	
	public static String CommendMusicURL(){
		return HttpURLUtil.getUrlApi() + "/commandmusic";
	}
	
	//弹幕的数量
	public static String barrageCountURL(){
		return HttpURLUtil.getUrlApi() + "/barragecount";
	}
	
	//发送弹幕
	public static String postBarrageURL(){
		return HttpURLUtil.getUrlApi() + "/barragepost";
	}
	
	//获取弹幕列表
	public static String getBarrageListURL(){
		return HttpURLUtil.getUrlApi() + "/barragelist";
	}
	
	//获取任务列表
	public static String getTaskListURL(){
		return HttpURLUtil.getUrlApi() + "/tasklist";
	}
	
	//奖励任务
	public static String taskBonusURL(){
		return HttpURLUtil.getUrlApi() + "/taskbonus";
	}
	
	//灵魂测试
	public static String soulmatefeedURL(){
		return HttpURLUtil.getUrlApi() + "/soulmatefeed";
	}
	
	public static String soulmaterandomshareURL(){
		return HttpURLUtil.getUrlApi() + "/soulmaterandomshare";
	}
	
	public static String soulmatedirectshareURL(){
		return HttpURLUtil.getUrlApi() + "/soulmatedirectshare";
	}
	//灵魂测试结束后，推荐的歌
	public static String soulmateShareSongURL(){
		return HttpURLUtil.getUrlApi() + "/soulmateshare";
	}
	
	// 邀请地址
	public static String inviteURL(){
		return HttpURLUtil.getUrlApi() + "/inviteaddress";
	}
	public static String batchNumberURL(){
		return HttpURLUtil.getUrlApi() + "/batchphonenum";
	}
	
	public static String soulmateReadFeedURL(){
		return HttpURLUtil.getUrlApi() + "/soulmatereadfeed";
	}
	
	public static String soulmateClearFeedURL(){
		return HttpURLUtil.getUrlApi() + "/soulmateclearfeed";
	}
	
	public static String topContentURL() {
		return HttpURLUtil.getUrlApi() + "/ad";
	}

	public static String columnContentURL() {
		return HttpURLUtil.getUrlApi() + "/column";
	}

	public static String getMusicInfoURL() {
		return HttpURLUtil.getUrlApi() + "/getmusicinfo";
	}

	public static String getArtistInfoURL() {
		return HttpURLUtil.getUrlApi() + "/artist/info";
	}

	public static String getAlbumInfoURL() {
		return HttpURLUtil.getUrlApi() + "/album";
	}

	// 搜索建议
	public static String getSuggestionURL() {
		return HttpURLUtil.getUrlApi() + "/suggestion";
	}

	// 获取搜索的热词
	public static String getSuggestionWordURL() {
		return HttpURLUtil.getUrlApi() + "/suggestion/words";
	}

	// 获取歌曲的相关信息（歌曲对象中不包含的信息）
	public static String getSongExtraURL() {
		return HttpURLUtil.getUrlApi() + "/relative/songobjects";
	}

	// 获取第一页推荐的歌曲
	public static String getFirstPageURL() {
		return HttpURLUtil.getUrlApi() + "/firstpage";
	}

	// 获取音乐专栏
	public static String columnListURL() {
		return HttpURLUtil.getUrlApi() + "/column/list";
	}
	
	/**
	 * ******************串台********************
	 */

	// 获取最新视频
	public static String getCrossHotNewURL() {
		// The crossover endpoints below use their own base, apart from file upload.
		return HttpURLUtil.getUrlCrossover() + "/com/hotnew";
	}

	// 拉取用户串台信息,包括作品，收藏，喜欢
	public static String getUserCrossURL() {
		return HttpURLUtil.getUrlCrossover() + "/get/usercross";
	}

	// 获取我收藏的串台信息
	public static String getMyFavCrossURL() {
		return HttpURLUtil.getUrlCrossover() + "/get/fav";
	}

	// 获取我点赞的串台信息
	public static String getMyZanCrossURL() {
		return HttpURLUtil.getUrlCrossover() + "/get/myzan";
	}

	// 查看串台详情
	public static String getCrossoDetailURL() {
		return HttpURLUtil.getUrlCrossover() + "/com/info";
	}

	// 获取cherry推荐视频
	public static String getRecommendURL() {
		return HttpURLUtil.getUrlCrossover() + "/get/recommend";
	}

	// 举报串台
	public static String getReportCrossoURL() {
		return HttpURLUtil.getUrlCrossover() + "/set/report";
	}

	// 发布串台
	public static String getPublishCrossoURL() {
		return HttpURLUtil.getUrlCrossover() + "/set/publish";
	}

	// 删除作品
	public static String getDeleteCrossoURL() {
		return HttpURLUtil.getUrlCrossover() + "/set/delete";
	}

	// 点赞
	public static String getZanCrossURL() {
		return HttpURLUtil.getUrlCrossover() + "/set/zan";
	}

	// 收藏
	public static String getFavCrossURL() {
		return HttpURLUtil.getUrlCrossover() + "/set/fav";
	}

	// 上传串台到CDN
	public static String getUploadCrossFileURL() {
		// Unlike its neighbours, this goes to the upload base, not the crossover base.
		return HttpURLUtil.getUrlUploadd() + "/upload_file";
	}

	// 获取串台话题列表
	public static String getCrossTopicListURL(){
		return HttpURLUtil.getUrlCrossover() + "/com/TopicList";
	}
	/**************************串台结束**********************************/
	
	
	// 获取歌手图片地址
	public static String artistPicURL(String artist_id) {
		final String urlFormat = "http://image02.cdn.musicsvc.example/%s/%s/%s.jpg";
		// Precondition: artist_id must have at least two characters, or substring throws
		// StringIndexOutOfBoundsException.
		int length = artist_id.length();
		// The second-to-last and last characters become two directory levels; for "12345", param1
		// is "4" and param2 is "5".
		String param1 = artist_id.substring(length - 2, length - 1);
		String param2 = artist_id.substring(length - 1);

		// With the example above, the path is /4/5/12345.jpg on the image02 host.
		return String.format(urlFormat, param1, param2, artist_id);
	}
	
	public static String getCopyrightUrl(){
		// A fixed page address with no parameters.
		return "http://www.musicsvc.example/copyright.html";
	}
}
