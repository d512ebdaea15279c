/*
 * Reads ordered recommendation lists from the commend service, keyed by merchant, target object
 * and object type, and turns their entries into display records. Most methods read a range of
 * sort-list entries and load the commend records for them. They then either return those records
 * or look up the recommended objects by objId through the product, merchant, info, diy, group-on
 * or panic-buy service. Products take commend overrides such as title, reason and image, and those
 * failing the publish check are dropped. The list methods catch exceptions, print the stack trace
 * and return what was collected so far. Small helpers render star-rating HTML and test numeric
 * strings.
 */
package net.taltevan.isone.functions.commend;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.info.InfoUtil;
import net.taltevan.isone.modules.product.ProductUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommendFunctions {

    /**
     * 获取商品推荐id数组
     *
     * @param columnId
     * @param mid      商家id
     * @param num      获取商品数量
     * @return
     * @throws Exception
     */
    public static List<String> getCommendNumList(String columnId, String mid, int num) throws Exception {
        List<String> strList = new Vector<String>();

        return strList;
    }

    /**
     * Returns the commend records for the entries from getRange(0, number) of the list for this
     * merchant, object and type. An exception is printed and leaves an empty list.
     */
    public static List<JSONObject> getCommendList(String merchantId, String objId, String objType, int number) throws Exception {
        List<JSONObject> result = new ArrayList<JSONObject>();
        try {
            ISortList iSortList = IsoneModulesEngine.commendService.getList(merchantId, objId, objType);
            List<SortListObject> sList = iSortList.getRange(0, number);
            List<JSONObject> commends = IsoneModulesEngine.commendService.getListData(sList, false);

            // Null records from the data lookup are skipped, so the result can hold fewer entries
            // than were read.
            for (JSONObject jCommend : commends) {
                if (jCommend == null) {
                    continue;
                }
                result.add(jCommend);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same as getCommendList, but start is passed as the range offset so callers can page through
     * the list.
     */
    public static List<JSONObject> getCommendLists(String merchantId, String objId, String objType, int start, int number) throws Exception {
        List<JSONObject> result = new ArrayList<JSONObject>();
        try {
            ISortList iSortList = IsoneModulesEngine.commendService.getList(merchantId, objId, objType);
            List<SortListObject> sList = iSortList.getRange(start, number);
            List<JSONObject> commends = IsoneModulesEngine.commendService.getListData(sList, false);

            for (JSONObject jCommend : commends) {
                if (jCommend == null) {
                    continue;
                }
                result.add(jCommend);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Fills the result with head_merchant recommendations first and tops it up from the merchant's
     * own list. A blank merchantId falls back to getCommendList. For example, number 10 with 4
     * head entries reads 6 more from the merchant list, so the head entries come first and the
     * merchant entries follow.
     */
    public static List<JSONObject> getIncludeHeadMerchantCommendList(String merchantId, String objId, String objType, int number) throws Exception {
        if (StringUtils.isBlank(merchantId)) {
            return getCommendList(merchantId, objId, objType, number);
        }
        List<JSONObject> result = new ArrayList<JSONObject>();
        try {
            // The head list is read with the same objId and objType as the merchant list; only the
            // merchant key differs.
            ISortList headISortList = IsoneModulesEngine.commendService.getList("head_merchant", objId, objType);
            List<SortListObject> headList = headISortList.getRange(0, number);
            int headSize = headList.size();
            // With number -1 the value goes to getRange unchanged for both lists, so no shortfall
            // is computed and the two ranges are simply joined.
            if (number == -1) {
                ISortList iSortList = IsoneModulesEngine.commendService.getList(merchantId, objId, objType);
                List<SortListObject> sList = iSortList.getRange(0, number);
                headList.addAll(sList);
            } else {
                // When the head list already holds number entries or more, the merchant list is
                // not read at all.
                if (headSize < number) {
                    ISortList iSortList = IsoneModulesEngine.commendService.getList(merchantId, objId, objType);
                    List<SortListObject> sList = iSortList.getRange(0, number - headSize);
                    headList.addAll(sList);
                }
            }

            // A single data lookup covers both sources, which keeps head entries ahead of merchant
            // entries in the result.
            List<JSONObject> commends = IsoneModulesEngine.commendService.getListData(headList, false);

            for (JSONObject jCommend : commends) {
                if (jCommend == null) {
                    continue;
                }
                result.add(jCommend);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the recommended objects themselves rather than the commend records, chosen by
     * objType. When number is positive, the result is cut to number after filtering.
     */
    public static List<JSONObject> getCommendObjectList(String merchantId, String objId, String objType, int number) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();

        try {
            ISortList iSortList = IsoneModulesEngine.commendService.getList(merchantId, objId, objType);
            long size = iSortList.getSize();
            List<SortListObject> sList;
            // When number lies between 0 and the list size, a window of 300 entries is read.
            // Otherwise getRange gets -1; this includes a negative number or one above the size.
            if (number <= size && number >= 0) {
                sList = iSortList.getRange(0, 300);
            } else {
                sList = iSortList.getRange(0, -1);
            }

            List<JSONObject> commends = IsoneModulesEngine.commendService.getListData(sList, false);
            List<String> objIds = new Vector<String>();
            // objIds keeps the order of the commend list, and that order decides the order of the
            // returned objects.
            for (JSONObject jCommend : commends) {
                if (jCommend == null) continue;
                String oid = jCommend.getString("objId");
                objIds.add(oid);
            }

            // The CommendTypes_product content is parsed as JSON with a value array of objects
            // holding a key. objType counts as a product relation type when any key ends with it.
            String types = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("CommendTypes_product");
            JSONObject jType = new JSONObject(types);
            JSONArray typeArray = jType.optJSONArray("value");
            boolean isRelationCommend = false;
            for (int j = 0; j < typeArray.length(); j++) {
                JSONObject type = typeArray.optJSONObject(j);
                if (type.optString("key").endsWith(objType)) {
                    isRelationCommend = true;
                }
            }
            // The product branch is tested first, so a relation type that also contains the letter
            // i is still read as products.
            if (objType.equals("p") || isRelationCommend) {
                // Each loaded product is paired with the commend at the same index. Non-blank
                // commend values replace the product's fields: title goes into name, while reason,
                // reasonDateTime, image and description go into fields of the same name.
                List<JSONObject> tempResult = IsoneModulesEngine.productService.getListDataByIds(objIds, true);
                for (int i = 0; i < tempResult.size(); i++) {
                    JSONObject jProduct = tempResult.get(i);
                    if (jProduct != null) {
                        JSONObject jCommend = commends.get(i);
                        String title = jCommend.optString("title");
                        if (StringUtils.isNotBlank(title)) {
                            jProduct.put("name", title);
                        }
                        String reason = jCommend.optString("reason");
                        if (StringUtils.isNotBlank(reason)) {
                            jProduct.put("reason", reason);
                        }
                        String reasonDateTime = jCommend.optString("reasonDateTime");
                        if (StringUtils.isNotBlank(reasonDateTime)) {
                            jProduct.put("reasonDateTime", reasonDateTime);
                        }
                        String image = jCommend.optString("image");
                        if (StringUtils.isNotBlank(image)) {
                            jProduct.put("image", image);
                        }
                        String description = jCommend.optString("description");
                        if (StringUtils.isNotBlank(description)) {
                            jProduct.put("description", description);
                        }
                        String id = jProduct.optString("objId");
                        String certifyType = "-1";
                        // The publish check runs with the fixed certifyType "-1"; products that
                        // fail it are left out.
                        boolean isCanPublish = ProductUtil.isCanPublish(id, jProduct, certifyType);
                        if (isCanPublish) {
                            result.add(jProduct);
                        }
                    }
                }
            } else if (objType.equals("m")) {
                // The merchant, diy, group-on and panic-buy types return the service results
                // directly, without commend overrides or publish checks.
                result = IsoneModulesEngine.merchantService.getListDataByIds(objIds, false);
            } else if (objType.equals("i") || objType.indexOf("i") != -1) {
                List<JSONObject> tempResult = IsoneModulesEngine.infoService.getListDataByIds(objIds, false);

                for (int i = 0; i < tempResult.size(); i++) {
                    JSONObject jInfo = tempResult.get(i);
                    if (jInfo != null) {
                        JSONObject jCommend = commends.get(i);
                        String title = jCommend.optString("title");
                        if (StringUtils.isNotBlank(title)) {
                            jInfo.put("title", title);
                        }
                        String id = jInfo.optString("objId");
                        String certifyType = "-1";
                        boolean isCanPublish = InfoUtil.isCanPublish(id, jInfo, certifyType);
                        if (isCanPublish) {
                            result.add(jInfo);
                        }
                    }
                }

            } else if (objType.equals("d")) {
                result = IsoneModulesEngine.diyService.getListDataByIds(objIds, false);
            } else if (objType.equals("g")) {
                result = IsoneModulesEngine.groupOnService.getListDataByIds(objIds, false);
            } else if (objType.equals("b")) {
                result = IsoneModulesEngine.panicBuyService.getListDataByIds(objIds, false);
            }
            // An objType matching no branch leaves the result empty. Trimming comes after
            // filtering, and number 0 or below keeps every object found.
            if (result.size() > number && number > 0) {
                result = result.subList(0, number);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Maps a commend list the caller already holds to its objects by objId. Only p applies the
     * publish check; m, i, d and g return the service results as they are. Any other type, or an
     * exception, yields a new empty list.
     */
    public static List<JSONObject> getObjectListByCommendList(List<JSONObject> commendList, String objType) throws Exception {
        try {
            List<String> objIds = new ArrayList<String>();

            for (JSONObject jCommend : commendList) {
                objIds.add(jCommend.optString("objId"));
            }

            if (objType.equals("p")) {
                List<JSONObject> result = new Vector<JSONObject>();
                List<JSONObject> tempResult = IsoneModulesEngine.productService.getListDataByIds(objIds, false);
                for (JSONObject jProduct : tempResult) {
                    String id = jProduct.optString("objId");
                    String certifyType = "-1";
                    boolean isCanPublish = ProductUtil.isCanPublish(id, jProduct, certifyType);
                    if (isCanPublish) {
                        result.add(jProduct);
                    }
                }
                return result;
            } else if (objType.equals("m")) {
                return IsoneModulesEngine.merchantService.getListDataByIds(objIds, false);
            } else if (objType.equals("i")) {
                return IsoneModulesEngine.infoService.getListDataByIds(objIds, false);
            } else if (objType.equals("d")) {
                return IsoneModulesEngine.diyService.getListDataByIds(objIds, false);
            } else if (objType.equals("g")) {
                return IsoneModulesEngine.groupOnService.getListDataByIds(objIds, false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Gathers, for each given product, its related recommendations of relatedType and interleaves
     * them without repeating an object id. It then loads and filters the products the same way the
     * product branch of getCommendObjectList does, and trims the result to number.
     */
    public static List<JSONObject> getRelatedProductCommendObjectBatch(String merchantId, List<String> productIds, String relatedType, int number) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        try {
            List<List<JSONObject>> relatedCommends = new Vector<List<JSONObject>>();
            for (String productId : productIds) {
                ISortList iSortList = IsoneModulesEngine.commendService.getList(merchantId, productId, relatedType);
                List<SortListObject> sList = iSortList.getRange(0, number);
                // Products with no related entries add no list, so they take no slot in the
                // interleaving.
                if (sList.size() > 0) {
                    List<JSONObject> commends = IsoneModulesEngine.commendService.getListData(sList, false);
                    relatedCommends.add(commends);
                }
            }
            ConcurrentHashMapExt sortResult = sortRelatedProductIds(relatedCommends, number);
            List<String> productIdsResult = (List<String>) sortResult.get("productIds");
            List<JSONObject> commendsResult = (List<JSONObject>) sortResult.get("commends");
            // Returns the empty result early when no ids were collected, which skips the product
            // lookup.
            if (productIdsResult.size() == 0) {
                return result;
            }
            // sortRelatedProductIds builds commendsResult in step with productIdsResult, so each
            // product takes its overrides from the commend at its own index.
            List<JSONObject> tempResult = IsoneModulesEngine.productService.getListDataByIds(productIdsResult, true);

            for (int i = 0; i < tempResult.size(); i++) {
                JSONObject jProduct = tempResult.get(i);
                if (jProduct != null) {
                    JSONObject jCommend = commendsResult.get(i);
                    String title = jCommend.optString("title");
                    if (StringUtils.isNotBlank(title)) {
                        jProduct.put("name", title);
                    }
                    String reason = jCommend.optString("reason");
                    if (StringUtils.isNotBlank(reason)) {
                        jProduct.put("reason", reason);
                    }
                    String image = jCommend.optString("image");
                    if (StringUtils.isNotBlank(image)) {
                        jProduct.put("image", image);
                    }
                    String description = jCommend.optString("description");
                    if (StringUtils.isNotBlank(description)) {
                        jProduct.put("description", description);
                    }
                    String id = jProduct.optString("objId");
                    String certifyType = "-1";
                    boolean isCanPublish = ProductUtil.isCanPublish(id, jProduct, certifyType);
                    if (isCanPublish) {
                        result.add(jProduct);
                    }
                }
            }
            if (result.size() > number && number > 0) {
                result = result.subList(0, number);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Interleaves the lists round-robin by rank: rank 0 of every list, then rank 1, and so on up
     * to number ranks. It keeps the first commend seen for each objId. For example, lists [A,B]
     * and [C,A] with number 2: rank 0 adds A and C, and rank 1 adds B and skips the repeated A,
     * giving A, C, B. Both lists are returned in the map under productIds and commends.
     */
    private static ConcurrentHashMapExt sortRelatedProductIds(List<List<JSONObject>> relatedCommends, int number) throws Exception {
        ConcurrentHashMapExt hashMapExt = new ConcurrentHashMapExt();
        List<String> productIds = new Vector<String>();
        List<JSONObject> commends = new Vector<JSONObject>();
        for (int n = 0; n < number; n++) {
            for (int i = 0; i < relatedCommends.size(); i++) {
                List<JSONObject> jCommends = relatedCommends.get(i);
                if (jCommends.size() > n) {
                    JSONObject jCommend = jCommends.get(n);
                    if (jCommend != null) {
                        String productId = jCommend.getString("objId");
                        // An id is added only once, together with its commend, so the two lists
                        // always have the same length.
                        if (!productIds.contains(productId)) {
                            productIds.add(productId);
                            commends.add(jCommend);
                        }
                    }
                }
            }
        }
        hashMapExt.put("productIds", productIds);
        hashMapExt.put("commends", commends);
        return hashMapExt;
    }


    /**
     * Reads the product recommendations for objId within columnId. When that list is empty, it
     * falls back to the nearest column on the path of objId that has entries.
     */
    public static List<JSONObject> getCategoryProductCommendList(
            String merchantId, String columnId, String objId, int number) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();

        try {
            ISortList iSortList = null;
            // This getList form takes merchant, column, object and the fixed type p.
            iSortList = IsoneModulesEngine.commendService.getList(merchantId, columnId, objId, "p");
            long size = iSortList.getSize();
            if (size < 1) {
                // The column path is read with c_10000 as the second argument and walked from its
                // last entry back to its first, skipping objId itself. The first list with entries
                // replaces iSortList and its size. If none has entries, iSortList stays the last
                // list read and size stays below 1.
                List<JSONObject> columnParents = IsoneBaseEngine.columnService.getColumnPath(objId, "c_10000");
                int columnSize = columnParents.size();
                for (int i = columnSize - 1; i >= 0; i--) {
                    JSONObject jColumn = columnParents.get(i);
                    String colId = jColumn.optString("id");
                    if (!objId.equals(colId)) {
                        iSortList = IsoneModulesEngine.commendService.getList(merchantId, columnId, colId, "p");
                        if (iSortList.getSize() > 0) {
                            size = iSortList.getSize();
                            break;
                        }
                    }
                }
            }
            List<SortListObject> sList;
            // When number exceeds the size, getRange gets -1; otherwise a 300-entry window is
            // read, and this also applies to a number of 0 or below.
            if (number > size) {
                sList = iSortList.getRange(0, -1);
            } else {
                sList = iSortList.getRange(0, 300);
            }
            List<JSONObject> commends = IsoneModulesEngine.commendService.getListData(sList, false);
            List<String> objIds = new Vector<String>();
            for (JSONObject jCommend : commends) {
                if (jCommend == null) continue;
                String oid = jCommend.getString("objId");
                objIds.add(oid);
            }

            // Uses the same decoration and publish filter as getCommendObjectList, except that
            // reasonDateTime is not copied.
            List<JSONObject> tempResult = IsoneModulesEngine.productService.getListDataByIds(objIds, true);
            for (int i = 0; i < tempResult.size(); i++) {
                JSONObject jProduct = tempResult.get(i);
                if (jProduct != null) {
                    JSONObject jCommend = commends.get(i);
                    String title = jCommend.optString("title");
                    if (StringUtils.isNotBlank(title)) {
                        jProduct.put("name", title);
                    }
                    String reason = jCommend.optString("reason");
                    if (StringUtils.isNotBlank(reason)) {
                        jProduct.put("reason", reason);
                    }
                    String image = jCommend.optString("image");
                    if (StringUtils.isNotBlank(image)) {
                        jProduct.put("image", image);
                    }
                    String description = jCommend.optString("description");
                    if (StringUtils.isNotBlank(description)) {
                        jProduct.put("description", description);
                    }
                    String id = jProduct.optString("objId");
                    String certifyType = "-1";
                    boolean isCanPublish = ProductUtil.isCanPublish(id, jProduct, certifyType);
                    if (isCanPublish) {
                        result.add(jProduct);
                    }
                }
            }

            if (result.size() > number && number > 0) {
                result = result.subList(0, number);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Deletes from iSortList each entry in sList whose object id equals objId. An exception stops
     * the loop and is only printed.
     */
    private static void removeCommendObject(ISortList iSortList, List<SortListObject> sList, String objId) {
        try {
            for (SortListObject sobj : sList) {
                String id = sobj.getObjid();
                if (id.equals(objId)) {
                    iSortList.delete(sobj);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads the brand recommendation list for the column and merchant from the brand service and
     * returns the non-null records of getRange(0, num).
     */
    public static List<JSONObject> getBrandCommendList(String columnId, String merchantId, int num) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        try {
            ISortList iSortList = null;
            iSortList = IsoneModulesEngine.brandService.getBrandList(columnId, merchantId);
            List<SortListObject> sList = iSortList.getRange(0, num);

            List<JSONObject> commends = IsoneModulesEngine.brandService.getListData(sList, false);

            for (JSONObject jCommend : commends) {
                if (jCommend == null) {
                    continue;
                }
                result.add(jCommend);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }





    /**
     * 获取星级评分html
     */
    public static String getStarImg(float score, String starOn, String starHalf, String starOff) {
        // Builds img tags on a five-star scale: full stars for the integer part, one half star for
        // any fraction, and off stars for the rest. For example, 3.5 gives 3 on, 1 half and 1 off,
        // and 4.0 gives 4 on and 1 off. The int cast truncates, so 3.9 still shows 3 on plus a
        // half star.
        int zScore = (int) score;
        StringBuffer img = new StringBuffer();
        for (int i = 0; i < zScore; i++) {
            img.append("<img src='" + starOn + "'></img>");
        }

        int yScore = 0;
        if (score != zScore) {
            img.append("<img src='" + starHalf + "'></img>");
            yScore = 5 - zScore - 1;
        } else {
            yScore = 5 - zScore;
        }
        // The guard stops off stars for scores of 5 or more; for example, 5.5 gives 5 on, 1 half
        // and no off stars.
        if (yScore > 0) {
            for (int i = 0; i < yScore; i++) {
                img.append("<img src='" + starOff + "'></img>");
            }
        }

        return img.toString();
    }


    /**
     * Returns null for a blank id; otherwise it returns the product record exactly as the product
     * service gives it.
     */
    public static JSONObject getCommend4Product(String productId) throws Exception {
        if (StringUtils.isBlank(productId)) {
            return null;
        }
        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);

        return jProduct;
    }

    /**
     * 判断是否数字
     *
     * @param value
     * @return
     * @throws Exception
     */
    public static String isIntNum(String value) throws Exception {
        // Maps Util.isIntNumb to the string "1" for true and "0" for false.
        boolean isnum = Util.isIntNumb(value);
        String result = "0";
        if (isnum) {
            result = "1";
        } else {
            result = "0";
        }
        return result;
    }


    //带分页的方法
    public static List<JSONObject> getCommendObjectListByPage(String merchantId, String objId, String objType, int offset, int number) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();

        try {
            ISortList iSortList = IsoneModulesEngine.commendService.getList(merchantId, objId, objType);
            iSortList.getSize();
            List<SortListObject> sList = iSortList.getRange(offset, number);

            List<JSONObject> commends = IsoneModulesEngine.commendService.getListData(sList, false);
            List<String> objIds = new Vector<String>();
            for (JSONObject jCommend : commends) {
                if (jCommend == null) continue;
                String oid = jCommend.getString("objId");
                objIds.add(oid);
            }

            String types = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("CommendTypes_product");
            JSONObject jType = new JSONObject(types);
            JSONArray typeArray = jType.optJSONArray("value");
            boolean isRelationCommend = false;
            for (int j = 0; j < typeArray.length(); j++) {
                JSONObject type = typeArray.optJSONObject(j);
                if (type.optString("key").endsWith(objType)) {
                    isRelationCommend = true;
                }
            }
            if (objType.equals("p") || isRelationCommend) {
                List<JSONObject> tempResult = IsoneModulesEngine.productService.getListDataByIds(objIds, true);
                for (int i = 0; i < tempResult.size(); i++) {
                    JSONObject jProduct = tempResult.get(i);
                    if (jProduct != null) {
                        JSONObject jCommend = commends.get(i);
                        String title = jCommend.optString("title");
                        if (StringUtils.isNotBlank(title)) {
                            jProduct.put("name", title);
                        }
                        String reason = jCommend.optString("reason");
                        if (StringUtils.isNotBlank(reason)) {
                            jProduct.put("reason", reason);
                        }
                        String reasonDateTime = jCommend.optString("reasonDateTime");
                        if (StringUtils.isNotBlank(reasonDateTime)) {
                            jProduct.put("reasonDateTime", reasonDateTime);
                        }
                        String image = jCommend.optString("image");
                        if (StringUtils.isNotBlank(image)) {
                            jProduct.put("image", image);
                        }
                        String description = jCommend.optString("description");
                        if (StringUtils.isNotBlank(description)) {
                            jProduct.put("description", description);
                        }
                        String id = jProduct.optString("objId");
                        String certifyType = "-1";
                        boolean isCanPublish = ProductUtil.isCanPublish(id, jProduct, certifyType);
                        if (isCanPublish) {
                            result.add(jProduct);
                        }
                    }
                }
            } else if (objType.equals("m")) {
                result = IsoneModulesEngine.merchantService.getListDataByIds(objIds, false);
            } else if (objType.equals("i") || objType.indexOf("i") != -1) {
                List<JSONObject> tempResult = IsoneModulesEngine.infoService.getListDataByIds(objIds, false);

                for (int i = 0; i < tempResult.size(); i++) {
                    JSONObject jInfo = tempResult.get(i);
                    if (jInfo != null) {
                        JSONObject jCommend = commends.get(i);
                        String title = jCommend.optString("title");
                        if (StringUtils.isNotBlank(title)) {
                            jInfo.put("title", title);
                        }
                        String id = jInfo.optString("objId");
                        String certifyType = "-1";
                        boolean isCanPublish = InfoUtil.isCanPublish(id, jInfo, certifyType);
                        if (isCanPublish) {
                            result.add(jInfo);
                        }
                    }
                }

            } else if (objType.equals("d")) {
                result = IsoneModulesEngine.diyService.getListDataByIds(objIds, false);
            } else if (objType.equals("g")) {
                result = IsoneModulesEngine.groupOnService.getListDataByIds(objIds, false);
            } else if (objType.equals("b")) {
                result = IsoneModulesEngine.panicBuyService.getListDataByIds(objIds, false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


}
