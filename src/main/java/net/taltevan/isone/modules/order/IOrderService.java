package net.taltevan.isone.modules.order;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.modules.merchant.bean.MerchantType;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderStateType;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.resourcelock.IResourceLock;

import org.json.JSONObject;

/**
 * All status and list codes below are Strings, so compare them with equals and never numerically.
 */
public interface IOrderService {
	/**
	 * Column ids come in pairs, a _PACK id ending in 1001 and a plain id ending in 1000.
	 */
	public static String ORDER_LIST_COLUMN_ID_ALL_PACK = "c_o_1001";
	public static String ORDER_LIST_COLUMN_ID_ALL = "c_o_1000";
	
	/**
	 * Same pair pattern with the m segment added, so these ids never clash with the plain ones
	 * above.
	 */
	public static String M_ORDER_LIST_COLUMN_ID_ALL_PACK = "c_o_m_1001";
	public static String M_ORDER_LIST_COLUMN_ID_ALL = "c_o_m_1000";

	/**
	 * Same pair pattern with the u segment, kept distinct from both families above.
	 */
	public static String U_ORDER_LIST_COLUMN_ID_ALL_PACK = "c_o_u_1001";
	public static String U_ORDER_LIST_COLUMN_ID_ALL = "c_o_u_1000";

	/**
	 * "all", "error" and "recycle" are word codes; the others are numeric strings in the 100
	 * range.
	 */
	public static String ORDER_LIST_TYPE_ALL = "all";
	public static String ORDER_LIST_TYPE_NEED_CONFIRM = "100";//待确认
	public static String ORDER_LIST_TYPE_NEED_PAY = "101";// 待支付、待账
	public static String ORDER_LIST_TYPE_STOCKING = "102";// 备货中
	public static String ORDER_LIST_TYPE_DELIVERING = "103";// 发货中
	public static String ORDER_LIST_TYPE_PAID = "104";// 已账(已支付)
	public static String ORDER_LIST_TYPE_REJECT = "105";// 已拒单
	public static String ORDER_LIST_TYPE_SHORT = "106";// 已缺货
	public static String ORDER_LIST_TYPE_UN_FINISH = "110";// 未完成
	/**
	 * 112 is declared before 111, so code order does not follow declaration order and a range
	 * check over these codes means nothing.
	 */
	public static String ORDER_LIST_TYPE_SUCCESS = "112";// 已完成
	public static String ORDER_LIST_TYPE_CANCEL = "111";// 活动放弃，即已取消
	public static String ORDER_LIST_TYPE_APPROVAL = "120";//待商家审核
	public static String ORDER_LIST_TYPE_ERROR = "error";// 异常单
	public static String ORDER_LIST_TYPE_RECYCLE = "recycle";// 回收站
	
	/**
	 * Review states use the 500 and 600 ranges and payment method uses the 300 range, so none of
	 * them collide with the list type codes.
	 */
	public static String BUYER_REVIEW_STATE_N = "500";// 买家未评价
	public static String BUYER_REVIEW_STATE_Y = "501";// 买家已评价
	public static String SELLER_REVIEW_STATE_N  = "600"; // 卖家未评价
	public static String SELLER_REVIEW_STATE_Y =  "601"; // 卖家已评价
	public static String PAY_ON_LINE_Y = "300";// 在线支付
	public static String PAY_ON_LINE_N = "301";//货到付款
	
	/**
	 * Payment codes: "2" partial and "4" paying come after "1" success, so the value does not rise
	 * with payment progress.
	 */
	public static String PAY_SUCCESS = "1";
	public static String PAY_UNPAID = "0";
	public static String PAY_SOME = "2";
	public static String PAY_REFUND = "3";
	public static String PAY_PAYING = "4";

	public static String INVOICE_NEED_NO = "no";//不需要发票
	public static String INVOICE_NEED_YES = "yes";//需要发票
	
	/**
	 * These strings act as key names, so changing the text breaks any stored data or caller that
	 * still matches the old text.
	 */
	public static String REDUCE_SKU_INVENTORY = "reduceSkuInventory"; //减少商家商品库存
	public static String REDUCE_SKU_INVENTORY_WITH_ERP = "reduceSkuInvWithERP"; //减少ERP库存
	public static String ADD_SKU_INVENTORY = "addSkuInventory"; //增加商家商品库存
	public static String ADD_SKU_INVENTORY_WITH_ERP = "addSkuInvWithERP"; //增加ERP库存
	public static String ADD_ORDER_DEAL_FLAG = "addOrderDealFlag"; //增加订单到商品的购买记录
	public static String PANICBUY_MEMBER = "panicBuyMember"; //抢购成员
	
	public IPigeonEngine getPigeon();

	public IResourceLock getLocker();
	
	public IQueueService getQueueDssService();

	/**
	 * 添加索引队列
	 *
	 * @param id
	 * @throws Exception
	 */
	public void addIndexingQue(String id) throws Exception;

	/**
	 * Item ids are generated per OrderType, so the same type must be passed when the id is used.
	 */
	public String getNewItemId(OrderType orderType)
			throws Exception;

	public String getNewRefundRecId(OrderType orderType)
			throws Exception;

	/**
	 * 添加订单
	 *
	 * @param jOrder
	 * @param orderType
	 * @return
	 * @throws Exception
	 */
	public String addOrder(JSONObject jOrder, OrderType orderType, String userId)
			throws Exception;


    	
	/**
	 * Overload that takes the order type as a String instead of OrderType.
	 */
	public String addOrder(JSONObject jOrder, String orderType, String userId)
			throws Exception;

	public void doAddOrderAfterEvent(JSONObject jOrder,String userId,Map orderMap)throws Exception;

	/**
	 * 获取订单的某个属性
	 * 
	 * @param orderId
	 * @param attributeName
	 * @return
	 * @throws Exception
	 */
	public String getOrderColumn(String orderId, String attributeName)
			throws Exception;

	/**
	 * 描述:根据订单编号，返回订单数据
	 * 
	 * @param orderId
	 *            订单id, pigeon根据这个id获取值
	 * @return
	 * @throws Exception
	 */
	public JSONObject getOrder(String orderId) throws Exception;

    /**
     * 描述:根据订单编号批量获取订单;
     * 当传入的ids数组太大时，分批进行批量获取;<br>
     *
     * @param ids 订单id, pigeon根据这个id获取值
     * @return List<JSONObject>
     * 返回根据ids获取到的value值;<br>
     * 不同于批量设置，该方法可以部分失败;否则，大批量情况下更容易全部失败!<br>
     * 即：成功获取的value值会被返回，未获取的不会被添加!<br>
     * 这样给前端一些选择;<br>
     * 这样客户端可以选择不理睬即可，也可以选择,当某值未获取到时(返回值数组的size小于传入的ids数组长度时)，用某个默认值显示呢;<br>
     * 如果不能部分成功，则即使一个未取到，返回人数组也会是空数组;<br>
     * @throws Exception
     */
	public List<JSONObject> getOrders(List<String> ids)
			throws Exception;

	/**
	 * 描述:根据订单AliasCode,返回订单数据
	 *
	 * @param orderAliasCode
	 *            订单id, pigeon根据这个id获取值
	 * @return
	 * @throws Exception
	 */
	public JSONObject getOrderByAliasCode(String orderAliasCode)
			throws Exception;

	/**
	 * 供订单模块外调用
	 * 描述：根据交易号获得订单ＩＤ
	 * @param orderAliasCode
	 * @return
	 */
	public String getOrderIdByAliasCode(String orderAliasCode) throws Exception;

	/**
	 * 更新订单
	 * @param orderId
	 * @param jordero
	 * @param merchantId
	 * @return
	 * @throws Exception
	 */
	public boolean updateOrder(String orderId, JSONObject jordero, String merchantId)
			throws Exception;

	/**
	 * 描述:获取某个列表
	 *
	 * @param columnId
	 *            列表id
	 * @param listType
	 *            在about列表的 about.local 中 order.globList去获取
	 * @param example
	 *            样例
	 * @return
	 * @throws Exception
	 */
	public ISortList getList(String columnId, String listType, String example)
			throws Exception;

	/**
	 * Overload of getList without the example argument.
	 */
	public ISortList getList(String columnId, String listType)
			throws Exception;

	/**
	 * 增加一个索引对象到列表
	 */
	public void add2List(String columnId, long listType,
                                        String key, String listKey, String score);

	
	/**
	 * 从列表中删除制定的订单
	 * @param columnId
	 * @param listType
	 * @param key
	 * @param listKey
	 * @param memberId
	 */
	public void deleteFromList(String columnId, long listType,
			   String key, String listKey, String memberId);

	/**
	 * 根据id列表获取订单列表
	 * 一般都是先调用getIdsList获取id列表后，调用此方法来获取订单列表
	 *
	 * @param ids
	 * @param onlyDisplay
	 * @return
	 * @throws Exception
	 */
	public List<JSONObject> getListData(List<SortListObject> ids,
			boolean onlyDisplay) throws Exception;

	/**
	 * 根据id列表获取订单列表
	 * 一般都是先调用getIdsList获取id列表后，调用此方法来获取订单列表
	 *
	 * @param ids
	 * @param onlyDisplay
	 * @return
	 * @throws Exception
	 */
	public List<JSONObject> getListDataByIds(List<String> ids,
			boolean onlyDisplay) throws Exception;

	/**
	 * 按照订单状态更新订单,更新完成由状态服务记录订单状态
	 * 
	 * @param jOrder
	 * @throws Exception
	 */
	public void updateOrderState(JSONObject jOrder,
			OrderStateType orderState, OrderState oState, String userId,
			MerchantType merchantType, HttpServletRequest request)
			throws Exception;

	/**
	 * 设置订单默认状态值
	 * 
	 * @param jOrder
	 * @throws Exception
	 */
	public void setOrderDefaultStateValue(JSONObject jOrder) throws Exception ;

	/**
	 * 由在线支付流水号得到订单ID
	 * @param payRecId
	 * @return
	 */
	public String getOrderIdByOrderPayRecId(String payRecId)
			throws Exception;

	/**
	 * 得到新订单ID
	 *
	 * @return
	 * @throws Exception
	 */
	public String getNewId(OrderType orderType) throws Exception;

	
	/**
	 * 描述: 获取订单来源标识配置（主要用于客服录单）
	 * @return
	 */
	public JSONObject getOrderSourceConfig();
	
	/**
	 * 描述: 更新订单来源标识配置（主要用于客服录单）
	 * @param jOrderSourceConfig
	 * @throws Exception
	 */
	public void updateOrderSourceConfig(JSONObject jOrderSourceConfig) throws Exception;
}
