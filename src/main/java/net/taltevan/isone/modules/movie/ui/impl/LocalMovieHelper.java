package net.taltevan.isone.modules.movie.ui.impl;

import java.util.List;

import net.taltevan.isone.modules.movie.ui.IMovieHelper;

import org.json.JSONObject;

/**
 * GlobalMovieHelper uses this source when the list movie type is anything other than "1". It
 * receives internal ids rather than Gewara codes.
 */
public class LocalMovieHelper implements IMovieHelper {

    @Override
    public List<String> getPlayDateList(String cinemaId , String movieId) throws Exception{
        //TODO 增加代码
        return null;
    }

    /**
     * Despite the name mMovieId, GlobalMovieHelper passes the platform movie id here, not a
     * merchant movie id.
     */
    @Override
    public List<JSONObject> getOpenCinemaListByMovieId(String merchantId , String mMovieId,
                                                              String playDate) throws Exception{
        //TODO 增加代码
        return null;
    }

    @Override
    public List<JSONObject> getOpenMovieListByCinemaId(String merchantId , String cinemaId,
                                                              String playDate) throws Exception{
        //TODO 增加代码
        return null;
    }

    @Override
    public List<JSONObject> getArrangeListByMovieId(String merchantId , String cinemaId,
                                                           String movieId, String playDate) throws Exception{

        //TODO 增加代码


        return null;
    }
    /**
     * 通过gewarpid查找放映排期
     */
    @Override
    public JSONObject getOpiSeatInfoListByMpId(String merchantId , String mpid) throws Exception{
        //TODO 增加代码
        return null;
    }
}
