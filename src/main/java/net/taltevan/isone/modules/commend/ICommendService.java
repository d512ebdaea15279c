package net.taltevan.isone.modules.commend;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public interface ICommendService {


    /**
     * If these codes are passed as objType, they become part of list names. Changing a value
     * therefore detaches lists that already exist.
     */
    static public final String COMMEND_TYPE_MERCHANT="m";//商家推荐
    static public final String COMMEND_TYPE_INFO="i";//资讯推荐
    static public final String COMMEND_TYPE_PRODUCT="p";//商品推荐
    static public final String COMMEND_TYPE_DIY="d";//DIY
    static public final String COMMEND_TYPE_GROUPON="g";//团购
    static public final String COMMEND_TYPE_PANICBUY="b";//抢购
    static public final String COMMEND_TYPE_TRIALON="t";//试用

    static public final String COMMEND_TYPE_MOVIE="v";//电影 v=vod

    static public final String COMMEND_TYPE_HOTEL="h";//酒店

    static public final String COMMEND_TYPE_PRODUCT_ONCEBUY="historyBuy";
    static public final String COMMEND_TYPE_PRODUCT_VIEW="historyView";
    static public final String COMMEND_TYPE_PRODUCT_BESTGROUP="combination";
    static public final String COMMEND_TYPE_PRODUCT_EQUALPRICEATTRIBUTE="samePrice";
    /**
     * 添加一个推荐信息
     * @param jCommend
     * @return
     * @throws Exception
     */
    public String addCommend(JSONObject jCommend, String merchantId, String objId, String objType) throws Exception;
    /**
     * 添加一个推荐信息
     * @param jCommend
     * @return
     * @throws Exception
     */
    public String addCommend(JSONObject jCommend, String merchantId, String columnId, String objId, String objType) throws Exception;

    /**
     * 删除一个推荐信息
     * @param id
     * @throws Exception
     */
    public void deleteCommend(String id, String merchantId, String objId, String objType) throws Exception ;
    /**
     * 删除一个推荐信息
     * @param id
     * @throws Exception
     */
    public void deleteCommend(String id, String merchantId, String columnId, String objId, String objType) throws Exception ;

    /**
     * 修改一个推荐信息
     * @param jCommend
     * @throws Exception
     */
    public void updateCommend(JSONObject jCommend) throws Exception ;

    /**
     * 获取推荐信息
     * @param id
     * @return
     * @throws Exception
     */
    public JSONObject getCommend(String id) throws Exception;

    /**
     * 获取商家/商品推荐列表
     * @param merchantId
     * @return
     * @throws Exception
     */
    public ISortList getList(String merchantId, String objId, String objType) throws Exception;

    /**
     * 获取商家/商品推荐列表
     * @param merchantId
     * @return
     * @throws Exception
     */
    public ISortList getList(String merchantId, String columnId, String objId, String objType) throws Exception;

    /**
     * 修改推荐信息的顺序号
     * @param jCommend
     * @throws Exception
     */
    public void updatePos(JSONObject jCommend, String merchantId, String objId, String objType) throws Exception;
    /**
     * 修改推荐信息的顺序号
     * @param jCommend
     * @throws Exception
     */
    public void updatePos(JSONObject jCommend, String merchantId, String columnId, String objId, String objType) throws Exception;


    /**
     * 添加待选推荐信息
     */
    public String addReadyCommend(JSONObject jCommend, String merchantId, String objId, String objType) throws Exception;

    /**
     * Ready items use their own id prefix and their own lists, but share the object store with
     * recommendations.
     */
    public String addReadyCommend(JSONObject jCommend, String merchantId, String columnId, String objId, String objType) throws Exception;

    public void deleteReadyCommend(String id, String merchantId, String objId, String objType) throws Exception;

    public void deleteReadyCommend(String id, String merchantId, String columnId, String objId, String objType) throws Exception;

    public void updateReadyCommend(JSONObject jCommend) throws Exception;

    public JSONObject getReadyCommend(String id) throws Exception;

    /**
     * 修改待选推荐信息的顺序号
     * @param jCommend
     * @throws Exception
     */
    public void updatePosByReady(JSONObject jCommend, String merchantId, String objId, String objType) throws Exception;

    /**
     * 修改待选推荐信息的顺序号
     * @param jCommend
     * @throws Exception
     */
    public void updatePosByReady(JSONObject jCommend, String merchantId, String columnId, String objId, String objType) throws Exception;


    /**
     * 获取商家/商品的待选推荐列表
     * @param merchantId
     * @return
     * @throws Exception
     */
    public ISortList getReadyList(String merchantId, String objId, String objType) throws Exception;

    /**
     * 获取商家/商品的待选推荐列表
     * @param merchantId
     * @return
     * @throws Exception
     */
    public ISortList getReadyList(String merchantId, String columnId, String objId, String objType) throws Exception;

    /**
     * 根据SortList获取JSONObject的list
     * @param sortList
     * @return
     * @throws Exception
     */
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception;
}
