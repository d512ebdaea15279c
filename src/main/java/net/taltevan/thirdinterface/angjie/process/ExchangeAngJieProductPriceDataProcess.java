/*
 * Periodically pulls changed price records from the AngJie ERP for each certified merchant and
 * applies them to existing local products. It follows the same guarded pattern as the product
 * sync: a static isRunning flag, set and cleared under the LOCK_KEY monitor, keeps runs from
 * overlapping. For each merchant, run compares the stored "price" progress id with the ERP's
 * current highest id and fetches a window of at most 50 changes. It writes each converted price
 * against the product found by sku, then saves the ERP's returned id as the new progress point.
 */
package net.taltevan.thirdinterface.angjie.process;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.thirdinterface.angjie.common.AngJieInterfaceUtil;
import net.taltevan.thirdinterface.angjie.common.AngJiePriceUtil;
import net.taltevan.thirdinterface.angjie.common.CreateLog;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExchangeAngJieProductPriceDataProcess {
    /**
     * Marks a price sync in progress. It is separate from the product sync flag, so the two syncs
     * can run at the same time.
     */
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "ExchangeAngJieProductPriceDataProcess";
    private static Log log = LogFactory.getLog(ExchangeAngJieProductPriceDataProcess.class);

    public static void run(String[] args) throws Exception {
        // The check and the set share one lock, so only one caller gets past this block while a
        // run is active.
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            } else {
                isRunning = true;
            }
        }
        // Only the docking setting "2" enables this sync; any other non-blank value releases the
        // flag and returns.
        String third = MerchantSysArgumentUtil.getThirdERPDocking();
        if (StringUtils.isNotBlank(third)) {
            if (!third.equals("2")) {
                synchronized (LOCK_KEY) {
                    isRunning = false;
                }
                return;
            }
            try {
                long rowsCount = 0;
                // Single-merchant mode processes only m_100. Multi-merchant mode collects every id
                // from the col_merchant_all list.
                boolean isAppMulMerchant = MerchantSysArgumentUtil.isAppMulMerchant();
                List<String> ids = new ArrayList<String>();
                if (!isAppMulMerchant) {
                    ids.add("m_100");
                } else {
                    ISortList sortLists = IsoneModulesEngine.merchantService.getList("col_merchant_all");
                    rowsCount = sortLists.getSize();
                    List<SortListObject> list = sortLists.getRange(0, (int) rowsCount);
                    ids = Util.getIds(list);
                }
                List<JSONObject> result = IsoneModulesEngine.merchantService.getCheckoutOrHeadCopies(ids);
                // 定时获取安杰基本信息并落地
                for (int i = 0; i < result.size(); i++) {
                    JSONObject jMerchant = result.get(i);
                    if (jMerchant != null) {
                        String certifyState = jMerchant.optString("certifyState");
                        // Merchants with certifyState "0" or no AngJie account id are skipped.
                        if (certifyState.equals("0")) {
                            continue;
                        }
                        String mId = jMerchant.optString("objId");
                        String acId = AngJieInterfaceUtil.getAcId(mId);
                        if (StringUtils.isBlank(acId)) {
                            continue;
                        }
                        // Price progress is tracked under its own "price" key, so it advances
                        // independently of product progress for the same merchant.
                        String maxInfoTypeId = IsoneModulesEngine.operateAngJieBasicInfoService.setMaxInfoTypeId("price", mId);
                        int maxId = IsoneModulesEngine.operateAngJieBasicInfoService.getMaxInfoId(maxInfoTypeId);

                        int nMaxId = 0;
                        String nMaxIdInfo = IsoneModulesEngine.angJieBasicInfoService.getAngJieLastMaxInfoId("价格", maxId);
                        if (StringUtils.isNotBlank(nMaxIdInfo)) {
                            JSONObject jNMaxIdInfo = new JSONObject(nMaxIdInfo);
                            String success = jNMaxIdInfo.optString("strRet");
                            if (success.equals("true")) {
                                nMaxId = jNMaxIdInfo.optInt("nMaxId");
                                if (maxId != nMaxId) {
                                    // The window size is the gap between the ERP id and the stored
                                    // id, capped at 50. For example, stored 120 and ERP 150 give
                                    // 30, so ids 120 to 150 are requested. A gap of 80 gives 50.
                                    if ((nMaxId - maxId) > 50) {
                                        nMaxId = 50;
                                    } else {
                                        nMaxId = nMaxId - maxId;
                                    }
                                    // Arguments are the start id, the window size and the end id.
                                    JSONObject erpResult = IsoneModulesEngine.operateAngJieBasicInfoService.getAngJieERPBasicsInfo("价格", maxId, nMaxId, maxId + nMaxId);
                                    int lastMaxId = maxId + nMaxId;
                                    if (erpResult != null) {
                                        String success1 = erpResult.optString("strRet");
                                        // A reply whose strRet is not "true" is dropped without
                                        // logging, and the progress id is left unchanged.
                                        if (success1.equals("true")) {
                                            String jsonData = erpResult.optString("jsonData");
                                            if (StringUtils.isNotBlank(jsonData)) {
                                                JSONArray jBasicPriceInfoArray = new JSONArray(jsonData);
                                                if (jBasicPriceInfoArray == null || jBasicPriceInfoArray.length() <= 0) {
                                                    // An empty array skips to the next merchant without
                                                    // saving progress, so the same window is fetched
                                                    // again next run.
                                                    continue;
                                                }
                                                // Unlike the product conversion, this one takes no
                                                // merchant id. The merchant comes from mId in the
                                                // sku lookup below.
                                                JSONArray ecFromatPriceInfoArray = AngJiePriceUtil.changeAngJieERPPriceToEc(jBasicPriceInfoArray);
                                                for (int j = 0; j < ecFromatPriceInfoArray.length(); j++) {
                                                    JSONObject jCurPrice = ecFromatPriceInfoArray.optJSONObject(j);
                                                    // A price is stored only when its skuId maps to an
                                                    // existing product for this merchant. Prices that
                                                    // arrive before their product has been synced are
                                                    // logged and dropped, while the progress id still
                                                    // moves past them.
                                                    String productId = IsoneModulesEngine.pskuService.getProductId(mId, jCurPrice.optString("skuId"));
                                                    if (StringUtils.isNotBlank(productId)) {
                                                        IsoneModulesEngine.operateAngJieBasicInfoService.addOrUpdateAngJieProductPrice(jCurPrice, productId);
                                                    } else {
                                                        CreateLog.saveLog("nullProductPrice", "价格对应的skuId为："
                                                                + jCurPrice.optString("skuId") + "，不存在该商品");
                                                    }
                                                }
                                            }
                                            // 更新商家基本信息获取最大ID
                                            IsoneModulesEngine.operateAngJieBasicInfoService.saveMaxInfoId(maxInfoTypeId, erpResult.optString("nRetMaxId"));
                                        }
                                    }
                                } else {
                                    continue;
                                }
                            } else {
                                // An error reply is logged, and the loop continues with the next
                                // merchant.
                                CreateLog.saveLog("getAngJiePriceInfo", "商家Id为："
                                        + mId + "，获取信息变化最大Id错误，错误原因：" + jNMaxIdInfo.optString("message"));
                            }
                        } else {
                            CreateLog.saveLog("getAngJiePriceInfo", "商家Id为："
                                    + mId + "，nMaxIdInfo为空");
                            // A blank reply ends the loop for all remaining merchants in this run.
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // An exception aborts the remaining merchants and is reported through the logger
                // and CreateLog.
                e.printStackTrace();
                log.error(e);
                CreateLog.saveLog("getAngJiePriceInfo", "系统异常，异常信息为：" + e.getMessage());
            } finally {
                try {
                    // The finally block always clears the flag once the try block has been
                    // entered, so later runs are not blocked.
                    synchronized (LOCK_KEY) {
                        isRunning = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // With no docking setting, the flag is released and nothing is synced.
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }

}
