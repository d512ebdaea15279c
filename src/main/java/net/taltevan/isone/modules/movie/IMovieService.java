/*
 * Declares the central movie service for movie records and movie types, the list columns named by
 * the COLUMNID constants, and side lists kept for each movie. Besides adding, updating, reading
 * and deleting movies, it keeps per movie a list of arrangements added in bulk, a list of the
 * library columns the movie belongs to, and the cinemas that ordered a copied movie. It holds
 * publish, encryption and certification states as strings, stores link, type and info maps, and
 * returns paths for ffmpeg, uploads and temporary images.
 */
package net.taltevan.isone.modules.movie;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

/**
 * 电影及电影类型
 */
public interface IMovieService {
    String COLUMNID_MERCHANTALLMOVIE = "col_m_Movie_005";//商户电影列表ID
    String COLUMNID_ALLMOVIE = "col_Movie_002";// 全部电影列表id
    String COLUMNID_MERCHANTALLMOVIETYPE = "col_m_Movie_008";//商户电影类型
    String COLUMNID_ALLMOVIETYPE = "col_Movie_004";// 全部电影类型
    String COLUMNID_ALLARRANGE = "col_Movie_003";// 全部电影场次
    /**
     * Holds the same string as ICinemaService.COLUMNID_SEATGROUPS.
     */
    String COLUMNID_CUSTOMSEATS = "col_m_Movie_007";//商户客制化座位
    String COLUMNID_MOVIELIBRARY = "col_m_Movie_012";//排片版本库
    String COLUMNID_CINEMASHOP = "col_Movie_013";//小卖部
    String COLUMNID_CINEMAREGION = "col_Movie_014";//区域
    String COLUMNID_SYSARGUMENT = "col_Movie_015";//排片系统参数
    String COLUMNID_PRICESCHEDULE = "col_m_Movie_016";//商户排期
    String COLUMNID_PURCHASEORDER = "col_m_Movie_017";//商户购票单
    String COLUMNID_HEAD_PURCHASEORDER = "col_Movie_017";//购票单列表Head
    String COLUMNID_NOTBIND_TOEMAIL = "col_Movie_2500";//未绑定影片的通知邮箱
    String COLUMNID_NEEDCERTIFYMOVIE = "col_Movie_018";//待认证电影
    String COLUMNID_BLACKMOVIE = "col_Movie_019";//黑名单
    String COLUMNID_WHITEMOVIE = "col_Movie_020";//白名单
    /**
     * Each state below is a string. Publish and encryption use "1" and "0". Certification uses
     * "0", "1" and "2", where "0" means not yet certified rather than failed.
     */
    String PUBLISH_STATE_Y = "1";
    String PUBLISH_STATE_N = "0";
    String SESSION_STATE_Y = "1";//电影视频已加密
    String SESSION_STATE_N = "0";//电影视频未加密
    String CERTIFY_STATE_NOT = "0";//未认证
    String CERTIFY_STATE_PASS = "1";//认证通过
    String CERTIFY_STATE_NOTPASS = "2";//认证不通过

    String getFfmpegPath();

    String getUploadPath();

    String getTempImagePath();

    public String addMovie(JSONObject jMovie, String lockUserId, String listId, String userToken) throws Exception;

    public void deleteMovie(String movieId, String merchantId, String listId, String userToken) throws Exception;

    public void updateMovie(JSONObject movie, String cUserId) throws Exception;

    /**
     * add2List, deleteFromList, updatePos and getPos name a list by a tag plus a third id. That id
     * is called commentId in the first two methods and commendListId in the last two, and callers
     * pass the same pair to reach one list.
     */
    public void add2List(String movieId, String tag, String commentId);

    public void deleteFromList(String movieId, String tag, String commentId) throws Exception;

    public void updatePos(String movieId, int pos, String tag, String commendListId) throws Exception;

    public int getPos(String movieId, String tag, String commendListId) throws Exception;

    public JSONObject getMovie(String movieId) throws Exception;

    public JSONObject getMovie(String movieId, boolean isSimple) throws Exception;

    public JSONObject getOrderMovie(String movieId) throws Exception;

    /************** 每部电影的 多场次添加专用方法 Start ****************/
    public ISortList getMultiArrangeList(String movieId) throws Exception;

    public void add2MultiArrangeList(String movieId, String arrangeId);

    public void deleteFromMultiArrangeList(String movieId, String arrangeId);
    /************** 每部电影的 多场次添加专用方法 End ****************/

    /************** 每部电影的 多个版本库专用方法 Start ****************/
    //从其它版本库拷贝的电影，被排场次下单后，告知哪些影城下过单

    /**
     * 影城singleList
     */
    public void add2CustomColumns(String movieId, String cinemaId, String listId);

    /**
     * move2CustomColumns takes a source list id, a target list id and a userId, while
     * add2CustomColumns and deleteFromCustomColumns each take one list id, with the cinema and
     * list ids in opposite orders.
     */
    public void move2CustomColumns(String movieId, String cinemaId, String fromListId, String toListId, String userId);

    public void deleteFromCustomColumns(String movieId, String fromListId, String cinemaId);

    /**
     * 电影版本库singleList
     */
    public ISortList getMultiColumnList(String movieId) throws Exception;

    public void deleteFromMultiColumnList(String movieId, String columnId);

    public void add2MultiColumnList(String movieId, String columnId);

    /************** 每部电影的 多个版本库专用方法 End ****************/

    public ISortList getList(String cinemaId, String merchantId) throws Exception;

    public void addIndexingQue(String movieId) throws Exception;

    /** 修改电影的是否可订状态 */
    public void updatePublishState(String id, String publishState, String userId) throws Exception;

    /** 修改电影认证状态 */
    public void updateCertifyState(String id, String certifyState, String userId) throws Exception;

    /** 添加影片的评分列表 */
    public void addMovieScore(String movieId, String score) throws Exception;

    public void generateVideoImage(JSONObject obj, String templateId) throws Exception;

    public List<JSONObject> getListData(List<SortListObject> list, boolean isSimple) throws Exception;

    public List<JSONObject> getListDataByIds(List<String> listId, boolean isSimple) throws Exception;

    public JSONObject getMovieLinkMap(String movieId) throws Exception;

    public void saveMovieLinkMap(String movieId, JSONObject linkMap) throws Exception;

    /**
     * Type maps are stored and read by tag. Movie info is keyed by a movie id plus a master id,
     * named masterId when saving and master when reading.
     */
    public JSONObject getMovieTypeMap(String tag) throws Exception;

    public void saveMovieTypeMap(String tag, JSONObject types) throws Exception;

    public void saveMovieInfo(String movieId, String masterId, JSONObject movieInfo) throws Exception;

    public JSONObject getMovieInfo(String movieId, String master) throws Exception;

    public String getMovie2MerchantListName(String id) throws Exception;

    /**
     * The merchant list is read by merchantId alone, while the add and delete methods below take
     * movieId first and merchantId second.
     */
    public ISortList getMovie2MerchantList(String merchantId) throws Exception;

    public void addMovie2MerchantList(String movieId, String merchantId);

    public void deleteMovieFromMerchantList(String movieId, String merchantId);
}
