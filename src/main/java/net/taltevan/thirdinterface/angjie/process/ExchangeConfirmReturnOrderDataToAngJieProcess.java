/*
 * Sends queued, confirmed return orders to the AngJie ERP per merchant, and only when the docking
 * setting is "2". run reads merchant ids from "exchangeReturnProductOrderDataLog_midList" and
 * takes each merchant's whole return queue in one read, with no batches. It builds return JSON and
 * sends it with sendRetOrderInfoToAngjieERP. On success the matching entries are deleted. On a
 * "false" reply the entries stay queued, and the failed return ids are written both to CreateLog
 * and to the internal interaction log. Merchants with an empty queue are removed from the id list.
 * isRunning under LOCK_KEY keeps runs from overlapping.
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
import org.json.JSONArray;
import org.json.JSONObject;

public class ExchangeConfirmReturnOrderDataToAngJieProcess {
    /**
     * Cleared on every exit path, including the early docking-setting returns, which sit outside
     * the try/finally.
     */
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "ExchangeConfirmReturnOrderDataToAngJieProcess";
    private static Log log = LogFactory.getLog(ExchangeConfirmReturnOrderDataToAngJieProcess.class);

    /**
     * @throws Exception
     * @Title: run
     * @Description: (执行方法) 第一步从exchangeReturnProductOrderDataLog_midList获取mid列表，
     * 第二步从{mid}exchangeReturnProductOrderDataLog_List获取单个商家的退单数据，
     * 第三步发送到ERP
     */
    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) return;
            isRunning = true;
        }
        // Unlike the order processes, the setting is held in a local variable and args is not
        // read.
        String third = MerchantSysArgumentUtil.getThirdERPDocking();
        if (StringUtils.isNotBlank(third)) {
            if (!third.equals("2")) {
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
            ISortList isortlistMid = IsoneInteractionEngine.interactionService.getList("exchangeReturnProductOrderDataLog_midList");
            long allMerSize = isortlistMid.getSize();
            if (allMerSize == 0) {
                return;
            }

            int midsize;
            int start = 0;
            do {
                // The page size is the list size read once at the start. Ids added later fall into
                // a following page, because the loop runs until a page comes back empty.
                List<SortListObject> midList = isortlistMid.getRange(start, (int) allMerSize);
                midsize = midList.size();
                if (midsize == 0) {
                    break;
                }
                start += midsize;
                for (SortListObject midObject : midList) {
                    String mid = midObject.getObjid();
                    // This queue comes from productService, and its name has no separator between
                    // mid and the suffix.
                    ISortList sortList = IsoneModulesEngine.productService.getList(mid + "exchangeReturnProductOrderDataLog_List");
                    // The whole queue is read with range (0, -1) in one call, so there is no
                    // per-merchant offset to adjust after deletes.
                    List<SortListObject> lists = sortList.getRange(0, -1);
                    if (lists != null && lists.size() > 0) {
                        JSONObject jReturns = IsoneInteractionEngine.interactionService.getReturnOrdersWithAngJieERP(lists,mid);
                        // With no return data the merchant is skipped, and both its entries and
                        // its id stay queued.
                        if(jReturns == null || jReturns.length() <=0){
                            continue;
                        }
                        // acId is checked only after the JSON is built; a blank value skips the
                        // merchant and leaves its queue untouched.
                        String acId = AngJieInterfaceUtil.getAcId(mid);
                        if (StringUtils.isBlank(acId)) {
                            System.out.println(" 商家 " + mid + " 的系统参数acId未设置....  ");
                            continue;
                        }
                        String strResponse = IsoneModulesEngine.angJieOrderInfoService.sendRetOrderInfoToAngjieERP(jReturns.optString("mainReturnOrders"), jReturns.optString("sideReturnOrders"), jReturns.optString("payReturnOrders"));
                        System.out.println("已确认退单对接到昂捷ERP" + strResponse);
                        JSONObject jResult = new JSONObject(strResponse);
                        // The failure branch deletes nothing, so the same returns are sent again
                        // on the next run.
                        if (jResult.getString("strRet").equals("false")) {
                            // 失败记录
                            JSONArray mainReturnOrders = jReturns.optJSONArray("mainReturnOrders");
                            if (mainReturnOrders != null) {
                                int length = mainReturnOrders.length();
                                // The 22 characters per id only sizes the initial buffer; longer
                                // ids still fit.
                                StringBuilder sb = new StringBuilder(length * 22);
                                JSONObject jObj = null;
                                for (int i = 0; i < length; i++) {
                                    jObj = mainReturnOrders.optJSONObject(i);
                                    if (jObj != null) {
                                        // Failure records use the "rId" field, while the success
                                        // branch below matches on "id".
                                        sb.append(jObj.optString("rId"));
                                        sb.append(",");
                                    }
                                }
                                if (sb.length() > 0) {
                                    // Drops the trailing comma, for example "a,b," becomes "a,b".
                                    sb.delete(sb.length() - 1, sb.length());
                                }
                                CreateLog.saveLog("sendReturnOrderToERP", strResponse + "错误退单号：" + sb.toString());
                                //保存到内部交互日志中去
                                JSONObject content = IsoneInteractionEngine.interactionService.getInteractionLogContent("0", InteractionObjectType.returnDocType.name(),
                                        InteractionLogType.returnDoc.name(), InteractionLogAction.r_data_send.name(),
                                        DateUtil.getNowTime(), jResult.toString(), sb.toString(), "0", "系统", "");
                                // The entry goes to a sub-list named from "interactionLog" and the
                                // "yyyyMMdd" pattern.
                                IsoneInteractionEngine.interactionService.addInteractionLog("interactionLog",
                                        IsoneInteractionEngine.interactionService.getSubListName("interactionLog", "yyyyMMdd"), content.toString());
                            }
                        } else {
                            // 删除列表
                            List<String> rorderIdList = new Vector<>();
                            JSONObject jReturn = null;
                            // If mainReturnOrders is missing, this throws, the outer catch ends
                            // the whole pass, and the entries stay queued.
                            int length = jReturns.optJSONArray("mainReturnOrders").length();
                            for (int i = 0; i < length; i++) {
                                jReturn = jReturns.optJSONArray("mainReturnOrders").optJSONObject(i);
                                if (jReturn != null) {
                                    CreateLog.saveLog("sendReturnOrderToERP", strResponse.toString() + "相关订单号：" + jReturn.optString("id"));
                                    rorderIdList.add(jReturn.optString("id"));
                                }
                            }
                            for (SortListObject list : lists) {
                                if (rorderIdList.contains(list.getObjid())) {
                                    // Removes only entries whose objid matches a returned id;
                                    // unmatched entries remain for the next run.
                                    sortList.delete(list);
                                }
                            }
                        }
                    }else{
                        //* 删除计划任务中的商家id
                        isortlistMid.delete(midObject);
                        // Deleting shifts later ids down one place, so start steps back to avoid
                        // skipping one. For example, a 5-id page with 2 deletions leaves start at
                        // 3.
                        start--;
                    }
                }
            } while (midsize > 0);
        } catch (Exception e) {
            // An exception here abandons the remaining merchants for this pass; finally clears
            // isRunning.
            e.printStackTrace();
            log.error(e);
        } finally {
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }
}
