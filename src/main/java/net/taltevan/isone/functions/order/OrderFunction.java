/*
 * Static helpers behind buyer order pages, product trade records and delivery lookups. Most list
 * and count methods fill an OrderSearchArgs with buyer, column, keyword, creation-time and
 * order-state filters and pass it to IsoneFulltextSearchEngine.searchServices. They then load the
 * returned ids through IsoneOrderEngine.orderService.getListDataByIds and wrap the orders with
 * count, page and pageCount values in a ConcurrentHashMapExt. Count methods run the same kind of
 * search with a fetch count of 1 and return only the total. The state getters read an order's
 * states object through OrderUtil and return an OrderState or its buyer text; the class keeps no
 * fields of its own.
 */
package net.taltevan.isone.functions.order;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.functions.CommonFunctions;
import net.taltevan.isone.functions.user.MemberFunction;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.order.OrderSearchArgs;
import net.taltevan.isone.lucene.search.order.OrderStateType2OrderState;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.delivery.impl.NormalDelMerchantService;
import net.taltevan.isone.modules.merchant.bean.MerchantType;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderStateType;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.RealPayRecordUtil;
import net.taltevan.isone.modules.payment.applyimpl.AbstractPayInterface;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrderFunction {
     /* 获取用户订单列表     */
     public static ConcurrentHashMapExt getMyOrderList(String userId,String topColumnId,String listType,int page,int number){
             // Pages through the user's stored sort list rather than the search index, so no
             // keyword, date or state filter applies here; the slice is cut from the list by
             // offset and length and then expanded into display JSON by the order service.
             ConcurrentHashMapExt model = new ConcurrentHashMapExt();
             try {
                 // The sort list is selected by user, top column and list type together; getSize
                 // gives its full length before any slicing, and that length becomes "count".
                 ISortList isList = IsoneOrderEngine.orderService.getList(userId, topColumnId, listType);
                 int count = (int) isList.getSize();
                 int pageCount = (count + number - 1) / number;
                 int start = (page - 1) * number;
                 long last;
                 // The slice end is clipped at the list end. Example: count 23, number 10, page 3
                 // gives start 20; 20 + 10 exceeds 23, so last is 23, then last − start makes
                 // hasGet 3 rows, and pageCount is (23 + 9) / 10 = 3.
                 if (start + number > count) {
                     last = count;
                 } else {
                     last = start + number;
                 }
                 // From here on last holds the number of rows to take, not an end index, because
                 // getRange is called with an offset and a length.
                 last = last - start;
                 int hasGet = (int) last;
                 List<SortListObject> list = isList.getRange(start, hasGet);
                 List<JSONObject> result = IsoneOrderEngine.orderService.getListData(list,false);
                 model.put("lists", result);
                 model.put("count", count);
                 model.put("page", page);
                 model.put("pageCount", pageCount);
             }catch (Exception e){
                 // A failure is only printed; the caller still gets the model, holding whatever
                 // keys were put before the exception, possibly none.
                 e.printStackTrace();
             }
             return model;
     }
     //获取用户订单列表
     public static ConcurrentHashMapExt getUserOrderList(String userId,String topColumnId,String listType,int currentPage,int number,long startTime,JSONObject jKeyWord){
         // Search-based buyer list: buyer id, the combined column id, optional keyword and
         // analyzed alias code from jKeyWord, and a creation-time window, fetched one page at a
         // time in descending alias-code order.
         ConcurrentHashMapExt model = new ConcurrentHashMapExt();
         try {
             int rowCount = 0;
             String aliasCode = "";
             String keyWord = "";
             // 86,399,000 ms is 24 hours less one second, so every multiple of it ends one second
             // per day short of whole days.
             final long oneDayTime = 86399000L;
             // With a null jKeyWord both filters stay empty strings and are skipped by the
             // isNotBlank checks below; missing keys behave the same because optString returns an
             // empty string.
             if (jKeyWord != null){
                 aliasCode = jKeyWord.optString("aliascode");
                 keyWord = jKeyWord.optString("keyword");
             }
             OrderSearchArgs searchArgs = new OrderSearchArgs();
             searchArgs.setBuyerId(userId);
             if (StringUtils.isNotBlank(keyWord)){
                 searchArgs.setKeyword(keyWord);//查询关键字
             }
             if (StringUtils.isNotBlank(aliasCode)){
                 searchArgs.setAliasCodeAnalyzed(aliasCode);//订单别名
             }
             // The column id joins both parts with an underscore, e.g. "c_o_u_1000" and "all" give
             // "c_o_u_1000_all".
             searchArgs.setOrderColumnId(topColumnId+"_"+listType);
             // A non-zero startTime is taken as epoch milliseconds and closes the window; the
             // window opens 29 such days earlier, 29 × 86,399,000 = 2,505,571,000 ms before
             // startTime.
             if(startTime != 0){
                 long day3Before = startTime - oneDayTime * (30 - 1);
                 searchArgs.setBeginCreateTime(day3Before);//订单创建时间 开始
                 searchArgs.setEndCreateTime(startTime);//订单创建时间 结束
             }else
             {
                 // With startTime 0 only an upper bound is set, so the search matches orders
                 // created up to about 29 days before now, not the ones created since.
                 long day3Before = System.currentTimeMillis() - oneDayTime * (30 - 1);
                 searchArgs.setEndCreateTime(day3Before);//订单创建时间 结束
             }
             // currentPage is 1-based: page 1 gives offset 0, page 3 with 10 per page gives offset
             // 20.
             int start = (currentPage - 1) * number;
             searchArgs.setFetchCount(number);//每页显示条数
             searchArgs.setFromPath(start);//从第几个开始，页面首页为0
             boolean reverse = true;//排序
             SortField[] sortFields = new SortField[1];
             // reverse true gives descending string order on aliasCode; being string order, codes
             // compare character by character, so "9" sorts above "10".
             sortFields[0] = new SortField("aliasCode", SortField.Type.STRING, reverse);
             searchArgs.setSortFields(sortFields);//排序
             final SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
             // rowCount is the total number of hits, not the page size, which is why pageCount is
             // derived from it: 41 hits with 20 per page give (41 + 19) / 20 = 3.
             rowCount = searchResult.getTotal();
             List<String> ids = searchResult.getLists();
             List<JSONObject> result = IsoneOrderEngine.orderService.getListDataByIds(ids, false);
             int pageCount = (rowCount + number - 1) / number;
             model.put("lists", result);
             model.put("count", rowCount);
             model.put("page", currentPage);
             model.put("pageCount", pageCount);
         }catch (Exception e){
             e.printStackTrace();
         }
         return model;
     }
    /*获取订单当前状态
     *
     */
     public static ConcurrentHashMapExt getOrderCurrentStates(JSONObject jOrder){
         ConcurrentHashMapExt model = new ConcurrentHashMapExt();
         return  model;
     }
     /**
      * Returns the order service result as is; getMapOrder and getMapOrderItems treat a null
      * result as a missing order, while getOrderCount passes it straight to the state readers.
      */
     public static JSONObject getOrder(String id)throws Exception{
         //根据Id加载订单
         final JSONObject jtempOrder = IsoneOrderEngine.orderService.getOrder(id);
         return jtempOrder;
     }
     /*
     *获取map格式order
     *
     */
     public static ConcurrentHashMapExt getMapOrder(String id)throws Exception{
         // Builds a map with the raw order under "order" and, under "products", the product
         // document for each item's product and version ids. Items whose lookup returns null are
         // left out, so "products" can be shorter than the item array and then no longer lines up
         // with it by index. An unknown order id returns an empty map.
         ConcurrentHashMapExt model = new ConcurrentHashMapExt();
         try {
             final JSONObject jtempOrder = IsoneOrderEngine.orderService.getOrder(id);
             if (jtempOrder == null) {
                 return model;
             }
             model.put("order", jtempOrder);
             JSONArray items = OrderUtil.getItems(jtempOrder);
             List<JSONObject> products = new Vector<>();
             for (int i = 0; i < items.length(); i++) {
                 JSONObject item = items.optJSONObject(i);
                 String productId = item.optString("productId");
                 String productVersionId = item.optString("productVersionId");
                 JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId, productVersionId);
                 if (jProduct != null) {
                     products.add(jProduct);
                 }
             }
             model.put("products", products);
         }catch (Exception e){
             e.printStackTrace();
         }
         return model;
     }

    /** 获取map格式orderItems
     *
     */
    public static ConcurrentHashMapExt getMapOrderItems(String id)throws Exception{
        // Same walk as getMapOrder, but each found product becomes a compact display summary with
        // ids, SKU, price, thumbnail and name instead of the full product document; items without
        // a product are skipped.
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        try {
            final JSONObject jtempOrder = IsoneOrderEngine.orderService.getOrder(id);
            if (jtempOrder == null) {
                return model;
            }
            model.put("order", jtempOrder);
            final JSONArray items = OrderUtil.getItems(jtempOrder);
            List<JSONObject> products = new Vector<JSONObject>();
            for (int i = 0; i < items.length(); i++) {
                final JSONObject item = items.optJSONObject(i);
                final String productId = item.optString("productId");
                final String productVersionId = item.optString("productVersionId");

                final JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId, productVersionId);
                // The price shown is the item's stored unitPrice read as a long and formatted by
                // PriceUtil.getMoneyValue, then prefixed with ￥; the product document's own price
                // is not consulted.
                if (jProduct != null)
                {   String unitPrice = PriceUtil.getMoneyValue(item.optLong("unitPrice"));
                    // Thumbnail comes from the product's attr_10000 picture list at size 60X60,
                    // with /upload/nopic_40.gif returned by the helper when no picture is found.
                    String logo = CommonFunctions.getPicListSizeImage(jProduct, "attr_10000", "60X60", "/upload/nopic_40.gif", 0);
                    JSONObject smallProduct = new JSONObject();
                    smallProduct.put("productId", productId);
                    smallProduct.put("productVersionId", productVersionId);
                    smallProduct.put("skuId", OrderItemUtil.getSkuId(item));
                    smallProduct.put("unitPrice", "￥" + unitPrice);
                    smallProduct.put("logo", logo);
                    smallProduct.put("name", jProduct.optString("name"));
                    if (smallProduct != null) {
                        products.add(smallProduct);
                    }
                }
            }
            model.put("products", products);
        }catch (Exception e){
            e.printStackTrace();
        }
        return model;
    }
    /*
    *  获取支付html：订单未付的在线支付记录（买家选择的支付方式与支付记录的不同时，先改用买家选择的支付接口）交给其支付接口，
    *  返回支付表单；读取真实支付单的支付接口（RealPayRecordUtil.readsRealPayRec）拿到为该支付记录生成的真实支付单；没有未付的在线支付记录时返回null
    *
    */
    public static String getPayHTML(JSONObject jOrder) throws  Exception{
        // Only the first unpaid record that passes the online check is handled: every path after
        // that check returns, so later unpaid records are not reached in the same call.
        String result = null;
        for (JSONObject jPayRec : OrderHelper.getUnPayPayInfo(jOrder)) {
            JSONObject jPayInterface = IsoneModulesEngine.payInterfaceService.getPayInterface(jPayRec.optString("payInterfaceId"));
            // Records with no interface, or whose interface is not flagged isPayOnLine "Y", are
            // skipped and the loop moves to the next unpaid record.
            if (jPayInterface == null || !"Y".equals(jPayInterface.optString("isPayOnLine"))) {
                continue;
            }
            // The buyer's trade info names a selectedPaymentId; when that merchant payment exists,
            // resetInterface rewrites the pay record to its interface before paymentId is read
            // from the record below.
            JSONObject jTradeInfo = MemberFunction.getTradeInfoByUserId(OrderUtil.getBuyerId(jOrder));
            JSONObject jPayment = jTradeInfo == null ? null : IsoneModulesEngine.merchantPaymentService.getMerchantPayment(jTradeInfo.optString("selectedPaymentId"));
            if (jPayment != null) {
                RealPayRecordUtil.resetInterface(jPayRec, jPayment.optString("payInterfaceId"), jOrder);
            }
            // Looked up only after resetInterface, so the interface follows the buyer's selection;
            // a missing interface ends the call with a message string instead of form HTML.
            AbstractPayInterface payInterface = PaymentUtil.getPayInterface(jPayRec.optString("paymentId"));
            if (payInterface == null) {
                return "支付接口没有配置，请与管理员联系";
            }
            // Interfaces that do not read real pay records render straight from the pay record;
            // the others get a RealPayRecord stored first and render from its stored JSON.
            if (!RealPayRecordUtil.readsRealPayRec(payInterface)) {
                return payInterface.getPayHTML(jPayRec);
            }
            RealPayRecord realPayRec = new RealPayRecord();
            realPayRec.setMerchantId(OrderUtil.getSellerId(jOrder));
            realPayRec.setOrderIds(OrderUtil.getOrderId(jOrder));
            realPayRec.setOrderAliasCodes(OrderUtil.getOrderAliasCode(jOrder));
            // needPayMoneyAmount is read from the pay record as a long and wrapped unchanged in a
            // BigDecimal, so its unit is the one OrderPriceUtil stores.
            realPayRec.setNeedPayMoneyAmount(new BigDecimal(OrderPriceUtil.getPriceLongValue(jPayRec, OrderPayPriceKey.needPayMoneyAmount)));
            // Links the real pay record back to its source as orderId%payRecId, e.g. order o1 and
            // record r2 give "o1%r2".
            realPayRec.setPayRecordIds(jPayRec.optString("orderId") + "%" + jPayRec.optString("payRecId"));
            // One clock reading feeds both create and last-modify time, so they start equal.
            long now = System.currentTimeMillis();
            realPayRec.setCreateTime(now);
            realPayRec.setLastModifyTime(now);
            realPayRec.setPayInterfaceId(jPayRec.optString("payInterfaceId"));
            realPayRec.setPaymentId(jPayRec.optString("paymentId"));
            realPayRec.setPaymentName(jPayRec.optString("paymentName"));
            realPayRec.setUserId(OrderUtil.getBuyerId(jOrder));
            // The returned id is used to read the stored record back as JSON, and that JSON, not
            // the bean, is what the interface renders.
            String realPayRecId = IsoneModulesEngine.realPayRecordService.addRealPayRecord(realPayRec);
            return payInterface.getPayHTML(IsoneModulesEngine.realPayRecordService.getJSONRealPayRec(realPayRecId));
        }
        // Reached only when no unpaid record has an online interface, so the result is null.
        return result;
    }
    /*
     *订单关闭   状态为已关闭
     *@ orderId  订单号
     *@ jOrder   订单
     */
    private static void closeOrder(String orderId, JSONObject jOrder) {
        // Moves the process state to p111 as the system user u_0 and logs the change as OLT107
        // with IP text, real name, time, the description (order quantity above the sellable count,
        // closed by the system), and old and new state codes and texts.
        try {
            JSONObject jUpdateStateLog = new JSONObject();// 日志单据
            String ip = "系统IP";
            String userId = "u_0";
            OrderStateType toStateType = OrderStateType.processState;
            OrderState toState = OrderState.p111;
            jUpdateStateLog.put("ip", ip);
            jUpdateStateLog.put("userId", userId);
            final JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
            final String realName = UserUtil.getRealName(jUser);
            jUpdateStateLog.put("userId", userId);
            jUpdateStateLog.put("realName", realName);
            jUpdateStateLog.put("time", String.valueOf(System.currentTimeMillis()));
            jUpdateStateLog.put("description", "订购数量超出可卖数，系统自动关闭订单");
            // The old state is read before updateOrderState so the log keeps the value that is
            // being replaced.
            final OrderState oldState = toStateType.getState(jOrder);
            jUpdateStateLog.put("oldValue", oldState.getDesc());
            jUpdateStateLog.put("oldValueId", oldState.name());
            //更新订单
            IsoneOrderEngine.orderService.updateOrderState(jOrder, toStateType, toState, userId, MerchantType.common, null);
            jUpdateStateLog.put("newValue", toState.getDesc());
            jUpdateStateLog.put("newValueId", toState.name());
            //添加订单日志
            IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT107, jUpdateStateLog);
        } catch (Exception e) {
            // Errors are printed and swallowed; the caller is not told whether the order was
            // closed.
            e.printStackTrace();
        }
    }

    /*
     *获取退换货记录列表
     *@ userId 用户id
     */
    public static ConcurrentHashMapExt getReturnAndBarterRecordList(String userId, int page, int num, JSONObject jKeyWord)throws Exception{
         try {
             ConcurrentHashMapExt model = new ConcurrentHashMapExt();
             int rowCount = 0;
             int start = (page - 1) * num;
             List<JSONObject> result = new ArrayList<JSONObject>();
             Collections.sort(result,new createTimeComparator());
             // When num is 0 the divisor becomes 1, so this division cannot throw.
             int pageCount = (rowCount + num - 1) / ((num == 0) ? 1 : num);
             model.put("list", result);
             model.put("count", rowCount);
             model.put("page", page);
             model.put("pageCount", pageCount);
             return model;
         }
         catch (Exception e){
             e.printStackTrace();
         }
         // null is returned only when building the map throws; callers reading keys from the
         // result need to check for it.
         return null;
     }

    //排序类  按创建时间倒序
    static class createTimeComparator implements Comparator{
        /**
         * Example: o1 with createTime 1000 and o2 with 2000 give 2000.compareTo(1000), a positive
         * value, so o2 sorts before o1. Elements that are not JSONObject fail the cast with
         * ClassCastException.
         */
        public int compare(Object o1, Object o2) {
            JSONObject jObj1 = (JSONObject)o1;
            JSONObject jObj2 = (JSONObject)o2;

            Long createTime1 = jObj1.optLong("createTime");
            Long createTime2 = jObj2.optLong("createTime");
            return  createTime2.compareTo(createTime1);
        }
    }

    /**
     * Returns the buyer-facing text of the process state; getOrderCount matches orders on these
     * texts, so changing the wording in OrderState changes those counts.
     */
    public static String getOrderBuyerProStateDesc(JSONObject jOrder) throws Exception{
        final JSONObject jOrderStates = OrderUtil.getStates(jOrder);
        final OrderState orderState = OrderUtil.getProcessStateValue(jOrderStates);
        return orderState.getBuyerDesc();
    }

    /**
     * Pay-state counterpart of the method above; getOrderCount compares its text with 待支付.
     */
    public static String getOrderBuyerPayStateDesc(JSONObject jOrder) throws Exception{
        final JSONObject jOrderStates = OrderUtil.getStates(jOrder);
        final OrderState orderState = OrderUtil.getPayStateValue(jOrderStates);
        return orderState.getBuyerDesc();
    }

    /**
     * Takes a states object directly, unlike the order-level getters below that first extract the
     * states from the order with OrderUtil.getStates.
     */
    public static String getPkShipStateBuyerDesc(JSONObject jState) throws Exception{
        final OrderState orderState = OrderUtil.getPKShipStateValue(jState);
        return orderState.getBuyerDesc();
    }

    /**
     * Also takes the states object, not the whole order.
     */
    public static String getPkCollectStateBuyerDesc(JSONObject jState) throws Exception{
        final OrderState orderState = OrderUtil.getPKCollectStateValue(jState);
        return orderState.getBuyerDesc();
    }

    /**
     * The three PK getters read the PK process, ship and collect values from the order's states
     * object and return the enum rather than text.
     */
    public static OrderState getPKOrderPkProState(JSONObject jOrder) throws Exception{
        final JSONObject jOrderStates = OrderUtil.getStates(jOrder);
        final OrderState orderState = OrderUtil.getPKProcessStateValue(jOrderStates);
        return orderState;
    }

    public static OrderState getPKOrderPkShipState(JSONObject jOrder) throws Exception{
        final JSONObject jOrderStates = OrderUtil.getStates(jOrder);
        final OrderState orderState = OrderUtil.getPKShipStateValue(jOrderStates);
        return orderState;
    }

    public static OrderState getPKOrderPkCollectState(JSONObject jOrder) throws Exception{
        final JSONObject jOrderStates = OrderUtil.getStates(jOrder);
        final OrderState orderState = OrderUtil.getPKCollectStateValue(jOrderStates);
        return orderState;
    }


    /**
     * These getters return the OrderState constant itself, for callers that compare states instead
     * of showing them.
     */
    public static OrderState getOrderProState(JSONObject jOrder) throws Exception{
        final JSONObject jOrderStates = OrderUtil.getStates(jOrder);
        final OrderState orderState = OrderUtil.getProcessStateValue(jOrderStates);
        return orderState;
    }

    public static OrderState getOrderPayState(JSONObject jOrder) throws Exception{
        final JSONObject jOrderStates = OrderUtil.getStates(jOrder);
        final OrderState orderState = OrderUtil.getPayStateValue(jOrderStates);
        return orderState;
    }

    public static OrderState getOrderAppState(JSONObject jOrder) throws Exception{
        final JSONObject jOrderStates = OrderUtil.getStates(jOrder);
        final OrderState orderState = OrderUtil.getApprovalStateValue(jOrderStates);
        return orderState;
    }

    public static OrderState getOrderBuyerReviewState(JSONObject jOrder) throws Exception{
        final JSONObject jOrderStates = OrderUtil.getStates(jOrder);
        final OrderState orderState = OrderUtil.getBuyerReviewStateValue(jOrderStates);
        return orderState;
    }

    /**
     * Returns the enum constant name, e.g. OrderState.p100 gives "p100"; a null state throws
     * NullPointerException.
     */
    public static String getStateValueStr(OrderState orderState)throws Exception{
        return orderState.name();
    }

    /**
     * 获取等待处理的订单数量
     * @param targetColumnId   目录 ID
     */
    public static int getWaitingProcessOrderCount(String orderType,String userId,String targetColumnId) throws Exception{

        // A blank user id returns 0 before any search is built, so no query runs without a buyer.
        if (StringUtils.isBlank(userId)){
            return 0;
        }
        OrderSearchArgs searchArgs = new OrderSearchArgs();

        // Both pairs, process p100 and pay p200, go to setOrderStateType2states; the processing
        // methods pass their pairs to setOrHasOrderStateType2states instead.
        OrderState processState = OrderState.p100;//等待商家确认
        OrderStateType2OrderState orderStateType2OrderState= new OrderStateType2OrderState();
        orderStateType2OrderState.setOrderStateType(OrderStateType.processState);//流程状态
        orderStateType2OrderState.setOrderState(processState);//等待商家确认


        OrderState payState = OrderState.p200;//等待支付
        OrderStateType2OrderState orderStateType2OrderState2= new OrderStateType2OrderState();
        orderStateType2OrderState2.setOrderStateType(OrderStateType.payState);//支付状态
        orderStateType2OrderState2.setOrderState(payState);//等待支付

        List<OrderStateType2OrderState> ost2osList = new Vector<OrderStateType2OrderState>();
        ost2osList.add(orderStateType2OrderState);
        ost2osList.add(orderStateType2OrderState2);


        searchArgs.setOrderStateType2states(ost2osList);

        // The column filter is set only when a target column is given; otherwise no column
        // restriction is added.
        if(StringUtils.isNotBlank(targetColumnId) )
        {
            searchArgs.setOrderColumnId(targetColumnId);  //所属目录编号
        }

        searchArgs.setBuyerId(userId);


        // "all" in any case (e.g. "ALL") or a blank value leaves the order type open; other text
        // must match an OrderType constant exactly, or OrderType.valueOf throws
        // IllegalArgumentException out of this method.
        if(StringUtils.isNotBlank(orderType) && !orderType.toLowerCase().equals("all")){
            searchArgs.setOrderType(OrderType.valueOf(orderType));
        }

        // One row is fetched because only the total is read from the result.
        searchArgs.setFetchCount(1);//每页显示条数
        searchArgs.setFromPath(0);//从第几个开始，页面首页为0

        final SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        return searchResult.getTotal();
    }

    /**
     * 获取等待处理的订单信息
     * @param targetColumnId   目录 ID
     */
    public static SearchResults getWaitingProcessOrderInfo(String orderType,String userId,String targetColumnId,int start,int limit) throws Exception{
        // Same filters as getWaitingProcessOrderCount, but returns one page of raw search results;
        // start is a row offset rather than a page number, and a blank user id is passed on
        // instead of short-circuiting.
        OrderSearchArgs searchArgs = new OrderSearchArgs();

        OrderState processState = OrderState.p100;//等待商家确认
        OrderStateType2OrderState orderStateType2OrderState= new OrderStateType2OrderState();
        orderStateType2OrderState.setOrderStateType(OrderStateType.processState);//流程状态
        orderStateType2OrderState.setOrderState(processState);//等待商家确认


        OrderState payState = OrderState.p200;//等待支付
        OrderStateType2OrderState orderStateType2OrderState2= new OrderStateType2OrderState();
        orderStateType2OrderState2.setOrderStateType(OrderStateType.payState);//支付状态
        orderStateType2OrderState2.setOrderState(payState);//等待支付

        List<OrderStateType2OrderState> ost2osList = new Vector<OrderStateType2OrderState>();
        ost2osList.add(orderStateType2OrderState);
        ost2osList.add(orderStateType2OrderState2);
        searchArgs.setOrderStateType2states(ost2osList);

        if(StringUtils.isNotBlank(targetColumnId) )
        {
            searchArgs.setOrderColumnId(targetColumnId);  //所属目录编号
        }

        searchArgs.setBuyerId(userId);

        if(StringUtils.isNotBlank(orderType) && !orderType.toLowerCase().equals("all")){
            searchArgs.setOrderType(OrderType.valueOf(orderType));
        }

        searchArgs.setFetchCount(limit);
        searchArgs.setFromPath(start);

        // Descending string order on aliasCode, matching the other paged searches here.
        boolean reverse = true;//排序
        SortField[] sortFields = new SortField[1];
        sortFields[0] = new SortField("aliasCode", SortField.Type.STRING,
                reverse);
        searchArgs.setSortFields(sortFields);

        return  IsoneFulltextSearchEngine.searchServices.search(searchArgs);
    }


    /**
     * 获取等待买家评价的订单信息
     * @param targetColumnId   目录 ID
     */
    public static ConcurrentHashMapExt getWaitingBuyerReviewOrderInfo(String orderType,String userId,String targetColumnId,
                                                                      int start,int limit, String startTime, JSONObject jKeyWord,String isOld) throws Exception{
        // Pages the buyer's orders in process state p112, pay state p201 and buyer review state
        // br100, with optional keyword, alias and column filters from jKeyWord and a day-count
        // time window. Nothing is caught here, so search and parsing errors reach the caller.
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        OrderSearchArgs searchArgs = new OrderSearchArgs();
        int rowCount = 0;
        String aliasCode = "";
        String keyWord = "";
        String mainColumn = "";
        String otherColumn = "";
        String mainColumns = "";
        String otherColumns = "";
        final long oneDayTime = 86399000L;
        // startTime is a day count as text, parsed with Integer.parseInt, so a non-numeric value
        // throws NumberFormatException; when it is set, isOld must not be null.
        if (StringUtils.isNotBlank(startTime)){
            long currentTime = System.currentTimeMillis();
            //isOld为new时显示最近startTime天内的订单
            if (isOld.equals("new")){
                // Example: startTime "7" sets the window from now minus 7 × 86,399,000 =
                // 604,793,000 ms up to now.
                long nowTime = currentTime;
                nowTime = nowTime - oneDayTime*Integer.parseInt(startTime);
                searchArgs.setBeginCreateTime(nowTime);//订单创建时间 开始
                searchArgs.setEndCreateTime(currentTime);//订单创建时间 结束
            }
            //显示三个月之前的
            else {
                // Any other isOld value sets only an upper bound: 90 days back, then startTime
                // more days back, cut to the start of that date. With "30", the instant is 120 ×
                // 86,399,000 ms before now, and the bound becomes 00:00:00 of its calendar day as
                // DateUtil formats and parses it.
                long month3Before =  currentTime - oneDayTime * 90 ;
                long startOldTime =  month3Before - oneDayTime*Integer.parseInt(startTime);
                String yyyymmdd = DateUtil.getStringDate(new Timestamp(startOldTime),"yyyy-MM-dd");
                Timestamp  beginT = DateUtil.getLongDate(yyyymmdd+" 00:00:00");
                searchArgs.setEndCreateTime(beginT.getTime());//订单创建时间 结束
            }
        }else{
            // Without startTime only orders created before roughly 29 days ago match, the same
            // default as the other user list methods.
            long day3Before =  System.currentTimeMillis() - oneDayTime * (30-1) ;
            searchArgs.setEndCreateTime(day3Before);//订单创建时间 结束
        }
        //用户中心不显示用户删除的订单
        searchArgs.setUserDeleteState("N");
        //获取key和value值
        if ((jKeyWord != null)) {
            // Keys are read with optString, so a missing key yields an empty string and its filter
            // is skipped below.
            aliasCode = jKeyWord.optString("aliascode");
            keyWord = jKeyWord.optString("keyword");
            mainColumn = jKeyWord.optString("mainColumn");
            otherColumn = jKeyWord.optString("otherColumn");
            mainColumns = jKeyWord.optString("mainColumns");
            otherColumns = jKeyWord.optString("otherColumns");
        }
        if (StringUtils.isNotBlank(keyWord)) {
            searchArgs.setKeyword(keyWord);//查询关键字
        }
        if (StringUtils.isNotBlank(aliasCode)) {
            //订单别名进行分词查询
            searchArgs.setAliasCodeAnalyzed(aliasCode);
        }
        if (StringUtils.isNotBlank(mainColumn)) {
            searchArgs.setMainColumn(mainColumn);

        }
        if (StringUtils.isNotBlank(otherColumn)) {
            searchArgs.setOtherColumn(otherColumn);
        }
        //有多个买家或卖家的
        if (StringUtils.isNotBlank(mainColumns)) {
            // Comma lists become fixed-size lists: "u1,u2" gives [u1, u2]; spaces are kept, so
            // "u1, u2" yields " u2" with a leading space.
            final String[] mainColumnArray = mainColumns.split(",");
            final List<String> mainColumnList = Arrays.asList(mainColumnArray);
            searchArgs.setMainColumns(mainColumnList);
        }
        if (StringUtils.isNotBlank(otherColumns)) {
            final String[] otherColumnArray = otherColumns.split(",");
            final List<String> otherColumnList = Arrays.asList(otherColumnArray);
            searchArgs.setOtherColumns(otherColumnList);
        }


        // All three pairs (process p112, pay p201, buyer review br100) go into
        // setOrderStateType2states below.
        OrderState processState = OrderState.p112;//等待买家签收
        OrderStateType2OrderState orderStateType2OrderState= new OrderStateType2OrderState();
        orderStateType2OrderState.setOrderStateType(OrderStateType.processState);//流程状态
        orderStateType2OrderState.setOrderState(processState);


        OrderState payState = OrderState.p201;//已完成
        OrderStateType2OrderState orderStateType2OrderState2= new OrderStateType2OrderState();
        orderStateType2OrderState2.setOrderStateType(OrderStateType.payState);//支付状态
        orderStateType2OrderState2.setOrderState(payState);

        OrderState buyerReviewState = OrderState.br100;//未评论
        OrderStateType2OrderState orderStateType2OrderState3= new OrderStateType2OrderState();
        orderStateType2OrderState3.setOrderStateType(OrderStateType.buyerReviewState);//买家评价状态
        orderStateType2OrderState3.setOrderState(buyerReviewState);
        List<OrderStateType2OrderState> ost2osList = new Vector<OrderStateType2OrderState>();
        ost2osList.add(orderStateType2OrderState);
        ost2osList.add(orderStateType2OrderState2);
        ost2osList.add(orderStateType2OrderState3);
        searchArgs.setOrderStateType2states(ost2osList);

        if(StringUtils.isNotBlank(targetColumnId) )
        {
            searchArgs.setOrderColumnId(targetColumnId);  //所属目录编号
        }

        searchArgs.setBuyerId(userId);

        if(StringUtils.isNotBlank(orderType) && !orderType.toLowerCase().equals("all")){
            searchArgs.setOrderType(OrderType.valueOf(orderType));
        }

        // Here start is a 1-based page number, unlike getWaitingProcessOrderInfo: page 2 with
        // limit 10 gives offset 10, and the model's "page" echoes start.
        int starts = (start-1)*limit;

        searchArgs.setFetchCount(limit);
        searchArgs.setFromPath(starts);

        boolean reverse = true;//排序
        SortField[] sortFields = new SortField[1];
        sortFields[0] = new SortField("aliasCode", SortField.Type.STRING,
                reverse);
        searchArgs.setSortFields(sortFields);
        final SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        rowCount = searchResult.getTotal();
        List<String> ids = searchResult.getLists();
        List<JSONObject> result = IsoneOrderEngine.orderService.getListDataByIds(ids, false);
        // limit must be positive; pageCount is the ceiling of rowCount / limit, e.g. 25 hits at
        // limit 10 give 3.
        int pageCount = (rowCount + limit - 1) / limit;
        model.put("lists", result);
        model.put("count", rowCount);
        model.put("page", start);
        model.put("pageCount", pageCount);
        return model;
    }

    /**
     * 获取处理中的订单数量
     * @param targetColumnId   目录 ID
     */
    public static int getProcessingOrderCount(String orderType,String userId,String targetColumnId) throws Exception{
        // A blank user id returns 0 without searching.
        if (StringUtils.isBlank(userId)){
            return 0;
        }
        OrderSearchArgs searchArgs = new OrderSearchArgs();


        // Each of p101, p102 and p112 becomes its own process-state pair, and the list goes to
        // setOrHasOrderStateType2states rather than the list used by the waiting methods.
        OrderState[] processStates=new OrderState[]{OrderState.p101,OrderState.p102,
                                                    OrderState.p112};//买家申请取消订单   商家拒绝取消    等待买家签收

        List<OrderStateType2OrderState> ost2osList = new Vector<OrderStateType2OrderState>();
        for(OrderState orderState:processStates){
            OrderStateType2OrderState orderStateType2OrderState= new OrderStateType2OrderState();
            orderStateType2OrderState.setOrderStateType(OrderStateType.processState);//流程状态
            orderStateType2OrderState.setOrderState(orderState);
            ost2osList.add(orderStateType2OrderState);
        }

        searchArgs.setOrHasOrderStateType2states(ost2osList);

        if(StringUtils.isNotBlank(targetColumnId) )
        {
            searchArgs.setOrderColumnId(targetColumnId);  //所属目录编号
        }

        searchArgs.setBuyerId(userId);


        if(StringUtils.isNotBlank(orderType) && !orderType.toLowerCase().equals("all")){
            searchArgs.setOrderType(OrderType.valueOf(orderType));
        }

        searchArgs.setFetchCount(1);//每页显示条数
        searchArgs.setFromPath(0);//从第几个开始，页面首页为0

        final SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        return searchResult.getTotal();
    }

    /**
     * 获取处理中的订单信息
     * @param targetColumnId   目录 ID
     */
    public static SearchResults getProcessingOrderInfo(String orderType,String userId,String targetColumnId,
                                                       int start,int limit) throws Exception{

        // One page of raw results under the same process-state filter as getProcessingOrderCount;
        // start is a row offset, and a blank user id reaches the search as is.
        OrderSearchArgs searchArgs = new OrderSearchArgs();


        OrderState[] processStates=new OrderState[]{OrderState.p101,OrderState.p102,
                OrderState.p112};//买家申请取消订单   商家拒绝取消    等待买家签收

        List<OrderStateType2OrderState> ost2osList = new Vector<OrderStateType2OrderState>();
        for(OrderState orderState:processStates){
            OrderStateType2OrderState orderStateType2OrderState= new OrderStateType2OrderState();
            orderStateType2OrderState.setOrderStateType(OrderStateType.processState);//流程状态
            orderStateType2OrderState.setOrderState(orderState);
            ost2osList.add(orderStateType2OrderState);
        }

        searchArgs.setOrHasOrderStateType2states(ost2osList);

        if(StringUtils.isNotBlank(targetColumnId) )
        {
            searchArgs.setOrderColumnId(targetColumnId);  //所属目录编号
        }

        searchArgs.setBuyerId(userId);


        if(StringUtils.isNotBlank(orderType) && !orderType.toLowerCase().equals("all")){
            searchArgs.setOrderType(OrderType.valueOf(orderType));
        }

        searchArgs.setFetchCount(limit);
        searchArgs.setFromPath(start);

        boolean reverse = true;//排序
        SortField[] sortFields = new SortField[1];
        sortFields[0] = new SortField("aliasCode", SortField.Type.STRING,
                reverse);
        searchArgs.setSortFields(sortFields);


        return  IsoneFulltextSearchEngine.searchServices.search(searchArgs);
    }


    /**
     * Counts a buyer's orders by loading every entry of the c_o_u_1000 "all" list and testing
     * buyer-facing state texts. "Untreated" needs pay text 待支付 and process text 待审核; "Processing"
     * needs a process text other than 已签收, 已取消 and 待审核; any other orderType yields 0.
     */
    private static int getOrderCount(String orderType,String userId) throws  Exception{
        int count = 0;
        final ISortList isList = IsoneOrderEngine.orderService.getList(userId, "c_o_u_1000", "all");
        final List<SortListObject> list = isList.getRange(0, -1);
        final List<String> ids = Util.getIds(list);
        for(int i = 0; i < ids.size(); i++){
            // One order-service read per id, so the cost grows with the whole list rather than a
            // page.
            final JSONObject jOrder = getOrder(ids.get(i));
            final String payState = getOrderBuyerPayStateDesc(jOrder);
            final String prostate = getOrderBuyerProStateDesc(jOrder);
            if(orderType.equals("Untreated") && payState.equals("待支付") && prostate.equals("待审核")){
                count++;
            }else if(orderType.equals("Processing") && !prostate.equals("已签收") && !prostate.equals("已取消") && !prostate.equals("待审核")){
                count++;
            }
        }
        return count;
    }
    /*
    * 获取未处理的订单
    * */

    public static ConcurrentHashMapExt getUnDoOrderList(String userId,String topColumnId,String listType,int currentPage,int number,String doType)throws Exception{
        // doType must be "Untreated" or "Processing"; for any other value results stays null and
        // results.getLists throws NullPointerException. Both branches search every order type
        // under topColumnId_listType.
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        SearchResults results = null;
        String orderColumnId = topColumnId+"_"+listType;
        // Offset from the 1-based page: page 4 with 15 per page gives 45.
        int start = number * (currentPage -1);
        if(doType.equals("Untreated")){
            results = getWaitingProcessOrderInfo("all", userId, orderColumnId, start, number);
        }else if(doType.equals("Processing")){
            results = getProcessingOrderInfo("all", userId, orderColumnId, start, number);
        }
        final List<String> idList = results.getLists();
        int rowCount = results.getTotal();
        List<JSONObject> listData = IsoneOrderEngine.orderService.getListDataByIds(idList, false);
        // A zero page size divides by 1 instead of throwing.
        int pageCount = (rowCount + number - 1) / (( number == 0) ? 1 : number);
        model.put("lists",listData);
        model.put("count",rowCount);
        model.put("page",currentPage);
        model.put("pageCount",pageCount);
        return model;
    }

    /**
     * Fetches up to 10000 of the buyer's orders flagged with applyAfterService "1", keeps those
     * for which afterService.execAfterSales returns true and whose type is not delVouchers, and
     * pages that filtered list in memory. count is therefore the filtered size, not the search
     * total.
     */
    public static ConcurrentHashMapExt getRefundOrderList(String userId,String topColumnId,String listType,int currentPage,int number,String keyword)throws Exception{
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        OrderSearchArgs searchArgs = new OrderSearchArgs();
        searchArgs.setBuyerId(userId);
        searchArgs.setOrderColumnId(topColumnId+"_"+listType);
        if(StringUtils.isNotBlank(keyword)){
            searchArgs.setKeyword(keyword);
        }
        searchArgs.setApplyAfterService("1");
        searchArgs.setFetchCount(10000);
        boolean reverse = true;//排序
        SortField[] sortFields = new SortField[1];
        sortFields[0] = new SortField("aliasCode", SortField.Type.STRING, reverse);
        searchArgs.setSortFields(sortFields);
        final SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        List<String> ids = searchResult.getLists();
        List<JSONObject> list = new Vector<JSONObject>();
        List<JSONObject> result = new Vector<JSONObject>();
        List<JSONObject> listData = IsoneOrderEngine.orderService.getListDataByIds(ids, false);
        int length = listData.size();
        for (int i = 0; i < length; i++) {
            JSONObject jOrder = listData.get(i);
            // execAfterSales runs for every loaded order before paging, not only for the rows
            // shown.
            final boolean isOk = IsoneOrderEngine.afterService.execAfterSales(jOrder);
            if(isOk && OrderType.delVouchers != OrderUtil.getOrderType(jOrder)){
                list.add(jOrder);
            }
        }
        int count = list.size();
        int pageCount = (count + number -1)/number;
        int start = (currentPage-1)*number;
        long last;
        // Example: 23 kept orders, number 10, page 3: start 20, last 23, so subList(20, 23)
        // returns three orders, and pageCount is 3.
        if(start+number>count){
            last=count;
        }else{
            last=start+number;
        }
        // subList returns a view backed by list, not a copy.
        result = list.subList(start, (int) last);
        model.put("lists",result);
        model.put("count",count);
        model.put("page",currentPage);
        model.put("pageCount",pageCount);
        return model;
    }


    public static ConcurrentHashMapExt getRefundOrderListEx(String userId,String topColumnId,String listType,int currentPage,int number,JSONObject jKeyWord)throws Exception{
        // Same fetch-filter-page flow as getRefundOrderList, but its filters come from jKeyWord:
        // keyword, analyzed alias code, and main and other column values, single or
        // comma-separated.
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        OrderSearchArgs searchArgs = new OrderSearchArgs();
        searchArgs.setBuyerId(userId);
        searchArgs.setOrderColumnId(topColumnId+"_"+listType);



        String aliasCode = "";
        String keyWord = "";
        String mainColumn = "";
        String otherColumn = "";
        String mainColumns = "";
        String otherColumns = "";

        if (jKeyWord != null){
            aliasCode = jKeyWord.optString("aliascode");
            keyWord = jKeyWord.optString("keyword");
            mainColumn = jKeyWord.optString("mainColumn");
            otherColumn = jKeyWord.optString("otherColumn");
            mainColumns = jKeyWord.optString("mainColumns");
            otherColumns = jKeyWord.optString("otherColumns");
        }

        if (StringUtils.isNotBlank(keyWord)){
            searchArgs.setKeyword(keyWord);//查询关键字
        }
        if (StringUtils.isNotBlank(aliasCode)){
            //订单别名进行分词查询
            searchArgs.setAliasCodeAnalyzed(aliasCode);
        }

        if (StringUtils.isNotBlank(mainColumn)){
            searchArgs.setMainColumn(mainColumn);
        }
        if (StringUtils.isNotBlank(otherColumn)){
            searchArgs.setOtherColumn(otherColumn);
        }

        //有多个买家或卖家的
        if (StringUtils.isNotBlank(mainColumns)){
            String[] mainColumnArray = mainColumns.split(",");
            final List<String> mainColumnList= Arrays.asList(mainColumnArray);
            searchArgs.setMainColumns(mainColumnList);
        }
        if (StringUtils.isNotBlank(otherColumns)){
            String[] otherColumnArray = otherColumns.split(",");
            final List<String> otherColumnList= Arrays.asList(otherColumnArray);
            searchArgs.setOtherColumns(otherColumnList);
        }




        searchArgs.setApplyAfterService("1");
        // The 10000 cap bounds the in-memory filtering; orders beyond it are neither counted nor
        // paged.
        searchArgs.setFetchCount(10000);
        boolean reverse = true;//排序
        SortField[] sortFields = new SortField[1];
        sortFields[0] = new SortField("aliasCode", SortField.Type.STRING, reverse);
        searchArgs.setSortFields(sortFields);
        final SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        List<String> ids = searchResult.getLists();
        List<JSONObject> list = new Vector<JSONObject>();
        List<JSONObject> result = new Vector<JSONObject>();
        List<JSONObject> listData = IsoneOrderEngine.orderService.getListDataByIds(ids, false);
        int length = listData.size();
        for (int i = 0; i < length; i++) {
            JSONObject jOrder = listData.get(i);
            final boolean isOk = IsoneOrderEngine.afterService.execAfterSales(jOrder);
            if(isOk && OrderType.delVouchers != OrderUtil.getOrderType(jOrder)){
                list.add(jOrder);
            }
        }
        int count = list.size();
        int pageCount = (count + number -1)/number;
        int start = (currentPage-1)*number;
        long last;
        if(start+number>count){
            last=count;
        }else{
            last=start+number;
        }
        result = list.subList(start, (int) last);
        model.put("lists",result);
        model.put("count",count);
        model.put("page",currentPage);
        model.put("pageCount",pageCount);
        return model;
    }

    /**
     * Delegates unchanged to OrderHelper.getPayOnlinePayRec.
     */
    public static List<JSONObject> getPayOnlinePayRec(JSONObject jOrder) throws Exception{
        return  OrderHelper.getPayOnlinePayRec(jOrder);
    }





    /**
     * Builds a digit string from the merchant's payments in list order: payi_5 adds "1", payi_2
     * adds "2", payi_4 adds "3". Example: payments on payi_2, payi_5 and payi_2 give "212"; null
     * entries, blank ids and other interface ids add nothing.
     */
    public static String getMerchantHasPayments(String merchantId)throws Exception{
        final List<JSONObject> payments = IsoneModulesEngine.merchantPaymentService.getMerchantPayments(merchantId);
        String payInterfaceId = "";
        String result = "";
        for(JSONObject jPaymentTemp : payments){
            if(jPaymentTemp == null)
                continue;
            payInterfaceId = jPaymentTemp.optString("payInterfaceId");
            if(StringUtils.isBlank(payInterfaceId))
                continue;
            // The three checks are separate ifs rather than else-if, but a single id can equal at
            // most one of the constants.
            if(payInterfaceId.equals("payi_5")){
                result = result+"1";
            }if(payInterfaceId.equals("payi_2")){
                result = result+"2";
            }if(payInterfaceId.equals("payi_4")){
                result = result+"3";
            }
        }
        return result;
    }


    /**
     * Delegates unchanged to OrderHelper.changeINTEGRAL2RMB.
     */
    public static  long changeINTEGRAL2RMB(JSONObject jOrder, long integralMoneyAmount) throws Exception{
        return OrderHelper.changeINTEGRAL2RMB(jOrder, integralMoneyAmount);
    }

    /**
     * Returns the buyer text of the PK process state, or an empty string when the order has no
     * states object or reading the state throws.
     */
    public static String checkPackOrderState(JSONObject jPackOrder) throws  Exception{
        String state = "";// condition for process
        OrderState packOrderProState;
        JSONObject jPackOrderStates;
        try {//for packorder
            jPackOrderStates = OrderUtil.getStates(jPackOrder);
            if(jPackOrderStates != null){
                packOrderProState = OrderUtil.getPKProcessStateValue(jPackOrderStates);
                state = packOrderProState.getBuyerDesc();
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return state;
    }

     /*根据用户id查询用户的所有订单
   */
    public static ConcurrentHashMapExt getUserOrderListSec(String userId,String topColumnId,String orderType,int currentPage,int number,String startTime,JSONObject jKeyWord,String isOld){
        // Like getUserOrderList, but matches orders where the user is buyer or receiver, hides
        // user-deleted ones, takes extra column filters from jKeyWord, uses a day-count window,
        // and sets the order column only when both topColumnId and orderType are non-blank.
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        try {
            int rowCount = 0;
            String aliasCode = "";
            String keyWord = "";
            String mainColumn = "";
            String otherColumn = "";
            String mainColumns = "";
            String otherColumns = "";
            final long oneDayTime = 86399000L;
            if (jKeyWord != null){
                aliasCode = jKeyWord.optString("aliascode");
                keyWord = jKeyWord.optString("keyword");
                mainColumn = jKeyWord.optString("mainColumn");
                otherColumn = jKeyWord.optString("otherColumn");
                mainColumns = jKeyWord.optString("mainColumns");
                otherColumns = jKeyWord.optString("otherColumns");
            }
            OrderSearchArgs searchArgs = new OrderSearchArgs();
            //购买人或相关人
            searchArgs.setBuyerOrReceiverUserId(userId);
            //用户中心不显示用户删除的订单
            searchArgs.setUserDeleteState("N");
            if (StringUtils.isNotBlank(keyWord)){
                searchArgs.setKeyword(keyWord);//查询关键字
            }
            if (StringUtils.isNotBlank(aliasCode)){
                //订单别名进行分词查询
                searchArgs.setAliasCodeAnalyzed(aliasCode);
            }
            if(StringUtils.isNotBlank(topColumnId) && StringUtils.isNotBlank(orderType)){
                searchArgs.setOrderColumnId(topColumnId+"_"+orderType);
            }
            if (StringUtils.isNotBlank(mainColumn)){
                searchArgs.setMainColumn(mainColumn);
            }
            if (StringUtils.isNotBlank(otherColumn)){
                searchArgs.setOtherColumn(otherColumn);
            }
            //有多个买家或卖家的
            if (StringUtils.isNotBlank(mainColumns)){
                String[] mainColumnArray = mainColumns.split(",");
                final List<String> mainColumnList= Arrays.asList(mainColumnArray);
                searchArgs.setMainColumns(mainColumnList);
            }
            if (StringUtils.isNotBlank(otherColumns)){
                String[] otherColumnArray = otherColumns.split(",");
                final List<String> otherColumnList= Arrays.asList(otherColumnArray);
                searchArgs.setOtherColumns(otherColumnList);
            }
            if(StringUtils.isNotBlank(startTime)){
                long currentTime = System.currentTimeMillis();
                // isOld must not be null when startTime is set; with "new" and startTime "7" the
                // window is the last 7 × 86,399,000 ms up to now.
                if (isOld.equals("new")){
                    long nowTime = currentTime;
                    nowTime = nowTime - oneDayTime*Integer.parseInt(startTime);
                    searchArgs.setBeginCreateTime(nowTime);//订单创建时间 开始
                    searchArgs.setEndCreateTime(currentTime);//订单创建时间 结束
                }else {
                    //搜索三个月之前的订单
                    long day3Before = currentTime - oneDayTime * (30 - 1);
                    long startOldTime = day3Before - oneDayTime*(Integer.parseInt(startTime)-1);
                    String yyyymmdd = DateUtil.getStringDate(new Timestamp(startOldTime),"yyyy-MM-dd");
                    DateUtil.getLongDate(yyyymmdd+" 00:00:00");
                    // For any other isOld value the end bound is now moved back three calendar
                    // months by Calendar.add; a day missing in the target month is clamped, so 31
                    // May goes to 28 or 29 February.
                    Calendar c = Calendar.getInstance();
                    c.setTime(new Date());
                    c.add(Calendar.MONTH,  -3);
                    searchArgs.setEndCreateTime(c.getTime().getTime());//订单创建时间 结束
                }
              }else{
                // Without startTime only orders created before roughly 29 days ago match.
                long day3Before =  System.currentTimeMillis() - oneDayTime * (30-1) ;
                searchArgs.setEndCreateTime(day3Before);//订单创建时间 结束
            }

            // 1-based page to offset: page 2 with 10 per page starts at row 10.
            int start = (currentPage - 1) * number;
            searchArgs.setFetchCount(number);//每页显示条数
            searchArgs.setFromPath(start);//从第几个开始，页面首页为0
            boolean reverse = true;//排序
            SortField[] sortFields = new SortField[1];
            sortFields[0] = new SortField("aliasCode", SortField.Type.STRING, reverse);
            searchArgs.setSortFields(sortFields);//排序
            final SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
            rowCount = searchResult.getTotal();
            List<String> ids = searchResult.getLists();
            List<JSONObject> result = IsoneOrderEngine.orderService.getListDataByIds(ids, false);
            int pageCount = (rowCount + number - 1) / number;
            model.put("lists", result);
            model.put("count", rowCount);
            model.put("page", currentPage);
            model.put("pageCount", pageCount);
        }catch (Exception e){
            e.printStackTrace();
        }
        return model;
    }

    /**
     * 为商品详细页，根据商品id 获取与此商品相关的交易记录
     * */
    public static ConcurrentHashMapExt getTradingRecord(String productId,int currentPage,int number){
        // Lists one page of orders containing the product in process state p112 and pay state
        // p201, turning each matching item into a record with name, unit price, amount, attribute
        // values, time and buyer name.
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();

        try {
            int rowCount = 0;
            final int start = (currentPage-1)*number;  //从第几个开始，页面首页为0

            OrderSearchArgs searchArgs = new OrderSearchArgs();

            OrderState processStates = OrderState.p112;//等待买家签收
            OrderStateType2OrderState orderStateType2OrderState = new OrderStateType2OrderState();
            orderStateType2OrderState.setOrderStateType(OrderStateType.processState); //流程状态
            orderStateType2OrderState.setOrderState(processStates);

            OrderState payStates = OrderState.p201;//已完成
            OrderStateType2OrderState orderStateType2OrderState2 = new OrderStateType2OrderState();
            orderStateType2OrderState2.setOrderStateType(OrderStateType.payState);
            orderStateType2OrderState2.setOrderState(payStates);

            List<OrderStateType2OrderState> ost2osLists = new Vector<OrderStateType2OrderState>();
            ost2osLists.add(orderStateType2OrderState);
            ost2osLists.add(orderStateType2OrderState2);
            searchArgs.setOrderStateType2states(ost2osLists);
            searchArgs.setProductId(productId);
            searchArgs.setFetchCount(number);
            searchArgs.setFromPath(start);

            final SearchResults searchResults = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
            rowCount = searchResults.getTotal();

            List<String> ids = searchResults.getLists();
            final List<JSONObject> result = IsoneOrderEngine.orderService.getListDataByIds(ids, false);
            // count and pageCount come from the order total, while "lists" holds one record per
            // matching item, so an order with two lines of the product yields two records.
            final int pageCount = (rowCount + number - 1) / number;

            List<JSONObject> recordList = new ArrayList<JSONObject>();
            for (JSONObject jOrder : result){
               final JSONArray orderItems = OrderUtil.getItems(jOrder);
               for(int i = 0;i<orderItems.length();i++){
                   final JSONObject jItem = orderItems.optJSONObject(i);
                   final String pid = OrderItemUtil.getProductId(jItem);
                   final String buyerId = OrderUtil.getBuyerId(jOrder);
                   // payTime is filled from the order's creation time here;
                   // getTransactionOrderInfo uses the pay-state modify time instead when a p201
                   // entry is present.
                   final long orderPayTime = OrderUtil.getOrderCreateTimeMilli(jOrder);
                   if(pid.equals(productId))
                   {
                        final JSONObject jRecord = new JSONObject();
                        final JSONObject jPriceInfo = OrderItemUtil.getItemPriceInfo(jItem);
                        final String productUnitPrice = OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.unitPrice);
                        // The buyer is read once per matching item; when the member service
                        // returns null the record shows "-".
                        final JSONObject jBuyer = IsoneModulesEngine.memberService.getUser(buyerId,false);
                        String buyerName = "-";
                        if(jBuyer != null){
                            buyerName = UserUtil.getRealName(jBuyer,true);
                        }
                        jRecord.put("productId",pid);
                        jRecord.put("name",OrderItemUtil.getItemName(jItem));
                        jRecord.put("unitPrice",productUnitPrice);
                        jRecord.put("amount",OrderItemUtil.getItemAmount(jItem));
                        jRecord.put("attrValue",OrderItemUtil.getItemAttrValues(jItem));
                        jRecord.put("payTime",DateUtil.getLongDate(orderPayTime));
                        jRecord.put("buyerName",buyerName);
                        recordList.add(jRecord);
                   }
               }
            }

            model.put("lists",recordList);
            model.put("count",rowCount);
            model.put("page",currentPage);
            model.put("pageCount",pageCount);

        }catch (Exception e){
            e.printStackTrace();
        }
        return model;
    }
   //根据运单号获取配送信息
    public  static List<JSONObject> getDeliveryInfoByBill(String delMerchantId,String orderId,String bill,String verifyCode,String sessionId)throws Exception{
        // Creates a NormalDelMerchantService per call and copies the returned JSON array into a
        // list; a null array or any exception gives an empty list, so callers cannot tell a
        // failure from no tracking data.
        List<JSONObject> deliveryInfo = new Vector<JSONObject>();
        NormalDelMerchantService service = new NormalDelMerchantService();
        try {
            JSONArray DeliveryInfoByBill = service.getDeliveryInfoByBill(delMerchantId, orderId, bill, verifyCode, sessionId);
            if (DeliveryInfoByBill != null) {
                for(int i=0;i<DeliveryInfoByBill.length();i++){
                    JSONObject jsonObject = DeliveryInfoByBill.optJSONObject(i);
                    deliveryInfo.add(jsonObject);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return  deliveryInfo;
    }


    //获取配送的公司
    /*
     *@param delMerchantId 配送公司Id
     */
    public static JSONObject getCompanyCodeByBill(String delMerchantId)throws Exception{
        // Returns null for a blank id; otherwise a JSON object holding supportInterface when the
        // delivery merchant's values define it, plus companyCode only when that value is
        // Open_API_APICode_URL.
        JSONObject jResult = new JSONObject();//返回参数
        String companyCodeStr = "";
        if(StringUtils.isBlank(delMerchantId)){
            return null;
        }
        JSONObject jFlatformDelMerchant = IsoneModulesEngine.delMerchantService.getDeliveryMerchantByDelMerchantId(delMerchantId);
        JSONObject paramValues = jFlatformDelMerchant.optJSONObject("values");
        String supportInterfaceStr = "";
        if (paramValues != null){
            JSONObject jSupportInterface = paramValues.optJSONObject("supportInterface");
            if (jSupportInterface != null){
                supportInterfaceStr = jSupportInterface.optString("defaultValue");
                jResult.put("supportInterface",supportInterfaceStr);
            }
        }
        //如果是有API的接口
        if(supportInterfaceStr.equals("Open_API_APICode_URL")){
            JSONObject jCompanyCode = paramValues.optJSONObject("companyCode");
            if (jCompanyCode != null){
                companyCodeStr = jCompanyCode.optString("defaultValue");
                jResult.put("companyCode",companyCodeStr);
            }
        }
        return jResult;
    }


    /**
     * 获取指定时间段内未支付的订单数量
     * @param beginCreateTime 订单创建时间 开始，0为不限
     * @param endCreateTime   订单创建时间 结束，0为不限
     */
    public static int getNotPayInTimeOrderSizeByTime(String orderType,String objId,String productId,
                                                     long beginCreateTime,long endCreateTime) throws Exception{
        // Counts orders in process state p100 and pay state p200, optionally narrowed by creation
        // time, product, object id and order type.
        OrderSearchArgs searchArgs = new OrderSearchArgs();
        // A bound of 0 or less is left unset, so 0 means no limit on that side.
        if(beginCreateTime>0) {
            searchArgs.setBeginCreateTime(beginCreateTime);//订单创建时间 开始
        }
        if(endCreateTime>0){
            searchArgs.setEndCreateTime(endCreateTime);//订单创建时间 结束

        }
        OrderState processState = OrderState.p100;
        OrderStateType2OrderState orderStateType2OrderState= new OrderStateType2OrderState();
        orderStateType2OrderState.setOrderStateType(OrderStateType.processState);//流程状态
        orderStateType2OrderState.setOrderState(processState);//等待商家确认


        OrderState payState = OrderState.p200;//等待支付
        OrderStateType2OrderState orderStateType2OrderState2= new OrderStateType2OrderState();
        orderStateType2OrderState2.setOrderStateType(OrderStateType.payState);//支付状态
        orderStateType2OrderState2.setOrderState(payState);//等待支付

        List<OrderStateType2OrderState> ost2osList = new Vector<OrderStateType2OrderState>();
        ost2osList.add(orderStateType2OrderState);
        ost2osList.add(orderStateType2OrderState2);

        searchArgs.setOrderStateType2states(ost2osList);
        if (StringUtils.isNotBlank(productId)) {
            searchArgs.setProductId(productId);
        }
        if (StringUtils.isNotBlank(objId)) {
            // objId and productId can both filter here, unlike getCompletedOrderCount, where objId
            // replaces productId.
            searchArgs.setObjId(objId);
        }
        if(StringUtils.isNotBlank(orderType) && !orderType.toLowerCase().equals("all")){
            searchArgs.setOrderType(OrderType.valueOf(orderType));
        }

        searchArgs.setFetchCount(1);//每页显示条数
        searchArgs.setFromPath(0);//从第几个开始，页面首页为0

        final SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        return searchResult.getTotal();
    }


    /**
     * 获取所有未支付的订单数量
     */
    public static int getNotPayInTimeOrderSizeOfAll(String orderType,String objId,String productId) throws Exception{
        // Both bounds are 0, so no time filter is set.
        return getNotPayInTimeOrderSizeByTime(orderType,objId,productId,0,0);
    }


    /**
     * 获取24小时内未支付的订单数量
     */
    public static int getNotPayInTimeOrderSizeOfOneDay(String orderType,String objId,String productId) throws Exception{
        // One day here is 86,399,000 ms, so the window opens 23 h 59 min 59 s before now.
        long oneDayTime = 86399000L;
        final long curTime = System.currentTimeMillis();
        final long beginTime = curTime - oneDayTime;
        return getNotPayInTimeOrderSizeByTime(orderType,objId,productId,beginTime,curTime);

    }


    public static int getCompletedOrderCount(String objId,String productId) throws Exception{

        // Counts orders in process state p112 with pay state p201. Both ids blank returns 0; a
        // non-blank objId filters alone, and productId is used only when objId is blank.
        if (StringUtils.isBlank(objId) && StringUtils.isBlank(productId)){
            return 0;
        }
        OrderSearchArgs searchArgs = new OrderSearchArgs();

        OrderState processState = OrderState.p112;//等待买家签收
        OrderStateType2OrderState orderStateType2OrderState= new OrderStateType2OrderState();
        orderStateType2OrderState.setOrderStateType(OrderStateType.processState);//流程状态
        orderStateType2OrderState.setOrderState(processState);


        OrderState payState = OrderState.p201;
        OrderStateType2OrderState orderStateType2OrderState2= new OrderStateType2OrderState();
        orderStateType2OrderState2.setOrderStateType(OrderStateType.payState);//支付状态
        orderStateType2OrderState2.setOrderState(payState);


        List<OrderStateType2OrderState> ost2osList = new Vector<OrderStateType2OrderState>();
        ost2osList.add(orderStateType2OrderState);
        ost2osList.add(orderStateType2OrderState2);

        searchArgs.setOrderStateType2states(ost2osList);

        if(StringUtils.isBlank(objId))
        {
            searchArgs.setProductId(productId);
        }else{
            searchArgs.setObjId(objId);
        }

        searchArgs.setFetchCount(1);//每页显示条数
        searchArgs.setFromPath(0);//从第几个开始，页面首页为0

        final SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        return searchResult.getTotal();
    }

    public static int getTransactionIngOrderCount(String objId,String productId) throws Exception{

        if (StringUtils.isBlank(objId) && StringUtils.isBlank(productId)){
            return 0;
        }
        OrderSearchArgs searchArgs = new OrderSearchArgs();

        // Requires pay state p201 while p112 and p111 go to the not-has list, so paid orders in
        // either process state are left out; getTransactionOrderCount excludes only p111 and so
        // also counts the p112 orders.
        OrderStateType2OrderState orderStateType2OrderState0 = new OrderStateType2OrderState();
        orderStateType2OrderState0.setOrderStateType(OrderStateType.processState);
        orderStateType2OrderState0.setOrderState(OrderState.p112);
        OrderStateType2OrderState orderStateType2OrderState1 = new OrderStateType2OrderState();
        orderStateType2OrderState1.setOrderStateType(OrderStateType.processState);
        orderStateType2OrderState1.setOrderState(OrderState.p111);

        OrderStateType2OrderState orderStateType2OrderState2= new OrderStateType2OrderState();
        orderStateType2OrderState2.setOrderStateType(OrderStateType.payState);
        orderStateType2OrderState2.setOrderState(OrderState.p201);

        List<OrderStateType2OrderState> ost2osListMustNot = new Vector<OrderStateType2OrderState>();
        ost2osListMustNot.add(orderStateType2OrderState0);
        ost2osListMustNot.add(orderStateType2OrderState1);
        searchArgs.setNotHasOrderStateType2states(ost2osListMustNot);

        List<OrderStateType2OrderState> ost2osListMust = new Vector<OrderStateType2OrderState>();
        ost2osListMust.add(orderStateType2OrderState2);
        searchArgs.setOrderStateType2states(ost2osListMust);
        if(StringUtils.isBlank(objId))
        {
            searchArgs.setProductId(productId);
        }else{
            searchArgs.setObjId(objId);
        }
        searchArgs.setFetchCount(1);//每页显示条数
        searchArgs.setFromPath(0);//从第几个开始，页面首页为0
        final SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        return searchResult.getTotal();
    }


    public static int getTransactionOrderCount(String objId,String productId) throws Exception{
        if (StringUtils.isBlank(objId) && StringUtils.isBlank(productId)){
            return 0;
        }
        OrderSearchArgs searchArgs = new OrderSearchArgs();

        // Same shape as getTransactionIngOrderCount, but only p111 is excluded, so paid orders in
        // p112 are included.
        OrderStateType2OrderState orderStateType2OrderState1 = new OrderStateType2OrderState();
        orderStateType2OrderState1.setOrderStateType(OrderStateType.processState);
        orderStateType2OrderState1.setOrderState(OrderState.p111);

        OrderStateType2OrderState orderStateType2OrderState2= new OrderStateType2OrderState();
        orderStateType2OrderState2.setOrderStateType(OrderStateType.payState);
        orderStateType2OrderState2.setOrderState(OrderState.p201);

        List<OrderStateType2OrderState> ost2osListMustNot = new Vector<OrderStateType2OrderState>();
        ost2osListMustNot.add(orderStateType2OrderState1);
        searchArgs.setNotHasOrderStateType2states(ost2osListMustNot);

        List<OrderStateType2OrderState> ost2osListMust = new Vector<OrderStateType2OrderState>();
        ost2osListMust.add(orderStateType2OrderState2);
        searchArgs.setOrderStateType2states(ost2osListMust);
        if(StringUtils.isBlank(objId))
        {
            searchArgs.setProductId(productId);
        }else{
            searchArgs.setObjId(objId);
        }
        searchArgs.setFetchCount(1);//每页显示条数
        searchArgs.setFromPath(0);//从第几个开始，页面首页为0
        final SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        return searchResult.getTotal();
    }

    public static ConcurrentHashMapExt getTransactionOrderInfo(String objId,String productId,int page,int limit) throws Exception{
        // Pages the orders matched by getTransactionOrderCount and returns one record per item of
        // productId under "list", not "lists" as most methods here use; count and pageCount come
        // from the order total.
        ConcurrentHashMapExt result = new ConcurrentHashMapExt();
        OrderSearchArgs searchArgs = new OrderSearchArgs();

        OrderStateType2OrderState orderStateType2OrderState1 = new OrderStateType2OrderState();
        orderStateType2OrderState1.setOrderStateType(OrderStateType.processState);
        orderStateType2OrderState1.setOrderState(OrderState.p111);
        OrderStateType2OrderState orderStateType2OrderState2= new OrderStateType2OrderState();
        orderStateType2OrderState2.setOrderStateType(OrderStateType.payState);
        orderStateType2OrderState2.setOrderState(OrderState.p201);
        List<OrderStateType2OrderState> ost2osListMustNot = new Vector<OrderStateType2OrderState>();
        ost2osListMustNot.add(orderStateType2OrderState1);
        searchArgs.setNotHasOrderStateType2states(ost2osListMustNot);

        List<OrderStateType2OrderState> ost2osListMust = new Vector<OrderStateType2OrderState>();
        ost2osListMust.add(orderStateType2OrderState2);
        searchArgs.setOrderStateType2states(ost2osListMust);
        if(StringUtils.isBlank(objId))
        {
            searchArgs.setProductId(productId);
        }else{
            searchArgs.setObjId(objId);
        }
        int start = (page-1)*limit;
        searchArgs.setFetchCount(limit);//每页显示条数
        searchArgs.setFromPath(start);//从第几个开始，页面首页为0

        boolean reverse = true;//排序
        SortField[] sortFields = new SortField[1];
        sortFields[0] = new SortField("aliasCode", SortField.Type.STRING,
                reverse);
        searchArgs.setSortFields(sortFields);
        final SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        int totalCount = searchResult.getTotal();
        List<String> ids = searchResult.getLists();
        List<JSONObject> recordList = new ArrayList<JSONObject>();
        List<JSONObject> listData = IsoneOrderEngine.orderService.getListDataByIds(ids, false);
        for (JSONObject jOrder : listData)
        {
            final JSONArray orderItems = OrderUtil.getItems(jOrder);
            final String buyerId = OrderUtil.getBuyerId(jOrder);
            // The time starts as the creation time and is replaced by the pay state's
            // lastModifyTime when the pay state has a p201 entry: created at 1000 ms, modified at
            // 5000 ms with p201 present gives payTime from 5000.
            long orderPayTime = OrderUtil.getOrderCreateTimeMilli(jOrder);

            final JSONObject jOrderStates = OrderUtil.getStates(jOrder);
            final JSONObject jPayState = OrderUtil.getOrderStateValueOfStateType(jOrderStates, OrderStateType.payState);
            final JSONObject jPayStateValue = jPayState.optJSONObject(OrderState.p201.name());
            if(jPayStateValue != null){
                orderPayTime = jPayState.optLong("lastModifyTime");
            }

            for(int i = 0;i<orderItems.length();i++){
                final JSONObject jItem = orderItems.optJSONObject(i);
                final String pid = OrderItemUtil.getProductId(jItem);
                // Items are matched against productId even when objId drove the search, so a null
                // productId produces no records.
                if(pid.equals(productId))
                {
                    final JSONObject jRecord = new JSONObject();
                    final JSONObject jPriceInfo = OrderItemUtil.getItemPriceInfo(jItem);
                    final String productUnitPrice = OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.unitPrice);
                    final JSONObject jBuyer = IsoneModulesEngine.memberService.getUser(buyerId,false);
                    String buyerName = "-";
                    if(jBuyer != null){
                        buyerName = UserUtil.getRealName(jBuyer,true);
                    }
                    jRecord.put("productId",pid);
                    jRecord.put("name",OrderItemUtil.getItemName(jItem));
                    jRecord.put("unitPrice",productUnitPrice);
                    jRecord.put("amount",OrderItemUtil.getItemAmount(jItem));
                    jRecord.put("attrValue",OrderItemUtil.getItemAttrValues(jItem));
                    jRecord.put("payTime",DateUtil.getLongDate(orderPayTime));
                    jRecord.put("buyerName",buyerName);
                    recordList.add(jRecord);
                }
            }
        }

        final int pageCount = (totalCount + limit - 1) / limit;
        result.put("list",recordList);
        result.put("count",totalCount);
        result.put("page",page);
        result.put("pageCount",pageCount);
        return result;
    }

    public static List<JSONObject> getLatestProductTransaction(int orderNumber,int productNumber) throws Exception {
        // Reads the first orderNumber paid orders (pay p201, process not p111) in descending alias
        // order and collects at most productNumber records, one per distinct product in the order
        // met; items for which OrderItemUtil.checkItemIsPresent is true are skipped.
        List<JSONObject> recordList = new ArrayList<JSONObject>();
        OrderSearchArgs searchArgs = new OrderSearchArgs();
        OrderStateType2OrderState orderStateType2OrderState1 = new OrderStateType2OrderState();
        orderStateType2OrderState1.setOrderStateType(OrderStateType.processState);
        orderStateType2OrderState1.setOrderState(OrderState.p111);
        OrderStateType2OrderState orderStateType2OrderState2= new OrderStateType2OrderState();
        orderStateType2OrderState2.setOrderStateType(OrderStateType.payState);
        orderStateType2OrderState2.setOrderState(OrderState.p201);
        List<OrderStateType2OrderState> ost2osListMustNot = new Vector<OrderStateType2OrderState>();
        ost2osListMustNot.add(orderStateType2OrderState1);
        searchArgs.setNotHasOrderStateType2states(ost2osListMustNot);

        List<OrderStateType2OrderState> ost2osListMust = new Vector<OrderStateType2OrderState>();
        ost2osListMust.add(orderStateType2OrderState2);
        searchArgs.setOrderStateType2states(ost2osListMust);
        searchArgs.setFetchCount(orderNumber);//每页显示条数
        searchArgs.setFromPath(0);//从第几个开始，页面首页为0
        boolean reverse = true;//排序
        SortField[] sortFields = new SortField[1];
        sortFields[0] = new SortField("aliasCode", SortField.Type.STRING,
                reverse);
        searchArgs.setSortFields(sortFields);

        final SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        List<String> ids = searchResult.getLists();

        List<JSONObject> listData = IsoneOrderEngine.orderService.getListDataByIds(ids, false);
        for (JSONObject jOrder : listData)
        {
            final JSONArray orderItems = OrderUtil.getItems(jOrder);
            final String buyerId = OrderUtil.getBuyerId(jOrder);
            long orderPayTime = OrderUtil.getOrderCreateTimeMilli(jOrder);

            final JSONObject jOrderStates = OrderUtil.getStates(jOrder);
            final JSONObject jPayState = OrderUtil.getOrderStateValueOfStateType(jOrderStates, OrderStateType.payState);
            final JSONObject jPayStateValue = jPayState.optJSONObject(OrderState.p201.name());
            if(jPayStateValue != null){
                orderPayTime = jPayState.optLong("lastModifyTime");
            }

            for (int i = 0; i < orderItems.length(); i++) {
                final JSONObject jItem = orderItems.optJSONObject(i);
                final String productId = OrderItemUtil.getProductId(jItem);
                // Example with productNumber 3 and items A, B, A, C, D in that order: A and B are
                // added, the second A is refused as a duplicate, C fills the third slot, and D
                // fails the size check.
                if (!isExistProduct(recordList,productId) && !OrderItemUtil.checkItemIsPresent(jItem) &&(recordList.size()<productNumber))
                {
                    final JSONObject jRecord = new JSONObject();
                    final JSONObject jPriceInfo = OrderItemUtil.getItemPriceInfo(jItem);
                    final String productUnitPrice = OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.unitPrice);
                    final JSONObject jBuyer = IsoneModulesEngine.memberService.getUser(buyerId, false);
                    String buyerName = "-";
                    if (jBuyer != null) {
                        buyerName = UserUtil.getRealName(jBuyer, true);
                    }
                    // salesAmount is the product's total from productSalesService with the
                    // "confirm" argument, read once per added record.
                    long salesAmount = IsoneModulesEngine.productSalesService.getProductTotalSalesAmount(productId,"confirm");

                    jRecord.put("productId", productId);
                    jRecord.put("name", OrderItemUtil.getItemName(jItem));
                    jRecord.put("unitPrice", productUnitPrice);
                    jRecord.put("salesAmount", salesAmount);
                    jRecord.put("payTime", DateUtil.getLongDate(orderPayTime));
                    // Both a long and a short date form of the same time are stored, so views can
                    // pick either.
                    jRecord.put("payTimeShort", DateUtil.getShortDate(orderPayTime));
                    jRecord.put("buyerName", buyerName);
                    recordList.add(jRecord);
                }
            }
        }
        return recordList;
    }

    /**
     * Linear scan for a record with the same productId; productId must be non-null, and each call
     * costs one pass over records that productNumber keeps small.
     */
    private static boolean isExistProduct(List<JSONObject> recordList,String productId) throws Exception {
        for(JSONObject jRecord:recordList){
            String pid = jRecord.optString("productId");
            if(productId.equals(pid)){
                return true;
            }
        }
        return false;
    }
    public static JSONObject getHCZZBOrderList(String userCode, String phone, int start, int pageLimit, int page)
    {
        // Searches orders by the attr_order_002 value from userCode and the attr_order_003 value
        // from phone, passed as other params with a _multiValued suffix, and returns flattened
        // order rows in a JSON model. start is the row offset and page is only echoed back; with
        // both blank no attribute filter is set.
        JSONObject model = new JSONObject();
        try {
            OrderSearchArgs searchArgs = new OrderSearchArgs();
            Map<String, String> otherMapParams = new HashMap<String,String>() ;

            JSONObject jAttrVal = new JSONObject();

            final JSONObject attr_order_002 = new JSONObject();
            if (StringUtils.isNotBlank(userCode)) {
                attr_order_002.put("value", userCode);
                jAttrVal.put("attr_order_002", attr_order_002);
            }

            final JSONObject attr_order_003 = new JSONObject();
            if (StringUtils.isNotBlank(phone)) {
                attr_order_003.put("value", phone);
                jAttrVal.put("attr_order_003", attr_order_003);
            }

            // Copying into a TreeMap visits the attribute keys in sorted order, so attr_order_002
            // is handled before attr_order_003.
            final TreeMap treeMap = new TreeMap(jAttrVal.getObjectMap());

            Iterator mtIt = treeMap.entrySet().iterator();
            while (mtIt.hasNext()) {
                Map.Entry entry = (Map.Entry) mtIt.next();
                final String key = entry.getKey().toString();
                final JSONObject jValue = (JSONObject)entry.getValue();
                final String sValue = jValue.optString("value");
                if (StringUtils.isNotBlank(sValue)) {
                    // Example: userCode "U1" becomes the entry attr_order_002_multiValued = U1.
                    otherMapParams.put(key+"_multiValued", sValue);
                }
            }

            if(otherMapParams.size() > 0)
            {
                searchArgs.setOtherParams(otherMapParams);
            }

            searchArgs.setFetchCount(pageLimit);//每页显示条数
            searchArgs.setFromPath(start); //从第几个开始，页面首页为0

            boolean reverse = true;//排序
            SortField[] sortFields = new SortField[1];
            sortFields[0] = new SortField("aliasCode", SortField.Type.STRING,
                    reverse);
            searchArgs.setSortFields(sortFields);
            final SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
            int totalCount = searchResult.getTotal();
            final List<String> ids = searchResult.getLists();
            final List<JSONObject> objs = new ArrayList<JSONObject>();
            final List<JSONObject> result = IsoneOrderEngine.orderService.getListDataByIds(ids, false);
            for(JSONObject jOrder: result)
            {
                // The state text lists the pay state first, then the refund state only when it is
                // neither p1 nor p300, then the process state.
                final List<OrderStateType> orderStateTypeList = new Vector<OrderStateType>();
                orderStateTypeList.add(OrderStateType.payState);

                final JSONObject jStates = OrderUtil.getStates(jOrder);
                final OrderState refundState = OrderUtil.getRefundStateValue(jStates);
                if(refundState != OrderState.p1 && refundState != OrderState.p300)
                {
                    orderStateTypeList.add(OrderStateType.refundState);
                }

                orderStateTypeList.add(OrderStateType.processState);
                final JSONArray jCurrentState = OrderUtil.getOrderCurrentStates(jOrder, orderStateTypeList.toArray(new OrderStateType[0]));

                final StringBuilder currentStateInfos = new StringBuilder(512);
                JSONObject jCurState = null;
                final int stateLength = jCurrentState.length();
                for(int stateI = 0; stateI < stateLength; stateI++)
                {
                    jCurState = jCurrentState.optJSONObject(stateI);
                    // Each state name is followed by \r\n, so the text ends with a line break and
                    // holds one name per line.
                    currentStateInfos.append(jCurState.optString("name")).append("\r\n");
                }

                final JSONObject obj = new JSONObject();
                obj.put("id" , OrderUtil.getOrderId(jOrder));//订单id
                obj.put("aliasCode" , OrderUtil.getOrderAliasCode(jOrder));//订单号
                obj.put("state" , currentStateInfos.toString());//订单状态
                obj.put("createTime" , DateUtil.getStringDate(jOrder.optLong("createTime"), "yyyy-MM-dd HH:mm:ss"));//订单创建时间
                final JSONObject item = OrderUtil.getItems(jOrder).optJSONObject(0);//这里只显示订单中的第一个item
                obj.put("productId" , item.optString("productId"));//产品Id
                obj.put("productName" , item.optString("name"));//产品名称
                obj.put("unitPrice" , OrderPriceUtil.getPriceFormatValue(OrderItemUtil.getItemPriceInfo(item), OrderItemPriceKey.unitPrice));//产品单价
                obj.put("totalPrice" , OrderPriceUtil.getPriceFormatValue(OrderUtil.getPriceInfo(jOrder),OrderPriceKey.totalOrderRealPrice));//订单总价
                obj.put("count" , item.optString("amount"));//产品数量

                //物流
                final String wuliu = "暂时没有物流信息";

                // Without logistics info the bill number and delivery merchant fields are still
                // put, as empty strings.
                final JSONObject logisticsInfo = OrderUtil.getLogisticsInfo(jOrder);
                String waybillIDStr = "";
                String delMerchantId = "";
                String delMerchantName = "";
                if(logisticsInfo != null)
                {
                    waybillIDStr = logisticsInfo.optString("billNo");
                    delMerchantId = logisticsInfo.optString("delMerchantColumnId");
                    delMerchantName = logisticsInfo.optString("delMerchantName");
                }

                obj.put("billNo",waybillIDStr); //运单号
                obj.put("delMerchantId",delMerchantId); // 物流商id
                obj.put("delMerchantName",delMerchantName);// 物流商名称
                objs.add(obj);
            }

            // pageLimit must be positive; pageCount is the ceiling of totalCount / pageLimit.
            final int pageCount = (totalCount + pageLimit - 1) / pageLimit;
            model.put("lists", objs);
            model.put("count", totalCount);
            model.put("page", page);
            model.put("pageCount", pageCount);
        } catch (Exception e){
            // On error the partly built model is returned; "lists" is absent when the failure came
            // before it was put.
            e.printStackTrace();
        }
        return model;
    }
}
