/*
 * Declares the service for showings (场次): adding, updating, reading and deleting one arrangement
 * as a JSONObject, ordering arrangements in merchant lists, setting whether a showing can be
 * booked, and queuing it for indexing. Its constants give the default seat type and price type ids
 * and the string states used for publishing and for seats held by an order.
 */
package net.taltevan.isone.modules.movie;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

/**
 * 电影场次
 */
public interface IMovieArrangeService {
    String COLUMNID_SEATTYPE_COMMONSEAT = "movieSeat_01";//普通座
    String COLUMNID_PRICETYPE_COMMONPRICE = "price_00";//普通票
    String COLUMNID_PRICETYPE_CHILDPRICE = "price_01";//儿童票
    String PUBLISH_STATE_Y = "1";
    String PUBLISH_STATE_N = "0";
    /**
     * A seat held by an order is either locked ("0") or sold ("1"). These values use the same
     * strings as the publish states but are a separate field.
     */
    String ORDER_SEATSTATE_LOCK = "0";//锁定状态
    String ORDER_SEATSTATE_SOLD = "1";//卖出状态

    public String addArrange(JSONObject jMovieArrange, String userId, String requestId) throws Exception;

    public void deleteArrange(String arrangeId, String channelInfo) throws Exception;

    public void updateArrange(JSONObject arrange, String userId) throws Exception;

    public void updatePos(String arrangeId, int pos, String merchantId, String listId) throws Exception;

    public int getPos(String arrangeId, String merchantId, String listId) throws Exception;

    public JSONObject getArrange(String arrangeId, boolean isSimple) throws Exception;

    public JSONObject getArrange(String arrangeId) throws Exception;

    public ISortList getList(String columnId, String publishState) throws Exception;

    /** 修改排期是否可订状态 */
    public void updatePublishState(String arrangeId, String publishState, String userId) throws Exception;

    public void addIndexingQue(String arrangeId) throws Exception;

    public List<JSONObject> getListData(List<SortListObject> list, boolean isSimple) throws Exception;

    public List<JSONObject> getListDataByIds(List<String> listId, boolean isSimple) throws Exception;
}
