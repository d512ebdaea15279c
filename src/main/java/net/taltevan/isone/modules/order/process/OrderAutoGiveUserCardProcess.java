/*
 * Pages through per-order-type date queues, loads the queued orders and, once each order's delay
 * since payment has passed, binds its coupon cards to the buyer and records a success or failure
 * entry in the order log. doFilterTimeAndGiveCardToUser drives doOneOrderTypeGiveCardInfo for each
 * order type, which pages the outer queue and hands each inner list to doGiveCard; that filters
 * orders by state and delay and calls doRealGiveCard. The page sizes are static fields that
 * setLimitInfo can change, and one delay cache map is shared by every order type in a single pass.
 */
package net.taltevan.isone.modules.order.process;

import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.functions.card.CardFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.Helper;
import net.taltevan.isone.modules.order.OrderCardUtil;
import net.taltevan.isone.modules.order.OrderSignUtil;
import net.taltevan.isone.modules.order.OrderSystemArgusUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 已弃用
 */
@Deprecated
public class OrderAutoGiveUserCardProcess {

    public static boolean isRunning = false;
    public static final String LOCK_KEY = "OrderAutoGiveUserCardProcess";
    private static Log log = LogFactory.getLog(OrderAutoGiveUserCardProcess.class);

    private static  int parentListLimit = 10;
    private static  int subListLimit = 10;


    // 程序执行的主入口
    public static void run(String[] args)  {
    }

    /**
     * A null or empty array keeps the defaults of 10; one argument sets the outer page size, and
     * exactly two arguments set only the inner one. A non-numeric value throws, is printed, and
     * the defaults stay.
     */
    private static void setLimitInfo(String[] args){
        try{
            if (args == null || args.length == 0) {
                return;
            }
            if (args.length == 1 && StringUtils.isNotBlank(args[0])) {
                parentListLimit = Integer.valueOf(args[0]);
            }
            if (args.length == 2 && StringUtils.isNotBlank(args[1])) {
                subListLimit = Integer.valueOf(args[1]);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    //按订单类型逐个处理贴送队列
    private static void doFilterTimeAndGiveCardToUser(OrderType[] orderTypes) throws Exception {
        // Delay cache keyed by order type and seller, created once per pass so every queue below
        // reuses the same looked-up delays.
        Map<String, Long> orderType_merId2leftTime = new ConcurrentHashMapExt<String, Long>();
        for (OrderType orderType : orderTypes) {
            doOneOrderTypeGiveCardInfo(orderType, orderType_merId2leftTime);
        }
    }

    private static void doOneOrderTypeGiveCardInfo(
            OrderType orderType,
            Map<String,Long> orderType_merId2leftTime) {
        try {
            // The outer queue name is the enum name plus a fixed suffix, so each order type has
            // its own queue.
            String queName = orderType.name() + "OrderGiveCardQue";
            ISortList queList = IsoneModulesEngine.dateQueueService.getQueueRecordList(queName);
            if (queList == null){
                return;
            }
            long allSize = queList.getSize();
            if (allSize == 0) {
                return;
            }
            int start = 0;
            int limit = parentListLimit;
            // The page size is clipped to the queue size, e.g. 3 entries with a limit of 10 gives
            // a limit of 3.
            if (allSize < limit){
                limit = (int)allSize;
            }
            int queSortListSize = 0;
            do {
                List<SortListObject> queSortList = queList.getRange(start, limit);
                queSortListSize = queSortList.size();
                // Advancing by the page actually returned means the loop ends only when a page
                // comes back empty: with 25 entries and a limit of 10, the fourth page is empty.
                start += queSortListSize;
                ISortList sList = null;
                for (SortListObject sObj : queSortList) {
                    try{
                        String strQueTime = sObj.getObjid();//strQueTime为定时更新时间，此处已经变成了对应订单ID的队列
                        sList = IsoneModulesEngine.dateQueueService.getList(queName, strQueTime);
                        if (sList == null || sList.getSize() == 0) {
                            //删除后列表前移，起始位置随之回退
                            queList.delete(sObj);
                            start--;
                            continue;
                        }
                        doGiveCard(sList, orderType_merId2leftTime);
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            }while(queSortListSize > 0);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * 从表格 异步更新表中进行订单查询和处理
     *
     * @param list
     * @param orderType_merId2leftTime
     * @throws Exception
     */
    private static void doGiveCard(
            ISortList list,
            Map<String, Long> orderType_merId2leftTime) throws Exception {
        long allSize = list.getSize();
        int start = 0;
        int limit = subListLimit;
        if (allSize < limit) {
            limit = (int) allSize;
        }
        Map<String, JSONObject> orderId2ObjMap = null;
        String orderId = null;
        int cardListSize = 0;
        do {
            // Same paging as the outer queue: start moves forward by the page size and moves back
            // once for each deleted entry, because deletion shifts later entries toward the front.
            List<SortListObject> cardlst = list.getRange(start, limit);
            cardListSize = cardlst.size();
            start += cardListSize;
            long curTime = System.currentTimeMillis();
            //orderid : jobject
            orderId2ObjMap = getOrderId2ObjMap(cardlst);
            JSONObject jOrder = null;
            for (SortListObject sObj : cardlst) {
            	try{
                orderId = sObj.getObjid();
                jOrder = orderId2ObjMap.get(orderId);
                if (jOrder == null) {
                    list.delete(sObj);
                    start--;
                    continue;
                }
                if(!checkOrderCanGiveOfOrderState(jOrder)){
                    list.delete(sObj);
                    start--;
                    continue;
                }

                long orderTypeLeftTime = getLeftTime(jOrder, orderType_merId2leftTime);
                long queTime = DateUtil.getLongTime(OrderUtil.getOrderPayTime(jOrder));
                // Entries still inside the delay are skipped but kept for a later pass. For
                // example, an order paid at 10:00:00 with a 600-second delay (600000 ms) is not
                // handled before 10:10:00.
                if (queTime + orderTypeLeftTime > curTime) {
                    continue;
                }
                int result = doRealGiveCard(jOrder);
                // Only a result of 0 (binding failed) keeps the entry for a retry. Codes 1, 2 and
                // 3, and the already-given case that returns 1, all remove it.
                if (result != 0) {
                    list.delete(sObj);
                    start--;
                }
            	} catch(Exception e){
            		e.printStackTrace();
            	}
            }
        } while (cardListSize > 0);
    }


    /**
     * An order qualifies only if its refund state is neither p302 nor p303, its process state is
     * not p111, and its pay state is exactly p201; the checks are ordered so the refund test wins.
     */
    private static boolean checkOrderCanGiveOfOrderState(JSONObject jOrder) throws Exception {
        JSONObject jStates = OrderUtil.getStates(jOrder);
        OrderState processState = OrderUtil.getProcessStateValue(jStates);
        OrderState payState = OrderUtil.getPayStateValue(jStates);
        OrderState refundState = OrderUtil.getRefundStateValue(jStates);
        if (refundState == OrderState.p302 || refundState == OrderState.p303) {
            return Boolean.FALSE;
        }

        if (processState == OrderState.p111) {
            return Boolean.FALSE;
        }

        if (payState != OrderState.p201) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;

    }


    //把队列中的订单ID进行转换成订单对应的表格
    private static Map<String, JSONObject> getOrderId2ObjMap(List<SortListObject> lst) throws Exception {
        List<JSONObject> orderList = IsoneOrderEngine.orderService.getListData(lst, Boolean.FALSE);
        Map<String, JSONObject> orderId2ObjMap = new ConcurrentHashMapExt<String, JSONObject>();
        String orderId = null;
        for (JSONObject jOrder : orderList) {
            orderId = OrderUtil.getOrderId(jOrder);
            // If two orders share an id, the later one overwrites the earlier.
            orderId2ObjMap.put(orderId, jOrder);
        }
        return orderId2ObjMap;
    }

    //取订单类型  商家的队列贴送时间delay
    private static long getLeftTime(JSONObject jOrder, Map<String, Long> orderType_merId2leftTime) throws Exception {
        // The cache key is the order type name, an underscore, and the seller id, so each seller's
        // delay is fetched at most once per pass.
        String key = OrderUtil.getOrderType(jOrder).name() + "_" + OrderUtil.getSellerId(jOrder);
        if (!orderType_merId2leftTime.containsKey(key)) {
            long orderTypeLeftTime = OrderSystemArgusUtil.getOrderGiveCardTime( jOrder);
            // The configured value is multiplied by 1000 so it can be added to the millisecond pay
            // time and compared with System.currentTimeMillis().
            orderTypeLeftTime = orderTypeLeftTime * 1000;
            orderType_merId2leftTime.put(key, orderTypeLeftTime);
        }
        return (long)orderType_merId2leftTime.get(key);
    }

    //真实的贴送操作 具体的贴送细节 主要做了日志
    private static int doRealGiveCard(JSONObject jOrder) throws Exception {
        String errMsg = null;
        String userId = null;
        String orderId = null;
        int giveCardResult = 0;
        boolean isOK = Boolean.FALSE;
        try {
        	orderId = OrderUtil.getOrderId(jOrder);
            JSONObject jBuyerInfo = OrderUtil.getBuyerInfo(jOrder);
            userId = jBuyerInfo.optString("userId");
            // An order already signed as given returns 1, so the caller removes it, while isOK
            // stays false and a failure entry with this message is logged.
            if (OrderSignUtil.isGiveUserTicketOfOrder(jOrder)) {
                errMsg = "订单购物券已赠送过，不能重复赠送。";
                giveCardResult = 1;
                return giveCardResult;
            }
            JSONArray jGiveCardArray = OrderCardUtil.getGiveCouponsCardInfo(jOrder);
            giveCardResult =
                    CardFunction.doBindCards2UserNoPwd(
                            userId,
                            Helper.changeJSONArray2List(jGiveCardArray),
                            "用户购买商品送购物券。",Boolean.FALSE);
            // The binding result is passed back unchanged: 1 is success, and 0, 2 and 3 are the
            // failure cases whose messages are set here.
            if (giveCardResult == 0) {
                errMsg = "订单购物券赠送失败。";
            } else if (giveCardResult == 1) {
                isOK = Boolean.TRUE;
                //对订单签名
                OrderSignUtil.doGiveUserTicketOfOrder(jOrder);
            } else if (giveCardResult == 2) {
                errMsg = "订单购物券赠送失败，原因是用户号为空。";
            } else if (giveCardResult == 3) {
                errMsg = "订单购物券赠送失败，原因是订单不存在需要赠送的购物券。";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // The stack text becomes the logged reason before the exception is rethrown, so the
            // caller's catch still sees it.
            errMsg = ExceptionUtil.getStackMsg(ex);
            throw ex;
        }
        finally {//把支付贴送会员日志保存起来
            JSONObject jUpdateLog = new JSONObject();
            jUpdateLog.put("ip","");
            jUpdateLog.put("userId","u_0");
            jUpdateLog.put("realName","系统");
            jUpdateLog.put("updateMid","head_merchant");
            jUpdateLog.put("updateMerName","系统平台");
            jUpdateLog.put("time", String.valueOf(System.currentTimeMillis()));
            jUpdateLog.put("description", "订单支付赠送购物券给会员。");
            jUpdateLog.put("oldValue", "");
            if (!isOK) {
                jUpdateLog.put("newValue", "订单支付赠送购物券给会员失败，原因：" + errMsg);
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
            } else {
                jUpdateLog.put("newValue", "订单支付赠送购物券给会员成功.");
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT117, jUpdateLog);
            }
        }
        return giveCardResult;
    }

}
