/*
 * Declares the merchant cinema service. It adds, updates, reads and deletes cinemas held as
 * JSONObjects, places cinema ids in the column lists named by the COLUMNID constants, and moves
 * them between shop and region columns. It also keeps per-cinema data such as scores, link maps
 * and a merchant's snack shops. A cinema's publish state takes the string values of
 * PUBLISH_STATE_Y and PUBLISH_STATE_N.
 */
package net.taltevan.isone.modules.movie;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

/**
 * 商户影城
 */
public interface ICinemaService {
    String COLUMNID_ALLCINEMA = "col_m_Movie_003";// 商户影城列表ID
    String COLUMNID_SEATGROUPS = "col_m_Movie_007";//商户座位组
    String COLUMNID_HEAD_ALLCINEMA = "col_Movie_001";//全部影城列表头ID
    /**
     * Publish states are plain strings, so "1" and "0" must be passed as exactly these strings,
     * not as numbers or booleans.
     */
    String PUBLISH_STATE_Y = "1";
    String PUBLISH_STATE_N = "0";

    public String addCinema(JSONObject json, String userId, String requestId, String channelInfo) throws Exception;

    /**
     * from and to name the source and target columns. move2RegionColumns takes the same four
     * arguments for the region columns.
     */
    public void move2ShopColumns(String cinemaId, String merchantId, String from, String to);

    public void move2RegionColumns(String cinemaId, String merchantId, String from, String to);

    public void deleteCinema(String cinemaId, String userId, String requestId, String channelInfo) throws Exception;

    public void updateCinema(JSONObject cinema, String cUserId) throws Exception;

    /**
     * updatePos and getPos name one list by an owner id and a column or list id, and the pair must
     * match the one the cinema was added under.
     */
    public void updatePos(String cinemaId, int pos, String managerId, String columnId) throws Exception;

    public int getPos(String cinemaId, String merchantId, String listId) throws Exception;

    public JSONObject getCinema(String cinemaId) throws Exception;

    public JSONObject getOrderCinema(String cinemaId) throws Exception;

    public ISortList getList(String cinemaId, String columnId) throws Exception;

    public String getListName(String columnId, String cinemaId) throws Exception;

    public void add2List(String cinemaId, String userId, String columnId) throws Exception;

    public String getNewId() throws Exception;

    public JSONObject getMoviePriceTypes();

    public JSONObject getSeatTypes();

    public void addCinemaScore(String cinemaId, String score) throws Exception;

    public void addIndexingQue(String cinemaId) throws Exception;

    public JSONObject getCinemaLinkMap(String cinemaId) throws Exception;

    public void saveCinemaLinkMap(String cinemaId, JSONObject linkMap) throws Exception;

    public JSONObject getSnacks(String merchantId) throws Exception;

    public void saveSnacks(JSONObject shops, String merchantId) throws Exception;

    /**
     * publishState takes PUBLISH_STATE_Y or PUBLISH_STATE_N. id names the cinema.
     */
    public void updatePublishState(String id, String publishState, String userId) throws Exception;

    public List<JSONObject> getListData(List<SortListObject> list, boolean isSimple) throws Exception;

    public List<JSONObject> getListDataByIds(List<String> listId, boolean isSimple) throws Exception;
}
