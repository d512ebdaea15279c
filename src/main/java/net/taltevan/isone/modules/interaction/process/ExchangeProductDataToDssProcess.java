/*
 * Drains a product queue and sends each batch of products, in the shape the DSS expects, through
 * SendDataUtil. run checks the head merchant's DSS switch and the queue, then stores in
 * isNewDssSys whether the upgraded DSS format is enabled. It then repeatedly peeks up to 100
 * entries, removes them from the queue, dedupes their ids and hands the ids to getProductsToDSS.
 * That method fetches the products in one call and builds one JSON object per product with brand
 * name, category paths, timestamps, merchant name and member price. isNewDssSys is static state
 * written by run and read by getProductsToDSS, and isRunning under LOCK_KEY keeps one run at a
 * time.
 */
package net.taltevan.isone.modules.interaction.process;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.functions.merchant.MerchantFunction;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.order.process.SendDataUtil;
import net.taltevan.isone.modules.pricepolicy.PricePolicyHelper;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExchangeProductDataToDssProcess {
    /**
     * Guarded by LOCK_KEY: run sets it on entry and clears it in finally.
     */
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "ExchangeProductDataToDssProcess";
    private static Log log = LogFactory.getLog(ExchangeProductDataToDssProcess.class);
    /**
     * A pattern with a literal T and Z, used for timestamps only when isNewDssSys is true.
     */
    public static final String FORMAT_DATETIME = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * Written at the start of each run that gets past the switch and queue checks. A direct call
     * to getProductsToDSS uses whatever value the last run set, which is false before any run.
     */
    public static boolean isNewDssSys = false;

    public static void run(String args[]) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning)
                return;
            isRunning = true;
        }
        IQueueService queueService = IsoneModulesEngine.productService.getDssQueueService();
        try {
            // DSS sending is switched on by a system argument of the head merchant; when it is
            // off, the queue is left untouched.
            boolean isDss = InteractionUtils.getBoolSysArgument("head_merchant", "col_sysargument_interaction", InteractionUtils.IS_DSS);
            if (!isDss) {
                return;
            }
            if (queueService == null || queueService.isQueEmpty()) {
                return;
            }
            isNewDssSys = MerchantSysArgumentUtil.isEnableNewDssSystem(); //判断dss系统是否升级

            // One sender, created with the product type and 100, is reused for every batch in this
            // run.
            SendDataUtil sendDataUtil = new SendDataUtil("product", 100);
            while (!queueService.isQueEmpty()) {
                //商品id集合
                List<String> ids = new ArrayList<String>();
                // Peeked entries are deleted inside the loop, so each pass consumes up to 100
                // entries and the while test eventually sees an empty queue.
                List<SortListObject> ques = queueService.peek(100);
                // The map keeps first occurrences only: peeking p1, p2, p1 gives ids [p1, p2],
                // while all three entries are deleted.
                Map multi = new HashMap<String, Boolean>();
                for (SortListObject que : ques) {
                    String objId = que.getObjid();
                    if (multi.get(objId) == null) {
                        multi.put(objId, true);
                        ids.add(objId);
                    }
                    //删除队列中已取出的数据
                    queueService.deleteQueue(que);
                }

                //组装商品信息
                JSONArray jProductArray = null;
                try {
                    // The entries are already deleted at this point, so a batch whose assembly
                    // throws goes to the error log and is not retried.
                    jProductArray = getProductsToDSS(ids);
                } catch (Exception e) {
                    e.printStackTrace();
                    log.error(e);
                    IsoneInteractionEngine.interactionService.saveExchangeProductToDSSDataErrorLog(e.toString());
                }
                //向DSS发送通知
                if (jProductArray != null && jProductArray.length() > 0) {
                    // An empty result, for example when every product failed to build, sends
                    // nothing.
                    sendDataUtil.post(jProductArray);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }

    //根据商品id组装发送到DSS的商品信息
    public static JSONArray getProductsToDSS(List<String> ids) throws Exception {
        // A null id list gives an empty array. A product that throws while being built is left out
        // and the others continue.
        JSONArray jProductes = new JSONArray();
        if (ids != null) {
            List<JSONObject> productLists = IsoneModulesEngine.productService.getCheckoutOrHeadCopies(ids); //批量获取商品信息
            // The price context is parsed into a map once and reused for every product's
            // member-price lookup.
            String priceContext = "{attrs:{},factories:[{factory:UGF,isGroup:true,entityId:c_101}]}";
            Map priceMap = Util.generateMapByString(priceContext);
            for (JSONObject jProduct : productLists) {
                try {
                    if (jProduct == null) {
                        continue;
                    }
                    JSONObject product = new JSONObject();
                    String productId = jProduct.optString("objId");
                    String brandColumnId = jProduct.optString("brandColumnId");
                    // The brand defaults to 未知. The id c_brand_other takes the free-text
                    // otherBrandName, and any other id takes the name of the looked-up brand, if
                    // one is found.
                    String brandName = "未知";
                    if (StringUtils.isNotBlank(brandColumnId)) {

                        if (brandColumnId.equals("c_brand_other")) {
                            brandName = jProduct.optString("otherBrandName");
                        } else {
                            JSONObject jBrandColumn = IsoneModulesEngine.brandService.getBrand(brandColumnId);
                            if (jBrandColumn != null) {
                                brandName = jBrandColumn.optString("name");
                            }
                        }

                    }

                    // category collects the main column path and then one path per custom column,
                    // each ended by a comma, as in (主)A / B,C / D,, with the trailing comma kept.
                    String columnPaths = "(主)";
                    String oriColumnId = jProduct.optString("columnId");

                    columnPaths += IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(oriColumnId, "c_10000", " / ") + ",";

                    //获取商品的自定义分类
                    ISortList customColumnSortList = IsoneModulesEngine.productService.getMultiColumnList(productId);
                    List<SortListObject> customColumnList = customColumnSortList.getRange(0, -1);
                    for (int j = 0; j < customColumnList.size(); j++) {
                        String customColumnId = customColumnList.get(j).getObjid();
                        JSONObject jColumn = IsoneBaseEngine.columnService.getColumn(customColumnId);
                        if (jColumn != null) {
                            // The root given to the path lookup depends on the column type:
                            // coltype_productcustom uses c_30000, coltype_m_combiProduct uses
                            // col_m_Promotional_004, and any other type uses c_9999. A column that
                            // is not found adds nothing.
                            String columnType = jColumn.optString("columntype");
                            if (columnType.equals("coltype_productcustom")) {
                                columnPaths += IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(customColumnId, "c_30000", " / ") + ",";
                            } else if (columnType.equals("coltype_m_combiProduct")) {
                                columnPaths += IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(customColumnId, "col_m_Promotional_004", " / ") + ",";
                            } else {
                                columnPaths += IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(customColumnId, "c_9999", " / ") + ",";
                            }
                        }
                    }

                    // The old format comes from getLongDate; for the new DSS format the value is
                    // recomputed with FORMAT_DATETIME.
                    String createTime = DateUtil.getLongDate(jProduct.optLong("createTime"));
                    if (isNewDssSys) {
                        createTime = DateUtil.getStringDate(jProduct.optLong("createTime"), FORMAT_DATETIME);
                    }
                    //获取商户信息
                    JSONObject jMerchant = MerchantFunction.getMerchant(jProduct.optString("merchantId"));
                    String merchantName = jMerchant.optString("name_cn");  //商户名称
                    String lastTime = DateUtil.getLongDate(jProduct.optLong("lastModifyTime"));
                    if (isNewDssSys) {
                        lastTime = DateUtil.getStringDate(jProduct.optLong("lastModifyTime"), FORMAT_DATETIME);
                    }
                    String memberPrice = "";

                    //获取会员价
                    List<JSONObject> list = PricePolicyHelper.getPriceValueList(
                            productId, "-1",
                            jProduct.optString("merchantId"), 1,
                            priceMap, "normalPricePolicy");

                    // Only the first price entry is read. An empty list throws and skips the
                    // product, while a null first entry leaves memberPrice empty.
                    JSONObject jProductPrice = list.get(0);
                    if (jProductPrice != null) {
                        memberPrice = jProductPrice.optString("unitPrice");
                    }

                    //组装商品信息
                    product.put("id", jProduct.optString("objId"));
                    product.put("product-id", jProduct.optString("objId"));
                    product.put("product-vid", jProduct.optString("_v"));
                    product.put("tokenized_product-name", jProduct.optString("name"));
                    product.put("productName", jProduct.optString("name"));
                    product.put("brand", brandName);
                    product.put("category", columnPaths);
                    // The new DSS format uses the hyphenated time keys create-time and
                    // lastModify-time; the old one uses createTime and lastModifyTime.
                    if (isNewDssSys) {
                        product.put("create-time", createTime);
                    } else {
                        product.put("createTime", createTime);
                    }
                    product.put("lastModifier", jProduct.optString("lastModifier"));
                    product.put("lastModifyUserId", jProduct.optString("lastModifyUserId"));
                    product.put("merchantId", jProduct.optString("merchantId"));
                    product.put("merchantName", merchantName);
                    if (isNewDssSys) {
                        product.put("lastModify-time", lastTime);
                    } else {
                        product.put("lastModifyTime", lastTime);
                    }
                    product.put("memberPrice", memberPrice);

                    jProductes.put(product);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return jProductes;
    }
}
