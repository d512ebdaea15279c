/*
 * Maps movie codes, scoped by merchant id, and Chinese movie names, with no scope, to movie ids.
 * Each mapping has a get that returns the id as a String, a get that returns a JSONObject for the
 * mapping, a save and a reset.
 */
package net.taltevan.isone.modules.movie;

import org.json.JSONObject;

public interface ICode2MovieService {
    //影片编号2影片
    public String getMovieIdByMovieCode(String merchantId, String movieCode) throws Exception;

    public JSONObject getMovieCode2MovieIdObject(String merchantId, String movieCode) throws Exception;

    public void saveMovieCode2MovieId(String merchantId, String movieCode, String MovieId) throws Exception;

    public void resetMovieCode2MovieId(String merchantId, String movieCode, String MovieId) throws Exception;
    //影片中文名2影片
    public String getMovieIdByNameCn(String nameCn) throws Exception;

    public JSONObject getNameCn2MovieIdObject(String nameCn) throws Exception;

    public void saveNameCn2MovieId(String nameCn, String MovieId) throws Exception;

    public void resetNameCn2MovieId(String nameCn, String MovieId) throws Exception;
}
