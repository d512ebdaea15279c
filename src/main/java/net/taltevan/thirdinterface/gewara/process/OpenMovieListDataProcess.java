/*
 * Fetches from the Gewara service, city by city, the movies open for ticket purchase and adds each
 * one for the configured merchant through MerchantMovieAddHelper. run picks the cities: either the
 * single configured limit city, or every child column of "c_region_movie" that CityListDataProcess
 * creates. It calls doLoadCityMovie for each city. That method maps the fields, records each
 * outcome with statDoResult into a per-city tally and logs one report per city through getLogInfo.
 * isRunning, guarded by LOCK_KEY, stops overlapping runs.
 */
package net.taltevan.thirdinterface.gewara.process;

import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.movie.tools.MerchantMovieAddHelper;
import net.taltevan.thirdinterface.IsoneThirdInterfacesEngine;
import net.taltevan.thirdinterface.gewara.util.GewaraUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 城市开放购票影片列表对接
 * 
 */
public class OpenMovieListDataProcess {

	/**
	 * Read and written only under LOCK_KEY; the finally block clears it on every exit, so later
	 * runs are not blocked.
	 */
	public static boolean isRunning = false;
	public final static String LOCK_KEY = "OpenMovieListDataProcess";
	
	private static Log log = LogFactory.getLog(OpenMovieListDataProcess.class);

	public static void run(String[] args) throws Exception {
		synchronized (OpenMovieListDataProcess.LOCK_KEY) {
			if (OpenMovieListDataProcess.isRunning == true) {
				return;
			}
			OpenMovieListDataProcess.isRunning = true;
		}
		try {
			String merchantId = GewaraUtils.getMerchantId();
			if (StringUtils.isBlank(merchantId)) {
				return;
			}
			// When a limit city is configured, only that city is loaded, and its id also stands in
			// as the name in log messages.
			String limitCityId = GewaraUtils.getLimitCityId();
			if (StringUtils.isNotBlank(limitCityId)) {
				doLoadCityMovie(merchantId, limitCityId, limitCityId);
			} else {
				// Each child column gives regionId as the Gewara city code and name for logging;
				// columns without a regionId are skipped.
				List<JSONObject> list = IsoneBaseEngine.columnService.getAllColumnChildren("c_region_movie");
				for (JSONObject jsonObject : list) {
					if (jsonObject == null) {
						continue;
					}
					String cityId = jsonObject.optString("regionId");
					String cityName = jsonObject.optString("name");
					if (StringUtils.isBlank(cityId)) {
						continue;
					}
					doLoadCityMovie(merchantId, cityId, cityName);
					// Pauses one second between cities, spacing out calls to the remote service.
					Thread.sleep(1000);
				}
			}
		} catch (Exception e) {
			// Reached only by failures outside doLoadCityMovie, such as reading the column list or
			// an interrupted sleep, because that method catches its own exceptions.
			String logInfo = "格拉瓦院线城市开放购票影片列表对接出现异常，失败原因是" + e.getMessage();
			IsoneThirdInterfacesEngine.thirdLogService.log(null, "u_sys", "WuShang_GeWaraMovie", "AddMovie", "格瓦拉院线", logInfo);
			e.printStackTrace();
			log.error(e);
		} finally {
			try {
				synchronized (OpenMovieListDataProcess.LOCK_KEY) {
					OpenMovieListDataProcess.isRunning = false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Handles one city; any exception here is printed and swallowed, so the loop in run moves on
	 * to the next city.
	 */
	private static void doLoadCityMovie(String merchantId, String cityId, String cityName) {
		try {
			JSONObject jOpenMovieList = IsoneThirdInterfacesEngine.gewaraService.getOpenMovieList(null, null, cityId, null, "260", "180");
			// Any code other than "0" is logged with the city id and name, and no movies are added
			// for that city.
			if (!"0".equals(jOpenMovieList.optString("code"))) {
				String logInfo = "格拉瓦院线城市开放购票影片列表对接失败，失败城市代码是" + cityId + ",失败城市名称是" + cityName + ",失败code是"
						+ jOpenMovieList.optString("code") + "失败原因:"+jOpenMovieList.optString("error");
				IsoneThirdInterfacesEngine.thirdLogService.log(null, "u_sys", "WuShang_GeWaraMovie", "AddMovie", "格瓦拉院线", logInfo);
				return;
			}
			JSONArray jsonArray = jOpenMovieList.optJSONArray("movieList");
			if (jsonArray == null || jsonArray.length() == 0) {
				return;
			}
			// A fresh tally for each call, so each city's report counts only its own movies.
			JSONObject jDoResult = new JSONObject();
			boolean isDo = false;
			for (int i = 0 ; i < jsonArray.length() ; i++) {
				JSONObject jMovie = jsonArray.optJSONObject(i);
				if (jMovie == null) {
					continue;
				}
				JSONObject newMovie = new JSONObject();
				// Maps Gewara field names onto the merchant movie fields; moviename fills both
				// name_cn and name_other.
				newMovie.put("movieCode", jMovie.optString("movieid"));
				newMovie.put("name_cn", jMovie.optString("moviename"));
				newMovie.put("name_en", jMovie.optString("englishname"));
				newMovie.put("name_other", jMovie.optString("moviename"));
				newMovie.put("director", jMovie.optString("director"));
				newMovie.put("stars", jMovie.optString("actors"));
				newMovie.put("language", jMovie.optString("language"));
				newMovie.put("highlight", jMovie.optString("highlight"));
				newMovie.put("movieSize", jMovie.optString("length"));
				newMovie.put("region", jMovie.optString("state"));
				newMovie.put("showDate", jMovie.optString("releasedate"));
				newMovie.put("hot", jMovie.optString("generalmark"));
				newMovie.put("content", jMovie.optString("content"));
				newMovie.put("type", jMovie.optString("type"));
				newMovie.put("logo", jMovie.optString("logo"));
				JSONObject jResult = MerchantMovieAddHelper.addMerchantMovie(newMovie, merchantId, "u_sys", null);
				// A code other than "0" from the helper counts as a failure, and its msg becomes
				// the reason text in the report.
				if (!"0".equals(jResult.optString("code"))) {
					statDoResult(jDoResult, jMovie, false, jResult.optString("msg"));
				} else {
					statDoResult(jDoResult, jMovie, true, "");
				}
				isDo = true;
			}
			if (isDo) {
				String logInfo = getLogInfo(cityId, cityName, jDoResult);
				IsoneThirdInterfacesEngine.thirdLogService.log(null, "u_sys", "WuShang_GeWaraMovie", "AddMovie", "格瓦拉院线", logInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the tally the same way as CityListDataProcess.statDoResult, keyed on movieid and
	 * moviename; counters start at 0 through optInt, and entries after the first are joined with
	 * ";". For example, two failures give
	 * "movieCode=1,movieName=A,原因：r1;movieCode=2,movieName=B,原因：r2".
	 */
	private static void statDoResult(JSONObject jDoResult,JSONObject jRecord,boolean isSuccess,String errorReason) throws Exception {
		int total = jDoResult.optInt("total");
		int totalSuccess = jDoResult.optInt("totalSuccess");
		int totalError = jDoResult.optInt("totalError");
		String record_success = jDoResult.optString("record_success");
		String record_error = jDoResult.optString("record_error");
		String movieCode = jRecord.optString("movieid");
		String movieName = jRecord.optString("moviename");
		if (isSuccess) {
			// The post-incremented local, not the value put on the record, is what gets stored
			// back into jDoResult below.
			jRecord.put("totalSuccess", totalSuccess++);
			if (StringUtils.isBlank(record_success)) {
				record_success += "movieCode=" + movieCode;
				if (StringUtils.isNotBlank(movieName)) {
					record_success += ",movieName=" + movieName; 
				}
			} else {
				record_success += ";movieCode=" + movieCode;
				if (StringUtils.isNotBlank(movieName)) {
					record_success += ",movieName=" + movieName; 
				}
			}
		} else {
			jRecord.put("totalError", totalError++);
			if (StringUtils.isBlank(record_error)) {
				record_error += "movieCode=" + movieCode;
				if (StringUtils.isNotBlank(movieName)) {
					record_error += ",movieName=" + movieName; 
				}
				if (StringUtils.isNotBlank(errorReason)) {
					record_error += "," + "原因：" + errorReason;
				}
			} else {
				record_error += ";movieCode=" + movieCode;
				if (StringUtils.isNotBlank(movieName)) {
					record_error += ",movieName=" + movieName; 
				}
				if (StringUtils.isNotBlank(errorReason)) {
					record_error += "," + "原因：" + errorReason;
				}
			}
		}
		// Incremented on every call, so the stored total equals totalSuccess plus totalError.
		total++;
		jDoResult.put("total", total);
		jDoResult.put("totalSuccess", totalSuccess);
		jDoResult.put("totalError", totalError);
		jDoResult.put("record_success", record_success);
		jDoResult.put("record_error", record_error);
	}
	
	/**
	 * Uses the same report format as CityListDataProcess.getLogInfo, prefixed with
	 * 【cityId:cityName】 so that reports from different cities in one run can be told apart.
	 */
	private static String getLogInfo(String cityId, String cityName, JSONObject jDoResult) throws Exception {
		int total = jDoResult.optInt("total");
		int totalSuccess = jDoResult.optInt("totalSuccess");
		int totalError = jDoResult.optInt("totalError");
		String record_success = jDoResult.optString("record_success");
		String record_error = jDoResult.optString("record_error");
		return "【" + cityId + ":" + cityName + "】对接报告！本次对接总数为：" + total + ";成功总数为：" + totalSuccess
				+ ";失败总数为：" + totalError + ";成功的记录为【"
				+ record_success + "】;失败的记录为【" + record_error + "】";
	}
}
