/*
 * Wraps the Gewara service reached through IsoneThirdInterfacesEngine and reshapes its JSON
 * answers for GlobalMovieHelper, which passes Gewara codes in the parameters named cinemaId and
 * movieId. Play dates come back as strings, and play lists and seat info come back as Gewara
 * records. Cinema and movie lists are requested with only their code field; each code is mapped to
 * this merchant's internal id, and the full records are then loaded from the local cinema or movie
 * service. Entries with a blank code or no local mapping are dropped without error.
 */
package net.taltevan.isone.modules.movie.ui.impl;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneMovieEngine;
import net.taltevan.isone.modules.movie.ui.IMovieHelper;
import net.taltevan.thirdinterface.IsoneThirdInterfacesEngine;
import net.taltevan.thirdinterface.gewara.util.GewaraUtils;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GewaraMovieHelper implements IMovieHelper {

    @Override
    public List<String> getPlayDateList(String cinemaId , String movieId) throws Exception{
        // The response is read without a null check. A missing "playdateList" array gives an empty
        // list, and dates keep Gewara's order with no sorting or de-duplication.
        JSONObject jResult = IsoneThirdInterfacesEngine.gewaraService.getPlaydateList(cinemaId, movieId);
        List<String> playDateList = new ArrayList<>();
        JSONArray list = jResult.optJSONArray("playdateList");
        if(list!=null ){
            for(int i=0; i<list.length(); i++){
                JSONObject jsonObject = list.optJSONObject(i);
                String playdate = jsonObject.optString("playdate");
                if(StringUtils.isBlank(playdate)){
                    continue;
                }
                playDateList.add(playdate);
            }
        }
        return playDateList;
    }

    @Override
    public List<JSONObject> getOpenCinemaListByMovieId(String merchantId , String movieId,
                                                              String playDate) throws Exception{
        // A blank city limit is sent as an empty string rather than null, so the request always
        // carries a city value.
        String cityCode = GewaraUtils.getLimitCityId();
        if(StringUtils.isBlank(cityCode)){
            cityCode = "";
        }
        // Only the cinema code is requested because the full record is loaded locally after
        // mapping; picture width and height are sent empty.
        String fields = "cinemaid";
        String picwidth = "";
        String picheight = "";
        JSONObject jResult = IsoneThirdInterfacesEngine.gewaraService.getOpenCinemaListByPlaydate(playDate, movieId, cityCode,
                fields, picwidth, picheight);
        List<String> cinemaIds = new ArrayList<>();
        JSONArray list = jResult.optJSONArray("cinemaList");
        if(list!=null ){
            for(int i=0; i<list.length(); i++){
                JSONObject jsonObject = list.optJSONObject(i);
                String cinemaCode = jsonObject.optString("cinemaid");
                if(StringUtils.isBlank(cinemaCode)){
                    continue;
                }
                //换编码
                String cinemaId = IsoneMovieEngine.code2CinemaService.getCinemaIdByCinemaCode(merchantId, cinemaCode);
                if(StringUtils.isNotBlank(cinemaId)){
                    cinemaIds.add(cinemaId);
                }
            }
        }
        // Returns early so that getListDataByIds is never called with an empty id list.
        if(cinemaIds.size()==0){
            return new ArrayList<>();
        }
        return IsoneModulesEngine.cinemaService.getListDataByIds(cinemaIds, false );
    }

    @Override
    public List<JSONObject> getOpenMovieListByCinemaId(String merchantId , String cinemaId,
                                                              String playDate) throws Exception{
        String cityCode = GewaraUtils.getLimitCityId();
        if(StringUtils.isBlank(cityCode)){
            cityCode = "";
        }
        String fields = "movieid";
        String picwidth = "";
        String picheight = "";
        JSONObject jResult = IsoneThirdInterfacesEngine.gewaraService.getOpenMovieList(cinemaId, playDate, cityCode,
                fields, picwidth, picheight);
        List<String> movieIds = new ArrayList<>();
        JSONArray list = jResult.optJSONArray("movieList");
        if(list!=null ){
            for(int i=0; i<list.length(); i++){
                JSONObject jsonObject = list.optJSONObject(i);
                String movieCode = jsonObject.optString("movieid");
                if(StringUtils.isBlank(movieCode)){
                    continue;
                }
                //换编码
                String mMovieId = IsoneMovieEngine.code2MovieService.getMovieIdByMovieCode(merchantId, movieCode);

                if(StringUtils.isNotBlank(mMovieId)){
                    movieIds.add(IsoneMovieEngine.merchantMovieService.getMovieId(merchantId, mMovieId));
                }
            }
        }
        if(movieIds.size()==0){
            return new ArrayList<>();
        }
        return IsoneModulesEngine.movieService.getListDataByIds(movieIds, false );
    }

    @Override
    public List<JSONObject> getArrangeListByMovieId(String merchantId , String cinemaId,
                                                           String movieId, String playDate) throws Exception{
        // The requested fields become the keys of each play record, such as "mpid", "playtime" and
        // "gewaprice". The records are returned as Gewara sends them, and the movie rules run on
        // them later in GlobalMovieHelper.
        String fields = "mpid,movieid,cinemaid,moviename,cinemaname,playtime,gewaprice,price,servicefee,language,edition,roomid,lockminute,maxseat,roomname,closetime,dayotime,dayctime";
        JSONObject jResult = IsoneThirdInterfacesEngine.gewaraService.getOpiList(playDate, cinemaId, movieId, fields);
        JSONArray list = jResult.optJSONArray("opiList");
        if(list!=null ){
            return Util.toJSONObjectList(list);
        }
        // A response without "opiList" yields an empty list rather than null.
        return new ArrayList<>();
    }


    /**
     * 通过gewarpid查找放映排期
     * @param merchantId 暂时没用
     */
    @Override
    public JSONObject getOpiSeatInfoListByMpId(String merchantId , String mpid) throws Exception{
        String fields = null;
        JSONObject jResult = IsoneThirdInterfacesEngine.gewaraService.getOpiSeatInfo(mpid, fields);
        // A "code" of "0" marks success. Any other value, including a missing one that optString
        // reads as "", returns the whole response instead of the seat info.
        if( ! "0".equals(jResult.optString("code") ) ){
            //出错返回
            return jResult;
        }
        JSONObject jOpiSeatInfo = jResult.optJSONObject("opiSeatInfo");
        // Null is returned only when a successful response carries no "opiSeatInfo" object.
        if(jOpiSeatInfo==null){
            return null;
        }
        return jOpiSeatInfo;
    }
}
