/*
 * Prunes the special-price product list of products whose special prices have all lapsed. run
 * walks every entry, loading the product and its price record. getSpecialPrice returns the price
 * entries still in effect, and a product with none is removed from the list and queued for
 * reindexing. Entries for missing products, or for products without a priceId, are removed without
 * reindexing. The isRunning flag under the LOCK_KEY monitor keeps runs from overlapping.
 */
package net.taltevan.isone.modules.product.process;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 特价到期的商品移出特价商品队列
 */
public class ProductSpecialPriceProcess {
    public static boolean isRunning = false;

    public static final String LOCK_KEY = "ProductSpecialPriceProcess";

    private static Log log = LogFactory.getLog(ProductSpecialPriceProcess.class);

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            } else {
                isRunning = true;
            }
        }
        try {
            ISortList iSortList = IsoneModulesEngine.specialPriceProductService.getList();
            if (iSortList == null) {
                return;
            }
            String objId = "";
            List<SortListObject> lists = iSortList.getRange(0, -1);
            for (SortListObject sortObject : lists) {
                objId = sortObject.getObjid();
                JSONObject jProduct = IsoneModulesEngine.productService.getProduct(objId);
                if (jProduct == null) {
                    iSortList.delete(sortObject);
                    continue;
                }
                String priceId = jProduct.optString("priceId");
                if (StringUtils.isNotBlank(priceId)) {
                    JSONObject jPrice = IsoneModulesEngine.priceService.getPrice(priceId);
                    List<JSONObject> list = getSpecialPrice(jPrice);
                    // Only an empty result triggers removal. A product with at least one current
                    // special price keeps its place and is not queued for reindexing.
                    if (!(list != null && list.size() != 0)) {
                        iSortList.delete(sortObject);
                        IsoneModulesEngine.productService.addIndexingQue(objId);
                    }
                } else {
                    iSortList.delete(sortObject);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }


    /**
     * Walks values, a map whose members are maps of arrays of price entries. It collects each
     * entry marked isSpecialPrice "Y" whose endDateTime is 0 or later than now. Example: an
     * endDateTime of 0 is kept as having no end, while an end earlier than the current millisecond
     * is skipped. The returned list is never null.
     */
    private static List<JSONObject> getSpecialPrice(JSONObject jPrice) {
        List<JSONObject> list = new Vector<JSONObject>();
        try {
            if (jPrice != null) {
                JSONObject values = jPrice.optJSONObject("values");
                if (values != null) {
                    Map valuesMap = values.getObjectMap();
                    for (Iterator valuesIt = valuesMap.entrySet().iterator(); valuesIt.hasNext(); ) {
                        Map.Entry valuesEntry = (Map.Entry) valuesIt.next();
                        JSONObject prices = (JSONObject) valuesEntry.getValue();
                        Map pricesMap = prices.getObjectMap();
                        for (Iterator pricesIt = pricesMap.entrySet().iterator(); pricesIt.hasNext(); ) {
                            Map.Entry pricesEntry = (Map.Entry) pricesIt.next();
                            JSONArray priceValues = (JSONArray) pricesEntry.getValue();
                            for (int i = 0; i < priceValues.length(); i++) {
                                JSONObject entityPrice = priceValues.optJSONObject(i);
                                if (entityPrice != null && "Y".equals(entityPrice.optString("isSpecialPrice"))) {
                                    long currTime = System.currentTimeMillis();
                                    long endTime = entityPrice.optLong("endDateTime");
                                    if (endTime == 0 || currTime < endTime) {
                                        list.add(entityPrice);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception stops the walk, and the entries gathered so far are returned. A failure
            // before the first match therefore reads to run as no special price.
            e.printStackTrace();
        }

        return list;
    }

}
