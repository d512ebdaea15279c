/*
 * Periodically pulls changed product records from the AngJie ERP for each certified merchant and
 * stores them locally as products. The static isRunning flag, checked and set under the LOCK_KEY
 * monitor, lets only one run proceed at a time. It is cleared on the early returns and in the
 * finally block. For each merchant, run reads the stored change id and asks the ERP for its
 * current highest id. It fetches at most 50 records past the stored id, converts them, and adds or
 * updates each one by ERP sku. It then saves the id the ERP returned, so the next run continues
 * from there.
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
import net.taltevan.thirdinterface.angjie.common.AngJieProductUtil;
import net.taltevan.thirdinterface.angjie.common.CreateLog;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExchangeAngJieProductDataProcess {
    /**
     * Marks a run in progress; run reads and writes it only while holding the LOCK_KEY monitor.
     */
    public static boolean isRunning = false;
    /**
     * This string literal doubles as the monitor object for the isRunning check.
     */
    public static final String LOCK_KEY = "ExchangeAngJieProductDataProcess";
    private static Log log = LogFactory.getLog(ExchangeAngJieProductDataProcess.class);

    public static void run(String[] args) throws Exception {
        // Check-and-set happens in one synchronized block, so a second concurrent caller returns
        // at once instead of syncing in parallel.
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            } else {
                isRunning = true;
            }
        }
        // Syncing goes ahead only when the ERP docking setting is non-blank and equals "2". Any
        // other value clears the flag and returns.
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
                // In single-merchant mode only the fixed id m_100 is processed. Otherwise every id
                // in the col_merchant_all list is read, from index 0 to its full size.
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
                        // Merchants whose certifyState is "0" are skipped. A missing field reads
                        // as "" through optString, so that merchant is still processed.
                        if (certifyState.equals("0")) {
                            continue;
                        }
                        String mId = jMerchant.optString("objId");
                        String acId = AngJieInterfaceUtil.getAcId(mId);
                        // Merchants with no AngJie account id have nothing to sync and are
                        // skipped.
                        if (StringUtils.isBlank(acId)) {
                            continue;
                        }
                        // Progress is kept per merchant under a "product" key; maxId is the last
                        // change id already stored for it.
                        String maxInfoTypeId = IsoneModulesEngine.operateAngJieBasicInfoService.setMaxInfoTypeId("product", mId);
                        int maxId = IsoneModulesEngine.operateAngJieBasicInfoService.getMaxInfoId(maxInfoTypeId);
                        int nMaxId = 0;
                        // Asks the ERP for its current highest change id for product data. The
                        // answer is a JSON string carrying strRet, nMaxId and message.
                        String nMaxIdInfo = IsoneModulesEngine.angJieBasicInfoService.getAngJieLastMaxInfoId("商品", maxId);
                        if (StringUtils.isNotBlank(nMaxIdInfo)) {
                            JSONObject jNMaxIdInfo = new JSONObject(nMaxIdInfo);
                            String success = jNMaxIdInfo.optString("strRet");
                            if (success.equals("true")) {
                                nMaxId = jNMaxIdInfo.optInt("nMaxId");
                                // Equal ids mean no new changes. Otherwise nMaxId is reused as the
                                // batch size, which is the gap capped at 50. For example, stored
                                // 120 and ERP 200 give a gap of 80, capped to 50, so ids 120 to
                                // 170 are requested.
                                if (maxId != nMaxId) {
                                    nMaxId = nMaxId - maxId;
                                    if (nMaxId > 50) {
                                        nMaxId = 50;
                                    }
                                    // Arguments are the start id, the batch size and the end id of
                                    // the requested window.
                                    JSONObject erpResult = IsoneModulesEngine.operateAngJieBasicInfoService.getAngJieERPBasicsInfo("商品", maxId, nMaxId, maxId + nMaxId);
                                    int lastMaxId = maxId + nMaxId;
                                    if (erpResult != null) {
                                        String success1 = erpResult.optString("strRet");
                                        if (success1.equals("true")) {
                                            // On success the stored progress id is moved to the
                                            // ERP's nRetMaxId after the batch is handled, even
                                            // when jsonData is blank.
                                            String jsonData = erpResult.optString("jsonData");
                                            if (StringUtils.isNotBlank(jsonData)) {
                                                JSONArray jBasicProductInfoArray = new JSONArray(jsonData);
                                                // An empty array moves on to the next merchant
                                                // before the progress id is saved, so the same
                                                // window is requested again next run.
                                                if (jBasicProductInfoArray == null || jBasicProductInfoArray.length() <= 0) {
                                                    continue;
                                                }
                                                // The merchant id is passed into the conversion, and
                                                // each converted item is tagged with it before being
                                                // stored.
                                                JSONArray ecFromatProductInfoArray = AngJieProductUtil.changeProductToEcFormat(jBasicProductInfoArray, mId);
                                                for (int j = 0; j < ecFromatProductInfoArray.length(); j++) {
                                                    JSONObject jCurProduct = ecFromatProductInfoArray.optJSONObject(j);
                                                    if (jCurProduct != null) {
                                                        jCurProduct.put("merchantId", mId);
                                                        String erpSkuId = jCurProduct.optString("ERPSkuId");
                                                        if (StringUtils.isNotBlank(erpSkuId)) {
                                                            // The lookup by merchant and ERP sku decides between
                                                            // adding a new product and updating the existing
                                                            // one. Both branches then record the sku under
                                                            // angjie_productList. Items without an ERPSkuId are
                                                            // not stored.
                                                            String productId = IsoneModulesEngine.pskuService.getProductId(mId, erpSkuId);
                                                            if (StringUtils.isBlank(productId)) {
                                                                IsoneModulesEngine.operateAngJieBasicInfoService.addAngJieProduct(jCurProduct);
                                                                IsoneModulesEngine.operateAngJieBasicInfoService.relationInfo(erpSkuId, "angjie_productList");
                                                            } else {
                                                                IsoneModulesEngine.operateAngJieBasicInfoService.updateAngJieProduct(jCurProduct, productId);
                                                                IsoneModulesEngine.operateAngJieBasicInfoService.relationInfo(erpSkuId, "angjie_productList");
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            // 更新商家基本信息获取最大ID
                                            IsoneModulesEngine.operateAngJieBasicInfoService.saveMaxInfoId(maxInfoTypeId, erpResult.optString("nRetMaxId"));
                                        } else {
                                            // A failed fetch is only logged, and the stored
                                            // progress id stays where it was.
                                            CreateLog.saveLog("getAngJieProductInfo", "获取ERP商品信息失败，失败原因：" + erpResult.optString("message"));
                                        }
                                    }
                                } else {
                                    continue;
                                }
                            } else {
                                // An error reply from the ERP is logged, and the loop goes on with
                                // the next merchant.
                                CreateLog.saveLog("getAngJieProductInfo", "商家Id为："
                                        + mId + "，获取信息变化最大Id错误，错误原因：" + jNMaxIdInfo.optString("message"));
                            }
                        } else {
                            CreateLog.saveLog("getAngJieProductInfo", "商家Id为："
                                    + mId + "，nMaxIdInfo为空");
                            // A blank reply stops the whole merchant loop, so the remaining
                            // merchants wait for the next run.
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception ends the run for all remaining merchants. It is printed, logged
                // and saved through CreateLog.
                e.printStackTrace();
                log.error(e);
                CreateLog.saveLog("getAngJieProductInfo", "系统异常，异常信息为：" + e.getMessage());
            } finally {
                try {
                    // Clearing the flag in finally lets the next scheduled run start whether the
                    // loop ended normally or by exception.
                    synchronized (LOCK_KEY) {
                        isRunning = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // A blank docking setting also means no sync; the flag is released before returning.
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }

}
