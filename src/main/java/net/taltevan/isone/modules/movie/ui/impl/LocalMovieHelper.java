package net.taltevan.isone.modules.movie.ui.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneMovieEngine;
import net.taltevan.isone.modules.movie.IMovieArrangeService;
import net.taltevan.isone.modules.movie.rule.MovieRuleExecutorUtil;
import net.taltevan.isone.modules.movie.tools.ArrangeUtil;
import net.taltevan.isone.modules.movie.tools.ArrangeValueUtil;
import net.taltevan.isone.modules.movie.tools.CinemaRoomValueUtil;
import net.taltevan.isone.modules.movie.tools.CinemaValueUtil;
import net.taltevan.isone.modules.movie.tools.MerchantMovieValueUtil;
import net.taltevan.isone.modules.movie.tools.MovieValueUtil;
import net.taltevan.isone.modules.movie.ui.IMovieHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * GlobalMovieHelper uses this source when the list movie type is anything other than "1". It
 * receives internal ids rather than Gewara codes and answers from the arranges of
 * movieArrangeService, in the form the Gewara source answers: "mpid" is the arrange code, and
 * "cinemaid", "movieid" and "roomid" are the cinema, merchant movie and room codes that the buy
 * flow maps back to ids.
 */
public class LocalMovieHelper implements IMovieHelper {

    @Override
    public List<String> getPlayDateList(String cinemaId , String movieId) throws Exception{
        List<String> playDateList = new ArrayList<>();
        // No merchant is given, so the list of every merchant's arranges is read.
        for (JSONObject jArrange : getOpenArrangeList("col_Movie_003", "head_merchant", cinemaId, movieId, null)) {
            String playDate = ArrangeValueUtil.geFormatPlayDate(jArrange);
            if (!playDateList.contains(playDate)) {
                playDateList.add(playDate);
            }
        }
        Collections.sort(playDateList);
        return playDateList;
    }

    /**
     * Despite the name mMovieId, GlobalMovieHelper passes the platform movie id here, not a
     * merchant movie id.
     */
    @Override
    public List<JSONObject> getOpenCinemaListByMovieId(String merchantId , String mMovieId,
                                                              String playDate) throws Exception{
        List<String> cinemaIds = new ArrayList<>();
        for (JSONObject jArrange : getOpenArrangeList("col_m_Movie_006", merchantId, null, mMovieId, playDate)) {
            String cinemaId = ArrangeValueUtil.getCinemaId(jArrange);
            if (!cinemaIds.contains(cinemaId)) {
                cinemaIds.add(cinemaId);
            }
        }
        if (cinemaIds.size() == 0) {
            return new ArrayList<>();
        }
        return IsoneModulesEngine.cinemaService.getListDataByIds(cinemaIds, false);
    }

    @Override
    public List<JSONObject> getOpenMovieListByCinemaId(String merchantId , String cinemaId,
                                                              String playDate) throws Exception{
        List<String> movieIds = new ArrayList<>();
        for (JSONObject jArrange : getOpenArrangeList("col_m_Movie_006", merchantId, cinemaId, null, playDate)) {
            String movieId = ArrangeValueUtil.getMovieId(jArrange);
            if (!movieIds.contains(movieId)) {
                movieIds.add(movieId);
            }
        }
        if (movieIds.size() == 0) {
            return new ArrayList<>();
        }
        return IsoneModulesEngine.movieService.getListDataByIds(movieIds, false);
    }

    @Override
    public List<JSONObject> getArrangeListByMovieId(String merchantId , String cinemaId,
                                                           String movieId, String playDate) throws Exception{
        List<JSONObject> recordList = new ArrayList<>();
        for (JSONObject jArrange : getOpenArrangeList("col_m_Movie_006", merchantId, cinemaId, movieId, playDate)) {
            recordList.add(getArrangeRecord(merchantId, jArrange));
        }
        return recordList;
    }

    /**
     * 通过排期编码查找放映排期；排期不存在、未发布或已开映时为null
     */
    @Override
    public JSONObject getOpiSeatInfoListByMpId(String merchantId , String mpid) throws Exception{
        String arrangeId = IsoneMovieEngine.code2CinemaService.getArrangeIdByArrangeCode(merchantId, mpid);
        if (StringUtils.isBlank(arrangeId)) {
            return null;
        }
        JSONObject jArrange = IsoneModulesEngine.movieArrangeService.getArrange(arrangeId);
        if (!isOpen(jArrange)) {
            return null;
        }
        return getArrangeRecord(merchantId, jArrange);
    }

    /**
     * The merchant's arranges that can still be bought, filtered by each id or date that is not
     * blank. The play date is "yyyy-MM-dd", as getPlayDateList answers it.
     */
    private static List<JSONObject> getOpenArrangeList(String columnId, String merchantId, String cinemaId,
                                                       String movieId, String playDate) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        List<JSONObject> arrangeList = IsoneModulesEngine.movieArrangeService.getListData(
                IsoneModulesEngine.movieArrangeService.getList(columnId, merchantId).getRange(0, -1), false);
        for (JSONObject jArrange : arrangeList) {
            if (isMatch(cinemaId, ArrangeValueUtil.getCinemaId(jArrange))
                    && isMatch(movieId, ArrangeValueUtil.getMovieId(jArrange))
                    && isMatch(playDate, ArrangeValueUtil.geFormatPlayDate(jArrange))
                    && isOpen(jArrange)) {
                result.add(jArrange);
            }
        }
        return result;
    }

    private static boolean isMatch(String value, String arrangeValue) {
        return StringUtils.isBlank(value) || value.equals(arrangeValue);
    }

    private static boolean isOpen(JSONObject jArrange) {
        return ArrangeUtil.isCanPublish(jArrange) && !ArrangeUtil.isExpired(jArrange);
    }

    /**
     * The arrange as a Gewara play item. The ticket price "gewaprice" is the common seat's common
     * price; the language is the movie's and the edition the room's image system. The movie rules
     * run here, as GlobalMovieHelper runs them for the Gewara source, and give "realPayPrice".
     */
    private static JSONObject getArrangeRecord(String merchantId, JSONObject jArrange) throws Exception {
        String cinemaId = ArrangeValueUtil.getCinemaId(jArrange);
        String movieId = ArrangeValueUtil.getMovieId(jArrange);
        JSONObject jCinema = IsoneModulesEngine.cinemaService.getCinema(cinemaId);
        JSONObject jMovie = IsoneModulesEngine.movieService.getMovie(movieId);
        JSONObject jMMovie = IsoneMovieEngine.merchantMovieService.getMMovieByMovieId(merchantId, movieId);
        JSONObject jRoom = IsoneMovieEngine.cinemaRoomService.getRoom(ArrangeValueUtil.getRoomId(jArrange));

        JSONObject jRecord = new JSONObject();
        jRecord.put("mpid", ArrangeValueUtil.getArrangeCode(jArrange));
        jRecord.put("cinemaid", CinemaValueUtil.getCinemaCode(jCinema));
        jRecord.put("cinemaname", CinemaValueUtil.getName(jCinema));
        jRecord.put("movieid", MerchantMovieValueUtil.getMovieCode(jMMovie));
        jRecord.put("moviename", MovieValueUtil.getName_cn(jMovie));
        jRecord.put("roomid", CinemaRoomValueUtil.getRoomCode(jRoom));
        jRecord.put("roomname", CinemaRoomValueUtil.getName(jRoom));
        jRecord.put("playtime", ArrangeValueUtil.geFormatPlayDate(jArrange) + " " + ArrangeValueUtil.gePlayTime(jArrange) + ":00");
        jRecord.put("language", MovieValueUtil.getLanguage(jMovie));
        jRecord.put("edition", CinemaRoomValueUtil.getImageSystem(jRoom));
        String gewaprice = ArrangeUtil.getPriceValue(jArrange.optJSONObject("prices"),
                IMovieArrangeService.COLUMNID_SEATTYPE_COMMONSEAT, IMovieArrangeService.COLUMNID_PRICETYPE_COMMONPRICE);
        jRecord.put("gewaprice", gewaprice);
        // An arrange without a price gets no "realPayPrice", which the buy flow refuses.
        if (StringUtils.isNotBlank(gewaprice)) {
            MovieRuleExecutorUtil.execMovieRule(merchantId, cinemaId, movieId, jRecord);
        }
        return jRecord;
    }
}
