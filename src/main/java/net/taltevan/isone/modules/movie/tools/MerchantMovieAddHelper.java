/*
 * Registers a movie for a merchant. It looks up an existing movie by its Chinese name, creates the
 * movie record when none is found, and then links that movie to the merchant through a
 * merchant-movie record. The public addMerchantMovie validates input and reports the outcome as a
 * JSON object with a code and msg. The private helpers write in a fixed order: movie first, then
 * its types, then the merchant link, because both later writes need the new movie id. Type names
 * are matched against, or added as, children of column col_Movie_004.
 */
package net.taltevan.isone.modules.movie.tools;

import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneMovieEngine;
import net.taltevan.thirdinterface.gewara.util.GewaraUtils;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class MerchantMovieAddHelper {

    /**
     * 添加商家电影
     * 首先查询数据库中是否有同名的电影， 如果有则在商家电影中添加， 如果没有则在电影表中添加，并在商家电影中添加
     *
     * @param jMovieInfo
     * @param merchantId
     * @param userId
     * @param jConfig
     * @return
     * @throws Exception
     */
    public static JSONObject addMerchantMovie(JSONObject jMovieInfo, String merchantId, String userId,
                                              JSONObject jConfig) throws Exception {
        // Codes returned: 10 for null input, 11 for a blank Chinese name, 13 when the link already
        // exists, and 0 for success; only code 0 carries movieId.
        JSONObject jResult = new JSONObject();
        if (jMovieInfo == null) {
            jResult.put("code", "10");
            jResult.put("msg", "电影信息对象为空");
            return jResult;
        }

        String name_cn = MovieInfoUtil.getName_cn(jMovieInfo);
        if (StringUtils.isBlank(name_cn)) {
            jResult.put("code", "11");
            jResult.put("msg", "电影名称为空");
            return jResult;
        }

        String movieId = null;
        String movieCode = MovieInfoUtil.getMovieCode(jMovieInfo);
        // Existing movies are looked up by name_cn alone; the other name fields and movieCode play
        // no part in the match.
        movieId = IsoneMovieEngine.code2MovieService.getMovieIdByNameCn(name_cn);
        if (StringUtils.isBlank(movieId)) {
            // The movie row must be created first because the merchant link stores the id it
            // returns.
            movieId = addMovie(jMovieInfo, merchantId, userId);
            addMerchantMovie(movieId, movieCode, merchantId, userId);
        } else {
            // A movie found by name may already be linked to this merchant; checking first keeps
            // that merchant from getting a second link.
            JSONObject jMMovie = IsoneMovieEngine.merchantMovieService.getMMovieByMovieId(merchantId, movieId);
            if (jMMovie != null) {
                jResult.put("code", "13");
                jResult.put("msg", "商家电影已经存在");
                return jResult;
            }
            addMerchantMovie(movieId, movieCode, merchantId, userId);
        }

        jResult.put("code", "0");
        jResult.put("msg", "添加成功");
        jResult.put("movieId", movieId);
        return jResult;
    }

    private static String addMovie(JSONObject jMovieInfo, String merchantId, String userId) throws Exception {
        String name_cn = MovieInfoUtil.getName_cn(jMovieInfo);
        String name_en = MovieInfoUtil.getName_en(jMovieInfo);
        String name_hk = MovieInfoUtil.getName_hk(jMovieInfo);
        String logoFileId = MovieInfoUtil.getLogoFileId(jMovieInfo);
        String name_other = MovieInfoUtil.getName_other(jMovieInfo);
        String director = MovieInfoUtil.getDirector(jMovieInfo);
        String stars = MovieInfoUtil.getStars(jMovieInfo);
        String language = MovieInfoUtil.getLanguage(jMovieInfo);
        String highlight = MovieInfoUtil.getHighlight(jMovieInfo);
        String movieSize = MovieInfoUtil.getMovieSize(jMovieInfo);
        String region = MovieInfoUtil.getRegion(jMovieInfo);
        String showDate = MovieInfoUtil.getShowDate(jMovieInfo);
        int hot = MovieInfoUtil.getHot(jMovieInfo);
        String content = MovieInfoUtil.getContent(jMovieInfo);
        String type = MovieInfoUtil.getType(jMovieInfo);// 类型

        // The movie record copies the input fields by name, but movieCode and type are not stored
        // on it: the code goes on the merchant link and the type becomes category links.
        JSONObject jMovie = new JSONObject();
        jMovie.put("name_cn", name_cn);
        jMovie.put("name_en", name_en);
        jMovie.put("name_hk", name_hk);
        jMovie.put("logoFileId", logoFileId);
        jMovie.put("name_other", name_other);
        jMovie.put("director", director);
        jMovie.put("stars", stars);
        jMovie.put("language", language);
        jMovie.put("highlight", highlight);
        jMovie.put("movieSize", movieSize);
        jMovie.put("region", region);
        jMovie.put("showDate", showDate);
        // A missing or non-numeric hot reads as 0 and is stored as the string "0".
        jMovie.put("hot", String.valueOf(hot));
        jMovie.put("content", content);
        jMovie.put("DynaAttrs", new JSONObject());

        // Called before the insert, so the object passed to it is the same one addMovie saves; it
        // reads the logo from the input's logo key, which is separate from logoFileId.
        GewaraUtils.uploadLogo(merchantId, jMovieInfo.optString("logo"), jMovie);
        // 添加到电影表
        String movieId = IsoneModulesEngine.movieService.addMovie(jMovie, merchantId, "col_Movie_002", userId);

        // Types are attached only after the insert, since they need the new movieId.
        if (StringUtils.isNotBlank(type)) {// 如果类型不为空，则添加电影类型
            addMovieType(merchantId, movieId, type);
        }

        return movieId;
    }

    /**
     * 在商家电影表中添加电影
     *
     * @param movieId
     * @param movieCode
     * @param merchantId
     * @param userId
     * @return
     * @throws Exception
     */
    private static String addMerchantMovie(String movieId, String movieCode, String merchantId,
                                           String userId) throws Exception {
        JSONObject jMMovie = new JSONObject();
        jMMovie.put("movieId", movieId);
        jMMovie.put("movieCode", movieCode);
        // The column id is fixed, both inside the record and as the column argument to addMMovie.
        jMMovie.put("columnId", "col_m_Movie_012");
        jMMovie.put("merchantId", merchantId);
        String mMovieId = IsoneMovieEngine.merchantMovieService.addMMovie(movieId, jMMovie, merchantId, "col_m_Movie_012",
                userId);
        return mMovieId;
    }

    /**
     * 电影typeStr，按 "/" 分隔符分割，逐一添加到电影分类表中
     */
    private static void addMovieType(String merchantId,
                                     String movieId, String types) {
        // Any exception is printed and swallowed, so a type failure never fails the movie add. It
        // also stops the loop, leaving the later types in the string unattached.
        try {
            if (StringUtils.isBlank(types)) {
                return;
            }
            // Types are slash-separated; for example "Action/Comedy" becomes two lookups, one for
            // Action and one for Comedy.
            String[] theTypes = types.split("/");
            for (String typeName : theTypes) {
                String getTypeId = getTypeId(merchantId, typeName);
                IsoneModulesEngine.movieService.add2CustomColumns(movieId, getTypeId, merchantId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 先看电影的分类中有没有这个分类，如果有则返回分类id，如果没有则新创建一个分类， 并返回分类id
     */
    private static String getTypeId(String merchantId, String typeName) throws Exception {
        // 1.在电影分类的子分类中查找同名分类
        List<JSONObject> children = IsoneBaseEngine.columnService.getAllColumnChildren("col_Movie_004");
        String typeId = "";
        for (JSONObject jColumn : children) {
            // The comparison is a case-sensitive String.equals on the column name, and the first
            // match wins.
            if (jColumn.optString("name").equals(typeName)) {
                typeId = jColumn.optString("id");
                break;
            }
        }
        // 2.如果没有则创建
        if (StringUtils.isBlank(typeId)) {
            // 获取新分类id
            String parentId = "col_Movie_004";
            JSONObject jParentColumn = IsoneBaseEngine.columnService.getColumn(parentId);
            // The new category starts as a full copy of the parent column, so any parent field not
            // overwritten or removed below is inherited.
            JSONObject newColumn = new JSONObject(jParentColumn.toString());
            String newId = IsoneBaseEngine.columnService.getNewColumnId();
            newColumn.put("id", newId);
            newColumn.put("parentId", parentId);

            newColumn.put("isBlankLink", "1");
            newColumn.put("isShow", "1");
            newColumn.remove("realUrl");
            newColumn.remove("previewUrl");
            newColumn.put("name", typeName);
            newColumn.put("title", typeName);
            newColumn.put("merchantId", merchantId);
            newColumn.put("creator", "u_sys");
            newColumn.put("createTime", System.currentTimeMillis());
            // 为保证新插入的节点类型和父节点的子节点类型一致
            // 检查父节点的子节点的栏目类型是否有 childrenColumntype属性
            String childrenColumnType = newColumn.optString("childrenColumntype");
            if (StringUtils.isNotBlank(childrenColumnType)) {// 如果子节点栏目类型不为空，将栏目类型改为父节点的子节点栏目类型
                // Without this remove, the new child would carry the parent's childrenColumntype
                // key as its own.
                newColumn.remove("childrenColumntype");
                newColumn.put("columntype", childrenColumnType);
            }

            // The id returned by addToColumn, not newId, is what getTypeId returns.
            typeId = IsoneBaseEngine.columnService.addToColumn(parentId, newColumn);
        }

        return typeId;
    }
}
