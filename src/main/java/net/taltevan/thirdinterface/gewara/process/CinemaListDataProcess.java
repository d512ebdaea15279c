/*
 * Imports Gewara cinemas into the local cinema store, one city at a time. run uses the static
 * isRunning flag under LOCK_KEY so that overlapping calls return at once. It then resolves the
 * merchant, walks the cities under the "c_region_movie" column, fetches each city's open cinemas,
 * and adds every cinema whose code is not yet mapped for the merchant. For each city, statDoResult
 * builds counts and record strings in a JSONObject, and getLogInfo formats them into a report for
 * the third-party log. An exception ends the whole run, and finally always clears isRunning.
 */
package net.taltevan.thirdinterface.gewara.process;

import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneMovieEngine;
import net.taltevan.isone.modules.movie.tools.CinemaAddHelper;
import net.taltevan.thirdinterface.IsoneThirdInterfacesEngine;
import net.taltevan.thirdinterface.gewara.util.GewaraUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 格瓦拉院线影院列表信息接口对接类
 * <br/>
 * <br/>说    明：影院信息对接
 */
public class CinemaListDataProcess {
    /**
     * isRunning is only read and written inside synchronized (LOCK_KEY). A call made while another
     * run is in progress returns without doing anything.
     */
    public static boolean isRunning = false;
    /**
     * The key is a string literal, so every call to run synchronizes on the same interned String
     * instance.
     */
    public final static String LOCK_KEY = "CinemaListDataProcess";
    private static Log log = LogFactory.getLog(CinemaListDataProcess.class);

    public static void run(String[] args) throws Exception {
        // The check and the set happen in one synchronized block, so only one caller can move from
        // false to true.
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            }
            isRunning = true;
        }
        // The try starts after the flag is set, so every exit, including the blank-merchant
        // return, reaches the finally that resets the flag.
        try {
            /**
             * 获取商家ID
             */
            String merchantId = GewaraUtils.getMerchantId();
            if (StringUtils.isBlank(merchantId)) {
                return;
            }
            /**
             * 获取"c_region_movie"节点下的所有城市
             */
            List<JSONObject> list = IsoneBaseEngine.columnService.getAllColumnChildren("c_region_movie");
            for (JSONObject jsonObject : list) {
                if (jsonObject == null) {
                    continue;
                }
                // The column's regionId is passed to Gewara as the city code. Entries with a blank
                // regionId are skipped.
                String cityId = jsonObject.optString("regionId");
                String cityName = jsonObject.optString("name");
                if (StringUtils.isBlank(cityId)) {
                    continue;
                }
                /**
                 * 根据城市代码从格瓦拉院线获取该城市开放购票的影院列表
                 */
                JSONObject jCinemaList = IsoneThirdInterfacesEngine.gewaraService.getOpenCinemaListByCitycode(cityId, null, "260", "180");
                // Any reply code other than "0" logs the city and Gewara's error, then moves to
                // the next city. This skips the one-second sleep at the end of the loop body.
                if (!"0".equals(jCinemaList.optString("code"))) {
                    String logInfo = "格拉瓦院线城市开放购票影院列表获取失败，失败城市代码是" + cityId + ",失败城市名称是" + cityName + ",失败code是" + jCinemaList.optString("code") + "失败原因:" + jCinemaList.optString("error");
                    IsoneThirdInterfacesEngine.thirdLogService.log(null, "u_sys", "WuShang_GeWaraCinema", "AddCinema", "格瓦拉院线", logInfo);
                    continue;
                }
                JSONArray jsonArray = jCinemaList.optJSONArray("cinemaList");
                if (jsonArray == null || jsonArray.length() == 0) {
                    continue;
                }
                // A fresh result object is created for each city, so the report logged below
                // covers only that city's cinemas.
                JSONObject jDoResult = new JSONObject();
                boolean isDo = false;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jCinema = jsonArray.optJSONObject(i);
                    if (jCinema == null) {
                        continue;
                    }
                    String cinemaCode = jCinema.optString("cinemaid");
                    //判断该条电影院记录是否在本地已存在
                    String cinemaId = IsoneMovieEngine.code2CinemaService.getCinemaIdByCinemaCode(merchantId, cinemaCode);
                    // A cinema whose code already maps to a local cinema id is counted as an error
                    // with a fixed reason, not as a success, and it sets isDo so that the city is
                    // still reported.
                    if (StringUtils.isNotBlank(cinemaId)) {
                        statDoResult(jDoResult, jCinema, false, "相同编码的影院已经存在");
                        isDo = true;
                        continue;
                    }
                    //准备要添加的信息
                    JSONObject newCinema = new JSONObject();
                    //根据格瓦拉院线影院ID记录对应
                    newCinema.put("cinemaCode", cinemaCode);
                    //其他信息对应
                    newCinema.put("name", jCinema.optString("cinemaname"));
                    newCinema.put("name_en", jCinema.optString("englishname"));
                    // The local region id is the Gewara city code with a "c_g_" prefix, so
                    // citycode "123" becomes "c_g_123".
                    newCinema.put("regionId", "c_g_" + jCinema.optString("citycode"));
                    newCinema.put("areaId", jCinema.optString("indexarea"));
                    newCinema.put("contactPhone", jCinema.optString("contactphone"));
                    newCinema.put("address", jCinema.optString("address"));
                    newCinema.put("openTime", jCinema.optString("opentime"));
                    newCinema.put("pointX", jCinema.optString("pointx"));
                    newCinema.put("pointY", jCinema.optString("pointy"));
                    newCinema.put("bpointX", jCinema.optString("bpointx"));
                    newCinema.put("bpointY", jCinema.optString("bpointy"));
                    newCinema.put("generalMark", jCinema.optString("generalmark"));
                    newCinema.put("feature", jCinema.optString("feature"));
                    newCinema.put("transport", jCinema.optString("transport"));
                    newCinema.put("lineName", jCinema.optString("linename"));
                    newCinema.put("stationName", jCinema.optString("stationname"));
                    newCinema.put("exitNumber", jCinema.optString("exitnumber"));
                    newCinema.put("content", jCinema.optString("content"));
                    newCinema.put("merchantId", merchantId);
                    //上传影院LOGO
                    GewaraUtils.uploadLogo(merchantId, jCinema.optString("logo"), newCinema);
                    //添加一条新的影院信息
                    JSONObject jResult = CinemaAddHelper.addCinema(newCinema, merchantId, "u_sys", null);
                    // A result code of "0" counts as success. Any other code is recorded as an
                    // error, with the returned msg as the reason.
                    if (!"0".equals(jResult.optString("code"))) {
                        statDoResult(jDoResult, jCinema, false, jResult.optString("msg"));
                    } else {
                        statDoResult(jDoResult, jCinema, true, "");
                    }
                    isDo = true;
                }
                // A report is logged only when at least one cinema was counted. A list made up
                // entirely of null entries therefore logs nothing.
                if (isDo) {
                    String logInfo = getLogInfo(cityId, cityName, jDoResult);
                    IsoneThirdInterfacesEngine.thirdLogService.log(null, "u_sys", "WuShang_GeWaraCinema", "AddCinema", "格瓦拉院线", logInfo);
                }
                // The one-second pause only follows cities that returned a non-empty cinema list.
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            String logInfo = "格拉瓦院线城市开放购票影院列表对接出现异常，失败原因是" + e.getMessage();
            IsoneThirdInterfacesEngine.thirdLogService.log(null, "u_sys", "WuShang_GeWaraCinema", "AddCinema", "格瓦拉院线", logInfo);
            e.printStackTrace();
            log.error(e);
        } finally {
            try {
                synchronized (LOCK_KEY) {
                    isRunning = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Adds one cinema's outcome to the per-city tallies. The counters start from optInt, which
     * gives 0 on the first call for a city. total goes up on every call, and exactly one of
     * totalSuccess or totalError goes up, then all five fields are written back. The
     * post-increment inside put stores the count before this record on jRecord, so after a first
     * success jRecord holds totalSuccess 0 while jDoResult holds 1.
     */
    public static void statDoResult(JSONObject jDoResult, JSONObject jRecord, boolean isSuccess, String errorReason) throws Exception {
        int total = jDoResult.optInt("total");
        int totalSuccess = jDoResult.optInt("totalSuccess");
        int totalError = jDoResult.optInt("totalError");
        // optString returns "" while no entry exists yet, so the first entry is written without a
        // leading ";".
        String record_success = jDoResult.optString("record_success");
        String record_error = jDoResult.optString("record_error");
        // Entries are identified by the cinema object's citycode and cityname fields, not by its
        // cinema id.
        String cityCode = jRecord.optString("citycode");
        String cityName = jRecord.optString("cityname");
        if (isSuccess) {
            jRecord.put("totalSuccess", totalSuccess++);
            if (StringUtils.isBlank(record_success)) {
                // For example, a first success with citycode "A" and cityname "B" gives
                // "cityCode=A,cityName=B". The next success with citycode "C" and no name appends
                // ";cityCode=C".
                record_success = record_success + "cityCode=" + cityCode;
                if (StringUtils.isNotBlank(cityName)) {
                    record_success = record_success + ",cityName=" + cityName;
                }
            } else {
                record_success = record_success + ";cityCode=" + cityCode;
                if (StringUtils.isNotBlank(cityName)) {
                    record_success = record_success + ",cityName=" + cityName;
                }
            }
        } else {
            jRecord.put("totalError", totalError++);
            // Error entries are joined with ";" like the success entries, e.g.
            // "cityCode=1,原因：x;cityCode=2".
            if (StringUtils.isBlank(record_error)) {
                record_error = record_error + "cityCode=" + cityCode;
                if (StringUtils.isNotBlank(cityName)) {
                    record_error = record_error + ",cityName=" + cityName;
                }
                if (StringUtils.isNotBlank(errorReason)) {
                    record_error = record_error + ",原因：" + errorReason;
                }
            } else {
                record_error = record_error + ";cityCode=" + cityCode;
                if (StringUtils.isNotBlank(cityName)) {
                    record_error = record_error + ",cityName=" + cityName;
                }
                if (StringUtils.isNotBlank(errorReason)) {
                    record_error = record_error + ",原因：" + errorReason;
                }
            }
        }
        // total counts every call, so it always equals totalSuccess plus totalError for results
        // built only through this method.
        total++;
        jDoResult.put("total", total);
        jDoResult.put("totalSuccess", totalSuccess);
        jDoResult.put("totalError", totalError);
        jDoResult.put("record_success", record_success);
        jDoResult.put("record_error", record_error);
    }

    /**
     * Formats one city's tallies into the report text. Missing keys read as 0 or "", so an empty
     * result object still yields a report with zero totals and empty record brackets.
     */
    public static String getLogInfo(String cityId, String cityName, JSONObject jDoResult) throws Exception {
        int total = jDoResult.optInt("total");
        int totalSuccess = jDoResult.optInt("totalSuccess");
        int totalError = jDoResult.optInt("totalError");
        String record_success = jDoResult.optString("record_success");
        String record_error = jDoResult.optString("record_error");
        return "【" + cityId + ":" + cityName + "】对接报告！本次对接总数为：" + total + ";成功总数为：" + totalSuccess + ";失败总数为：" + totalError + ";成功的记录为【" + record_success + "】;失败的记录为【" + record_error + "】";
    }
}
