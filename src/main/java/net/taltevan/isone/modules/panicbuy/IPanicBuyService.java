package net.taltevan.isone.modules.panicbuy;

import java.util.List;

import net.taltevan.isone.commons.bean.ListResult;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

/**
 * 定义抢购服务接口
 *
 */
public interface IPanicBuyService {

    /**
     * All states are strings, so compare them with equals rather than as numbers.
     */
    public final static String PUBLISH_STATE_Y = "1";  // 1=发布  0=未发布
    public final static String PUBLISH_STATE_N = "0";
    /**
     * Whether the item shows in the store ("1") or not ("0").
     */
    public final static String STROE_NO = "0";  // 非门店中   1=门店中显示
    public final static String STROE_YES = "1";
    /**
     * Three states: "1" not expired, "0" not started, "-1" expired.
     */
    public final static String PANICBUY_STATE_VALID = "1";  // 1=未过期
    public final static String PANICBUY_STATE_EXPIRED = "-1";  // -1=已过期
    public final static String PANICBUY_STATE_NOTSTART = "0";  // 0=未开始

    /**
     * Fixed column ids of the panic buy area and the groupon area; they differ only in the numeric
     * suffix.
     */
    public final static String TYPE_PANICBUY_COLUMNID = "col_m_Promotional_001"; // 抢购专区
    public final static String TYPE_GROUPON_COLUMNID = "col_m_Promotional_002";  // 团购专区

    /**
     * 获取pigeon引擎
     *
     * @return
     */
    public IPigeonEngine getPigeon();

    /**
     * Returns a new id for a panic buy record.
     */
    public String getNewId() throws Exception;

    /**
     * 创建抢购
     *
     * @param jPanicBuy
     *
     * @return
     *
     * @throws Exception
     */
    public String addPanicBuy(JSONObject jPanicBuy, String indexColumn, String index) throws Exception;

    /**
     * 删除抢购
     *
     * @param panicBuyId
     *
     * @throws Exception
     */
    public void deletePanicBuy(String panicBuyId, String indexColumn) throws Exception;

    /**
     * 修改抢购
     *
     * @param jPanicBuy
     * @param panicBuyId
     *
     * @throws Exception
     */
    public void updatePanicBuy(JSONObject jPanicBuy, String panicBuyId, String indexColumn) throws Exception;

    /***
     * 更新专区内的抢购位置
     * @param panicBuyId
     * @param newIndex
     * @throws Exception
     */
    public void updatePos(String panicBuyId, int newIndex, String indexColumn) throws Exception;

    /***
     * 按开始时间更新专区内抢购显示的位置
     * @param panicBuyId
     * @param newIndex
     * @throws Exception
     */
    public void updatePosByStartTime(String panicBuyId, int newIndex, String indexColumn) throws Exception;
    /***
     *  获取抢购记录在专区内的位置
     * @param panicBuyId
     * @return
     */
    public int getPos(String panicBuyId, String indexColumn) throws Exception;

    /**
     * 获取抢购记录
     *
     * @param panicBuyId
     *
     * @return
     *
     * @throws Exception
     */
    public JSONObject getPanicBuy(String panicBuyId) throws Exception;

    /**
     * 获取专区所有抢购信息
     *
     * @param storeId
     *
     * @return
     *
     * @throws Exception
     */
    public ISortList getList(String nodeParent, String storeId) throws Exception;

    /**
     * 更新发布状态
     *
     * @param panicBuyId
     * @param publishState
     * @param storeId
     * @throws Exception
     */
    public String updatePublishState(String panicBuyId, String publishState, String storeId, String panicbuyColumnId) throws Exception;

    /**
     * 获取抢购数据, 根据ids获取
     *
     * @param sortList
     * @return
     * @throws Exception
     */
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean onlyIsPublish) throws Exception;

    /**
     * 获取抢购数据, 根据panics ids获取
     *
     * @param panocIds
     * @return
     * @throws Exception
     */
    public List<JSONObject> getListDataByIds(List<String> panocIds, boolean onlyIsPublish) throws Exception;


    /**
     * Sets the count by panic buy id, while the getter below reads it from an already loaded
     * record.
     */
    public void setPanicBuyCount(String panicBuyId, long count) throws Exception;

    /**
     * Takes the loaded record rather than an id, so the caller must fetch it first.
     */
    public long getPanicBuyCount(JSONObject jPanicBuy) throws Exception;

    /**
     * The virtual count is read and written apart from the real count above.
     */
    public long getPanicBuyVirtualCount(JSONObject jPanicBuy) throws Exception;

    /**
     * Stores the virtual count by id; it is a long like the real count.
     */
    public void updatePanicBuyVirtualCount(String panicBuyId, long virtualCount) throws Exception;

    /**
     * 获取所有抢购
     *
     * @param merId
     * @param storeId
     * @param pageIndex
     * @param pageSize
     * @return
     * @throws Exception
     */
    public ListResult getAllPanicBuys(String merId, String storeId, int pageIndex, int pageSize) throws Exception;

    /**
     * 获取未来抢购
     *
     * @param merId
     * @param storeId
     * @param pageIndex
     * @param pageSize
     * @return
     * @throws Exception
     */
    public ListResult getFuturePanicBuys(String merId, String storeId, int pageIndex, int pageSize) throws Exception;

    /**
     * 获取过期抢购
     *
     * @param merId
     * @param storeId
     * @param pageIndex
     * @param pageSize
     * @return
     * @throws Exception
     */
    public ListResult getExpiredPanicBuys(String merId, String storeId, int pageIndex, int pageSize) throws Exception;

    /**
     * 获取当前抢购
     *
     * @param merId
     * @param storeId
     * @param pageIndex
     * @param pageSize
     * @return
     * @throws Exception
     */
    public ListResult getCurrentPanicBuys(String merId, String storeId, int pageIndex, int pageSize, String orderBy, String colId, String kw, Boolean isfav) throws Exception;

    /**
     * 获取当前抢购
     *
     * @param merId
     * @param storeId
     * @param pageIndex
     * @param pageSize
     * @return
     * @throws Exception
     */
    public ListResult getCurrentPanicBuys(String merId, String storeId, int pageIndex, int pageSize) throws Exception;

    /**
     * 获取昨日的抢购信息
     *
     * @param merId
     * @param storeId
     * @param pageIndex
     * @param pageSize
     * @return
     * @throws Exception
     */
    public ListResult getYesTodayPanicBuys(String merId, String storeId, int pageIndex, int pageSize) throws Exception;

    /**
     * 查找抢购
     *
     * @param merId
     * @param storeId
     * @param keyword
     * @param pageIndex
     * @param pageSize
     * @return
     * @throws Exception
     */
    public ListResult search(String merId, String storeId, String keyword, int pageIndex, int pageSize) throws Exception;
}
