/*
 * Routes each movie query to one of two IMovieHelper sources held by IsoneMovieEngine, reading
 * MovieSysArgumentUtil.getListMovieType() afresh on every call, so a changed argument takes effect
 * on the next request. When the type is "1", internal cinema and merchant movie ids are turned
 * into Gewara codes before the Gewara helper is called, and a blank code returns an empty list
 * without a remote call. Any other type passes the ids to the local helper unchanged. Gewara play
 * records go through MovieRuleExecutorUtil.execMovieRule with internal ids before they are
 * returned.
 */
package net.taltevan.isone.modules.movie.ui;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneMovieEngine;
import net.taltevan.isone.modules.movie.MovieSysArgumentUtil;
import net.taltevan.isone.modules.movie.rule.MovieRuleExecutorUtil;
import net.taltevan.isone.modules.movie.tools.CinemaValueUtil;
import net.taltevan.isone.modules.movie.tools.MerchantMovieValueUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 根据系统参数选择格瓦拉或本地的电影数据来源
 */
public class GlobalMovieHelper {

    /**
     * Takes a merchant movie id, not a movie id. The merchant movie record is read before
     * branching because the Gewara path needs its movie code and the local path needs its movie
     * id.
     */
    public static List<String> getPlayDateList(String cinemaId , String mMovieId) throws Exception{
        String listMovieType = MovieSysArgumentUtil.getListMovieType();
        JSONObject jMMovie = IsoneMovieEngine.merchantMovieService.getMMovie(mMovieId);
        String movieId = MerchantMovieValueUtil.getMovieId(jMMovie);
        String movieCode = MerchantMovieValueUtil.getMovieCode(jMMovie);
        // The type is compared as a string, so a null argument value would throw
        // NullPointerException here; the system argument must be set.
        if(listMovieType.equals("1")){
            if(StringUtils.isBlank(movieCode)){
                return new ArrayList<>();
            }
            // Gewara knows the cinema by its code, as in getOpenMovieListByCinemaId.
            String cinemaCode = CinemaValueUtil.getCinemaCode(IsoneModulesEngine.cinemaService.getCinema(cinemaId));
            return IsoneMovieEngine.gewaraMovieHelper.getPlayDateList(cinemaCode, movieCode);
        }else{
           return IsoneMovieEngine.localMovieHelper.getPlayDateList(cinemaId, movieId);
        }
    }

    /**
     * Here movieId is a plain movie id. The Gewara path resolves it through the merchant to a
     * merchant movie id, then reads that record's movie code, which takes two lookups.
     */
    public static List<JSONObject> getOpenCinemaListByMovieId(String merchantId , String movieId,
                                                              String playDate) throws Exception{
        String listMovieType = MovieSysArgumentUtil.getListMovieType();
        if(listMovieType.equals("1")){
            String mMovieId = IsoneMovieEngine.merchantMovieService.getMMovieId(merchantId, movieId);
            JSONObject jMMovie = IsoneMovieEngine.merchantMovieService.getMMovie(mMovieId);
            String movieCode = MerchantMovieValueUtil.getMovieCode(jMMovie);
            if(StringUtils.isBlank(movieCode)){
                return new ArrayList<>();
            }
            return IsoneMovieEngine.gewaraMovieHelper.getOpenCinemaListByMovieId(merchantId, movieCode, playDate);
        }else{
            return IsoneMovieEngine.localMovieHelper.getOpenCinemaListByMovieId(merchantId, movieId, playDate);
        }
    }

    /**
     * Only the cinema needs translating here; a cinema record without a code cannot be listed from
     * Gewara and yields an empty list.
     */
    public static List<JSONObject> getOpenMovieListByCinemaId(String merchantId , String cinemaId,
                                                              String playDate) throws Exception{
        String listMovieType = MovieSysArgumentUtil.getListMovieType();
        if(listMovieType.equals("1")){
            JSONObject jCinema = IsoneModulesEngine.cinemaService.getCinema(cinemaId);
            String cinemaCode = CinemaValueUtil.getCinemaCode(jCinema);
            if(StringUtils.isBlank(cinemaCode)){
                return new ArrayList<>();
            }
            return IsoneMovieEngine.gewaraMovieHelper.getOpenMovieListByCinemaId(merchantId, cinemaCode, playDate);
        }else{
            return IsoneMovieEngine.localMovieHelper.getOpenMovieListByCinemaId(merchantId, cinemaId, playDate);
        }
    }

    public static List<JSONObject> getArrangeListByMovieId(String merchantId , String cinemaId,
                                                           String movieId, String playDate) throws Exception{
        String listMovieType = MovieSysArgumentUtil.getListMovieType();
        if(listMovieType.equals("1")){
            String mMovieId = IsoneMovieEngine.merchantMovieService.getMMovieId(merchantId, movieId);
            JSONObject jMMovie = IsoneMovieEngine.merchantMovieService.getMMovie(mMovieId);
            String movieCode = MerchantMovieValueUtil.getMovieCode(jMMovie);

            JSONObject jCinema = IsoneModulesEngine.cinemaService.getCinema(cinemaId);
            String cinemaCode = CinemaValueUtil.getCinemaCode(jCinema);

            // Only the movie code is checked for blank; the cinema code is passed to Gewara as it
            // was read.
            if(StringUtils.isBlank(movieCode)){
                return new ArrayList<>();
            }
             List<JSONObject> recordList = IsoneMovieEngine.gewaraMovieHelper.getArrangeListByMovieId(merchantId, cinemaCode, movieCode, playDate);

            //执行电影规则
            MovieRuleExecutorUtil.execMovieRule(merchantId, cinemaId,
                    movieId, recordList );

            // The rules receive the internal cinemaId and movieId rather than the Gewara codes,
            // and the same list objects that execMovieRule saw are returned.
            return recordList;
        }else{
            return IsoneMovieEngine.localMovieHelper.getArrangeListByMovieId(merchantId, cinemaId, movieId, playDate);
        }
    }

    /**
     * 通过gewarpid查找放映排期
     */
    public static JSONObject getOpiSeatInfoListByMpId(String merchantId , String mpid) throws Exception{
        String listMovieType = MovieSysArgumentUtil.getListMovieType();
        if(listMovieType.equals("1")){
            // mpid is a Gewara play id. The record's "cinemaid" and "movieid" are Gewara codes, so
            // both must be mapped back to this merchant's internal ids before the movie rules can
            // run.
            JSONObject jArrangeRecord = IsoneMovieEngine.gewaraMovieHelper.getOpiSeatInfoListByMpId(merchantId, mpid);
            if(jArrangeRecord==null){
                return null;
            }
            String cinemaCode = jArrangeRecord.optString("cinemaid");
            String cinemaId = IsoneMovieEngine.code2CinemaService.getCinemaIdByCinemaCode(merchantId, cinemaCode);
            // An unmapped cinema code means the cinema is unknown to this merchant, so null is
            // returned, just as for a missing record.
            if(StringUtils.isBlank(cinemaId)){
                return null;
            }
            String movieCode = jArrangeRecord.optString("movieid");
            // A movie code maps to a merchant movie id, and that id maps to a movie id, so two
            // lookups are needed; a break in either leaves movieId blank and gives null.
            String mMovieId = IsoneMovieEngine.code2MovieService.getMovieIdByMovieCode(merchantId, movieCode);
            String movieId = IsoneMovieEngine.merchantMovieService.getMovieId(merchantId, mMovieId);
            if(StringUtils.isBlank(movieId)){
                return null;
            }
            //执行电影规则
            MovieRuleExecutorUtil.execMovieRule(merchantId, cinemaId, movieId, jArrangeRecord);
            return jArrangeRecord;
        }else{
            // The local source reads mpid as its own arrange code and runs the movie rules itself,
            // so no rule call is made on this path.
            return IsoneMovieEngine.localMovieHelper.getOpiSeatInfoListByMpId(merchantId, mpid);
        }
    }
}
