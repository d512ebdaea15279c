/*
 * Pushes queued product data for ERP-enabled merchants to the ERP, one batch per merchant per run.
 * run pages through a merchant id list twenty at a time and skips a merchant that lacks ERP work,
 * an acId or a push URL. It drops a merchant whose product list is empty; otherwise it assembles
 * SKU data from at most the first 100 product entries and posts it. On a true success reply the
 * matching entries are deleted; on any other parsed reply the SKU codes are logged and the entries
 * stay queued for the next run. isRunning, guarded by LOCK_KEY, keeps one run at a time.
 */
package net.taltevan.isone.modules.interaction.process;

import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.interaction.bean.InteractionLogAction;
import net.taltevan.isone.modules.interaction.bean.InteractionLogType;
import net.taltevan.isone.modules.interaction.bean.InteractionObjectType;
import net.taltevan.isone.modules.interaction.service.InteractionSysArgumentUtils;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 组装sku数据，推送到erp
 */
public class ExchangeProductDataProcess {
    /**
     * Set and cleared under LOCK_KEY by run; a call that finds it set returns without doing any
     * work.
     */
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "ExchangeProductDataProcess";
    private static Log log = LogFactory.getLog(ExchangeProductDataProcess.class);

    public static void run(String args[]) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning)
                return;
            isRunning = true;
        }
        try {
            //商户中间队列
            ISortList isortlistMid = IsoneInteractionEngine.interactionService.getList("exchangeProductDataLog_midList");

            long allMerSize = isortlistMid.getSize();
            if (allMerSize == 0) {
                return;
            }

            int start = 0;
            int limit = 20; //默认每次取20个商户

            if (allMerSize < limit) {    //商户不足时取实际数量
                limit = (int) allMerSize;
            }
            int midListSize = 0;
            // Exits through the empty-page return or an exception; start holds the offset of the
            // next page.
            do {
                List<SortListObject> midList = isortlistMid.getRange(start, limit);
                midListSize = midList.size();
                if (midListSize == 0) {
                    return;
                }
                start += midListSize;
                for (SortListObject midObject : midList) {
                    String mid = midObject.getObjid();

                    //检查该商家是否需要与erp配合
                    boolean isErp = InteractionSysArgumentUtils.getWorkWithERP(mid);
                    // A merchant missing ERP work, an acId or a URL is skipped but kept in the
                    // merchant list for later runs.
                    if (!isErp) {
                        continue;
                    }
                    String acId = InteractionSysArgumentUtils.getERPAcId(mid);
                    if (StringUtils.isBlank(acId)) {
                        continue;
                    }
                    String sysArgumentKey = "erpUrlSkuPost";
                    String url = InteractionSysArgumentUtils.getERPUrl(mid, sysArgumentKey);
                    if (StringUtils.isBlank(url)) {
                        continue;
                    }

                    //当前商户下的商品列表
                    ISortList sortList = IsoneModulesEngine.productService.getList(mid + "exchangeProductDataLog_List");
                    // At most the first 100 entries are sent per run; later entries wait until
                    // earlier ones have been deleted.
                    List<SortListObject> lists = sortList.getRange(0, 100);
                    if (lists == null || lists.size() <= 0) {
                        // Removing the merchant makes start step back one, so the next merchant is
                        // not skipped on the following read.
                        isortlistMid.delete(midObject);
                        start--;
                        continue;
                    }

                    //组装数据
                    try {
                        JSONArray jSkus = IsoneInteractionEngine.interactionService.getProducts(lists, mid);
                        // When no SKUs are assembled, nothing is sent and the entries stay queued.
                        if (jSkus == null || jSkus.length() <= 0) {
                            continue;
                        }
                        //向ERP推送数据
                        String result = InteractionUtils.sendURL(url, jSkus, acId, "jSkus");
                        JSONObject jResult = null;
                        try {
                            jResult = new JSONObject(result);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // A reply that is not JSON leaves the entries queued and writes no log.
                        if (jResult == null) {
                            continue;
                        }
                        //成功，从队列中删除
                        if (jResult.optString("success").equals("true")) {
                            String sId = null;
                            for (int i = 0; i < jSkus.length(); i++) {
                                // The queue holds product ids, so each sent sku code is mapped
                                // back to a product id through pskuService before matching. An
                                // element that is not a JSONObject throws ClassCastException,
                                // which is caught below and stops the deletions for the rest of
                                // the batch.
                                sId = ((JSONObject) jSkus.get(i)).optString("sku");
                                sId = IsoneModulesEngine.pskuService.getProductId(mid, sId);
                                for (SortListObject list : lists) {
                                    if (list.getObjid().equals(sId)) {
                                        sortList.delete(list);
                                    }
                                }
                            }
                        } else {
                            //失败时，记录错误日志
                            int length = jSkus.length();
                            StringBuilder sb = new StringBuilder(length * 10);
                            JSONObject jObj = null;
                            for (int i = 0; i < length; i++) {
                                jObj = jSkus.optJSONObject(i);
                                if (jObj != null) {
                                    sb.append(jObj.optString("sku"));
                                    sb.append(",");
                                }
                            }
                            if (sb.length() > 0) {
                                // Strips the trailing comma, so S1,S2, becomes S1,S2.
                                sb.delete(sb.length() - 1, sb.length());
                            }

                            JSONObject content = IsoneInteractionEngine.interactionService.getInteractionLogContent("0", InteractionObjectType.productType.name(), InteractionLogType.product.name(),
                                    InteractionLogAction.p_data_send.name(), DateUtil.getNowTime(), jResult.toString(), sb.toString(), "0", "系统", "");
                            IsoneInteractionEngine.interactionService.addInteractionLog("interactionLog", IsoneInteractionEngine.interactionService.getSubListName("interactionLog", "yyyyMMdd"),
                                    content.toString());
                        }
                    } catch (Exception e) {
                        // Errors are caught per merchant, so the loop goes on to the next one.
                        e.printStackTrace();
                    }
                }
            } while (midListSize > 0);

        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
            return;
        } finally {
            // Clears the flag on every path after the lock was taken, including the early returns.
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }

    }
}
