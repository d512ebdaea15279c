/*
 * Pulls the city list from the Gewara service and adds each new city as a region column under the
 * "c_region_movie" parent, with id "c_g_" plus the city code. run uses the isRunning flag to stop
 * overlapping runs and walks the returned cityList. Each outcome goes to statDoResult, which
 * builds up counts and record text in one shared JSONObject, and getLogInfo turns that object into
 * the report written to the third-party log. OpenMovieListDataProcess later reads the columns
 * created here.
 */
package net.taltevan.thirdinterface.gewara.process;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.thirdinterface.IsoneThirdInterfacesEngine;
import net.taltevan.thirdinterface.gewara.util.GewaraUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 城市接口对接
 * 
 */
public class CityListDataProcess {

	/**
	 * Set while a run is in progress, so a concurrent call returns at once; it is read and written
	 * only inside blocks synchronized on LOCK_KEY.
	 */
	public static boolean isRunning = false;
	public final static String LOCK_KEY = "CityListDataProcess";
	
	private static Log log = LogFactory.getLog(CityListDataProcess.class);

	public static void run(String[] args) throws Exception {
		// The check and the set happen under one lock, so two threads cannot both see false and
		// both proceed.
		synchronized (CityListDataProcess.LOCK_KEY) {
			if (CityListDataProcess.isRunning == true) {
				return;
			}
			CityListDataProcess.isRunning = true;
		}
		try {
			// Without a merchant id nothing is fetched; this return still passes through finally,
			// which clears isRunning.
			String merchantId = GewaraUtils.getMerchantId();
			if (StringUtils.isBlank(merchantId)) {
				return;
			}
			JSONObject jCityList = IsoneThirdInterfacesEngine.gewaraService.getCityList();
			// Only code "0" counts as success; any other code ends the run, and the failure is
			// logged unless the code is "-113", which returns silently.
			if (!"0".equals(jCityList.optString("code"))) {
				if (!"-113".equals(jCityList.optString("code"))) {
					String logInfo = "格拉瓦院线城市列表接口对接失败，失败code是" + jCityList.optString("code") + "失败原因:"+jCityList.optString("error");
					IsoneThirdInterfacesEngine.thirdLogService.log(null, "u_sys", "WuShang_GeWaraRegion", "AddCity", "格瓦拉院线", logInfo);
				}
				return;
			}
			JSONObject jDoResult = new JSONObject();
			JSONArray jsonArray = jCityList.optJSONArray("cityList");
			if (jsonArray == null || jsonArray.length() == 0) {
				return;
			}
			boolean isDo = false;
			for (int i = 0 ; i < jsonArray.length() ; i++) {
				JSONObject jCity = jsonArray.optJSONObject(i);
				if (jCity == null) {
					continue;
				}
				String cityCode = jCity.optString("citycode");
				String cityName = jCity.optString("cityname");
				if (StringUtils.isBlank(cityCode) || StringUtils.isBlank(cityName)) {
					continue;
				}
				// A city whose column id already exists is counted as a failure with a duplicate
				// reason instead of being added again.
				JSONObject jColumn = IsoneBaseEngine.columnService.getColumn("c_g_" + cityCode);
				if (jColumn != null) {
					statDoResult(jDoResult, jCity, false, "相同编码的城市已经存在");
				} else {
					JSONObject newColumn = new JSONObject();
					// The "c_g_" prefix is what the lookup above checks, and regionId keeps the
					// bare city code that OpenMovieListDataProcess reads back as the city id.
					newColumn.put("id", "c_g_" + cityCode);
					newColumn.put("regionId", cityCode);
					newColumn.put("isBlankLink", "1");
					newColumn.put("isShow", "1");
					newColumn.put("name", cityName);
					newColumn.put("title", cityName);
					newColumn.put("columntype", "coltype_RegionMgt");
					newColumn.put("createTime", System.currentTimeMillis());
					IsoneBaseEngine.columnService.addToColumn("c_region_movie", newColumn);
					statDoResult(jDoResult, jCity, true, "");
				}
				isDo = true;
			}
			// isDo is set only for entries that reached statDoResult, so a list whose entries were
			// all null or blank writes no report.
			if (isDo) {
				String logInfo = getLogInfo(jDoResult);
				IsoneThirdInterfacesEngine.thirdLogService.log(null, "u_sys", "WuShang_GeWaraRegion", "AddCity", "格瓦拉院线", logInfo);
			}
		} catch (Exception e) {
			String logInfo = "格拉瓦院线城市列表接口对接出现异常，失败原因是" + e.getMessage();
			IsoneThirdInterfacesEngine.thirdLogService.log(null, "u_sys", "WuShang_GeWaraRegion", "AddCity", "格瓦拉院线", logInfo);
			e.printStackTrace();
			log.error(e);
		} finally {
			// Runs on every exit, including the early returns and the catch path, so a failed run
			// does not leave isRunning at true and block later runs.
			try {
				synchronized (CityListDataProcess.LOCK_KEY) {
					CityListDataProcess.isRunning = false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Adds one outcome to the tally in jDoResult; optInt yields 0 on the first call, and each
	 * record string takes entries separated by ";". For example, successes for 110 "A" then 120
	 * "B" leave record_success as "cityCode=110,cityName=A;cityCode=120,cityName=B" and total as
	 * 2.
	 */
	public static void statDoResult(JSONObject jDoResult,JSONObject jRecord,boolean isSuccess,String errorReason) throws Exception {
		int total = jDoResult.optInt("total");
		int totalSuccess = jDoResult.optInt("totalSuccess");
		int totalError = jDoResult.optInt("totalError");
		String record_success = jDoResult.optString("record_success");
		String record_error = jDoResult.optString("record_error");
		String cityCode = jRecord.optString("citycode");
		String cityName = jRecord.optString("cityname");
		if (isSuccess) {
			// The local totalSuccess is post-incremented here, and that incremented local is what
			// gets stored back into jDoResult below.
			jRecord.put("totalSuccess", totalSuccess++);
			if (StringUtils.isBlank(record_success)) {
				record_success += "cityCode=" + cityCode;
				if (StringUtils.isNotBlank(cityName)) {
					record_success += ",cityName=" + cityName; 
				}
			} else {
				record_success += ";cityCode=" + cityCode;
				if (StringUtils.isNotBlank(cityName)) {
					record_success += ",cityName=" + cityName; 
				}
			}
		} else {
			jRecord.put("totalError", totalError++);
			if (StringUtils.isBlank(record_error)) {
				record_error += "cityCode=" + cityCode;
				if (StringUtils.isNotBlank(cityName)) {
					record_error += ",cityName=" + cityName; 
				}
				if (StringUtils.isNotBlank(errorReason)) {
					record_error += "," + "原因：" + errorReason;
				}
			} else {
				record_error += ";cityCode=" + cityCode;
				if (StringUtils.isNotBlank(cityName)) {
					record_error += ",cityName=" + cityName; 
				}
				if (StringUtils.isNotBlank(errorReason)) {
					record_error += "," + "原因：" + errorReason;
				}
			}
		}
		// total grows on every call whatever the outcome, so the stored total equals totalSuccess
		// plus totalError.
		total++;
		jDoResult.put("total", total);
		jDoResult.put("totalSuccess", totalSuccess);
		jDoResult.put("totalError", totalError);
		jDoResult.put("record_success", record_success);
		jDoResult.put("record_error", record_error);
	}
	
	/**
	 * Absent keys read as 0 or the empty string, so the report is still well formed for an unused
	 * tally.
	 */
	public static String getLogInfo(JSONObject jDoResult) throws Exception {
		int total = jDoResult.optInt("total");
		int totalSuccess = jDoResult.optInt("totalSuccess");
		int totalError = jDoResult.optInt("totalError");
		String record_success = jDoResult.optString("record_success");
		String record_error = jDoResult.optString("record_error");
		return "对接报告！本次对接总数为：" + total + ";成功总数为：" + totalSuccess
				+ ";失败总数为：" + totalError + ";成功的记录为【"
				+ record_success + "】;失败的记录为【" + record_error + "】";
	}
}
