/*
 * Reads a combination product from the Pigeon flex-object store as JSON and derives prices and
 * states from it. getCombiProduct parses the stored text, and the other methods read that
 * JSONObject's productItems array, priceRecs records, fixedPrice flag and certified, published and
 * deleted fields. getMemberPrice feeds two methods. getTotalSavedPrice subtracts it from the sum
 * of per-item policy prices. distributePrice spreads it across the items and writes a unit price
 * and a total back into each item object. No state is kept between calls.
 */
package net.taltevan.isone.modules.account;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.pricepolicy.PricePolicyHelper;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CombiProductUtil {

    /**
     * Returns null for a blank id, for blank stored content, or when the content is not valid
     * JSON. The parse error is printed rather than thrown, so callers cannot tell these three
     * cases apart.
     */
    public static JSONObject getCombiProduct(String combiProductId) throws Exception {
        if (StringUtils.isBlank(combiProductId)) {
            return null;
        }
        String productStr = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(combiProductId);
        if (StringUtils.isBlank(productStr)) {
            return null;
        }
        try {
            return new JSONObject(productStr);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取组合商品中的商品列表
     *
     * @param jCombiProduct
     * @return
     * @throws Exception
     */
    public static JSONArray getProductItems(JSONObject jCombiProduct) throws Exception {
        if (jCombiProduct == null) {
            return null;
        }
        // optJSONArray yields null when the key is missing or holds a non-array, so callers must
        // handle null as well as an empty array.
        return jCombiProduct.optJSONArray("productItems");
    }


    /**
     * 获取会员价
     *
     * @param jCombiProduct
     * @return
     * @throws Exception
     */
    public static BigDecimal getMemberPrice(JSONObject jCombiProduct) throws Exception {
        if (jCombiProduct == null) {
            return null;
        }
        // With fixedPrice, the result is the lowest member-group price among records valid now;
        // otherwise it is the product's own price field, or 0 when absent. Example: records
        // usergroup 80, usergroup special 60 whose window has passed, usergroup 75 and a
        // non-usergroup 50 give 75.
        boolean fixedPrice = jCombiProduct.optBoolean("fixedPrice", false);
        JSONArray payRecs = jCombiProduct.optJSONArray("priceRecs");
        BigDecimal minPrice = null;
        long nowTime = System.currentTimeMillis();
        if (fixedPrice) {
            // No price records means null, not zero. distributePrice returns early on null, while
            // getTotalSavedPrice expects a non-null value.
            if (payRecs == null || payRecs.length() == 0) {
                return minPrice;
            }
            for (int i = 0; i < payRecs.length(); i++) {
                JSONObject jPayRec = payRecs.optJSONObject(i);
                String isSpecial = jPayRec.optString("isSpecial");
                long beginTime = jPayRec.optLong("beginTime");
                long endTime = jPayRec.optLong("endTime");
                String price = jPayRec.optString("price");
                // Every record's price is parsed here, before the entity type filter, so each
                // record needs numeric price text whatever its entity type.
                BigDecimal priceAmount = new BigDecimal(price);
                String entityType = jPayRec.optString("entityType");
                if (StringUtils.equals(entityType, "entitytype_usergroup")) { //会员价
                    if (StringUtils.isNotBlank(isSpecial) && StringUtils.equals(isSpecial, "true")) { //特价
                        // The window is inclusive at both ends. Records not marked special count
                        // at any time, and a missing beginTime or endTime reads as 0.
                        if (!(beginTime <= nowTime && endTime >= nowTime)) { //不在特价时间内,跳过
                            continue;
                        }
                    }
                    if (minPrice == null) {
                        minPrice = priceAmount;
                    } else {
                        if (minPrice.compareTo(priceAmount) > 0) {
                            minPrice = priceAmount;
                        }
                    }
                }
            }
        } else {
            // In this branch priceRecs is ignored and the result is never null.
            minPrice = new BigDecimal(jCombiProduct.optDouble("price", 0));
        }
        return minPrice;
    }

    /**
     * 计算总共省多少钱=组合商品购买总价-组合商品售价
     *
     * @param jCombiProduct
     * @param buyerUserId
     * @param merchantId
     * @return
     * @throws Exception
     */
    public static BigDecimal getTotalSavedPrice(JSONObject jCombiProduct, String buyerUserId, String merchantId) throws Exception {
        // Expects a product with a productItems array and a member price: jItems is used without a
        // null check, and the member price is subtracted directly.
        JSONArray jItems = getProductItems(jCombiProduct);

        // One context object is reused for every item. Only its skuId entry is replaced on each
        // pass, before the context is turned into the map passed to the price policy.
        String priceContext = "{factories:[{factory:RPF}]}";
        JSONObject jContext = new JSONObject(priceContext);

        BigDecimal totalMemberPrice = BigDecimal.ZERO;
        for (int i = 0; i < jItems.length(); i++) {
            JSONObject jItem = jItems.optJSONObject(i);

            String productId = jItem.optString("productId");
            jContext.put("skuId", jItem.optString("skuId"));
            java.util.Map cxt = jContext.getObjectMap();

            List<JSONObject> prices = PricePolicyHelper.getPriceValueList(
                    productId, buyerUserId, merchantId, jItem.optInt("num"), cxt, "normalPricePolicy");
            // Only the first policy result counts, through its totalPrice text. An item with no
            // results adds nothing to the sum.
            if (prices != null && prices.size() > 0) {
                JSONObject jPrice = prices.get(0);
                String totalPrice = jPrice.optString("totalPrice");
                totalMemberPrice = totalMemberPrice.add(new BigDecimal(totalPrice));
            }
        }
        // The sum goes through PriceUtil.divide100 before the member price is taken off, and the
        // saving is rounded half-up to two decimals. It is negative when the member price exceeds
        // the item total.
        totalMemberPrice = PriceUtil.divide100(totalMemberPrice);
        BigDecimal memberPrice = getMemberPrice(jCombiProduct);
        return totalMemberPrice.subtract(memberPrice).setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 获取审核状态
     *
     * @param jCombiProduct
     * @return
     * @throws Exception
     */
    public static String getCertifyState(JSONObject jCombiProduct) throws Exception {
        if (jCombiProduct == null) {
            return null;
        }
        // optString yields an empty string when the field is absent, so a missing state comes back
        // as an empty string, and null means only that the product was null.
        return jCombiProduct.optString("certified");
    }

    /**
     * 获取上架状态
     *
     * @param jCombiProduct
     * @return
     * @throws Exception
     */
    public static String getPublishState(JSONObject jCombiProduct) throws Exception {
        if (jCombiProduct == null) {
            return null;
        }
        return jCombiProduct.optString("published");
    }

    /**
     * 获取删除状态
     *
     * @param jCombiProduct
     * @return
     * @throws Exception
     */
    public static String getDeleteState(JSONObject jCombiProduct) throws Exception {
        if (jCombiProduct == null) {
            return null;
        }
        return jCombiProduct.optString("deleted");
    }

    /**
     * 审核状态是否通过
     *
     * @param jCombiProduct
     * @return
     * @throws Exception
     */
    public static Boolean isCertifyPass(JSONObject jCombiProduct) throws Exception {
        if (jCombiProduct == null) {
            return false;
        }
        String certifyState = getCertifyState(jCombiProduct);
        // Only the exact string T counts as passed, and a null product gives false.
        return StringUtils.equals("T", certifyState);
    }

    /**
     * 是否是上架
     *
     * @param jCombiProduct
     * @return
     * @throws Exception
     */
    public static Boolean isPublishUp(JSONObject jCombiProduct) throws Exception {
        if (jCombiProduct == null) {
            return false;
        }
        String publishState = getPublishState(jCombiProduct);
        return StringUtils.equals("T", publishState);
    }

    /**
     * 是否是删除
     *
     * @param jCombiProduct
     * @return
     * @throws Exception
     */
    public static Boolean isDeleted(JSONObject jCombiProduct) throws Exception {
        if (jCombiProduct == null) {
            return false;
        }
        String deleteState = getDeleteState(jCombiProduct);
        // Unlike the certify and publish checks, both T and true mark a product as deleted.
        return StringUtils.equals("T", deleteState) || StringUtils.equals(deleteState, "true");
    }

    /**
     * 将组合商品的总价按比例分摊给组合商品中的每个商品
     *
     * @param jCombiProduct
     * @throws Exception
     */
    public static void distributePrice(JSONObject jCombiProduct) throws Exception {
        if (jCombiProduct == null) {
            return;
        }

        // Does nothing if the items or member price are missing or the list is empty. The item
        // objects are changed in place, so the product passed in holds the new prices afterwards.
        JSONArray productItems = CombiProductUtil.getProductItems(jCombiProduct);
        BigDecimal memberPrice = CombiProductUtil.getMemberPrice(jCombiProduct);
        if (productItems == null || productItems.length() == 0 || memberPrice == null) {
            return;
        }
        BigDecimal totalProductPrice = BigDecimal.ZERO;
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < productItems.length(); i++) {
            JSONObject jItem = productItems.optJSONObject(i);
            // The list-price total is the sum of price times num and is the divisor of the ratio,
            // so a zero total throws ArithmeticException.
            totalProductPrice = totalProductPrice.add(new BigDecimal(jItem.optString("price")).multiply(new BigDecimal(jItem.optInt("num"))));
            list.add(jItem);
        }

        //按数量降序排列,数量相同按单价降序
        Collections.sort(list, new Comparator<JSONObject>() {
            // Orders by num descending, then unit price descending. The item that absorbs the
            // rounding remainder at the end of the loop is therefore the one with the smallest
            // quantity and, among equals, the lowest price.
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                int ret = 0;
                if (o1.optInt("num") > o2.optInt("num")) {
                    ret = -1;
                } else if (o1.optInt("num") == o2.optInt("num")) {
                    ret = new BigDecimal(o2.optString("price")).compareTo(new BigDecimal(o1.optString("price")));
                } else {
                    ret = 1;
                }
                return ret;
            }
        });

        BigDecimal ratio = BigDecimal.ZERO;
        boolean fixedPrice = jCombiProduct.optBoolean("fixedPrice");
        BigDecimal recPrice = BigDecimal.ZERO;//单个商品的售价
        if (fixedPrice) {
            //比例=会员价/总价
            ratio = memberPrice.divide(totalProductPrice, MathContext.DECIMAL128);
        } else {
            //组合商品有自定义售价
            ratio = new BigDecimal(jCombiProduct.optDouble("price", 0)).divide(totalProductPrice, 2, BigDecimal.ROUND_HALF_UP);
        }
        BigDecimal tempTotal = BigDecimal.ZERO;
        for (int i = 0; i < list.size(); i++) {
            JSONObject jItem = list.get(i);
            int num = jItem.optInt("num");
            //单价
            BigDecimal unitPrice = BigDecimal.ZERO;
            //总价
            BigDecimal totalPrice = BigDecimal.ZERO;
            // Each unit price is scaled by the ratio and rounded to cents, but the last item in
            // sorted order takes whatever is left of the member price, so item totals add up
            // exactly to it. Example: member price 100 over three items of price 10 and num 1
            // gives ratio 3.333..., units 33.33 and 33.33, and a last total of 100 - 66.66 =
            // 33.34.
            if (fixedPrice) {
                unitPrice = new BigDecimal(jItem.optString("price")).multiply(ratio).setScale(2, BigDecimal.ROUND_HALF_UP);
                totalPrice = unitPrice.multiply(new BigDecimal(num));
                if (i == list.size() - 1) {
                    //最后一个
                    totalPrice = memberPrice.subtract(tempTotal);
                    // The last unit price is the remainder divided by num and rounded, so unit
                    // times num can differ from its total by cents. A num of 0 here throws
                    // ArithmeticException.
                    unitPrice = totalPrice.divide(new BigDecimal(num), 2, BigDecimal.ROUND_HALF_UP);
                }

            } else {
                // Without fixedPrice, the item keeps its own price, read as a double, and only its
                // total is recalculated at two decimals.
                unitPrice = new BigDecimal(jItem.optDouble("price", 0));
                totalPrice = unitPrice.multiply(new BigDecimal(num)).setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            // price is overwritten, so a second call starts from the already distributed prices.
            jItem.put("price", unitPrice);
            jItem.put("totalPrice", totalPrice);
            tempTotal = tempTotal.add(totalPrice);
        }
    }
}
