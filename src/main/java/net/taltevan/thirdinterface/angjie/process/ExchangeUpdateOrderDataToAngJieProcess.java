/*
 * Resends orders queued for modification to the AngJie ERP with the "EditOrderBill" action, and
 * only when the docking setting is "2". run pages through "update_exchangeOrderDataLog_midList",
 * drops merchants with an empty "{mid}_update_exchangeOrderDataLog_list" and passes non-empty
 * queues to sendOrder2ERP. sendOrder2ERP works in batches of subListLimit. It deletes entries only
 * when ERP accepts a batch. On a "false" reply it keeps the batch queued and records the failed
 * oIds in CreateLog and the interaction log. isRunning under LOCK_KEY stops overlapping runs, and
 * the static limits can be reset from args on each run.
 */
package net.taltevan.thirdinterface.angjie.process;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.interaction.bean.InteractionLogAction;
import net.taltevan.isone.modules.interaction.bean.InteractionLogType;
import net.taltevan.isone.modules.interaction.bean.InteractionObjectType;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.thirdinterface.angjie.common.AngJieInterfaceUtil;
import net.taltevan.thirdinterface.angjie.common.CreateLog;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 *  更新订单
 */
public class ExchangeUpdateOrderDataToAngJieProcess {
    /**
     * Cleared by every early return and by the finally block; a run that finds it set returns
     * immediately.
     */
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "ExchangeUpdateOrderDataToAngJieProcess";
    private static Log log = LogFactory.getLog(ExchangeUpdateOrderDataToAngJieProcess.class);

    /**
     * Page size for the merchant id list; args[0] overrides it, and the new value persists across
     * runs because the field is static.
     */
    private static int parentListLimit = 10;
    /**
     * Batch size for each merchant's order queue; it changes only when args has exactly two
     * elements.
     */
    private static int subListLimit = 10;

    /**
     * @throws Exception
     * @Title: run
     * @Description: (执行方法) 第一步从update_exchangeOrderDataLog_midList获取商家列表，
     * 第二步从{mid}_update_exchangeOrderDataLog_list获取单个商家的订单数据，
     * 第三步发送到ERP
     */
    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) return;
            isRunning = true;
        }
        // Blank or non-"2" settings end the run here; these returns sit outside the try, so they
        // reset the flag themselves.
        String third = MerchantSysArgumentUtil.getThirdERPDocking();
        if (StringUtils.isNotBlank(third)) {
            if (! third.equals("2")){
                synchronized (LOCK_KEY) {
                    isRunning = false;
                }
                return;
            }
        } else {
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
            return;
        }
        try {
            setLimitInfo(args);
            // Orders re-queued with "update" by the confirm process, per its log text, are
            // expected to show up here.
            ISortList isortlist = IsoneInteractionEngine.interactionService.getList("update_exchangeOrderDataLog_midList");
            long allMerSize = isortlist.getSize();
            if(allMerSize ==0 ){
                return;
            }
            int start = 0;
            int midListSize = 0;
            do {
                // Reads the page at offset start, with parentListLimit as the limit.
                List<SortListObject> midList = isortlist.getRange(start, parentListLimit);
                midListSize = midList.size();
                if(midListSize == 0){
                    break;
                }
                // Each removal below steps start back by one. For example, a 10-id page with 4
                // removals gives start = 6, so the next read begins after the 6 that remain.
                start += midListSize;
                String mid = null;
                for (SortListObject sortListObject : midList) {
                    mid = sortListObject.getObjid();
                    ISortList sortList = IsoneInteractionEngine.interactionService.getList(mid + "_update_exchangeOrderDataLog_list");
                    // An empty or missing queue removes the merchant id so it is not visited
                    // again.
                    if (sortList == null || sortList.getSize() == 0) {
                        //* 删除计划任务中无用的商家id
                        isortlist.delete(sortListObject);
                        start--;
                    }else{
                        sendOrder2ERP(sortList,mid);
                    }
                }
                //一次未读完数据,继续读取
            } while (midListSize > 0);
        } catch (Exception e) {
            // An exception ends the pass for all remaining merchants, and finally still resets
            // isRunning.
            e.printStackTrace();
            log.error(e);
        } finally {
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
     * Posts one merchant's queue to ERP in batches; entries leave the queue only after a
     * successful reply.
     */
    private static void sendOrder2ERP(ISortList sortList, String mid) {
        try {
            long midExgSize = sortList.getSize();
            int midExgStart = 0;
            // With a blank acId the merchant is skipped and all its queued orders stay for a later
            // run.
            String acId = AngJieInterfaceUtil.getAcId(mid);
            if (StringUtils.isBlank(acId)) {
                System.out.println("商家 " + mid + " 的系统参数acId未设置....");
                return;
            }
            int orderListSize = 0;
            do {
                List<SortListObject> lists = sortList.getRange(midExgStart, subListLimit);
                orderListSize = lists.size();
                if(orderListSize == 0){
                    break;
                }
                // On success, deletions step the offset back. On failure it is not stepped back,
                // so with subListLimit 10 a failed first batch leaves the offset at 10 and the
                // next read skips past it. The failed batch is sent again only on a later run.
                midExgStart += orderListSize;
                // 收集订单信息
                JSONObject jOrderInfos = null;
                try {
                    // If building the JSON fails, jOrderInfos stays null and the batch is skipped
                    // but remains queued.
                    jOrderInfos = IsoneInteractionEngine.interactionService.getOrdersWithAngJieERP(lists,mid);

                } catch (Exception e) {
                    e.printStackTrace();
                    log.error(e);
                }
                try {
                    if (jOrderInfos != null) {
                        // 发送修改订单到ERP
                        String strResponse = IsoneModulesEngine.angJieOrderInfoService.sendOrderInfoToAngjieERP(jOrderInfos.optString("mainOrders"), jOrderInfos.optString("sideOrders"), jOrderInfos.optString("payOrders"), "EditOrderBill");
                        // A reply that cannot be parsed, or that lacks strRet, throws; the catch
                        // below then skips this batch only.
                        JSONObject jsonObject = new JSONObject(strResponse);
                        if (jsonObject.getString("strRet").equals("false")) {
                            // 发送错误记录
                            int length = jOrderInfos.optJSONArray("mainOrders").length();
                            StringBuilder sb = new StringBuilder(length*22);
                            JSONObject jObj =null;
                            for (int i = 0; i < length; i++) {
                                jObj = jOrderInfos.optJSONArray("mainOrders").optJSONObject(i);
                                if(jObj != null){
                                    sb.append(jObj.optString("oId"));
                                    sb.append(",");
                                }
                            }
                            if(sb.length() > 0){
                                sb.delete(sb.length()-1, sb.length());
                            }
                            CreateLog.saveLog("sendOrderToERP","修改订单(失败)：" + jsonObject.toString() + "，相关订单号：" + sb.toString());
                            //保存到内部交互日志中去
                            JSONObject content = IsoneInteractionEngine.interactionService.getInteractionLogContent("0", InteractionObjectType.saleOrderType.name(),
                                    InteractionLogType.order.name(), InteractionLogAction.o_data_send.name(),
                                    DateUtil.getNowTime(), jsonObject.toString(), sb.toString(), "0", "系统", "");
                            // The entry is stored in a sub-list named from "interactionLog" and
                            // the "yyyyMMdd" pattern.
                            IsoneInteractionEngine.interactionService.addInteractionLog("interactionLog",
                                    IsoneInteractionEngine.interactionService.getSubListName("interactionLog", "yyyyMMdd"), content.toString());
                        } else {
                            List<String> orderIdList = new Vector<>();
                            JSONObject jOrder = null;
                            // Success matches queue entries by the "id" field, not the "oId" used
                            // in the failure log.
                            int length = jOrderInfos.optJSONArray("mainOrders").length();
                            for (int i = 0; i < length; i++) {
                                jOrder = jOrderInfos.optJSONArray("mainOrders").optJSONObject(i);
                                if(jOrder != null){
                                    orderIdList.add(jOrder.optString("id"));
                                    CreateLog.saveLog("sendOrderToERP","修改订单：" + jsonObject.toString() + "相关订单号：" + jOrder.optString("id"));
                                }
                            }
                            // Deletes only entries whose objid matches a sent main order id;
                            // entries with no matching main order remain.
                            for(SortListObject list :lists){
                                if(orderIdList.contains(list.getObjid())){
                                    sortList.delete(list);
                                    midExgStart--;
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Errors end only this batch; the loop continues with the next offset.
                    ex.printStackTrace();
                }
            } while (orderListSize>0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * args[0] sets parentListLimit and, only for exactly two args, args[1] sets subListLimit. For
     * example, {"20"} changes only parentListLimit. A non-numeric value throws, which is caught
     * and printed, and any limit already assigned stays.
     */
    private static void setLimitInfo(String[] args) {
        try {
            if (args == null || args.length == 0) return;
            if (args.length >= 1 && StringUtils.isNotBlank(args[0])) {
                parentListLimit = Integer.valueOf(args[0]);
            }
            if (args.length == 2 && StringUtils.isNotBlank(args[1])) {
                subListLimit = Integer.valueOf(args[1]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
