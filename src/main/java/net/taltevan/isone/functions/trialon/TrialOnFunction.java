/*
 * Turns stored time-limited purchase records into JSON for pages: single-record lookups, paged
 * lists from recommendation columns, today, unstarted and expired lists, and per-SKU purchase
 * checks. Most list methods follow one path: pick an ISortList from commendService or
 * trialOnService, or ids from the full-text search. They then load records with getListData or
 * getListDataByIds, drop records that fail TrialOnUtil publish, delete or state checks, and enrich
 * the rest with a product logo, times and a sellable count. They then sort with BuyTimeComparator
 * or PosComparator and either return the list or wrap it in a ConcurrentHashMapExt under lists,
 * count, page and pageCount. Records are changed in place. getFirstMovementByMerchant feeds
 * getFirstMovements and the today lists, and getTrialOnSkuIds feeds checkIsMatchSkuId and
 * checkCanBuyTrialOn, which the getNormalTrialOns methods use. Most methods catch exceptions,
 * print them and return what was built so far.
 */
package net.taltevan.isone.functions.trialon;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.functions.organization.OrganizationFunction;
import net.taltevan.isone.functions.sysargument.SysArgumentFunction;
import net.taltevan.isone.functions.user.MemberFunction;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.trialon.TrialOnSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.dss.MemberListService;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.product.ProductUtil;
import net.taltevan.isone.modules.trialon.TrialOnUtil;
import net.taltevan.isone.modules.user.MemberGradeUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields, so its static methods share no state of their own. Each call reads the module
 * engines directly, and no call depends on an earlier one.
 */
public class TrialOnFunction {

    /**
     * 获得一个详细的限时购品的信息
     *
     * @param trialOnId 限时购的ID
     * @return 返回一个JSON对象，如果出现错误，将返回null
     */
    public static JSONObject getTrialOn(String trialOnId) throws Exception {

        // An empty id returns null before any service call. Null, not an empty object, is the
        // single failure signal for every check in this method.
        if (StringUtils.isEmpty(trialOnId)) {
            return null;
        }
        // The record comes back from trialOnService, and the remaining steps add keys to this same
        // object rather than building a copy.
        JSONObject jTrialOn = IsoneModulesEngine.trialOnService.getTrialOn(trialOnId);

        if (jTrialOn == null) {
            return null;
        }

        // Only a record that passes the publish check and then the delete check is returned.
        // Either failure gives the same null as a missing record.
        boolean isPublish = TrialOnUtil.isPublished(jTrialOn);
        if (!isPublish) {
            return null;
        }

        boolean isDelete = TrialOnUtil.isDelete(jTrialOn);
        if (isDelete) {
            return null;
        }

        // The product's content and its DynaAttrs object are copied onto the record as
        // productContent and dynaAttrs (lowercase d). A record with a non-blank productId whose
        // product cannot be loaded yields null, while a blank productId skips the merge entirely.
        String productId = jTrialOn.optString("productId");
        if (StringUtils.isNotBlank(productId)) {
            JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
            if (jProduct == null) {
                return null;
            }
            String productContent = jProduct.optString("content");
            JSONObject dynaAttrs = jProduct.optJSONObject("DynaAttrs");
            jTrialOn.put("dynaAttrs", dynaAttrs);
            jTrialOn.put("productContent", productContent);
        }

        // 获得剩余数量
        TrialOnUtil.getSellableCount(jTrialOn, trialOnId);
        // 获得结束时间
        TrialOnUtil.setTrialOnEndTime(jTrialOn);
        // 转为时分秒
        long hhmmss = TrialOnUtil.getTrialOnEndTimeByHHmmss(jTrialOn);
        // The value comes from TrialOnUtil after setTrialOnEndTime has already run on the record,
        // and is stored as a number under hhmmss.
        jTrialOn.put("hhmmss", hhmmss);

        return jTrialOn;
    }

    /**
     * Runs the same existence, publish, delete and product checks as getTrialOn. Instead of the
     * end time and remaining count, it turns minimumNumber and count into integers and lets
     * TrialOnUtil.getTrialState act on the record.
     */
    public static JSONObject getDetailTrialOn(String trialOnId) throws Exception {

        if (StringUtils.isEmpty(trialOnId)) {
            return null;
        }
        JSONObject jTrialOn = IsoneModulesEngine.trialOnService.getTrialOn(trialOnId);

        if (jTrialOn == null) {
            return null;
        }

        boolean isPublish = TrialOnUtil.isPublished(jTrialOn);
        if (!isPublish) {
            return null;
        }

        boolean isDelete = TrialOnUtil.isDelete(jTrialOn);
        if (isDelete) {
            return null;
        }

        String productId = jTrialOn.optString("productId");
        if (StringUtils.isNotBlank(productId)) {
            JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
            if (jProduct == null) {
                return null;
            }
            String productContent = jProduct.optString("content");
            JSONObject dynaAttrs = jProduct.optJSONObject("DynaAttrs");
            jTrialOn.put("dynaAttrs", dynaAttrs);
            jTrialOn.put("productContent", productContent);
        }
        String minimumNumber = jTrialOn.optString("minimumNumber");
        String count = jTrialOn.optString("count");

        // Each value falls back to 0 when it is missing or not an integer. For example "5" becomes
        // 5, while "" or "5.0" becomes 0 because Integer.parseInt accepts neither.
        int min = 0;
        int c = 0;
        try {
            min = Integer.parseInt(minimumNumber);
        } catch (NumberFormatException e) {
            min = 0;
        }
        try {
            c = Integer.parseInt(count);
        } catch (NumberFormatException e) {
            c = 0;
        }

        // The string values are replaced by ints, so later readers see numbers under minimumNumber
        // and count.
        jTrialOn.put("minimumNumber", min);
        jTrialOn.put("count", c);

        // Called for its effect on the record. Elsewhere in this class the same call is followed
        // by reading the state key.
        TrialOnUtil.getTrialState(jTrialOn);

        return jTrialOn;
    }

    /**
     * 获得一个详细的限时购品的信息（未经过审核功能）
     *
     * @param trialOnId 限时购的ID
     * @return 返回一个JSON对象，如果出现错误，将返回null
     */
    public static JSONObject getNotVerifiedTrialOn(String trialOnId) throws Exception {

        // Skips the publish, delete and product checks, so unpublished or deleted records are
        // returned exactly as the service gives them. Only an empty id or a missing record gives
        // null.
        if (StringUtils.isEmpty(trialOnId)) {
            return null;
        }
        JSONObject jTrialOn = IsoneModulesEngine.trialOnService.getTrialOn(trialOnId);

        if (jTrialOn == null) {
            return null;
        }

        return jTrialOn;
    }

    /**
     * 通过推荐栏目获得限时购列表
     *
     * @param nowOrExpired 标记位
     * @param cmdColumnId 栏目ID（不能为空）
     * @param size 大小
     * @param defaultPath 默认的图片
     * @param page 当前页
     * @param number 每页条数
     * @return ConcurrentHashMapExt
     * @throws Exception
     */
    public static ConcurrentHashMapExt getTrialOnList(String nowOrExpired, final String cmdColumnId, final String size, final String defaultPath, int page, int number) throws Exception {

        // Puts happen only at the end of the try, so an exception anywhere in it returns this
        // model with no keys.
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();

        try {
            // Reads the recommendation list for column cmdColumnId under the owner id
            // head_merchant with list type t.
            ISortList isortList = IsoneModulesEngine.commendService.getList("head_merchant", cmdColumnId, "t");

            int count = (int) isortList.getSize();

            // page is 1-based, and last is turned into a length for getRange. For example, count
            // 23, page 3 and number 10 gives start 20; since 30 > 23, last becomes 23 and then 3,
            // so items 20 to 22 are read. Page 2 gives start 10 and length 10.
            int start = (page - 1) * number;
            long last;

            if (start + number > count) {
                last = count;
            } else {
                last = (start + number);
            }

            last = last - start;

            List<SortListObject> list = null;

            // For column c_9948 paging is ignored and the whole list is read from index 0. Every
            // other column reads one page.
            if (cmdColumnId.equals("c_9948")) {
                list = isortList.getRange(0, count);
            } else {
                list = isortList.getRange(start, (int) last);
            }

            // Recommendation entries are mapped to their objId, which is the time-limited purchase
            // id. Null entries are skipped, but an entry without objId makes getString throw and
            // leaves the model empty.
            List<JSONObject> commends = IsoneModulesEngine.commendService.getListData(list, false);
            List<String> objIds = new Vector();
            for (JSONObject jCommend : commends) {
                if (jCommend == null) {
                    continue;
                }
                String oid = jCommend.getString("objId");
                objIds.add(oid);
            }

            List<JSONObject> listData = IsoneModulesEngine.trialOnService.getListDataByIds(objIds, false);

            List<JSONObject> result = new Vector();
            for (JSONObject jTrialOn : listData) {

                String trialonId = jTrialOn.optString("id");
                // An empty or null flag defaults to now. It is written onto every record before
                // the publish check runs.
                if (nowOrExpired == null || nowOrExpired.equals("")) {
                    nowOrExpired = "now";
                }
                jTrialOn.put("nowOrExpired", nowOrExpired);
                // Each dropped record lowers count by one. The lowering only covers records on the
                // current page, so for a 23-item column where 2 of the 10 shown fail, count
                // becomes 21.
                boolean isCanPublish = TrialOnUtil.isCanPublish(jTrialOn);
                if (!isCanPublish) {
                    count--;
                    continue;
                }

                // 获得结束时间
                long entTime = TrialOnUtil.getTrialOnEndTime(jTrialOn);
                // 转为时分秒
                long hhmmss = TrialOnUtil.getTrialOnEndTimeByHHmmss(jTrialOn);
                String productId = jTrialOn.optString("productId");
                if (StringUtils.isNotBlank(productId)) {
                    JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
                    // A missing or empty product drops the record. entTime, hhmmss and productLogo
                    // are only written when the record names a product.
                    if (jProduct == null || jProduct.length() == 0) {
                        count--;
                        continue;
                    }

                    JSONObject dynaAttrs = jProduct.optJSONObject("DynaAttrs");
                    // The logo starts as defaultPath and is replaced by TrialOnUtil.getProductLogo
                    // for the requested size when the product has DynaAttrs.
                    String productLogo = defaultPath;
                    if (dynaAttrs != null) {
                        productLogo = TrialOnUtil.getProductLogo(dynaAttrs, size, productLogo);
                    }
                    jTrialOn.put("productLogo", productLogo);
                    jTrialOn.put("entTime", entTime);
                    jTrialOn.put("hhmmss", hhmmss);
                }

                // The first skuIds entry is copied to a top-level skuId. A record without a skuIds
                // array, or with an empty one, throws here, and the catch leaves the model empty.
                JSONArray jTrialSkuArray = jTrialOn.getJSONArray("skuIds");
                JSONObject jTrialSku = (JSONObject) jTrialSkuArray.get(0);
                String skuId = jTrialSku.optString("skuId");
                jTrialOn.put("skuId", skuId);

                // Fills the remaining quantity on each record that is kept, just before it is
                // added to the output.
                TrialOnUtil.getSellableCount(jTrialOn, trialonId);
                result.add(jTrialOn);

            }

            // Ceiling division. With count 21 and number 10, (21 + 10 - 1) / 10 = 3 pages. A
            // number of 0 throws ArithmeticException before any key is put.
            int pageCount = ((count + number) - 1) / number;
            model.put("lists", result);
            model.put("count", count);
            model.put("page", page);
            model.put("pageCount", pageCount);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return model;

    }

    /**
     * 通过推荐栏目获得总店及商家的限时购列表
     *
     * @param nowOrExpired 标记位
     * @param cmdColumnId 栏目ID（不能为空）
     * @param merchantId 商家ID
     * @param size 大小
     * @param defaultPath 默认的图片
     * @param page 当前页
     * @param number 每页条数
     * @return ConcurrentHashMapExt
     * @throws Exception
     */
    public static ConcurrentHashMapExt getOrganizationTrialOnList(String nowOrExpired, final String cmdColumnId, final String merchantId, final String size, final String defaultPath, int page, int number) throws Exception {

        // Pages over two recommendation lists for the same column joined together: the
        // head_merchant list first, then the merchant's own.
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();

        try {

            // Both lists use list type t. Only cmdColumnId is shared between them; the owner
            // differs.
            ISortList isortList = IsoneModulesEngine.commendService.getList("head_merchant", cmdColumnId, "t");

            ISortList isortOgList = IsoneModulesEngine.commendService.getList(merchantId, cmdColumnId, "t");
            List<SortListObject> list = null;
            // getRange(0, -1) is used here to take each list whole before joining, and paging is
            // then done on the joined Java list.
            list = isortList.getRange(0, -1);
            list.addAll(isortOgList.getRange(0, -1));

            // count is the joined length taken before duplicate ids are removed, so an id
            // recommended in both lists is counted twice.
            int count = list.size();

            // Same paging arithmetic as getTrialOnList, but applied with subList. A page past the
            // end makes last - start negative, subList throws, and the model is returned empty.
            int start = (page - 1) * number;
            long last;
            if (start + number > count) {
                last = count;
            } else {
                last = (start + number);
            }
            last = last - start;

            // subList here receives the end index start + length, not a length.
            list = list.subList(start, start + (int) last);

            List<JSONObject> commends = IsoneModulesEngine.commendService.getListData(list, false);
            List<String> objIds = new Vector();
            for (JSONObject jCommend : commends) {
                if (jCommend == null) {
                    continue;
                }
                String oid = jCommend.getString("objId");
                // An id recommended in both lists is loaded once, in the position of its first
                // appearance.
                if (!objIds.contains(oid)) {
                    objIds.add(oid);
                }
            }

            // The loop below applies the same filters and enrichment as getTrialOnList, with count
            // lowered for each record it drops.
            List<JSONObject> listData = IsoneModulesEngine.trialOnService.getListDataByIds(objIds, false);

            List<JSONObject> result = new Vector();
            for (JSONObject jTrialOn : listData) {

                String trialonId = jTrialOn.optString("id");
                if (nowOrExpired == null || nowOrExpired.equals("")) {
                    nowOrExpired = "now";
                }
                jTrialOn.put("nowOrExpired", nowOrExpired);
                boolean isCanPublish = TrialOnUtil.isCanPublish(jTrialOn);
                if (!isCanPublish) {
                    count--;
                    continue;
                }

                // 获得结束时间
                long entTime = TrialOnUtil.getTrialOnEndTime(jTrialOn);
                // 转为时分秒
                long hhmmss = TrialOnUtil.getTrialOnEndTimeByHHmmss(jTrialOn);

                String productId = jTrialOn.optString("productId");
                if (StringUtils.isNotBlank(productId)) {
                    JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
                    if (jProduct == null || jProduct.length() == 0) {
                        count--;
                        continue;
                    }

                    JSONObject dynaAttrs = jProduct.optJSONObject("DynaAttrs");
                    String productLogo = defaultPath;
                    if (dynaAttrs != null) {
                        productLogo = TrialOnUtil.getProductLogo(dynaAttrs, size, productLogo);
                    }
                    jTrialOn.put("productLogo", productLogo);
                    jTrialOn.put("entTime", entTime);
                    jTrialOn.put("hhmmss", hhmmss);
                }

                JSONArray jTrialSkuArray = jTrialOn.getJSONArray("skuIds");
                JSONObject jTrialSku = (JSONObject) jTrialSkuArray.get(0);
                String skuId = jTrialSku.optString("skuId");
                jTrialOn.put("skuId", skuId);

                TrialOnUtil.getSellableCount(jTrialOn, trialonId);
                result.add(jTrialOn);

            }

            int pageCount = ((count + number) - 1) / number;
            model.put("lists", result);
            model.put("count", count);
            model.put("page", page);
            model.put("pageCount", pageCount);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return model;

    }

    /**
     * 获得当前栏目下及所有子栏目下的限时购列表
     *
     * @param columnId 栏目ID
     * @param size 图片大小
     * @param defaultPath 默认图片路径
     * @return
     * @throws Exception
     */
    public static ConcurrentHashMapExt getChildrenTrialOnListByColumnId(String columnId, final String size, final String defaultPath) throws Exception {

        // A blank columnId leaves this list empty, so the method returns an empty model.
        List<JSONObject> columnList = new Vector<JSONObject>();

        if (StringUtils.isNotBlank(columnId)) {
            columnList = IsoneBaseEngine.columnService.getAllColumnChildren(columnId);
        }
        List<JSONObject> result = new Vector();
        ConcurrentHashMapExt modelCount = new ConcurrentHashMapExt();

        // Each column object is scanned key by key; only the id key triggers a lookup. Every key
        // name is printed to standard output.
        for (JSONObject jsonObj : columnList) {
            String key;
            Iterator iter = jsonObj.keys();
            while (iter.hasNext()) {
                key = (String) iter.next();
                System.out.println(key);
                if (key.equals("id")) {
                    // This cast runs outside the try below, so a non-string id throws out of the
                    // method instead of being caught.
                    String cmdColumnId = (String) jsonObj.get(key);
                    System.out.println("||||||||||||++++++++++++++++++++++++++++++++++++" + key + "----------" + cmdColumnId);
                    // Each column gets its own model, but result is created once before the loop,
                    // so every column's records pile into the same list.
                    ConcurrentHashMapExt model = new ConcurrentHashMapExt();
                    try {
                        ISortList isortList = IsoneModulesEngine.commendService.getList("head_merchant", cmdColumnId, "t");

                        int count = (int) isortList.getSize();

                        long last;

                        // No paging: each column's list is read whole, and both branches of the
                        // column check below read from 0 to count.
                        last = count;

                        List<SortListObject> list = null;

                        if (cmdColumnId.equals("c_9948")) {
                            list = isortList.getRange(0, count);
                        } else {
                            list = isortList.getRange(0, (int) last);
                        }

                        List<JSONObject> commends = IsoneModulesEngine.commendService.getListData(list, false);
                        List<String> objIds = new Vector();
                        for (JSONObject jCommend : commends) {
                            if (jCommend == null) {
                                continue;
                            }
                            String oid = jCommend.getString("objId");
                            objIds.add(oid);
                        }

                        List<JSONObject> listData = IsoneModulesEngine.trialOnService.getListDataByIds(objIds, false);

                        for (JSONObject jTrialOn : listData) {

                            String trialonId = jTrialOn.optString("id");

                            // Unlike getTrialOnList, no nowOrExpired flag is stamped and no
                            // top-level skuId is copied from skuIds.
                            boolean isCanPublish = TrialOnUtil.isCanPublish(jTrialOn);
                            if (!isCanPublish) {
                                count--;
                                continue;
                            }

                            // 获得结束时间
                            long entTime = TrialOnUtil.getTrialOnEndTime(jTrialOn);
                            // 转为时分秒
                            long hhmmss = TrialOnUtil.getTrialOnEndTimeByHHmmss(jTrialOn);
                            String productId = jTrialOn.optString("productId");
                            if (StringUtils.isNotBlank(productId)) {
                                JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
                                if (jProduct == null || jProduct.length() == 0) {
                                    count--;
                                    continue;
                                }

                                JSONObject dynaAttrs = jProduct.optJSONObject("DynaAttrs");
                                String productLogo = defaultPath;
                                if (dynaAttrs != null) {
                                    productLogo = TrialOnUtil.getProductLogo(dynaAttrs, size, productLogo);
                                }
                                jTrialOn.put("productLogo", productLogo);
                                jTrialOn.put("entTime", entTime);
                                jTrialOn.put("hhmmss", hhmmss);
                            }

                            TrialOnUtil.getSellableCount(jTrialOn, trialonId);
                            result.add(jTrialOn);

                        }
                        // lists always refers to the shared result, while count is only this
                        // column's figure.
                        model.put("lists", result);
                        model.put("count", count);

                        // putAll overwrites the keys on each pass. For example, column A keeping 3
                        // records and then column B keeping 5 leaves lists holding 8 records and
                        // count 5.
                        modelCount.putAll(model);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }

        // No page or pageCount keys are set, and with no columns the model has no keys at all.
        return modelCount;

    }

    /**
     * 获得今日可买的排好序的限时购列表
     *
     * @param merchantId
     * @return
     */
    public static List<JSONObject> getTrialOnTodayListByMerchant(String merchantId) {

        // Returns records in this order: running records ordered by pos and then buy start time,
        // then unstarted records, then finished ones.
        List<JSONObject> result = new ArrayList<JSONObject>();
        try {
            // The column is empty and no request is passed, so the organization search in
            // getFirstMovementByMerchant is never used from here.
            List<JSONObject> listData = getFirstMovementByMerchant(merchantId, "", null);

            List<JSONObject> beUnStartMove = new ArrayList<JSONObject>();
            List<JSONObject> beEndMove = new ArrayList<JSONObject>();

            for (JSONObject jTrialOn : listData) {

                // Uses isCanPublished, which differs from the isCanPublish used by the
                // recommendation lists.
                boolean isCanPublish = TrialOnUtil.isCanPublished(jTrialOn);
                if (!isCanPublish) {
                    continue;
                }

                // 判断是否售罄，售罄的放最后
                TrialOnUtil.setTrialOnEndTime(jTrialOn);

                // An empty column id is passed, so the pos value is the one TrialOnUtil gives for
                // no column.
                TrialOnUtil.setTrialOnPos(jTrialOn, "");

                // A record that is not sellable is forced to state over, whatever state it had, so
                // sold-out items go to the end.
                if (!TrialOnUtil.checkTrialSellable(jTrialOn)) {
                    jTrialOn.put("state", "over");
                }

                // The state is split three ways: over, unStart, and anything else, which counts as
                // running.
                String currState = jTrialOn.optString("state");

                if (currState.equals("over")) {
                    beEndMove.add(jTrialOn);
                } else if (currState.equals("unStart")) {
                    beUnStartMove.add(jTrialOn);
                } else {
                    result.add(jTrialOn);
                }
            }
            // Collections.sort is stable, so the second sort decides the order and the first
            // breaks ties. For example, (pos 1, start 900), (pos 0, start 1000) and (pos 1, start
            // 800) end as pos 0/1000, pos 1/800, pos 1/900.
            Collections.sort(result, new BuyTimeComparator());
            Collections.sort(result, new PosComparator());

            // The unstarted and finished groups are appended in the order they arrived, without
            // their own sort.
            result.addAll(beUnStartMove);
            result.addAll(beEndMove);

            // 全部已结束时，改为返回未开始的限时购列表
            if (result.size() == beEndMove.size()) {
                // The fallback uses a fixed image size and default image path instead of values
                // from the caller.
                List<JSONObject> resultNext = getTrialOnUnStartList("260X260", "/upload/nopic_260.gif", merchantId);
                result = new ArrayList<JSONObject>();
                for (JSONObject jTrialOn : resultNext) {

                    TrialOnUtil.setTrialOnEndTime(jTrialOn);
                    result.add(jTrialOn);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获得系统限时购列表
     *
     * @param cmdColumnId
     * @param size
     * @param defaultPath
     * @param number
     * @return
     * @throws Exception
     */
    public static ConcurrentHashMapExt getSystemTrialOnUnStartList(final String cmdColumnId, final String size, final String defaultPath, int number) throws Exception {
        // Builds a single first page of at most number records whose state is 0, sorted by
        // TrialOnUtil's last-time string.
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();

        try {
            // The column list is read whole, and the cap is applied in the loop instead of through
            // getRange.
            ISortList isortList = IsoneModulesEngine.commendService.getList("head_merchant", cmdColumnId, "t");

            int count = (int) isortList.getSize();

            List<SortListObject> list;
            list = isortList.getRange(0, count);

            List<JSONObject> commends = IsoneModulesEngine.commendService.getListData(list, false);
            List<String> objIds = new Vector();
            // Unlike getTrialOnList, a null recommendation entry here also lowers count.
            for (JSONObject jCommend : commends) {
                if (jCommend == null) {
                    count--;
                    continue;
                }
                String oid = jCommend.getString("objId");
                objIds.add(oid);
            }

            List<JSONObject> listData = IsoneModulesEngine.trialOnService.getListDataByIds(objIds, false);

            List<JSONObject> result = new Vector();
            for (JSONObject jTrialOn : listData) {
                String trialonId = jTrialOn.optString("id");

                // A record is kept only if it is not deleted, passes isPublish, and
                // TrialOnUtil.getTrialOnState gives exactly 0. Every other state is dropped and
                // lowers count.
                if ((TrialOnUtil.isDelete(jTrialOn)) || (!TrialOnUtil.isPublish(jTrialOn)) || !("0".equals(TrialOnUtil.getTrialOnState(jTrialOn)))) {
                    count--;
                    continue;
                }

                String productId = jTrialOn.optString("productId");
                if (StringUtils.isNotBlank(productId)) {
                    JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
                    // The product must exist and pass ProductUtil.isCanPublish. A blank productId
                    // skips both checks and the logo.
                    if (jProduct == null) {
                        count--;
                        continue;
                    }
                    // Both product failures lower count the same way as a failed record check.
                    if (!ProductUtil.isCanPublish(productId, jProduct)) {
                        count--;
                        continue;
                    }

                    JSONObject dynaAttrs = jProduct.optJSONObject("DynaAttrs");
                    String productLogo = defaultPath;
                    if (dynaAttrs != null) {
                        productLogo = TrialOnUtil.getProductLogo(dynaAttrs, size, productLogo);
                    }
                    jTrialOn.put("productLogo", productLogo);
                }

                // getSellableCount writes sellableCount onto the record. Records with 0 or less
                // are dropped, but count is not lowered for them.
                TrialOnUtil.getSellableCount(jTrialOn, trialonId);
                if (jTrialOn.optLong("sellableCount") <= 0) {
                    continue;
                }

                // Adds the once-must-buy count and the time fields that the list page reads.
                TrialOnUtil.getOnceMustBuyCount(jTrialOn, trialonId);

                TrialOnUtil.setTrialOnTime(jTrialOn);

                result.add(jTrialOn);

                // The loop stops once number records are kept, so later records are never checked.
                // When number is 0 or less it stops after the first kept record.
                if (result.size() >= number) {
                    break;
                }
            }
            // Compares the strings as text, not as numbers. For example "0930" comes before
            // "1000", but "930" would come after "1000".
            Collections.sort(result, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject o1, JSONObject o2) {
                    String o1Time = TrialOnUtil.getTrialOnLastStringTime(o1);
                    String o2Time = TrialOnUtil.getTrialOnLastStringTime(o2);
                    return o1Time.compareTo(o2Time);
                }
            });

            // Uses the lowered count, so pageCount can be larger than 1 even though only page 1 is
            // ever returned.
            int pageCount = ((count + number) - 1) / number;

            model.put("lists", result);
            model.put("count", count);
            // page is always 1 because this method has no page argument.
            model.put("page", 1);
            model.put("pageCount", pageCount);

            return model;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * 按〈商户〉统计出限时购首页（今日可买）
     *
     * @param merchantId，columnId
     * @return
     */
    public static List<JSONObject> getTrialOnTodayListByMerchantNColumn(String merchantId, String columnId) {
        // Filters a merchant's records in one column with isCanPublished and sets end time and
        // column pos. It does no state bucketing and no sorting, so the order is the list's own.
        List<JSONObject> result = new ArrayList<JSONObject>();
        try {
            // The list comes from trialOnService by column and merchant, not from the
            // recommendation service.
            ISortList isortList = IsoneModulesEngine.trialOnService.getListByColumn(columnId, merchantId);
            long count = isortList.getSize();

            List<SortListObject> list;
            list = isortList.getRange(0, (int) count);
            List<JSONObject> listData = IsoneModulesEngine.trialOnService.getListData(list, false);

            for (JSONObject jTrialOn : listData) {

                // Records that fail the check are simply skipped; there is no count to lower here.
                boolean isCanPublish = TrialOnUtil.isCanPublished(jTrialOn);
                if (!isCanPublish) {
                    continue;
                }

                // The end time is set before pos, and both are written onto the record kept in
                // result.
                TrialOnUtil.setTrialOnEndTime(jTrialOn);

                // pos is computed for this column, so a record can have a different pos in
                // different columns.
                TrialOnUtil.setTrialOnPos(jTrialOn, columnId);
                result.add(jTrialOn);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }

    /**
     * 获得今日正在上线的限时购列表
     *
     * @param size 图片大小
     * @param defaultPath 默认图片地址
     * @return
     * @throws Exception
     */
    public static List<JSONObject> getTrialOnTodayList(final String size, final String defaultPath, String merchantId) throws Exception {

        // Passes a null request, so the organization search is never used from this overload.
        return getTrialOnTodayList(size, defaultPath, merchantId, null);

    }

    /**
     * 获得今日正在上线的限时购列表
     *
     * @param request 用于获取当前区域，可为null
     * @return
     * @throws Exception
     */
    public static List<JSONObject> getTrialOnTodayList(final String size, final String defaultPath, String merchantId, HttpServletRequest request) throws Exception {

        // 今日购买
        List<JSONObject> result = new ArrayList<JSONObject>();

        try {
            // With a request, head_merchant records can come from the organization search when
            // organizations are enabled and an area id is found.
            List<JSONObject> listData = getFirstMovementByMerchant(merchantId, "", request);

            List<JSONObject> beUnStartMove = new ArrayList<JSONObject>();
            List<JSONObject> beEndMove = new ArrayList<JSONObject>();

            for (JSONObject jTrialOn : listData) {
                String trialonId = jTrialOn.optString("id");
                String productId = jTrialOn.optString("productId");
                // Records whose named product is missing or empty are dropped. The logo uses the
                // same default-then-size rule as the other lists.
                if (StringUtils.isNotBlank(productId)) {
                    JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
                    if (jProduct == null || jProduct.length() == 0) {
                        continue;
                    }

                    JSONObject dynaAttrs = jProduct.optJSONObject("DynaAttrs");
                    String productLogo = defaultPath;
                    if (dynaAttrs != null) {
                        productLogo = TrialOnUtil.getProductLogo(dynaAttrs, size, productLogo);
                    }
                    jTrialOn.put("productLogo", productLogo);
                }

                // TrialOnUtil.getTrialState sets the state key that is read on the next line.
                TrialOnUtil.getTrialState(jTrialOn);
                String currState = jTrialOn.optString("state");
                if (currState.equals("over")) {
                    beEndMove.add(jTrialOn);
                } else if (currState.equals("unStart")) {
                    beUnStartMove.add(jTrialOn);
                } else {
                    result.add(jTrialOn);
                }
            }
            // getFirstMovements already sorted the input by pos, and that order is kept within
            // each of the three groups.
            result.addAll(beUnStartMove);
            result.addAll(beEndMove);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获得今日正在上线的限时购列表
     *
     * @param size 图片大小
     * @param defaultPath 默认图片地址
     * @return
     * @throws Exception
     */
    public static List<JSONObject> getTrialOnTodayListByColumn(final String size, final String defaultPath, String columnId, String merchantId) throws Exception {

        // 今日购买
        List<JSONObject> result = new ArrayList<JSONObject>();

        try {
            // Same as the request overload but filtered by columnId and with no request, so no
            // organization search.
            List<JSONObject> listData = getFirstMovementByMerchant(merchantId, columnId, null);

            List<JSONObject> beUnStartMove = new ArrayList<JSONObject>();
            List<JSONObject> beEndMove = new ArrayList<JSONObject>();

            for (JSONObject jTrialOn : listData) {
                String trialonId = jTrialOn.optString("id");
                String productId = jTrialOn.optString("productId");
                if (StringUtils.isNotBlank(productId)) {
                    JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
                    if (jProduct == null || jProduct.length() == 0) {
                        continue;
                    }

                    JSONObject dynaAttrs = jProduct.optJSONObject("DynaAttrs");
                    String productLogo = defaultPath;
                    if (dynaAttrs != null) {
                        productLogo = TrialOnUtil.getProductLogo(dynaAttrs, size, productLogo);
                    }
                    jTrialOn.put("productLogo", productLogo);
                }

                // Unlike getTrialOnTodayListByMerchant, sellability does not force state over
                // here; only getTrialState decides the state.
                TrialOnUtil.getTrialState(jTrialOn);
                String currState = jTrialOn.optString("state");
                if (currState.equals("over")) {
                    beEndMove.add(jTrialOn);
                } else if (currState.equals("unStart")) {
                    beUnStartMove.add(jTrialOn);
                } else {
                    result.add(jTrialOn);
                }
            }
            // Returns running records, then unstarted, then over. Unlike the merchant version,
            // there is no fallback when everything is over.
            result.addAll(beUnStartMove);
            result.addAll(beEndMove);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 限时购过期列表
     *
     * @param merchantId
     * @param page
     * @param number
     * @return ConcurrentHashMapExt 对象
     */
    public static ConcurrentHashMapExt getTrialOnExpiredList(String merchantId, final String size, final String defaultPath, int page, int number) {
        // Passes a null request, so the merchant's expired list is always used.
        return getTrialOnExpiredList(merchantId, size, defaultPath, page, number, null);
    }

    /**
     * 限时购过期列表
     *
     * @param request 用于获取当前区域，可为null
     * @return ConcurrentHashMapExt 对象
     */
    public static ConcurrentHashMapExt getTrialOnExpiredList(String merchantId, final String size, final String defaultPath, int page, int number, HttpServletRequest request) {
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        try {

            ISortList isortList = null;
            List<String> ids = null;
            List<JSONObject> listData = null;

            int count = 0;
            // The organization search is used only when organizations are enabled and the request
            // gives a non-blank area id; otherwise a stored expired list is read.
            boolean isEnableOrganization = MerchantSysArgumentUtil.isEnableOrganization();
            String organizationId = null;
            if (request != null) {
                organizationId = OrganizationFunction.getCurAreaId(request);
            }
            // The search filters only by organization, with no publish state. The loop below still
            // filters by state, delete and publish.
            if (isEnableOrganization && StringUtils.isNotBlank(organizationId)) {
                // 配置园区功能
                TrialOnSearchArgs searchArgs = new TrialOnSearchArgs();
                searchArgs.setOrganization(organizationId);
                SearchResults searchResults = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
                ids = searchResults.getLists();
            } else {
                // merchantId.equals runs first, so a null merchantId throws and the catch returns
                // an empty model instead of reaching isBlank.
                if (merchantId.equals("head_merchant") || StringUtils.isBlank(merchantId)) {
                    isortList = IsoneModulesEngine.trialOnService.getExpiredList();
                } else {
                    isortList = IsoneModulesEngine.trialOnService.getMerchantExpiredList(merchantId);
                }
            }

            // Exactly one source is set: the list when not searching, the ids when searching.
            if (isortList != null) {
                count = (int) isortList.getSize();
                List<SortListObject> list = isortList.getRange(0, -1);
                listData = IsoneModulesEngine.trialOnService.getListData(list, false);
            } else {
                // count starts at the number of ids found, and the list source likewise starts at
                // its full size.
                count = ids.size();
                listData = IsoneModulesEngine.trialOnService.getListDataByIds(ids, false);
            }
            List<JSONObject> result = new Vector<JSONObject>();
            for (JSONObject jTrialOn : listData) {

                String trialOnState = TrialOnUtil.getTrialOnState(jTrialOn);

                // Only records whose TrialOnUtil state is exactly -1 are kept.
                if (!trialOnState.equals("-1")) {
                    count--;
                    continue;
                }

                String trialonId = jTrialOn.optString("id");
                // Deleted or unpublished records are also removed from the stored expired list, so
                // building this page writes to the store.
                boolean isDelete = TrialOnUtil.isDelete(jTrialOn);
                if (isDelete) {
                    count--;
                    IsoneModulesEngine.trialOnService.deleteTrialOnFromExpiredList(trialonId);
                    continue;
                }

                // The publish check here is isPublish, the same as getSystemTrialOnUnStartList
                // uses.
                boolean isPublish = TrialOnUtil.isPublish(jTrialOn);
                if (!isPublish) {
                    count--;
                    IsoneModulesEngine.trialOnService.deleteTrialOnFromExpiredList(trialonId);
                    continue;
                }

                String productId = jTrialOn.optString("productId");
                if (StringUtils.isNotBlank(productId)) {
                    JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
                    if (jProduct == null || jProduct.length() == 0) {
                        count--;
                        continue;
                    }

                    JSONObject dynaAttrs = jProduct.optJSONObject("DynaAttrs");
                    String productLogo = defaultPath;
                    if (dynaAttrs != null) {
                        productLogo = TrialOnUtil.getProductLogo(dynaAttrs, size, productLogo);
                    }
                    jTrialOn.put("productLogo", productLogo);
                }

                // trialTime is the start time formatted with the pattern yyyy年MM月dd日, and it is
                // the key that pages read.
                long startTime = TrialOnUtil.getTrialOnStartTime(jTrialOn);
                String trialTime = DateUtil.getStringDate(new Date(startTime), "yyyy年MM月dd日");
                jTrialOn.put("trialTime", trialTime);

                TrialOnUtil.getSellableCount(jTrialOn, trialonId);

                TrialOnUtil.setTrialOnPos(jTrialOn, "");
                result.add(jTrialOn);

            }

            // Because the sort is stable, the final order is by buy start time, with pos breaking
            // ties. This is the reverse of the priority used in getTrialOnTodayListByMerchant.
            Collections.sort(result, new PosComparator());
            Collections.sort(result, new BuyTimeComparator());

            // Paging is done after filtering. Each skipped record lowers count, so count matches
            // result's size when every id loads. For example, 23 kept records with page 3 and
            // number 10 give subList(20, 23).
            int start = (page - 1) * number;
            int last;
            if (start + number > count) {
                last = count;
            } else {
                last = (start + number);
            }
            int pageCount = ((count + number) - 1) / number;

            // subList returns a view of result. A page whose start is past count throws here, and
            // the model is returned with no keys.
            List<JSONObject> listPart = result.subList(start, last);

            model.put("lists", listPart);
            model.put("count", count);
            model.put("page", page);
            model.put("pageCount", pageCount);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return model;

    }

    /**
     * 限时购过期列表
     *
     * @param merchantId
     * @param columnId
     * @param page
     * @param number
     * @return ConcurrentHashMapExt 对象
     */
    public static ConcurrentHashMapExt getTrialOnExpiredListByColumn(String merchantId, String columnId, final String size, final String defaultPath, int page, int number) {

        // Pages the stored list first and filters afterwards, so a page can hold fewer than number
        // records.
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        try {

            ISortList isortList = null;

            // For head_merchant or a blank merchant the global expired list is used and columnId
            // is ignored. A null merchantId throws before isBlank and leaves the model empty.
            if (merchantId.equals("head_merchant") || StringUtils.isBlank(merchantId)) {
                isortList = IsoneModulesEngine.trialOnService.getExpiredList();
            } else {
                if (StringUtils.isNotBlank(columnId)) {
                    isortList = IsoneModulesEngine.trialOnService.getMerchantExpiredListByColumn(columnId, merchantId);
                } else {
                    isortList = IsoneModulesEngine.trialOnService.getMerchantExpiredList(merchantId);
                }
            }

            int count = (int) isortList.getSize();

            // Same start-and-length arithmetic as getTrialOnList. count is then lowered only for
            // records dropped from this page.
            int start = (page - 1) * number;
            long last;
            if (start + number > count) {
                last = count;
            } else {
                last = (start + number);
            }

            last = last - start;

            // There is no state -1 check here; every record in the expired list is kept unless
            // deleted, unpublished or missing its product.
            List<SortListObject> list = isortList.getRange(start, (int) last);
            List<JSONObject> listData = IsoneModulesEngine.trialOnService.getListData(list, false);

            List<JSONObject> result = new Vector<JSONObject>();

            for (JSONObject jTrialOn : listData) {

                String trialonId = jTrialOn.optString("id");

                // As in getTrialOnExpiredList, deleted and unpublished records are also removed
                // from the stored expired list.
                boolean isDelete = TrialOnUtil.isDelete(jTrialOn);
                if (isDelete) {
                    count--;
                    IsoneModulesEngine.trialOnService.deleteTrialOnFromExpiredList(trialonId);
                    continue;
                }

                boolean isPublish = TrialOnUtil.isPublish(jTrialOn);
                if (!isPublish) {
                    count--;
                    IsoneModulesEngine.trialOnService.deleteTrialOnFromExpiredList(trialonId);
                    continue;
                }

                String productId = jTrialOn.optString("productId");
                if (StringUtils.isNotBlank(productId)) {
                    JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
                    if (jProduct == null || jProduct.length() == 0) {
                        count--;
                        continue;
                    }

                    JSONObject dynaAttrs = jProduct.optJSONObject("DynaAttrs");
                    String productLogo = defaultPath;
                    if (dynaAttrs != null) {
                        productLogo = TrialOnUtil.getProductLogo(dynaAttrs, size, productLogo);
                    }
                    jTrialOn.put("productLogo", productLogo);
                }

                long startTime = TrialOnUtil.getTrialOnStartTime(jTrialOn);
                String trialTime = DateUtil.getStringDate(new Date(startTime), "yyyy年MM月dd日");
                // The date is stored under TrialTime with a capital T, so readers of this list
                // must use that key rather than trialTime.
                jTrialOn.put("TrialTime", trialTime);

                TrialOnUtil.getSellableCount(jTrialOn, trialonId);

                TrialOnUtil.setTrialOnPos(jTrialOn, columnId);
                result.add(jTrialOn);

            }

            // The results are not sorted; pos is set per record but the list order is the stored
            // list's order.
            int pageCount = ((count + number) - 1) / number;

            model.put("lists", result);
            model.put("count", count);
            model.put("page", page);
            model.put("pageCount", pageCount);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return model;

    }

    /**
     * Returns the merchant's published, unstarted records that have a valid unstart time, each
     * with a logo, a formatted trialTime and pos.
     */
    public static List<JSONObject> getTrialOnUnStartList(final String size, final String defaultPath, String merchantId) throws Exception {
        List<JSONObject> result = new ArrayList<JSONObject>();

        try {
            // Read whole, with the getRange length set to the list size.
            ISortList isortList = IsoneModulesEngine.trialOnService.getUnStartList(merchantId);

            int count = (int) isortList.getSize();

            List<SortListObject> list;
            list = isortList.getRange(0, count);

            List<JSONObject> listData = IsoneModulesEngine.trialOnService.getListData(list, false);
            for (JSONObject jTrialOn : listData) {

                // Only isPublish is checked here, not the delete or can-publish checks used
                // elsewhere.
                boolean isCanPublish = TrialOnUtil.isPublish(jTrialOn);
                if (!isCanPublish) {
                    continue;
                }

                long unstartTime = TrialOnUtil.getTrialOnUnStartTime(jTrialOn);

                long noticeTime = 0;
                JSONObject jSystemArgs = SysArgumentFunction.getSysArgument("", "col_sysargument", "TrialOnNoticeTime");
                if (jSystemArgs != null) {
                    noticeTime = jSystemArgs.optLong("value");
                }

                // TrialOnUtil.getTrialOnUnStartTime returns -1 for records that are dropped here.
                if (unstartTime == -1) {
                    // 去除时间设置问题
                    continue;
                }

                String productId = jTrialOn.optString("productId");
                if (StringUtils.isNotBlank(productId)) {
                    JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
                    if (jProduct == null || jProduct.length() == 0) {
                        count--;
                        continue;
                    }

                    JSONObject dynaAttrs = jProduct.optJSONObject("DynaAttrs");
                    String productLogo = defaultPath;
                    if (dynaAttrs != null) {
                        productLogo = TrialOnUtil.getProductLogo(dynaAttrs, size, productLogo);
                    }
                    jTrialOn.put("productLogo", productLogo);
                }

                // The start time is formatted as yyyy年MM月dd日 and stored under trialTime.
                long startTime = TrialOnUtil.getTrialOnStartTime(jTrialOn);
                String trialTime = DateUtil.getStringDate(new Date(startTime), "yyyy年MM月dd日");
                jTrialOn.put("trialTime", String.valueOf(trialTime));

                // Empty column id, matching the pos used by the today lists.
                TrialOnUtil.setTrialOnPos(jTrialOn, "");
                result.add(jTrialOn);
                // The list is re-sorted by pos after each add, so it is in pos order at every step
                // and on return.
                Collections.sort(result, new PosComparator());

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same filters as getTrialOnUnStartList for one column, but with no sort, so the order is the
     * stored list's order and pos is computed for columnId.
     */
    public static List<JSONObject> getTrialOnUnStartListByColumn(final String size, final String defaultPath, String merchantId, String columnId) throws Exception {

        List<JSONObject> result = new ArrayList<JSONObject>();

        try {
            // The source list is chosen by both column and merchant.
            ISortList isortList = IsoneModulesEngine.trialOnService.getUnStartListByColumn(columnId, merchantId);

            int count = (int) isortList.getSize();

            List<SortListObject> list;
            list = isortList.getRange(0, count);

            List<JSONObject> listData = IsoneModulesEngine.trialOnService.getListData(list, false);
            for (JSONObject jTrialOn : listData) {

                // Any count values lowered in this loop are not returned, because the method
                // returns only the list.
                boolean isCanPublish = TrialOnUtil.isPublish(jTrialOn);
                if (!isCanPublish) {
                    count--;
                    continue;
                }

                long unstartTime = TrialOnUtil.getTrialOnUnStartTime(jTrialOn);

                long noticeTime = 0;
                JSONObject jSystemArgs = SysArgumentFunction.getSysArgument("", "col_sysargument", "TrialOnNoticeTime");
                if (jSystemArgs != null) {
                    noticeTime = jSystemArgs.optLong("value");
                }

                if (unstartTime == -1) {
                    count--;
                    continue;
                }

                String productId = jTrialOn.optString("productId");
                if (StringUtils.isNotBlank(productId)) {
                    JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
                    if (jProduct == null || jProduct.length() == 0) {
                        count--;
                        continue;
                    }

                    JSONObject dynaAttrs = jProduct.optJSONObject("DynaAttrs");
                    String productLogo = defaultPath;
                    if (dynaAttrs != null) {
                        productLogo = TrialOnUtil.getProductLogo(dynaAttrs, size, productLogo);
                    }
                    jTrialOn.put("productLogo", productLogo);
                }
                long startTime = TrialOnUtil.getTrialOnStartTime(jTrialOn);
                String trialTime = DateUtil.getStringDate(new Date(startTime), "yyyy年MM月dd日");
                jTrialOn.put("trialTime", String.valueOf(trialTime));

                // pos is set for columnId but is not used to order this result.
                TrialOnUtil.setTrialOnPos(jTrialOn, columnId);
                result.add(jTrialOn);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }

    /**
     * Gets the whole offer's remaining count, using the fixed key SKU_ID_TRIALON instead of a real
     * SKU id.
     */
    public static long getSellableCount(String trialonId) throws Exception {
        return IsoneModulesEngine.pskuService.getSellableCountFromMall(trialonId, "SKU_ID_TRIALON");
    }

    /**
     * Gets the remaining count for one SKU of the offer from the mall stock service.
     */
    public static long getSellableCount(String trialonId, String skuId) throws Exception {
        return IsoneModulesEngine.pskuService.getSellableCountFromMall(trialonId, skuId);
    }

    /**
     * Gets the whole offer's minimum purchase quantity, under the same fixed SKU_ID_TRIALON key.
     */
    public static long getOnceMustBuyCount(String trialonId) throws Exception {
        return IsoneModulesEngine.pskuService.getOnceMustBuyCount(trialonId, "SKU_ID_TRIALON");
    }

    /**
     * Gets the minimum purchase quantity for one SKU of the offer.
     */
    public static long getOnceMustBuyCount(String trialonId, String skuId) throws Exception {
        return IsoneModulesEngine.pskuService.getOnceMustBuyCount(trialonId, skuId);
    }

    /**
     * Returns the SKU entries of the record that can be bought: remaining count a above 0 and at
     * least the offer-wide minimum b. For example a=5, b=2 keeps the entry; a=1, b=2 and a=0, b=0
     * drop it.
     */
    public static List<JSONObject> getTrialOnSkuIds(JSONObject jTrialOn) {
        List<JSONObject> result = new Vector<JSONObject>();
        try {
            if (jTrialOn == null || jTrialOn.length() == 0) {
                return result;
            }
            // optString on the array gives its text form, so a missing key gives blank and an
            // early empty result.
            String skuIds = jTrialOn.optString("skuIds");
            if (StringUtils.isBlank(skuIds)) {
                return result;
            }

            // A skuIds value that is not an array gives null here. Calling length on it then
            // throws, and the catch returns the list built so far.
            JSONArray jSkuIds = jTrialOn.optJSONArray("skuIds");

            for (int i = 0; i < jSkuIds.length(); i++) {
                JSONObject jSku = jSkuIds.optJSONObject(i);
                if (jSku == null || jSku.length() == 0) {
                    continue;
                }

                // a uses the entry's own skuId, while b always uses the whole-offer key, so b is
                // the same for every entry.
                long a = IsoneModulesEngine.pskuService.getSellableCountFromMall(jTrialOn.optString("id"), jSku.optString("skuId"));
                long b = TrialOnFunction.getOnceMustBuyCount(jTrialOn.optString("id"));
                // scount is written onto the record's own SKU entry, so the caller's record is
                // changed as well as the returned list.
                if (a >= b && a > 0) {
                    jSku.put("scount", a);
                    result.add(jSku);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * True only when an entry of getTrialOnSkuIds matches skuId (ignoring case) and a fresh
     * remaining-count query for it is above 0.
     */
    public static boolean checkIsMatchSkuId(JSONObject jTrialOn, String skuId) {
        boolean isMatch = false;
        List<JSONObject> list = getTrialOnSkuIds(jTrialOn);
        if (list == null || list.size() == 0) {
            return isMatch;
        }
        for (JSONObject jSku : list) {
            if (jSku == null || jSku.length() == 0) {
                continue;
            }
            if (StringUtils.isNotBlank(jSku.optString("skuId"))) {
                // There is no try here, so a null skuId throws out to the caller once any entry
                // has a skuId.
                if (skuId.equalsIgnoreCase(jSku.optString("skuId"))) {
                    long a = IsoneModulesEngine.pskuService.getSellableCountFromMall(jTrialOn.optString("id"), skuId);
                    if (a > 0) {
                        isMatch = true;
                    }
                    // Stops at the first matching entry even if its fresh count is 0, so a later
                    // duplicate entry is never checked.
                    break;
                }
            }

        }

        return isMatch;
    }

    /**
     * Always returns an object with hasErr, skuSellableCount and sellableCount. hasErr is true
     * when the offer or the matched SKU is sold out, when no SKU can be bought, or on an
     * exception.
     */
    public static JSONObject checkCanBuyTrialOn(JSONObject jTrialOn, String skuId) {

        JSONObject result = new JSONObject();
        // The defaults are put before any lookup, so an early return or a caught exception reports
        // hasErr true with counts 0.
        boolean hasErr = true;
        boolean soldOut = false;
        long skuSellableCount = 0;
        long sellableCount = 0;
        try {

            result.put("hasErr", hasErr);
            result.put("skuSellableCount", skuSellableCount);
            result.put("sellableCount", sellableCount);

            String trialonId = jTrialOn.optString("id");

            List<JSONObject> list = getTrialOnSkuIds(jTrialOn);
            if (list == null || list.size() == 0) {
                return result;
            }
            for (JSONObject jSku : list) {
                if (jSku == null || jSku.length() == 0) {
                    continue;
                }
                if (StringUtils.isNotBlank(jSku.optString("skuId"))) {
                    if (skuId.equalsIgnoreCase(jSku.optString("skuId"))) {
                        // The SKU count is queried with the record's top-level skuId, not with the
                        // matched entry's id. optString gives an empty string when the record has
                        // none.
                        String tempSkuId = jTrialOn.optString("skuId");
                        skuSellableCount = IsoneModulesEngine.pskuService.getSellableCountFromMall(trialonId, tempSkuId);
                        if (skuSellableCount <= 0) {
                            soldOut = true;
                        }
                    }
                }

            }

            // The whole-offer count is checked even when no SKU matched. For example, an offer
            // count of 3 with no match gives hasErr false, while an offer count of 3 with a
            // matched SKU count of 0 gives hasErr true.
            sellableCount = IsoneModulesEngine.pskuService.getSellableCountFromMall(trialonId, "SKU_ID_TRIALON");
            if (sellableCount <= 0) {
                soldOut = true;
            }
            // hasErr is simply the sold-out flag once all lookups have succeeded.
            hasErr = soldOut;

            result.put("hasErr", hasErr);
            result.put("skuSellableCount", skuSellableCount);
            result.put("sellableCount", sellableCount);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Finds published records through the full-text search and keeps those whose day state is 1
     * and that checkCanBuyTrialOn accepts for skuId.
     */
    public static List<JSONObject> getNormalTrialOnsByDay(final String merchantId, String columnId, String productId, String skuId, boolean isInclude) {
        List<JSONObject> result = new Vector<JSONObject>();
        try {
            TrialOnSearchArgs searchs = new TrialOnSearchArgs();
            if (StringUtils.isNotBlank(merchantId)) {
                searchs.setMerchantId(merchantId);
            }
            if (StringUtils.isNotBlank(columnId)) {
                // isInclude chooses setPath instead of setColumnId, so the column filter goes
                // through the path field rather than the exact column id.
                if (isInclude) {
                    searchs.setPath(columnId);
                } else {
                    searchs.setColumnId(columnId);
                }
            }
            if (StringUtils.isNotBlank(productId)) {
                searchs.setProductId(productId);
            }
            if (StringUtils.isNotBlank(skuId)) {
                searchs.setSkuId(skuId);
            }
            // Only records with publish state 1 are asked for from the search, on top of the
            // filters set above.
            searchs.setPublishState("1");

            List<String> ids = new Vector<String>();
            SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchs);
            ids = searchResult.getLists();

            List<JSONObject> tempResult = IsoneModulesEngine.trialOnService.getListDataByIds(ids, false);
            if (tempResult == null || tempResult.size() <= 0) {
                return result;
            }
            for (JSONObject jObj : tempResult) {
                if (jObj == null || jObj.length() == 0) {
                    continue;
                }
                // The day state from TrialOnUtil must be exactly 1, so any other value, including
                // blank, drops the record.
                String trialonStateDay = TrialOnUtil.getTrialOnStateByDay(jObj);
                if (!trialonStateDay.equals("1")) {
                    continue;
                }
                // Each record is checked against the same skuId used for the search, which may be
                // blank or null; a null skuId gives a hasErr true result when entries have skuIds.
                JSONObject jCanBuyTrialOn = checkCanBuyTrialOn(jObj, skuId);
                if (jCanBuyTrialOn == null || jCanBuyTrialOn.length() == 0) {
                    continue;
                }
                boolean hasErr = jCanBuyTrialOn.optBoolean("hasErr");
                if (hasErr) {
                    continue;
                }
                result.add(jObj);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same search and purchase check as getNormalTrialOnsByDay, but it uses the time state and
     * drops only records whose state is -1.
     */
    public static List<JSONObject> getNormalTrialOnsByTime(final String merchantId, String columnId, String productId, String skuId, boolean isInclude) {
        List<JSONObject> result = new Vector<JSONObject>();
        try {
            TrialOnSearchArgs searchs = new TrialOnSearchArgs();
            if (StringUtils.isNotBlank(merchantId)) {
                searchs.setMerchantId(merchantId);
            }
            if (StringUtils.isNotBlank(columnId)) {
                if (isInclude) {
                    searchs.setPath(columnId);
                } else {
                    searchs.setColumnId(columnId);
                }
            }
            if (StringUtils.isNotBlank(productId)) {
                searchs.setProductId(productId);
            }
            if (StringUtils.isNotBlank(skuId)) {
                searchs.setSkuId(skuId);
            }
            searchs.setPublishState("1");

            List<String> ids = new Vector<String>();
            SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchs);
            ids = searchResult.getLists();

            List<JSONObject> tempResult = IsoneModulesEngine.trialOnService.getListDataByIds(ids, false);
            if (tempResult == null || tempResult.size() <= 0) {
                return result;
            }
            for (JSONObject jObj : tempResult) {
                if (jObj == null || jObj.length() == 0) {
                    continue;
                }
                // Any state other than -1 passes, including unstarted states.
                String trialonStateDay = TrialOnUtil.getTrialOnState(jObj);
                if (trialonStateDay.equals("-1")) {
                    continue;
                }
                JSONObject jCanBuyTrialOn = checkCanBuyTrialOn(jObj, skuId);
                if (jCanBuyTrialOn == null || jCanBuyTrialOn.length() == 0) {
                    continue;
                }
                boolean hasErr = jCanBuyTrialOn.optBoolean("hasErr");
                if (hasErr) {
                    continue;
                }
                result.add(jObj);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 判断会员是否符合限时购的使用规则
     *
     * @param jTrialOnId
     * @param userId 会员ID
     * @return boolean 是否匹配
     */
    public static boolean matchTrialOnByMemberList(String jTrialOnId, String userId) {

        // match starts true, so a record with no usable rule returns true.
        boolean match = true;
        try {
            // A blank user never matches, before any lookup is made.
            if (StringUtils.isBlank(userId)) {
                return false;
            }

            // Uses getTrialOn, so unpublished, deleted or product-less records also give false.
            JSONObject jTrialOn = TrialOnFunction.getTrialOn(jTrialOnId);
            if (jTrialOn == null) {
                return false;
            }

            JSONObject useRuleObject = jTrialOn.optJSONObject("useRuleObject");
            // A missing or empty useRuleObject, or a blank value, means no restriction applies.
            if (useRuleObject == null || useRuleObject.length() == 0) {
                return true;
            }
            String value = useRuleObject.optString("value");
            if (StringUtils.isBlank(value)) {
                return true;
            }
            // Value 0 selects the user-group rule. Any other non-blank value selects the
            // member-list rule.
            if (StringUtils.equalsIgnoreCase(value, "0")) {
                JSONObject userGroup = jTrialOn.optJSONObject("userGroup");
                if (userGroup == null || userGroup.length() == 0) {
                    return false;
                }
                String groupId = userGroup.optString("id");
                if (StringUtils.isBlank(groupId)) {
                    return false;
                }

                // 获得会员的 groupid 
                JSONObject user = MemberFunction.getUser(userId);
                // The trial-on's single group id must be among all group ids that MemberGradeUtil
                // gives for the user; passing this falls through to return true.
                List<String> vUserGroupIds = MemberGradeUtil.getAllMemberGroupIds(user);

                // 取交集
                if (!vUserGroupIds.contains(groupId)) {
                    return false;
                }
            } else {
                // 获得 member list id
                String memberListFieldId = jTrialOn.optString("memberListFieldId");
                // The member-list rule needs memberListFieldId on the record, and the answer from
                // MemberListService is returned directly.
                if (StringUtils.isBlank(memberListFieldId)) {
                    return false;
                }
                match = MemberListService.getBusinessRuleFromMemberList(memberListFieldId, userId);
                System.out.println("memberListFieldId == "+memberListFieldId+"    &userId ==" + userId+ "   &match== "+match);
                return match;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return match;

    }

    /**
     * Orders records by the start part of buyTime, which holds two numbers joined by a dash. For
     * example "1700-1800" comes after "900-2000" because 1700 > 900. A missing buyTime makes
     * parseLong throw during the sort.
     */
    static class BuyTimeComparator implements Comparator {
        /**
         * buytime排序
         */
        public int compare(Object o1, Object o2) {
            JSONObject r1 = (JSONObject) o1;
            JSONObject r2 = (JSONObject) o2;
            String buyTime1 = r1.optString("buyTime");
            String buyTime2 = r2.optString("buyTime");
            // Only the part before the first dash is compared; the end part is ignored.
            Long beginTime1 = Long.parseLong(buyTime1.split("-")[0]);
            Long beginTime2 = Long.parseLong(buyTime2.split("-")[0]);
            return beginTime1.compareTo(beginTime2);
        }
    }

    /**
     * Orders records by pos, lowest first, and treats a missing or non-numeric pos as 0.
     */
    static class PosComparator implements Comparator {
        /**
         * pos排序
         */
        public int compare(Object o1, Object o2) {
            JSONObject r1 = (JSONObject) o1;
            JSONObject r2 = (JSONObject) o2;
            // optInt returns 0 for a missing key, so records without pos sort together with pos 0.
            Integer pos1 = r1.optInt("pos");
            Integer pos2 = r2.optInt("pos");
            return pos1.compareTo(pos2);
        }
    }

    /**
     * 按〈商户〉统计出限时购首页待售（将要上线的限时购列表）
     *
     * @param merchantId
     * @param columnId
     * @param request 用于获取当前区域，可为null
     * @return
     */
    public static List<JSONObject> getFirstMovementByMerchant(String merchantId, String columnId, HttpServletRequest request) {

        // Picks the records of a merchant or column, sets pos on each for the column, and passes
        // them to getFirstMovements.
        List<JSONObject> result = new Vector<JSONObject>();

        try {
            ISortList isortList = null;
            List<String> ids = null;
            List<JSONObject> listData = null;
            boolean isEnableOrganization = MerchantSysArgumentUtil.isEnableOrganization();
            String organizationId = null;
            if (request != null) {
                organizationId = OrganizationFunction.getCurAreaId(request);
            }

            // A non-blank column always wins: the list is read by column and merchant, and the
            // organization search is skipped.
            if (StringUtils.isNotBlank(columnId)) {

                isortList = IsoneModulesEngine.trialOnService.getListByColumn(columnId, merchantId);
            } else {
                // A null merchantId with a blank column throws here, and the catch returns an
                // empty list.
                if (!merchantId.equals("head_merchant")) {
                    isortList = IsoneModulesEngine.trialOnService.getList(merchantId);
                } else {
                    // Only head_merchant can use the organization search, and only with publish
                    // state 1. Otherwise it reads the normal list.
                    if (isEnableOrganization && StringUtils.isNotBlank(organizationId)) {
                        // 配置园区功能
                        TrialOnSearchArgs searchArgs = new TrialOnSearchArgs();
                        searchArgs.setOrganization(organizationId);
                        searchArgs.setPublishState("1");
                        SearchResults searchResults = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
                        ids = searchResults.getLists();
                    } else {
                        isortList = IsoneModulesEngine.trialOnService.getNormalList(merchantId);
                    }
                }
            }

            // ids is set only on the search path; every other path leaves isortList set instead.
            if (ids != null) {
                listData = IsoneModulesEngine.trialOnService.getListDataByIds(ids, false);
            } else {
                List<SortListObject> list = isortList.getRange(0, -1);
                listData = IsoneModulesEngine.trialOnService.getListData(list, false);
            }

            List<JSONObject> tempTrialOns = new Vector<JSONObject>();

            for (JSONObject jTrialOn : listData) {
                // pos must be set before getFirstMovements, because its final sort orders by pos.
                TrialOnUtil.setTrialOnPos(jTrialOn, columnId);
                tempTrialOns.add(jTrialOn);
            }

            // If the catch runs after this point, result is left as the empty list created above.
            result = getFirstMovements(tempTrialOns);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 取出商家按时间将要上线的所有限时购列表
     *
     * @param movements
     * @return
     */
    public static List<JSONObject> getFirstMovements(List<JSONObject> movements) {
        // Returns the records that pass isCanPublished, ordered by pos with buy start time
        // breaking ties, because both sorts are stable. Null or empty input returns an empty list.
        List<JSONObject> result = new Vector<JSONObject>();
        if (movements == null || movements.size() == 0) {
            return result;
        }

        List<JSONObject> tempResult = new Vector<JSONObject>();
        // Sorts the caller's list in place, so the caller also sees it ordered by buy start time.
        Collections.sort(movements, new BuyTimeComparator());

        // Today's midnight is derived by formatting now as yyyyMMdd and parsing it back, which
        // drops the time of day.
        long nowL = System.currentTimeMillis();
        Timestamp nowST = new Timestamp(nowL);
        String nowS = DateUtil.getStringDate(nowST, "yyyyMMdd");
        Timestamp now = DateUtil.getDateTimeFormatByString(nowS, "yyyyMMdd");

        // Null entries and records failing isCanPublished are dropped, and the kept ones stay in
        // buy start time order.
        for (JSONObject jMovement : movements) {
            if (jMovement == null) {
                continue;
            }

            boolean isCanPublish = TrialOnUtil.isCanPublished(jMovement);
            if (!isCanPublish) {
                continue;
            }
            tempResult.add(jMovement);
        }

        // The map is keyed by start day in yyyyMMdd form, so its key order is day order.
        TreeMap<String, List<JSONObject>> tempMap = new TreeMap<String, List<JSONObject>>();

        List<JSONObject> tempMovements = new Vector<JSONObject>();
        if (tempResult.size() == 0) {
            for (JSONObject jMovement : movements) {
                if (jMovement == null) {
                    continue;
                }
                boolean isCanPublish = TrialOnUtil.isCanPublished(jMovement);
                if (!isCanPublish) {
                    continue;
                }
                String buyTime = jMovement.optString("buyTime");

                String[] btData = buyTime.split("-");

                long startL = Long.parseLong(btData[0]);
                Timestamp startST = new Timestamp(startL);
                String startS = DateUtil.getStringDate(startST, "yyyyMMdd");

                long endL = Long.parseLong(btData[1]);
                Timestamp endST = new Timestamp(endL);
                String endS = DateUtil.getStringDate(endST, "yyyyMMdd");

                Timestamp startTime = DateUtil.getDateTimeFormatByString(startS, "yyyyMMdd");
                Timestamp endTime = DateUtil.getDateTimeFormatByString(endS, "yyyyMMdd");

                // A record is left out if it starts before today, ends today or earlier, or ends
                // on a day before it starts; the comparison is made on day values with no time of
                // day.
                if (startTime.before(now) || endTime.before(now) || (endTime.equals(now)) || (endTime.before(startTime))) {
                    continue;
                }

                // Records are grouped under their start day, and each group keeps the buy start
                // time order from the earlier sort.
                if (tempMap.get(startS) == null) {
                    tempMovements = new Vector<JSONObject>();
                    tempMovements.add(jMovement);
                    tempMap.put(startS, tempMovements);
                } else {
                    tempMovements = tempMap.get(startS);
                    tempMovements.add(jMovement);
                    tempMap.put(startS, tempMovements);
                }

            }
            if (tempMap.size() == 0) {
                return result;
            }
            // The TreeMap iterator gives the earliest start day first, so only that day's group is
            // taken.
            final Iterator iterator = tempMap.values().iterator();

            if (iterator.hasNext()) {
                List<JSONObject> jMovements = (List<JSONObject>) iterator.next();
                tempResult = jMovements;
            }
            result = tempResult;
        }
        result = tempResult;
        // Sorts the returned list by pos in place; ties keep the buy start time order from the
        // first sort.
        Collections.sort(result, new PosComparator());
        return result;

    }

}
