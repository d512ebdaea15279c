/*
 * Declares the merchant movie service, which keeps a merchant's own movie records (mMovie)
 * alongside the platform movies they point to by movieId. addMMovie takes both the merchant record
 * and a platform movieId, and getMMovieId and getMovieId translate between the two ids within one
 * merchant. Merchant movies sit in lists keyed by listId and merchantId, with separate recommend
 * (commend) lists keyed by a columnId and a manager or user id.
 */
package net.taltevan.isone.modules.movie;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

/**
 * 商户电影
 */
public interface IMerchantMovieService {
    public String addMMovie(String merchantId, JSONObject jMMovie, String listId, String lockUserId, String movieId) throws Exception;

    public JSONObject getMMovie(String mMovieId) throws Exception;

    /**
     * 根据平台电影Id，获取商户电影
     */
    public JSONObject getMMovieByMovieId(String merchantId, String movieId) throws Exception;

    public void updateMMovie(JSONObject mMovie, String lockUserId) throws Exception;

    public void deleteMMovie(String mMovieId, String listId) throws Exception;

    public void updateDeleteState(JSONObject jMMovie, boolean isDeleted, String listId) throws Exception;

    public void updatePublishState(String mMovieId, String publishState, String listId) throws Exception;

    public void add2List(String mMovieId, String merchantId, String listId);

    public void deleteFromList(String moviePoolId, String merchantId, String listId);

    /**
     * getList takes listId first and merchantId second, the reverse of the order that add2List,
     * getPos and updatePos use.
     */
    public ISortList getList(String listId, String merchantId) throws Exception;

    public int getPos(String moviePoolId, String merchantId, String listId) throws Exception;

    public void updatePos(String moviePoolId, int pos, String merchantId, String listId) throws Exception;

    List<JSONObject> getListDataByIds(List<String> moviePoolIds, boolean isSimple) throws Exception;

    /**
     * 根据平台电影Id，获取商户电影Id
     */
    public String getMMovieId(String merchantId, String movieId) throws Exception;

    /**
     * 根据商户电影Id，获取平台电影Id
     */
    public String getMovieId(String merchantId, String mMovieId) throws Exception;

    /**
     * getCommendList takes columnId before managerId, while add2CommendList and
     * deleteFromCommendList take the user id before columnId.
     */
    public ISortList getCommendList(String columnId, String managerId) throws Exception;

    public void add2CommendList(String movieId, String userId, String columnId);

    public void deleteFromCommendList(String movieId, String userId, String columnId);

    public void updateCommendPos(String movieId, int pos, String managerId, String columnId) throws Exception;
}
