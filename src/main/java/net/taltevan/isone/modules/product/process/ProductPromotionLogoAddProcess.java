/*
 * Drains the promotion-logo work list in batches, applying each entry to one product. Each entry
 * pairs a product id (objid) with a parameter id (key). The parameter record says whether to
 * delete logos named by a comma-separated key list or to add an array of promotion icons. run
 * keeps peeking up to 300 entries until the list size reads zero, and it relies on deleteQue
 * removing each entry so the list shrinks. The isRunning flag, set and cleared under the LOCK_KEY
 * monitor, lets only one run proceed at a time.
 */
package net.taltevan.isone.modules.product.process;

import java.util.HashMap;
import java.util.List;

import net.taltevan.isone.modules.product.ProductPromotionLogoUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 处理商品促销图标的添加与删除队列
 */
public class ProductPromotionLogoAddProcess {

    public static boolean isRunning = false;

    public static final String LOCK_KEY = "ProductPromotionLogoAddProcess";

    private static Log log = LogFactory.getLog(ProductPromotionLogoAddProcess.class);

    public static void run(String[] args) throws Exception {
        // A second call that finds isRunning set returns at once. The flag is reset in the finally
        // block, so a run that fails does not block later ones.
        synchronized (LOCK_KEY) {
            if (isRunning) {
                return;
            } else {
                isRunning = true;
            }
        }
        try {
            HashMap<String, JSONObject> paramCache = new HashMap<String, JSONObject>();
            while (!isQueEmpty()) {
                List<SortListObject> ques = peek(300);
                for (SortListObject sobj : ques) {
                    String productId = sobj.getObjid();
                    String tempParamId = sobj.getKey();

                    JSONObject jParam = paramCache.get(tempParamId);
                    if (jParam == null) {
                        jParam = ProductPromotionLogoUtil.getPromotionLogoTempParam(tempParamId);
                    }
                    // An entry whose parameter record cannot be found is removed without being
                    // applied to its product.
                    if (jParam == null) {
                        deleteQue(sobj);
                        continue;
                    }

                    String optType = jParam.optString("type");
                    if ("delete".equals(optType)) {//删除
                        String keys = jParam.optString("keys");
                        if (StringUtils.isBlank(keys)) {
                            deleteQue(sobj);
                            continue;
                        }

                        // Example: keys "a,b" splits into the two logo keys a and b.
                        String[] logoKeys = keys.split(",");
                        ProductPromotionLogoUtil.deletePromotionLogo(productId, logoKeys);
                    } else {//添加
                        JSONArray jLogos = jParam.optJSONArray("promotionsIcons");
                        if (jLogos == null || jLogos.length() == 0) {
                            deleteQue(sobj);
                            continue;
                        }

                        ProductPromotionLogoUtil.addPromotionLogo(productId, jLogos);
                    }

                    // Every entry read leaves the queue, or the loop above would never end; one
                    // with nothing to apply is dropped.
                    deleteQue(sobj);
                }
            }
        } catch (Exception e) {
            // Any exception ends the whole drain. Entries not yet deleted stay in the list for the
            // next run.
            e.printStackTrace();
            log.error(e);
        } finally {
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }


    private static boolean isQueEmpty() throws Exception {
        ISortList slist = ProductPromotionLogoUtil.getPromotionLogoProcessList();
        return slist.getSize() == 0;
    }

    private static List<SortListObject> peek(int n) throws Exception {
        ISortList list = ProductPromotionLogoUtil.getPromotionLogoProcessList();
        int size = (int) list.getSize();
        // Clamps the batch to the list size. Example: with 120 entries and n 300, the range 0 to
        // 120 is read.
        if (n > size) {
            n = size;
        }
        return list.getRange(0, n);
    }

    private static void deleteQue(SortListObject sobj) throws Exception {
        ISortList list = ProductPromotionLogoUtil.getPromotionLogoProcessList();
        list.delete(sobj);
    }
}
