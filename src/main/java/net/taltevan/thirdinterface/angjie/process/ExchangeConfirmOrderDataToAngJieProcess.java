/*
 * Pushes queued, newly confirmed orders to the AngJie ERP one merchant at a time, and only when
 * the third-party docking setting is "2". run pages through the merchant id list
 * "confirm_exchangeOrderDataLog_midList" and loads each merchant's own order queue. It removes
 * merchants whose queue is empty and passes non-empty queues to sendOrder2ERP. sendOrder2ERP pages
 * through that queue, builds order JSON, sends it with the "AddOrderBill" action and deletes the
 * queue entries that match the batch's main orders. On a "false" reply those orders are also
 * re-queued under "update". The static isRunning flag, guarded by LOCK_KEY, keeps concurrent run
 * calls from overlapping.
 */
package net.taltevan.thirdinterface.angjie.process;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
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
 * 首次创建订单
 */
public class ExchangeConfirmOrderDataToAngJieProcess {
    /**
     * Set on entry and cleared on every exit path; a caller that finds it true returns at once
     * without doing any work.
     */
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "ExchangeConfirmOrderDataToAngJieProcess";
    private static Log log = LogFactory.getLog(ExchangeConfirmOrderDataToAngJieProcess.class);

    /**
     * Page size for the merchant id list, overridable by args[0]; because it is static, an
     * override stays in force for later runs.
     */
    private static int parentListLimit = 10;
    private static int subListLimit = 10;
    /**
     * Holds the docking setting read at the start of each run; any blank or non-"2" value ends the
     * run.
     */
    public static String third = "0";


    /**
     * @throws Exception
     * @Title: run
     * @Description: (执行方法) 第一步从confirm_exchangeOrderDataLog_midList获取商家列表，
     * 第二步从{mid}_confirm_exchangeOrderDataLog_list获取单个商家的订单数据，
     * 第三步发送到ERP
     */
    public static void run(String[] args) throws Exception {
        // Check-and-set happens under one lock, so two threads cannot both see false and start
        // together.
        synchronized (LOCK_KEY) {
            if (isRunning) return;
            isRunning = true;
        }
        // These early returns lie outside the try/finally, so each one must clear isRunning itself
        // or the process would stay blocked.
        third = MerchantSysArgumentUtil.getThirdERPDocking();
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
            // Must run before paging so the limits from args apply to this pass.
            setLimitInfo(args);
            ISortList isortlist = IsoneInteractionEngine.interactionService.getList("confirm_exchangeOrderDataLog_midList");
            long allMerSize = isortlist.getSize();
            // Returning here still passes through finally, which resets isRunning.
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
                // Advances past this page; each deletion below steps start back by one. For
                // example, a page of 10 at offset 0 with 3 merchants removed gives start = 10 - 3
                // = 7, directly after the 7 that remain.
                start += midListSize;
                String mid = null;
                for (SortListObject sortListObject : midList) {
                    mid = sortListObject.getObjid();
                    ISortList sortList = IsoneInteractionEngine.interactionService.getList(mid + "_confirm_exchangeOrderDataLog_list");
                    // A missing or empty queue means the merchant has nothing pending, so its id
                    // is dropped from the merchant list.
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
            // Any exception ends the pass for all remaining merchants; finally still clears the
            // flag.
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
     * Sends one merchant's queue in batches of subListLimit. Entries are removed only when their
     * id matches a main order in the built JSON. Failures are printed and the loop moves on to the
     * next batch.
     */
    private static void sendOrder2ERP(ISortList sortList, String mid) {
        try {
            long midExgSize = sortList.getSize();
            int midExgStart = 0;
            // With no acId the whole merchant is skipped and its queue is left intact for a later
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
                // Works like start in run: each deleted entry steps the offset back. If all 10 of
                // a 10-entry batch are deleted, the offset returns to 0, so the next read starts
                // at the head again.
                midExgStart += orderListSize;
                // 收集订单信息
                JSONObject jOrderInfos = null;
                try {
                    // If the fetch fails, jOrderInfos stays null and the batch is skipped but
                    // stays queued; the loop continues because the offset has already advanced.
                    jOrderInfos = IsoneInteractionEngine.interactionService.getOrdersWithAngJieERP(lists,mid);

                } catch (Exception e) {
                    e.printStackTrace();
                    log.error(e);
                }
                try {
                    if (jOrderInfos != null) {
                        // 发送订单到ERP
                        String strResponse = IsoneModulesEngine.angJieOrderInfoService.sendOrderInfoToAngjieERP(jOrderInfos.optString("mainOrders"), jOrderInfos.optString("sideOrders"), jOrderInfos.optString("payOrders"), "AddOrderBill");
                        // A reply that does not parse, or has no strRet, throws and is caught
                        // below; the batch then stays queued.
                        JSONObject jsonObject = new JSONObject(strResponse);
                        List<String> orderIdList = new Vector<>();
                        // On failure the ids still go into orderIdList, so they are removed from
                        // this queue as well. addRecordOrder re-queues each one with "update", as
                        // the log text says, for the update process.
                        if (jsonObject.getString("strRet").equals("false")) {
                            JSONObject jOrder = null;
                            // If mainOrders is absent, this throws and is caught below, and the
                            // batch stays queued.
                            int  length = jOrderInfos.optJSONArray("mainOrders").length();
                            for(int i =0 ; i< length ; i++){
                                jOrder = jOrderInfos.optJSONArray("mainOrders").optJSONObject( i );
                                if(jOrder != null){
                                    orderIdList.add(jOrder.optString("id"));
                                    CreateLog.saveLog("sendOrderToERP", "增加订单到erp失败" + strResponse + "，交给修改订单进程处理，订单号为：" + jOrder.optString("id"));
                                    // 重新进入更新队列
                                    IsoneInteractionEngine.interactionService.addRecordOrder(jOrder.optString("id"), "update");
                                }
                            }
                        } else {
                            CreateLog.saveLog("sendOrderToERP", jsonObject.toString());
                            JSONObject jOrder = null;
                            int  length = jOrderInfos.optJSONArray("mainOrders").length();
                            for(int i =0 ; i< length ; i++){
                                jOrder = jOrderInfos.optJSONArray("mainOrders").optJSONObject( i );
                                if(jOrder != null){
                                    orderIdList.add(jOrder.optString("id"));
                                    CreateLog.saveLog("sendOrderToERP", "已确认订单：" + jsonObject.toString() + "，相关订单号：" + jOrder.optString("id"));
                                }
                            }
                        }
                        // Only entries whose objid equals a main order id are deleted; any others
                        // remain and are read again.
                        for(SortListObject list :lists){
                            if(orderIdList.contains(list.getObjid())){
                                sortList.delete(list);
                                midExgStart--;
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Errors stop only the current batch; the do-while continues with the next
                    // offset.
                    ex.printStackTrace();
                }
            } while (orderListSize>0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * args[0] sets parentListLimit, and args[1] sets subListLimit only when exactly two args are
     * given. For {"20","5","x"} only parentListLimit changes. A non-numeric value throws
     * NumberFormatException, which is caught, and the limits already set are kept.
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
