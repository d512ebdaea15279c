/*
 * Contract shared by the Gewara and local movie sources that GlobalMovieHelper chooses between.
 * Each method takes identifiers in the form its source understands, either Gewara codes or
 * internal ids, and answers with play dates, or with cinema, movie or play records as JSONObjects.
 */
package net.taltevan.isone.modules.movie.ui;

import java.util.List;

import org.json.JSONObject;

public  interface IMovieHelper {
    public List<String> getPlayDateList(String cinemaId , String movieId) throws Exception;

    public List<JSONObject> getOpenCinemaListByMovieId(String merchantId , String movieId,
                                                              String playDate) throws Exception;

    public List<JSONObject> getOpenMovieListByCinemaId(String merchantId , String cinemaId,
                                                              String playDate) throws Exception;


    public List<JSONObject> getArrangeListByMovieId(String merchantId , String cinemaId,
                                                           String movieId, String playDate) throws Exception ;

    public JSONObject getOpiSeatInfoListByMpId(String merchantId , String mpid) throws Exception;

}
