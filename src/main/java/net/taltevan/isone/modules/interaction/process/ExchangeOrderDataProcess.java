/*
 * Pushes queued order data to each merchant's ERP in pages, then removes the sent entries from the
 * queues. run pages through a list of merchant ids and skips merchants that are not set to work
 * with the ERP. It drops merchants whose own order list is missing or empty and hands the rest to
 * doPostOrder2ERP. That method pages through the merchant's order list, posts each page's
 * assembled orders, logs a failed reply and deletes the sent entries. It then asks
 * doCheckAndHoldOffOrder to hold off the orders that need it. The isRunning flag, guarded by
 * LOCK_KEY, keeps one run at a time, and setLimitInfo may overwrite the page sizes held in static
 * fields.
 */
package net.taltevan.isone.modules.interaction.process;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.interaction.bean.InteractionLogAction;
import net.taltevan.isone.modules.interaction.bean.InteractionLogType;
import net.taltevan.isone.modules.interaction.bean.InteractionObjectType;
import net.taltevan.isone.modules.interaction.service.InteractionSysArgumentUtils;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;
import net.taltevan.isone.modules.order.OrderSignUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送订单数据到ERP
 */
public class ExchangeOrderDataProcess {
    /**
     * Set under LOCK_KEY at the start of run and cleared in its finally block; a caller that finds
     * it true returns at once without touching the queues.
     */
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "ExchangeOrderDataProcess";
    private static Log log = LogFactory.getLog(ExchangeOrderDataProcess.class);
    /**
     * Page sizes for the merchant list and for each merchant's order list; setLimitInfo can change
     * them from run's arguments, and the new values stay in place for later runs.
     */
    private static int parentListLimit = 10;
    private static int subListLimit = 10;

    public static void run(String args[]) throws Exception {
        // A second caller returns here before entering the try, so it never reaches the finally
        // block and cannot clear the flag owned by the running call.
        synchronized (LOCK_KEY) {
            if (isRunning)
                return;
            isRunning = true;
        }
        try {

            ISortList isortlist = IsoneInteractionEngine.interactionService.getList("exchangeOrderDataLog_midList");
            long allMerSize = isortlist.getSize();

            if (allMerSize == 0) {
                return;
            }

            // Called only after the empty check, so when the merchant list is empty the page sizes
            // keep their previous values.
            setLimitInfo(args);

            // The page size is capped by the list size, which is read once at the start; for
            // example, 4 merchants with parentListLimit 10 give pages of 4.
            int limit = parentListLimit;
            int start = 0;
            if (allMerSize < limit) {
                limit = (int) allMerSize;
            }
            int midListSize = 0;
            // The loop ends through the return on an empty page or through an exception; the while
            // test is reached only after a non-empty page.
            do {
                List<SortListObject> midList = isortlist.getRange(start, limit);
                midListSize = midList.size();
                if (midListSize == 0) {
                    return;
                }
                // start moves past the page just read, and each deletion below steps it back by
                // one so that the entry after a deleted merchant is not passed over on the next
                // read.
                start += midListSize;
                //商户id
                String mid = null;
                for (SortListObject sortListObject : midList) {
                    mid = sortListObject.getObjid();

                    //检查该商家是否需要与erp配合
                    boolean isErp = InteractionSysArgumentUtils.getWorkWithERP(mid);
                    // Merchants without ERP work are skipped but stay in the merchant list, so
                    // every run looks at them again.
                    if (!isErp) {
                        continue;
                    }

                    //当前商户下的订单列表
                    ISortList sortList = IsoneInteractionEngine.interactionService.getList(mid + "_exchangeOrderDataLog_list");
                    // A merchant whose order list is missing or empty is removed from the merchant
                    // list here.
                    if (sortList == null || sortList.getSize() == 0) {
                        isortlist.delete(sortListObject);
                        start--;
                        continue;
                    }

                    // A merchant with pending orders stays in the merchant list; a later run
                    // removes it once its order list has been emptied.
                    doPostOrder2ERP(sortList, mid);
                }

            } while (midListSize > 0);

        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
            return;
        } finally {
            // Clears the flag whether the pages finished, returned early or failed, so the next
            // run can start.
            try {
                synchronized (LOCK_KEY) {
                    isRunning = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Entries are removed only after an ERP reply that parses as JSON and has a success field. A
     * blank URL or acId returns before anything is read and leaves the whole list for a later run.
     */
    private static void doPostOrder2ERP(ISortList sortList, String mid) {
        try {
            long midExgSize = sortList.getSize();
            int midExgLimit = subListLimit;
            int midExgStart = 0;
            if (midExgSize < midExgLimit) {
                midExgLimit = (int) midExgSize;
            }

            String sysArgumentKey = "erpUrlOrderInfos";
            String url = InteractionSysArgumentUtils.getERPUrl(mid, sysArgumentKey);
            if (StringUtils.isBlank(url))
                return;
            String acId = InteractionSysArgumentUtils.getERPAcId(mid);
            if (StringUtils.isBlank(acId)) {
                System.out.println("商家 " + mid + " 的系统参数acId未设置....");
                return;
            }

            int orderListSize = 0;
            do {

                List<SortListObject> lists = sortList.getRange(midExgStart, midExgLimit);
                orderListSize = lists.size();
                if (orderListSize == 0) {
                    return;
                }
                midExgStart += orderListSize;

                //组装数据
                JSONArray jOrders = null;
                try {
                    jOrders = IsoneInteractionEngine.interactionService.getOrders(lists, mid);
                } catch (Exception e) {
                    e.printStackTrace();
                    log.error(e);
                }
                // When assembly fails or yields nothing, the page is skipped. Its entries stay in
                // the list, but they are not retried in this run because midExgStart has already
                // moved past them.
                if (jOrders == null || jOrders.length() == 0)
                    continue;

                //与erp交互
                try {

                    // The reply must be a JSON object; if it does not parse, jResult stays null
                    // and the page is left untouched.
                    String result = InteractionUtils.sendURL(url, jOrders, acId, "jOrders");

                    JSONObject jResult = null;
                    try {
                        jResult = new JSONObject(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (jResult != null) {
                        // getString throws when success is missing, and the surrounding catch
                        // absorbs it, so such a page is neither logged nor deleted.
                        if (jResult.getString("success").equals("false")) {
                            //记录错误日志
                            int length = jOrders.length();
                            StringBuilder sb = new StringBuilder(length * 22);
                            JSONObject jObj = null;
                            for (int i = 0; i < length; i++) {
                                jObj = jOrders.optJSONObject(i);
                                if (jObj != null) {
                                    sb.append(jObj.optString("aliasCode"));
                                    sb.append(",");
                                }
                            }
                            if (sb.length() > 0) {
                                // Drops the trailing separator, turning A1,B2, into A1,B2.
                                sb.delete(sb.length() - 1, sb.length());
                            }


                            JSONObject content = IsoneInteractionEngine.interactionService.getInteractionLogContent("0", InteractionObjectType.saleOrderType.name(), InteractionLogType.order.name(),
                                    InteractionLogAction.o_data_send.name(), DateUtil.getNowTime(), jResult.toString(), sb.toString(), "0", "系统", "");
                            // The log goes to a sub-list named from the interactionLog key and a
                            // yyyyMMdd pattern, giving one log list per day.
                            IsoneInteractionEngine.interactionService.addInteractionLog("interactionLog", IsoneInteractionEngine.interactionService.getSubListName("interactionLog", "yyyyMMdd"),
                                    content.toString());
                        }

                        //从该商户的订单列表中删除已发送的订单id
                        List<String> orderIdList = new Vector<String>();
                        // Deletion follows both a success reply and a success value of false, so
                        // orders the ERP rejected are logged above and then dropped from the queue
                        // rather than resent.
                        JSONObject jOrder = null;
                        int length = jOrders.length();
                        for (int i = 0; i < length; i++) {
                            jOrder = jOrders.optJSONObject(i);
                            if (jOrder != null) {
                                orderIdList.add(jOrder.optString("id"));
                            }
                        }
                        // Only queue entries whose id came back in the assembled orders are
                        // deleted; entries that getOrders left out stay queued. midExgStart steps
                        // back once per deletion to match the shortened list.
                        for (SortListObject list : lists) {
                            if (orderIdList.contains(list.getObjid())) {
                                sortList.delete(list);
                                midExgStart--;
                            }
                        }
                        //对需要挂起的订单自动挂起
                        doCheckAndHoldOffOrder(orderIdList);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } while (orderListSize > 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * args[0] sets the merchant page size and args[1] the order page size, while blank or missing
     * values keep the current ones. A non-numeric value throws NumberFormatException, which is
     * caught here after any earlier value has already been applied.
     */
    private static void setLimitInfo(String args[]) {
        try {
            if (args == null || args.length == 0) {
                return;
            }
            if (args.length >= 1 && StringUtils.isNotBlank(args[0])) {
                parentListLimit = Integer.valueOf(args[0]);
            }
            if (args.length >= 2 && StringUtils.isNotBlank(args[1])) {
                subListLimit = Integer.valueOf(args[1]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /* 根据订单信息进行自动挂起处理 */
    private static void doCheckAndHoldOffOrder(List<String> orderIdList) throws Exception {
        // Loads the orders for the sent ids. For each order that OrderSignUtil marks as needing
        // hold-off, it asks the ERP first and holds the order locally only when the reply's
        // success is true.
        try {
            //根据订单id获取订单列表
            List<JSONObject> orderObjList = IsoneOrderEngine.orderService.getOrders(orderIdList);
            JSONArray jOrderPostInfo = null;
            JSONObject jHandOffResult = null;
            boolean handOffOrder = Boolean.FALSE;
            for (JSONObject jOrder : orderObjList) {
                // Failures are caught per order, so one bad order or a null reply does not stop
                // the rest.
                try {
                    //如果订单需要挂起
                    if (jOrder != null && OrderSignUtil.isOrderNeedHoldOff(jOrder)) {
                        //向erp发送挂起请求，得到返回值
                        JSONObject jAliasCodeInfo = new JSONObject();
                        jAliasCodeInfo.put("aliasCode", OrderUtil.getOrderAliasCode(jOrder));
                        jAliasCodeInfo.put("rebuildType", "1");
                        // Each request carries a one-element array with the order's alias code and
                        // rebuildType 1, sent for the order's seller.
                        jOrderPostInfo = new JSONArray();
                        jOrderPostInfo.put(jAliasCodeInfo);
                        jHandOffResult = IsoneInteractionEngine.interactionService.handOffOrder(jOrderPostInfo, OrderUtil.getSellerId(jOrder));
                        handOffOrder = jHandOffResult.optBoolean("success");
                        //根据返回值标识决定是否进行挂起
                        if (handOffOrder) {
                            OrderSignUtil.holdOffOrder(jOrder);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
