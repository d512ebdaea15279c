/*
 * Wraps a remote movie-ticketing partner API as one JSON-returning method per remote operation:
 * cities, counties, cinemas, movies, schedules, seats, rooms, ticket orders, payment notices,
 * comments and reviews. Every operation method takes the same path. getSysArgumentValue reads the
 * URL, app key and secret code, and the method returns code -113 if any is blank. getParams then
 * seeds a fresh map with those credentials and the remote method name, the method adds its own
 * parameters, and GewaraUtils.execute sends the request. A response carrying a code field is
 * handed back as is, a clean one is wrapped as code "0" plus a payload key, and any Exception
 * becomes code -114. The class holds no fields, so configuration is reread on every call and calls
 * need no set order.
 */
package net.taltevan.thirdinterface.gewara.impl;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.thirdinterface.gewara.IGewaraService;
import net.taltevan.thirdinterface.gewara.util.GewaraUtils;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Has no instance state, so one instance can serve any number of callers; each method builds its
 * own parameter map and result object per call.
 */
public class GewaraService implements IGewaraService {

	// 获取得到所有城市
	@Override
	public JSONObject getCityList() throws Exception {
		// Result object for the success, missing-configuration and exception outcomes; the remote
		// error path instead returns the remote response itself.
		JSONObject jResult = new JSONObject();
		try {
			// Configuration is fetched on each call rather than cached, so a change in the system
			// argument store takes effect on the next request without a restart.
			JSONObject jSysValue = getSysArgumentValue();
			String url = jSysValue.optString("url");
			String appkey = jSysValue.optString("appkey");
			String secretcode = jSysValue.optString("secretcode");
			// optString yields an empty string for a missing key, and getSysArgumentValue returns
			// an empty object when no argument record exists, so both cases land here as code -113
			// instead of reaching the network.
			if (StringUtils.isBlank(url) || StringUtils.isBlank(appkey) || StringUtils.isBlank(secretcode)) {
				jResult.put("code", "-113");
				jResult.put("error", "对接参数没有配置好");
				return jResult;
			}
			// The method name string selects the remote operation; the map already holds appkey,
			// secretcode and method, and this operation adds nothing else.
			Map<String, String> params = getParams(appkey, secretcode, "com.gewara.partner.movie.cityList");
			JSONObject jExecuteResult = GewaraUtils.execute(url, params);
			// The remote response is treated as an error when it has any code field: optString
			// returns "" only when the key is absent. For example, a response {"code":"1001",...}
			// is returned unchanged, while {"cityList":[...]} falls through to be wrapped with
			// code "0".
			if (!jExecuteResult.optString("code").equals("")) {
				return jExecuteResult;
			}
			jResult.put("code", "0");
			// optJSONArray returns null when cityList is missing or not an array, and org.json's
			// put removes a key given null, so the caller may then see only code "0" with no list.
			jResult.put("cityList", jExecuteResult.optJSONArray("cityList"));
		} catch (Exception e) {
			// Catches failures from the configuration lookup and from execute alike, so callers
			// get a -114 result object rather than an exception, though the signature still
			// declares throws Exception.
			jResult.put("code", "-114");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}
	
	/**
	 * 查询城市对应区县列表
	 */
	@Override
	public JSONObject getCountyList(String citycode) throws Exception {
		// Same configuration check, remote-error passthrough and exception mapping as getCityList;
		// only the method name and citycode parameter differ.
		JSONObject jResult = new JSONObject();
		try {
			JSONObject jSysValue = getSysArgumentValue();
			String url = jSysValue.optString("url");
			String appkey = jSysValue.optString("appkey");
			String secretcode = jSysValue.optString("secretcode");
			if (StringUtils.isBlank(url) || StringUtils.isBlank(appkey) || StringUtils.isBlank(secretcode)) {
				jResult.put("code", "-113");
				jResult.put("error", "对接参数没有配置好");
				return jResult;
			}
			Map<String, String> params = getParams(appkey, secretcode, "com.gewara.partner.countyList");
			// citycode is put even when null or blank, unlike the optional parameters in other
			// methods; HashMap accepts a null value.
			params.put("citycode", citycode);
			JSONObject jExecuteResult = GewaraUtils.execute(url, params);
			if (!jExecuteResult.optString("code").equals("")) {
				return jExecuteResult;
			}
			jResult.put("code", "0");
			// The county array is read from countyList but stored under the key cityList, so
			// callers of this method must read cityList to get the counties.
			jResult.put("cityList", jExecuteResult.optJSONArray("countyList"));
		} catch (Exception e) {
			jResult.put("code", "-114");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	// 获取得到所有当前开放对接的城市
	@Override
	public JSONObject getOpenPartnerCityList() throws Exception {
		// Same request pattern as getCityList, against the open-partner city list operation; the
		// array is returned under cityList.
		JSONObject jResult = new JSONObject();
		try {
			JSONObject jSysValue = getSysArgumentValue();
			String url = jSysValue.optString("url");
			String appkey = jSysValue.optString("appkey");
			String secretcode = jSysValue.optString("secretcode");
			if (StringUtils.isBlank(url) || StringUtils.isBlank(appkey) || StringUtils.isBlank(secretcode)) {
				jResult.put("code", "-113");
				jResult.put("error", "对接参数没有配置好");
				return jResult;
			}
			Map<String, String> params = getParams(appkey, secretcode, "com.gewara.partner.movie.openPartnerCityList");
			JSONObject jExecuteResult = GewaraUtils.execute(url, params);
			if (!jExecuteResult.optString("code").equals("")) {
				return jExecuteResult;
			}
			jResult.put("code", "0");
			jResult.put("cityList", jExecuteResult.optJSONArray("cityList"));
		} catch (Exception e) {
			jResult.put("code", "-114");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	// 获取得到电影院详细信息
	@Override
	public JSONObject getCinemaDetail(String cinemaid, String fields, String picwidth, String picheight) throws Exception {
		// Fetches one cinema; the whole remote response object becomes the payload under cinema
		// rather than a single array.
		JSONObject jResult = new JSONObject();
		try {
			JSONObject jSysValue = getSysArgumentValue();
			String url = jSysValue.optString("url");
			String appkey = jSysValue.optString("appkey");
			String secretcode = jSysValue.optString("secretcode");
			if (StringUtils.isBlank(url) || StringUtils.isBlank(appkey) || StringUtils.isBlank(secretcode)) {
				jResult.put("code", "-113");
				jResult.put("error", "对接参数没有配置好");
				return jResult;
			}
			Map<String, String> params = getParams(appkey, secretcode, "com.gewara.partner.movie.cinemaDetail");
			params.put("cinemaid", cinemaid);
			// fields is sent only when it has non-whitespace text, so a blank or null value leaves
			// field selection to the remote side's default handling of an absent key.
			if (StringUtils.isNotBlank(fields)) {
				params.put("fields", fields);
			}
			// Picture size is sent only as a pair: with picwidth "200" and picheight "" neither
			// key is added, so a single dimension is never sent alone.
			if (StringUtils.isNotBlank(picwidth) && StringUtils.isNotBlank(picheight)) {
				params.put("picwidth", picwidth);
				params.put("picheight", picheight);
			}
			JSONObject jExecuteResult = GewaraUtils.execute(url, params);
			if (!jExecuteResult.optString("code").equals("")) {
				return jExecuteResult;
			}
			jResult.put("code", "0");
			// The full response is nested, so on success the caller reads cinema from the result,
			// e.g. {"code":"0","cinema":{...}}.
			jResult.put("cinema", jExecuteResult);
		} catch (Exception e) {
			jResult.put("code", "-114");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	// 获取得到电影详细信息
	@Override
	public JSONObject getMovieDetail(String movieid, String fields, String picwidth, String picheight) throws Exception {
		// Mirrors getCinemaDetail for one movie: movieid is always sent, fields and the
		// picture-size pair only when given, and the response is nested under movie.
		JSONObject jResult = new JSONObject();
		try {
			JSONObject jSysValue = getSysArgumentValue();
			String url = jSysValue.optString("url");
			String appkey = jSysValue.optString("appkey");
			String secretcode = jSysValue.optString("secretcode");
			if (StringUtils.isBlank(url) || StringUtils.isBlank(appkey) || StringUtils.isBlank(secretcode)) {
				jResult.put("code", "-113");
				jResult.put("error", "对接参数没有配置好");
				return jResult;
			}
			Map<String, String> params = getParams(appkey, secretcode, "com.gewara.partner.movie.movieDetail");
			params.put("movieid", movieid);
			if (StringUtils.isNotBlank(fields)) {
				params.put("fields", fields);
			}
			if (StringUtils.isNotBlank(picwidth) && StringUtils.isNotBlank(picheight)) {
				params.put("picwidth", picwidth);
				params.put("picheight", picheight);
			}
			JSONObject jExecuteResult = GewaraUtils.execute(url, params);
			if (!jExecuteResult.optString("code").equals("")) {
				return jExecuteResult;
			}
			jResult.put("code", "0");
			jResult.put("movie", jExecuteResult);
		} catch (Exception e) {
			jResult.put("code", "-114");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	// 获取得到即将上映的电影列表
	@Override
	public JSONObject getFutureMovieList(int from, int maxnum, String fields, String picwidth, String picheight)
			throws Exception {
		// Paged listing: from is always sent, maxnum only when positive, plus the same optional
		// fields and picture-size pair as the detail methods.
		JSONObject jResult = new JSONObject();
		try {
			JSONObject jSysValue = getSysArgumentValue();
			String url = jSysValue.optString("url");
			String appkey = jSysValue.optString("appkey");
			String secretcode = jSysValue.optString("secretcode");
			if (StringUtils.isBlank(url) || StringUtils.isBlank(appkey) || StringUtils.isBlank(secretcode)) {
				jResult.put("code", "-113");
				jResult.put("error", "对接参数没有配置好");
				return jResult;
			}
			Map<String, String> params = getParams(appkey, secretcode, "com.gewara.partner.movie.futureMovieList");
			// Concatenating with an empty string turns the int into its decimal text, e.g. from 0
			// becomes "0"; a negative from is sent as is.
			params.put("from", from + "");
			// maxnum 0 or below omits the key entirely, so passing 0 means no page size is sent;
			// maxnum 20 is sent as "20".
			if (maxnum > 0) {
				params.put("maxnum", maxnum + "");
			}
			if (StringUtils.isNotBlank(fields)) {
				params.put("fields", fields);
			}
			if (StringUtils.isNotBlank(picwidth) && StringUtils.isNotBlank(picheight)) {
				params.put("picwidth", picwidth);
				params.put("picheight", picheight);
			}
			JSONObject jExecuteResult = GewaraUtils.execute(url, params);
			if (!jExecuteResult.optString("code").equals("")) {
				return jExecuteResult;
			}
			jResult.put("code", "0");
			jResult.put("movieList", jExecuteResult.optJSONArray("movieList"));
		} catch (Exception e) {
			jResult.put("code", "-114");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	// 获取得到指定城市的电影院列表
	@Override
	public JSONObject getOpenCinemaListByCitycode(String citycode, String fields, String picwidth, String picheight)
			throws Exception {
		// Lists cinemas for a city; citycode is always put, while fields and the picture-size pair
		// stay optional.
		JSONObject jResult = new JSONObject();
		try {
			JSONObject jSysValue = getSysArgumentValue();
			String url = jSysValue.optString("url");
			String appkey = jSysValue.optString("appkey");
			String secretcode = jSysValue.optString("secretcode");
			if (StringUtils.isBlank(url) || StringUtils.isBlank(appkey) || StringUtils.isBlank(secretcode)) {
				jResult.put("code", "-113");
				jResult.put("error", "对接参数没有配置好");
				return jResult;
			}
			Map<String, String> params = getParams(appkey, secretcode,
					"com.gewara.partner.movie.openCinemaListByCitycode");
			// Unlike the optional parameters below, citycode is put without a blank check, so a
			// null or empty value is passed on to execute.
			params.put("citycode", citycode);
			if (StringUtils.isNotBlank(fields)) {
				params.put("fields", fields);
			}
			if (StringUtils.isNotBlank(picwidth) && StringUtils.isNotBlank(picheight)) {
				params.put("picwidth", picwidth);
				params.put("picheight", picheight);
			}
			JSONObject jExecuteResult = GewaraUtils.execute(url, params);
			if (!jExecuteResult.optString("code").equals("")) {
				return jExecuteResult;
			}
			jResult.put("code", "0");
			jResult.put("cinemaList", jExecuteResult.optJSONArray("cinemaList"));
		} catch (Exception e) {
			jResult.put("code", "-114");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	// 获取得到某天有排期的电影院
	@Override
	public JSONObject getOpenCinemaListByPlaydate(String playdate, String movieid, String citycode, String fields,
			String picwidth, String picheight) throws Exception {
		// Lists cinemas with schedules on a given day; playdate is required and put unchecked,
		// while movieid and citycode narrow the query only when non-blank.
		JSONObject jResult = new JSONObject();
		try {
			JSONObject jSysValue = getSysArgumentValue();
			String url = jSysValue.optString("url");
			String appkey = jSysValue.optString("appkey");
			String secretcode = jSysValue.optString("secretcode");
			if (StringUtils.isBlank(url) || StringUtils.isBlank(appkey) || StringUtils.isBlank(secretcode)) {
				jResult.put("code", "-113");
				jResult.put("error", "对接参数没有配置好");
				return jResult;
			}
			Map<String, String> params = getParams(appkey, secretcode,
					"com.gewara.partner.movie.openCinemaListByPlaydate");
			params.put("playdate", playdate);
			// Blank movieid and citycode are skipped, so the same method serves an all-movies or
			// all-cities query by passing null or "".
			if (StringUtils.isNotBlank(movieid)) {
				params.put("movieid", movieid);
			}
			if (StringUtils.isNotBlank(citycode)) {
				params.put("citycode", citycode);
			}
			if (StringUtils.isNotBlank(fields)) {
				params.put("fields", fields);
			}
			if (StringUtils.isNotBlank(picwidth) && StringUtils.isNotBlank(picheight)) {
				params.put("picwidth", picwidth);
				params.put("picheight", picheight);
			}
			JSONObject jExecuteResult = GewaraUtils.execute(url, params);
			if (!jExecuteResult.optString("code").equals("")) {
				return jExecuteResult;
			}
			jResult.put("code", "0");
			jResult.put("cinemaList", jExecuteResult.optJSONArray("cinemaList"));
		} catch (Exception e) {
			jResult.put("code", "-114");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	// 获取得到有排期的电影列表
	@Override
	public JSONObject getOpenMovieList(String cinemaid, String playdate, String citycode, String fields, String picwidth,
			String picheight) throws Exception {
		// Lists movies with schedules; here cinemaid and playdate are optional filters while
		// citycode is always sent, the reverse emphasis of getOpenCinemaListByPlaydate.
		JSONObject jResult = new JSONObject();
		try {
			JSONObject jSysValue = getSysArgumentValue();
			String url = jSysValue.optString("url");
			String appkey = jSysValue.optString("appkey");
			String secretcode = jSysValue.optString("secretcode");
			if (StringUtils.isBlank(url) || StringUtils.isBlank(appkey) || StringUtils.isBlank(secretcode)) {
				jResult.put("code", "-113");
				jResult.put("error", "对接参数没有配置好");
				return jResult;
			}
			Map<String, String> params = getParams(appkey, secretcode, "com.gewara.partner.movie.openMovieList");
			if (StringUtils.isNotBlank(cinemaid)) {
				params.put("cinemaid", cinemaid);
			}
			if (StringUtils.isNotBlank(playdate)) {
				params.put("playdate", playdate);
			}
			// citycode is put unconditionally, so a null value still appears as a key in the map
			// handed to execute.
			params.put("citycode", citycode);
			if (StringUtils.isNotBlank(fields)) {
				params.put("fields", fields);
			}
			if (StringUtils.isNotBlank(picwidth) && StringUtils.isNotBlank(picheight)) {
				params.put("picwidth", picwidth);
				params.put("picheight", picheight);
			}
			JSONObject jExecuteResult = GewaraUtils.execute(url, params);
			if (!jExecuteResult.optString("code").equals("")) {
				return jExecuteResult;
			}
			jResult.put("code", "0");
			jResult.put("movieList", jExecuteResult.optJSONArray("movieList"));
		} catch (Exception e) {
			jResult.put("code", "-114");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	// 获取得到指定电影在电影院中的放映日期列表
	@Override
	public JSONObject getPlaydateList(String cinemaid, String movieid) throws Exception {
		// Both cinemaid and movieid are put unchecked, so this lookup expects both identifiers;
		// the dates come back under playdateList.
		JSONObject jResult = new JSONObject();
		try {
			JSONObject jSysValue = getSysArgumentValue();
			String url = jSysValue.optString("url");
			String appkey = jSysValue.optString("appkey");
			String secretcode = jSysValue.optString("secretcode");
			if (StringUtils.isBlank(url) || StringUtils.isBlank(appkey) || StringUtils.isBlank(secretcode)) {
				jResult.put("code", "-113");
				jResult.put("error", "对接参数没有配置好");
				return jResult;
			}
			Map<String, String> params = getParams(appkey, secretcode, "com.gewara.partner.movie.playdateList");
			params.put("cinemaid", cinemaid);
			params.put("movieid", movieid);
			JSONObject jExecuteResult = GewaraUtils.execute(url, params);
			if (!jExecuteResult.optString("code").equals("")) {
				return jExecuteResult;
			}
			jResult.put("code", "0");
			jResult.put("playdateList", jExecuteResult.optJSONArray("playdateList"));
		} catch (Exception e) {
			jResult.put("code", "-114");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	// 获取得到某天的放映场次列表
	@Override
	public JSONObject getOpiList(String playdate, String cinemaid, String movieid, String fields) throws Exception {
		// Lists showings for a day; playdate is required, cinemaid, movieid and fields are
		// optional, and there is no picture-size pair for this operation.
		JSONObject jResult = new JSONObject();
		try {
			JSONObject jSysValue = getSysArgumentValue();
			String url = jSysValue.optString("url");
			String appkey = jSysValue.optString("appkey");
			String secretcode = jSysValue.optString("secretcode");
			if (StringUtils.isBlank(url) || StringUtils.isBlank(appkey) || StringUtils.isBlank(secretcode)) {
				jResult.put("code", "-113");
				jResult.put("error", "对接参数没有配置好");
				return jResult;
			}
			Map<String, String> params = getParams(appkey, secretcode, "com.gewara.partner.movie.opiList");
			params.put("playdate", playdate);
			if (StringUtils.isNotBlank(cinemaid)) {
				params.put("cinemaid", cinemaid);
			}
			if (StringUtils.isNotBlank(movieid)) {
				params.put("movieid", movieid);
			}
			if (StringUtils.isNotBlank(fields)) {
				params.put("fields", fields);
			}
			JSONObject jExecuteResult = GewaraUtils.execute(url, params);
			if (!jExecuteResult.optString("code").equals("")) {
				// This is the only method that also prints the remote error response to standard
				// output before returning it unchanged, so failures of this listing show up in
				// console logs.
				System.out
						.println("..............................................gewara.........com.gewara.partner.movie.opiList......error="
								+ jExecuteResult.toString());
				return jExecuteResult;
			}
			jResult.put("code", "0");
			jResult.put("opiList", jExecuteResult.optJSONArray("opiList"));
		} catch (Exception e) {
			jResult.put("code", "-114");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	// 获取得到一个场次的座位信息
	@Override
	public JSONObject getOpiSeatInfo(String mpid, String fields) throws Exception {
		// Fetches seat data for one showing identified by mpid; the whole response is nested under
		// opiSeatInfo.
		JSONObject jResult = new JSONObject();
		try {
			JSONObject jSysValue = getSysArgumentValue();
			String url = jSysValue.optString("url");
			String appkey = jSysValue.optString("appkey");
			String secretcode = jSysValue.optString("secretcode");
			if (StringUtils.isBlank(url) || StringUtils.isBlank(appkey) || StringUtils.isBlank(secretcode)) {
				jResult.put("code", "-113");
				jResult.put("error", "对接参数没有配置好");
				return jResult;
			}
			Map<String, String> params = getParams(appkey, secretcode, "com.gewara.partner.movie.opiSeatInfo");
			params.put("mpid", mpid);
			if (StringUtils.isNotBlank(fields)) {
				params.put("fields", fields);
			}
			JSONObject jExecuteResult = GewaraUtils.execute(url, params);
			if (!jExecuteResult.optString("code").equals("")) {
				return jExecuteResult;
			}
			jResult.put("code", "0");
			jResult.put("opiSeatInfo", jExecuteResult);
		} catch (Exception e) {
			jResult.put("code", "-114");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	// 获取得到一个场次当前被锁定的座位
	@Override
	public JSONObject getOpiLockSeatInfo(String mpid) throws Exception {
		// Only mpid is sent; the response with the locked seats is nested under opiLockSeatInfo,
		// separate from the full seat data returned by getOpiSeatInfo.
		JSONObject jResult = new JSONObject();
		try {
			JSONObject jSysValue = getSysArgumentValue();
			String url = jSysValue.optString("url");
			String appkey = jSysValue.optString("appkey");
			String secretcode = jSysValue.optString("secretcode");
			if (StringUtils.isBlank(url) || StringUtils.isBlank(appkey) || StringUtils.isBlank(secretcode)) {
				jResult.put("code", "-113");
				jResult.put("error", "对接参数没有配置好");
				return jResult;
			}
			Map<String, String> params = getParams(appkey, secretcode, "com.gewara.partner.movie.opiLockSeatInfo");
			params.put("mpid", mpid);
			JSONObject jExecuteResult = GewaraUtils.execute(url, params);
			if (!jExecuteResult.optString("code").equals("")) {
				return jExecuteResult;
			}
			jResult.put("code", "0");
			jResult.put("opiLockSeatInfo", jExecuteResult);
		} catch (Exception e) {
			jResult.put("code", "-114");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	// 获取得到指定电影院的放映厅列表
	@Override
	public JSONObject getRoomList(String cinemaid) throws Exception {
		// Lists the rooms of one cinema; cinemaid is put unchecked and the array comes back under
		// roomList.
		JSONObject jResult = new JSONObject();
		try {
			JSONObject jSysValue = getSysArgumentValue();
			String url = jSysValue.optString("url");
			String appkey = jSysValue.optString("appkey");
			String secretcode = jSysValue.optString("secretcode");
			if (StringUtils.isBlank(url) || StringUtils.isBlank(appkey) || StringUtils.isBlank(secretcode)) {
				jResult.put("code", "-113");
				jResult.put("error", "对接参数没有配置好");
				return jResult;
			}
			Map<String, String> params = getParams(appkey, secretcode, "com.gewara.partner.movie.roomList");
			params.put("cinemaid", cinemaid);
			JSONObject jExecuteResult = GewaraUtils.execute(url, params);
			if (!jExecuteResult.optString("code").equals("")) {
				return jExecuteResult;
			}
			jResult.put("code", "0");
			jResult.put("roomList", jExecuteResult.optJSONArray("roomList"));
		} catch (Exception e) {
			jResult.put("code", "-114");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	// 获取得到指定时间后有更新的放映厅列表
	@Override
	public JSONObject getUpdateRoomList(Date updatedate, String cinemaid, String citycode) throws Exception {
		// Lists rooms changed after updatedate, optionally narrowed by cinemaid or citycode; the
		// result key roomList matches getRoomList so callers can treat both alike.
		JSONObject jResult = new JSONObject();
		try {
			JSONObject jSysValue = getSysArgumentValue();
			String url = jSysValue.optString("url");
			String appkey = jSysValue.optString("appkey");
			String secretcode = jSysValue.optString("secretcode");
			if (StringUtils.isBlank(url) || StringUtils.isBlank(appkey) || StringUtils.isBlank(secretcode)) {
				jResult.put("code", "-113");
				jResult.put("error", "对接参数没有配置好");
				return jResult;
			}
			Map<String, String> params = getParams(appkey, secretcode, "com.gewara.partner.movie.updateRoomList");
			// The Date is sent as its toString text, and a null Date becomes the four-character
			// string "null" rather than an omitted key.
			params.put("updatedate", updatedate + "");
			if (StringUtils.isNotBlank(cinemaid)) {
				params.put("cinemaid", cinemaid);
			}
			if (StringUtils.isNotBlank(citycode)) {
				params.put("citycode", citycode);
			}
			JSONObject jExecuteResult = GewaraUtils.execute(url, params);
			if (!jExecuteResult.optString("code").equals("")) {
				return jExecuteResult;
			}
			jResult.put("code", "0");
			jResult.put("roomList", jExecuteResult.optJSONArray("roomList"));
		} catch (Exception e) {
			jResult.put("code", "-114");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	// 获取得到指定放映厅的座位信息
	@Override
	public JSONObject getRoomSeatInfo(String roomid) throws Exception {
		// Fetches the seat layout of one room by roomid; the whole response is nested under
		// roomSeat.
		JSONObject jResult = new JSONObject();
		try {
			JSONObject jSysValue = getSysArgumentValue();
			String url = jSysValue.optString("url");
			String appkey = jSysValue.optString("appkey");
			String secretcode = jSysValue.optString("secretcode");
			if (StringUtils.isBlank(url) || StringUtils.isBlank(appkey) || StringUtils.isBlank(secretcode)) {
				jResult.put("code", "-113");
				jResult.put("error", "对接参数没有配置好");
				return jResult;
			}
			Map<String, String> params = getParams(appkey, secretcode, "com.gewara.partner.movie.roomSeatInfo");
			params.put("roomid", roomid);
			JSONObject jExecuteResult = GewaraUtils.execute(url, params);
			if (!jExecuteResult.optString("code").equals("")) {
				return jExecuteResult;
			}
			jResult.put("code", "0");
			jResult.put("roomSeat", jExecuteResult);
		} catch (Exception e) {
			jResult.put("code", "-114");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	// 创建一个购票订单
	@Override
	public JSONObject addTicketOrder(JSONObject jTicketOrder) throws Exception {
		// Builds an order request from the caller's JSON object instead of separate arguments; the
		// response is nested under ticketOrder.
		JSONObject jResult = new JSONObject();
		try {
			JSONObject jSysValue = getSysArgumentValue();
			String url = jSysValue.optString("url");
			String appkey = jSysValue.optString("appkey");
			String secretcode = jSysValue.optString("secretcode");
			if (StringUtils.isBlank(url) || StringUtils.isBlank(appkey) || StringUtils.isBlank(secretcode)) {
				jResult.put("code", "-113");
				jResult.put("error", "对接参数没有配置好");
				return jResult;
			}
			Map<String, String> params = getParams(appkey, secretcode, "com.gewara.partner.movie.addTicketOrder");
			// optString returns "" for absent keys, so a missing mpid, mobile, language, edition,
			// seatLabel or ukey is still sent, as an empty string, rather than omitted.
			params.put("mpid", jTicketOrder.optString("mpid"));
			params.put("mobile", jTicketOrder.optString("mobile"));
			params.put("language", jTicketOrder.optString("language"));
			params.put("edition", jTicketOrder.optString("edition"));
			params.put("seatLabel", jTicketOrder.optString("seatLabel"));
			params.put("ukey", jTicketOrder.optString("ukey"));
			// fields is the one order key sent only when non-blank; optString is called twice,
			// which reads the same value both times.
			if (StringUtils.isNotBlank(jTicketOrder.optString("fields"))) {
				params.put("fields", jTicketOrder.optString("fields"));
			}
			JSONObject jExecuteResult = GewaraUtils.execute(url, params);
			if (!jExecuteResult.optString("code").equals("")) {
				return jExecuteResult;
			}
			jResult.put("code", "0");
			jResult.put("ticketOrder", jExecuteResult);
		} catch (Exception e) {
			jResult.put("code", "-114");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	// 查询购票订单详情
	@Override
	public JSONObject getTicketOrderDetail(String tradeno, String fields) throws Exception {
		// Looks up an order by tradeno, with optional fields; the result key ticketOrder is the
		// same one addTicketOrder uses, so callers can parse both the same way.
		JSONObject jResult = new JSONObject();
		try {
			JSONObject jSysValue = getSysArgumentValue();
			String url = jSysValue.optString("url");
			String appkey = jSysValue.optString("appkey");
			String secretcode = jSysValue.optString("secretcode");
			if (StringUtils.isBlank(url) || StringUtils.isBlank(appkey) || StringUtils.isBlank(secretcode)) {
				jResult.put("code", "-113");
				jResult.put("error", "对接参数没有配置好");
				return jResult;
			}
			Map<String, String> params = getParams(appkey, secretcode, "com.gewara.partner.movie.ticketOrderDetail");
			params.put("tradeno", tradeno);
			if (StringUtils.isNotBlank(fields)) {
				params.put("fields", fields);
			}
			JSONObject jExecuteResult = GewaraUtils.execute(url, params);
			if (!jExecuteResult.optString("code").equals("")) {
				return jExecuteResult;
			}
			jResult.put("code", "0");
			jResult.put("ticketOrder", jExecuteResult);
		} catch (Exception e) {
			jResult.put("code", "-114");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	// 查询购票订单的其他信息
	@Override
	public JSONObject getTicketOrderOtherInfo(String tradeno) throws Exception {
		// Fetches extra order information by tradeno; the response is nested under
		// ticketOrderOtherInfo.
		JSONObject jResult = new JSONObject();
		try {
			JSONObject jSysValue = getSysArgumentValue();
			String url = jSysValue.optString("url");
			String appkey = jSysValue.optString("appkey");
			String secretcode = jSysValue.optString("secretcode");
			if (StringUtils.isBlank(url) || StringUtils.isBlank(appkey) || StringUtils.isBlank(secretcode)) {
				jResult.put("code", "-113");
				jResult.put("error", "对接参数没有配置好");
				return jResult;
			}
			Map<String, String> params = getParams(appkey, secretcode, "com.gewara.partner.movie.ticketOrderOtherInfo");
			params.put("tradeno", tradeno);
			JSONObject jExecuteResult = GewaraUtils.execute(url, params);
			if (!jExecuteResult.optString("code").equals("")) {
				return jExecuteResult;
			}
			jResult.put("code", "0");
			jResult.put("ticketOrderOtherInfo", jExecuteResult);
		} catch (Exception e) {
			jResult.put("code", "-114");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	// 重新发送短信
	@Override
	public JSONObject reSendSms(String tradeno) throws Exception {
		// Asks the remote side to resend the order message for tradeno; the response is nested
		// under sendSms.
		JSONObject jResult = new JSONObject();
		try {
			JSONObject jSysValue = getSysArgumentValue();
			String url = jSysValue.optString("url");
			String appkey = jSysValue.optString("appkey");
			String secretcode = jSysValue.optString("secretcode");
			if (StringUtils.isBlank(url) || StringUtils.isBlank(appkey) || StringUtils.isBlank(secretcode)) {
				jResult.put("code", "-113");
				jResult.put("error", "对接参数没有配置好");
				return jResult;
			}
			Map<String, String> params = getParams(appkey, secretcode, "com.gewara.partner.movie.reSendSms");
			params.put("tradeno", tradeno);
			JSONObject jExecuteResult = GewaraUtils.execute(url, params);
			if (!jExecuteResult.optString("code").equals("")) {
				return jExecuteResult;
			}
			jResult.put("code", "0");
			jResult.put("sendSms", jExecuteResult);
		} catch (Exception e) {
			jResult.put("code", "-114");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	// 支付完成通知
	@Override
	public JSONObject getPayNotify(String tradeno, String paidAmount, String payseqno) throws Exception {
		// Reports a completed payment for tradeno with the paid amount and payment sequence
		// number; the response is nested under payNotify.
		JSONObject jResult = new JSONObject();
		try {
			JSONObject jSysValue = getSysArgumentValue();
			String url = jSysValue.optString("url");
			String appkey = jSysValue.optString("appkey");
			String secretcode = jSysValue.optString("secretcode");
			if (StringUtils.isBlank(url) || StringUtils.isBlank(appkey) || StringUtils.isBlank(secretcode)) {
				jResult.put("code", "-113");
				jResult.put("error", "对接参数没有配置好");
				return jResult;
			}
			Map<String, String> params = getParams(appkey, secretcode, "com.gewara.partner.movie.payNotify");
			params.put("tradeno", tradeno);
			// paidAmount is already a String, so the concatenation only changes null into the text
			// "null"; any other value passes through unchanged.
			params.put("paidAmount", paidAmount + "");
			params.put("payseqno", payseqno);
			JSONObject jExecuteResult = GewaraUtils.execute(url, params);
			if (!jExecuteResult.optString("code").equals("")) {
				return jExecuteResult;
			}
			jResult.put("code", "0");
			jResult.put("payNotify", jExecuteResult);
		} catch (Exception e) {
			jResult.put("code", "-114");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	// 获取得到电影短评列表
	@Override
	public JSONObject getMovieCommentList(String movieid, Timestamp addtime, int from, int maxnum) throws Exception {
		// Paged short-comment listing for a movie, with from always sent, maxnum only when
		// positive, and an optional addtime lower bound.
		JSONObject jResult = new JSONObject();
		try {
			JSONObject jSysValue = getSysArgumentValue();
			String url = jSysValue.optString("url");
			String appkey = jSysValue.optString("appkey");
			String secretcode = jSysValue.optString("secretcode");
			if (StringUtils.isBlank(url) || StringUtils.isBlank(appkey) || StringUtils.isBlank(secretcode)) {
				jResult.put("code", "-113");
				jResult.put("error", "对接参数没有配置好");
				return jResult;
			}
			Map<String, String> params = getParams(appkey, secretcode, "com.gewara.partner.movie.movieCommentList");
			params.put("movieid", movieid);
			// A null addtime omits the key; otherwise Timestamp.toString gives text in the form
			// yyyy-mm-dd hh:mm:ss.fffffffff.
			if (addtime != null) {
				params.put("addtime", addtime + "");
			}
			params.put("from", from + "");
			if (maxnum > 0) {
				params.put("maxnum", maxnum + "");
			}
			JSONObject jExecuteResult = GewaraUtils.execute(url, params);
			if (!jExecuteResult.optString("code").equals("")) {
				return jExecuteResult;
			}
			jResult.put("code", "0");
			jResult.put("commentList", jExecuteResult.optJSONArray("commentList"));
		} catch (Exception e) {
			jResult.put("code", "-114");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	// 获取得到电影影评列表
	@Override
	public JSONObject getMovieDiaryList(String movieid, String citycode, int from, int maxnum) throws Exception {
		// Paged review listing for a movie with the same from and maxnum rules as
		// getMovieCommentList; reviews come back under diaryList.
		JSONObject jResult = new JSONObject();
		try {
			JSONObject jSysValue = getSysArgumentValue();
			String url = jSysValue.optString("url");
			String appkey = jSysValue.optString("appkey");
			String secretcode = jSysValue.optString("secretcode");
			if (StringUtils.isBlank(url) || StringUtils.isBlank(appkey) || StringUtils.isBlank(secretcode)) {
				jResult.put("code", "-113");
				jResult.put("error", "对接参数没有配置好");
				return jResult;
			}
			Map<String, String> params = getParams(appkey, secretcode, "com.gewara.partner.movie.movieDiaryList");
			params.put("movieid", movieid);
			// Only null is filtered here, so an empty or whitespace citycode is still sent, unlike
			// the isNotBlank checks used for optional keys elsewhere.
			if (citycode != null) {
				params.put("citycode", citycode);
			}
			params.put("from", from + "");
			if (maxnum > 0) {
				params.put("maxnum", maxnum + "");
			}
			JSONObject jExecuteResult = GewaraUtils.execute(url, params);
			if (!jExecuteResult.optString("code").equals("")) {
				return jExecuteResult;
			}
			jResult.put("code", "0");
			jResult.put("diaryList", jExecuteResult.optJSONArray("diaryList"));
		} catch (Exception e) {
			jResult.put("code", "-114");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	// 获取得到影评具体信息
	@Override
	public JSONObject getMovieDiaryDetail(String diaryid) throws Exception {
		// Fetches one review by diaryid; the whole response is nested under diary.
		JSONObject jResult = new JSONObject();
		try {
			JSONObject jSysValue = getSysArgumentValue();
			String url = jSysValue.optString("url");
			String appkey = jSysValue.optString("appkey");
			String secretcode = jSysValue.optString("secretcode");
			if (StringUtils.isBlank(url) || StringUtils.isBlank(appkey) || StringUtils.isBlank(secretcode)) {
				jResult.put("code", "-113");
				jResult.put("error", "对接参数没有配置好");
				return jResult;
			}
			Map<String, String> params = getParams(appkey, secretcode, "com.gewara.partner.movie.movieDiaryDetail");
			params.put("diaryid", diaryid);
			JSONObject jExecuteResult = GewaraUtils.execute(url, params);
			if (!jExecuteResult.optString("code").equals("")) {
				return jExecuteResult;
			}
			jResult.put("code", "0");
			jResult.put("diary", jExecuteResult);
		} catch (Exception e) {
			jResult.put("code", "-114");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	// 获取得到订单有效时间
	@Override
	public JSONObject getTicketOrderValidTime(String tradeNo) throws Exception {
		// Asks how long an order stays valid; the response is nested under ticketOrderValidTime.
		JSONObject jResult = new JSONObject();
		try {
			JSONObject jSysValue = getSysArgumentValue();
			String url = jSysValue.optString("url");
			String appkey = jSysValue.optString("appkey");
			String secretcode = jSysValue.optString("secretcode");
			if (StringUtils.isBlank(url) || StringUtils.isBlank(appkey) || StringUtils.isBlank(secretcode)) {
				jResult.put("code", "-113");
				jResult.put("error", "对接参数没有配置好");
				return jResult;
			}
			Map<String, String> params = getParams(appkey, secretcode,
					"com.gewara.partner.movie.getTicketOrderValidTime");
			// This operation takes the key tradeNo with a capital N, while the other order methods
			// send tradeno.
			params.put("tradeNo", tradeNo);
			JSONObject jExecuteResult = GewaraUtils.execute(url, params);
			if (!jExecuteResult.optString("code").equals("")) {
				return jExecuteResult;
			}
			jResult.put("code", "0");
			jResult.put("ticketOrderValidTime", jExecuteResult);
		} catch (Exception e) {
			jResult.put("code", "-114");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	// 查询会员订单列表
	@Override
	public JSONObject getQryOpenMemberOrderList(String userid,int from,int maxnum) throws Exception {
		// Paged order listing for one member: userid is put unchecked, from always, maxnum only
		// when positive, and the array is read from orderList.
		JSONObject jResult = new JSONObject();
		try {
			JSONObject jSysValue = getSysArgumentValue();
			String url = jSysValue.optString("url");
			String appkey = jSysValue.optString("appkey");
			String secretcode = jSysValue.optString("secretcode");
			if (StringUtils.isBlank(url) || StringUtils.isBlank(appkey) || StringUtils.isBlank(secretcode)) {
				jResult.put("code", "-113");
				jResult.put("error", "对接参数没有配置好");
				return jResult;
			}
			Map<String, String> params = getParams(appkey, secretcode,
					"com.gewara.partner.movie.qryOpenMemberOrderList");
			params.put("userid", userid);
			params.put("from", from + "");
			if (maxnum > 0) {
				params.put("maxnum", maxnum + "");
			}
			JSONObject jExecuteResult = GewaraUtils.execute(url, params);
			if (!jExecuteResult.optString("code").equals("")) {
				return jExecuteResult;
			}
			jResult.put("code", "0");
			jResult.put("orderList", jExecuteResult.optJSONArray("orderList"));
		} catch (Exception e) {
			jResult.put("code", "-114");
			jResult.put("error", "出现异常信息:" + e.getMessage());
			e.printStackTrace();
		}
		return jResult;
	}

	// 获取得到格瓦拉对接参数
	public static JSONObject getSysArgumentValue() throws Exception {
		// Starts empty so that, when no argument record is found, callers receive an object with
		// no keys and their blank checks report -113.
		JSONObject jValue = new JSONObject();
		// Reads the interaction argument group stored under head_merchant; the three values live
		// in that group under gewaraUrl, gewaraAppkey and gewaraSecretcode.
		JSONObject jArgument = IsoneModulesEngine.sysArgumentService.getSysArgument("head_merchant",
				"col_sysargument_interaction");
		// Only a found record is unpacked; the lookup and SysArgumentUtil calls can throw, and the
		// operation methods turn that into code -114.
		if (jArgument != null) {
			JSONObject jArgumentValues = SysArgumentUtil.getValues(jArgument);
			String gewaraUrl = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "gewaraUrl");
			String gewaraAppkey = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "gewaraAppkey");
			String gewaraSecretcode = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues,
					"gewaraSecretcode");
			// Renames the stored keys to the short names url, appkey and secretcode that every
			// operation method reads back with optString.
			jValue.put("url", gewaraUrl);
			jValue.put("appkey", gewaraAppkey);
			jValue.put("secretcode", gewaraSecretcode);
		}
		return jValue;
	}

	/**
	 * Creates the base parameter map for one request; the operation methods then add their own
	 * keys to the returned map before calling execute.
	 */
	public static Map<String, String> getParams(String appkey, String secretcode, String method) {
		// A new HashMap per call keeps each request's parameters separate, and HashMap allows the
		// null values some methods put.
		Map<String, String> params = new HashMap<String, String>();
		params.put("appkey", appkey);
		// The secret code travels in the same map as the business parameters, so execute receives
		// the credentials and the request data together.
		params.put("secretcode", secretcode);
		params.put("method", method);
		return params;
	}
}
