/*
 * Maps a merchant's external movie codes to movie ids, and Chinese movie names to movie ids,
 * storing each mapping as a JSON string in the pigeon engine's flex object store. Code mappings
 * key on merchant and code; name mappings key only on the MD5 hex of the name, so they are shared
 * across merchants. Each mapping has a key builder, an object lookup, an id getter, an overwriting
 * save and a reset that clears the key only when the stored movieId matches. setPigeon must run
 * before any call that reads or writes storage.
 */
package net.taltevan.isone.modules.movie.impl;

import net.taltevan.isone.modules.movie.ICode2MovieService;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalCode2MovieService implements ICode2MovieService {


    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public String getMovieCode2MovieIdKey(String merchantId, String movieCode) throws Exception {
        // For example, merchant "m1" and code "F7" give "m1_F7_MovieCode2MovieId".
        return merchantId + "_" + movieCode + "_MovieCode2MovieId";
    }

    @Override
    public String getMovieIdByMovieCode(String merchantId, String movieCode) throws Exception {
        JSONObject jObj = getMovieCode2MovieIdObject(merchantId, movieCode);
        if (jObj == null) return null;
        return jObj.optString("movieId");
    }

    @Override
    public JSONObject getMovieCode2MovieIdObject(String merchantId, String movieCode) throws Exception {
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(movieCode))
            return null;
        String id = getMovieCode2MovieIdKey(merchantId, movieCode);
        return getObject(id);
    }

    @Override
    public void saveMovieCode2MovieId(String merchantId, String movieId, String movieCode) throws Exception {

        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(movieId) || StringUtils.isBlank(movieCode)) return;

        String id = getMovieCode2MovieIdKey(merchantId, movieCode);
        JSONObject obj = new JSONObject();
        obj.put("movieId", movieId);

        pigeon.getFlexObjectFactory().saveContent(id, obj.toString());
    }

    @Override
    public void resetMovieCode2MovieId(String merchantId, String movieId, String movieCode) throws Exception {
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(movieId) || StringUtils.isBlank(movieCode)) return;

        JSONObject jObject = getMovieCode2MovieIdObject(merchantId, movieCode);
        if (jObject == null) return;

        String curMovieId = jObject.optString("movieId");
        // A stored object without movieId yields "" from optString and never matches the non-blank
        // movieId, so it is left alone.
        if (curMovieId.equals(movieId)) {
            String id = getMovieCode2MovieIdKey(merchantId, movieCode);
            pigeon.getFlexObjectFactory().saveContent(id, null);
        }

    }

    public String getNameCn2MovieIdKey(String name_cn) throws Exception {
        // Hashing gives a fixed key of 32 lowercase hex characters whatever the name's length or
        // characters, since md5Hex hashes the string's UTF-8 bytes; callers in this class reject
        // blank names before reaching here.
        String md5Value = DigestUtils.md5Hex(name_cn);
        return md5Value + "_NameCn2MovieId";
    }

    /**
     *  根据中文名查找 影片id
     */
    @Override
    public String getMovieIdByNameCn(String name_cn) throws Exception {
        JSONObject jObj = getNameCn2MovieIdObject(name_cn);
        if (jObj == null) return null;
        return jObj.optString("movieId");
    }

    /**
     * 根据中文名查找 映射关系对象
     * 在保存或者重置的时候，此对象不会做修改。
     */
    @Override
    public JSONObject getNameCn2MovieIdObject(String name_cn) throws Exception {
        if (StringUtils.isBlank(name_cn)) return null;
        String id = getNameCn2MovieIdKey(name_cn);
        return getObject(id);
    }

    /**
     * 保存 影片中文名 与 movieId 的映射关系
     *
     * @param movieId 影片id
     * @param name_cn 影片中文名
     */
    @Override
    public void saveNameCn2MovieId(String movieId, String name_cn) throws Exception {

        if (StringUtils.isBlank(movieId) || StringUtils.isBlank(name_cn)) return;

        String id = getNameCn2MovieIdKey(name_cn);
        JSONObject obj = new JSONObject();
        obj.put("movieId", movieId);

        // Because the key carries no merchant, a later save for the same name replaces the earlier
        // movieId for every caller.
        pigeon.getFlexObjectFactory().saveContent(id, obj.toString());
    }

    /**
     * 重置 影片中文名 与 movieId 的映射关系
     */
    @Override
    public void resetNameCn2MovieId(String movieId, String name_cn) throws Exception {
        if (StringUtils.isBlank(movieId) || StringUtils.isBlank(name_cn))
            return;

        JSONObject jObject = getNameCn2MovieIdObject(name_cn);
        if (jObject == null) return;

        String curMovieId = jObject.optString("movieId");
        // Clearing only on a match keeps a reset from removing a name mapping that a later save
        // pointed at a different movie.
        if (curMovieId.equals(movieId)) {
            String id = getNameCn2MovieIdKey(name_cn);
            pigeon.getFlexObjectFactory().saveContent(id, null);
        }

    }




    /**
     * Blank stored content means no mapping and yields null; malformed JSON makes the constructor
     * throw to the caller.
     */
    private JSONObject getObject(String id) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }
}
