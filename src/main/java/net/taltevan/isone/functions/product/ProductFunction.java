/*
 * Static lookup and query helpers that turn product, order, merchant, message and price data into
 * JSON objects, lists, strings or ConcurrentHashMapExt models; the javadocs call these models
 * template variables. Most methods read from the static services on IsoneModulesEngine,
 * IsoneOrderEngine and IsoneBaseEngine. The list-style methods first run a full-text search
 * through IsoneFulltextSearchEngine to get ids, then load the records for those ids. Some then add
 * computed prices through PricePolicyHelper. The class holds no fields, so calls share no state
 * and need no particular order. Many methods catch exceptions, print the stack trace and return a
 * default value (empty model, null, "0", false or the input limit) instead of propagating the
 * failure.
 */
package net.taltevan.isone.functions.product;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.functions.commend.CommendFunctions;
import net.taltevan.isone.functions.merchant.MerchantFunction;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.message.MessageSearchArgs;
import net.taltevan.isone.lucene.search.order.OrderSearchArgs;
import net.taltevan.isone.lucene.search.order.OrderStateType2OrderState;
import net.taltevan.isone.lucene.search.product.ProductSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.bom.BomUtil;
import net.taltevan.isone.modules.businessruleEx.plan.BusinessRuleUtil;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.HighPointRule;
import net.taltevan.isone.modules.groupon.GroupOnUtil;
import net.taltevan.isone.modules.merchant.MerchantUtil;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderStateType;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.pricepolicy.PricePolicyHelper;
import net.taltevan.isone.modules.product.ProductPromotionLogoUtil;
import net.taltevan.isone.modules.product.ProductUtil;
import net.taltevan.isone.modules.product.ProductViewHistoryUtil;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.isone.modules.user.LoginSessionUtils;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static and the class keeps no state of its own, so each method can be called on
 * its own.
 */
public class ProductFunction {

    /**
     * A blank id short-circuits to null without reaching the product service; any other id is
     * handed to the service unchanged.
     */
    public static JSONObject getProduct(String id) throws Exception {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(id);
        return jProduct;
    }



    /**
     * Same as the single-argument lookup, but versionId selects a specific stored version of the
     * product; only id is checked for blankness, versionId is passed through as given.
     */
    public static JSONObject getProduct(String id, String versionId) throws Exception {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(id, versionId);
        return jProduct;
    }



    /**
     * Builds a model for one order line chosen by skuId: "order" holds the order, "attrsValue" the
     * line's attribute text, "headProduct" the product fetched by id alone, and "product" the
     * version the line recorded. Blank arguments give an empty model, and any exception is printed
     * and whatever was put so far is returned.
     */
    public static ConcurrentHashMapExt getOrderProductVersion(String orderId, String skuId) throws Exception {
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        try {
            if (StringUtils.isBlank(orderId)||StringUtils.isBlank(skuId)) {
                return model;
            }
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
            if (jOrder != null) {
                model.put("order", jOrder);
            }
            JSONArray jItems;
            String productId = "";
            String productVersionId = "";
            // Items are scanned in order and the first item whose skuId equals the argument wins;
            // later items with the same skuId are ignored.
            jItems = OrderUtil.getItems(jOrder);
            for (int i = 0; i < jItems.length(); i++) {
                JSONObject item = jItems.optJSONObject(i);
                productId = item.optString("productId");
                productVersionId = item.optString("productVersionId");
                String pSkuId=item.optString("skuId");
                if(pSkuId.equals(skuId)){
                    model.put("attrsValue",item.optString("attrsValue"));
                    break;
                }
                // Clearing both ids after each non-matching item means that, when no item matches,
                // the loop ends with blank ids and the product lookups below are skipped.
                productId = "";
                productVersionId = "";
            }
            // Both ids must be present, since the versioned lookup needs productVersionId and the
            // head lookup needs productId.
            if (StringUtils.isNotBlank(productId) && StringUtils.isNotBlank(productVersionId)) {
                JSONObject headProduct = IsoneModulesEngine.productService.getProduct(productId);
                if (headProduct != null) {
                    model.put("headProduct", headProduct);
                }
                JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId, productVersionId);
                if (jProduct != null) {
                    model.put("product", jProduct);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }


    /**
     * Passing null for searchArgs leaves the search filters empty, so only merchant, column and
     * show state restrict the result.
     */
    public static ConcurrentHashMapExt getProductList(String columnId, String merchantId, int page, int number) {
        return getProductList(columnId, merchantId, page, number, null);      // searchArgs means "all"
    }


    /**
     * Description  得到产品列表
     * merchantId 商家ID
     * page 当前第几页
     * number 每页多少行
     *
     * @return 模版变量（map类型）参数如下
     *         list           产品列表（JSONObject列表）
     *         count          产品列表条数
     */
    public static ConcurrentHashMapExt getProductList(String columnId, String merchantId, int page, int number, String searchArgs) {
        // Returns null when the merchant id is blank, the merchant is missing or cannot be shown,
        // or the column is missing; otherwise it returns a model with list, merchantId, count,
        // page, pageCount and productColumn. The model may be partly filled if a later step
        // throws.
        if (StringUtils.isBlank(merchantId)) {
            return null;
        }
        if (StringUtils.isBlank(columnId)) {
            // A blank column falls back to "c_10000", which becomes the search path below.
            columnId = "c_10000";
        }
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        List<JSONObject> productList = new Vector<JSONObject>();
        int count, pageCount;
        count = 0;
        pageCount = 0;
        String userId = "-1";
        try {
            JSONObject jMerchant = MerchantFunction.getMerchant(merchantId);
            if (jMerchant == null) {
                return null;
            } else {
                boolean isCanBeShow = MerchantUtil.isCanBeShow(jMerchant);
                if (isCanBeShow == false) {
                    return null;
                }
            }
            JSONObject jColumn = IsoneBaseEngine.columnService.getColumn(columnId);
            if (jColumn == null) {
                return null;
            }
            JSONObject jSearchArg = new JSONObject();
            // searchArgs is a JSON string; the keys read are keyword, lowPrice, highPrice and
            // priceOrder, and any key that is missing or blank is simply not applied.
            if (StringUtils.isNotBlank(searchArgs)) {
                jSearchArg = new JSONObject(searchArgs);
            }
            // 设置价格体系查询条件
            String priceContext = "{factories:[{factory:MF,isBasePrice:true},{factory:RPF}]}";
            // The price context lists two factories, MF marked as the base price and RPF, and is
            // turned into a Map because PricePolicyHelper takes the context in that form.
            JSONObject jContext = new JSONObject(priceContext);
            Map cxt = jContext.getObjectMap();
            // 查询产品信息，包括翻页、排序等

            ProductSearchArgs productSearchArgs = new ProductSearchArgs();
            productSearchArgs.setShowState("m");
            productSearchArgs.setMerchantId(merchantId);
            String keyword = jSearchArg.optString("keyword");
            if (StringUtils.isNotBlank(keyword)) {
                productSearchArgs.setName(keyword);
            }
            String lowPrice = jSearchArg.optString("lowPrice");
            if (StringUtils.isNotBlank(lowPrice)) {
                // The decimal price is shifted two places to get a whole number in hundredths
                // before it becomes the lower bound: "12.5" gives 1250, and "12.345" gives 1234.5,
                // which longValue truncates to 1234.
                BigDecimal dPrice = BigDecimal.valueOf(Double.parseDouble(lowPrice)).movePointRight(2);
                productSearchArgs.setLowTotalPrice(dPrice.longValue());
            }
            String highPrice = jSearchArg.optString("highPrice");
            if (StringUtils.isNotBlank(highPrice)) {
                // Same conversion as the lower bound, applied to the upper bound; a non-numeric
                // value makes parseDouble throw, which the catch below turns into an empty model.
                BigDecimal dPrice = BigDecimal.valueOf(Double.parseDouble(highPrice)).movePointRight(2);
                productSearchArgs.setHighTotalPrice(dPrice.longValue());
            }
            String priceOrder = jSearchArg.optString("priceOrder");
            if (StringUtils.isNotBlank(priceOrder)) {
                SortField[] sortFields = new SortField[1];
                boolean reverse = false;
                // Only the value "0" sets the reverse flag on the price sort; any other non-blank
                // value sorts on price with reverse left false.
                if (priceOrder.equals("0")) {
                    reverse = true;
                }
                sortFields[0] = new SortField("price", SortField.Type.LONG, reverse);
                productSearchArgs.setSortFields(sortFields);
            }

            // Pages are numbered from 1: page 3 with 10 per page starts at offset 20.
            int start = (page - 1) * number;
            productSearchArgs.setFetchCount(number);
            productSearchArgs.setFromPath(start);
            productSearchArgs.setPath(columnId);
            SearchResults result = IsoneFulltextSearchEngine.searchServices.search(productSearchArgs);
            List<String> lists = result.getLists();
            count = result.getTotal();
            // Ceiling division: 25 hits at 10 per page gives (25 + 9) / 10 = 3 pages, and 0 hits
            // gives 0 pages.
            pageCount = (count + number - 1) / number;
            // Records are loaded in the order of the ids the search returned, so the requested
            // sort carries through to the list.
            productList = IsoneModulesEngine.productService.getListDataByIds(lists, false);
            // Prices are attached using the fixed user id "-1" set above, this merchant, the
            // MF/RPF context and the "normalPricePolicy" policy name.
            productList = PricePolicyHelper.getPriceValueList(productList, userId, merchantId, cxt, "normalPricePolicy");

            model.put("list", productList);
            model.put("merchantId", merchantId);
            model.put("count", count);
            model.put("page",page);
            model.put("pageCount",pageCount);
            // The column is stored as its object map, not as the JSONObject itself.
            model.put("productColumn", jColumn.getObjectMap());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return model;
    }


    /**
     * Records the current request's product view and returns an empty string instead of nothing.
     */
    public static String AddProductAndHistoryView(HttpServletRequest request, HttpServletResponse response) {
        ProductViewHistoryUtil.addProductViewHistory(request, response);
        return "";
    }

    /**
     * Removes view history through ProductViewHistoryUtil, using the same request and response
     * pair as the add call.
     */
    public static void removeProductHistoryView(HttpServletRequest request, HttpServletResponse response) {
        ProductViewHistoryUtil.removeProductViewHistory(request, response);
    }

    /**
     * Wraps up to number history entries, as chosen by ProductViewHistoryUtil, under "proHistory"
     * with their size under "count".
     */
    public static ConcurrentHashMapExt getViewHistoryProduct(HttpServletRequest request, int number) {
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        List<JSONObject> result = ProductViewHistoryUtil.getProductViewHistory(request, number);
        model.put("proHistory", result);
        model.put("count", result.size());
        return model;
    }


    /**
     * Any exception from the SKU service is dropped silently, so 0 is returned both for "no
     * minimum" and for a failed lookup.
     */
    public static long getOnceMustBuyCount(String productId, String skuId) {
        long onceMustBuyCount = 0;
        try {
            onceMustBuyCount = IsoneModulesEngine.pskuService.getOnceMustBuyCount(productId, skuId);
        } catch (Exception e) {

        }
        return onceMustBuyCount;
    }

    //根据商品id获取安全库存量
    public static JSONObject getProductSellableCounts(String productId) throws Exception {
        // Uses only the head SKU picked by SkuUtil.getHeadSku. Both counts are stored as strings;
        // the result is an empty object when the SKU list is null or has no head SKU.
        JSONObject sellableCounts = new JSONObject();
        List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
        if (skus != null) {
            JSONObject headSku = SkuUtil.getHeadSku(skus);
            if (headSku == null) {
                return sellableCounts;
            }
            String skuId=headSku.optString("id");
            String securitySellableCount = String.valueOf(IsoneModulesEngine.pskuService.getSecuritySellableCount(productId,skuId));
            String sellableCount = String.valueOf(IsoneModulesEngine.pskuService.getSellableCount(productId,headSku));
            sellableCounts.put("securitySellableCount", securitySellableCount);
            sellableCounts.put("sellableCount", sellableCount);
        }
        return sellableCounts;

    }

    /**
     * Loads the product and delegates with a null system argument, so the merchant's
     * "c_promotionLogo" setting is fetched inside the delegate. A missing product gives an empty
     * list.
     */
    public static List getPromotionLogo(String productId) throws Exception {
        List returnLogo = new ArrayList();
        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
        if (jProduct == null) {
            return returnLogo;
        }
        return getProductPromotionLogo(jProduct, null);
    }

    /**
     * Returns the configured logo entries (not the product's own logo records) whose key matches
     * an active logo on the product and that have a non-blank fullpath. A caller that already has
     * the "c_promotionLogo" argument can pass it in to skip the extra lookup.
     */
    public static List getProductPromotionLogo(JSONObject jProduct, JSONObject jSysArgument_allPromotionLogo) throws Exception {
        List result = new ArrayList();
        if (jProduct == null) {
            return result;
        }
        JSONArray pLogoList = ProductPromotionLogoUtil.getPromotionLogo(jProduct);
        if (pLogoList.length() == 0) {
            return result;
        }
        if (jSysArgument_allPromotionLogo == null) {
            // The logo configuration is looked up under the product's own merchantId, with false
            // as the final flag.
            String merchantId = jProduct.optString("merchantId");
            jSysArgument_allPromotionLogo = IsoneModulesEngine.sysArgumentService.getSysArgument(merchantId, "c_promotionLogo", false);
        }
        if (jSysArgument_allPromotionLogo == null) {
            return result;
        }

        List<JSONObject> m_values = SysArgumentUtil.getSysArgumentValues(jSysArgument_allPromotionLogo);
        long curTime = System.currentTimeMillis();
        for (int i = 0; i < pLogoList.length(); i++) {
            JSONObject pLogo = pLogoList.getJSONObject(i);
            String plogoKey = pLogo.optString("key");
            long beginDateTime = pLogo.optLong("beginDateTime");
            long endDateTime = pLogo.optLong("endDateTime");
            // Because && binds tighter than ||, a logo passes when both bounds are zero or less,
            // or when now lies inclusively between begin and end. For example, begin 0 and end
            // 5000 passes at time 3000, while begin 1000 and end 0 never passes, because now is
            // never at most 0.
            if (beginDateTime <= 0 && endDateTime <= 0 || (curTime <= endDateTime && curTime >= beginDateTime)) {
                // Every configured entry with a matching key is added, so two config entries with
                // the same key, or the same key twice on the product, put duplicates in the
                // result.
                for (int j = 0; j < m_values.size(); j++) {
                    JSONObject logo = m_values.get(j);
                    String logoKey = logo.optString("key");
                    String fullpath = logo.optString("fullpath");
                    if (plogoKey.equals(logoKey) && StringUtils.isNotBlank(fullpath)) {
                        result.add(logo);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Description 商品剩余可购买次数
     * userId            用户id
     * objId             商品id
     */
    public static int isAbleBuys(String userId, String objId, String date, int limitCount) {
        try {
            String name = IsoneModulesEngine.productService.getAtomName(userId, objId, date);
            if (name == null) {
                return limitCount;
            }
            // The stored count is a long and is cast to int before subtraction.
            long hasCount = IsoneModulesEngine.productService.getUserBuysCount(name);
            int result = limitCount - (int) hasCount;
            if (result >= 0) {
                return result;
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return limitCount;
    }

    /**
     * Description 商品规格 添加次数
     * userId            用户id
     * objId             商品id
     */
    public static boolean addBuysCount(String userId, String objId, String date, int count) {
        try {
            String name = IsoneModulesEngine.productService.getAtomName(userId, objId, date);
            boolean isOk = IsoneModulesEngine.productService.updateUserBuysCount(name, count);
            return isOk;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }


    /**
     * Description 用户是否购买过该商品
     * userId            用户id
     * objId             商品id
     */
    public static boolean isBoughtProduct(String userId, String objId, String listType) {
        try {
            if (StringUtils.isBlank(userId) || StringUtils.isBlank(objId)) {
                return Boolean.FALSE;
            }

            JSONObject jUser = IsoneModulesEngine.memberService.getUser(userId);
            if (jUser == null) {
                return Boolean.FALSE;
            }
            ISortList isList = IsoneOrderEngine.orderService.getList(userId, "c_o_u_1000", listType);
            // Asks the sorted list for the range 0 to -1 and loads every returned entry before the
            // scan.
            List<SortListObject> list = isList.getRange(0, -1);
            List<JSONObject> result = IsoneOrderEngine.orderService.getListData(list, false);
            for (JSONObject jOrder : result) {
                JSONArray items = OrderUtil.getItems(jOrder);
                for (int j = 0; j < items.length(); j++) {
                    JSONObject item = items.optJSONObject(j);
                    String productId = item.optString("productId");
                    if (objId.equals(productId)) {
                        return Boolean.TRUE;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }



    /**
     * Compares how many units of objId the user bought across all orders in list "c_o_u_1000" of
     * the given listType with how many product comments carry that product's id. Blank ids, an
     * unknown user, a blank loginId or any exception give false.
     */
    public static boolean isComment(String userId, String objId,String listType){
        int allNumber = 0;
        int mesaageNum = 0;
        try {
            if (StringUtils.isBlank(userId) || StringUtils.isBlank(objId)) {
                return Boolean.FALSE;
            }
            JSONObject jUser = IsoneModulesEngine.memberService.getUser(userId);
            if (jUser == null) {
                return Boolean.FALSE;
            }
            // Comments are searched by loginId rather than by userId, so a user without a loginId
            // can never comment.
            String loginId = jUser.optString("loginId");
            if(StringUtils.isBlank(loginId)){
                return Boolean.FALSE;
            }
            ISortList isList = IsoneOrderEngine.orderService.getList(userId, "c_o_u_1000", listType);
            List<SortListObject> list = isList.getRange(0, -1);
            List<JSONObject> result = IsoneOrderEngine.orderService.getListData(list, false);
            for (JSONObject jOrder : result) {
                JSONArray items = OrderUtil.getItems(jOrder);
                for (int j = 0; j < items.length(); j++) {
                    JSONObject item = items.optJSONObject(j);
                    String productId = item.optString("productId");
                    if (objId.equals(productId)) {
                        // Units are summed from each matching line's amount, so one order with two
                        // lines of 2 units each adds 4.
                        allNumber = allNumber+item.optInt("amount");
                    }
                }
            }
            // 该用户的商品评论
            MessageSearchArgs searchArgs=new MessageSearchArgs();
            searchArgs.setMessageTypeId("type_productComment");
            searchArgs.setKeyWork(loginId);
            searchArgs.setFetchCount(Integer.MAX_VALUE);//取全部
            searchArgs.setFromPath(0);
            // The comment search is fixed to merchant "m_100" whatever merchant sold the product.
            searchArgs.setMerchantId("m_100");
            boolean reverse = true;
            SortField[] sortFields = new SortField[1];
            sortFields[0] = new SortField("id", SortField.Type.STRING, reverse);
            searchArgs.setSortFields(sortFields);
            SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
            List<String> ids = searchResult.getLists();
            List<JSONObject> messageList = IsoneModulesEngine.messageService.getListDataByIds(ids, false);
            for(JSONObject jMessage:messageList){
                // A comment counts for this product when its objTypeId equals objId.
                String productId = jMessage.optString("objTypeId");
                if (objId.equals(productId)) {
                    mesaageNum++;
                }
            }
            // True when the user bought more units of the product than the number of comments
            // found for it, e.g. 3 units bought and 2 comments means one more comment is allowed;
            // all comments matching the loginId are counted.
            if(allNumber>mesaageNum){
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Boolean.FALSE;
        }
        return Boolean.FALSE;
    }


    /**
     * Description 用户是否按该订单类型购买过该商品
     * userId            用户id
     * objId             商品id
     */
    public static boolean isBoughtProductByOrderType(String userId, String objId, String listType, String orderType) {
        try {
            if (StringUtils.isBlank(userId) || StringUtils.isBlank(objId)) {
                return Boolean.FALSE;
            }

            JSONObject jUser = IsoneModulesEngine.memberService.getUser(userId);
            if (jUser == null) {
                return Boolean.FALSE;
            }
            ISortList isList = IsoneOrderEngine.orderService.getList(userId, "c_o_u_1000", listType);
            List<SortListObject> list = isList.getRange(0, -1);
            List<JSONObject> result = IsoneOrderEngine.orderService.getListData(list, false);
            for (JSONObject jOrder : result) {
                JSONArray items = OrderUtil.getItems(jOrder);
                for (int j = 0; j < items.length(); j++) {
                    JSONObject item = items.optJSONObject(j);
                    String productId = item.optString("productId");
                    String objType = item.optString("objType");
                    if (objId.equals(productId) && orderType.equals(objType)) {
                        return Boolean.TRUE;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }


    /**
     * Description 品牌专区检索结果是否有商品
     * brandId            品牌id
     * merchantId 商家ID
     * page       当前第几页
     * number     每页多少行
     */
    public static String getProductListByBrandId(String columnId, String brandId, String merchantId, int page, int number) {
        if (StringUtils.isBlank(merchantId)) {
            return null;
        }
        if (StringUtils.isBlank(columnId)) {
            // A blank column falls back to "c_10000", as in getProductList.
            columnId = "c_10000";
        }
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        List<JSONObject> productList = new Vector<JSONObject>();
        try {
            JSONObject jMerchant = MerchantFunction.getMerchant(merchantId);
            if (jMerchant == null) {
                return null;
            } else {
                boolean isCanBeShow = MerchantUtil.isCanBeShow(jMerchant);
                if (isCanBeShow == false) {
                    return null;
                }
            }
            JSONObject jColumn = IsoneBaseEngine.columnService.getColumn(columnId);
            if (jColumn == null) {
                return null;
            }
            // 查询产品信息，包括翻页、排序等
            ProductSearchArgs productSearchArgs = new ProductSearchArgs();
            productSearchArgs.setShowState("m");
            productSearchArgs.setMerchantId(merchantId);
            productSearchArgs.setBrandId(brandId);

            // Page 2 with 12 per page asks for results from offset 12, so a page past the end
            // reports "0" even if the brand has products.
            int start = (page - 1) * number;
            productSearchArgs.setFetchCount(number);
            productSearchArgs.setFromPath(start);
            productSearchArgs.setPath(columnId);
            SearchResults result = IsoneFulltextSearchEngine.searchServices.search(productSearchArgs);
            List<String> lists = result.getLists();
            productList = IsoneModulesEngine.productService.getListDataByIds(lists, false);
            if (productList != null && productList.size() > 0) {
                return "1";
            } else {
                return "0";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0";
    }


    /**
     * Joins the non-blank payment names with " | ". When no name is found, or when an exception
     * occurs, it returns the fixed text below.
     */
    public static String getMerchantPayments(String merchantId) {
        try {
            List<JSONObject> payments = IsoneModulesEngine.merchantPaymentService.getMerchantPayments(merchantId);
            StringBuffer ments = new StringBuffer();
            for (JSONObject payment : payments) {
                String ment = payment.optString("paymentName");
                if (StringUtils.isNotBlank(ment)) {
                    ments.append(ment);
                    ments.append(" | ");
                }
            }
            if (ments.length() <= 0) {
                return "暂无";
            }

            // Cutting the last two characters removes the final "| " of the trailing separator:
            // names A and B build "A | B | " and return "A | B ".
            return ments.toString().substring(0, ments.length() - 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "暂无";
    }

    /**
     * Counts the merchant's products as the total hits of a search filtered only by merchant id;
     * columnId is defaulted but does not reach the search arguments.
     */
    public static long getMerchantProductTotalCount(String columnId, String merchantId) {
        if (StringUtils.isBlank(columnId)) {
            columnId = "c_9951";
        }
        SearchResults result = null;
        try {
            ProductSearchArgs productSearchArgs = new ProductSearchArgs();
            productSearchArgs.setMerchantId(merchantId);
            result = IsoneFulltextSearchEngine.searchServices.search(productSearchArgs);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result.getTotal();
    }

    /**
     * Blank ids give 0 without calling the sales service; otherwise the product's total sales
     * amount for the "confirm" state is returned.
     */
    public static long getSalesAmount(String objId) throws Exception{

        if(StringUtils.isBlank(objId)){
            return 0l;
        }
        long salesAmount = IsoneModulesEngine.productSalesService.getProductTotalSalesAmount(objId, "confirm");
        return salesAmount;
    }

    /**
     * Loads the products for the ids of a search filtered only by merchant id. An exception leaves
     * the empty Vector, or whatever was loaded before the failure, as the return value.
     */
    public static List<JSONObject> getMerchantProductTotalProducts(String columnId, String merchantId) {
        List<JSONObject> productList = new Vector<JSONObject>();
        if (StringUtils.isBlank(columnId)) {
            columnId = "c_9951";
        }
        SearchResults result = null;
        try {
            ProductSearchArgs productSearchArgs = new ProductSearchArgs();
            productSearchArgs.setMerchantId(merchantId);

            result = IsoneFulltextSearchEngine.searchServices.search(productSearchArgs);
            List<String> lists = result.getLists();

            productList = IsoneModulesEngine.productService.getListDataByIds(lists, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return productList;
    }

    /**
     * Always throws, with a message warning that the method should not be used, so callers get no
     * result.
     */
    public static Map getProductType(String productId) throws Exception {
        throw new Exception(
                "此方法已经过期,强烈建议不使用此方法。");
    }





    /**
     * Returns the sellable count for the group-buy's first SKU entry only, keyed by the group-buy
     * id. The count is returned only when it is positive, the publish state is "1" and the start
     * time is already past; otherwise the result is 0.
     */
    public static long getGrouponCanSellNumber(JSONObject groupOn) {

        if (groupOn != null) {
            String grouponId = groupOn.optString("id");
            JSONArray skuIds = groupOn.optJSONArray("skuIds");

            // Only index 0 of skuIds is read, so group-buys with several SKUs report the stock of
            // the first one.
            JSONObject jSkuObject = skuIds.optJSONObject(0);
            if (null != jSkuObject) {
                String skuId = jSkuObject.optString("skuId");
                if (StringUtils.isNotBlank(skuId)) {
                    long number = IsoneModulesEngine.pskuService.getSellableCountFromMall(grouponId, skuId);
                    if (number > 0 && GroupOnUtil.getPublishState(groupOn).equals("1")) {
                        try {
                            // A start time equal to or later than now means the group-buy has not
                            // begun, so 0 is returned even though stock exists.
                            if (GroupOnUtil.getGroupOnStartTime(groupOn) >= System.currentTimeMillis()) {
                                return 0l;
                            }

                            return number;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return 0l;
    }

    /**
     * Reports two flags: whether any "combination" recommendations exist (up to 50 are fetched),
     * and whether any BOM combination lists exist in column "col_m_Promotional_004". When canBuy
     * is false, neither lookup runs and both flags stay false.
     */
    public static JSONObject getEffectiveCombinationByProduct(String productId, String merchantId,boolean canBuy) throws Exception {
        JSONObject combinationState = new JSONObject();
        boolean hasComListObj = false;
        boolean hasCBLListObj = false;
        if(canBuy){
            List<JSONObject> comListObj = CommendFunctions.getCommendObjectList(merchantId, productId, "combination", 50);
            List<JSONObject> CBLListObj = BomUtil.getCBNListByProductId("col_m_Promotional_004", merchantId, productId, -1);
            if(comListObj.size()>0){
                hasComListObj = true;
            }
            if(CBLListObj.size()>0){
                hasCBLListObj = true;
            }
        }
        combinationState.put("hasComListObj",hasComListObj);
        combinationState.put("hasCBLListObj",hasCBLListObj);
        return combinationState;

    }


    /**
     * Looks up the product's SKU record, picks the entry for skuId and returns that entry's
     * "skuId" field. Any exception, for example a missing SKU, is printed and "" is returned.
     */
    public static String getProSkuIdByProductId(String productId,String skuId) throws Exception{
        String strSkuId = "";
        try {
            JSONObject jProductSku = IsoneModulesEngine.pskuService.getProductSku(productId);
            JSONObject sku = IsoneModulesEngine.pskuService.getSku(jProductSku, skuId);
            strSkuId = sku.optString("skuId");
        }catch (Exception e){
            e.printStackTrace();
        }
        return strSkuId;
    }

    /**
     * Returns "0" when the product can be published. When it cannot, it returns "1" if a backend
     * user is logged in on this request and "2" if not. Any exception also gives "2".
     */
    public static String checkProductState(String productId,JSONObject jProduct,HttpServletRequest request) {
        try {
            boolean isCanPublish = ProductUtil.isCanPublish(productId,jProduct);
            if (isCanPublish) {
                return "0";
            } else {
                String userId = LoginSessionUtils.getBackendLoginUserId(request);
                if(userId == null){
                    return "2";
                }
                return "1";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "2";
        }
    }


    /**
     * Lists buyers of a product, one record per matching order line, from orders searched by
     * productId with process state p112 and pay state p201, sorted on payTime with reverse set.
     * The records are then paged in memory. The model holds lists, count, page and pageCount; an
     * exception leaves it empty.
     */
    public static ConcurrentHashMapExt getProductOrderRecords(String productId, int currentPage, int number) {
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        try {
            // 查询已支付订单，取出其中该商品的购买记录并分页
            int rowCount = 0;
            List<JSONObject> productRecords = new Vector<JSONObject>();
            OrderSearchArgs searchArgs = new OrderSearchArgs();
            searchArgs.setProductId(productId);
            OrderState processState = OrderState.p112;
            OrderStateType2OrderState orderStateType2OrderState = new OrderStateType2OrderState();
            orderStateType2OrderState.setOrderStateType(OrderStateType.processState);
            orderStateType2OrderState.setOrderState(processState);
            OrderState payState = OrderState.p201;
            OrderStateType2OrderState orderStateType2OrderState2 = new OrderStateType2OrderState();
            orderStateType2OrderState2.setOrderStateType(OrderStateType.payState);
            orderStateType2OrderState2.setOrderState(payState);
            List<OrderStateType2OrderState> ost2osList = new Vector<OrderStateType2OrderState>();
            ost2osList.add(orderStateType2OrderState);
            ost2osList.add(orderStateType2OrderState2);
            searchArgs.setOrderStateType2states(ost2osList);

            // Every matching order is fetched, because the page is cut from the full record list,
            // not by the search.
            searchArgs.setFetchCount(Integer.MAX_VALUE);
            searchArgs.setFromPath(0);
            boolean reverse = true;
            SortField[] sortFields = new SortField[1];
            sortFields[0] = new SortField("payTime", SortField.Type.LONG, reverse);
            searchArgs.setSortFields(sortFields);
            SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
            List<String> ids = searchResult.getLists();
            List<JSONObject> orderList = IsoneOrderEngine.orderService.getListDataByIds(ids, false);

            for (JSONObject jOrder : orderList) {
                String loginId = OrderUtil.getBuyerLoginId(jOrder);
                JSONObject states = OrderUtil.getStates(jOrder);
                JSONObject jPayState = OrderUtil.getPayState(states);
                String payTime = "";
                if (jPayState != null) {
                    // The pay time comes from the lastModifyTime of the order's p201 pay state. It
                    // falls back to the order's createTime when that state or time is absent.
                    JSONObject jPaidState = jPayState.optJSONObject(OrderState.p201.name());
                    if (jPaidState != null) {
                        long lpayTime = jPaidState.optLong("lastModifyTime");
                        if (lpayTime > 0) {
                            payTime = DateUtil.getLongDate(lpayTime);
                        }
                    }
                }
                if (StringUtils.isBlank(payTime)) {
                    payTime = DateUtil.getLongDate(jOrder.optLong("createTime"));
                }
                JSONArray items = OrderUtil.getItems(jOrder);
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    String itemproductId = item.optString("productId");

                    // Each matching line becomes its own record, so an order with two lines of the
                    // same product (for example two attribute choices) yields two rows.
                    if (productId.equals(itemproductId)) {
                        //同一产品
                        JSONObject jProductRecord = new JSONObject();
                        jProductRecord.put("loginId", loginId);
                        JSONObject jPriceInfo = OrderItemUtil.getItemPriceInfo(item);
                        jProductRecord.put("fUnitPrice", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderItemPriceKey.unitPrice));
                        jProductRecord.put("amount", item.optString("amount"));
                        jProductRecord.put("payTime", payTime);

                        // Inventory attributes always appear first; input-only attributes are
                        // appended after an HTML "<BR/>" only when present.
                        String inventoryAttrsValue = OrderItemUtil.getItemAttrValues(item);
                        String inputOnlyAttrsValue = OrderItemUtil.getItemInputOnlyAttrValues(item);
                        String attrsValue = inventoryAttrsValue;
                        if (StringUtils.isNotBlank(inputOnlyAttrsValue)) {
                            attrsValue = inventoryAttrsValue + "<BR/>" + inputOnlyAttrsValue;
                        }
                        jProductRecord.put("attrsValue", attrsValue);
                        productRecords.add(jProductRecord);
                    }
                }

            }

            rowCount = productRecords.size();
            long last;
            // With 23 records and 10 per page, page 3 gives start 20, last 23 and pageCount 3. A
            // start beyond the record count makes subList throw, and the catch then returns an
            // empty model.
            int start = (currentPage - 1) * number;
            int pageCount = (rowCount + number - 1) / number;
            if (start + number > rowCount) {
                last = rowCount;
            } else {
                last = start + number;
            }
            List<JSONObject> result = productRecords.subList(start, (int)last);

            model.put("lists", result);
            model.put("count", rowCount);
            model.put("page", currentPage);
            model.put("pageCount", pageCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * Calls the four-argument version with scope "1".
     */
    public static String getProductGivePoint(String productId, String merchantId, String userId) throws Exception {
        return getProductGivePoint(productId, merchantId, userId, "1");      // 默认是1
    }

    /**
     * Returns the points a product awards as a 2-decimal string, or null when there are none.
     * Configured points come from the second price value, the INTEGRAL money type with direction
     * '1'. When those are zero or less, the first high-point rule multiplies the RMB member price
     * instead.
     */
    public static String getProductGivePoint(String productId, String merchantId, String userId,String scope) throws Exception {
        // 某个产品赠送的积分字符串
        BigDecimal memberPrice = BigDecimal.ZERO;	//会员价
        BigDecimal finalPoints = BigDecimal.ZERO;    // 最终提供的积分
        String priceContext = "{factories:[{factory:RPF,moneyTypeId:'moneytype_RMB'},{factory:RPF,moneyTypeId:'moneytype_INTEGRAL',direction:'1'}]}";
        JSONObject jContext = new JSONObject(priceContext);
        // scope and an empty attrs object are added to the price context before it becomes the Map
        // that the price policy reads.
        jContext.put("scope", scope);
        jContext.put("attrs",new JSONObject());
        Map cxt = jContext.getObjectMap();
        List<JSONObject> prices = PricePolicyHelper.getPriceValueList(productId, userId, merchantId, 1, cxt, "normalPricePolicy");
        if(prices != null) {
            JSONObject jPrice = prices.get(0);
            // The member price is taken only when the first value is in moneytype_RMB; its
            // unitPrice is converted by PriceUtil.divide100.
            if(jPrice != null && jPrice.optString("moneyTypeId").equals("moneytype_RMB") ) {
                memberPrice = new BigDecimal(jPrice.optLong("unitPrice"));
                memberPrice = PriceUtil.divide100(memberPrice);
            }
            // Points are read only when exactly two price values come back, the second being the
            // INTEGRAL factory's result.
            if(prices.size() == 2) {
                jPrice = prices.get(1);
                if(jPrice != null) {
                    finalPoints = new BigDecimal(prices.get(1).optLong("unitPrice"));
                    finalPoints = PriceUtil.divide100(finalPoints);
                }
            }
        }
        // The rule path needs a member price whose integer part is above zero, so a converted
        // price of 0.5 (intValue 0) never earns rule-based points.
        if(finalPoints.compareTo(BigDecimal.ZERO) <= 0 && memberPrice.intValue() > 0) {
            // 如果积分为零,表示没有配置积分,然后看高倍积分规则
            List<BusinessRule> rules = BusinessRuleUtil.getPossibleRules(productId,merchantId,userId );
            HighPointRule hpr = new HighPointRule();
            // 只取第一条高倍积分规则
            if(rules != null && rules.size() > 0) {
                for(BusinessRule rule:rules) {
                    // Rules are matched by comparing their type with that of a new HighPointRule,
                    // and the loop stops at the first match. A member price of 99.00 with high
                    // times 2 gives 198.00 points.
                    if(rule.getType().equals(hpr.getType())) {
                        HighPointRule hr = (HighPointRule)rule;
                        BigDecimal currPoints = memberPrice.multiply(hr.getHighTimes());
                        finalPoints = finalPoints.add(currPoints);
                        break;
                    }
                }
            }
        }
        if(finalPoints.compareTo(BigDecimal.ZERO) > 0) {
            // HALF_DOWN rounds 12.345 to 12.34 and 12.346 to 12.35; results of zero or less return
            // null instead.
            finalPoints = finalPoints.setScale(2, BigDecimal.ROUND_HALF_DOWN);
            return finalPoints.toString();
        }
        return null;
    }


}
