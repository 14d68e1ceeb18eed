/*
 * Builds the app's server calls as Volley requests ready to queue. Each static method packs its
 * arguments into an ordered list of BasicNameValuePair form fields, turning numbers and flags into
 * decimal strings. It then hands that list and the caller's OnHttpResultHandler to one
 * Http...Request class, which turns the reply into the declared result type. The class keeps no
 * fields, so calls are independent and can run in any order, and nothing is sent until the caller
 * adds the returned request to a Volley RequestQueue. A few methods do more: password methods hash
 * with TextEncryptUtil.md5, and some attach an "_h" field from DalsanixUtils.Signature.
 */
package com.dalsanix.cherrymusic.http;

import android.content.Context;

import com.android.volley.Request;
import com.dalsanix.cherrymusic.http.request.HttpAddFriendRequest;
import com.dalsanix.cherrymusic.http.request.HttpAlbumInfoRequest;
import com.dalsanix.cherrymusic.http.request.HttpArtistAlbumsRequest;
import com.dalsanix.cherrymusic.http.request.HttpArtistInfoRequest;
import com.dalsanix.cherrymusic.http.request.HttpArtistSongsRequest;
import com.dalsanix.cherrymusic.http.request.HttpBarrageCountRequest;
import com.dalsanix.cherrymusic.http.request.HttpBarrageListRequest;
import com.dalsanix.cherrymusic.http.request.HttpBatchNumberRequest;
import com.dalsanix.cherrymusic.http.request.HttpBestListRequest;
import com.dalsanix.cherrymusic.http.request.HttpBestListSongRequest;
import com.dalsanix.cherrymusic.http.request.HttpCOHotNewRequest;
import com.dalsanix.cherrymusic.http.request.HttpCOTopicListRequest;
import com.dalsanix.cherrymusic.http.request.HttpCOUserInfoRequest;
import com.dalsanix.cherrymusic.http.request.HttpCheckVersionRequest;
import com.dalsanix.cherrymusic.http.request.HttpColumnContentRequest;
import com.dalsanix.cherrymusic.http.request.HttpColumnListRequest;
import com.dalsanix.cherrymusic.http.request.HttpCommendMusicRequest;
import com.dalsanix.cherrymusic.http.request.HttpCounterListenRequest;
import com.dalsanix.cherrymusic.http.request.HttpCounterMusicRequest;
import com.dalsanix.cherrymusic.http.request.HttpCrossoverDetailRequest;
import com.dalsanix.cherrymusic.http.request.HttpDelCORequest;
import com.dalsanix.cherrymusic.http.request.HttpDelFriendRequest;
import com.dalsanix.cherrymusic.http.request.HttpEventRequest;
import com.dalsanix.cherrymusic.http.request.HttpFavCrossRequest;
import com.dalsanix.cherrymusic.http.request.HttpFirstPagesRequest;
import com.dalsanix.cherrymusic.http.request.HttpForgotRequest;
import com.dalsanix.cherrymusic.http.request.HttpGetCaptchaRequest;
import com.dalsanix.cherrymusic.http.request.HttpGetFriendRequest;
import com.dalsanix.cherrymusic.http.request.HttpGetMusicInfoRequest;
import com.dalsanix.cherrymusic.http.request.HttpGetReCommendRequest;
import com.dalsanix.cherrymusic.http.request.HttpIFavArtistRequest;
import com.dalsanix.cherrymusic.http.request.HttpIFavListRequest;
import com.dalsanix.cherrymusic.http.request.HttpIFavRequest;
import com.dalsanix.cherrymusic.http.request.HttpILikeListRequest;
import com.dalsanix.cherrymusic.http.request.HttpILikeRequest;
import com.dalsanix.cherrymusic.http.request.HttpInviteRequest;
import com.dalsanix.cherrymusic.http.request.HttpLoginRequest;
import com.dalsanix.cherrymusic.http.request.HttpLogoutRequest;
import com.dalsanix.cherrymusic.http.request.HttpMyFavCORequest;
import com.dalsanix.cherrymusic.http.request.HttpMyZanCORequest;
import com.dalsanix.cherrymusic.http.request.HttpNotificationRequest;
import com.dalsanix.cherrymusic.http.request.HttpPetDecLevelRequest;
import com.dalsanix.cherrymusic.http.request.HttpPetDecRequest;
import com.dalsanix.cherrymusic.http.request.HttpPetModifyDecRequest;
import com.dalsanix.cherrymusic.http.request.HttpPetModifyRequest;
import com.dalsanix.cherrymusic.http.request.HttpPetRequest;
import com.dalsanix.cherrymusic.http.request.HttpPostBarrageRequest;
import com.dalsanix.cherrymusic.http.request.HttpPublishCORequest;
import com.dalsanix.cherrymusic.http.request.HttpRadioListRequest;
import com.dalsanix.cherrymusic.http.request.HttpRadioMusicRequest;
import com.dalsanix.cherrymusic.http.request.HttpRadioPictureRequest;
import com.dalsanix.cherrymusic.http.request.HttpRankArtistsRequest;
import com.dalsanix.cherrymusic.http.request.HttpRankMainRequest;
import com.dalsanix.cherrymusic.http.request.HttpRankSongsRequest;
import com.dalsanix.cherrymusic.http.request.HttpRegisterRequest;
import com.dalsanix.cherrymusic.http.request.HttpReportCORequest;
import com.dalsanix.cherrymusic.http.request.HttpSearchLrcRequest;
import com.dalsanix.cherrymusic.http.request.HttpSearchSongRequest;
import com.dalsanix.cherrymusic.http.request.HttpSongDetailRequest;
import com.dalsanix.cherrymusic.http.request.HttpSongExtraRequest;
import com.dalsanix.cherrymusic.http.request.HttpSoulmateClearFeedRequest;
import com.dalsanix.cherrymusic.http.request.HttpSoulmateDirectShareRequest;
import com.dalsanix.cherrymusic.http.request.HttpSoulmateFeedListRequest;
import com.dalsanix.cherrymusic.http.request.HttpSoulmateRandomShareRequest;
import com.dalsanix.cherrymusic.http.request.HttpSoulmateReadFeedRequest;
import com.dalsanix.cherrymusic.http.request.HttpSoulmateShareSongRequest;
import com.dalsanix.cherrymusic.http.request.HttpStatisticRequest;
import com.dalsanix.cherrymusic.http.request.HttpSuggestionRequest;
import com.dalsanix.cherrymusic.http.request.HttpSuggestionWordsRequest;
import com.dalsanix.cherrymusic.http.request.HttpTaskBonusRequest;
import com.dalsanix.cherrymusic.http.request.HttpTaskListRequest;
import com.dalsanix.cherrymusic.http.request.HttpTopContentRequest;
import com.dalsanix.cherrymusic.http.request.HttpUUIDRequest;
import com.dalsanix.cherrymusic.http.request.HttpWeiXinLoginRequest;
import com.dalsanix.cherrymusic.http.request.HttpWeiboLoginRequest;
import com.dalsanix.cherrymusic.http.request.HttpZanCrossRequest;
import com.dalsanix.cherrymusic.models.Album;
import com.dalsanix.cherrymusic.models.AlbumDetail;
import com.dalsanix.cherrymusic.models.ArtistInfo;
import com.dalsanix.cherrymusic.models.Barrage;
import com.dalsanix.cherrymusic.models.BestColumn;
import com.dalsanix.cherrymusic.models.BestList;
import com.dalsanix.cherrymusic.models.DalsanixNotification;
import com.dalsanix.cherrymusic.models.ColumnContent;
import com.dalsanix.cherrymusic.models.Crossover;
import com.dalsanix.cherrymusic.models.CrossoverResult;
import com.dalsanix.cherrymusic.models.FavArtist;
import com.dalsanix.cherrymusic.models.FirstPage;
import com.dalsanix.cherrymusic.models.Friend;
import com.dalsanix.cherrymusic.models.LoginResult;
import com.dalsanix.cherrymusic.models.Lyric;
import com.dalsanix.cherrymusic.models.MyZanCrossover;
import com.dalsanix.cherrymusic.models.Pet;
import com.dalsanix.cherrymusic.models.PetDecLevel;
import com.dalsanix.cherrymusic.models.RadioItem;
import com.dalsanix.cherrymusic.models.RadioPicture;
import com.dalsanix.cherrymusic.models.RankArtistItem;
import com.dalsanix.cherrymusic.models.RankMain;
import com.dalsanix.cherrymusic.models.RankSongItem;
import com.dalsanix.cherrymusic.models.ResultCOInfo;
import com.dalsanix.cherrymusic.models.SearchResult;
import com.dalsanix.cherrymusic.models.Selection;
import com.dalsanix.cherrymusic.models.ServerTask;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.models.SongDetail;
import com.dalsanix.cherrymusic.models.SongExtra;
import com.dalsanix.cherrymusic.models.Soulmate;
import com.dalsanix.cherrymusic.models.SoulmateFeed;
import com.dalsanix.cherrymusic.models.TopContent;
import com.dalsanix.cherrymusic.models.Version;
import com.dalsanix.cherrymusic.utils.DalsanixUtils;
import com.dalsanix.cherrymusic.utils.TextEncryptUtil;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * All members are static and the class holds no state. Each call builds a new parameter list and a
 * new request object, and none of them is shared between calls.
 */
public class RequestManager {

	// /////////////////////////////////登录注册///////////////////////////////////////
	public static Request<Void> getCaptcha(String act, String number,
			OnHttpResultHandler<Void> resultHandler) {
		// The phone number and act go out as two separate fields. act is passed through unchanged,
		// so the caller must supply the exact code string the captcha request is meant to carry.
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("phonenum", number));
		params.add(new BasicNameValuePair("act", act));
		return new HttpGetCaptchaRequest(params, resultHandler);
	}

	public static Request<LoginResult> register(String phonenum, String captcha,
			String passwd, OnHttpResultHandler<LoginResult> resultHandler) {
		// The password is swapped for its TextEncryptUtil.md5 digest before it enters the list, so
		// only the digest is a form field. register, forgot and login all hash the same way, and
		// any new method that sends "passwd" should do the same so the values stay comparable.
		String s = TextEncryptUtil.md5(passwd);
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("phonenum", phonenum));
		params.add(new BasicNameValuePair("captcha", captcha));
		params.add(new BasicNameValuePair("passwd", s));
		return new HttpRegisterRequest(params, resultHandler);
	}

	public static Request<LoginResult> forgot(String phonenum, String captcha,
			String passwd, OnHttpResultHandler<LoginResult> resultHandler) {
		// forgot builds the same three fields as register, in the same order, with the same hashed
		// password. The only difference is the request class it returns, so keep the two field
		// lists in step when changing either.
		String s = TextEncryptUtil.md5(passwd);
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("phonenum", phonenum));
		params.add(new BasicNameValuePair("captcha", captcha));
		params.add(new BasicNameValuePair("passwd", s));
		return new HttpForgotRequest(params, resultHandler);
	}

	public static Request<LoginResult> login(String phonenum, String passwd,
			OnHttpResultHandler<LoginResult> resultHandler) {
		// login sends no captcha, only the phone number and the hashed password, in the same
		// digest form that register and forgot produce.
		String s = TextEncryptUtil.md5(passwd);
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("phonenum", phonenum));
		params.add(new BasicNameValuePair("passwd", s));
		return new HttpLoginRequest(params, resultHandler);
	}

	public static Request<Void> logout(OnHttpResultHandler<Void> resultHandler) {
		// An empty list is still created because every request constructor used here takes a
		// parameter list. The request is built with no form fields of its own.
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		return new HttpLogoutRequest(params, resultHandler);
	}

	// /////////////////////////////////登录注册///////////////////////////////////////

	public static Request<Version> checkVersion(
			OnHttpResultHandler<Version> resultHandler) {
		// Same empty-list pattern as logout. The version check takes no input from the caller, and
		// the Version result comes only from parsing in HttpCheckVersionRequest.
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		return new HttpCheckVersionRequest(params, resultHandler);
	}

	// 对一首歌进行操作
	public static Request<Void> iLike(Song song, int act,
			OnHttpResultHandler<Void> resultHandler) {
		// The song is identified by both ids and both display names, all read from Song getters,
		// so a null song throws NullPointerException here before any request exists. act becomes
		// its decimal text through string concatenation, so act 1 is sent as "1".
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("music_id", song.getMusic_id()));
		params.add(new BasicNameValuePair("music", song.getMusic_name()));
		params.add(new BasicNameValuePair("artist_id", song.getSinger_id()));
		params.add(new BasicNameValuePair("artist", song.getSinger()));
		params.add(new BasicNameValuePair("act", "" + act));
		return new HttpILikeRequest(params, resultHandler);
	}

	// 对一个精选进行操作
	public static Request<Void> iFav(String best_id, int act,
			OnHttpResultHandler<Void> resultHandler) {
		// Only the best_id and the act code are sent. As in iLike, the int act is turned into text
		// by concatenation, and the method passes the value through without checking its range.
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("best_id", best_id));
		params.add(new BasicNameValuePair("act", "" + act));
		return new HttpIFavRequest(params, resultHandler);
	}

	public static Request<Void> iFavArtist(String artist_id, int act,
			OnHttpResultHandler<Void> resultHandler) {
		// Sends artist_id with the act code in the same two-field shape that iFav uses for
		// best_id. The returned request is built from these two fields alone.
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("artist_id", artist_id));
		params.add(new BasicNameValuePair("act", "" + act));
		return new HttpIFavRequest(params, resultHandler);
	}

	public static Request<Pet> pet(OnHttpResultHandler<Pet> resultHandler) {
		// Takes no arguments. The Pet result depends only on the request class and the reply it
		// parses.
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		return new HttpPetRequest(params, resultHandler);
	}

	/**
	 * 获取小可爱装饰
	 */
	public static Request<Integer[][]> petDec(
			OnHttpResultHandler<Integer[][]> resultHandler) {
		// The two-dimensional Integer array result is produced by HttpPetDecRequest's parsing.
		// This method adds no form fields.
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		return new HttpPetDecRequest(params, resultHandler);
	}

	/**
	 * 设置小可爱名字
	 */
	public static Request<Void> petModify(String name,
			OnHttpResultHandler<Void> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// The name is sent verbatim under "name". This method does no trimming, length check or
		// empty check.
		params.add(new BasicNameValuePair("name", name));
		return new HttpPetModifyRequest(params, resultHandler);
	}

	/**
	 * 装饰小可爱
	 */
	public static Request<Void> petModifyDec(String[] keys,
			OnHttpResultHandler<Void> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Each key becomes its own "pos[]" entry, in array order, so {"k1","k2"} gives two fields
		// with the same name. An empty array sends no pos[] field at all, and a null array throws
		// NullPointerException here.
		for (String key : keys) {
			params.add(new BasicNameValuePair("pos[]", key));
		}
		return new HttpPetModifyDecRequest(params, resultHandler);
	}

	/**
	 * 获取"我"喜欢的歌曲
	 */
	public static Request<ArrayList<Song>> getILikeList(
			OnHttpResultHandler<ArrayList<Song>> resultHandler) {
		// Takes no input. The list comes back through resultHandler as an ArrayList of Song parsed
		// by HttpILikeListRequest.
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		return new HttpILikeListRequest(params, resultHandler);
	}

	/**
	 * 获取"我"收藏的精选
	 */
	public static Request<ArrayList<Selection>> getIFavList(
			OnHttpResultHandler<ArrayList<Selection>> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		return new HttpIFavListRequest(params, resultHandler);
	}

	/**
	 * 获取"我"喜欢的歌手
	 */
	public static Request<ArrayList<FavArtist>> getIFavArtist(
			OnHttpResultHandler<ArrayList<FavArtist>> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		return new HttpIFavArtistRequest(params, resultHandler);
	}

	/**
	 * 获取所有装饰和等级
	 */
	public static Request<ArrayList<PetDecLevel>> petDecLevel(
			OnHttpResultHandler<ArrayList<PetDecLevel>> resultHandler) {
		// Like the other parameterless getters, this builds an empty list. The decoration and
		// level data are produced only by HttpPetDecLevelRequest.
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		return new HttpPetDecLevelRequest(params, resultHandler);
	}

	public static Request<SearchResult> searchSong(String key, int type,
			int offset, OnHttpResultHandler<SearchResult> resultHandler) {
		// type and offset are sent as decimal strings with no range check. For example, offset 20
		// goes out as "20" and a negative offset such as -1 goes out as "-1".
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("key", key));
		params.add(new BasicNameValuePair("type", "" + type));
		params.add(new BasicNameValuePair("offset", "" + offset));
		return new HttpSearchSongRequest(params, resultHandler);
	}

	public static Request<SongDetail> getSongDetail(String musicId,
			int music_type, OnHttpResultHandler<SongDetail> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("music_id", musicId));
		params.add(new BasicNameValuePair("music_type", "" + music_type));
		// The string to sign is "/geturl?", then Server.get().getExtra(), then "&music_id=" and
		// "&music_type=" with the same values as the two fields above, with no URL encoding. For
		// example, musicId "42" and music_type 1 end with "&music_id=42&music_type=1". If either
		// field changes, this string must change too, or "_h" stops matching the sent fields.
		String urlParams = "/geturl?" + Server.get().getExtra() + "&music_id="
				+ musicId + "&music_type=" + music_type;
		// Signature is recomputed on every call because the input includes whatever
		// Server.get().getExtra() returns at call time. The result is sent as the "_h" field.
		String urlEncypt = DalsanixUtils.Signature(urlParams);
		params.add(new BasicNameValuePair("_h", urlEncypt));
		// musicId is passed to the constructor as well as being a form field, so the request class
		// can use it apart from the parameter list.
		return new HttpSongDetailRequest(musicId, params, resultHandler);
	}

	public static Request<BestList> getBestList(int offset,
			OnHttpResultHandler<BestList> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// The only field is the offset as a decimal string. Paging state is kept by the caller,
		// not here.
		params.add(new BasicNameValuePair("offset", "" + offset));
		return new HttpBestListRequest(params, resultHandler);
	}

	public static Request<ArrayList<Song>> getBestListSong(String best_id,
			OnHttpResultHandler<ArrayList<Song>> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Sends the single best_id. The songs of that selection come back as an ArrayList of Song.
		params.add(new BasicNameValuePair("best_id", best_id));
		return new HttpBestListSongRequest(params, resultHandler);
	}

	public static Request<RankMain> getRankMain(
			OnHttpResultHandler<RankMain> resultHandler) {
		// Takes no input and sends an empty field list. The RankMain result is built by
		// HttpRankMainRequest.
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		return new HttpRankMainRequest(params, resultHandler);
	}

	public static Request<ArrayList<RankArtistItem>> getRankArtists(
			String format,
			OnHttpResultHandler<ArrayList<RankArtistItem>> resultHandler) {
		// format is not added to the form fields. It goes to the request constructor instead, so
		// the request class alone decides how format is used.
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		return new HttpRankArtistsRequest(params, resultHandler, format);
	}

	public static Request<ArrayList<RankSongItem>> getRankSongs(String format,
			OnHttpResultHandler<ArrayList<RankSongItem>> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Same shape as getRankArtists: no form fields, and format is passed to the constructor.
		return new HttpRankSongsRequest(params, resultHandler, format);
	}

	public static Request<ArrayList<RadioItem>> getRadioList(int offset,
			OnHttpResultHandler<ArrayList<RadioItem>> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// The offset is the only field, sent as a decimal string.
		params.add(new BasicNameValuePair("offset", "" + offset));
		return new HttpRadioListRequest(params, resultHandler);
	}

	public static Request<ArrayList<Song>> getRadioMusic(int radio_id,
			OnHttpResultHandler<ArrayList<Song>> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// The int radio_id is sent as its decimal text, the same way getRadioPicture sends it.
		params.add(new BasicNameValuePair("radio_id", "" + radio_id));
		return new HttpRadioMusicRequest(params, resultHandler);
	}

	public static Request<ArrayList<RadioPicture>> getRadioPicture(int radio_id,
			OnHttpResultHandler<ArrayList<RadioPicture>> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Uses the same radio_id field as getRadioMusic but a different request class, so the same
		// id gives pictures instead of songs.
		params.add(new BasicNameValuePair("radio_id", "" + radio_id));
		return new HttpRadioPictureRequest(params, resultHandler);
	}

	public static Request<ArrayList<Song>> getSingerSong(String artist_id,
			String artist, int offset,
			OnHttpResultHandler<ArrayList<Song>> resultHandler) {
		// artist_id is sent under the key "id", not "artist_id". The artist name is not a form
		// field at all; both values also go to the constructor.
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("id", artist_id));
		params.add(new BasicNameValuePair("offset", "" + offset));
		return new HttpArtistSongsRequest(artist_id, artist, params,
				resultHandler);
	}

	public static Request<ArrayList<Album>> getSingerAlbum(String artist_id,
			String artist, int offset,
			OnHttpResultHandler<ArrayList<Album>> resultHandler) {
		// Mirrors getSingerSong exactly, with the same "id" and "offset" fields and the same
		// constructor arguments, but returns the albums request class.
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("id", artist_id));
		params.add(new BasicNameValuePair("offset", "" + offset));
		return new HttpArtistAlbumsRequest(artist_id, artist, params,
				resultHandler);
	}

	public static Request<Void> counterMusic(int id, String music_id,
			String artist_id, int channel, int lang_id,
			OnHttpResultHandler<Void> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// A negative id leaves out the "id" field entirely, so id -1 gives a list that starts with
		// music_id. id 0 is still sent, as "0".
		if (id >= 0) {
			params.add(new BasicNameValuePair("id", "" + id));
		}
		params.add(new BasicNameValuePair("music_id", music_id));
		params.add(new BasicNameValuePair("artist_id", artist_id));
		// channel and lang_id are always sent as decimal strings, even when they are zero.
		params.add(new BasicNameValuePair("channel", "" + channel));
		params.add(new BasicNameValuePair("lang_id", "" + lang_id));
		return new HttpCounterMusicRequest(params, resultHandler);
	}

	public static Request<Void> counterListen(int during,
			OnHttpResultHandler<Void> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// during is sent as its decimal text without validation, so zero or negative values go out
		// unchanged.
		params.add(new BasicNameValuePair("during", "" + during));
		return new HttpCounterListenRequest(params, resultHandler);
	}

	public static Request<ArrayList<Lyric>> searchLrc(String title,
			String artist, OnHttpResultHandler<ArrayList<Lyric>> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// title and artist are sent as separate fields, verbatim, for the lyric search.
		params.add(new BasicNameValuePair("title", title));
		params.add(new BasicNameValuePair("artist", artist));
		return new HttpSearchLrcRequest(params, resultHandler);
	}

	public static Request<ArrayList<Song>> recommendMusic(
			OnHttpResultHandler<ArrayList<Song>> resultHandler) {
		// Takes no input. It differs from getRecommend only in the request class it builds.
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		return new HttpCommendMusicRequest(params, resultHandler);
	}
	
	public static Request<ArrayList<Song>> getRecommend(
			OnHttpResultHandler<ArrayList<Song>> resultHandler) {
		// Same empty-parameter shape as recommendMusic, but it builds HttpGetReCommendRequest.
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		return new HttpGetReCommendRequest(params, resultHandler);
	}

	public static Request<Integer> getBarrageCount(
			OnHttpResultHandler<Integer> resultHandler) {
		// No fields are sent. The Integer result comes from HttpBarrageCountRequest.
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		return new HttpBarrageCountRequest(params, resultHandler);
	}

	public static Request<Void> postBarrage(int radio_id, String music_id,
			long timeoffset, String msg, OnHttpResultHandler<Void> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// radio_id and music_id form the same key pair that getBarrageList sends, so posting and
		// listing refer to the same song in the same radio.
		params.add(new BasicNameValuePair("radio_id", "" + radio_id));
		params.add(new BasicNameValuePair("music_id", music_id));
		// timeoffset is a long turned into decimal text, so a value above the int range, such as
		// 3000000000L, is sent as "3000000000" without overflow.
		params.add(new BasicNameValuePair("timeoffset", "" + timeoffset));
		params.add(new BasicNameValuePair("msg", msg));
		return new HttpPostBarrageRequest(params, resultHandler);
	}

	public static Request<ArrayList<Barrage>> getBarrageList(int radio_id,
			String music_id, OnHttpResultHandler<ArrayList<Barrage>> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Sends only the radio_id and music_id pair. It does not send a time offset.
		params.add(new BasicNameValuePair("radio_id", "" + radio_id));
		params.add(new BasicNameValuePair("music_id", music_id));
		return new HttpBarrageListRequest(params, resultHandler);
	}

	public static Request<ArrayList<ServerTask>> getTaskList(
			OnHttpResultHandler<ArrayList<ServerTask>> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// No fields are sent. The task list is parsed into ServerTask objects by the request
		// class.
		return new HttpTaskListRequest(params, resultHandler);
	}

	public static Request<Boolean> taskBonus(String task_id,
			OnHttpResultHandler<Boolean> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Sends the single task_id. The Boolean result comes from HttpTaskBonusRequest.
		params.add(new BasicNameValuePair("task_id", task_id));
		return new HttpTaskBonusRequest(params, resultHandler);
	}

	public static Request<ArrayList<SoulmateFeed>> getSoulmateFeedList(
			OnHttpResultHandler<ArrayList<SoulmateFeed>> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Takes no input and sends an empty list. The feed entries come back as SoulmateFeed
		// objects.
		return new HttpSoulmateFeedListRequest(params, resultHandler);
	}

	public static Request<Soulmate> soulmateRandomShare(
			OnHttpResultHandler<Soulmate> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// No fields are sent. The Soulmate result comes from the request class alone.
		return new HttpSoulmateRandomShareRequest(params, resultHandler);
	}

	public static Request<Soulmate> soulmateDirectShare(String number,
			OnHttpResultHandler<Soulmate> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// The argument is named number, but it is sent under the key "uid".
		params.add(new BasicNameValuePair("uid", number));
		return new HttpSoulmateDirectShareRequest(params, resultHandler);
	}

	public static Request<Void> soulmateShareSong(String to_number,
			boolean isRandom, String musics, String message,
			OnHttpResultHandler<Void> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("to", to_number));
		// isRandom becomes "1" for true and "0" for false. musics is sent as one string, so the
		// caller must join several songs into it beforehand.
		params.add(new BasicNameValuePair("random", (isRandom ? 1 : 0) + ""));
		params.add(new BasicNameValuePair("musics", musics));
		params.add(new BasicNameValuePair("message", message));
		return new HttpSoulmateShareSongRequest(params, resultHandler);
	}

	public static Request<ArrayList<Friend>> getFriend(
			OnHttpResultHandler<ArrayList<Friend>> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Takes no input. The friend list is parsed by HttpGetFriendRequest.
		return new HttpGetFriendRequest(params, resultHandler);
	}

	public static Request<Friend> addFriend(boolean isUid, String number,
			OnHttpResultHandler<Friend> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Exactly one of "uid" or "phonenum" is sent, chosen by isUid, and both carry the same
		// number string.
		if (isUid) {
			params.add(new BasicNameValuePair("uid", number));
		} else {
			params.add(new BasicNameValuePair("phonenum", number));
		}
		return new HttpAddFriendRequest(params, resultHandler);
	}

	public static Request<Void> delFriend(String number,
			OnHttpResultHandler<Void> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Unlike addFriend, there is no phone number option here. The value is always sent as
		// "uid".
		params.add(new BasicNameValuePair("uid", number));
		return new HttpDelFriendRequest(params, resultHandler);
	}

	public static Request<Void> invite(String number,
			OnHttpResultHandler<Void> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// The phone number goes under "phone". This is a different key from the "phonenum" used by
		// login and addFriend.
		params.add(new BasicNameValuePair("phone", number));
		return new HttpInviteRequest(params, resultHandler);
	}

	public static Request<ArrayList<String>> batchNumber(String numbers,
			OnHttpResultHandler<ArrayList<String>> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// All numbers travel as one "phones" string that the caller builds. The reply is a list of
		// strings.
		params.add(new BasicNameValuePair("phones", numbers));
		return new HttpBatchNumberRequest(params, resultHandler);
	}

	public static Request<Void> getSoulmateReadFeedTask(String to_phonenum,
			String from_phonenum, String create_time,
			OnHttpResultHandler<Void> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// The feed item is addressed by the to, from and ctime triple, with create_time passed
		// through as a string.
		params.add(new BasicNameValuePair("to", to_phonenum));
		params.add(new BasicNameValuePair("from", from_phonenum));
		params.add(new BasicNameValuePair("ctime", create_time));
		return new HttpSoulmateReadFeedRequest(params, resultHandler);
	}

	public static Request<Void> getSoulmateClearFeedTask(
			OnHttpResultHandler<Void> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// No fields are sent. The call relies only on the request class.
		return new HttpSoulmateClearFeedRequest(params, resultHandler);
	}

	/**
	 * 发现栏目内容
	 * 
	 * @param column_id
	 *            栏目id
	 */
	public static Request<ColumnContent> getColumnContentTask(String column_id,
			OnHttpResultHandler<ColumnContent> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Sends the single column_id. The ColumnContent result comes from
		// HttpColumnContentRequest.
		params.add(new BasicNameValuePair("column_id", column_id));
		return new HttpColumnContentRequest(params, resultHandler);
	}

	public static Request<Song> getMusicInfo(String music_id,
			OnHttpResultHandler<Song> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Sends music_id under its own name. The result is one Song.
		params.add(new BasicNameValuePair("music_id", music_id));
		return new HttpGetMusicInfoRequest(params, resultHandler);
	}

	/**
	 * 发送统计
	 */
	public static Request<Void> sendStatistic(
			int statistic_id, OnHttpResultHandler<Void> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// String.valueOf gives the same decimal text as the "" + n concatenation used elsewhere in
		// this class.
		params.add(new BasicNameValuePair("statistic_id",String.valueOf(statistic_id)));
		return new HttpStatisticRequest(params, resultHandler);
	}

	public static Request<TopContent> getTopContentRequest(String ad_id, OnHttpResultHandler<TopContent> handler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Sends the single ad_id. The TopContent result comes from the request class.
		params.add(new BasicNameValuePair("ad_id", ad_id));
		return new HttpTopContentRequest(params, handler);
	}

	public static Request<String> uuid(OnHttpResultHandler<String> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Takes no input. The String result comes from HttpUUIDRequest.
		return new HttpUUIDRequest(params, resultHandler);
	}

	public static Request<Void> event(String content,
			OnHttpResultHandler<Void> resultHandler) {
		// No parameter list is built. The content string goes straight to HttpEventRequest, so
		// unlike the other methods nothing here shapes the form fields.
		return new HttpEventRequest(content, resultHandler);
	}

	public static Request<ArtistInfo> artistInfo(String singer_id,
			OnHttpResultHandler<ArtistInfo> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// The singer id is sent under "id", the same key that getSingerSong and getSingerAlbum
		// use.
		params.add(new BasicNameValuePair("id", singer_id));
		return new HttpArtistInfoRequest(params, resultHandler);
	}

	public static Request<AlbumDetail> getAlbumInfo(String id,
			OnHttpResultHandler<AlbumDetail> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// The album id is both the "id" form field and a separate constructor argument.
		params.add(new BasicNameValuePair("id", id));
		return new HttpAlbumInfoRequest(id, params, resultHandler);
	}

	public static Request<LoginResult> loginWeibo(String uid, String token,
			String nickname, OnHttpResultHandler<LoginResult> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("nickname", nickname));
		// The signed text orders the fields token, uid, nickname, unlike the list order above, and
		// joins the raw values with no URL encoding. For example, uid "u1", token "t1", nickname
		// "n" gives "token=t1&uid=u1&nickname=n". Unlike getSongDetail, there is no path prefix
		// and no Server extra.
		String urlParams = "token=" + token + "&uid=" + uid + "&nickname=" + nickname;
		String urlEncypt = DalsanixUtils.Signature(urlParams);
		// The signature is appended last, after the three fields it covers.
		params.add(new BasicNameValuePair("_h", urlEncypt));
		return new HttpWeiboLoginRequest(params, resultHandler);
	}

	public static Request<LoginResult> loginWeiXin(String uid, String token,
			String nickname, OnHttpResultHandler<LoginResult> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("nickname", nickname));
		// Same fields, same signed text and same "_h" step as loginWeibo. Only the request class
		// differs, so keep the two methods in step.
		String urlParams = "token=" + token + "&uid=" + uid + "&nickname=" + nickname;
		String urlEncypt = DalsanixUtils.Signature(urlParams);
		params.add(new BasicNameValuePair("_h", urlEncypt));
		return new HttpWeiXinLoginRequest(params, resultHandler);
	}

	public static Request<DalsanixNotification> notification(OnHttpResultHandler<DalsanixNotification> resultHandler){
		// No fields are sent. The notification is parsed by HttpNotificationRequest.
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		return new HttpNotificationRequest(params, resultHandler);
	}

	public static Request<Void> suggestion(String uid, String msg, OnHttpResultHandler<Void> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// uid and msg are sent verbatim. The caller supplies the uid explicitly.
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("msg", msg));
		return new HttpSuggestionRequest(params, resultHandler);
	}

	public static Request<ArrayList<String>> suggestionWords(String key, OnHttpResultHandler<ArrayList<String>> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// The search key is sent under "q", unlike searchSong, which uses "key".
		params.add(new BasicNameValuePair("q", key));
		return new HttpSuggestionWordsRequest(params, resultHandler);
	}

	public static Request<SongExtra> getSongExtra(String music_id, OnHttpResultHandler<SongExtra> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// music_id is sent under the key "id".
		params.add(new BasicNameValuePair("id", music_id));
		return new HttpSongExtraRequest(params, resultHandler);
	}
	
	public static Request<ArrayList<FirstPage>> firstPage(String version, OnHttpResultHandler<ArrayList<FirstPage>> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// The caller's version string is the only field.
		params.add(new BasicNameValuePair("version", version));
		return new HttpFirstPagesRequest(params, resultHandler);
	}
	
	public static Request<CrossoverResult> hotNew(int offset, int hot_new, 
			OnHttpResultHandler<CrossoverResult> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// offset and hot_new are sent as decimal strings and passed through without checks.
		params.add(new BasicNameValuePair("offset", String.valueOf(offset)));
		params.add(new BasicNameValuePair("hot_new", String.valueOf(hot_new)));
		return new HttpCOHotNewRequest(params, resultHandler);
	}
	
	public static Request<CrossoverResult> userCross(Context context, String uid, int offset,
			OnHttpResultHandler<CrossoverResult> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// uid is both a form field and, with the Android Context, a constructor argument for
		// HttpCOUserInfoRequest.
		params.add(new BasicNameValuePair("offset", String.valueOf(offset)));
		params.add(new BasicNameValuePair("uid", uid));
		return new HttpCOUserInfoRequest(context, uid, params, resultHandler);
	}
	
	public static Request<Void> favCross(String uid, int create_time, int status, 
			OnHttpResultHandler<Void> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// A crossover post is addressed by its uid and create_time pair. The same pair identifies
		// it in zanCross, crossoverDetail and deleteCrossover, and in reportCrossover under the
		// reported_ prefix.
		params.add(new BasicNameValuePair("uid", String.valueOf(uid)));
		params.add(new BasicNameValuePair("create_time", String.valueOf(create_time)));
		params.add(new BasicNameValuePair("status", String.valueOf(status)));
		return new HttpFavCrossRequest(params, resultHandler);
	}
	
	public static Request<Void> zanCross(String uid, int create_time, int status, 
			OnHttpResultHandler<Void> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Uses the same three fields as favCross, with status passed through. Only the request
		// class differs.
		params.add(new BasicNameValuePair("uid", String.valueOf(uid)));
		params.add(new BasicNameValuePair("create_time", String.valueOf(create_time)));
		params.add(new BasicNameValuePair("status", String.valueOf(status)));
		return new HttpZanCrossRequest(params, resultHandler);
	}
	
	public static Request<ArrayList<Crossover>> myFavCross(
			OnHttpResultHandler<ArrayList<Crossover>> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Takes no input. The favourited posts come back as Crossover objects.
		return new HttpMyFavCORequest(params, resultHandler);
	}
	
	public static Request<ArrayList<MyZanCrossover>> myZanCross(
			OnHttpResultHandler<ArrayList<MyZanCrossover>> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Takes no input. The result type is MyZanCrossover, not Crossover.
		return new HttpMyZanCORequest(params, resultHandler);
	}
	
	public static Request<Void> publishCrossover(String cover, String title, String bgm, String pics, 
			OnHttpResultHandler<Void> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("cover", cover));
		params.add(new BasicNameValuePair("title", title));
		params.add(new BasicNameValuePair("bgm", bgm));
		// cross_type is fixed at "0" here, while publishCrossoverVideo sends "1" through the same
		// HttpPublishCORequest. That field and the bgm/pics versus video fields are what tell the
		// two shapes apart.
		params.add(new BasicNameValuePair("cross_type", "0"));
		// pics is one string, so several images must be combined by the caller.
		params.add(new BasicNameValuePair("pics", pics));
		return new HttpPublishCORequest(params, resultHandler);
	}
	
	public static Request<ResultCOInfo> crossoverDetail(String uid, int create_time, 
			OnHttpResultHandler<ResultCOInfo> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Sends only the uid and create_time pair that identifies the post.
		params.add(new BasicNameValuePair("uid", String.valueOf(uid)));
		params.add(new BasicNameValuePair("create_time", String.valueOf(create_time)));
		return new HttpCrossoverDetailRequest(params, resultHandler);
	}
	
	public static Request<Void> deleteCrossover(String uid, int create_time, 
			OnHttpResultHandler<Void> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Same identifying pair as crossoverDetail. The outcome is reported only through
		// resultHandler.
		params.add(new BasicNameValuePair("uid", String.valueOf(uid)));
		params.add(new BasicNameValuePair("create_time", String.valueOf(create_time)));
		return new HttpDelCORequest(params, resultHandler);
	}
	
	public static Request<Void> reportCrossover(String reported_uid, int reported_create_time, 
			String text, OnHttpResultHandler<Void> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// The post is named by reported_uid and reported_create_time, and the report text is sent
		// verbatim.
		params.add(new BasicNameValuePair("reported_uid", reported_uid));
		params.add(new BasicNameValuePair("reported_create_time", String.valueOf(reported_create_time)));
		params.add(new BasicNameValuePair("text", text));
		return new HttpReportCORequest(params, resultHandler);
	}
	
	public static Request<CrossoverResult> topicList(int offset, String topic, 
			OnHttpResultHandler<CrossoverResult> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// offset is sent as a decimal string and topic as given.
		params.add(new BasicNameValuePair("offset", String.valueOf(offset)));
		params.add(new BasicNameValuePair("topic", topic));
		return new HttpCOTopicListRequest(params, resultHandler);
	}
	
	public static Request<ArrayList<BestColumn>> columnList(String type,
			OnHttpResultHandler<ArrayList<BestColumn>> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// type is a string here, sent unchanged.
		params.add(new BasicNameValuePair("type", type));
		return new HttpColumnListRequest(params, resultHandler);
	}
	
	public static Request<Void> publishCrossoverVideo(String cover, String title, String video, 
			OnHttpResultHandler<Void> resultHandler) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("cover", cover));
		params.add(new BasicNameValuePair("title", title));
		params.add(new BasicNameValuePair("video", video));
		// The "1" marks the video shape. This variant sends no bgm or pics and carries the video
		// string instead.
		params.add(new BasicNameValuePair("cross_type", "1"));
		return new HttpPublishCORequest(params, resultHandler);
	}
	
}
