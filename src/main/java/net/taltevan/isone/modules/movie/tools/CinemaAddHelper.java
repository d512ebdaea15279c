/*
 * Checks a request to add a cinema and, if it passes, stores a new cinema record through the
 * cinema service. The public addCinema returns a JSON result whose string "code" reports the
 * outcome: "10" for a null input, "11" for a blank name, "12" when a cinema with the same code is
 * found for the merchant, and "0" with the new "cinemaId" on success. The checks run in that order
 * and stop at the first failure, so the private overload that writes the record runs only after
 * all three pass. Exceptions from the lookup or the store are not turned into a code; they reach
 * the caller.
 */
package net.taltevan.isone.modules.movie.tools;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneMovieEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * <pre>
 * 影院添加操作的封装
 * 使用场景：与用户交互的接口
 *
 * </pre>
 */
public class CinemaAddHelper {

    /**
     * 添加影院
     *
     * @param jCinemaInfo 为Cinema结构
     */
    public static JSONObject addCinema(JSONObject jCinemaInfo, String merchantId, String userId, JSONObject jConfig) throws Exception {
        JSONObject jResult = new JSONObject();
        //验证影院信息对象是否为空
        if (null == jCinemaInfo) {
            jResult.put("code", "10");
            jResult.put("msg", "影院信息对象为空");
            return jResult;
        }

        //1.1 验证影院名称是否为空
        String name = CinemaInfoUtil.getName(jCinemaInfo);
        if (StringUtils.isBlank(name)) {
            jResult.put("code", "11");
            jResult.put("msg", "影院名称为空");
            return jResult;
        }

        //1.2 验证影院编码是否已经存在
        String cinemaCode = CinemaInfoUtil.getCinemaCode(jCinemaInfo);
        // The lookup takes the merchant id as well as the code, and any non-blank id it returns
        // rejects the request with code "12".
        String cinemaId = IsoneMovieEngine.code2CinemaService.getCinemaIdByCinemaCode(merchantId, cinemaCode);
        if (StringUtils.isNotBlank(cinemaId)) {
            jResult.put("code", "12");
            jResult.put("msg", "相同影院编码的影院已经存在");
            return jResult;
        }

        // The private overload returns the id from the cinema service, and that id replaces the
        // empty lookup result in cinemaId.
        cinemaId = addCinema(jCinemaInfo, merchantId, userId);
        jResult.put("code", "0");
        jResult.put("msg", "添加成功");
        jResult.put("cinemaId", cinemaId);
        return jResult;
    }

    /**
     * Builds a new object rather than passing the caller's one on, so only the keys listed here
     * reach the service. A key missing from the input is stored as an empty string, because the
     * CinemaInfoUtil getters use optString.
     */
    private static String addCinema(JSONObject jCinemaInfo, String merchantId, String userId) throws Exception {
        JSONObject jCinema = new JSONObject();
        jCinema.put("cinemaCode", CinemaInfoUtil.getCinemaCode(jCinemaInfo));
        jCinema.put("name", CinemaInfoUtil.getName(jCinemaInfo));
        jCinema.put("name_en", CinemaInfoUtil.getName_en(jCinemaInfo));
        jCinema.put("logoFileId", CinemaInfoUtil.getLogoFileId(jCinemaInfo));
        jCinema.put("regionId", CinemaInfoUtil.getRegionId(jCinemaInfo));
        jCinema.put("areaId", CinemaInfoUtil.getAreaId(jCinemaInfo));
        jCinema.put("contactPhone", CinemaInfoUtil.getContactPhone(jCinemaInfo));
        jCinema.put("address", CinemaInfoUtil.getAddress(jCinemaInfo));
        jCinema.put("openTime", CinemaInfoUtil.getOpenTime(jCinemaInfo));
        jCinema.put("pointX", CinemaInfoUtil.getPointX(jCinemaInfo));
        jCinema.put("pointY", CinemaInfoUtil.getPointY(jCinemaInfo));
        jCinema.put("bpointX", CinemaInfoUtil.getBPointX(jCinemaInfo));
        jCinema.put("bpointY", CinemaInfoUtil.getBPointY(jCinemaInfo));
        jCinema.put("generalMark", CinemaInfoUtil.getGeneralMark(jCinemaInfo));
        jCinema.put("feature", CinemaInfoUtil.getFeature(jCinemaInfo));
        jCinema.put("transport", CinemaInfoUtil.getTransport(jCinemaInfo));
        jCinema.put("lineName", CinemaInfoUtil.getLineName(jCinemaInfo));
        jCinema.put("stationName", CinemaInfoUtil.getStationName(jCinemaInfo));
        jCinema.put("exitNumber", CinemaInfoUtil.getExitNumber(jCinemaInfo));
        jCinema.put("content", CinemaInfoUtil.getContent(jCinemaInfo));
        jCinema.put("merchantId", merchantId);
        // The same column id constant is written into the record and also passed as the last
        // service argument.
        jCinema.put("columnId", "col_m_Movie_003");
        return IsoneModulesEngine.cinemaService.addCinema(jCinema, userId, merchantId, "col_m_Movie_003");
    }
}
